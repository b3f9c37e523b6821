/*
 * Shows and edits the light settings of a friend user's device. On creation it reads the friend id
 * and mobile number from the launching intent and asks the server for the lexit, lsound and ltouch
 * settings. The reply fills the colors and switcherStatus arrays that back an expandable list
 * adapter. Saving copies the adapter's selections back, then builds and sends a set command; a
 * call request from the adapter sends a start command for one color. After a successful command, a
 * dialog offers to text the device, and SMS sent and delivered broadcasts drive that dialog's
 * status until it closes.
 */
package com.evralix.familysafe.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evralix.familysafe.R;
import com.evralix.familysafe.adapter.LightSettingExpandableListAdapter;
import com.evralix.familysafe.bislogic.DeviceHelper;
import com.evralix.familysafe.bislogic.FSService;
import com.evralix.familysafe.bislogic.HttpResultCallback;
import com.evralix.familysafe.log.Logger;
import com.evralix.familysafe.model.FSDeviceParameter;
import com.evralix.familysafe.utils.CommonUtils;
import com.evralix.familysafe.utils.JsonParser;
import com.umeng.analytics.MobclickAgent;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FunctionDeviceLightSettingActivity extends BaseActivity {
	private String friendUserId, mobile;
	private Button mDialogCancelButton;
	private Button mDialogSaveButton;
	private Dialog sendSMSDialog;
	private TextView sendSMSStatusTV;
	private ProgressBar sendingSMSPB;
	/**
	 * Static, so it is shared by every instance of this activity; onResume sets it and onPause and
	 * onDestroy clear it so the receiver is registered at most once.
	 */
	private static boolean isReceiverRegisted = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_function_device_light_setting);
		// The server request runs asynchronously, while initView builds the list at once from the
		// default arrays; when the reply arrives, setList rebuilds the adapter from the parsed
		// values.
		initExtraData();
		initView();
	}

	private void initExtraData() {
		Intent intent = getIntent();
		friendUserId = intent.getStringExtra("FriendUserId");
		mobile = intent.getStringExtra("Mobile");
		loadLightSettingFromServer(friendUserId);
	}

	public void loadLightSettingFromServer(String friendId) {
		// The key argument is a quoted, comma-separated list naming the three settings to fetch.
		FSService.getUserSetting(this, friendId, "'lexit','lsound','ltouch'", new HttpResultCallback(this) {
			@Override
			public void notifyResult(int msgCode, String[] resultStringArray) {
				super.notifyResult(msgCode, resultStringArray);
				if (msgCode == 0) {
					FSDeviceParameter deviceParameter = new FSDeviceParameter();
					// A conversion result of 1 is handled as success; any other code is appended
					// to the unknown-error toast text.
					int convertResult = JsonParser.convertObject(deviceParameter, resultStringArray);
					switch (convertResult) {
					case 1:
						if (!DeviceHelper.isJsonEmpty(resultStringArray[1])) {
							// The payload is already a one-element array.
							Map<String, String> result = JsonParser.parseJsonToMap(resultStringArray[1]);
							if (result != null) {
								String lexitRestult;
								String lsoundRestult;
								String ltouchRestult;
								try {
									lexitRestult = result.get("lexit");
									// lexit is semicolon-separated and only its first field is
									// kept as the color, so "5;3;30;1" stores 5 in colors[1]; if
									// lexit is absent the exception skips the lsound and ltouch
									// reads below, because they sit later in the same try.
									String[] list = lexitRestult.split(";");
									colors[1] = Integer.valueOf(list[0]);

									lsoundRestult = result.get("lsound");
									ltouchRestult = result.get("ltouch");
									if (lsoundRestult != null) {
										switcherStatus[0] = Integer.valueOf(lsoundRestult);
									}
									if (ltouchRestult != null) {
										switcherStatus[1] = Integer.valueOf(ltouchRestult);
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
								// Runs even after a caught exception, so the list then shows
								// whatever values were stored before it.
								setList();
							}
						}
						break;
					default:
						CommonUtils.showToast(FunctionDeviceLightSettingActivity.this,
								getString(R.string.unkown_error) + convertResult);
						break;
					}
				}

			}
		});
	}

	private ExpandableListView expListView;
	/**
	 * One string resource per list group; this order fixes the group positions the click listener
	 * and handlers rely on.
	 */
	private int[] commonds = { R.string.gym_ligth_setting_command1, R.string.gym_ligth_setting_command2,
			R.string.gym_ligth_setting_shuffle_environment, R.string.gym_ligth_setting_shuffle_touch, };

	/**
	 * Index 1 holds the lexit color and index 0 starts at 0; callhandler indexes this array by
	 * group position.
	 */
	private int[] colors = new int[2];
	/**
	 * Index 0 is lsound and index 1 is ltouch; both stay 1 until the server supplies values.
	 */
	private int[] switcherStatus = { 1, 1 };

	private void initView() {
		((TextView) findViewById(R.id.tv_titlebar_title)).setText(R.string.gym_ligth_setting);
		((ImageView) findViewById(R.id.titlebar_cancel)).setOnClickListener(onClickListener);
		TextView rightTV = ((TextView) findViewById(R.id.titlebar_right_widget));
		rightTV.setVisibility(View.VISIBLE);
		rightTV.setOnClickListener(onClickListener);
		expListView = (ExpandableListView) findViewById(R.id.light_setting_explist);
		expListView.setGroupIndicator(null);
		setList();
	}

	private void setList() {
		// The adapter gets these arrays, plus handler to refresh a group and callhandler to
		// request a call for a group.
		adapter = new LightSettingExpandableListAdapter(this, commonds, colors, switcherStatus, handler, callhandler);
		expListView.setAdapter(adapter);
		expListView.setOnGroupClickListener(groupClickListener);
		expListView.setOnGroupExpandListener(groupExpandListener);
		expListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			}

		});
	}

	ExpandableListView.OnGroupExpandListener groupExpandListener = new ExpandableListView.OnGroupExpandListener() {
		@Override
		public void onGroupExpand(int groupPosition) {
			View view = expListView.getChildAt(groupPosition);
		}
	};
	// Groups after the first two cannot be expanded
	ExpandableListView.OnGroupClickListener groupClickListener = new ExpandableListView.OnGroupClickListener() {
		@Override
		public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
			if (groupPosition > 1) {
				return true;
			}
			// Returning false for groups 0 and 1 lets the list expand and collapse them normally.
			return false;
		}
	};
	private LightSettingExpandableListAdapter adapter;

	View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.titlebar_cancel:
				FunctionDeviceLightSettingActivity.this.finish();
				break;
			case R.id.titlebar_right_widget:
				saveInfo();
				break;
			default:
				break;
			}
		}
	};

	private void saveInfo() {
		// Pulls the user's current choices back into the fields that sendLightSetting serializes.
		colors = adapter.getSelectedColors();
		switcherStatus = adapter.getSwitcherStatus();
		sendLightSetting();
	}

	Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			int groupPosition = msg.what;

			// msg.what carries the group position; collapsing and then re-expanding makes the list
			// rebuild that group's children with the adapter's new data.
			expListView.collapseGroup(groupPosition);

			expListView.expandGroup(groupPosition);

			adapter.notifyDataSetChanged();

		}
	};

	Handler callhandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			int groupPosition = msg.what;
			// Sends the color stored at that group position, for example colors[1] for group 1,
			// taken from this activity's array.
			sendCallSetting(colors[groupPosition]);
			Toast.makeText(getApplicationContext(), R.string.gym_ligth_setting_command_call, 2000).show();
		}
	};

	private void sendLightSetting() {
		JSONObject jsonSetObject = new JSONObject();
		String setCmd = null;
		try {
			// The color is followed by the fixed fields 3, 30 and 1, so color 4 is sent as
			// "4;3;30;1"; loading reads back only the first field.
			jsonSetObject.put("lexit", colors[1] + ";" + "3" + ";" + "30" + ";1");
			jsonSetObject.put("lsound", switcherStatus[0]);
			jsonSetObject.put("ltouch", switcherStatus[1]);
			setCmd = DeviceHelper.deviceSetCommand(jsonSetObject);
			Logger.d(setCmd);
		} catch (JSONException e) {
			Logger.ex(e);
		}
		sendCommand(setCmd);
	}

	private void sendCallSetting(int color) {
		JSONObject jsonStartObject = new JSONObject();
		String setCmd = null;
		try {
			// Same fixed fields as lexit but without the trailing 1, and it is wrapped as a start
			// command rather than a set command.
			jsonStartObject.put("lcall", color + ";" + "3" + ";" + "30");
			setCmd = DeviceHelper.deviceStartCommand(jsonStartObject);
			Logger.d(setCmd);
		} catch (JSONException e) {
			Logger.ex(e);
		}
		sendCommand(setCmd);
	}

	private void sendCommand(String setCmd) {
		// Both light saves and call requests go through here, so a successful call also opens the
		// SMS dialog.
		FSService.SendCommand(this, friendUserId, setCmd, new HttpResultCallback(FunctionDeviceLightSettingActivity.this) {

			@Override
			public void notifyResult(int msgCode, String[] resultStringArray) {
				super.notifyResult(msgCode, resultStringArray);
				if (msgCode == 0) {
					// A return value of 1 counts as success; anything else is shown after the
					// failure text.
					int returnResult = FSService.getReturnValue(resultStringArray);
					switch (returnResult) {
					case 1:
						CommonUtils.showToast(FunctionDeviceLightSettingActivity.this, R.string.text_modify_success);
						showSendSMSDialog();
						break;
					default:
						CommonUtils.showToast(FunctionDeviceLightSettingActivity.this, getString(R.string.text_modify_failed)
								+ returnResult);
						break;
					}
				}
			}

		});
	}

	private void showSendSMSDialog() {
		// Each success builds a new dialog; the content is set after show, and a color of 0 gives
		// the window a fully transparent background.
		sendSMSDialog = new Dialog(this);
		sendSMSDialog.show();
		sendSMSDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		sendSMSDialog.setContentView(R.layout.dialog_sendsms);
		sendingSMSPB = (ProgressBar) sendSMSDialog.findViewById(R.id.sms_sending_pb);
		sendSMSStatusTV = (TextView) sendSMSDialog.findViewById(R.id.sms_dialog_content);
		mDialogCancelButton = (Button) sendSMSDialog.findViewById(R.id.dialog_sms_cancel_bt);
		mDialogSaveButton = (Button) sendSMSDialog.findViewById(R.id.dialog_sms_save_bt);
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
					// The save button does double duty: once dismissHandler has switched the
					// status to the receiving text, pressing it closes the dialog; before that, it
					// sends the SMS.
					if (sendSMSStatusTV.getText().toString()
							.equalsIgnoreCase(getString(R.string.text_functiondevice_receiving))) {
						sendSMSDialog.cancel();
					} else
						sendSMS();
					break;
				default:
					break;
				}
			}
		};
		mDialogCancelButton.setOnClickListener(dialogClickListener);
		mDialogSaveButton.setOnClickListener(dialogClickListener);
	}

	private void sendSMS() {
		if (!TextUtils.isEmpty(mobile)) {
			if (sendingSMSPB != null) {
				mDialogSaveButton.setClickable(false);
			}
			if (sendSMSStatusTV != null) {
				sendSMSStatusTV.setText(R.string.text_functiondevice_sending);
			}
			// The outcome comes back through the SENT_SMS_ACTION and DELIVERED_SMS_ACTION
			// broadcasts handled by devicemessageReceiver.
			DeviceHelper.sendMessageToDevice(this, "***eachpalcommand***", mobile);
		} else
			CommonUtils.showToast(this, R.string.text_functiondevice_messge_phone_error);
	}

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
					// Starts a 10-second timeout as message 0; a delivery report arriving earlier
					// removes it in the branch below.
					dismissHandler.sendEmptyMessageDelayed(0, 10 * 1000);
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
				// Every delivery report, success or failure, hides the progress bar, cancels the
				// pending timeout and closes the dialog; only the failure case shows a toast.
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
					CommonUtils.showToast(FunctionDeviceLightSettingActivity.this,
							R.string.text_functiondevice_receivingfailed);
					if (sendSMSDialog != null) {
						sendSMSDialog.cancel();
					}
					break;
				}
			}
		}
	};

	/**
	 * Runs 10 s after a successful send when no delivery report came: it shows the receiving text
	 * and re-enables the save button, whose next press then closes the dialog.
	 */
	Handler dismissHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			if (sendingSMSPB != null) {
				sendingSMSPB.setVisibility(View.GONE);
			}
			if (sendSMSStatusTV != null) {
				sendSMSStatusTV.setText(R.string.text_functiondevice_receiving);
			}
			if (sendingSMSPB != null) {
				mDialogSaveButton.setClickable(true);
			}

		};
	};

	@Override
	protected void onResume() {
		// The same receiver is registered under both actions, and the static flag keeps a repeated
		// resume from registering it again.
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
		// Unregistering on pause means SMS broadcasts are handled only while this activity is in
		// the foreground.
		if (devicemessageReceiver != null && isReceiverRegisted) {
			unregisterReceiver(devicemessageReceiver);
			isReceiverRegisted = false;
		}
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		try {
			// Repeats the pause cleanup under the same flag guard, and any exception from
			// unregistering is ignored.
			if (devicemessageReceiver != null && isReceiverRegisted) {
				unregisterReceiver(devicemessageReceiver);
				isReceiverRegisted = false;
			}
		} catch (Exception e) {
		}
		super.onDestroy();
	}
}
