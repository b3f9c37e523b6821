/*
 * Builds accounts and relations on the stub server for the fence and message tests, through the
 * app's own service calls. Log-on registers, validates with the server's code and makes the
 * account the app's current user. Befriending switches the current user between both sides and
 * leaves it on the one who asked. Check-in uploads a fix, and poll runs one message poll as the
 * current user. Each call waits on a Recorder, so every step finishes before the next one starts.
 */
package com.evralix.familysafe.activity;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.evralix.familysafe.AppTestBase;
import com.evralix.familysafe.app.App;
import com.evralix.familysafe.bislogic.FSService;
import com.evralix.familysafe.message.PollingManager;
import com.evralix.familysafe.model.FSGroupFriend;
import com.evralix.familysafe.model.FSUser;
import com.evralix.familysafe.network.AdvancedHttpHelper;
import com.evralix.familysafe.network.RequestParams;
import com.evralix.familysafe.utils.DateUtil;
import com.evralix.familysafe.utils.JsonParser;
import com.evralix.familysafe.utils.ObjectUtil;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Accounts on the stub server: log on users, make them friends, upload their fixes.
 */
public abstract class FenceMessageTestBase extends AppTestBase {
    protected final Context context = RuntimeEnvironment.getApplication();

    /** Registers, activates and logs on the account; the app then acts as it. */
    protected FSUser logOn(String name) throws Exception {
        Recorder r = new Recorder();
        // Every account gets the same password.
        FSService.register(context, name, "secret1", r);
        r.await();
        r = new Recorder();
        // The validation code is read from the stub server rather than delivered to the user.
        FSService.validateUser(context, name, server.codeFor(name), r);
        FSUser user = new FSUser();
        // The reply must fill the FSUser in one pass (convertObject returns 1); that user, with
        // its id and session, becomes the current user.
        assertEquals(1, JsonParser.convertObject(user, r.await().result));
        App.setCurrentUser(user);
        return user;
    }

    /** a asks b, b agrees; a acts again. Returns a's row of b. */
    protected FSGroupFriend befriend(FSUser a, FSUser b) throws Exception {
        // A is set as current because requestFriend acts as the current user.
        App.setCurrentUser(a);
        FSService.requestFriend(context, null, b.getUserName(), new Recorder());
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The newest server message must be of MessageType 7; its MessageId is what b then
                // accepts.
                return server.messages().size() > 0 && last().optInt("MessageType") == 7;
            }
        });
        App.setCurrentUser(b);
        Recorder r = new Recorder();
        // B must be current to accept, and the request is named by its MessageId.
        FSService.agreeFriendRequest(context, a.getUserId(), last().getString("MessageId"), "", null, r);
        r.await();
        App.setCurrentUser(a);
        r = new Recorder();
        // The friend list is reread as a so that the returned row is the one a sees, with its
        // group id.
        FSService.getGroupFriends(context, null, null, r);
        for (Map<String, String> row : FSService.getReturnList(r.await().result)) {
            if (b.getUserId().equals(row.get("FriendUserId"))) {
                FSGroupFriend friend = new FSGroupFriend();
                ObjectUtil.getObjectFromMap(friend, row);
                return friend;
            }
        }
        // Reaching this point means b was not in a's list, so the test fails here.
        throw new AssertionError("not friends");
    }

    private JSONObject last() {
        return server.messages().get(server.messages().size() - 1);
    }

    /** The user uploads a fix (degrees, GCJ-02) taken at the given time. */
    protected void checkIn(FSUser user, double lat, double lng, Date time) throws Exception {
        RequestParams p = new RequestParams();
        p.put("uid", user.getUserId());
        p.put("ssid", user.getSessionId());
        p.put("lat", String.valueOf(lat));
        p.put("lng", String.valueOf(lng));
        p.put("mid", "1");
        // The place label is made from the latitude, so each fix gets its own address text.
        p.put("add", "Place " + lat);
        p.put("a", "20");
        // The time is turned into UTC before it is formatted, so the server gets UTC whatever the
        // local zone.
        p.put("t", DateUtil.dateTimeToString(DateUtil.convertToUtcTime(time)));
        Recorder r = new Recorder();
        AdvancedHttpHelper.getInstance().request(context, "CheckInLocation", p, r);
        r.await();
    }

    /** The app's current user polls its messages (as EvralixPollService has PollingManager do). */
    protected void poll() throws Exception {
        // a poll another test left unfinished would keep this one from starting
        ReflectionHelpers.setStaticField(PollingManager.class, "isPolling", false);
        Recorder poll = new Recorder();
        PollingManager.getInstance().startPoll(poll);
        poll.await();
    }
}
