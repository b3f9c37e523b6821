/*
 * Stand-in for Google Maps' Circle (not Google's code): a circle kept in its map's list.
 */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Circle {
    private final List<Circle> circles;
    private final CircleOptions options;

    public Circle(List<Circle> circles, CircleOptions options) {
        this.circles = circles;
        this.options = options;
    }

    public void remove() {
        circles.remove(this);
    }
}
