/*
 * Exercises the settings screen reached from the main drawer and the screens its rows launch: the
 * startup toggle, the update check, feedback, about and log-out. Each test logs in, builds
 * SettingActivity from the intent the drawer click started, and clicks rows by position. It then
 * builds whatever activity that click started. The fake server is set or read on the other side,
 * through its version, its sent mails and its user records, to check what the screens sent and
 * show.
 */
package com.evralix.familysafe.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.evralix.familysafe.R;
import com.evralix.familysafe.app.App;
import com.evralix.familysafe.bislogic.FSService;
import com.evralix.familysafe.config.Configuration;
import com.evralix.familysafe.model.FSUser;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * Settings, opened from the drawer's settings row, and the screens its rows open.
 */
public class SettingActivityTest extends AccountTestBase {

    /**
     * Drawer row 7 is the settings entry, and the settings activity is built from the intent that
     * click started, so it gets whatever extras the main screen passes.
     */
    private SettingActivity settings() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ExpandableListView) main.findViewById(R.id.left_drawer)).performItemClick(null, 7, 7);
        return Robolectric.buildActivity(SettingActivity.class, started(main)).setup().get();
    }

    /** Clicks a row; answers the screen it starts, if any. */
    private Intent row(SettingActivity settings, int position) {
        ListView list = (ListView) settings.findViewById(R.id.setting_listview);
        // Idling first lets the list lay out its rows, so that getChildAt has a view to pass with
        // the click.
        shadowOf(Looper.getMainLooper()).idle();
        list.performItemClick(list.getChildAt(position), position, position);
        // This is null when the row starts no activity, as with the startup toggle and the update
        // check.
        return shadowOf(settings).getNextStartedActivity();
    }

    @Test
    public void bootStartUpdateCheckAndAbout() throws Exception {
        logOn("ann@example.com", "secret1");
        SettingActivity settings = settings();
        assertTrue(Configuration.getStartupRunning());
        row(settings, 0);
        // Row 0 flips the startup flag held in Configuration. A second, fresh settings screen then
        // shows its box unchecked, so the flag outlives the screen that changed it.
        assertFalse(Configuration.getStartupRunning());
        ListView list = (ListView) Robolectric.buildActivity(SettingActivity.class).setup().get()
                .findViewById(R.id.setting_listview);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(((CheckBox) list.getChildAt(0).findViewById(R.id.checkBox_runningsetting_startup)).isChecked());
        View reused = list.getAdapter().getView(3, list.getChildAt(0), list); // row 0's view for a later row
        // The adapter must reset visibility on a recycled view: row 0's check box and right-hand
        // text must not carry over into row 3, which shows only the arrow icon.
        assertEquals(View.GONE, reused.findViewById(R.id.checkBox_runningsetting_startup).getVisibility());
        assertEquals(View.GONE, reused.findViewById(R.id.system_setting_right_txt).getVisibility());
        assertEquals(View.VISIBLE, reused.findViewById(R.id.system_setting_right_icon).getVisibility());

        row(settings, 1);
        // At the app's own version the check ends in a toast. Raising the server's version to 1.1
        // makes the next check open a dialog instead.
        waitForToast(text(R.string.text_version_newest));
        server.setVersion("1.1");
        // The dialog present before the click is kept so that the wait ends only when a newer
        // dialog appears.
        final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        row(settings, 1);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != before;
            }
        });
        assertEquals("1.1", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // Row 3 starts the about screen. The current version shows at once, while the latest
        // version appears only after its own request returns.
        final AboutActivity about = Robolectric.buildActivity(AboutActivity.class, row(settings, 3)).setup().get();
        assertEquals(text(R.string.text_setting_about_currentverion) + "1.0",
                shown(about, R.id.tv_welcome_currentversion));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return about.findViewById(R.id.tv_welcome_latestversion).getVisibility() == View.VISIBLE;
            }
        });
        assertEquals(text(R.string.text_setting_about_latestverion) + "1.1",
                shown(about, R.id.tv_welcome_latestversion));
    }

    @Test
    public void feedbackIsSentAndTheServerKeepsIt() throws Exception {
        logOn("ann@example.com", "secret1");
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class, row(settings(), 2)).setup().get();
        StringBuilder tooLong = new StringBuilder();
        // This builds 1001 characters, which the feedback screen refuses as too long.
        for (int i = 0; i < 1001; i++) {
            tooLong.append('x');
        }
        String[][] cases = {
            {"   ", text(R.string.text_feedback_edit_empty)},
            {tooLong.toString(), text(R.string.text_feedback_tooength)},
            {" The map is slow ", text(R.string.text_feedback_success)},
        };
        // Each case is typed and sent in turn: spaces alone count as empty, the long text is
        // refused, and the padded text is sent, which finishes the screen.
        for (String[] c : cases) {
            type(feedback, R.id.edit_feedback_content, c[0]);
            feedback.findViewById(R.id.btn_feedback_send).performClick();
            waitForToast(c[1]);
        }
        assertTrue(feedback.isFinishing());
        List<JSONObject> sent = server.sentEmails();
        JSONObject mail = sent.get(sent.size() - 1);
        assertEquals("support@mail.example", mail.getString("to"));
        // The mail body is the trimmed text with the account's login name appended directly, with
        // no separator.
        assertEquals("The map is slowann@example.com", mail.getString("c"));
    }

    @Test
    public void logOutShowsTheLoginScreenAndEndsTheSession() throws Exception {
        final FSUser user = logOn("ann@example.com", "secret1");
        String session = user.getSessionId();
        // Row 4 starts the login screen, while the session is ended on the server in the
        // background; hence the wait for the user record to lose its SessionId.
        assertEquals(LoginActivity.class.getName(), row(settings(), 4).getComponent().getClassName());
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !server.user("ann@example.com").has("SessionId");
            }
        });
        assertEquals("", App.getSessionId());
        // The old session id is put back on the user, and a request carrying it now gets return
        // value 0.
        user.setSessionId(session);
        Recorder after = new Recorder();
        FSService.getUser(context, user.getUserId(), after);
        assertEquals(0, FSService.getReturnValue(after.await().result));
    }
}
