package com.evralix.familysafe.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.evralix.familysafe.app.App;
import com.evralix.familysafe.bislogic.FSService;
import com.evralix.familysafe.bislogic.HttpResultCallback;
import com.evralix.familysafe.config.Configuration;
import com.evralix.familysafe.config.FSConst;
import com.evralix.familysafe.location.EvralixCheckinSchedulerSetupReceiver;
import com.evralix.familysafe.log.Logger;
import com.evralix.familysafe.model.FSUser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Helpers shared by the screens and services.
 */
public class CommonUtils {

    public static void showToast(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static String getVersionName(Context context) {
        try {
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
        return user != null && (user.getServerConfig() & permission) != 0;
    }

    public static boolean isNotDefaultAudio(String audioId) {
        return !TextUtils.isEmpty(audioId) && !FSConst.DEFAULT_INIT_ID.equals(audioId);
    }

    public static void sendRefreshMessageBroadcast() {
        App.getInstance().sendBroadcast(new Intent(FSConst.EXTRA_ACTION_UPDATE_MESSAGE));
    }

    /**
     * Re-arms the auto check-in at the check-in frequency.
     */
    public static void changeCheckInFrequence(Context context) {
        context.sendBroadcast(checkInSchedulerIntent());
    }

    /**
     * While the user is tracked the auto check-in runs every TRACK_PERIOD, else at the check-in
     * frequency.
     */
    public static void setCheckInSchedulerForTrack(boolean isTracked) {
        Intent intent = checkInSchedulerIntent();
        if (isTracked) {
            intent.putExtra("period", (long) Configuration.TRACK_PERIOD);
        }
        App.getInstance().sendBroadcast(intent);
    }

    private static Intent checkInSchedulerIntent() {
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
            byte[] bytes = new byte[(int) file.length()];
            FileInputStream in = new FileInputStream(file);
            int read = 0;
            while (read < bytes.length) {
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
        File[] logs = new File(FileUtil.getValidPath(context) + Configuration.LOCALE_CRASH_LOG__PATH).listFiles();
        if (logs == null || App.getCurrentUser() == null) {
            return;
        }
        for (final File log : logs) {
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
}
