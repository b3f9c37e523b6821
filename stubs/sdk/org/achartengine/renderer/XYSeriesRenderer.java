/*
 * Stand-in for achartengine's XYSeriesRenderer (not the vendor's code).
 */
package org.achartengine.renderer;

public class XYSeriesRenderer extends SimpleSeriesRenderer {
}
