/*
 * Stand-in for Umeng's MobclickAgent (not the vendor's code): analytics are not collected, so
 * every call is a no-op.
 */
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {
    /**
     * Empty here; Umeng's records session starts.
     */
    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }

    public static void onEvent(Context context, String eventId) {
    }
}
