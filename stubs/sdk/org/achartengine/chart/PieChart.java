/*
 * Stand-in for achartengine's PieChart (not the vendor's code): keeps its data, renderer and
 * centre.
 */
package org.achartengine.chart;

import org.achartengine.model.CategorySeries;
import org.achartengine.renderer.DefaultRenderer;

public class PieChart extends AbstractChart {
    private final CategorySeries dataset;
    private final DefaultRenderer renderer;
    private int centerX;
    private int centerY;

    public PieChart(CategorySeries dataset, DefaultRenderer renderer) {
        this.dataset = dataset;
        this.renderer = renderer;
    }

    public void setCenterX(int centerX) {
        this.centerX = centerX;
    }

    public void setCenterY(int centerY) {
        this.centerY = centerY;
    }
}
