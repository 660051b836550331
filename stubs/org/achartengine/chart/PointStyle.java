/*
 * Stand-in for AChartEngine's PointStyle (AChartEngine is served by no registry here).
 */
package org.achartengine.chart;

public enum PointStyle {
	CIRCLE
}
