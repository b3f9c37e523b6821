/*
 * Stand-in for the AMap location SDK's AMapLocation (not the vendor's code): a platform
 * Location whose coordinates are the ones the device reported. Its address is the coordinates
 * as text, as the stand-in GeocodeSearch answers.
 */
package com.amap.api.location;

import android.location.Location;

import java.util.Locale;

public class AMapLocation extends Location {
    public AMapLocation(Location location) {
        super(location);
    }

    /**
     * Gives the coordinates as text here, unlike the SDK, which gives a street address.
     */
    public String getAddress() {
        return String.format(Locale.US, "%.6f, %.6f", getLatitude(), getLongitude());
    }
}
