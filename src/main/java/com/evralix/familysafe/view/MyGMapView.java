/*
 * Lets a Google map inside a scrolling parent keep every gesture that begins on it.
 */
package com.evralix.familysafe.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.google.android.gms.maps.MapView;

/**
 * A Google map view for scrolling layouts: once a touch starts on the map, the parent does not take
 * it over, so the gesture pans the map instead of the page.
 */
public class MyGMapView extends MapView {

    public MyGMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Each new down renews the request, since the parent forgets it when a fresh gesture
        // starts.
        if (ev.getAction() == MotionEvent.ACTION_DOWN && getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return super.dispatchTouchEvent(ev);
    }
}
