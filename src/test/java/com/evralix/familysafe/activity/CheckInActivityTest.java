/*
 * Checks in through CheckInActivity and the NetTaskManager queue behind it, then confirms the
 * result through the server's own latest-location reply. freshQueue() clears the manager's
 * singleton around every test, so each test begins a new run. latest() polls the server until the
 * stored latitude matches. checkIn() plants a GPS fix, waits for the screen to locate, types the
 * message and waits for the success toast. waitForEmptyQueue() waits until no check-in record is
 * left in NetTaskTable. The tests cover a manual check-in, a session error that keeps the record
 * for a later send, and the type given to the first and later automatic check-ins of a run.
 */
package com.evralix.familysafe.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.evralix.familysafe.R;
import com.evralix.familysafe.app.App;
import com.evralix.familysafe.bislogic.FSService;
import com.evralix.familysafe.config.FSConst;
import com.evralix.familysafe.db.table.NetTaskTable;
import com.evralix.familysafe.location.NetTask;
import com.evralix.familysafe.location.NetTaskManager;
import com.evralix.familysafe.model.FSLocation;
import com.evralix.familysafe.model.MyLocation;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * The manual check-in (CheckInActivity) and the check-in queue (NetTaskManager) it uploads through.
 */
public class CheckInActivityTest extends FriendsTestBase {

    /** NetTaskManager keeps "first check-in of this run" in its singleton: each test starts a run. */
    @Before
    @After
    public void freshQueue() throws Exception {
        // Clearing the field both before and after means getInstance() builds a new manager, so
        // the state from one test never reaches the next.
        Field instance = NetTaskManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** The own latest location the server gives, once it is at the latitude (WGS84 E6). */
    private Map<String, String> latest(final String lat) throws Exception {
        // A one-element array, so the anonymous Callable can swap in a new Recorder for each
        // retry.
        final Recorder[] r = {new Recorder()};
        FSService.getUserLocation(context(), App.getCurrentUserId(), r[0]);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits until the Recorder has recorded code 3 before looking at the reply.
                if (!r[0].codes.contains(3)) {
                    return false;
                }
                if (FSService.getReturnValue(r[0].result) == 1 && lat.equals(FSService.getReturnItem(r[0].result).get("LatWgs84"))) {
                    return true;
                }
                // Either the reply failed or the upload has not landed yet, so the test asks
                // again. The loop ends only when a successful reply carries the expected latitude.
                r[0] = new Recorder();
                FSService.getUserLocation(context(), App.getCurrentUserId(), r[0]);
                return false;
            }
        });
        return FSService.getReturnItem(r[0].result);
    }

    private static void waitForEmptyQueue() throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return NetTaskTable.select(NetTask.NetTaskType.checkin) == null;
            }
        });
    }

    /** Checks in through the screen at the platform's last GPS fix, with the typed text (after the address, if asked). */
    private CheckInActivity checkIn(String text, final boolean withAddress) throws Exception {
        // The stored form is degrees times one million, so 31.2 and 121.5 become "31200000" and
        // "121500000". An accuracy of 12.8 comes back as "12".
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.2);
        fix.setLongitude(121.5);
        fix.setAccuracy(12.8f);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) context().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        final CheckInActivity screen = Robolectric.buildActivity(CheckInActivity.class).setup().get();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The yes button appears once a location is known. The address, read from the
                // screen's private "location", arrives later from reverse geocoding, so the test
                // waits for it only when asked to.
                return screen.findViewById(R.id.bt_checkin_yes).getVisibility() == View.VISIBLE
                        && (!withAddress || !TextUtils.isEmpty(ReflectionHelpers.<MyLocation>getField(screen, "location").getAddress()));
            }
        });
        assertEquals(View.GONE, screen.findViewById(R.id.tv_locating).getVisibility());
        EditText content = (EditText) screen.findViewById(R.id.edittext_checkin_content);
        // The second preset fills the text box with its sentence, and the typed text then replaces
        // it.
        screen.findViewById(R.id.radio_checking_customcontent2).performClick();
        assertEquals("I arrived safely.", content.getText().toString());
        content.setText(text);
        screen.findViewById(R.id.bt_checkin_yes).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen.isFinishing();
            }
        });
        assertEquals("Checked in", ShadowToast.getTextOfLatestToast());
        return screen;
    }

    @Test
    public void manualCheckInBecomesTheLatestLocation() throws Exception {
        logOn("ann");
        checkIn("Lunch", true);
        Map<String, String> at = latest("31200000");
        assertEquals("121500000", at.get("LngWgs84"));
        assertEquals("31.200000, 121.500000", at.get("Address")); // the GeocodeReverse reply
        assertEquals("12", at.get("Accuracy"));
        assertEquals("0", at.get("CheckInTypeId")); // manual, even as the first of the run
        waitForEmptyQueue();
    }

    @Test
    public void sessionErrorKeepsTheRecordUntilTheNextSend() throws Exception {
        logOn("ann");
        // Saves the good session id so it can be restored later. The replacement id makes the
        // upload get a session error, which the app answers by broadcasting
        // "com.evralix.logonoff".
        String session = App.getSessionId();
        App.setSessionId("00000000-0000-0000-0000-000000000009");
        checkIn("Lunch", false);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (Intent sent : shadowOf(App.getInstance()).getBroadcastIntents()) {
                    if ("com.evralix.logonoff".equals(sent.getAction())) {
                        return true;
                    }
                }
                return false;
            }
        });
        // The failed check-in stays queued with an empty "ssid" and the typed text as "c".
        NetTask kept = NetTaskTable.select(NetTask.NetTaskType.checkin);
        assertTrue(kept.getData().contains("\"ssid\":\"\"") && kept.getData().contains("\"c\":\"Lunch\""));

        App.setSessionId(session);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits until the manager reports idle, so the explicit send below starts from a
                // settled queue with the valid session.
                return ReflectionHelpers.<Boolean>getField(NetTaskManager.getInstance(), "idle");
            }
        });
        NetTaskManager.getInstance().sendData();
        waitForEmptyQueue();
        // The record kept from the failed attempt now reaches the server.
        latest("31200000");
    }

    @Test
    public void firstAutoCheckInOfARunIsTypedThree() throws Exception {
        logOn("ann");
        FSLocation auto = new FSLocation(new MyLocation(31.2, 121.5, 1));
        auto.setUserId(App.getCurrentUserId());
        auto.setCheckInTypeId(FSConst.CheckInType_AutoCheckIn);
        // The first automatic check-in of this run is stored with type "3", and the next one with
        // type "1". That holds only because freshQueue() reset the run.
        assertTrue(NetTaskManager.getInstance().uploadCheckinData("GMaps2.My", auto, ""));
        assertEquals("3", latest("31200000").get("CheckInTypeId"));
        auto = new FSLocation(new MyLocation(31.3, 121.5, 1));
        auto.setUserId(App.getCurrentUserId());
        auto.setCheckInTypeId(FSConst.CheckInType_AutoCheckIn);
        assertTrue(NetTaskManager.getInstance().uploadCheckinData("GMaps2.My", auto, ""));
        assertEquals("1", latest("31300000").get("CheckInTypeId"));
    }
}
