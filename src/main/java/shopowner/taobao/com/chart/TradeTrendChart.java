/*
 * Plots trade amounts per day as a time chart. execute parses each map key with parseDate, rounds
 * its amount to a whole number and adds it as one point of a single TimeSeries. It also tracks the
 * largest value to size the Y axis. The renderer draws filled orange circles, labels dates as
 * month/day and shows no legend, zoom or pan.
 */
package shopowner.taobao.com.chart;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import shopowner.taobao.com.R;

public class TradeTrendChart extends AbstractBasicChart{
	
	private Map<String, Double> tradeTrends;
	public TradeTrendChart(Map<String, Double> tradeTrends){
		this.tradeTrends = tradeTrends;
	}
	
	/**
	 * Keys must be plain yyyy-MM-dd dates, and this one static formatter is shared by every
	 * parseDate call.
	 */
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	
	
	@Override
	public String getName() {
		return AbstractBasicChart.NAME;
	}
	

	@Override
	public String getDesc() {
		return AbstractBasicChart.DESC;
	}


	@Override
	public GraphicalView execute(Context context) {
		String[] titles = new String[]{"交易金额"};
		XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
		XYMultipleSeriesRenderer mRenderer = new XYMultipleSeriesRenderer();
		
		
		TimeSeries mainSerie = new TimeSeries(titles[0]);
		Date x;
		double y;
		// Starts at 0, so an empty map or only negative amounts leave the top of the Y axis at 0.
		double maxValue = 0;
		for(String key : tradeTrends.keySet()){
			x = parseDate(key);
			// Math.round yields a long, which is widened back to double: 12.5 becomes 13.0.
			y = Math.round(tradeTrends.get(key));
			mainSerie.add(x, y);
			if(y > maxValue)
				maxValue = y;
		}
		dataset.addSeries(mainSerie);
		
		XYSeriesRenderer r = new XYSeriesRenderer();
		r.setPointStyle(PointStyle.CIRCLE);
		r.setFillPoints(true);
		r.setColor(Color.rgb(239, 90, 24));
		mRenderer.addSeriesRenderer(r);
		mRenderer.setAxisTitleTextSize(16);
		mRenderer.setChartTitleTextSize(20);
		mRenderer.setLabelsTextSize(15);
		mRenderer.setLegendTextSize(15);
		mRenderer.setPointSize(5f);
		mRenderer.setMargins(new int[] {20, 30, 15, 20});
		
		mRenderer.setXTitle("日期");
		mRenderer.setYTitle("金额");
		mRenderer.setYAxisMin(0);
		// Leaves 16% headroom above the highest point: a peak of 500 gives an axis top of 580.
		mRenderer.setYAxisMax(maxValue * 1.16);
		mRenderer.setXLabels(12);
		mRenderer.setYLabels(10);
		mRenderer.setShowGrid(true);
		mRenderer.setXLabelsAlign(Paint.Align.CENTER);
		mRenderer.setYLabelsAlign(Paint.Align.CENTER);
		
		mRenderer.setZoomButtonsVisible(false);
		mRenderer.setZoomEnabled(false);
		mRenderer.setApplyBackgroundColor(true);
		mRenderer.setBackgroundColor(context.getResources().getColor(R.color.bgcolor));
		mRenderer.setLabelsColor(context.getResources().getColor(R.color.font_grayblack1));
		mRenderer.setXLabelsColor(context.getResources().getColor(R.color.font_grayblack1));
		mRenderer.setYLabelsColor(0, context.getResources().getColor(R.color.font_grayblack1));
		mRenderer.setMarginsColor(context.getResources().getColor(R.color.bgcolor));

		mRenderer.setInScroll(true);
		mRenderer.setPanEnabled(false);
		
		mRenderer.setShowLegend(false);
		
		// The M/d pattern shows each X label as month and day without zero padding, for example
		// 3/5.
		return ChartFactory.getTimeChartView(context, dataset, mRenderer, "M/d");
	}
	
	/**
	 * Returns null for null input and, after printing the stack trace, for text that does not
	 * parse.
	 */
	protected static Date parseDate(Object jsonValue) {
		if (jsonValue == null) {
			return null;
		}
		Date date = null;
		try {
			date = dateFormat.parse(jsonValue.toString());
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return date;
	}

}
