/*
 * Stand-in for AChartEngine's CategorySeries: named values, one a pie slice.
 */
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class CategorySeries {
	private final String title;
	/**
	 * Public here, while AChartEngine keeps these private behind getCategory and getValue.
	 */
	public final List<String> categories = new ArrayList<String>();
	public final List<Double> values = new ArrayList<Double>();

	public CategorySeries(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	public void add(String category, double value) {
		categories.add(category);
		values.add(value);
	}
}
