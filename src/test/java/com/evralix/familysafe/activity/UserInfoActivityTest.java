/*
 * Drives UserInfoActivity through Robolectric against the stub server from ProfileTestBase, for
 * the user's own profile (opened with the isCurrentUser extra) and for a friend's profile (opened
 * with a GroupFriend extra). Each test logs on, builds the screen and clicks its views. The
 * activity's requests finish in the background, so each test then polls with waitFor until a
 * toast, a field of App.getCurrentUser() or a server record shows the request is done. Results are
 * checked on both sides: the stub server's stored user or message JSON, and the local current user
 * or the started intents.
 */
package com.evralix.familysafe.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.EditText;
import android.widget.TextView;

import com.evralix.familysafe.R;
import com.evralix.familysafe.app.App;
import com.evralix.familysafe.model.FSGroupFriend;
import com.evralix.familysafe.model.FSUser;
import com.evralix.familysafe.view.SwitchButton;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

/**
 * The own profile and a friend's profile (UserInfoActivity).
 */
public class UserInfoActivityTest extends ProfileTestBase {

    /**
     * Builds a new, fully set-up screen for the logged-on user on each call. Tests call it again
     * to see what a newly opened screen loads from stored state, rather than what an older
     * instance still holds in its views.
     */
    private UserInfoActivity own() {
        return Robolectric.buildActivity(UserInfoActivity.class,
                new Intent(context, UserInfoActivity.class).putExtra("isCurrentUser", true)).setup().get();
    }

    /**
     * Returns the view's current text as a String. It throws ClassCastException if the id does not
     * name a TextView; an EditText counts as one.
     */
    private static String text(UserInfoActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Checks the title bar button's edit/save toggle, and that a save reaches both the server
     * record and App.getCurrentUser().
     */
    @Test
    public void editedProfileIsKeptByServerAndLocalUser() throws Exception {
        logOn("ann@example.com");
        final UserInfoActivity screen = own();
        // Right after log on, both the register account field and the email field show the log on
        // name.
        assertEquals("ann@example.com", text(screen, R.id.tv_userinfo_registeraccount));
        assertEquals("ann@example.com", text(screen, R.id.tv_userinfo_email));

        // The first click switches to edit mode, which the save label on the button confirms; the
        // fields below are edited only after this click.
        screen.findViewById(R.id.titlebar_right_widget).performClick();
        assertEquals(screen.getString(R.string.text_save), text(screen, R.id.titlebar_right_widget));
        ((EditText) screen.findViewById(R.id.tv_userinfo_username)).setText("Ann");
        ((EditText) screen.findViewById(R.id.tv_userinfo_phonenum)).setText("13800138000");
        ((TextView) screen.findViewById(R.id.tv_userinfo_birthday)).setText("1990-5-17");
        ((SwitchButton) screen.findViewById(R.id.chk_userinfo_locationshare)).setChecked(true);
        // The second click saves in the background, so nothing is read until the success toast
        // appears.
        screen.findViewById(R.id.titlebar_right_widget).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen.getString(R.string.text_modify_success).equals(ShadowToast.getTextOfLatestToast());
            }
        });

        assertEquals("Ann", server.user("ann@example.com").getString("NickName"));
        assertEquals("13800138000", server.user("ann@example.com").getString("Mobile"));
        assertTrue(server.user("ann@example.com").getBoolean("Gender"));
        assertEquals("Ann", App.getCurrentUser().getNickName());
        // After a successful save the button goes back to the edit label.
        assertEquals(screen.getString(R.string.text_edit), text(screen, R.id.titlebar_right_widget));
        // A newly built screen shows the birthday, so the value was stored and did not just stay
        // in the edited view.
        assertEquals("1990-5-17", text(own(), R.id.tv_userinfo_birthday));
    }

    /**
     * Follows the portrait path: pick a photo while editing, wait until the upload sets the
     * portrait id, check that a new screen loads the uploaded image, then remove the id from the
     * portrait queue.
     */
    @Test
    public void pickedPortraitIsUploadedServedAndRemovedFromTheQueue() throws Exception {
        logOn("ann@example.com");
        final UserInfoActivity screen = own();
        screen.findViewById(R.id.titlebar_right_widget).performClick();
        // Clicking the portrait in edit mode starts the photo pick, which pickPhoto from the base
        // class answers.
        screen.findViewById(R.id.img_userinfo_portrait).performClick();
        pickPhoto(screen);
        // The portrait id stays null until the upload finishes and the current user is updated.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return App.getCurrentUser().getPortraitId() != null;
            }
        });
        String id = App.getCurrentUser().getPortraitId();
        assertEquals(server.user("ann@example.com").getString("PortraitId"), id);

        // The image is fetched after the screen is built, so its drawable is polled rather than
        // read once.
        final ImageView portrait = (ImageView) own().findViewById(R.id.img_userinfo_portrait);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // the uploaded 16 px image, not the 48 px default portrait
                return ((BitmapDrawable) portrait.getDrawable()).getBitmap().getWidth() == 16;
            }
        });

        // Signing in again reloads the user from the server; its portrait queue now holds only the
        // uploaded id.
        signIn("ann@example.com");
        assertEquals(id, App.getCurrentUser().getPortraitIdQueue());
        final UserInfoActivity again = own();
        // removePortrait is private, so it is called by reflection with the id as its single
        // String argument.
        ReflectionHelpers.callInstanceMethod(again, "removePortrait", ReflectionHelpers.ClassParameter.from(String.class, id));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return again.getString(R.string.text_edituserinfo_deletesuccess).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // Removing the only id leaves the queue as an empty string, not null, both locally and on
        // the server.
        assertEquals("", App.getCurrentUser().getPortraitIdQueue());
        assertEquals("", server.user("ann@example.com").getString("PortraitIdQueue"));
    }

    /**
     * Polls until the latest toast equals text. equals is called on text, so while no toast has
     * been shown the check is simply false.
     */
    private static void waitForToast(final String text) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    /**
     * Walks through the email code dialog: request a code, enter a wrong one, enter the right one,
     * then save again.
     */
    @Test
    public void emailCodeValidatesTheEmailOnce() throws Exception {
        logOn("ann@example.com");
        UserInfoActivity screen = own();
        // nothing in the program opens the code dialog yet
        ReflectionHelpers.callInstanceMethod(screen, "showValidCodeDialog", ReflectionHelpers.ClassParameter.from(boolean.class, true));
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.dialog_valid_code_getcode_tv).performClick();
        waitForToast(screen.getString(R.string.text_valid_code_send_to_email_tips));
        // The stub server records every email it sends; the last one holds the recipient under to
        // and the code under c.
        JSONObject mail = server.sentEmails().get(server.sentEmails().size() - 1);
        assertEquals("ann@example.com", mail.getString("to"));

        EditText code = (EditText) dialog.findViewById(R.id.dialog_valid_code_et);
        // Putting x in front makes the code wrong while it still contains the real characters.
        code.setText("x" + mail.getString("c"));
        dialog.findViewById(R.id.dialog_valid_code_save_bt).performClick();
        // The failure toast is the failure text with 2 appended, and the dialog stays open for
        // another try.
        waitForToast(screen.getString(R.string.text_validate_failed) + 2);
        assertTrue(dialog.isShowing());

        code.setText(mail.getString("c"));
        dialog.findViewById(R.id.dialog_valid_code_save_bt).performClick();
        waitForToast(screen.getString(R.string.text_validate_success));
        // A correct code closes the dialog and marks the email validated on both the current user
        // and the server record.
        assertFalse(dialog.isShowing());
        assertTrue(App.getCurrentUser().getEmailValidated());
        assertTrue(server.user("ann@example.com").getBoolean("EmailValidated"));

        // A further save after validation must add exactly one toast, the already-activated text,
        // and must not validate again.
        int toasts = ShadowToast.shownToastCount();
        dialog.findViewById(R.id.dialog_valid_code_save_bt).performClick();
        waitForToast(screen.getString(R.string.text_validate_emailactivited));
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
    }

    /**
     * Checks the three account buttons. Change password passes the user id, and switch account and
     * log out both open LoginActivity and finish the screen.
     */
    @Test
    public void accountButtons() throws Exception {
        FSUser ann = logOn("ann@example.com");
        UserInfoActivity screen = own();
        screen.findViewById(R.id.forgot_pwd_bt).performClick();
        Intent change = shadowOf(screen).getNextStartedActivity();
        assertEquals(ChangePasswordActivity.class.getName(), change.getComponent().getClassName());
        assertEquals(ann.getUserId(), change.getStringExtra("UserId"));

        screen.findViewById(R.id.switch_account_bt).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());

        // A new screen is built because the previous one is finishing after switch account.
        screen = own();
        screen.findViewById(R.id.login_out_bt).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
        // Log out ends the server session in the background; the server record loses its SessionId
        // key once that is done.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return !server.user("ann@example.com").has("SessionId");
            }
        });
    }

    /**
     * Opens bob's profile from ann's side through a GroupFriend extra, then checks the share
     * switch, the location request, history track, fences and removal of the friend.
     */
    @Test
    public void friendProfileSharesAndLeadsToTheFriendsJobs() throws Exception {
        FSUser bob = logOn("bob@example.com");
        FSUser ann = logOn("ann@example.com");
        befriend(ann, bob);
        FSGroupFriend friend = friend("bob@example.com");
        final UserInfoActivity screen = Robolectric.buildActivity(UserInfoActivity.class,
                new Intent(context, UserInfoActivity.class).putExtra("GroupFriend", friend)).setup().get();
        // The friend's details load in the background, so the test waits until the register
        // account field shows bob's log on name.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "bob@example.com".equals(text(screen, R.id.tv_userinfo_registeraccount));
            }
        });
        SwitchButton share = (SwitchButton) screen.findViewById(R.id.chk_userinfo_locationshare);
        // The switch starts checked for the befriended pair, and opening the screen alone must not
        // produce any toast.
        assertTrue(share.isChecked());
        friend("bob@example.com"); // one more round trip: a change sent on opening would be done by now
        assertEquals(0, ShadowToast.shownToastCount());

        // Unchecking the switch sends a change; after its success toast, the friend's rights mask
        // read back from the server is 0.
        share.setChecked(false);
        waitForToast(screen.getString(R.string.text_modify_success));
        assertEquals(0, friend("bob@example.com").getRightMask());

        screen.findViewById(R.id.control_hint).performClick();
        screen.findViewById(R.id.ray_refresh_img).performClick();
        waitForToast(screen.getString(R.string.text_request_location_sent));
        // The last stored message is the location request, addressed to bob's user id with
        // MessageType 1.
        JSONObject request = server.messages().get(server.messages().size() - 1);
        assertEquals(bob.getUserId(), request.getString("ToUserOrGroupId"));
        assertEquals(1, request.getInt("MessageType"));

        // History track opens TrackActivity with isHistTrack true; geofence opens
        // FenceListActivity with bob's user id under FriendUserId.
        screen.findViewById(R.id.ray_histtrack_img).performClick();
        Intent track = shadowOf(screen).getNextStartedActivity();
        assertEquals(TrackActivity.class.getName(), track.getComponent().getClassName());
        assertTrue(track.getBooleanExtra("isHistTrack", false));
        screen.findViewById(R.id.ray_geofence_img).performClick();
        Intent fences = shadowOf(screen).getNextStartedActivity();
        assertEquals(FenceListActivity.class.getName(), fences.getComponent().getClassName());
        assertEquals(bob.getUserId(), fences.getStringExtra("FriendUserId"));

        // Delete asks for confirmation, and the dialog's forward button confirms it. The screen
        // then finishes, and bob is no longer among ann's friends.
        screen.findViewById(R.id.ray_delete_img).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ad_forward_bt).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen.isFinishing();
            }
        });
        assertEquals(null, friend("bob@example.com"));
    }
}
