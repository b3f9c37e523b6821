/*
 * Drives the forgot-password screen end to end against the test server from AccountTestBase.
 * submit builds a fresh ForgetPasswordActivity and presses submit. captcha waits for the
 * image-code dialog that a phone account gets, enter types a code and saves it, and sentTo reads
 * the password the server mailed out. The phone test goes through a refused code, an accepted one,
 * a log on with the mailed password and an unknown number, while the email test shows that no
 * captcha is issued.
 */
package com.evralix.familysafe.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;

import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.evralix.familysafe.R;
import com.evralix.familysafe.bislogic.FSService;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * Forgot password: the captcha dialog for a phone account, straight to GetPassword for an email.
 */
public class ForgetPasswordActivityTest extends AccountTestBase {

    /**
     * Each call builds and sets up a new activity, so no screen state from an earlier submit
     * carries over.
     */
    private ForgetPasswordActivity submit(String account) {
        ForgetPasswordActivity screen = Robolectric.buildActivity(ForgetPasswordActivity.class).setup().get();
        type(screen, R.id.et_forgetpassword_username, account);
        screen.findViewById(R.id.btn_forgetpassword_submit).performClick();
        return screen;
    }

    /**
     * The latest dialog is noted before submitting, so the wait ends only on a newly shown dialog
     * that holds the captcha image; without this, a second call would return at once with the
     * dialog of the previous round.
     */
    private Dialog captcha(String account) throws Exception {
        final Dialog before = ShadowDialog.getLatestDialog();
        submit(account);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog d = ShadowDialog.getLatestDialog();
                return d != before && d != null && d.findViewById(R.id.img_imagevalidatecode) != null;
            }
        });
        return ShadowDialog.getLatestDialog();
    }

    private void enter(Dialog dialog, String code) {
        ((TextView) dialog.findViewById(R.id.et_imagevalidatecode_code)).setText(code);
        dialog.findViewById(R.id.btn_imagevalidatecode_save).performClick();
    }

    /**
     * Takes the most recent mail the server recorded, checks that it went to the given account and
     * returns its "c" field, which the tests use as the new password.
     */
    private String sentTo(String to) {
        List<JSONObject> sent = server.sentEmails();
        JSONObject last = sent.get(sent.size() - 1);
        assertEquals(to, last.optString("to"));
        return last.optString("c");
    }

    @Test
    public void phoneAccountPassesTheCaptchaThenGetsANewPassword() throws Exception {
        account("13900000000", "secret1");
        Dialog dialog = captcha("13900000000");
        ImageView image = (ImageView) dialog.findViewById(R.id.img_imagevalidatecode);
        Drawable drawn = image.getDrawable();
        assertNotNull(drawn);
        // Refreshing must load a new drawable into the same ImageView, so the old instance is
        // compared by identity.
        dialog.findViewById(R.id.tv_imagevalidatecode_refreshcode).performClick();
        assertNotSame(drawn, image.getDrawable());

        // Prefixing "x" to the server's current code always gives a wrong code, which must show
        // the captcha error and not the unknown-account toast.
        enter(dialog, "x" + server.captchaFor("13900000000"));
        waitForToast(text(R.string.text_forgetpassword_captcha_error));
        assertFalse(ShadowToast.showedToast(text(R.string.text_forgetpassword_unexist)));

        // A new round is started because captcha() waits for a dialog other than the previous one.
        dialog = captcha("13900000000");
        enter(dialog, server.captchaFor("13900000000"));
        waitForToast(text(R.string.text_forgetpassword_alert_tips));
        Recorder logon = new Recorder();
        // The mailed password must log on, giving a return value of 1 from
        // FSService.getReturnValue.
        FSService.logon(context, "13900000000", sentTo("13900000000"), logon);
        assertEquals(1, FSService.getReturnValue(logon.await().result));

        // An account that was never created is refused before any captcha; the expected toast is
        // that resource text followed by "2".
        submit("13911111111");
        waitForToast(text(R.string.text_forgetpassword_unexist) + 2);
    }

    @Test
    public void emailAccountGetsItsPasswordWithoutCaptcha() throws Exception {
        account("eve@example.com", "secret1");
        submit("eve@example.com");
        waitForToast(text(R.string.text_forgetpassword_alert_tips));
        // The email path skips the captcha: a six-character password is mailed straight away, and
        // the server holds no captcha for the address.
        assertEquals(6, sentTo("eve@example.com").length());
        assertEquals(null, server.captchaFor("eve@example.com"));
    }
}
