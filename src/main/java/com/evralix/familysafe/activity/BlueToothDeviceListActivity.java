/*
 * Runs two endless scans on one screen and reacts when a target turns up in either. Bluetooth
 * discovery starts in onCreate and restarts at the end of every round. The device list is rebuilt
 * each round, from ACTION_DISCOVERY_STARTED through ACTION_FOUND to ACTION_DISCOVERY_FINISHED, and
 * tapping a row returns its trailing address to the caller. In parallel, start() requests a Wi-Fi
 * scan and mWifiReceiver calls start() again after each result; it compares the target network's
 * signal level with two thresholds to choose which of two ringtones the shared MediaPlayer plays.
 * The ring buttons open the system ringtone picker, onActivityResult saves the chosen URIs in
 * Configuration, and the Wi-Fi path reads them back as fallbacks, while onDestroy tears all of
 * this down.
 */
package com.evralix.familysafe.activity;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evralix.familysafe.R;
import com.evralix.familysafe.config.Configuration;
import com.evralix.familysafe.location.Wifi;
import com.evralix.familysafe.log.Logger;
import com.umeng.analytics.MobclickAgent;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BlueToothDeviceListActivity extends Activity {
	// Debugging
	private static final String TAG = "DeviceListActivity";
	/**
	 * Guards the verbose log calls; being a constant true, every guarded log line runs.
	 */
	private static final boolean D = true;

	/**
	 * Request codes for the ringtone picker; onActivityResult switches on them to know which ring
	 * slot a picked URI belongs to.
	 */
	public static final int ButtonRingtone1 = 0;
	public static final int ButtonRingtone2 = 1;

	/**
	 * Both are created lazily on the first playMusic call; the same player is then reused for
	 * every later sound, with stopPlayer resetting it between uses.
	 */
	AudioManager audioManager;
	MediaPlayer player;

	/**
	 * Acts as the started flag for the Wi-Fi loop: start() registers mWifiReceiver only while this
	 * is null, and stop() sets it back to null so a later start() registers again.
	 */
	private WifiManager wifiManager = null;
	private Context context = null;

	private BluetoothAdapter mBtAdapter;
	private ArrayAdapter<String> mNewDevicesArrayAdapter;
	/**
	 * Mirrors the adapter's rows for duplicate checks. Bluetooth rows are keyed by address and
	 * Wi-Fi rows by SSID, and each receiver clears the set and the adapter together.
	 */
	private Set<String> mNewDevicesSet;
	private Button scanButton;
	private Button ringButton1;
	private Button ringButton2;
	/**
	 * Ringtones for the farther and the nearer signal band; they stay null until the picker
	 * returns one or mWifiReceiver loads the stored setting on first use.
	 */
	private Uri pickedUri1;
	private Uri pickedUri2;

	// 设置按钮监听
	View.OnClickListener mClickListener = new View.OnClickListener() {
		// Both buttons launch the same picker intent and only the request code differs, so the
		// result can be routed to the right slot; views with other ids do nothing.
		public void onClick(View v) {
			final Intent intent = new Intent(
					RingtoneManager.ACTION_RINGTONE_PICKER);
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,
					RingtoneManager.TYPE_RINGTONE);
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "设置来电铃声");
			switch (v.getId()) {
			case R.id.button_ring1:
				BlueToothDeviceListActivity.this.startActivityForResult(intent,
						ButtonRingtone1);
				break;
			case R.id.button_ring2:
				BlueToothDeviceListActivity.this.startActivityForResult(intent,
						ButtonRingtone2);
				break;
			}
		}
	};

	// 获得设置铃声的结果
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a confirmed pick is handled, so a cancelled picker leaves both the field and the
		// stored setting unchanged; a null URI is not stored, and an exception while reading the
		// extra is swallowed.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case ButtonRingtone1:
				try {
					pickedUri1 = data
							.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
					if (pickedUri1 != null) {
						Configuration.setString(
								"DEFAULT_ALARM_RING_1",
								pickedUri1.toString());
					}
				} catch (Exception e) {
				}
				break;
			case ButtonRingtone2:
				try {
					pickedUri2 = data
							.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
					if (pickedUri2 != null) {
						Configuration.setString(
								"DEFAULT_ALARM_RING_2",
								pickedUri2.toString());
					}
				} catch (Exception e) {
				}
				break;
			}

			super.onActivityResult(requestCode, resultCode, data);
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Setup the window
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		// setContentView comes after requestWindowFeature because window features must be
		// requested before content is added.
		setContentView(R.layout.device_list);
		context = this;
		// Set result CANCELED in case the user backs out
		setResult(Activity.RESULT_CANCELED);

		// The scan button stays hidden until discovery finishes
		scanButton = (Button) findViewById(R.id.button_scan);
		scanButton.setVisibility(View.GONE);

		ringButton1 = (Button) findViewById(R.id.button_ring1);
		ringButton2 = (Button) findViewById(R.id.button_ring2);
		ringButton1.setOnClickListener(mClickListener);
		ringButton2.setOnClickListener(mClickListener);

		// Initialize the array adapter for newly discovered devices
		mNewDevicesArrayAdapter = new ArrayAdapter<String>(this,
				R.layout.device_name);
		mNewDevicesSet = new HashSet<String>();

		// Find and set up the ListView for newly discovered devices
		ListView newDevicesListView = (ListView) findViewById(R.id.new_devices);
		newDevicesListView.setAdapter(mNewDevicesArrayAdapter);
		// The same adapter also receives Wi-Fi rows from mWifiReceiver, so this list shows
		// whichever scan wrote last.
		newDevicesListView.setOnItemClickListener(mDeviceClickListener);

		// Register for broadcasts when a device is discovered
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		// One receiver is registered three times, once per action, and onReceive dispatches on the
		// action string; a single unregisterReceiver in onDestroy removes all three.
		this.registerReceiver(mReceiver, filter);

		// Register for broadcasts when discovery has finished
		filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		this.registerReceiver(mReceiver, filter);

		// Register for broadcasts when discovery starts, which clears the last round
		filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
		this.registerReceiver(mReceiver, filter);

		// Get the local Bluetooth adapter
		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		// Discovery starts here and mReceiver restarts it at the end of each round, so it runs
		// until onDestroy cancels it.
		doDiscovery();

		// Starts the Wi-Fi loop, which runs alongside Bluetooth discovery.
		start();
	}

	/**
	 * Called again on every scan result: the manager lookup and the receiver registration happen
	 * only on the first call after construction or stop(), while startScan runs every time. A
	 * failure is logged and then ignored, and because only a delivered result restarts the loop,
	 * scanning then stops.
	 */
	public void start() {
		if (D)
			Logger.v("[Z]Start WIFI information collection service...");

		try {
			if (wifiManager == null) {
				wifiManager = (WifiManager) context
						.getSystemService(Context.WIFI_SERVICE);

				context.registerReceiver(mWifiReceiver, new IntentFilter(
						WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));

			}

			wifiManager.startScan();
		} catch (Exception e) {
			Logger.e("[Z]Can not start WIFI information collection service....");
			Logger.ex(e);
		}
	}

	/**
	 * Unregisters through the given context; onDestroy passes this activity, the same context
	 * start() registered with. Clearing wifiManager makes a late broadcast skip reading results
	 * and lets a later start() register again.
	 */
	public void stop(Context context) {
		if (D)
			Logger.v("[Z]Stop WIFI information collection service...");

		try {
			if (mWifiReceiver != null) {
				context.unregisterReceiver(mWifiReceiver);
			}
			wifiManager = null;
		} catch (Exception e) {
			Logger.e("[Z]Can not stop WIFI information collection service.");
			Logger.ex(e);
		}

	}

	/**
	 * Compared case-insensitively with each scanned SSID. The two thresholds are signal levels in
	 * dBm; the receiver orders them itself, so swapping them changes nothing.
	 */
	private String targetSSID = "eachpalgqb";
	private int RSSIVALUE1 = -75;
	private int RSSIVALUE2 = -60;
	private BroadcastReceiver mWifiReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
				if (D)
					Logger.d("[Z]Receive WIFI Information: "
							+ intent.getAction() + ", " + intent);

				List<ScanResult> results = null;
				// After stop() the manager is null, so a broadcast that still arrives sees no
				// results.
				if (wifiManager != null) {
					results = wifiManager.getScanResults();
				}

				// A missing or empty result list changes neither the list nor any sound that is
				// playing; it is only logged before the next scan is requested.
				if (results != null && !results.isEmpty()) {

					boolean hasTarget = false;

					// Each non-empty scan replaces the whole list, including rows the Bluetooth
					// receiver added.
					mNewDevicesArrayAdapter.clear();
					mNewDevicesSet.clear();

					for (ScanResult result : results) {
						Wifi wifi = new Wifi(result);
						// Entries the Wifi wrapper rejects are neither listed nor matched against
						// the target.
						if (!wifi.isValid()) {
							if (D)
								Logger.v("[Z]Drop an invalid WiFi info: " + wifi);
							continue;
						}
						String ssid = wifi.getSsid();
						int rssi = result.level;
						Logger.v("[Z]Add a scanned WiFi info: " + wifi);
						Logger.v("[Z]Add a scanned WiFi info rssi: " + rssi);

						// With the defaults the maximum is -60 and the minimum -75, so a level of
						// -55 plays the second ring, -70 the first, and -80 neither.
						int MaxRssiValue = RSSIVALUE1 > RSSIVALUE2 ? RSSIVALUE1
								: RSSIVALUE2;
						int MinRssiValue = RSSIVALUE1 > RSSIVALUE2 ? RSSIVALUE2
								: RSSIVALUE1;

						// Near target plays the second ring, farther target the first
						if (ssid.equalsIgnoreCase(targetSSID)) {
							{
								// The player is reset before a band is chosen, so a match in
								// neither band leaves it silent. Only the first entry with the
								// target SSID is handled, because the loop breaks after it.
								stopPlayer();
								if (rssi > MaxRssiValue) {
									hasTarget = true;
									mNewDevicesSet.add(ssid);
									mNewDevicesArrayAdapter.add(ssid);
									// The stored setting is read only while no URI has been
									// picked; the system default ringtone URI is passed as the
									// fallback value.
									if (pickedUri2 == null
											|| TextUtils
													.isEmpty(pickedUri2.toString())) {
										pickedUri2 = Uri
												.parse(Configuration
														.getString(
																"DEFAULT_ALARM_RING_2",
																// the default ringtone while none is picked
																RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE).toString()));
									}
									Logger.v("playMusic2 :"
											+ String.valueOf(pickedUri2));
									playMusic(pickedUri2);

								} else if (rssi > MinRssiValue) {
									hasTarget = true;
									mNewDevicesSet.add(ssid);
									mNewDevicesArrayAdapter.add(ssid);
									if (pickedUri1 == null
											|| TextUtils
													.isEmpty(pickedUri1.toString())) {
										pickedUri1 = Uri
												.parse(Configuration
														.getString(
																"DEFAULT_ALARM_RING_1",
																// the default ringtone while none is picked
																RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE).toString()));
									}
									Logger.v("playMusic1 :"
											+ String.valueOf(pickedUri1));
									playMusic(pickedUri1);
								}
							}
							break;
						}
					}
					try {

						// If the target was not heard within a band, any sound still playing is
						// stopped; player exceptions here are ignored.
						if (!hasTarget&&(player != null && player.isPlaying())) {
							player.stop();
							player.reset();
						}

					} catch (Exception e) {
					}

				} else {
					if (D)
						Logger.v("[Z]No WiFi connection can be received.");
				}
				// Requesting the next scan from inside the handler keeps Wi-Fi scanning going,
				// whether or not this scan found the target.
				start();
			}
		}
	};

	/**
	 * Relies on the player being idle, which stopPlayer's reset provides on the receiver path.
	 * Failures in setDataSource and prepare are only printed, and start is still attempted. The
	 * alarm stream volume is set only when audioManager is first fetched, and sound plays only
	 * while that stream's volume is non-zero; otherwise just the toast shows.
	 */
	private void playMusic(Uri pickedUri) {
		Toast.makeText(this, "发现目标！", Toast.LENGTH_SHORT).show();
		if (player == null) {
			player = new MediaPlayer();
		}
		try {
			player.setDataSource(context, pickedUri);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (audioManager == null) {
			audioManager = (AudioManager) context
					.getSystemService(Context.AUDIO_SERVICE);
			audioManager
					.setStreamVolume(AudioManager.STREAM_ALARM, 3, 1 << 0);
		}
		if (audioManager.getStreamVolume(AudioManager.STREAM_ALARM) != 0) {
			player.setAudioStreamType(AudioManager.STREAM_ALARM);
			player.setVolume(3, 3);
			player.setLooping(false);
			try {
				player.prepare();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (!player.isPlaying()) {
				player.start();
			}
		}
		
	}
	
	/**
	 * Resetting returns the player to idle so playMusic can set a new data source; it also runs
	 * when nothing is playing.
	 */
	private void stopPlayer() {
		
		if (player != null) {
			if (player.isPlaying()) {
				player.stop();
			}
			player.reset();
		}
	}

	/**
	 * Opens SendAlertMessageActivity with a slide transition and records an analytics event; the
	 * cast works because context holds this activity.
	 */
	private void enterAlertActivity() {
		Intent intent = new Intent(context, SendAlertMessageActivity.class);
		context.startActivity(intent);
		((Activity) context).overridePendingTransition(R.anim.open_from_right,
				R.anim.open_to_left);
		MobclickAgent.onEvent(context, "enterAlertActivity");
		Logger.d("enterAlertActivity");
	}

	/**
	 * The on-click listener for all devices in the ListViews
	 */
	private AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
		// Bluetooth rows end with a newline and the 17-character address (the XX:XX:XX:XX:XX:XX
		// form), so the last 17 characters are returned; shorter rows, such as the not-found
		// placeholder, are ignored.
		public void onItemClick(AdapterView<?> av, View v, int arg2, long arg3) {
			// Cancel discovery
			mBtAdapter.cancelDiscovery();

			// Get the device MAC address, which is the last 17 chars in the
			// View
			CharSequence info = ((TextView) v).getText();
			if (info != null && info.length() >= 17) {
				CharSequence address = info.toString().substring(
						info.length() - 17);

				// Create the result Intent and include the MAC address
				Intent intent = new Intent();
				intent.putExtra(EXTRA_DEVICE_ADDRESS, address);

				// Set result and finish this Activity
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		}
	};

	@Override
	protected void onDestroy() {
		// Undoes onCreate's setup: stops the Wi-Fi loop, releases the player, cancels discovery
		// and removes the Bluetooth receiver.
		super.onDestroy();
		stop(context);
		if (player != null) {
			try {

				player.stop();
				player.release();
			} catch (Exception e) {
			}
		}
		// Make sure we're not doing discovery anymore
		if (mBtAdapter != null) {
			mBtAdapter.cancelDiscovery();
		}

		// Unregister broadcast listeners
		this.unregisterReceiver(mReceiver);
	}

	/**
	 * Start device discover with the BluetoothAdapter
	 */
	private void doDiscovery() {
		// Cancelling a running round before startDiscovery makes every call a fresh start. It is
		// called from onCreate, at the end of each round, when the target is seen, and from
		// mHandler.
		if (D)
			Log.d(TAG, "doDiscovery()");

		// Indicate scanning in the title
		setProgressBarIndeterminateVisibility(true);
		setTitle("正在扫描设备");

		// Turn on sub-title for new devices
		findViewById(R.id.title_new_devices).setVisibility(View.VISIBLE);

		// If we're already discovering, stop it
		if (mBtAdapter.isDiscovering()) {
			mBtAdapter.cancelDiscovery();
		}

		// Request discover from BluetoothAdapter
		mBtAdapter.startDiscovery();
	}

	/**
	 * Any message shows a timeout toast and restarts discovery; the message's contents are not
	 * read.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Toast.makeText(BlueToothDeviceListActivity.this, "搜索超时",
					Toast.LENGTH_SHORT).show();
			doDiscovery();
		};
	};

	/**
	 * Compared case-insensitively with each found address; seeing it restarts discovery at once,
	 * and a round that ends without it shows a lost-target toast.
	 */
	private String targetAddress = "58:B0:35:71:AB:4D";
	// The BroadcastReceiver that listens for discovered devices and
	// changes the title when discovery is finished
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// When discovery finds a device
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				// Get the BluetoothDevice object from the Intent
				BluetoothDevice device = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Rows are de-duplicated by address, so a device reported several times in one
				// round appears once, as its name, a newline and its address.
				if (device != null) {
					String address = device.getAddress();
					// The restart happens first, but the address is still recorded below in this
					// same call.
					if (address.equalsIgnoreCase(targetAddress)) {

						doDiscovery();

					}

					// Add the name and address to an array adapter to show in a
					// ListView
					if (!mNewDevicesSet.contains(address)) {
						mNewDevicesSet.add(address);
						mNewDevicesArrayAdapter.add(device.getName() + "\n"
								+ device.getAddress());
					}
				} else {
					Log.e(TAG,
							"Could not get parcelable extra from device: android.bluetooth.device.extra.DEVICE");
				}
				// When discovery is finished, change the Activity title
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED
					.equals(action)) {
				setProgressBarIndeterminateVisibility(false);
				setTitle("选择连接设备");
				// The placeholder goes into the adapter only, not the set, so later checks still
				// see an empty set.
				if (mNewDevicesSet.isEmpty()) {
					String noDevices = "未找到";
					mNewDevicesArrayAdapter.add(noDevices);
				}

				// Membership here is the only test for a lost target, so a round that never
				// reported it triggers the toast.
				if (!mNewDevicesSet.contains(targetAddress)) {
					Toast.makeText(BlueToothDeviceListActivity.this, "目标失去连接",
							Toast.LENGTH_SHORT).show();
				}
				// Every finished round starts the next one. The scan button, hidden in onCreate,
				// is shown once the first round ends.
				doDiscovery();
				scanButton.setVisibility(View.VISIBLE);

			} else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED
					.equals(action)) {
				// Clearing on start limits the list to the current round and also drops any Wi-Fi
				// rows sharing the adapter.
				mNewDevicesArrayAdapter.clear();
				mNewDevicesSet.clear();
			}

		}
	};

	/**
	 * Key under which the tapped row's address is returned in the result intent.
	 */
	public static String EXTRA_DEVICE_ADDRESS = "device_address";

}
