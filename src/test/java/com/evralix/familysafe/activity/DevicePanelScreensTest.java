/*
 * Checks the screens the device panel opens. The device-friends list puts the master first, marks
 * him with a badge and lets only the master delete others by long press. The adapter test shows
 * that ordering on its own. The white list loads the device's numbers, caps them at six, deletes
 * by button or swipe and returns the kept list to the panel. The app's current user decides what
 * each screen allows, so tests switch users before opening a screen.
 */
package com.evralix.familysafe.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.evralix.familysafe.R;
import com.evralix.familysafe.app.App;
import com.evralix.familysafe.adapter.DeviceFriendsAdapter;
import com.evralix.familysafe.bislogic.FSService;
import com.evralix.familysafe.model.FSGroupFriend;
import com.evralix.familysafe.model.FSUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.concurrent.Callable;

/**
 * The screens the device panel opens: the device's friends and its white list.
 */
public class DevicePanelScreensTest extends FriendsTestBase {

    /** Opens the device's friends and waits for the list. */
    private static ListView deviceFriends(Intent open) throws Exception {
        // Every call builds a new activity from the same intent, so the app's current user at that
        // moment decides what the list allows.
        DeviceFriendsActivity screen = Robolectric.buildActivity(DeviceFriendsActivity.class, open).setup().get();
        final ListView list = (ListView) screen.findViewById(R.id.listview_device_friends);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getChildCount() > 0;
            }
        });
        return list;
    }

    private static String name(ListView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.tv_device_friend_name)).getText().toString();
    }

    @Test
    public void deviceFriendsListTheMasterWhoDeletesByLongPress() throws Exception {
        // Both accounts are logged on. Ann, logged on last, is current when the device is added,
        // and the friends list marks her as master.
        FSUser bob = logOn("bob"), ann = logOn("ann");
        FSGroupFriend watch = device("13800000001");
        befriend(bob, "13800000001", ann);

        DeviceControlActivity panel = Robolectric.buildActivity(DeviceControlActivity.class,
                new Intent().putExtra("GroupFriend", watch)).setup().get();
        panel.findViewById(R.id.ray_geofence_img).performClick();
        Intent open = shadowOf(panel).getNextStartedActivity();
        assertEquals(DeviceFriendsActivity.class.getName(), open.getComponent().getClassName());

        // Bob is not the master, so a long press on a row must leave the newest dialog unchanged.
        App.setCurrentUser(bob); // not the master: a long press offers nothing
        ListView list = deviceFriends(open);
        Dialog shown = ShadowDialog.getLatestDialog();
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 1);
        assertSame(shown, ShadowDialog.getLatestDialog());

        App.setCurrentUser(ann);
        list = deviceFriends(open);
        shown = ShadowDialog.getLatestDialog();
        // The master's row is first, with "(master)" after the name and the badge shown; other
        // rows hide the badge.
        assertEquals("ann@example.com (master)", name(list, 0));
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.image_devicefriend_portrait_badge).getVisibility());
        assertEquals("bob@example.com", name(list, 1));
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.image_devicefriend_portrait_badge).getVisibility());
        // Even for the master, a long press on his own row opens nothing.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0); // the master stays
        assertSame(shown, ShadowDialog.getLatestDialog());
        // A long press on bob's row asks, and the forward button deletes him.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 1);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ad_forward_bt).performClick();
        // The row must leave the open list's adapter, not only a freshly loaded screen, which the
        // last assertion checks.
        final ListView openList = list; // the open list drops the row
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return openList.getAdapter().getCount() == 1;
            }
        });
        assertEquals(1, deviceFriends(open).getChildCount());
    }

    @Test
    public void deviceFriendsPutTheMasterFirstWhereverTheServerListsHim() throws Exception {
        logOn("bob");
        // The adapter is built directly, without a screen, to test its ordering alone.
        DeviceFriendsAdapter adapter = new DeviceFriendsAdapter(context());
        FSGroupFriend amy = new FSGroupFriend(), zed = new FSGroupFriend(), noId = new FSGroupFriend();
        amy.setFriendUserId("amy-id");
        amy.setNickName("amy");
        zed.setFriendUserId("zed-id");
        zed.setNickName("zed");
        // Only zed has a right mask; he must stay at index 0.
        zed.setRightMask(3);
        noId.setNickName("kim");
        adapter.bindingData(Arrays.asList(zed, amy));
        assertSame(zed, adapter.getItem(0));
        // A friend with no FriendUserId must not break the ordering: zed stays first and all three
        // rows remain.
        adapter.bindingData(Arrays.asList(zed, amy, noId)); // a friend without id is sorted too
        assertSame(zed, adapter.getItem(0));
        assertEquals(3, adapter.getCount());
    }

    @Test
    public void whiteListAddsUpToSixDeletesAndReturnsTheList() throws Exception {
        logOn("ann");
        FSGroupFriend watch = device("13800000001");
        Recorder set = new Recorder();
        // The stored white list is a JSON string holding an array of four numbers, which is why
        // the quotes are escaped twice.
        FSService.SendCommand(context(), watch.getFriendUserId(), "set;{\"wlist\":\"[\\\"101\\\",\\\"102\\\",\\\"103\\\",\\\"104\\\"]\"}", set);
        set.await();
        final DeviceControlActivity panel = Robolectric.buildActivity(DeviceControlActivity.class,
                new Intent().putExtra("GroupFriend", watch)).setup().get();
        final ExpandableListView options = (ExpandableListView) panel.findViewById(R.id.device_setting_list);
        // the white list's row counts the device's numbers once its settings came
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return options.getChildCount() > 3 && "4".equals(((TextView) options.getExpandableListAdapter()
                        .getGroupView(2, false, null, options).findViewById(R.id.device_control_right_text)).getText().toString());
            }
        });
        options.performItemClick(options.getChildAt(3), 3, 2); // row 0 is the header
        final Intent open = shadowOf(panel).getNextStartedActivity();
        WhiteListActivity screen = Robolectric.buildActivity(WhiteListActivity.class, open).setup().get();
        assertEquals("White list", ((TextView) screen.findViewById(R.id.tv_titlebar_title)).getText().toString());
        ListView list = (ListView) screen.findViewById(R.id.whitelist);
        // All four stored numbers appear as rows.
        assertEquals(4, list.getChildCount());
        // Two adds bring the list to six; the newest is the last row.
        addNumber(screen, "105");
        addNumber(screen, "106");
        assertEquals("106", number(list, 5));
        // A seventh add is refused with a toast that names the limit of 6.
        screen.findViewById(R.id.titlebar_right_iv).performClick();
        assertEquals("The list holds at most 6 numbers", ShadowToast.getTextOfLatestToast());

        // Deleting row 0 ("101") leaves five rows, starting with "102".
        list.getChildAt(0).findViewById(R.id.btn_multipleaccount_deleteaccount).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, list.getChildCount());
        assertEquals("102", number(list, 0));
        // Swiping row 1 deletes "103", so "104" moves up into row 1 and four rows remain.
        swipe(list, 1);
        assertEquals(4, list.getChildCount());
        assertEquals("104", number(list, 1));

        // Back with changes asks to save; the forward button saves and sets an OK result.
        screen.onBackPressed(); // changed: asks to save
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ad_forward_bt).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // Passing the result back to the panel makes reopening the white list hand over the kept
        // numbers in order, with the new ones last.
        shadowOf(panel).receiveResult(open, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        options.performItemClick(options.getChildAt(3), 3, 2);
        assertEquals(Arrays.asList("102", "104", "105", "106"),
                shadowOf(panel).getNextStartedActivity().getStringArrayListExtra("whitelist"));
    }

    private static String number(ListView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.tv_multipleaccount_name)).getText().toString();
    }

    private static void addNumber(WhiteListActivity screen, String number) {
        screen.findViewById(R.id.titlebar_right_iv).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.add_number_dialog_content)).setText(number);
        dialog.findViewById(R.id.dialog_add_number_ok_bt).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Drags the row sideways by half the list's width. */
    private static void swipe(ListView list, int row) {
        View v = list.getChildAt(row);
        // The drag starts at a quarter of the width and the row's vertical middle, then moves to
        // half and three quarters of the width, half the width in all. Event times rise by 10 ms
        // each step.
        float x = list.getWidth() / 4f, y = v.getTop() + v.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x + list.getWidth() / 4f, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, x + list.getWidth() / 2f, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_UP, x + list.getWidth() / 2f, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
