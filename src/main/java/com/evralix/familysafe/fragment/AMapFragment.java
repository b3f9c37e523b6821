/*
 * Shows the user's group friends on an AMap 2D map. A gallery lists the friends, loaded first from
 * the local table and then refreshed from the server. Tapping a friend gets that friend's latest
 * location, drops a portrait marker with a bounce and opens a reused info panel with the friend's
 * details. The fragment is also the map's location source: it feeds lbs fixes to the blue-dot
 * layer and records the newest fix as the current user's position. Markers are kept in a map keyed
 * by friend user id, so a redrawn friend replaces its old marker. The instance is retained and
 * shared as a static singleton, so the map view is created in onCreateView and destroyed in
 * onDestroyView.
 */
package com.evralix.familysafe.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.BounceInterpolator;
import android.view.animation.Interpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.LocationSource;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.Projection;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.LatLngBounds;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.MyLocationStyle;
import com.evralix.familysafe.R;
import com.evralix.familysafe.activity.DeviceControlActivity;
import com.evralix.familysafe.activity.MainActivity;
import com.evralix.familysafe.activity.UserInfoActivity;
import com.evralix.familysafe.adapter.GroupFriendAdapter;
import com.evralix.familysafe.app.App;
import com.evralix.familysafe.bislogic.FSService;
import com.evralix.familysafe.bislogic.HttpResultCallback;
import com.evralix.familysafe.bislogic.ImageManager;
import com.evralix.familysafe.config.Configuration;
import com.evralix.familysafe.config.FSConst;
import com.evralix.familysafe.db.table.GroupFriendTable;
import com.evralix.familysafe.log.Logger;
import com.evralix.familysafe.model.FSGroupFriend;
import com.evralix.familysafe.model.FSLocation;
import com.evralix.familysafe.model.MyLocation;
import com.evralix.familysafe.utils.CommonUtils;
import com.evralix.familysafe.utils.DateUtil;
import com.evralix.familysafe.utils.LocationUtils;
import com.evralix.familysafe.utils.ObjectUtil;
import com.evralix.familysafe.utils.ValidateUtil;
import com.evralix.familysafe.view.BatteryView;
import com.evralix.familysafe.view.alignleftgallery.AdapterView;
import com.evralix.familysafe.view.alignleftgallery.Gallery;
import com.evralix.familysafe.view.horizonprogressbar.SmoothProgressBar;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.umeng.analytics.MobclickAgent;

import java.lang.reflect.Field;
import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements LocationSource so the map calls activate and deactivate, and AMapLocationListener so
 * fixes come back to onLocationChanged(AMapLocation); the four plain Location callbacks are left
 * empty.
 */
public class AMapFragment extends SherlockFragment implements LocationSource,AMapLocationListener{
	/**
	 * Set in onAttach (and onCreate), so a retained instance takes the new host activity after a
	 * configuration change. Resource lookups, inflating, toasts and starting activities all go
	 * through it.
	 */
	private static Context cxt;;
	/**
	 * Holds the single instance that newInstance hands out for the life of the process.
	 */
	private static Fragment instance;
	private View mView;
	boolean isFirstLoc = true;
	private AMap aMap;
	private MapView mapView;
	private ImageButton locateBt;
	/**
	 * Replaced by each non-null fix; until the first fix arrives, showCurrentPosition does
	 * nothing.
	 */
	private LatLng currentPositionLatLng;
	private boolean isFirstResume = true;
	/**
	 * Replaced wholesale by the local table read and by each successful server load; setBound, the
	 * gallery and loadMarkerFinish all read whatever list is current.
	 */
	private List<FSGroupFriend> groupFriends = new ArrayList<FSGroupFriend>();
	private GroupFriendAdapter groupFriendAdapter;
	
	private MyLocation currentMyLocation;
	private Gallery userGallery;
	/**
	 * The friend whose details were last written into the panel; the marker click listener
	 * compares against it to toggle the panel.
	 */
	private FSGroupFriend currentShowInfoGF;
	private View infoWindow;
    /**
     * Newest fix, used when the gallery's position 1 is tapped so that entry's marker is drawn
     * without a server request.
     */
    private AMapLocation latestAMapLocation;
	
	/**
	 * Creates the instance on the first call; every later call returns that same object, even
	 * after its activity has gone.
	 */
	public static Fragment newInstance() {
		if(instance == null){
			instance = new AMapFragment();
		}
		return instance;
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Logger.d("Fragment--->onCreate");
		super.onCreate(savedInstanceState);
		// The fragment object survives a configuration change, so fields such as groupFriends and
		// friendMarkerMap carry over while the views are rebuilt in onCreateView.
		setRetainInstance(true);
		setHasOptionsMenu(true);
		// onCreate follows onAttach, so this is the same activity onAttach already stored.
		cxt = getActivity();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Logger.d("Fragment--->onCreateView");
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		mView = inflater.inflate(R.layout.fragment_main_amap_layout, container, false);
		this.infoWindow = mView.findViewById(R.id.infowindow_ll);
		
		mapView = (MapView) mView.findViewById(R.id.amapView);
	    // The map view needs this lifecycle call, with the saved bundle, before setUpMap asks it
	    // for its AMap.
	    mapView.onCreate(savedInstanceState);
		
        locateBt = (ImageButton) mView.findViewById(R.id.amap_locate);
        locateBt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showCurrentPosition();
			}
		});
        
		// mView is already set here, so setUpMap finds and configures the map view just inflated
		// instead of inflating a new layout.
		setUpMap();
		
		// The bar is handed to handleMsgCode in showFriendMarker's callback for network error
		// handling.
		horizonProgressBar = (SmoothProgressBar) mView.findViewById(R.id.map_loading_horizon_pb);

		
		userGallery = (Gallery) mView.findViewById(R.id.amap_userGallery);
		userGallery.setOnItemClickListener(friendGalleryOnItemClickListener);
		userGallery.setOnItemLongClickListener(itemLongClickListenter);

		groupFriendAdapter = new GroupFriendAdapter(getActivity());
		userGallery.setAdapter(groupFriendAdapter);
		
		// Runs last because it may call setGallery, which needs both the adapter and the gallery
		// assigned above.
		initGroupFriends();
		return mView;
	}
	
	
	/**
	 * Animates to the latest fix at zoom 18, tilt 0 and bearing 0 over 1000 ms; it is a no-op
	 * before the first fix or without a map.
	 */
	private void showCurrentPosition() {
		 if (aMap != null && currentPositionLatLng!=null){
			 aMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(currentPositionLatLng, 18, 0, 0)), 1000, null);     
		 }
	}


	/**
	 * Called from onCreateView, from each onResume and from the gallery's refresh item, so aMap
	 * always refers to the current view and every setting is applied again. If there is no view
	 * yet, it inflates a detached layout first.
	 */
	public void setUpMap() {
		if(mView == null){
			mView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_main_amap_layout, null);
		}
		if (mView!=null){
			mapView = (MapView) mView.findViewById(R.id.amapView);
			Logger.d("findViewById(R.id.mapView)");
		}
		//初始化地图控制器对象
		if (mapView!=null){
			aMap = mapView.getMap();
		}
		
		// The colors come through cxt, which onAttach and onCreate set before any call path
		// reaches this point.
		MyLocationStyle myLocationStyle = new MyLocationStyle();
		myLocationStyle.myLocationIcon(BitmapDescriptorFactory.fromResource(R.drawable.blue_dot));
		myLocationStyle.strokeColor(cxt.getResources().getColor(R.color.blue));
		myLocationStyle.radiusFillColor(cxt.getResources().getColor(R.color.color_blue_transparent));
		
		if (aMap!=null){
			// Any other stored value, including null, gives the satellite map.
			if ("CommonMap".equals(Configuration.getMapShowStyle())){
				aMap.setMapType(AMap.MAP_TYPE_NORMAL);
			}else{
				aMap.setMapType(AMap.MAP_TYPE_SATELLITE);
			}
			aMap.setMyLocationStyle(myLocationStyle);
			// With this fragment as source, enabling the my-location layer below leads the map to
			// call activate, which starts location updates.
			aMap.setLocationSource(this);// 设置定位监听
		    // The built-in button is hidden because locateBt does the same job through
		    // showCurrentPosition.
		    aMap.getUiSettings().setMyLocationButtonEnabled(false);
		    
		    aMap.getUiSettings().setZoomControlsEnabled(false);//隐藏缩放按钮
		    aMap.setMyLocationEnabled(true);// 设置为true表示启动显示定位蓝点
		    aMap.setOnMapClickListener(mOnMapClcikListener);
		    aMap.setOnMapLoadedListener(mMapLoadedListener);
		    aMap.setOnMarkerClickListener(mOnMarkerClickListener);
		    
		}
	}
	
	/**
	 * Builds bounds over every friend whose current location converts to a LatLng, then moves the
	 * camera to fit them with 10 pixels of padding. For example, friends at (30, 120) and (31,
	 * 121) give a south-west corner of (30, 120) and a north-east corner of (31, 121).
	 */
	private void setBound(){
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		int points = 0;
		if (groupFriends!=null){
			for(FSGroupFriend mFriend:groupFriends) {
				if (mFriend!=null){
					FSLocation mFsLocation = mFriend.getCurLocation();
					if (mFsLocation!=null){
						LatLng mLatLng = LocationUtils.getAMapLatLngFromFSLocation(mFsLocation);
						if (mLatLng!=null){
							points++;
							builder.include(mLatLng);
						}
					}
				}
	        }
		}
		// Skips building the bounds and moving the camera when no friend had a usable location.
		if (points>0){
			LatLngBounds bounds = builder.build();
        	aMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds,10)); 
		}
	}
	
	
	/**
	 * 设置当前选中的朋友的信息框显示
	 */
	private void showInfoWindowView(final FSGroupFriend mGroupFriend){
		// Fills the one panel view from the layout with this friend's details. The lookups run on
		// every call, and the panel only changes if it exists.
		if (this.infoWindow != null) {
			TextView tvHumi = (TextView) this.infoWindow.findViewById(R.id.humiTV);
			TextView tvTemp = (TextView) this.infoWindow.findViewById(R.id.tempTV);
			TextView tvNickName = (TextView) this.infoWindow.findViewById(R.id.balloon_item_title);
			TextView tvAddress = (TextView) this.infoWindow.findViewById(R.id.balloon_item_snippet);
			TextView tvCheckinDate = (TextView) this.infoWindow.findViewById(R.id.balloon_item_date);
			TextView tvAccuracy = (TextView) this.infoWindow
					.findViewById(R.id.tv_balloon_item_accuracy);
			ImageView imgPortrait = (ImageView) this.infoWindow.findViewById(R.id.balloon_item_image);
			ImageView onlineStatus = (ImageView) this.infoWindow.findViewById(R.id.device_online_status_iv);
			BatteryView powerPercentIv = (BatteryView) this.infoWindow.findViewById(R.id.device_power_percent);
			// The panel is reused: rows the previous friend showed or hid start from the default.
			tvHumi.setVisibility(View.GONE);
			tvTemp.setVisibility(View.GONE);
			powerPercentIv.setVisibility(View.GONE);
			tvAccuracy.setVisibility(View.VISIBLE);
			tvCheckinDate.setVisibility(View.VISIBLE);
			
            //获取到设备的信息
			final FSLocation mLocation   = mGroupFriend.getCurLocation();
			// Functional-platform friends get the online-status icon and may get device rows; all
			// other platforms hide the device rows and the status icon.
			if(mGroupFriend.getPlatformTypeId() == FSConst.PlatformType_Functional ){
				onlineStatus.setVisibility(View.VISIBLE);
				// Device type 9 with a location shows humidity and temperature. A negative
				// humidity, or a temperature below -299.0, keeps the unknown text. For example,
				// humi -1 and temp 25.5 read as the humidity label plus the unknown text plus "%",
				// and the temperature label plus "25.5°C".
				if(mGroupFriend.getDeviceTypeId() == 9 && mLocation != null){
					double humiDouble = mGroupFriend.getCurLocation().getHumi();
					double tempDouble = mGroupFriend.getCurLocation().getTemp();
					String humidity = getString(R.string.text_time_unknown);
					String temperature =getString(R.string.text_time_unknown);
					if(humiDouble < 0){}else{
						humidity = String.valueOf(humiDouble);
					}
					if(tempDouble <-299.0){}else{
						temperature = String.valueOf(tempDouble);
					}
					if(!TextUtils.isEmpty(humidity)){
						tvHumi.setVisibility(View.VISIBLE);
						tvHumi.setText(getString(R.string.humidity)+humidity+"%");
					}
					if(!TextUtils.isEmpty(temperature)){
						tvTemp.setVisibility(View.VISIBLE);
						tvTemp.setText(getString(R.string.temperature)+temperature+"\u00B0C");
					}
				}

				// Types 9 and 7 show the battery view, but setPower is called only for a power
				// value from 0 to 100.
				if(mGroupFriend.getDeviceTypeId() == 9 || mGroupFriend.getDeviceTypeId() == 7){
					powerPercentIv.setVisibility(View.VISIBLE);
					if (mLocation != null) {
						int powerPercent = mLocation.getPower();
						if (powerPercent >= 0 && powerPercent <= 100) {
							powerPercentIv.setPower(powerPercent);
						} 
					}
				}	
				// The offline drawable is used both when there is no location and when the
				// location reports offline.
				if(mLocation != null && mLocation.isIsOnline()){
					onlineStatus.setBackgroundResource(R.drawable.device_status_online);
					
				}else{
					onlineStatus.setBackgroundResource(R.drawable.device_status_offline);
				}
			}else{
				tvHumi.setVisibility(View.GONE);
				tvTemp.setVisibility(View.GONE);
				powerPercentIv.setVisibility(View.GONE);
				onlineStatus.setVisibility(View.GONE);
			}
			
			// 将朋友的信息展现在气泡上
			String nickName = CommonUtils.getFriendDisplayName(mGroupFriend);
			tvNickName.setText(nickName);
			// The default photo is set first, so a friend without a portrait id never keeps the
			// previous friend's picture, and the remote load replaces it when it finishes.
			imgPortrait.setImageResource(R.drawable.member_photo);
			if (!TextUtils.isEmpty(mGroupFriend.getPortraitId())) {
				ImageManager.loadBitmap(mGroupFriend.getPortraitId(), imgPortrait);
			}
			// Friends that are not default and have a location get the address, accuracy and time.
			// Default friends, or friends with no location, lose the accuracy and date rows.
			if(!CommonUtils.isDefaultFriend(mGroupFriend.getFriendUserId()) && mLocation!=null){
				tvAddress.setText(mLocation.getAddress());
				// An accuracy of 0 or 1234 prints the unknown text; any other value, such as 35,
				// prints the label followed by "35m".
				if (mLocation.getAccuracy() == 0 || mLocation.getAccuracy() == 1234) {
					tvAccuracy.setText(getString(R.string.text_historyshow_accuracy)
							+ getString(R.string.text_time_unknown));
				} else {
					tvAccuracy.setText(getString(R.string.text_historyshow_accuracy)
							+ String.valueOf(mLocation.getAccuracy())
							+ "m");
				}
			
				// Uses the update time when there is one, falling back to the check-in time. The
				// text reads "friendly [original]", and the orange span covers only the friendly
				// part, from 0 to friendlyTime.length().
				String originDate = DateUtil.dateTimeToString(mLocation.getUpdateTime()!=null ? mLocation.getUpdateTime() : mLocation.getCheckInTime());
				String friendlyTime = DateUtil.ToFriendlyTime(originDate);
				SpannableStringBuilder showText = new SpannableStringBuilder(friendlyTime+" ["+originDate+"]");
				showText.setSpan(new ForegroundColorSpan(Color.parseColor("#ec6c0f")), 0, friendlyTime.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
				tvCheckinDate.setText(showText);
			}else{
				tvAccuracy.setVisibility(View.GONE);
				tvCheckinDate.setVisibility(View.GONE);
				// Each of the four fixed default-friend ids selects its own description resource,
				// passed through ValidateUtil.stringSplit.
				if(mGroupFriend.getFriendUserId().equals("00000000-0000-0000-0001-000000000001")){
					tvAddress.setText(ValidateUtil.stringSplit(getString(R.string.text_defaultfriend_parent_info)));
				}else if(mGroupFriend.getFriendUserId().equals("00000000-0000-0000-0001-000000000002")){
					tvAddress.setText(ValidateUtil.stringSplit(getString(R.string.text_defaultfriend_child_info)));
				}else if(mGroupFriend.getFriendUserId().equals("00000000-0000-0000-0001-000000000003")){
					tvAddress.setText(ValidateUtil.stringSplit(getString(R.string.text_defaultfriend_lover_info)));
				}else if(mGroupFriend.getFriendUserId().equals("00000000-0000-0000-0001-000000000004")){
					tvAddress.setText(ValidateUtil.stringSplit(getString(R.string.text_defaultfriend_pet_info)));
				}
			}
			// The checks run in order. The current user, compared case-insensitively, opens
			// UserInfoActivity with isCurrentUser. Functional or Android-device platforms open
			// DeviceControlActivity. Any other friend that is not default opens UserInfoActivity.
			// The friend goes along as the "GroupFriend" extra.
			imgPortrait.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = null;
					if (mGroupFriend.getFriendUserId().equalsIgnoreCase(App.getCurrentUserId())){
						intent = new Intent(cxt,UserInfoActivity.class);
						intent.putExtra("isCurrentUser", true);
					}else if (mGroupFriend.getPlatformTypeId()==FSConst.PlatformType_Functional || mGroupFriend.getPlatformTypeId()==FSConst.PlatformType_AndroidDevice){
						intent = new Intent(cxt,DeviceControlActivity.class);
					}else if (!CommonUtils.isDefaultFriend(mGroupFriend.getFriendUserId())){
						intent = new Intent(cxt,UserInfoActivity.class);
					}
					// 默认朋友没有详情页
					if (intent != null) {
						intent.putExtra("GroupFriend", mGroupFriend);
						cxt.startActivity(intent);
					}
				}
			});
			// The grow_from_top animation replays on every call, even when the panel was already
			// visible.
			if (this.infoWindow.getVisibility() != View.VISIBLE) {
				this.infoWindow.setVisibility(View.VISIBLE);
			}
			
			Animation anim = AnimationUtils.loadAnimation(cxt, R.anim.grow_from_top);
			infoWindow.startAnimation(anim);
			
			currentShowInfoGF = mGroupFriend;
		}
	}
	
	
	
	/**
	 * Only hides the panel; currentShowInfoGF keeps its value, which is why the marker toggle also
	 * checks visibility.
	 */
	private void hideInfoWindowView() {
		if (this.infoWindow != null ) {
			this.infoWindow.setVisibility(View.GONE);
		}
	}

	/**
	 * Gives the adapter the current friends, or a new empty list when groupFriends is null or
	 * empty, so the adapter is never handed null. The adapter is then set on the gallery again.
	 */
	private void setGallery() {
		//将朋友加入到图片集合中去。
		if (groupFriendAdapter == null){
			groupFriendAdapter = new GroupFriendAdapter(getActivity());
		}
		if (groupFriends != null && groupFriends.size()>0) {
			groupFriendAdapter.setGroupFriends(groupFriends);
		}else{
			groupFriendAdapter.setGroupFriends(new ArrayList<FSGroupFriend>());
		}
		userGallery.setAdapter(groupFriendAdapter);
		
	}
	
	
	/**
	 * Removes the friend's previous marker, then inflates a portrait view for the new one. The
	 * marker is added once the picture is in place: at once when ImageManager has a default bitmap
	 * for the id, otherwise after the remote load completes. A failed or cancelled load adds no
	 * marker.
	 */
	private void addMarkersToMap(final FSGroupFriend groupFriend, final boolean showAnimation,final boolean unfoldInfoWindow) {
		Marker oldMarker = getMarkerFromHahsMap(groupFriend);
		if(oldMarker!=null){
			oldMarker.remove();
		}
		final View portraitDropView = LayoutInflater.from(cxt).inflate(
				R.layout.view_portrait_drop_marker, null);
		if (portraitDropView != null) {
			final ImageView mPortraitImage = (ImageView) portraitDropView
					.findViewById(R.id.drop_portrait_image);
            mPortraitImage.setTag(groupFriend);
            
            String portraitID = groupFriend.getPortraitId();
            Bitmap defaultPortraitBitmap = ImageManager.loadDefaultImage(portraitID);
            if(defaultPortraitBitmap!=null){
            	mPortraitImage.setImageBitmap(defaultPortraitBitmap);
            	setMarker(groupFriend, showAnimation, unfoldInfoWindow, portraitDropView);
            }else{
            	// The marker icon is a snapshot of the view taken by fromView, so it must wait
            	// until the image is in the view.
            	ImageManager.loadBitmap(portraitID, mPortraitImage , new ImageLoadingListener() {
    				
    				@Override
    				public void onLoadingStarted(String arg0, View arg1) {}
    				
    				@Override
    				public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {}
    				
    				@Override
    				public void onLoadingComplete(String arg0, View arg1, Bitmap arg2) {
    					setMarker(groupFriend, showAnimation, unfoldInfoWindow, portraitDropView);
    				}
    				
    				@Override
    				public void onLoadingCancelled(String arg0, View arg1) {}
    			});
            }
		}
	}

	/**
	 * Places the marker centred on the friend's location with the 0.5/0.5 anchor, attaches the
	 * friend and records the marker by id. When asked, it opens the panel and flies the camera to
	 * zoom 18 over 1000 ms, and it can run the drop bounce.
	 */
	private void setMarker(final FSGroupFriend mGroupFriend,final boolean showAnimation,final boolean unfoldInfoWindow,View portraitDropView){
		FSLocation mFsLocation = mGroupFriend.getCurLocation();
		LatLng mLatLng = LocationUtils.getAMapLatLngFromFSLocation(mFsLocation);
		if (mLatLng!=null){
			Logger.d("name:"+CommonUtils.getFriendDisplayName(mGroupFriend)+"mLatLng "+mLatLng.toString());
		}
		Marker marker = aMap.addMarker(new MarkerOptions()
		.anchor(0.5f, 0.5f)
		.position(mLatLng)
		.icon(BitmapDescriptorFactory.fromView(portraitDropView))
		.draggable(false));
		// The marker click listener reads this object back to know which friend was tapped.
		marker.setObject(mGroupFriend);
		addMarkerIntoHahsMap(mGroupFriend,marker);
		
		if(unfoldInfoWindow){
			showInfoWindowView(mGroupFriend);
			aMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(mLatLng, 18, 0, 0)), 1000, null);
		}
		if(showAnimation){
			jumpPoint(marker);
		}
		aMap.invalidate();
	}
	

	/**
	 * 加入到marker
	 */
	private void addMarkerIntoHahsMap(FSGroupFriend groupFriend, Marker marker) {
		// Keyed by friend user id, so a later add for the same friend overwrites the entry and the
		// next redraw can find and remove the old marker; a null friend is not stored.
		if(friendMarkerMap==null){
			friendMarkerMap = new HashMap<String, Marker>();
		}
		if(groupFriend!=null){
			String groupFriendId = groupFriend.getFriendUserId();
			friendMarkerMap.put(groupFriendId, marker);
		}
	}

	private Marker getMarkerFromHahsMap(FSGroupFriend groupFriend) {
		// Returns the marker stored under the friend's id, or null for a null friend or an id
		// never added.
		Marker marker = null;
		if(friendMarkerMap==null && friendMarkerMap.size()<=0){
			return marker;
		}
		if(groupFriend!=null){
			String groupFriendId = groupFriend.getFriendUserId();
			marker = friendMarkerMap.get(groupFriendId);
		}
		return marker;
	}
	
	
	private SmoothProgressBar horizonProgressBar;
	/**
	 * INFO:显示朋友的标记，并跳动一次。
	 * **/
	private void showFriendMarker(final FSGroupFriend mGroupFriend,final boolean showAnimation,final boolean unfoldInfoWindow) {
		// Asks the server for the friend's location. Status 1 fills a new FSLocation from the
		// returned map, stores it on the friend and in the list, and redraws the marker. Statuses
		// 2 and 3 show a toast only when the panel was requested by a tap. Other statuses, and any
		// non-zero msgCode, change nothing here.
		FSService.getUserLocation(getActivity(), mGroupFriend.getFriendUserId(),
				new HttpResultCallback(getActivity()) {

					@Override
					public void notifyResult(int msgCode, String[] resultStringArray) {
						//处理这些有关于网络的超时错误
						super.handleMsgCode(msgCode,horizonProgressBar);
						if(msgCode==0){
							int status = FSService.getReturnValue(resultStringArray);
							switch (status) {
							case 1:
								FSLocation location = new FSLocation();
								Map<String, String> locationMap = FSService.getReturnItem(resultStringArray);
								ObjectUtil.getObjectFromMap(location, locationMap);
								mGroupFriend.setCurLocation(location);
								//更新整个GroupFriend的状况
								CommonUtils.updateFriendsListLocation(groupFriends,mGroupFriend);
								addMarkersToMap(mGroupFriend,showAnimation,unfoldInfoWindow);
								break;
							case 2:
								if(unfoldInfoWindow){
									CommonUtils.showToast(cxt,R.string.text_have_not_upload_location);
								}
								break;
							case 3:
								if(unfoldInfoWindow){
									CommonUtils.showToast(cxt,R.string.text_profile_unshare);
								}
								break;
							default:
								break;
							}
						}
					}

				});

	}
	/**
	 * True when the number of stored markers equals the number of friends, such as 3 markers for 3
	 * friends.
	 */
	private boolean loadMarkerFinish(){
		if(friendMarkerMap != null && groupFriends!=null && friendMarkerMap.size() == groupFriends.size()){
			 return true;
		}
		return false;
	}
	/**
	 * Drops the marker from 100 pixels above its spot back onto it over 1500 ms with a bounce,
	 * stepping on a Handler of the calling thread.
	 */
	public  void jumpPoint(final Marker marker) {
	    if(marker!=null){
	    	final LatLng oriLatLng = marker.getPosition();
		    final Handler handler = new Handler();
		    final long start = SystemClock.uptimeMillis();
		    // The lifted start point is worked out once from the projection at start time and
		    // stays fixed for the whole animation.
		    Projection proj = aMap.getProjection();
		    Point startPoint = proj.toScreenLocation(marker.getPosition());
		    startPoint.offset(0, -100);
		    final LatLng startLatLng = proj.fromScreenLocation(startPoint);
		    final long duration = 1500;

		    final Interpolator interpolator = new BounceInterpolator();
		    handler.post(new Runnable() {
		        @Override
		        public void run() {
		            long elapsed = SystemClock.uptimeMillis() - start;
		            // Blends linearly between the lifted start (t = 0) and the real spot (t = 1).
		            // The bounce curve makes t reach 1 early, fall back and return several times,
		            // and the loop stops once t is at least 1.
		            float t = interpolator.getInterpolation((float) elapsed / duration);
		            double lng = t * oriLatLng.longitude + (1 - t) * startLatLng.longitude;
		            double lat = t * oriLatLng.latitude + (1 - t) * startLatLng.latitude;
		            marker.setPosition(new LatLng(lat,lng));
		            aMap.invalidate();
		            if (t < 1.0) {
		                // Post again 16ms later.
		                handler.postDelayed(this, 16);
		            }
		        }
		    });
	    }
	}

	
	/**
	 * 初始化登陆了的朋友
	 */
	public void initGroupFriends() {
		// If the table has no friends, the server load runs with firstTimeLoad true so its result
		// fills the gallery. Otherwise the cached list is shown at once and refreshed with
		// firstTimeLoad false: the fresh list goes into the table and groupFriends, but the
		// gallery is not rebuilt from it.
		groupFriends = GroupFriendTable.getAllRecords();
		// 如果没有保存到本地数据
		if (groupFriends == null || groupFriends.size() == 0) {
			getGroupFriends("",true);
		} else {
			resetGalleryAndMap();
			getGroupFriends("",false);
		}
	}
	
	public void getGroupFriends(String groupId,final boolean firstTimeLoad) {

		// Both callers pass an empty groupId.
		FSService.getGroupFriends(getActivity(), "",  groupId,
				new HttpResultCallback(getActivity()) {

					@Override
					public void notifyResult(int msgCode, String[] resultStringArray) {
						super.notifyResult(msgCode, resultStringArray);
						if (msgCode == 0) {
							int status = FSService.getReturnValue(resultStringArray);
							switch (status) {
							case 1:
								// The friend list is parsed from the second element of the result
								// array, then written to the table.
								groupFriends = CommonUtils
										.getFriendListFromResult(resultStringArray[1]);
								// 将结果保留到本地
								GroupFriendTable.updateGroupFriendsData(groupFriends);
								if(firstTimeLoad){
									resetGalleryAndMap();
								}
								break;
							default:
								break;
							}

						}
					}

				});

	}
	/**
	 * aMap.clear drops every marker from the map, so friends reappear only as they are tapped in
	 * the gallery.
	 */
	private void resetGalleryAndMap() {
		setGallery();
		if (aMap != null){
			aMap.clear();
		}
	}

	
	/**
	 * The host must be a MainActivity, since the cast fails otherwise. Its back-press listener
	 * hides every visible gallery item's delete icon and stops its wobble, the same cleanup done
	 * on a map tap and on a delete tap.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		MainActivity act = (MainActivity)activity;
		cxt = activity;
		MainActivity.OnBackPressClickedListener backPressClickedListener = new MainActivity.OnBackPressClickedListener() {
			
			@Override
			public void onclicked() {
		      int num = userGallery.getChildCount();
		      for(int i=0; i<num; i++){
		        View v = userGallery.getChildAt(i);
		        ImageView mDeleteView = ((ImageView) v.findViewById(R.id.user_delete_friend));
		        mDeleteView.setVisibility(View.GONE);
		        v.clearAnimation();
		      }
			}
		};
		act.setOnBackPressClickedListener(backPressClickedListener);
	}
	
	/**
	 * Sets the support library's private mChildFragmentManager to null after detach, so this
	 * retained instance gets a fresh child manager when it is next attached. If the field is
	 * missing or not accessible, a RuntimeException is thrown.
	 */
	@Override
	public void onDetach() {
		Logger.d("Fragment--->onDetach");
		super.onDetach();
		try {
			Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
			childFragmentManager.setAccessible(true);
			childFragmentManager.set(this, null);
		} catch (NoSuchFieldException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}
	
	
	/**
	 * setUpMap runs before the map view is resumed so that aMap belongs to the current view. Map
	 * errors are logged rather than thrown, and the Umeng session is resumed.
	 */
	@Override
	public void onResume() {
		 Logger.d("Fragment--->onResume");
		 setUpMap();
		 try {
			mapView.onResume();
		} catch (Exception e) {
			Logger.ex(e);
		}
		super.onResume();
		MobclickAgent.onResume(getActivity());
	}
	
	@Override
	public void onDestroy() {
		 Logger.d("Fragment--->onDestroy");
		 super.onDestroy();
	}
	
	/**
	 * Pauses the map view, logging any error, and pairs the Umeng pause with the resume in
	 * onResume.
	 */
	@Override
	public void onPause() {
		Logger.d("Fragment--->onPause");
		try {
			mapView.onPause();
		} catch (Exception e) {
			Logger.ex(e);
		}
		super.onPause();
		MobclickAgent.onPause(getActivity());
	}
	
	/**
	 * The map writes its state into the same bundle that onCreateView later passes back to
	 * mapView.onCreate.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mapView!=null){
			mapView.onSaveInstanceState(outState);
		}
	}
	
	
	/**
	 * After destroying the map view, it removes the fragment with id bmap from the fragment
	 * manager when one is found.
	 */
	@Override
	public void onDestroyView() {
		Logger.d("Fragment--->onDestroyView");
		// The instance is retained, so onDestroy does not run when the view goes with its activity:
		// each map view is destroyed here, with the view it belongs to.
		try {
			mapView.onDestroy();
		} catch (Exception e) {
			Logger.ex(e);
		}
		super.onDestroyView();
		FragmentManager fm = getFragmentManager();
		if (fm != null) {
			Fragment f = fm.findFragmentById(R.id.bmap);
			if (f != null) {
				getFragmentManager().beginTransaction().remove(f).commit();
			}
				
		}

	}


	@Override
	public void onLocationChanged(Location arg0) {
		
	}


	@Override
	public void onProviderDisabled(String arg0) {
		
	}


	@Override
	public void onProviderEnabled(String arg0) {
		
		
	}


	@Override
	public void onStatusChanged(String arg0, int arg1, Bundle arg2) {
		
	}

    
	/**
	 * A null fix is ignored. Otherwise the fix is stored, the app's current user location is
	 * updated and the fix is forwarded so the map draws the blue dot.
	 */
	@Override
	public void onLocationChanged(AMapLocation aLocation) {
		if (aLocation != null) {
			this.latestAMapLocation = aLocation;
			currentPositionLatLng = new LatLng(aLocation.getLatitude(),aLocation.getLongitude());
			App.setCurrentUserLocation(LocationUtils.getMyLocationFromAMapLocation(aLocation));
            // After deactivate the listener is null, so a late fix is still recorded but not
            // drawn.
            if (mListener!= null){
            	mListener.onLocationChanged(aLocation);
            }
		}
	}

	/**
	 * Set by activate and cleared by deactivate; it is the map's receiver for blue-dot fixes.
	 */
	private LocationSource.OnLocationChangedListener mListener;
	private LocationManagerProxy mAMapLocationManager;

    /**
     * Creates the location manager only once, with GPS off and the "lbs" provider reporting every
     * 2000 ms or 10 m. A repeated activate while a manager exists only swaps the listener.
     */
    @Override
	public void activate(OnLocationChangedListener listener) {
    	mListener = listener;
		if (mAMapLocationManager == null) {
			mAMapLocationManager = LocationManagerProxy.getInstance(getActivity());
			mAMapLocationManager.setGpsEnable(false);
			mAMapLocationManager.requestLocationUpdates("lbs", 2000, 10, this);
		}
	}

	/**
	 * Stops the updates, destroys the manager and drops it, so the next activate starts a new one.
	 */
	@Override
	public void deactivate() {
		mListener = null;
		if (mAMapLocationManager != null) {
			mAMapLocationManager.removeUpdates(this);
			mAMapLocationManager.destory();
		}
		mAMapLocationManager = null;
	}
	
	/**
	 * When the tiles finish loading, the camera is fitted to whatever groupFriends holds at that
	 * moment; friends without a location yet are left out.
	 */
	AMap.OnMapLoadedListener mMapLoadedListener = new AMap.OnMapLoadedListener() {
		
		@Override
		public void onMapLoaded() {
			setBound();
		}
	};
	
	/**
	 * Clicking the marker of the friend whose panel is showing hides the panel. Any other marker,
	 * or any click while the panel is hidden, shows that friend. Ids are compared
	 * case-insensitively, and returning false lets the map's default marker handling run as well.
	 */
	AMap.OnMarkerClickListener mOnMarkerClickListener = new AMap.OnMarkerClickListener() { // marker的点击事件

		@Override
		public boolean onMarkerClick(Marker marker) {
			FSGroupFriend groupFriend = (FSGroupFriend) marker.getObject();
			if (infoWindow != null) {
				if (groupFriend != null) {
					String currentShowGFID = "";
					if (currentShowInfoGF!=null){
						currentShowGFID = currentShowInfoGF.getFriendUserId();
					}
					String gfIdString = groupFriend.getFriendUserId();
					if (infoWindow.getVisibility()==View.VISIBLE && !TextUtils.isEmpty(currentShowGFID) && currentShowGFID.equalsIgnoreCase(gfIdString)){
						hideInfoWindowView();
					}else {
						showInfoWindowView(groupFriend);
					}
				}
			}
			return false;
		}
	};
	
	/**
	 * A tap anywhere on the map takes every visible gallery item out of delete mode.
	 */
	AMap.OnMapClickListener mOnMapClcikListener = new AMap.OnMapClickListener() {
		
		@Override
		public void onMapClick(LatLng arg0) {
		      int num = userGallery.getChildCount();
		      for(int i=0; i<num; i++){
		        View v = userGallery.getChildAt(i);
		        ImageView mDeleteView = ((ImageView) v.findViewById(R.id.user_delete_friend));
		        mDeleteView.setVisibility(View.GONE);
		        v.clearAnimation();
		      }
		}
	};
	/**
	 * Position 0 is the refresh item: it re-runs map setup and reloads the friends. Every other
	 * position maps to adapter item position - 1, spins its view 360 degrees over 1000 ms and
	 * opens the quick menu. Position 1 with a stored fix builds the location locally, using the
	 * fix time as both check-in and update time; any other position, or position 1 without a fix,
	 * asks the server.
	 */
	AdapterView.OnItemClickListener friendGalleryOnItemClickListener = new AdapterView.OnItemClickListener() {
		
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position,
				long arg3) {
			if (position == 0){
				//refresh
				setUpMap();
				initGroupFriends();
			}else{
				FSGroupFriend groupFriend = groupFriendAdapter.getItem(position-1);
				ViewPropertyAnimator.animate(arg1).setDuration(1000);
				ViewPropertyAnimator.animate(arg1).rotationYBy(360);
				CommonUtils.showQuickMenu(cxt, userGallery,groupFriend);
				if(position == 1 && latestAMapLocation!=null){//将定位的点显示为当前marker
					double latitude = latestAMapLocation.getLatitude();
					double longtitude = latestAMapLocation.getLongitude();
					MyLocation myLocation = new MyLocation(latitude, longtitude, FSConst.MapType_GCJ02);
					myLocation.setAccuracy(latestAMapLocation.getAccuracy());
					myLocation.setAddress(latestAMapLocation.getAddress());
					FSLocation currentFsLocation = new FSLocation(myLocation);
					// java.sql.Date built from the fix time in milliseconds.
					Date mDate = new Date(latestAMapLocation.getTime());
					currentFsLocation.setCheckInTime(mDate);
					currentFsLocation.setUpdateTime(mDate);
					groupFriend.setCurLocation(currentFsLocation);
					addMarkersToMap(groupFriend,true,true);
				}else{
					showFriendMarker(groupFriend,true,true);
				}
			}
		}
	};
	/**
	 * Long-pressing a position above 1 shows the delete icon, starts the wobble and tags the icon
	 * with its position; positions 0 and 1 never get one. Returning false leaves the long press
	 * unconsumed.
	 */
	AdapterView.OnItemLongClickListener itemLongClickListenter = new AdapterView.OnItemLongClickListener() {

	      @Override
	      public boolean onItemLongClick(AdapterView<?> parent, View view,
	          int position, long id) {
	        Animation shake = AnimationUtils
	            .loadAnimation(cxt,
	                R.anim.anim_wobble);
	        // 当前第一个是自己
	        if (position > 1) {
	          final ImageView deleteimg = (ImageView) view
	              .findViewById(R.id.user_delete_friend);
	          deleteimg.setVisibility(View.VISIBLE);
	          view.startAnimation(shake);
	          deleteimg.setTag(position);
	          deleteimg.setOnTouchListener(new View.OnTouchListener() {

	            @Override
	            public boolean onTouch(View v, MotionEvent event) {
	              if (event.getAction() == MotionEvent.ACTION_DOWN) {
	                // The tag holds the gallery position and is parsed back from its text. Every
	                // touch on the icon is consumed, but only ACTION_DOWN opens the dialog, for
	                // adapter item pos - 1.
	                int pos = Integer.parseInt(v.getTag()
	                    .toString());

	      	        int num = userGallery.getChildCount();
	    	        for(int i=0; i<num; i++){
	    	          View v1 = userGallery.getChildAt(i);
	    	          ImageView mDeleteView = ((ImageView) v1.findViewById(R.id.user_delete_friend));
	    	          mDeleteView.setVisibility(View.GONE);
	    	          v1.clearAnimation();
	    	        }
	                FSGroupFriend groupFriend = groupFriendAdapter
	                    .getItem(pos - 1);
	                showDeleteFriendDialog(groupFriend);
	                return true;
	              } else {
	                return true;
	              }

	            }
	          });
	        }
	        return false;
	      }
	    };
	    
	    /**
	     * The dialog is shown before its content is set, on a transparent background. Cancel just
	     * closes it. Confirm calls CommonUtils.deleteGroupFriend with cxt cast to Activity and
	     * false, then closes it. The cast holds because onAttach stores the host activity.
	     */
	    private void showDeleteFriendDialog(final FSGroupFriend groupFriend) {
	      final Dialog saveDialog = new Dialog(cxt, R.style.Dialog);
	      saveDialog.show();

	      saveDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
	      saveDialog.setContentView(R.layout.dialog_delete_friend);
	      Button mDialogCancelButton = (Button) saveDialog.findViewById(R.id.dialog_ad_cancel_bt);
	      Button mDialogForwardButton = (Button) saveDialog.findViewById(R.id.dialog_ad_forward_bt);
	      
	      View.OnClickListener dialogClickListener = new View.OnClickListener(){
	        @Override
	        public void onClick(View v) {
	          switch (v.getId()) {
	            case R.id.dialog_ad_cancel_bt:
	              if(saveDialog!=null){
	                saveDialog.cancel();
	              }
	              break;
	              
	            case R.id.dialog_ad_forward_bt:
	              if(saveDialog!=null){
	            	  CommonUtils.deleteGroupFriend((Activity) cxt, groupFriend,false);
	                  saveDialog.cancel();
	              }
	              
	              break;
	            default:
	              break;
	          }
	        }
	      };
	      
	      mDialogCancelButton.setOnClickListener(dialogClickListener);
	      mDialogForwardButton.setOnClickListener(dialogClickListener);
	    }
	    
		/**
		 * Filled at construction and kept with the retained instance, so entries outlive a view
		 * rebuild.
		 */
		private HashMap<String, Marker> friendMarkerMap = new HashMap<String, Marker>();
    	
     
}
