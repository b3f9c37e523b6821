/*
 * Callback for a one-shot location request. It is called once on the main thread with a code and
 * the fix, or with null.
 */
package com.evralix.familysafe.location;

import com.evralix.familysafe.model.MyLocation;

/**
 * Gets the answer of MyLocationManager.requireLocation: 1 with the fix, 2 when none came.
 */
public interface MyLocationListener {
    void notify(int msgCode, MyLocation location);
}
