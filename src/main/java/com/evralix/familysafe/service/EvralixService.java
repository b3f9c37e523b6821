/*
 * Keeps the app's background state alive. On creation it starts the push SDK, registers one
 * receiver for connectivity, screen and log-off broadcasts, and requests the check-in scheduler.
 * It then checks every second until Configuration reports a logged-on user, and at that point
 * broadcasts a request to start the poll scheduler. A regained network or the screen turning on
 * sends that request again. onDestroy removes the registrations and broadcasts shutdown requests
 * for both schedulers.
 */
package com.evralix.familysafe.service;

import android.app.AlertDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.WindowManager;

import com.evralix.familysafe.R;
import com.evralix.familysafe.activity.LoginActivity;
import com.evralix.familysafe.app.App;
import com.evralix.familysafe.app.AppManager;
import com.evralix.familysafe.config.Configuration;
import com.evralix.familysafe.db.DatabaseHelper;
import com.evralix.familysafe.location.EvralixCheckinSchedulerSetupReceiver;
import com.evralix.familysafe.log.CrashHandler;
import com.evralix.familysafe.log.Logger;
import com.evralix.familysafe.utils.CommonUtils;
import com.igexin.sdk.PushManager;

import java.lang.ref.WeakReference;

public class EvralixService extends Service
{
	/**
	 * One receiver serves all three registrations and branches on the intent action, so each
	 * filter reaches its own branch.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver()
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION))
			{
				Logger.d("Network state has changed..");
				connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);// 获得系统服务
				info = connectivityManager.getActiveNetworkInfo();// 获得现在的网络
				// The rebroadcast carries a boolean "networkstate" extra, which is true only when
				// there is an active network and it reports itself available.
				Intent netIntent = new Intent("com.evralix.networkstate");// 网络状态
				if (null != info && info.isAvailable())
				{
					String name = info.getTypeName();
					Logger.d("@Current network name=：" + name);// 网络名字
					startupPollScheduler(EvralixService.this);
					netIntent.putExtra("networkstate", true);

				}
				else
				{
					Logger.d("@No network");// 没有网络
					netIntent.putExtra("networkstate", false);

				}
				sendBroadcast(netIntent);
			}
			else if (action.equals("com.evralix.logonoff"))
			{
				// The user is marked logged off before the dialog appears, so later
				// EvralixPollService starts skip polling.
				Configuration.setHasLogon(false);
				logonOff();
			}	
			else if (Intent.ACTION_SCREEN_ON.equals(action)) {
				// Turning the screen on asks for the poll scheduler again, while screen-off and
				// unlock only log.
				Logger
						.d("screen is on...");
				startupPollScheduler(EvralixService.this);
			} else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
				Logger
						.d("screen is off...");
			} else if (Intent.ACTION_USER_PRESENT.equals(action)) {
				Logger.d(
						"screen is unlock...");
			}	
		}

	};

	/**
	 * Holds the service through a WeakReference, so a client that keeps the binder does not keep
	 * the service object reachable through it.
	 */
	public class ServiceBinder extends Binder
	{
		WeakReference<EvralixService> mService;

		ServiceBinder(EvralixService service)
		{
			mService = new WeakReference<EvralixService>(service);
		}
	}

	private ConnectivityManager connectivityManager;

	private NetworkInfo info;
	/**
	 * Set in onCreate and cleared in onDestroy; EvralixPollSetupReceiver reads it through
	 * isRunning.
	 */
	public static boolean running = false;

	public static boolean isRunning()
	{
		return running;
	}

	/**
	 * Builds a dialog the user cannot dismiss, from the service context. Setting the window type
	 * to TYPE_SYSTEM_ALERT lets it show without an activity window. The positive button clears the
	 * session id, finishes all activities and starts LoginActivity; the NEW_TASK flag is needed
	 * when an activity is started from a non-activity context. The negative button exits the app
	 * through AppManager.
	 */
	protected void logonOff()
	{
		AlertDialog.Builder mLogOffDialogBuilder = new AlertDialog.Builder(this);
		mLogOffDialogBuilder.setTitle(getString(R.string.text_logonoff_title));
		mLogOffDialogBuilder.setCancelable(false);
		mLogOffDialogBuilder.setMessage(getString(R.string.text_logoff));
		mLogOffDialogBuilder.setPositiveButton(R.string.text_logonagain, new DialogInterface.OnClickListener()
		{
			
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				App.setSessionId("");
				AppManager.getAppManager().finishAllActivity();
				Intent intent = new Intent(EvralixService.this, LoginActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		});
		mLogOffDialogBuilder.setNegativeButton(R.string.text_logonexit, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				Logger.i("《《《《 quit ");
				AppManager.getAppManager().AppExit(EvralixService.this);
			}
		});
		AlertDialog dialog = mLogOffDialogBuilder.create();
		dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		dialog.show();
	}

	@Override
	public void onCreate()
	{
		Logger.d("onCreate");
		running = true;
		
		PushManager.getInstance().initialize(this);
		
		if(Configuration.getIsBoot()){// started after boot: re-initialise logging, crash handling and database
			Logger.d("EvralixService: auto logon excuting...");
			Logger.memo(this, null);
			Logger.i("onCreate");
			CrashHandler.getInstance(this);
			DatabaseHelper.Init(this);
		}
				
		// only senders with the app's signature permission (the app itself) may log it off
		registerReceiver(mReceiver, new IntentFilter("com.evralix.logonoff"), "com.evralix.familysafe.permission.LOGONOFF", null);
		registScreenReceiver();
		registConnectivityReceiver();
		startupCheckInScheduler();
		// The first logon check runs one second after creation and repeats through
		// delayPollHandler.
		delayPollHandler.sendEmptyMessageDelayed(0, 1000);
		CommonUtils.uploadCrashEmail(this);
		super.onCreate();
	}
		
	private void registConnectivityReceiver(){
		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(mReceiver, mFilter);
	}
	
	private void registScreenReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_USER_PRESENT);
		registerReceiver(mReceiver, filter);
	}

	/**
	 * Static so code without the service instance can ask for the poll alarms to restart; the
	 * extra carries the STARTUP constant that EvralixPollSetupReceiver compares against.
	 */
	public static void startupPollScheduler(Context cxt){
		Intent intent = new Intent();
		intent.setAction("com.evralix.familysafe.poll");
		intent.putExtra("action", EvralixPollSetupReceiver.STARTUP_POLL_SCHEDULER);
		cxt.sendBroadcast(intent);
	}
	
	/**
	 * Takes no context, so it sends through App.getInstance; EvralixPollSetupReceiver cancels its
	 * alarms without rescheduling when it gets the SHUTDOWN value.
	 */
	public static void shutdownPollInScheduler(){
		Intent intent = new Intent();
		intent.setAction("com.evralix.familysafe.poll");
		intent.putExtra("action", EvralixPollSetupReceiver.SHUTDOWN_POLL_SCHEDULER);
		App.getInstance().sendBroadcast(intent);
	}
	
	private void startupCheckInScheduler(){
		Intent intent = new Intent();
		intent.setAction("com.evralix.familysafe.chekin");
		intent.putExtra("action", EvralixCheckinSchedulerSetupReceiver.STARTUP_CHECKIN_SCHEDULER);
		sendBroadcast(intent);
	}
	
	/**
	 * Has the same effect as the log-off broadcast branch, but can be called directly.
	 */
	public void showLogoff(){
		Configuration.setHasLogon(false);
		logonOff();
	}
	
	public static void shutdownCheckInScheduler(){
		Intent intent = new Intent();
		intent.setAction("com.evralix.familysafe.chekin");
		intent.putExtra("action", EvralixCheckinSchedulerSetupReceiver.SHUTDOWN_CHECKIN_SCHEDULER);
		App.getInstance().sendBroadcast(intent);
	}

	@Override
	public void onDestroy()
	{
		Logger.d("onDestroy");
		running = false;
		// Dropping the queued message stops the one-second logon retry loop from running after the
		// service is gone.
		delayPollHandler.removeMessages(0);
		// A single unregisterReceiver call removes all three filters registered for mReceiver.
		unregisterReceiver(mReceiver);
		shutdownCheckInScheduler();
		shutdownPollInScheduler();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return mBinder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		Logger.d("onStartCommand: " + intent + ", " + flags + ", " + startId);
		return super.onStartCommand(intent, START_STICKY, startId);
	}
	
	// retries every second until the user is logged on, then starts polling
	Handler delayPollHandler = new Handler(new Handler.Callback() {
		// On logon, queued messages are cleared before the scheduler request so the loop ends.
		// Otherwise it re-posts itself, which makes it retry every second indefinitely while
		// logged off.
		public boolean handleMessage(Message msg) {
			if(Configuration.getHasLogon()){
				delayPollHandler.removeMessages(0);
				startupPollScheduler(EvralixService.this);
			}else{
				delayPollHandler.sendEmptyMessageDelayed(0, 1000);
			}
			return false;
		}
	});

	/**
	 * Built with this when the field is initialised, and onBind hands the same instance to every
	 * client.
	 */
	private ServiceBinder mBinder = new ServiceBinder(this);
}
