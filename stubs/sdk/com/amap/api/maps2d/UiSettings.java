/*
 * Stand-in for AMap 2D's UiSettings (not the vendor's code): the stand-in map draws no controls,
 * so the switches change nothing.
 */
package com.amap.api.maps2d;

public class UiSettings {
    /**
     * Ignored here, unlike AMap, which shows or hides its my-location button.
     */
    public void setMyLocationButtonEnabled(boolean enabled) {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }
}
