/*
 * Drives the device panel end to end against the stub server. The panel helper adds a device,
 * stores a baseline `set` command and opens the panel once those settings have loaded. The tests
 * then edit rows, open the time zone picker, white list and SOS screens and feed their results
 * back. They check that saving sends one `set` command with only the changed keys, plus the SMS
 * that follows it. Small helpers address expandable list rows by group and child and read the
 * commands the server recorded.
 */
package com.evralix.familysafe.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evralix.familysafe.R;
import com.evralix.familysafe.bislogic.FSService;
import com.evralix.familysafe.model.FSGroupFriend;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The device panel (DeviceControlActivity) with its time zone picker and white list.
 */
public class DeviceControlActivityTest extends ProfileTestBase {
    /**
     * The device is added under this number, and the tests expect the panel's SMS to be sent to
     * it.
     */
    private static final String NUMBER = "13800001111";

    /** A device of the type and platform, with settings already on the server, and its panel. */
    private DeviceControlActivity panel(int deviceType, int platform) throws Exception {
        logOn("ann@example.com");
        addDevice(NUMBER);
        server.user(NUMBER).put("DeviceTypeId", deviceType).put("PlatformTypeId", platform);
        FSGroupFriend device = friend(NUMBER);
        Recorder set = new Recorder();
        // This baseline is rate 600, gps 0, monitor 0, white list ["111"], sleep "0" and time zone
        // 8.0; any key a test leaves alone must not appear in the saved command.
        FSService.SendCommand(context, device.getFriendUserId(),
                "set;{\"rate\":600,\"gps\":0,\"monitor\":0,\"wlist\":[\"111\"],\"sleep\":\"0\",\"timezone\":\"8.0\"}", set);
        set.await();
        final DeviceControlActivity screen = Robolectric.buildActivity(DeviceControlActivity.class,
                new Intent(context, DeviceControlActivity.class).putExtra("GroupFriend", device)).setup().get();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() { // its settings (rate in minutes) and its user (type and platform) came
                // A stored rate of 600 shows as progress 10, which is 600 / 60.
                return rate(screen).getProgress() == 10 && ReflectionHelpers.getField(screen, "mUserBackup") != null;
            }
        });
        return screen;
    }

    private static ExpandableListView list(Activity screen) {
        return (ExpandableListView) screen.findViewById(R.id.device_setting_list);
    }

    private static ExpandableListAdapter adapter(Activity screen) {
        return list(screen).getExpandableListAdapter();
    }

    /** The switch of the group's row, as the list shows it now. */
    private static CompoundButton switchOf(Activity screen, int group) {
        // getGroupView with no view to reuse builds a new row from the adapter's current state
        // rather than the row on screen; checking its switch still reaches the panel, because the
        // save that follows carries "gps":1.
        return (CompoundButton) adapter(screen).getGroupView(group, false, null, list(screen))
                .findViewById(R.id.device_control_right_switch);
    }

    private static SeekBar rate(Activity screen) {
        // Group 5's child 0 is built the same way, so its progress reads the adapter's rate
        // whether or not group 5 is expanded.
        return (SeekBar) adapter(screen).getChildView(5, 0, true, null, list(screen))
                .findViewById(R.id.device_frequence_setting_seekBar);
    }

    /** The rate bar as the list shows it now. */
    private static SeekBar shownRate(Activity screen) {
        // Only the list's visible children are searched, and exactly one must hold a rate bar;
        // this lets the drag check that the very same view stays on screen.
        List<View> bars = new ArrayList<View>();
        for (int i = 0; i < list(screen).getChildCount(); i++) {
            View bar = list(screen).getChildAt(i).findViewById(R.id.device_frequence_setting_seekBar);
            if (bar != null) {
                bars.add(bar);
            }
        }
        assertEquals(1, bars.size());
        return (SeekBar) bars.get(0);
    }

    private static void clickGroup(Activity screen, int group) {
        ExpandableListView list = list(screen);
        // The packed group position is turned into a flat position because expanded children and
        // the header shift the flat rows, and the group index is passed as the item id.
        list.performItemClick(new View(screen), list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group)), group);
    }

    private static void clickChild(Activity screen, int group, int child) {
        ExpandableListView list = list(screen);
        // Expanding first is needed because a child of a collapsed group has no place in the flat
        // list.
        list.expandGroup(group);
        list.performItemClick(new View(screen),
                list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), child);
    }

    private List<JSONObject> commands() {
        return server.commands();
    }

    private String lastCommand() throws Exception {
        // The command text is in field "c" of the newest entry the stub server recorded.
        return commands().get(commands().size() - 1).getString("c");
    }

    /**
     * The loop waits for this exact count, so an extra command sent in the meantime keeps it
     * waiting.
     */
    private void waitForCommands(final int count) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return commands().size() == count;
            }
        });
    }

    @Test
    public void editedSettingsAreSavedAsChangesOnly() throws Exception {
        final DeviceControlActivity screen = panel(7, 5);
        // The count is taken after the baseline `set`, so the later checks of `sent + 1` and `sent
        // + 2` count only what the panel sends.
        int sent = commands().size();

        switchOf(screen, 0).setChecked(true);
        // a drag on the rate bar the list shows goes on to its end, which the rate row then shows
        list(screen).expandGroup(5);
        list(screen).setSelectedGroup(5);
        shadowOf(Looper.getMainLooper()).idle();
        SeekBar bar = shownRate(screen);
        // The drag presses at 20% of the width, moves to 40%, 60% and back to 50%, and lets go at
        // 50%.
        float[] xs = {bar.getWidth() * 0.2f, bar.getWidth() * 0.4f, bar.getWidth() * 0.6f, bar.getWidth() * 0.5f};
        for (int i = 0; i < xs.length; i++) {
            bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, xs[i], 5, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // The bar must still be the same instance after each move, so the list must not
            // rebuild the row in the middle of a drag.
            assertSame(bar, shownRate(screen));
        }
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, xs[3], 5, 0));
        // The drag must leave progress above the loaded 10, and group 5's row must show that
        // progress followed by the minute text.
        assertTrue(bar.getProgress() > 10);
        assertEquals(bar.getProgress() + screen.getString(R.string.text_minute), ((TextView) adapter(screen)
                .getGroupView(5, true, null, list(screen)).findViewById(R.id.device_control_right_text)).getText().toString());
        // Progress 20 is what the save reports as rate 1200, which is 20 × 60.
        rate(screen).setProgress(20);

        // Child 1 of group 6 opens a time dialog; pressing OK unchanged yields the sleep value
        // "20:00:00-36000" in the saved command.
        clickChild(screen, 6, 1);
        Dialog sleep = ShadowDialog.getLatestDialog();
        sleep.findViewById(R.id.dialog_timepicker_ok_bt).performClick();

        // Child 2 of group 6 starts the picker for a result. The picker is built from that same
        // intent, its row ending in Asia/Kolkata is clicked, and its result is handed back, which
        // turns time zone 8.0 into 5.5.
        clickChild(screen, 6, 2);
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        TimezonePickerActivity picker = Robolectric.buildActivity(TimezonePickerActivity.class, pick).setup().get();
        ListView zones = (ListView) picker.findViewById(R.id.timezone_list);
        int kolkata = 0;
        while (!((String) zones.getAdapter().getItem(kolkata)).endsWith("Asia/Kolkata")) {
            kolkata++;
        }
        zones.performItemClick(null, kolkata, kolkata);
        shadowOf(screen).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        // Group 2 opens the white list, which adds "222" and confirms, so the saved list becomes
        // ["111","222"].
        clickGroup(screen, 2);
        Intent white = shadowOf(screen).getNextStartedActivityForResult().intent;
        WhiteListActivity list = Robolectric.buildActivity(WhiteListActivity.class, white).setup().get();
        list.findViewById(R.id.titlebar_right_iv).performClick();
        Dialog add = ShadowDialog.getLatestDialog();
        ((EditText) add.findViewById(R.id.add_number_dialog_content)).setText("222");
        add.findViewById(R.id.dialog_add_number_ok_bt).performClick();
        list.findViewById(R.id.add_whitelist_btn_confirm).performClick();
        shadowOf(screen).receiveResult(white, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());

        // Group 3 must ask for the SMS SOS list. The test writes ["333"] into the same intent and
        // returns it as an OK result, which the save reports as "smssoslist".
        clickGroup(screen, 3);
        Intent sos = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertTrue(sos.getBooleanExtra("issmssos", false));
        sos.putStringArrayListExtra("whitelist", new ArrayList<String>(Arrays.asList("333")));
        shadowOf(screen).receiveResult(sos, Activity.RESULT_OK, sos);

        ((EditText) screen.findViewById(R.id.tv_userinfo_username)).setText("Kid");
        // Save sends exactly one command holding only the changed keys, compared as an exact
        // string, so key order matters too. Monitor stays out because it never changed.
        screen.findViewById(R.id.titlebar_right_widget).performClick();
        Dialog nudge = smsNudge();
        assertEquals(sent + 1, commands().size());
        assertEquals("set;{\"rate\":1200,\"wlist\":[\"111\",\"222\"],\"smssoslist\":[\"333\"],\"gps\":1,\"sleep\":\"20:00:00-36000\",\"timezone\":\"5.5\"}",
                lastCommand());
        // The new name is not part of the command; it reaches the friend record separately, so the
        // test waits for it.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return "Kid".equals(friend(NUMBER).getFriendlyName());
            }
        });
        // The dialog's save button sends an SMS to the device number with the expected first part.
        nudge.findViewById(R.id.dialog_sms_save_bt).performClick();
        assertEquals(NUMBER, shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getDestinationAddress());
        assertEquals("***eachpalcommand***", shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getParts().get(0));

        // a second edit after the save is a change again: Back asks, forward sends only it
        switchOf(screen, 0).setChecked(false);
        shadowOf(Looper.getMainLooper()).idle();
        // With an unsaved change, Back leaves the panel open and shows a dialog; its forward
        // button sends only {"gps":0}.
        screen.onBackPressed();
        assertFalse(screen.isFinishing());
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ad_forward_bt).performClick();
        smsNudge();
        assertEquals(sent + 2, commands().size());
        assertEquals("set;{\"gps\":0}", lastCommand());

        // nothing changed and the name kept: Save closes the panel
        screen.findViewById(R.id.titlebar_right_widget).performClick();
        assertEquals(sent + 2, commands().size());
        assertTrue(screen.isFinishing());
    }

    /**
     * Some screens are started only after a server reply, so this helper waits for the next
     * started activity to appear, then takes it off the queue.
     */
    private Intent started(final Activity screen) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(screen).peekNextStartedActivity() != null;
            }
        });
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void deviceCommandsAndRayMenu() throws Exception {
        final DeviceControlActivity screen = panel(7, 5);
        int sent = commands().size();
        // Group 10 asks the device for its values with a single `get` command.
        clickGroup(screen, 10);
        smsNudge();
        assertEquals(sent + 1, commands().size());
        assertEquals("get;[\"rate\",\"bat\",\"wlist\",\"smssoslist\",\"gps\",\"monitor\"]", lastCommand());

        // Group 4's switch opens an SMS dialog; pressing save sends the monitor text to the
        // device.
        switchOf(screen, 4).setChecked(true);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_sms_save_bt).performClick();
        assertEquals("***eachpalmonitor1***", shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getParts().get(0));
        clickGroup(screen, 9); // activate: the invite SMS dialog shows its own tips
        // The wait ends only when the newest dialog's content equals the activate tips, not just
        // when some dialog shows.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                TextView tips = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.sms_dialog_content);
                return tips != null && screen.getString(R.string.text_functiondevice_activatedevice_tips).equals(tips.getText().toString());
            }
        });

        screen.findViewById(R.id.control_hint).performClick();
        screen.findViewById(R.id.ray_refresh_img).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen.getString(R.string.text_request_location_sent).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // Refresh must message the device's own server user id.
        assertEquals(server.user(NUMBER).getString("UserId"), server.messages().get(server.messages().size() - 1).getString("ToUserOrGroupId"));
        screen.findViewById(R.id.ray_histtrack_img).performClick();
        assertTrue(started(screen).getBooleanExtra("isHistTrack", false));
        // Real-time tracking sends "trace" as the string "1"; the watch's track row below sends it
        // as the number 1.
        screen.findViewById(R.id.ray_realtimetrackimg).performClick();
        waitForCommands(sent + 2);
        assertEquals("start;{\"trace\":\"1\"}", lastCommand());
        screen.findViewById(R.id.ray_geofence_img).performClick();
        Intent friends = started(screen);
        assertEquals(DeviceFriendsActivity.class.getName(), friends.getComponent().getClassName());
        assertEquals(server.user(NUMBER).getString("UserId"), friends.getStringExtra("FriendUserId"));

        // Delete needs the dialog's confirmation; afterwards the panel finishes and the device is
        // no longer among the friends.
        screen.findViewById(R.id.ray_delete_img).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ad_forward_bt).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen.isFinishing();
            }
        });
        assertEquals(null, friend(NUMBER));
    }

    @Test
    public void watchPanelShowsTheWatchRows() throws Exception {
        DeviceControlActivity screen = panel(7, 8);
        // With platform 8 the adapter has 7 groups, and group 6 opens live tracking, not history.
        assertEquals(7, adapter(screen).getGroupCount());
        clickGroup(screen, 6);
        Intent track = started(screen);
        assertEquals(TrackActivity.class.getName(), track.getComponent().getClassName());
        assertFalse(track.getBooleanExtra("isHistTrack", true));
        // The command is already recorded when the activity starts, so it is read without waiting.
        assertEquals("start;{\"trace\":1}", lastCommand());
    }
}
