/*
 * Helpers for the account tests, built on AppTestBase. They create accounts through the app's own
 * service calls against the stub server, log a user on and make that user current, and drive or
 * read screens. Each service call is awaited through a Recorder, so one step finishes before the
 * next begins. The screen helpers read views by id and wait on the main looper for started
 * activities and toasts.
 */
package com.evralix.familysafe.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.evralix.familysafe.AppTestBase;
import com.evralix.familysafe.R;
import com.evralix.familysafe.app.App;
import com.evralix.familysafe.bislogic.FSService;
import com.evralix.familysafe.model.FSUser;
import com.evralix.familysafe.utils.JsonParser;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/**
 * Account set-up and screen helpers for the account jobs' tests.
 */
public abstract class AccountTestBase extends AppTestBase {
    /**
     * The Robolectric application, fetched when each test instance is created.
     */
    protected final Context context = RuntimeEnvironment.getApplication();

    /** Registers and activates an account on the server. */
    protected void account(String name, String password) throws Exception {
        Recorder register = new Recorder();
        FSService.register(context, name, password, register);
        register.await();
        Recorder activate = new Recorder();
        // The activation code is read back from the stub server for the name just registered, so
        // registration must have finished first, which the await above ensures.
        FSService.validateUser(context, name, server.codeFor(name), activate);
        activate.await();
    }

    /** An activated account, logged on as the current user. */
    protected FSUser logOn(String name, String password) throws Exception {
        account(name, password);
        Recorder logon = new Recorder();
        FSService.logon(context, name, password, logon);
        FSUser user = new FSUser();
        // convertObject must answer 1 for the log-on result to count as filled in. Only then does
        // the parsed user become the app's current user.
        assertEquals(1, JsonParser.convertObject(user, logon.await().result));
        App.setCurrentUser(user);
        return user;
    }

    protected static LoginActivity login() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /** Logs on through the log-on screen; answers the class of the screen it opens. */
    protected static String logOnThrough(LoginActivity login, String name, String password) throws Exception {
        // Sets the fields' text directly, without key events.
        type(login, R.id.account, name);
        type(login, R.id.password, password);
        login.findViewById(R.id.login).performClick();
        // Waits for the screen the log-on starts and returns its class name.
        return startedClass(login);
    }

    protected String text(int id) {
        return context.getString(id);
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected static String shown(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static String shown(Activity activity, int id) {
        return shown(activity.getWindow().getDecorView(), id);
    }

    /** Waits for the activity to start another one and returns its intent. */
    protected static Intent started(final Activity activity) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // peekNextStartedActivity leaves the intent queued, and getNextStartedActivity
                // below then removes it, so each started activity is handed out only once.
                return shadowOf(activity).peekNextStartedActivity() != null;
            }
        });
        return shadowOf(activity).getNextStartedActivity();
    }

    protected static String startedClass(Activity activity) throws Exception {
        return started(activity).getComponent().getClassName();
    }

    protected static void waitForToast(final String text) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Only the latest toast is compared. If another toast follows the wanted one
                // before a check runs, the wait times out.
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }
}
