/*
 * Stand-in for AMap 2D's MyLocationStyle (not the vendor's code): the stand-in map draws no
 * my-location dot, so the style is only accepted.
 */
package com.amap.api.maps2d.model;

public final class MyLocationStyle {
    public MyLocationStyle myLocationIcon(BitmapDescriptor icon) {
        return this;
    }

    public MyLocationStyle strokeColor(int color) {
        return this;
    }

    public MyLocationStyle radiusFillColor(int color) {
        return this;
    }
}
