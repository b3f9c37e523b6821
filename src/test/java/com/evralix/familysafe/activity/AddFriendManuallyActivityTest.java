/*
 * Tests the screen for adding a friend by account, using the stub server's recorded messages and
 * the shadow SmsManager as the other end. Each test logs users on first, then opens the screen
 * with a friend type, types an account and taps add. It then waits on the looper for a toast, a
 * server message or the SMS invite prompt. The SMS helpers complete a send by firing the captured
 * sent intent with RESULT_OK, and the screen must then show a toast and finish.
 */
package com.evralix.familysafe.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evralix.familysafe.R;
import com.evralix.familysafe.config.Configuration;
import com.evralix.familysafe.model.FSUser;
import com.evralix.familysafe.utils.CommonUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/**
 * Adding a friend by account (AddFriendManuallyActivity).
 */
public class AddFriendManuallyActivityTest extends FriendsTestBase {

    private static AddFriendManuallyActivity open(int type) {
        Intent intent = new Intent(context(), AddFriendManuallyActivity.class)
                .putExtra(AddFriendManuallyActivity.INTENT_ADD_FRIEND_TYPE, type);
        // setup runs the lifecycle through resume, so the views are ready when this returns.
        return Robolectric.buildActivity(AddFriendManuallyActivity.class, intent).setup().get();
    }

    /** Types the account and taps add, past the half-second double-tap guard. */
    private static void add(Activity screen, String account) throws Exception {
        // This is a real sleep, not looper time, so the wall clock moves 600 ms past the previous
        // tap on every call.
        Thread.sleep(600);
        ((EditText) screen.findViewById(R.id.edittext_addfriend_manually_name)).setText(account);
        // The click runs synchronously. Validation toasts appear at once, while server work needs
        // a waitFor.
        screen.findViewById(R.id.btn_addfriend_manually_add).performClick();
    }

    private static void waitForToast(final String text) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    private static String shown(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Taps the invite prompt's send; answers the SMS as sent once it is; gives its destination and text. */
    private static String[] sendInvite(final Activity screen) throws Exception {
        screen.findViewById(R.id.btn_activate_device_sms_ok).performClick();
        return answerSent(screen);
    }

    private static String[] answerSent(final Activity screen) throws Exception {
        final ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The SMS counts as attempted once the shadow has captured its parameters.
                return sms.getLastSentTextMessageParams() != null;
            }
        });
        // Fires the PendingIntent the app passed to the SMS send with RESULT_OK, playing the
        // radio's report. The screen's receiver then shows a toast and finishes.
        sms.getLastSentTextMessageParams().getSentIntent().send(Activity.RESULT_OK);
        waitForToast("Invitation sent");
        assertTrue(screen.isFinishing());
        // Read after the toast, so these are the parameters of the send that was just confirmed.
        return new String[] {sms.getLastSentTextMessageParams().getDestinationAddress(),
                sms.getLastSentTextMessageParams().getText()};
    }

    @Test
    public void refusesBadInputRequestsAUserAndReportsAFriend() throws Exception {
        // ann logs on last, so she is the current user and bob is the one she adds.
        FSUser bob = logOn("bob"), ann = logOn("ann");
        // Asks for the SOS group id and waits until the configuration holds it, because the friend
        // request carries that id as _gid.
        CommonUtils.getSOSGroupID(context());
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !Configuration.getString(Configuration.GROUP_ID_SOS, "").isEmpty();
            }
        });
        AddFriendManuallyActivity screen = open(AddFriendManuallyActivity.FRIEND_TYPE_APP_USER);
        assertEquals("Add a friend", shown(screen, R.id.add_friend_tittle_tv));
        assertEquals(View.GONE, screen.findViewById(R.id.add_friend_type_button_ll).getVisibility());
        // Each bad input is refused in turn: a blank account, the user's own email, text that is
        // neither a phone number nor an email, and an email with no suffix after the domain.
        add(screen, " ");
        assertEquals("Please enter an account", ShadowToast.getTextOfLatestToast());
        add(screen, "ann@example.com");
        assertEquals("You cannot add yourself", ShadowToast.getTextOfLatestToast());
        add(screen, "bob");
        assertEquals("Please enter a valid phone number or email", ShadowToast.getTextOfLatestToast());
        add(screen, "bob@example");
        assertEquals("Please enter a valid email address", ShadowToast.getTextOfLatestToast());

        add(screen, "bob@example.com");
        waitForToast("Friend request sent");
        assertTrue(screen.isFinishing());
        // The server is new for each test, so the request is the first message recorded.
        JSONObject request = server.messages().get(0);
        assertEquals(bob.getUserId(), request.getString("ToUserOrGroupId"));
        assertEquals(7, request.getInt("MessageType"));
        assertEquals(Configuration.getString(Configuration.GROUP_ID_SOS, ""), request.getString("_gid"));

        befriend(bob, ann);
        // The message count is taken before the second attempt. An equal count at the end shows
        // that an existing friend is reported on screen without sending a new request.
        int messages = server.messages().size();
        final AddFriendManuallyActivity again = open(AddFriendManuallyActivity.FRIEND_TYPE_APP_USER);
        add(again, "bob@example.com");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return again.findViewById(R.id.add_friend_info_tv).getVisibility() == View.VISIBLE;
            }
        });
        assertEquals("Already your friend", shown(again, R.id.add_friend_info_tv));
        assertEquals(messages, server.messages().size());
    }

    @Test
    public void unknownNumberGetsTheSmsInvite() throws Exception {
        logOn("ann");
        ActivityController<AddFriendManuallyActivity> controller = Robolectric.buildActivity(AddFriendManuallyActivity.class,
                new Intent(context(), AddFriendManuallyActivity.class).putExtra(AddFriendManuallyActivity.INTENT_ADD_FRIEND_TYPE, 0)).setup();
        final AddFriendManuallyActivity screen = controller.get();
        add(screen, "13900000002");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen.findViewById(R.id.btn_activate_device_sms_ok) != null;
            }
        });
        assertEquals("This account is not registered yet. Send an invitation by SMS?", shown(screen, R.id.tv_activate_device_sms));
        // the first SMS fails to go; the retry's is sent, which the screen reports once
        screen.findViewById(R.id.btn_activate_device_sms_ok).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams() != null;
            }
        });
        // Cleared so that the wait inside answerSent sees only the retry's SMS, not the first
        // attempt's.
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        // Delivers a radio-off result to the screen's SENT_SMS_ACTION receiver as the first send's
        // report. The idle then lets the receiver run.
        context().sendOrderedBroadcast(new Intent("SENT_SMS_ACTION"), null, null, null, SmsManager.RESULT_ERROR_RADIO_OFF, null, null);
        shadowOf(Looper.getMainLooper()).idle();
        screen.findViewById(R.id.img_activate_device_sms_sending_retry).performClick();
        // The toast count is taken before the retry. Exactly one more toast shows that success is
        // reported once, not once per attempt.
        int toasts = ShadowToast.shownToastCount();
        String[] sms = answerSent(screen);
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals("13900000002", sms[0]);
        assertEquals("hi+13900000002,I use FamilySafe to share where I am. Install it and add me!", sms[1]);
        // Destroying the screen must unregister its receiver, so no receiver remains for the
        // action.
        controller.pause().stop().destroy();
        assertEquals(0, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent("SENT_SMS_ACTION")).size());
    }

    @Test
    public void appUserChosenOnTheScreenIsRequestedByTheCheckedAccount() throws Exception {
        FSUser bob = logOn("bob");
        logOn("ann");
        AddFriendManuallyActivity screen = Robolectric.buildActivity(AddFriendManuallyActivity.class,
                new Intent(context(), AddFriendManuallyActivity.class)).setup().get();
        // With no type extra, the user picks the app-user type on the screen.
        screen.findViewById(R.id.add_friend_human_ll).performClick();
        // Mixed case still finds bob, so the account lookup ignores case.
        add(screen, "Bob@Example.com");
        waitForToast("Friend request sent");
        assertEquals(bob.getUserId(), server.messages().get(0).getString("ToUserOrGroupId"));
    }

    @Test
    public void countryPickerSetsTheCodeOfADevice() throws Exception {
        logOn("ann");
        final AddFriendManuallyActivity screen = open(AddFriendManuallyActivity.FRIEND_TYPE_DEVICE);
        screen.findViewById(R.id.select_country_rl).performClick();
        // The picker is started for a result. Its intent is taken without running it, and the
        // picker is then built from that intent by hand.
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(SelectCountryActivity.class.getName(), pick.intent.getComponent().getClassName());
        SelectCountryActivity countries = Robolectric.buildActivity(SelectCountryActivity.class, pick.intent).setup().get();
        ListView list = (ListView) countries.findViewById(R.id.countrylist);
        list.performItemClick(list.getChildAt(1), 1, 1); // row 0 is the letter A
        assertEquals(1, shadowOf(countries).getResultCode());
        // Hands the picker's result, code 1 and its intent, back to the screen as if the picker
        // had returned.
        shadowOf(screen).receiveResult(pick.intent, 1, shadowOf(countries).getResultIntent());
        assertEquals("Argentina", shown(screen, R.id.selected_country));
        assertEquals("+54", shown(screen, R.id.country_code));

        add(screen, "1123456789");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen.findViewById(R.id.btn_activate_device_sms_ok) != null;
            }
        });
        assertEquals("This number has no account yet. Send an invitation by SMS?", shown(screen, R.id.tv_activate_device_sms));
        // The invite goes to the country code joined to the typed number: +54 and 1123456789 give
        // +541123456789.
        assertEquals("+541123456789", sendInvite(screen)[0]);
        // After the invite, the stub server has an account for that number with PlatformTypeId 5.
        assertEquals(5, server.user("+541123456789").getInt("PlatformTypeId"));
    }
}
