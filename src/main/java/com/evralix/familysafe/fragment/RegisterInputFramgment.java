/*
 * Registration form that validates a user name, either an email or a phone number, and a password
 * typed twice, then sends them to FSService.register. On a success reply it adds a
 * RegisterSuccessFramgment over the form, carrying the lowercased user name and the password as
 * arguments. Reply code 2 shows a toast, and code 3 opens a dialog whose OK button calls
 * FSService.sendEmailCode and moves on the same way on success. A checkbox switches both password
 * fields between masked and visible, and the protocol tip gets a clickable span that opens
 * UserProtocolActivity. The userName and password fields are set only in doRegister and are read
 * later by the jump methods.
 */
package com.evralix.familysafe.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.evralix.familysafe.R;
import com.evralix.familysafe.activity.UserProtocolActivity;
import com.evralix.familysafe.bislogic.FSService;
import com.evralix.familysafe.bislogic.HttpResultCallback;
import com.evralix.familysafe.utils.CommonUtils;
import com.evralix.familysafe.utils.ValidateUtil;

public class RegisterInputFramgment extends Fragment {

	private EditText edit_userName;
	private EditText edit_pasword;
	private EditText edit_confirmPassword;
	private CheckBox check_showPassword;
	private Button btn_commit;
	private TextView tv_userProtocol;
	/**
	 * Set in doRegister to the trimmed, lowercased user name and the trimmed password; these are
	 * the values handed to the next fragment.
	 */
	private String userName;
	private String password;
	/**
	 * Holds the dialog from the last showGetEmailCodeDialog call so the cancel button can dismiss
	 * it; null until one is shown.
	 */
	private Dialog dialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining keeps userName, password and dialog across a configuration change, while
		// onCreateView rebuilds and rebinds the views.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_register_input,
				container, false);
		edit_userName = (EditText) view
				.findViewById(R.id.et_register_email_phone);
		edit_pasword = (EditText) view.findViewById(R.id.et_register_password);
		edit_confirmPassword = (EditText) view
				.findViewById(R.id.et_register_confirm_password);
		check_showPassword = (CheckBox) view
				.findViewById(R.id.cb_register_password_show);
		btn_commit = (Button) view.findViewById(R.id.btn_reg_submit);

		check_showPassword.setOnCheckedChangeListener(checkChangeListener);
		btn_commit.setOnClickListener(listener);
		tv_userProtocol = (TextView) view
				.findViewById(R.id.tv_userprotocol_text);
		String protocoltips = getString(R.string.text_register_protocol_tip);
		// The span runs from the opening bracket through the closing one: for "agree 《Terms》",
		// start is 6, the closing bracket is at 12, and end becomes 13, so both brackets are
		// inside the link.
		int start = protocoltips.indexOf("《");
		int end = protocoltips.indexOf("》");
		addIntentLink(tv_userProtocol, protocoltips, start, end + 1);
		return view;
	}
	
	/**
	 * Both password fields get the same input type, so they always show or mask together;
	 * visible-password shows the text and password masks it.
	 */
	private CompoundButton.OnCheckedChangeListener checkChangeListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			if (isChecked) {
				int style = InputType.TYPE_CLASS_TEXT
						| InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
				edit_pasword.setInputType(style);
				edit_confirmPassword.setInputType(style);
			} else {
				int style = InputType.TYPE_CLASS_TEXT
						| InputType.TYPE_TEXT_VARIATION_PASSWORD;
				edit_pasword.setInputType(style);
				edit_confirmPassword.setInputType(style);
			}

		}

	};

	/**
	 * Dispatches on view id; ids it does not list fall to the empty default.
	 */
	private View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_reg_submit:
				doVerify();
				break;
			case R.id.titlebar_cancel:
				getActivity().finish();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Checks run in a fixed order and stop at the first failure, so only one toast is shown per
	 * press: user name, password, confirmation, then equality.
	 */
	public void doVerify() {

		String user = edit_userName.getText().toString().trim();

		if (TextUtils.isEmpty(user)) {
			CommonUtils.showToast(getActivity(),
					R.string.text_register_username_null);
			return;
		} else {
			// A name that looks like an email is checked as an email; anything else must pass the
			// phone number check.
			if (ValidateUtil.isEmail(user)) {
				if (!ValidateUtil.isEmailValid(user)) {
					CommonUtils.showToast(getActivity(),
							R.string.text_register_email_error);
					edit_userName.requestFocus();
					return;
				}
			} else {
				// receive user's input phone number
				if (!ValidateUtil.isPhoneNumberValid(user)) {
					CommonUtils.showToast(getActivity(),
							R.string.text_register_phone_error);
					edit_userName.requestFocus();
					return;
				}
			}
		}

		// Both passwords are trimmed before checking, so leading or trailing spaces are neither
		// counted for length nor compared.
		String pwd = edit_pasword.getText().toString().trim();
		String confirmPwd = edit_confirmPassword.getText().toString().trim();
		if (TextUtils.isEmpty(pwd)) {
			CommonUtils.showToast(getActivity(),
					R.string.text_register_password_null);
			edit_pasword.requestFocus();
			return;
		} else {
			if (!ValidateUtil.isPasswordValid(pwd)) {
				CommonUtils.showToast(getActivity(),
						R.string.text_register_password_short);
				return;
			}
		}

		if (TextUtils.isEmpty(confirmPwd)) {
			CommonUtils.showToast(getActivity(),
					R.string.text_register_confirmpassword_null);
			edit_confirmPassword.requestFocus();
			return;
		} else {
			if (!ValidateUtil.isPasswordValid(confirmPwd)) {
				CommonUtils.showToast(getActivity(),
						R.string.text_register_password_short);
				return;
			}
		}

		// On a mismatch both fields are cleared and focus returns to the first, so the user types
		// the pair again.
		if (!pwd.equals(confirmPwd)) {
			edit_pasword.setText("");
			edit_confirmPassword.setText("");
			edit_pasword.requestFocus();
			CommonUtils.showToast(getActivity(),
					R.string.text_register_password_disaccord);
			return;
		}
		doRegister();
	}

	private void doRegister() {

		// Lowercasing happens only here; the checks in doVerify ran on the text as typed.
		userName = edit_userName.getText().toString().trim().toLowerCase();
		password = edit_pasword.getText().toString().trim();
		FSService.register(getActivity(), userName, password, new HttpResultCallback(getActivity()) {

			@Override
			public void notifyResult(int msgId, String[] returnStringArray) {
				super.notifyResult(msgId, returnStringArray);
				if (msgId == 0) {
					int result = FSService.getReturnValue(returnStringArray);
					// Code 1 means the account was made, and the email or phone case only picks
					// the tag of the next fragment. Code 2 shows the already-registered text, 3
					// opens the email-code dialog, and any other code shows the failure text with
					// the number appended.
					switch (result) {
					case 1:
						// register success,user should activate their account
						if (ValidateUtil.isEmail(userName)) { // registered with an email
							jumpToSuccess();
						} else { // registered with a phone number
							jumpToCaptcha();
						}
						break;
					case 2:
						CommonUtils.showToast(getActivity(),
								getString(R.string.text_register_reged));

						break;
					case 3:

						showGetEmailCodeDialog();
						break;
					default:
						CommonUtils.showToast(getActivity(),
								getString(R.string.text_register_fail) + result);
						break;
					}
				}
			}
		});

	}

	/**
	 * jumpToSuccess
	 */
	private void jumpToSuccess() {

		// Reads the fields set by doRegister, so it must run after doRegister has stored them.
		RegisterSuccessFramgment success = new RegisterSuccessFramgment();
		Bundle b = new Bundle();
		b.putString("userName", userName);
		b.putString("password", password);
		success.setArguments(b);
		addFragment(R.id.register_content, success, "TAG_REGISTER_SUCCESS",
				"TAG_REGISTER_SUCCESS");
	}

	/**
	 * Shows the success fragment tagged for the phone registration.
	 */
	private void jumpToCaptcha() {

		// Identical to jumpToSuccess except for the tag, which lets the phone case be found apart
		// from the email case.
		RegisterSuccessFramgment success = new RegisterSuccessFramgment();
		Bundle b = new Bundle();
		b.putString("userName", userName);
		b.putString("password", password);
		success.setArguments(b);
		addFragment(R.id.register_content, success, "TAG_REGISTER_CAPTCHA",
				"TAG_REGISTER_CAPTCHA");
	}

	/**
	 * The fragment is added over the form rather than replacing it. The transaction is not put on
	 * the back stack. A reply can arrive after the activity saved its state (app in the
	 * background), so the commit allows that state loss instead of throwing.
	 */
	public void addFragment(int layoutResID, Fragment f, String fragmentTag,
			String popBackStackState) {

		// The activity's manager is used, so the new fragment goes into the activity's
		// register_content container alongside this one.
		FragmentManager fragmentMgr = getActivity().getSupportFragmentManager();
		FragmentTransaction transaction = fragmentMgr.beginTransaction();
		transaction.setCustomAnimations(R.anim.fragment_open_from_right,
				R.anim.fragment_open_to_left);
		transaction.add(layoutResID, f, fragmentTag);
		transaction.commitAllowingStateLoss();

	}

	private void showGetEmailCodeDialog() {

		// A new dialog is built on each call and replaces the reference held in the field.
		dialog = new Dialog(getActivity(), R.style.Dialog);
		dialog.setContentView(R.layout.view_dialog);
		TextView tittle = (TextView) dialog.findViewById(R.id.dialog_tittle);
		TextView content = (TextView) dialog.findViewById(R.id.dialog_content);
		Button okBt = (Button) dialog.findViewById(R.id.dialog_ok);
		Button cancelBt = (Button) dialog.findViewById(R.id.dialog_cancel);
		tittle.setText(R.string.text_register_title);
		content.setText(R.string.text_register_getemailcode_failed);
		okBt.setOnClickListener(dailogOnClickListener);
		cancelBt.setOnClickListener(dailogOnClickListener);
		dialog.show();
	}

	/**
	 * Shared by both dialog buttons and dispatched by id; cancel dismisses only when a dialog
	 * exists and is showing.
	 */
	View.OnClickListener dailogOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.dialog_ok:
				doGetEmailCode();
				break;
			case R.id.dialog_cancel:
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}

				break;
			default:
				break;
			}
		}

	};

	/**
	 * get email code
	 */
	private void doGetEmailCode() {

		// This local hides the field of the same name; on success, jumpToSuccess still passes the
		// field values set by doRegister.
		String userName = edit_userName.getText().toString().trim().toLowerCase();
		
		// The same user name is passed for both name parameters.
		FSService.sendEmailCode(getActivity(),userName,userName,new HttpResultCallback(getActivity()) {
			
			@Override
			public void notifyResult(int msgId, String[] returnStringArray) {
				super.notifyResult(msgId, returnStringArray);
				if(msgId==0){
					int result = FSService.getReturnValue(returnStringArray);
					switch (result) {
					// Code 1 always goes to jumpToSuccess, whether the name is an email or a phone
					// number; any other code shows the failure text with the number appended.
					case 1:
						jumpToSuccess();
						break;
					default:
						CommonUtils.showToast(getActivity(),
								getString((R.string.text_register_getemailcode_failed)) + result);
						
						break;
					}
				}
			}
		});
	 }
	

	public void addIntentLink(TextView tips, String textcontent, int start,
			int end) {

		// A negative index means a bracket was not found in the text, and the tip is then left
		// without a link.
		if (start < 0 || end < 0) {
			return;
		}

		SpannableString sp = new SpannableString(textcontent);
		Intent intent = new Intent();
		intent.setClass(getActivity(), UserProtocolActivity.class);
		// The span covers characters from start up to, but not including, end; exclusive flags
		// keep text inserted at either edge out of the link.
		sp.setSpan(new IntentSpan(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(intent);
			}
		}), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		tips.setText(sp);
		// A ClickableSpan only receives taps when the TextView has LinkMovementMethod set, so
		// without this line the link would not respond.
		tips.setMovementMethod(LinkMovementMethod.getInstance());

	}

	/**
	 * Wraps a View.OnClickListener as a ClickableSpan so that a plain click handler can be
	 * attached to a range of text.
	 */
	public class IntentSpan extends ClickableSpan {

		private final View.OnClickListener listener;

		public IntentSpan(View.OnClickListener listener) {
			this.listener = listener;
		}

		@Override
		public void onClick(View v) {
			listener.onClick(v);
		}

	}
}
