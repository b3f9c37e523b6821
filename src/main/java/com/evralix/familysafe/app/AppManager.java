/*
 * Keeps every open BaseActivity in a static list so that all of them can be finished at once. Log
 * out and exit both use this, together with stopping EvralixService. Log out then starts the
 * log-on screen as a new task.
 */
package com.evralix.familysafe.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.evralix.familysafe.activity.LoginActivity;
import com.evralix.familysafe.bislogic.FSService;
import com.evralix.familysafe.config.Configuration;
import com.evralix.familysafe.service.EvralixService;

import java.util.ArrayList;
import java.util.List;

/**
 * The stack of open screens, so that log out and exit can end them all.
 */
public class AppManager {
    /**
     * In order of creation. Screens are added and removed by BaseActivity's onCreate and
     * onDestroy.
     */
    private static final List<Activity> activityStack = new ArrayList<Activity>();
    private static AppManager instance = null;

    public static synchronized AppManager getAppManager() {
        if (instance == null) {
            instance = new AppManager();
        }
        return instance;
    }

    public void addActivity(Activity activity) {
        activityStack.add(activity);
    }

    public void finishActivity(Activity activity) {
        activityStack.remove(activity);
        // Skips screens that are already finishing, so an activity that is being destroyed is not
        // finished twice.
        if (!activity.isFinishing()) {
            activity.finish();
        }
    }

    public void finishAllActivity() {
        // Iterates a copy, because finishActivity removes entries from activityStack and would
        // otherwise break the iteration.
        for (Activity activity : new ArrayList<Activity>(activityStack)) {
            finishActivity(activity);
        }
    }

    /**
     * Logs off on the server, ends the session and the background work here, and shows the log-on
     * screen.
     */
    public void logout(Context context) {
        // Called while the session id is still set; it is cleared only on the next line.
        FSService.logoff(context, null);
        App.setSessionId("");
        Configuration.setHasLogon(false);
        context.stopService(new Intent(context, EvralixService.class));
        finishAllActivity();
        Intent intent = new Intent(context, LoginActivity.class);
        // Needed because the context need not be an Activity, and starting an activity from
        // another context requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Ends every screen and the background service.
     */
    public void AppExit(Context context) {
        finishAllActivity();
        context.stopService(new Intent(context, EvralixService.class));
    }
}
