/*
 * Stand-in for AChartEngine's TimeSeries: points of a value over time.
 */
package org.achartengine.model;

import java.util.Date;
import java.util.TreeMap;

public class TimeSeries {
	private final String title;
	/** The points, ordered by time. */
	public final TreeMap<Long, Double> points = new TreeMap<Long, Double>();

	public TimeSeries(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	public void add(Date x, double y) {
		points.put(x.getTime(), y);
	}
}
