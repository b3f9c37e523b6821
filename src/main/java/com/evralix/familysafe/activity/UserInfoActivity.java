/*
 * Shows a profile screen for either the signed-in user or a group friend passed in the launching
 * Intent, with the friend's last location drawn on a Google or AMap view chosen by the configured
 * map provider. onCreate reads the Intent extras first, because initView and initData branch on
 * isCurrentUser, mGroupFriend and mLocation. For the signed-in user the title-bar widget toggles
 * an edit mode whose Save path validates the fields and sends the profile to the server; on
 * success it writes the profile to the local user table, updates the app's current user and
 * broadcasts a refresh. For a friend, the switch posts a sharing-rights change, and a slide-out
 * menu offers refresh, history track, real-time track, geofence and delete actions. The single
 * switch widget means location sharing for a friend but gender for the signed-in user, and mUser
 * is replaced by local and server copies as callbacks arrive.
 */
package com.evralix.familysafe.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.CameraPosition;
import com.evralix.familysafe.R;
import com.evralix.familysafe.app.App;
import com.evralix.familysafe.app.AppManager;
import com.evralix.familysafe.bislogic.FSService;
import com.evralix.familysafe.bislogic.HttpResultCallback;
import com.evralix.familysafe.bislogic.ImageManager;
import com.evralix.familysafe.config.Configuration;
import com.evralix.familysafe.db.table.FSUserTable;
import com.evralix.familysafe.log.Logger;
import com.evralix.familysafe.model.FSGroupFriend;
import com.evralix.familysafe.model.FSLocation;
import com.evralix.familysafe.model.FSUser;
import com.evralix.familysafe.utils.BitmpCompress;
import com.evralix.familysafe.utils.CommonUtils;
import com.evralix.familysafe.utils.DateUtil;
import com.evralix.familysafe.utils.JsonParser;
import com.evralix.familysafe.utils.LocationUtils;
import com.evralix.familysafe.utils.StretchAnimations;
import com.evralix.familysafe.utils.ValidateUtil;
import com.evralix.familysafe.view.BadgeView;
import com.evralix.familysafe.view.MyAMapView;
import com.evralix.familysafe.view.MyGMapView;
import com.evralix.familysafe.view.SwitchButton;
import com.evralix.familysafe.view.arcmenu.RayMenu;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class UserInfoActivity extends BaseActivity {
	private LayoutInflater inflater;
	public static final int QUICKACTION_EDIT_FRIENDLYNAME = 0;
	public static final int QUICKACTION_MOVEFRIEND = 1;
	public static final int QUICKACTION_DELETEFRIEND = 2;
	public static final int QUICKACTION_TRACK = 3;
	public static final int QUICKACTION_FENCE = 4;
	public static final int[] ITEM_DRAWABLES = { R.drawable.ray_menu_refresh, R.drawable.ray_menu_hist_track,
			R.drawable.ray_menu_realtime_track, R.drawable.ray_menu_geofence, R.drawable.ray_menu_delete_friend };
	private MyAMapView mAMapView;
	private MyGMapView mGMapView;
	private AMap aMap;
	private GoogleMap googleMap;
	private LinearLayout shareLocationLL;
	private TextView userinfoSwitchLeftTv;
	private TextView userinfoSwitchRightTv;
	private LinearLayout userinfoAddressLL;
	private LinearLayout accountLL;
	private ImageView raycontrolimg;
	private TextView rayrefresh_tv;
	private TextView rayhisttrack_tv;
	private TextView rayrealtimetrack_tv;
	private TextView raygeofence_tv;
	private TextView raydelete_tv;
	private BadgeView phoneBadge;
	private BadgeView emailBadge;
	private BadgeView accountBadge;

	private EditText mUserNameText;
	private TextView mUserAccountText;
	private EditText mPhoneNumText;
	private EditText mUserQQText;
	private TextView mUserBirthdayText;
	private EditText mEmailText;
	private TextView mListitemAddressText;
	private SwitchButton mlocationshareCheck;

	private Context cxt;

	private ImageView mUserPortraitImage;
	private ImageView mBackImage;
	private TextView titleRightText;
	/**
	 * Profile being shown and edited: for a friend it first comes from FSUserTable and is then
	 * replaced by the server copy in getUser, for the signed-in user it comes from
	 * App.getCurrentUser; intoEditMode does nothing while it is null.
	 */
	private FSUser mUser;
	private FSGroupFriend mGroupFriend;
	/**
	 * Copied from the friend's current location in getExtraParam; stays null when no friend was
	 * passed, and then initMapView adds no marker.
	 */
	private FSLocation mLocation;
	/**
	 * Read from the Intent; when true the sharing row is made invisible even on another user's
	 * profile.
	 */
	private boolean isFuncFriend = false;
	private boolean isCurrentUser = false;
	/**
	 * True only between intoEditMode(true) and intoEditMode(false); it gates portrait picking and
	 * makes Back leave edit mode instead of closing the screen.
	 */
	private boolean isEditing = false;
	/**
	 * Kept as a field so the email-verification callback can close the dialog after a success or
	 * an already-activated reply.
	 */
	private Dialog validCodeDialog;
	private boolean isFirstTime = true;
	/**
	 * Set to true as soon as openMenu starts, but back to false only when the closing animation of
	 * closeMenu ends.
	 */
	private boolean isMenuOpen = false;
	private RayMenu rayMenu;
	private RelativeLayout userinfoAccountRl;
	private RelativeLayout user_rl_composer_btns_wrapper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// requestWindowFeature has to run before setContentView; Android rejects it once content
		// has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_friend_profile1);
		cxt = this;
		// Must come before initView and initData, since both read the flags, friend and location
		// that this step loads from the Intent.
		getExtraParam();
		initView(savedInstanceState);
		initData();

	}

	private void initView(Bundle savedInstanceState) {
		// The title reads as user info for a friend and as account management for the signed-in
		// user.
		if (!isCurrentUser)// 当非当前用户时才显示用户信息
		{
			TextView titleBar = (TextView) findViewById(R.id.tv_titlebar_title);
			titleBar.setText(R.string.text_userinfo_title);

		} else {
			TextView titleBar = (TextView) findViewById(R.id.tv_titlebar_title);
			titleBar.setText(R.string.text_account_manage_title);
		}
		titleRightText = (TextView) findViewById(R.id.titlebar_right_widget);
		mUserPortraitImage = (ImageView) findViewById(R.id.img_userinfo_portrait);
		mUserPortraitImage.setOnClickListener(listener);

		mBackImage = (ImageView) findViewById(R.id.titlebar_cancel);
		userinfoAccountRl = (RelativeLayout) findViewById(R.id.userinfo_account_rl);
		shareLocationLL = (LinearLayout) findViewById(R.id.share_location_layout);
		userinfoSwitchLeftTv = (TextView) findViewById(R.id.userinfo_switch_left_tv);
		userinfoSwitchRightTv = (TextView) findViewById(R.id.userinfo_switch_right_tv);
		userinfoAddressLL = (LinearLayout) findViewById(R.id.userinfo_address_ll);
		accountLL = (LinearLayout) findViewById(R.id.userinfo_account_ll);
		// The account buttons get the shared listener in every mode, but their container accountLL
		// is only made visible for the signed-in user below.
		findViewById(R.id.switch_account_bt).setOnClickListener(listener);
		findViewById(R.id.forgot_pwd_bt).setOnClickListener(listener);
		findViewById(R.id.login_out_bt).setOnClickListener(listener);
		findViewById(R.id.ray_refresh_img).setOnClickListener(listener); // 刷新ray
																			// menu
		findViewById(R.id.ray_realtimetrackimg).setOnClickListener(listener); // 实时轨迹
		findViewById(R.id.ray_geofence_img).setOnClickListener(listener); // 地理围栏
		findViewById(R.id.ray_delete_img).setOnClickListener(listener); // 删除成员
		findViewById(R.id.ray_histtrack_img).setOnClickListener(listener); // 历史轨迹

		mUserNameText = (EditText) findViewById(R.id.tv_userinfo_username);
		mUserAccountText = (TextView) findViewById(R.id.tv_userinfo_registeraccount);
		mUserQQText = (EditText) findViewById(R.id.tv_userinfo_qq);
		mUserBirthdayText = (TextView) findViewById(R.id.tv_userinfo_birthday);
		mPhoneNumText = (EditText) findViewById(R.id.tv_userinfo_phonenum);
		mEmailText = (EditText) findViewById(R.id.tv_userinfo_email);
		mListitemAddressText = (TextView) findViewById(R.id.tv_userinfo_listitem_address);
		rayrefresh_tv = (TextView) findViewById(R.id.ray_refresh_text);
		rayhisttrack_tv = (TextView) findViewById(R.id.ray_histtrack_text);
		rayrealtimetrack_tv = (TextView) findViewById(R.id.ray_realtimetracktext);
		raygeofence_tv = (TextView) findViewById(R.id.ray_geofence_text);
		raydelete_tv = (TextView) findViewById(R.id.ray_detele_text);
		user_rl_composer_btns_wrapper = (RelativeLayout) findViewById(R.id.user_rl_composer_btns_wrapper);

		raycontrolimg = (ImageView) findViewById(R.id.control_hint);
		raycontrolimg.setOnClickListener(listener);
		mGMapView = (MyGMapView) findViewById(R.id.user_info_gmap);
		// Map views need the activity lifecycle forwarded to them; both are created here even
		// though initMapView leaves only one visible, and the matching onResume, onPause and
		// onDestroy calls are forwarded further down.
		mGMapView.onCreate(savedInstanceState);
		mAMapView = (MyAMapView) findViewById(R.id.user_info_amap);
		mAMapView.onCreate(savedInstanceState);
		mAMapView.setClickable(true);
		mAMapView.setFocusable(true);
		mAMapView.setDuplicateParentStateEnabled(false);
		inflater = LayoutInflater.from(UserInfoActivity.this);

		// Runs only after both map views exist, because it hides whichever one the provider does
		// not use.
		initMapView();
		mBackImage.setOnClickListener(listener);
		mlocationshareCheck = (SwitchButton) findViewById(R.id.chk_userinfo_locationshare);

		// On one's own profile the sharing and address rows are hidden, the title widget becomes
		// an Edit button, the account section is shown and the menu toggle is removed, so the
		// friend-only menu actions cannot be reached.
		if (isCurrentUser) {
			shareLocationLL.setVisibility(View.GONE);
			userinfoAddressLL.setVisibility(View.GONE);
			titleRightText.setVisibility(View.VISIBLE);
			titleRightText.setText(R.string.text_edit);
			titleRightText.setOnClickListener(listener);
			accountLL.setVisibility(View.VISIBLE);
			raycontrolimg.setVisibility(View.GONE);
		}

		if (mGroupFriend != null) {
			mlocationshareCheck.setChecked(1 == mGroupFriend.getRightMask()); // 当前顾客位置共享状态
																				// 1 ：共享
																				// 0
																				// ：否
			if (mGroupFriend.getFriendUserId().equalsIgnoreCase(App.getCurrentUserId()) || isFuncFriend) {
				// INVISIBLE, unlike GONE, keeps the row's space in the layout; the row is hidden
				// when the friend entry is the signed-in user or a function friend.
				shareLocationLL.setVisibility(View.INVISIBLE);
			} else {
				shareLocationLL.setVisibility(View.VISIBLE);
			}

		}
		// attached after the initial state, so showing a sharing friend sends no change
		mlocationshareCheck.setOnCheckedChangeListener(mChangeListener); // 切换性别或位置共享
	}

	private void initMapView() {
		// The string comparison is exact, so any other provider value, including null, falls
		// through to the AMap branch.
		if ("Google".equals(Configuration.getMapProvider())) {
			mAMapView.setVisibility(View.GONE);
			mGMapView.setVisibility(View.VISIBLE);
			if (mLocation != null) {
				// The Google marker is placed from the location's GCJ-02 coordinates.
				double latitude = mLocation.getLatitudeGcj02();
				double longitude = mLocation.getLongitudeGcj02();
				// Coordinates that fail the GPS validity check leave the Google map without a
				// marker or camera move.
				if (LocationUtils.isValidGpsLocation(latitude, longitude)) {
					Logger.d("[G]AlertMessage mGMapView: latitude :" + latitude + " longitude: " + longitude);
					// getMap can return null here, in which case nothing is drawn.
					googleMap = mGMapView.getMap();
					if (googleMap != null) {
						googleMap.addMarker(new MarkerOptions().position(new LatLng(latitude, longitude)).title("Marker"));
						// If initialising the maps library or moving the camera throws, the error
						// is ignored and the marker added above stays.
						try {
							MapsInitializer.initialize(UserInfoActivity.this);
							// Zoom level 15 centred on the marker.
							googleMap.animateCamera(
									CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 15));
						} catch (Exception e) {
						}
					}
				}

			}

		} else {
			mGMapView.setVisibility(View.GONE);
			mAMapView.setVisibility(View.VISIBLE);
			mAMapView.getMap().setMapType(AMap.MAP_TYPE_NORMAL);// 矢量地图模式
			mAMapView.getMap().getUiSettings().setMyLocationButtonEnabled(false);
			mAMapView.getMap().getUiSettings().setZoomControlsEnabled(false);
			if (mLocation != null) {
				// LocationUtils turns the FSLocation into the AMap LatLng used for both the camera
				// and the marker.
				com.amap.api.maps2d.model.LatLng mLatLng = LocationUtils.getAMapLatLngFromFSLocation(mLocation);
				// Camera targets the point at zoom 18 with zero tilt and zero bearing, animated
				// over 1000 ms with no completion callback.
				mAMapView.getMap().animateCamera(
						com.amap.api.maps2d.CameraUpdateFactory
								.newCameraPosition(new CameraPosition(mLatLng, 18.0f, 0.0f, 0.0f)), 1000, null);
				mAMapView.getMap().addMarker(new com.amap.api.maps2d.model.MarkerOptions().anchor(0.5f, 0.5f) // 设置中心点偏移
																	// 这个点和
																	// mLatlng重合
						.position(mLatLng).title("").icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_pin_red))
						.snippet("").draggable(false));
				mAMapView.getMap().invalidate();// 刷新地图
			}
		}

	}

	/**
	 * Only acts on the signed-in user's own profile and only once mUser is loaded; otherwise the
	 * call changes nothing, including isEditing.
	 */
	private void intoEditMode(boolean isInto) {
		if (isCurrentUser) {
			if (mUser != null) {

				if (isInto) {
					isEditing = true;
					titleRightText.setText(R.string.text_save);

					Animation shake = AnimationUtils.loadAnimation(this, R.anim.anim_wobble);
					mUserPortraitImage.startAnimation(shake);
					shareLocationLL.setVisibility(View.VISIBLE);
					// In edit mode the sharing switch is reused as the gender switch: checked
					// means female, matching setGender(isFemale), and saveInfo reads it back as
					// the gender.
					mlocationshareCheck.setChecked(mUser.getGender());
					userinfoSwitchLeftTv.setText(R.string.text_edituserinfo_female);
					userinfoSwitchRightTv.setVisibility(View.VISIBLE);
					// The birthday view is a TextView opened through the click listener, which
					// shows a date chooser instead of accepting typed text.
					mUserBirthdayText.setEnabled(true);
					mUserBirthdayText.setClickable(true);
					mUserNameText.setEnabled(true);
					mUserQQText.setEnabled(true);
					mUserBirthdayText.setOnClickListener(listener);
					mPhoneNumText.setEnabled(true);
					mEmailText.setEnabled(true);
					mUserNameText.setBackgroundResource(R.drawable.textfield_search_selected_holo_light);
					mUserQQText.setBackgroundResource(R.drawable.textfield_search_selected_holo_light);
					mUserBirthdayText.setBackgroundResource(R.drawable.textfield_search_selected_holo_light);
					mPhoneNumText.setBackgroundResource(R.drawable.textfield_search_selected_holo_light);
					mEmailText.setBackgroundResource(R.drawable.textfield_search_selected_holo_light);

					if (phoneBadge != null && phoneBadge.isShown()) {
						phoneBadge.hide();
					}
					if (emailBadge != null && emailBadge.isShown())
						emailBadge.hide();

				} else {
					// Leaving edit mode disables every field, clears their backgrounds by passing
					// resource 0 and sets a 50 dp left padding on the phone and email fields.
					isEditing = false;
					mUserPortraitImage.clearAnimation();
					titleRightText.setText(R.string.text_edit);
					shareLocationLL.setVisibility(View.GONE);
					mUserNameText.setEnabled(false);
					mUserQQText.setEnabled(false);
					mUserBirthdayText.setEnabled(false);
					mUserBirthdayText.setClickable(false);
					mPhoneNumText.setEnabled(false);
					mEmailText.setEnabled(false);

					mUserNameText.setBackgroundResource(0);
					mUserQQText.setBackgroundResource(0);
					mUserBirthdayText.setBackgroundResource(0);
					mPhoneNumText.setBackgroundResource(0);
					mEmailText.setBackgroundResource(0);

					// getPixelsFromDp converts to pixels for the current screen density.
					int paddingLeft = CommonUtils.getPixelsFromDp(cxt, 50);

					mPhoneNumText.setPadding(paddingLeft, 0, 0, 0);
					mEmailText.setPadding(paddingLeft, 0, 0, 0);
				}
			}

		}
	}

	/**
	 * Validates the fields in order and returns false at the first failure after a toast; fields
	 * that pass are written into mUser as it goes, so a later failure leaves the earlier ones
	 * already set on mUser.
	 */
	private boolean saveInfo() {
		String nickName = mUserNameText.getText().toString().trim();
		String birthdayString = mUserBirthdayText.getText().toString().trim();
		String qq = mUserQQText.getText().toString().trim();
		String mobile = mPhoneNumText.getText().toString().trim();
		// Email is lowercased before it is compared with the placeholder and stored.
		String email = mEmailText.getText().toString().trim().toLowerCase();

		// Nickname must be 1 to 20 characters after trimming; for example, a 21-character name is
		// rejected with the too-long toast.
		if (TextUtils.isEmpty(nickName)) {
			CommonUtils.showToast(cxt, R.string.text_edituserinfo_msg_nickname_cannot_be_empty);
			return false;
		} else if (nickName.length() > 20) {
			CommonUtils.showToast(cxt, R.string.text_edituserinfo_msg_nickname_too_long);
			return false;
		} else {
			mUser.setNickName(nickName);
		}

		// The birthday is skipped when it is empty or still shows the placeholder text; otherwise
		// it is parsed and must not be later than the current time.
		if (!(TextUtils.isEmpty(birthdayString) || birthdayString
				.equals(getString(R.string.text_edituserinfo_birthdaytext)))) {
			Date birthday = DateUtil.parseDate(birthdayString);
			Date currentTime = new Date();
			if (birthday.getTime() > currentTime.getTime()) {
				CommonUtils.showToast(cxt, R.string.text_edituserinfo_msg_bithday_cannot_be_future);
				return false;
			} else {
				mUser.setBirthday(birthday);
			}
		}

		if (!ValidateUtil.isNumeric(qq)) {
			CommonUtils.showToast(cxt, R.string.qq_validate);
			return false;
		}

		// The phone, QQ and email fields are compared against their placeholder strings so that
		// placeholder text is never stored as a value.
		if (!qq.equals(getString(R.string.text_userinfo_qq_null))) {
			mUser.setQQ(qq);
		}

		if (!mobile.equals(getString(R.string.text_profile_phone_null))) {
			mUser.setMobile(mobile);
		}
		if (!email.equals(getString(R.string.text_profile_email_null))) {
			mUser.setEmail(email);
		}
		// Gender is taken from the switch state set up in intoEditMode.
		mUser.setGender(mlocationshareCheck.isChecked());
		// The request is asynchronous, so a true result only means the data was sent; whether the
		// server accepted it is decided in sendUserInfo's callback.
		sendUserInfo(mUser);

		return true;
	}

	/**
	 * On return value 1 the profile is stored and re-rendered; on any other value mUser is reset
	 * to App.getCurrentUser(), discarding the edits, and the failure toast shows the code
	 * appended. A non-zero msgCode gets only the base callback handling.
	 */
	private void sendUserInfo(final FSUser user) {
		FSService.modifyUserProfile(this, true, user, new HttpResultCallback(this) {
			@Override
			public void notifyResult(int msgCode, String[] resultStringArray) {
				super.notifyResult(msgCode, resultStringArray);

				if (msgCode == 0) {
					int returnResult = FSService.getReturnValue(resultStringArray);
					switch (returnResult) {
					case 1:
						CommonUtils.showToast(cxt, R.string.text_modify_success);
						updateLocalUser(user);
						refreshUserData(mUser);
						break;
					default:
						mUser = App.getCurrentUser();
						refreshUserData(mUser);
						CommonUtils.showToast(cxt, getString(R.string.text_modify_failed) + returnResult);
						break;
					}
				}
			}
		});
	}

	/**
	 * Writes the user to the local table, makes it the app's current user only on one's own
	 * profile, and broadcasts the refresh action so other screens listening for it can reload
	 * their user lists.
	 */
	private void updateLocalUser(FSUser user) {
		FSUserTable.addOrModifyUser(user);
		if (isCurrentUser) {
			App.setCurrentUser(user);
		}

		Intent intent = new Intent("extra_action_refreshusers");
		sendBroadcast(intent);
	}

	/**
	 * One listener, two meanings: on one's own profile it only swaps the gender icon, while for a
	 * friend it sends the new sharing right (1 when checked, 0 when not) to the server right away.
	 */
	CompoundButton.OnCheckedChangeListener mChangeListener = new CompoundButton.OnCheckedChangeListener() {
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (isCurrentUser) {
				setGender(isChecked);
			} else {
				int rightMask = isChecked ? 1 : 0;
				if (mGroupFriend != null) {
					String groupFriendId = mGroupFriend.getGroupFriendId();
					String groupId = mGroupFriend.getGroupId();
					FSService.modifyGroupFriend(cxt, groupFriendId, "", rightMask, groupId,
							mModifyFriendCallback);
				}
			}

		}
	};

	/**
	 * Return value 1 broadcasts a group-friend refresh; on any other value only a toast is shown
	 * and the switch keeps the state the user set.
	 */
	HttpResultCallback mModifyFriendCallback = new HttpResultCallback(UserInfoActivity.this) {

		@Override
		public void notifyResult(int msgCode, String[] resultStringArray) {
			super.notifyResult(msgCode, resultStringArray);

			if (msgCode == 0) {
				int returnResult = FSService.getReturnValue(resultStringArray);
				switch (returnResult) {
				case 1:
					CommonUtils.sendRefreshGroupFriendBroadcast(cxt);
					CommonUtils.showToast(cxt, R.string.text_modify_success);
					break;
				default:
					CommonUtils.showToast(cxt, getString(R.string.text_modify_failed) + returnResult);
					break;
				}
			}
		}

	};

	/**
	 * After the server confirms the removal, the id is dropped from the user's portrait list and
	 * the user is stored and re-rendered.
	 */
	private void removePortrait(final String portraitID) {
		FSService.removePortrait(this, portraitID, new HttpResultCallback(this) {
			@Override
			public void notifyResult(int msgCode, String[] resultStringArray) {
				super.notifyResult(msgCode, resultStringArray);
				if (msgCode == 0) {
					int returnResult = FSService.getReturnValue(resultStringArray);
					switch (returnResult) {
					case 1:
						CommonUtils.showToast(cxt, R.string.text_edituserinfo_deletesuccess);

						// tempPortraitIDs is the same list object as portraitIDs, so the remove
						// below changes the list that setPortraitIDs receives.
						List<String> portraitIDs = CommonUtils.getPortraitIDs(mUser);
						List<String> tempPortraitIDs = portraitIDs;
						if (tempPortraitIDs != null) {
							int size = portraitIDs.size();
							for (int i = 0; i < size; i++) {
								if (portraitID.equalsIgnoreCase(portraitIDs.get(i))) {
									tempPortraitIDs.remove(portraitID);
									// the list shrank, so stop before indexing past its end
									break;
								}
							}
						}
						// Called even when getPortraitIDs returned null, in which case null is
						// passed on.
						CommonUtils.setPortraitIDs(mUser, tempPortraitIDs);
						updateLocalUser(mUser);
						refreshUserData(mUser);
						break;
					default:
						CommonUtils.showToast(cxt, getString(R.string.text_edituserinfo_deletefaild) + returnResult);
						break;
					}
				}
			}
		});
	}

	/**
	 * Cancelled results are ignored. Code 1 reads the image at the temp portrait path and code 2
	 * the Uri in the result; both are handed to startPhotoZoom, and code 3 takes the bitmap in the
	 * "data" extra.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode != RESULT_CANCELED) {
			if (requestCode == 1) {
				File picture = new File(CommonUtils.TEMP_PORTRAIT_PATH);
				CommonUtils.startPhotoZoom(this, Uri.fromFile(picture));
			}
			if (data != null) {
				if (requestCode == 2) {
					CommonUtils.startPhotoZoom(this, data.getData());
				}
				if (requestCode == 3) {
					Bundle extras = data.getExtras();
					if (extras != null) {
						Bitmap photo = extras.getParcelable("data");
						ByteArrayOutputStream stream = new ByteArrayOutputStream();
						if (photo != null) {
							// The preview is set before the upload finishes, so it shows the new
							// image even if the server rejects it.
							mUserPortraitImage.setImageBitmap(photo);
							photo.compress(Bitmap.CompressFormat.JPEG, 75, stream);
							uploadPortrait(this, photo);
						}
					}
				}
				// The superclass is only notified when the result is not cancelled and carries
				// data.
				super.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	/**
	 * The query carries the upload API name, the session id and the signed-in user's id as both
	 * uid and fid, with type=2; the bitmap is converted to bytes by BitmpCompress.
	 */
	public void uploadPortrait(Context cxt, Bitmap photo) {
		final Context cxtt = cxt;
		String queryString = "?api=" + FSService.ServiceName.UploadPortrait.toString() + "&uid="
				+ App.getCurrentUserId() + "&ssid=" + App.getSessionId() + "&fid=" + App.getCurrentUserId() + "&type=2";
		byte[] inputBuffer = BitmpCompress.BitmapToBytes(photo);

		FSService.uploadPortrait(cxt, queryString, inputBuffer, new HttpResultCallback(cxtt) {
			@Override
			public void notifyResult(int msgCode, String[] resultStringArray) {
				super.notifyResult(msgCode, resultStringArray);
				if (msgCode == 0) {
					int status = FSService.getReturnValue(resultStringArray);
					switch (status) {
					case 1:
						CommonUtils.showToast(cxtt, R.string.text_modify_success);
						// If the response cannot be parsed, imageID stays the empty string and
						// that value is still stored as the portrait id.
						String imageID = "";
						try {
							// The response's second element is the one-element array ["<id>"].
							imageID = new JSONArray(resultStringArray[1]).getString(0);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						mUser.setPortraitId(imageID);
						updateLocalUser(mUser);
						refreshUserData(mUser);// 刷新用户数据
						break;
					default:
						CommonUtils.showToast(cxtt, cxtt.getString(2131230960) + status);
						break;
					}
				}
			}
		});
	}

	@Override
	public void onBackPressed() {
		if (!isEditing) {
			super.onBackPressed();
		} else {
			intoEditMode(false);
			refreshUserData(mUser);
		}
	}

	private void getExtraParam() {
		Intent intent = getIntent();
		// Both flags default to false and the friend extra may be absent, which leaves
		// mGroupFriend and mLocation null.
		isCurrentUser = intent.getBooleanExtra("isCurrentUser", false);
		isFuncFriend = intent.getBooleanExtra("isFuncFriend", false);
		mGroupFriend = (FSGroupFriend) intent.getSerializableExtra("GroupFriend");
		if (mGroupFriend != null) {
			mLocation = mGroupFriend.getCurLocation();
		}
	}

	/**
	 * The dialog is shown before its content is set, and its window background is replaced with a
	 * fully transparent ColorDrawable.
	 */
	private void showValidCodeDialog(final boolean isEmail) {
		validCodeDialog = new Dialog(this);
		validCodeDialog.show();
		validCodeDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		validCodeDialog.setContentView(R.layout.dialog_getvalidcode);

		final EditText validateCodeET = (EditText) validCodeDialog.findViewById(R.id.dialog_valid_code_et);
		final TextView getCodeTV = (TextView) validCodeDialog.findViewById(R.id.dialog_valid_code_getcode_tv);
		Button mDialogCancelButton = (Button) validCodeDialog.findViewById(R.id.dialog_valid_code_cancel_bt);
		Button mDialogSaveButton = (Button) validCodeDialog.findViewById(R.id.dialog_valid_code_save_bt);

		final View.OnClickListener dialogClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.dialog_valid_code_getcode_tv:
					getValidCode(isEmail);
					break;
				case R.id.dialog_valid_code_cancel_bt:
					if (validCodeDialog != null) {
						validCodeDialog.cancel();
					}
					break;
				// Save only acts for email verification; with isEmail false both the get-code and
				// save buttons do nothing.
				case R.id.dialog_valid_code_save_bt:
					String validcodeString = validateCodeET.getText().toString().trim();
					if (isEmail) {
						doValidateEmail(validcodeString);
					}
					break;
				}
			}
		};

		getCodeTV.setOnClickListener(dialogClickListener);
		mDialogCancelButton.setOnClickListener(dialogClickListener);
		mDialogSaveButton.setOnClickListener(dialogClickListener);
	}

	private void getValidCode(boolean isEmail) {
		if (isEmail) {
			getEmailCode();
		}
	}

	/**
	 * The code is sent to the email stored on mUser, not to whatever is typed in the email field.
	 */
	private void getEmailCode() {
		String userName = mUser.getUserName();
		String email = mUser.getEmail();
		FSService.sendEmailCode(this, userName, email, new HttpResultCallback(UserInfoActivity.this) {
			@Override
			public void notifyResult(int msgCode, String[] resultStringArray) {
				super.notifyResult(msgCode, resultStringArray);
				if (msgCode == 0) {
					int status = FSService.getReturnValue(resultStringArray);
					switch (status) {
					case 1:
						CommonUtils.showToast(cxt, R.string.text_valid_code_send_to_email_tips);
						break;
					default:
						CommonUtils.showToast(cxt, getString(2131230849) + status);
						break;
					}
				}
			}
		});
	}

	/**
	 * An empty code only shows a tip and sends nothing.
	 */
	private void doValidateEmail(String verifyCode) {
		String userName = mUser.getUserName();
		if (TextUtils.isEmpty(verifyCode)) {
			CommonUtils.showToast(cxt, R.string.text_validateemail_tip);
		} else {
			FSService.validateEmail(this, userName, verifyCode, new HttpResultCallback(UserInfoActivity.this) {
				@Override
				public void notifyResult(int msgCode, String[] resultStringArray) {
					super.notifyResult(msgCode, resultStringArray);
					if (msgCode == 0) {
						int status = FSService.getReturnValue(resultStringArray);
						switch (status) {
						// Status 1 marks the email as validated, stores the user and closes the
						// dialog; status 3 only closes it with the already-activated message;
						// status 8 leaves it open so the code can be corrected.
						case 1:
							CommonUtils.showToast(cxt, getString(R.string.text_validate_success));
							mUser.setEmailValidated(true);
							updateLocalUser(mUser);
							refreshUserData(mUser);
							if (validCodeDialog != null) {
								validCodeDialog.cancel();
							}
							break;
						case 3:
							CommonUtils.showToast(cxt, R.string.text_validate_emailactivited);
							if (validCodeDialog != null) {
								validCodeDialog.cancel();
							}
							break;
						case 8:
							CommonUtils.showToast(cxt, R.string.text_validate_paramvalue_error_code);
							break;
						default:
							CommonUtils.showToast(cxt, getString(R.string.text_validate_failed) + status);
							break;

						}
					}
				}
			});
		}
	}

	/**
	 * A friend gets a display name, a portrait and an address line that reads the location's
	 * address, a no-data text when sharing but no location is known, or the unshared text; the
	 * signed-in user is read from App.getCurrentUser.
	 */
	private void initData() {
		String displayName = "";
		String portraitId = "";

		if (mGroupFriend != null) {
			displayName = CommonUtils.getFriendDisplayName(mGroupFriend);
			portraitId = mGroupFriend.getPortraitId();
			initUser(mGroupFriend.getFriendUserId());
			if (mGroupFriend.getShared()) {
				if (mLocation != null) {
					mListitemAddressText.setText(mLocation.getAddress());
				} else {
					mListitemAddressText.setText(R.string.text_nodata);
				}
			} else {
				mListitemAddressText.setText(R.string.text_unshare);
			}
		} else {
			if (isCurrentUser) // 如果是当前用户，获取当前的用户信息
			{
				mUser = App.getCurrentUser();
				if (mUser != null) {
					displayName = CommonUtils.getUserDisplayName(mUser);
					portraitId = mUser.getPortraitId();
					refreshUserData(mUser);
				}
			}
		}

		// refreshUserData never writes the name field, so the display name set here survives later
		// refreshes.
		if (!TextUtils.isEmpty(displayName)) {
			mUserNameText.setText(displayName);
		}

		if (!TextUtils.isEmpty(portraitId)) {
			ImageManager.loadBitmap(portraitId, mUserPortraitImage);
		}

	}

	/**
	 * A cached user is rendered at once and then refreshed quietly from the server; an unknown
	 * user is fetched with the loading handling shown.
	 */
	public void initUser(String friendId) {
		mUser = FSUserTable.getUserByUserId(friendId);
		if (mUser == null) {
			getUser(friendId, true);
		} else {
			refreshUserData(mUser);
			getUser(friendId, false);
		}
	}

	private void getUser(String friendId, final boolean showLoading) {
		FSService.getUser(cxt, friendId, new HttpResultCallback(this) {
			@Override
			public void notifyResult(int msgCode, String[] resultStringArray) {
				// The base callback handling runs only for the visible fetch, so a background
				// refresh skips it.
				if (showLoading) {
					super.notifyResult(msgCode, resultStringArray);
				}
				if (msgCode == 0) {
					FSUser user = new FSUser();
					// A conversion result of 1 is taken as success; then the fetched user replaces
					// mUser and the cached row.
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

	private void setGender(boolean isFemale) {
		Drawable femaleDrawable = getResources().getDrawable(R.drawable.friendprofile_female);
		Drawable maleDrawable = getResources().getDrawable(R.drawable.friendprofile_male);
		// setCompoundDrawables, unlike its IntrinsicBounds variant, draws only drawables with
		// bounds set, so each icon is sized to its minimum dimensions first.
		femaleDrawable.setBounds(0, 0, femaleDrawable.getMinimumWidth(), femaleDrawable.getMinimumHeight());
		maleDrawable.setBounds(0, 0, maleDrawable.getMinimumWidth(), maleDrawable.getMinimumHeight());

		if (!isFemale) {
			mUserNameText.setCompoundDrawables(maleDrawable, null, null, null);
		} else {
			mUserNameText.setCompoundDrawables(femaleDrawable, null, null, null);
		}
	}

	private void refreshUserData(FSUser user) {
		// A null user or one with an empty id shows the no-data text in every detail field
		// instead.
		if (user != null && !TextUtils.isEmpty(user.getUserId())) {

			setGender(user.getGender());
			String account = user.getUserName();
			if (TextUtils.isEmpty(account)) {
				mUserAccountText.setText("");
			} else {
				mUserAccountText.setText(account);
			}

			String qq = user.getQQ();
			if (TextUtils.isEmpty(qq)) {
				// Empty values show a hint instead of text; for example, a user with no QQ number
				// sees the QQ placeholder.
				mUserQQText.setHint(R.string.text_userinfo_qq_null);
			} else {
				mUserQQText.setText(qq);
			}

			String birthday = DateUtil.dateToString(user.getBirthday());

			// A birthday that formats as 1900-1-1 is treated as unset, the same as an empty
			// string.
			if (TextUtils.isEmpty(birthday) || "1900-1-1".equalsIgnoreCase(birthday)) {
				mUserBirthdayText.setHint(R.string.text_userinfo_birthday_null);
			} else {
				mUserBirthdayText.setText(birthday);
			}

			String mobile = user.getMobile();
			if (TextUtils.isEmpty(mobile)) {
				mPhoneNumText.setHint(R.string.text_profile_phone_null);
			} else {
				mPhoneNumText.setText(mobile);
			}

			String email = user.getEmail();
			if (TextUtils.isEmpty(email)) {
				mEmailText.setHint(R.string.text_profile_email_null);
			} else {
				mEmailText.setText(email);
			}

		} else {
			mUserAccountText.setText(R.string.text_nodata);
			mUserQQText.setText(R.string.text_nodata);
			mUserBirthdayText.setText(R.string.text_nodata);
			mPhoneNumText.setText(R.string.text_nodata);
			mEmailText.setText(R.string.text_nodata);

		}

	}

	@Override
	protected void onResume() {
		// Forwards to whichever map views still exist; onDestroy nulls them, so later calls skip
		// them.
		if (mAMapView != null) {
			mAMapView.onResume();
		}

		if (mGMapView != null) {
			mGMapView.onResume();
		}
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onDestroy() {
		// References are nulled after destroying so later lifecycle callbacks skip the views.
		if (mAMapView != null) {
			mAMapView.onDestroy();
			mAMapView = null;
		}

		if (mGMapView != null) {
			mGMapView.onDestroy();
			mGMapView.destroyDrawingCache();
			mGMapView = null;
		}

		super.onDestroy();
	}

	@Override
	protected void onPause() {
		if (mAMapView != null) {
			mAMapView.onPause();
		}

		if (mGMapView != null) {
			mGMapView.onPause();
		}
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * Only the Google map view is told about low memory.
	 */
	public void onLowMemory() {
		if (mGMapView != null) {
			mGMapView.onLowMemory();
		}
		super.onLowMemory();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Only the Google map view stores state in the bundle that onCreate passes back to both
		// views.
		super.onSaveInstanceState(outState);
		if (mGMapView != null) {
			mGMapView.onSaveInstanceState(outState);
		}
	}

	private void openMenu() {
		// The wrapper is made visible and StretchAnimations.excHight is set from the delete
		// label's height before the 250 ms open animation; the labels appear only when it ends.
		user_rl_composer_btns_wrapper.setVisibility(View.VISIBLE);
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

	private void closeMenu() {
		// Labels are hidden as soon as the 250 ms close animation starts, and the wrapper and
		// isMenuOpen are reset when it ends.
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

	/**
	 * One handler for every clickable view on the screen, dispatched by view id.
	 */
	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			switch (v.getId()) {
			case R.id.ray_delete_img:
				CommonUtils.deleteSelectedFriend(UserInfoActivity.this, mGroupFriend, true);
				break;
			case R.id.ray_geofence_img:
				CommonUtils.enterGeoFenceActivity(UserInfoActivity.this, mGroupFriend, null);
				break;
			case R.id.ray_realtimetrackimg:
				CommonUtils.sendRealTimeTrackCommand(UserInfoActivity.this, true, mGroupFriend, false);
				break;
			case R.id.ray_histtrack_img:
				CommonUtils.enterTrackActivity(UserInfoActivity.this, mGroupFriend, true);
				break;
			case R.id.ray_refresh_img:
				String currentUserID = App.getCurrentUserId();
				// The menu toggle is hidden on one's own profile, so these actions run only when a
				// friend was passed.
				String friendID = mGroupFriend.getFriendUserId();
				// Ids are compared case-insensitively; asking for one's own location shows a toast
				// instead of sending a request.
				if (currentUserID.equalsIgnoreCase(friendID)) {
					CommonUtils.showToast(cxt, R.string.cannot_request_update_yourself);
				} else {
					CommonUtils.requestUpdateLocation(cxt, mGroupFriend.getFriendUserId(), false);
				}
				break;
			case R.id.control_hint:
				if (isMenuOpen) {
					closeMenu();
				} else {
					openMenu();
				}

				break;

			case R.id.tv_userinfo_birthday:
				CommonUtils.birthdayChooser(cxt, mUserBirthdayText);
				break;
			case R.id.switch_account_bt:
				// All open activities are finished before the login screen is started.
				AppManager.getAppManager().finishAllActivity();
				CommonUtils.enterLoginActivity(UserInfoActivity.this);
				break;
			case R.id.forgot_pwd_bt:
				Intent intent = new Intent(UserInfoActivity.this, ChangePasswordActivity.class);
				intent.putExtra("UserId", App.getCurrentUserId());
				startActivity(intent);
				break;
			case R.id.login_out_bt:
				CommonUtils.logout(UserInfoActivity.this);
				break;
			case R.id.titlebar_cancel:
				finish();
				break;

			case R.id.titlebar_right_widget:

				// The widget's current text decides the mode: Edit enters edit mode, any other
				// text saves. A failed save calls intoEditMode(true) again, which restarts the
				// wobble and resets the switch to mUser's stored gender.
				String rightText = titleRightText.getText().toString();
				if (getString(R.string.text_edit).equalsIgnoreCase(rightText)) {
					intoEditMode(true);
				} else {
					if (saveInfo()) {
						intoEditMode(false);
					} else {
						intoEditMode(true);
					}
				}
				break;
			case R.id.img_userinfo_portrait:
				// The portrait is only replaceable while editing; outside edit mode the tap does
				// nothing.
				if (isEditing) {
					CommonUtils.pickPhoto(UserInfoActivity.this);
				}
				break;
			}
		}

	};

}
