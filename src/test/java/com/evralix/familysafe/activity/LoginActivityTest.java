/*
 * Covers LoginActivity with accounts made through AccountTestBase: wrong passwords and unknown
 * accounts, the remembered-accounts popup with its delete button, the auto-register path for empty
 * fields, and QQ sign-in through the Platform class's signed-in user. login, logOnThrough, shown
 * and startedClass come from the base. Each login() builds a new screen, which is how remembered
 * state is read back.
 */
package com.evralix.familysafe.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import com.evralix.familysafe.R;
import com.evralix.familysafe.app.App;
import com.evralix.familysafe.config.Configuration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.tencent.qzone.QZone;

/**
 * Log on, auto-register, the remembered accounts drop-down and QQ/Weibo, through LoginActivity.
 */
public class LoginActivityTest extends AccountTestBase {

    @Test
    public void refusalsAndTheRememberedAccounts() throws Exception {
        account("ann@example.com", "secret1");
        account("bob@example.com", "secret2");
        LoginActivity login = login();
        // With empty fields, the button offers auto-register instead of log on.
        assertEquals(text(R.string.auto_register), shown(login, R.id.login));
        // A wrong password and an account that does not exist must give the same toast, and
        // neither may start a screen.
        for (String name : new String[] {"ann@example.com", "nobody@example.com"}) {
            type(login, R.id.account, name);
            type(login, R.id.password, "wrong12");
            login.findViewById(R.id.login).performClick();
            waitForToast(text(R.string.text_logon_usernamepassword_error));
        }
        assertNull(shadowOf(login).getNextStartedActivity());
        // ann's first successful log on goes to WizardActivity; bob then logs on too, so both
        // accounts are stored.
        assertEquals(WizardActivity.class.getName(), logOnThrough(login(), "ann@example.com", "secret1"));
        logOnThrough(login(), "bob@example.com", "secret2");

        // Both are remembered, newest first; the fields hold the newest with its stored (MD5) password.
        login = login();
        assertEquals("bob@example.com", shown(login, R.id.account));
        login.findViewById(R.id.account_more_bt).performClick();
        ListView rows = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.multipleaccount_listview);
        assertEquals(2, rows.getAdapter().getCount());
        // Deleting row 0 removes bob, the newest, from the adapter and from Configuration; idling
        // lets the removal reach the list.
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.btn_multipleaccount_deleteaccount).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, rows.getAdapter().getCount());
        assertEquals(1, Configuration.getUsers().size());
        // Picking the remaining row fills in ann with her stored password, a 32-character MD5 hex
        // string, which the log on accepts as is.
        rows.performItemClick(null, 0, 0);
        assertEquals("ann@example.com", shown(login, R.id.account));
        assertEquals(32, shown(login, R.id.password).length());
        login.findViewById(R.id.login).performClick();
        startedClass(login);
        assertEquals("ann@example.com", App.getCurrentUser().getUserName());
    }

    @Test
    public void autoRegisterFillsAnAccountThatLogsOn() throws Exception {
        final LoginActivity login = login();
        // Pressing the button with empty fields registers a new account; the wait ends when a
        // 6-character password has been filled in.
        login.findViewById(R.id.login).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shown(login, R.id.password).length() == 6;
            }
        });
        String account = shown(login, R.id.account);
        // The generated account begins with "t", and the button label switches to plain log on.
        assertTrue(account.startsWith("t"));
        assertEquals(text(R.string.login), shown(login, R.id.login));
        login.findViewById(R.id.login).performClick();
        startedClass(login);
        assertEquals(account, App.getCurrentUser().getUserName());
    }

    @Test
    public void qqLogsOnOnlyWithASignedInPlatformUser() throws Exception {
        LoginActivity login = login();
        // Weibo and QQ without a signed-in platform user must start nothing and leave no current
        // user.
        login.findViewById(R.id.login_by_weibo).performClick();
        login.findViewById(R.id.login_by_qq).performClick();
        assertNull(shadowOf(login).getNextStartedActivity());
        assertNull(App.getCurrentUser());
        // Platform's signed-in user is static, hence the finally block that clears it for later
        // tests.
        Platform.setSignedInUserId(QZone.NAME, "qq-1");
        try {
            login.findViewById(R.id.login_by_qq).performClick();
            startedClass(login);
            // A second QQ log on from a new screen must reach the same user, whose id has 36
            // characters, the length of a UUID string.
            String first = App.getCurrentUserId();
            login = login();
            login.findViewById(R.id.login_by_qq).performClick();
            startedClass(login);
            assertEquals(first, App.getCurrentUserId());
            assertEquals(36, first.length());
        } finally {
            Platform.setSignedInUserId(QZone.NAME, null);
        }
    }
}
