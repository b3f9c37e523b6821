/*
 * Shows one alert or check-in message passed in the intent under "message": a title chosen by
 * message type, the sender's phone number, the text, the send date and time, the address, and a
 * map pin. The pin goes on a Google map or an AMap, depending on Configuration.getMapProvider().
 * The sender is looked up in FSUserTable first and fetched through FSService only when missing.
 * Attached audio is downloaded to a local .mp3 when absent and played through a single
 * MediaPlayer. All buttons and the audio icon share one click listener, and the activity's
 * lifecycle calls are passed on to both map views.
 */
package com.evralix.familysafe.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.CameraPosition;
import com.evralix.familysafe.R;
import com.evralix.familysafe.bislogic.FSService;
import com.evralix.familysafe.bislogic.HttpResultCallback;
import com.evralix.familysafe.config.Configuration;
import com.evralix.familysafe.config.FSConst;
import com.evralix.familysafe.db.table.FSUserTable;
import com.evralix.familysafe.db.table.MessageTable;
import com.evralix.familysafe.log.Logger;
import com.evralix.familysafe.model.FSMessage;
import com.evralix.familysafe.model.FSUser;
import com.evralix.familysafe.model.MyLocation;
import com.evralix.familysafe.utils.CommonUtils;
import com.evralix.familysafe.utils.DateUtil;
import com.evralix.familysafe.utils.FileUtil;
import com.evralix.familysafe.utils.JsonParser;
import com.evralix.familysafe.utils.LocationUtils;
import com.evralix.familysafe.view.MyAMapView;
import com.evralix.familysafe.view.MyGMapView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class AlertMessageDetailActivity extends BaseActivity {
	private Context cxt;
	private Button forwardButton;
	private MediaPlayer mMediaPlayer;
	private RelativeLayout contactInfoRl, forwardRl;
	private TextView mAddress; // 地址
	private TextView mTimeTextView; // 时间
	private TextView mDateTextView; // 日期
	private TextView mContentTextView; // 信息内容
	private MyAMapView mAMapView;
	private MyGMapView mGMapView;
	private ImageView mNavButton;
	private ImageView mCloseButton, mCallButton, mChatButton, audioIV;
	private TextView mPhoneTextView;
	private String phoneNumber;
	private FSMessage mMessage;
	private AMap aMap;
	private String userId;
	private FSUser alertUser;
	private GoogleMap googleMap;
	private String mGroupId;
	/**
	 * Opened by playAudio to feed the player's file descriptor; closed by the completion listener
	 * and again in onDestroy.
	 */
	private FileInputStream mFileInStream;

	/**
	 * Handles the FSService.getUser reply issued by initUser; a conversion result of 1 means the
	 * JSON filled the user, which is then cached locally and shown; any other result shows the
	 * unknown-error text followed by the numeric code.
	 */
	HttpResultCallback mGetUserCallback = new HttpResultCallback(this) {
		@Override
		public void notifyResult(int msgCode, String[] resultStringArray) {
			super.notifyResult(msgCode, resultStringArray);
			if (msgCode == 0) {
				FSUser user = new FSUser();
				int convertResult = JsonParser.convertObject(user,
						resultStringArray);
				switch (convertResult) {
				case 1:
					FSUserTable.addOrModifyUser(user);
					setUser(user);
					break;

				default:
					CommonUtils.showToast(cxt,
							getString(R.string.unkown_error) + convertResult);
					break;
				}
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_messagemanager_alert_detail);
		cxt = this;
		// The extra may be absent; mMessage then stays null, userId stays null and initUser is
		// still called with null.
		mMessage = (FSMessage) getIntent().getSerializableExtra("message");
		if (mMessage != null) {
			userId = mMessage.getFromUserId();
		}
		// initUser runs before initView, so a cached user reaches setUser while mPhoneTextView is
		// still null; only phoneNumber is stored then, and initView calls setUser again to fill
		// the text view.
		initUser(userId);
		initView(savedInstanceState);
		initMediaPlayer();
	}

	/**
	 * Dispatches on view id; the audio icon is attached here only through setAudioIcon(false), so
	 * it ignores taps while playback is running.
	 */
	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.navigation:
				// Navigation only acts under the Google provider; on AMap the tap does nothing.
				if("Google".equals(Configuration.getMapProvider())){
					googleNavigation();
				}
				break;
			case R.id.iv_alertmessage_audio:
				clickOnAudioIcon();
				break;
			case R.id.messg:
				// A null or whitespace-only number makes the SMS and call buttons do nothing.
				if (phoneNumber == null
						|| "".equalsIgnoreCase(phoneNumber.trim()))
					break;
				Intent intent = new Intent(Intent.ACTION_SENDTO,
						Uri.parse("smsto:" + phoneNumber));
				startActivity(intent);
				break;
			case R.id.call:
				if (phoneNumber == null
						|| "".equalsIgnoreCase(phoneNumber.trim()))
					break;
				dialNumber(phoneNumber);

				break;
			case R.id.btn_forward:
				if (mMessage != null) {
					// Alert-user messages are forwarded to volunteers; every other type opens the
					// add-friend screen, matching the label initView sets on this button.
					if (FSConst.MessageType_AlertUser == mMessage.getMessageType()) {
						forwardMsgToVolunteer(mMessage.getMessageId());
					} else {
						addFriend();
					}
				}
				break;
			case R.id.titlebar_cancel:
				// Set message Read
				if (mMessage != null && !mMessage.getIsRead()) {
					mMessage.setIsRead(true);
					MessageTable.modifyMessage(mMessage);
				}
				finish();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Builds a "google.navigation:q=lat,lng" intent from the GCJ-02 coordinates, e.g. 31.23 and
	 * 121.47 give "google.navigation:q=31.23,121.47". Any exception, such as a null message or
	 * location or no app able to handle the URI, is swallowed, so the tap silently does nothing.
	 */
	private void googleNavigation() {
		try {
			String lat = Double.toString(mMessage.getLocation().getLatitudeGcj02());
			String lng = Double.toString(mMessage.getLocation().getLongitudeGcj02());
			Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
					Uri.parse("google.navigation:q=" + lat + "," + lng));
			startActivity(intent);
		} catch (Exception e) {
		}
	}

	private void initView(Bundle savedInstanceState) {
		if (mMessage != null) {
			int msgType = mMessage.getMessageType();
			// Response-user and check-in messages get the check-in title; all other types, and a
			// null message, get the alert title.
			switch (msgType) {
			case FSConst.MessageType_ResponseUser:
			case FSConst.MessageType_CheckInMessage:
				((TextView) findViewById(R.id.tv_titlebar_title))
						.setText(R.string.text_messagemanager_checkin);
				break;
			default:
				((TextView) findViewById(R.id.tv_titlebar_title))
						.setText(R.string.text_messagemanager_alert);
			}
		} else {
			((TextView) findViewById(R.id.tv_titlebar_title))
					.setText(R.string.text_messagemanager_alert);
		}

		mGMapView = (MyGMapView) findViewById(R.id.msg_gmap);
		// Both map views get onCreate even though only one is shown later, which is why every
		// lifecycle method below forwards to both.
		mGMapView.onCreate(savedInstanceState); // 此方法须覆写，虚拟机需要在很多情况下保存地图绘制的当前状态。
		mAMapView = (MyAMapView) findViewById(R.id.msg_amap);
		mAMapView.onCreate(savedInstanceState); // 必须要写
		mAMapView.setClickable(true);
		mAMapView.setFocusable(true);
		mAMapView.setDuplicateParentStateEnabled(false);

		mAddress = (TextView) findViewById(R.id.tv_alertmessage_detail_address);

		mTimeTextView = (TextView) findViewById(R.id.tv_alertmessage_detail_time);
		mDateTextView = (TextView) findViewById(R.id.tv_alertmessage_detail_datetext);
		mContentTextView = (TextView) findViewById(R.id.tv_alertmessage_detail_content);
		audioIV = (ImageView) findViewById(R.id.iv_alertmessage_audio);
		mPhoneTextView = (TextView) findViewById(R.id.alert_msg_phoneNumber);
		// Non-null here only when initUser found the sender locally; the phone text is applied now
		// that the view exists.
		if (alertUser != null) {
			setUser(alertUser);
		}
		mNavButton = (ImageView) findViewById(R.id.navigation);

		mCloseButton = (ImageView) findViewById(R.id.titlebar_cancel);
		mCallButton = (ImageView) findViewById(R.id.call);
		mChatButton = (ImageView) findViewById(R.id.messg);
		forwardButton = (Button) findViewById(R.id.btn_forward);
		forwardRl = (RelativeLayout) findViewById(R.id.alertmessage_forword_rl);
		contactInfoRl = (RelativeLayout) findViewById(R.id.btn_alertmessage_nearby_contact_rl);

		if (mMessage != null) {
			if (FSConst.MessageType_AlertUser == mMessage.getMessageType()) {
				forwardButton.setText(R.string.bt_forward);
			} else {
				forwardButton.setText(R.string.text_addfriend_btn_add);
			}
			String msgContent = mMessage.getMessageContent();
			String audioID = mMessage.getAudioId();
			// Blank content or the literal text "null" is shown as empty.
			if (msgContent != null
					&& !"".equalsIgnoreCase(msgContent.trim())
					&& !"null".equalsIgnoreCase(msgContent.trim())) {
				mContentTextView.setText(msgContent);
			} else {
				mContentTextView.setText("");
			}

			// Audio is fetched in the background without playing; setAudioIcon(false) shows the
			// idle icon and is what makes the icon clickable.
			if (CommonUtils.isNotDefaultAudio(audioID)) {

				audioIV.setVisibility(View.VISIBLE);
				loadAudioAutomatic(audioID);
				setAudioIcon(false);
			}

		}
		
		if (mMessage != null) {
			// The send time is formatted to one string and then split into separate date and time
			// parts.
			String datetime = DateUtil.dateTimeToString(mMessage.getSendTime());
			String date = DateUtil.getDateString(datetime);
			String time = DateUtil.getTimeString(datetime);
			mTimeTextView.setText(time);
			mDateTextView.setText(date);
		}

		mNavButton.setOnClickListener(listener);
		mCallButton.setOnClickListener(listener);
		mChatButton.setOnClickListener(listener);
		mCloseButton.setOnClickListener(listener);
		forwardButton.setOnClickListener(listener);

		MyLocation mLocation = mMessage == null ? null : mMessage.getLocation();
		if("Google".equals(Configuration.getMapProvider())){
			mAMapView.setVisibility(View.GONE);
			mGMapView.setVisibility(View.VISIBLE);
			if(mLocation != null){
				double latitude = mLocation.getLatitudeGcj02();
				double longitude = mLocation.getLongitudeGcj02();
				// Coordinates that fail the GPS check skip the Google map and show the no-address
				// text instead.
				if(LocationUtils.isValidGpsLocation(latitude, longitude)){
					Logger.d("[G]AlertMessage mGMapView: latitude :" + latitude
							+ " longitude: " + longitude);
					googleMap =  mGMapView.getMap();
					if(googleMap != null){
						MarkerOptions marker = new MarkerOptions().position(
								new LatLng(latitude, longitude)).title(
										"Marker");
						// adding marker
						googleMap.addMarker(marker);
						// If map initialisation or the camera animation throws, the early return
						// also skips the address block at the end of this method, leaving the
						// address text unset.
						try {
							MapsInitializer.initialize(this);
							googleMap.animateCamera(CameraUpdateFactory
									.newLatLngZoom(new LatLng(latitude,
											longitude), 15));
						} catch (Exception e) {
							return;
						}
					}
				}else{
					mAddress.setText(R.string.text_address_null);
				}
			}
		}else{
			mGMapView.setVisibility(View.GONE);
			mAMapView.setVisibility(View.VISIBLE);
			// The AMap branch does no validity check; it animates to zoom 18, tilt 0, bearing 0
			// over 1000 ms and drops a red pin anchored at its centre.
			aMap = mAMapView.getMap();
			if (aMap != null) {
				aMap.setMapType(AMap.MAP_TYPE_NORMAL);
				aMap.getUiSettings().setMyLocationButtonEnabled(false);// 设置默认定位按钮是否显示
				aMap.getUiSettings().setZoomControlsEnabled(false);// 设置默认缩放按钮是否显示
				if(mLocation != null){
					com.amap.api.maps2d.model.LatLng mLatLng = LocationUtils.getAMapLatLngFromMyLocation(mLocation);
					aMap.animateCamera(com.amap.api.maps2d.CameraUpdateFactory
							.newCameraPosition(new CameraPosition(mLatLng, 18, 0,
									0)), 1000, null);
					aMap.addMarker(new com.amap.api.maps2d.model.MarkerOptions().anchor(0.5f, 0.5f)
							.position(mLatLng).title("").icon(BitmapDescriptorFactory
									.fromResource(R.drawable.ic_pin_red)).snippet("").draggable(false));
					aMap.invalidate();// 刷新地图

				}
			}
		}
		// Runs last, so it overrides the map handling above: with no usable address both map views
		// are hidden even when the location is valid.
		String address = mMessage == null ? null : mMessage.getAddress();
		if (address != null && !TextUtils.isEmpty(address)
				&& !address.equalsIgnoreCase("null")) {
			mAddress.setText(address);
		} else {
			mAddress.setText(R.string.text_address_null);
			mGMapView.setVisibility(View.GONE);
			mAMapView.setVisibility(View.GONE);
		}
	}

	/**
	 * Looks the sender up locally; on a miss the fetch is asynchronous and the result arrives
	 * later through mGetUserCallback.
	 */
	public void initUser(String friendId) {
		FSUser user = new FSUser();
		user = FSUserTable.getUserByUserId(friendId);
		if (user == null) {
			FSService.getUser(cxt, friendId, mGetUserCallback);
		} else {
			setUser(user);
		}
	}

	/**
	 * Stores the user and takes its mobile number; the text is only set when the number is
	 * non-blank, not the text "null", and the view already exists. A null user leaves phoneNumber
	 * unchanged.
	 */
	private void setUser(FSUser user) {
		alertUser = user;
		if (user != null) {
			phoneNumber = user.getMobile();
		}
		if (phoneNumber != null
				&& !"".equalsIgnoreCase(phoneNumber.trim())
				&& !"null".equalsIgnoreCase(phoneNumber.trim())
				&& mPhoneTextView != null) {
			mPhoneTextView.setText(phoneNumber);
		}
	}

	/**
	 * A locally stored file is played right away; otherwise the download runs with isManual false,
	 * which only saves the file, so playback starts on a later tap once the file exists.
	 */
	private void clickOnAudioIcon() {
		if (mMessage == null)
			return;
		String audioID = mMessage.getAudioId();
		File audioFile = CommonUtils.getAudioFromLocal(audioID);
		if (audioFile == null) {
			getAudioFromServer(this, audioID, false);
		} else {
			playAudio();
		}
	}

	/**
	 * Completion closes the input stream and returns the icon to idle, which re-enables taps on
	 * it.
	 */
	private void initMediaPlayer() {
		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mMediaPlayer
				.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						try {
							if (mFileInStream != null) {
								mFileInStream.close();
							}
						} catch (IOException e) {
						}
						setAudioIcon(false);

					}

				});
	}

	/**
	 * The icon switches to playing first, detaching its click listener. reset() returns a reused
	 * player to the idle state so setDataSource is allowed again. An IOException puts the icon
	 * back to idle.
	 */
	private void playAudio() {
		String audioID = mMessage.getAudioId();
		File audioFile = CommonUtils.getAudioFromLocal(audioID);
		setAudioIcon(true);
		try {
			if (mMediaPlayer == null) {
				initMediaPlayer();
			}
			mMediaPlayer.reset();
			mFileInStream = new FileInputStream(audioFile);
			mMediaPlayer.setDataSource(mFileInStream.getFD());
			mMediaPlayer.prepare();
			mMediaPlayer.start();
		} catch (IOException ex) {
			setAudioIcon(false);
			ex.printStackTrace();
		}
	}

	private void loadAudioAutomatic(String audioID) {
		File audioFile = CommonUtils.getAudioFromLocal(audioID);
		if (audioFile == null) {
			getAudioFromServer(this, audioID, false);
		}
	}

	/**
	 * isManual decides two things: whether the base callback's own result handling runs, and
	 * whether playback follows the save. Automatic preloads therefore stay silent.
	 */
	private void getAudioFromServer(final Context mContext,
			final String audioId, final boolean isManual) {

		FSService.GetAlertAudio(mContext, audioId, new HttpResultCallback(
				mContext) {
			@Override
			public void notifyResult(int msgCode, String[] resultStringArray) {
				if (isManual) {
					super.notifyResult(msgCode, resultStringArray);
				}
				if (msgCode == 0) {
					try {
						// The body arrives as a string; ISO-8859-1 maps each character 0 to 255
						// back to the byte of the same value, restoring the file bytes one to one.
						byte[] audioFileAsBytes = resultStringArray[0]
								.getBytes("ISO-8859-1");
						// Saved as <audioId>.mp3 in the product folder. Write failures are only
						// printed, and a manual request still goes on to playAudio afterwards.
						String savePath = FileUtil.getProductFolder()
								+ File.separatorChar + audioId + ".mp3";
						if (audioFileAsBytes != null) {
							FileOutputStream fos = new FileOutputStream(
									savePath);
							fos.write(audioFileAsBytes);
							fos.close();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (isManual) {
						playAudio();
					}

				}
			}

		});
	}

	/**
	 * While playing, the frame animation runs and taps are disabled so playback can't be restarted
	 * midway; idle restores the static icon and the listener.
	 */
	private void setAudioIcon(boolean isPlaying) {
		if (isPlaying) {
			audioIV.setBackgroundResource(R.anim.anim_audio_right);
			AnimationDrawable animation = (AnimationDrawable) audioIV
					.getBackground();
			animation.start();
			audioIV.setOnClickListener(null);

		} else {
			audioIV.setOnClickListener(listener);
			audioIV.setBackgroundResource(R.drawable.alert_audio3);
		}
	}

	/**
	 * Passes the sender's user name as the friend id, or an empty string when the sender is still
	 * unknown, and asks the add-friend screen to skip manual input for an app user.
	 */
	private void addFriend() {
		Intent intent = new Intent();
		intent.putExtra(AddFriendManuallyActivity.INTENT_ADD_FRIEND_WITHOUT_INPUT, true);
		intent.putExtra(AddFriendManuallyActivity.INTENT_ADD_FRIEND_TYPE,
				AddFriendManuallyActivity.FRIEND_TYPE_APP_USER);
		String userName = "";
		if (alertUser != null) {
			userName = alertUser.getUserName();
		}
		intent.putExtra(AddFriendManuallyActivity.INTENT_ADD_FRIEND_ID,
				userName);
		intent.setClass(this, AddFriendManuallyActivity.class);
		startActivity(intent);
	}

	/**
	 * ACTION_DIAL opens the dialer with the number filled in; the user still has to place the
	 * call.
	 */
	private void dialNumber(String number) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_DIAL);
		intent.setData(Uri.parse("tel:" + number));
		startActivity(intent);
	}

	/**
	 * A return value of 1 shows the success toast and closes the screen; any other value shows the
	 * failure text with the code appended. A non-zero msgCode is left to the base callback.
	 */
	private void forwardMsgToVolunteer(String msgId) {
		FSService.sendAlertHelp(cxt, msgId, new HttpResultCallback(this) {

			@Override
			public void notifyResult(int msgCode, String[] resultStringArray) {
				super.notifyResult(msgCode, resultStringArray);
				if (msgCode == 0) {
					int returnResult = FSService.getReturnValue(
							resultStringArray);
					switch (returnResult) {
					case 1:
						CommonUtils.showToast(cxt, R.string.forward_success_toast);
						finish();
						break;

					default:
						CommonUtils.showToast(cxt,
								getString(R.string.forward_failed_toast) + returnResult);
						break;
					}
				}
			}

		});
	}

	@Override
	protected void onResume() {
		// Both map views are resumed before super, since both received onCreate.
		if(mAMapView != null){
			mAMapView.onResume();
		}
		if(mGMapView != null){
			mGMapView.onResume();
		}
		super.onResume();
		MobclickAgent.onResume(this);
	}

	/**
	 * 方法必须重写
	 */
	@Override
	protected void onDestroy() {
		// Tears down the AMap view, clears the Google view's drawing cache and drops both
		// references. Then it stops and releases the player and closes any open audio stream.
		if(mAMapView != null){
			mAMapView.onDestroy();
			mAMapView = null;
		}
		if(mGMapView != null){
			mGMapView.destroyDrawingCache();
			mGMapView = null;
		}
		if (mMediaPlayer != null) {
			mMediaPlayer.stop();
			mMediaPlayer.release();
		}
		try {
			if (mFileInStream != null) {
				mFileInStream.close();
			}
		} catch (IOException e) {
		}
		super.onDestroy();
	}

	/**
	 * 方法必须重写
	 */
	@Override
	protected void onPause() {
		// Pauses both maps and the player; playback does not resume in onResume.
		if(mAMapView != null){
			mAMapView.onPause();
		}
		if(mGMapView != null){
			mGMapView.onPause();
		}
		if (mMediaPlayer != null) {
			mMediaPlayer.pause();
		}
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * 如果用android</uses-sdk>属性android:minSdkVersion（API Level）设置较小的值，
	 * 在高版本在某些特定的机器上可能会有触发此回调。当android内存不足时，所有不在前台显示的程序(后台程序、pervious
	 * app、home app)将被杀死，如果还是内存不足，则在前台的程序也将被杀死
	 * 响应此回调时建议在此回调里调用MapView.onLowMemory()保存MapView的状态。
	 */
	@Override
	public void onLowMemory() {
		// Only the Google map view receives the low-memory callback.
		if(mGMapView != null){
			mGMapView.onLowMemory();// 当你的应用使用MapView时，需要将该activity的onLowMemory()回调移至MapView
		}
		super.onLowMemory();
	}

	/**
	 * 需要在activity的 onSaveInstanceState()中执行 MapFragment.onSaveInstanceState(Bundle
	 * outState)以保证地图状态在activity被摧毁后和恢复时有效。
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The Google map view adds its state to the same bundle that onCreate later passes to both
		// views.
		super.onSaveInstanceState(outState);
		if(mGMapView != null){
			mGMapView.onSaveInstanceState(outState);
		}
	}
}
