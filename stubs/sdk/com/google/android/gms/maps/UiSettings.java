/*
 * Stand-in for Google Maps' UiSettings (not Google's code): the stand-in map draws no controls,
 * so the switches change nothing.
 */
package com.google.android.gms.maps;

public class UiSettings {
    public void setMyLocationButtonEnabled(boolean enabled) {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }
}
