/*
 * Shows a friend's locations on a map and in an expandable list, either as a fetched history or as
 * a polled real-time position, drawn on an AMap view or a Google map view depending on the
 * configured provider. In history mode, getUserLocations asks the server for a UTC range, and
 * updateListAndView folds the valid fixes into `locations`. It then regroups them by the seek-bar
 * merge distance into `mergedLocations`, refreshes the adapter through notifyListHandler and
 * redraws one numbered marker per fix. In real-time mode, startTrack fetches at once and then
 * every 7 seconds through trackHandler until 10 minutes have passed, with each valid fix replacing
 * a single portrait marker. stopTrack sends the end command and drops pending polls. The range
 * fields mLocalFromTime/mLocalToTime and the saveToDB flag are set by the "show all" and date
 * controls before each fetch.
 */
package com.evralix.familysafe.activity;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.DatePicker;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.model.LatLngBounds;
import com.amap.api.maps2d.model.Marker;
import com.evralix.familysafe.R;
import com.evralix.familysafe.adapter.HistoryExpandAdapter;
import com.evralix.familysafe.bislogic.FSService;
import com.evralix.familysafe.bislogic.HttpResultCallback;
import com.evralix.familysafe.bislogic.ImageManager;
import com.evralix.familysafe.config.Configuration;
import com.evralix.familysafe.config.FSConst;
import com.evralix.familysafe.db.table.LocationTable;
import com.evralix.familysafe.log.Logger;
import com.evralix.familysafe.map.baidu.AMapHistInfoWindowView;
import com.evralix.familysafe.map.baidu.AMapUserInfoWindowView;
import com.evralix.familysafe.model.FSGroupFriend;
import com.evralix.familysafe.model.FSLocation;
import com.evralix.familysafe.model.MergedLocation;
import com.evralix.familysafe.utils.CommonUtils;
import com.evralix.familysafe.utils.DateUtil;
import com.evralix.familysafe.utils.LocationUtils;
import com.evralix.familysafe.utils.ObjectUtil;
import com.evralix.familysafe.utils.SortListUtil;
import com.evralix.familysafe.view.MyAMapView;
import com.evralix.familysafe.view.MyGMapView;
import com.evralix.familysafe.view.pulltorefresh.PullToRefreshBase;
import com.evralix.familysafe.view.pulltorefresh.PullToRefreshExpandableListView;
import com.etiennelawlor.quickreturn.library.enums.QuickReturnType;
import com.etiennelawlor.quickreturn.library.listeners.QuickReturnListViewOnScrollListener;
import com.etiennelawlor.quickreturn.library.utils.QuickReturnUtils;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 显示好友的位置的历史轨迹或者实时轨迹 显示好友的实时轨迹
 */
public class TrackActivity extends BaseActivity {
	// 控件
	private TextView titleTextView, titleRightTextView, mMergeScope;
	private ImageView mapHideIV, mapFullSrcIV;
	private SeekBar mSeekBar;
	private RadioButton selectDateButton = null, showAllButton = null;

	// 界面布局
	private View titleView, controlLayoutView, chartView;
	private FrameLayout mapFrameLayout;
	// 高德地图
	private MyAMapView mAMapView;
	private AMap aMap = null;
	// Google地图
	private MyGMapView mGMapView;
	private GoogleMap googleMap = null;

	// variant
	private HistoryExpandAdapter historyTrackAdapter;
	private PullToRefreshExpandableListView listViewHistoryTrack;
	/**
	 * Holds the last released seek-bar value in km. Group clicks open a marker only while it is 0,
	 * and getExtraParam forces it to 0 in real-time mode.
	 */
	private int currentProgress = 0;// 设置默认不合并
	private Context context;
	/**
	 * Read from the "isHistTrack" extra, which defaults to true. If the intent has no extras at
	 * all, it keeps Java's default of false and the screen opens in real-time mode.
	 */
	private boolean isHistTrack;
	private String friendUserId;
	/**
	 * The value 9 switches on the adapter's extra flag and the chart button; no other value is
	 * tested here.
	 */
	private int deviceTypeId;
	/**
	 * Set by startTrack; trackHandler compares the clock against it to end polling after 10
	 * minutes.
	 */
	private long startTrackTime;
	/**
	 * Records the mode that showMapFullScr last applied, and is passed back to it so that each
	 * call toggles the mode.
	 */
	private boolean isFullScrMode = false;
	boolean isChartShowing = false;
	/**
	 * Every valid fix fetched for the current range. Markers, the chart and the index lookups in
	 * the click listeners are all built from it. Choosing a date clears it.
	 */
	private List<FSLocation> locations = new ArrayList<FSLocation>();
	/**
	 * The groups shown by the adapter. A merge that returns an empty list leaves the previous
	 * groups in place.
	 */
	private List<MergedLocation> mergedLocations = new ArrayList<MergedLocation>();
	/**
	 * The latest valid live fix. The Google info window shows it in real-time mode, because that
	 * mode has only one marker.
	 */
	private FSLocation currentRealTimeLocation;
	private FSGroupFriend friend = null;
	/**
	 * Markers are added in the order of `locations`. A position in that list is therefore used as
	 * a marker index, and this lines up only while every entry produced a marker.
	 */
	private List<Marker> aMarkerList = new ArrayList<Marker>();
	private List<com.google.android.gms.maps.model.Marker> gMarkerList = new ArrayList<com.google.android.gms.maps.model.Marker>();
	/**
	 * Seeds the date picker and is updated in place when a day is chosen, so the dialog reopens on
	 * the last picked day.
	 */
	private Calendar selectedCalendar = Calendar.getInstance();
	/**
	 * The full-range defaults. In real-time mode getExtraParam replaces the start with the moment
	 * the screen opened.
	 */
	private Date mLocalFromTime = FSConst.SystemMinDate;
	private Date mLocalToTime = FSConst.SystemMaxDate;
	private boolean usingGoogleMap = false;

	// 高德地图
	AMap.OnMarkerClickListener mOnAMarkerClickListener = new AMap.OnMarkerClickListener() {
		@Override
		public boolean onMarkerClick(Marker marker) {
			// Toggles the window on repeated taps. Returning false also lets the map's default
			// marker-click handling run.
			if (marker.isInfoWindowShown()) {
				marker.hideInfoWindow();
			} else {
				marker.showInfoWindow();
			}

			return false;
		}
	};
	// Google地图
	GoogleMap.OnMarkerClickListener mOnGMarkerClickListener = new GoogleMap.OnMarkerClickListener() {

		@Override
		public boolean onMarkerClick(com.google.android.gms.maps.model.Marker marker) {
			if (marker.isInfoWindowShown()) {
				marker.hideInfoWindow();
			} else {
				marker.showInfoWindow();
			}

			return false;
		}
	};

	// Google地图
	GoogleMap.InfoWindowAdapter mGInfoWindowAdapter = new GoogleMap.InfoWindowAdapter() {

		@Override
		public View getInfoContents(com.google.android.gms.maps.model.Marker marker) {
			return null;
		}

		@Override
		public View getInfoWindow(com.google.android.gms.maps.model.Marker marker) {
			// When friend is null this returns null, so the map falls back to getInfoContents and,
			// since that also returns null, to its default window.
			View view = null;
			if (friend != null) {
				FSLocation fsLocation;
				if (isHistTrack) {
					// History markers carry the location id as their title, set in
					// showHistTrackMarkers, so the fix is found by id. The lookup yields null if
					// no id matches.
					fsLocation = getFSLocationByMarkerTittle(marker);
				} else {
					fsLocation = currentRealTimeLocation;
				}
				// This writes into the shared friend object, which keeps the fix of the last
				// window shown.
				friend.setCurLocation(fsLocation);
				AMapUserInfoWindowView aMapUserInfoWindowView = new AMapUserInfoWindowView(context, friend, false);
				view = aMapUserInfoWindowView.getView();
			}
			return view;
		}
	};

	AMap.InfoWindowAdapter mAInfoWindowAdapter = new AMap.InfoWindowAdapter() {

		@Override
		public View getInfoWindow(Marker marker) {
			// AMap markers carry their FSLocation through setObject, in both showHistTrackMarkers
			// and setRealTimeTrackMarker, so no lookup is needed.
			FSLocation mLocation = (FSLocation) marker.getObject();
			AMapHistInfoWindowView aMapInfoWindowView = new AMapHistInfoWindowView(context, friend, mLocation);
			return aMapInfoWindowView.getView();
		}

		@Override
		public View getInfoContents(Marker marker) {
			return null;
		}
	};

	// 滚动事件，检测可见的第一位置,
	AbsListView.OnScrollListener mOnScrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// 检测是否需要显示信息窗口
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				// The list's first visible flat position is passed straight on as a marker index.
				// Values past the end of the marker list open nothing.
				int pos = listViewHistoryTrack.getRefreshableView().getFirstVisiblePosition();
				openMarkerInfoWindow(pos);
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		}
	};

	// ExpandListView group click event
	ExpandableListView.OnGroupClickListener mOnGroupClickListener = new ExpandableListView.OnGroupClickListener() {
		public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
			Logger.d("Click group item=" + groupPosition);
			// 显示地图，隐藏title
			showMapAndHideTitle(true);
			// Only with merge distance 0 does each group stand for a single fix. Its index in
			// `locations` becomes the marker index, falling back to the first marker when it is
			// not found.
			if (locations.size() > 0 && currentProgress == 0) {
				FSLocation selectedLoc = mergedLocations.get(groupPosition).getLocation();
				int pos = locations.indexOf(selectedLoc);
				if (pos == -1)
					pos = 0;
				openMarkerInfoWindow(pos);
			}
			// Returning false keeps the list's own expand and collapse behaviour.
			return false;
		}
	};

	// ExpandListView child click
	ExpandableListView.OnChildClickListener mOnChildClickListener = new ExpandableListView.OnChildClickListener() {
		@Override
		public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
			Logger.d("Clicked childPosition item #" + childPosition);
			if (locations.size() > 0) {
				// A child is one fix inside a merged group, mapped to a marker through its index
				// in `locations` in the same way as for groups.
				FSLocation selectedLoc = mergedLocations.get(groupPosition).getMergedHistoryList().get(childPosition);
				int pos = locations.indexOf(selectedLoc);
				if (pos == -1)
					pos = 0;
				openMarkerInfoWindow(pos);
			}
			return false;
		}
	};

	PullToRefreshBase.OnLastItemVisibleListener mOnLastItemVisibleListener = new PullToRefreshBase.OnLastItemVisibleListener() {
		@Override
		public void onLastItemVisible() {
			Logger.d("onLastItemVisible");
			// Pages older entries in as the user reaches the end of the list.
			loadMoreHistoryTrack();
		}
	};

	// pull refreshlistener
	PullToRefreshBase.OnRefreshListener<ExpandableListView> mOnRefreshListener = new PullToRefreshBase.OnRefreshListener<ExpandableListView>() {
		@Override
		public void onRefresh(PullToRefreshBase<ExpandableListView> refreshView) {
			// Builds an abbreviated date-and-time label for the moment of this pull, e.g. date
			// plus hour and minute.
			String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

			// Update the LastUpdatedLabel
			refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
			// The pull-to-refresh indicator is closed in the result callback of getUserLocations,
			// not here.
			refreshHistoryTrack();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because window features cannot be requested after
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_history_list);
		context = this;
		// Any provider value other than "Google", including null, keeps AMap.
		if ("Google".equals(Configuration.getMapProvider()))
			usingGoogleMap = true;
		// Must run before initUI, which branches on isHistTrack, deviceTypeId and friend.
		getExtraParam();
		initUI(savedInstanceState);
	}

	/**
	 * 获取传递过来的参数
	 */
	private void getExtraParam() {
		// get data from intent
		Intent intent = getIntent();
		// Without extras, friend and friendUserId stay null and every request is made with a null
		// user id.
		if (intent.getExtras() != null) {
			isHistTrack = intent.getBooleanExtra("isHistTrack", true); // true
																		// 历史轨迹
																		// false
																		// 实时轨迹
			if (!isHistTrack) {
				// The start of the range becomes now, so a refresh with an empty list asks only
				// for fixes from this moment on.
				mLocalFromTime = new Date();
				currentProgress = 0;
			}
			friend = (FSGroupFriend) intent.getSerializableExtra("friend");
			if (friend != null) {
				friendUserId = friend.getFriendUserId();
				deviceTypeId = friend.getDeviceTypeId();
			}
		}
	}

	/**
	 * 组装ui
	 *
	 * @param savedInstanceState
	 */
	private void initUI(Bundle savedInstanceState) {
		// title view
		titleView = findViewById(R.id.track_title_ll);
		findViewById(R.id.titlebar_cancel).setOnClickListener(listener);
		titleTextView = (TextView) findViewById(R.id.tv_titlebar_title);
		titleRightTextView = (TextView) findViewById(R.id.titlebar_right_widget);
		// The right-hand title button reads "map" in history mode and "stop" in real-time mode.
		// Its click handler compares this text to decide what to do.
		if (isHistTrack) {
			titleTextView.setText(R.string.text_historyshow_title);
			titleRightTextView.setVisibility(View.VISIBLE);
			titleRightTextView.setText(R.string.text_tab_map);
		} else {
			titleTextView.setText(R.string.text_userinfo_track);
			titleRightTextView.setVisibility(View.VISIBLE);
			titleRightTextView.setText(R.string.stop);
		}
		titleRightTextView.setOnClickListener(listener);

		// main control layout view
		controlLayoutView = findViewById(R.id.track_controll_layout);
		// Real-time mode hides the date range controls.
		if (!isHistTrack) {
			// 非历史轨迹，“显示全部”，"选择时间"，"时间段" 都隐藏掉
			controlLayoutView.setVisibility(View.GONE);
		}

		// bottom control layout
		showAllButton = (RadioButton) findViewById(R.id.check_histortyshow_showall);
		showAllButton.setOnClickListener(listener);
		// "Show all" starts checked, matching the initial full-range values of mLocalFromTime and
		// mLocalToTime.
		showAllButton.setChecked(true);
		selectDateButton = (RadioButton) findViewById(R.id.check_histortyshow_selectdate);
		selectDateButton.setOnClickListener(listener);
		selectDateButton.setChecked(false);
		mSeekBar = (SeekBar) findViewById(R.id.seekBar_merge_scope);
		mMergeScope = (TextView) findViewById(R.id.tv_merge_scope);
		mMergeScope.setText(getString(R.string.text_historyshow_mergerange));
		// The label follows the thumb while dragging, but the list is regrouped only on release.
		// For example, releasing at 3 re-merges with a 3 km scope after the label has shown the
		// range text plus "3km".
		mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				Logger.d("onStopTrackingTouch currentProgerss=" + seekBar.getProgress());
				currentProgress = seekBar.getProgress();
				mergeScopeChange(seekBar.getProgress());
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (progress == 0) {
					mMergeScope.setText(R.string.text_historyshow_mergerange);
				} else {
					mMergeScope.setText(getString(R.string.text_historyshow_mergerange) + progress + "km");
				}

			}
		});

		// Must run before the list setup, because showMapAndHideTitle and marker drawing use the
		// map fields that it assigns.
		initMapView(savedInstanceState);

		// 初始化History Tracker List
		listViewHistoryTrack = (PullToRefreshExpandableListView) findViewById(R.id.listView_historyshow);
		listViewHistoryTrack.getRefreshableView().setGroupIndicator(null);
		if (isHistTrack)
			listViewHistoryTrack.setEmptyView(CommonUtils.getEmptyView(context));
		historyTrackAdapter = new HistoryExpandAdapter(context, listViewHistoryTrack, 9 == deviceTypeId);
		int headerHeight = getResources().getDimensionPixelSize(R.dimen.track_hist_header_height);
		// Real-time mode uses no header placeholder, starts polling at once and shows the map
		// immediately.
		if (!isHistTrack) {
			listViewHistoryTrack.getRefreshableView().setAdapter(historyTrackAdapter);
			startTrack();
			showMapAndHideTitle(true);
		} else {
			// The placeholder reserves track_hist_header_height at the top of the list, so the
			// first row starts below the quick-return controls.
			View mPlaceHolderView = getLayoutInflater().inflate(R.layout.view_header_placeholder, listViewHistoryTrack, false);
			mPlaceHolderView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, headerHeight));
			// The header is added before setAdapter, because older ListView versions reject
			// headers added after an adapter is set.
			listViewHistoryTrack.getRefreshableView().addHeaderView(mPlaceHolderView);
			listViewHistoryTrack.getRefreshableView().setAdapter(historyTrackAdapter);
			initUserTrackHist();
		}

		listViewHistoryTrack.setOnRefreshListener(mOnRefreshListener);
		listViewHistoryTrack.setOnLastItemVisibleListener(mOnLastItemVisibleListener);
		listViewHistoryTrack.getRefreshableView().setOnGroupClickListener(mOnGroupClickListener);
		listViewHistoryTrack.getRefreshableView().setOnChildClickListener(mOnChildClickListener);

		int indicatorHeight = QuickReturnUtils.dp2px(this, 4);
		// Example: with a 120 px header and 4 dp at density 2, which is 8 px, the translation is
		// -112. The controls slide up so that an 8 px strip stays visible.
		int headerTranslation = -headerHeight + indicatorHeight;
		QuickReturnListViewOnScrollListener scrollListener = new QuickReturnListViewOnScrollListener(QuickReturnType.HEADER, controlLayoutView, headerTranslation, null, 0);
		scrollListener.setCanSlideInIdleScrollState(true);
		// The list keeps one scroll listener, so the marker opening rides on the QuickReturn one.
		scrollListener.registerExtraOnScrollListener(mOnScrollListener);
		listViewHistoryTrack.setOnScrollListener(scrollListener);
		ImageView mChartButton = (ImageView) findViewById(R.id.history_show_chart);
		mChartButton.setOnClickListener(listener);
		// The chart toggle appears only for device type 9.
		if (friend != null && 9 == friend.getDeviceTypeId()) {
			mChartButton.setVisibility(View.VISIBLE);
		} else {
			mChartButton.setVisibility(View.GONE);
		}
	}

	private void initMapView(Bundle savedInstanceState) {
		mapHideIV = (ImageView) findViewById(R.id.track_map_hide_iv);
		mapHideIV.setOnClickListener(listener);
		mapFullSrcIV = (ImageView) findViewById(R.id.track_map_fullscr_iv);
		mapFullSrcIV.setOnClickListener(listener);
		mapFrameLayout = (FrameLayout) findViewById(R.id.track_hist_map_fl);
		mAMapView = (MyAMapView) findViewById(R.id.hist_amap);
		// Each MapView needs onCreate with the saved state before getMap is used.
		mAMapView.onCreate(savedInstanceState);
		mAMapView.getMap().getUiSettings().setZoomControlsEnabled(false);
		mAMapView.setClickable(true);
		mAMapView.setFocusable(true);
		mAMapView.setDuplicateParentStateEnabled(false);
		// Both map views are always created and wired; the provider only decides which one is
		// visible. A null map skips listener setup.
		aMap = mAMapView.getMap();
		if (aMap != null) {
			aMap.setOnMarkerClickListener(mOnAMarkerClickListener); // set listen
			aMap.setInfoWindowAdapter(mAInfoWindowAdapter);
		}
		// 初始化Google MapView
		mGMapView = (MyGMapView) findViewById(R.id.hist_gmap);
		mGMapView.onCreate(savedInstanceState);
		googleMap = mGMapView.getMap();
		if (googleMap != null) {
			googleMap.setInfoWindowAdapter(mGInfoWindowAdapter);
			googleMap.setOnMarkerClickListener(mOnGMarkerClickListener);
		}

		// set map
		if (usingGoogleMap) {
			mAMapView.setVisibility(View.GONE);
			mGMapView.setVisibility(View.VISIBLE);

		} else {
			mAMapView.setVisibility(View.VISIBLE);
			mGMapView.setVisibility(View.GONE);

		}
		// Real-time mode hides the hide and full-screen buttons.
		if (!isHistTrack) {
			mapHideIV.setVisibility(View.GONE);
			mapFullSrcIV.setVisibility(View.GONE);
		}
		// Called with false, so the map frame starts at MATCH_PARENT height and isFullScrMode
		// becomes true.
		showMapFullScr(isFullScrMode);
	}

	/**
	 * 由marker对象得到FSLocation
	 */
	private FSLocation getFSLocationByMarkerTittle(com.google.android.gms.maps.model.Marker marker) {
		FSLocation result = null;
		String tittle = marker.getTitle();
		// Linear scan that skips null entries and entries with an empty id. The first match wins
		// if ids repeat, and null is returned when nothing matches.
		for (FSLocation location : locations) {
			if (location == null)
				continue;
			String locationID = location.getLocationId();
			if (!TextUtils.isEmpty(locationID) && locationID.equals(tittle)) {
				result = location;
				break;
			}
		}
		return result;
	}

	/**
	 * 显示地图隐藏掉title和control区域
	 */
	private void showMapAndHideTitle(boolean showMap) {
		if (showMap) {
			// Real-time mode keeps the title visible so that its stop/start and cancel buttons
			// stay reachable.
			if (isHistTrack)
				titleView.setVisibility(View.GONE);
			if (mapFrameLayout != null)
				mapFrameLayout.setVisibility(View.VISIBLE);
		} else {
			titleView.setVisibility(View.VISIBLE);
			if (mapFrameLayout != null)
				mapFrameLayout.setVisibility(View.GONE);
		}
	}

	// 是否全屏显示地图. 默认全屏false
	private void showMapFullScr(boolean isCurrentFullScrMode) {
		// The argument is the current mode and the call switches to the other one. Passing false
		// sets MATCH_PARENT height with the zoom-in icon; passing true restores
		// track_mapview_height with the zoom-out icon.
		if (mapFrameLayout != null) {
			int height = getResources().getDimensionPixelSize(R.dimen.track_mapview_height);
			if (!isCurrentFullScrMode) {
				height = LinearLayout.LayoutParams.MATCH_PARENT;
				mapFullSrcIV.setBackgroundResource(R.drawable.selector_bg_screen_zoom_in);
				isFullScrMode = true;
			} else {
				mapFullSrcIV.setBackgroundResource(R.drawable.selector_bg_screen_zoom_out);
				isFullScrMode = false;
			}
			mapFrameLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
		}
	}

	/**
	 * 默认是获取全部时间
	 */
	private void initPeriod() {
		// Full-range results are saved to LocationTable again, undoing the date picker's false
		// setting.
		saveToDB = true;
		mLocalFromTime = FSConst.SystemMinDate;
		mLocalToTime = FSConst.SystemMaxDate;
	}

	/**
	 * mergeScopeChange
	 */
	private void mergeScopeChange(int _progress) {
		List<MergedLocation> mgLocations = new ArrayList<MergedLocation>();
		List<FSLocation> fsLocations = new ArrayList<FSLocation>();
		// Merges a copy of `locations`, so the list itself is left as it is. An empty `locations`
		// yields an empty result, and the current groups stay.
		if (locations != null && locations.size() > 0) {
			fsLocations.addAll(locations);
			mgLocations = LocationUtils.getMergedHistory(_progress, fsLocations);
		}
		if (mgLocations != null && mgLocations.size() > 0) {
			mergedLocations.clear();
			mergedLocations = mgLocations;
			notifyList();
		}
	}

	/**
	 * Notify History TrackerList data
	 */
	private void notifyList() {
		if (historyTrackAdapter != null) {
			// The adapter receives both the groups and the flat list on every refresh.
			historyTrackAdapter.BindingData(mergedLocations, locations);
			historyTrackAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * 选择时间
	 */
	boolean isExecute = false;

	private void selectDate() {
		// The onDateSet body runs at most once for each selectDate call, because the flag is
		// cleared after its first run.
		isExecute = true;
		// This aliases selectedCalendar, so calendar.set changes the stored selection directly.
		final Calendar calendar = selectedCalendar;
		DatePickerDialog dialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				if (isExecute) {
					calendar.set(year, monthOfYear, dayOfMonth);
					selectDateButton.setText(year + "-" + (monthOfYear + 1) + "-" + dayOfMonth);
					selectedCalendar = calendar;
					Date localCurrentTime = selectedCalendar.getTime();
					// The toast only warns when the picked day is after the adapter's latest
					// check-in time; the fetch still goes ahead.
					if (localCurrentTime.after(historyTrackAdapter.getLatestCheckInTime())) {
						CommonUtils.showToast(context, R.string.text_beyond_latest_time);
					}
					// Get Local Time
					mLocalFromTime = DateUtil.getDatePart(localCurrentTime);
					mLocalToTime = DateUtil.getOneDayEnd(mLocalFromTime);
					// Need refresh the list, not save to db!
					saveToDB = false;
					// The lists are cleared so that the picked day's fixes replace what was shown
					// rather than merge with it.
					locations.clear();
					mergedLocations.clear();
					initUserTrackHist();
					isExecute = false;
				}
			}
		}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
		dialog.show();
	}

	public void initUserTrackHist() {
		getUserLocations(mLocalFromTime, mLocalToTime);
	}

	/**
	 * 如果list中有数据重新获取最新的数据.
	 */
	private void refreshHistoryTrack() {
		Logger.d("refreshHistoryTrack");
		// Uses the adapter's first entry. New fixes are requested from its update time up to the
		// maximum date, so only newer data is added.
		FSLocation fsLocation = historyTrackAdapter.getFirstHistoryTrack();
		if (fsLocation != null) {
			getUserLocations(fsLocation.getUpdateTime(), FSConst.SystemMaxDate);
		} else if (isHistTrack) {
			getUserLocations(FSConst.SystemMinDate, FSConst.SystemMaxDate);
		} else {
			getUserLocations(mLocalFromTime, mLocalToTime);
		}

	}

	/**
	 * 加载更多的列表.
	 */
	private void loadMoreHistoryTrack() {
		Logger.d("loadMoreHistoryTrack");
		FSLocation lastLocation = historyTrackAdapter.getLastHistoryTrack();
		// Nothing is loaded yet, so no page request is made.
		if (lastLocation == null)
			return;
		Date lastLocationCheckinDate = lastLocation.getCheckInTime();
		// The next page runs from the range start up to the check-in time of the entry last shown.
		getUserLocations(mLocalFromTime, lastLocationCheckinDate);
	}

	/**
	 * 获取用户设备的经纬度(GMT时间) 获取朋友的位置.(get Friend Location)
	 *
	 * @param localFromTime
	 *            [in] Local Time, UTC Time used in Server, default get the
	 *            full history
	 * @param localToTime
	 *            [in] Local Time, UTC Time used in Server, default get the full
	 *            history
	 */
	public void getUserLocations(Date localFromTime, Date localToTime) {
		Logger.d("getUserLocations");
		// The server works in UTC, so both bounds are converted from local time first.
		Date utcFromTime = DateUtil.convertToUtcTime(localFromTime);
		Date utcToTime = DateUtil.convertToUtcTime(localToTime);
		FSService.getUserLocations(this, friendUserId, utcFromTime, utcToTime, new HttpResultCallback(this) {
			@Override
			public void notifyResult(int msgCode, String[] resultStringArray) {
				// Only msgCode 3 ends the pull-to-refresh indicator, and only msgCode 0 is read as
				// a result.
				if (msgCode == 3 && listViewHistoryTrack != null) {
					listViewHistoryTrack.onRefreshComplete();
				}
				if (msgCode == 0) {
					Log.e("trackarr", resultStringArray.toString());
					// Status 1 carries a list of location maps, status 3 shows the
					// text_profile_unshare message, and any other status shows the error text
					// followed by its code.
					int status = FSService.getReturnValue(resultStringArray);
					switch (status) {
					case 1:
						List<FSLocation> locs = new ArrayList<FSLocation>();
						List<Map<String, String>> locationMaps = FSService.getReturnList(resultStringArray);
						for (Map<String, String> locationMap : locationMaps) {
							FSLocation location = new FSLocation();
							ObjectUtil.getObjectFromMap(location, locationMap);
							// Fixes that fail LocationUtils.isValidLocation are dropped before
							// they are saved or shown.
							if (LocationUtils.isValidLocation(location))
								locs.add(location);
						}
						// Results are written to LocationTable only while saveToDB is true, which
						// is not the case after a date has been picked.
						if (saveToDB && locs != null && locs.size() > 0) {
							for (FSLocation location : locs)
								LocationTable.addOrModifyLocation(location);
						}
						updateListAndView(locs);
						break;
					case 3:
						CommonUtils.showToast(context, getString(R.string.text_profile_unshare));
						break;
					default:
						CommonUtils.showToast(context, getString(R.string.unkown_error) + status);
					}
				}
			}
		});
	}

	/**
	 * UI更新
	 */
	private void updateListAndView(List<FSLocation> locs) {
		Logger.d("@Track/locations size before : " + locations.size());
		// LocationUtils.addLocationsByTimeDesc adds the new fixes into the existing list, so
		// repeated fetches accumulate in `locations`.
		LocationUtils.addLocationsByTimeDesc(locations, locs);
		Logger.d("@Track/locations size after : " + locations.size());
		List<MergedLocation> mgLocations = LocationUtils.getMergedHistory(currentProgress, locations);
		// If the merge is empty, the previous groups stay on screen.
		if (mgLocations != null && mgLocations.size() > 0) {
			mergedLocations = mgLocations;
		}
		// The adapter refresh goes through a Handler created on the activity's thread, so it runs
		// on a later pass of that thread's message loop.
		if (notifyListHandler != null)
			notifyListHandler.sendEmptyMessage(0);
		// All markers are rebuilt from the full list on every update.
		showHistTrackMarkers();
		if (isChartShowing)
			refreshChartView();
	}

	private void openMarkerInfoWindow(int number) {
		if (usingGoogleMap) {
			// Indexes beyond the marker list are ignored. On the Google map the camera also zooms
			// to level 15 around the marker; AMap only opens the window.
			if (gMarkerList != null && gMarkerList.size() > number) {
				com.google.android.gms.maps.model.Marker marker = gMarkerList.get(number);
				if (marker != null) {
					LatLng mLatLng = marker.getPosition();
					if (googleMap != null)
						googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(mLatLng, 15));
				}
				marker.showInfoWindow();
			}
		} else {
			if (aMarkerList != null && aMarkerList.size() > number) {
				Marker marker = aMarkerList.get(number);
				marker.showInfoWindow();
			}
		}
	}

	/**
	 * 展示历史轨迹上的所有位置点.
	 */
	public void showHistTrackMarkers() {
		// Clears the markers of the map in use so that each call redraws from scratch.
		if (!usingGoogleMap && aMap != null) {
			aMarkerList.clear();
			aMap.clear();
		} else {
			gMarkerList.clear();
			if (googleMap != null)
				googleMap.clear();
		}
		LatLngBounds.Builder aBuilder = new LatLngBounds.Builder();
		int i = 0;
		// 已添加到地图上的marker数量
		int points = 0;
		Marker marker = null;
		com.google.android.gms.maps.model.LatLngBounds.Builder gBuilder = new com.google.android.gms.maps.model.LatLngBounds.Builder();
		com.google.android.gms.maps.model.Marker gMarker = null;
		// 绘制轨迹marker
		if (locations != null) {
			for (int size = locations.size(); i < size; i++) {
				// Labels use the position in `locations` plus one, so the first fix shows 1. A
				// skipped null entry leaves a gap in the numbering.
				View markerView = CommonUtils.getHistNumMarkerView(TrackActivity.this, i + 1);
				FSLocation mFsLocation = locations.get(i);
				if (mFsLocation == null)
					continue;
				if (usingGoogleMap) {
					LatLng mGLatLng = LocationUtils.getGMapLatLngFromFSLocation(mFsLocation);
					if (mGLatLng != null) {
						// The location id goes into the title, where getFSLocationByMarkerTittle
						// finds it again.
						gMarker = mGMapView.getMap().addMarker(new MarkerOptions().anchor(0.5f, 0.5f).position(mGLatLng).title(mFsLocation.getLocationId()).icon(BitmapDescriptorFactory.fromBitmap(CommonUtils.viewToBitmap(markerView))).snippet("").draggable(false));
						gMarkerList.add(gMarker);
						points++;
						gBuilder.include(mGLatLng);
					}
				} else {
					com.amap.api.maps2d.model.LatLng mALatLng = LocationUtils.getAMapLatLngFromFSLocation(mFsLocation);
					if (mALatLng != null && aMap != null) {
						// AMap markers show the friend's name as the title and carry the fix
						// itself through setObject.
						marker = aMap.addMarker(new com.amap.api.maps2d.model.MarkerOptions().anchor(0.5f, 0.5f).position(mALatLng).title(CommonUtils.getFriendDisplayName(friend)).icon(com.amap.api.maps2d.model.BitmapDescriptorFactory.fromView(markerView)).snippet("").draggable(false));
						marker.setObject(mFsLocation);
						aMarkerList.add(marker);
						points++;
						aBuilder.include(mALatLng);
					}
				}

			}
			// 合理的缩放
			if (points > 0) {
				if (usingGoogleMap && googleMap != null) {
					com.google.android.gms.maps.model.LatLngBounds bounds = gBuilder.build();
					try {
						// Exceptions from moving the camera, such as before the map has been laid
						// out, are swallowed and the camera stays where it is. The padding is 100
						// px on Google and 10 px on AMap.
						googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100));
					} catch (Exception e) {
					}
				} else {
					LatLngBounds bounds = aBuilder.build();
					if (aMap != null) {
						aMap.invalidate();
						try {
							aMap.moveCamera(com.amap.api.maps2d.CameraUpdateFactory.newLatLngBounds(bounds, 10));
						} catch (Exception e) {
						}
					}
				}
			}
		}

	}

	private void resetTempChart() {
		// Each call flips the chart overlay on the map frame between added and removed. The chart
		// is built from a copy of `locations` sorted by getCheckInTime.
		if (mapFrameLayout != null) {
			mapFrameLayout.setVisibility(View.VISIBLE);
			if (!isChartShowing) {
				List<FSLocation> sortList = new ArrayList<FSLocation>();
				sortList.addAll(locations);
				SortListUtil.sortByMethod(sortList, "getCheckInTime");
				chartView = CommonUtils.generateChart(this, sortList);
				mapFrameLayout.addView(chartView);
				isChartShowing = true;
			} else {
				mapFrameLayout.removeView(chartView);
				isChartShowing = false;
			}
		}
	}

	private void refreshChartView() {
		// Rebuilds the chart in place with the current fixes, only while it is shown.
		if (isChartShowing) {
			List<FSLocation> sortList = new ArrayList<FSLocation>();
			sortList.addAll(locations);
			SortListUtil.sortByMethod(sortList, "getCheckInTime");
			mapFrameLayout.removeView(chartView);
			chartView = CommonUtils.generateChart(this, sortList);
			mapFrameLayout.addView(chartView);
		}
	}

	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.track_map_hide_iv:
				showMapAndHideTitle(false);
				break;
			case R.id.track_map_fullscr_iv:
				// Passes the current mode, which makes the button toggle between full and fixed
				// height.
				showMapFullScr(isFullScrMode);
				break;
			case R.id.history_show_chart:
				resetTempChart();
				break;
			case R.id.titlebar_cancel:
				// Cancel closes the history screen. In real-time mode it calls stopTrack(true),
				// which hands the finish flag to the track command instead of calling finish here.
				if (isHistTrack)
					finish();
				else
					stopTrack(true);
				break;
			case R.id.titlebar_right_widget:
				// In history mode the right-hand button shows the map and opens the first marker's
				// window.
				if (isHistTrack) { // 历史轨迹
					showMapAndHideTitle(true);
					openMarkerInfoWindow(0);
				} else {
					// The button's current text decides the action: "stop" pauses polling and
					// relabels the button, and anything else restarts polling.
					final String titleRightText = titleRightTextView.getText().toString();
					if (titleRightText.equalsIgnoreCase(context.getString(R.string.stop))) {
						titleRightTextView.setText(R.string.start);
						stopTrack(false);
					} else {
						titleRightTextView.setText(R.string.stop);
						startTrack();
					}
				}
				break;
			case R.id.check_histortyshow_showall:
				// Resets the range and saveToDB. `locations` is not cleared here, so the
				// full-range result is merged into what is already loaded.
				initPeriod();
				selectDateButton.setText(getString(R.string.text_historyshow_selectdate));
				initUserTrackHist();
				break;
			case R.id.check_histortyshow_selectdate:
				selectDate();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 添加Message Handler 来更新UI
	 */
	boolean saveToDB = true;
	Handler notifyListHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			notifyList();
		}
	};

	/**
	 * Get the Real Time User Location
	 */
	Handler trackHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Ticks come every 7000 ms after startTrack. The tick at 85 × 7 s = 595 s still
			// fetches, and the tick at 602 s passes the 600000 ms limit and stops, giving one
			// immediate fetch plus 85 polled ones.
			long currentTime = System.currentTimeMillis();
			Logger.d("currentTime" + currentTime);
			if ((currentTime - startTrackTime) >= 10 * 60 * 1000) {
				stopTrack(false);
			} else {
				getUserLocation();
				trackHandler.sendEmptyMessageDelayed(0, 7000);
			}
		}
	};

	private void startTrack() {
		// The timer starts here, and the first fetch is sent at once without waiting for a tick.
		startTrackTime = System.currentTimeMillis();
		getUserLocation();
		if (trackHandler != null)
			trackHandler.sendEmptyMessageDelayed(0, 1 * 7000);
	}

	private void getUserLocation() {
		FSService.getUserLocation(this, friendUserId, new HttpResultCallback(this) {
			@Override
			public void notifyResult(int msgCode, String[] resultStringArray) {
				if (msgCode == 0) {
					// Status 1 carries a single location map, status 2 shows the no-upload
					// message, status 3 stops tracking, and other statuses are ignored.
					int status = FSService.getReturnValue(resultStringArray);
					switch (status) {
					case 1:
						FSLocation location = new FSLocation();
						Map<String, String> locationMap = FSService.getReturnItem(resultStringArray);
						// 根据key來赋值给fsLocation
						ObjectUtil.getObjectFromMap(location, locationMap);
						// As in the history, a fix that fails the validity check is not shown.
						if (LocationUtils.isValidLocation(location)) {
							currentRealTimeLocation = location;
							refreshRealTimeTrackMarker(location);
						}
						break;
					case 2:
						CommonUtils.showToast(context, R.string.text_have_not_upload_location);
						break;
					case 3:
						stopTrack(false);
						break;
					default:
						break;
					}
				}
			}
		});
	}

	/**
	 * 更新实时轨迹固定在地图上的marker.
	 *
	 * @param fsLocation
	 */
	private void refreshRealTimeTrackMarker(final FSLocation fsLocation) {
		// The marker is the inflated portrait layout, rendered into a map icon only after its
		// image is set.
		final View portraitDropView = LayoutInflater.from(context).inflate(R.layout.view_portrait_drop_marker, null);
		if (portraitDropView == null)
			return;
		final ImageView mPortraitImage = (ImageView) portraitDropView.findViewById(R.id.drop_portrait_image);
		String portraitID = friend.getPortraitId();
		// With a default image available, the marker is placed at once. Otherwise it is placed
		// only when the async load completes, so a failed or cancelled load leaves the previous
		// marker.
		Bitmap defaultPortraitBitmap = ImageManager.loadDefaultImage(portraitID);
		if (defaultPortraitBitmap != null) {
			mPortraitImage.setImageBitmap(defaultPortraitBitmap);
			setRealTimeTrackMarker(portraitDropView, fsLocation);
		} else {
			ImageManager.loadBitmap(friend.getPortraitId(), mPortraitImage, new ImageLoadingListener() {

				@Override
				public void onLoadingStarted(String imageUri, View view) {

				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					setRealTimeTrackMarker(portraitDropView, fsLocation);
				}

				@Override
				public void onLoadingCancelled(String imageUri, View view) {

				}
			});
		}
	}

	/**
	 * setRealTimeTrackMarker
	 *
	 * @param portraitDropView
	 * @param mFsLocation
	 */
	private void setRealTimeTrackMarker(View portraitDropView, FSLocation mFsLocation) {
		// draw marker
		Marker realTimeMarker = null;
		com.google.android.gms.maps.model.Marker gRealTimeMarker = null;
		// Clearing the map first keeps exactly one live marker. The camera then animates over 1000
		// ms to zoom 18 on the new fix, with no tilt or bearing.
		if (usingGoogleMap && googleMap != null) {
			LatLng mLatLng = LocationUtils.getGMapLatLngFromFSLocation(mFsLocation);
			googleMap.clear();
			gRealTimeMarker = mGMapView.getMap().addMarker(new MarkerOptions().anchor(0.5f, 0.5f).position(mLatLng).title(CommonUtils.getFriendDisplayName(friend)).icon(BitmapDescriptorFactory.fromBitmap(CommonUtils.viewToBitmap(portraitDropView))).snippet("").draggable(false));
			gRealTimeMarker.showInfoWindow();
			googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(mLatLng, 18, 0, 0)), 1000, null);
		} else {
			com.amap.api.maps2d.model.LatLng mLatLng = LocationUtils.getAMapLatLngFromFSLocation(mFsLocation);
			if (aMap != null) {
				aMap.clear();
				realTimeMarker = aMap.addMarker(new com.amap.api.maps2d.model.MarkerOptions().anchor(0.5f, 0.5f).position(mLatLng).title(CommonUtils.getFriendDisplayName(friend)).icon(com.amap.api.maps2d.model.BitmapDescriptorFactory.fromView(portraitDropView)).snippet("").draggable(false));
				// Attaching the fix lets mAInfoWindowAdapter show it in the marker's window.
				realTimeMarker.setObject(mFsLocation);
				realTimeMarker.showInfoWindow();
				aMap.animateCamera(com.amap.api.maps2d.CameraUpdateFactory.newCameraPosition(new com.amap.api.maps2d.model.CameraPosition(mLatLng, 18, 0, 0)), 1000L, null);
				aMap.invalidate();
			}
		}
	}

	private void stopTrack(boolean activityFinish) {
		// Removes every pending tick so that no further polls are scheduled.
		CommonUtils.sendRealTimeTrackCommand(this, false, friend, activityFinish);
		if (trackHandler != null)
			trackHandler.removeMessages(0);
	}

	@Override
	protected void onResume() {
		// Both map views receive lifecycle calls, including the hidden one, because both were
		// created in initMapView.
		if (mAMapView != null)
			mAMapView.onResume();
		if (mGMapView != null)
			mGMapView.onResume();
		super.onResume();
		MobclickAgent.onResume(this);
	}

	/**
	 * Back leaves real-time tracking like the cancel button: polling stops and the end command is sent.
	 */
	@Override
	public void onBackPressed() {
		if (!isHistTrack)
			stopTrack(false);
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		if (mAMapView != null) {
			// The view reference is dropped after onDestroy so the null checks in later lifecycle
			// calls skip it.
			mAMapView.onDestroy();
			mAMapView = null;
		}

		if (mGMapView != null) {
			mGMapView.destroyDrawingCache();
			mGMapView = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// Pause is forwarded to both map views before the activity itself pauses.
		if (mAMapView != null)
			mAMapView.onPause();
		if (mGMapView != null)
			mGMapView.onPause();
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
