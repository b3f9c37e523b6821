/*
 * Drives the sign-in screen: the user types credentials, picks a saved account from a drop-down,
 * creates a device-based account, or signs in through a third-party platform, and each path ends
 * in an FSService request answered by mLogonCallback or mAutoRegisterCallback. Saved accounts are
 * loaded once from Configuration into configAcounts, which the pre-filled fields, the drop-down
 * and the delete handler all share, with userNameList mirroring it by index for the adapter. A
 * successful logon stores the user in App, saves a copy to Configuration, and finishes this
 * activity in favour of the wizard or the main page. The login button becomes the auto-register
 * button while both fields are empty.
 */
package com.evralix.familysafe.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qzone.QZone;

import com.evralix.familysafe.R;
import com.evralix.familysafe.adapter.AccountsAdapter;
import com.evralix.familysafe.app.App;
import com.evralix.familysafe.bislogic.FSService;
import com.evralix.familysafe.bislogic.HttpResultCallback;
import com.evralix.familysafe.config.Configuration;
import com.evralix.familysafe.log.Logger;
import com.evralix.familysafe.model.FSUser;
import com.evralix.familysafe.utils.CommonUtils;
import com.evralix.familysafe.utils.JsonParser;
import com.evralix.familysafe.utils.ObjectUtil;
import com.evralix.familysafe.utils.SystemHelper;
import com.evralix.familysafe.view.ClearableEditText;
import com.evralix.familysafe.view.InputMethodRelativeLayout;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LoginActivity extends BaseActivity {

	private EditText pwdET;
	private Button mForgetPwd;
	private Button mLogin;
	private Button register;
	private Context mContext;
	private CheckBox rememberPwdCheckBox;
	private ClearableEditText accountET;
	private Button loginByQQ;
	private Button loginByWeibo;
	private RelativeLayout rl_user;
	private RelativeLayout acounRl;
	private RelativeLayout bottomRl;
	private InputMethodRelativeLayout imRl;
	private PopupWindow acountPopupWindow;
	private ListView accountListView;

	private Button unbindQQ;
	private Button unbindWeibo;

	private ImageView acountMoreIV;
	/**
	 * Only ever set to true, by the global layout listener in initView; once set,
	 * showMultiAccountPopWindow always takes the delayed path.
	 */
	private boolean iskeyboardShowing = false;

	/**
	 * Replaced in onCreate by Configuration.getUsers(); entry 0 pre-fills the fields, and
	 * positions line up with userNameList and the drop-down rows.
	 */
	private List<FSUser> configAcounts = new ArrayList<FSUser>();
	/**
	 * Built in initPopWindow; deleteAccount removes the same index here and in configAcounts so
	 * rows keep matching accounts.
	 */
	private List<String> userNameList;

	View.OnClickListener mClickListener = new View.OnClickListener() {

		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.login:
				// The button's current label picks the action, because refreshLoginButtonStatus
				// shows auto_register exactly when both fields are empty.
				String loginButtonText = mLogin.getText().toString();
				if (getString(R.string.auto_register).equalsIgnoreCase(
						loginButtonText)) {
					doAutoRegister();
				} else {
					String username = accountET.getText().toString();
					String pwd = pwdET.getText().toString();
					CommonUtils.setKeyboardVisible(pwdET, false);
					doLogin(username, pwd);
				}

				break;

			case R.id.login_by_qq:
				// The SDK is initialised before the platform object is created on each tap.
				ShareSDK.initSDK(mContext);
				authorize(new QZone(mContext));
				break;

			case R.id.login_by_weibo:
				ShareSDK.initSDK(mContext);
				authorize(new SinaWeibo(mContext));
				break;

			case R.id.tv_forget_password:
				Intent intent = new Intent(LoginActivity.this,
						ForgetPasswordActivity.class);
				startActivity(intent);
				break;
			case R.id.register:
				Intent i = new Intent(LoginActivity.this,
						RegisterActivity.class);
				startActivity(i);
				break;
			case R.id.account_more_bt:
				// With no saved accounts the tap does nothing; refreshAccountMoreIV also hides
				// this arrow in that case.
				if (null != configAcounts && configAcounts.size() > 0) {
					// Built lazily on first tap, after layout, so acounRl.getWidth() in
					// initPopWindow returns the measured width used for the popup.
					if (acountPopupWindow == null) {
						initPopWindow();
					}
					if (!acountPopupWindow.isShowing()) {
						showMultiAccountPopWindow();
					} else {
						dismissMultiAccountPopWindow();
					}
				}
				break;
			}
		}
	};

	/**
	 * A platform that already holds a valid session with a user id logs on at once; otherwise the
	 * listener is set and showUser runs with SSO on, and the id comes back through onComplete. A
	 * null platform is ignored.
	 */
	private void authorize(Platform plat) {
		if (plat == null) {
			return;
		}
		if (plat.isValid()) {
			String userId = plat.getDb().getUserId();
			if (!TextUtils.isEmpty(userId)) {
				loginByAuth(userId, plat.getName());
				return;
			}
		}
		plat.setPlatformActionListener(mPlatformActionListener);

		plat.SSOSetting(true);
		plat.showUser(null);

	}

	PlatformActionListener mPlatformActionListener = new PlatformActionListener() {
		@Override
		public void onError(Platform platform, int arg1, Throwable arg2) {
		}

		@Override
		public void onComplete(Platform platform, int arg1,
				HashMap<String, Object> arg2) {
			// The logon is posted through runOnUiThread so it and the view updates that follow
			// start on the main thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					loginByAuth(platform.getDb().getUserId(), platform.getName());
				}
			});
		}

		@Override
		public void onCancel(Platform arg0, int arg1) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {

				}
			});
		}
	};

	/**
	 * A platform name other than the two known ones leaves platformId empty, and the request is
	 * still sent with it.
	 */
	private void loginByAuth(String oid, String platformName) {
		// the server identifies Sina Weibo as "1" and QZone as "2"
		String platformId = "";
		if (platformName.equalsIgnoreCase(SinaWeibo.NAME)) {
			platformId = "1";
		} else if (platformName.equalsIgnoreCase(QZone.NAME)) {
			platformId = "2";
		}
		FSService.logonByThirdAuth(mContext, oid, platformId, mLogonCallback);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_login);
		mContext = this;
		configAcounts = Configuration.getUsers();

		initView();

		// 检查版本更新
		CommonUtils.checkVersion(App.getInstance().getApplicationContext(),
				false);
	}

	private void initView() {
		imRl = (InputMethodRelativeLayout) findViewById(R.id.loginpage);
		imRl.setOnSizeChangedListenner(mOnSizeChangedListenner);
		rl_user = (RelativeLayout) findViewById(R.id.rl_user);
		acounRl = (RelativeLayout) findViewById(R.id.acount_rl);
		bottomRl = (RelativeLayout) findViewById(R.id.login_bottom_rl);
		accountET = (ClearableEditText) findViewById(R.id.account);
		acountMoreIV = (ImageView) findViewById(R.id.account_more_bt);
		acountMoreIV.setOnClickListener(mClickListener);
		// Safe before pwdET is assigned: with no accounts it only hides the arrow and calls
		// dismissMultiAccountPopWindow, which touches the still-null popup check and acountMoreIV.
		refreshAccountMoreIV();
		pwdET = (ClearableEditText) findViewById(R.id.password);

		rememberPwdCheckBox = (CheckBox) findViewById(R.id.remember_pwd_checkbox);
		// The listener is attached only after setChecked, so restoring the stored value does not
		// write it back.
		if (Configuration.getRememberPassword()) {
			rememberPwdCheckBox.setChecked(true);
		} else {
			rememberPwdCheckBox.setChecked(false);
		}
		rememberPwdCheckBox.setOnCheckedChangeListener(mOnCheckedChangeListener);
		// Pre-filling happens before mTextWatcher is added at the end of initView; otherwise
		// setting the account text would clear the password just set.
		if (null != configAcounts && configAcounts.size() > 0) {
			FSUser user = configAcounts.get(0);
			accountET.setText(user.getUserName());
			pwdET.setText(user.getPassword());
		}
		mLogin = (Button) findViewById(R.id.login);
		mLogin.setOnClickListener(mClickListener);

		loginByQQ = (Button) findViewById(R.id.login_by_qq);
		loginByQQ.setOnClickListener(mClickListener);

		loginByWeibo = (Button) findViewById(R.id.login_by_weibo);
		loginByWeibo.setOnClickListener(mClickListener);

		register = (Button) findViewById(R.id.register);
		register.setOnClickListener(mClickListener);

		mForgetPwd = (Button) findViewById(R.id.tv_forget_password);
		// The forget-password label is underlined by wrapping it in an HTML U tag.
		mForgetPwd.setText(Html.fromHtml("<U>"
				+ getString(R.string.forget_password) + "</U>"));
		mForgetPwd.setOnClickListener(mClickListener);

		Animation anim = AnimationUtils.loadAnimation(mContext,
				R.anim.login_anim);
		// Keeps the user panel at the animation's end state instead of snapping back.
		anim.setFillAfter(true);
		rl_user.startAnimation(anim);

		accountET.addTextChangedListener(mTextWatcher);
		accountET.setListener(mListener);
		// Sets the button label to match the pre-filled fields.
		refreshLoginButtonStatus();

		imRl.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						// Example: root height 1920 and layout height 1100 give 820, above 100, so
						// the keyboard is taken as showing.
						int heightDiff = imRl.getRootView().getHeight()
								- imRl.getHeight();
						if (heightDiff > 100) {
							iskeyboardShowing = true;
						}
					}
				});
	}

	ClearableEditText.Listener mListener = new ClearableEditText.Listener() {
		@Override
		public void didClearText() {
			// Clearing the account with the clear control updates the login/auto-register label.
			refreshLoginButtonStatus();
		}
	};

	CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton arg0, boolean check) {
			// Saved at once; it only affects what later calls to loginSuccess store.
			Configuration.setRememberPassword(check);
		}
	};

	/**
	 * Overrides dispatchMessage, so any message shows the popup whatever its what value.
	 */
	Handler showPopHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			showPopWindow();
		}
	};

	/**
	 * Handed to AccountsAdapter in initPopWindow; the row position to delete travels in msg.what.
	 */
	Handler deleteAccountHandler = new Handler() {
		public void handleMessage(Message msg) {
			int position = msg.what;
			deleteAccount(position);
		}
	};

	private void showMultiAccountPopWindow() {
		if (acountPopupWindow == null) {
			initPopWindow();
		}
		// When the keyboard was detected it is hidden first and the popup is shown 500 ms later
		// through showPopHandler.
		if (iskeyboardShowing) {
			CommonUtils.setKeyboardVisible(pwdET, false);
			showPopHandler.sendEmptyMessageDelayed(0, 500);
		} else {
			showPopWindow();
		}
	}

	private void showPopWindow() {
		// Anchored under the account row, raised 3 px; focusable and outside-touch are set after
		// showing, and update() applies them to the visible window.
		acountPopupWindow.showAsDropDown(acounRl, 0, -3);
		acountPopupWindow.setFocusable(true);
		acountPopupWindow.setOutsideTouchable(true);
		acountPopupWindow.update();
		// Resets the arrow whether the popup closes by an outside touch or by
		// dismissMultiAccountPopWindow.
		acountPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				acountMoreIV
						.setBackgroundResource(R.drawable.login_more_arrow_down);
			}
		});
		acountMoreIV.setBackgroundResource(R.drawable.login_more_arrow_up);
	}

	private void dismissMultiAccountPopWindow() {
		if (acountPopupWindow != null) {
			acountPopupWindow.dismiss();
		}
		acountMoreIV.setBackgroundResource(R.drawable.login_more_arrow_down);
	}

	private void initPopWindow() {
		refreshAccountMoreIV();
		View dropdownView = LayoutInflater.from(this).inflate(
				R.layout.multipleaccountspinner, null);
		accountListView = (ListView) dropdownView
				.findViewById(R.id.multipleaccount_listview);
		userNameList = new ArrayList<String>();
		// Names are added in configAcounts order so an adapter position indexes both lists.
		if (configAcounts != null) {
			for (FSUser user : configAcounts) {
				userNameList.add(user.getUserName());
			}
		}
		AccountsAdapter multipleAccountAdapter = new AccountsAdapter(this,
				userNameList, deleteAccountHandler);
		accountListView.setAdapter(multipleAccountAdapter);
		accountListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View arg1,
					int position, long arg3) {
				// Bounds check guards against a row position no longer present in configAcounts.
				if (configAcounts != null && configAcounts.size() > position) {
					FSUser user = configAcounts.get(position);
					if (user != null) {
						dismissMultiAccountPopWindow();
						// The account is set before the password because mTextWatcher clears the
						// password on every account change.
						accountET.setText(user.getUserName());
						pwdET.setText(user.getPassword());
					}
				}
			}
		});

		acountPopupWindow = new PopupWindow(dropdownView, acounRl.getWidth(),
				ViewGroup.LayoutParams.WRAP_CONTENT);
		acountPopupWindow.setBackgroundDrawable(new BitmapDrawable(
				getResources()));
	}

	/**
	 * Removes the same index from both lists, saves the whole list, then refreshes the arrow and
	 * the adapter. Example: three accounts, delete position 1, two are saved; deleting the last
	 * one hides the arrow and dismisses the popup. An out-of-range position saves the list
	 * unchanged.
	 */
	private void deleteAccount(int position) {
		if (configAcounts != null && configAcounts.size() > position) {
			configAcounts.remove(position);
			userNameList.remove(position);
		}
		Configuration.setUsers(configAcounts);
		refreshAccountMoreIV();
		((AccountsAdapter) accountListView.getAdapter())
				.notifyDataSetChanged();
	}

	private void refreshAccountMoreIV() {
		if (configAcounts == null || configAcounts.size() == 0) {
			acountMoreIV.setVisibility(View.GONE);
			dismissMultiAccountPopWindow();
		} else {
			acountMoreIV.setVisibility(View.VISIBLE);
		}
	}

	private void doAutoRegister() {
		// An empty device number shows a toast and sends no request.
		String dno = SystemHelper.getDNO(mContext);
		if (TextUtils.isEmpty(dno)) {
			CommonUtils.showToast(this,
					getString(R.string.text_logon_autoreg_unexisted_macorimei));
		} else {
			FSService.autoRegister(mContext, dno, mAutoRegisterCallback);
		}
	}

	HttpResultCallback mAutoRegisterCallback = new HttpResultCallback(this) {
		@Override
		public void notifyResult(int msgCode, String[] resultStringArray) {
			super.notifyResult(msgCode, resultStringArray);
			// Only msgCode 0 is handled here beyond the base class. Status "1" or "2" with a
			// non-empty payload fills the fields with the returned credentials, account first so
			// the watcher's clearing happens before the password is set; any other status shows
			// unknown_error with the status appended.
			switch (msgCode) {
			case 0:
				String status = resultStringArray[0];
				FSUser user = new FSUser();
				if ("1".equalsIgnoreCase(status)
						|| "2".equalsIgnoreCase(status)) {
					if (!TextUtils.isEmpty(resultStringArray[1])) {
						ObjectUtil.getObjectFromMap(user, JsonParser
								.getReturnItem(resultStringArray[1]));
						String username = user.getUserName();
						String password = user.getPassword();

						accountET.setText(username);
						pwdET.setText(password);
					}
				} else {
					CommonUtils.showToast(mContext,
							getString(R.string.unkown_error) + status);
				}
				break;
			}
		}
	};

	/**
	 * Empty name or password shows a toast and stops before any request.
	 */
	private void doLogin(String username, String password) {
		if (TextUtils.isEmpty(username)) {
			CommonUtils.showToast(this, getString(R.string.toast_empty_name));
			return;
		}
		if (TextUtils.isEmpty(password)) {
			CommonUtils.showToast(this, getString(R.string.toast_empty_pwd));
			return;
		}
		FSService.logon(mContext, username, password, mLogonCallback);

	}

	HttpResultCallback mLogonCallback = new HttpResultCallback(this) {
		@Override
		public void notifyResult(int msgCode, String[] resultStringArray) {
			super.notifyResult(msgCode, resultStringArray);
			switch (msgCode) {
			case 0:
				FSUser user = new FSUser();
				// convertObject fills user and returns a result code: 1 logs in, 2, 3, 4 and 7
				// show their messages, and any other code, for example 5, shows unknown_error
				// followed by "5".
				int rlt = JsonParser.convertObject(user, resultStringArray);
				switch (rlt) {
				case 1:
					loginSuccess(user);
					break;
				case 2:
					CommonUtils
							.showToast(
									mContext,
									getString(R.string.text_logon_sendVerifycodefailed));
					break;
				case 3:
					CommonUtils.showToast(mContext,
							getString(R.string.text_logon_isactivate));
					break;
				case 4:
					CommonUtils.showToast(mContext,
							getString(R.string.text_logon_accountfreezed));
					break;
				case 7:
					CommonUtils
							.showToast(
									mContext,
									getString(R.string.text_logon_usernamepassword_error));
					break;
				default:
					CommonUtils.showToast(mContext,
							getString(R.string.unkown_error) + rlt);
					break;
				}
				break;
			default:
				break;
			}
		}
	};

	private void loginSuccess(FSUser user) {
		Logger.d("loginSuccess");
		// Defaults to true when unset, so the wizard is shown until something else stores false
		// under that key.
		if (Configuration.getBoolean("first_time_login", true)) {
			enterWizard();
		} else {
			enterMainpage();
		}

		App.setCurrentUser(user);
		// A clone is stored so blanking its password leaves the user held by App untouched; the
		// password is kept only when remember-password is checked.
		FSUser tempUser = user.clone();
		if (!Configuration.getRememberPassword()) {
			tempUser.setPassword("");
		}
		Configuration.addUser(tempUser);
		Configuration.setHasLogon(true);
	}

	private void enterWizard() {
		Intent intent = new Intent(mContext, WizardActivity.class);
		startActivity(intent);
		// The transition follows startActivity, and finish removes the login screen from the back
		// stack.
		overridePendingTransition(R.anim.open_from_right, R.anim.open_to_left);
		finish();
		Logger.d("enterWizard");
	}

	private void enterMainpage() {
		Intent intent = new Intent(mContext, MainActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.open_from_right, R.anim.open_to_left);
		finish();
		Logger.d("enterMainpage");
	}

	/**
	 * Example: account empty and password "x" gives the login label; only both empty gives
	 * auto_register.
	 */
	private void refreshLoginButtonStatus() {
		String accountText = accountET.getEditableText().toString();
		String pwdText = pwdET.getEditableText().toString();
		if (TextUtils.isEmpty(accountText) && TextUtils.isEmpty(pwdText)) {
			mLogin.setText(R.string.auto_register);
		} else {
			mLogin.setText(R.string.login);
		}
	}

	InputMethodRelativeLayout.OnSizeChangedListenner mOnSizeChangedListenner = new InputMethodRelativeLayout.OnSizeChangedListenner() {

		@Override
		public void onSizeChange(boolean shown, int w, int h) {
			// While the keyboard shows, a negative top padding lifts the layout 100 px and the
			// bottom row is hidden; both are restored when it goes.
			if (shown) {
				imRl.setPadding(0, -100, 0, 0);
				bottomRl.setVisibility(View.GONE);
			} else {
				imRl.setPadding(0, 0, 0, 0);
				bottomRl.setVisibility(View.VISIBLE);
			}
		}
	};

	TextWatcher mTextWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence arg0, int arg1, int arg2,
				int arg3) {
		}

		@Override
		public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
				int arg3) {

		}

		@Override
		public void afterTextChanged(Editable arg0) {
			refreshLoginButtonStatus();
			pwdET.setText("");
		}
	};

	@Override
	protected void onPause() {
		super.onPause();
		// The analytics session is paused and resumed in step with the activity lifecycle.
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
}
