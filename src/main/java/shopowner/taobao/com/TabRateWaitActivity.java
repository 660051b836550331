/*
 * Shows sold trades that are finished but not yet rated by the seller, fetched page by page from
 * the Taobao open API, and opens a bulk-rating screen for them. onResume decides whether to
 * reload. requestTradeList asks taobao.trades.sold.get for trades created in the last 45 days, and
 * its callback filters the page on the UI thread before appending it to the static trades list.
 * bindList then hands that list to the adapter and updates the count on the parent tab.
 * Pull-to-refresh and the load-more footer drive paging through pageIndex, and hadRefundSize
 * tracks dropped trades so the shown total matches the filtered list.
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
import android.widget.TextView;
import android.widget.Toast;

import com.taobao.top.android.TopAndroidClient;
import com.taobao.top.android.TopParameters;
import com.taobao.top.android.api.ApiError;
import com.taobao.top.android.api.TopApiListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import shopowner.taobao.com.domain.Order;
import shopowner.taobao.com.domain.Trade;
import shopowner.taobao.com.util.StringUtils;
import shopowner.taobao.com.util.TopUtil;
import shopowner.taobao.com.util.Utility;
import shopowner.taobao.com.view.PullToRefreshView;

public class TabRateWaitActivity extends Activity  implements View.OnClickListener,PullToRefreshView.OnHeaderRefreshListener{
	
	/**
	 * Static list of every page loaded so far, also searched by findTrade; it is null until the
	 * first response and is cleared and nulled in onDestroy.
	 */
	public static List<Trade> trades = null;
	
	/**
	 * When set, the next onResume reloads from page 1; it is reset to false only after a page-1
	 * response is applied.
	 */
	public  static boolean WaitRateTradeChanged = false;
	
	private TopAndroidClient client = null;
	private TradeAdapter adapter = null;

	private LinearLayout pnlWaiting = null;
	private LinearLayout pnlBody=null;
	private ListView listView;

	private TabRateActivity parent;

	private Button btnRateAll;
	
    private Button btnLoadMore=null;

    private View listFooter;
	private LinearLayout pnlWaitingMore = null;
	
	private PullToRefreshView mPullToRefreshView;
	
	private PullToRefreshView pnlWhenEmpty;
	
	/**
	 * Page to request next; it is incremented only after a response is applied, and reset to 1 by
	 * loadTrades and pull-to-refresh.
	 */
	private Integer pageIndex = 1;
	
	/**
	 * Replaced in onCreate by MyApp.getPageSize(); it also sets the threshold for showing the
	 * load-more footer.
	 */
	private Integer PAGE_SIZE = 20;
	
	/**
	 * Trades dropped by the refund/age filter since the last page-1 reset; for example, a server
	 * total of 30 with 4 dropped gives a tab count of 26.
	 */
	private int hadRefundSize = 0;
	
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Without an app key the screen redirects to the shop manager and finishes, so no layout
        // or views are set up in that branch.
        if (MyApp.CurrentAppKey==null)
        {
        	Intent intent = new Intent(this, ShopManagerActivity.class);
        	this.startActivity(intent);
        	finish();
        }else{
	        setContentView(R.layout.tab_rate_wait);
	        
	    	client = TopAndroidClient.getAndroidClientByAppKey(MyApp.CurrentAppKey);	 
	    	
	    	// Assumes the activity is hosted inside TabRateActivity; bindList uses parent to
	    	// rewrite the tab label.
	    	parent = (TabRateActivity)this.getParent();
	    	
	    	initView();
	    	
	    	PAGE_SIZE = MyApp.getPageSize();
        }
    }
    
	protected void onResume() {
		super.onResume();		
		
		// A first show (no adapter yet) or a pending change triggers a full reload behind the
		// loading panel; otherwise only the existing rows are redrawn, which picks up edits made
		// to the shared Trade objects.
		if (adapter == null || WaitRateTradeChanged)
		{
			pnlWaiting.setVisibility(View.VISIBLE);
			pnlWhenEmpty.setVisibility(View.GONE);
			loadTrades();
		}else{
			adapter.notifyDataSetChanged();
		}
	}

    private void initView()
    {
		pnlWaiting  = (LinearLayout)findViewById(R.id.pnlWaiting);
		pnlWaiting.setVisibility(View.GONE);
		
		pnlBody = (LinearLayout) findViewById(R.id.pnlBody);
		pnlBody.setVisibility(View.GONE);

        mPullToRefreshView = (PullToRefreshView) findViewById(R.id.main_pull_refresh_view);
        mPullToRefreshView.setOnHeaderRefreshListener(this);
        
        pnlWhenEmpty = (PullToRefreshView) findViewById(R.id.pnlWhenEmpty);
        pnlWhenEmpty.setVisibility(View.GONE);
        pnlWhenEmpty.setOnHeaderRefreshListener(this); 
        
        btnRateAll = (Button)findViewById(R.id.btnRateAll);
        btnRateAll.setOnClickListener(this);
        
		listView = (ListView)findViewById(R.id.ListView01);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// List positions count header views, so they are subtracted to index the adapter.
				Trade trade = adapter.getItem(position - listView.getHeaderViewsCount());
				Intent intent = new Intent(TabRateWaitActivity.this, TradeDetailActivity.class);
				intent.putExtra("Tid", trade.Tid);
				TabRateWaitActivity.this.startActivity(intent);
			}
		});
		
		listFooter = getLayoutInflater().inflate(R.layout.list_foot_more, null);	
		listFooter.setVisibility(View.GONE);
		
		btnLoadMore = (Button)listFooter.findViewById(R.id.btnLoadMore);
		btnLoadMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {		
				// pageIndex was already advanced after the previous response, so this fetches the
				// next page while the footer shows its spinner.
				requestTradeList();
				
				pnlWaitingMore.setVisibility(View.VISIBLE);
            	btnLoadMore.setVisibility(View.GONE);
			}
        });
		
		pnlWaitingMore = (LinearLayout)listFooter.findViewById(R.id.pnlWaitingMore);
		pnlWaitingMore.setVisibility(View.GONE);
		
		// The footer is added as non-selectable before bindList calls setAdapter; older Android
		// versions require footers to be added before the adapter is set.
		listView.addFooterView(listFooter, null, false);
    }

    private void loadTrades()
    {
    	pageIndex = 1;
    	this.hadRefundSize = 0;
    	requestTradeList();
	}
    
    @Override
    public void onHeaderRefresh(PullToRefreshView view) {
    	pageIndex = 1;
    	this.hadRefundSize = 0;
    	requestTradeList();
    }
    
    /**
     * Creates the adapter on the first bind and reloads it afterwards, then labels the tab with
     * the server total minus the locally filtered trades.
     */
    private void bindList(int totalResults)
    {   	
    	pnlBody.setVisibility(View.VISIBLE);

	   	if (adapter == null)
    	{
			adapter = new TradeAdapter(this,trades);
			listView.setAdapter(adapter);
    	}else
    	{
    		adapter.reload(trades);
      		adapter.notifyDataSetChanged();
    	}
    	
		parent.setTabText(R.id.rdoWait, this.getString(R.string.rate_tab_wait,totalResults-this.hadRefundSize));
    }
    
    private void requestTradeList()
    {    	
		TopParameters params = new TopParameters();
		params.setMethod("taobao.trades.sold.get");
		// end_time and orders.refund_status are requested because the response filter depends on
		// them.
		params.addFields("tid,buyer_nick,type,created,status,num,post_fee,total_fee,discount_fee,payment,receiver_city,seller_flag,has_buyer_message,buyer_rate,seller_rate,end_time,orders.oid,orders.title,orders.price,orders.num,orders.num_iid,orders.status,orders.outer_iid,orders.outer_sku_id,orders.total_fee,orders.sku_id,orders.sku_properties_name,orders.discount_fee,orders.adjust_fee,orders.refund_id,orders.refund_status,orders.pic_path");
		params.addParam("type", "guarantee_trade,cod,fenxiao"); 
		params.addParam("status", "TRADE_FINISHED"); 
		params.addParam("rate_status", "RATE_UNSELLER");
		// 1000*60*60*24 = 86,400,000 still fits in an int, but the long literal 45l makes the
		// final product 3,888,000,000 a long, which would overflow an int.
		Date startDate = new Date(System.currentTimeMillis()-1000*60*60*24*45l);
		
		params.addParam("start_created", StringUtils.formatDateTime(startDate,"yyyy-MM-dd HH:mm:ss"));  // 查询开始时间
		params.addParam("page_size", PAGE_SIZE.toString());
		params.addParam("page_no", pageIndex.toString());

		client.api(params, MyApp.CurrentUserId , new TopApiListener() {
			@Override
			public void onComplete(JSONObject json,String jsonStr) {
				
				// A response that arrives after the screen is closing is ignored.
				if (TabRateWaitActivity.this.isFinishing()) return;
				
				try {
					
					JSONArray objTrades = TopUtil.getResponseArray(json, new String[]{"trades_sold_get_response","trades","trade"});   
					final List<Trade> result = Trade.parseJsonArray(objTrades);					
					// A missing total_results throws JSONException, which is reported as a parse
					// failure without touching the list.
					final int totalResults = json.getJSONObject("trades_sold_get_response").getInt("total_results");
					
					runOnUiThread(new Runnable() {
						@Override
						public void run() {														
	    					pnlWaiting.setVisibility(View.GONE);
	    					
	    					int resultSize = 0;
	    					if (result!=null) resultSize = result.size();
	    					
	    					if (trades==null)
	    					{
	    						trades = new ArrayList<Trade>();
	    					}else{
	    						// Page 1 replaces the list, and later pages append to it.
	    						if (pageIndex.intValue()==1) trades.clear();
	    					}
	    					
	    					if (result != null && resultSize>0){		
	    						// Walking backwards lets remove(i) run without shifting entries
	    						// still to be visited.
	    						for (int i = resultSize-1; i >= 0; i--)
	    						{
	    							Trade trade = (Trade) result.get(i);
	    							
	    							// A trade counts as refunded only if every order has
	    							// RefundStatus "SUCCESS"; a trade with no orders stays true
	    							// and is dropped.
	    							boolean hadRefunded = true;
	    							for (Order order : trade.Orders)
	    							{
	    								if (!"SUCCESS".equals(order.RefundStatus))
	    								{
	    									hadRefunded = false;
	    									break;
	    								}
	    							}
	    							// Trades that ended 15 or more days ago (15*24*60*60*1000 =
	    							// 1,296,000,000 ms, which fits in an int) are also dropped; a
	    							// null EndTime keeps the trade unless it is refunded.
	    							if (hadRefunded || (trade.EndTime != null && System.currentTimeMillis() - trade.EndTime.getTime() >= 15*24*60*60*1000) )
	    							{
	    								result.remove(i);
	    								TabRateWaitActivity.this.hadRefundSize ++;
	    							}
	    						}
	    						trades.addAll(result);   	 
	    						bindList(totalResults);
	    					}else{
	    						// An empty page skips bindList, so the adapter keeps its old rows;
	    						// the final panel choice below decides what stays visible.
	    						pnlWhenEmpty.setVisibility(View.VISIBLE);
	    					}

			    			// resultSize was taken before filtering, so a full raw page still
			    			// offers load-more even if most of its trades were removed.
			    			if (result!=null && resultSize >= PAGE_SIZE)
			    			{
								listFooter.setVisibility(View.VISIBLE);
								
				            	btnLoadMore.setVisibility(View.VISIBLE);
				            	pnlWaitingMore.setVisibility(View.GONE);
			    			}else
			    			{
			    				listFooter.setVisibility(View.GONE);
			    			}

			    			// Only page-1 loads end the pull-to-refresh header and clear the
			    			// change flag.
			    			if (pageIndex.intValue()==1)
			    			{
			    				pnlWhenEmpty.onHeaderRefreshComplete( "上次刷新:" + StringUtils.formatDateTime(new Date(),"H时mm分"));  
			    				mPullToRefreshView.onHeaderRefreshComplete( "上次刷新:" + StringUtils.formatDateTime(new Date(),"H时mm分"));  
			    				WaitRateTradeChanged = false;
			    			}
			    			
		    				// Visibility is decided by what the adapter actually holds, which
		    				// overrides the empty-panel choice made above.
		    				if (adapter != null && adapter.getCount()>0){
		    					pnlWhenEmpty.setVisibility(View.GONE);	
		    					pnlBody.setVisibility(View.VISIBLE);
		    				}else
		    				{
		    					pnlWhenEmpty.setVisibility(View.VISIBLE);
		    					pnlBody.setVisibility(View.GONE);
		    				}
		    				
		    				// Advanced even when the page was empty or fully filtered out.
		    				pageIndex++;
						}
					});
				} catch (JSONException e) {
					e.printStackTrace();
					showErrorText( TabRateWaitActivity.this.getString(R.string.error_parsejson_fail));				
				}
			}		

			@Override
			public void onError(ApiError error) {		
				Log.e("APP", error.toString());
				
				showErrorText(Utility.getErrorText(error));	
				
				// Errors whose sub-code starts with "isv." are also reported together with the
				// request parameters.
				if (error.getSubCode() != null && error.getSubCode().startsWith("isv.")){
					Utility.reportError(MyApp.getInstance(), params.toString() , error);
				}
			}
			
			@Override
			public void onException(Exception exception) {
				Utility.printStackTrace(exception);	
				showErrorText(TabRateWaitActivity.this.getString(R.string.error_NetWorkErr));
			}
		}, true);
    }
    
	@Override
	public void onClick(View v) {	
		Intent intent;
		ArrayList<String> tids = null,buyers = null;
		switch (v.getId()) {
			case R.id.btnRateAll:
				
				// Nothing happens until a first page has arrived.
				if (trades==null) return;

				buyers = new ArrayList<String>();
				tids = new ArrayList<String>();
				for (Trade trade : trades)
				{
					// Uses the same 15-day window as the list filter, but also skips trades with
					// no end time.
					if (trade.EndTime == null || System.currentTimeMillis() - trade.EndTime.getTime() >= 15*24*60*60*1000)
						continue;						

					// tids and buyers stay parallel by index, and each buyer label is built as
					// "nick(city)".
					tids.add(trade.Tid.toString());	
					buyers.add(new StringBuilder().append(trade.BuyerNick).append("(").append(trade.ReceiverCity).append(")").toString());								
				}
				if (buyers.size() > 0)
				{
					intent = new Intent(this, AddRateMultipleActivity.class);
					intent.putStringArrayListExtra("Tids", tids);	
					intent.putStringArrayListExtra("Buyers", buyers);	
					this.startActivity(intent);				
				}else{
					Utility.showToast(this, R.string.rate_cannot_add,Toast.LENGTH_LONG);
				}
				break;
			default:
				break;
		}
	}
	
	/**
	 * Linear scan by Tid over the shared list; it returns null if the list is null, empty, or has
	 * no match.
	 */
	public static Trade findTrade(Long tid)
	{
		if (trades != null)
		{
			for (Trade trade : trades)
			{
				if (trade.Tid.equals(tid)) return trade;
			}
		}
		return null;
	}
	
	/**
	 * Restores the load-more button so the same page can be retried, since pageIndex only advances
	 * on success.
	 */
	private void showErrorText(final String ret)
	{
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if (isFinishing()){
					Log.d("APP","TabTradeActivity isFinishing auth canceled");
				}else{		
					pnlWaiting.setVisibility(View.GONE);
					
					// The refresh header is only active for page-1 requests, so only those need it
					// closed.
					if (pageIndex.intValue()==1)
					{
	    				pnlWhenEmpty.onHeaderRefreshComplete( );  
	    				mPullToRefreshView.onHeaderRefreshComplete();  
					}
					btnLoadMore.setVisibility(View.VISIBLE);
					pnlWaitingMore.setVisibility(View.GONE);
					Utility.showToast(TabRateWaitActivity.this, ret,   Toast.LENGTH_LONG);			
				}
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (adapter != null)
			adapter.onDestroy();
		
		// Clearing the static list keeps other screens from seeing stale trades; findTrade returns
		// null afterwards.
		if (trades != null)
		{
			trades.clear();
			trades = null;
		}
	}
	
	/**
	 * Maps a trade status to a badge drawable and label; finished trades are split by the rating
	 * flags, and any unknown status clears both.
	 */
	public static void setStatus(TextView labStatus,String status,boolean buyerRate,boolean sellerRate, Date endTime) {
		if ("WAIT_BUYER_PAY".equals(status)) {
			labStatus.setBackgroundResource(R.drawable.icon_status1);
			labStatus.setText("待付款");
		} else if ("TRADE_NO_CREATE_PAY".equals(status)) {
			labStatus.setBackgroundResource(R.drawable.icon_status1);
			labStatus.setText("待付款");
		} else if ("WAIT_SELLER_SEND_GOODS".equals(status)) {
			labStatus.setBackgroundResource(R.drawable.icon_status3);
			labStatus.setText("待发货");
		}else if ("WAIT_BUYER_CONFIRM_GOODS".equals(status)) {
			labStatus.setBackgroundResource(R.drawable.icon_status2);
			labStatus.setText("已发货");
		}else if ("TRADE_BUYER_SIGNED".equals(status)) {
			labStatus.setBackgroundResource(R.drawable.icon_status2);
			labStatus.setText("已签收");
		} else if ("TRADE_FINISHED".equals(status)) {
			labStatus.setBackgroundResource(R.drawable.icon_status5);
			// Both flags give the mutual-rating label, the seller flag alone gives the rated
			// label, and a buyer rating alone still counts as awaiting the seller.
			if (buyerRate && sellerRate)
			{
				labStatus.setText("已互评");
			}else if(sellerRate)
			{
				labStatus.setText("已评价");
			}else
			{
				labStatus.setText("待评价");
			}
		} else if ("TRADE_CLOSED".equals(status)) {
			labStatus.setBackgroundResource(R.drawable.icon_status0);
			labStatus.setText("已关闭");
		}  else if ("TRADE_CLOSED_BY_TAOBAO".equals(status)) {
			labStatus.setBackgroundResource(R.drawable.icon_status0);
			labStatus.setText("已关闭");
		} else {
			labStatus.setBackgroundDrawable(null);
			labStatus.setText(null);
		}
	}
	
}
