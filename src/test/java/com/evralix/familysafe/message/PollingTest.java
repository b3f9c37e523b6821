/*
 * Covers the message side of the background poll. One poll fetches a message, stores it and
 * acknowledges it to the server, broadcasts an update and posts a notification; opening the
 * message list clears that notification. The test also checks how MessageManager.dispatchMessages
 * treats each message type: what it stores, what it drops and what it only records. Real-time
 * tracking commands change the check-in schedule through broadcasts, and a tracking window is
 * restarted by a later start command.
 */
package com.evralix.familysafe.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.evralix.familysafe.R;
import com.evralix.familysafe.activity.FenceMessageTestBase;
import com.evralix.familysafe.app.App;
import com.evralix.familysafe.bislogic.FSService;
import com.evralix.familysafe.config.FSConst;
import com.evralix.familysafe.db.table.DevicePowerTable;
import com.evralix.familysafe.db.table.MessageTable;
import com.evralix.familysafe.model.FSFence;
import com.evralix.familysafe.model.FSMessage;
import com.evralix.familysafe.model.FSUser;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Polling (PollingManager, as EvralixPollService drives it) and MessageManager's handling by type.
 */
public class PollingTest extends FenceMessageTestBase {

    /**
     * Runs before every test, because NotificationController keeps its instance in a static field
     * that would otherwise survive into the next test.
     */
    @Before
    public void forgetTheOldNotificationController() {
        // a singleton built in an earlier test holds that test's application
        ReflectionHelpers.setStaticField(NotificationController.class, "instance", null);
    }

    /**
     * Collects, in the order they were sent, the broadcasts on the application that carry the
     * given action. Later assertions count them and check the extras by position.
     */
    private List<Intent> broadcasts(String action) {
        List<Intent> found = new ArrayList<Intent>();
        for (Intent intent : shadowOf(App.getInstance()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    @Test
    public void pollStoresOnceAcknowledgesNotifiesAndSwitchesTracking() throws Exception {
        FSUser bob = logOn("bob@example.com");
        FSUser ann = logOn("ann@example.com");
        // P_TRACKED is set on ann's config so that the tracking commands sent to her later are
        // acted on.
        ann.setServerConfig(FSConst.P_TRACKED);
        App.setCurrentUser(bob);
        Recorder r = new Recorder();
        FSService.sendRequestToUser(context, ann.getUserId(), r);
        r.await();

        App.setCurrentUser(ann);
        // The static isPolling flag is cleared, so this poll starts from a not-polling state
        // whatever an earlier test left behind.
        ReflectionHelpers.setStaticField(PollingManager.class, "isPolling", false);
        final Recorder first = new Recorder();
        PollingManager.getInstance().startPoll(first);
        // The recorder must get two result codes from its own poll before the next poll runs.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return first.codes.size() == 2;
            }
        });
        poll();
        // a callback hears the end of the poll it came with, not of later ones
        assertEquals(Arrays.asList(3, 3), first.codes);
        assertEquals(1, MessageTable.innerGetMessages(1).size());
        // The server marks a message with _ack once the client has acknowledged it. This proves
        // the poll told the server the message was stored.
        assertTrue(server.messages().get(0).optBoolean("_ack"));
        assertFalse(broadcasts(FSConst.EXTRA_ACTION_UPDATE_MESSAGE).isEmpty());

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The message notification is posted under id 2.
        Notification notification = shadowOf(manager).getNotification(2);
        TextView content = (TextView) notification.contentView.apply(context, null).findViewById(R.id.message_notification_content);
        // The notification text is the label and count for each type present, here one location
        // request, and the count is followed by two spaces.
        assertEquals(context.getString(R.string.message_friend_location) + ": 1  ", content.getText().toString());
        assertEquals(MessageMainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        Robolectric.buildActivity(MessageMainActivity.class).setup();
        // Opening the message list cancels every notification the manager holds.
        assertEquals(0, shadowOf(manager).size());

        // bob tracks ann in real time: her check-ins speed up, then go back
        for (String command : Arrays.asList(FSConst.TRACE_COMMAND, "start;{\"trace\":0}")) {
            App.setCurrentUser(bob);
            r = new Recorder();
            // The first command starts tracking and the second sends trace 0. After each one, a
            // poll as ann delivers the command so that it is acted on.
            FSService.SendCommand(context, ann.getUserId(), command, r);
            r.await();
            App.setCurrentUser(ann);
            poll();
        }
        // Each command results in one check-in schedule broadcast. Only the broadcast that starts
        // tracking carries a period extra, and the one that ends it goes back to the default
        // schedule.
        List<Intent> schedule = broadcasts("com.evralix.familysafe.chekin");
        assertEquals(2, schedule.size());
        assertTrue(schedule.get(0).hasExtra("period"));
        assertFalse(schedule.get(1).hasExtra("period"));
    }

    /**
     * Builds a message addressed to the current user and sent now, with sender id and friendly
     * name the same. Its audio id is FSConst.DEFAULT_INIT_ID unless a test overrides it.
     */
    private static FSMessage message(String id, int type, String from, String content) {
        FSMessage m = new FSMessage();
        m.setMessageId(id);
        m.setMessageType(type);
        m.setFromUserId(from);
        m.setFromFriendlyName(from);
        m.setMessageContent(content);
        m.setToUserOrGroupId(App.getCurrentUserId());
        m.setSendTime(new Date());
        m.setAudioId(FSConst.DEFAULT_INIT_ID);
        return m;
    }

    @Test
    public void dispatchHandlesEachKind() throws Exception {
        logOn("ann@example.com");
        FSMessage alert = message("m1", 2, "bob", "Help");
        alert.setLatGcj02(31230400);
        FSMessage voice = message("m2", 2, "bob", "");
        voice.setAudioId("a1");
        FSMessage elsewhere = message("m3", 1, "bob", "");
        // This message is addressed to another user, so it must not be stored for the current one.
        elsewhere.setToUserOrGroupId("someone else");
        FSMessage named = message("m4", 7, "bob", "");
        named.setFromFriendlyName("听风多多");
        // The batch mixes types 2, 1, 7, 9 and 11; the two type 11 messages are battery alerts
        // from two devices.
        List<FSMessage> batch = Arrays.asList(alert, voice, elsewhere, named, message("m5", 9, "bob", ""),
                message("m6", 11, "watch1", "alert;{\"bat\":20}"), message("m7", 11, "watch2", "alert;{\"bat\":55}"));
        MessageManager.getInstance().dispatchMessages(context, batch, false);
        // the new messages are notified though the batch ends with a battery alert that is not
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(manager).getNotification(2));
        // The same batch is dispatched a second time, so that the counts below prove each message
        // id is stored only once.
        MessageManager.getInstance().dispatchMessages(context, batch, false);

        // Of the two type 2 messages, only the one with an audio id is returned here, and it keeps
        // that id.
        List<FSMessage> alerts = MessageTable.getAlertMessages(9);
        assertEquals(1, alerts.size());
        assertEquals("a1", alerts.get(0).getAudioId());
        assertEquals(1, MessageTable.getCheckinMessages(2).size());
        assertEquals(0, MessageTable.innerGetMessages(1).size());
        // A message from this particular friendly name is stored under the app's own string
        // resource instead of the sender's name.
        assertEquals(context.getString(R.string.evralix_duoduo), MessageTable.innerGetMessages(7).get(0).getFromFriendlyName());
        // battery levels are kept; only 10 % and 20 % become messages
        assertEquals("55", DevicePowerTable.select("watch2").getPercent());
        // The 20 % reading from watch1 becomes a type 11 message. The 55 % reading from watch2 is
        // only recorded in DevicePowerTable.
        assertEquals(1, MessageTable.innerGetMessages(11).size());
        assertEquals("watch1", MessageTable.innerGetMessages(11).get(0).getFromUserId());

        FSMessage crossing = message("m8", 13, "bob", "1;31230400;121473700;200;Bund");
        // The content is split on semicolons into latitude, longitude, radius and address after
        // the leading field. The fence's friend id is taken from the message sender, not from the
        // content.
        FSFence fence = MessageManager.parseFenceMessage(context, crossing);
        assertEquals(Arrays.asList(31230400, 121473700, 200), Arrays.asList(fence.getLat(), fence.getLng(), fence.getRadius()));
        assertEquals("Bund", fence.getAddress());
        assertEquals("bob", fence.getFriendId());
    }

    @Test
    public void trackingRunsTenMinutesFromTheLatestStart() throws Exception {
        logOn("ann@example.com").setServerConfig(FSConst.P_TRACKED);
        // The first tracestart, at minute 0, would end the tracking window at minute 10.
        MessageManager.getInstance().dispatchMessages(context, Arrays.asList(message("t1", 11, "bob", "tracestart")), false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        // A second tracestart at minute 5 restarts the window, which then ends at minute 15.
        MessageManager.getInstance().dispatchMessages(context, Arrays.asList(message("t2", 11, "bob", "tracestart")), false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
        List<Intent> schedule = broadcasts("com.evralix.familysafe.chekin");
        // At minute 11 there are still only two schedule broadcasts, both from the starts. The
        // window from the first start did not close at minute 10.
        assertEquals(2, schedule.size());
        assertTrue(schedule.get(1).hasExtra("period"));
        // This idle reaches minute 16, past the restarted window's end at minute 15.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        schedule = broadcasts("com.evralix.familysafe.chekin");
        // The end of tracking adds a third broadcast with no period extra, which returns check-ins
        // to their normal schedule.
        assertEquals(3, schedule.size());
        assertFalse(schedule.get(2).hasExtra("period"));
    }
}
