/*
 * Runs one poll per start while holding a partial wake lock. onStartCommand acquires the lock
 * through wakeup and asks PollingManager to poll only when Configuration reports a logged-on user.
 * It then posts a delayed message, and sleepHandler answers it on the main thread by calling
 * sleep, which releases the shared wakeLock field.
 */
package com.evralix.familysafe.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;

import com.evralix.familysafe.config.Configuration;
import com.evralix.familysafe.log.Logger;
import com.evralix.familysafe.message.PollingManager;

public class EvralixPollService extends IntentService
{
	private PowerManager.WakeLock wakeLock = null;
	
	public EvralixPollService()
	{
		super("PollMessageService");
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		throw new UnsupportedOperationException("Not yet implemented");
	}

	@Override
	public void onCreate()
	{

		Logger.i("[G]onCreate");

		super.onCreate();

	}

	@Override
	public void onDestroy()
	{

		Logger.i("[G]onDestroy");
		super.onDestroy();
	}

	@Override
	public void onHandleIntent(Intent intent)
	{
		Logger.i("[G]ALARM onHandleIntent------------------------------------");
	}

	
	/**
	 * Creates the lock on first use and acquires it only when it is not already held, so repeated
	 * starts never stack acquisitions.
	 */
	private void wakeup(){
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// a lock still held from an earlier start is kept, not replaced, so it is released
		if (wakeLock == null) {
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
					"Evralix.pollWakeLock");
		}
		
		if (wakeLock != null && !wakeLock.isHeld())
		{
			Logger.i("[G]Wakelock acquired.");
			
			wakeLock.acquire();
		}
	}
	
	/**
	 * Clearing the field after release lets the next wakeup build a fresh lock, and a call with
	 * the field already null does nothing. For starts at 0 s and 4 s, the first start's 10 s
	 * message releases the lock and the second's 14 s message finds null.
	 */
	private void sleep(){
		if (wakeLock != null)
		{
			Logger.i("[G]Wakelock released.");

			if (wakeLock.isHeld())
			{
				wakeLock.release();
			}
			
			wakeLock = null;
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		wakeup();
		
		if (!Configuration.getHasLogon()) {
			Logger.i("[G]User has not logged in or already logged off, checkin process will not be started.");
		}
		else{
			Logger.i("[G]onStartPolling.");
			PollingManager.getInstance().startPoll(null);
		}
		
		// release the wake lock after the poll has had time to run
		if(sleepHandler != null){
			sleepHandler.sendEmptyMessageDelayed(0, 10000);
		}
		// The IntentService base call queues the intent for onHandleIntent on its worker thread,
		// and START_NOT_STICKY keeps the system from restarting the service after it is killed.
		super.onStartCommand(intent, flags, startId);
		return START_NOT_STICKY;
	}
	
	Handler sleepHandler = new Handler(){
		public void handleMessage(Message msg) {
			sleep();
		};
	};
}
