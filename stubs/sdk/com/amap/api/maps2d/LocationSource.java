/*
 * Stand-in for AMap 2D's LocationSource (not the vendor's code): what the map asks for its
 * my-location fixes.
 */
package com.amap.api.maps2d;

import android.location.Location;

public interface LocationSource {
    void activate(OnLocationChangedListener listener);

    void deactivate();

    interface OnLocationChangedListener {
        void onLocationChanged(Location location);
    }
}
