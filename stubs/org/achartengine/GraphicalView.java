/*
 * Stand-in for AChartEngine's GraphicalView (a renderer, not rebuilt here): a View that draws the
 * given series plainly, a line with its points and date labels, or pie slices with their labels.
 */
package org.achartengine;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.achartengine.model.CategorySeries;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

public class GraphicalView extends View {
	public final XYMultipleSeriesDataset dataset;
	public final CategorySeries pie;
	public final DefaultRenderer renderer;
	private final String format;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	GraphicalView(Context context, XYMultipleSeriesDataset dataset, CategorySeries pie, DefaultRenderer renderer, String format) {
		super(context);
		this.dataset = dataset;
		this.pie = pie;
		this.renderer = renderer;
		this.format = format;
	}

	/**
	 * Unlike AChartEngine's view, this stub handles no touch, so pan and zoom never happen, and it
	 * draws no legend, titles or grid whatever the renderer asks.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth(), h = getHeight();
		if (renderer.applyBackgroundColor) canvas.drawColor(renderer.backgroundColor);
		paint.setTextSize(renderer.labelsTextSize);
		if (pie != null) {
			drawPie(canvas, w, h);
		} else {
			drawLines(canvas, w, h);
		}
	}

	private void drawPie(Canvas canvas, int w, int h) {
		double total = 0;
		for (Double v : pie.values) total += v;
		if (total <= 0) return;
		float r = Math.min(w, h) / 3f;
		RectF oval = new RectF(w / 2f - r, h / 2f - r, w / 2f + r, h / 2f + r);
		float start = 0;
		for (int i = 0; i < pie.values.size(); i++) {
			float sweep = (float) (pie.values.get(i) * 360 / total);
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(renderer.renderers.isEmpty() ? 0xff888888 : renderer.renderers.get(i % renderer.renderers.size()).getColor());
			canvas.drawArc(oval, start, sweep, true, paint);
			double mid = Math.toRadians(start + sweep / 2);
			paint.setColor(renderer.labelsColor);
			canvas.drawText(pie.categories.get(i), (float) (w / 2f + Math.cos(mid) * r * 1.2f), (float) (h / 2f + Math.sin(mid) * r * 1.2f), paint);
			start += sweep;
		}
	}

	private void drawLines(Canvas canvas, int w, int h) {
		XYMultipleSeriesRenderer xy = (XYMultipleSeriesRenderer) renderer;
		float left = xy.margins[1], top = xy.margins[0], right = w - xy.margins[3], bottom = h - xy.margins[2];
		paint.setColor(renderer.labelsColor);
		canvas.drawLine(left, bottom, right, bottom, paint);
		canvas.drawLine(left, top, left, bottom, paint);
		SimpleDateFormat df = new SimpleDateFormat(format);
		for (int s = 0; s < dataset.series.size(); s++) {
			TimeSeries series = dataset.series.get(s);
			if (series.points.isEmpty()) continue;
			long minX = series.points.firstKey(), maxX = series.points.lastKey();
			double span = Math.max(1, maxX - minX), range = Math.max(1e-9, xy.yAxisMax - xy.yAxisMin);
			paint.setColor(renderer.renderers.get(s % renderer.renderers.size()).getColor());
			float lastX = -1, lastY = -1;
			for (Map.Entry<Long, Double> p : series.points.entrySet()) {
				float x = (float) (left + (p.getKey() - minX) / span * (right - left));
				float y = (float) (bottom - (p.getValue() - xy.yAxisMin) / range * (bottom - top));
				if (lastX >= 0) canvas.drawLine(lastX, lastY, x, y, paint);
				canvas.drawCircle(x, y, xy.pointSize, paint);
				// This stub puts a date label under every point, whereas AChartEngine spaces x
				// labels by the renderer's label count, which this stub ignores.
				canvas.drawText(df.format(new Date(p.getKey())), x, bottom + renderer.labelsTextSize, paint);
				lastX = x;
				lastY = y;
			}
		}
	}
}
