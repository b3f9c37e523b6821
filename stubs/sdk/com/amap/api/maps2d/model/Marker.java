/*
 * Stand-in for AMap 2D's Marker (not the vendor's code): a marker kept by its map. Its info
 * window is one the map's InfoWindowAdapter builds; one marker at a time shows it.
 */
package com.amap.api.maps2d.model;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;

import com.amap.api.maps2d.AMap;

public final class Marker {
    private final AMap map;
    private final MarkerOptions options;
    private LatLng position;
    private Object object;

    public Marker(AMap map, MarkerOptions options) {
        this.map = map;
        this.options = options;
        position = options.position;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public Object getObject() {
        return object;
    }

    public void setObject(Object object) {
        this.object = object;
    }

    public void remove() {
        map.removeMarker(this);
    }

    public void showInfoWindow() {
        map.showInfoWindow(this);
    }

    public void hideInfoWindow() {
        map.hideInfoWindow(this);
    }

    public boolean isInfoWindowShown() {
        return map.isInfoWindowShown(this);
    }

    /** Whether the icon, placed by its anchor on the screen point, covers (x, y). */
    public boolean isHit(Point screen, float x, float y, Resources resources) {
        Bitmap bitmap = options.icon == null ? null : options.icon.getBitmap(resources);
        if (bitmap == null) {
            return false;
        }
        float left = screen.x - options.anchorU * bitmap.getWidth();
        float top = screen.y - options.anchorV * bitmap.getHeight();
        return x >= left && x < left + bitmap.getWidth() && y >= top && y < top + bitmap.getHeight();
    }
}
