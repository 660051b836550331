/*
 * Stand-in for AChartEngine's XYSeriesRenderer: how one line is drawn.
 */
package org.achartengine.renderer;

import org.achartengine.chart.PointStyle;

public class XYSeriesRenderer extends SimpleSeriesRenderer {
	private PointStyle pointStyle;
	private boolean fillPoints;

	public void setPointStyle(PointStyle pointStyle) {
		this.pointStyle = pointStyle;
	}

	public void setFillPoints(boolean fillPoints) {
		this.fillPoints = fillPoints;
	}

	/**
	 * Unlike AChartEngine, which returns the flag as set, this is false while no point style is
	 * set.
	 */
	public boolean isFillPoints() {
		return fillPoints && pointStyle != null;
	}
}
