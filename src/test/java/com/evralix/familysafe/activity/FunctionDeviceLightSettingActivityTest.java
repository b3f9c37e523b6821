/*
 * Exercises the light device's settings screen against the test server. A set command stored for
 * the device is loaded into LightSettingExpandableListAdapter, a colour is moved between groups, a
 * preview goes out as a command plus an SMS, and saving sends the edited set command. adapter
 * reads the list's adapter afresh on each use, and waitForCommand polls the server's command log
 * until it reaches an exact length.
 */
package com.evralix.familysafe.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;

import com.evralix.familysafe.R;
import com.evralix.familysafe.adapter.LightSettingExpandableListAdapter;
import com.evralix.familysafe.bislogic.FSService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

/**
 * The light device's settings (FunctionDeviceLightSettingActivity).
 */
public class FunctionDeviceLightSettingActivityTest extends ProfileTestBase {

    @Test
    public void loadedColoursAndSwitchesAreEditedPreviewedAndSaved() throws Exception {
        logOn("ann@example.com");
        final String fid = addDevice("13800004444").getFriendUserId();
        Recorder set = new Recorder();
        // Seeds the device's stored settings, which the screen's load must bring back, including
        // lsound 0 and ltouch 1 for the two switches.
        FSService.SendCommand(context, fid, "set;{\"lexit\":\"5;3;30;1\",\"lsound\":0,\"ltouch\":1}", set);
        set.await();
        FunctionDeviceLightSettingActivity screen = Robolectric.buildActivity(FunctionDeviceLightSettingActivity.class,
                new Intent(context, FunctionDeviceLightSettingActivity.class).putExtra("FriendUserId", fid)
                        .putExtra("Mobile", "13800004444")).setup().get();
        final ExpandableListView list = (ExpandableListView) screen.findViewById(R.id.light_setting_explist);
        // Loading is asynchronous, so the wait ends when the second selected colour has become 5,
        // as in the seeded lexit.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return adapter(list).getSelectedColors()[1] == 5;
            }
        });
        // After loading, group 2's switch is off; the second check passes group 3's view as the
        // recycled row and must still get an unchecked switch.
        assertFalse(((CompoundButton) adapter(list).getGroupView(2, false, null, list)
                .findViewById(R.id.light_setting_group_switcher)).isChecked());
        // the row of the switch that is on, reused for the one that is off
        assertFalse(((CompoundButton) adapter(list).getGroupView(2, false, adapter(list).getGroupView(3, false, null, list), list)
                .findViewById(R.id.light_setting_group_switcher)).isChecked());
        // The switch states read {0, 1}, the seeded lsound and ltouch values in that order.
        assertArrayEquals(new int[] {0, 1}, adapter(list).getSwitcherStatus());

        // tawny is group 1's: taking it for group 0 asks, then moves it
        adapter(list).getChildView(0, 0, true, null, list).findViewById(R.id.light_setting_color5).performClick();
        // The confirmation is accepted, then the main looper is idled so the move is applied
        // before group 1 is changed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        adapter(list).getChildView(1, 0, true, null, list).findViewById(R.id.light_setting_color3).performClick();
        // After the move, group 0 holds colour 5 and group 1, picked again, holds 3.
        assertArrayEquals(new int[] {5, 3}, adapter(list).getSelectedColors());

        // The command count before the preview, so that later commands can be found by index.
        int sent = server.commands().size();
        adapter(list).getGroupView(0, false, null, list).findViewById(R.id.light_setting_group_color_icon).performClick();
        // Pressing the colour icon sends the lcall start command with the two selected colours and
        // 30, the third lexit field; smsNudge (from ProfileTestBase) returns the dialog that
        // offers an SMS.
        Dialog nudge = smsNudge();
        assertEquals("start;{\"lcall\":\"5;3;30\"}", server.commands().get(sent).getString("c"));
        // Saving that dialog sends a multipart SMS to the device's number, with the given text as
        // its first part.
        nudge.findViewById(R.id.dialog_sms_save_bt).performClick();
        assertEquals("13800004444", shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getDestinationAddress());
        assertEquals("***eachpalcommand***", shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getParts().get(0));

        ((CompoundButton) adapter(list).getGroupView(3, false, null, list).findViewById(R.id.light_setting_group_switcher)).setChecked(false);
        // Turning group 3's switch off and pressing save must send exactly one more command, at
        // index sent + 1, carrying ltouch 0.
        screen.findViewById(R.id.titlebar_right_widget).performClick();
        waitForCommand(sent + 2);
        assertEquals("set;{\"lexit\":\"3;3;30;1\",\"lsound\":0,\"ltouch\":0}", server.commands().get(sent + 1).getString("c"));
    }

    private static LightSettingExpandableListAdapter adapter(ExpandableListView list) {
        return (LightSettingExpandableListAdapter) list.getExpandableListAdapter();
    }

    /**
     * Polls until the server has recorded exactly count commands.
     */
    private void waitForCommand(final int count) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.commands().size() == count;
            }
        });
    }
}
