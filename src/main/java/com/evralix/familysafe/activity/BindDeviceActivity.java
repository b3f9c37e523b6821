/*
 * Walks the user through binding a device by phone number over a sequence of screens, all in one
 * activity that swaps layouts with setContentView. First a gallery picks the device kind, which
 * sets deviceType; then a form builds mFriendName from the dialing code and typed number, checks
 * it locally, and asks FSService whether that number is registered. A registered number is added
 * to the SOS group right away. An unregistered one leads, via a dialog, to a server request and
 * then an invitation SMS sent on a background thread. The SMS outcome arrives through the receiver
 * registered in onCreate or through a 30 second timeout on smsSendHandler, and either one decides
 * which dialog or screen comes next.
 */
package com.evralix.familysafe.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evralix.familysafe.R;
import com.evralix.familysafe.adapter.ChooseDeviceAdapter;
import com.evralix.familysafe.app.App;
import com.evralix.familysafe.bislogic.FSService;
import com.evralix.familysafe.bislogic.HttpResultCallback;
import com.evralix.familysafe.config.Configuration;
import com.evralix.familysafe.log.Logger;
import com.evralix.familysafe.utils.CommonUtils;
import com.evralix.familysafe.utils.SystemHelper;
import com.evralix.familysafe.utils.ValidateUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class BindDeviceActivity extends BaseActivity {

    private EditText mobilePhoneNumberET;
    private TextView selectedCountry;
    private RelativeLayout selectCountryRL;
    /**
     * Shows the dialing code with a leading "+". The OK listener prepends this text to the typed
     * number only while the view is visible.
     */
    private TextView countryCodeTV;// zip code
    private View tipsNoNetwork;

    // intent type
    public static final int FRIEND_TYPE_APP_USER = 0;
    public static final int FRIEND_TYPE_DEVICE = 1;

    public static final int DEVICE_TYPE_SMART_UFO = 1;//智能机器人
    public static final int DEVICE_TYPE_SMART_WATCH = 2;//智能手表

    /**
     * Holds the number that selectGroup checks and that both the server calls and the SMS use. The
     * result screen's retry button reuses it, so it must keep its value after the form is gone.
     */
    private String mFriendName;
    private Gallery deviceGallery;
    private LinearLayout mViewPoints;
    private ImageView[] imageViews;
    private ImageView selectLeftBt;
    private ImageView selectRightBt;
    /**
     * Stays at the robot type unless the chooser's OK button sets it. It drives which texts and
     * images initView and initPage2View show.
     */
    private int deviceType = DEVICE_TYPE_SMART_UFO;
    private Context cxt;



    /**
     * One dialog shared by the invite prompt and the sending and failure views. It is created
     * lazily by whichever of the two methods runs first, and each of them replaces its content.
     */
    Dialog sendSMSDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Theme and no-title are set before any setContentView, because the window feature must be
        // requested before content is added.
        setTheme(android.R.style.Theme);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        this.cxt = this;

        initChooseDeviceView();

        // register sms send success receiver
        registerReceiver(addFriendMessage, new IntentFilter(SENT_SMS_ACTION));
    }

    /**
     * Builds the device chooser screen. The gallery position, the arrows and the indicator dots
     * are kept in step by refreshSelectButton.
     */
    private void initChooseDeviceView(){
        setContentView(R.layout.view_choose_device);
        ((TextView) findViewById(R.id.tv_titlebar_title)).setText(R.string.text_addfriend_device);
        findViewById(R.id.titlebar_cancel).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        deviceGallery = (Gallery) findViewById(R.id.choose_device_gallery);
        deviceGallery.setAdapter(new ChooseDeviceAdapter(this));
        // Sized from the adapter count here. refreshSelectButton replaces the array on every call.
        imageViews = new ImageView[deviceGallery.getCount()];
        mViewPoints = (LinearLayout) findViewById(R.id.viewGroup);
        // Swipes in the gallery change the selection too, so the arrows and dots are refreshed
        // here as well as in the arrow handlers.
        deviceGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                refreshSelectButton();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        selectLeftBt = (ImageView) findViewById(R.id.choose_device_left_arrow);
        selectLeftBt.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (deviceGallery != null) {
                    int currentPos = deviceGallery.getSelectedItemPosition();
                    // Clamped so that a tap at the first item does nothing. The right arrow clamps
                    // at count-1 the same way.
                    if(currentPos > 0){
                        deviceGallery.setSelection(currentPos-1);
                    }
                    refreshSelectButton();
                }
            }
        });
        selectRightBt = (ImageView) findViewById(R.id.choose_device_right_arrow);
        selectRightBt.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (deviceGallery != null) {
                    int currentPos = deviceGallery.getSelectedItemPosition();
                    int total = deviceGallery.getCount();
                    if(currentPos < total-1){
                        deviceGallery.setSelection(currentPos+1);
                    }
                    refreshSelectButton();
                }
            }
        });

        Button okButton = (Button) findViewById(R.id.button_ok);
        okButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                int selectedPosition = deviceGallery.getSelectedItemPosition();
                Logger.d("selectedPosition :" + selectedPosition);

                // Position 0 maps to the robot and any other position to the watch. With three
                // items, positions 1 and 2 would both pick the watch.
                if (selectedPosition == 0){
                    deviceType = DEVICE_TYPE_SMART_UFO;
                }else {
                    deviceType = DEVICE_TYPE_SMART_WATCH;
                }
                // Replaces the chooser with the phone number form. The choice only survives
                // through deviceType.
                initView();
            }
        });
        refreshSelectButton();
    }

    /**
     * Hides the left arrow at the first item and the right arrow at the last item. It then
     * rebuilds one 20x20 px dot per item, with the dot at the current item marked selected.
     */
    private void refreshSelectButton(){
        if (deviceGallery != null) {
            int currentPos = deviceGallery.getSelectedItemPosition();
            int total = deviceGallery.getCount();
            if(selectLeftBt != null){
                if(currentPos == 0){
                    selectLeftBt.setVisibility(View.INVISIBLE);
                }else{
                    selectLeftBt.setVisibility(View.VISIBLE);
                }
            }
            if(selectRightBt != null){
                if(total-1 == currentPos){
                    selectRightBt.setVisibility(View.INVISIBLE);
                }else{
                    selectRightBt.setVisibility(View.VISIBLE);
                }
            }

            // All dots are rebuilt from scratch on each call. For example, with 2 items and
            // position 1 selected, the left arrow shows, the right arrow hides, and the second dot
            // gets the selected shape.
            mViewPoints.removeAllViews();
            imageViews = new ImageView[total];
            for(int i=0; i < total; i++){
                ImageView imageView = new ImageView(this);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(20,20);
                layoutParams.setMargins(5,0,5,0);
                imageView.setLayoutParams(layoutParams);
                imageViews[i] = imageView;

                if(i==currentPos){
                    imageViews[i].setBackgroundResource(R.drawable.shape_indicator_selected);
                }else{
                    imageViews[i].setBackgroundResource(R.drawable.shape_indicator_unselected);
                }
                mViewPoints.addView(imageViews[i]);
            }
        }
    }

    /**
     * Derives the dialing code from the SIM country ISO. Each CountryCodes entry is split at
     * commas; when its second field matches the upper-cased ISO, its first field becomes the code.
     * It writes to views that exist only after initView.
     */
    private void initCountryZipCode() {
        String CountryZipCode = "";

        TelephonyManager manager = (TelephonyManager) this
                .getSystemService(Context.TELEPHONY_SERVICE);
        String CountryID = manager.getSimCountryIso().toUpperCase();
        String[] countryCodes = getResources().getStringArray(
                R.array.CountryCodes);
        for (int i = 0; i < countryCodes.length; i++) {
            String[] g = countryCodes[i].split(",");
            // Stops at the first match. If nothing matches, the code stays empty and the view
            // shows just "+".
            if (g[1].trim().equals(CountryID.trim())) {
                CountryZipCode = g[0];
                break;
            }
        }
        Locale locale = new Locale("", CountryID);
        String countryname = locale.getDisplayCountry();
        selectedCountry.setText(countryname);
        countryCodeTV.setText("+" + CountryZipCode.trim());
    }

    /**
     * Inflates the number form and rebinds every field to the new views. It runs again on retry
     * and rebind, and each time a country chosen earlier is lost because fresh views are inflated.
     */
    private void initView() {
        setContentView(R.layout.activity_bind_device);
        ((TextView) findViewById(R.id.tv_titlebar_title)).setText(R.string.text_addfriend_device);
        findViewById(R.id.titlebar_cancel).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        tipsNoNetwork = findViewById(R.id.tips_no_network);
        tipsNoNetwork.setOnClickListener(listener);

        countryCodeTV = (TextView) findViewById(R.id.country_code);

        mobilePhoneNumberET = (EditText) findViewById(R.id.edittext_bind_device_mobile);
        selectCountryRL = (RelativeLayout) findViewById(R.id.select_country_rl);
        selectedCountry = (TextView) findViewById(R.id.selected_country);
        findViewById(R.id.bt_bind_device_ok).setOnClickListener(listener);
        selectCountryRL.setOnClickListener(listener);
        countryCodeTV.setOnClickListener(listener);
        Button haveProblemBT = (Button) findViewById(R.id.tv_bind_device_have_problem);
        // Underlines the label with HTML so it reads as a link to the help screen.
        haveProblemBT.setText(Html.fromHtml("<U>" + getString(R.string.text_have_problem) + "</U>"));
        haveProblemBT.setOnClickListener(listener);

        TextView tips = (TextView) findViewById(R.id.activate_device_tips);

        // deviceType only ever holds one of these two values, so exactly one branch runs. The
        // watch branch also hides the help button.
        switch (deviceType){
            case DEVICE_TYPE_SMART_UFO:
                tips.setText(R.string.text_addfriend_intro);
                findViewById(R.id.img_activate_device).setVisibility(View.VISIBLE);
                findViewById(R.id.img_activate_device_smartwatch).setVisibility(View.GONE);
                haveProblemBT.setVisibility(View.VISIBLE);
                break;
            case DEVICE_TYPE_SMART_WATCH:
                tips.setText(R.string.text_addfriend_intro_smartwatch);
                findViewById(R.id.img_activate_device).setVisibility(View.GONE);
                findViewById(R.id.img_activate_device_smartwatch).setVisibility(View.VISIBLE);
                haveProblemBT.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Expects mFriendName to be set already by the OK listener. The checks run in order: empty
     * input, the user's own account name, then phone number format. Only input that passes all
     * three goes to the server, whose answer arrives in mCheckRegisterCallback.
     */
    private void selectGroup() {
        mFriendName = mFriendName.trim();
        if (TextUtils.isEmpty(mFriendName)) {
            if (mobilePhoneNumberET != null) {
                mobilePhoneNumberET.setError(getString(R.string.text_input_device_phone));
            }
        } else if (mFriendName.equals(App.getCurrentUser().getUserName())) {
            CommonUtils.showToast(BindDeviceActivity.this, R.string.text_add_yourself);
        } else if (!ValidateUtil.isPhoneNumberValid(mFriendName)) {
            if (mobilePhoneNumberET != null) {
                mobilePhoneNumberET.setError(getString(R.string.text_adduser_tip_account_error));
            }
        } else {
            FSService.CheckRegisteredUsers(
                        BindDeviceActivity.this, mFriendName,
                    mCheckRegisterCallback);

        }
    }

    /**
     * Shows the invite prompt in the shared dialog. isRetry switches the texts to the "device not
     * flashing" retry wording used from the result screen.
     */
    public void showInviteMessageTips(final String friendName, boolean isRetry) {
        if(!isFinishing()){
            if (sendSMSDialog == null) {
                sendSMSDialog = new Dialog(cxt, R.style.Dialog);
                sendSMSDialog.setCanceledOnTouchOutside(false);
            }
            sendSMSDialog.show();
            sendSMSDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
            // setContentView inflates the layout again on each call. When isRetry is false, the
            // buttons therefore keep their default texts from the layout, not the retry texts from
            // an earlier call.
            sendSMSDialog.setContentView(R.layout.view_addfriend_sms_alert);

            TextView smsTextView = (TextView) sendSMSDialog.findViewById(R.id.tv_activate_device_sms);
            Button leftButton = (Button) sendSMSDialog.findViewById(R.id.img_activate_device_sms_close);
            Button rightButton = (Button) sendSMSDialog.findViewById(R.id.btn_activate_device_sms_ok);

            if (isRetry) {
                leftButton.setText(R.string.text_cancel);
                rightButton.setText(R.string.text_retry);
                smsTextView.setText(R.string.text_device_not_flashing_retry_tips);
            } else {
                smsTextView.setText(R.string.text_invitemessage_addfriend_dialog_tips);
            }

            // One listener serves both buttons, told apart by view id. Confirming leaves the
            // dialog open, and sendRequest then replaces its content with the sending view.
            OnClickListener dialogClickListener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (v.getId()) {
                        case R.id.img_activate_device_sms_close:
                            if (sendSMSDialog != null) {
                                sendSMSDialog.cancel();
                            }
                            break;

                        case R.id.btn_activate_device_sms_ok:
                            sendRequest(friendName);
                            break;

                        default:
                            break;
                    }
                }
            };

            leftButton.setOnClickListener(dialogClickListener);
            rightButton.setOnClickListener(dialogClickListener);
        }
    }

    //friendName 朋友的手机号
    private void sendRequest(final String friendName) {
        // Asks the server to allow the invitation. Only a return value of 1 leads on to sending
        // the SMS; any other value shows a failure toast. A non-zero msgCode does nothing here,
        // which leaves the pending timeout to show the failure view.
        FSService.requestFuncFriend(this, friendName, new HttpResultCallback(this) {
            @Override
            public void notifyResult(int msgCode, String[] resultStringArray) {
                if (msgCode == 0) {
                    int status = FSService.getReturnValue(resultStringArray);
                    switch (status) {
                        case 1: {
                            sendInviteMessage(friendName);
                        }
                        break;
                        default: {
                            // Other error
                            CommonUtils.showToast(BindDeviceActivity.this, BindDeviceActivity.this.getString(R.string.text_adduser_failed));
                        }
                        break;
                    }
                }
            }
        });
        // Runs right after the request is dispatched, not in the callback. The sending view and
        // its 30 s timer therefore start at once, before the server answers.
        setRequestSendingView(R.string.text_sending_request, true, false);
    }

    /**
     * Switches the shared dialog to the sending layout. The flags choose between an in-progress
     * state (spinner plus timeout) and a failed state (retry shown).
     */
    private void setRequestSendingView(int textResID, boolean showPB, boolean showRetryBT) {
        if (sendSMSDialog == null) {
            sendSMSDialog = new Dialog(cxt, R.style.Dialog);
            sendSMSDialog.setCanceledOnTouchOutside(false);
        }

        sendSMSDialog.setContentView(R.layout.view_addfriend_sms_sending);
        TextView sendingTextView = (TextView) sendSMSDialog.findViewById(R.id.tv_activate_device_sms_sending);
        sendingTextView.setText(textResID);

        ProgressBar sendingProgressBar = (ProgressBar) sendSMSDialog.findViewById(R.id.pb_activate_device_sms_sending);
        if (showPB) {
            // Each call with showPB queues one more message with what 0 after 30 000 ms.
            // removeMessages(0) in the receiver clears all of them at once.
            smsSendHandler.sendEmptyMessageDelayed(0, 30 * 1000);
            sendingProgressBar.setVisibility(View.VISIBLE);
        } else {
            sendingProgressBar.setVisibility(View.GONE);
        }

        View retryView = sendSMSDialog.findViewById(R.id.activate_device_sms_sending_retry);
        if (showRetryBT) {
            retryView.setVisibility(View.VISIBLE);
        } else {
            retryView.setVisibility(View.GONE);
        }
        // Retry closes the dialog and goes back to the number form, so the user starts again from
        // the entry step.
        sendSMSDialog.findViewById(R.id.img_activate_device_sms_sending_retry).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                sendSMSDialog.cancel();
                initView();
            }
        });
        // Cancel only closes the dialog and leaves the current screen as it is.
        sendSMSDialog.findViewById(R.id.img_activate_device_sms_sending_cancel).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sendSMSDialog != null) {
                    sendSMSDialog.cancel();
                }
            }
        });
    }

    /**
     * Called by the receiver when an SMS is reported sent. It closes the dialog if it is open and
     * moves to the result screen.
     */
    private void sendSMSSuccess() {
        if (sendSMSDialog != null && sendSMSDialog.isShowing()) {
            sendSMSDialog.dismiss();
        }

        initPage2View();
    }

    /**
     * Result screen shown after the invitation SMS is sent. The watch type swaps in its own intro,
     * image and button text. The left button reopens the invite dialog in retry mode with the same
     * mFriendName.
     */
    private void initPage2View() {
        setContentView(R.layout.view_bind_device_success);
        ((TextView) findViewById(R.id.tv_titlebar_title)).setText(R.string.text_addfriend_device);
        Button noResponseBT = (Button) findViewById(R.id.img_activate_device_close);

        if(DEVICE_TYPE_SMART_WATCH == deviceType){
            ((TextView) findViewById(R.id.activate_device_tips_tv)).setText(R.string.text_activate_device_smartwatch_intro);
            findViewById(R.id.img_activate_device).setVisibility(View.GONE);
            findViewById(R.id.img_activate_device_smartwatch).setVisibility(View.VISIBLE);
            noResponseBT.setText(R.string.text_device_smartwatch_not_flashing);
        }

        findViewById(R.id.titlebar_cancel).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Resends the invitation to the number stored when the form was submitted.
        noResponseBT.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showInviteMessageTips(mFriendName, true);
            }
        });

        findViewById(R.id.btn_activate_device_ok).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                resetPage2View();
            }
        });
    }

    /**
     * Changes the result screen in place, without inflating a new layout. It rewrites the tip and
     * both buttons so the user either confirms the message arrived or goes to the rebind step.
     */
    private void resetPage2View() {
        findViewById(R.id.img_activate_device).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.activate_device_tips_tv)).setText(R.string.text_bind_success_tips);
        Button leftBT = (Button) findViewById(R.id.img_activate_device_close);
        Button rightBT = (Button) findViewById(R.id.btn_activate_device_ok);
        leftBT.setText(R.string.text_didnot_receivde_msg);
        rightBT.setText(R.string.text_finish);
        leftBT.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                initStep5View();
            }
        });
        rightBT.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Last step in place: the left button returns to the number form to bind again, and the right
     * button closes the activity.
     */
    private void initStep5View() {
        findViewById(R.id.img_activate_device).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.activate_device_tips_tv)).setText(R.string.text_rebind_tips);
        Button leftBT = (Button) findViewById(R.id.img_activate_device_close);
        Button rightBT = (Button) findViewById(R.id.btn_activate_device_ok);
        leftBT.setText(R.string.text_rebind);
        rightBT.setText(R.string.text_exit);
        leftBT.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                initView();
            }
        });
        rightBT.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Must match both the IntentFilter in onCreate and the sent intent built in sendInviteMessage,
     * or the receiver never fires.
     */
    private final static String SENT_SMS_ACTION = "SENT_SMS_ACTION";
    /**
     * Tags the delivery report intent passed to sendTextMessage.
     */
    private final static String DELIVERED_SMS_ACTION = "DELIVERED_SMS_ACTION";

    /**
     * Receives the SMS sent result through the PendingIntent made in sendInviteMessage. Either
     * outcome cancels the pending timeout, so the failure view is not shown twice.
     */
    private BroadcastReceiver addFriendMessage = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // getResultCode holds the code SmsManager set on the broadcast. Only RESULT_OK counts
            // as success; every other code shows the failure view with retry.
            switch (getResultCode()) {
                case Activity.RESULT_OK:
                    sendSMSSuccess();
                    smsSendHandler.removeMessages(0);
                    break;
                default:
                    smsSendHandler.removeMessages(0);
                    setRequestSendingView(R.string.text_invitemessage_sms_send_failure, false, true);
                    break;
            }
        }
    };

    /**
     * Sends on a new thread. The outcome comes back on the main thread as the SENT_SMS_ACTION
     * broadcast. Exceptions are only logged, so after a failure here only the 30 s timeout reports
     * it.
     */
    private void sendInviteMessage(final String friendName) {
        new Thread() {
            @Override
            public void run() {
                try {
                    SmsManager smsManager = SmsManager.getDefault();
                    Intent sentIntent = new Intent(SENT_SMS_ACTION);
                    // Request code 0 and flags 0. Every part of the message shares this one sent
                    // PendingIntent.
                    PendingIntent sentPI = PendingIntent.getBroadcast(BindDeviceActivity.this, 0, sentIntent, 0);
                    Intent deliverIntent = new Intent(DELIVERED_SMS_ACTION);
                    PendingIntent deliverPI = PendingIntent.getBroadcast(BindDeviceActivity.this, 0, deliverIntent, 0);

                    // phone num as user name
                    String defaultText = "";
                    if (!TextUtils.isEmpty(friendName)) {
                        // Builds the text from the number and a string resource. For
                        // "+447700900123" it starts "hi++447700900123,".
                        defaultText = "hi+" + friendName + "," + BindDeviceActivity.this.getString(R.string.text_invite_sms);
                        // divideMessage splits text longer than one SMS into parts. Each part is
                        // sent to the same number.
                        List<String> contents = smsManager.divideMessage(defaultText);
                        for (String content : contents) {
                            Logger.i("Sending SMS: " + content);
                            smsManager.sendTextMessage(friendName, null, content, sentPI, deliverPI);
                        }
                    }
                } catch (Exception e) {
                    Logger.ex(e);
                }
            }
        }.start();
    }

    /**
     * Handles the registration check. Status "1" means the server answered; the second field is
     * then trimmed of its first and last characters and parsed as JSON to read "mesres".
     */
    HttpResultCallback mCheckRegisterCallback = new HttpResultCallback(this) {

        @Override
        public void notifyResult(int msgCode, String[] resultStringArray) {
            super.notifyResult(msgCode, resultStringArray);
            if (msgCode == 0) {
                String status = resultStringArray[0];
                if ("1".equalsIgnoreCase(status)) {
                    String checkRegisterResult = "";
                    try {
                        // For example, `[{"mesres":"1"}]` becomes `{"mesres":"1"}`, which yields
                        // "1" and leads to addFriend.
                        checkRegisterResult = new JSONObject(resultStringArray[1]
                                .substring(1, resultStringArray[1].length() - 1)).getString("mesres");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // "0" leads to the invite prompt, "1" adds the friend, and "2" marks the
                    // number as already a friend. If JSON parsing failed, the value stays "" and
                    // none of the branches runs.
                    if ("0".equalsIgnoreCase(checkRegisterResult)) {
                        // not registered
                        showInviteMessageTips(mFriendName, false);
                    } else if ("1".equalsIgnoreCase(checkRegisterResult)) {
                        addFriend();
                    } else if ("2".equalsIgnoreCase(checkRegisterResult)) {
                        // already a friend
                        if (mobilePhoneNumberET != null) {
                            mobilePhoneNumberET.setError(BindDeviceActivity.this.getString(R.string.text_addfriend_manually_isfriend));
                        }
                    }
                } else {
                    // Any status other than "1" is appended to the unknown error toast.
                    CommonUtils.showToast(BindDeviceActivity.this, BindDeviceActivity.this.getString(R.string.unkown_error)+status);
                }
            }
        }

    };

    /**
     * Handles the add-friend reply. Return value 1 ends the activity with a success toast, 3 and 7
     * have their own messages, and any other value is appended to the failure toast.
     */
    HttpResultCallback mAddFriendCallback = new HttpResultCallback(this) {
        @Override
        public void notifyResult(int msgCode, String[] resultStringArray) {
            super.notifyResult(msgCode, resultStringArray);
            if (msgCode == 0) {
                int status = FSService.getReturnValue(resultStringArray);
                Intent intent = null;
                switch (status) {
                    case 1:
                        CommonUtils.showToast(BindDeviceActivity.this, BindDeviceActivity.this.getString(R.string.text_adduser_device_friend_success));
                        BindDeviceActivity.this.finish();
                        break;
                    case 3:
                        CommonUtils.showToast(BindDeviceActivity.this, BindDeviceActivity.this.getString(R.string.text_adduser_usernotexisted));
                        break;
                    case 7:
                        CommonUtils.showToast(BindDeviceActivity.this,
                                BindDeviceActivity.this.getString(R.string.text_adduser_user_devicemaster));
                        // For return value 7 the activity ends with RESULT_OK and a null data
                        // intent.
                        BindDeviceActivity.this.setResult(Activity.RESULT_OK, intent);
                        BindDeviceActivity.this.finish();
                        break;
                    default:
                        CommonUtils.showToast(BindDeviceActivity.this, BindDeviceActivity.this.getString(R.string.text_adduser_failed) + status);
                        break;
                }
            }
        }
    };

    /**
     * One listener serves several form views, told apart by view id.
     */
    private OnClickListener listener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.img_add_friend_close:
                    finish();
                    break;

                case R.id.tips_no_network:
                    CommonUtils.openNetworkSetting(cxt);
                    break;

                case R.id.bt_bind_device_ok:
                    if(mobilePhoneNumberET != null){
                        // The country code view's text already carries "+", so the number becomes,
                        // e.g., "+44" + "7700900123" = "+447700900123". When the code is hidden
                        // or nothing is typed, the number is used as typed.
                        if(countryCodeTV.getVisibility()==View.VISIBLE
                                && !TextUtils.isEmpty(mobilePhoneNumberET.getText().toString().trim())){
                            // The country code view's text already carries "+", so the number
                            // becomes, for example, "+44" + "7700900123" = "+447700900123". When
                            // the code is hidden or nothing is typed, the number is used as typed.
                            mFriendName =  countryCodeTV.getText().toString().trim() + mobilePhoneNumberET.getText().toString().trim();
                        }else{
                            mFriendName = mobilePhoneNumberET.getText().toString().trim();
                        }
                    }
                    // Validation and the server check happen in selectGroup, which reads the
                    // mFriendName just built.
                    selectGroup();
                    break;
                case R.id.tv_bind_device_have_problem:{
                    Intent bindQAIntent = new Intent(BindDeviceActivity.this, BindDeviceQAActivity.class);
                    startActivity(bindQAIntent);
                    break;
                }
                case R.id.country_code:
                case R.id.select_country_rl:
                    Intent intent = new Intent(BindDeviceActivity.this, SelectCountryActivity.class);
                    // Only the resultCode is checked in onActivityResult, so request code 0 is not
                    // used to tell results apart.
                    startActivityForResult(intent, 0);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Adds the number to the group whose id is stored under "group_id_sos". When that key is
     * missing, an empty id is passed. The reply goes to mAddFriendCallback.
     */
    private void addFriend() {
        String sosGroupId = Configuration.getString("group_id_sos", "");
        FSService.requestFriend(this, sosGroupId, mFriendName, mAddFriendCallback);
    }

    /**
     * Made on the main thread as a field, so the timeout runs there and may touch the dialog. Any
     * message it gets shows the failure view with retry.
     */
    Handler smsSendHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            setRequestSendingView(R.string.text_invitemessage_sms_send_failure, false, true);
        }
    };


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the activity from any screen, not only the previous layout. super still
        // receives the key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        // tipsNoNetwork is null until initView runs, so the no-network banner only appears on the
        // form and later screens.
        if (!SystemHelper.hasNetwork(cxt)) {
            if (tipsNoNetwork != null) {
                tipsNoNetwork.setVisibility(View.VISIBLE);
            }

        } else if (tipsNoNetwork != null) {
            tipsNoNetwork.setVisibility(View.GONE);
        }
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(addFriendMessage);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Using the data from the Intent to display the selected country's name
        super.onActivityResult(requestCode, resultCode, data);
        // Acts only on result code 1, the code SelectCountryActivity answers with.
        if (resultCode == 1) {
            String countryname = data.getStringExtra("countryname");
            String countrycode = data.getStringExtra("countrycode");
            // An empty code hides both the country name and the code. The OK listener then uses
            // the typed number without a prefix.
            if (countrycode.length() == 0) {
                selectedCountry.setVisibility(View.GONE);
                countryCodeTV.setVisibility(View.GONE);
            } else {
                selectedCountry.setVisibility(View.VISIBLE);
                countryCodeTV.setVisibility(View.VISIBLE);
                selectedCountry.setText(countryname);
                countryCodeTV.setText("+" + countrycode.trim());
            }
        }
    }
}
