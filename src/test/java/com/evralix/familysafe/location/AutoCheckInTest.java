/*
 * Tests the check-in alarm that CommonUtils sets and the check-in queue of NetTaskManager, which
 * is stored in NetTaskTable, using the alarm and app helpers of BackgroundTestBase. A fired alarm
 * takes the last known GPS fix, queues it and uploads it. waitForEmptyQueue waits until no
 * check-in task is left, and the server's latest location is then read with getUserLocation. The
 * second test shows which queued records leave the queue and which stay.
 */
package com.evralix.familysafe.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.evralix.familysafe.bislogic.FSService;
import com.evralix.familysafe.config.Configuration;
import com.evralix.familysafe.db.table.NetTaskTable;
import com.evralix.familysafe.model.FSLocation;
import com.evralix.familysafe.model.FSUser;
import com.evralix.familysafe.service.BackgroundTestBase;
import com.evralix.familysafe.utils.CommonUtils;
import com.evralix.familysafe.utils.LocationUtils;

import org.junit.Before;
import org.junit.Test;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * The auto check-in alarm and the check-in queue.
 */
public class AutoCheckInTest extends BackgroundTestBase {
    /**
     * A single GPS fix shared by both tests; newRun sets its coordinates and time before each
     * test.
     */
    private final Location fix = new Location(LocationManager.GPS_PROVIDER);

    @Before
    public void newRun() throws Exception {
        // Clearing the NetTaskManager singleton by reflection makes each test start with a new
        // manager rather than one left over from an earlier test.
        Field instance = NetTaskManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        fix.setLatitude(31.2);
        fix.setLongitude(121.4);
        fix.setTime(System.currentTimeMillis());
    }

    private void waitForEmptyQueue() throws Exception {
        // Pending main looper work runs first, so tasks posted there are queued before the queue
        // is polled.
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return NetTaskTable.select(NetTask.NetTaskType.checkin) == null;
            }
        });
    }

    /**
     * Reads the server's latest location for the user; the map holds the reply item's fields as
     * strings.
     */
    private Map<String, String> latestLocation(FSUser user) throws Exception {
        Recorder location = new Recorder();
        FSService.getUserLocation(app, user.getUserId(), location);
        return FSService.getReturnItem(location.await().result);
    }

    @Test
    public void alarmChecksInTheOwnFixFirstAsType3ThenAs1() throws Exception {
        FSUser ann = logOn("dev-ann");
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        // Setting the frequency to 5 and applying it gives an alarm that repeats every 5 minutes,
        // 300000 ms.
        Configuration.setCheckInFrequence(5);
        CommonUtils.changeCheckInFrequence(app);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5 * 60000L, alarmFor(EvralixCheckinSchedulerSetupReceiver.class).getIntervalMs());

        shadowOf(alarms).fireAlarm(alarmFor(EvralixCheckinSchedulerSetupReceiver.class));
        waitForEmptyQueue();
        // The first check-in is sent with type 3 and the next with type 1. Latitude 31.2 is stored
        // as 31200000, scaled by 1e6.
        assertEquals("3", latestLocation(ann).get("CheckInTypeId"));
        assertEquals("31200000", latestLocation(ann).get("LatGcj02"));
        shadowOf(alarms).fireAlarm(alarmFor(EvralixCheckinSchedulerSetupReceiver.class));
        waitForEmptyQueue();
        assertEquals("1", latestLocation(ann).get("CheckInTypeId"));

        // Track mode replaces the interval with TRACK_PERIOD, and leaving track mode restores the
        // 5-minute interval.
        CommonUtils.setCheckInSchedulerForTrack(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Configuration.TRACK_PERIOD, alarmFor(EvralixCheckinSchedulerSetupReceiver.class).getIntervalMs());
        CommonUtils.setCheckInSchedulerForTrack(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5 * 60000L, alarmFor(EvralixCheckinSchedulerSetupReceiver.class).getIntervalMs());
    }

    @Test
    public void queueDropsAnotherUsersRecordAndKeepsOneRefusedForTheSession() throws Exception {
        // Ann has an account, but bob is the one logged on.
        FSUser ann = account("dev-ann");
        FSUser bob = logOn("dev-bob");
        FSLocation other = new FSLocation(LocationUtils.getMyLocationFromGoogleLocation(fix));
        other.setUserId(ann.getUserId());
        // A check-in carrying ann's user id is queued while bob's session is current.
        NetTaskManager.getInstance().uploadCheckinData("gps", other, "");
        // sent with bob's session it would be refused and stay queued
        waitForEmptyQueue();

        // Logging off ends bob's session on the server while the app still holds it.
        Recorder elsewhere = new Recorder();
        FSService.logoff(app, elsewhere);
        elsewhere.await();
        FSLocation own = new FSLocation(LocationUtils.getMyLocationFromGoogleLocation(fix));
        own.setUserId(bob.getUserId());
        // Bob's own record is now refused: the app broadcasts com.evralix.logonoff, and the record
        // stays in the queue.
        NetTaskManager.getInstance().uploadCheckinData("gps", own, "");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (Intent intent : shadowOf(app).getBroadcastIntents()) {
                    if ("com.evralix.logonoff".equals(intent.getAction())) {
                        return true;
                    }
                }
                return false;
            }
        });
        assertNotNull(NetTaskTable.select(NetTask.NetTaskType.checkin));
    }
}
