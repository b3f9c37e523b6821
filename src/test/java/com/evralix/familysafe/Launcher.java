/*
 * Boots the app the way a launcher would, as a single Robolectric test. It starts a stub server
 * and sets the server address, then finds the activity that answers MAIN with LAUNCHER in this
 * package and runs it through its full lifecycle. It then walks the window's view tree, prints the
 * visible text, and stops the server.
 */
package com.evralix.familysafe;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evralix.familysafe.config.Configuration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/**
 * Starts the program: the stub server, the server address pointed at it, then the manifest's
 * launcher activity through the real App; prints what the screen shows.
 * Run: mvn -B test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() throws Exception {
        StubServer server = new StubServer();
        server.start(0);
        Configuration.setString(Configuration.NEWEST_SERVER_ADDRESS, server.getUrl());
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Takes the first matching activity. The package filter keeps other apps out, and an empty
        // result fails with IndexOutOfBoundsException.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
        // Loads the class by its manifest name and runs setup (create, start, resume and the rest)
        // before the screen is read.
        Activity activity = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class)).setup().get();
        System.out.println("Server: " + server.getUrl());
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView());
        server.stop();
    }

    private static void print(View view) {
        // A hidden or gone view is skipped together with its whole subtree, so only what the user
        // would see is printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Prints the text, or the hint in parentheses when the text is empty. An empty field
            // with the hint Password prints (Password).
            System.out.println("  [" + view.getClass().getSimpleName() + "] "
                    + (text.getText().length() > 0 ? text.getText() : "(" + text.getHint() + ")"));
        }
        // Recurses depth-first in child index order, so the output follows the order of the
        // layout.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
