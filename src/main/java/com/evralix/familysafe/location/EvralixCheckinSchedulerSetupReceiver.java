/*
 * Runs the periodic auto check-in. A broadcast carrying action 1 or 0 re-arms or cancels one
 * repeating RTC_WAKEUP alarm. That alarm's broadcast comes back to this same receiver with action
 * 2, which asks MyLocationManager for a single fix and queues it through NetTaskManager. Arming
 * always cancels first, and the PendingIntent is built the same way every time, so repeated
 * startup broadcasts replace the alarm instead of stacking a second one.
 */
package com.evralix.familysafe.location;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evralix.familysafe.app.App;
import com.evralix.familysafe.config.Configuration;
import com.evralix.familysafe.config.FSConst;
import com.evralix.familysafe.log.Logger;
import com.evralix.familysafe.model.FSLocation;
import com.evralix.familysafe.model.MyLocation;

/**
 * Arms (action 1) or cancels (action 0) the auto check-in alarm. The alarm repeats at the
 * check-in frequency, or at the "period" extra (ms) when one is given, and comes back here: while
 * logged on, the own fix is queued as an auto check-in.
 */
public class EvralixCheckinSchedulerSetupReceiver extends BroadcastReceiver {
    public static final Integer STARTUP_CHECKIN_SCHEDULER = 1;
    public static final Integer SHUTDOWN_CHECKIN_SCHEDULER = 0;
    private static final Integer CHECKIN = 2;

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing action reads as 0, so an intent without extras only cancels the alarm.
        Integer action = intent.getIntExtra("action", SHUTDOWN_CHECKIN_SCHEDULER);
        if (CHECKIN.equals(action)) {
            checkIn(context);
            return;
        }
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent checkinIntent = new Intent(context, EvralixCheckinSchedulerSetupReceiver.class);
        checkinIntent.putExtra("action", CHECKIN);
        // The request code is always 0 and the target and extra never change, so this matches the
        // PendingIntent of an earlier arming and the cancel below finds that alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, checkinIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.cancel(pendingIntent);
        if (STARTUP_CHECKIN_SCHEDULER.equals(action)) {
            // The frequency is in minutes: 5 gives 5 * 60 * 1000 = 300000 ms, and the 1000L makes
            // the final product a long. A period extra, as sent by setCheckInSchedulerForTrack,
            // overrides it.
            long period = intent.getLongExtra("period", Configuration.getCheckInFrequence() * 60 * 1000L);
            Logger.i("[G]Startup auto check-in scheduler, interval: " + period + " ms.");
            // The first alarm fires one full period from now, not at once, and then every period
            // after that.
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + period, period, pendingIntent);
        }
    }

    private void checkIn(Context context) {
        // The alarm keeps firing while logged off; each firing is simply ignored until the log-on
        // flag is set again.
        if (!Configuration.getHasLogon()) {
            return;
        }
        // initialize must run before requireLocation, which uses the LocationManager it stores.
        // Calling it on every check-in only reassigns that reference.
        MyLocationManager.getInstance().initialize(context);
        MyLocationManager.getInstance().requireLocation(new MyLocationListener() {
            @Override
            public void notify(int msgCode, MyLocation location) {
                // Code 2 (no fix before the timeout) drops this check-in; the next alarm tries
                // again.
                if (msgCode == 1 && location != null) {
                    FSLocation fsLocation = new FSLocation(location);
                    fsLocation.setUserId(App.getCurrentUserId());
                    fsLocation.setCheckInTypeId(FSConst.CheckInType_AutoCheckIn);
                    NetTaskManager.getInstance().uploadCheckinData(location.getProvider(), fsLocation, "");
                }
            }
        });
    }
}
