/*
 * Stand-in for achartengine's XYMultipleSeriesRenderer (not the vendor's code): keeps the chart
 * and axis titles, the axis ranges and the x text labels; colours, spacing and label counts are
 * only accepted, since nothing is drawn.
 */
package org.achartengine.renderer;

import java.util.HashMap;
import java.util.Map;

public class XYMultipleSeriesRenderer extends DefaultRenderer {
    private final Map<Double, String> xTextLabels = new HashMap<Double, String>();
    private Orientation orientation;
    private String chartTitle;
    private String xTitle;
    private String yTitle;
    private double xAxisMin;
    private double xAxisMax;
    private double yAxisMin;
    private double yAxisMax;

    public void setOrientation(Orientation orientation) {
        this.orientation = orientation;
    }

    public void setChartTitle(String title) {
        chartTitle = title;
    }

    public void setXTitle(String title) {
        xTitle = title;
    }

    public void setYTitle(String title) {
        yTitle = title;
    }

    public void setXAxisMin(double min) {
        xAxisMin = min;
    }

    public void setXAxisMax(double max) {
        xAxisMax = max;
    }

    public void setYAxisMin(double min) {
        yAxisMin = min;
    }

    public void setYAxisMax(double max) {
        yAxisMax = max;
    }

    public void addXTextLabel(double x, String text) {
        xTextLabels.put(x, text);
    }

    /**
     * From here these setters discard their arguments; achartengine's store them for drawing.
     */
    public void setAxisTitleTextSize(float size) {
    }

    public void setAxesColor(int color) {
    }

    public void setLabelsColor(int color) {
    }

    public void setMarginsColor(int color) {
    }

    public void setPanEnabled(boolean x, boolean y) {
    }

    public void setBarSpacing(double spacing) {
    }

    public void setXLabels(int count) {
    }

    public void setYLabels(int count) {
    }

    /**
     * Only HORIZONTAL here; achartengine's also has VERTICAL.
     */
    public enum Orientation {
        HORIZONTAL
    }
}
