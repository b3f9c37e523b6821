/*
 * Tests MainActivity through MainScreenBase's helpers (user, befriend, checkIn, mainScreen,
 * showFriend, assertGallery, text) against the test server. Each test first seeds users,
 * friendships, check-ins and devices. It then opens the screen and acts on its user gallery, map,
 * left drawer, action bar and back key, checking started intents, dialogs, toasts, alarms and
 * server state. For the drawer, find walks a view tree for an id, drawerView re-expands a group
 * and picks the match, drawerRow moves up to the row, and checked reads the row's checkbox.
 */
package com.evralix.familysafe.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.LatLng;
import com.evralix.familysafe.R;
import com.evralix.familysafe.bislogic.FSService;
import com.evralix.familysafe.config.Configuration;
import com.evralix.familysafe.db.table.MessageTable;
import com.evralix.familysafe.fragment.GMapFragment;
import com.evralix.familysafe.message.MessageMainActivity;
import com.evralix.familysafe.model.FSGroupFriend;
import com.evralix.familysafe.model.FSMessage;
import com.evralix.familysafe.model.FSUser;
import com.evralix.familysafe.utils.DateUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The main screen's jobs: gallery and map, map provider, drawer settings, delete, action bar, back.
 */
public class MainActivityTest extends MainScreenBase {

    @Test
    public void galleryShowsTheOwnFixAndFriendsLastLocations() throws Exception {
        // bob is created and checks in first; his stored location is then backdated by 10 days
        // (864,000,000 ms) for the date text checked later.
        FSUser bob = user("bob@example.com");
        checkIn(bob, 31.2, 121.5, "Bob street 1");
        long tenDaysAgo = System.currentTimeMillis() - 10 * 86400000L;
        server.locations(bob.getUserId()).get(0).put("UpdateTime", tenDaysAgo);
        FSUser ann = user("ann@example.com");
        befriend(ann, bob);
        // A network location with 12 m accuracy is set as the last known one, and the panel shows
        // it as the user's own position.
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(31.3);
        fix.setLongitude(121.6);
        fix.setAccuracy(12);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);

        MainActivity main = mainScreen(R.id.amap_userGallery, "Me", "bob@example.com");
        // Gallery cell 1 is the user's own entry: its panel shows the coordinates to six decimals
        // and the accuracy, and its image opens UserInfoActivity flagged as the current user.
        View panel = showFriend(main, R.id.amap_userGallery, 1);
        assertEquals("ann@example.com", text(panel, R.id.balloon_item_title));
        assertEquals("31.300000, 121.600000", text(panel, R.id.balloon_item_snippet));
        assertEquals("Accuracy: 12m", text(panel, R.id.tv_balloon_item_accuracy));
        panel.findViewById(R.id.balloon_item_image).performClick();
        Intent own = shadowOf(main).getNextStartedActivity();
        assertEquals(UserInfoActivity.class.getName(), own.getComponent().getClassName());
        assertTrue(own.getBooleanExtra("isCurrentUser", false));

        // Cell 2 is bob: his address, an accuracy of 25m, and a date reading "10 days ago"
        // followed by the full time in brackets; his image opens his profile with the
        // FSGroupFriend extra.
        showFriend(main, R.id.amap_userGallery, 2);
        assertEquals("Bob street 1", text(panel, R.id.balloon_item_snippet));
        assertEquals("Accuracy: 25m", text(panel, R.id.tv_balloon_item_accuracy));
        assertEquals("10 days ago [" + DateUtil.dateTimeToString(new Date(tenDaysAgo)) + "]", text(panel, R.id.balloon_item_date));
        panel.findViewById(R.id.balloon_item_image).performClick();
        Intent friend = shadowOf(main).getNextStartedActivity();
        assertEquals(UserInfoActivity.class.getName(), friend.getComponent().getClassName());
        assertEquals(bob.getUserId(), ((FSGroupFriend) friend.getSerializableExtra("GroupFriend")).getFriendUserId());

        // The camera centres bob's marker; once it has bounced into place (1.5 s), tapping it folds the panel.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        MapView map = (MapView) main.findViewById(R.id.amapView);
        // bob's position, projected to the screen, must fall exactly on the map's centre, which is
        // where the touches go.
        Point at = map.getMap().getProjection().toScreenLocation(new LatLng(31.2, 121.5));
        assertEquals(new Point(map.getWidth() / 2, map.getHeight() / 2), at);
        // A down and an up at the same point make a tap on the marker.
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at.x, at.y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, at.x, at.y, 0));
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void aRotatedMainScreenShowsTheDeleteDialogOnItself() throws Exception {
        FSUser bob = user("bob@example.com");
        FSUser ann = user("ann@example.com");
        befriend(ann, bob);
        // The same checks run for both providers; Baidu uses the AMap gallery id and Google its
        // own.
        for (String provider : new String[] {Configuration.Baidu, Configuration.Google}) {
            Configuration.setMapProvider(provider);
            int gallery = provider.equals(Configuration.Google) ? R.id.gmap_userGallery : R.id.amap_userGallery;
            ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
            assertGallery(screen.get(), gallery, "Me", "bob@example.com");
            // recreate() destroys the screen and builds a new one, as on rotation, and the gallery
            // must be filled again.
            MainActivity main = screen.recreate().get();
            assertGallery(main, gallery, "Me", "bob@example.com");
            View cell = ((ViewGroup) main.findViewById(gallery)).getChildAt(2);
            // A long press shows the delete button on bob's cell, and that button reacts to
            // ACTION_DOWN.
            cell.performLongClick();
            cell.findViewById(R.id.user_delete_friend).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
            // the dialog is made on the new screen, not on the destroyed one
            assertEquals(main, ((ContextWrapper) ShadowDialog.getLatestDialog().getContext()).getBaseContext());
            // Each round destroys its screen, so the next provider starts from a new one.
            screen.pause().stop().destroy();
        }
    }

    @Test
    public void devicePanelShowsOnlyThatDevicesSensorsAndBattery() throws Exception {
        user("ann@example.com");
        // Two devices with different type ids and battery levels: type 9 at 15 and type 7 at 80.
        device("13800000001", 9, 15);
        device("13800000002", 7, 80);
        MainActivity main = mainScreen(R.id.amap_userGallery, "Me", "13800000001", "13800000002");
        View panel = showFriend(main, R.id.amap_userGallery, 2);
        // Cell 2 is the first device. Its address comes from the seeded location, its accuracy is
        // unknown because none is stored, humidity is shown and the low battery is drawn red. Its
        // image opens DeviceControlActivity.
        assertEquals("Watch road", text(panel, R.id.balloon_item_snippet));
        assertEquals("Accuracy: unknown", text(panel, R.id.tv_balloon_item_accuracy));
        assertEquals(View.VISIBLE, panel.findViewById(R.id.humiTV).getVisibility());
        assertEquals(Color.RED, batteryColour(panel));
        panel.findViewById(R.id.balloon_item_image).performClick();
        assertEquals(DeviceControlActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // Cell 3, the type-7 device at 80, hides humidity and temperature and draws the battery in
        // rgb(164, 209, 48).
        showFriend(main, R.id.amap_userGallery, 3);
        assertEquals(View.GONE, panel.findViewById(R.id.humiTV).getVisibility());
        assertEquals(View.GONE, panel.findViewById(R.id.tempTV).getVisibility());
        assertEquals(Color.rgb(164, 209, 48), batteryColour(panel));
    }

    /**
     * Binds the device to the current user and sets its DeviceTypeId on the server record. It then
     * stores one location for the device with power, humidity, temperature, online state and the
     * current time.
     */
    private void device(String number, int type, int power) throws Exception {
        Recorder r = new Recorder();
        FSService.requestFuncFriend(context, number, r);
        r.await();
        JSONObject device = server.user(number).put("DeviceTypeId", type);
        server.locations(device.getString("UserId")).add(new JSONObject().put("LatGcj02", 31100000)
                .put("LngGcj02", 121400000).put("Address", "Watch road").put("Power", power).put("Humi", 40)
                .put("Temp", 21).put("IsOnline", true).put("UpdateTime", System.currentTimeMillis()));
    }

    /**
     * Draws the power view onto an 80 × 50 bitmap and reads the paint colour of the last rounded
     * rectangle drawn.
     */
    private static int batteryColour(View panel) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(80, 50, Bitmap.Config.ARGB_8888));
        panel.findViewById(R.id.device_power_percent).draw(canvas);
        return shadowOf(canvas).getLastDrawnRoundRect().paint.getColor();
    }

    @Test
    public void mapRowSwitchesToGoogleWhenTheDrawerCloses() throws Exception {
        FSUser bob = user("bob@example.com");
        checkIn(bob, 31.2, 121.5, "Bob street 1");
        FSUser cid = user("cid@example.com");
        FSUser ann = user("ann@example.com");
        befriend(ann, bob);
        // The controller is kept so the first screen can be destroyed later.
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = first.get();
        assertGallery(main, R.id.amap_userGallery, "Me", "bob@example.com");

        // Group 6's "Google map" row is ticked at once, but the map stays as it is until the
        // drawer has closed.
        drawerRow(main, 6, "Google map").performClick();
        assertTrue(checked(drawerRow(main, 6, "Google map")));
        DrawerLayout layout = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        layout.closeDrawer(main.findViewById(R.id.left_drawer));
        for (int i = 0; i < 60; i++) { // the drawer slides only as it is drawn
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            layout.computeScroll();
        }
        // Sixty frames of 16 ms, about 960 ms, each with computeScroll, carry the slide to its
        // end; the last idle runs whatever the close posts.
        shadowOf(Looper.getMainLooper()).idle();
        // With the drawer closed, the content is a GMapFragment, and the Google gallery holds the
        // same entries with bob's check-in address.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content) instanceof GMapFragment);
        assertGallery(main, R.id.gmap_userGallery, "Me", "bob@example.com");
        assertEquals("Bob street 1", text(showFriend(main, R.id.gmap_userGallery, 2), R.id.balloon_item_snippet));

        befriend(ann, cid);
        // The refresh broadcast adds cid to the Google gallery, and long-pressing his cell shows
        // the delete button there too.
        main.sendBroadcast(new Intent("extra_action_refreshusers"));
        assertGallery(main, R.id.gmap_userGallery, "Me", "bob@example.com", "cid@example.com");
        View last = ((ViewGroup) main.findViewById(R.id.gmap_userGallery)).getChildAt(3);
        last.performLongClick();
        assertEquals(View.VISIBLE, last.findViewById(R.id.user_delete_friend).getVisibility());

        // After the first screen is destroyed, a newly built one opens on Google again, so the
        // choice outlasts the screen.
        first.pause().stop().destroy();
        assertTrue(mainScreen(R.id.gmap_userGallery, "Me", "bob@example.com", "cid@example.com")
                .getSupportFragmentManager().findFragmentById(R.id.content) instanceof GMapFragment);
    }

    /** Opens the drawer group afresh and gives the first shown view with the id (and text, when given). */
    private static View drawerView(MainActivity main, int group, int id, String text) {
        // Collapsing and expanding the group forces its child views to be built afresh; selecting
        // the group scrolls it into view, and idling lays it out.
        ExpandableListView list = (ExpandableListView) main.findViewById(R.id.left_drawer);
        list.collapseGroup(group);
        list.expandGroup(group);
        list.setSelectedGroup(group);
        shadowOf(Looper.getMainLooper()).idle();
        List<View> found = new ArrayList<View>();
        find(list, id, found);
        // A null text takes the first view with the id; otherwise the view must be a TextView with
        // exactly that text.
        for (View v : found) {
            if (text == null || text.equals(((TextView) v).getText().toString())) {
                return v;
            }
        }
        // Fails the test when nothing matches.
        throw new AssertionError("not shown: " + text);
    }

    private static View drawerRow(MainActivity main, int group, String title) {
        // The row is the parent of its title view.
        return (View) drawerView(main, group, R.id.title, title).getParent();
    }

    private static boolean checked(View row) {
        return ((CheckBox) row.findViewById(R.id.listview_child_checkbox)).isChecked();
    }

    /**
     * A depth-first walk that collects v and every descendant with the id, in layout order.
     */
    private static void find(View v, int id, List<View> found) {
        if (v.getId() == id) {
            found.add(v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            find(((ViewGroup) v).getChildAt(i), id, found);
        }
    }

    @Test
    public void drawerSettingsAreSavedSentAndShown() throws Exception {
        user("ann@example.com");
        final MainActivity main = mainScreen(R.id.amap_userGallery, "Me");
        ((SeekBar) drawerView(main, 3, R.id.device_frequence_setting_seekBar, null)).setProgress(30);
        drawerView(main, 3, R.id.update_seekbart_incs, null).performClick();
        assertEquals(31, Configuration.getCheckInFrequence());
        shadowOf(Looper.getMainLooper()).idle();
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The repeating alarm follows the setting: 31 × 60000 = 1,860,000 ms.
        assertEquals(31 * 60000L, shadowOf(alarms).getNextScheduledAlarm().interval);
        // drawerView throws unless the label "31 min" is shown.
        drawerView(main, 3, R.id.leftdrawertextview, "31 min");

        // the bar restored to 31 stays shown (the list is not refreshed), and a drag on it goes on
        // to its end, which is applied once
        ExpandableListView drawer = (ExpandableListView) main.findViewById(R.id.left_drawer);
        // Counts the drawer adapter's data-set notifications; a refresh would rebuild the rows and
        // drop the bar in the middle of a drag.
        final int[] refreshes = {0};
        drawer.getExpandableListAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                refreshes[0]++;
            }
        });
        SeekBar bar = (SeekBar) drawerView(main, 3, R.id.device_frequence_setting_seekBar, null);
        // Four touch points at 30, 50, 70 and 60 % of the bar's width: a down, then three moves,
        // with 50 ms of main-looper time before each.
        float[] xs = {bar.getWidth() * 0.3f, bar.getWidth() * 0.5f, bar.getWidth() * 0.7f, bar.getWidth() * 0.6f};
        for (int i = 0; i < xs.length; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            List<View> bars = new ArrayList<View>();
            find(drawer, R.id.device_frequence_setting_seekBar, bars);
            // At each step the drawer must still hold exactly this SeekBar instance, so the drag
            // never moves to a new view.
            assertEquals(Arrays.asList(bar), bars);
            bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, xs[i], 5, 0));
        }
        // No refresh may happen while the finger is down.
        assertEquals(0, refreshes[0]);
        // Lifting the finger ends the drag: exactly one refresh, and a value above 31 that is
        // saved and shown with " min".
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, xs[3], 5, 0));
        assertEquals(1, refreshes[0]);
        assertTrue(bar.getProgress() > 31);
        assertEquals(bar.getProgress(), Configuration.getCheckInFrequence());
        drawerView(main, 3, R.id.leftdrawertextview, bar.getProgress() + " min");

        // with the alert group open the drawer scrolls; rows coming back are built for their group
        drawer.expandGroup(5);
        shadowOf(Looper.getMainLooper()).idle();
        drawer.scrollListBy(500);
        drawer.scrollListBy(-500);
        List<View> adds = new ArrayList<View>();
        find(drawer, R.id.leftdrawerimageview, adds);
        assertEquals(1, adds.size());

        // The first two rows are in group 4 and Email is in group 5; each click must end with the
        // row's checkbox ticked, which is waited for.
        final String[] rows = {"Be a volunteer", "Get alerts from people nearby", "Email"};
        for (int i = 0; i < rows.length; i++) {
            final int group = i < 2 ? 4 : 5, row = i;
            drawerRow(main, group, rows[row]).performClick();
            waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return checked(drawerRow(main, group, rows[row]));
                }
            });
        }
        // The server holds ann as a volunteer with Settings 1, and the three local flags are all
        // set.
        assertTrue(server.user("ann@example.com").getBoolean("IsVolunteer"));
        assertEquals(1, server.user("ann@example.com").getInt("Settings"));
        assertTrue(Configuration.getBoolean("BeVolunteer", false) && Configuration.getBoolean("AlertNearby", false)
                && Configuration.getBoolean("AlertEmail", false));
    }

    @Test
    public void longPressThenConfirmDeletesTheFriend() throws Exception {
        // cid, the second friend, is the last gallery cell.
        FSUser cid = twoFriends();
        MainActivity main = mainScreen(R.id.amap_userGallery, "Me", "bob@example.com", "cid@example.com");
        View cell = ((ViewGroup) main.findViewById(R.id.amap_userGallery)).getChildAt(3); // the last friend
        cell.performLongClick();
        View delete = cell.findViewById(R.id.user_delete_friend);
        assertEquals(View.VISIBLE, delete.getVisibility());
        // The delete button acts on ACTION_DOWN, and the dialog's forward button confirms.
        delete.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ad_forward_bt).performClick();

        // The gallery drops cid, and the server's friend list for the current user no longer
        // contains his id.
        assertGallery(main, R.id.amap_userGallery, "Me", "bob@example.com");
        Recorder friends = new Recorder();
        FSService.getGroupFriends(context, "", "", friends);
        assertFalse(friends.await().result[1].contains(cid.getUserId()));
    }

    private FSUser twoFriends() throws Exception {
        FSUser bob = user("bob@example.com");
        FSUser cid = user("cid@example.com");
        FSUser ann = user("ann@example.com");
        befriend(ann, bob);
        befriend(ann, cid);
        return cid;
    }

    @Test
    public void backTwiceWithinTwoSecondsLeavesToHome() throws Exception {
        twoFriends();
        MainActivity main = mainScreen(R.id.amap_userGallery, "Me", "bob@example.com", "cid@example.com");
        // Long-pressing bob's cell shows its delete button before the back presses.
        View cell = ((ViewGroup) main.findViewById(R.id.amap_userGallery)).getChildAt(2);
        cell.performLongClick();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first back press hides the delete button and shows the press-again toast.
        main.dispatchKeyEvent(back);
        assertEquals(View.GONE, cell.findViewById(R.id.user_delete_friend).getVisibility());
        assertEquals(main.getString(R.string.press_again_exit), ShadowToast.getTextOfLatestToast());
        // Sleeping 2100 ms lets the two-second window pass, so the next back press opens a new
        // window and starts nothing.
        Thread.sleep(2100);
        main.dispatchKeyEvent(back);
        assertNull(shadowOf(main).getNextStartedActivity());
        // A back press within the window leaves to the home screen through a CATEGORY_HOME intent.
        main.dispatchKeyEvent(back);
        assertTrue(shadowOf(main).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void actionBarOpensScreensAndCountsUnreadMessages() throws Exception {
        FSUser ann = user("ann@example.com");
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy(); // an earlier main screen
        MainActivity main = mainScreen(R.id.amap_userGallery, "Me");
        List<View> buttons = new ArrayList<View>();
        // The action bar buttons share the id imageButton; found in layout order, they open
        // check-in, alert sending and messages.
        find(main.getWindow().getDecorView(), R.id.imageButton, buttons);
        Class<?>[] opens = {CheckInActivity.class, SendAlertMessageActivity.class, MessageMainActivity.class};
        for (int i = 0; i < opens.length; i++) {
            buttons.get(i).performClick();
            assertEquals(opens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
        // Two stored messages, of types 7 and 2, addressed to ann.
        for (int type : new int[] {7, 2}) {
            FSMessage message = new FSMessage();
            message.setMessageId("m" + type);
            message.setMessageType(type);
            message.setToUserOrGroupId(ann.getUserId());
            MessageTable.addMessage(message);
        }
        // The update broadcast makes the screen recount; the badge is the second child beside the
        // messages button and must show 2.
        main.sendBroadcast(new Intent("com.evralix.update.message"));
        shadowOf(Looper.getMainLooper()).idle();
        TextView badge = (TextView) ((ViewGroup) buttons.get(2).getParent()).getChildAt(1);
        assertEquals("2", badge.getText().toString());
        assertEquals(View.VISIBLE, badge.getVisibility());
    }

    @Test
    public void mainScreenStoresTheLoggedOnUsersSosGroup() throws Exception {
        // Runs for two users in turn, so the stored SOS group must be replaced by the second
        // user's rather than kept from the first.
        for (String name : new String[] {"ann@example.com", "bob@example.com"}) {
            user(name);
            // The test server keeps each user's SOS group id under "_sos".
            final String sos = server.user(name).getString("_sos");
            ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
            // The group id arrives asynchronously, so the wait ends when Configuration holds this
            // user's id.
            waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return sos.equals(Configuration.getString(Configuration.GROUP_ID_SOS, ""));
                }
            });
            // Destroying the screen before the next user keeps the two rounds apart.
            main.pause().stop().destroy();
        }
    }
}
