/*
 * Drives the message list as a user would and checks what each action sends to the test server.
 * Three users log on, and two of them send friend requests and a location request to ann. ann then
 * sets a fence around bob, and his two check-ins produce a fence message. The list screen is then
 * opened, and its rows are answered through their agree and refuse buttons. Each answer is
 * verified against the server's recorded messages and friend list, and against the unread counts
 * kept in MessageTable.
 */
package com.evralix.familysafe.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;

import com.evralix.familysafe.R;
import com.evralix.familysafe.activity.FenceAMapActivity;
import com.evralix.familysafe.activity.FenceMessageTestBase;
import com.evralix.familysafe.app.App;
import com.evralix.familysafe.bislogic.FSService;
import com.evralix.familysafe.db.table.MessageTable;
import com.evralix.familysafe.model.FSFence;
import com.evralix.familysafe.model.FSMessage;
import com.evralix.familysafe.model.FSUser;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * The message center: requests answered from their rows, a fence message opens its review.
 */
public class MessageCenterTest extends FenceMessageTestBase {

    /**
     * Searches the adapter from the top and returns the first row matching both the type and the
     * sender, so the position stays right however the list is sorted. If no row matches, it fails
     * with an AssertionError that names the missing type rather than returning -1.
     */
    private static int row(ListView list, int type, String from) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            FSMessage m = (FSMessage) list.getAdapter().getItem(i);
            if (m.getMessageType() == type && m.getFromUserId().equals(from)) {
                return i;
            }
        }
        throw new AssertionError("no row " + type);
    }

    private static void click(ListView list, int type, String from, final int button) throws Exception {
        // The row view is built from the adapter without a parent view to reuse, and its buttons
        // are looked up on that view.
        final View row = list.getAdapter().getView(row(list, type, from), null, list);
        // The button may not be visible as soon as the row is bound, so this waits until it shows
        // before performClick.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return row.findViewById(button).getVisibility() == View.VISIBLE;
            }
        });
        row.findViewById(button).performClick();
    }

    /**
     * Returns the first message the server recorded with this type and recipient, or null while
     * none has arrived; the waits below poll on that null.
     */
    private JSONObject message(int type, String to) {
        for (JSONObject m : server.messages()) {
            if (m.optInt("MessageType") == type && m.optString("ToUserOrGroupId").equals(to)) {
                return m;
            }
        }
        return null;
    }

    @Test
    public void requestsAreAnsweredAndAFenceMessageOpensItsReview() throws Exception {
        final FSUser ann = logOn("ann@example.com");
        final FSUser bob = logOn("bob@example.com");
        FSUser carol = logOn("carol@example.com");
        Recorder r = new Recorder();
        // ann is not made the current user at this point, so this friend request comes from
        // whoever was logged on last.
        FSService.requestFriend(context, null, ann.getUserName(), r);
        r.await();
        App.setCurrentUser(bob);
        r = new Recorder();
        FSService.requestFriend(context, null, ann.getUserName(), r);
        r.await();
        r = new Recorder();
        FSService.sendRequestToUser(context, ann.getUserId(), r);
        r.await();
        // ann's fence around bob, which he then enters
        App.setCurrentUser(ann);
        FSFence fence = new FSFence();
        fence.setFriendId(bob.getUserId());
        fence.setLat(31230400);
        fence.setLng(121473700);
        fence.setRadius(200);
        fence.setAddress("Bund");
        fence.setStatus(true);
        r = new Recorder();
        FSService.addFence(context, fence, r);
        r.await();
        // The first check-in is about 0.02 degrees north of the fence centre at 31230400, and the
        // second is 0.0001 degrees from it. The move from the first position to the second is the
        // entry that produces the fence message.
        checkIn(bob, 31.25, 121.4737, new Date());
        checkIn(bob, 31.2305, 121.4737, new Date());
        poll();

        // The answer to a location request carries the device's last known fix. It is set here so
        // the reply has a known position to check.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.1);
        fix.setLongitude(121.2);
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        MessageMainActivity center = Robolectric.buildActivity(MessageMainActivity.class).setup().get();
        final ListView list = (ListView) center.findViewById(R.id.listview_message);
        // The four rows are the two friend requests, bob's location request and the fence message.
        assertEquals(4, list.getAdapter().getCount());
        assertEquals(1, ((FSMessage) list.getAdapter().getItem(0)).getMessageType());

        // the location request is answered with ann's fix
        click(list, 1, bob.getUserId(), R.id.message_item_agree_button);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return message(6, bob.getUserId()) != null;
            }
        });
        // The fix at latitude 31.1 is sent as the integer 31.1 × 1E6 = 31100000 in LatGcj02.
        assertEquals(31100000, message(6, bob.getUserId()).getInt("LatGcj02"));

        // bob's friend request is agreed, carol's refused
        click(list, 7, bob.getUserId(), R.id.message_item_agree_button);
        // This refuses carol's friend request from the same list, whose rows still hold both
        // requests after bob's was agreed.
        click(list, 7, carol.getUserId(), R.id.message_item_refuse_button);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Answering a request counts as reading it, so the wait ends once no message of
                // types 7 or 8 is still unread.
                return MessageTable.innerGetMessagesUnread(7, 8) == 0;
            }
        });
        Recorder friends = new Recorder();
        FSService.getGroupFriends(context, null, null, friends);
        List<String> friendIds = new ArrayList<String>();
        for (Map<String, String> row : FSService.getReturnList(friends.await().result)) {
            friendIds.add(row.get("FriendUserId"));
        }
        assertTrue(friendIds.contains(bob.getUserId()));
        assertFalse(friendIds.contains(carol.getUserId()));

        // the fence message opens the fence's review
        shadowOf(list).performItemClick(row(list, 13, bob.getUserId()));
        // Clicking the fence row starts an activity instead of answering the message, and the
        // started intent is checked here.
        Intent review = shadowOf(center).getNextStartedActivity();
        assertEquals(FenceAMapActivity.class.getName(), review.getComponent().getClassName());
        // The review is opened in mode 2, and the fence travels in the intent as a Serializable
        // with the coordinates, radius and address it was added with.
        assertEquals(2, review.getIntExtra("FenceMode", -1));
        assertEquals(bob.getUserId(), review.getStringExtra("FriendUserId"));
        FSFence shown = (FSFence) review.getSerializableExtra("Fence");
        assertEquals(31230400, shown.getLat());
        assertEquals(200, shown.getRadius());
        assertEquals("Bund", shown.getAddress());

        // all read: the badge counts are zero
        assertEquals(0, MessageTable.innerGetMessagesUnread(1, 6, 9) + MessageTable.innerGetMessagesUnread(10, 12, 11, 13));
    }
}
