/*
 * Lets the user edit a list of phone numbers passed in through the starting Intent, then hands the
 * edited copy back as the activity result. initData copies the incoming list into editList and
 * keeps originalList as the baseline, so isChanged can compare the two. Every add or delete
 * changes editList and then installs a new AccountsAdapter. Back, title-bar cancel and confirm all
 * end in returnResult or finish: an unchanged list just closes, a changed one first asks through
 * the save dialog. The issmssos flag only chooses the title text and is echoed back in the result.
 */
package com.evralix.familysafe.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.evralix.familysafe.R;
import com.evralix.familysafe.adapter.AccountsAdapter;
import com.evralix.familysafe.utils.CommonUtils;
import com.evralix.familysafe.view.swipetodeletelistview.SwipeToDeleteListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

/**
 * White list
 *
 */
public class WhiteListActivity extends BaseActivity {

	// it is a switch of SMS SOS function
	private boolean isSMSSOS;
	// whitelist original data passed in by the caller
	private ArrayList<String> originalList;
	// whitelist which is editing
	private ArrayList<String> editList;
	// display phone number list
	private SwipeToDeleteListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView, otherwise Android throws at
		// runtime.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_whitelist);
		// get data and initScreenView
		initData();
		// set Action Listener and Adapter
		initView();
	}

	/**
	 * get data from the starting intent
	 */
	private void initData() {
		Intent intent = getIntent();
		// get original data
		isSMSSOS = intent.getBooleanExtra("issmssos", false);
		// Kept unchanged for the whole session; it is the reference isChanged compares against.
		originalList = intent.getStringArrayListExtra("whitelist");

		// A separate list, so additions and removals never alter originalList.
		editList = new ArrayList<String>();

		// use originalList to initialize editList
		editList.addAll(originalList);

	}

	/**
	 * initScreenView setOnItemDeletedListener
	 */
	private void initView() {

		View backView = findViewById(R.id.titlebar_cancel);
		backView.setOnClickListener(listener);

		TextView tittleTextView = (TextView) findViewById(R.id.tv_titlebar_title);
		if (isSMSSOS) {
			tittleTextView.setText(R.string.text_functiondevice_devicepanel_sossmslist);
		} else {
			tittleTextView.setText(R.string.text_functiondevice_devicepanel_whitelist);
		}

		ImageView mAddFriendButton = (ImageView) findViewById(R.id.titlebar_right_iv);
		mAddFriendButton.setVisibility(View.VISIBLE);
		mAddFriendButton.setBackgroundResource(R.drawable.bg_btn_add_friend);
		mAddFriendButton.setOnClickListener(listener);

		Button confirmButton = (Button) findViewById(R.id.add_whitelist_btn_confirm);
		confirmButton.setOnClickListener(listener);

		listView = (SwipeToDeleteListView) findViewById(R.id.whitelist);
		listView.setOnItemDeletedListener(mDeletedListener);

		// The adapter gets deleteAccountHandler, whose handleMessage reads msg.what as the row
		// index to remove.
		listView.setAdapter(new AccountsAdapter(this, editList, deleteAccountHandler));
	}

	/**
	 * the delete handler
	 */
	android.os.Handler deleteAccountHandler = new android.os.Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			// Indices at or past the end are ignored, e.g. with three numbers a message with what
			// 3 removes nothing.
			int position = msg.what;
			if (editList != null && position < editList.size()) {
				editList.remove(position);
				// A fresh adapter is installed instead of notifying the old one, so the list
				// redraws from the shortened editList.
				listView.setAdapter(new AccountsAdapter(WhiteListActivity.this, editList, deleteAccountHandler));
			}
		}
	};

	/**
	 * the delete listener for swiped list items
	 */
	SwipeToDeleteListView.OnItemDeletedListener mDeletedListener = new SwipeToDeleteListView.OnItemDeletedListener() {

		@Override
		public void onItemDeleted(SwipeToDeleteListView listView, int position) {

			// Same bounds rule as the handler; here listView is the parameter, which hides the
			// field of the same name.
			if (editList != null && position < editList.size()) {
				editList.remove(position);
				listView.setAdapter(new AccountsAdapter(WhiteListActivity.this, editList, deleteAccountHandler));
			}
		}

	};

	private View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.titlebar_cancel:
				// With no edits the screen closes directly; otherwise the user must choose to save
				// or discard.
				if (!isChanged()) {
					finish();
				} else {
					showSaveAlertDialog();
				}
				break;
			case R.id.titlebar_right_iv:
				// The six-number limit is enforced before the dialog opens; the dialog itself does
				// not check it again.
				if (canAddMore()) {
					showAddNumberDialog();
				} else {
					CommonUtils.showToast(WhiteListActivity.this, R.string.whitelist_most_tips);
				}
				break;
			case R.id.add_whitelist_btn_confirm:
				returnResult();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * return the edited list to the caller as the activity result
	 */
	private void returnResult() {
		Intent resultIntent = new Intent();
		resultIntent.putExtra("issmssos", isSMSSOS);
		// Uses the same keys as the starting Intent, so the caller reads the result by the names
		// it sent.
		resultIntent.putExtra("whitelist", editList);
		// send the intent
		setResult(RESULT_OK, resultIntent);
		finish();
	}

	/**
	 * dialog to add a new number
	 */
	private void showAddNumberDialog() {

		final Dialog addNumberDialog = new Dialog(this);
		addNumberDialog.show();
		// The background is replaced after show so only the custom layout's own shape is drawn.
		addNumberDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		addNumberDialog.setContentView(R.layout.dialog_add_number);

		Button mDialogCancelButton = (Button) addNumberDialog.findViewById(R.id.dialog_add_number_cancel_bt);

		Button mDialogForwardButton = (Button) addNumberDialog.findViewById(R.id.dialog_add_number_ok_bt);

		final EditText inputET = (EditText) addNumberDialog.findViewById(R.id.add_number_dialog_content);

		View.OnClickListener dialogClickListener = new View.OnClickListener() {
			public void onClick(View v) {

				switch (v.getId()) {

				case R.id.dialog_add_number_cancel_bt:
					// just close the Dialog
					if (addNumberDialog != null) {
						addNumberDialog.cancel();
					}
					break;

				case R.id.dialog_add_number_ok_bt:
					// get the input from EditText and add to edit list
					if (inputET != null) {
						// The text is stored exactly as typed; empty input adds nothing but still
						// closes the dialog.
						String newNumber = inputET.getText().toString();
						// The soft keyboard is hidden before the dialog is cancelled.
						CommonUtils.setKeyboardVisible(inputET, false);
						if (editList == null) {
							editList = new ArrayList<String>();
						}
						if (!TextUtils.isEmpty(newNumber)) {
							editList.add(newNumber);
							listView.setAdapter(new AccountsAdapter(WhiteListActivity.this, editList, deleteAccountHandler));
						}
						if (addNumberDialog != null) {
							addNumberDialog.cancel();
						}
					}
					break;
				}
			}
		};
		mDialogCancelButton.setOnClickListener(dialogClickListener);
		mDialogForwardButton.setOnClickListener(dialogClickListener);

	}

	/**
	 * dialog to save or discard the changes
	 */
	private void showSaveAlertDialog() {

		final Dialog saveDialog = new Dialog(this);
		saveDialog.show();
		saveDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		saveDialog.setContentView(R.layout.dialog_save_alert);

		Button mDialogCancelButton = (Button) saveDialog.findViewById(R.id.dialog_ad_cancel_bt);

		Button mDialogForwardButton = (Button) saveDialog.findViewById(R.id.dialog_ad_forward_bt);

		View.OnClickListener dialogClickListener = new View.OnClickListener() {
			public void onClick(View v) {

				switch (v.getId()) {

				// Discards the edits: finish without setResult leaves the caller with
				// RESULT_CANCELED and no list.
				case R.id.dialog_ad_cancel_bt:
					if (saveDialog != null) {
						saveDialog.cancel();
					}
					finish();
					break;

				case R.id.dialog_ad_forward_bt:
					// Saves: returnResult sets RESULT_OK and finishes, which also removes the
					// dialog's window.
					returnResult();
					break;
				}
			}
		};

		mDialogCancelButton.setOnClickListener(dialogClickListener);
		mDialogForwardButton.setOnClickListener(dialogClickListener);
	}

	/**
	 * do this when press physical back button
	 */
	@Override
	public void onBackPressed() {
		// The hardware back key follows the same rule as the title-bar cancel button.
		if (isChanged()) {
			showSaveAlertDialog();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * the list holds at most six numbers
	 */
	private boolean canAddMore() {
		// A null list counts as empty; sizes 0 to 5 allow one more, e.g. 5 numbers gives true and
		// 6 gives false.
		boolean flag = false;
		if (editList == null) {
			flag = true;
		} else if (editList.size() < 6) {
			flag = true;
		}
		return flag;
	}

	/**
	 * whether the edited list differs from the original one
	 */
	private boolean isChanged() {
		boolean flag = false;

		// if both are null
		if (originalList == null && editList == null) {
			flag = false;
		} else if (originalList == null || editList == null) {
			// only one of the lists is null, so they are different
			flag = true;
		} else {
			// get the size
			int originalSize = originalList.size();
			int editSize = editList.size();
			// The comparison is by position and ignores case, so [a, b] against [b, a] counts as
			// changed, while deleting a number and adding it back at the same place does not.
			if (editSize == originalSize) {
				for (int i = 0; i < originalSize; i++) {
					if (!originalList.get(i).equalsIgnoreCase(editList.get(i))) {
						flag = true;
						break;
					}
				}
			} else {
				flag = true;
			}
		}

		return flag;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Umeng session tracking needs onPause and onResume reported as a pair for every activity.
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
}
