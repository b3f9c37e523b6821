/*
 * The Application that runs first in the process. It sets up the database, the crash handler and
 * the image loader. It also keeps the signed-in user in a static field backed by CurUserTable, so
 * the user survives a process restart. The last own location is kept in memory only.
 */
package com.evralix.familysafe.app;

import android.app.Application;
import android.content.Intent;

import com.evralix.familysafe.db.DatabaseHelper;
import com.evralix.familysafe.db.table.CurUserTable;
import com.evralix.familysafe.log.CrashHandler;
import com.evralix.familysafe.model.FSUser;
import com.evralix.familysafe.model.MyLocation;
import com.evralix.familysafe.service.EvralixService;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * The application: opens the database, installs the crash handler and the image loader, and
 * keeps the signed-in user (persisted in CurUserTable) and the last own fix.
 */
public class App extends Application {
    /**
     * Null until onCreate runs; getInstance() returns this same field.
     */
    public static App AppInstance = null;

    private static FSUser currentUser = null;
    private static MyLocation currentUserLocation = null;

    public static App getInstance() {
        return AppInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AppInstance = this;
        // The database comes first because getCurrentUser reads CurUserTable on demand.
        DatabaseHelper.Init(this);
        CrashHandler.getInstance(this);
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }

    /**
     * After a restart of the process the user comes back from CurUserTable.
     */
    public static FSUser getCurrentUser() {
        if (currentUser == null) {
            // If the table holds no user this stays null, and the next call asks the table again.
            currentUser = CurUserTable.getCurrentUser();
        }
        return currentUser;
    }

    public static void setCurrentUser(FSUser user) {
        currentUser = user;
        // Null signs out: the stored user is deleted, so a restart finds no one.
        if (user == null) {
            CurUserTable.deleteCurUser();
        } else {
            CurUserTable.addCurrentUser(user);
        }
    }

    public static String getCurrentUserId() {
        FSUser user = getCurrentUser();
        // Gives "" instead of null both when no one is signed in and when the id is missing.
        return user == null || user.getUserId() == null ? "" : user.getUserId();
    }

    public static String getSessionId() {
        FSUser user = getCurrentUser();
        return user == null || user.getSessionId() == null ? "" : user.getSessionId();
    }

    public static void setSessionId(String sessionId) {
        FSUser user = getCurrentUser();
        // With no user signed in the session id is not kept anywhere.
        if (user != null) {
            user.setSessionId(sessionId);
            CurUserTable.modifyCurrentUser(user);
        }
    }

    public static MyLocation getCurrentUserLocation() {
        return currentUserLocation;
    }

    public static void setCurrentUserLocation(MyLocation location) {
        // Not persisted, so it is null again after a process restart.
        currentUserLocation = location;
    }

    public void startAppService() {
        startService(new Intent(this, EvralixService.class));
    }
}
