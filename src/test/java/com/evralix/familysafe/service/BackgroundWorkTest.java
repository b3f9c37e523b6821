/*
 * Runs EvralixService and EvralixPollService under Robolectric with simulated time. The tests
 * check the alarms the check-in and poll schedulers set, and that a poll fetches and acknowledges
 * a message. They also check that screen-on and connectivity broadcasts reschedule the poll and
 * that destroying the service cancels every alarm. Wake locks must not outlive overlapping polls.
 * A server-side log off must lead to the logged-off dialog, and logging out from the settings must
 * end the session. A crash trace must be kept and then mailed at the next start.
 */
package com.evralix.familysafe.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.PowerManager;
import android.widget.ListView;

import com.evralix.familysafe.R;
import com.evralix.familysafe.activity.LoginActivity;
import com.evralix.familysafe.activity.MainActivity;
import com.evralix.familysafe.activity.SettingActivity;
import com.evralix.familysafe.app.App;
import com.evralix.familysafe.bislogic.FSService;
import com.evralix.familysafe.config.Configuration;
import com.evralix.familysafe.db.table.MessageTable;
import com.evralix.familysafe.location.EvralixCheckinSchedulerSetupReceiver;
import com.evralix.familysafe.log.CrashHandler;
import com.evralix.familysafe.model.FSUser;
import com.evralix.familysafe.utils.CommonUtils;
import com.evralix.familysafe.utils.FileUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The background service: its schedulers, the poll, the end of a session and log out.
 */
public class BackgroundWorkTest extends BackgroundTestBase {

    /**
     * The started service is expected to be EvralixService. The main looper is idled for 2 s so
     * that work the service posts with a delay has run when this returns.
     */
    private ServiceController<EvralixService> startService() {
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(EvralixService.class.getName(), start.getComponent().getClassName());
        // startCommand(0, 1) passes flags 0 and start id 1.
        ServiceController<EvralixService> service = Robolectric.buildService(EvralixService.class, start).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return service;
    }

    @Test
    public void mainScreenStartsCheckInAndPollSchedulersAndThePollFetchesMessages() throws Exception {
        FSUser ann = logOn("dev-ann");
        logOn("dev-bob");
        Recorder request = new Recorder();
        FSService.sendRequestToUser(app, ann.getUserId(), request);
        request.await();
        App.setCurrentUser(ann);

        // Opening the main screen is what requests EvralixService; the test then starts it from
        // the recorded intent.
        Robolectric.buildActivity(MainActivity.class).setup();
        ServiceController<EvralixService> service = startService();
        // By default, check-ins are scheduled every 15 × 60000 = 900000 ms and polls every 10 ×
        // 60000 = 600000 ms.
        assertEquals(15 * 60000L, alarmFor(EvralixCheckinSchedulerSetupReceiver.class).getIntervalMs());
        assertEquals(10 * 60000L, alarmFor(EvralixPollService.class).getIntervalMs());

        // Firing the poll alarm starts EvralixPollService. It is then built from that recorded
        // intent, so it runs with the intent the alarm carried.
        shadowOf(alarms).fireAlarm(alarmFor(EvralixPollService.class));
        Intent poll = shadowOf(app).getNextStartedService();
        final EvralixPollService pollService = Robolectric.buildService(EvralixPollService.class, poll).create().startCommand(0, 1).get();
        // The poll is complete once the service has stopped itself and the server has marked the
        // message as acknowledged.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(pollService).isStoppedBySelf() && server.messages().get(0).optBoolean("_ack");
            }
        });
        assertEquals(1, MessageTable.getMessageNumByType(1));

        // Each pass cancels the poll alarm and checks that it is gone. It then sends the broadcast
        // and checks that the alarm is back, which shows that either event alone restarts the poll
        // scheduler.
        for (String action : new String[] {Intent.ACTION_SCREEN_ON, ConnectivityManager.CONNECTIVITY_ACTION}) {
            EvralixService.shutdownPollInScheduler();
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(alarmFor(EvralixPollService.class));
            app.sendBroadcast(new Intent(action));
            shadowOf(Looper.getMainLooper()).idle();
            assertNotNull(alarmFor(EvralixPollService.class));
        }

        // Destroying the service removes both the check-in alarm and the poll alarm.
        service.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
    }

    @Test
    public void aServiceEndedBeforeLogOnStartsNoPollLater() {
        Configuration.setHasLogon(false);
        // The service is created and destroyed while the session is not logged on. Logging on
        // afterwards must not bring back a poll from that ended service.
        Robolectric.buildService(EvralixService.class).create().destroy();
        Configuration.setHasLogon(true);
        // The 3 s idle runs any delayed work the destroyed service left behind.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(alarmFor(EvralixPollService.class));
    }

    @Test
    public void pollsStartedCloseTogetherLeaveTheDeviceAsleepAfterwards() {
        // The first start takes a wake lock, and a second start follows 5 s later while the first
        // poll may still be running.
        ServiceController<EvralixPollService> poll = Robolectric.buildService(EvralixPollService.class).create().startCommand(0, 1);
        PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        poll.startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        // Both the first lock and the latest one are released after 20 s. An overlapping start
        // must not leave a lock held.
        assertFalse(first.isHeld());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void pollPeriodIsTheCheckInFrequencyAtMostTenMinutesAndActionZeroCancels() {
        Configuration.setCheckInFrequence(5);
        EvralixService.startupPollScheduler(app);
        // The check-in frequency is read again after the poll scheduler has started, and all three
        // alarms take the new value.
        CommonUtils.changeCheckInFrequence(app);
        shadowOf(Looper.getMainLooper()).idle();
        // A frequency of 5 gives 5 × 60000 = 300000 ms for the poll, the service and the check-in
        // receiver alike. This is below the 10 minute poll of the first test, so the shorter
        // period wins.
        assertEquals(5 * 60000L, alarmFor(EvralixPollService.class).getIntervalMs());
        assertEquals(5 * 60000L, alarmFor(EvralixService.class).getIntervalMs());
        assertEquals(5 * 60000L, alarmFor(EvralixCheckinSchedulerSetupReceiver.class).getIntervalMs());

        // The two shutdown calls together leave no scheduled alarm at all.
        EvralixService.shutdownPollInScheduler();
        EvralixService.shutdownCheckInScheduler();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
    }

    @Test
    public void sessionEndShowsTheLoggedOffDialogToLogOnAgainOrExit() throws Exception {
        logOn("dev-ann");
        App.getInstance().startAppService();
        startService();
        SettingActivity screen = Robolectric.buildActivity(SettingActivity.class).setup().get();
        Recorder elsewhere = new Recorder();
        // Logging off through the server ends the session there while the app still holds it. The
        // next request made with that session is refused.
        FSService.logoff(app, elsewhere);
        elsewhere.await();

        // This call is made with the dead session. The refusal clears HasLogon and shows the
        // logged-off dialog, and the wait below ends when that dialog appears.
        FSService.getUser(app, App.getCurrentUserId(), new Recorder());
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != null;
            }
        });
        assertFalse(Configuration.getHasLogon());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.text_logoff), shadowOf(dialog).getMessage());
        // The positive button means log on again. It clears the session id, finishes the settings
        // screen and opens the log-on screen.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", App.getSessionId());
        assertTrue(screen.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        screen = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // The same dialog can be raised by this broadcast directly, without a failed request.
        app.sendBroadcast(new Intent("com.evralix.logonoff"));
        shadowOf(Looper.getMainLooper()).idle();
        // The negative button exits. It finishes the screen and stops EvralixService.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        assertEquals(EvralixService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void logOutFromTheSettingsEndsTheSessionAndShowsTheLogOnScreen() throws Exception {
        // The settings list item at position 4 is the log-out entry, and it is clicked here
        // without a view.
        final FSUser ann = logOn("dev-ann");
        SettingActivity screen = Robolectric.buildActivity(SettingActivity.class).setup().get();
        ((ListView) screen.findViewById(R.id.setting_listview)).performItemClick(null, 4, 4);
        // The wait ends when the server no longer holds a SessionId for the user, meaning the
        // server itself ended the session.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !server.user(ann.getUserName()).has("SessionId");
            }
        });
        assertEquals("", App.getSessionId());
        assertFalse(Configuration.getHasLogon());
        assertTrue(screen.isFinishing());
        assertEquals(EvralixService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void crashTraceIsKeptThenMailedAtTheNextStart() throws Exception {
        // The test sets the JVM-wide default handler for uncaught exceptions and restores it in
        // the finally block, so later tests do not see the recording handler.
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        final List<Throwable> handedOn = new ArrayList<Throwable>();
        Field instance = CrashHandler.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // CrashHandler is a singleton, so its static instance is cleared to make getInstance build
        // a new one that takes the recording handler installed next.
        instance.set(null, null);
        try {
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable ex) {
                    handedOn.add(ex);
                }
            });
            CrashHandler.getInstance(app);
            final RuntimeException crash = new RuntimeException("boom");
            Thread crashing = new Thread() {
                @Override
                public void run() {
                    throw crash;
                }
            };
            // The exception is thrown on a separate thread, so that it goes through the
            // uncaught-exception path. join waits until the handlers have run.
            crashing.start();
            crashing.join();
            // After CrashHandler has written the trace, the crash is still passed on to the
            // handler that was in place before it.
            assertEquals(Arrays.asList(crash), handedOn);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
        final File folder = new File(FileUtil.getProductFolder(), "crash");
        // One uncaught crash leaves exactly one file in the crash folder.
        assertEquals(1, folder.list().length);

        logOn("dev-ann");
        App.getInstance().startAppService();
        startService();
        // At the next service start the trace is sent and its file removed, so an empty folder
        // marks the end of the upload.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return folder.list().length == 0;
            }
        });
        // The mail goes to Configuration.CRASH_LOG_RECEIVER, and its text holds the exception's
        // class and message.
        JSONObject mail = server.sentEmails().get(0);
        assertEquals(Configuration.CRASH_LOG_RECEIVER, mail.getString("to"));
        assertTrue(mail.getString("c").contains("java.lang.RuntimeException: boom"));
    }
}
