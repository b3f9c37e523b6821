/*
 * Test base for the profile and device screens that builds accounts, friendships and devices by
 * calling FSService directly, then finds the resulting entries in the current user's friend list.
 * Every helper works through App's current user. logOn and signIn replace it with a freshly parsed
 * FSUser, befriend switches to the other side and back, and friend and addDevice act as whoever is
 * current. The @After hook resets statics that outlive the activities between tests. smsNudge and
 * pickPhoto drive the dialogs and result intents those screens open.
 */
package com.evralix.familysafe.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.evralix.familysafe.AppTestBase;
import com.evralix.familysafe.R;
import com.evralix.familysafe.app.App;
import com.evralix.familysafe.bislogic.FSService;
import com.evralix.familysafe.model.FSGroupFriend;
import com.evralix.familysafe.model.FSUser;
import com.evralix.familysafe.utils.CommonUtils;
import com.evralix.familysafe.utils.JsonParser;

import org.json.JSONObject;
import org.junit.After;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * Accounts and devices made through FSService for the profile and device screens.
 */
public abstract class ProfileTestBase extends AppTestBase {
    protected final Context context = RuntimeEnvironment.getApplication();

    /** The SMS screens keep "receiver registered" in a static until they pause: cleared after each test. */
    @After
    public void clearReceiverFlags() {
        // The field is set by name through reflection, so renaming it in any of these screens
        // makes this hook fail after every test.
        for (Class<?> screen : new Class<?>[] {DeviceControlActivity.class, FunctionDeviceLightSettingActivity.class,
                GymUserInfoActivity.class}) {
            ReflectionHelpers.setStaticField(screen, "isReceiverRegisted", false);
        }
    }

    /** Registers, activates and logs on the account; it becomes the current user. */
    protected FSUser logOn(String account) throws Exception {
        Recorder register = new Recorder();
        FSService.register(context, account, "secret1", register);
        register.await();
        Recorder activate = new Recorder();
        FSService.validateUser(context, account, server.codeFor(account), activate);
        activate.await();
        // Signing in is kept separate so a test can log the same account on again after changing
        // it on the server.
        return signIn(account);
    }

    /** Logs the account on again: the current user is then what the server now has. */
    protected FSUser signIn(String account) throws Exception {
        Recorder logon = new Recorder();
        FSService.logon(context, account, "secret1", logon);
        // A new FSUser is made on each call, so objects returned by earlier calls keep their old
        // fields.
        FSUser user = new FSUser();
        JsonParser.convertObject(user, logon.await().result);
        App.setCurrentUser(user);
        return user;
    }

    /** a asks b to be friends and b agrees; a is the current user then. */
    protected void befriend(FSUser a, FSUser b) throws Exception {
        App.setCurrentUser(a);
        Recorder request = new Recorder();
        FSService.requestFriend(context, null, b.getUserName(), request);
        request.await();
        App.setCurrentUser(b);
        // The newest message on the server is taken to be the request just sent, so anything the
        // server stores after it would be agreed instead. With no messages at all, get(-1) throws.
        List<JSONObject> messages = server.messages();
        Recorder agree = new Recorder();
        FSService.agreeFriendRequest(context, a.getUserId(), messages.get(messages.size() - 1).getString("MessageId"),
                null, null, agree);
        agree.await();
        App.setCurrentUser(a);
    }

    /** The current user's friend entry for the account or device number. */
    protected FSGroupFriend friend(String account) throws Exception {
        Recorder friends = new Recorder();
        FSService.getGroupFriends(context, null, null, friends);
        // The reply's second element holds the friend list. Entries are matched by the server's
        // user id for the account, and optString gives an empty string when the record lacks one.
        for (FSGroupFriend f : CommonUtils.getFriendListFromResult(friends.await().result[1])) {
            if (f.getFriendUserId().equals(server.user(account).optString("UserId"))) {
                return f;
            }
        }
        // Returns null when no entry matches. With an empty friend list the server record is never
        // looked up.
        return null;
    }

    /** A device (RequestFuncFriend registers it) with the current user as its master. */
    protected FSGroupFriend addDevice(String number) throws Exception {
        Recorder request = new Recorder();
        FSService.requestFuncFriend(context, number, request);
        request.await();
        // The device number serves as the account name when the server record is looked up.
        return friend(number);
    }

    /** Waits for the SMS nudge a device screen shows once the server took its command (not the loading dialog). */
    protected static Dialog smsNudge() throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Only a dialog holding the save button counts, so a loading dialog shown first
                // keeps the wait going.
                Dialog latest = ShadowDialog.getLatestDialog();
                return latest != null && latest.findViewById(R.id.dialog_sms_save_bt) != null;
            }
        });
        return ShadowDialog.getLatestDialog();
    }

    /** Picks "gallery" in pickPhoto's list, then answers the gallery and the crop with a bitmap. */
    protected static void pickPhoto(Activity activity) {
        // Position 1 is the gallery entry. The crop request is only read from the queue after the
        // gallery result is received, so the two replies are answered in that order.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
        Intent gallery = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(android.net.Uri.parse("content://photo/1")));
        Intent crop = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The crop's reply carries a 16 by 16 bitmap in the "data" extra.
        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888)));
    }
}
