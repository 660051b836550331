/*
 * Shows sales statistics for the seller's shop over a chosen window of days. It pulls sold trades
 * page by page from the Top API, aggregates them on the UI thread into overview buckets, a daily
 * payment trend, buyer-area counts and top-10 refund and sale item lists, then fills tables and
 * charts. Each load or pull-refresh bumps requestSeq; callbacks capture it and drop their results
 * once it has moved on. Item titles for the top lists come from one batched TQL request and are
 * cached in itemTitles across reloads, with the item id shown when no title is known.
 */
package shopowner.taobao.com;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.taobao.top.android.TopAndroidClient;
import com.taobao.top.android.TopParameters;
import com.taobao.top.android.api.ApiError;
import com.taobao.top.android.api.TopApiListener;
import com.taobao.top.android.api.TopTqlListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.achartengine.GraphicalView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import shopowner.taobao.com.chart.BuyerAreaChart;
import shopowner.taobao.com.chart.TradeTrendChart;
import shopowner.taobao.com.domain.Item;
import shopowner.taobao.com.domain.Order;
import shopowner.taobao.com.domain.Trade;
import shopowner.taobao.com.util.StringUtils;
import shopowner.taobao.com.util.TopUtil;
import shopowner.taobao.com.util.Utility;
import shopowner.taobao.com.view.PullToRefreshView;

public class ShopStatisticsActivity extends Activity implements View.OnClickListener,PullToRefreshView.OnHeaderRefreshListener {
	
	/**
	 * Background for odd-indexed rows in the top tables, alternating with white.
	 */
	private static final int TR_BG_COLOR = Color.rgb(249,249,249);
	
	private PullToRefreshView mPullToRefreshView;
	
	private RadioGroup grpDays;
	private Button btnBack,btnSearch;
	private LinearLayout pnlWaiting=null;
	private ProgressBar progHeader;
	private ScrollView scrollView1;
	
	/**
	 * Window length in days; 1 means from today's midnight rather than the last 24 hours.
	 */
	private int days = 7;
	private List<Trade> trades;
	
	/**
	 * Keys are trade statuses plus the synthetic "ALL" and "REFUND"; each array holds {trade
	 * count, piece count, amount}.
	 */
	private ConcurrentHashMap<String,double[]> tradeOverviews = new ConcurrentHashMap<String,double[]>();
	/**
	 * A TreeMap keyed by "yyyy-MM-dd" strings, whose text order matches date order, so the trend
	 * chart receives days in ascending order.
	 */
	private TreeMap<String,Double> tradeTrends = new TreeMap<String,Double>();
	/**
	 * Receiver state mapped to the number of trades shipped there.
	 */
	private ConcurrentHashMap<String,Integer> buyerAreas = new ConcurrentHashMap<String,Integer>();
	/**
	 * Item id mapped to {pieces, total fee} for orders with a refund in progress; saleTops holds
	 * the same for all counted orders.
	 */
	private ConcurrentHashMap<Long,Double[]> refundTops = new ConcurrentHashMap<Long,Double[]>();
	private ConcurrentHashMap<Long,Double[]> saleTops = new ConcurrentHashMap<Long,Double[]>();
	
	/**
	 * Written from the TQL callback and read by bindTops on the UI thread; statistics() does not
	 * clear it, so titles survive reloads.
	 */
	private ConcurrentHashMap<Long,String> itemTitles = new ConcurrentHashMap<Long,String>();
	private Object lockObject = new Object();
	private TextView labOverview,labTradeTrend,labBuyerArea;
	private LinearLayout pnlTradeTrendChart,pnlBuyerArea;
	private TableLayout tbOverview;
	private TextView labRefundTop,labSaleTop;
	private TableLayout tbRefundTop,tbSaleTop;
	/**
	 * Page number for taobao.trades.sold.get, reset to 1 by every new load and advanced while
	 * has_next is true.
	 */
	private Integer pageIndex = 1;
	/**
	 * Generation counter: every load increments it, and callbacks compare their captured copy so
	 * responses from a superseded load are ignored.
	 */
	private volatile int requestSeq = 0;
	
	private TopAndroidClient client = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without a current app key, the shop manager screen is opened and this activity finishes,
		// leaving views and client uninitialized.
		if (MyApp.CurrentAppKey==null){
			Intent intent=new Intent(this,ShopManagerActivity.class);
			startActivity(intent);
			finish();
		}else{
			setContentView(R.layout.shop_statistics);
			initView();
			client = TopAndroidClient.getAndroidClientByAppKey(MyApp.CurrentAppKey);
			// days is read before bindDays so that checking the matching radio button passes the
			// val!=days test and does not start a second load.
			days = MyApp.getShopStatisticsDays();
			bindDays();
			loadData();
		}
	}
	
	private void initView(){
		progHeader=(ProgressBar)findViewById(R.id.progHeader);
		btnBack=(Button)findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);
		btnSearch=(Button)findViewById(R.id.btnSearch);
		btnSearch.setOnClickListener(this);
		grpDays = (RadioGroup)findViewById(R.id.grpDays);
		grpDays.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(RadioGroup group,int checkedId){
				RadioButton rdo = (RadioButton)group.findViewById(checkedId);
				// Each radio button's tag holds its day count as text, so parseInt requires
				// numeric tags.
				int val = Integer.parseInt(rdo.getTag().toString());
				if (val!=days){
					days = val;
					loadData();
				}
			}
		});
		pnlWaiting=(LinearLayout) findViewById(R.id.pnlWaiting);
		pnlWaiting.setVisibility(View.GONE);
		
		mPullToRefreshView = (PullToRefreshView) findViewById(R.id.main_pull_refresh_view);
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		
		scrollView1 = (ScrollView)findViewById(R.id.scrollView1);
		
		labOverview = (TextView)findViewById(R.id.labOverview);
		tbOverview = (TableLayout)findViewById(R.id.tbOverview);
		labTradeTrend = (TextView)findViewById(R.id.labTradeTrend);
		pnlTradeTrendChart = (LinearLayout)findViewById(R.id.pnlTradeTrendChart);
		labBuyerArea = (TextView)findViewById(R.id.labBuyerArea);
		pnlBuyerArea = (LinearLayout)findViewById(R.id.pnlBuyerArea);
		labRefundTop = (TextView)findViewById(R.id.labRefundTop);
		tbRefundTop = (TableLayout)findViewById(R.id.tbRefundTop);
		labSaleTop = (TextView)findViewById(R.id.labSaleTop);
		tbSaleTop = (TableLayout)findViewById(R.id.tbSaleTop);
		
	}
	
	/**
	 * Checks the button whose tag equals days, falling back to the first child when none matches.
	 */
	private void bindDays(){
		RadioButton currentButton=null;
		for (int i=0;i<grpDays.getChildCount();i++){
			RadioButton rdo=(RadioButton)grpDays.getChildAt(i);
			rdo.setChecked(false);
			Utility.println("rdo.getTag()="+rdo.getTag()+",days="+days);
			if (Integer.parseInt(rdo.getTag().toString())==days){
				currentButton=rdo;
			}
		}
		if (currentButton==null) currentButton=(RadioButton)grpDays.getChildAt(0);
		currentButton.setChecked(true);
	}
	
	/**
	 * Full reload: clears accumulated trades, starts at page 1, invalidates pending callbacks and
	 * hides the content behind the waiting panel.
	 */
	private void loadData(){
		if (trades==null){
			trades=new ArrayList<Trade>();
		}else{
			trades.clear();
		}
		pageIndex = 1;
		requestSeq++;
		pnlWaiting.setVisibility(View.VISIBLE);
		scrollView1.setVisibility(View.GONE);
		if (days==1){
			requestTradeList(StringUtils.formatDateTime(new Date(), "yyyy-MM-dd 00:00:00"));
		}else{
			// The L suffix keeps the product in long; for days=30, 30*86400000 = 2,592,000,000
			// would exceed the int limit of 2,147,483,647.
			requestTradeList(StringUtils.formatDateTime(new Date(System.currentTimeMillis()-days*86400000L), "yyyy-MM-dd HH:mm:ss"));
		}
	}
	
	/**
	 * Requests one page of trades created at or after ofterCreated and recurses for the next page
	 * while has_next is true.
	 */
	private void requestTradeList(final String ofterCreated){
		
		// Captures the generation at request time; every later page request captures it again.
		final int seq = requestSeq;
		TopParameters params = new TopParameters();
		params.setMethod("taobao.trades.sold.get");
		params.addFields("created,"
				+"status,"
				+"payment,"
				+"receiver_state,"
				+"orders.num,"
				+"orders.num_iid,"
				+"orders.total_fee,"
				+"orders.refund_status,"
				+"orders.status");
		params.addParam("type","guarantee_trade,cod,fenxiao");
		// With use_has_next the response reports has_next instead of a total count, which drives
		// the paging below.
		params.addParam("use_has_next", "true");
		params.addParam("page_size", "100");
		params.addParam("start_created",ofterCreated);
		params.addParam("page_no", pageIndex.toString());
		Utility.println("ofterCreated="+ofterCreated);
		client.api(params, MyApp.CurrentUserId, new TopApiListener() {
            @Override
            public void onComplete(JSONObject jsonResponse,String rawResponse) {
            	// Pages arriving after the activity finishes or after a newer load started are
            	// discarded, which also stops further paging.
            	if (!isFinishing() && seq==requestSeq){
                try {
                	JSONArray objTrades = TopUtil.getResponseArray(jsonResponse, new String[]{"trades_sold_get_response","trades","trade"});
					List<Trade> result = Trade.parseJsonArray(objTrades);
					if (result!=null){
						runOnUiThread(new Runnable(){
							@Override
							public void run() {
								// Trades are appended on the UI thread, where statistics() also
								// reads them; the generation is rechecked because a reload may
								// occur before this runnable runs.
								if (seq==requestSeq) trades.addAll(result);
							}
						});
						
					}
                	
                    JSONObject objHaveMore = TopUtil.getResponseObject(jsonResponse, new String[]{"trades_sold_get_response"});
                    // getBoolean throws JSONException when has_next is absent, which routes to the
                    // parse-error message below.
                    if (objHaveMore != null && objHaveMore.getBoolean("has_next")){ // 还有数据
                        pageIndex++;
                        requestTradeList(ofterCreated);
                    }else{
                    	// Posted after the addAll runnables of earlier pages, so by the time this
                    	// runs the list holds every page.
                    	runOnUiThread(new Runnable(){
							@Override
							public void run() {
								if (seq!=requestSeq) return;
								pnlWaiting.setVisibility(View.GONE);
								progHeader.setVisibility(View.GONE);
								btnSearch.setVisibility(View.VISIBLE);
								scrollView1.setVisibility(View.VISIBLE);
								
								// statistics() must run before bindData(), which only reads the
								// maps it fills.
								statistics();
								
								bindData();
								
			                    mPullToRefreshView.onHeaderRefreshComplete("上次刷新:"+StringUtils.formatDateTime(new Date(), "H时mm分"));
								
							}
                    	});
                    }
                } catch (JSONException e) {
            		e.printStackTrace();
                    showErrorText(getString(R.string.error_parsejson_fail));
                }
            	}
            }
            
            @Override
            public void onError(com.taobao.top.android.api.ApiError error) {
                Log.e("APP", error.toString());
                showErrorText(Utility.getErrorText(error));
                // Errors whose sub code starts with "isv." are also sent through
                // Utility.reportError with the request parameters.
                if(error.getSubCode() != null && error.getSubCode().startsWith("isv.")) {
                    Utility.reportError(MyApp.getInstance(), params.toString(), error);
                }
            }
            
            @Override
            public void onException(Exception e) {
            	Utility.printStackTrace(e);
            	showErrorText(getString(R.string.error_NetWorkErr));
            }
                }, true);
	}
	
	/**
	 * Rebuilds all aggregates from trades; fresh bucket arrays each run keep repeated loads from
	 * adding up.
	 */
	private void statistics(){
		tradeOverviews.clear();
		tradeOverviews.put("ALL", new double[3]);
		tradeOverviews.put("WAIT_BUYER_PAY", new double[3]);
		tradeOverviews.put("WAIT_SELLER_SEND_GOODS", new double[3]);
		tradeOverviews.put("WAIT_BUYER_CONFIRM_GOODS", new double[3]);
		tradeOverviews.put("TRADE_BUYER_SIGNED", new double[3]);
		tradeOverviews.put("TRADE_FINISHED", new double[3]);
		tradeOverviews.put("TRADE_CLOSED_BY_TAOBAO", new double[3]);
		tradeOverviews.put("TRADE_CLOSED", new double[3]);
		// Statuses missing from these buckets are counted only under "ALL".
		tradeOverviews.put("REFUND", new double[3]);
		
		tradeTrends.clear();
		buyerAreas.clear();
		saleTops.clear();
		refundTops.clear();
		
		
		// Pre-fills one zero entry per day so quiet days still appear; with days=3 and today D,
		// i=0..2 gives D-3, D-2 and D-1, while today's key is added only when a trade from today
		// arrives.
		long startTimes = System.currentTimeMillis()-days*86400000L;
		String date;
		
		for (int i=0;i<days;i++){
			Date temp = new Date(i*86400000L+startTimes);
			tradeTrends.put(StringUtils.formatDateTime(temp,"yyyy-MM-dd"), 0d);
		}
		
		for (Trade trade:trades){
			tradeOverviews.get("ALL")[0]++;//所有交易数
			// Double.parseDouble requires Payment to be a numeric string.
			tradeOverviews.get("ALL")[2]+=Double.parseDouble(trade.Payment);//所有交易额
			
			if (tradeOverviews.containsKey(trade.Status)){
				tradeOverviews.get(trade.Status)[0]++;
				tradeOverviews.get(trade.Status)[2]+=Double.parseDouble(trade.Payment);
			}
			
			boolean haveRefund = false;
			for (Order order:trade.Orders){
				// Orders closed by Taobao inside a trade that is not itself closed by Taobao are
				// skipped for pieces, refunds and sales.
				if (!"TRADE_CLOSED_BY_TAOBAO".equals(trade.Status)&&"TRADE_CLOSED_BY_TAOBAO".equals(order.Status)){
					continue;
				}
				//所有交易款的件数
				tradeOverviews.get("ALL")[1]+=order.Num;
				if (tradeOverviews.containsKey(trade.Status)){
					tradeOverviews.get(trade.Status)[1]+=order.Num;
				}
				//退款中的交易件数、交易总额
				if (order.RefundStatus!=null&&!order.RefundStatus.equals("CLOSED")&&!order.RefundStatus.equals("NO_REFUND")){//退款
					haveRefund = true;
					tradeOverviews.get("REFUND")[1]+=order.Num;
					tradeOverviews.get("REFUND")[2]+=Double.parseDouble(order.TotalFee);
					
					if (refundTops.containsKey(order.NumIid)){
						refundTops.get(order.NumIid)[0]+=order.Num;
						refundTops.get(order.NumIid)[1]+=Double.parseDouble(order.TotalFee);
					}else{
						refundTops.put(order.NumIid, new Double[]{Double.valueOf(order.Num),Double.parseDouble(order.TotalFee)});
					}
				}
				//商品
				if (saleTops.containsKey(order.NumIid)){
					saleTops.get(order.NumIid)[0]+=order.Num;
					saleTops.get(order.NumIid)[1]+=Double.parseDouble(order.TotalFee);
				}else{
					saleTops.put(order.NumIid, new Double[]{Double.valueOf(order.Num),Double.parseDouble(order.TotalFee)});
				}
			}
			// The REFUND trade count rises once per trade, however many of its orders are being
			// refunded.
			if (haveRefund){//退款中的交易数
				tradeOverviews.get("REFUND")[0]++;
			}
			
			// Trend amounts are grouped by the trade's creation date; a null formatted date leaves
			// the trend unchanged.
			date = StringUtils.formatDateTime(trade.Created,"yyyy-MM-dd");
			if (date!=null){
				if (tradeTrends.containsKey(date)){
					double money=tradeTrends.get(date);
					money+=Double.parseDouble(trade.Payment);
					tradeTrends.put(date, money);
				}else{
					tradeTrends.put(date, Double.parseDouble(trade.Payment));
				}
			}
			
			//买家地区
			if (buyerAreas.containsKey(trade.ReceiverState)){
				int val = buyerAreas.get(trade.ReceiverState);
				val++;
				buyerAreas.put(trade.ReceiverState, val);
			}else{
				buyerAreas.put(trade.ReceiverState, 1);
			}
		}
	}
	
	private void bindData(){
		if (days==1){
			labOverview.setText(R.string.shop_statistics_overview_today);
		}else{
			labOverview.setText(getString(R.string.shop_statistics_overview,days));
		}
		// Taobao-closed trades are folded into the TRADE_CLOSED row here; statistics() recreates
		// both arrays on each load, so this does not accumulate across reloads.
		tradeOverviews.get("TRADE_CLOSED")[0] += tradeOverviews.get("TRADE_CLOSED_BY_TAOBAO")[0];
		tradeOverviews.get("TRADE_CLOSED")[1] += tradeOverviews.get("TRADE_CLOSED_BY_TAOBAO")[1];
		tradeOverviews.get("TRADE_CLOSED")[2] += tradeOverviews.get("TRADE_CLOSED_BY_TAOBAO")[2];
		
		tbOverview.setVisibility(View.VISIBLE);
		// Rows are found by a tag equal to the bucket key; keys without a tagged row are skipped,
		// and cell i+1 is used because the row's first child is left untouched.
		for (String key:tradeOverviews.keySet()){
			TableRow row = (TableRow)tbOverview.findViewWithTag(key);
			if (row!=null){
				TextView labData;
				for (int i=0;i<tradeOverviews.get(key).length;i++){
					labData=(TextView)row.getChildAt(i+1);
					labData.setText(String.valueOf(Math.round(tradeOverviews.get(key)[i])));
				}
			}
		}
		
		if (days==1){
			labTradeTrend.setText(R.string.shop_statistics_trend_today);
		}else{
			labTradeTrend.setText(getString(R.string.shop_statistics_trend,days));
		}
		pnlTradeTrendChart.setVisibility(View.VISIBLE);
		// Old chart views are removed first so a reload replaces the chart instead of stacking
		// another one; a chart failure is logged and leaves the panel empty.
		pnlTradeTrendChart.removeAllViews();
		try{
			GraphicalView mChartView = new TradeTrendChart(tradeTrends).execute(this);
			pnlTradeTrendChart.addView(mChartView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		}catch (Exception e){
			e.printStackTrace();
		}
		
		if (days==1){
			labBuyerArea.setText(R.string.shop_statistics_buyer_area_today);
		}else{
			labBuyerArea.setText(getString(R.string.shop_statistics_buyer_area,days));
		}
		pnlBuyerArea.setVisibility(View.VISIBLE);
		pnlBuyerArea.removeAllViews();
		try{
			GraphicalView mChartView = new BuyerAreaChart(buyerAreas).execute(this);
			pnlBuyerArea.addView(mChartView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		}catch (Exception e){
			e.printStackTrace();
		}
		
		List<Object[]> refundTopItems,saleTopItems;
		// Shared by both pre-bind steps so an item in both top lists is queried only once.
		final List<Long> numIidNoTitleList = new ArrayList<Long>();
		
		if (days==1){
			labRefundTop.setText(R.string.shop_statistics_refund_top_today);
		}else{
			labRefundTop.setText(getString(R.string.shop_statistics_refund_top,days));
		}
		refundTopItems = preBindRefundTops(numIidNoTitleList);
		
		if (days==1){
			labSaleTop.setText(R.string.shop_statistics_sale_top_today);
		}else{
			labSaleTop.setText(getString(R.string.shop_statistics_sale_top,days));
		}
		saleTopItems = preBindSaleTops(numIidNoTitleList);
		
		
		// One TQL block per uncached id, e.g. two ids give two concatenated "{select ...}" blocks;
		// the tables are bound only after titles arrive.
		if (numIidNoTitleList.size()>0){
			StringBuilder tql = new StringBuilder();
			for (int i=0;i<numIidNoTitleList.size();i++){
				tql.append("{select num_iid,title from item where num_iid="+numIidNoTitleList.get(i)+"}");
			}
			this.requestItemTitles(tql.toString(),refundTopItems,saleTopItems);
			
		}else{
			// A null list means no data, so the table keeps only its header row.
			if (refundTopItems!=null){
				bindTops(refundTopItems,tbRefundTop);
			}
			if (saleTopItems!=null){
				bindTops(saleTopItems,tbSaleTop);
			}
		}
	}
	
	/**
	 * Clears the refund table down to its header, sorts refund items by pieces and keeps the ten
	 * largest, returning null when there are none.
	 */
	private List<Object[]> preBindRefundTops(List<Long> numIidNoTitleList){
		int i;
		final int TOP_SIZE = 10;
		tbRefundTop.setVisibility(View.VISIBLE);
		// Removes from the end down to index 1 so the header row at index 0 stays.
		for (i = tbRefundTop.getChildCount()-1;i>0;i--){
			tbRefundTop.removeViewAt(i);
		}
		if (refundTops.size()>0){
			List<Object[]> items = new ArrayList<Object[]>();
			for(Long key : refundTops.keySet()){
				items.add(new Object[]{key,refundTops.get(key)[0],refundTops.get(key)[1]});
			}
			Collections.sort(items, new Comparator<Object[]>(){
				@Override
				public int compare(Object[] l, Object[] r) {
					Double lv = (Double)l[1];
					Double rv = (Double)r[1];
					// Reversed comparison gives descending piece counts.
					return rv.compareTo(lv);
				}});
			// Trims from the end; with 13 items indices 12, 11 and 10 are removed.
			for (i=items.size()-1;i>=TOP_SIZE;i--){
				items.remove(i);
			}
			
			for (i=0;i<items.size();i++){
				Long numIid = (Long)items.get(i)[0];
				// Only ids with no cached title that are not already queued are queued.
				if (!itemTitles.containsKey(numIid)&&!numIidNoTitleList.contains(numIid)){
					numIidNoTitleList.add(numIid);
				}
			}
			return items;
		}else{
			return null;
		}
	}
	
	
	/**
	 * Same steps as preBindRefundTops, applied to saleTops and the sale table.
	 */
	private List<Object[]> preBindSaleTops(List<Long> numIidNoTitleList){
		int i;
		final int TOP_SIZE = 10;
		tbSaleTop.setVisibility(View.VISIBLE);
		for (i = tbSaleTop.getChildCount()-1;i>0;i--){
			tbSaleTop.removeViewAt(i);
		}
		if (saleTops.size()>0){
			List<Object[]> items = new ArrayList<Object[]>();
			for(Long key : saleTops.keySet()){
				items.add(new Object[]{key,saleTops.get(key)[0],saleTops.get(key)[1]});
			}
			Collections.sort(items, new Comparator<Object[]>(){
				@Override
				public int compare(Object[] l, Object[] r) {
					Double lv = (Double)l[1];
					Double rv = (Double)r[1];
					return rv.compareTo(lv);
				}});
			for (i=items.size()-1;i>=TOP_SIZE;i--){
				items.remove(i);
			}
			
			for (i=0;i<items.size();i++){
				Long numIid = (Long)items.get(i)[0];
				if (!itemTitles.containsKey(numIid)&&!numIidNoTitleList.contains(numIid)){
					numIidNoTitleList.add(numIid);
				}
			}
			return items;
		}else{
			return null;
		}
	}
	
	/**
	 * Appends one row per item after rows already in the table, relying on the pre-bind step to
	 * have cleared previous rows.
	 */
	private void bindTops(List<Object[]> items,TableLayout tb){
		for (int i=0;i<items.size();i++){
			Long numIid = (Long)items.get(i)[0];
			Double num = (Double)items.get(i)[1];
			Double money = (Double)items.get(i)[2];
			
			String title;
			if (itemTitles.containsKey(numIid)){
				title = itemTitles.get(numIid);
			}else{
				// Without a cached title, the item id is shown in its place.
				title = numIid.toString();
			}
			
			TableRow rowView= new TableRow(this);
			TableLayout.LayoutParams rowParams = new TableLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
			rowParams.setMargins(1,0,1,1);
			rowView.setLayoutParams(rowParams);
			
			TableRow.LayoutParams labLParams=new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.FILL_PARENT);
			labLParams.setMargins(0,0,1,0);
			TableRow.LayoutParams labRParams=new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.FILL_PARENT);
			labRParams.setMargins(0,0,0,0);
			
			int bgColor = Color.WHITE;
			// Odd indices get the grey background, so rows alternate white and grey starting with
			// white.
			if (i%2>0) bgColor = TR_BG_COLOR;
			TextView labTop = new TextView(this);
			labTop.setTextColor(this.getResources().getColor(R.color.font_grayblack1));
			labTop.setBackgroundColor(Color.WHITE);
			labTop.setPadding(8,8,8,8);
			labTop.setLayoutParams(labLParams);
			// Rank column shows the 1-based position in the sorted list.
			labTop.setText(String.valueOf(i+1));
			labTop.setGravity(Gravity.CENTER);
			labTop.setBackgroundColor(bgColor);
			rowView.addView(labTop);
			
			TextView labName=new TextView(this);
			labName.setTextColor(this.getResources().getColor(R.color.font_grayblack1));
			labName.setBackgroundColor(Color.WHITE);
			labName.setPadding(8,8,8,8);
			TableRow.LayoutParams labNameParams=new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
			// Weight 1 lets the title column take the width left by the other columns.
			labNameParams.weight = 1;
			labNameParams.setMargins(0,0,1,0);
			labName.setLayoutParams(labNameParams);
			labName.setText(title);
			labName.setGravity(Gravity.CENTER_VERTICAL);
			labName.setBackgroundColor(bgColor);
			rowView.addView(labName);
			
			TextView labNum=new TextView(this);
			labNum.setTextColor(this.getResources().getColor(R.color.font_grayblack1));
			labNum.setBackgroundColor(Color.WHITE);
			labNum.setPadding(8,8,8,8);
			labNum.setLayoutParams(labLParams);
			// Piece count and fee are rounded to whole numbers for display.
			labNum.setText(String.valueOf(Math.round(num)));
			labNum.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);
			labNum.setBackgroundColor(bgColor);
			rowView.addView(labNum);
			
			TextView labFee=new TextView(this);
			labFee.setTextColor(this.getResources().getColor(R.color.font_grayblack1));
			labFee.setBackgroundColor(Color.WHITE);
			labFee.setPadding(8,8,8,8);
			labFee.setLayoutParams(labRParams);
			labFee.setText(String.valueOf(Math.round(money)));
			labFee.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);
			labFee.setBackgroundColor(bgColor);
			rowView.addView(labFee);
			
			tb.addView(rowView);
		}
	}
	
	private void requestItemTitles(final String tql,final List<Object[]> refundTopItems,final List<Object[]> saleTopItems){
		// Binds both top tables with the titles cached so far; missing titles fall back to the
		// item id.
		final Runnable bindTopTables = new Runnable(){
			@Override
			public void run() {
				if (refundTopItems!=null){
					bindTops(refundTopItems,tbRefundTop);
				}
				if (saleTopItems!=null){
					bindTops(saleTopItems,tbSaleTop);
				}
			}
		};
		client.tql(tql,MyApp.CurrentUserId, new TopTqlListener(){
            @Override
            public void onComplete(String jsonStr) { 
            	if (!ShopStatisticsActivity.this.isFinishing()){
            		try {
            			// The response holds one JSON document per sub-query, separated by CRLF.
            			String[] array = jsonStr.split("\r\n");
            			for (int i=0;i<array.length;i++){
            			 JSONObject json = new JSONObject(array[i]);
            			 ApiError error = client.parseError(json);
            			 // An error in one line is logged and parsing continues with the next
            			 // lines.
            			 if(error != null) {
            			     Log.e("APP", error.toString());
            			 }
                         JSONObject jsonItem = TopUtil.getResponseObject(json, new String[]{"item_get_response","item"});
    					 Item item = Item.parseJson(jsonItem);
    					 if (item != null) {
    					     // Items that fail to parse add no title and are later shown by id.
    					     itemTitles.put(item.NumIid, item.Title);
    					 }
            			}
    				} catch (JSONException e) {
    					e.printStackTrace();
    				}
            		// Runs even after a JSONException, so the tables are bound with whatever
            		// titles were cached.
            		runOnUiThread(bindTopTables);
                }	
            }
            
            @Override
            public void onException(Exception e) {
            	Utility.printStackTrace(e);
            	if (!ShopStatisticsActivity.this.isFinishing()){
            		runOnUiThread(bindTopTables);
            	}
            }
        }, true);
	}
	
	// 显示错误信息
	private void showErrorText(final String ret) {
		runOnUiThread(new Runnable() {
			public void run() {
				if (isFinishing()){
					Log.d("APP","TabTradeActivity isFinishing auth canceled");
				}else{
					pnlWaiting.setVisibility(View.GONE);
					progHeader.setVisibility(View.GONE);
					btnSearch.setVisibility(View.VISIBLE);
					mPullToRefreshView.onHeaderRefreshComplete();
					Utility.showToast(ShopStatisticsActivity.this,ret,Toast.LENGTH_LONG);
				}
			}
		});
	}
	
	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		progHeader.setVisibility(View.VISIBLE);
		btnSearch.setVisibility(View.GONE);
		if (trades==null){
			trades=new ArrayList<Trade>();
		}else{
			trades.clear();
		}
		pageIndex = 1;
		requestSeq++;
		if (days==1){
			requestTradeList(StringUtils.formatDateTime(new Date(), "yyyy-MM-dd 00:00:00"));
		}else{
			requestTradeList(StringUtils.formatDateTime(new Date(System.currentTimeMillis()-days*86400000L), "yyyy-MM-dd HH:mm:ss"));
		}
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btnBack:
			this.finish();
			break;
		case R.id.btnSearch:{
			Intent intent=new Intent(this,TradeSearchActivity.class);
			startActivity(intent);
			break;
		}
		default:
			break;
		}
	}
}
