/*
 * Lets the user add a friend, an app user or a device, from a typed account or from an id passed
 * in the launching intent. selectGroup checks the account locally, then asks the server whether it
 * is registered, and mCheckRegisterCallback picks one path: a friend request through addFriend, an
 * offer to send an SMS invite, or a notice that the account is already a friend. The invite path
 * replaces the content view with alert and sending layouts. On the sending screen, a sent-SMS
 * broadcast receiver and a 30-second handler timeout each decide how it ends. mFriendType and
 * mFriendName are shared by all these steps, and retry resends to mFriendName.
 */
package com.evralix.familysafe.activity;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evralix.familysafe.R;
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

public class AddFriendManuallyActivity extends BaseActivity
{
	/**
	 * Values for mFriendType. Any other value, such as the -1 that getData stores when the intent
	 * has no type, gets the device layout and follows the device paths, because the code tests
	 * only for FRIEND_TYPE_APP_USER.
	 */
	public static final int FRIEND_TYPE_APP_USER = 0;
	public static final int FRIEND_TYPE_DEVICE = 1;
	
	/**
	 * Intent extra keys that getData reads; callers set them to skip the input form and to preset
	 * the type and account.
	 */
	public static String INTENT_ADD_FRIEND_WITHOUT_INPUT = "intent_add_friend_without_input";
	public static String INTENT_ADD_FRIEND_TYPE = "intent_add_friend_type";
	public static String INTENT_ADD_FRIEND_ID = "intent_add_friend_id";
	
	private int mFriendType = FRIEND_TYPE_APP_USER;
	@SuppressWarnings("unused")
	private String mGroupId;
	/**
	 * When true, the input form stays invisible and the intent's account is checked at once. Error
	 * paths then finish the activity through exitIfNotShowInputDialog, since there is no visible
	 * form to correct.
	 */
	private boolean notShowInputDialog = false;
    private EditText mNameEditText;
    private Button mAddButton;
    private LinearLayout addDeviceLL;
    private LinearLayout addHumanLL;
    private RelativeLayout addFriendLayout;
    
    private TextView countryCodeTV;
    private RelativeLayout selectCountryRL;
    private TextView selectedCountry;
    
    private TextView bindDeviceTipsTextView;
    private TextView tittleTextView;
    private TextView addFriendInfoTV;
    private String mFriendName;
    /**
     * Lets registerReceiver run at most once and unregisterReceiver run only after a registration.
     * Unregistering a receiver that was never registered throws IllegalArgumentException.
     */
    private boolean isReceiverRegistered = false;
    
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Must run before initView, which branches on mFriendType and notShowInputDialog.
		getData();
		setContentView(R.layout.activity_addfriend_manually);
		initView();
	}

	private void getData()
	{
		Intent intent = getIntent();
		if (intent != null)
		{
			notShowInputDialog = intent.getBooleanExtra(INTENT_ADD_FRIEND_WITHOUT_INPUT, false);
			// Defaults to -1 when the extra is absent, which neither case of the switches matches.
			mFriendType = intent.getIntExtra(INTENT_ADD_FRIEND_TYPE, -1);
			mFriendName = intent.getStringExtra(INTENT_ADD_FRIEND_ID);
		}
	}

	private void initView()
	{
		tittleTextView = (TextView) findViewById(R.id.add_friend_tittle_tv);
		LinearLayout addFriendTypeButtonLayout = (LinearLayout) this.findViewById(R.id.add_friend_type_button_ll);
		bindDeviceTipsTextView = (TextView) this.findViewById(R.id.add_friend_tips_tv);
		countryCodeTV = (TextView) this.findViewById(R.id.country_code);
		// For an unknown type the layout's own title stays, and the type buttons stay visible so
		// the user can pick one.
		switch (mFriendType)
		{
		case FRIEND_TYPE_APP_USER:
			tittleTextView.setText(R.string.text_addfriend_friend);
			addFriendTypeButtonLayout.setVisibility(View.GONE);
			countryCodeTV.setVisibility(View.GONE);
			break;
		case FRIEND_TYPE_DEVICE:
			tittleTextView.setText(R.string.text_addfriend_device);
			addFriendTypeButtonLayout.setVisibility(View.GONE);
			break;
		default:
			break;
		}
		
		addFriendLayout = (RelativeLayout) this.findViewById(R.id.add_friend_layout);
		// The check starts here, before the remaining views are found. For an app user it may
		// replace mFriendName with the checked account.
		if (notShowInputDialog)
		{
			addFriendLayout.setVisibility(View.INVISIBLE);
			selectGroup(mFriendName);
		}
		
		mNameEditText = (EditText)this.findViewById(R.id.edittext_addfriend_manually_name); 
		addFriendInfoTV = (TextView)this.findViewById(R.id.add_friend_info_tv); 
		selectCountryRL = (RelativeLayout)this.findViewById(R.id.select_country_rl);
		selectedCountry = (TextView)this.findViewById(R.id.selected_country);
		
		mAddButton = (Button)this.findViewById(R.id.btn_addfriend_manually_add);
		mAddButton.setOnClickListener(listener);
		findViewById(R.id.img_add_friend_close).setOnClickListener(listener);
		addDeviceLL = (LinearLayout)findViewById(R.id.add_friend_device_ll);
		addDeviceLL.setOnClickListener(listener);
		addHumanLL = (LinearLayout)findViewById(R.id.add_friend_human_ll);
		addHumanLL.setOnClickListener(listener);
		selectCountryRL.setOnClickListener(listener);
		countryCodeTV.setOnClickListener(listener);
		// initView also runs again after the alert views return to this layout, because
		// setContentView has replaced every view and they must be found again.
		refreshHintAndButtonByType();
	}

	private void refreshHintAndButtonByType()
	{
		// Runs again whenever a type button is tapped, so it sets every view it touches on both
		// branches.
		switch (mFriendType)
		{
		case FRIEND_TYPE_APP_USER:
			mNameEditText.setHint(R.string.text_addfriend_hint);
			selectCountryRL.setVisibility(View.GONE);
			addFriendInfoTV.setVisibility(View.GONE);
			bindDeviceTipsTextView.setVisibility(View.GONE);
			addHumanLL.setSelected(true);
			addDeviceLL.setSelected(false);
			break;
		case FRIEND_TYPE_DEVICE:
		default:
			addHumanLL.setSelected(false);
			addDeviceLL.setSelected(true);
			selectCountryRL.setVisibility(View.VISIBLE);
			addFriendInfoTV.setVisibility(View.GONE);
			mNameEditText.setHint(R.string.text_addfriend_device_hint);
			// Each switch to device resets the prefix to "+86", so a country picked earlier, say
			// "+44", is overwritten.
			String countryCode = "+86";
			countryCodeTV.setText(countryCode);
			
			bindDeviceTipsTextView.setVisibility(View.VISIBLE);
			break;
		}
	}
	
	private OnClickListener listener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			switch (v.getId())
			{
			case R.id.add_friend_device_ll:
				mFriendType = FRIEND_TYPE_DEVICE;
				refreshHintAndButtonByType();
				break;
				
			case R.id.add_friend_human_ll:
				mFriendType = FRIEND_TYPE_APP_USER;
				refreshHintAndButtonByType();
				break;
				
			case R.id.select_country_rl:
			case R.id.country_code:
				Intent intent = new Intent(AddFriendManuallyActivity.this, SelectCountryActivity.class);
				startActivityForResult(intent, 0);
				break;
				
			case R.id.img_add_friend_close:
				finish();
				break;
				
			case R.id.btn_addfriend_manually_add:
				// Debounces the add button so a quick double tap does not start two server checks.
				if (!SystemHelper.isFastDoubleClick())
				{
					String registerName = "";
					if (mNameEditText != null)
					{
						// mFriendName is whatever countryCodeTV shows plus the typed text. For
						// example, "+86" and "13800000000" give "+8613800000000". Only the typed
						// part goes to selectGroup. For a device, the prefixed value is what the
						// invite and retry use; an app user's is replaced by the checked account.
						mFriendName = countryCodeTV.getText().toString().trim() + mNameEditText.getText().toString().trim();
						registerName = mNameEditText.getText().toString().trim();
					}
					// hidden code that enables the accurate address preference
					if ("DEBUG_CODE_PLACEHOLDER".equalsIgnoreCase(registerName))
					{
						CommonUtils.AddAccurateAddrPre(AddFriendManuallyActivity.this, App.getCurrentUserId(),false);
					}
					else
					{
						// Only the typed text is validated. The country prefix is not part of the
						// account that selectGroup checks.
						selectGroup(registerName);
					}
				}
				break;
				
			default:
				break;
			}
		}
	};
	
	private void selectGroup(String friendName)
	{
		// Whitespace-only input counts as empty and shows the empty-account toast.
		String account = friendName.trim();
		if (TextUtils.isEmpty(account))
		{
			CommonUtils.showToast(AddFriendManuallyActivity.this, R.string.text_adduser_tip_null);
			exitIfNotShowInputDialog();
		}
		else if (account.equals(App.getCurrentUser().getUserName()))
		{
			// Compares the trimmed text before email lowercasing, so the case of the letters
			// matters here.
			CommonUtils.showToast(AddFriendManuallyActivity.this, R.string.text_add_yourself);
		}
		else
		{
			if (ValidateUtil.isEmail(account))
			{
				if (!ValidateUtil.isEmailValid(account))
				{
					CommonUtils.showToast(AddFriendManuallyActivity.this, R.string.text_register_email_error);
					exitIfNotShowInputDialog();
					return;
				}
				account = account.toLowerCase(Locale.getDefault());
			}
			else if (!(ValidateUtil.isAutoRegister(account) || ValidateUtil.isPhoneNumberValid(account)))
			{
				CommonUtils.showToast(AddFriendManuallyActivity.this, R.string.text_adduser_tip_account_error);
				exitIfNotShowInputDialog();
				return;
			}
			if (mFriendType == FRIEND_TYPE_APP_USER)
			{
				// the friend request, invite and retry go to the account checked here
				mFriendName = account;
			}
			
			// The server check is asynchronous; its answer arrives in mCheckRegisterCallback.
			FSService.CheckRegisteredUsers(AddFriendManuallyActivity.this, account, mCheckRegisterCallback);
		}
	}
	
	/**
	 * Closes the activity only in no-input mode. With the form visible, the user stays to edit the
	 * input.
	 */
	private void exitIfNotShowInputDialog()
	{
		if (notShowInputDialog)
		{
			finish();
		}
	}
	
	/**
	 * Fires when the sending timeout expires and shows the failure view with retry, whatever
	 * message arrived.
	 */
	Handler smsSendHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			setRequestSendingView(R.string.text_invitemessage_request_send_failure, false, true);
		}
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// Result code 1 marks a country choice, and data is expected non-null then. A countrycode
		// of "44" becomes "+44".
		if (resultCode == 1)
		{
			String countryname = data.getStringExtra("countryname");
			String countrycode = "+" + data.getStringExtra("countrycode");
			selectedCountry.setText(countryname);
			countryCodeTV.setText(countrycode.trim());
		}
	}
	
	/**
	 * Swaps in the invite alert. In retry mode the left button closes the activity; otherwise it
	 * rebuilds the input form. The right button sends to friendName in both modes.
	 */
	public void showInviteMessageTips(final String friendName, final boolean isRetry)
	{
		setContentView(R.layout.view_addfriend_sms_alert);
		TextView smsTextView = (TextView) AddFriendManuallyActivity.this.findViewById(R.id.tv_activate_device_sms);
		Button leftBT = (Button)findViewById(R.id.img_activate_device_sms_close);
		Button rightBT = (Button)findViewById(R.id.btn_activate_device_sms_ok);
		if (mFriendType == FRIEND_TYPE_APP_USER)
		{
			smsTextView.setText(R.string.text_invitemessage_addfriend_dialog_friend_tips);
		}
		else
		{
			if (isRetry)
			{
				leftBT.setText(R.string.text_cancel);
				rightBT.setText(R.string.text_retry);
				smsTextView.setText(R.string.text_device_not_flashing_retry_tips);
			}
			else
			{
				smsTextView.setText(R.string.text_invitemessage_addfriend_dialog_tips);
			}
		}
		
		if (isRetry)
		{
			leftBT.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v)
				{
					finish();
				}});
		}
		else
		{
			leftBT.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v)
				{
					setContentView(R.layout.activity_addfriend_manually);
					initView();
				}});
		}
		
		rightBT.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				sendRequest(friendName);
			}
		});
	}
	
	/**
	 * App users get the SMS invite directly. Devices are first registered with the server, and the
	 * SMS is sent only when the returned status is 1.
	 */
	private void sendRequest(final String friendName)
	{
		if (mFriendType == FRIEND_TYPE_APP_USER)
		{
			sendInviteMessage(friendName);
		}
		else
		{
			FSService.requestFuncFriend(AddFriendManuallyActivity.this, friendName, new HttpResultCallback(AddFriendManuallyActivity.this)
			{
				
				@Override
				public void notifyResult(int msgCode, String[] resultStringArray)
				{
					if (msgCode == 0)
					{
						int status = FSService.getReturnValue(resultStringArray);
						switch (status)
						{
						case 1:
							sendInviteMessage(friendName);
							break;
						default:
							CommonUtils.showToast(AddFriendManuallyActivity.this, getString(R.string.text_adduser_failed));
						}
					}
				}
			});
		}
		// Runs straight after the async request starts, so the sending view appears before the
		// server answers. A device status other than 1 only toasts, and the screen stays until the
		// timeout.
		setRequestSendingView(R.string.text_sending_request, true, false);
	}
	
	/**
	 * Rebuilds the sending layout each time it is called, and rebinds retry and cancel to the new
	 * views.
	 */
	private void setRequestSendingView(int textResID, boolean showPB, boolean showRetryBT)
	{
		// Listens for the SENT_SMS_ACTION broadcast that sendInviteMessage attaches to each SMS
		// part. Registered once; onDestroy unregisters it.
		if (!isReceiverRegistered)
		{
			registerReceiver(addFriendMessage, new IntentFilter("SENT_SMS_ACTION"));
			isReceiverRegistered = true;
		}
		setContentView(R.layout.view_addfriend_sms_sending);
		final TextView sendingTextView = (TextView) AddFriendManuallyActivity.this.findViewById(R.id.tv_activate_device_sms_sending);
		sendingTextView.setText(textResID);
		final ProgressBar sendingProgressBar = (ProgressBar)findViewById(R.id.pb_activate_device_sms_sending);
		if (showPB)
		{
			// Each call with showPB queues one more 30-second timeout. removeMessages(0) in the
			// receiver clears all of them at once.
			smsSendHandler.sendEmptyMessageDelayed(0, 30000);
			sendingProgressBar.setVisibility(View.VISIBLE);
		}
		else
		{
			sendingProgressBar.setVisibility(View.GONE);
		}
		View retryView = findViewById(R.id.activate_device_sms_sending_retry);
		if (showRetryBT)
		{
			retryView.setVisibility(View.VISIBLE);
		}
		else
		{
			retryView.setVisibility(View.GONE);
		}
		// Retry resends to mFriendName. It is reset by selectGroup for an app user and otherwise
		// holds the prefixed number typed in or the intent's id.
		findViewById(R.id.img_activate_device_sms_sending_retry).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				sendingTextView.setText(R.string.text_sending_request);
				sendingProgressBar.setVisibility(View.VISIBLE);
				sendRequest(mFriendName);
			}
		});
		
		findViewById(R.id.img_activate_device_sms_sending_cancel).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				finish();
			}
		});
	}
	
	/**
	 * Rewrites the tips and buttons of the activation layout: the left button leads to
	 * initStep5View's rebind prompt and the right one finishes. It finds views by id without
	 * setting that layout, so the layout must already be current.
	 */
	@SuppressWarnings("unused")
	private void resetPage2View()
	{
		this.findViewById(R.id.img_activate_device).setVisibility(View.GONE);
		((TextView) findViewById(R.id.activate_device_tips_tv)).setText(R.string.text_bind_success_tips);
		Button leftBT = (Button)findViewById(R.id.img_activate_device_close);
		Button rightBT = (Button)findViewById(R.id.btn_activate_device_ok);
		leftBT.setText(R.string.text_didnot_receivde_msg);
		rightBT.setText(R.string.text_finish);
		leftBT.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v)
			{
				initStep5View();
			}});
		rightBT.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v)
			{
				finish();
			}});
	}
	

	/**
	 * Turns the same activation layout into a rebind prompt. Rebind returns to the input form
	 * through setContentView and initView; exit finishes.
	 */
	private void initStep5View()
	{
		findViewById(R.id.img_activate_device).setVisibility(View.GONE);
		((TextView) findViewById(R.id.activate_device_tips_tv)).setText(R.string.text_rebind_tips);
		Button leftBT = (Button)findViewById(R.id.img_activate_device_close);
		Button rightBT = (Button)findViewById(R.id.btn_activate_device_ok);
		leftBT.setText(R.string.text_rebind);
		rightBT.setText(R.string.text_exit);
		leftBT.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v)
			{
				setContentView(R.layout.activity_addfriend_manually);
				initView();
			}});
		rightBT.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v)
			{
				finish();
			}});
	}
	
	/**
	 * Sends on a background thread so the SMS calls do not block the UI. Results come back through
	 * the SENT_SMS_ACTION broadcast, not through a return value.
	 */
	private void sendInviteMessage(final String friendName)
	{
		new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					SmsManager smsManager = SmsManager.getDefault();
					Intent sentIntent = new Intent("SENT_SMS_ACTION");
					// Request code 0 and flags 0 give one PendingIntent for every part, so each
					// part sends its own SENT_SMS_ACTION broadcast to addFriendMessage.
					PendingIntent sentPI = PendingIntent.getBroadcast(AddFriendManuallyActivity.this, 0,
					    sentIntent, 0);
					Intent deliverIntent = new Intent("DELIVERED_SMS_ACTION");
					PendingIntent deliverPI = PendingIntent.getBroadcast(AddFriendManuallyActivity.this, 0,
					    deliverIntent, 0);
					if (!TextUtils.isEmpty(friendName))
					{
						// For friendName "+8613800000000" the text starts "hi++8613800000000,"
						// followed by the localized invite text.
						String defaultText = "hi+" + friendName + "," + AddFriendManuallyActivity.this.getString(R.string.text_invite_sms);
						List<String> contents = smsManager.divideMessage(defaultText);
						// divideMessage splits text too long for one SMS into parts. The first
						// RESULT_OK broadcast finishes the activity.
						for (String content : contents)
						{
							Logger.i("Sending SMS: " + content);
							smsManager.sendTextMessage(friendName, null, content, sentPI, deliverPI);
						}
					}
				}
				catch (Exception e)
				{
					// Failures are only logged, so no broadcast arrives and the 30-second timeout
					// shows the failure view. An empty friendName likewise sends nothing and waits
					// for that timeout.
					Logger.ex(e);
				}  
			}
		}.start();
	}
	
	/**
	 * Requests the friendship in the group whose id is stored under "group_id_sos", or "" if none
	 * is stored. The answer goes to mAddFriendCallback.
	 */
	private void addFriend()
	{
		String sosGroupId = Configuration.getString("group_id_sos", "");
		FSService.requestFriend(AddFriendManuallyActivity.this, sosGroupId, mFriendName, mAddFriendCallback);
	}
	
	/**
	 * Handles sent-SMS results on the main thread. Success cancels the pending timeouts and closes
	 * the activity; any other result code shows the failure view with retry.
	 */
	private BroadcastReceiver addFriendMessage = new BroadcastReceiver() {
		@Override  
		public void onReceive(Context context, Intent intent) {  
				switch(getResultCode())
				{
				case Activity.RESULT_OK:
					smsSendHandler.removeMessages(0);
					CommonUtils.showToast(AddFriendManuallyActivity.this, R.string.text_addfriend_tip_invitemessage_sendsuccess);
					finish();
					break;
				default:
					setRequestSendingView(R.string.text_invitemessage_sms_send_failure, false, true);
					break;
				}
				
				// Runs after either branch, so in no-input mode a send failure also closes the
				// screen.
				exitIfNotShowInputDialog();
			}
		};
	
	/**
	 * Reads the server's lookup reply: element 0 is the request status and element 1 holds the
	 * registration state.
	 */
	HttpResultCallback mCheckRegisterCallback = new HttpResultCallback(this)
    {
    	@Override
    	public void notifyResult(int msgCode, String[] resultStringArray)
    	{
    		super.notifyResult(msgCode, resultStringArray);
    		if (msgCode == 0)
    		{
    			String status = resultStringArray[0];
    			if ("1".equalsIgnoreCase(status))
    			{
    				// Stays "" when parsing fails, which matches none of the branches below, so
    				// nothing further happens.
    				String result = "";
    				try
					{
						// Drops one wrapping character from each end before parsing. For example
						// "[{\"mesres\":\"1\"}]" becomes "{\"mesres\":\"1\"}", and the result is
						// "1", which calls addFriend.
						result = (new JSONObject(resultStringArray[1].substring(1,resultStringArray[1].length()-1)).getString("mesres"));
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}
    				if ("0".equalsIgnoreCase(result)) // not registered yet: offer an SMS invite
    				{
    					showInviteMessageTips(mFriendName, false);
    				}
    				else if ("1".equalsIgnoreCase(result))
    				{
    					addFriend();
    				}
    				else if ("2".equalsIgnoreCase(result))
    				{
    					if (addFriendInfoTV != null)
    					{
							addFriendInfoTV.setVisibility(View.VISIBLE);
							addFriendInfoTV.setText(R.string.text_addfriend_manually_isfriend);
						}
    					
    					exitIfNotShowInputDialog();
    				}
    			}
    			else
    			{
    				CommonUtils.showToast(AddFriendManuallyActivity.this,
    						getString(R.string.unkown_error) + status);
    				exitIfNotShowInputDialog();
    			}
    		}
    	}
    };
    /**
     * Maps the friend-request status: 1 succeeds with a toast for the current type, 3 means no
     * such user, 7 reports a device-master account, and any other status shows a failure toast
     * with the code appended.
     */
    HttpResultCallback mAddFriendCallback = new HttpResultCallback(this)
    {
    	@Override
    	public void notifyResult(int msgCode, String[] resultStringArray)
    	{
    		super.notifyResult(msgCode, resultStringArray);
    		if (msgCode == 0)
    		{
    			int status = FSService.getReturnValue(resultStringArray);
    			Intent intent = null;
    			switch (status)
    			{
    				case 1:
						if (mFriendType == FRIEND_TYPE_APP_USER)
						{
							CommonUtils.showToast(AddFriendManuallyActivity.this,
									getString(R.string.text_adduser_success));
						}
						else
						{
							CommonUtils.showToast(AddFriendManuallyActivity.this,
									getString(R.string.text_adduser_device_friend_success));
						}
    					finish();
    					break;
    				case 3:
    					CommonUtils.showToast(AddFriendManuallyActivity.this,
    							getString(R.string.text_adduser_usernotexisted));
    					exitIfNotShowInputDialog();
    					break;

					case 7:
						CommonUtils.showToast(AddFriendManuallyActivity.this,
								getString(R.string.text_adduser_user_devicemaster));
						// Reports RESULT_OK with no data intent, so a caller sees only the result
						// code.
						setResult(RESULT_OK, intent); 
						finish(); 
						break;
						
					default:
						CommonUtils.showToast(AddFriendManuallyActivity.this,
						    getString(R.string.text_adduser_failed)+status);
						exitIfNotShowInputDialog();
						break;
    			}
    		}
    	}
    };
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Back always finishes, and the event is then passed to the default handling as well.
    	if(keyCode == KeyEvent.KEYCODE_BACK){
    		finish();
    	}
    	return super.onKeyDown(keyCode, event);
    }
	
	@Override
	protected void onPause()
	{
		super.onPause();
		// Reports pause and resume to the analytics agent so this screen's sessions are counted.
		MobclickAgent.onPause(this);
	}
	@Override
	protected void onResume()
	{
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onDestroy()
	{
		// The receiver exists only after setRequestSendingView has run, so the flag decides
		// whether to unregister.
		if (isReceiverRegistered)
		{
			unregisterReceiver(addFriendMessage);
		}
		super.onDestroy();
	}
}
