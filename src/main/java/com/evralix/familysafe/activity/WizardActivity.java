/*
 * Runs a three-page setup wizard in a ViewPager: a profile form, a portrait picker and a place
 * form with a map, in that order. Each page writes into the shared current user mUser, which
 * sendUserInfo posts after the portrait step, whether the portrait is saved, uploaded or skipped;
 * a server success moves the pager to the place page and stores the user locally. The place page
 * shows either a Google map or an AMap view, depending on the configured provider, and camera
 * moves update selectedLat and selectedLon and fill the address field by reverse geocoding. Saving
 * the place posts a fence at that point and opens MainActivity, which the place page's skip button
 * also does. The map views get the lifecycle calls they need through onPause, onResume, onDestroy
 * and related overrides.
 */
package com.evralix.familysafe.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageButton;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.location.LocationProviderProxy;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.LocationSource;
import com.amap.api.maps2d.MapView;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.evralix.familysafe.R;
import com.evralix.familysafe.adapter.ChoosePortraitAdapter;
import com.evralix.familysafe.adapter.GymViewPagerAdapter;
import com.evralix.familysafe.app.App;
import com.evralix.familysafe.bislogic.FSService;
import com.evralix.familysafe.bislogic.HttpResultCallback;
import com.evralix.familysafe.config.Configuration;
import com.evralix.familysafe.config.FSConst;
import com.evralix.familysafe.db.table.FSUserTable;
import com.evralix.familysafe.log.Logger;
import com.evralix.familysafe.model.FSFence;
import com.evralix.familysafe.model.FSUser;
import com.evralix.familysafe.utils.BitmpCompress;
import com.evralix.familysafe.utils.CommonUtils;
import com.evralix.familysafe.utils.LocationUtils;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;

/**
 * Acts as the AMap LocationSource, so the AMap my-location layer asks it for positions, and as the
 * AMapLocationListener that receives them from the network provider started in activate.
 */
public class WizardActivity extends BaseActivity implements LocationSource, AMapLocationListener
{
    protected static final String TAG                   = "WizardActivity";
    private ViewPager             pager;
    /**
     * Holds the three page views in pager order: index 0 is the profile page, 1 the portrait page
     * and 2 the place page. scrollToPage2, scrollToPage3 and onPageSelected rely on these indices.
     */
    private ArrayList<View>       pageViews;
    /**
     * Current user taken from App in onCreate; every page writes into this same object, and it is
     * what sendUserInfo posts.
     */
    private FSUser                mUser;
    private EditText              placeEditText, addressEditText;
    private Context               mContext;
    private View                  personalInfoPage, choosePortraitPage, addPlacePage;
    /**
     * Gallery item id last confirmed with the continue button; it is also copied into mUser.
     */
    private String                selectedPortraitId;
    private String                nickName, mobile, email;
    private Gallery               portraitGallery;
    private GoogleMap             googleMap;
    private AMap                  aMap;
    private MapView               mAMapView;
    private com.google.android.gms.maps.MapView mGMapView;
    /**
     * Latest AMap network position, null until the first update arrives; showCurrentPosition does
     * nothing while it is null.
     */
    private com.amap.api.maps2d.model.LatLng currentPositionLatLng;
    /**
     * Created once in activate and released in deactivate; null means no updates are running.
     */
    private LocationManagerProxy mAMapLocationManager;
    /**
     * Listener handed over by AMap in activate; onLocationChanged forwards each position to it so
     * the my-location marker moves.
     */
    private OnLocationChangedListener mLocationListener;
    private GeocodeSearch         geocoderSearch;
    /**
     * Map camera target in degrees, updated on every camera change; addFence saves whatever is
     * held here, so it stays 0,0 until a map reports a camera position.
     */
    private double                selectedLat           = 0;
    private double                selectedLon           = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wizard);
        // mUser must be set before init, because the click handlers created there write into it.
        mUser = App.getCurrentUser();
        mContext = this;
        init(savedInstanceState);
    }

    private void init(Bundle savedInstanceState)
    {
        pageViews = new ArrayList<View>();
        pager = (ViewPager) super.findViewById(R.id.wizardpager);
        personalInfoPage = LayoutInflater.from(mContext).inflate(R.layout.wizard_new_account, null);
        choosePortraitPage = LayoutInflater.from(mContext).inflate(R.layout.wizard_choose_portrait, null);
        addPlacePage = LayoutInflater.from(mContext).inflate(R.layout.wizard_add_place, null);
        pageViews.add(personalInfoPage);
        pageViews.add(choosePortraitPage);
        pageViews.add(addPlacePage);
        // The adapter receives the list in the order added, so a page's index equals its list
        // index.
        pager.setAdapter(new GymViewPagerAdapter(pageViews));
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrollStateChanged(int arg0) {
            }

            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            // Reaching the place page (index 2), by swipe or by scrollToPage3, centres the AMap
            // camera on the last known position if there is one.
            public void onPageSelected(int arg0) {
                if (2 == arg0)
                {
                    showCurrentPosition();
                }

            }
        });
        
        initPersonalInfoPage();
        initChoosePortraitPage();
        initAddPlacePage(savedInstanceState);
    }

    private void initPersonalInfoPage()
    {
        // Skipping the profile only changes page; nothing is written to mUser and nothing is sent
        // from here.
        Button skipButton = (Button) personalInfoPage.findViewById(R.id.personalinfo_button_skip);
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollToPage2();
            }
        });
        final EditText emailEditText = (EditText) personalInfoPage.findViewById(R.id.edit_email);
        final EditText nickNameEditText = (EditText) personalInfoPage.findViewById(R.id.edit_nick_name);
        final EditText mobileEditText = (EditText) personalInfoPage.findViewById(R.id.edit_mobile);
        Button okButton = (Button) personalInfoPage.findViewById(R.id.button_personinfo_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nickName = nickNameEditText.getText().toString().trim();
                mobile = mobileEditText.getText().toString().trim();
                email = emailEditText.getText().toString().trim().toLowerCase();
                if (TextUtils.isEmpty(nickName)) {
                    CommonUtils.showToast(mContext, R.string.text_edituserinfo_msg_nickname_cannot_be_empty);
                }
                else if (nickName.length() > 20) {
                    CommonUtils.showToast(mContext, R.string.text_edituserinfo_msg_nickname_too_long);
                }
                else {
                    mUser.setNickName(nickName);
                    // A field equal to the placeholder string resource counts as unset and leaves
                    // the user's existing value in place.
                    if (!mobile.equals(getString(R.string.text_profile_phone_null)))
                    {
                        mUser.setMobile(mobile);
                    }
                    if (!email.equals(getString(R.string.text_profile_email_null)))
                    {
                        mUser.setEmail(email);
                    }
                    // Profile fields are only held in mUser here. They reach the server with the
                    // portrait step, whether a portrait is saved or skipped.
                    scrollToPage2();
                }
            }
        });
    }

    private void scrollToPage2()
    {
        if (pager != null)
        {
            // Index 1 is the portrait page.
            pager.setCurrentItem(1, true);
        }
    }

    private void scrollToPage3()
    {
        if (pager != null)
        {
            // Index 2 is the place page; selecting it also calls showCurrentPosition through the
            // page listener.
            pager.setCurrentItem(2, true);
        }
    }

    private void initChoosePortraitPage()
    {
        Button skipButton = (Button) choosePortraitPage.findViewById(R.id.choose_portrait_button_skip);
        // Skip moves to the place page at once and then sends the profile; on success sendUserInfo
        // scrolls to the same page again.
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollToPage3();
                // the profile of page 1 is still sent and kept
                sendUserInfo(mUser);
            }
        });

        portraitGallery = (Gallery) choosePortraitPage.findViewById(R.id.choose_portrait_gallery);
        portraitGallery.setAdapter(new ChoosePortraitAdapter(this));
        // Only the first gallery item reacts to a tap here; other items are just selected, and the
        // continue button reads that selection.
        portraitGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0)
                {
                    // add icon, selected pictures.
                    CommonUtils.pickPhoto(WizardActivity.this);
                }
            }
        });
        Button okButton = (Button) choosePortraitPage.findViewById(R.id.button_continue);
        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // This is the centred gallery item. Position 0 is the add icon, so continuing on
                // it opens the photo picker instead of sending.
                int selectedPosition = portraitGallery.getSelectedItemPosition();
                Logger.d("selectedPosition :" + selectedPosition);
                if (selectedPosition == 0)
                {
                    CommonUtils.pickPhoto(WizardActivity.this);
                }
                else
                {
                    // For a built-in portrait the adapter item is its id string; sending it leads,
                    // on success, to page 3.
                    selectedPortraitId = (String) portraitGallery.getAdapter().getItem(selectedPosition);
                    mUser.setPortraitId(selectedPortraitId);
                    sendUserInfo(mUser);
                }

            }
        });
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != RESULT_CANCELED)
        {

            switch (requestCode) {
                // Request 1 is handled before the data check and reads the image from the
                // temporary file, so it goes on even when the returned intent is null.
                case 1:
                    File picture = new File(CommonUtils.TEMP_PORTRAIT_PATH);
                    CommonUtils.startPhotoZoom(this, Uri.fromFile(picture));
                    break;

            }

            if (data != null)
            {
                switch (requestCode) {
                    case 2: {
                        CommonUtils.startPhotoZoom(this, data.getData());
                        break;
                    }
                    // cropped image returned as a bitmap
                    case 3: {
                        Bundle extras = data.getExtras();
                        if (extras != null)
                        {
                            Bitmap photo = extras.getParcelable("data");
                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            if (photo != null)
                            {
                                photo.compress(Bitmap.CompressFormat.JPEG, 75, stream);
                                // uploadPortrait is given the bitmap itself and turns it into
                                // bytes with BitmpCompress.
                                uploadPortrait(this, photo);
                            }

                        }
                        break;
                    }
                }
                // The base class only sees results that carry an intent.
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }
    
    /**
     * Posts the bitmap bytes with the session parameters in the query string. On status 1 it cuts
     * the new image id out of the reply, stores the user locally and then sends the full profile,
     * whose success moves the pager to page 3.
     */
    public void uploadPortrait(final Context cxt, Bitmap photo)
    {

        // api, uid, ssid, fid and type all travel in the query string, with uid and fid both set
        // to the current user id.
        String queryString = "?api=" + FSService.ServiceName.UploadPortrait.toString() + "&uid=" + App.getCurrentUserId() + "&ssid="
                + App.getSessionId() + "&fid=" + App.getCurrentUserId() + "&type=2";
        byte[] inputBuffer = BitmpCompress.BitmapToBytes(photo);
        FSService.uploadPortrait(cxt, queryString, inputBuffer, new HttpResultCallback(cxt) {
            // 回调, 返回return value.
            public void notifyResult(int msgCode, String[] resultStringArray) {
                super.notifyResult(msgCode, resultStringArray);
                // Only msgCode 0 is handled here, after the base callback has seen the result.
                if (msgCode == 0)
                {
                    // Get return status. e.g. Success, failed, or...
                    int status = FSService.getReturnValue(resultStringArray);
                    switch (status) {
                        case 1:
                            CommonUtils.showToast(cxt, R.string.text_modify_success);
                            // 更新头像.
                            String imageID = resultStringArray[1];
                            // fetch protraitid from resultStringArray.
                            // resultStringArray[1]:{”FackPic057.jpg”}
                            // 切头去尾.
                            imageID = imageID.substring(2, imageID.lastIndexOf("\""));
                            mUser.setPortraitId(imageID);
                            updateLocalUser(mUser);
                            sendUserInfo(mUser);
                            break;

                        default:
                            CommonUtils.showToast(cxt, 2131230960 + status);
                            break;
                    }

                }
            }
        });
    }

    /**
     * Both map views are in the layout, but only the one for the configured provider is shown and
     * wired; each needs onCreate with the saved state before it is used.
     */
    private void initAddPlacePage(Bundle savedInstanceState)
    {
        Button skipButton = (Button) addPlacePage.findViewById(R.id.button_skip);
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skip leaves the wizard without saving a place.
                enterMainpage();
            }
        });
        
        placeEditText = (EditText) addPlacePage.findViewById(R.id.edit_place_name);
        addressEditText = (EditText) addPlacePage.findViewById(R.id.edit_place_address);
        mGMapView = (com.google.android.gms.maps.MapView) addPlacePage.findViewById(R.id.place_gmap);
        mGMapView.onCreate(savedInstanceState);

        // 地图控件
        mAMapView = (MapView) addPlacePage.findViewById(R.id.place_amap);
        mAMapView.onCreate(savedInstanceState);
        mAMapView.setClickable(true);
        mAMapView.setFocusable(true);
        mAMapView.setDuplicateParentStateEnabled(false);
        Button saveBtButton = (Button) addPlacePage.findViewById(R.id.location_button_save);
        saveBtButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addFence();
            }
        });
        
        ImageButton locateBt = (ImageButton) addPlacePage.findViewById(R.id.btn_locate);
        locateBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCurrentPosition();
            }
        });

        // Only the exact string "Google" selects the Google map; any other value, including null,
        // falls back to AMap.
        if ("Google".equals(Configuration.getMapProvider()))
        {
            mAMapView.setVisibility(View.GONE);
            mGMapView.setVisibility(View.VISIBLE);
            // When getMap returns null, no listener is set, so selectedLat and selectedLon stay at
            // 0.
            googleMap = mGMapView.getMap();

            if (googleMap != null)
            {
                UiSettings settings = googleMap.getUiSettings();
                googleMap.setMyLocationEnabled(true);

                settings.setMyLocationButtonEnabled(true);
                settings.setZoomControlsEnabled(true);
                // The Google map has its own my-location button, so the layout holding the page's
                // locate button is hidden.
                addPlacePage.findViewById(R.id.locate_layout).setVisibility(View.GONE);
                googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

                    @Override
                    public void onCameraChange(CameraPosition position) {
                        // Coordinates update at once, but the address lookup is debounced: each
                        // change drops pending what-0 messages and queues a new one 2000 ms later,
                        // so panning for 5 s triggers a single lookup 2 s after the camera stops.
                        Message msg = new Message();
                        msg.what = 0;
                        msg.obj = position.target;
                        selectedLat = position.target.latitude;
                        selectedLon = position.target.longitude;
                        // A null object matches every message with what 0, so all earlier pending
                        // lookups are dropped.
                        gmapHandler.removeMessages(0, null);
                        gmapHandler.sendMessageDelayed(msg, 2000);
                    }
                });
            }
        } 
        else // default use Amap
        {
            mGMapView.setVisibility(View.GONE);
            mAMapView.setVisibility(View.VISIBLE);
            aMap = mAMapView.getMap();
            if (aMap != null)
            {
                aMap.setMapType(AMap.MAP_TYPE_NORMAL);
                // With this activity as the location source, AMap calls activate when the
                // my-location layer is turned on below, and that starts the network updates.
                aMap.setLocationSource(this);
                // AMap's own locate button is off; the page's btn_locate calls showCurrentPosition
                // instead.
                aMap.getUiSettings().setMyLocationButtonEnabled(false);
                aMap.getUiSettings().setZoomControlsEnabled(true);
                aMap.setMyLocationEnabled(true);
                geocoderSearch = new GeocodeSearch(this);
                geocoderSearch.setOnGeocodeSearchListener(mGeocodeSearchListener);
                aMap.setOnCameraChangeListener(new AMap.OnCameraChangeListener() {
                    @Override
                    public void onCameraChange(com.amap.api.maps2d.model.CameraPosition position) {
                    }

                    @Override
                    public void onCameraChangeFinish(com.amap.api.maps2d.model.CameraPosition position) {
                        selectedLat = position.target.latitude;
                        selectedLon = position.target.longitude;
                        getAddressFromAmapLocation(position.target);
                        
                    }
                });   
            }
        }

    }

    /**
     * Builds a fence for the current user at the selected camera point with the typed name and
     * address, and posts it. The wizard closes only on status 1; any other status keeps the page
     * open with a failure toast.
     */
    private void addFence()
    {
        FSFence fence = new FSFence();
        fence.setUserId(App.getCurrentUserId());
        fence.setFriendId(App.getCurrentUserId());

        // Degrees are stored as integer micro-degrees and the cast truncates toward zero, e.g.
        // 31.2304567 becomes 31230456 and -0.0000009 becomes 0.
        fence.setLat((int) (selectedLat * 1E6));
        fence.setLng((int) (selectedLon * 1E6));
        String name = "";
        String addrs = "";
        if (placeEditText != null)
        {
            name = placeEditText.getText().toString();
        }
        if (addressEditText != null)
        {
            addrs = addressEditText.getText().toString();
        }
        // The map type records which coordinate system the point is in: WGS84 from the Google map,
        // GCJ02 from AMap.
        fence.setMapTypeId(Configuration.isGoogleMapProvider() ? FSConst.MapType_WGS84 : FSConst.MapType_GCJ02); // google map
                                                                         // type = 0;
                                                                         // amap mapType=1
        fence.setName(name);
        fence.setAddress(addrs);
        // Radius, fence number, status and direction are fixed here and not taken from the form.
        fence.setRadius(50);
        fence.setFenceNo(10);
        fence.setStatus(true);
        fence.setDirection(1);
        // The from and to times are both set to the moment the fence is built.
        fence.setFromTime(new Date());
        fence.setToTime(new Date());
        FSService.addFence(this, fence, new HttpResultCallback(this) {
            @Override
            public void notifyResult(int msgCode, String[] resultStringArray) {
                super.notifyResult(msgCode, resultStringArray);
                if (msgCode == 0)
                {
                    int status = FSService.getReturnValue(resultStringArray);
                    switch (status) {
                        case 1:
                            CommonUtils.showToast(mContext, R.string.text_fence_add_success);
                            enterMainpage();
                            break;

                        default:

                            CommonUtils.showToast(mContext, R.string.text_fence_add_failed);
                            break;
                    }

                }
            }
        });

    }
    
    /**
     * Created on the main thread, so queued camera messages are handled there; the lookup itself
     * runs in the AsyncTask of getAddressFromGmapLocation.
     */
    Handler gmapHandler = new Handler() {
        public void handleMessage(Message msg) {
            LatLng mPoint = (LatLng) msg.obj;
            getAddressFromGmapLocation(mPoint);
        };
    };

    /**
     * Receives the results of the AMap queries made by getAddressFromAmapLocation. rCode 0 means
     * success; any other code, or an empty result, shows the address-failed toast.
     */
    GeocodeSearch.OnGeocodeSearchListener mGeocodeSearchListener = new GeocodeSearch.OnGeocodeSearchListener() {
        @Override
        public void onGeocodeSearched(GeocodeResult result, int rCode) {
            // Only reverse queries are sent from this class; a non-empty forward result is
            // accepted without any action.
            if (rCode == 0)
            {
                if (result != null && result.getGeocodeAddressList() != null && result.getGeocodeAddressList().size() > 0)
                {

                }
                else
                {
                    CommonUtils.showToast(mContext, R.string.text_fence_address_failed);
                }
            }
            else
            {
                CommonUtils.showToast(mContext, R.string.text_fence_address_failed);
            }

        }

        @Override
        public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
            if (rCode == 0)
            {
                if (result != null && result.getRegeocodeAddress() != null && result.getRegeocodeAddress().getFormatAddress() != null)
                {
                    String addressName = result.getRegeocodeAddress().getFormatAddress();
                    // An empty formatted address leaves the field as it is, keeping whatever the
                    // user typed.
                    if (!TextUtils.isEmpty(addressName) && addressEditText != null)
                    {
                        addressEditText.setText(addressName);
                    }
                }
                else
                {
                    CommonUtils.showToast(mContext, R.string.text_fence_address_failed);
                }
            }
            else
            {
                CommonUtils.showToast(mContext, R.string.text_fence_address_failed);
            }

        }
    };
    
    /**
     * Asks for the address within 200 m of the point, in AMap coordinates, and the answer arrives
     * in mGeocodeSearchListener. geocoderSearch is created only on the AMap branch, and only the
     * AMap camera listener calls this.
     */
    public void getAddressFromAmapLocation(com.amap.api.maps2d.model.LatLng point)
    {
        RegeocodeQuery query = new RegeocodeQuery(convertToLatLonPoint(point), 200, GeocodeSearch.AMAP);
        geocoderSearch.getFromLocationAsyn(query);
    }

    /**
     * The Google lookup runs off the UI thread in doInBackground and writes into the address field
     * in onPostExecute; a null or empty result changes nothing.
     */
    private void getAddressFromGmapLocation(LatLng mPoint)
    {
        AsyncTask<LatLng, Void, String> task = new AsyncTask<LatLng, Void, String>() {
            @Override
            protected String doInBackground(LatLng... params) {
                return LocationUtils.getGoogleAddress(params[0]);
            }

            @Override
            protected void onPostExecute(String result) {
                if (!TextUtils.isEmpty(result) && addressEditText != null)
                {
                    addressEditText.setText(result);
                }
            }
        };
        task.execute(mPoint);
    }
    
    /**
     * Copies latitude and longitude into the search library's point type, which RegeocodeQuery
     * needs.
     */
    public static LatLonPoint convertToLatLonPoint(com.amap.api.maps2d.model.LatLng latlon) {
        return new LatLonPoint(latlon.latitude, latlon.longitude);
    }
    
    /**
     * Posts the whole profile. On status 1 it moves to the place page and stores the user locally;
     * any other status shows the failure text followed by the status number, e.g. status 3 appends
     * "3".
     */
    private void sendUserInfo(final FSUser user)
    {
        FSService.modifyUserProfile(this, true, user, new HttpResultCallback(this) {
            public void notifyResult(int msgCode, String[] resultStringArray) {
                super.notifyResult(msgCode, resultStringArray);
                if (msgCode == 0)
                {
                    int returnResult = FSService.getReturnValue(resultStringArray);
                    switch (returnResult) {
                        case 1:
                            scrollToPage3();
                            updateLocalUser(user);

                            break;
                        default:
                            CommonUtils.showToast(mContext, getString(R.string.text_modify_failed) + returnResult);
                            break;

                    }
                }
            }
        });

    }
    
    /**
     * Writes the user to the local table, makes it App's current user, then broadcasts the refresh
     * action. It runs after a portrait upload and after each successful profile send.
     */
    private void updateLocalUser(FSUser user)
    {
        FSUserTable.addOrModifyUser(user);
        App.setCurrentUser(user);
        // Let the UI refresh for the modified profile.
        Intent intent = new Intent("extra_action_refreshusers");
        this.sendBroadcast(intent);
    }
    
    private void enterMainpage()
    {
        // finish removes the wizard, so Back from MainActivity does not return here; the
        // transition must be overridden right after startActivity to apply to this switch.
        Intent intent = new Intent(mContext, MainActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.open_from_right, R.anim.open_to_left);
        finish();
        Logger.d("enterMainpage");
    }

    /**
     * The platform-location callbacks are not used; only the AMapLocation overload below handles
     * positions.
     */
    @Override
    public void onLocationChanged(Location location) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onLocationChanged(AMapLocation aLocation) {
        if (aLocation != null)
        {
            // Only the latest fix is kept, and the camera stays where it is. A null fix keeps the
            // previous one. The map's my-location layer gets the fix too.
            currentPositionLatLng = new com.amap.api.maps2d.model.LatLng(aLocation.getLatitude(), aLocation.getLongitude());
            // mLocationListener is set in activate, which AMap calls before any updates start.
            mLocationListener.onLocationChanged(aLocation);
        }
    }
    
    /**
     * Only AMap is moved: with the Google provider aMap is null and the call does nothing. Zoom
     * 18, tilt 0 and bearing 0 are animated over 1000 ms, and the end of the move then triggers a
     * reverse geocode.
     */
    private void showCurrentPosition()
    {
        if (aMap != null && currentPositionLatLng != null)
        {
            aMap.animateCamera(CameraUpdateFactory.newCameraPosition(new com.amap.api.maps2d.model.CameraPosition(currentPositionLatLng, 18, 0, 0)), 1000, null);
        }
    }

    @Override
    protected void onPause() {
        // Map views are paused before the base class; a view is null only after onDestroy.
        if (mAMapView != null)
        {
            mAMapView.onPause();
        }

        if (mGMapView != null)
        {
            mGMapView.onPause();
        }
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        // Map views resume before the base class, then the analytics resume is recorded.
        if (mAMapView != null)
        {
            mAMapView.onResume();
        }

        if (mGMapView != null)
        {
            mGMapView.onResume();
        }
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    public void onLowMemory() {
        // Low memory is passed only to the Google map view.
        if (mGMapView != null)
        {
            mGMapView.onLowMemory();
        }
        super.onLowMemory();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The Google map writes its state into the same bundle after the base class does.
        super.onSaveInstanceState(outState);
        if (mGMapView != null)
        {
            mGMapView.onSaveInstanceState(outState);
        }
    }

    
    @Override
    protected void onDestroy() {
        // Map views are destroyed and nulled before the base class, so later lifecycle checks skip
        // them.
        if (mAMapView != null)
        {
            mAMapView.onDestroy();
            mAMapView = null;
        }

        if (mGMapView != null)
        {
            mGMapView.onDestroy();
            mGMapView.destroyDrawingCache();
            mGMapView = null;
        }

        super.onDestroy();
    }

    @Override
    public void activate(OnLocationChangedListener arg0) {
        mLocationListener = arg0;
        if (mAMapLocationManager == null)
        {
            mAMapLocationManager = LocationManagerProxy.getInstance(this);
            mAMapLocationManager.setGpsEnable(false);
            mAMapLocationManager.requestLocationUpdates(LocationProviderProxy.AMapNetwork, 2000, 10, this);
        }
    }

    @Override
    public void deactivate() {
        if (mAMapLocationManager != null)
        {
            mAMapLocationManager.removeUpdates(this);
            mAMapLocationManager.destory();
        }
        mAMapLocationManager = null;
    }
}
