/*
 * Stand-in for achartengine's AbstractChart (not the vendor's code): the common type of charts.
 */
package org.achartengine.chart;

public abstract class AbstractChart {
}
