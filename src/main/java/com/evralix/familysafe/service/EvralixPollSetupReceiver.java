/*
 * Cancels, and then optionally reschedules, two repeating RTC_WAKEUP alarms: one starts
 * EvralixPollService and one starts EvralixService. The int extra "action" picks the mode. A
 * missing extra counts as shutdown, so only an explicit STARTUP value schedules again. Cancelling
 * first on every broadcast leaves at most one alarm per target.
 */
package com.evralix.familysafe.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evralix.familysafe.config.Configuration;
import com.evralix.familysafe.log.Logger;

public class EvralixPollSetupReceiver extends BroadcastReceiver
{
	public static final Integer STARTUP_POLL_SCHEDULER = 1;

	public static final Integer SHUTDOWN_POLL_SCHEDULER = 0;
	
	private final static int INTERVAL = 1000 * 60 * 10;

	@Override
	public void onReceive(Context context, Intent intent)
	{
		Integer action = intent.getIntExtra("action",
		        SHUTDOWN_POLL_SCHEDULER);

		String logMsg = "";
		if (STARTUP_POLL_SCHEDULER.equals(action))
		{
			logMsg = "[G]Startup Evralix auto poll service scheduler, execution interval: " + INTERVAL + " milliSecons.";
		}

		Logger.i(logMsg);

		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		Intent pollIntent = new Intent(context, EvralixPollService.class);
		Intent evralixServiceIntent = new Intent(context, EvralixService.class);
		// Both PendingIntents use request code 0 but name different components, so they stay
		// distinct, and FLAG_UPDATE_CURRENT reuses any matching existing one.
		PendingIntent intentExecuted = PendingIntent.getService(context, 0,
		        pollIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		PendingIntent evralixServiceIntentExecuted = PendingIntent.getService(context, 0,
		        evralixServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		try
		{
			Logger.i("[G]Try to cancel existing alarm.");

			alarmManager.cancel(intentExecuted);
			alarmManager.cancel(evralixServiceIntentExecuted);
		}
		catch (Exception e)
		{
			Logger.i("[G]Can not cancel the alarm.");
			e.printStackTrace();
		}

		if (STARTUP_POLL_SCHEDULER.equals(action))
		{
			// Both alarms first fire about 3 seconds after this broadcast.
			long ALARM_TRIGGER_AT_TIME = System.currentTimeMillis() + 3000;
			// repeat at the check-in frequency, but at least every INTERVAL
			int chckinFrequence = Configuration.getCheckInFrequence() * 60 * 1000;
			// Example: a frequency of 15 minutes gives 900000, which is at least 600000, so the
			// period becomes 600000. A frequency of 5 minutes gives 300000, which is kept.
			if(INTERVAL <= chckinFrequence){
				chckinFrequence = INTERVAL;
			}
			
			alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, ALARM_TRIGGER_AT_TIME, chckinFrequence,
			        intentExecuted);
			
			// The EvralixService alarm is set only while that service reports not running, because
			// its flag is set in its onCreate and cleared in onDestroy.
			if(!EvralixService.isRunning()){
				alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, ALARM_TRIGGER_AT_TIME, chckinFrequence, evralixServiceIntentExecuted);
			}
		}
	}
}
