/*
 * Stand-in for Google Maps' GoogleMap (not Google's code): keeps markers, circles, the camera and
 * the listeners in memory and calls them back; map type, my-location and UI settings are not
 * drawn. Screen points come from a plain linear mapping: the camera target at the view's
 * centre, 256 pixels per 360 degrees at zoom 0, doubling per zoom level.
 */
package com.google.android.gms.maps;

import android.graphics.Point;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    static final double PIXELS_PER_DEGREE_AT_ZOOM_0 = 256 / 360.0;

    private final View view;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<Marker>();
    private final List<Circle> circles = new ArrayList<Circle>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
    private Marker infoWindowMarker;
    private OnMapClickListener mapClickListener;
    private OnMarkerClickListener markerClickListener;
    private OnCameraChangeListener cameraChangeListener;
    private InfoWindowAdapter infoWindowAdapter;

    GoogleMap(View view) {
        this.view = view;
    }

    public void setMapType(int type) {
    }

    public void setMyLocationEnabled(boolean enabled) {
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void moveCamera(CameraUpdate update) {
        camera = update.apply(camera, view.getWidth(), view.getHeight());
        if (cameraChangeListener != null) {
            cameraChangeListener.onCameraChange(camera);
        }
    }

    /** The move is applied at once and the listener hears it. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    /**
     * durationMs is ignored, and onFinish runs before this returns, whereas Google Maps calls it
     * once the animation ends.
     */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        moveCamera(update);
        if (callback != null) {
            callback.onFinish();
        }
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(circles, options);
        circles.add(circle);
        return circle;
    }

    public void clear() {
        markers.clear();
        circles.clear();
        infoWindowMarker = null;
    }

    // Called by Marker, which lives in the model package.
    public void removeMarker(Marker marker) {
        markers.remove(marker);
        hideInfoWindow(marker);
    }

    public void showInfoWindow(Marker marker) {
        infoWindowMarker = marker;
        // The view the adapter returns is dropped here, where Google Maps would draw it.
        if (infoWindowAdapter != null && infoWindowAdapter.getInfoWindow(marker) == null) {
            infoWindowAdapter.getInfoContents(marker);
        }
    }

    public void hideInfoWindow(Marker marker) {
        if (infoWindowMarker == marker) {
            infoWindowMarker = null;
        }
    }

    public boolean isInfoWindowShown(Marker marker) {
        return infoWindowMarker == marker;
    }

    /** The topmost visible marker whose icon covers the point gets the click; otherwise the map does. */
    void tap(float x, float y) {
        double pixelsPerDegree = PIXELS_PER_DEGREE_AT_ZOOM_0 * Math.pow(2, camera.zoom);
        int centerX = view.getWidth() / 2;
        int centerY = view.getHeight() / 2;
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker marker = markers.get(i);
            LatLng position = marker.getPosition();
            Point screen = new Point((int) Math.round(centerX + (position.longitude - camera.target.longitude) * pixelsPerDegree),
                    (int) Math.round(centerY - (position.latitude - camera.target.latitude) * pixelsPerDegree));
            if (marker.isHit(screen, x, y)) {
                if (markerClickListener != null) {
                    // The returned flag is ignored here, while in Google Maps false makes the map
                    // centre on the marker and show its info window.
                    markerClickListener.onMarkerClick(marker);
                }
                return;
            }
        }
        // A shown info window stays open here, whereas in Google Maps a map tap closes it.
        if (mapClickListener != null) {
            mapClickListener.onMapClick(new LatLng(camera.target.latitude - (y - centerY) / pixelsPerDegree,
                    camera.target.longitude + (x - centerX) / pixelsPerDegree));
        }
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();
    }
}
