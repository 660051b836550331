/*
 * Stand-in for AChartEngine's ChartFactory: makes the views of a time chart and a pie chart.
 */
package org.achartengine;

import org.achartengine.model.CategorySeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

import android.content.Context;

public class ChartFactory {
	public static GraphicalView getTimeChartView(Context context, XYMultipleSeriesDataset dataset,
			XYMultipleSeriesRenderer renderer, String format) {
		return new GraphicalView(context, dataset, null, renderer, format);
	}

	public static GraphicalView getPieChartView(Context context, CategorySeries series, DefaultRenderer renderer) {
		return new GraphicalView(context, null, series, renderer, null);
	}
}
