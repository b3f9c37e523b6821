/*
 * Stand-in for AMap 2D's CameraUpdate (not the vendor's code): either a new camera position or
 * bounds to fit into the view, less the padding, at the zoom of the stand-in's Projection.
 */
package com.amap.api.maps2d;

import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.LatLngBounds;

public final class CameraUpdate {
    private static final float MIN_ZOOM = 3;
    private static final float MAX_ZOOM = 19;

    private final CameraPosition position;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(CameraPosition position, LatLngBounds bounds, int padding) {
        this.position = position;
        this.bounds = bounds;
        this.padding = padding;
    }

    CameraPosition apply(CameraPosition current, int width, int height) {
        if (position != null) {
            return position;
        }
        LatLng sw = bounds.southwest;
        LatLng ne = bounds.northeast;
        LatLng center = new LatLng((sw.latitude + ne.latitude) / 2, (sw.longitude + ne.longitude) / 2);
        double pixelsPerDegree = Math.min(Math.max(1, width - 2 * padding) / (ne.longitude - sw.longitude),
                Math.max(1, height - 2 * padding) / (ne.latitude - sw.latitude));
        // The zoom is taken from the linear Projection, so it can differ from the zoom AMap picks
        // for the same bounds.
        float zoom = (float) (Math.log(pixelsPerDegree / Projection.PIXELS_PER_DEGREE_AT_ZOOM_0) / Math.log(2));
        return new CameraPosition(center, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom)), current.tilt, current.bearing);
    }
}
