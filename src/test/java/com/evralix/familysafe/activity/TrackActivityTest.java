/*
 * Tests the friend track screen against the fake server in its two modes: history, which lists a
 * friend's check-ins as groups, and real-time, which polls for the latest fix. The history test
 * seeds four fixes, changes the merge scope, opens markers from rows and checks a type 9 device's
 * chart. It also narrows to one day with the date picker and refreshes by pulling, waiting on the
 * group count each time because loads run off the main thread. The real-time test starts tracking
 * through a command and advances the main looper so the screen polls. It then checks the trace
 * commands sent on stop, restart and back.
 */
package com.evralix.familysafe.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.amap.api.maps2d.model.Marker;
import com.evralix.familysafe.R;
import com.evralix.familysafe.model.FSGroupFriend;
import com.evralix.familysafe.model.FSLocation;
import com.evralix.familysafe.model.FSUser;
import com.evralix.familysafe.network.AdvancedHttpHelper;
import com.evralix.familysafe.utils.CommonUtils;
import com.evralix.familysafe.view.pulltorefresh.PullToRefreshExpandableListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The history track and the real-time track of a friend.
 */
public class TrackActivityTest extends FenceMessageTestBase {

    /**
     * Zeroing seconds and milliseconds makes the returned time equal to a check-in time read back
     * later, as the marker assertion needs.
     */
    private static Date at(int daysAgo, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -daysAgo);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /**
     * Polls until the list shows the given number of groups; used after every change because
     * reloads finish asynchronously.
     */
    private static void waitForGroups(final ExpandableListView list, final int groups) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getExpandableListAdapter().getGroupCount() == groups;
            }
        });
    }

    /**
     * Sends a down, four evenly spaced moves 20 ms apart, a final move, and an up, all at the
     * view's horizontal centre.
     */
    private static void drag(View view, float fromY, float toY) {
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, fromY, 0));
        for (int i = 1; i <= 4; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, fromY + (toY - fromY) * i / 4, 0));
        }
        // held still before letting go, so the list does not fling
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 900, MotionEvent.ACTION_MOVE, x, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x, toY, 0));
    }

    @Test
    public void historyGroupsPicksADayRefreshesAndOpensMarkers() throws Exception {
        FSUser ann = logOn("ann@example.com");
        FSUser bob = logOn("bob@example.com");
        FSGroupFriend friend = befriend(ann, bob);
        // Four fixes, one two days ago and three yesterday. The two morning fixes are 0.0001
        // degrees of latitude apart, about 11 m, and the afternoon one is well away.
        checkIn(bob, 31.1304, 121.3737, at(2, 20, 0));
        checkIn(bob, 31.2304, 121.4737, at(1, 8, 0));
        checkIn(bob, 31.2305, 121.4737, at(1, 8, 30));
        checkIn(bob, 31.3304, 121.6737, at(1, 15, 0));
        friend.setDeviceTypeId(9);

        Intent intent = new Intent(context, TrackActivity.class).putExtra("friend", friend).putExtra("isHistTrack", true);
        final TrackActivity track = Robolectric.buildActivity(TrackActivity.class, intent).setup().get();
        final ExpandableListView groups = ((PullToRefreshExpandableListView) track.findViewById(R.id.listView_historyshow))
                .getRefreshableView();
        // At scope 0 no fixes merge, so each of the four is its own group.
        waitForGroups(groups, 4);

        // the merge scope: 1 km joins the two morning fixes
        SeekBar scope = (SeekBar) track.findViewById(R.id.seekBar_merge_scope);
        scope.setProgress(1);
        // The reload is run by the stop-tracking callback, called here by hand as a finished drag
        // would call it.
        shadowOf(scope).getOnSeekBarChangeListener().onStopTrackingTouch(scope);
        waitForGroups(groups, 3);
        // Group 1 holds the two merged morning fixes.
        assertEquals(2, groups.getExpandableListAdapter().getChildrenCount(1));
        scope.setProgress(0);
        shadowOf(scope).getOnSeekBarChangeListener().onStopTrackingTouch(scope);
        waitForGroups(groups, 4);

        // a group opens its marker's info window on the map
        groups.performItemClick(null, 2, 0);
        // Clicking list position 2 shows the map and opens the info window of the marker at index
        // 1, the 8:30 fix.
        assertEquals(View.VISIBLE, track.findViewById(R.id.track_hist_map_fl).getVisibility());
        // The marker list is a private field, so it is read by name.
        List<Marker> markers = ReflectionHelpers.getField(track, "aMarkerList");
        assertEquals(4, markers.size());
        assertTrue(markers.get(1).isInfoWindowShown());
        assertEquals(at(1, 8, 30), ((FSLocation) markers.get(1).getObject()).getCheckInTime());

        // the chart of a type 9 device, and its temperature columns
        View chart = track.findViewById(R.id.history_show_chart);
        assertEquals(View.VISIBLE, chart.getVisibility());
        ViewGroup map = (ViewGroup) track.findViewById(R.id.track_hist_map_fl);
        int children = map.getChildCount();
        chart.performClick();
        // Clicking the chart adds exactly one view to the map frame.
        assertEquals(children + 1, map.getChildCount());
        View row = groups.getExpandableListAdapter().getGroupView(0, false, null, groups);
        assertEquals(View.VISIBLE, row.findViewById(R.id.temp_humi_group_ll).getVisibility());
        TextView place = (TextView) row.findViewById(R.id.tv_history_show_location_text);
        // The place text carries a right-hand drawable with bounds set, so it has a width.
        assertTrue(place.getCompoundDrawables()[2].getBounds().width() > 0);

        // one day: yesterday's three fixes
        track.findViewById(R.id.check_histortyshow_selectdate).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar day = Calendar.getInstance();
        day.setTime(at(1, 0, 0));
        // Yesterday is picked, and confirming reloads only its three fixes.
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForGroups(groups, 3);

        // pull to refresh brings a newer fix
        track.findViewById(R.id.track_map_hide_iv).performClick();
        // The map is hidden first, and the new fix is stored before the pull from y 10 to 600
        // reloads the list.
        checkIn(bob, 31.2304, 121.4737, new Date());
        drag(track.findViewById(R.id.listView_historyshow), 10, 600);
        waitForGroups(groups, 4);

        // a scroll coming to rest opens the marker of the first row
        int y = groups.getChildAt(1).getTop() + 5;
        // The touch starts 5 px inside row 1 so it lands on a list row, and the drag moves the
        // list up by 100 px.
        drag(track.findViewById(R.id.listView_historyshow), y, y - 100);
        markers = ReflectionHelpers.getField(track, "aMarkerList");
        assertTrue(markers.get(0).isInfoWindowShown());
    }

    @Test
    public void realTimeTrackPollsAndStops() throws Exception {
        FSUser ann = logOn("ann@example.com");
        FSUser bob = logOn("bob@example.com");
        FSGroupFriend friend = befriend(ann, bob);

        // no fixes yet: the history shows none, and reaching its end loads nothing more
        Intent history = new Intent(context, TrackActivity.class).putExtra("friend", friend);
        // Without isHistTrack the screen still shows history, and with no fixes its list is empty.
        // Calling the last-item listener directly must then load nothing and not fail.
        TrackActivity empty = Robolectric.buildActivity(TrackActivity.class, history).setup().get();
        empty.mOnLastItemVisibleListener.onLastItemVisible();

        checkIn(bob, 31.2304, 121.4737, new Date());
        final Activity profile = Robolectric.buildActivity(Activity.class).setup().get();
        // The helper sends trace 1 and then starts the track screen from the profile activity; the
        // wait ends when that start is seen.
        CommonUtils.sendRealTimeTrackCommand(profile, true, friend, false);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(profile).peekNextStartedActivity() != null;
            }
        });
        assertEquals("start;{\"trace\":1}", lastCommand());
        final TrackActivity track = Robolectric.buildActivity(TrackActivity.class,
                shadowOf(profile).getNextStartedActivity()).setup().get();
        TextView right = (TextView) track.findViewById(R.id.titlebar_right_widget);
        // While tracking, the title bar's right widget reads stop.
        assertEquals(track.getString(R.string.stop), right.getText().toString());
        waitForFix(track, 31.2304);

        checkIn(bob, 31.3304, 121.6737, new Date());
        // Seven seconds of looper time lets the screen's next poll run, which fetches the newer
        // fix.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        waitForFix(track, 31.3304);

        // a fix without a position: the last one stays shown
        checkIn(bob, 0, 0, new Date());
        // The HTTP helper's private executor is read so the test can wait until the poll started
        // by the next 7 s has completed and no request is running.
        final ThreadPoolExecutor requests = ReflectionHelpers.getField(AdvancedHttpHelper.getInstance(), "executor");
        final long done = requests.getCompletedTaskCount();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return requests.getCompletedTaskCount() > done && requests.getActiveCount() == 0;
            }
        });
        // The zero-position fix has been fetched, yet the shown latitude is still the previous
        // one.
        waitForFix(track, 31.3304);

        // Stop cancels the pending poll, message 0 on trackHandler, and sends trace 0 as the
        // second command.
        right.performClick();
        assertEquals(track.getString(R.string.start), right.getText().toString());
        assertFalse(track.trackHandler.hasMessages(0));
        waitForCommand("start;{\"trace\":0}", 2);

        // Start queues the poll again without sending a command, since the count reaches only
        // three. The back press cancels the poll, sends trace 0 and finishes.
        right.performClick();
        assertTrue(track.trackHandler.hasMessages(0));
        track.onBackPressed();
        assertFalse(track.trackHandler.hasMessages(0));
        waitForCommand("start;{\"trace\":0}", 3);
        assertTrue(track.isFinishing());
    }

    private String lastCommand() {
        // optString gives an empty string rather than throwing when the command has no c field.
        return server.commands().get(server.commands().size() - 1).optString("c");
    }

    /**
     * Matches both the total and the last command, so a further command or a different last one
     * keeps it waiting.
     */
    private void waitForCommand(final String command, final int count) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.commands().size() == count && command.equals(lastCommand());
            }
        });
    }

    /**
     * Polls the screen's private current fix until its GCJ-02 latitude is within 1e-6 of lat; null
     * means no fix has been shown yet.
     */
    private static void waitForFix(final TrackActivity track, final double lat) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                FSLocation fix = ReflectionHelpers.getField(track, "currentRealTimeLocation");
                return fix != null && Math.abs(fix.getLatitudeGcj02() - lat) < 1e-6;
            }
        });
    }
}
