/*
 * Drives BindDeviceActivity end to end against the test server, once for each device type the
 * chooser offers. chosen() logs on, builds the screen and confirms either the first device or the
 * one reached with the right arrow. enter() types a number and taps the bind button, and text()
 * reads a label. The first test binds an account that is already registered, after choosing its
 * country code in SelectCountryActivity. The second binds a number with no account, which runs the
 * invite SMS and then the chain of activation and success pages.
 */
package com.evralix.familysafe.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evralix.familysafe.R;
import com.evralix.familysafe.bislogic.FSService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Binding a UFO or a watch (BindDeviceActivity), with the country picker and the help page.
 */
public class BindDeviceActivityTest extends ProfileTestBase {

    /** Logs on, opens the screen and chooses the device at the position. */
    private BindDeviceActivity chosen(boolean watch) throws Exception {
        logOn("ann@example.com");
        BindDeviceActivity screen = Robolectric.buildActivity(BindDeviceActivity.class).setup().get();
        // The right arrow moves the chooser from the first device to the watch; without the tap,
        // OK confirms the first device.
        if (watch) {
            screen.findViewById(R.id.choose_device_right_arrow).performClick();
        }
        screen.findViewById(R.id.button_ok).performClick();
        return screen;
    }

    private static void enter(BindDeviceActivity screen, String number) {
        ((EditText) screen.findViewById(R.id.edittext_bind_device_mobile)).setText(number);
        screen.findViewById(R.id.bt_bind_device_ok).performClick();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void registeredDeviceIsBoundWithTheCountryCodePicked() throws Exception {
        Recorder register = new Recorder();
        // Registers the number first, so the bind finds an existing account rather than taking the
        // invite path.
        FSService.register(context, "+4407700900123", "secret1", register);
        register.await();
        server.user("+4407700900123").put("PlatformTypeId", 5);
        final BindDeviceActivity screen = chosen(false);
        // The activation image for the first device type shows only once that device was
        // confirmed.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.img_activate_device).getVisibility());

        // The country code label starts SelectCountryActivity for a result; the test builds that
        // activity from the same intent and later hands its result back by hand.
        screen.findViewById(R.id.country_code).performClick();
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        SelectCountryActivity countries = Robolectric.buildActivity(SelectCountryActivity.class, pick).setup().get();
        ListView list = (ListView) countries.findViewById(R.id.countrylist);
        // Scans the adapter rows for the one whose "countrycode" is "44". If no such row exists,
        // getItem runs past the end and the test fails there rather than looping forever.
        int uk = 0;
        while (!"44".equals(((Map<?, ?>) list.getAdapter().getItem(uk)).get("countrycode"))) {
            uk++;
        }
        list.performItemClick(null, uk, uk);
        // Returns the picker's result code and intent to the bind screen, which updates the code
        // label to "+44".
        shadowOf(screen).receiveResult(pick, shadowOf(countries).getResultCode(), shadowOf(countries).getResultIntent());
        assertEquals("+44", text(screen, R.id.country_code));

        screen.findViewById(R.id.tv_bind_device_have_problem).performClick();
        assertEquals(BindDeviceQAActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        enter(screen, ""); // the code alone is no number
        assertEquals(screen.getString(R.string.text_input_device_phone),
                ((EditText) screen.findViewById(R.id.edittext_bind_device_mobile)).getError().toString());
        // The code and the local number are joined: "+44" and "07700900123" give "+4407700900123",
        // the number registered above and the key friend() looks up.
        enter(screen, "07700900123");
        // Binding runs asynchronously, and the screen finishes only after the server has accepted
        // it.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen.isFinishing();
            }
        });
        assertEquals(screen.getString(R.string.text_adduser_device_friend_success), ShadowToast.getTextOfLatestToast());
        assertEquals(3, friend("+4407700900123").getRightMask());
    }

    @Test
    public void unknownWatchGetsTheInviteSmsThenTheSuccessPages() throws Exception {
        final BindDeviceActivity screen = chosen(true);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.img_activate_device_smartwatch).getVisibility());
        // The help link is hidden for the watch, so the watch path never offers
        // BindDeviceQAActivity.
        assertEquals(View.GONE, screen.findViewById(R.id.tv_bind_device_have_problem).getVisibility());
        // Clears earlier SMS records, so the wait below can only be satisfied by this test's
        // message.
        ShadowSmsManager.reset();
        // This number has no country prefix and no account. The SMS goes to "+8613800003333", so
        // the screen's current code "+86" is put in front for sending. The friend, however, is
        // stored under the bare number.
        enter(screen, "13800003333");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog latest = ShadowDialog.getLatestDialog(); // the invite, not the loading dialog before it
                return latest != null && latest.findViewById(R.id.btn_activate_device_sms_ok) != null;
            }
        });
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_activate_device_sms_ok).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams() != null;
            }
        });
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("+8613800003333", sms.getDestinationAddress());
        // The body is "hi+", then the full destination, a comma and the invite string, which gives
        // the doubled plus sign.
        assertEquals("hi++8613800003333," + screen.getString(R.string.text_invite_sms), sms.getText());
        assertEquals(3, friend("13800003333").getRightMask());

        // the radio reports the SMS sent
        context.sendOrderedBroadcast(new Intent("SENT_SMS_ACTION"), null, null, null, Activity.RESULT_OK, null, null);
        // The tips view exists only after the screen has switched to the activation page, which
        // happens once the sent-SMS broadcast reports success.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen.findViewById(R.id.activate_device_tips_tv) != null;
            }
        });
        assertEquals(screen.getString(R.string.text_activate_device_smartwatch_intro), text(screen, R.id.activate_device_tips_tv));
        // Closing the activation page opens the retry dialog rather than leaving the page.
        screen.findViewById(R.id.img_activate_device_close).performClick();
        TextView retry = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_activate_device_sms);
        assertEquals(screen.getString(R.string.text_device_not_flashing_retry_tips), retry.getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.img_activate_device_sms_close).performClick();

        // Confirming leads to the bind-success tips, the next close leads to the rebind tips, and
        // the close after that returns to the number entry field.
        screen.findViewById(R.id.btn_activate_device_ok).performClick();
        assertEquals(screen.getString(R.string.text_bind_success_tips), text(screen, R.id.activate_device_tips_tv));
        screen.findViewById(R.id.img_activate_device_close).performClick();
        assertEquals(screen.getString(R.string.text_rebind_tips), text(screen, R.id.activate_device_tips_tv));
        screen.findViewById(R.id.img_activate_device_close).performClick();
        assertTrue(screen.findViewById(R.id.edittext_bind_device_mobile) != null);
    }
}
