/*
 * Static helpers used across the app. They cover toasts and small dialogs, permission and
 * display-name rules, refresh broadcasts to other screens, parsing server lists into model
 * objects, and server calls through FSService. Results of those calls arrive in HttpResultCallback
 * on the UI thread; callbacks check msgCode 0 first, then the status from
 * FSService.getReturnValue, where 1 means success. Some helpers drive the auto check-in receiver
 * by broadcasting its startup action, and uploadCrashEmail sends the files CrashHandler wrote.
 */
package com.evralix.familysafe.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.evralix.familysafe.R;
import com.evralix.familysafe.activity.DeviceFriendsActivity;
import com.evralix.familysafe.activity.FenceListActivity;
import com.evralix.familysafe.activity.TrackActivity;
import com.evralix.familysafe.app.App;
import com.evralix.familysafe.app.AppManager;
import com.evralix.familysafe.bislogic.DeviceHelper;
import com.evralix.familysafe.bislogic.FSService;
import com.evralix.familysafe.bislogic.HttpResultCallback;
import com.evralix.familysafe.config.Configuration;
import com.evralix.familysafe.config.FSConst;
import com.evralix.familysafe.db.table.GroupFriendTable;
import com.evralix.familysafe.location.EvralixCheckinSchedulerSetupReceiver;
import com.evralix.familysafe.log.Logger;
import com.evralix.familysafe.model.FSFence;
import com.evralix.familysafe.model.FSGroupFriend;
import com.evralix.familysafe.model.FSLocation;
import com.evralix.familysafe.model.FSUpdate;
import com.evralix.familysafe.model.FSUser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.view.LineChartView;

import org.json.JSONObject;

/**
 * Helpers shared by the screens and services.
 */
public class CommonUtils {
    // camera output, and where the real-name certificate photo is read
    public static String TEMP_PORTRAIT_PATH = FileUtil.getProductFolder() + File.separator + "temp_portrait.jpg";

    public static void showToast(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static String getVersionName(Context context) {
        try {
            // An unknown package gives an empty name, which compareVersion reads as version 0.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Whether the server gave the current user this right (FSConst.P_* bit of ServerConfig).
     */
    public static boolean hasPermission(int permission) {
        FSUser user = App.getCurrentUser();
        // A bit test against ServerConfig. For example, ServerConfig 5 (binary 101) grants the bit
        // 4 but not 2. Nobody logged on means no right at all.
        return user != null && (user.getServerConfig() & permission) != 0;
    }

    public static boolean isNotDefaultAudio(String audioId) {
        // An empty id and the default id both count as no custom audio.
        return !TextUtils.isEmpty(audioId) && !FSConst.DEFAULT_INIT_ID.equals(audioId);
    }

    public static void sendRefreshMessageBroadcast() {
        App.getInstance().sendBroadcast(new Intent(FSConst.EXTRA_ACTION_UPDATE_MESSAGE));
    }

    /**
     * Re-arms the auto check-in at the check-in frequency.
     */
    public static void changeCheckInFrequence(Context context) {
        // With no period extra, the receiver falls back to the configured frequency and restarts
        // the alarm from now.
        context.sendBroadcast(checkInSchedulerIntent());
    }

    /**
     * While the user is tracked the auto check-in runs every TRACK_PERIOD, else at the check-in
     * frequency.
     */
    public static void setCheckInSchedulerForTrack(boolean isTracked) {
        Intent intent = checkInSchedulerIntent();
        if (isTracked) {
            // The long cast matters: the receiver reads the extra with getLongExtra, which ignores
            // an int extra and uses its default.
            intent.putExtra("period", (long) Configuration.TRACK_PERIOD);
        }
        // When not tracked, the plain intent sets the period back to the check-in frequency.
        App.getInstance().sendBroadcast(intent);
    }

    private static Intent checkInSchedulerIntent() {
        // Sent by action string rather than by class, so only receivers registered for this exact
        // action get it. Extra 1 is the receiver's startup action.
        Intent intent = new Intent("com.evralix.familysafe.chekin");
        intent.putExtra("action", EvralixCheckinSchedulerSetupReceiver.STARTUP_CHECKIN_SCHEDULER);
        return intent;
    }

    /**
     * The recorded alert voice.
     */
    public static byte[] convertMp3ToBytes() {
        return readFile(new File(FileUtil.getProductFolder() + File.separatorChar + "audiorecord.mp3"));
    }

    private static byte[] readFile(File file) {
        try {
            // The array is sized from the file length. For a missing file, opening the stream
            // throws and the empty array is returned.
            byte[] bytes = new byte[(int) file.length()];
            FileInputStream in = new FileInputStream(file);
            int read = 0;
            while (read < bytes.length) {
                // Loops because a single read may return fewer bytes than asked for.
                read += in.read(bytes, read, bytes.length - read);
            }
            in.close();
            return bytes;
        } catch (IOException e) {
            Logger.ex(e);
            return new byte[0];
        }
    }

    /**
     * Mails the crash logs that CrashHandler kept, and removes each once the server took it.
     */
    public static void uploadCrashEmail(Context context) {
        // listFiles gives null when the folder does not exist. In that case, or with nobody logged
        // on, nothing is sent.
        File[] logs = new File(FileUtil.getValidPath(context) + Configuration.LOCALE_CRASH_LOG__PATH).listFiles();
        if (logs == null || App.getCurrentUser() == null) {
            return;
        }
        for (final File log : logs) {
            // One mail per file, all requests started at once. A file is deleted only when its own
            // reply has code 0 and status 1, so failed files stay and are sent again on the next
            // call.
            FSService.sendEmail(context, Configuration.CRASH_LOG_RECEIVER, Configuration.CRASH_LOG_TITLE,
                    new String(readFile(log)), 0, new HttpResultCallback(context) {
                        @Override
                        public void notifyResult(int msgCode, String[] resultStringArray) {
                            if (msgCode == 0 && FSService.getReturnValue(resultStringArray) == 1) {
                                log.delete();
                            }
                        }
                    });
        }
    }

    public static String getFriendDisplayName(FSGroupFriend friend) {
        // A friendly name set for the friend wins over the nickname. If both are empty, the empty
        // nickname is returned.
        return !TextUtils.isEmpty(friend.getFriendlyName()) ? friend.getFriendlyName() : friend.getNickName();
    }

    public static String getUserDisplayName(FSUser user) {
        return !TextUtils.isEmpty(user.getNickName()) ? user.getNickName() : user.getUserName();
    }

    /**
     * A device without a name of its own shows its number.
     */
    public static String getFunctionDeviceDisplayName(FSGroupFriend friend) {
        String name = getFriendDisplayName(friend);
        // For example, with no friendly name and no nickname, the mobile number is shown.
        return !TextUtils.isEmpty(name) ? name : friend.getMobile();
    }

    /**
     * The built-in sample friends (parent, child, lover, pet) and the default user.
     */
    public static boolean isDefaultFriend(String friendUserId) {
        return Arrays.asList(FSConst.DEFAULTFRIEND_ID_PARENT, FSConst.DEFAULTFRIEND_ID_CHILD, FSConst.DEFAULTFRIEND_ID_LOVER,
                FSConst.DEFAULTFRIEND_ID_PET, FSConst.DefaultUserId).contains(friendUserId);
    }

    /**
     * The system account that only advertises; it is no friend to list.
     */
    public static boolean isAdvertisementUser(String friendUserId) {
        // The comparison ignores letter case.
        return FSConst.KOLA_AVATAR.equalsIgnoreCase(friendUserId);
    }

    public static void sendRefreshGroupFriendBroadcast(Context context) {
        // Two broadcasts, so the friend list and the group list both reload.
        context.sendBroadcast(new Intent(FSConst.EXTRA_ACTION_REFRESHUSERS));
        context.sendBroadcast(new Intent(FSConst.EXTRA_ACTION_REFRESHGROUPS));
    }

    public static List<FSGroupFriend> getFriendListFromResult(String result) {
        List<FSGroupFriend> friends = new ArrayList<FSGroupFriend>();
        // Each map in the parsed list becomes one friend filled by ObjectUtil, in the same order
        // as the list.
        for (Map<String, String> map : JsonParser.parseJsonToMapList(result)) {
            FSGroupFriend friend = new FSGroupFriend();
            ObjectUtil.getObjectFromMap(friend, map);
            friends.add(friend);
        }
        return friends;
    }

    public static List<FSFence> getGeoFencesFromResult(String result) {
        List<FSFence> fences = new ArrayList<FSFence>();
        for (Map<String, String> map : JsonParser.parseJsonToMapList(result)) {
            FSFence fence = new FSFence();
            ObjectUtil.getObjectFromMap(fence, map);
            fences.add(fence);
        }
        return fences;
    }

    /**
     * Gives the friend of the list with the same user id the friend's current location.
     */
    public static void updateFriendsListLocation(List<FSGroupFriend> friends, FSGroupFriend friend) {
        for (FSGroupFriend item : friends) {
            // Ids are compared ignoring letter case. Every matching entry is updated, and entries
            // with a null id are skipped.
            if (item.getFriendUserId() != null && item.getFriendUserId().equalsIgnoreCase(friend.getFriendUserId())) {
                item.setCurLocation(friend.getCurLocation());
            }
        }
    }

    /**
     * Keeps the id of the logged-on user's SOS group (GetUserGroups).
     */
    public static void getSOSGroupID(Context context) {
        FSService.getUserGroups(context, new HttpResultCallback(context) {
            @Override
            public void notifyResult(int msgCode, String[] resultStringArray) {
                // There is no super call and no message, so a failure here is silent.
                if (msgCode == 0 && FSService.getReturnValue(resultStringArray) == 1) {
                    for (Map<String, String> group : FSService.getReturnList(resultStringArray)) {
                        // GroupTypeId arrives as text, so the SOS type number is compared as a
                        // string. If several SOS groups are listed, the last one is kept.
                        if (String.valueOf(FSConst.GroupType_SOS).equals(group.get("GroupTypeId"))) {
                            Configuration.setString(Configuration.GROUP_ID_SOS, group.get("GroupId"));
                        }
                    }
                }
            }
        });
    }

    /**
     * Ends the friendship on the server, then drops the friend here and tells the lists.
     */
    public static void deleteGroupFriend(final Activity activity, final FSGroupFriend friend, final boolean finishActivity) {
        FSService.deleteGroupFriend(activity, friend.getGroupFriendId(), friend.getGroupId(), new HttpResultCallback(activity) {
            @Override
            public void notifyResult(int msgCode, String[] resultStringArray) {
                // super.notifyResult runs for every code; the rest only acts on code 0.
                super.notifyResult(msgCode, resultStringArray);
                if (msgCode != 0) {
                    return;
                }
                int status = FSService.getReturnValue(resultStringArray);
                // The local row is removed only after the server confirms, so a failed call leaves
                // the friend listed. Other statuses show the error text followed by the number,
                // for example the text plus 3.
                if (status == 1) {
                    GroupFriendTable.deleteRecord(friend.getGroupFriendId());
                    sendRefreshGroupFriendBroadcast(activity);
                    if (finishActivity) {
                        activity.finish();
                    }
                } else {
                    showToast(activity, activity.getString(R.string.unkown_error) + status);
                }
            }
        });
    }

    /**
     * Asks first, then deletes the friend.
     */
    public static void deleteSelectedFriend(final Activity activity, final FSGroupFriend friend, final boolean finishActivity) {
        final Dialog dialog = new Dialog(activity, R.style.Dialog);
        dialog.setContentView(R.layout.dialog_delete_friend);
        dialog.findViewById(R.id.dialog_ad_cancel_bt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        dialog.findViewById(R.id.dialog_ad_forward_bt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes before the request starts, so the confirm button cannot send
                // the request twice.
                dialog.cancel();
                deleteGroupFriend(activity, friend, finishActivity);
            }
        });
        dialog.show();
    }

    /**
     * Asks the friend or device to report its location now.
     */
    public static void requestUpdateLocation(final Context context, String friendUserId, boolean isDevice) {
        FSService.sendRequestToUser(context, friendUserId, new HttpResultCallback(context) {
            @Override
            public void notifyResult(int msgCode, String[] resultStringArray) {
                super.notifyResult(msgCode, resultStringArray);
                if (msgCode == 0) {
                    // A toast appears only on code 0: status 1 shows "sent", and any other status
                    // shows "failed".
                    showToast(context, FSService.getReturnValue(resultStringArray) == 1
                            ? R.string.text_request_location_sent : R.string.text_request_location_failed);
                }
            }
        });
    }

    /**
     * Starts (then shows the real-time track) or ends the friend's real-time tracking.
     */
    public static void sendRealTimeTrackCommand(final Activity activity, final boolean start, final FSGroupFriend friend,
                                                final boolean finishActivity) {
        // Starting uses the fixed trace command. Stopping builds a command with trace set to 0
        // through DeviceHelper.
        String command = FSConst.TRACE_COMMAND;
        if (!start) {
            try {
                command = DeviceHelper.deviceStartCommand(new JSONObject().put("trace", 0));
            } catch (Exception e) {
                Logger.ex(e);
            }
        }
        FSService.SendCommand(activity, friend.getFriendUserId(), command, new HttpResultCallback(activity) {
            @Override
            public void notifyResult(int msgCode, String[] resultStringArray) {
                super.notifyResult(msgCode, resultStringArray);
                if (msgCode != 0) {
                    return;
                }
                // A successful start opens the live track, not the history. A failed start shows
                // its status, and a stop shows nothing either way.
                if (start && FSService.getReturnValue(resultStringArray) == 1) {
                    enterTrackActivity(activity, friend, false);
                } else if (start) {
                    showToast(activity, activity.getString(R.string.unkown_error) + FSService.getReturnValue(resultStringArray));
                }
                // The calling screen closes on any code-0 reply, even when the status was a
                // failure.
                if (finishActivity) {
                    activity.finish();
                }
            }
        });
    }

    public static void enterTrackActivity(Activity activity, FSGroupFriend friend, boolean isHistTrack) {
        Intent intent = new Intent(activity, TrackActivity.class);
        // false opens the live track, true the history.
        intent.putExtra("isHistTrack", isHistTrack);
        intent.putExtra("friend", friend);
        activity.startActivity(intent);
    }

    public static void enterGeoFenceActivity(Activity activity, FSGroupFriend friend, List<FSFence> fences) {
        Intent intent = new Intent(activity, FenceListActivity.class);
        intent.putExtra("FriendUserId", friend.getFriendUserId());
        intent.putExtra("GroupId", friend.getGroupId());
        intent.putExtra("FriendlyName", getFriendDisplayName(friend));
        if (fences != null) {
            // The list goes as Serializable, so its elements must be Serializable too, which
            // FSFence is. Without fences the key is left out.
            intent.putExtra("fenceList", (Serializable) fences);
        }
        activity.startActivity(intent);
    }

    public static void enterDeviceFriendsActivity(Activity activity, FSGroupFriend friend) {
        Intent intent = new Intent(activity, DeviceFriendsActivity.class);
        intent.putExtra("FriendUserId", friend.getFriendUserId());
        activity.startActivity(intent);
    }

    /**
     * Switch account: back to the log-on screen, logged off locally.
     */
    public static void enterLoginActivity(Activity activity) {
        // The log-on flag is cleared before the log-on screen starts, so the auto check-in stops
        // queuing fixes at once.
        Configuration.setHasLogon(false);
        activity.startActivity(new Intent(activity, com.evralix.familysafe.activity.LoginActivity.class));
        activity.finish();
    }

    public static void logout(Activity activity) {
        AppManager.getAppManager().logout(activity);
    }

    /**
     * Asks for the building, floor and room of the user's place and sends them.
     */
    public static void AddAccurateAddrPre(final Context context, final String userId, boolean isDevice) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        final EditText building = addEdit(layout, R.string.text_accurate_building);
        final EditText floor = addEdit(layout, R.string.text_accurate_floor);
        final EditText room = addEdit(layout, R.string.text_accurate_room);
        new AlertDialog.Builder(context).setTitle(R.string.text_accurate_address).setView(layout)
                .setNegativeButton(R.string.text_cancel, null)
                .setPositiveButton(R.string.text_save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // All three texts are trimmed, and an empty field is sent as an empty
                        // string.
                        FSService.addAccurateAddress(context, userId, building.getText().toString().trim(),
                                floor.getText().toString().trim(), room.getText().toString().trim(), 1, new HttpResultCallback(context) {
                                    @Override
                                    public void notifyResult(int msgCode, String[] resultStringArray) {
                                        super.notifyResult(msgCode, resultStringArray);
                                        if (msgCode == 0) {
                                            showToast(context, FSService.getReturnValue(resultStringArray) == 1
                                                    ? R.string.text_modify_success : R.string.text_modify_failed);
                                        }
                                    }
                                });
                    }
                }).show();
    }

    /**
     * Each field is added below the previous one in the vertical layout.
     */
    private static EditText addEdit(LinearLayout layout, int hint) {
        EditText edit = new EditText(layout.getContext());
        edit.setHint(hint);
        layout.addView(edit);
        return edit;
    }

    /**
     * Compares the server's newest version with this one; offers the download when it is newer.
     * A check the user asked for (from a screen) also says when this is the newest.
     */
    public static void checkVersion(final Context context, final boolean manual) {
        FSService.GetVersion(context, new HttpResultCallback(context) {
            @Override
            public void notifyResult(int msgCode, String[] resultStringArray) {
                // Only a manual check lets super.notifyResult handle the reply; a background check
                // stays quiet about it.
                if (manual) {
                    super.notifyResult(msgCode, resultStringArray);
                }
                if (msgCode != 0) {
                    return;
                }
                FSUpdate update = new FSUpdate();
                // A return other than 1 or a missing VersionName ends the check without any
                // message.
                if (JsonParser.convertObject(update, resultStringArray) != 1 || update.getVersionName() == null) {
                    return;
                }
                // A result of 0 or less means the server's version is not newer. For example,
                // server 1.9 against installed 1.10 gives -1.
                if (compareVersion(update.getVersionName(), getVersionName(context)) <= 0) {
                    if (manual) {
                        showToast(context, R.string.text_version_newest);
                    }
                } else if (context instanceof Activity) {
                    new AlertDialog.Builder(context).setTitle(R.string.text_version_new)
                            .setMessage(update.getVersionName())
                            .setNegativeButton(R.string.text_cancel, null)
                            .setPositiveButton(R.string.text_version_download, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The download link opens in whatever app handles ACTION_VIEW
                                    // for that URL.
                                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Configuration.URL_APK_DOWNLOAD)));
                                }
                            }).show();
                } else {
                    showToast(context, context.getString(R.string.text_version_new) + " " + update.getVersionName());
                }
            }
        });
    }

    /**
     * Compares dotted version names number by number ("1.10" is newer than "1.9").
     */
    static int compareVersion(String left, String right) {
        String[] l = left.split("\\.");
        String[] r = right.split("\\.");
        // Missing parts count as 0, so 1.2 equals 1.2.0. Tracing "1.10" against "1.9": the parts 1
        // and 1 match, then 10 > 9 gives 1.
        for (int i = 0; i < Math.max(l.length, r.length); i++) {
            int a = i < l.length ? parseInt(l[i]) : 0;
            int b = i < r.length ? parseInt(r[i]) : 0;
            if (a != b) {
                return a < b ? -1 : 1;
            }
        }
        return 0;
    }

    private static int parseInt(String text) {
        try {
            // The text is trimmed, so " 3" reads as 3. Anything unparsable, including an empty
            // part, gives 0.
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * The downloaded alert voice, or null when it is not here.
     */
    public static File getAudioFromLocal(String audioId) {
        // Looks for <audioId>.mp3 in the product folder.
        File file = new File(FileUtil.getProductFolder() + File.separator + audioId + ".mp3");
        return file.exists() ? file : null;
    }

    /**
     * Switches the map provider and tells the screens.
     */
    public static void setMapType(Context context, boolean isGoogle) {
        // Only Google or Baidu can be chosen here. Screens listening for MAP_CHANGED are told
        // after the setting is saved.
        Configuration.setMapProvider(isGoogle ? Configuration.Google : Configuration.Baidu);
        context.sendBroadcast(new Intent(FSConst.EXTRA_ACTION_MAP_CHANGED));
    }

    /**
     * Says that this device does not have the feature.
     */
    public static void showADDialog(Context context) {
        new AlertDialog.Builder(context).setMessage(R.string.text_device_not_supported)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    public static void launchCall(Context context, String number) {
        // ACTION_DIAL only fills in the dialer; the user still places the call.
        context.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number)));
    }

    public static void openNetworkSetting(Context context) {
        context.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
    }

    /**
     * Camera (request 1, into TEMP_PORTRAIT_PATH) or gallery (request 2).
     */
    public static void pickPhoto(final Activity activity) {
        new AlertDialog.Builder(activity).setItems(R.array.pick_photo, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Item 0 is the camera and any other item opens the gallery. The camera writes the
                // full photo to the fixed path instead of returning it, so the result handling for
                // request 1 must read that file.
                if (which == 0) {
                    Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    camera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(TEMP_PORTRAIT_PATH)));
                    activity.startActivityForResult(camera, 1);
                } else {
                    Intent gallery = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    gallery.setType("image/*");
                    activity.startActivityForResult(gallery, 2);
                }
            }
        }).show();
    }

    /**
     * Crops the photo to a square that comes back as the "data" bitmap (request 3).
     */
    public static void startPhotoZoom(Activity activity, Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        // With the 1:1 aspect, the crop comes back as a 160 by 160 pixel bitmap.
        intent.putExtra("outputX", 160);
        intent.putExtra("outputY", 160);
        intent.putExtra("return-data", true);
        activity.startActivityForResult(intent, 3);
    }

    /**
     * The user's portrait ids, newest first, from PortraitIdQueue (comma separated).
     */
    public static List<String> getPortraitIDs(FSUser user) {
        List<String> ids = new ArrayList<String>();
        if (!TextUtils.isEmpty(user.getPortraitIdQueue())) {
            // Empty and blank entries are dropped: "a, ,b," gives [a, b].
            for (String id : user.getPortraitIdQueue().split(",")) {
                if (id.trim().length() > 0) {
                    ids.add(id.trim());
                }
            }
        }
        return ids;
    }

    public static void setPortraitIDs(FSUser user, List<String> ids) {
        // Joined without spaces, so getPortraitIDs reads back the same list.
        user.setPortraitIdQueue(TextUtils.join(",", ids));
    }

    /**
     * Date picker that writes the chosen day into the text view as yyyy-M-d.
     */
    public static void birthdayChooser(Context context, final TextView textView) {
        Calendar calendar = Calendar.getInstance();
        String text = textView.getText().toString().trim();
        // Text that cannot be parsed keeps today as the start day.
        if (DateUtil.parseDate(text) != null) {
            calendar.setTime(DateUtil.parseDate(text));
        }
        new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                Calendar chosen = Calendar.getInstance();
                // The picker gives a 0-based month, matching Calendar, so March arrives as 2. The
                // time of day stays the current one.
                chosen.set(year, month, day);
                textView.setText(DateUtil.dateToString(chosen.getTime()));
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    public static int getPixelsFromDp(Context context, int dp) {
        // For example, 24 dp on a screen of density 2.0 gives 48 px; the cast truncates any
        // fraction.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static void setKeyboardVisible(View view, boolean visible) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (visible) {
            view.requestFocus();
            // Focus comes first because the keyboard attaches to the focused view.
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        } else {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * A "no data" text laid over the screen, for a list's empty view.
     */
    public static View getEmptyView(Context context) {
        TextView empty = new TextView(context);
        empty.setText(R.string.text_no_data);
        empty.setGravity(Gravity.CENTER);
        // The view starts hidden so a list's empty-view handling can show it. It is only added
        // over the content when the context is an Activity.
        empty.setVisibility(View.GONE);
        if (context instanceof Activity) {
            ((ViewGroup) ((Activity) context).findViewById(android.R.id.content)).addView(empty,
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        return empty;
    }

    /**
     * A numbered round marker for the track's points.
     */
    public static View getHistNumMarkerView(Context context, int number) {
        TextView marker = new TextView(context);
        marker.setText(String.valueOf(number));
        marker.setGravity(Gravity.CENTER);
        marker.setTextColor(Color.WHITE);
        marker.setBackgroundResource(R.drawable.hist_num_marker);
        // A 24 dp square, so the marker keeps the same physical size on any density.
        int size = getPixelsFromDp(context, 24);
        marker.setLayoutParams(new ViewGroup.LayoutParams(size, size));
        return marker;
    }

    public static Bitmap viewToBitmap(View view) {
        // Measured with no limits, so the view takes its natural size. A zero size is raised to 1
        // px because createBitmap rejects a width or height of 0.
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(unspecified, unspecified);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getMeasuredWidth()), Math.max(1, view.getMeasuredHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Temperature and humidity of the locations (in check-in order) as two lines.
     */
    public static View generateChart(Context context, List<FSLocation> locations) {
        List<PointValue> temperature = new ArrayList<PointValue>();
        List<PointValue> humidity = new ArrayList<PointValue>();
        // x is the index in the list, not a time, so the points are evenly spaced whatever the
        // check-in times were.
        for (int i = 0; i < locations.size(); i++) {
            temperature.add(new PointValue(i, (float) locations.get(i).getTemp()));
            humidity.add(new PointValue(i, (float) locations.get(i).getHumi()));
        }
        List<Line> lines = new ArrayList<Line>();
        // Red is temperature and blue is humidity, both on the one left axis.
        lines.add(new Line(temperature).setColor(Color.RED));
        lines.add(new Line(humidity).setColor(Color.BLUE));
        LineChartData data = new LineChartData(lines);
        data.setAxisXBottom(new Axis());
        data.setAxisYLeft(new Axis().setName(context.getString(R.string.temperature) + "/" + context.getString(R.string.humidity)));
        LineChartView chart = new LineChartView(context);
        chart.setBackgroundColor(Color.WHITE);
        chart.setLineChartData(data);
        return chart;
    }

    /**
     * Names the friend just chosen in the gallery, above it.
     */
    public static void showQuickMenu(Context context, View anchor, FSGroupFriend friend) {
        TextView name = new TextView(context);
        name.setText(getFriendDisplayName(friend));
        name.setTextColor(Color.WHITE);
        name.setPadding(16, 8, 16, 8);
        PopupWindow popup = new PopupWindow(name, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Black at 0xCC alpha. With a background set, outside touches can dismiss the popup.
        popup.setBackgroundDrawable(new ColorDrawable(0xCC000000));
        popup.setOutsideTouchable(true);
        // showAsDropDown places the popup at the anchor's bottom-left corner, below the anchor
        // when there is room.
        popup.showAsDropDown(anchor);
    }
}
