/*
 * Tests the friends screen and its adapter, using accounts, friendships, a bound device and a
 * check-in made through FriendsTestBase. The first test follows FriendsActivity from a cached
 * GroupFriendTable row to the server's rows. It then filters by search, opens a profile, a device
 * and the add-friend screen, and reloads on a broadcast. The second test calls FriendsAdapter
 * directly with hand-built FSGroupFriend entries and pins down which entries are shown, their
 * order, and the texts written for missing, unshared or failed locations.
 */
package com.evralix.familysafe.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evralix.familysafe.R;
import com.evralix.familysafe.adapter.FriendsAdapter;
import com.evralix.familysafe.app.App;
import com.evralix.familysafe.config.FSConst;
import com.evralix.familysafe.db.table.GroupFriendTable;
import com.evralix.familysafe.model.FSGroupFriend;
import com.evralix.familysafe.model.FSLocation;
import com.evralix.familysafe.model.FSUser;
import com.evralix.familysafe.model.MyLocation;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * The friends list (FriendsActivity, FriendsAdapter).
 */
public class FriendsActivityTest extends FriendsTestBase {

    /**
     * Reads the text of the row's view with the given id as a plain string.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Waits for the rows, the last one with its location request answered. */
    private static void waitForRows(final ListView list, final int rows, final String last) throws Exception {
        // The address check is a regex with two alternatives, the empty string or "Finding…", so
        // the wait ends only once the last row shows an answer to its location request, not just
        // its name.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getChildCount() == rows
                        && text(list.getChildAt(rows - 1), R.id.tv_friends_listitem_username).equals(last)
                        && !text(list.getChildAt(rows - 1), R.id.tv_friends_listitem_address).matches("|Finding…");
            }
        });
    }

    @Test
    public void listShowsCacheThenServerRowsFiltersOpensAndRefreshes() throws Exception {
        // Each logOn makes its user current, and befriend leaves bob current, so the check-in
        // below is bob's.
        FSUser ann = logOn("ann"), bob = logOn("bob"), cat = logOn("cat");
        befriend(ann, bob);
        checkIn(31.01, 121.0, "Bund 1");
        // From here ann is current: the device is bound to her, and her own position is set 0.01°
        // of latitude south of bob's check-in.
        App.setCurrentUser(ann);
        device("13800000001");
        App.setCurrentUserLocation(new MyLocation(31.0, 121.0, 1));
        // A friend row stored before the screen opens, with a random id the server does not know,
        // so it can only come from the local cache.
        FSGroupFriend old = new FSGroupFriend();
        old.setUserId(ann.getUserId());
        old.setFriendUserId(UUID.randomUUID().toString());
        old.setFriendlyName("Old");
        GroupFriendTable.updateGroupFriendsData(Arrays.asList(old));

        FriendsActivity screen;
        ListView list;
        synchronized (server) { // the server answers only after the cached row was seen
            screen = Robolectric.buildActivity(FriendsActivity.class).setup().get();
            list = (ListView) screen.findViewById(R.id.listview_friends);
            assertEquals(1, list.getChildCount());
            assertEquals("Old", text(list.getChildAt(0), R.id.tv_friends_listitem_username));
        }
        // Once the server answers, the cached row is gone and two rows remain: the device and bob.
        waitForRows(list, 2, "bob@example.com");
        // the device first; then bob with the address, time and distance of his check-in
        assertEquals("13800000001", text(list.getChildAt(0), R.id.tv_friends_listitem_username));
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.user_cell_device).getVisibility());
        View row = list.getChildAt(1);
        assertEquals("Bund 1", text(row, R.id.tv_friends_listitem_address));
        assertTrue(text(row, R.id.tv_friends_listitem_time).matches("\\d\\d:\\d\\d:\\d\\d"));
        // The distance runs from ann's own position to bob's check-in; 0.01° of latitude is about
        // 1.1 km, shown with three decimals as 1.109km.
        assertEquals("Distance: 1.109km", text(row, R.id.tv_friends_listitem_distance));

        EditText search = (EditText) screen.findViewById(R.id.et_search_keyword);
        // Typing filters the list down to the row matching "bob", and the tip view for an empty
        // result stays invisible.
        search.setText("bob");
        waitForRows(list, 1, "bob@example.com");
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.tv_search_tips).getVisibility());
        // Clicking a person opens UserInfoActivity with the FSGroupFriend as a serializable extra
        // and isFuncFriend false; the default passed is true, so a missing extra fails the check.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent profile = shadowOf(screen).getNextStartedActivity();
        assertEquals(UserInfoActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(bob.getUserId(), ((FSGroupFriend) profile.getSerializableExtra("GroupFriend")).getFriendUserId());
        assertFalse(profile.getBooleanExtra("isFuncFriend", true));
        // Clearing the search brings both rows back; row 0 is the device, which opens
        // DeviceControlActivity instead of a profile.
        search.setText("");
        waitForRows(list, 2, "bob@example.com");
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals(DeviceControlActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // The title bar's right icon opens manual friend adding with type 0; the default of -1
        // makes a missing extra fail.
        screen.findViewById(R.id.titlebar_right_iv).performClick();
        Intent add = shadowOf(screen).getNextStartedActivity();
        assertEquals(AddFriendManuallyActivity.class.getName(), add.getComponent().getClassName());
        assertEquals(0, add.getIntExtra(AddFriendManuallyActivity.INTENT_ADD_FRIEND_TYPE, -1));

        // befriend(cat, ann) leaves ann current again, and the refresh broadcast makes the open
        // screen reload and show cat as a third row.
        befriend(cat, ann);
        screen.sendBroadcast(new Intent(FSConst.EXTRA_ACTION_REFRESHUSERS));
        waitForRows(list, 3, "cat@example.com");
    }

    /**
     * Builds an unsaved friend entry with only the fields the adapter test varies; a null location
     * means no known location.
     */
    private static FSGroupFriend friend(String id, String name, int platform, boolean shared, FSLocation at) {
        FSGroupFriend f = new FSGroupFriend();
        f.setFriendUserId(id);
        f.setFriendlyName(name);
        f.setPlatformTypeId(platform);
        f.setShared(shared);
        f.setCurLocation(at);
        return f;
    }

    @Test
    public void adapterOrdersFriendsAndWritesLocationTexts() throws Exception {
        FSUser ann = logOn("ann");
        // seen gets an id, a location id and a check-in time but no coordinates or address; broken
        // is left completely empty.
        FSLocation seen = new FSLocation(), broken = new FSLocation();
        seen.setUserId(UUID.randomUUID().toString());
        seen.setLocationId("1");
        // The check-in time is 40 × 365 days after the epoch; only its %tT rendering (hours,
        // minutes and seconds in the default time zone) is compared.
        seen.setCheckInTime(new Date(86400000L * 365 * 40));
        final FriendsAdapter adapter = new FriendsAdapter(context());
        // Seven entries go in: the default parent, bob, the current user ann, al, the KOLA_AVATAR
        // entry, Zed and a platform-5 watch.
        adapter.bindingData(Arrays.asList(friend(FSConst.DefaultParentUserId, "Dad", 1, false, null),
                friend(seen.getUserId(), "bob", 1, true, seen), friend(ann.getUserId(), "me", 1, true, null),
                friend(UUID.randomUUID().toString(), "al", 1, true, null), friend(FSConst.KOLA_AVATAR, "ad", 1, true, null),
                friend(UUID.randomUUID().toString(), "Zed", 1, false, null),
                friend(UUID.randomUUID().toString(), "watch", 5, true, broken)));
        // Only five rows come out, in this order; the entries for ann herself and for KOLA_AVATAR
        // are not shown.
        String[] order = {"watch", "Zed", "al", "bob", "Dad"};
        View[] rows = new View[order.length];
        for (int i = 0; i < order.length; i++) {
            rows[i] = adapter.getView(i, null, null);
            assertEquals(order[i], text(rows[i], R.id.tv_friends_listitem_username));
        }
        // The platform-5 entry with an empty location reads as a failed lookup, the unshared Zed
        // reads as not shared, and bob's location without an address reads "No address" and shows
        // its time.
        assertEquals("Getting the location failed", text(rows[0], R.id.tv_friends_listitem_address));
        assertEquals("Location not shared", text(rows[1], R.id.tv_friends_listitem_address));
        assertEquals("Distance unknown", text(rows[1], R.id.tv_friends_listitem_distance));
        assertEquals("No address", text(rows[3], R.id.tv_friends_listitem_address));
        assertEquals(String.format("%tT", seen.getCheckInTime()), text(rows[3], R.id.tv_friends_listitem_time));
        assertEquals("Distance unknown", text(rows[3], R.id.tv_friends_listitem_distance)); // no own fix
        final View al = rows[2];
        // al is shared but has no location, so its distance text is filled in later; the wait ends
        // when that text says the friend does not share the location.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(al, R.id.tv_friends_listitem_distance).equals("This friend does not share the location");
            }
        });
    }
}
