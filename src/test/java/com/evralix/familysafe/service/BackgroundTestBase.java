/*
 * Base class for tests of the background service. account creates a device account and logs it on
 * through FSService; logOn also marks the session as logged on, as the log-on screen does.
 * alarmFor finds, among the alarms the schedulers set through AlarmManager, the one that targets a
 * given class.
 */
package com.evralix.familysafe.service;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.evralix.familysafe.AppTestBase;
import com.evralix.familysafe.app.App;
import com.evralix.familysafe.app.AppManager;
import com.evralix.familysafe.bislogic.FSService;
import com.evralix.familysafe.config.Configuration;
import com.evralix.familysafe.model.FSUser;
import com.evralix.familysafe.utils.JsonParser;

import org.junit.After;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Map;

/**
 * Logs users on as the log-on screen leaves them, and finds the alarms the schedulers set.
 */
public abstract class BackgroundTestBase extends AppTestBase {
    protected final Application app = RuntimeEnvironment.getApplication();
    protected final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

    @After
    public void endBackgroundWork() {
        // EvralixService.running is a static flag, and every open activity is finished. Without
        // this, the next test would start with the service still marked as running and with
        // leftover screens.
        EvralixService.running = false;
        AppManager.getAppManager().finishAllActivity();
    }

    /** Auto-registers the device's account and logs it on; returns the user with its session. */
    protected FSUser account(String dno) throws Exception {
        // autoRegister returns the user name and password the account was given, and logon is then
        // called with them.
        Recorder auto = new Recorder();
        FSService.autoRegister(app, dno, auto);
        Map<String, String> account = FSService.getReturnItem(auto.await().result);
        Recorder logon = new Recorder();
        FSService.logon(app, account.get("UserName"), account.get("Password"), logon);
        FSUser user = new FSUser();
        // The logon result is copied field by field into a new FSUser, which holds the session.
        JsonParser.convertObject(user, logon.await().result);
        return user;
    }

    /** account(dno) made the current user, HasLogon set. */
    protected FSUser logOn(String dno) throws Exception {
        FSUser user = account(dno);
        App.setCurrentUser(user);
        Configuration.setHasLogon(true);
        return user;
    }

    /** The scheduled alarm whose intent goes to the class, or null. */
    protected ShadowAlarmManager.ScheduledAlarm alarmFor(Class<?> target) {
        // Each alarm's pending intent is compared by target class name, and the first match is
        // returned. When none matches the result is null, which the tests use to check that an
        // alarm was cancelled.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (target.getName().equals(intent.getComponent().getClassName())) {
                return alarm;
            }
        }
        return null;
    }
}
