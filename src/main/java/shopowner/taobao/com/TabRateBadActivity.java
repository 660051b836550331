/*
 * Shows only the shop's bad trade ratings as a paged list with pull-to-refresh and load-more, and
 * writes the server-side total into the host tab's label. requestRateList sends
 * taobao.traderates.get filtered by result "bad". Its success callback reads the page and the
 * total, records the total in TotalRateMonitor, and then, on the UI thread, merges the rows into
 * the static rates list, rebinds, toggles the footer and the empty panel, and advances pageIndex.
 * A response whose page no longer matches pageIndex is dropped, so a refresh that reset the cursor
 * never mixes with an older load-more page. onDestroy releases the adapter and the static list.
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

import shopowner.taobao.com.domain.TradeRate;
import shopowner.taobao.com.util.StringUtils;
import shopowner.taobao.com.util.TopUtil;
import shopowner.taobao.com.util.Utility;
import shopowner.taobao.com.view.PullToRefreshView;

public class TabRateBadActivity extends Activity implements View.OnClickListener,
		PullToRefreshView.OnHeaderRefreshListener {
	
	private static final int REQ_CODE_EXPLAIN = 101;
	/**
	 * Static so findTradeRate works without an instance; it is cleared on page 1, appended to on
	 * later pages and nulled in onDestroy.
	 */
	public static List<TradeRate> rates = null; 
	private TopAndroidClient client = null;
	private TradeRateAdapter adapter = null;
	private LinearLayout pnlWaiting = null;
	private PullToRefreshView pnlWhenEmpty;
	
	private ListView listView;

	private Button btnLoadMore = null;
	private LinearLayout pnlWaitingMore = null;
	private View listFooter;
	/**
	 * A 1-based page cursor, reset by loadRates and advanced only by an accepted response.
	 */
	private Integer pageIndex = 1;
	private Integer PAGE_SIZE = 20;
	private PullToRefreshView mPullToRefreshView;
	private TabRateActivity parent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 获取当前用户授权状况
		if (MyApp.CurrentAppKey == null) {
			Intent intent = new Intent(this, ShopManagerActivity.class);
			startActivity(intent);
			finish();
		} else {
			this.setContentView(R.layout.tab_rate_all);
			client = TopAndroidClient
					.getAndroidClientByAppKey(MyApp.CurrentAppKey);
			// bindList uses this to relabel the tab; the cast throws ClassCastException if the
			// host activity is of another type.
			parent = (TabRateActivity) this.getParent();
			initView();
			// Replaces the default of 20; it only matters once onResume sends the first request.
			PAGE_SIZE = MyApp.getPageSize();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Later resumes only redraw; the first resume hides the empty panel, shows the spinner and
		// loads page 1.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		} else {
			pnlWhenEmpty.setVisibility(View.GONE);
			pnlWaiting.setVisibility(View.VISIBLE);
			loadRates();
		}
	}

	private void initView() {
		pnlWaiting = (LinearLayout) findViewById(R.id.pnlWaiting);
		pnlWaiting.setVisibility(View.GONE);
		mPullToRefreshView = (PullToRefreshView) findViewById(R.id.main_pull_refresh_view);
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		pnlWhenEmpty = (PullToRefreshView) findViewById(R.id.pnlWhenEmpty);
		pnlWhenEmpty.setVisibility(View.GONE);
		pnlWhenEmpty.setOnHeaderRefreshListener(this);

        listView = (ListView)findViewById(R.id.ListView01);	        
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long rowId) {
				// Header views are subtracted to index the adapter; the footer is non-selectable,
				// so it never triggers this handler.
				TradeRate item = adapter.getItem(position-listView.getHeaderViewsCount());
				Intent intent = new Intent(TabRateBadActivity.this, TradeRateReplyActivity.class);
				intent.putExtra("Tid", item.Tid); 
				intent.putExtra("Oid", item.Oid); 
				intent.putExtra("Buyer", item.Nick); 
				intent.putExtra("ItemTitle", item.ItemTitle+" ￥"+item.ItemPrice); 
				intent.putExtra("Content", item.Content);
				intent.putExtra("Result", item.Result);
				// The creation time travels as epoch milliseconds.
				intent.putExtra("Created", item.Created.getTime());
				startActivity(intent);
			}});		        
        
        
		listFooter = getLayoutInflater().inflate(R.layout.list_foot_more, null);
		listFooter.setVisibility(View.GONE);
		btnLoadMore = (Button) listFooter.findViewById(R.id.btnLoadMore);

		btnLoadMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Fetches page pageIndex, already past the last accepted page; the spinner stays
				// until the response or the error handler restores the button.
				requestRateList();
				pnlWaitingMore.setVisibility(View.VISIBLE);
				btnLoadMore.setVisibility(View.GONE);
			}
		});

		pnlWaitingMore = (LinearLayout) listFooter
				.findViewById(R.id.pnlWaitingMore);
		pnlWaitingMore.setVisibility(View.GONE);

		listView.addFooterView(listFooter, null, false);
	}

	/**
	 * Resetting to 1 makes the next response replace the list and makes any later page still in
	 * flight stale.
	 */
	private void loadRates() {
		pageIndex = 1;
		requestRateList();
	}
	
	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		refreshRates();
	}
	
	

	/**
	 * total is the server-side count of all bad rates, not the size of this page. It is called
	 * when a page brought rows or a list is already bound, so the tab label stays current.
	 */
	private void bindList(int total) {
		if (adapter == null) {
			adapter = new TradeRateAdapter(this, rates);
			listView.setAdapter(adapter);
		} else {
			adapter.reload(rates);
			adapter.notifyDataSetChanged();
		}
		// The label always shows the server total, so with 35 bad ratings and pages of 20 it reads
		// 35 after the first page.
		parent.setTabText(R.id.rdoBad, getString(R.string.rate_tab_bad, total));
	}

	private void requestRateList() {
		final TopParameters params = new TopParameters();
		params.setMethod("taobao.traderates.get");
		params.addFields("tid,oid,nick,result,created,item_title,item_price,content,reply,valid_score");
		params.addParam("role", "buyer");
		params.addParam("rate_type", "get");
		// This filter is what limits the list to bad ratings.
		params.addParam("result", "bad");
		params.addParam("page_size", PAGE_SIZE.toString());
		params.addParam("page_no", pageIndex.toString());
		// Compared with pageIndex when the response lands, to detect a stale page.
		final int requestedPage = pageIndex;
		client.api(params, MyApp.CurrentUserId, new TopApiListener() {
			@Override
			public void onComplete(JSONObject json, String jsonStr) {
				if (!isFinishing()) {
					try {
						JSONArray arrRates = TopUtil.getResponseArray(json,
								new String[] { "traderates_get_response",
										"trade_rates", "trade_rate" });
						final List<TradeRate> result = TradeRate.parseJsonArray(arrRates);

						// If total_results is missing, this throws JSONException, which is handled
						// below as a parse failure, so that response shows no rows.
						final int totalResults = json.getJSONObject("traderates_get_response").getInt("total_results");
						// Recorded before the UI step, so the total is stored even when the stale
						// check later drops this page.
						TotalRateMonitor.setNum(0, totalResults);
						
						TabRateBadActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Drops a page the cursor has moved past: if load-more for page 2
								// is in flight and a pull resets pageIndex to 1, the page-2
								// response sees 2 != 1 and returns, leaving the refreshed list
								// untouched.
								if (requestedPage != pageIndex) {
									return;
								}
								pnlWaiting.setVisibility(View.GONE);
								if (TabRateBadActivity.rates == null) {
									TabRateBadActivity.rates = new ArrayList<TradeRate>();
								}
								else{
									if(pageIndex == 1){
										TabRateBadActivity.rates.clear();
									}
								}

								// Rebinds when rows arrived or a list is already bound; a first
								// load with no rows creates no adapter, so the empty panel below
								// is shown.
								if (result != null && result.size() > 0) {
									TabRateBadActivity.rates.addAll(result);
									bindList(totalResults);
								} else if (adapter != null) {
									bindList(totalResults);
								}

								// 自动隐藏“获取更多”按钮
								if (result != null && result.size() >= PAGE_SIZE) {
									// Reached only on a full page: with PAGE_SIZE 20, a page of 20
									// rows shows the button and a page of 7 hides the footer.
									listFooter.setVisibility(View.VISIBLE);
									btnLoadMore.setVisibility(View.VISIBLE);
									pnlWaitingMore.setVisibility(View.GONE);
								} else {
									listFooter.setVisibility(View.GONE);
								}

								// Only a first load or refresh stops the pull headers and stamps
								// them with the current time.
								if(pageIndex == 1){
									pnlWhenEmpty
									.onHeaderRefreshComplete("上次刷新:"
											+ StringUtils
													.formatDateTime(
															new Date(),
															"H时mm分"));
									mPullToRefreshView
									.onHeaderRefreshComplete("上次刷新:"
											+ StringUtils
													.formatDateTime(
															new Date(),
															"H时mm分"));
								}
								// 根据记录数切换列表与空列表面板
								if (adapter != null && adapter.getCount() > 0) {
									// Exactly one of the list view and the empty panel stays
									// visible, depending on the adapter's row count.
									pnlWhenEmpty.setVisibility(View.GONE);
									mPullToRefreshView.setVisibility(View.VISIBLE);
								} else {
									pnlWhenEmpty.setVisibility(View.VISIBLE);
									mPullToRefreshView.setVisibility(View.GONE);
								}
								
								// Equal to requestedPage + 1, because the stale check has already
								// passed.
								pageIndex++;
							}
						});
					} catch (JSONException e) {
						e.printStackTrace();
						showErrorText(getString(R.string.error_parsejson_fail));
					}
				}
			}

			@Override
			public void onError(ApiError error) {
				Log.e("APP", error.toString());
				showErrorText(Utility.getErrorText(error));
				// Only sub codes starting with "isv." are reported, together with the request
				// parameters.
				if (error.getSubCode() != null
						&& error.getSubCode().startsWith("isv.")) {
					// 上报用户调服务端接口时出现的错误
					Utility.reportError(MyApp.getInstance(),
							params.toString(), error);
				}
			}

			@Override
			public void onException(Exception exception) {
				Utility.printStackTrace(exception);
				showErrorText(getString(R.string.error_NetWorkErr));
			}
		}, true);
	}

	private void refreshRates() {
		loadRates();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnSearch:
			Intent intent = new Intent(TabRateBadActivity.this,
					TradeSearchActivity.class);
			startActivity(intent);
			break;
		}
	}
    
	/**
	 * Linear scan by order id; returns null when the list is unset or no row matches.
	 */
	public static TradeRate findTradeRate(Long oid){
		if(rates!= null){
			for(TradeRate rate : rates){
				if(rate.Oid.equals(oid)){
					return rate;
				}
			}
		}

		return null;
	}
	 
	
	
	/**
	 * On page 1 a failure stops the pull headers; on later pages it restores the load-more button
	 * for a retry; the toast appears unless the activity is finishing.
	 */
	private void showErrorText(final String ret) {
		TabRateBadActivity.this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isFinishing()) {
					Log.d("APP", "TabTradeActivity isFinishing auth canceled");
				} else {
					pnlWaiting.setVisibility(View.GONE);
					if(pageIndex == 1){
						pnlWhenEmpty.onHeaderRefreshComplete();
						mPullToRefreshView.onHeaderRefreshComplete();
					} else {
						pnlWaitingMore.setVisibility(View.GONE);
						btnLoadMore.setVisibility(View.VISIBLE);
					}
					Utility.showToast(TabRateBadActivity.this, ret, Toast.LENGTH_LONG);
				}
			}
		});
	} 

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if(adapter!= null){
			adapter.onDestroy();
		}
		// After this, findTradeRate returns null until the list is loaded again.
		if (rates != null) {
			rates.clear();
			rates = null;
		}
	}
}
