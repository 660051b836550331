package shopowner.taobao.com.chart;

/**
 * 图表基类
 */
public abstract class AbstractBasicChart implements IChart {
}
