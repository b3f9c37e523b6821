/*
 * Checks a typed verify code with the server for the user name passed in the arguments, or logs on
 * directly with the passed user name and password. Both buttons share one click listener:
 * doActivate sends the code through FSService.validateUser and login sends the credentials through
 * FSService.logon, each with an HttpResultCallback. A success reply from either path becomes an
 * FSUser handed to loginSuccess, which opens MainActivity, finishes the host activity and stores
 * the user as the logged-on one.
 */
package com.evralix.familysafe.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.evralix.familysafe.R;
import com.evralix.familysafe.activity.MainActivity;
import com.evralix.familysafe.app.App;
import com.evralix.familysafe.bislogic.FSService;
import com.evralix.familysafe.bislogic.HttpResultCallback;
import com.evralix.familysafe.config.Configuration;
import com.evralix.familysafe.log.Logger;
import com.evralix.familysafe.model.FSUser;
import com.evralix.familysafe.utils.CommonUtils;
import com.evralix.familysafe.utils.JsonParser;
import com.evralix.familysafe.utils.ObjectUtil;
import com.evralix.familysafe.utils.ValidateUtil;

import java.util.Map;

public class ActivateAccountFragment extends Fragment {

	/**
	 * Read from the arguments under the keys userName and password; both stay null if no arguments
	 * were set, and login then stops at its empty check.
	 */
	private String userName;
	private String password;
	private Context cxt;
	private Button btn_commit;
	private EditText et_verifycode;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle arg = getArguments();
		if (arg != null) {
			userName = arg.getString("userName");
			password = arg.getString("password");
		}
		// A retained instance is not recreated on a configuration change, so onCreate does not run
		// again and the fields read above survive while the views are rebuilt.
		setRetainInstance(true);
		// enterMainpage later casts cxt to Activity and finishes it. onCreateView sets it again, so
		// after a configuration change it is the new host, not the destroyed one.
		cxt = getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_verify_activatecode,
				container,false);
		cxt = getActivity();
		initUI(view);
		return view;
	}

	private void initUI(View v) {
		btn_commit = (Button) v.findViewById(R.id.btn_regactivate_submit);
		v.findViewById(R.id.btn_has_activate_by_email).setOnClickListener(listener);
		et_verifycode = (EditText) v.findViewById(R.id.et_regactivate_verifycode);
		btn_commit.setOnClickListener(listener);
	}

	/**
	 * Dispatches on view id: submit sends the code, the other button skips the code and logs on
	 * with the stored credentials.
	 */
	private View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_regactivate_submit:
				doActivate();
				break;
			case R.id.btn_has_activate_by_email:
				login(userName, password);
				break;
			}
		}
	};

	/**
	 * Submits the entered verify code to activate the account.
	 */
	private void doActivate() {
		// The code is trimmed, then checked for emptiness (focusing the field) and then for
		// format; either failure returns before any request is made.
		String verifycode = et_verifycode.getText().toString().trim();
		if (TextUtils.isEmpty(verifycode)) {
			CommonUtils.showToast(cxt,
					R.string.text_activateaccount_title);
			et_verifycode.requestFocus();
			return;
		}
		if (!ValidateUtil.isVerifycodeValid(verifycode)) {
			CommonUtils.showToast(cxt,
					R.string.text_activateaccount_length_error);
			return;
		}
		FSService.validateUser(getActivity(), userName, verifycode, new HttpResultCallback(getActivity()) {
			
			@Override
			public void notifyResult(int msgId, String[] returnStringArray) {
				super.notifyResult(msgId, returnStringArray);
				// Only a msgId of 0 is handled; the reply code then picks the outcome.
				if(msgId == 0){
					int result = FSService.getReturnValue(returnStringArray);
					switch (result) {
					// Code 1 parses the second reply element into a map, copies it onto a new
					// FSUser and logs in; any other code shows the failure text followed by the
					// number, e.g. 5 gives the text then 5.
					case 1 :
						
						Map<String,String> json = JsonParser.getReturnItem(returnStringArray[1]);
						FSUser fsUser = new FSUser();
						ObjectUtil.getObjectFromMap(fsUser, json);
						
						loginSuccess(fsUser);
						break;
					default:
						CommonUtils.showToast(getActivity(),
								getString(R.string.text_activateaccount_failed) + result);
						break;
					}
				}
			}
		});
	}

	/**
	 * Tries to log on and handles the returned logon state.
	 */
	private void login(String username, String password){

		// The user name is checked first, so with both empty only the name toast is shown.
		if (TextUtils.isEmpty(username)) {
			CommonUtils.showToast(cxt, R.string.toast_empty_name);
			return;
		}

		if (TextUtils.isEmpty(password)) {
			CommonUtils.showToast(cxt, R.string.toast_empty_pwd);
			return;
		}

		FSService.logon(cxt, username,password,new HttpResultCallback(getActivity()) {

			@Override
			public void notifyResult(int msgId, String[] returnStringArray) {
				super.notifyResult(msgId, returnStringArray);
				if (msgId == 0) {
					FSUser user = new FSUser();
					int logonState = JsonParser.convertObject(user, returnStringArray);
					// States 2, 3, 4 and 7 each have their own message; any other state shows the
					// unknown-error text with the number appended.
					switch (logonState) {
					case 1:
						loginSuccess(user);
						break;
					case 2:
						CommonUtils.showToast(cxt,
								getString(R.string.text_logon_sendVerifycodefailed));
						break;
					case 3:
						CommonUtils.showToast(cxt,
								getString(R.string.text_logon_isactivate));
						break;
					case 4:
						CommonUtils.showToast(cxt,
								getString(R.string.text_logon_accountfreezed));
						break;
					case 7:
						CommonUtils.showToast(cxt,
								getString(R.string.text_logon_usernamepassword_error));
						break;
					default:
						CommonUtils.showToast(cxt, getString(R.string.unkown_error) + logonState);
						break;
					}
				}
			}
		});
	}

	/**
	 * Shared by both success paths: navigation is requested first, then the user is made current
	 * and saved in Configuration with the logged-on flag set.
	 */
	private void loginSuccess(FSUser user) {
		enterMainpage();
		App.getInstance();
		App.setCurrentUser(user);
		Configuration.addUser(user);
		Configuration.setHasLogon(true);
	}
	
	private void enterMainpage(){
		// The overridePendingTransition call below follows startActivity so the slide animation
		// applies to this switch, and finishing the host keeps back from returning here.
		Intent intent = new Intent(cxt, MainActivity.class);
		startActivity(intent);
		((Activity) cxt).overridePendingTransition(R.anim.open_from_right,
				R.anim.open_to_left);
		((Activity) cxt).finish();
		Logger.d("enterMainpage");
	}
}
