/*
 * Stand-in for Google Maps' CameraUpdate (not Google's code): a new camera position, a new
 * target (with or without a zoom), or bounds to fit into the view, less the padding, at the zoom
 * of the stand-in map's linear projection.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    private static final float MIN_ZOOM = 2;
    private static final float MAX_ZOOM = 21;

    private final CameraPosition position;
    private final LatLng target;
    private final float zoom;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(CameraPosition position, LatLng target, float zoom, LatLngBounds bounds, int padding) {
        this.position = position;
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }

    CameraPosition apply(CameraPosition current, int width, int height) {
        if (position != null) {
            return position;
        }
        if (target != null) {
            return new CameraPosition(target, Float.isNaN(zoom) ? current.zoom : zoom, current.tilt, current.bearing);
        }
        LatLng sw = bounds.southwest;
        LatLng ne = bounds.northeast;
        LatLng center = new LatLng((sw.latitude + ne.latitude) / 2, (sw.longitude + ne.longitude) / 2);
        // Before layout, the width and height here fall back to one pixel and the zoom clamps to
        // 2, whereas Google Maps throws IllegalStateException.
        double pixelsPerDegree = Math.min(Math.max(1, width - 2 * padding) / (ne.longitude - sw.longitude),
                Math.max(1, height - 2 * padding) / (ne.latitude - sw.latitude));
        // Degrees map linearly to pixels here, so latitude spans fit without the Mercator stretch
        // Google Maps applies.
        float fitZoom = (float) (Math.log(pixelsPerDegree / GoogleMap.PIXELS_PER_DEGREE_AT_ZOOM_0) / Math.log(2));
        return new CameraPosition(center, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, fitZoom)), current.tilt, current.bearing);
    }
}
