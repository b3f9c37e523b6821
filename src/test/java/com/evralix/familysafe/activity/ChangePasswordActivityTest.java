/*
 * Tests ChangePasswordActivity as it is reached from the own account's UserInfoActivity. It first
 * feeds the screen a table of invalid inputs, each with the toast expected for it. It then changes
 * the password and checks the stored hash and that the new password logs on. change() fills the
 * three fields and taps save, and the same screen instance is reused for every case.
 */
package com.evralix.familysafe.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.evralix.familysafe.R;
import com.evralix.familysafe.app.App;
import com.evralix.familysafe.config.Configuration;
import com.evralix.familysafe.utils.MD5Encryption;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Change password, started from the own account's UserInfoActivity.
 */
public class ChangePasswordActivityTest extends AccountTestBase {

    /**
     * The order is old, new, confirm. All three fields are overwritten each time, so no earlier
     * case leaks into the next.
     */
    private void change(ChangePasswordActivity screen, String old, String password, String confirm) {
        type(screen, R.id.changepwd_oldpassword, old);
        type(screen, R.id.changepwd_newpassword, password);
        type(screen, R.id.changepwd_confirmpassword, confirm);
        screen.findViewById(R.id.changepwd_btn_save).performClick();
    }

    @Test
    public void checksThenTheNewPasswordLogsOn() throws Exception {
        account("ann@example.com", "secret1");
        logOnThrough(login(), "ann@example.com", "secret1");
        // With "isCurrentUser" true, the forgot-password button opens the change screen for the
        // logged-on account.
        UserInfoActivity info = Robolectric.buildActivity(UserInfoActivity.class,
                new Intent().putExtra("isCurrentUser", true)).setup().get();
        info.findViewById(R.id.forgot_pwd_bt).performClick();
        Intent intent = started(info);
        ChangePasswordActivity screen = Robolectric.buildActivity(ChangePasswordActivity.class, intent).setup().get();

        // Each row holds the old, new and confirm values and the expected toast. Examples: an
        // empty old password gives the general error. "short" as the old password gives the
        // too-short message. A new password containing a space also gives the too-short message.
        // Mismatched confirmation gives its own message. Only a correctly sized but wrong old
        // password reaches the old-password error.
        String[][] cases = {
            {"", "newpass1", "newpass1", text(R.string.text_changepassword_error)},
            {"short", "newpass1", "newpass1", text(R.string.text_changepassword_short)},
            {"secret1", "new pass", "new pass", text(R.string.text_changepassword_short)},
            {"secret1", "newpass1", "", text(R.string.text_changepassword_error)},
            {"secret1", "newpass1", "newpass2", text(R.string.text_changepassword_passworddifferent)},
            {"wrong12", "newpass1", "newpass1", text(R.string.text_changepassword_oldpassworderror)},
        };
        for (String[] c : cases) {
            change(screen, c[0], c[1], c[2]);
            waitForToast(c[3]);
        }
        change(screen, "secret1", "newpass1", "newpass1");
        waitForToast(text(R.string.text_changepassword_success));
        assertTrue(screen.isFinishing());
        // The MD5 hash is stored both in the current user and in the saved user list, which the
        // log-on screen fills its fields from.
        assertEquals(MD5Encryption.getMD5("newpass1"), App.getCurrentUser().getPassword());
        assertEquals(MD5Encryption.getMD5("newpass1"), Configuration.getUsers().get(0).getPassword());

        // The log-on screen fills the remembered account, which logs on; the old password is refused.
        App.setCurrentUser(null);
        LoginActivity login = login();
        // The fields are prefilled, so tapping log-on at once succeeds. startedClass consumes the
        // activity that the log-on starts.
        login.findViewById(R.id.login).performClick();
        startedClass(login);
        assertEquals("ann@example.com", App.getCurrentUser().getUserName());
        login = login();
        // Typing the old password over the remembered one is refused with the username/password
        // error.
        type(login, R.id.password, "secret1");
        login.findViewById(R.id.login).performClick();
        waitForToast(text(R.string.text_logon_usernamepassword_error));
    }
}
