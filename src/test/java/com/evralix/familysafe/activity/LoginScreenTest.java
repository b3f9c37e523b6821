/*
 * Walks the first log on of an activated account through the real screens. The first success opens
 * WizardActivity, MainActivity is then built with its drawer and AMap fragment, and the next log
 * on goes straight to MainActivity. logOn types the account and password, presses log on and waits
 * for a started activity.
 */
package com.evralix.familysafe.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.widget.EditText;

import com.evralix.familysafe.AppTestBase;
import com.evralix.familysafe.R;
import com.evralix.familysafe.app.App;
import com.evralix.familysafe.bislogic.FSService;
import com.evralix.familysafe.fragment.AMapFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

/**
 * The start and the log on, through the screens.
 */
public class LoginScreenTest extends AppTestBase {

    /**
     * Each call builds its own LoginActivity; peek only waits for an intent without taking it, and
     * getNextStartedActivity then returns it and removes it from the queue.
     */
    private Intent logOn(String account, String password) throws Exception {
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.account)).setText(account);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.login).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(login).peekNextStartedActivity() != null;
            }
        });
        return shadowOf(login).getNextStartedActivity();
    }

    @Test
    public void firstLogOnOpensTheWizardThenTheMainScreen() throws Exception {
        // Registration and activation go through FSService, with the activation code read from the
        // test server, so that the account can log on.
        Recorder register = new Recorder();
        FSService.register(RuntimeEnvironment.getApplication(), "ann@example.com", "secret1", register);
        register.await();
        Recorder activate = new Recorder();
        FSService.validateUser(RuntimeEnvironment.getApplication(), "ann@example.com", server.codeFor("ann@example.com"), activate);
        activate.await();

        assertEquals(WizardActivity.class.getName(), logOn("ann@example.com", "secret1").getComponent().getClassName());
        assertEquals("ann@example.com", App.getCurrentUser().getUserName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(main.findViewById(R.id.left_drawer));
        assertTrue(main.findViewById(R.id.drawer_layout) instanceof DrawerLayout);
        // The main screen holds the left drawer inside a DrawerLayout and an AMapFragment as its
        // content.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content) instanceof AMapFragment);

        // Once the wizard has been reached, a second log on of the same account opens MainActivity
        // directly.
        assertEquals(MainActivity.class.getName(), logOn("ann@example.com", "secret1").getComponent().getClassName());
    }
}
