/*
 * Lets the user view and edit a friend's pedometer profile (gender, height, weight, step length)
 * and send it, or single start limits, as commands for that friend's user id. onCreate wires the
 * click listener, then reads intent extras and requests the current settings from the server; the
 * reply fills the gender radios, the numeric labels and the matching fields. Number-picker dialogs
 * change the fields, and the title bar's right widget sends them as one set command, while picking
 * a time, step or distance limit sends a start command at once. When the server accepts a command,
 * a dialog offers to text the device's mobile number; a broadcast receiver and a delayed handler
 * then track that SMS's send and delivery and update the dialog.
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
import android.os.Message;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evralix.familysafe.R;
import com.evralix.familysafe.bislogic.DeviceHelper;
import com.evralix.familysafe.bislogic.FSService;
import com.evralix.familysafe.bislogic.HttpResultCallback;
import com.evralix.familysafe.log.Logger;
import com.evralix.familysafe.model.FSDeviceParameter;
import com.evralix.familysafe.utils.CommonUtils;
import com.evralix.familysafe.utils.JsonParser;
import com.evralix.familysafe.view.numberpicker.NumberPicker;
import com.umeng.analytics.MobclickAgent;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GymUserInfoActivity extends BaseActivity {

    private ImageView mUserPortraitImage;
    private TextView userNameTv;
    private RadioButton maleRB, femaleRB;

    private TextView heightNumTv;
    private TextView weightNumTv;
    private TextView stepLengthNumTv;
    private TextView timeLimitNumTv;
    private TextView stepLimitNumTv;
    private TextView distanceLimitNumTv;

    /**
     * Gender 0 is shown as female and any other value as male. These defaults stay until the
     * server reply replaces them, and sendPedometerSetting sends whatever these four fields hold.
     */
    private int gender = 0;
    private int height = 160;
    private int weight = 55;
    private int step = 50;
    /**
     * Each limit keeps the number as picked, while the start command it triggered carried a scaled
     * value.
     */
    private int timeLimit;
    private int stepLimit;
    private int distanceLimit;

    private ImageView mBackImage;

    /**
     * Read from intent extras in initExtraData. friendUserId is the target of every server call
     * here, and mobile is the SMS destination.
     */
    private String friendUserId;
    private String friendUserName;
    private String mobile;

    private Button mDialogCancelButton;
    private Button mDialogSaveButton;
    private TextView sendSMSStatusTV;
    private ProgressBar sendingSMSPB;

    /**
     * The dialog fields all point at the most recent SMS dialog, which each showSendSMSDialog call
     * recreates. The receiver and handler reach the dialog only through these fields, and their
     * null checks cover the time before any dialog exists.
     */
    private Dialog sendSMSDialog;

    /**
     * Static, so one registration flag is shared by every instance of this activity in the
     * process.
     */
    private static boolean isReceiverRegisted = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android needs window features requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_gym_setting);
        initView();
        // initView must run first, because initExtraData writes into userNameTv.
        initExtraData();
    }

    private void initView() {
        mBackImage = (ImageView) this.findViewById(R.id.titlebar_cancel);
        mBackImage.setOnClickListener(listener);

        ((TextView) findViewById(R.id.tv_titlebar_title)).setText(R.string.gym_setting_title);
        TextView rightTV = (TextView) this.findViewById(R.id.titlebar_right_widget);
        rightTV.setVisibility(View.VISIBLE);
        rightTV.setOnClickListener(listener);

        userNameTv = (TextView) findViewById(R.id.gym_setting_username);
        maleRB = (RadioButton) findViewById(R.id.modifyprofile_male);
        femaleRB = (RadioButton) findViewById(R.id.modifyprofile_female);

        heightNumTv = (TextView) findViewById(R.id.gym_setting_height_num);
        weightNumTv = (TextView) findViewById(R.id.gym_setting_weigth_num);
        stepLengthNumTv = (TextView) findViewById(R.id.gym_setting_step_length_num);

        timeLimitNumTv = (TextView) findViewById(R.id.gym_setting_time_limit_num);
        stepLimitNumTv = (TextView) findViewById(R.id.gym_setting_step_limit_num);
        distanceLimitNumTv = (TextView) findViewById(R.id.gym_setting_distance_limit_num);

        RelativeLayout heightRl = (RelativeLayout) findViewById(R.id.gym_setting_height_ll);
        RelativeLayout weightRl = (RelativeLayout) findViewById(R.id.gym_setting_weight_ll);
        RelativeLayout lengthRl = (RelativeLayout) findViewById(R.id.gym_setting_step_length_ll);
        heightRl.setOnClickListener(listener);
        weightRl.setOnClickListener(listener);
        lengthRl.setOnClickListener(listener);

        RelativeLayout timeLimitRl = (RelativeLayout) findViewById(R.id.gym_setting_time_limit_ll);
        RelativeLayout stepLimitRl = (RelativeLayout) findViewById(R.id.gym_setting_step_limit_ll);
        RelativeLayout distanceLimitRl = (RelativeLayout) findViewById(R.id.gym_setting_distance_limit_ll);
        timeLimitRl.setOnClickListener(listener);
        stepLimitRl.setOnClickListener(listener);
        distanceLimitRl.setOnClickListener(listener);
    }

    private void initExtraData() {
        Intent intent = getIntent();
        // A missing extra gives null; the name is displayed exactly as passed.
        friendUserId = intent.getStringExtra("FriendUserId");
        friendUserName = intent.getStringExtra("FriendUserName");
        userNameTv.setText(friendUserName);
        mobile = intent.getStringExtra("Mobile");
        loadPedometerSettingFromServer(friendUserId);
    }

    public void loadPedometerSettingFromServer(String friendId) {
        // Asks for exactly the four profile keys, passed as one quoted, comma-separated string.
        FSService.getUserSetting(GymUserInfoActivity.this, friendId, "'pgender','pheight','pweight','pstep'", new HttpResultCallback(GymUserInfoActivity.this) {
            @Override
            public void notifyResult(int msgCode, String[] resultStringArray) {
                super.notifyResult(msgCode, resultStringArray);

                // Only msgCode 0 is handled here; other codes get nothing beyond what the
                // superclass call does.
                if (msgCode == 0) {
                    FSDeviceParameter deviceParameter = new FSDeviceParameter();
                    int convertResult = JsonParser.convertObject(deviceParameter, resultStringArray);
                    // A conversion result of 1 is the only case that goes on to read values; any
                    // other code is appended to the unknown-error text in a toast.
                    switch (convertResult) {
                        case 1:
                            if (!DeviceHelper.isJsonEmpty(resultStringArray[1])) {
                                // The second result element is already a one-element JSON array.
                                Map<String, String> result = JsonParser.parseJsonToMap(resultStringArray[1]);
                                if (result != null) {
                                    // Integer.valueOf throws on non-numeric text, and the catch
                                    // below swallows it. Fields parsed before the failure keep
                                    // their new values, and the labels are not updated. Example:
                                    // with pgender "1" and pheight "abc", male is checked but
                                    // height stays 160 and no label changes.
                                    try {
                                        String genderVal = result.get("pgender");
                                        if (!TextUtils.isEmpty(genderVal)) {
                                            gender = Integer.valueOf(genderVal);
                                        }

                                        // Any nonzero gender checks male; for example, 2 is
                                        // treated like 1.
                                        if (gender == 0) {
                                            femaleRB.setChecked(true);
                                            maleRB.setChecked(false);
                                        } else {
                                            maleRB.setChecked(true);
                                            femaleRB.setChecked(false);
                                        }
                                        String heightVal = result.get("pheight");
                                        if (!TextUtils.isEmpty(heightVal)) {
                                            height = Integer.valueOf(heightVal);
                                        }
                                        String weightVal = result.get("pweight");
                                        if (!TextUtils.isEmpty(weightVal)) {
                                            weight = Integer.valueOf(weightVal);
                                        }
                                        String stepVal = result.get("pstep");
                                        if (!TextUtils.isEmpty(stepVal)) {
                                            step = Integer.valueOf(stepVal);
                                        }
                                        // Labels change only after all four values parsed without
                                        // error.
                                        heightNumTv.setText("" + height);
                                        weightNumTv.setText("" + weight);
                                        stepLengthNumTv.setText("" + step);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            break;
                        default:
                            CommonUtils.showToast(GymUserInfoActivity.this, getString(R.string.unkown_error) + convertResult);
                            break;
                    }
                }
            }
        });
    }

    /**
     * One listener serves the title bar and all six rows. Each row passes a start value, minimum,
     * maximum, title and target label to the picker.
     */
    private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.gym_setting_height_ll:
                    // The start value is a fixed number, not the current height field, so after
                    // loading 170 the picker still opens at 165.
                    showNumberPickerDialog(165, 30, 240, R.string.gym_setting_height, heightNumTv);
                    break;
                case R.id.gym_setting_weight_ll:
                    showNumberPickerDialog(55, 5, 200, R.string.gym_setting_weight, weightNumTv);
                    break;
                case R.id.gym_setting_step_length_ll:
                    showNumberPickerDialog(50, 10, 100, R.string.gym_setting_step_length, stepLengthNumTv);
                    break;

                case R.id.gym_setting_time_limit_ll:
                    // Limit ranges are 5 to 120 for time, 1 to 10 for steps and 1 to 5 for
                    // distance.
                    showNumberPickerDialog(30, 5, 120, R.string.gym_setting_time_limit, timeLimitNumTv);
                    break;
                case R.id.gym_setting_step_limit_ll:
                    showNumberPickerDialog(5, 1, 10, R.string.gym_setting_step_limit, stepLimitNumTv);
                    break;
                case R.id.gym_setting_distance_limit_ll:
                    showNumberPickerDialog(1, 1, 5, R.string.gym_setting_distance_limit, distanceLimitNumTv);
                    break;
                case R.id.titlebar_cancel:
                    finish();
                    break;
                case R.id.titlebar_right_widget: {
                    // Sends gender, height, weight and step together as one set command.
                    sendPedometerSetting();
                }
                break;

            }
        }
    };

    /**
     * Builds a fresh dialog on each call. b1 confirms by writing the picked value to the label and
     * a field, and b2 only dismisses.
     */
    private void showNumberPickerDialog(int currentNum, int min, int max, int title, final TextView view) {
        setTheme(R.style.SampleTheme_Light);
        final Dialog d = new Dialog(GymUserInfoActivity.this);
        d.setTitle(title);
        d.setContentView(R.layout.number_picker_dialog);
        Button b1 = (Button) d.findViewById(R.id.button1);
        Button b2 = (Button) d.findViewById(R.id.button2);
        final NumberPicker np = (NumberPicker) d.findViewById(R.id.numberPicker1);
        np.setMaxValue(max);
        np.setMinValue(min);
        np.setValue(currentNum);
        np.setWrapSelectorWheel(false);
        b1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pickedNumber = np.getValue();
                view.setText(String.valueOf(pickedNumber));
                // The label passed in decides which field gets the value, so a new row needs both
                // a label id here and a case in the click listener.
                int viewId = view.getId();
                switch (viewId) {
                    case R.id.gym_setting_height_num:
                        // Profile values are only stored here; they reach the device only when the
                        // title-bar widget is pressed.
                        height = pickedNumber;
                        break;
                    case R.id.gym_setting_weigth_num:
                        weight = pickedNumber;
                        break;
                    case R.id.gym_setting_step_length_num:
                        step = pickedNumber;
                        break;

                    case R.id.gym_setting_time_limit_num:
                        // Limit picks send a start command right away, with a scaled value. Time
                        // is multiplied by 60, so 30 becomes 1800; step and distance are
                        // multiplied by 1000, so 5 becomes 5000 and 1 becomes 1000.
                        sendStartCommond("ptimee", pickedNumber * 60);
                        timeLimit = pickedNumber;
                        break;
                    case R.id.gym_setting_step_limit_num:
                        sendStartCommond("ppstart", pickedNumber * 1000);
                        stepLimit = pickedNumber;
                        break;
                    case R.id.gym_setting_distance_limit_num:
                        sendStartCommond("pdstart", pickedNumber * 1000);
                        distanceLimit = pickedNumber;
                        break;
                }
                d.dismiss();
            }
        });
        b2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                d.dismiss();
            }
        });
        d.show();
    }

    private void sendPedometerSetting() {
        // If a JSON put throws, setCmd stays null and that null is what sendCommand passes on.
        String setCmd = null;
        JSONObject jsonSetObject = new JSONObject();
        try {
            // Gender goes as the string "0" or "1", while height, weight and step go as ints. If
            // neither radio is checked, pgender is left out.
            if (femaleRB.isChecked()) {
                jsonSetObject.put("pgender", "0");
            }
            if (maleRB.isChecked()) {
                jsonSetObject.put("pgender", "1");
            }
            jsonSetObject.put("pheight", height);
            jsonSetObject.put("pweight", weight);
            jsonSetObject.put("pstep", step);
            setCmd = DeviceHelper.deviceSetCommand(jsonSetObject);
            Logger.d(setCmd);
        } catch (JSONException e) {
            Logger.ex(e);
        }
        sendCommand(setCmd);
    }

    /**
     * Builds a start command holding a single key and its value, then sends it the same way as the
     * set command.
     */
    private void sendStartCommond(String commond, int value) {
        String setCmd = null;
        JSONObject jsonStartObject = new JSONObject();
        try {
            jsonStartObject.put(commond, value);
            setCmd = DeviceHelper.deviceStartCommand(jsonStartObject);
            Logger.d(setCmd);
        } catch (JSONException e) {
            Logger.ex(e);
        }
        sendCommand(setCmd);
    }

    /**
     * Both command kinds go through here. A return value of 1 shows the success toast and opens
     * the SMS dialog; any other value is appended to the failure text in a toast.
     */
    private void sendCommand(String setCmd) {
        FSService.SendCommand(GymUserInfoActivity.this, friendUserId, setCmd, new HttpResultCallback(this) {
            @Override
            public void notifyResult(int msgCode, String[] resultStringArray) {
                super.notifyResult(msgCode, resultStringArray);
                if (msgCode == 0) {
                    int returnResult = FSService.getReturnValue(resultStringArray);
                    switch (returnResult) {
                        case 1:
                            CommonUtils.showToast(GymUserInfoActivity.this, R.string.text_modify_success);
                            showSendSMSDialog();
                            break;
                        default:
                            CommonUtils.showToast(GymUserInfoActivity.this, getString(R.string.text_modify_failed) + returnResult);
                            break;
                    }
                }
            }
        });
    }

    /**
     * The dialog is shown first and its content set afterwards. ColorDrawable(0) makes the window
     * background transparent, so only the layout is visible.
     */
    private void showSendSMSDialog() {
        sendSMSDialog = new Dialog(GymUserInfoActivity.this);
        sendSMSDialog.show();
        Window window = sendSMSDialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(0));
        sendSMSDialog.setContentView(R.layout.dialog_sendsms);
        sendingSMSPB = (ProgressBar) sendSMSDialog.findViewById(R.id.sms_sending_pb);
        sendSMSStatusTV = (TextView) sendSMSDialog.findViewById(R.id.sms_dialog_content);
        mDialogCancelButton = (Button) sendSMSDialog.findViewById(R.id.dialog_sms_cancel_bt);
        mDialogSaveButton = (Button) sendSMSDialog.findViewById(R.id.dialog_sms_save_bt);
        View.OnClickListener dialogClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()){
                    case R.id.dialog_sms_cancel_bt:
                        if (sendSMSDialog != null) {
                            sendSMSDialog.cancel();
                        }
                        break;
                    case R.id.dialog_sms_save_bt:
                        // The check compares displayed text. Once dismissHandler has set the
                        // "receiving" text, save acts as close; in every other state it sends or
                        // resends the SMS.
                        if (sendSMSStatusTV.getText().toString().equalsIgnoreCase(GymUserInfoActivity.this.getString(R.string.text_functiondevice_receiving))) {
                            sendSMSDialog.cancel();
                        } else {
                            sendSMS();
                        }
                        break;
                }
            }
        };
        mDialogCancelButton.setOnClickListener(dialogClickListener);
        mDialogSaveButton.setOnClickListener(dialogClickListener);
    }

    private void sendSMS() {
        // A null or empty mobile only shows an error toast, and nothing is sent.
        if (!TextUtils.isEmpty(mobile)) {
            if (sendingSMSPB != null) {
                sendingSMSPB.setVisibility(View.VISIBLE);
                // The save button stays disabled until a send failure or dismissHandler (after the
                // delivery timeout) re-enables it.
                mDialogSaveButton.setClickable(false);
            }
            if (sendSMSStatusTV != null) {
                sendSMSStatusTV.setText(R.string.text_functiondevice_sending);
            }
            // From here on, the dialog changes only through devicemessageReceiver and
            // dismissHandler.
            DeviceHelper.sendMessageToDevice(this, "***eachpalcommand***", mobile);
        } else {
            CommonUtils.showToast(GymUserInfoActivity.this, R.string.text_functiondevice_messge_phone_error);
        }
    }

    /**
     * A successful send starts a 10-second timer. A delivery report, good or bad, cancels that
     * timer and closes the dialog.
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
                        // If no delivery report comes within 10000 ms, dismissHandler switches the
                        // status to the "receiving" text and re-enables save.
                        dismissHandler.sendEmptyMessageDelayed(0, 10000);
                        break;
                    case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                    case SmsManager.RESULT_ERROR_RADIO_OFF:
                    case SmsManager.RESULT_ERROR_NULL_PDU:
                    // Every send error, listed or not, ends the same way: failure text shown,
                    // progress bar hidden and the save button ready to send again.
                    default:
                        if (sendSMSStatusTV != null) {
                            sendSMSStatusTV.setText(R.string.text_functiondevice_sendingfailed);
                        }
                        if (sendingSMSPB != null) {
                            sendingSMSPB.setVisibility(View.GONE);
                            mDialogSaveButton.setClickable(true);
                        }
                        break;

                }
            } else if (action.equals("DELIVERED_SMS_ACTION")) {
                // The progress bar is hidden whatever the delivery result is.
                if (sendingSMSPB != null) {
                    sendingSMSPB.setVisibility(View.GONE);
                }
                switch (getResultCode()) {
                    case Activity.RESULT_OK:
                        // Removing the pending message stops the timeout from rewriting the status
                        // of a dialog that is already closing.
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
                        CommonUtils.showToast(GymUserInfoActivity.this, R.string.text_functiondevice_receivingfailed);
                        if (sendSMSDialog != null) {
                            sendSMSDialog.cancel();
                        }
                        break;
                }
            }
        }
    };

    /**
     * Handles only the delivery timeout posted by the receiver. It is created as a field while the
     * activity is constructed on the main thread, so it runs there and may touch views.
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
            // Re-enables save under the same guard sendSMS used when it disabled the button.
            if (sendingSMSPB != null) {
                mDialogSaveButton.setClickable(true);
            }
        }
    };

    @Override
    protected void onResume() {
        // The one receiver is registered under two filters. The flag keeps a second resume from
        // registering it again.
        if (!isReceiverRegisted) {
            registerReceiver(devicemessageReceiver, new IntentFilter("SENT_SMS_ACTION"));
            registerReceiver(devicemessageReceiver, new IntentFilter("DELIVERED_SMS_ACTION"));
            isReceiverRegisted = true;
        }
        super.onResume();
        // Analytics session tracking, paired with the call in onPause.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        // A single unregisterReceiver removes both filter registrations. SMS results that arrive
        // while the activity is paused are not seen.
        if (devicemessageReceiver != null && isReceiverRegisted) {
            unregisterReceiver(devicemessageReceiver);
            isReceiverRegisted = false;
        }
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        // Normally onPause has already unregistered, so the flag makes this a no-op; it acts only
        // if the receiver is still registered.
        if (devicemessageReceiver != null && isReceiverRegisted) {
            unregisterReceiver(devicemessageReceiver);
            isReceiverRegisted = false;
        }
        super.onDestroy();
    }
}
