/*
 * Resolves the storage root, preferring external app files and falling back to internal ones, then
 * builds and creates the product folder beneath it using the App singleton as context.
 */
package com.evralix.familysafe.utils;

import android.content.Context;

import com.evralix.familysafe.app.App;
import com.evralix.familysafe.config.Configuration;

import java.io.File;

/**
 * Where the app keeps its files (logs, crash logs, recordings, photos).
 */
public class FileUtil {

    /**
     * The app's external files folder, or its internal one when there is no external storage;
     * null without a context.
     */
    public static String getValidPath(Context context) {
        if (context == null) {
            return null;
        }
        File dir = context.getExternalFilesDir(null);
        // getExternalFilesDir returns null when external storage is unavailable, which is when the
        // internal directory is used.
        return (dir != null ? dir : context.getFilesDir()).getAbsolutePath();
    }

    /**
     * The product folder under the valid path, made when missing.
     */
    public static String getProductFolder() {
        File folder = new File(getValidPath(App.getInstance()) + Configuration.LOCALE_FILE_ROOT_PATH);
        // mkdirs also creates missing parents and does nothing when the folder already exists, so
        // repeated calls are harmless.
        folder.mkdirs();
        return folder.getAbsolutePath();
    }
}
