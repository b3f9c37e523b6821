/*
 * Stand-in for achartengine's SimpleSeriesRenderer (not the vendor's code): keeps the series
 * colour; value labels are not drawn, so their settings are only accepted.
 */
package org.achartengine.renderer;

public class SimpleSeriesRenderer {
    private int color;

    public void setColor(int color) {
        this.color = color;
    }

    /**
     * Ignored here; achartengine's keeps these settings.
     */
    public void setDisplayChartValues(boolean display) {
    }

    public void setChartValuesTextSize(float size) {
    }
}
