/*
 * Registers every screen with AppManager when it is created and removes it when it is destroyed,
 * so that log out and exit can close them all.
 */
package com.evralix.familysafe.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.evralix.familysafe.app.AppManager;

/**
 * Base of the app's screens: keeps them in AppManager's stack so they can all be finished.
 */
public class BaseActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppManager.getAppManager().addActivity(this);
    }

    @Override
    protected void onDestroy() {
        // Removes this screen from the stack before the framework finishes destroying it.
        AppManager.getAppManager().finishActivity(this);
        super.onDestroy();
    }
}
