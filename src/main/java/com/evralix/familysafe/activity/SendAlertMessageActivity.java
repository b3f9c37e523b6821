/*
 * Drives the emergency alert screen: on open it starts a 10-second vibrating countdown that sends
 * the alert automatically unless the user touches a button first, and it requests the current
 * location at the same time. Sending needs a location fix; it can text the SOS group members by
 * SMS, then it posts the alert to the server with an email flag taken from configuration and any
 * typed text. The user can instead record audio for up to 11 seconds; stopping or timing out sends
 * the alert, and after the server confirms the alert the recording is uploaded. Location, network
 * and timer callbacks all update the shared view fields and the location and hasAudio state.
 */
package com.evralix.familysafe.activity;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.evralix.audiorecord.RecMicToMp3;
import com.evralix.familysafe.R;
import com.evralix.familysafe.app.App;
import com.evralix.familysafe.bislogic.FSService;
import com.evralix.familysafe.bislogic.HttpResultCallback;
import com.evralix.familysafe.config.Configuration;
import com.evralix.familysafe.db.table.GroupFriendTable;
import com.evralix.familysafe.location.MyLocationListener;
import com.evralix.familysafe.location.MyLocationManager;
import com.evralix.familysafe.log.Logger;
import com.evralix.familysafe.model.FSGroupFriend;
import com.evralix.familysafe.model.FSUser;
import com.evralix.familysafe.model.MyLocation;
import com.evralix.familysafe.utils.CommonUtils;
import com.evralix.familysafe.utils.FileUtil;
import com.evralix.familysafe.utils.LocationUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SendAlertMessageActivity extends BaseActivity {

	private Button mSenNowButton;
	private Button mCancelButton;
	private TextView mTipsText;
	private ImageView countdownIV;
	private EditText mContentET;

	/**
	 * Stays null until the first location fix arrives; while it is null sendAlertMessage does
	 * nothing, so neither the countdown nor a button can send.
	 */
	private MyLocation location = null;
	private Context cxt;
	private Vibrator mVibrator;
	private DownTimer mdownTimer;
	private AudioRecordTimer mAudioRecordTimer;

	private ImageView mAudioRecorder;
	private Button mSendAudioButton, mSendTextButton;

	/**
	 * Recorder that writes to audiorecord.mp3 in the product folder.
	 */
	private RecMicToMp3 mRecMicToMp3 = new RecMicToMp3(FileUtil.getProductFolder() + File.separatorChar + "audiorecord.mp3", 8000);

	/**
	 * Cached SOS group id; it is refreshed from Configuration before each server send and appended
	 * to the audio upload query when non-empty.
	 */
	private String sosGroupId = "";
	private List<FSGroupFriend> groupFriends = new ArrayList<FSGroupFriend>();

	/**
	 * Set once a recording is stopped, either by the user or by the 11-second timer; a successful
	 * alert send then calls uploadAlertAudioRecord.
	 */
	private boolean hasAudio = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_send_alert);
		cxt = this;
		// When no id is stored, CommonUtils is asked to fetch it; the send path reads the id from
		// Configuration again rather than relying on this field.
		sosGroupId = Configuration.getString("group_id_sos", "");
		if( TextUtils.isEmpty( sosGroupId )){
			CommonUtils.getSOSGroupID( cxt );
		}

		getCurrentLocation();
		mSenNowButton = (Button) findViewById(R.id.btn_sendalert_send);
		mCancelButton = (Button) findViewById(R.id.btn_sendalert_cancel);
		mTipsText = (TextView) findViewById(R.id.tv_alert_tip);
		mAudioRecorder = (ImageView) findViewById(R.id.img_alert_audiorecorder);
		mSendAudioButton = (Button) findViewById(R.id.btn_sendalert_audiosend);
		mSendTextButton = (Button) findViewById(R.id.btn_sendalert_text);
		mContentET = (EditText) findViewById(R.id.img_alert_text);
		
		FSUser user = App.getCurrentUser();
		// A settings value of 1 switches the tip to the nearby variant.
		if( user!=null && 1 == user.getSettings() ){
			mTipsText.setText( R.string.text_sendalertmessage_msg_title_nearby );
		}

		mSenNowButton.setOnClickListener(listener);
		mCancelButton.setOnClickListener(listener);
		mSendAudioButton.setOnClickListener(listener);
		mSendTextButton.setOnClickListener(listener);
		countdownIV = (ImageView) findViewById(R.id.iv_send_alert_count);
		mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		// set vibrate time
		mdownTimer = new DownTimer( 10 * 1000, 1000 );
		mdownTimer.start();

		// Created here but started only when recording begins, so a recording is capped at 11
		// seconds.
		mAudioRecordTimer = new AudioRecordTimer(11*1000, 1000);
		// Recorder status messages: codes 0 and 1 are ignored, and any other code shows the
		// record-failed toast.
		mRecMicToMp3.setHandle(new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0:
				case 1:
					break;
				default:
					CommonUtils.showToast( SendAlertMessageActivity.this, R.string.record_failed);
					break;
				}
			}
		});
	}

	private boolean isRecording() {
		// Null-safe check that the audio button uses to decide between starting and stopping a
		// recording.
		return mRecMicToMp3 != null && mRecMicToMp3.isRecording();
	}

	private void startAlertAudioRecord() {
		// Starts the recorder and its 11-second timer together, then swaps the countdown image,
		// text button and input for the microphone view, with the tip reset to a 00:00:00 clock.
		mRecMicToMp3.start();
		mAudioRecordTimer.start();
		countdownIV.setVisibility( View.GONE );
		mSendTextButton.setVisibility( View.GONE );
		mContentET.setVisibility( View.GONE );
		mAudioRecorder.setVisibility(View.VISIBLE);
		mTipsText.setText( "00:00:00" );
		mTipsText.setTextSize( 18 );
	}

	private void stopAlertAudioRecord() {
		// Cancelling the timer before sending stops its onFinish from sending a second time.
		cancelRecord();
		mSendAudioButton.setText( R.string.text_sendalert_send_stopaudio );
		mTipsText.setText( R.string.text_sendalertmessage_msg_title );
		hasAudio = true;
		sendAlertMessage();
	}

	private void sendAlertMessage() {
		// Without a location fix this returns silently; SMS goes out first if AlertSMS is enabled,
		// then the server request, with email flag 1 or 0 from the AlertEmail setting.
		if (location != null) {
			if (Configuration.getBoolean("AlertSMS", false)) {
				sendAlertBySMS(location.getAddress());
			}

			if (Configuration.getBoolean("AlertEmail", false)) {
				sendAlertByEmailOrApp(1);
			} else {
				sendAlertByEmailOrApp(0);
			}
		}
	}

	public void uploadAlertAudioRecord() {
		// Builds the upload request as a query string of api name, user id and session id, plus
		// gid when an SOS group id is known.
		String queryString = "?api=" + FSService.ServiceName.UploadAlertAudio.toString() + "&uid=" + App.getCurrentUserId() + "&ssid=" + App.getSessionId();
		if (!TextUtils.isEmpty(sosGroupId)) {
			queryString += "&gid=" + sosGroupId;
		}
		Logger.d("queryString " + queryString);

		FSService.UploadAlertAudio(cxt, queryString, new HttpResultCallback(cxt) {
			@Override
			public void notifyResult(int msgCode, String[] resultStringArray) {
				super.notifyResult(msgCode, resultStringArray);
				// Only msgCode 0 means the request completed; a return value of 1 shows the
				// success state and any other value goes to showAudioRetry.
				if (msgCode == 0) {
					int status = FSService.getReturnValue(resultStringArray);
					switch (status) {
					case 1:
						sendAlertSuccess();
						break;
					default:
						showAudioRetry();
						break;
					}
				}
			}
		});
	}

	private void sendAlertSuccess() {
		// Final state: the success image and tip are shown, and the recorder, input and send
		// button are hidden.
		countdownIV.setImageResource( R.drawable.ic_alertmessage_koala_success );
        countdownIV.setVisibility( View.VISIBLE );
        mAudioRecorder.setVisibility(View.GONE);
        mContentET.setVisibility( View.GONE );
        mTipsText.setVisibility( View.VISIBLE );
        mTipsText.setText( R.string.text_sendalert_success_tip );
        mSenNowButton.setVisibility( View.GONE );
	}

	private void showAudioRetry() {

	}

	private void sendAlertBySMS(String address) {
		// Reads the group id from Configuration instead of the field and keeps the loaded members
		// in groupFriends.
		String sosGroupId = Configuration.getString("group_id_sos", "");
		groupFriends = GroupFriendTable.getRecords( sosGroupId );
		if( groupFriends!=null && groupFriends.size()>0 ){
			try {
				// An empty broadcast intent is used as the sent-status intent for every message.
				PendingIntent pendIntent = PendingIntent.getBroadcast(this, 0, new Intent(), 0);
				SmsManager smsManager = SmsManager.getDefault();
				String myMobile = App.getCurrentUser().getMobile();
				for (int i = 0; i < groupFriends.size(); i++) {
					FSGroupFriend euser = groupFriends.get(i);
					String mobile = euser.getMobile();
					int platformType = euser.getPlatformTypeId();
					Logger.d("sendAlertBySMS(): " + mobile + "platformType:" + platformType);
					// Skips empty numbers, platform types outside 1 to 3 and the user's own number
					// compared ignoring case; for example, a member with platform type 4 gets no
					// SMS.
					if (!TextUtils.isEmpty(mobile) && (platformType < 4 && platformType > 0) && mobile.equalsIgnoreCase(myMobile)==false) {
						// The message body is the alert SMS text followed by the location address.
						smsManager.sendTextMessage(mobile, null, getString(R.string.text_alert_sms) + address, pendIntent, null);
					}
				}
			} catch (Exception e) {
				// Any exception, including one from a single send, is logged and ends the loop for
				// the remaining members.
				Logger.ex(e);
			}
		}
	}

	private void sendAlertByEmailOrApp(int emailFlag) {
		String content = null;
		// Whatever the text field holds, empty or not, is sent as the alert content.
		if (mContentET != null) {
			content = mContentET.getText().toString();
		}
		sosGroupId = Configuration.getString("group_id_sos", "");
		FSService.SendAlertToGroup(this, sosGroupId, content, location, emailFlag, new HttpResultCallback(this) {
			@Override
			public void notifyResult(int msgCode, String[] resultStringArray) {
				// msgCode 2 switches to the sending state; msgCode 0 carries the server result,
				// where 1 means success and also starts the audio upload when a recording exists.
				if (msgCode == 2) {
					setSendingUI();
				}
				if (msgCode == 0) {
					int status = FSService.getReturnValue(resultStringArray);
					switch (status) {
					case 1:
						sendAlertSuccess();
						if( hasAudio ) uploadAlertAudioRecord();
						break;
					default:
						break;
					}
				}
			}
		});
	}

	private void setSendingUI() {
		// Shows the sending label on a non-clickable send button and hides the audio and text
		// choices.
		mSenNowButton.setText(R.string.text_sendalert_sending);
		mSenNowButton.setVisibility(View.VISIBLE);
		mSenNowButton.setClickable(false);
		mSendAudioButton.setVisibility(View.GONE);
		mSendTextButton.setVisibility( View.GONE );
	}

	private List<FSUser> getUsers() {
		List<FSUser> userList = new ArrayList<FSUser>();
		return userList;
	}

	private void getCurrentLocation() {
		// Initializes the shared location manager with this activity before requesting a fix.
		MyLocationManager.getInstance().initialize(this);
		MyLocationManager.getInstance().requireLocation(new MyLocationListener() {
			@Override
			public void notify(int msgCode, final MyLocation mLocation) {
				// Code 1 is a fix and code 2 a failure; both pass their work to runOnUiThread
				// before touching views or the location field.
				switch (msgCode) {
				case 1: {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							location = mLocation;
							// A fix without an address triggers reverse geocoding, and the send
							// label replaces the button's earlier text in either case.
							if (location != null && TextUtils.isEmpty(location.getAddress())) {
								initLocationAddrFromEvralix();
							}
							mSenNowButton.setText(R.string.text_sendalertmessage_btn_send);
						}
					});
				}
					break;
				case 2: {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// After a failure the button still responds to clicks, but a send does
							// nothing while location is null.
							mSenNowButton.setText(R.string.text_profile_getlocation_failed);
							CommonUtils.showToast(cxt, R.string.text_nolocation);
						}
					});
				}
					break;
				default:
					break;
				}
			}
		});
	}

	private void initLocationAddrFromEvralix() {
		MyLocation mLocation = location;
		if (mLocation != null) {
			// Asks the server for an address; a return value of 1 with a non-empty Address fills
			// in the location, and any other result falls back to initLocationAddrFromMapProvider.
			FSService.geocodeReverse(this, mLocation.getLatitude(), mLocation.getLongitude(), new HttpResultCallback(this) {
				@Override
				public void notifyResult(int msgCode, String[] resultStringArray) {
					if (msgCode == 0) {
						int returnResult = FSService.getReturnValue(resultStringArray);
						switch (returnResult) {
						case 1:
							Map<String, String> item = FSService.getReturnItem(resultStringArray);
							String addrString = item == null ? null : item.get("Address");
							if (!TextUtils.isEmpty(addrString)) {
								location.setAddress(addrString);
							} else {
								initLocationAddrFromMapProvider();
							}
							break;
						default:
							initLocationAddrFromMapProvider();
							break;
						}
					}
				}
			});
		}
	}

	private void initLocationAddrFromMapProvider() {
		if (location == null || Configuration.isGoogleMapProvider()) {
			LocationUtils.getAddressFromGoogleByLocation(location);
		}
	}

	private void cancelVibrateAndCountDown() {
		// Stops the vibration and the auto-send countdown; every button click calls this first.
		if (mVibrator != null)
			mVibrator.cancel();
		if (mdownTimer != null)
			mdownTimer.cancel();
	}

	private void cancelRecord() {
		// Stops the recorder and its timer; used both when the user ends a recording and in
		// onDestroy.
		if (mRecMicToMp3 != null) {
			mRecMicToMp3.stop();
		}
		if (mAudioRecordTimer != null) {
			mAudioRecordTimer.cancel();
		}
	}

	@Override
	protected void onDestroy() {
		// Cancelling here keeps a pending countdown or recording timer from sending the alert
		// after the screen is gone.
		cancelVibrateAndCountDown();
		cancelRecord();
		super.onDestroy();
	}

	class DownTimer extends CountDownTimer {

		public DownTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		/****
		 * Countdown is over: stop vibrating and send the alert.
		 */
		@Override
		public void onFinish() {
			mVibrator.cancel();
			sendAlertMessage();
		}

		@Override
		public void onTick(long millisUntilFinished) {
			mVibrator.vibrate(600);
			// For example, millisUntilFinished 1500 gives (1500 - 1000) / 1000 = 0, so that tick
			// vibrates twice; 5000 gives 4 and only one call.
			long mTime = (millisUntilFinished - 1000) / 1000;
			if (mTime <= 0) {
				mVibrator.vibrate(600);
			}
		}

	}

	class AudioRecordTimer extends CountDownTimer {

		public AudioRecordTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			// Reaching the 11-second limit stops the recording, marks the audio as present and
			// sends the alert, the same as a user stop.
			mRecMicToMp3.stop();
			mSendAudioButton.setText( R.string.text_sendalert_send_stopaudio );
			mAudioRecorder.setImageResource( R.drawable.microphone01 );
			hasAudio = true;
			sendAlertMessage();
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Elapsed seconds are 11 minus the whole seconds left: 7400 ms left gives mTime 7 and
			// shows 00:00:04; a value above 9 drops the padding zero, as in 00:00:10; a tick with
			// less than a second left leaves the text unchanged.
			long mTime = millisUntilFinished/1000;
			long time = 11 - mTime;
			if( mTime > 0 ){
				if( time > 9 ){
					mTipsText.setText( "00:00:" + String.valueOf( time ) );
				} else {
					mTipsText.setText( "00:00:0" + String.valueOf( time ) );
				}
			}
		}

	}

	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			cancelVibrateAndCountDown();
			switch (view.getId()) {
			case R.id.btn_sendalert_send:
				// Clicks are ignored while the button shows the location-loading text.
				String currentDisplay = mSenNowButton.getText().toString();
				if (!currentDisplay.equalsIgnoreCase(getString(R.string.text_profile_location_loading))) {
					sendAlertMessage();
				}
				break;
			case R.id.btn_sendalert_audiosend:
			    // 按下语音录制按钮时
				mSenNowButton.setVisibility( View.GONE );
				// The first press starts recording and relabels this button as send; the next
				// press stops the recording and sends.
				if (!isRecording()) {
					startAlertAudioRecord();
					mSendAudioButton.setText( R.string.text_sendalertmessage_btn_send );
				} else {
					stopAlertAudioRecord();
				}
				break;

			case R.id.btn_sendalert_text:
			    // 按下文字按钮时
			    mContentET.setVisibility( View.VISIBLE );
			    // The input takes the place of the countdown image and the audio and text buttons;
			    // its text goes out with the next send.
			    countdownIV.setVisibility( View.GONE );
			    mSendAudioButton.setVisibility( View.GONE );
				mSendTextButton.setVisibility( View.GONE );
				break;
				
			case R.id.btn_sendalert_cancel:
				// Cancel closes the screen, and onDestroy then stops the timers and the recording.
				finish();
				break;

			default:
				break;
			}
		}
	};

    @Override
    protected void onPause() {
    	super.onPause();
    	// Reports pause and resume to the Umeng analytics agent.
    	MobclickAgent.onPause(this);
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	MobclickAgent.onResume(this);
    }
}
