/*
 * Stand-in for AChartEngine's SimpleSeriesRenderer: how one series is drawn.
 */
package org.achartengine.renderer;

public class SimpleSeriesRenderer {
	private int color = 0xff0000ff;

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}
}
