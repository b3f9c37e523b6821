/*
 * Lets the user create, edit or view a circular geofence for a friend on a Google map. onCreate
 * attaches the map, reads the mode extra and builds the form. It then centres the camera either on
 * the friend's last reported location or on the fence passed in. Every camera move records the map
 * centre in currentCenterPositionLatLng, redraws the single circle at the seek bar's radius and
 * reverse-geocodes the centre into the address field. Saving sends that centre, radius, name and
 * address through FSService and closes the screen on success.
 */
package com.evralix.familysafe.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evralix.familysafe.R;
import com.evralix.familysafe.app.App;
import com.evralix.familysafe.app.AppManager;
import com.evralix.familysafe.bislogic.FSService;
import com.evralix.familysafe.bislogic.HttpResultCallback;
import com.evralix.familysafe.config.FSConst;
import com.evralix.familysafe.model.FSFence;
import com.evralix.familysafe.model.FSLocation;
import com.evralix.familysafe.model.FSUser;
import com.evralix.familysafe.utils.CommonUtils;
import com.evralix.familysafe.utils.LocationUtils;
import com.evralix.familysafe.utils.ObjectUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.umeng.analytics.MobclickAgent;

import java.util.Date;
import java.util.Map;

public class FenceGMapActivity extends FragmentActivity {
    public static final String TAG = FenceGMapActivity.class.getSimpleName();
    /**
     * Stays null when the map fragment supplies no map; every use in this class checks for null
     * first.
     */
    private GoogleMap gmaps2 = null;
    /**
     * Fence from the "Fence" extra; FenceListActivity sends one only when editing. modifyFence
     * changes this object in place and sends it back.
     */
    private FSFence mFence;
    private EditText mNameEdit;
    private EditText mAddressEdit;
    /**
     * The bar's progress is never the radius itself: every reader adds a fixed offset of 50, and
     * the result is the circle radius in metres.
     */
    private SeekBar mRadiusSeekBar;

    private int mFenceMode;  // 0 = create, 1 = modify, 2 = view only
    /**
     * Friend the fence belongs to; used both to fetch that friend's location and as the new
     * fence's friend id.
     */
    private String mFriendUserId;
    // the circle show at the center of map
    private Circle mCircleMarker;

    /**
     * Latest map centre, set from the fence in edit and view modes and by every camera change.
     * Saving uses it as the fence centre, so it must be non-null before the save button is
     * pressed.
     */
    private LatLng currentCenterPositionLatLng;

    /**
     * Friend's last location from the server; while it is still null, a result code 3 from the
     * location request falls back to the signed-in user's position.
     */
    private FSLocation friendLatestLocation;

    private TextView rightTV;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_fence_google_map);
        AppManager.getAppManager().addActivity(this);
        // On first creation, setRetainInstance(true) keeps this map fragment instance across
        // configuration changes rather than recreating it.
        SupportMapFragment fragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.fragment_fence_gmaps2_view);
        if (savedInstanceState == null) {
            fragment.setRetainInstance(true);
        }
        // The map is attached before initData, because loading the fence or the friend location
        // moves the camera and draws the circle only when gmaps2 is non-null.
        setupGoogleMaps();
        // The mode is read before initView, which hides the form in browse mode. A missing extra
        // falls back to create mode.
        mFenceMode = getIntent().getIntExtra("FenceMode", FSConst.FenceMode_Add);
        initView();
        initData();
    }

    private void initView() {
        TextView titleTV = (TextView) findViewById(R.id.tv_titlebar_title);
        titleTV.setText(R.string.text_fence_title);
        rightTV = (TextView) findViewById(R.id.titlebar_right_widget);
        rightTV.setText(R.string.text_save);
        rightTV.setVisibility(View.VISIBLE);
        rightTV.setOnClickListener(listener);
        mNameEdit = (EditText) findViewById(R.id.et_fence_name);
        findViewById(R.id.titlebar_cancel).setOnClickListener(listener);
        mAddressEdit = (EditText) findViewById(R.id.ed_fence_address_content);
        mRadiusSeekBar = (SeekBar) findViewById(R.id.fence_radius_seekBar);
        // With the +50 offset, progress 0 gives a radius of 50 and progress 9950 gives 10000.
        mRadiusSeekBar.setMax(9950);
        // Moving the bar redraws the circle at the current centre through seekListener.
        mRadiusSeekBar.setOnSeekBarChangeListener(seekListener);
        // Review mode only hides the form and the save button.
        if (mFenceMode == FSConst.FenceMode_Browse) {
            findViewById(R.id.evralix_title).setVisibility(View.GONE);
            rightTV.setVisibility(View.GONE);
        }
    }

    private void initData() {
        Intent intent = getIntent();
        mFriendUserId = intent.getStringExtra("FriendUserId");
        mFence = (FSFence) intent.getSerializableExtra("Fence");
        // Create mode starts from the friend's live location; every other mode starts from the
        // fence passed in.
        if (mFenceMode == FSConst.FenceMode_Add) {
            loadFriendLocation();
        }else {
            loadFenceView();
        }
    }

    private void loadFriendLocation() {
        // On status 1, the returned key/value map is copied into a new FSLocation. The camera is
        // then centred on it and a circle is drawn with the bar's current radius.
        FSService.getUserLocation(this, mFriendUserId, new HttpResultCallback(this) {
            public void notifyResult(int msgCode, String[] resultStringArray) {
               super.notifyResult(msgCode, resultStringArray);
                if (msgCode == 0) {
                    int status = FSService.getReturnValue(resultStringArray);
                    switch (status) {
                        case 1:
                            friendLatestLocation = new FSLocation();
                            Map<String, String> locationMap = FSService.getReturnItem(resultStringArray);
                            ObjectUtil.getObjectFromMap(friendLatestLocation, locationMap);
                            if (friendLatestLocation != null) {
                                if (gmaps2 != null) {
                                    gmaps2.animateCamera(CameraUpdateFactory.newLatLng(LocationUtils.getGMapLatLngFromFSLocation(friendLatestLocation)));
                                }
                                int radius = mRadiusSeekBar.getProgress() + 50;
                                addRadiusOverlay(LocationUtils.getGMapLatLngFromFSLocation(friendLatestLocation), radius);
                            }
                            break;
                        // Status 2 only shows a toast; the camera is not moved.
                        case 2:
                            CommonUtils.showToast(FenceGMapActivity.this,
                                    R.string.text_have_not_upload_location);
                            break;
                        default:
                            break;
                    }
                } else if (msgCode == 3) {
                    if (friendLatestLocation == null) {
                        moveToCurrentUserLocation();
                    }
                }
            }
        });
    }

    private void moveToCurrentUserLocation() {
        // Does nothing when there is no current user.
        FSUser currentUser = App.getCurrentUser();
        if (currentUser != null) {
            double lat = currentUser.getLatitude();
            double lng = currentUser.getLongitude();
            // Stored coordinates that LocationUtils rejects, or no map, leave the camera unchanged.
            if (gmaps2 != null && LocationUtils.isValidGpsLocation(lat, lng)) {
                gmaps2.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(lat, lng)));
            }
        }
    }

    /**
     * Centres the map on the fence passed in and, in edit mode, fills the form from it.
     */
    private void loadFenceView() {
        switch (mFenceMode) {
            case FSConst.FenceMode_Edit:
                if (mFence != null) {
                    // Stored lat/lng are integer microdegrees, so dividing by 1e6 gives degrees;
                    // for example, 31230456 becomes 31.230456.
                    LatLng location = new LatLng(mFence.getLat() / 1e6, mFence.getLng() / 1e6);
                    if (gmaps2 != null) {
                        gmaps2.animateCamera(CameraUpdateFactory.newLatLng(location));
                    }
                    // The centre is stored before the bar is set, so the onProgressChanged fired
                    // by setProgress can redraw the circle around it.
                    currentCenterPositionLatLng = location;
                    // A radius of 50 or less draws no circle at this point; a later camera change
                    // or bar move still draws one at the bar's radius.
                    if (mFence.getRadius() > 50) {
                        addRadiusOverlay(location, mFence.getRadius());
                    }
                }
                // The address set here can later be replaced by the reverse-geocoded centre when
                // onCameraChange fires after the camera animation.
                mNameEdit.setText(mFence.getName());
                mAddressEdit.setText(mFence.getAddress());
                // Stored radius minus the 50 offset; for example, radius 500 sets progress 450.
                // SeekBar clamps values outside 0..9950.
                mRadiusSeekBar.setProgress(mFence.getRadius() - 50);
                break;
            case FSConst.FenceMode_Browse:
                if (mFence != null) {
                    // View mode shows the fence's own circle; the camera redraws it from the bar.
                    LatLng location = new LatLng(mFence.getLat() / 1e6, mFence.getLng() / 1e6);
                    if (gmaps2 != null) {
                        gmaps2.animateCamera(CameraUpdateFactory.newLatLng(location));
                    }
                    currentCenterPositionLatLng = location;
                    if (mFence.getRadius() > 50) {
                        addRadiusOverlay(location, mFence.getRadius());
                    }
                    // Name and address are not filled in this mode.
                    mRadiusSeekBar.setProgress(mFence.getRadius() - 50);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Builds a new FSFence from the form and the map centre and sends it. An address that is empty
     * after trimming only shows a hint and focuses the field; the name may be empty.
     */
    private void addNewFence() {
        String address = mAddressEdit.getText().toString().trim();
        if (TextUtils.isEmpty(address)) {
            CommonUtils.showToast(this, R.string.text_fence_address_choosetip);
            mAddressEdit.requestFocus();
        } else {
            int radius = mRadiusSeekBar.getProgress() + 50;
            String name = "";
            if (mNameEdit != null) {
                name = mNameEdit.getText().toString();
            }
            FSFence fence = new FSFence();
            fence.setUserId(App.getCurrentUserId());
            fence.setFriendId(mFriendUserId);
            // Degrees are stored as integer microdegrees, and the int cast truncates toward zero;
            // for example, 31.2304567 becomes 31230456.
            fence.setLat((int) (currentCenterPositionLatLng.latitude * 1E6));
            fence.setLng((int) (currentCenterPositionLatLng.longitude * 1E6));
            fence.setAddress(address);
            fence.setName(name);
            fence.setRadius(radius);
            // New fences get fence number 0, an enabled status, direction 0, and the same current
            // time as both start and end.
            fence.setFenceNo(0);
            fence.setStatus(true);
            fence.setDirection(0);
            fence.setFromTime(new Date());
            fence.setToTime(new Date());
            sendAddFence(fence);
        }
    }

    /**
     * Status 1 shows a success toast and finishes, returning to the launching screen;
     * FenceListActivity reloads its fences in onResume. Any other status shows a failure toast and
     * keeps the form open. Non-zero result codes get no handling in this callback.
     */
    private void sendAddFence(FSFence fence) {
        if (fence != null) {
            FSService.addFence(this, fence, new HttpResultCallback(this) {
                public void notifyResult(int msgCode, String[] resultStringArray) {
                    if (msgCode == 0) {
                        int status = FSService.getReturnValue(resultStringArray);
                        switch (status) {
                            case 1:
                                CommonUtils.showToast(FenceGMapActivity.this,
                                        R.string.text_fence_add_success);
                                FenceGMapActivity.this.finish();
                                break;
                            default:
                                CommonUtils.showToast(FenceGMapActivity.this,
                                        R.string.text_fence_add_failed);
                                break;
                        }
                    }
                }
            });
        }
    }

    /**
     * Applies the same address check as addNewFence but updates mFence in place. Its id, fence
     * number, status and times are kept as received.
     */
    private void modifyFence() {
        String address = mAddressEdit.getText().toString().trim();
        if (TextUtils.isEmpty(address)) {
            CommonUtils.showToast(this, R.string.text_fence_address_choosetip);
            mAddressEdit.requestFocus();
        } else {
            int radius = mRadiusSeekBar.getProgress() + 50;
            String name = "";
            if (mNameEdit != null) {
                name = mNameEdit.getText().toString();
            }
            mFence.setName(name);
            mFence.setLat((int) (currentCenterPositionLatLng.latitude * 1E6));
            mFence.setLng((int) (currentCenterPositionLatLng.longitude * 1E6));
            mFence.setRadius(radius);
            mFence.setAddress(address);
            mFence.setDirection(0);
            sendModifyFence(mFence);
        }
    }

    /**
     * As with adding, status 1 confirms and finishes, any other status shows a failure toast, and
     * non-zero result codes are not handled here.
     */
    private void sendModifyFence(FSFence fence) {
        if (fence != null) {
            FSService.modifyFence(this, fence, new HttpResultCallback(this) {
                public void notifyResult(int msgCode, String[] resultStringArray) {
                    if (msgCode == 0) {
                        int status = FSService.getReturnValue(resultStringArray);
                        switch (status) {
                            case 1:
                                CommonUtils.showToast(FenceGMapActivity.this,
                                        R.string.text_fence_modify_success);
                                FenceGMapActivity.this.finish();
                                break;
                            default:
                                CommonUtils.showToast(FenceGMapActivity.this,
                                        R.string.text_fence_modify_failed);
                                break;
                        }
                    }
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The paired MobclickAgent onResume/onPause calls let the analytics library track time
        // spent on this screen.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * Only onProgressChanged acts. Each change, whether from the user or from setProgress, redraws
     * the circle at the current centre with radius progress + 50. Before any centre is known,
     * nothing is drawn.
     */
    private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (currentCenterPositionLatLng != null) {
                addRadiusOverlay(currentCenterPositionLatLng, progress + 50);
            }
        }
    };

    private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.titlebar_cancel:
                    finish();
                    break;
                case R.id.titlebar_right_widget:
                    // Save acts only in create and edit modes; in any other mode a click does
                    // nothing.
                    switch (mFenceMode) {
                        case FSConst.FenceMode_Add:
                            addNewFence();
                            break;
                        case FSConst.FenceMode_Edit:
                            modifyFence();
                            break;
                    }
                    break;
            }
        }
    };

    /**
     * Takes the map from the layout's fragment once and configures it. Returns whether gmaps2
     * ended up non-null.
     */
    private boolean setupGoogleMaps() {
        if (gmaps2 == null) {
            SupportMapFragment fragment = (SupportMapFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.fragment_fence_gmaps2_view);
            gmaps2 = fragment.getMap();
        }
        // Called even when gmaps2 is null; googleMapsReady then does nothing.
        googleMapsReady();
        return (gmaps2 != null);
    }

    /**
     * Turns off the my-location layer and button, turns on zoom controls, and registers the camera
     * listener that keeps the centre, circle and address in step with the map.
     */
    private void googleMapsReady() {
        if (gmaps2 != null) {
            UiSettings uiSettings = gmaps2.getUiSettings();
            uiSettings.setMyLocationButtonEnabled(false);
            uiSettings.setZoomControlsEnabled(true);
            gmaps2.setMyLocationEnabled(false);
            gmaps2.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

                @Override
                public void onCameraChange(CameraPosition cameraPosition) {
                    // The fence is always the map's middle, so panning the map is how the user
                    // places it. Each camera change also starts one reverse-geocoding task.
                    currentCenterPositionLatLng = cameraPosition.target;
                    int radius = mRadiusSeekBar.getProgress() + 50;
                    addRadiusOverlay(currentCenterPositionLatLng, radius);
                    //show fence address on edit text
                    getAddressFromGmapLocation(cameraPosition.target);
                }
            });
        }
    }

    /**
     * Keeps at most one circle by removing the previous one before adding the new one. The radius
     * is in metres, so a point p with 500 draws a 500 m circle around p.
     */
    private void addRadiusOverlay(LatLng point, double radius) {
        if (mCircleMarker != null) {
            mCircleMarker.remove();
        }
        CircleOptions options = new CircleOptions();
        options.center(point);
        options.radius(radius);
        options.strokeColor(Color.parseColor("#95BDE1"));
        options.strokeWidth(2);
        options.fillColor(Color.parseColor("#140000ff"));
        if (gmaps2 != null) {
            mCircleMarker = gmaps2.addCircle(options);
        }
    }

    /**
     * Reverse-geocodes the point off the UI thread. On the UI thread it then writes a non-empty
     * result into the address field, or shows a failure toast when the result is null or empty.
     */
    private void getAddressFromGmapLocation(LatLng mPoint){
        new AsyncTask<LatLng, Void, String>() {
            @Override
            protected String doInBackground(LatLng... latLngs) {
                return LocationUtils.getGoogleAddress(latLngs[0]);
            }

            @Override
            protected void onPostExecute(String address) {
                if (!TextUtils.isEmpty(address)) {
                    if (mAddressEdit != null) {
                        mAddressEdit.setText(address);
                    }
                } else {
                    CommonUtils.showToast(FenceGMapActivity.this, R.string.text_fence_address_failed);
                }
            }
        }.execute(mPoint);
    }
}
