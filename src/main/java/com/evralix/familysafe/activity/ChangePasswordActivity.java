/*
 * Lets the signed-in user change their password. Cancel closes the screen and save runs doModify,
 * which checks the three fields in order and stops at the first failure with a toast. When all
 * checks pass, it hashes the old and new passwords with MD5Encryption and sends both to
 * FSService.changePassword. The callback turns the server's return value into a toast; on success
 * it writes the new hash into the current user held by App and, while password remembering is on,
 * into the accounts kept by Configuration.
 */
package com.evralix.familysafe.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.evralix.familysafe.R;
import com.evralix.familysafe.app.App;
import com.evralix.familysafe.bislogic.FSService;
import com.evralix.familysafe.bislogic.HttpResultCallback;
import com.evralix.familysafe.config.Configuration;
import com.evralix.familysafe.model.FSUser;
import com.evralix.familysafe.utils.CommonUtils;
import com.evralix.familysafe.utils.MD5Encryption;
import com.evralix.familysafe.utils.ValidateUtil;
import com.umeng.analytics.MobclickAgent;

/**
 * 修改密码页面
 */
public class ChangePasswordActivity extends BaseActivity {
    private EditText oldPasswordEdit;
    private EditText newPasswordEdit;
    private EditText newPasswordConfirmEdit;
    private Button cancelBtn;
    private Button saveBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The title bar is removed before setContentView because window features must be requested
        // before content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_changepassword);
        initUI();
    }

    /**
     * 初始化组件
     */
    private void initUI() {
        oldPasswordEdit = (EditText) findViewById(R.id.changepwd_oldpassword);
        newPasswordEdit = (EditText) findViewById(R.id.changepwd_newpassword);
        newPasswordConfirmEdit = (EditText) findViewById(R.id.changepwd_confirmpassword);
        cancelBtn = (Button) findViewById(R.id.changepwd_btn_cancel);
        saveBtn = (Button) findViewById(R.id.changepwd_btn_save);

        cancelBtn.setOnClickListener(listener);
        saveBtn.setOnClickListener(listener);
    }

    /**
     * 点击事件监听器
     */
    private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clicks from any other view id are ignored.
            switch (v.getId()) {
                case R.id.changepwd_btn_cancel: // 取消
                    finish();
                    break;
                case R.id.changepwd_btn_save: // 确定
                    doModify();
                    break;
            }
        }
    };

    /**
     * 根据旧密码和新密码去更改密码
     */
    private void doModify() {
        // 检查旧密码的合法性
        String oldPassword = oldPasswordEdit.getText().toString().trim();
        // Input is trimmed first, so an entry of only spaces counts as empty and spaces at the
        // ends never reach the hash.
        if (TextUtils.isEmpty(oldPassword)) {
            CommonUtils.showToast(this, R.string.text_changepassword_error);
            return;
        }

        // 验证密码长度是否正确
        if (!ValidateUtil.isPasswordValid(oldPassword)) {
            // Empty and invalid entries get different messages; the same ValidateUtil rule is
            // applied to the old and the new password.
            CommonUtils.showToast(this, R.string.text_changepassword_short);
            return;
        }
        // 检查新密码的合法性
        String newPassword = newPasswordEdit.getText().toString().trim();
        if (TextUtils.isEmpty(newPassword)) {
            CommonUtils.showToast(this, R.string.text_changepassword_error);
            return;
        }

        // 验证密码长度是否正确
        if (!ValidateUtil.isPasswordValid(newPassword)) {
            CommonUtils.showToast(this, R.string.text_changepassword_short);
            return;
        }

        // 检查确认新密码的合法性
        String newConfirmPassword = newPasswordConfirmEdit.getText().toString().trim();
        // The confirmation is not validated on its own; it only has to be non-empty and equal to
        // the trimmed new password.
        if (TextUtils.isEmpty(newConfirmPassword)) {
            CommonUtils.showToast(this, R.string.text_changepassword_error);

            return;
        }

        // 验证两次输入的新密码是否一致
        if (!newPassword.equals(newConfirmPassword)) {
            CommonUtils.showToast(this, R.string.text_changepassword_passworddifferent);
            return;
        }

        // 采用MD5的方式，生成MD5的摘要密码
        oldPassword = MD5Encryption.getMD5(oldPassword);
        newPassword = MD5Encryption.getMD5(newPassword);
        // Only the hash is sent and stored; this final copy lets the callback save it after the
        // request returns.
        final String newMd5 = newPassword;

        // 调用服务接口，请求服务器修改密码
        FSService.changePassword(this, oldPassword,newPassword,new HttpResultCallback(ChangePasswordActivity.this) {
            @Override
            public void notifyResult(int msgCode,String[] resultStringArray) {
                super.notifyResult(msgCode,resultStringArray);
                // Only msgCode 0 is examined here; for any other code this override adds nothing
                // to what super.notifyResult did.
                if (msgCode == 0) {

                    // A value of 1 means success and 2 a wrong old password, and both return
                    // early. A value of 3 shows its own message and then falls through to the
                    // generic failure toast, as does any other value.
                    int returnResult = FSService.getReturnValue(resultStringArray);
                    switch (returnResult) {
                        case 1:
                            // The current user and the remembered account keep the new password.
                            FSUser user = App.getCurrentUser();
                            // The user from App is changed and set back; when remembering is on, a
                            // clone rather than the shared object is handed to Configuration.
                            user.setPassword(newMd5);
                            App.setCurrentUser(user);
                            if (Configuration.getRememberPassword()) {
                                Configuration.addUser(user.clone());
                            }
                            CommonUtils.showToast(ChangePasswordActivity.this,
                                    ChangePasswordActivity.this.getString(R.string.text_changepassword_success));
                            ChangePasswordActivity.this.finish();
                            return;
                        case 2:
                            CommonUtils.showToast(ChangePasswordActivity.this,
                                    ChangePasswordActivity.this.getString(R.string.text_changepassword_oldpassworderror));
                            return;
                        case 3:
                            CommonUtils.showToast(ChangePasswordActivity.this,
                                    ChangePasswordActivity.this.getString(R.string.text_changepassword_toolong));
                            break;
                        default :
                            break;
                    }
                    CommonUtils.showToast(ChangePasswordActivity.this,
                            ChangePasswordActivity.this.getString(R.string.text_changepassword_failed));
                }
            }
        });

    }

    @Override
    protected void onPause() {
        super.onPause();
        // MobclickAgent pause and resume calls are paired with the activity's own, so analytics
        // sessions follow this screen's visibility.
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }
}
