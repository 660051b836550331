/*
 * Contract for a chart that reports a name and a description and builds its AChartEngine view for
 * a given Context.
 */
package shopowner.taobao.com.chart;

import android.content.Context;

import org.achartengine.GraphicalView;

public interface IChart {
	
	public static String NAME = "name";
	public static String DESC = "desc";
	
	public String getName();
	
	public String getDesc();

	/**
	 * 执行图表渲染
	 */
	public GraphicalView execute(Context context);
	
}
