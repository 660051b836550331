/*
 * Shows the seller's sold trades that match search criteria passed in the launching intent,
 * fetched page by page from the TOP API. onCreate reads the extras and builds the views, then
 * loadData either looks up one trade by tid or pages through taobao.trades.sold.get, filtering by
 * keyword on the client when one is given. Each API callback posts its UI work through
 * runOnUiThread, appends to the static trades list and calls bindList, which refreshes the
 * adapter, the title count and the load-more footer. The fields haveMore and pageIndex carry
 * paging state between requests. The static list is what findTrade searches; it is rebuilt in
 * loadData and cleared in onDestroy.
 */
package shopowner.taobao.com;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.taobao.top.android.TopAndroidClient;
import com.taobao.top.android.TopParameters;
import com.taobao.top.android.api.ApiError;
import com.taobao.top.android.api.TopApiListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import shopowner.taobao.com.domain.Order;
import shopowner.taobao.com.domain.Trade;
import shopowner.taobao.com.util.TopUtil;
import shopowner.taobao.com.util.Utility;

public class TradeSearchResultActivity extends Activity implements View.OnClickListener{
	
	private Button btnBack;
	private TextView labTitle;
	private Button btnGather;
	private ProgressBar progHeader;
	private LinearLayout pnlWhenEmpty;
	
	private ListView listView;
	private TradeAdapter adapter;
	/**
	 * Stays true until a list response reports no next page or a single-trade lookup starts; it
	 * decides whether the footer offers a load-more button.
	 */
	private boolean haveMore = true;
	private Button btnLoadMore = null;
	private View listFooter;
	private LinearLayout pnlWaitingMore;
	
	/**
	 * Shared across instances and read by findTrade; set to a new list by loadData and set to null
	 * by onDestroy.
	 */
	public static List<Trade> trades;
	/**
	 * One-based page number of the next list request; it advances only after a response has been
	 * consumed.
	 */
	private int pageIndex = 1;
	/**
	 * Replaced by MyApp.getPageSize() in onCreate before the first request is built.
	 */
	private Integer PAGE_SIZE = 20;
	
	/**
	 * Never sent to the server; when non-null it is matched locally by filterByKeyword against
	 * each fetched page.
	 */
	private String keyword;
	private String status;	//订单状态
	private String createdBegin;	//开始日期
	private String createdEnd;	//结束日期
	private String nick;	//买家昵称
	/**
	 * When present, loadData fetches just this trade instead of a paged list.
	 */
	private String tid;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without an app key no API client can be looked up, so the user is sent to
		// ShopManagerActivity and this screen closes.
		if (MyApp.CurrentAppKey == null) {
			Intent mainIntent = new Intent(this, ShopManagerActivity.class);
			startActivity(mainIntent);
			finish();
		} else {
			setContentView(R.layout.trade_search_result);
			
			// The order matters: the request reads these fields, and loadData calls
			// waitingForRefreshTrades, which needs the views that initView finds.
			getParameters();
			
			initView();
			
			PAGE_SIZE =  MyApp.getPageSize();
			
			loadData();
		}
	}
	
	/**
	 * Any missing extra leaves its field null, and the matching request filter is then left out.
	 * The method always returns true.
	 */
	private boolean getParameters()
	{
		Intent intent = getIntent();
		keyword = intent.getStringExtra("Keyword");
		status = intent.getStringExtra("Status");
		createdBegin = intent.getStringExtra("CreatedBegin");
		createdEnd = intent.getStringExtra("CreatedEnd");
		nick = intent.getStringExtra("Nick");
		tid = intent.getStringExtra("Tid");
		return true;
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		if (adapter != null)
			adapter.notifyDataSetChanged();
	}
	
	private void initView()
	{
		labTitle = (TextView) findViewById(R.id.labTitle);
		
		btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);
		btnGather = (Button)findViewById(R.id.btnGather);
		btnGather.setOnClickListener(this);
		btnGather.setVisibility(View.GONE);
		progHeader = (ProgressBar) findViewById(R.id.progHeader);
		pnlWhenEmpty = (LinearLayout) findViewById(R.id.pnlWhenEmpty);
		pnlWhenEmpty.setVisibility(View.GONE);

        listView = (ListView)findViewById(R.id.ListView01);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long rowId) {

				// ListView positions count header rows, so they are subtracted to index the
				// adapter. The footer is added as non-selectable, so it never reaches this
				// handler.
				Trade trade = adapter.getItem(position - listView.getHeaderViewsCount());
				Intent mainIntent = new Intent(TradeSearchResultActivity.this,
						TradeDetailActivity.class);
				mainIntent.putExtra("Tid", trade.Tid);
				mainIntent.putExtra("Json", trade.toJson());
				startActivity(mainIntent);
			}
		});
        
		listFooter = getLayoutInflater().inflate(R.layout.list_foot_more, null);
		listFooter.setVisibility(View.GONE);
		btnLoadMore = (Button) listFooter.findViewById(R.id.btnLoadMore);
		btnLoadMore.setText(R.string.trade_search_result_more);
		btnLoadMore.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Uses pageIndex as already advanced by the previous response, so the next page is
				// requested.
				requestTradeList();
				
				pnlWaitingMore.setVisibility(View.VISIBLE);
				btnLoadMore.setVisibility(View.GONE);
			}
		});
		pnlWaitingMore = (LinearLayout) listFooter.findViewById(R.id.pnlWaitingMore);
		pnlWaitingMore.setVisibility(View.GONE);
		// Passing false marks the footer as not selectable, so taps on it do not go through
		// onItemClick.
		listView.addFooterView(listFooter, null, false);
	}

	private void loadData() {
		pageIndex = 1;
		// Each load starts from page one with an empty list.
		trades = new ArrayList<Trade>();
		waitingForRefreshTrades(true);
		if (tid != null) {
			haveMore = false;
			requestTrade();
		} else {
			requestTradeList();
		}
	}
	
	private void requestTradeList()
	{
		TopParameters params = new TopParameters();
		
		params.setMethod("taobao.trades.sold.get");
		params.addFields("tid,buyer_nick,type,created,status,num,post_fee,total_fee,discount_fee,payment,receiver_city,receiver_mobile,receiver_name,seller_flag,has_buyer_message,buyer_rate,seller_rate,end_time,orders.oid,orders.title,orders.price,orders.num,orders.num_iid,orders.status,orders.outer_iid,orders.outer_sku_id,orders.total_fee,orders.sku_id,orders.sku_properties_name,orders.discount_fee,orders.adjust_fee,orders.refund_id,orders.refund_status,orders.pic_path");   
		params.addParam("type", "guarantee_trade,cod,fenxiao");
		// Makes the response carry a has_next flag, which the callback reads to set haveMore.
		params.addParam("use_has_next", "true");
		params.addParam("page_size", PAGE_SIZE.toString());
		params.addParam("page_no", String.valueOf(pageIndex));
		// Each null criterion is skipped so the server does not filter on it.
		if (status != null)
			params.addParam("status", status);
		
		if (nick != null)
			params.addParam("buyer_nick", nick);
		
		if (createdBegin != null)
			params.addParam("start_created", createdBegin);
		
		if (createdEnd != null)
			params.addParam("end_created", createdEnd);

		Utility.println("===============TopParameters===============");
		for ( String key : params.getParams().keySet()){
			Utility.println(key + "=" + params.getParam(key));
		}
		
		TopAndroidClient client = TopAndroidClient.getAndroidClientByAppKey(MyApp.CurrentAppKey);
		client.api(params, MyApp.CurrentUserId, new TopApiListener() {
						
			@Override
			public void onComplete(JSONObject jsonObject, String content) {
				
				// Drops the response if the screen is already closing.
				if (TradeSearchResultActivity.this.isFinishing())
						return;

				try {
					// If the array is absent, the result stays empty. Entries that Trade.parseJson
					// returns as null are skipped.
					JSONArray objTrades = TopUtil.getResponseArray(jsonObject, new String[]{"trades_sold_get_response", "trades", "trade"});
					final List<Trade> result = new ArrayList<Trade>();
					if (objTrades != null)
					{
						for (int i = 0; i < objTrades.length(); i++)
						{
							Trade trade = Trade.parseJson(objTrades.getJSONObject(i));
							if (trade != null)
								result.add(trade);
						}
					}
					
					JSONObject objHaveMore = TopUtil.getResponseObject(jsonObject, new String[]{"trades_sold_get_response"});
					// A missing response object or has_next of false ends paging.
					if (objHaveMore == null || objHaveMore.getBoolean("has_next") == false)
					{
						haveMore = false;
					}

					runOnUiThread(new Runnable(){
						public void run()
						{
							// Counts the trades actually appended from this page. With a keyword,
							// that is only the matches.
							int count = 0;
							if (keyword == null)
							{
								trades.addAll(result);
								count = result.size();
							}
							else
							{
								count = filterByKeyword(result);
							}
							// For example, if page 2 yields 3 matches, pageIndex becomes 3 and the
							// list is rebound.
							if (count > 0)
							{
								pageIndex++;
								bindList();
							}
							else
							{
								if (haveMore)
								{
									// A keyword page with no matches while more pages exist
									// fetches the next page at once. The spinner stays up, so a
									// search keeps paging until something matches or the last page
									// is reached.
									if (keyword != null)
									{
										pageIndex++;
										requestTradeList();
									}
									else
									{
										// Without a keyword, an empty page that still has a next
										// page shows the load-more button and skips past it.
										listFooter.setVisibility(View.VISIBLE);
										btnLoadMore.setVisibility(View.VISIBLE);
										pnlWaitingMore.setVisibility(View.GONE);
										waitingForRefreshTrades(false);
										pageIndex++;
									}
								}
								else
								{
									listFooter.setVisibility(View.GONE);
									waitingForRefreshTrades(false);
									// The empty panel replaces the list only when nothing at all
									// has been gathered.
									if (trades.size() <= 0)
									{
										pnlWhenEmpty.setVisibility(View.VISIBLE);
										listView.setVisibility(View.GONE);
									}
								}
							}
						}
					});
				} catch (JSONException e) {
					e.printStackTrace();
					
					showErrorText(getString(R.string.error_parsejson_fail));
				}
			}

			@Override
			public void onError(ApiError error) {
				Log.e("APP", error.toString());

				showErrorText(Utility.getErrorText(error));
				// Errors whose sub code starts with "isv." are also reported through
				// Utility.reportError, together with the request parameters.
				if (error.getSubCode() != null && error.getSubCode().startsWith("isv."))
				{
					Utility.reportError(MyApp.getInstance(), params.toString(), error);
				}
			}

			@Override
			public void onException(Exception ex) {
				
				Utility.printStackTrace(ex);

				showErrorText(getString(R.string.error_NetWorkErr));
			}
			
		}, true);
	}
	
	private void requestTrade() {
		TopParameters params = new TopParameters();
		
		params.setMethod("taobao.trade.fullinfo.get");
		params.addFields("tid,buyer_nick,type,created,status,num,post_fee,total_fee,discount_fee,payment,receiver_city,receiver_mobile,receiver_name,seller_flag,has_buyer_message,buyer_rate,seller_rate,end_time,orders.oid,orders.title,orders.price,orders.num,orders.num_iid,orders.status,orders.outer_iid,orders.outer_sku_id,orders.total_fee,orders.sku_id,orders.sku_properties_name,orders.discount_fee,orders.adjust_fee,orders.refund_id,orders.refund_status,orders.pic_path");
		params.addParam("tid", tid);

		TopAndroidClient client = TopAndroidClient.getAndroidClientByAppKey(MyApp.CurrentAppKey);
		client.api(params, MyApp.CurrentUserId, new TopApiListener() {
			
			@Override
			public void onException(Exception ex) {
				Utility.printStackTrace(ex);

				showErrorText(getString(R.string.error_NetWorkErr));
			}
			
			@Override
			public void onError(ApiError error) {
				Log.e("APP", error.toString());

				showErrorText(Utility.getErrorText(error));
				if (error.getSubCode() != null && error.getSubCode().startsWith("isv."))
				{
					Utility.reportError(MyApp.getInstance(), params.toString(), error);
				}
			}
			
			@Override
			public void onComplete(JSONObject jsonObject, String content) {
				if (TradeSearchResultActivity.this.isFinishing())
						return;

				try {
					
					JSONObject objTrade = TopUtil.getResponseObject(jsonObject, new String[]{"trade_fullinfo_get_response", "trade"});
					final Trade trade = Trade.parseJson(objTrade);

					runOnUiThread(new Runnable(){
						public void run()
						{
							// A null parse result is shown as an empty search result.
							if (trade != null)
							{
								trades.add(trade);
								bindList();
							}
							else
							{
								waitingForRefreshTrades(false);
								pnlWhenEmpty.setVisibility(View.VISIBLE);
								listView.setVisibility(View.GONE);
							}
						}
					});
				} catch (JSONException e) {
					e.printStackTrace();
					
					showErrorText(getString(R.string.error_parsejson_fail));
				}
			}
		}, true);
	}
	
	/**
	 * Matches case-insensitively by substring: first against the buyer nick, the receiver name,
	 * city and mobile, and the trade id; then against each order's title, outer iid and outer sku
	 * id. It appends each matching trade to trades at most once and returns how many it added. For
	 * example, the keyword "ab" matches the nick "XAbY", because both sides are lowercased.
	 */
	private int filterByKeyword(List<Trade> result)
	{
		int count = 0;
		String keywordLower = keyword.toLowerCase();
		for (Trade trade : result)
		{
			if ((trade.BuyerNick != null && trade.BuyerNick.toLowerCase().indexOf(keywordLower) >= 0) 
				|| (trade.ReceiverName != null && trade.ReceiverName.toLowerCase().indexOf(keywordLower) >= 0)
				|| (trade.ReceiverCity != null && trade.ReceiverCity.toLowerCase().indexOf(keywordLower) >= 0)
				|| (trade.ReceiverMobile != null && trade.ReceiverMobile.toLowerCase().indexOf(keywordLower) >= 0)
				|| trade.Tid.toString().indexOf(keywordLower) >= 0)
			{
				trades.add(trade);
				
				count++;
				
				// Skips the order scan so a trade that already matched is not added twice.
				continue;
			}
			
			//在订单中查找
			for (Order order : trade.Orders)
			{
				if (order.Title.toLowerCase().indexOf(keywordLower) >= 0
						|| (order.OuterIid != null && order.OuterIid.toLowerCase().indexOf(keywordLower) >= 0)
						|| (order.OuterSkuId != null && order.OuterSkuId.toLowerCase().indexOf(keywordLower) >= 0))
				{
					trades.add(trade);
					
					count++;
					
					// Stops at the first matching order so the trade is added only once.
					break;
				}
			}
		}
		
		return count;
	}
	
	private void bindList() {
		// Creates the adapter on the first bind. Later binds reload the same shared list into it.
		if (adapter == null) {
			adapter = new TradeAdapter(this, trades);
			listView.setAdapter(adapter);
		} else {
			adapter.reload(trades);
			adapter.notifyDataSetChanged();
		}

		if (haveMore)
		{
			listFooter.setVisibility(View.VISIBLE);
			btnLoadMore.setVisibility(View.VISIBLE);
			pnlWaitingMore.setVisibility(View.GONE);
		}
		else
		{
			listFooter.setVisibility(View.GONE);
		}
		
		waitingForRefreshTrades(false);
		// The title shows the adapter's row count, which is every trade gathered so far.
		labTitle.setText(getString(R.string.trade_search_result_title, adapter.getCount()));
	}
	
	/**
	 * Linear search of the shared list by trade id using Long.equals. Returns null when the list
	 * has been cleared or has no such trade.
	 */
	public static Trade findTrade(Long tid) {
		if (trades != null) {
			for (Trade t : trades) {
				if (t.Tid.equals(tid)) {
					return t;
				}
			}
		}
		return null;
	}
	
	/**
	 * Runs on the UI thread so API callbacks can call it. pageIndex is not advanced on failure, so
	 * the restored load-more button retries the same page.
	 */
	private void showErrorText(final String ret) {
		runOnUiThread(new Runnable(){
			public void run(){
				// 如果Activity已经被销毁，则取消处理
				if (TradeSearchResultActivity.this.isFinishing()){
					Log.d("APP", "TabTradeActivity isFinishing auth canceled");
					return;
				}
				
				progHeader.setVisibility(View.GONE);
				waitingForRefreshTrades(false);
				if (haveMore)
				{
					listFooter.setVisibility(View.VISIBLE);
					btnLoadMore.setVisibility(View.VISIBLE);
					pnlWaitingMore.setVisibility(View.GONE);
				}
				else
				{
					listFooter.setVisibility(View.GONE);
				}
				Utility.showToast(TradeSearchResultActivity.this, ret, Toast.LENGTH_LONG);
			}
		});
	}

	/**
	 * The header spinner and the gather button are shown one at a time: the spinner while loading,
	 * the button after.
	 */
	private void waitingForRefreshTrades(boolean waiting) {
		if (waiting)
		{
			progHeader.setVisibility(View.VISIBLE);
			btnGather.setVisibility(View.GONE);
		}
		else
		{
			progHeader.setVisibility(View.GONE);
			btnGather.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId())
		{
		case R.id.btnBack:
			finish();
			break;
		// This button is hidden in initView and only becomes visible once a load finishes.
		case R.id.btnGather:
			Intent mainIntent = new Intent(this, TabTradeTakeListActivity.class);
			startActivity(mainIntent);
			break;
		}
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		
		if (adapter != null)
		{
			adapter.onDestroy();
		}
		
		// Clearing the static list here means findTrade returns null after this screen is
		// destroyed.
		if (trades != null)
		{
			trades.clear();
			trades = null;
		}
	}
}
