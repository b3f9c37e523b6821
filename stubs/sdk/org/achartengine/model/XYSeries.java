/*
 * Stand-in for achartengine's XYSeries (not the vendor's code): a titled list of (x, y) points.
 */
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class XYSeries {
    private final String title;
    private final List<double[]> points = new ArrayList<double[]>();

    /**
     * Package-private here; achartengine's XYSeries constructor is public.
     */
    XYSeries(String title) {
        this.title = title;
    }

    void add(double x, double y) {
        points.add(new double[] {x, y});
    }
}
