/*
 * Stand-in for Google Maps' Marker (not Google's code): a marker kept by its map. Its info window
 * is one the map's InfoWindowAdapter builds; one marker at a time shows it.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;
import android.graphics.Point;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {
    private final GoogleMap map;
    private final MarkerOptions options;
    private LatLng position;
    private boolean visible = true;

    public Marker(GoogleMap map, MarkerOptions options) {
        this.map = map;
        this.options = options;
        position = options.position;
    }

    public String getTitle() {
        return options.title;
    }

    public String getSnippet() {
        return options.snippet;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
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

    /** Whether the visible icon, placed by its anchor on the screen point, covers (x, y). */
    public boolean isHit(Point screen, float x, float y) {
        Bitmap bitmap = options.icon == null ? null : options.icon.bitmap;
        // A marker with no icon is never hit here, while Google Maps makes its default pin
        // tappable.
        if (!visible || bitmap == null) {
            return false;
        }
        float left = screen.x - options.anchorU * bitmap.getWidth();
        float top = screen.y - options.anchorV * bitmap.getHeight();
        return x >= left && x < left + bitmap.getWidth() && y >= top && y < top + bitmap.getHeight();
    }
}
