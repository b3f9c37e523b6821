/*
 * Stand-in for the AMap location SDK's AMapLocation (not the vendor's code): a platform
 * Location whose coordinates are the ones the device reported.
 */
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {
    public AMapLocation(Location location) {
        super(location);
    }
}
