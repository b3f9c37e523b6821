/*
 * Stand-in for AMap 2D's Projection (not the vendor's code): a plain linear mapping with the
 * camera target at the view's centre and 256 pixels per 360 degrees at zoom 0, doubling per
 * zoom level.
 */
package com.amap.api.maps2d;

import android.graphics.Point;

import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLng;

public class Projection {
    static final double PIXELS_PER_DEGREE_AT_ZOOM_0 = 256 / 360.0;

    private final LatLng target;
    private final double pixelsPerDegree;
    private final int centerX;
    private final int centerY;

    Projection(CameraPosition camera, int width, int height) {
        target = camera.target;
        pixelsPerDegree = PIXELS_PER_DEGREE_AT_ZOOM_0 * Math.pow(2, camera.zoom);
        centerX = width / 2;
        centerY = height / 2;
    }

    /**
     * The mapping is linear in latitude, unlike AMap's Mercator projection, so north–south
     * distances are off away from the equator.
     */
    public Point toScreenLocation(LatLng point) {
        return new Point((int) Math.round(centerX + (point.longitude - target.longitude) * pixelsPerDegree),
                (int) Math.round(centerY - (point.latitude - target.latitude) * pixelsPerDegree));
    }

    public LatLng fromScreenLocation(Point point) {
        return new LatLng(target.latitude - (point.y - centerY) / pixelsPerDegree,
                target.longitude + (point.x - centerX) / pixelsPerDegree);
    }
}
