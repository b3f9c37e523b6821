/*
 * Starts password recovery from an account name typed by the user: doSubmit checks the trimmed
 * input and picks a path from its format. Email and auto-register accounts go straight to
 * getPasswordFromSever. All-digit input must pass the phone check, and then must pass an image
 * captcha first. initCAPTCHA fetches a code string from the server, shows it in a dialog as a
 * locally drawn bitmap, and doVerifyCode sends the typed answer back before the password request
 * is made. The phone number is kept in mUserName between these asynchronous steps.
 */
package com.evralix.familysafe.activity;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.evralix.familysafe.R;
import com.evralix.familysafe.bislogic.FSService;
import com.evralix.familysafe.bislogic.HttpResultCallback;
import com.evralix.familysafe.utils.CommonUtils;
import com.evralix.familysafe.utils.ImageValidateCodeUtil;
import com.evralix.familysafe.utils.JsonParser;
import com.evralix.familysafe.utils.ValidateUtil;
import com.umeng.analytics.MobclickAgent;

/**
 * 忘记密码页面
 */
public class ForgetPasswordActivity extends BaseActivity {

	/**
	 * Account input; its trimmed text decides which recovery path doSubmit takes.
	 */
	private EditText et_userName;

	private ImageView btn_cancel;
	private Button btn_submit;

	/** 用户帐号 */
	private String mUserName = null;

	private LayoutInflater mInflater;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because Android rejects window feature requests once
		// content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_forgetpassword);

		mInflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Runs after setContentView so the findViewById lookups in initUI can find the layout's
		// views.
		initUI();
	}

	private void initUI() {
		((TextView) findViewById(R.id.tv_titlebar_title))
				.setText(R.string.text_forgetpassword_title);

		et_userName = (EditText) findViewById(R.id.et_forgetpassword_username);

		btn_cancel = (ImageView) findViewById(R.id.titlebar_cancel);
		btn_submit = (Button) findViewById(R.id.btn_forgetpassword_submit);

		// Both views share one listener, which dispatches on the clicked view's id.
		btn_cancel.setOnClickListener(listener);
		btn_submit.setOnClickListener(listener);
	}

	/**
	 * 提交处理的逻辑
	 */
	private void doSubmit() {

		// Trimming means input made only of spaces counts as empty, and surrounding spaces cannot
		// fail the format checks.
		String userName = et_userName.getText().toString().trim();

		if (TextUtils.isEmpty(userName)) {
			CommonUtils.showToast(this,
					R.string.text_forgetpassword_username_null);
			return;
		}

		// The checks run in order, so all-digit input is handled only as a phone number and never
		// reaches the email or auto-register checks.
		if (ValidateUtil.isNumeric(userName)) {
			// 如果全部为数字，则验证手机号
			if (!ValidateUtil.isPhoneNumberValid(userName)) {
				CommonUtils.showToast(this,
						R.string.text_forgetpassword_phone_error);
				et_userName.requestFocus();
				return;
			}

			// 如果手机号验证成功，则请求图片验证码
			mUserName = userName;
			// mUserName is stored first because the captcha verification callback later needs the
			// phone number, long after this local variable is gone.
			getCaptchaDialog(userName);

		} else if (ValidateUtil.isEmail(userName)) {
			// 如果是邮箱，验证邮箱的
			if (!ValidateUtil.isEmailValid(userName)) {
				CommonUtils.showToast(this,
						R.string.text_forgetpassword_email_error);
				et_userName.requestFocus();
				return;
			}

			// Email accounts skip the captcha and request the password at once, as auto-register
			// accounts do in the next branch.
			getPasswordFromSever(userName);

		} else if (ValidateUtil.isAutoRegister(userName)) {
			// 自动注册帐号
			getPasswordFromSever(userName);
		} else {
			// Input that is not numeric, not email-shaped and not auto-register is rejected before
			// any network call.
			CommonUtils.showToast(this,
					R.string.text_adduser_tip_account_error);
			et_userName.requestFocus();
			return;
		}
	}

	/*****************将图片验证码显示出来,如果正确，再去验证手机号***************************/

	/**
	 * 显示验证码对话框
	 * 
	 * @param userName
	 */
	private void getCaptchaDialog(String userName) {
		// Delegates to initCAPTCHA; the dialog only appears once the server has answered with a
		// code.
		initCAPTCHA(userName);

	}

	/**
	 * These fields point at the views of the most recently built captcha dialog and are rebound by
	 * each initDialogView call; mValidateCode holds the code string from the latest successful
	 * captcha reply.
	 */
	private Button mDialogCancelButton, mDialogSaveButton;
	private TextView mDialogRefreshButton;
	private String mValidateCode;
	private ImageView mValidateCodeImage;
	private EditText et_validateCode;

	/**
	 * 初始化View
	 * 
	 * @param dialog
	 */
	private void initDialogView(final Dialog dialog) {

		et_validateCode = (EditText) dialog
				.findViewById(R.id.et_imagevalidatecode_code);
		mValidateCodeImage = (ImageView) dialog
				.findViewById(R.id.img_imagevalidatecode);
		mDialogRefreshButton = (TextView) dialog
				.findViewById(R.id.tv_imagevalidatecode_refreshcode);
		mDialogCancelButton = (Button) dialog
				.findViewById(R.id.btn_imagevalidatecode_cancel);
		mDialogSaveButton = (Button) dialog
				.findViewById(R.id.btn_imagevalidatecode_save);

		// The captcha image is drawn on the device from the code string; it is not downloaded.
		if (mValidateCodeImage != null) {
			mValidateCodeImage.setImageBitmap(
					ImageValidateCodeUtil.getInstance()
							.createBitmap(mValidateCode));
		}

		OnClickListener dialogClickListener = new OnClickListener() {
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.btn_imagevalidatecode_cancel:
					if (dialog != null) {
						dialog.cancel();
					}
					break;
				case R.id.btn_imagevalidatecode_save:
					if (dialog != null) {
						dialog.cancel();
					}

					// The dialog is cancelled before verification, but et_validateCode still
					// refers to its EditText, so doVerifyCode can still read the typed answer.
					doVerifyCode();
					break;
				}
			}
		};

		// Refresh uses the activity-level listener, whose case for this id redraws the image.
		mDialogRefreshButton.setOnClickListener(listener);
		mDialogCancelButton.setOnClickListener(dialogClickListener);
		mDialogSaveButton.setOnClickListener(dialogClickListener);

	}

	private void initCAPTCHA(final String userName) {
		FSService.getCaptcha(this, userName,
				new HttpResultCallback(this) {
					public void notifyResult(int msg_code,
											 String[] resultStringArray) {
						// A non-zero msg_code ends the callback with no dialog and no message.
						if (msg_code != 0) {
							return;
						}

						int returnResult = FSService
								.getReturnValue(resultStringArray);
						switch (returnResult) {
						// Only return value 1 counts as success and builds the dialog.
						case 1:
							mValidateCode = JsonParser
									.parseJsonToString(resultStringArray[1]);
							// 获取验证码成功

							Dialog validCodeDialog = new Dialog(
									ForgetPasswordActivity.this);
							// The dialog is shown before its content is set, and initDialogView
							// runs last because its findViewById calls need the
							// dialog_imagevalidatecode layout in place.
							validCodeDialog.show();
							// ColorDrawable(0) is fully transparent, so only the layout's own
							// background shows.
							validCodeDialog.getWindow().setBackgroundDrawable(
									new ColorDrawable(0));
							validCodeDialog
									.setContentView(R.layout.dialog_imagevalidatecode);
							initDialogView(validCodeDialog);
							break;

						default:
							// The raw return value is appended to the message, so a reply of 2
							// shows the not-exist text followed by "2".
							CommonUtils.showToast(
									ForgetPasswordActivity.this,
									getString(R.string.text_forgetpassword_unexist)
											+ returnResult);
							break;
						}
					}
				});
	}

	/***************** 如果输入正确，再去验证手机号 ***************************/

	/**
	 * 到服务器去验证图片验证码的逻辑
	 */
	private void doVerifyCode() {

		final String validateCode = et_validateCode.getText().toString().trim();

		if (TextUtils.isEmpty(validateCode)) {
			CommonUtils.showToast(this, R.string.text_imagevalidatecode_null);
			et_validateCode.requestFocus();

		} else {
			// Sends the phone number saved by doSubmit together with the typed answer.
			FSService.validateImageCode(this, mUserName, validateCode,
					new HttpResultCallback(this) {

						public void notifyResult(int msg_code,
								String[] resultStringArray) {

							super.notifyResult(msg_code, resultStringArray);
							if (msg_code != 0) {
								return;
							}

							final int returnResult = FSService
									.getReturnValue(resultStringArray);

							switch (returnResult) {
							case 1:// 成功,去请求服务器
								// On success this joins the same password request used by the
								// email and auto-register paths.
								getPasswordFromSever(mUserName);
								break;

							case 3:// 验证码错误
								CommonUtils
										.showToast(
												ForgetPasswordActivity.this,
												getString(R.string.text_forgetpassword_captcha_error));
								break;

							case 4:
								CommonUtils
										.showToast(
												ForgetPasswordActivity.this,
												getString(R.string.text_forgetpassword_unexist));

								break;

							default:// 验证失败
								CommonUtils.showToast(
										ForgetPasswordActivity.this,
										getString(R.string.text_validate_failed)
												+ returnResult);
								break;
							}

						}
					});
		}
	}

	/**
	 * 直接获取密码的的逻辑
	 * 
	 * @param filed
	 *            输入框的内容
	 */
	private void getPasswordFromSever(String filed) {
		// One request serves all three account types, so every path shares the result mapping
		// below.
		FSService.getPassword(this, filed, new HttpResultCallback(
				this) {

					public void notifyResult(int msg_code,
							String[] resultStringArray) {
						super.notifyResult(msg_code, resultStringArray);
						if (msg_code != 0) {
							return;
						}

						int returnResult = FSService
								.getReturnValue(resultStringArray);
						switch (returnResult) {
						case 1:// 发送成功
							CommonUtils
									.showToast(
											ForgetPasswordActivity.this,
											R.string.text_forgetpassword_alert_tips);
							break;
						case 2:// 手机号码未注册
							CommonUtils
									.showToast(
											ForgetPasswordActivity.this,
											R.string.text_forgetpassword_unexist);
							break;
						case 3:// 发邮件失败
							CommonUtils
									.showToast(
											ForgetPasswordActivity.this,
											R.string.text_forgetpassword_sendemail_failed);
							break;
						case 4:// 发短信失败
							CommonUtils
									.showToast(
											ForgetPasswordActivity.this,
											R.string.text_forgetpassword_sendmessage_failed);
							break;
						case 5:// 号码未绑定，或者邮箱
							CommonUtils
									.showToast(
											ForgetPasswordActivity.this,
											R.string.text_forgetpassword_failed_noemailphone);
							break;
						// Return values 2 and 8 show the same not-exist message.
						case 8:// 用户为空
							CommonUtils
									.showToast(
											ForgetPasswordActivity.this,
											R.string.text_forgetpassword_unexist);
							break;
						default:// 密码获取失败
							// Unknown return values append the number to the failure text, for
							// example 9 gives the fail message followed by "9".
							CommonUtils
									.showToast(
											ForgetPasswordActivity.this,
											getString(R.string.text_forgetpassword_fail)
													+ returnResult);
							break;
						}

					}
				});
	}

	private OnClickListener listener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.titlebar_cancel:
				finish();
				break;
			case R.id.btn_forgetpassword_submit:
				doSubmit();
				break;
			case R.id.tv_imagevalidatecode_refreshcode:
				// 点击了刷新验证码
				if (!TextUtils.isEmpty(mValidateCode)) {
					mValidateCodeImage.setImageBitmap(
							ImageValidateCodeUtil.getInstance()
									.createBitmap(mValidateCode));
				}

				break;
			default:
				break;
			}
		}
	};
	
	@Override
	protected void onPause() {
		super.onPause();
		// Reports the pause to the Umeng analytics agent; it is paired with the onResume call
		// below.
		MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
}
