/*
 * Stand-in for AChartEngine's XYMultipleSeriesRenderer: the look of a line chart; the view uses
 * the axis range, the margins and the point size.
 */
package org.achartengine.renderer;

import android.graphics.Paint;

public class XYMultipleSeriesRenderer extends DefaultRenderer {
	public double yAxisMin, yAxisMax;
	public float pointSize = 3;
	public int[] margins = new int[] { 20, 30, 10, 20 };
	public String xTitle = "", yTitle = "";

	public void setAxisTitleTextSize(float size) {
	}

	public void setPointSize(float size) {
		pointSize = size;
	}

	public void setMargins(int[] margins) {
		this.margins = margins;
	}

	public void setXTitle(String title) {
		xTitle = title;
	}

	public void setYTitle(String title) {
		yTitle = title;
	}

	public void setYAxisMin(double min) {
		yAxisMin = min;
	}

	public void setYAxisMax(double max) {
		yAxisMax = max;
	}

	/**
	 * These setters keep nothing, so this stub's chart has no grid, label counts, label alignment
	 * or margin colour, unlike AChartEngine.
	 */
	public void setXLabels(int n) {
	}

	public void setYLabels(int n) {
	}

	public void setShowGrid(boolean show) {
	}

	public void setXLabelsAlign(Paint.Align align) {
	}

	public void setYLabelsAlign(Paint.Align align) {
	}

	public void setXLabelsColor(int color) {
	}

	public void setYLabelsColor(int scale, int color) {
	}

	public void setMarginsColor(int color) {
	}
}
