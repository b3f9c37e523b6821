/*
 * Tests RegisterActivity end to end against the stub server: the form, the success step,
 * activation by code, and the checks the form makes before sending anything. form types into the
 * three fields and submits. step waits until a tagged fragment exists and has a view. next taps
 * the success step's button and waits for the activation form. Further tests cover a screen
 * rotated or sent to the background while a step is pending, and the phone path with its
 * already-activated button.
 */
package com.evralix.familysafe.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.evralix.familysafe.R;
import com.evralix.familysafe.app.App;
import com.evralix.familysafe.bislogic.FSService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

/**
 * Register: RegisterActivity's form, the success step and the activation step.
 */
public class RegisterActivityTest extends AccountTestBase {

    private RegisterActivity form(String name, String password, String confirm) {
        // Each call builds and sets up a new screen, so every form starts empty.
        return form(Robolectric.buildActivity(RegisterActivity.class).setup().get(), name, password, confirm);
    }

    private RegisterActivity form(RegisterActivity register, String name, String password, String confirm) {
        type(register, R.id.et_register_email_phone, name);
        type(register, R.id.et_register_password, password);
        type(register, R.id.et_register_confirm_password, confirm);
        register.findViewById(R.id.btn_reg_submit).performClick();
        return register;
    }

    private Fragment step(final RegisterActivity register, final String tag) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Fragment f = register.getSupportFragmentManager().findFragmentByTag(tag);
                // A fragment can be found by its tag before its view exists, so both are required
                // before the caller reads views from it.
                return f != null && f.getView() != null;
            }
        });
        // The fragment is looked up again because the one found inside the Callable is not kept.
        return register.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Goes on from the success step to the activation step. */
    private void next(final RegisterActivity register, String tag) throws Exception {
        step(register, tag).getView().findViewById(R.id.btn_register_success_next).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The activation button only exists in the activation step, so its presence shows
                // that step is on screen.
                return register.findViewById(R.id.btn_regactivate_submit) != null;
            }
        });
    }

    @Test
    public void emailRegistrationActivatesWithTheSentCode() throws Exception {
        // The address is typed in mixed case, and the success message is expected to show it in
        // lowercase.
        RegisterActivity register = form("Carol@Example.com", "secret1", "secret1");
        assertTrue(shown(step(register, "TAG_REGISTER_SUCCESS").getView(), R.id.tv_register_success_message)
                .contains("carol@example.com"));
        next(register, "TAG_REGISTER_SUCCESS");
        type(register, R.id.et_regactivate_verifycode, "00000");
        register.findViewById(R.id.btn_regactivate_submit).performClick();
        // A wrong code gives the failure text with "2" appended by string concatenation.
        waitForToast(text(R.string.text_activateaccount_failed) + 2);

        type(register, R.id.et_regactivate_verifycode, server.codeFor("carol@example.com"));
        register.findViewById(R.id.btn_regactivate_submit).performClick();
        // The correct code then starts MainActivity, with the lowercase name as the current user
        // and the session the server holds for it.
        assertEquals(MainActivity.class.getName(), startedClass(register));
        assertEquals("carol@example.com", App.getCurrentUser().getUserName());
        assertEquals(server.user("carol@example.com").getString("SessionId"), App.getSessionId());

        // Registering the same address again with another password is refused.
        form("carol@example.com", "other12", "other12");
        waitForToast(text(R.string.text_register_reged));
    }

    @Test
    public void activationAfterARotationLeavesTheNewScreen() throws Exception {
        ActivityController<RegisterActivity> screen = Robolectric.buildActivity(RegisterActivity.class).setup();
        form(screen.get(), "dan@example.com", "secret1", "secret1");
        next(screen.get(), "TAG_REGISTER_SUCCESS");
        // recreate destroys this instance and builds a new one. The code is typed and submitted on
        // the screen that exists after rotation, and that screen must start MainActivity and
        // finish.
        RegisterActivity register = screen.recreate().get();
        type(register, R.id.et_regactivate_verifycode, server.codeFor("dan@example.com"));
        register.findViewById(R.id.btn_regactivate_submit).performClick();
        assertEquals(MainActivity.class.getName(), startedClass(register));
        assertTrue(register.isFinishing());
    }

    @Test
    public void aReplyWhileInTheBackgroundShowsTheNextStepOnReturn() throws Exception {
        ActivityController<RegisterActivity> screen = Robolectric.buildActivity(RegisterActivity.class).setup();
        final RegisterActivity register = screen.get();
        synchronized (server) { // the server answers once the screen has gone to the background
            form(register, "erin@example.com", "secret1", "secret1");
            // Pause, saving state and stop all run inside the lock, so the reply reaches a screen
            // that has already saved its state.
            screen.pause().saveInstanceState(new Bundle()).stop();
        }
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Only the fragment's existence is checked here. Its view is read after restart
                // and resume.
                return register.getSupportFragmentManager().findFragmentByTag("TAG_REGISTER_SUCCESS") != null;
            }
        });
        screen.restart().resume();
        assertTrue(shown(step(register, "TAG_REGISTER_SUCCESS").getView(), R.id.tv_register_success_message)
                .contains("erin@example.com"));
    }

    @Test
    public void phoneRegistrationAndTheAlreadyActivatedButton() throws Exception {
        RegisterActivity register = form("13800000000", "secret1", "secret1");
        // A phone number leads to a step tagged TAG_REGISTER_CAPTCHA instead of the email success
        // tag, and it is left through the same next button.
        next(register, "TAG_REGISTER_CAPTCHA");
        register.findViewById(R.id.btn_has_activate_by_email).performClick();
        // Before activation, this button only shows a toast.
        waitForToast(text(R.string.text_logon_isactivate));

        Recorder activate = new Recorder();
        // Activating through FSService, outside the screen, makes the second tap go on to
        // MainActivity.
        FSService.validateUser(context, "13800000000", server.codeFor("13800000000"), activate);
        activate.await();
        register.findViewById(R.id.btn_has_activate_by_email).performClick();
        assertEquals(MainActivity.class.getName(), startedClass(register));
        assertEquals("13800000000", App.getCurrentUser().getUserName());
    }

    @Test
    public void formChecksAndTheProtocolLink() throws Exception {
        // Each row holds the name, password, confirmation and expected toast. "has space" expects
        // the short-password toast even though it is nine characters long.
        String[][] cases = {
            {"a@b", "secret1", "secret1", text(R.string.text_register_email_error)},
            {"12ab", "secret1", "secret1", text(R.string.text_register_phone_error)},
            {"d@example.com", "short", "short", text(R.string.text_register_password_short)},
            {"d@example.com", "has space", "has space", text(R.string.text_register_password_short)},
            {"d@example.com", "secret1", "secret2", text(R.string.text_register_password_disaccord)},
        };
        RegisterActivity register = null;
        for (String[] c : cases) {
            register = form(c[0], c[1], c[2]);
            waitForToast(c[3]);
        }
        // None of these forms reached the server, so it has no record for the address.
        assertEquals(null, server.user("d@example.com"));
        // The password field of the last screen, the mismatch case, is cleared.
        assertEquals("", shown(register, R.id.et_register_password));

        // The protocol text holds clickable spans, and clicking the first one opens
        // UserProtocolActivity.
        TextView link = (TextView) register.findViewById(R.id.tv_userprotocol_text);
        ((Spanned) link.getText()).getSpans(0, link.length(), ClickableSpan.class)[0].onClick(link);
        assertEquals(UserProtocolActivity.class.getName(), startedClass(register));
    }
}
