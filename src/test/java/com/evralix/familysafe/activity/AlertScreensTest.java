/*
 * Tests the SOS alert screen and the alert detail screen, with ann as the app's user and bob as
 * her friend, against the stub server. annAndBob sets up the users, the friend row and a GPS fix.
 * alerts keeps only the server's type 2 messages, and the tests wait on that count. The first
 * tests let the send screen's countdown or voice recording run, then check the alert and SMS that
 * result. The last test sends an alert from bob's side, polls it in as ann, and walks the detail
 * screen's play, call, message, forward and close actions.
 */
package com.evralix.familysafe.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.evralix.familysafe.R;
import com.evralix.familysafe.app.App;
import com.evralix.familysafe.bislogic.FSService;
import com.evralix.familysafe.config.Configuration;
import com.evralix.familysafe.db.table.GroupFriendTable;
import com.evralix.familysafe.db.table.MessageTable;
import com.evralix.familysafe.model.FSGroupFriend;
import com.evralix.familysafe.model.FSMessage;
import com.evralix.familysafe.model.FSUser;
import com.evralix.familysafe.model.MyLocation;
import com.evralix.familysafe.utils.CommonUtils;
import com.evralix.familysafe.utils.FileUtil;
import com.evralix.familysafe.utils.LocationUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The SOS alert and the alert's detail.
 */
public class AlertScreensTest extends FenceMessageTestBase {

    /** ann (the app's user) and her friend bob, who has a mobile number, in ann's SOS group. */
    private FSUser[] annAndBob() throws Exception {
        // bob logs on first and ann last, so ann is the current user when this returns.
        FSUser bob = logOn("13800000002");
        FSUser ann = logOn("ann@example.com");
        FSGroupFriend friend = befriend(ann, bob);
        // The friendship is also written to the app's local friend table, not only the server's.
        GroupFriendTable.addRecord(friend);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.2304);
        fix.setLongitude(121.4737);
        fix.setTime(System.currentTimeMillis());
        // The shadow LocationManager answers this fix as the last known GPS location.
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        return new FSUser[] {ann, bob};
    }

    private List<JSONObject> alerts() {
        List<JSONObject> alerts = server.messages();
        // Walks from the end, so a removal never shifts an index still to be checked.
        for (int i = alerts.size() - 1; i >= 0; i--) {
            if (alerts.get(i).optInt("MessageType") != 2) {
                alerts.remove(i);
            }
        }
        return alerts;
    }

    private void waitForAlerts(final int count) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The match must be exact. A count that passes the wanted number never matches,
                // and the wait times out.
                return alerts().size() == count;
            }
        });
    }

    @Test
    public void countdownSendsTheAlertAndTextsTheSosGroup() throws Exception {
        FSUser[] users = annAndBob();
        // The AlertSMS setting is turned on before the screen opens, so the alert is also sent by
        // text.
        Configuration.setBoolean("AlertSMS", true);
        final SendAlertMessageActivity screen = Robolectric.buildActivity(SendAlertMessageActivity.class).setup().get();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The screen's private location field is read by reflection. The wait also needs
                // the SOS group id to be known.
                MyLocation fix = ReflectionHelpers.getField(screen, "location");
                return !Configuration.getString(Configuration.GROUP_ID_SOS, "").isEmpty()
                        && fix != null && !TextUtils.isEmpty(fix.getAddress());
            }
        });
        assertEquals(screen.getString(R.string.text_sendalertmessage_btn_send),
                ((Button) screen.findViewById(R.id.btn_sendalert_send)).getText().toString());
        // Advances the looper's clock ten seconds, letting the countdown run out and send.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        waitForAlerts(1);
        JSONObject alert = alerts().get(0);
        assertEquals(users[1].getUserId(), alert.getString("ToUserOrGroupId"));
        assertEquals(screen.getString(R.string.text_sendalertmessage_sending_IdOrContent), alert.getString("MessageContent"));
        // The latitude travels as an integer of degrees times one million: 31.2304 gives 31230400.
        assertEquals(31230400, alert.getInt("LatGcj02"));
        // The address is the coordinates to six decimals, not a street name.
        assertEquals("31.230400, 121.473700", alert.getString("Address"));
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("13800000002", sms.getDestinationAddress());
        assertEquals(screen.getString(R.string.text_alert_sms) + "31.230400, 121.473700", sms.getText());
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen.getString(R.string.text_sendalert_success_tip)
                        .equals(((TextView) screen.findViewById(R.id.tv_alert_tip)).getText().toString());
            }
        });

        // cancel ends the countdown: nothing more is sent
        SendAlertMessageActivity cancelled = Robolectric.buildActivity(SendAlertMessageActivity.class).setup().get();
        cancelled.findViewById(R.id.btn_sendalert_cancel).performClick();
        assertTrue(cancelled.isFinishing());
        // Eleven seconds of looper time pass the cancelled screen's countdown, and the alert count
        // stays at 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(1, alerts().size());
    }

    @Test
    public void voiceAlertUploadsTheRecordingAfterTheAlert() throws Exception {
        annAndBob();
        final SendAlertMessageActivity screen = Robolectric.buildActivity(SendAlertMessageActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        final Button voice = (Button) screen.findViewById(R.id.btn_sendalert_audiosend);
        // The first click starts recording. The button's label changing to the send text shows
        // that recording has begun.
        voice.performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return voice.getText().toString().equals(screen.getString(R.string.text_sendalertmessage_btn_send));
            }
        });
        Thread.sleep(300); // some of the microphone's (silent) sound
        voice.performClick();
        // The plain alert comes first and the voice alert second, which is why index 1 is read
        // below.
        waitForAlerts(2);
        byte[] mp3 = Files.readAllBytes(new File(FileUtil.getProductFolder(), "audiorecord.mp3").toPath());
        assertTrue(mp3.length > 100);
        // an MPEG audio frame header: 11 sync bits, then layer III
        assertEquals(0xFF, mp3[0] & 0xFF);
        // Masking with 0xE6 keeps the last three sync bits and the two layer bits. 0xE2 means all
        // three sync bits are set and the layer bits are 01.
        assertEquals(0xE2, mp3[1] & 0xE6);
        JSONObject voiceAlert = alerts().get(1);
        // The voice alert carries no text, and its audio id must point to a real upload rather
        // than the default.
        assertEquals("", voiceAlert.getString("MessageContent"));
        assertTrue(CommonUtils.isNotDefaultAudio(voiceAlert.getString("AudioId")));
    }

    @Test
    public void alertDetailPlaysForwardsCallsAndMarksRead() throws Exception {
        FSUser[] users = annAndBob();
        FSUser ann = users[0], bob = users[1];
        // bob sends an alert with his voice (bytes that stand for an MP3)
        App.setCurrentUser(bob);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.2304);
        fix.setLongitude(121.4737);
        MyLocation place = LocationUtils.getMyLocationFromGoogleLocation(fix);
        place.setAddress("Bund 1");
        Recorder sent = new Recorder();
        FSService.SendAlertToGroup(context, "", "Help me", place, 0, sent);
        sent.await();
        byte[] voice = {(byte) 0xFF, (byte) 0xE3, 1, 2, 3, (byte) 0x80, (byte) 0xFF};
        Files.write(new File(FileUtil.getProductFolder(), "audiorecord.mp3").toPath(), voice);
        Recorder upload = new Recorder();
        // Uploads the file just written, with bob's user id and session id in the query.
        FSService.UploadAlertAudio(context, "?api=UploadAlertAudio&uid=" + bob.getUserId() + "&ssid=" + bob.getSessionId(), upload);
        upload.await();

        // ann polls: one alert row, which the voice-only message gave its audio
        App.setCurrentUser(ann);
        poll();
        List<FSMessage> rows = MessageTable.innerGetMessages(2, 15);
        assertEquals(1, rows.size());
        FSMessage alert = rows.get(0);
        assertTrue(CommonUtils.isNotDefaultAudio(alert.getAudioId()));

        Intent intent = new Intent(context, AlertMessageDetailActivity.class).putExtra("message", alert);
        final AlertMessageDetailActivity detail = Robolectric.buildActivity(AlertMessageDetailActivity.class, intent).setup().get();
        assertEquals("Help me", text(detail, R.id.tv_alertmessage_detail_content));
        assertEquals("Bund 1", text(detail, R.id.tv_alertmessage_detail_address));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.msg_amap).getVisibility());
        // The detail screen downloads the audio into the product folder, named by the audio id
        // plus .mp3.
        final File local = new File(FileUtil.getProductFolder(), alert.getAudioId() + ".mp3");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits for both the download and the sender's number, which is filled in
                // separately.
                return local.exists() && "13800000002".equals(text(detail, R.id.alert_msg_phoneNumber));
            }
        });
        // The downloaded bytes equal the upload byte for byte.
        assertArrayEquals(voice, Files.readAllBytes(local.toPath()));
        // Gives every media source a length of 1000 ms and no preparation delay, so the shadow
        // player can prepare and play the file.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(1000, 0);
            }
        });
        View audio = detail.findViewById(R.id.iv_alertmessage_audio);
        audio.performClick();
        // Playback replaces the button's background with an animation.
        assertTrue(audio.getBackground() instanceof AnimationDrawable);

        detail.findViewById(R.id.call).performClick();
        // Call and message open dial and SMS intents for bob's number.
        assertEquals("tel:13800000002", shadowOf(detail).getNextStartedActivity().getDataString());
        detail.findViewById(R.id.messg).performClick();
        assertEquals("smsto:13800000002", shadowOf(detail).getNextStartedActivity().getDataString());
        detail.findViewById(R.id.titlebar_cancel).performClick();
        assertTrue(detail.isFinishing());
        // Closing the screen marks the stored alert as read.
        assertTrue(MessageTable.innerGetMessages(2, 15).get(0).getIsRead());

        // forwarding asks the volunteers for help
        final AlertMessageDetailActivity again = Robolectric.buildActivity(AlertMessageDetailActivity.class, intent).setup().get();
        again.findViewById(R.id.btn_forward).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return again.isFinishing();
            }
        });
        // Forwarding finishes the screen and shows the success toast.
        assertEquals(again.getString(R.string.forward_success_toast), ShadowToast.getTextOfLatestToast());

        // a check-in reply offers to add its sender instead
        alert.setMessageType(6);
        AlertMessageDetailActivity reply = Robolectric.buildActivity(AlertMessageDetailActivity.class,
                new Intent(context, AlertMessageDetailActivity.class).putExtra("message", alert)).setup().get();
        reply.findViewById(R.id.btn_forward).performClick();
        // The add-friend screen is started with bob's number as the account to add.
        assertEquals("13800000002", shadowOf(reply).getNextStartedActivity()
                .getStringExtra(AddFriendManuallyActivity.INTENT_ADD_FRIEND_ID));

        // opened without a message: the alert title and no address; cancel closes it
        AlertMessageDetailActivity bare = Robolectric.buildActivity(AlertMessageDetailActivity.class).setup().get();
        assertEquals(bare.getString(R.string.text_messagemanager_alert), text(bare, R.id.tv_titlebar_title));
        assertEquals(bare.getString(R.string.text_address_null), text(bare, R.id.tv_alertmessage_detail_address));
        bare.findViewById(R.id.titlebar_cancel).performClick();
        assertTrue(bare.isFinishing());
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
