/*
 * Builds and binds the rows of a device settings screen as an expandable list. generateOptions
 * turns the shared FSDeviceParameter into an ordered list of DeviceSettingOption rows, and each
 * row's index must match the POS_ constants. On non-Android platforms the reset, sleep and
 * timezone rows sit at indices 11 to 13 and appear as the three children of group 6 rather than as
 * groups. Switch changes either write straight into the parameter object or, for GPS and monitor,
 * post a message to the caller's Handler. The option list is rebuilt only in the constructor and
 * in notifyDataChanged, so that method must be called after the parameter changes.
 */
package com.evralix.familysafe.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evralix.familysafe.R;
import com.evralix.familysafe.config.FSConst;
import com.evralix.familysafe.log.Logger;
import com.evralix.familysafe.model.DeviceSettingOption;
import com.evralix.familysafe.model.FSDeviceParameter;
import com.evralix.familysafe.utils.CommonUtils;
import com.evralix.familysafe.view.Switch;

import java.util.ArrayList;
import java.util.List;

public class DeviceSettingAdapter extends BaseExpandableListAdapter {

	/**
	 * Group positions and also indices into settingOptions on non-Android platforms; on Android
	 * the list stops after the realtime-track row, which then sits at index 6.
	 */
	public static final int POS_GPS_SWITCH = 0;
	public static final int POS_FENCE = 1;
	public static final int POS_WHITELIST = 2;
	public static final int POS_SOS_SMS = 3;
	public static final int POS_MONITOR = 4;
	public static final int POS_RATE = 5;
	public static final int POS_MORE_SETTING = 6;
	public static final int POS_REALTIME_TRACK = 7;
	public static final int POS_RESTART = 8;
	public static final int POS_ACTIVATE = 9;
	public static final int POS_GET_STATUS = 10;

	/**
	 * Values for Message.what posted to the handler; Message.obj carries the new switch state as a
	 * Boolean.
	 */
	public static final int MSG_MONITOR_STATUS = 1;
	public static final int MSG_GPS_STATUS = 2;

	/**
	 * Child positions under group 6, added to 11 to index the reset, sleep and timezone options in
	 * settingOptions.
	 */
	public static final int CHILD_POS_RESET = 0;
	public static final int CHILD_POS_SLEEP = 1;
	public static final int CHILD_POS_TIMEZONE = 2;

	/**
	 * Compared against FSConst.PlatformType_AndroidDevice to decide which rows exist and how many
	 * groups there are.
	 */
	private int platformType = -1;
	private int deviceTypeId = -1;

	/**
	 * Equal to POS_MORE_SETTING, so group 6 is the realtime-track row with no children on Android
	 * and the more-settings row with three children elsewhere.
	 */
	public static final int WATCH_POS_REALTIME_TRACK = 6;

	private Context cxt;
	private LayoutInflater mInflater;
	private FSDeviceParameter parameter;
	private Handler handler;

	/**
	 * Replaced wholesale by generateOptions; only the rate option's right text is edited in place,
	 * by the seek bar listener.
	 */
	private List<DeviceSettingOption> settingOptions = new ArrayList<DeviceSettingOption>();

	public DeviceSettingAdapter(Context cxt,int platformType,int deviceTypeId, FSDeviceParameter parameter,
			Handler handler) {
		mInflater = (LayoutInflater) cxt
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.cxt = cxt;
		this.platformType = platformType;
		this.deviceTypeId = deviceTypeId;
		this.parameter = parameter;
		settingOptions = generateOptions();
		this.handler = handler;
	}

	/**
	 * Rebuilds the rows from the current parameter values before telling the list to redraw, so
	 * edits made to the parameter elsewhere show up.
	 */
	public void notifyDataChanged() {
		settingOptions = generateOptions();
		super.notifyDataSetChanged();
	}

	/**
	 * Builds rows in the order they are added; that order alone gives each option its position, so
	 * any insert shifts every POS_ constant after it. A switch status of -1 means the row shows no
	 * switch.
	 */
	private List<DeviceSettingOption> generateOptions() {
		List<DeviceSettingOption> settingOptions = new ArrayList<DeviceSettingOption>();

		DeviceSettingOption GPSOption = new DeviceSettingOption(
				R.drawable.ic_device_gps, cxt.getString(R.string.text_functiondevice_devicepanel_locate_mode),
				cxt.getString(R.string.text_functiondevice_gps_tips), "", parameter.getGps());
		DeviceSettingOption geoFenceOption = new DeviceSettingOption(
				R.drawable.ic_device_fence, cxt.getString(R.string.text_fence_title),
				cxt.getString(R.string.text_fence_tips), "",
				-1);
		// The right text is the rate in minutes; getGroupView appends the minute unit for this row
		// only.
		DeviceSettingOption updateRateOption = new DeviceSettingOption(
				R.drawable.ic_device_udpdarate, cxt.getString(R.string.update_rate),
				cxt.getString(R.string.text_functiondevice_updaterate_tips),
				String.valueOf(parameter.getRateMinute()),
				-1);
		DeviceSettingOption whitelistOption = new DeviceSettingOption(
				R.drawable.ic_device_whitelist, cxt.getString(R.string.text_functiondevice_devicepanel_whitelist),
				cxt.getString(R.string.text_functiondevice_whitelist_tips),
				String.valueOf(parameter.getWlists().size()),
				-1);
		DeviceSettingOption SOSSMSOption = new DeviceSettingOption(
				R.drawable.ic_device_smssos, cxt.getString(R.string.text_functiondevice_devicepanel_smssos),
				cxt.getString(R.string.text_functiondevice_devicepanel_smssos_tips),
				String.valueOf(parameter.getSmssoslists().size()),
				parameter.getSmssos());
		DeviceSettingOption remoteMonitorOption = new DeviceSettingOption(
				R.drawable.ic_deivce_monitor, cxt.getString(R.string.text_functiondevice_remotelistener),
				cxt.getString(R.string.text_functiondevice_remotelistener_call_tips),
				"", parameter.getMonitor());
		DeviceSettingOption moreSettingOption = new DeviceSettingOption(
				R.drawable.ic_device_more, cxt.getString(R.string.text_functiondevice_devicepanel_moresetting),
				"", "", -1);
		DeviceSettingOption realtimeTrackOption = new DeviceSettingOption(
				R.drawable.real_time_track,
				cxt.getString(R.string.gym_realtime_track_setting),
				cxt.getString(R.string.gym_realtime_track_setting_tips),
				"", -1);

		DeviceSettingOption restartOption = new DeviceSettingOption(
				R.drawable.ic_device_restart, cxt.getString(R.string.text_functiondevice_devicepanel_restart), "",
				"", -1);
		DeviceSettingOption activateOption = new DeviceSettingOption(
				R.drawable.ic_device_activate, cxt.getString(R.string.text_functiondevice_devicepanel_activatedevice), "",
				"", -1);
		DeviceSettingOption requestStatusOption = new DeviceSettingOption(
				R.drawable.ic_device_info, cxt.getString(R.string.text_functiondevice_devicepanel_systeminfo),
				cxt.getString(R.string.text_functiondevice_systeminfo_tips),
				"", -1);

		settingOptions.add(GPSOption);
		settingOptions.add(geoFenceOption);
		settingOptions.add(whitelistOption);
		settingOptions.add(SOSSMSOption);
		settingOptions.add(remoteMonitorOption);
		settingOptions.add(updateRateOption);
		// More-settings, restart, activate and status rows exist only on non-Android platforms, so
		// on Android the realtime-track row moves up to index 6.
		if (platformType != FSConst.PlatformType_AndroidDevice){
			settingOptions.add(moreSettingOption);
		}

		settingOptions.add(realtimeTrackOption);

		if (platformType != FSConst.PlatformType_AndroidDevice){
			settingOptions.add(restartOption);
			settingOptions.add(activateOption);
			settingOptions.add(requestStatusOption);
		}

		// Created for every platform but added to the list only at the end, for non-Android
		// platforms, so that they land at indices 11 to 13.
		DeviceSettingOption resetOption = new DeviceSettingOption(
				R.drawable.ic_device_reset, cxt.getString(R.string.text_functiondevice_devicepanel_originalsetting), "",
				"", -1);
		String sleep = parameter.getSleep();
		int settingSleep = 0;
		String settingSleepPeriod = "";
		// A null or empty sleep value leaves the switch off and the period empty.
		if (!TextUtils.isEmpty(sleep)) {
			// "0" marks sleep as off; the sleep child switch writes this value when it is
			// unchecked.
			if ("0".equalsIgnoreCase(sleep.trim())) {
				settingSleep = 0;
				settingSleepPeriod = "";
			}else {
				settingSleep = 1;
				// builds "start - stop" from the start time and the duration in seconds after '-'
				try {
					// The hour is read before the first colon and the minute between the first and
					// last colon, so a value with a single colon yields an empty minute and fails
					// to parse.
					int index1 = sleep.indexOf(":");
					int index2 = sleep.lastIndexOf(":");
					int index3 = sleep.indexOf("-");

					int startTimeHourOriginal = Integer
							.valueOf(sleep.substring(0, index1));
					int startTimeMinuteOriginal = Integer.valueOf(sleep
							.substring(index1 + 1, index2));

					int duration = Integer.valueOf(sleep.substring(index3 + 1));

					// For example "22:30:00-28800" gives 22*3600 + 30*60 + 28800 = 109800 seconds,
					// so the stop hour is 30, wrapped to 6, and the stop minute is 30.
					int stopTimeSec = startTimeHourOriginal * 60 * 60
							+ startTimeMinuteOriginal * 60 + duration;

					int stopTimeHourOriginal = stopTimeSec / 3600;
					// Subtracts 24 once, so a stop time past midnight wraps to the next day.
					if (stopTimeHourOriginal >= 24) {
						stopTimeHourOriginal = stopTimeHourOriginal - 24;
					}
					int stopTimeMinuteOriginal = (stopTimeSec % 3600) / 60;

					// Keeps the original start text up to the last colon, giving "22:30 - 06:30"
					// for the example above.
					settingSleepPeriod = sleep.substring(0, sleep.lastIndexOf(":"))
							+ " - " + String.format("%02d:%02d", stopTimeHourOriginal, stopTimeMinuteOriginal);
				} catch (Exception e) {
					// On a parse failure the switch stays on while the period stays empty, so no
					// time range is shown.
					Logger.ex(e);
				}
			}
		}
		
		DeviceSettingOption sleepOption = new DeviceSettingOption(
				R.drawable.ic_device_sleep, cxt.getString(R.string.text_functiondevice_devicepanel_sleep),
				cxt.getString(R.string.text_functiondevice_devicepanel_sleep_tips), settingSleepPeriod, settingSleep);
		String timezone = String.valueOf(parameter.getTimezone());
		String settingTimeZone = cxt.getString(R.string.text_functiondevice_devicepanel_unset);
		// The unset text is used only if the string form of the timezone is empty.
		if (!TextUtils.isEmpty(timezone)) {
			settingTimeZone = timezone;
		}
		DeviceSettingOption timezoneOption = new DeviceSettingOption(
				R.drawable.ic_device_timezone, cxt.getString(R.string.gym_timezone_setting),
				cxt.getString(R.string.text_functiondevice_devicepanel_timezone_tips), settingTimeZone,
				-1);

		if (platformType != FSConst.PlatformType_AndroidDevice){
			settingOptions.add(resetOption);
			settingOptions.add(sleepOption);
			settingOptions.add(timezoneOption);
		}

		return settingOptions;
	}

	/**
	 * Handles the minus and plus buttons beside the rate seek bar; getChildView puts that bar in
	 * each button's tag.
	 */
	View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			SeekBar frequencyPB = (SeekBar) v.getTag();
			switch (v.getId()) {
			case R.id.update_seekbart_desc:
				if (null != frequencyPB) {
					int progress = frequencyPB.getProgress();
					if (progress > 0) {
						// Calling setProgress makes the bar call onProgressChanged with fromUser
						// false, which stores the new rate and refreshes the list.
						frequencyPB.setProgress(progress - 1);
					}
				}
				break;
			case R.id.update_seekbart_incs:
				if (null != frequencyPB) {
					int progress = frequencyPB.getProgress();
					// Stops stepping once the progress reaches 100.
					if (progress < 100) {
						frequencyPB.setProgress(progress + 1);
					}
				}
				break;

			default:
				break;
			}
		}
	};

	SeekBar.OnSeekBarChangeListener mBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// Runs when a drag ends, storing the final value and redrawing the list, which the
			// drag itself deferred.
			int currentProgress = seekBar.getProgress();
			DeviceSettingOption option = settingOptions
					.get(POS_RATE);
			option.setRightText(String.valueOf(currentProgress));
			// The rate is stored as minutes times 60; for example, 15 on the bar stores 900.
			parameter.setRate(currentProgress * 60);
			notifyDataSetInvalidated();
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			DeviceSettingOption option = settingOptions
					.get(POS_RATE);
			option.setRightText(String.valueOf(progress));
			parameter.setRate(progress * 60);
			// During a drag the list is refreshed only on release (onStopTrackingTouch), since a
			// refresh inflates a new bar and ends the drag.
			if (!fromUser) {
				notifyDataSetInvalidated();
			}
		}
	};

	@Override
	public int getGroupCount() {
		// On non-Android platforms groups 0 to 10 are shown, and indices 11 to 13 of the list are
		// reached only as children. On Android every row is a group, which is 7 rows.
		int groupCount = 11;
		if (platformType == FSConst.PlatformType_AndroidDevice){
			groupCount = settingOptions.size();
		}
		return groupCount;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		int childCount = 0;

		switch (groupPosition) {
		case POS_RATE:
			// A single child holds the seek bar used to set the update rate.
			childCount = 1;
			break;
		case WATCH_POS_REALTIME_TRACK:
			if (platformType == FSConst.PlatformType_AndroidDevice){
				childCount = 0;
			}else {
				// The reset, sleep and timezone options, read at indices 11 to 13.
				childCount = 3;
			}

			break;
		}

		return childCount;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return settingOptions.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		Object obj = null;

		if (parameter != null) {
			if (POS_RATE == groupPosition) {
				// The rate child returns the rate in minutes as an Integer; any other group maps
				// childPosition to index childPosition + 11.
				obj = parameter.getRateMinute();
			} else {
				obj = settingOptions.get(childPosition + 11);
			}
		}

		return obj;
	}

	@Override
	public long getGroupId(int groupPosition) {

		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {

		return childPosition;
	}

	@Override
	public boolean hasStableIds() {

		return true;
	}

	@Override
	public View getGroupView(final int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {

		// A new row is inflated on every call, ignoring convertView, so each row gets its own
		// switch listener bound to this groupPosition.
		convertView = mInflater.inflate(R.layout.list_item_device_control,
				null);
		ImageView leftIcon = (ImageView) convertView
				.findViewById(R.id.device_control_item_icon);
		TextView settingTitle = (TextView) convertView.findViewById(R.id.device_control_setting_title);
		TextView settingTips = (TextView) convertView.findViewById(R.id.device_control_setting_tips);
		TextView rightTextView = (TextView) convertView.findViewById(R.id.device_control_right_text);
		final Switch switchBt = (Switch) convertView
				.findViewById(R.id.device_control_right_switch);
		
		switchBt.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Logger.d("groupPosition : " + groupPosition + isChecked);
				switch (groupPosition) {
				case POS_GPS_SWITCH:
					// Device type 6 is refused with a dialog and the switch is flipped back to its
					// previous state.
					if (6 == deviceTypeId) {
						CommonUtils.showADDialog(cxt);
						
						//reset status
						switchBt.setChecked(isChecked?false:true);
						return;
					}
					boolean currentGpsValue = (1 == parameter.getGps());

					// A message is posted only when the new state differs from the stored one. The
					// parameter itself is left unchanged, so binding a row to its stored state
					// sends nothing.
					if (currentGpsValue != isChecked) {
						if (handler != null) {
							Message msg = new Message();
							msg.what = MSG_GPS_STATUS;
							msg.obj = isChecked;
							handler.sendMessage(msg);
						}
					}
					break;
				case POS_SOS_SMS:
					// Device types below 7 are refused; for the rest the SOS SMS flag is written
					// straight into the parameter, with no message sent.
					if (7 > deviceTypeId) {
						CommonUtils.showADDialog(cxt);
						
						//reset status
						switchBt.setChecked(isChecked?false:true);
						return;
					}
					parameter.setSmssos(isChecked?1:0);
					break;
				case POS_MONITOR:
					boolean currentMonitorValue = (1 == parameter.getMonitor());

					if (currentMonitorValue != isChecked) {
						if (handler != null) {
							Message msg = new Message();
							msg.what = MSG_MONITOR_STATUS;
							msg.obj = isChecked;
							handler.sendMessage(msg);
						}
					}
					break;

				default:
					break;
				}
			}
		});
		
		DeviceSettingOption option = settingOptions.get(groupPosition);
		String title = option.getTitle();
		String tips = option.getTips();
		String rightText = option.getRightText();
		int switchBtStatus = option.getSwitchStatus();

		leftIcon.setBackgroundResource(option.getLeftIconResId());

		settingTitle.setText(title);
		if (TextUtils.isEmpty(tips)) {
			settingTips.setVisibility(View.GONE);
		}else {
			settingTips.setText(tips);
		}
		if (TextUtils.isEmpty(rightText)) {
			rightTextView.setVisibility(View.GONE);
		}else {
			// Adds the minute unit to the rate row, so "15" is shown as 15 followed by the minute
			// text.
			if (POS_RATE == groupPosition){
				rightTextView.setText(rightText + cxt.getString(R.string.text_minute));
			}else {
				rightTextView.setText(rightText);
			}
		}
		switch (groupPosition) {
		case POS_GPS_SWITCH:
			// The GPS switch appears only for device types 7 or 9 or on the Android platform, and
			// gets the two labels for its locate modes.
			if (7 == deviceTypeId || 9 == deviceTypeId || platformType == FSConst.PlatformType_AndroidDevice){
				switchBt.setVisibility(View.VISIBLE);
				switchBt.setChecked((1 == switchBtStatus));
				switchBt.setTextLeft(cxt.getString(R.string.text_functiondevice_devicepanel_locate_precise));
				switchBt.setTextRight(cxt.getString(R.string.text_functiondevice_devicepanel_locate_save_power));
			}else {
				switchBt.setVisibility(View.GONE);
			}
			break;
		case POS_FENCE:
			if (-1 == switchBtStatus){
				switchBt.setVisibility(View.GONE);
			}else{
				switchBt.setVisibility(View.VISIBLE);
				switchBt.setChecked((1 == switchBtStatus));
			}
			break;
		case POS_WHITELIST:
			if (-1 == switchBtStatus){
				switchBt.setVisibility(View.GONE);
			}else{
				switchBt.setVisibility(View.VISIBLE);
				switchBt.setChecked((1 == switchBtStatus));
			}
			break;
		case POS_SOS_SMS:
			// The SOS switch is shown only for device type 7.
			if (7 == deviceTypeId){
				switchBt.setVisibility(View.VISIBLE);
				switchBt.setChecked((1 == switchBtStatus));
			}else{
				switchBt.setVisibility(View.GONE);
			}
			break;
		case POS_MONITOR:
			// The monitor switch is always hidden on the Android platform, whatever its stored
			// status.
			if (platformType == FSConst.PlatformType_AndroidDevice){
				switchBt.setVisibility(View.GONE);
				break;
			}
			
			if (-1 == switchBtStatus){
				switchBt.setVisibility(View.GONE);
			}else{
				switchBt.setVisibility(View.VISIBLE);
				switchBt.setChecked((1 == switchBtStatus));
			}
			break;
		case POS_RESTART:
		case POS_ACTIVATE:
		case POS_GET_STATUS:
		// Any other row shows a switch only when its option's status is not -1.
		default :
			if (-1 == switchBtStatus){
				switchBt.setVisibility(View.GONE);
			}else{
				switchBt.setVisibility(View.VISIBLE);
				switchBt.setChecked((1 == switchBtStatus));
			}
			break;
		}

		return convertView;
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		switch (groupPosition) {
		case POS_RATE:
			convertView = mInflater.inflate(
					R.layout.childview_device_frequence_setting, null);
			SeekBar frequencyPB = (SeekBar) convertView
					.findViewById(R.id.device_frequence_setting_seekBar);
			TextView decsBt = (TextView) convertView
					.findViewById(R.id.update_seekbart_desc);
			TextView incrBt = (TextView) convertView
					.findViewById(R.id.update_seekbart_incs);
			// Both buttons carry the bar in their tag so that the shared click listener can find
			// it.
			decsBt.setTag(frequencyPB);
			incrBt.setTag(frequencyPB);
			decsBt.setOnClickListener(mOnClickListener);
			incrBt.setOnClickListener(mOnClickListener);
			int progress = parameter.getRateMinute();
			frequencyPB.setProgress(progress);
			// Set after the stored value is restored, so that restoring it does not reach the
			// listener and trigger another refresh.
			frequencyPB.setOnSeekBarChangeListener(mBarChangeListener);
			break;
		// Reached only on non-Android platforms, because on Android group 6 reports no children.
		case POS_MORE_SETTING:

			convertView = mInflater.inflate(R.layout.list_item_device_control_child, null);
			ImageView leftIcon = (ImageView) convertView
					.findViewById(R.id.device_control_item_icon);
			TextView settingTitle = (TextView) convertView.findViewById(R.id.device_control_setting_title);
			TextView settingTips = (TextView) convertView.findViewById(R.id.device_control_setting_tips);
			final TextView rightTextView = (TextView) convertView.findViewById(R.id.device_control_right_text);
			final Switch switchBt = (Switch) convertView
					.findViewById(R.id.device_control_right_switch);
			
			switchBt.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
					switch (childPosition) {
					case CHILD_POS_SLEEP:
						// Only device type 7 may toggle sleep. Unchecking it writes "0" into the
						// parameter, while checking it only reveals the period text and sets no
						// time.
						if (7 == deviceTypeId) {
							if (isChecked) {
								rightTextView.setVisibility(View.VISIBLE);
							}else {
								parameter.setSleep("0");
								rightTextView.setVisibility(View.GONE);
							}
							
						}else {
							CommonUtils.showADDialog(cxt);
							
							//reset status
							switchBt.setChecked(isChecked?false:true);
							return;
						}

						break;

					default:
						break;
					}
				}
			});
			
			
			// Child 0 reads index 11 (reset), child 1 reads 12 (sleep) and child 2 reads 13
			// (timezone).
			DeviceSettingOption option = settingOptions.get(childPosition + 11);
			String title = option.getTitle();
			String tips = option.getTips();
			String rightText = option.getRightText();
			int switchBtStatus = option.getSwitchStatus();

			leftIcon.setBackgroundResource(option.getLeftIconResId());

			settingTitle.setText(title);
			if (TextUtils.isEmpty(tips)) {
				settingTips.setVisibility(View.GONE);
			}else {
				settingTips.setText(tips);
			}
			if (TextUtils.isEmpty(rightText)) {
				rightTextView.setVisibility(View.GONE);
			}else {
				rightTextView.setText(rightText);
			}
			switch (childPosition) {
			case CHILD_POS_SLEEP:
				// For type 7 the period text is visible only while sleep is on; other types hide
				// both the switch and the text.
				if (7 == deviceTypeId) {
					switchBt.setVisibility(View.VISIBLE);
					boolean isChecked = 1 == switchBtStatus ? true : false;
					switchBt.setChecked(isChecked);
					if (isChecked) {
						rightTextView.setVisibility(View.VISIBLE);
					}else {
						rightTextView.setVisibility(View.GONE);
					}
				}else {
					switchBt.setVisibility(View.GONE);
					rightTextView.setVisibility(View.GONE);
				}
				break;

			default:
				if (-1 == switchBtStatus){
					switchBt.setVisibility(View.GONE);
				}else{
					switchBt.setVisibility(View.VISIBLE);
					switchBt.setChecked((1 == switchBtStatus));
				}
				break;
			}

			break;

		default:
			break;
		}

		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {

		return true;
	}

}
