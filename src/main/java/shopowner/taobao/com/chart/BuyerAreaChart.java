/*
 * Draws a pie chart of buyer counts per area from a map of area name to count. execute turns the
 * map into label/count pairs and sorts them by count from high to low. It then folds the tail into
 * one slice and appends each slice's share of the total to its label as a whole percent. The
 * series goes to AChartEngine's pie chart factory with one colored renderer per slice, and with
 * zoom, pan and legend turned off the labels alone name the slices.
 */
package shopowner.taobao.com.chart;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.CategorySeries;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.SimpleSeriesRenderer;

import shopowner.taobao.com.R;

public class BuyerAreaChart extends AbstractBasicChart{
	
	private Map<String, Integer> buyerAreas;
	
	public BuyerAreaChart(Map<String, Integer> buyerAreas){
		this.buyerAreas = buyerAreas;
	}
	
	@Override
	public String getName() {
		return AbstractBasicChart.NAME;
	}

	@Override
	public String getDesc() {
		return AbstractBasicChart.DESC;
	}
	
	/**
	 * Ten colors, one for each of the at most ten slices left after the merge; slice i takes
	 * COLORS[i].
	 */
	private static int[] COLORS = new int[] { R.color.piechar_color0, 
			R.color.piechar_color2, R.color.piechar_color3, R.color.piechar_color4, 
			R.color.piechar_color5, R.color.piechar_color6, R.color.piechar_color1, 
			R.color.piechar_color7, R.color.piechar_color8, R.color.piechar_color9};

	@Override
	public GraphicalView execute(Context context) {
		// total sums every area before the merge, so percentages are shares of all buyers; with an
		// empty map no slice is built and nothing is divided by it.
		int total = 0;
		List<Object[]> datas = new ArrayList<Object[]>();
		for(String key : buyerAreas.keySet()){
			datas.add(new Object[]{key, buyerAreas.get(key)});
			total += buyerAreas.get(key);
		}
		
		Collections.sort(datas, new Comparator<Object[]>(){
			@Override
			public int compare(Object[] lhs, Object[] rhs) {
				Integer l = (Integer)lhs[1];
				Integer r = (Integer)rhs[1];
				// The reversed comparison sorts counts from high to low.
				return r.compareTo(l);
			}
		});

		// keep the top nine areas and merge the rest into a tenth slice
		if(datas.size() > 10){
			// Example: with 12 areas, slice 9 keeps its own count plus those of slices 10 and 11,
			// and removing from the end keeps the remaining indices valid.
			int newValue = (Integer)datas.get(9)[1];
			for(int i = datas.size() - 1; i >= 10; --i){
				newValue += (Integer)datas.get(i)[1];
				datas.remove(i);
			}
			datas.get(9)[0] = "其他";
			datas.get(9)[1] = newValue;
		}
		
		for(int i = 0; i < datas.size(); ++i){
			// Float math keeps the fraction before rounding: 37 of 200 gives 18.5, rounded to 19,
			// so label A becomes A19%.
			int temp = Math.round(((Integer)datas.get(i)[1]) * 100f / total);
			datas.get(i)[0] = (String)datas.get(i)[0] + temp + "%";
		}
		
	    CategorySeries mainSerie = new CategorySeries("BuyerArea");
	    for(int i = 0; i < datas.size(); ++i){
	    	mainSerie.add((String)datas.get(i)[0], (Integer)datas.get(i)[1]);
	    }
	    
	    
	    DefaultRenderer mRenderer = new DefaultRenderer();
	    for(int i = 0; i < COLORS.length && i < datas.size(); ++i){
	    	SimpleSeriesRenderer r = new SimpleSeriesRenderer();
	    	r.setColor(context.getResources().getColor(COLORS[i]));
	    	mRenderer.addSeriesRenderer(r);
	    }
	    
	    mRenderer.setLabelsTextSize(16);
	    mRenderer.setLegendTextSize(16);

	    mRenderer.setZoomButtonsVisible(false);
	    mRenderer.setZoomEnabled(false);
	    mRenderer.setApplyBackgroundColor(true);
	    mRenderer.setBackgroundColor(context.getResources().getColor(R.color.bgcolor));
	    mRenderer.setLabelsColor(context.getResources().getColor(R.color.font_grayblack1));

	    mRenderer.setInScroll(true);
	    mRenderer.setPanEnabled(false);
	    
	    mRenderer.setShowLegend(false);
	    
	    return ChartFactory.getPieChartView(context, mainSerie, mRenderer);
	}

}
