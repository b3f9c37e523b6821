/*
 * Stand-in for Getui's PushManager (not the vendor's code): there is no push service, so
 * initialising is a no-op.
 */
package com.igexin.sdk;

import android.content.Context;

public class PushManager {
    private static final PushManager INSTANCE = new PushManager();

    public static PushManager getInstance() {
        return INSTANCE;
    }

    /**
     * Empty here; Getui's starts its push service.
     */
    public void initialize(Context context) {
    }
}
