/*
 * Stand-in for AChartEngine's DefaultRenderer: the look of a whole chart. The stand-in's view
 * uses the series colours, the background, the label colour and the label size; the other
 * settings are kept only.
 */
package org.achartengine.renderer;

import java.util.ArrayList;
import java.util.List;

public class DefaultRenderer {
	public final List<SimpleSeriesRenderer> renderers = new ArrayList<SimpleSeriesRenderer>();
	public float labelsTextSize = 10;
	public int labelsColor = 0xff000000;
	public int backgroundColor = 0xffffffff;
	public boolean applyBackgroundColor;
	public boolean showLegend = true;

	public void addSeriesRenderer(SimpleSeriesRenderer r) {
		renderers.add(r);
	}

	public void setLabelsTextSize(float size) {
		labelsTextSize = size;
	}

	public void setLegendTextSize(float size) {
	}

	public void setZoomButtonsVisible(boolean visible) {
	}

	public void setZoomEnabled(boolean enabled) {
	}

	public void setApplyBackgroundColor(boolean apply) {
		applyBackgroundColor = apply;
	}

	public void setBackgroundColor(int color) {
		backgroundColor = color;
	}

	public void setLabelsColor(int color) {
		labelsColor = color;
	}

	public void setInScroll(boolean inScroll) {
	}

	public void setPanEnabled(boolean enabled) {
	}

	public void setShowLegend(boolean show) {
		showLegend = show;
	}

	public void setChartTitleTextSize(float size) {
	}
}
