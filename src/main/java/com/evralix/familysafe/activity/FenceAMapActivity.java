package com.evralix.familysafe.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.UiSettings;
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.Circle;
import com.amap.api.maps2d.model.CircleOptions;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.evralix.familysafe.R;
import com.evralix.familysafe.app.App;
import com.evralix.familysafe.bislogic.FSService;
import com.evralix.familysafe.bislogic.HttpResultCallback;
import com.evralix.familysafe.config.FSConst;
import com.evralix.familysafe.model.FSFence;
import com.evralix.familysafe.model.FSLocation;
import com.evralix.familysafe.model.FSUser;
import com.evralix.familysafe.utils.CommonUtils;
import com.evralix.familysafe.utils.LocationUtils;
import com.evralix.familysafe.utils.ObjectUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.Date;
import java.util.Map;

/**
 * build for AMAP Fence Feature
 * 
 * 
 */
public class FenceAMapActivity extends BaseActivity {
	
	/**
	 * TAG
	 */
	public static final String TAG = "FenceAMapActivity";
	
	/**
	 * GUI widget
	 */
	private EditText mAddressEdit;
	private EditText mNameEdit;
	private TextView mCurrentRadius;
	private SeekBar mRadiusSeekBar;
	
	/**
	 * AMap map view
	 */
	private MapView aMapView = null;
	
	/**
	 * Data field
	 */
	private int mFenceMode;
	/*0:Add Fence*/
	/*1:Modify Fence*/
	/*2:Review Fence*/
	private String mFriendUserId;//current friend user id
	/**
	 * In modify mode this object is edited in place and sent back as the update.
	 */
	private FSFence mFence; //Fence
	private FSLocation friendLatestLocation;//current friend latest location info 
	
	/**
	 * current map center position LatLng
	 */
	private LatLng currentCenterPositionLatLng;
	
	/**
	 * Marker for radius
	 */
	private Circle mCircleMarker;
	
	/**
	 * TitleBar TextView
	 */
	private TextView rightTV;
	
	/**
	 * OnCreate
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//hide title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// requestWindowFeature above must stay before this call, because Android throws if a
		// window feature is requested after the content view is set.
		setContentView(R.layout.activity_fence_amap);
		
        /*init map*/
		setupMap(savedInstanceState);
		
        /*fence mode: initView hides the form in review mode*/
		mFenceMode = getIntent().getIntExtra("FenceMode", FSConst.FenceMode_Add);

        /*init view*/
		initView();
		
        /*init data*/
		initData();
	}

	/**
	 * init view
	 */
	private void initView() {

        /*title*/
		TextView mTitleBarTV = (TextView) findViewById(R.id.tv_titlebar_title);
		mTitleBarTV.setText(R.string.text_fence_title);
		
        /*title bar right widget*/
		rightTV = (TextView) findViewById(R.id.titlebar_right_widget);
		rightTV.setText(R.string.text_save);
		rightTV.setVisibility(View.VISIBLE);
		rightTV.setOnClickListener(listener);

		/*fence name*/
		mNameEdit = (EditText) findViewById(R.id.et_fence_name);
		
        /*cancel*/
		findViewById(R.id.titlebar_cancel).setOnClickListener(listener);
		
		/*fence address*/
		mAddressEdit = (EditText) findViewById(R.id.ed_fence_address_content);
		
		/*fence radius*/
		mCurrentRadius = (TextView) findViewById(R.id.tv_frequencesetting_num);
		
		/*radius seek bar*/
		mRadiusSeekBar = (SeekBar) findViewById(R.id.fence_radius_seekBar);
		// The bar stores radius minus 50, so progress 0..9950 maps to 50..10000 m. For
		// example, progress 150 is a 200 m fence, and every reader of the bar adds 50 back.
		mRadiusSeekBar.setMax(9950);// radius seek max range
		mRadiusSeekBar.setOnSeekBarChangeListener(seekListener);//listener
		
        /*init GUI data*/
		mCurrentRadius.setText("50m");

		/*review mode*/
		if (FSConst.FenceMode_Browse == mFenceMode) {
			/*hide not used GUI*/
			findViewById(R.id.evralix_title).setVisibility(View.GONE);
			// Review mode hides the save button, so only cancel remains.
			rightTV.setVisibility(View.GONE);
		}
	}

	/**
	 * init data
	 */
	private void initData() {
		
		Intent intent = getIntent();
        /*current friend's user id*/
		mFriendUserId = intent.getStringExtra("FriendUserId");
		
		/*current fence edit*/
		mFence = (FSFence) intent.getSerializableExtra("Fence");
		
		if (FSConst.FenceMode_Add == mFenceMode) { //add

            /*refresh friend location*/
			loadFriendLocation();			
		} else { //modify + review

            /*refresh fence view*/
			loadFenceView();
		}
	}

	/**
	 * load friend latest location
	 */
	private void loadFriendLocation() {
		
		FSService.getUserLocation(this,mFriendUserId,
                new HttpResultCallback(this) {
			@Override
			public void notifyResult(int msgCode, String[] resultStringArray) {
				super.notifyResult(msgCode, resultStringArray);
				
				if (msgCode == 0) {
					// Return value 1 carries the location fields in the result map, and 2 shows a
					// toast that no location has been uploaded. Any other value is ignored.
					int retValue = FSService.getReturnValue(resultStringArray);
					switch (retValue) {
					case 1:
						friendLatestLocation = new FSLocation();

						Map<String, String> map = FSService.getReturnItem(resultStringArray);
						ObjectUtil.getObjectFromMap(friendLatestLocation, map);
						
						if(friendLatestLocation != null){

							if (aMapView != null) {

                                /*update current location to AMAP GUI*/
								aMapView.getMap().animateCamera(
										CameraUpdateFactory
												.newCameraPosition(new CameraPosition(LocationUtils.getAMapLatLngFromFSLocation(friendLatestLocation), 18, 0, 0)),
										1000L, null);
							}
							
							int currentRadius = mRadiusSeekBar.getProgress() + 50;// radius
                            /*AMAP GUI*/
							addRadiusOverlay(LocationUtils.getAMapLatLngFromFSLocation(friendLatestLocation), currentRadius);
						}
						break;
					case 2:
						CommonUtils.showToast(FenceAMapActivity.this, R.string.text_have_not_upload_location);
						break;
					default:
						break;
					}
				} else if (msgCode == 3) {
					// The current user's stored position is used only when no friend location has
					// arrived yet.
					if (friendLatestLocation == null) {

                        /*move to current location*/
						moveToCurrentUserLocation();
					}
				}
			}
		});
	}
	
	/**
	 * move to current user location
	 */
	private void moveToCurrentUserLocation() {
		/*Get user location from local: no-network configuration*/
		FSUser user = App.getCurrentUser();
		if(user != null) {
			double latitude = user.getLatitude();
			double longitude = user.getLongitude();
			// With invalid coordinates, or once the screen is destroyed, the camera stays where it is.
			if (aMapView != null && LocationUtils.isValidGpsLocation(latitude, longitude)) {
				aMapView.getMap().animateCamera(
						CameraUpdateFactory.newCameraPosition(
								new CameraPosition(new LatLng(latitude, longitude), 18, 0, 0)),
						1000L, null);
			}
		}
	}
	
	/**
	 * load fence view(modify + review)
	 */
	private void loadFenceView() {
		switch(mFenceMode){
		case FSConst.FenceMode_Browse:  // review 
			if (mFence != null) {
				
				// Fence coordinates are stored as integer micro-degrees, so dividing by 1E06 gives
				// degrees. For example, 31230400 becomes 31.2304.
				LatLng currentLatLng = new LatLng((double) mFence
						.getLat() / 1E06,
						(double) mFence.getLng() / 1E06);	
				
				/*move to center location*/
				aMapView.getMap().animateCamera(
						CameraUpdateFactory.newCameraPosition(new CameraPosition(currentLatLng, 
                                18, 0, 0)), 1000L, null);	
				
				
				currentCenterPositionLatLng = currentLatLng;
				// A radius of exactly 50 or less draws no circle here; the circle appears once the
				// camera settles or the bar moves.
				if (mFence.getRadius() > 50) {
					/*add radius marker*/
					addRadiusOverlay(currentLatLng, mFence.getRadius());
				}
				// The camera redraws the circle from the bar, so it holds the fence's radius.
				mRadiusSeekBar.setProgress(mFence.getRadius() - 50);
			}
			break;
		case FSConst.FenceMode_Edit:// modify
			if (mFence != null) {
				LatLng currentLatLng = new LatLng((double) mFence.getLat()
						/ 1E06,
						(double) mFence.getLng() / 1E06);	
				
				/*move to center location*/
				aMapView.getMap().animateCamera(
						CameraUpdateFactory.newCameraPosition(new CameraPosition(currentLatLng, 18, 0, 0)),
						1000L, null);
				
				currentCenterPositionLatLng=currentLatLng;
				if (mFence.getRadius() > 50) {
					/*add radius marker*/
					addRadiusOverlay(currentLatLng, mFence.getRadius());
				}
			}
			mNameEdit.setText(mFence.getName());
			mAddressEdit.setText(mFence.getAddress());
			int currentRadius = mFence.getRadius();
			// This is the inverse of the +50 offset, so a stored 200 m radius puts the bar at
			// progress 150.
			mRadiusSeekBar.setProgress(currentRadius - 50);
			if(mCurrentRadius != null){
				mCurrentRadius.setText(currentRadius + "m");
				
			}
			break;
		default:
			break;
		}
		
	}
	
	/**
	 * add new fence
	 */
	private void addNewFence(){
		
		String address = mAddressEdit.getText().toString().trim();
		
		if(TextUtils.isEmpty(address)){
			CommonUtils.showToast(FenceAMapActivity.this,R.string.text_fence_address_choosetip);
			mAddressEdit.requestFocus();
		}else{
			/*fence radius*/
			int currentRadius = mRadiusSeekBar.getProgress()+50;//radius
			
			/*fence name*/
			String nameString = "";	
			if(mNameEdit != null)
			{
				nameString = mNameEdit.getText().toString();
			}
			FSFence fence = new FSFence();
            /*user id*/
			fence.setUserId(App.getCurrentUserId());
            /*friend id*/
			fence.setFriendId(mFriendUserId);
			
            /*fence name*/
			fence.setName(nameString);
			
			/*fence center location*/
			if(currentCenterPositionLatLng != null){
				// Multiplying by 1E06 and casting to int truncates toward zero, so precision
				// beyond six decimal places is dropped. For example, 31.23045678 is stored as
				// 31230456.
				fence.setLat((int)(currentCenterPositionLatLng.latitude*1E06));
				fence.setLng((int)(currentCenterPositionLatLng.longitude*1E06));
			}
			
            /*fence address*/
			fence.setAddress(address);
            /*fence radius*/
			fence.setRadius(currentRadius);
            /*fence NO*/
			fence.setFenceNo(0);
            /*fence status*/
			fence.setStatus(true);
            /*fence start*/
			fence.setFromTime(new Date());
            /*fence end*/
			fence.setToTime(new Date());
			//ok
			sendAddFence(fence);
		}
	}
	
	/**
	 * send add fence request
	 * @param fence
	 */
	private void sendAddFence(FSFence fence){
		if (fence != null) {
			FSService.addFence(FenceAMapActivity.this, fence,
                    new HttpResultCallback(FenceAMapActivity.this) {
                        @Override
                        public void notifyResult(int msgCode, String[] resultStringArray) {
                            // Only msgCode 0 reaches the result check; other codes show nothing
                            // here, and the screen stays open.
                            if (msgCode == 0) {
                                /*result code*/
                                int retCode = FSService.getReturnValue(resultStringArray);
                                switch (retCode) {
                                case 1:
                                    CommonUtils.showToast(FenceAMapActivity.this,
                                            R.string.text_fence_add_success);
                                    // The screen closes only when the server returns 1.
                                    FenceAMapActivity.this.finish();
                                    break;
                                default:
                                    CommonUtils.showToast(FenceAMapActivity.this,
                                            R.string.text_fence_add_failed);
                                    break;
                                }
                            }
                        }
                    });
		}
	}
	
	/**
	 * modify fence
	 */
	private void modifyFence(){
		String address = mAddressEdit.getText().toString().trim();
		
		if(TextUtils.isEmpty(address)){
			CommonUtils.showToast(FenceAMapActivity.this,R.string.text_fence_address_choosetip);
			mAddressEdit.requestFocus();
		}else{
			/*fence radius*/
			int currentRadius = mRadiusSeekBar.getProgress()+50; //radius
			
			/*fence name*/
			String nameString = "";	
			if(mNameEdit != null)
			{
				nameString = mNameEdit.getText().toString();
			}
			
			// mFence is changed in place before the request, so it keeps the new values even if
			// the server rejects them.
			mFence.setName(nameString);
			// currentCenterPositionLatLng must be set before this point. In modify mode,
			// loadFenceView sets it from mFence.
			mFence.setLat((int)(currentCenterPositionLatLng.latitude*1E06));
			mFence.setLng((int)(currentCenterPositionLatLng.longitude*1E06));
			mFence.setRadius(currentRadius);
			mFence.setAddress(address);
			//ok
			sendModifyFence(mFence);
		}
	}
	
	/**
	 * send modify fence request
	 * @param fence
	 */
	private void sendModifyFence(FSFence fence){
		if (fence != null) {
			FSService.modifyFence(FenceAMapActivity.this, fence,
                    new HttpResultCallback(FenceAMapActivity.this) {
                        @Override
                        public void notifyResult(int msgCode, String[] resultStringArray) {
                            if (msgCode == 0) {
                                /*result code*/
                                int retCode = FSService.getReturnValue(resultStringArray);
                                switch (retCode) {
                                case 1:
                                    CommonUtils.showToast(FenceAMapActivity.this,
                                            R.string.text_fence_modify_success);
                                    // The screen closes only when the server returns 1; any other
                                    // value keeps the edits on screen.
                                    FenceAMapActivity.this.finish();
                                    break;
                                default:
                                    CommonUtils.showToast(FenceAMapActivity.this,
                                            R.string.text_fence_modify_failed);
                                    break;
                                }
                            }
                        }
                    });
		}
	}
	
	
	private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			if (mCurrentRadius != null) {
				int currentRadius = (50 + progress);
				mCurrentRadius.setText(String.valueOf(currentRadius)
						+ "m");
			}

			if (currentCenterPositionLatLng != null) {
				// Moving the bar redraws the circle live at the current center, but only once a
				// center is known.
				addRadiusOverlay(currentCenterPositionLatLng, (50 + progress));
			}
		}
	};
	
	/*listener callback*/
	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.titlebar_right_widget: //set fence
				// Only modes 0 and 1 save; other modes leave the button with no action.
				switch (mFenceMode) {
					case FSConst.FenceMode_Add:
						addNewFence(); // add fence
						break;
					case FSConst.FenceMode_Edit:
						modifyFence(); // modify fence
						break;
					default:
                        break;
				}
				break;
			case R.id.titlebar_cancel: //cancel
				finish(); // cancel settings
				break;
			}
		}
	};
	
	/**
	 * setup map and listeners for markers, events etc
	 */
	private void setupMap(Bundle savedInstanceState) {
		if (aMapView == null) {
			/*find map view in the layout*/
			aMapView = (MapView) findViewById(R.id.amapview_fence);
		}
		
		if (aMapView != null) {
			
			// The map view needs onCreate with the saved state before getMap is used. onResume,
			// onPause and onDestroy below forward the rest of the lifecycle it requires.
			aMapView.onCreate(savedInstanceState);
			
			/*hide my location button, show zoom controls*/
			UiSettings uiSettings = aMapView.getMap().getUiSettings();
			uiSettings.setMyLocationButtonEnabled(false);
			uiSettings.setZoomControlsEnabled(true);
			
			/*Set the map camera change listener*/
			aMapView.getMap().setOnCameraChangeListener(new AMap.OnCameraChangeListener() {
				@Override
				public void onCameraChange(CameraPosition cameraPosition) {				
				}
				
				@Override
				public void onCameraChangeFinish(CameraPosition cameraPosition) {
					//reload map center point
					currentCenterPositionLatLng = cameraPosition.target;
					//load radius
					int currentRadius=mRadiusSeekBar.getProgress()+50;
					addRadiusOverlay(currentCenterPositionLatLng, currentRadius);
					getAddressFromAmapLocation(cameraPosition.target);
				}
			});
		}		
		
		/*init AMAP geo search*/
		geocoderSearch = new GeocodeSearch(this);
		/*set action listener*/
		geocoderSearch.setOnGeocodeSearchListener(mGeocodeSearchListener);
		
	}
	
	private GeocodeSearch geocoderSearch;
	
	public void getAddressFromAmapLocation(LatLng latLng) {
		// 200 is the search radius in meters around the point. Results come back in
		// mGeocodeSearchListener, not to the caller.
		RegeocodeQuery query = new RegeocodeQuery(convertToLatLonPoint(latLng), 200,
				"autonavi");// PARAMETERS range, and coordinate system code

		geocoderSearch.getFromLocationAsyn(query);// set asyn query
	}
    
    GeocodeSearch.OnGeocodeSearchListener mGeocodeSearchListener = new GeocodeSearch.OnGeocodeSearchListener()
	{

		@Override
		public void onGeocodeSearched(GeocodeResult result, int rCode) { // callback function
			if (rCode == 0) {
				// Only failures are reported; a successful forward geocode result is not used.
				if (result == null || result.getGeocodeAddressList() == null || result.getGeocodeAddressList().size() <= 0) {
					CommonUtils.showToast(FenceAMapActivity.this, R.string.text_fence_address_failed);
				}
			} else {
				CommonUtils.showToast(FenceAMapActivity.this, R.string.text_fence_address_failed);
			}
		}

		@Override
		public void onRegeocodeSearched(RegeocodeResult result, int rCode) { // callback function
			if (rCode == 0) {
				if (result != null && result.getRegeocodeAddress() != null
						&& result.getRegeocodeAddress().getFormatAddress() != null) {
					String addressName = result.getRegeocodeAddress().getFormatAddress();

					// An empty formatted address leaves the user's current text in place without a
					// toast.
					if (!TextUtils.isEmpty(addressName)) {
						mAddressEdit.setText(addressName);
					}
				} else {
					CommonUtils.showToast(FenceAMapActivity.this, R.string.text_fence_address_failed);
				}
			} else {
				CommonUtils.showToast(FenceAMapActivity.this, R.string.text_fence_address_failed);
			}
		}
	};

	/**
	 * Converts the geocoder's point type to the map type. convertToLatLonPoint below does the
	 * reverse.
	 */
	public static LatLng convertToLatLng(LatLonPoint latLonPoint) {
		return new LatLng(latLonPoint.getLatitude(), latLonPoint.getLongitude());
	}
	
	/**
	 * show radius marker
	 * @param latlngPoint
	 * @param currentRadius
	 */
	private void addRadiusOverlay(LatLng latlngPoint,double currentRadius)
	{
		// Only one radius circle exists at a time; the previous one is removed before a new one is
		// added.
		if (mCircleMarker != null) { // clear original marker
			mCircleMarker.remove();
		}
		
		CircleOptions circleOptions = new CircleOptions();	
		/*circle center point*/
		circleOptions.center(latlngPoint);
		/*circle radius*/
		circleOptions.radius(currentRadius);
		/*circle Border color*/
		circleOptions.strokeColor(Color.parseColor("#95BDE1"));
		/*circle Border width*/
		circleOptions.strokeWidth(2);
		/*circle fill color*/
		circleOptions.fillColor(Color.parseColor("#140000ff"));
		
		// If adding the circle throws, no circle is shown and mCircleMarker still holds the one
		// removed above.
		try{
			/*add marker*/
			mCircleMarker = aMapView.getMap().addCircle(circleOptions);	
		}catch (Exception e) {
			return;
		}
	}
    
    /**
     * start a reverse geocode query for the given point; the result arrives in mGeocodeSearchListener
     *
     * @param latLng
     * @param context
     * @param handler
     */
    public void getAddressFromLocation(LatLng latLng, Context context, final Handler handler) {
       RegeocodeQuery query = new RegeocodeQuery(convertToLatLonPoint(latLng), 200,
               "autonavi");// PARAMETERS range, and coordinate system code

       geocoderSearch.getFromLocationAsyn(query);// set asyn query
    }
    
    public static LatLonPoint convertToLatLonPoint(LatLng latlon) {
    	
		return new LatLonPoint(latlon.latitude, latlon.longitude);
	}	

	@Override
	protected void onResume() {
		if(aMapView != null){
			aMapView.onResume();//amap
		}
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		if(aMapView != null){
			aMapView.onPause();//amap
		}
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	
	@Override
	protected void onDestroy() {
		if (aMapView != null) { // clear map resource
			aMapView.onDestroy();
			// Clearing the field makes the null checks around map calls skip work in callbacks
			// that arrive after destruction.
			aMapView = null;
		}
		super.onDestroy();
	}
}
