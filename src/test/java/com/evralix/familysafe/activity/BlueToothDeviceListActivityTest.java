/*
 * Tests the proximity alarm screen by feeding it Wi-Fi scan results and Bluetooth discovery
 * broadcasts and watching what it plays, lists and toasts. QuietScan stops real scans from
 * producing anything, so the only results the screen sees are the ones scan() installs before it
 * broadcasts SCAN_RESULTS_AVAILABLE. pickRing() answers the ringtone picker and stores the choice.
 * scan() reads the screen's private player to report which ring is playing. The single test walks
 * through the default ring, the two picked rings chosen by signal level, Bluetooth rounds that
 * find and then lose a device, and picking a listed device to return its address.
 */
package com.evralix.familysafe.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.widget.ListView;
import android.widget.TextView;

import com.evralix.familysafe.AppTestBase;
import com.evralix.familysafe.R;
import com.evralix.familysafe.config.Configuration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

/**
 * The proximity alarm (BlueToothDeviceListActivity): rings, the target Wi-Fi, Bluetooth devices.
 */
@Config(shadows = BlueToothDeviceListActivityTest.QuietScan.class)
public class BlueToothDeviceListActivityTest extends AppTestBase {
    /** Each result starts the next scan; here a scan reports nothing, the test sends the results. */
    @Implements(WifiManager.class)
    public static class QuietScan extends ShadowWifiManager {
        /**
         * Reports success but adds no results, so the screen's rescan after each result never
         * feeds it data the test did not set.
         */
        @Implementation
        @Override
        protected boolean startScan() {
            return true;
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Taps a ring button, checks that the system ringtone picker was requested, and returns the
     * given URI as its OK result.
     */
    private static void pickRing(BlueToothDeviceListActivity screen, int button, Uri ring) {
        screen.findViewById(button).performClick();
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, ring));
    }

    private WifiManager wifi() {
        return (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    /** The scan sees the target at the level; answers the ring then playing, or null. */
    private DataSource scan(BlueToothDeviceListActivity screen, int level) {
        // Two networks at 2412 MHz: "home" at -40 dBm and "eachpalgqb" at the given level. Only
        // the second one drives the alarm.
        shadowOf(wifi()).setScanResults(Arrays.asList(ShadowScanResult.newInstance("home", "aa:bb:cc:dd:ee:01", "", -40, 2412),
                ShadowScanResult.newInstance("eachpalgqb", "aa:bb:cc:dd:ee:02", "", level, 2412)));
        context.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        // Broadcasts are delivered on the main looper, so it must be idled before the player's
        // state is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        MediaPlayer player = ReflectionHelpers.getField(screen, "player");
        // Returns null when there is no player or when it is stopped, so "silent" is a single
        // value the test can assert.
        return player == null || !player.isPlaying() ? null : shadowOf(player).getDataSource();
    }

    @Test
    public void targetWifiRingsByItsStrengthAndFoundDevicesAreListed() throws Exception {
        Uri near = Uri.parse("content://media/internal/audio/media/2");
        Uri far = Uri.parse("content://media/internal/audio/media/1");
        DataSource nearRing = DataSource.toDataSource(context, near);
        DataSource farRing = DataSource.toDataSource(context, far);
        // ShadowMediaPlayer has to know each data source, here 1000 ms long with no preparation
        // delay, or preparing it fails. This includes the default ringtone used before any ring is
        // picked.
        ShadowMediaPlayer.addMediaInfo(nearRing, new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.addMediaInfo(farRing, new ShadowMediaPlayer.MediaInfo(1000, 0));
        DataSource defaultRing = DataSource.toDataSource(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
        ShadowMediaPlayer.addMediaInfo(defaultRing, new ShadowMediaPlayer.MediaInfo(1000, 0));
        BlueToothDeviceListActivity screen = Robolectric.buildActivity(BlueToothDeviceListActivity.class).setup().get();
        // Bluetooth discovery has already begun by the time setup() returns.
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        assertEquals(defaultRing, scan(screen, -50)); // no ring picked yet

        pickRing(screen, R.id.button_ring1, far);
        pickRing(screen, R.id.button_ring2, near);
        // Both picks are persisted in Configuration under fixed keys, which is where the screen
        // reads them from.
        assertEquals(far.toString(), Configuration.getString("DEFAULT_ALARM_RING_1", ""));
        assertEquals(near.toString(), Configuration.getString("DEFAULT_ALARM_RING_2", ""));

        ListView list = (ListView) screen.findViewById(R.id.new_devices);
        // At -50 the screen plays the second ring and lists the target. At -70 it plays the first
        // ring. At -80 it plays neither and the list empties.
        assertEquals(nearRing, scan(screen, -50));
        assertEquals("eachpalgqb", list.getAdapter().getItem(0));
        assertEquals("发现目标！", ShadowToast.getTextOfLatestToast());
        assertEquals(farRing, scan(screen, -70));
        assertEquals(null, scan(screen, -80));
        assertEquals(0, list.getAdapter().getCount());

        // A discovery round that finds this address and then finishes must not raise the
        // lost-target toast.
        BluetoothDevice tag = ShadowBluetoothDevice.newInstance("58:B0:35:71:AB:4D");
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, tag));
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse("目标失去连接".equals(ShadowToast.getTextOfLatestToast()));
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("11:22:33:44:55:66"); // the next round misses the tag
        shadowOf(device).setName("band");
        // A new round starts, finds only another device, and finishes. Because the earlier address
        // is now missing, the lost-target toast appears.
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("目标失去连接", ShadowToast.getTextOfLatestToast());
        // Rows read as the device name, a newline, then the address.
        assertEquals("band\n11:22:33:44:55:66", list.getAdapter().getItem(0));

        // performItemClick needs a row view, so one is built straight from the adapter.
        TextView row = (TextView) list.getAdapter().getView(0, null, list);
        list.performItemClick(row, 0, 0);
        // Picking a row ends the screen with RESULT_OK, puts the address in "device_address" and
        // stops discovery.
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("11:22:33:44:55:66", shadowOf(screen).getResultIntent().getStringExtra("device_address"));
        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
    }
}
