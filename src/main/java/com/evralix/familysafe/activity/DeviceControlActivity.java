/*
 * Shows one tracked device friend, passed in as the "GroupFriend" extra, and lets the user edit
 * its nickname, portrait and device settings. At startup three server requests run side by side:
 * the user record, the device parameters and the geofences. The loaded parameters are kept twice.
 * originalDeviceParameter is the last state the server accepted. editDeviceParameter is the
 * working copy that the list adapter, the dialogs and the child screens change. Saving compares
 * the two, turns the difference into a command through DeviceHelper and sends it with FSService.
 * Some commands are also sent by SMS through a dialog, and the SENT/DELIVERED broadcasts drive
 * that dialog's progress.
 */
package com.evralix.familysafe.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.evralix.familysafe.R;
import com.evralix.familysafe.adapter.DeviceSettingAdapter;
import com.evralix.familysafe.app.App;
import com.evralix.familysafe.bislogic.DeviceHelper;
import com.evralix.familysafe.bislogic.FSService;
import com.evralix.familysafe.bislogic.HttpResultCallback;
import com.evralix.familysafe.bislogic.ImageManager;
import com.evralix.familysafe.config.FSConst;
import com.evralix.familysafe.db.table.FSUserTable;
import com.evralix.familysafe.log.Logger;
import com.evralix.familysafe.model.FSDeviceParameter;
import com.evralix.familysafe.model.FSFence;
import com.evralix.familysafe.model.FSGroupFriend;
import com.evralix.familysafe.model.FSLocation;
import com.evralix.familysafe.model.FSUser;
import com.evralix.familysafe.utils.BitmpCompress;
import com.evralix.familysafe.utils.CommonUtils;
import com.evralix.familysafe.utils.DateUtil;
import com.evralix.familysafe.utils.JsonParser;
import com.evralix.familysafe.utils.StretchAnimations;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most server calls answer through HttpResultCallback subclasses, so the fields below change
 * later, when each response arrives.
 */
public class DeviceControlActivity extends BaseActivity {
	/**
	 * Read from the launching intent. If it is null, initData loads nothing and the screen stays
	 * empty.
	 */
	private FSGroupFriend mGroupFriend;
	/**
	 * Comes from the local user table or the latest getUser response. Its mobile number is the
	 * target of every SMS and call.
	 */
	private FSUser mUser;
	/**
	 * A clone taken in refreshUserData. It supplies the platform and device types and the right
	 * mask. A failed rename copies it back into mUser.
	 */
	private FSUser mUserBackup;
	private ExpandableListView optionListView;

	private TextView mUserAccountText;
	private ImageView mUserPortraitImage;
	private ImageView onlineStatus;
	private TextView offlineTipsTV;
	private EditText mUserNameText;
	private TextView titleRightText;
	private String displayName;
	private Context cxt;
	/**
	 * Both stay 0 until refreshUserData copies them from mUserBackup. Several actions run only
	 * when deviceTypeId is 7; otherwise showADDialog is called instead.
	 */
	private int platformType;
	private int deviceTypeId;
	/**
	 * Filled asynchronously by getGeoFences and handed to the fence screen. It stays empty until
	 * that response arrives, and also when the request fails.
	 */
	private List<FSFence> geoFencesList = new ArrayList<FSFence>();
	private boolean isFirstTime = true;
	/**
	 * Both start as fresh objects, and initDeviceInfo replaces them. Their equals result decides
	 * isChanged and whether sendSetting sends anything.
	 */
	private FSDeviceParameter originalDeviceParameter = new FSDeviceParameter();
	private FSDeviceParameter editDeviceParameter = new FSDeviceParameter();
	private DeviceSettingAdapter aDeviceSettingAdapter;
	/**
	 * These are fields and not locals because the broadcast receiver and dismissHandler update the
	 * dialog after it is built. Each showSendSMSDialog overwrites them.
	 */
	private TextView sendSMSStatusTV;
	private ProgressBar sendingSMSPB;
	private Dialog sendSMSDialog;
	private Button mDialogCancelButton, mDialogSaveButton;

	private RelativeLayout user_rl_composer_btns_wrapper;
	private ImageView raycontrolimg;
	private TextView rayrefresh_tv;
	private TextView rayhisttrack_tv;
	private TextView rayrealtimetrack_tv;
	private TextView raygeofence_tv;
	private TextView raydelete_tv;
	/**
	 * openMenu sets this at once, but closeMenu clears it only when its animation ends.
	 */
	private boolean isMenuOpen = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must run before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 去掉标题栏
		setContentView(R.layout.activity_device_info);
		cxt = this;
		// The order matters. initData reads mGroupFriend and writes into views that initView
		// creates.
		getExtraParam();// 获取传递来的参数
		initView();
		initData(); // 对数据进行初始化，向服务器请求数据
	}

	/**
	 * Dispatches on the group index from DeviceSettingAdapter. It returns false, so the list still
	 * does its normal expand or collapse.
	 */
	ExpandableListView.OnGroupClickListener mOnGroupClickListener = new ExpandableListView.OnGroupClickListener() {

		@Override
		public boolean onGroupClick(ExpandableListView arg0, View arg1, int groupPosition, long id) {
			switch (groupPosition) {
			case DeviceSettingAdapter.POS_FENCE:
				CommonUtils.enterGeoFenceActivity(DeviceControlActivity.this, mGroupFriend, geoFencesList);
				break;
			case DeviceSettingAdapter.POS_WHITELIST:
				Intent whiteListIntent = new Intent(cxt, WhiteListActivity.class);
				whiteListIntent.putExtra("issmssos", false);
				whiteListIntent.putStringArrayListExtra("whitelist",
						(ArrayList<String>) DeviceControlActivity.this.editDeviceParameter.getWlists());
				// Request code 5 comes back to onActivityResult. The returned "issmssos" flag
				// decides which list gets replaced.
				startActivityForResult(whiteListIntent, 5);
				break;
			case DeviceSettingAdapter.POS_SOS_SMS:
				// The SOS SMS list is open only to device type 7 or to the Android-device
				// platform.
				if (7 == deviceTypeId || platformType == FSConst.PlatformType_AndroidDevice) {
					Intent smsSOSListIntent = new Intent(cxt, WhiteListActivity.class);
					smsSOSListIntent.putExtra("issmssos", true);
					smsSOSListIntent.putStringArrayListExtra("whitelist",
							(ArrayList<String>) DeviceControlActivity.this.editDeviceParameter.getSmssoslists());
					startActivityForResult(smsSOSListIntent, 5);
				} else {
					CommonUtils.showADDialog(cxt);
				}
				break;
			case DeviceSettingAdapter.POS_MONITOR:
				// 呼叫设备
				if (editDeviceParameter != null && 1 == editDeviceParameter.getMonitor()) {
					String mobileString = "";
					if (mUser != null) {
						mobileString = mUser.getMobile();
					}
					CommonUtils.launchCall(cxt, mobileString);
				}
				break;
			case DeviceSettingAdapter.WATCH_POS_REALTIME_TRACK:
				// 实时定位
				if (platformType == FSConst.PlatformType_AndroidDevice)
					CommonUtils.sendRealTimeTrackCommand(DeviceControlActivity.this, true, mGroupFriend, false);
				break;
			case DeviceSettingAdapter.POS_REALTIME_TRACK:
				if (7 == deviceTypeId) {
					startRealtimeTrack();
				} else {
					CommonUtils.showADDialog(cxt);
				}
				break;
			case DeviceSettingAdapter.POS_RESTART:
				sendResetMsg();
				break;
			case DeviceSettingAdapter.POS_ACTIVATE:
				activateDevice();
				break;
			case DeviceSettingAdapter.POS_GET_STATUS:
				getFunctionDeviceInfo();
				break;
			}
			return false;
		}
	};

	/**
	 * Receives toggle changes from the adapter. The monitor toggle only opens the SMS dialog;
	 * editDeviceParameter changes later in sendSMS, when the user confirms. The GPS toggle writes
	 * straight into the working copy and is sent on save.
	 */
	Handler switchHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			// The adapter must post a non-null Boolean in obj, or this unboxing throws.
			boolean isChecked = (Boolean) msg.obj;
			switch (msg.what) {
			case DeviceSettingAdapter.MSG_MONITOR_STATUS:
				sendMonitorSwitchMsg(isChecked);
				break;
			case DeviceSettingAdapter.MSG_GPS_STATUS:
				DeviceControlActivity.this.editDeviceParameter.setGps(isChecked ? 1 : 0);
				break;
			}
		}
	};

	private void initView() {

		findViewById(R.id.titlebar_cancel).setOnClickListener(listener);

		((TextView) findViewById(R.id.tv_titlebar_title)).setText(R.string.text_functiondevice_devicepanel_title);

		titleRightText = (TextView) findViewById(R.id.titlebar_right_widget);
		titleRightText.setVisibility(View.VISIBLE);
		titleRightText.setText(R.string.text_save);
		titleRightText.setOnClickListener(listener);

		optionListView = (ExpandableListView) findViewById(R.id.device_setting_list);
		// The header is inflated with no parent, so its own root layout params are not applied.
		View headerView = LayoutInflater.from(this).inflate(R.layout.view_friend_info_header, null);
		// init header
		headerView.findViewById(R.id.img_accurate_addr).setOnClickListener(listener);

		mUserPortraitImage = (ImageView) headerView.findViewById(R.id.img_userinfo_portrait);
		mUserPortraitImage.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				intoEditMode();
				return false;
			}
		});
		mUserPortraitImage.setOnClickListener(listener);
		onlineStatus = (ImageView) headerView.findViewById(R.id.device_online_status_iv);
		offlineTipsTV = (TextView) headerView.findViewById(R.id.offline_tips_tv);
		mUserNameText = (EditText) headerView.findViewById(R.id.tv_userinfo_username);
		mUserNameText.setEnabled(true);
		mUserNameText.setOnClickListener(listener);
		// When focus leaves, the field shows "friendly(nick)". When focus arrives, editNickName
		// strips the text back to the friendly name alone.
		mUserNameText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					mUserNameText.setText(mGroupFriend.getFriendlyName() + "(" + mGroupFriend.getNickName() + ")");
				} else {
					editNickName();
				}
			}
		});

		optionListView.addHeaderView(headerView);
		optionListView.setSmoothScrollbarEnabled(true);
		optionListView.setGroupIndicator(null);
		// The expand listener keeps at most one group open at a time.
		optionListView.setOnGroupExpandListener(mGroupExpandListener);
		optionListView.setOnGroupClickListener(mOnGroupClickListener);
		optionListView.setOnChildClickListener(mOnChildClickListener);
		// At this point platformType and deviceTypeId are still 0. refreshUserData and
		// initDeviceInfo build the adapter again later.
		setListAdapter();

		rayrefresh_tv = (TextView) findViewById(R.id.ray_refresh_text);
		rayhisttrack_tv = (TextView) findViewById(R.id.ray_histtrack_text);
		rayrealtimetrack_tv = (TextView) findViewById(R.id.ray_realtimetracktext);
		raygeofence_tv = (TextView) findViewById(R.id.ray_geofence_text);
		raydelete_tv = (TextView) findViewById(R.id.ray_detele_text);
		user_rl_composer_btns_wrapper = (RelativeLayout) findViewById(R.id.user_rl_composer_btns_wrapper);
		raycontrolimg = (ImageView) findViewById(R.id.control_hint);
		// The control hint toggles the floating action menu, which is wired just below.
		raycontrolimg.setOnClickListener(listener);
		findViewById(R.id.ray_refresh_img).setOnClickListener(listener);
		findViewById(R.id.ray_realtimetrackimg).setOnClickListener(listener);
		findViewById(R.id.ray_geofence_img).setOnClickListener(listener);
		findViewById(R.id.ray_delete_img).setOnClickListener(listener);
		findViewById(R.id.ray_histtrack_img).setOnClickListener(listener);
	}

	/**
	 * Builds a new adapter from the current types, the current editDeviceParameter object and
	 * switchHandler. Call this after any of those are replaced or when a field such as sleep or
	 * timezone changes.
	 */
	private void setListAdapter() {
		if (optionListView != null) {
			aDeviceSettingAdapter = new DeviceSettingAdapter(DeviceControlActivity.this, this.platformType,
					this.deviceTypeId, editDeviceParameter, switchHandler);
			optionListView.setAdapter(aDeviceSettingAdapter);
		}
	}

	/**
	 * Refreshes the rows without rebuilding the adapter. It is used after fields change on the
	 * same editDeviceParameter object.
	 */
	private void notifyList() {
		if (aDeviceSettingAdapter != null) {
			aDeviceSettingAdapter.notifyDataChanged();
		}
	}

	public void showTimePickerDialog() {
		// The dialog is shown before setContentView and before its window background is made
		// transparent.
		Dialog timePickerDialog = new Dialog(this);
		timePickerDialog.show();
		timePickerDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		timePickerDialog.setContentView(R.layout.dialog_timepicker);

		Button mDialogCancelButton = (Button) timePickerDialog.findViewById(R.id.dialog_timepicker_cancel_bt);
		Button mDialogForwardButton = (Button) timePickerDialog.findViewById(R.id.dialog_timepicker_ok_bt);
		final TimePicker startTimePicker = (TimePicker) timePickerDialog.findViewById(R.id.start_time_tp);
		final TimePicker stopTimePicker = (TimePicker) timePickerDialog.findViewById(R.id.stop_time_tp);
		startTimePicker.setIs24HourView(true);
		stopTimePicker.setIs24HourView(true);
		// The pickers start at 20:00 for the start time and 06:00 for the stop time.
		startTimePicker.setCurrentHour(20);
		startTimePicker.setCurrentMinute(0);
		stopTimePicker.setCurrentHour(6);
		stopTimePicker.setCurrentMinute(0);

		final Dialog clonedDialog = timePickerDialog;
		View.OnClickListener dialogClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.dialog_timepicker_cancel_bt:
					if (clonedDialog != null) {
						clonedDialog.cancel();
					}
					break;
				case R.id.dialog_timepicker_ok_bt:
					int startTimeHour = startTimePicker.getCurrentHour();
					int startTimeMinute = startTimePicker.getCurrentMinute();
					// Both times are counted in seconds from midnight. For 20:00 to 06:00: start
					// is 72000 and stop is 21600. Because stop is not later than start, 86400 is
					// added, giving 108000. The duration is 36000, and sleep becomes
					// "20:00:00-36000". Equal start and stop times give a 24-hour duration.
					int startTimeSec = startTimeHour * 3600 + startTimeMinute * 60;
					int stopTimeHour = stopTimePicker.getCurrentHour();
					int stopTimeMinute = stopTimePicker.getCurrentMinute();
					int stopTimeSec = stopTimeHour * 3600 + stopTimeMinute * 60;
					if (stopTimeSec <= startTimeSec) {
						stopTimeSec += 24 * 3600;
					}
					int duration = stopTimeSec - startTimeSec;
					String startTimeString = String.format("%02d:%02d:00", startTimeHour, startTimeMinute);
					String fullSleepString = startTimeString + "-" + duration;
					editDeviceParameter.setSleep(fullSleepString);
					clonedDialog.cancel();
					setListAdapter();
					optionListView.setSelectedGroup(7);
					break;
				}
			}
		};

		mDialogCancelButton.setOnClickListener(dialogClickListener);
		mDialogForwardButton.setOnClickListener(dialogClickListener);
	}

	/**
	 * Reacts only to children of the more-settings group. The reset child sends its command at
	 * once, without asking first.
	 */
	ExpandableListView.OnChildClickListener mOnChildClickListener = new ExpandableListView.OnChildClickListener() {

		@Override
		public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition,
				long id) {
			if (groupPosition == DeviceSettingAdapter.POS_MORE_SETTING) {
				switch (childPosition) {
				case DeviceSettingAdapter.CHILD_POS_RESET:
					returnToOriginalSetting();
					break;
				case DeviceSettingAdapter.CHILD_POS_SLEEP:
					if (7 == deviceTypeId) {
						showTimePickerDialog();
					} else {
						CommonUtils.showADDialog(cxt);
					}
					break;
				case DeviceSettingAdapter.CHILD_POS_TIMEZONE:
					if (7 == deviceTypeId) {
						Intent timezonePickerIntent = new Intent(cxt, TimezonePickerActivity.class);
						// Request code 4 returns a TimeZone extra to onActivityResult.
						startActivityForResult(timezonePickerIntent, 4);
					} else {
						CommonUtils.showADDialog(cxt);
					}
					break;
				}
			}
			return false;
		}
	};

	/**
	 * previousItem starts at -1. When a different group expands, the one expanded before it is
	 * collapsed.
	 */
	ExpandableListView.OnGroupExpandListener mGroupExpandListener = new ExpandableListView.OnGroupExpandListener() {
		int previousItem = -1;

		@Override
		public void onGroupExpand(int groupPosition) {
			if (groupPosition != previousItem) {
				optionListView.collapseGroup(previousItem);
			}
			previousItem = groupPosition;
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Codes 1 (camera temp file) and 2 (picked image) both go on to the crop step through
		// startPhotoZoom. Its result comes back as code 3, carrying the cropped bitmap in "data".
		switch (requestCode) {
		case 1:
			File picture = new File(CommonUtils.TEMP_PORTRAIT_PATH);
			CommonUtils.startPhotoZoom(this, Uri.fromFile(picture));
			break;
		case 2:
			if (data != null) {
				CommonUtils.startPhotoZoom(this, data.getData());
			}
			break;
		case 3:
			if (data != null) {
				Bundle extras = data.getExtras();
				if (extras != null) {
					Bitmap photo = extras.getParcelable("data");
					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					if (photo != null) {
						mUserPortraitImage.setImageBitmap(photo);
						photo.compress(Bitmap.CompressFormat.JPEG, 75, stream);

						String userId = mUser.getUserId();
						// The portrait is uploaded with mUser's id, so mUser must already be
						// loaded.
						uploadPortrait(this, userId, photo);

					}
				}
			}
			break;
		case 4:
			if (data != null) {
				TimeZone zone = (TimeZone) data.getExtras().get("timezone");
				if (zone != null) {
					// The raw offset is converted from milliseconds to hours as a double. For
					// example, UTC+8 gives 28800000 / 3600000.0, stored as "8.0", and UTC+5:30
					// gives "5.5".
					String settingTimeZone = String.valueOf(zone.getRawOffset() / 3600000.0);
					editDeviceParameter.setTimezone(settingTimeZone);
					setListAdapter();
					optionListView.setSelectedGroup(8);
				}
			}
			break;
		case 5:
			if (data != null) {
				Bundle b = data.getExtras();
				boolean isSMSSOS = b.getBoolean("issmssos");
				// A null list leaves both stored lists unchanged.
				ArrayList<String> whiteList = (ArrayList<String>) b.get("whitelist");
				if (whiteList != null) {
					if (isSMSSOS) {
						editDeviceParameter.setSmssoslist(whiteList);
					} else {
						editDeviceParameter.setWlist(whiteList);
					}
					notifyList();
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 上传用户头像
	 */
	public void uploadPortrait(Context cxt, String friendUserId, Bitmap photo) {
		String queryString = "?api=" + FSService.ServiceName.UploadPortrait.toString() + "&uid="
				+ App.getCurrentUserId() + "&ssid=" + App.getSessionId() + "&fid=" + friendUserId + "&type=2";
		Logger.d("queryString " + queryString);
		byte[] inputBuffer = BitmpCompress.BitmapToBytes(photo);
		FSService.uploadPortrait(cxt, queryString, inputBuffer, new HttpResultCallback(cxt) {
			@Override
			public void notifyResult(int msgCode, String[] resultStringArray) {
				super.notifyResult(msgCode, resultStringArray);

				if (msgCode == 0) {
					int status = FSService.getReturnValue(resultStringArray);
					switch (status) {
					case 1:
						// 上传成功
						CommonUtils.showToast(cxt, R.string.text_modify_success);
						String imageID = resultStringArray[1];
						imageID = imageID.substring(2, imageID.lastIndexOf("\""));
						mUser.setPortraitId(imageID);
						updateLocalUser(mUser);
						refreshUserData(mUser);
						break;
					default:
						// For any other status, the status is added to a fixed base id to choose
						// the toast's string resource.
						CommonUtils.showToast(cxt, 2131230960 + status);
						break;
					}
				}
			}
		});
	}

	/**
	 * Saves the user to the local table, then broadcasts "extra_action_refreshusers" so that other
	 * listeners can reload it.
	 */
	private void updateLocalUser(FSUser user) {
		FSUserTable.addOrModifyUser(user);
		Intent intent = new Intent("extra_action_refreshusers");
		sendBroadcast(intent);
	};

	@Override
	public void onBackPressed() {
		if (isChanged()) {
			showSaveAlertDialog();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Returns true when there is no original to compare with, or when the working copy differs
	 * from it.
	 */
	public boolean isChanged() {
		boolean isNotChanged = false;
		if (originalDeviceParameter != null) {
			isNotChanged = originalDeviceParameter.equals(editDeviceParameter);
		}
		return !isNotChanged;
	}

	/**
	 * Cancel throws the edits away and finishes the screen. Forward closes the dialog and calls
	 * sendSetting, which does not finish the screen when parameters changed. Only device
	 * parameters are saved here, not the nickname.
	 */
	private void showSaveAlertDialog() {

		Dialog saveDialog = new Dialog(cxt);
		saveDialog.show();
		saveDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		saveDialog.setContentView(R.layout.dialog_save_alert);

		final Dialog clonedDialog = saveDialog;
		Button mDialogCancelButton = (Button) saveDialog.findViewById(R.id.dialog_ad_cancel_bt);
		Button mDialogForwardButton = (Button) saveDialog.findViewById(R.id.dialog_ad_forward_bt);
		View.OnClickListener dialogClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.dialog_ad_cancel_bt:
					if (clonedDialog != null) {
						clonedDialog.cancel();
					}
					finish();
					break;
				case R.id.dialog_ad_forward_bt:
					if (clonedDialog != null) {
						clonedDialog.cancel();
					}
					sendSetting();
					break;
				}
			}
		};

		mDialogCancelButton.setOnClickListener(dialogClickListener);
		mDialogForwardButton.setOnClickListener(dialogClickListener);
	}

	/**
	 * 从上层传递过来的参数
	 */
	private void getExtraParam() {
		mGroupFriend = (FSGroupFriend) getIntent().getSerializableExtra("GroupFriend");
	}

	/**
	 * The three requests run at the same time, and their responses may arrive in any order.
	 */
	private void initData() {
		if (mGroupFriend != null) {
			String fid = mGroupFriend.getFriendUserId();
			String portraitId = mGroupFriend.getPortraitId();

			initUser(fid);
			initDeviceInfo(fid);
			getGeoFences(fid);

			displayName = CommonUtils.getFunctionDeviceDisplayName(mGroupFriend);
			mUserNameText.setText(displayName);

			if (!TextUtils.isEmpty(portraitId)) {
				ImageManager.loadBitmap(portraitId, mUserPortraitImage);
			}
			FSLocation mFsLocation = mGroupFriend.getCurLocation();
			if (mFsLocation != null) {
				onlineStatus.setVisibility(View.VISIBLE);
				if (mFsLocation.isIsOnline()) {
					onlineStatus.setBackgroundResource(R.drawable.device_status_online);
				} else {
					onlineStatus.setBackgroundResource(R.drawable.device_status_offline);
				}
				Date lastOnlineTime = mFsLocation.getOnlineTime();
				String lastOnlineTimeString = DateUtil.dateTimeNoSecToString(lastOnlineTime);
				offlineTipsTV.setText(String.format(getString(R.string.offline_tips), lastOnlineTimeString));
				offlineTipsTV.setSelected(true);// make the
												// TextView
												// begin
												// the
												// marquee
												// to
												// scroll
			}
		}
	}

	private void refreshUserData(FSUser user) {
		// platformType and deviceTypeId come from the fresh clone. The adapter is then rebuilt
		// because it receives them only when it is constructed.
		mUserBackup = user.clone();

		platformType = mUserBackup.getPlatformTypeId();
		deviceTypeId = mUserBackup.getDeviceTypeId();
		setListAdapter();

	}

	/**
	 * 获取到用户基本信息
	 */
	public void initUser(String friendId) {
		mUser = FSUserTable.getUserByUserId(friendId);

		if (mUser == null) {
			// 用户不存在
			getUser(friendId, true);
		} else {
			// 用户存在
			refreshUserData(mUser);
			getUser(friendId, false);
		}
	}

	/**
	 * The base callback's msgCode handling runs only for the first, visible load. A background
	 * refresh that fails stays silent.
	 */
	private void getUser(String friendId, final boolean showLoading) {
		FSService.getUser(cxt, friendId, new HttpResultCallback(this) {
			@Override
			public void notifyResult(int msgCode, String[] resultStringArray) {
				if (showLoading) {
					super.handleMsgCode(msgCode);
				}

				if (msgCode == 0) {
					FSUser user = new FSUser();
					// A result of 1 means the parse succeeded. Any other value is shown after the
					// unknown-error text.
					int convertResult = JsonParser.convertObject(user, resultStringArray);
					switch (convertResult) {
					case 1:
						FSUserTable.addOrModifyUser(user);
						mUser = user;
						refreshUserData(mUser);
						break;
					default:
						CommonUtils.showToast(cxt, getString(R.string.unkown_error) + convertResult);
						break;
					}
				}
			}
		});
	}

	/**
	 * Asks only for the listed keys. On success, the parsed object becomes the original and a
	 * clone becomes the working copy, so edits never touch the original.
	 */
	public void initDeviceInfo(String friendId) {
		FSService.getUserSetting(cxt, friendId,
				"'rate','wlist','monitor','wg','gps','smsbat','smssos','smssoslist','sleep','timezone'",
				new HttpResultCallback(this) {

					@Override
					public void notifyResult(int msgCode, String[] resultStringArray) {
						super.notifyResult(msgCode, resultStringArray);
						if (msgCode == 0) {
							// 解析数据，更新控件的显示
							FSDeviceParameter deviceParameter = new FSDeviceParameter();
							int convertResult = JsonParser.convertObject(deviceParameter, resultStringArray);
							switch (convertResult) {
							case 1:
								originalDeviceParameter = deviceParameter;
								editDeviceParameter = deviceParameter.clone();

								setListAdapter();

								break;
							default:
								CommonUtils.showToast(cxt, getString(R.string.unkown_error) + convertResult);
								break;
							}
						}
					}
				});
	}

	/**
	 * On failure, or on a status other than 1, geoFencesList keeps its previous contents.
	 */
	private void getGeoFences(String friendId) {
		FSService.getFences(this, friendId, new HttpResultCallback(this) {
			@Override
			public void notifyResult(int msgCode, String[] resultStringArray) {
				if (msgCode == 0) {
					int status = FSService.getReturnValue(resultStringArray);
					switch (status) {
					case 1:
						geoFencesList = CommonUtils.getGeoFencesFromResult(resultStringArray[1]);
						break;
					default:
						break;
					}
				}
			}
		});
	}

	/**
	 * If the field still holds the composed display text, it is cut back to the friendly name. For
	 * example, "Tom(t1)" becomes "Tom". Text the user already changed is left alone.
	 */
	private void editNickName() {
		String currentContent = mUserNameText.getText().toString();
		if (currentContent.equals(mGroupFriend.getFriendlyName() + "(" + mGroupFriend.getNickName() + ")")) {
			mUserNameText.setText(mGroupFriend.getFriendlyName());
		}
		mUserNameText.setEnabled(true);
		mUserNameText.setBackgroundResource(R.drawable.textfield_search_selected_holo_light);

	}

	/*
	 * Go into the edit mode.
	 */
	private void intoEditMode() {
		if (mUser != null) {

			titleRightText.setText(R.string.text_save);

			Animation shake = AnimationUtils.loadAnimation(this, R.anim.anim_wobble);
			mUserPortraitImage.startAnimation(shake);// 开始动画
		}
	}

	/**
	 * The name is trimmed, and must be non-empty and at most 20 characters. No request is made
	 * when it still equals the current friendly name.
	 */
	private void saveInfo() {
		String nickName = mUserNameText.getText().toString().trim();
		if (TextUtils.isEmpty(nickName)) {
			CommonUtils.showToast(cxt, R.string.text_edituserinfo_msg_nickname_cannot_be_empty);
		} else if (nickName.length() > 20) {
			CommonUtils.showToast(cxt, R.string.text_edituserinfo_msg_nickname_too_long);
		} else if (!nickName.equals(mGroupFriend.getFriendlyName())) {
			changeNickName(nickName);
		}
	}

	/**
	 * The rename is sent with the group-friend id, not the user id, together with mUserBackup's
	 * right mask. On success the friendly name is updated locally and editing is locked. On
	 * failure mUser is restored from the backup.
	 */
	private void changeNickName(final String nickName) {
		if (mGroupFriend != null) {
			String fid = mGroupFriend.getGroupFriendId();
			if (mUserBackup != null) {
				String oldString = mGroupFriend.getFriendlyName();
				if (oldString.equals(nickName))
					return;
			}
			FSService.modifyGroupFriend(this, fid, nickName, mUserBackup.getRightMask(), mGroupFriend.getGroupId(),
					new HttpResultCallback(this) {

						@Override
						public void notifyResult(int msgCode, String[] resultStringArray) {
							super.notifyResult(msgCode, resultStringArray);
							if (msgCode == 0) {
								// 解析数据，更新控件的显示
								int returnResult = FSService.getReturnValue(resultStringArray);
								switch (returnResult) {
								case 1:
									// 更新成功,更新本地用户资料
									CommonUtils.showToast(cxt, R.string.text_modify_success);
									mGroupFriend.setFriendlyName(nickName);
									mUserNameText.setEnabled(false);
									mUserNameText.setBackgroundResource(0);
									refreshUserData(mUser);
									updateLocalUser(mUser);
									break;
								default:
									mUser = mUserBackup;
									refreshUserData(mUser);
									CommonUtils.showToast(cxt, getString(R.string.text_modify_failed) + returnResult);
									break;
								}
							}
						}
					});
		}
	}

	/**
	 * With unchanged parameters, the screen finishes only when the name also matches the friendly
	 * name. After a rename request from saveInfo, the friendly name is updated only when the
	 * server confirms, so the screen stays open. Changed parameters are diffed by DeviceHelper and
	 * sent.
	 */
	private void sendSetting() {
		boolean isNotChanged = false;
		if (originalDeviceParameter != null) {
			isNotChanged = originalDeviceParameter.equals(editDeviceParameter);
		}

		if (isNotChanged) {
			if (mUserNameText.getText().toString().trim().equals(mGroupFriend.getFriendlyName())) {
				finish();
			}
		} else {
			String content = DeviceHelper.setDeviceCommand(originalDeviceParameter, editDeviceParameter);
			sendCommand(content);
		}
	}

	/**
	 * Sends a literal reset command straight away. Nothing in editDeviceParameter is changed here.
	 */
	private void returnToOriginalSetting() {
		sendCommand("set;{\"ori\":1}");
	}

	/**
	 * Builds a start command with trace set to "1". A JSON failure is only logged, and sendCommand
	 * is still called with setCmd.
	 */
	private void startRealtimeTrack() {
		JSONObject jsonStartObject = new JSONObject();
		String setCmd = null;
		try {
			jsonStartObject.put("trace", "1");
			setCmd = DeviceHelper.deviceStartCommand(jsonStartObject);
			Logger.d(setCmd);
		} catch (JSONException e) {
			Logger.ex(e);
		}
		sendCommand(setCmd);
	}

	/**
	 * Asks the server to add the device by the user's name. Status 1 then opens the SMS dialog
	 * through sendHiMsg. Any other status rebuilds the list and shows the status.
	 */
	private void activateDevice() {
		String friendName = "";
		if (mUser != null) {
			friendName = mUser.getUserName();
		}
		if (mGroupFriend != null) {
			mGroupFriend.getFriendUserId();
			FSService.requestFuncFriend(this, friendName, new HttpResultCallback(this) {

				@Override
				public void notifyResult(int msgCode, String[] resultStringArray) {
					super.notifyResult(msgCode, resultStringArray);
					if (msgCode == 0) {
						// 解析数据，更新控件的显示
						int returnResult = FSService.getReturnValue(resultStringArray);
						switch (returnResult) {
						case 1:
							sendHiMsg();
							break;
						default:
							refreshUserData(mUser);
							CommonUtils.showToast(cxt, getString(R.string.text_modify_failed) + returnResult);
							break;
						}
					}
				}
			});
		}
	}

	/**
	 * This only opens the SMS dialog. The monitor flag in editDeviceParameter changes in sendSMS,
	 * once the user taps send.
	 */
	private void sendMonitorSwitchMsg(boolean open) {
		if (mUser != null) {
			String mobile = mUser.getMobile();
			if (!TextUtils.isEmpty(mobile)) {
				String cmdString = "";
				if (open) {
					cmdString = "***eachpalmonitor1***";
				} else {
					cmdString = "***eachpalmonitor0***";
				}
				showSendSMSDialog(null, cmdString);
			} else {
				CommonUtils.showToast(cxt, R.string.text_functiondevice_messge_phone_error);
			}
		}

	}

	/**
	 * Same pattern as the monitor switch, but for the GPS commands that sendSMS mirrors into the
	 * gps field.
	 */
	private void sendGPSSwitchMsg(boolean open) {
		if (mUser != null) {
			String mobile = mUser.getMobile();
			if (!TextUtils.isEmpty(mobile)) {
				String cmdString = "";
				if (open) {
					cmdString = "***eachpalgps1***";
				} else {
					cmdString = "***eachpalgps0***";
				}
				showSendSMSDialog(null, cmdString);
			} else {
				CommonUtils.showToast(cxt, R.string.text_functiondevice_messge_phone_error);
			}
		}
	}

	private void sendResetMsg() {
		if (mUser != null) {
			String mobile = mUser.getMobile();
			if (!TextUtils.isEmpty(mobile)) {
				String cmdString = "***eachpalreset***";
				showSendSMSDialog(null, cmdString);
			} else {
				CommonUtils.showToast(cxt, R.string.text_functiondevice_messge_phone_error);
			}
		}
	}

	/**
	 * The SMS text is "hi+", then the mobile number, a comma and the invite text.
	 */
	private void sendHiMsg() {
		if (mUser != null) {
			String mobile = mUser.getMobile();
			if (!TextUtils.isEmpty(mobile)) {
				String messageContent = "hi+" + mobile + "," + getString(R.string.text_invite_sms_en);
				showSendSMSDialog(getString(R.string.text_functiondevice_activatedevice_tips), messageContent);
			} else {
				CommonUtils.showToast(cxt, R.string.text_functiondevice_messge_phone_error);
			}
		}
	}

	/**
	 * Sends a get command for these six keys through sendCommand. The device's reply is not read
	 * here.
	 */
	private void getFunctionDeviceInfo() {
		List<String> paramList = new ArrayList<String>();
		paramList.add("rate");
		paramList.add("bat");
		paramList.add("wlist");
		paramList.add("smssoslist");
		paramList.add("gps");
		paramList.add("monitor");

		String getCmd = DeviceHelper.deviceGetCommand(paramList);
		sendCommand(getCmd);
	}

	/**
	 * Builds the same ori=1 reset through deviceSetCommand instead of a literal string. Any
	 * exception is only logged.
	 */
	@SuppressWarnings("unused")
	private void setOriginalSetting() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("ori", 1);
			String setCmd = DeviceHelper.deviceSetCommand(jsonObject);
			sendCommand(setCmd);
		} catch (Exception e) {
			Logger.ex(e);
		}
	}

	/**
	 * Does nothing when mGroupFriend is null. On status 1, the clone taken makes later isChanged
	 * checks compare against what was just sent.
	 */
	private void sendCommand(String content) {
		if (mGroupFriend != null) {
			String fid = mGroupFriend.getFriendUserId();

			FSService.SendCommand(this, fid, content, new HttpResultCallback(this) {

				@Override
				public void notifyResult(int msgCode, String[] resultStringArray) {
					super.notifyResult(msgCode, resultStringArray);
					if (msgCode == 0) {
						// 解析数据，更新控件的显示
						int returnResult = FSService.getReturnValue(resultStringArray);
						switch (returnResult) {
						case 1:
							// The sent settings become the original; later edits go on in the
							// edited copy.
							originalDeviceParameter = editDeviceParameter.clone();
							// platform types other than 8 also need the command sent by sms
							if (platformType != FSConst.PlatformType_AndroidDevice) {
								showSendSMSDialog("", "***eachpalcommand***");
							}
							break;
						// On failure the adapter is rebuilt, but the working copy is kept, so the
						// user can try again.
						default:
							refreshUserData(mUser);
							CommonUtils.showToast(cxt, getString(R.string.text_modify_failed) + returnResult);
							break;
						}
					}
				}
			});
		}
	}

	/**
	 * Each call builds a new dialog and repoints the shared SMS fields at it. Empty tips fall back
	 * to the default send text.
	 */
	private void showSendSMSDialog(String tips, final String msgContent) {
		sendSMSDialog = new Dialog(this);
		sendSMSDialog.show();
		sendSMSDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		sendSMSDialog.setContentView(R.layout.dialog_sendsms);

		sendingSMSPB = (ProgressBar) sendSMSDialog.findViewById(R.id.sms_sending_pb);
		sendSMSStatusTV = (TextView) sendSMSDialog.findViewById(R.id.sms_dialog_content);
		if (!TextUtils.isEmpty(tips)) {
			sendSMSStatusTV.setText(tips);
		} else {
			sendSMSStatusTV.setText(R.string.text_sms_dialog_send_msg_tips);
		}

		mDialogCancelButton = (Button) sendSMSDialog.findViewById(R.id.dialog_sms_cancel_bt);
		mDialogSaveButton = (Button) sendSMSDialog.findViewById(R.id.dialog_sms_save_bt);
		mDialogCancelButton.setText(R.string.text_cancel);
		mDialogSaveButton.setText(R.string.text_ok);
		View.OnClickListener dialogClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.dialog_sms_cancel_bt:
					if (sendSMSDialog != null) {
						sendSMSDialog.cancel();
					}
					break;
				case R.id.dialog_sms_save_bt:
					// Once dismissHandler has set the receiving text, the save button only closes
					// the dialog. Before that, it sends msgContent, and an empty msgContent does
					// nothing.
					if (sendSMSStatusTV.getText().toString()
							.equalsIgnoreCase(getString(R.string.text_functiondevice_receiving))) {
						sendSMSDialog.cancel();
					} else if (!TextUtils.isEmpty(msgContent)) {
						sendSMS(msgContent);
					}
					break;
				}
			}
		};

		mDialogCancelButton.setOnClickListener(dialogClickListener);
		mDialogSaveButton.setOnClickListener(dialogClickListener);
	}

	/**
	 * Shows progress and disables save while sending. The matching toggle command is compared
	 * ignoring case and mirrored into editDeviceParameter right after the send call, without
	 * waiting for delivery.
	 */
	private void sendSMS(String msgContent) {
		String mobile = "";
		if (mUser != null) {
			mobile = mUser.getMobile();
		}
		if (!TextUtils.isEmpty(mobile)) {
			if (sendingSMSPB != null) {
				sendingSMSPB.setVisibility(View.VISIBLE);
				mDialogSaveButton.setClickable(false);
			}
			if (sendSMSStatusTV != null) {
				sendSMSStatusTV.setText(R.string.text_functiondevice_sending);
			}

			DeviceHelper.sendMessageToDevice(this, msgContent, mobile);
			if ("***eachpalgps1***".equalsIgnoreCase(msgContent)) {
				editDeviceParameter.setGps(1);
			} else if ("***eachpalgps0***".equalsIgnoreCase(msgContent)) {
				editDeviceParameter.setGps(0);
			} else if ("***eachpalmonitor1***".equalsIgnoreCase(msgContent)) {
				editDeviceParameter.setMonitor(1);
			} else if ("***eachpalmonitor0***".equalsIgnoreCase(msgContent)) {
				editDeviceParameter.setMonitor(0);
			}
			notifyList();
		} else {
			CommonUtils.showToast(this, R.string.text_functiondevice_messge_phone_error);
		}
	}

	/**
	 * Static, so the flag is shared by every instance of this activity, not held per screen.
	 */
	private static boolean isReceiverRegisted = false;
	/**
	 * For a SENT result: if it is OK, a 10-second timeout is scheduled; if not, the failure is
	 * shown and progress is hidden. For a DELIVERED result, progress is hidden and the timeout
	 * cancelled, and the dialog is closed after a success text or a failure toast.
	 */
	private BroadcastReceiver devicemessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Logger.d("Received broadcase: " + action);

			if (action.equals("SENT_SMS_ACTION")) {
				switch (getResultCode()) {
				case Activity.RESULT_OK:
					if (sendSMSStatusTV != null) {
						sendSMSStatusTV.setText(R.string.text_functiondevice_sending);
					}
					dismissHandler.sendEmptyMessageDelayed(0, 10000);
					break;
				default:
					if (sendSMSStatusTV != null) {
						sendSMSStatusTV.setText(R.string.text_functiondevice_sendingfailed);
					}
					if (sendingSMSPB != null) {
						sendingSMSPB.setVisibility(View.GONE);
					}
					break;
				}

			} else if (action.equals("DELIVERED_SMS_ACTION")) {
				if (sendingSMSPB != null) {
					sendingSMSPB.setVisibility(View.GONE);
				}
				switch (getResultCode()) {
				case Activity.RESULT_OK:
					dismissHandler.removeMessages(0);
					if (sendSMSStatusTV != null) {
						sendSMSStatusTV.setText(R.string.text_functiondevice_sendingsuccess);
					}
					if (sendSMSDialog != null) {
						sendSMSDialog.cancel();
					}
					break;
				default:
					dismissHandler.removeMessages(0);
					CommonUtils.showToast(DeviceControlActivity.this, R.string.text_functiondevice_receivingfailed);
					if (sendSMSDialog != null) {
						sendSMSDialog.cancel();
					}
					break;
				}
			}
		}
	};

	/**
	 * Runs when no delivery report came within 10 seconds of sending. It hides progress, shows the
	 * receiving text and makes save clickable again, and from then on save closes the dialog.
	 */
	Handler dismissHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (sendingSMSPB != null) {
				sendingSMSPB.setVisibility(View.GONE);
			}
			if (sendSMSStatusTV != null) {
				sendSMSStatusTV.setText(R.string.text_functiondevice_receiving);
			}
			if (sendingSMSPB != null) {
				mDialogSaveButton.setClickable(true);
			}
		}
	};

	/**
	 * One handler serves the title bar, the header views and the floating menu buttons, switching
	 * on the view id.
	 */
	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.ray_delete_img:
				CommonUtils.deleteSelectedFriend(DeviceControlActivity.this, mGroupFriend, true);
				break;
			case R.id.ray_geofence_img:
				CommonUtils.enterDeviceFriendsActivity(DeviceControlActivity.this, mGroupFriend);
				break;
			case R.id.ray_realtimetrackimg:
				if (7 == deviceTypeId) {
					startRealtimeTrack();
				} else {
					CommonUtils.showADDialog(cxt);
				}
				break;
			case R.id.ray_histtrack_img:
				CommonUtils.enterTrackActivity(DeviceControlActivity.this, mGroupFriend, true);
				break;
			case R.id.ray_refresh_img:
				// 刷新
				CommonUtils.requestUpdateLocation(cxt, mGroupFriend.getFriendUserId(), true);
				break;
			case R.id.control_hint:
				if (isMenuOpen) {
					closeMenu();
				} else {
					openMenu();
				}

				break;
			case R.id.titlebar_cancel:
				onBackPressed();
				break;
			case R.id.titlebar_right_widget:
				// saveInfo goes first so that any rename request is already in flight when
				// sendSetting checks the name.
				saveInfo();
				sendSetting();
				break;
			case R.id.img_userinfo_portrait:
				mUserPortraitImage.clearAnimation();// 停止动画
				CommonUtils.pickPhoto(DeviceControlActivity.this);
				break;
			case R.id.tv_userinfo_username:
				editNickName();
				break;
			case R.id.img_accurate_addr:
				CommonUtils.AddAccurateAddrPre(cxt, mGroupFriend.getFriendUserId(), true);
				break;
			}
		}
	};

	@Override
	protected void onResume() {
		// One receiver is registered under two filters. The static flag stops it from being
		// registered twice.
		if (!isReceiverRegisted) {
			registerReceiver(devicemessageReceiver, new IntentFilter("SENT_SMS_ACTION"));
			registerReceiver(devicemessageReceiver, new IntentFilter("DELIVERED_SMS_ACTION"));
			isReceiverRegisted = true;
		}

		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		// Unregistered on pause, so SMS results that arrive while the screen is in the background
		// are not handled.
		if (devicemessageReceiver != null && isReceiverRegisted) {
			unregisterReceiver(devicemessageReceiver);
			isReceiverRegisted = false;
		}
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * Unregistering is tried again here, and any exception is swallowed, so tearing the screen
	 * down cannot crash.
	 */
	@Override
	protected void onDestroy() {
		// 取消广播注册
		if (devicemessageReceiver != null && isReceiverRegisted) {
			try {
				unregisterReceiver(devicemessageReceiver);
			} catch (Exception e) {
			}
			isReceiverRegisted = false;
		}
		super.onDestroy();
	}

	private void openMenu() {
		user_rl_composer_btns_wrapper.setVisibility(View.VISIBLE);
		// The label height is passed to StretchAnimations before the in-animation starts. The
		// labels appear only when it ends.
		StretchAnimations.excHight = raydelete_tv.getHeight();
		StretchAnimations.startAnimationsIn(user_rl_composer_btns_wrapper, 250, new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				rayrefresh_tv.setVisibility(View.VISIBLE);
				rayhisttrack_tv.setVisibility(View.VISIBLE);
				rayrealtimetrack_tv.setVisibility(View.VISIBLE);
				raygeofence_tv.setVisibility(View.VISIBLE);
				raydelete_tv.setVisibility(View.VISIBLE);

			}
		});
		isMenuOpen = true;
	}

	/**
	 * The labels hide as the animation starts. The wrapper is hidden, and isMenuOpen cleared, only
	 * when it ends, so a tap during closing calls closeMenu again.
	 */
	private void closeMenu() {
		StretchAnimations.startAnimationsOut(user_rl_composer_btns_wrapper, 250, new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				rayrefresh_tv.setVisibility(View.INVISIBLE);
				rayhisttrack_tv.setVisibility(View.INVISIBLE);
				rayrealtimetrack_tv.setVisibility(View.INVISIBLE);
				raygeofence_tv.setVisibility(View.INVISIBLE);
				raydelete_tv.setVisibility(View.INVISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				user_rl_composer_btns_wrapper.setVisibility(View.INVISIBLE);
				isMenuOpen = false;
			}
		});
	}

}
