/*
 * Stand-in for AMap 2D's Circle (not the vendor's code): a circle kept in its map's list.
 */
package com.amap.api.maps2d.model;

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
