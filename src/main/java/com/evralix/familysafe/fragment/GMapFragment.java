/*
 * Shows the signed-in user's group members on a Google map, with a horizontal gallery of member
 * portraits and an information panel for the selected member. onCreate hosts a child
 * SupportMapFragment and configures the map once it exists. onResume connects a LocationClient,
 * and the first fix moves the camera and starts a reverse-geocode. Members come first from
 * GroupFriendTable and are then refreshed from FSService into the shared groupFriends list. A
 * gallery tap fetches that member's location, renders the portrait into a marker tracked in
 * friendMarkerMap, and fills the panel. Marker taps find the member again by marker title, so that
 * title must stay equal to CommonUtils.getFriendDisplayName.
 */
package com.evralix.familysafe.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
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
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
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
 * Receives Play Services connection callbacks and location updates for itself, so the same
 * instance is passed both as the LocationClient's callbacks and as the update listener.
 */
public class GMapFragment extends SherlockFragment implements
		GooglePlayServicesClient.ConnectionCallbacks,
		GooglePlayServicesClient.OnConnectionFailedListener, LocationListener {

	/**
	 * Child map fragment created once in onCreate; because the instance is retained, it survives
	 * host activity recreation.
	 */
	private SupportMapFragment mMapFragment;
	/**
	 * Only the first location update after creation is acted on, and once cleared it stays false
	 * for this retained instance.
	 */
	boolean isFirstLoc = true;
	private LocationClient mLocationClient;
	/**
	 * First device fix; a gallery tap on position 1 builds the member's location from it.
	 */
	private Location latestLocation;
	/**
	 * Filled on a background thread by the reverse-geocode task and read when position 1 is
	 * tapped; it may still be null at that point.
	 */
	private String latestAddress;
	private ImageButton locateButton;

	/**
	 * Member whose details the panel last showed; the marker click handler compares against it to
	 * toggle the panel.
	 */
	private FSGroupFriend currentShowInfoGF;

	/**
	 * High-accuracy updates are requested every 5000 ms and accepted as often as every 16 ms, but
	 * onLocationChanged ignores every update after the first.
	 */
	private static final LocationRequest REQUEST = LocationRequest.create()
			.setInterval(5000).setFastestInterval(16)
			.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
	private SmoothProgressBar horizonProgressBar;
	private View infoWindow;

	/**
	 * Static, so it is shared by every instance and points at the most recently attached activity;
	 * showDeleteFriendDialog casts it to Activity.
	 */
	private static Context cxt;

	public static Fragment newInstance() {
		return new GMapFragment();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast assumes the host is MainActivity; any other host throws ClassCastException
		// here.
		MainActivity act = (MainActivity) activity;
		cxt = activity;
		// On back press, hides the delete icon on every gallery cell and stops its wobble, undoing
		// a long press, as the map click handler does.
		act.setOnBackPressClickedListener(new MainActivity.OnBackPressClickedListener() {

			@Override
			public void onclicked() {
				// Only the cells currently laid out are visited, since getChildCount counts
				// visible children rather than adapter items.
				int num = userGallery.getChildCount();
				for (int i = 0; i < num; i++) {
					View v = userGallery.getChildAt(i);
					ImageView mDeleteView = (ImageView) v
							.findViewById(R.id.user_delete_friend);
					mDeleteView.setVisibility(View.GONE);
					v.clearAnimation();
				}
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps mMapFragment, the location state and the member list across
		// configuration changes.
		setRetainInstance(true);
		setHasOptionsMenu(true);
		mMapFragment = SupportMapFragment.newInstance();
		// The map usually does not exist yet at this point, so setUpMap is skipped here and
		// retried in onResume.
		setUpMapIfNeeded();
		// Static context used by the click handlers, the dialogs and the marker inflation below;
		// onAttach sets it again for each new host activity of this retained instance.
		cxt = getActivity();
	}

	@Override
	public void onLocationChanged(Location location) {
		// Later updates change nothing, so the camera does not follow the device after the first
		// jump.
		if (isFirstLoc) {
			isFirstLoc = false;
			latestLocation = location;
			// The camera moves to getLastLocation, which at this point is normally the fix just
			// delivered.
			showMyLocation();
			LatLng mLatLng = new LatLng(location.getLatitude(),
					location.getLongitude());
			getAddressFromGmapLocation(mLatLng);
			Logger.d("isFirstLoc location:" + location.toString());
		}
	}

	private void getAddressFromGmapLocation(LatLng mPoint) {
		// Reverse-geocodes the point off the UI thread; the result is kept only through the side
		// effect on latestAddress.
		new AsyncTask<LatLng, Void, String>() {
			@Override
			protected String doInBackground(LatLng... params) {
				latestAddress = LocationUtils.getGoogleAddress(params[0]);
				return latestAddress;
			}

			@Override
			protected void onPostExecute(String result) {
				TextUtils.isEmpty(result);
			}
		}.execute(mPoint);
	}

	/**
	 * Implementation of {@link GooglePlayServicesClient.ConnectionCallbacks}.
	 */
	@Override
	public void onConnected(Bundle connectionHint) {
		// Updates can only be requested once connected, so startLocationClient's connect() leads
		// here and this call starts onLocationChanged.
		mLocationClient.requestLocationUpdates(REQUEST, this);
	}

	/**
	 * Implementation of {@link GooglePlayServicesClient.ConnectionCallbacks}.
	 */
	@Override
	public void onDisconnected() {
	}

	/**
	 * Implementation of {@link GooglePlayServicesClient.OnConnectionFailedListener}
	 * .
	 */
	@Override
	public void onConnectionFailed(ConnectionResult result) {
	}

	@Override
	public void onResume() {
		super.onResume();
		setUpMapIfNeeded();
		// Pairs with stopLocationClient in onPause, so updates only arrive while the screen is in
		// the foreground.
		startLocationClient();
		MobclickAgent.onResume(getActivity());
	}

	@Override
	public void onPause() {
		Logger.d("Fragment--->onPause");
		stopLocationClient();
		super.onPause();
		MobclickAgent.onPause(getActivity());
	}

	@Override
	public void onDestroy() {
		stopLocationClient();
		super.onDestroy();
	}

	/**
	 * Removing updates and disconnecting is done only while connected; a null or never-connected
	 * client is left alone.
	 */
	private void stopLocationClient() {
		if (mLocationClient != null && mLocationClient.isConnected()) {
			mLocationClient.removeLocationUpdates(this);
			mLocationClient.disconnect();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Removes whatever fragment sits in the gmap container of the parent manager when the view
		// goes away, so a new view does not meet a stale one.
		FragmentManager manager = getFragmentManager();
		if (manager != null) {
			Fragment f = manager.findFragmentById(R.id.gmap);
			if (f != null) {
				getFragmentManager().beginTransaction().remove(f).commit();
			}
		}
	}

	private void startLocationClient() {
		// The client is built once from the application context, so it does not hold the activity;
		// later resumes only reconnect it.
		if (mLocationClient == null) {
			mLocationClient = new LocationClient(getActivity()
					.getApplicationContext(), this, this);
		}
		mLocationClient.connect();
	}

	private void setUpMapIfNeeded() {
		// Puts the single map fragment into the gmap container. The commit is asynchronous, so
		// getMap on the next line returns null until that fragment has created its view.
		FragmentManager fm = getChildFragmentManager();
		fm.beginTransaction().replace(R.id.gmap, mMapFragment).commit();
		mMap = this.mMapFragment.getMap();
		if (mMap != null) {
			setUpMap();
		}
	}

	/**
	 * Configures the map's UI settings, click listeners and map type, if the
	 * map is available.
	 */
	public void setUpMap() {
		// getMap is read again because setUpMap is also called directly from the gallery refresh
		// cell.
		mMap = this.mMapFragment.getMap();
		if (mMap != null) {
			UiSettings mSettings = mMap.getUiSettings();
			// The built-in location layer and buttons are turned off; the layout's locate button
			// and showMyLocation handle locating instead.
			mSettings.setMyLocationButtonEnabled(false);
			mSettings.setZoomControlsEnabled(false);
			mMap.setMyLocationEnabled(false);

			// 自定义的Marker点击事件
			mMap.setOnMarkerClickListener(mOnMarkerClickListener);
			// 地图的点击事件
			mMap.setOnMapClickListener(mOnMapClcikListener);
			// Any map style other than "CommonMap", including null, gives satellite imagery.
			if ("CommonMap".equals(Configuration.getMapShowStyle())) {
				mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
			} else {
				mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
			}
		}
	}

	/**
	 * Fills the reused panel with one member's data, then shows it with a grow-from-top animation;
	 * nothing happens before onCreateView has found the panel.
	 */
	private void showInfoWindowView(final FSGroupFriend mGroupFriend) {
		if (infoWindow != null) {
			TextView tvHumi = (TextView) infoWindow.findViewById(R.id.humiTV);
			TextView tvTemp = (TextView) infoWindow.findViewById(R.id.tempTV);
			TextView tvNickName = (TextView) infoWindow
					.findViewById(R.id.balloon_item_title);
			TextView tvAddress = (TextView) infoWindow
					.findViewById(R.id.balloon_item_snippet);
			TextView tvCheckinDate = (TextView) infoWindow
					.findViewById(R.id.balloon_item_date);
			TextView tvAccuracy = (TextView) infoWindow
					.findViewById(R.id.tv_balloon_item_accuracy);
			ImageView imgPortrait = (ImageView) infoWindow
					.findViewById(R.id.balloon_item_image);
			ImageView onlineStatus = (ImageView) infoWindow
					.findViewById(R.id.device_online_status_iv);
			BatteryView powerPercentIv = (BatteryView) infoWindow
					.findViewById(R.id.device_power_percent);
			// The panel is reused: rows the previous friend showed or hid start from the default.
			tvHumi.setVisibility(View.GONE);
			tvTemp.setVisibility(View.GONE);
			powerPercentIv.setVisibility(View.GONE);
			tvAccuracy.setVisibility(View.VISIBLE);
			tvCheckinDate.setVisibility(View.VISIBLE);
			FSLocation mLocation = mGroupFriend.getCurLocation();

			// 设备类平台：显示在线状态、温湿度和电量
			if (mGroupFriend.getPlatformTypeId() == FSConst.PlatformType_Functional) {
				onlineStatus.setVisibility(View.VISIBLE);
				// Temperature and humidity are shown only for device type 9 with a known location;
				// types 9 and 7 show the battery view.
				if (mGroupFriend.getDeviceTypeId() == 9 && mLocation != null) {
					double humiDouble = mGroupFriend.getCurLocation()
							.getHumi();
					double tempDouble = mGroupFriend.getCurLocation()
							.getTemp();
					String humidity = getString(R.string.text_time_unknown);
					String tempeture = getString(R.string.text_time_unknown);
					// A negative humidity shows the unknown text; for example -1 shows the unknown
					// text, while 45.0 shows the humidity label followed by "45.0%".
					if (!(humiDouble < 0)) {
						humidity = String.valueOf(humiDouble);
					}
					// Temperatures below -299 count as unknown; for example 23.5 shows the
					// temperature label followed by "23.5°C".
					if (!(tempDouble < -299)) {
						tempeture = String.valueOf(tempDouble);
					}
					if (!TextUtils.isEmpty(humidity)) {
						tvHumi.setVisibility(View.VISIBLE);
						tvHumi.setText(
								getString(R.string.humidity).concat(humidity)
										.concat("%"));
					}
					if (!TextUtils.isEmpty(tempeture)) {
						tvTemp.setVisibility(View.VISIBLE);
						tvTemp.setText(getString(R.string.temperature)
								.concat(tempeture).concat("\u00b0C"));
					}
				}
				if (mGroupFriend.getDeviceTypeId() == 9
						|| mGroupFriend.getDeviceTypeId() == 7) {
					powerPercentIv.setVisibility(View.VISIBLE);
					if (mLocation != null) {
						int powerPercent = mLocation.getPower();
						// Readings outside 0 to 100 skip setPower, but the battery view stays
						// visible.
						if (powerPercent >= 0 && powerPercent <= 100) {
							powerPercentIv.setPower(powerPercent);
						}
					}
				}
				// A missing location counts as offline.
				if (mLocation != null && mLocation.isIsOnline()) {
					onlineStatus
							.setBackgroundResource(R.drawable.device_status_online);
				} else {
					onlineStatus
							.setBackgroundResource(R.drawable.device_status_offline);
				}
			} else {
				tvHumi.setVisibility(View.GONE);
				tvTemp.setVisibility(View.GONE);
				powerPercentIv.setVisibility(View.GONE);
				onlineStatus.setVisibility(View.GONE);
			}

			String nickName = CommonUtils.getFriendDisplayName(mGroupFriend);
			tvNickName.setText(nickName);

			// The stock portrait is set first so the previous member's image never shows while the
			// new one loads.
			imgPortrait.setImageResource(R.drawable.member_photo);
			if (!TextUtils.isEmpty(mGroupFriend.getPortraitId())) {
				ImageManager.loadBitmap(mGroupFriend.getPortraitId(),imgPortrait);
			}

			// Default friends, and members with no location, hide the accuracy and time rows. The
			// four fixed ids select a preset description, and any other id here leaves the address
			// text unchanged.
			if (CommonUtils.isDefaultFriend(mGroupFriend.getFriendUserId())
					|| mLocation == null) {
				tvAccuracy.setVisibility(View.GONE);
				tvCheckinDate.setVisibility(View.GONE);
				if (mGroupFriend.getFriendUserId().equals("00000000-0000-0000-0001-000000000001")) {
					tvAddress
							.setText(ValidateUtil
									.stringSplit(getString(R.string.text_defaultfriend_parent_info)));
				} else if (mGroupFriend.getFriendUserId().equals(
						"00000000-0000-0000-0001-000000000002")) {
					tvAddress
							.setText(ValidateUtil
									.stringSplit(getString(R.string.text_defaultfriend_child_info)));
				} else if (mGroupFriend.getFriendUserId().equals(
						"00000000-0000-0000-0001-000000000003")) {
					tvAddress
							.setText(ValidateUtil
									.stringSplit(getString(R.string.text_defaultfriend_lover_info)));
				} else if (mGroupFriend.getFriendUserId().equals(
						"00000000-0000-0000-0001-000000000004")) {
					tvAddress
							.setText(ValidateUtil
									.stringSplit(getString(R.string.text_defaultfriend_pet_info)));
				}
			} else {
				tvAddress.setText(mLocation.getAddress());
				// An accuracy of 0 or 1234 shows the unknown text; any other value, such as 35,
				// shows the accuracy label followed by "35m".
				if ((mLocation.getAccuracy() == 0)
						|| (mLocation.getAccuracy() == 1234)) {
					tvAccuracy.setText(getString(
							R.string.text_historyshow_accuracy).concat(
							getString(R.string.text_time_unknown)));
				} else {
					tvAccuracy.setText(getString(
							R.string.text_historyshow_accuracy).concat(
							String.valueOf(mLocation.getAccuracy())).concat("m"));
				}
				// The update time is preferred, and the check-in time is used only when no update
				// time is set.
				String dateTime = DateUtil.dateTimeToString(mLocation.getUpdateTime() != null ? mLocation.getUpdateTime()
						: mLocation.getCheckInTime());
				String showTs = DateUtil.ToFriendlyTime(dateTime);
				// The text is the friendly time, then the full time in brackets; only the friendly
				// prefix is coloured orange by the span below.
				SpannableStringBuilder showText = new SpannableStringBuilder(showTs.concat(" [").concat(dateTime).concat(
						"]"));
				showText.setSpan(new ForegroundColorSpan(Color.parseColor("#ec6c0f")), 0, showTs.length(),
						Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
				tvCheckinDate.setText(showText);
			}
			
			// A new listener replaces the previous member's on each call, so a tap always opens
			// the member now shown.
			imgPortrait.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = null;
					// The member is matched to the signed-in user case-insensitively; a match
					// opens the user's own profile with isCurrentUser set.
					if (mGroupFriend.getFriendUserId().equalsIgnoreCase(
							App.getCurrentUserId())) {
						intent = new Intent(cxt, UserInfoActivity.class);
						intent.putExtra("isCurrentUser", true);
					} else {
						// Functional and Android-device platforms open device control; other
						// members open their profile, except default friends, which open nothing.
						if ((mGroupFriend.getPlatformTypeId() == FSConst.PlatformType_Functional)
								|| (mGroupFriend.getPlatformTypeId() == FSConst.PlatformType_AndroidDevice)) {
							intent = new Intent(cxt, DeviceControlActivity.class);
						} else {
							if (!CommonUtils.isDefaultFriend(mGroupFriend
									.getFriendUserId())) {
								intent = new Intent(cxt, UserInfoActivity.class);
							}
						}
					}
					// 默认好友没有可打开的页面
					if (intent != null) {
						intent.putExtra("GroupFriend", mGroupFriend);
						cxt.startActivity(intent);
					}
				}
			});

			if (infoWindow.getVisibility() != View.VISIBLE) {
				infoWindow.setVisibility(View.VISIBLE);
			}
			// The animation is replayed on every call, so the panel grows again even when
			// switching between members while it is open.
			Animation anim = AnimationUtils.loadAnimation(cxt,
					R.anim.grow_from_top);
			infoWindow.startAnimation(anim);
			// 赋值当前显示了InfoWindown的GroupFriend
			currentShowInfoGF = mGroupFriend;
		}
	}

	/**
	 * Only hides the panel; currentShowInfoGF keeps the last member, and the click handler also
	 * checks visibility before toggling.
	 */
	private void hideInfoWindowView() {
		if (infoWindow != null) {
			infoWindow.setVisibility(View.GONE);
		}
	}

	// 根据Marker的Tittle找到FSGroupFriend对象
	private FSGroupFriend getGroupFriendByMarkerTittle(Marker marker) {
		// Scans groupFriends in order, skipping null entries and blank names, and returns the
		// first member whose display name equals the marker title; it returns null when nothing
		// matches. Two members with the same name therefore resolve to the earlier one.
		FSGroupFriend result = null;
		String tittle = marker.getTitle();
		for (FSGroupFriend friend : groupFriends) {
			if (friend == null) {
				continue;
			}
			String friendName = CommonUtils.getFriendDisplayName(friend);
			if (!TextUtils.isEmpty(friendName)) {
				if (friendName.equals(tittle)) {
					result = friend;
					break;
				}
			}
		}
		return result;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		try {
			// Clears the support Fragment's private child FragmentManager after detach, so the
			// next attach of this retained instance builds a fresh one rather than keeping one
			// tied to the old activity.
			Field childFragmentManager = Fragment.class
					.getDeclaredField("mChildFragmentManager");
			childFragmentManager.setAccessible(true);
			childFragmentManager.set(this, null);
		} catch (NoSuchFieldException e) {
			// A missing field or refused access is rethrown unchecked and ends the detach with a
			// crash.
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_main_gmap_layout, container,
				false);

		horizonProgressBar = (SmoothProgressBar) view
				.findViewById(R.id.map_loading_horizon_pb);
		// Panel, gallery and progress bar are looked up again for each new view, because this
		// retained instance outlives its views.
		infoWindow = view.findViewById(R.id.infowindow_ll);
		locateButton = ((ImageButton) view.findViewById(R.id.gmap_locate));
		locateButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showMyLocation();
			}
		});

		userGallery = (Gallery) view.findViewById(R.id.gmap_userGallery);
		userGallery.setOnItemClickListener(friendGalleryOnItemClickListener);
		userGallery.setOnItemLongClickListener(itemLongClickListenter);

		// A new adapter is made for each view, and initGroupFriends fills it from cache or the
		// server.
		groupFriendAdapter = new GroupFriendAdapter(getActivity());

		userGallery.setAdapter(groupFriendAdapter);
		initGroupFriends();
		return view;
	}

	/**
	 * Moves the camera to the client's last known fix at zoom 15 and records it as the current
	 * user location. Nothing happens while the client is missing or disconnected, or when no fix
	 * exists yet.
	 */
	private void showMyLocation() {
		if (mLocationClient == null || !mLocationClient.isConnected()) {
		} else {
			Location currentLocation = mLocationClient.getLastLocation();
			if (currentLocation != null) {
				App.setCurrentUserLocation(LocationUtils
						.getMyLocationFromGoogleLocation(currentLocation));
				LatLng mLatLng = new LatLng(currentLocation.getLatitude(),
						currentLocation.getLongitude());
				String s = "Location = " + currentLocation;
				if (mMap != null) {
					mMap.animateCamera(
							CameraUpdateFactory.newLatLngZoom(mLatLng, 15));
				}
			}
		}
	}

	private GoogleMap mMap;

	/**
	 * Maps each member's friend user id to the marker last drawn for that member, so redrawing a
	 * member first removes the old marker.
	 */
	private HashMap<String, Marker> friendMarkerMap = new HashMap<String, Marker>();

	private Gallery userGallery;

	public GroupFriendAdapter groupFriendAdapter;

	/**
	 * Shared member list: filled from the table or the server, and updated in place when a
	 * member's location is fetched. Marker lookups scan it.
	 */
	private List<FSGroupFriend> groupFriends = new ArrayList<FSGroupFriend>();

	public void initGroupFriends() {
		// With cached rows the gallery appears at once and the server copy silently replaces the
		// list and table. With none, the gallery is drawn only after the server answers.
		groupFriends = GroupFriendTable.getAllRecords();
		if (groupFriends == null || groupFriends.size() == 0) {
			getGroupFriends("", true);
		} else {
			resetGalleryAndMap();
			getGroupFriends("", false);
		}

	}

	/**
	 * 获取组群的所有组群成员并保存到本地数据库
	 * 
	 * @param groupId
	 * @param firstTimeLoad
	 *            是否在获取后刷新Gallery和地图
	 */
	public void getGroupFriends(String groupId, final boolean firstTimeLoad) {
		// The empty strings pass no value for the first argument and, from initGroupFriends, for
		// the group id as well.
		FSService.getGroupFriends(getActivity(), "", groupId,
				new HttpResultCallback(getActivity()) {
					@Override
					public void notifyResult(int msgCode, String resultStrings[]) {
						super.notifyResult(msgCode, resultStrings);
						// Nothing happens unless the call code is 0 and the returned status is 1;
						// other results leave the list and table unchanged.
						if (msgCode == 0) {
							int status = FSService.getReturnValue(resultStrings);
							switch (status) {
							case 1:
								// The member list is the second result string; it replaces the
								// shared list and is written to the table before any redraw.
								groupFriends = CommonUtils
										.getFriendListFromResult(resultStrings[1]);
								GroupFriendTable
										.updateGroupFriendsData(groupFriends);
								if (firstTimeLoad) {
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

	private void resetGalleryAndMap() {
		setGallery();
		if (mMap != null) {
			// Clearing the map removes every marker; markers come back one at a time as members
			// are tapped.
			mMap.clear();
		}
	}

	private void setGallery() {
		if (groupFriendAdapter == null) {
			groupFriendAdapter = new GroupFriendAdapter(getActivity());
		}
		// An empty or null list leaves the adapter's previous members in place.
		if (groupFriends != null && groupFriends.size() > 0) {
			groupFriendAdapter.setGroupFriends(groupFriends);
		}
		// Setting the adapter again makes the gallery rebuild its cells from the updated list.
		userGallery.setAdapter(groupFriendAdapter);
	}

	private void showFriendMarker(final FSGroupFriend groupFriend,
			final boolean showAnimation, final boolean unfoldInfoWindow) {
		// Fetches one member's latest location, then stores it on the member and in the shared
		// list before drawing the marker.
		FSService.getUserLocation(getActivity(),
				groupFriend.getFriendUserId(), new HttpResultCallback(
						getActivity()) {
					@Override
					public void notifyResult(int msgCode, String resultStrings[]) {
						// The progress bar is passed to the callback's code handling on every
						// result, including failures.
						super.handleMsgCode(msgCode, horizonProgressBar);
						if (msgCode == 0) {
							int status = FSService.getReturnValue(resultStrings);
							switch (status) {
							case 1:
								FSLocation location = new FSLocation();
								Map<String, String> locationMap = FSService
										.getReturnItem(resultStrings);
								// The returned key-value map is copied into a new FSLocation, so
								// fields the server leaves out keep their defaults.
								ObjectUtil.getObjectFromMap(location,
										locationMap);
								groupFriend.setCurLocation(location);
								CommonUtils.updateFriendsListLocation(
										groupFriends, groupFriend);
								addMarkersToMap(groupFriend, showAnimation,
										unfoldInfoWindow);
								break;
							default:
								break;
							}
						}
					}
				});
	}

	/**
	 * 在地图上增加Friend标注
	 * @param showAnimation
	 *            是否产生跳动屏幕的动画效果
	 * @param unfoldInfoWindow
	 *            是否展开infoWindow
	 */
	private void addMarkersToMap(final FSGroupFriend mGroupFriend,
			final boolean showAnimation, final boolean unfoldInfoWindow) {

		// A member keeps at most one marker: any earlier marker stored under the same friend user
		// id is removed first.
		Marker oldMarker = getMarkerFromHahsMap(mGroupFriend);
		if (oldMarker != null) {
			oldMarker.remove();
		}

		// 在设置Marker之前（异步），尝试能否得到头像，如果有头像，则使用，如果没有，则Loading
		final View portraitDropView = LayoutInflater.from(cxt).inflate(
				R.layout.view_portrait_drop_marker, null);
		if (portraitDropView != null) {
			ImageView mPortraitImage = (ImageView) portraitDropView
					.findViewById(R.id.drop_portrait_image);
			mPortraitImage.setTag(mGroupFriend);
			String portraitID = mGroupFriend.getPortraitId();

			// The marker icon is a snapshot of the inflated view, so the portrait must be in place
			// before setMarker. A bitmap available at once is used directly; otherwise the marker
			// waits for the image load.
			Bitmap defaultPortraitBitmap = ImageManager
					.loadDefaultImage(portraitID);
			if (defaultPortraitBitmap != null) {
				mPortraitImage.setImageBitmap(defaultPortraitBitmap);
				setMarker(mGroupFriend, showAnimation, unfoldInfoWindow,
						portraitDropView);
			} else {// 头像还需要异步加载
				ImageManager.loadBitmap(mGroupFriend.getPortraitId(),mPortraitImage,
						new ImageLoadingListener() {

							@Override
							public void onLoadingStarted(String imageUri,
									View view) {
							}

							@Override
							public void onLoadingFailed(String imageUri,
									View view, FailReason failReason) {
							}

							@Override
							public void onLoadingComplete(String imageUri,
									View view, Bitmap loadedImage) {
								// A failed or cancelled load never calls setMarker, so that member
								// gets no marker this time.
								setMarker(mGroupFriend, showAnimation,
										unfoldInfoWindow, portraitDropView);
							}

							@Override
							public void onLoadingCancelled(String imageUri,
									View view) {
							}
						});
			}
		}
	}

	private void setMarker(final FSGroupFriend mGroupFriend,
			final boolean showAnimation, final boolean unfoldInfoWindow,
			final View portraitDropView) {
		FSLocation mFsLocation = mGroupFriend.getCurLocation();
		// The member's stored location is converted into a map position.
		LatLng mLatLng = LocationUtils.getGMapLatLngFromFSLocation(mFsLocation);
		if (mLatLng != null) {
			Logger.d("name:"
					+ CommonUtils.getFriendDisplayName(mGroupFriend)
					+ "mLatLng " + mLatLng.toString());
		}
		if (mMap != null) {
			// The icon is centred on the position, and the title is the display name that the
			// marker click handler matches on.
			Marker marker = mMap.addMarker(new MarkerOptions()
					.anchor(0.5f, 0.5f)
					.position(mLatLng)
					.title(CommonUtils.getFriendDisplayName(mGroupFriend))
					.icon(BitmapDescriptorFactory
							.fromBitmap(CommonUtils.viewToBitmap(portraitDropView)))
					.draggable(false));
			addMarkerIntoHahsMap(mGroupFriend, marker);

			// Opening the panel also flies the camera to the member at zoom 18 over 1000 ms;
			// markers added without unfolding leave the camera alone.
			if (unfoldInfoWindow) {
				showInfoWindowView(mGroupFriend);
			}
			if (unfoldInfoWindow) {
				mMap.animateCamera(CameraUpdateFactory
						.newCameraPosition(new CameraPosition(mLatLng, 18, 0,
								0)), 1000, null);
			}
		}
	}

	private void addMarkerIntoHahsMap(FSGroupFriend groupFriend, Marker marker) {
		if (friendMarkerMap == null) {
			friendMarkerMap = new HashMap<String, Marker>();
		}
		if (groupFriend != null) {
			String groupFriendId = groupFriend.getFriendUserId();
			// Keyed by friend user id, so a later marker for the same member overwrites this
			// entry.
			friendMarkerMap.put(groupFriendId, marker);
		}
	}

	private Marker getMarkerFromHahsMap(FSGroupFriend groupFriend) {
		Marker marker = null;
		if (friendMarkerMap != null || friendMarkerMap.size() > 0) {
			if (groupFriend != null) {
				String groupFriendId = groupFriend.getFriendUserId();
				marker = friendMarkerMap.get(groupFriendId);
			}
		}
		return marker;
	}

	/**
	 * Confirms removal of one member; only the confirm button calls CommonUtils.deleteGroupFriend,
	 * and both buttons close the dialog.
	 */
	private void showDeleteFriendDialog(final FSGroupFriend groupFriend) {
		final Dialog saveDialog = new Dialog(cxt, R.style.Dialog);
		saveDialog.show();
		// The window is made transparent after show so the dialog layout's own background is all
		// that shows.
		saveDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		saveDialog.setContentView(R.layout.dialog_delete_friend);

		Button mDialogCancelButton = (Button) saveDialog
				.findViewById(R.id.dialog_ad_cancel_bt);
		Button mDialogForwardButton = (Button) saveDialog
				.findViewById(R.id.dialog_ad_forward_bt);
		View.OnClickListener dialogClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.dialog_ad_cancel_bt:
					if (saveDialog != null) {
						saveDialog.cancel();
					}
					break;
				case R.id.dialog_ad_forward_bt:
					if (saveDialog != null) {
						CommonUtils.deleteGroupFriend((Activity) cxt,
								groupFriend, false);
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
	 * Toggles the panel: tapping the marker of the member already shown hides it, and any other
	 * member's marker shows that member. Markers whose title matches no member are ignored.
	 */
	GoogleMap.OnMarkerClickListener mOnMarkerClickListener = new GoogleMap.OnMarkerClickListener() {
		@Override
		public boolean onMarkerClick(Marker marker) {
			FSGroupFriend groupFriend = getGroupFriendByMarkerTittle(marker);
			if (infoWindow != null && groupFriend != null) {
				String currentShowGFID = "";
				if (currentShowInfoGF != null) {
					currentShowGFID = currentShowInfoGF.getFriendUserId();
				}
				String gfIdString = groupFriend.getFriendUserId();
				if (infoWindow.getVisibility() == View.VISIBLE
						&& !TextUtils.isEmpty(currentShowGFID)
						&& currentShowGFID.equalsIgnoreCase(gfIdString)) {
					hideInfoWindowView();
				} else {
					showInfoWindowView(groupFriend);
				}
			}
			// Returning false leaves the map's default marker handling in place, so the camera
			// still centres on the tapped marker.
			return false;
		}
	};

	/**
	 * A tap on empty map hides the delete icons and stops the wobble on all visible gallery cells.
	 */
	GoogleMap.OnMapClickListener mOnMapClcikListener = new GoogleMap.OnMapClickListener() {

		@Override
		public void onMapClick(LatLng point) {
			int num = userGallery.getChildCount();
			for (int i = 0; i < num; i++) {
				View v = userGallery.getChildAt(i);
				ImageView mDeleteView = (ImageView) v
						.findViewById(R.id.user_delete_friend);
				mDeleteView.setVisibility(View.GONE);
				v.clearAnimation();
			}
		}
	};

	/**
	 * Position 0 reloads the map settings and members. Any other position maps to adapter item
	 * position - 1, spins its cell, opens the quick menu and shows that member's marker with the
	 * panel.
	 */
	AdapterView.OnItemClickListener friendGalleryOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if (position == 0) {
				setUpMap();
				initGroupFriends();
			} else {
				// For example, tapping position 3 selects adapter item 2.
				final FSGroupFriend groupFriend = groupFriendAdapter
						.getItem(position - 1);

				ViewPropertyAnimator.animate(view).setDuration(1000);
				ViewPropertyAnimator.animate(view).rotationYBy(360.0f);
				CommonUtils.showQuickMenu(cxt, userGallery, groupFriend);
				
				// Position 1, adapter item 0, is drawn from the device's own first fix and
				// geocoded address without a server call, but only once a fix exists; otherwise it
				// is fetched like any other member.
				if (position == 1 && latestLocation != null) {
					double latitude = latestLocation.getLatitude();
					double longtitude = latestLocation.getLongitude();
					MyLocation myLocation = new MyLocation(latitude, longtitude, FSConst.MapType_WGS84);
					myLocation.setAccuracy(latestLocation.getAccuracy());
					myLocation.setAddress(latestAddress);
					FSLocation currentFsLocation = new FSLocation(myLocation);
					// Both check-in and update time take the fix's own time, so the panel shows
					// when that fix was taken.
					Date mDate = new Date(latestLocation.getTime());
					currentFsLocation.setCheckInTime(mDate);
					currentFsLocation.setUpdateTime(mDate);
					groupFriend.setCurLocation(currentFsLocation);
					addMarkersToMap(groupFriend,true,true);
				} else {
					showFriendMarker(groupFriend, true, true);
				}
			}

		}
	};

	/**
	 * Long-pressing a member cell from position 2 on shows its delete icon and wobbles the cell;
	 * tapping that icon then opens the delete dialog.
	 */
	AdapterView.OnItemLongClickListener itemLongClickListenter = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {

			final Animation shake = AnimationUtils.loadAnimation(cxt,
					R.anim.anim_wobble);
			// Positions 0 (refresh) and 1 (own cell) never show the delete icon.
			if (position <= 1) {

			} else {
				ImageView deleteimg = (ImageView) view
						.findViewById(R.id.user_delete_friend);
				deleteimg.setVisibility(View.VISIBLE);
				view.startAnimation(shake);
				// The gallery position is stored on the icon so the touch handler can find the
				// member later; for example, tag 4 selects adapter item 3.
				deleteimg.setTag(position);

				// The dialog opens on touch-down, after all delete icons have been hidden again.
				// Every touch event on the icon is consumed, so it never reaches the cell
				// underneath.
				deleteimg.setOnTouchListener(new View.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							int index = Integer.parseInt(v.getTag().toString());
							int num = userGallery.getChildCount();
							for (int i = 0; i < num; i++) {
								View v1 = userGallery.getChildAt(i);
								ImageView mDeleteView = (ImageView) v1
										.findViewById(R.id.user_delete_friend);
								mDeleteView.setVisibility(View.GONE);
								v1.clearAnimation();
							}
							FSGroupFriend groupFriend = groupFriendAdapter
									.getItem(index - 1);
							showDeleteFriendDialog(groupFriend);
							return true;
						}
						return true;
					}
				});
			}
			// Returning false reports the long press as not consumed.
			return false;
		}
	};
}
