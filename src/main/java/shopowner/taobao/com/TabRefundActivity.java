/*
 * Shows a seller's received refunds in a pull-to-refresh list, filtered by one of seven statuses,
 * and opens a refund's details when it is tapped. onCreate builds the views, then either fetches
 * page 1 or rebinds rows kept in the static refundMap from an earlier instance. requestRefundList
 * is the single fetch path: its callback fills the cached list for a status, records the server's
 * total, rebinds the adapter if that status is still on screen, and moves pageIndex on. The shared
 * pageIndex, CurrentRefundStatus and waiting panels tie together the load, refresh, load-more and
 * filter actions.
 */
package shopowner.taobao.com;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.taobao.top.android.TopAndroidClient;
import com.taobao.top.android.TopParameters;
import com.taobao.top.android.api.ApiError;
import com.taobao.top.android.api.TopApiListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import shopowner.taobao.com.domain.Refund;
import shopowner.taobao.com.domain.Shop;
import shopowner.taobao.com.util.StringUtils;
import shopowner.taobao.com.util.TopUtil;
import shopowner.taobao.com.util.Utility;
import shopowner.taobao.com.view.PullToRefreshView;

/**
 * 退款列表页
 *
 */
public class TabRefundActivity extends Activity implements View.OnClickListener, PullToRefreshView.OnHeaderRefreshListener {
	
	private ProgressBar progHeader;
	private TopAndroidClient client = null;
	private PullToRefreshView mPullToRefreshView;
	private PullToRefreshView pnlWhenEmpty;
	private ListView listView;
	private Button btnSearch;
	private Button btnTitle;
	private LinearLayout pnlWaiting;
	private RefundAdapter adapter = null;
    private Button btnLoadMore = null;
    private View listFooter;
    private LinearLayout pnlWaitingMore = null;
    
    private ImageView imgIcon;
	
	/**
	 * Default page size; onCreate replaces it with MyApp.getPageSize(), and it also decides
	 * whether the load-more footer is shown.
	 */
	private Integer PAGE_SIZE = 20;
    /**
     * Next page to request; 1 means the following response replaces the cached list instead of
     * appending to it.
     */
    private Integer pageIndex = 1;
    public static Map<Long, Long> refundModifiedMap = null;
	/**
	 * Cached rows per status, keyed by the status title's string resource id; static, so it
	 * outlives this activity and lets a new instance rebind without a fetch.
	 */
	public static Map<Integer, List<Refund>> refundMap;
	/**
	 * Static, but onCreate resets it to the "all" filter on each creation.
	 */
	private static int CurrentRefundStatus = R.string.refund_title_all;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without a selected app key no API client can be made, so the user is sent to pick a shop
		// instead.
		if (MyApp.CurrentAppKey == null) {
			Intent intent = new Intent(this, ShopManagerActivity.class);
        	startActivity(intent);
        	finish();
		} else {
			setContentView(R.layout.tab_refund);
			client = TopAndroidClient.getAndroidClientByAppKey(MyApp.CurrentAppKey);
			initView();
			
			// Built before the icon branch below, because setShopIcon passes these options to the
			// image loader.
			options = new DisplayImageOptions.Builder()
			.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
			.cacheInMemory(true).cacheOnDisc(true)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.displayer(new RoundedBitmapDisplayer(6))
			.build();
			
			if (MyApp.CurrentShopIcon == null) {
				// The rounded default icon is made once and kept in MyApp, then shown until
				// loadShopInfo supplies the real logo.
				if (MyApp.getDefaultShopIcon() == null) {
					Drawable db = this.getResources().getDrawable(R.drawable.icon_shop);
					BitmapDrawable bd = (BitmapDrawable) db;
					Bitmap b = bd.getBitmap(); 
					MyApp.setDefaultShopIcon(Utility.toRoundCorner(b, 6, true));
				}
				imgIcon.setImageBitmap(MyApp.getDefaultShopIcon());
				loadShopInfo();
			} else {
				setShopIcon(MyApp.CurrentShopIcon);
			}
			
			PAGE_SIZE = MyApp.getPageSize();
			CurrentRefundStatus = R.string.refund_title_all;
			// The cache is created with an empty list for each of the seven statuses, so
			// refundMap.get(status) later never returns null for a known status.
			if (refundMap == null) {
				refundMap = new HashMap<Integer, List<Refund>>();		
				refundMap.put(R.string.refund_title_all, new ArrayList<Refund>());
				refundMap.put(R.string.refund_title_wait_agree, new ArrayList<Refund>());
				refundMap.put(R.string.refund_title_return_goods, new ArrayList<Refund>());
				refundMap.put(R.string.refund_title_confirm_goods, new ArrayList<Refund>());
				refundMap.put(R.string.refund_title_refuse, new ArrayList<Refund>());
				refundMap.put(R.string.refund_title_success, new ArrayList<Refund>());
				refundMap.put(R.string.refund_title_closed, new ArrayList<Refund>());
				
				loadRefunds(CurrentRefundStatus);
			} else {
				// Rows kept from an earlier instance are rebound at once, using the total
				// remembered in TotalRefundMonitor.
				bindList(CurrentRefundStatus, getRefundTotalNum(CurrentRefundStatus));
				
			}
			loadTotalResults();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Utility.println("TabRefundActivity.onResume");
		// A null adapter means nothing has been bound yet; a visible header spinner means a
		// request is already running, so no second fetch is started.
		if (adapter == null) {
			if (progHeader.getVisibility() == View.GONE) {
				loadRefunds(CurrentRefundStatus);
			}
		} else {
			adapter.notifyDataSetChanged();
			btnTitle.setText(getString(CurrentRefundStatus,
					getRefundTotalNum(CurrentRefundStatus)));
		}
	}
	
	private void initView() {
		progHeader = (ProgressBar) findViewById(R.id.progHeader);
		btnTitle = (Button) findViewById(R.id.btnTitle);
		btnTitle.setOnClickListener(this);
		btnSearch = (Button) findViewById(R.id.btnSearch);
		btnSearch.setOnClickListener(this);
		pnlWaiting = (LinearLayout) findViewById(R.id.pnlWaiting);
		pnlWaiting.setVisibility(View.GONE);
		pnlWhenEmpty = (PullToRefreshView) findViewById(R.id.pnlWhenEmpty);
		pnlWhenEmpty.setVisibility(View.GONE);
		pnlWhenEmpty.setOnHeaderRefreshListener(this);
		
		mPullToRefreshView = (PullToRefreshView) findViewById(R.id.main_pull_refresh_view);
		mPullToRefreshView.setOnHeaderRefreshListener(this);

		listView = (ListView) findViewById(R.id.ListView01);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions count header views but adapter indices do not, so the header count is
				// subtracted.
				Refund refund = adapter.getItem(position - listView.getHeaderViewsCount());
				// 超过 90 天的退款无法查看交易
				if (refund.Created != null && System.currentTimeMillis() - refund.Created.getTime() > 3L * 30 * 24 * 3600 * 1000) {
					Utility.showToast(TabRefundActivity.this, R.string.refund_miss_trade, Toast.LENGTH_SHORT);
				} else {
					Intent intent = new Intent(TabRefundActivity.this, RefundDetailActivity.class);
					// The refund is passed to the detail screen as JSON text.
					intent.putExtra("RefundJson", refund.toJson());										
					startActivity(intent);
				}
			}
		});
		listFooter = getLayoutInflater().inflate(R.layout.list_foot_more, null);			
		listFooter.setVisibility(View.GONE);
		btnLoadMore = (Button) listFooter.findViewById(R.id.btnLoadMore);
		btnLoadMore.setOnClickListener(new View.OnClickListener() { 
			@Override
			public void onClick(View v) { 
				// Requests the page in pageIndex, which the previous full page already advanced,
				// so the next rows are appended.
				requestRefundList(CurrentRefundStatus);
				pnlWaitingMore.setVisibility(View.VISIBLE);
				btnLoadMore.setVisibility(View.GONE);
				waitingForRefreshRefunds(true, false);
			}
		});
		pnlWaitingMore = (LinearLayout) listFooter.findViewById(R.id.pnlWaitingMore);
		pnlWaitingMore.setVisibility(View.GONE);
		// Footer is added as not selectable, so taps on it never reach the item click listener
		// above.
		listView.addFooterView(listFooter, null, false);
		
		imgIcon = (ImageView) findViewById(R.id.imgIcon);
		imgIcon.setOnClickListener(this);
	}
	
	/**
	 * Fetches the shop's logo path, prefixes the logo host, stores the URL in MyApp and the saved
	 * shop info, then shows it.
	 */
	private void loadShopInfo() {
		final TopParameters params = new TopParameters();
		params.setMethod("taobao.shop.get");
		params.addFields("pic_path");
		params.addParam("nick", MyApp.CurrentUserNick);
		TopAndroidClient client = TopAndroidClient.getAndroidClientByAppKey("YOUR_APP_KEY");
		client.api(params, null, new TopApiListener() {
			@Override
			public void onComplete(JSONObject json,String jsonStr) {
				// Responses arriving after the activity starts finishing are dropped so no views
				// are touched.
				if (isFinishing()) return;
				try {
					JSONObject objShop = TopUtil.getResponseObject(json,
							new String[]{"shop_get_response", "shop"});
					Shop shop = Shop.parseJson(objShop);
					if (shop != null && shop.PicPath != null && shop.PicPath.length() > 0) {
						shop.PicPath = "http://logo.taobao.com/shop-logo" + shop.PicPath;
						MyApp.CurrentShopIcon = shop.PicPath;
						MyApp.putShopInfo(MyApp.CurrentUserNick, null, null, shop.PicPath, null);
						setShopIcon(shop.PicPath);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onError(ApiError error) {
				Log.e("APP", error.toString());
				// Only errors whose sub code starts with "isv." are reported; every error is
				// logged.
				if (error.getSubCode() != null
						&& error.getSubCode().startsWith("isv.")) {
					Utility.reportError(MyApp.getInstance(), params.toString(), error);
				}
			}

			@Override
			public void onException(Exception e) {
				Utility.printStackTrace(e);
			}

		}, true);
	}
	
	/**
	 * 加载最新退款数据
	 */
	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		refreshRefunds();
	}
	
	/**
	 * Full-screen waiting panel plus header spinner; pageIndex is reset so the result replaces the
	 * cached list.
	 */
	private void loadRefunds(int status) {
		Utility.println("loadRefunds:" + status);
		pnlWaiting.setVisibility(View.VISIBLE);
		waitingForRefreshRefunds(true, false);
		pageIndex = 1;
		requestRefundList(status);
	}
	
	/**
	 * Binds the cached list for a status to the single shared adapter, creating it on first use.
	 */
	private void bindList(int category, int totalResults) {
		List<Refund> refunds = refundMap.get(category);
		if (adapter == null) {
	    	adapter = new RefundAdapter(this, refunds, refundModifiedMap);
			listView.setAdapter(adapter);
		} else {
			// Reference comparison: the adapter is only reloaded when a different status list is
			// bound, then always notified.
			if (refunds != adapter.getAllItem()) {
				adapter.reload(refunds);
			}
			adapter.notifyDataSetChanged();
		}
		// With no rows, the separate empty panel is shown instead of the list, and it still
		// supports pull to refresh.
		if (adapter.getCount() > 0) {
			pnlWhenEmpty.setVisibility(View.GONE);
			mPullToRefreshView.setVisibility(View.VISIBLE);
		} else {
			pnlWhenEmpty.setVisibility(View.VISIBLE);
			mPullToRefreshView.setVisibility(View.GONE);
		}
		btnTitle.setText(getString(CurrentRefundStatus,
				totalResults));
	}
	
	/**
	 * Fetches one page of received refunds modified in the last 90 days, filtered by status.
	 */
	private void requestRefundList(final int status){
		final TopParameters params = new TopParameters();
	    params.setMethod("taobao.refunds.receive.get");
	    params.addFields("refund_id,title,buyer_nick,status,total_fee,refund_fee,tid,oid,good_status,reason,desc,created,modified");
	    params.addParam("type", "guarantee_trade,cod,fenxiao");
	    params.addParam("page_size", PAGE_SIZE.toString());
	    params.addParam("page_no", pageIndex.toString());
	    // 只查询最近 90 天内修改过的退款
	    String start = StringUtils.formatDateTime(new Date(System.currentTimeMillis() - 7776000000L), "yyyy-MM-dd HH:mm:ss");
	    params.addParam("start_modified", start);
	    // The "all" status falls to default and sends no status filter.
	    switch (status) {
		case R.string.refund_title_wait_agree:
			params.addParam("status", "WAIT_SELLER_AGREE");
			break;
		case R.string.refund_title_return_goods:
			params.addParam("status", "WAIT_BUYER_RETURN_GOODS");
			break;
		case R.string.refund_title_confirm_goods:
			params.addParam("status", "WAIT_SELLER_CONFIRM_GOODS");
			break;
		case R.string.refund_title_refuse:
			params.addParam("status", "SELLER_REFUSE_BUYER");
			break;
		case R.string.refund_title_success:
			params.addParam("status", "SUCCESS");
			break;
		case R.string.refund_title_closed:
			params.addParam("status", "CLOSED");
			break;
		default:
			break;
		}
	    client.api(params, MyApp.CurrentUserId, new TopApiListener() {
			@Override
			public void onComplete(JSONObject json,String jsonStr) {
				if (isFinishing()) return;
			    try {	
			    	JSONArray objRefunds = TopUtil.getResponseArray(json,
			    			new String[]{"refunds_receive_get_response", "refunds", "refund"});
			    	final List<Refund> result = Refund.parseJsonArray(objRefunds);
			    	// The server's total is stored even for pages after the first and even when
			    	// the status is no longer shown, so counts in the title and filter menu stay
			    	// current.
			    	final int totalResults = json.getJSONObject("refunds_receive_get_response").getInt("total_results");
			    	setRefundTotalNum(status, totalResults);
			    	// The modified map is read from cache lazily, only once rows actually exist.
			    	if (result != null && result.size() > 0 && refundModifiedMap == null) {
				    	refundModifiedMap = MyApp.loadRefundModifiedMapFromCache();
			    	}
			    	// List changes and rebinding are done on the UI thread, so the adapter's list
			    	// only changes there.
			    	runOnUiThread(new Runnable() {
						@Override
						public void run() {
							pnlWaiting.setVisibility(View.GONE);			
					    	List<Refund> refunds = refundMap.get(status);
					    	// Page 1 (initial load or pull refresh) replaces the cached list, even
					    	// with no rows. Later pages append to it.
					    	if (pageIndex <= 1) {
					    		refunds.clear();
					    	} 
					    	if (result != null && result.size() > 0) {
						    	refunds.addAll(result);
							}
							// If the user switched filters while waiting, only the cache is
							// updated and the visible list is left alone.
							if (CurrentRefundStatus == status) {
								bindList(status, totalResults);
							}
							// Called before pageIndex++ so its page-1 check sees the page just
							// loaded and only page 1 stamps the refresh time.
							waitingForRefreshRefunds(false, false);
							// A full page suggests more rows: with PAGE_SIZE 20, 20 rows shows the
							// load-more button and moves pageIndex to 2; 12 rows hides the footer.
							if ((result != null) && (result.size() >= PAGE_SIZE)) {	
								listFooter.setVisibility(View.VISIBLE);
								btnLoadMore.setVisibility(View.VISIBLE);
								pnlWaitingMore.setVisibility(View.GONE);
								pageIndex++;
							} else {
								listFooter.setVisibility(View.GONE);
							}
						}
					});
			    } catch (JSONException e) {
			    	e.printStackTrace();
	                // Parse failures reuse the error path so the waiting panels are cleared.
	                showErrorText(getString(R.string.error_parsejson_fail));
				}
			}
			@Override
			public void onError(ApiError error) {
				Log.e("APP", error.toString());
				showErrorText(Utility.getErrorText(error));
				if (error.getSubCode() != null
						&& error.getSubCode().startsWith("isv.")) {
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
	 * Requests the per-status totals only when TotalRefundMonitor has none yet, then refreshes the
	 * title; errors leave the title as it is.
	 */
	public void loadTotalResults() {
		if (TotalRefundMonitor.isNull()) {
			TotalRefundMonitor.requestTotalNum(this, new TopApiListener() {
				@Override
				public void onComplete(JSONObject json,String jsonStr) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							btnTitle.setText(getString(CurrentRefundStatus,
									getRefundTotalNum(CurrentRefundStatus)));
						}
					});
				}
	
				@Override
				public void onError(ApiError error) {
					
				}
	
				@Override
				public void onException(Exception e) {
					
				}
			});
		}
	}
	
	/**
	 * Pull-to-refresh path: unlike loadRefunds it keeps the full-screen waiting panel hidden,
	 * since the pull header already shows progress.
	 */
	private void refreshRefunds() {
		// 刷新数据列表
		waitingForRefreshRefunds(true, false);		
		pageIndex = 1;
		requestRefundList(CurrentRefundStatus);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imgIcon:
			MyShopDialog dlg = new MyShopDialog(this,
					MyApp.CurrentUserNick, MyApp.CurrentUserId, MyApp.CurrentShopIcon);
			dlg.show();
			break;
		case R.id.btnSearch:
			Intent intent = new Intent(this, TradeSearchActivity.class);
			startActivity(intent);
			break;
		case R.id.btnTitle:
			// The filter menu is blocked during the full-screen load, so the status cannot change
			// under it.
			if (pnlWaiting.getVisibility() == View.VISIBLE) break;
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    	builder.setTitle(R.string.menu_title_refundfilter);
	    	final int[] itemIds = new int[]{
	    			R.string.refund_title_all, 
	    			R.string.refund_title_wait_agree, 
	    			R.string.refund_title_return_goods, 
	    			R.string.refund_title_confirm_goods,
	    			R.string.refund_title_refuse, 
	    			R.string.refund_title_success, 
	    			R.string.refund_title_closed};
	    	// Each menu entry is formatted with its status's current total.
	    	CharSequence[] items = new CharSequence[]{
	    			getString(itemIds[0], getRefundTotalNum(itemIds[0])), 
	    			getString(itemIds[1], getRefundTotalNum(itemIds[1])), 
	    			getString(itemIds[2], getRefundTotalNum(itemIds[2])), 
	    			getString(itemIds[3], getRefundTotalNum(itemIds[3])), 
	    			getString(itemIds[4], getRefundTotalNum(itemIds[4])),
	    			getString(itemIds[5], getRefundTotalNum(itemIds[5])), 
	    			getString(itemIds[6], getRefundTotalNum(itemIds[6]))};
	    	builder.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						CurrentRefundStatus = itemIds[which];
					    List<Refund> refunds = refundMap.get(CurrentRefundStatus);
					    // A status with cached rows is shown without a request; an empty cache
					    // always triggers a fetch, even for a status that really has no refunds.
					    if (refunds.size() > 0) {
					    	bindList(CurrentRefundStatus, getRefundTotalNum(CurrentRefundStatus));
					    } else {
					    	loadRefunds(CurrentRefundStatus);
					    }
					    btnTitle.setText(getString(CurrentRefundStatus,
								getRefundTotalNum(CurrentRefundStatus)));
				    }
				});
	    	builder.show();
			break;
		}
	}
	
	/**
	 * Maps a status resource id to its TotalRefundMonitor slot; unknown ids give 0.
	 */
	private int getRefundTotalNum(int mode) {
		int num = 0;
		switch (mode) {
		case R.string.refund_title_all:
			num = TotalRefundMonitor.getNum(0);
			break;
		case R.string.refund_title_wait_agree:
			num = TotalRefundMonitor.getNum(1);
			break;
		case R.string.refund_title_return_goods:
			num = TotalRefundMonitor.getNum(2);
			break;
		case R.string.refund_title_confirm_goods:
			num = TotalRefundMonitor.getNum(3);
			break;
		case R.string.refund_title_refuse:
			num = TotalRefundMonitor.getNum(4);
			break;
		case R.string.refund_title_success:
			// Success uses slot 6 and closed slot 5; setRefundTotalNum uses the same mapping, and
			// the two must stay in step.
			num = TotalRefundMonitor.getNum(6);
			break;
		case R.string.refund_title_closed:
			num = TotalRefundMonitor.getNum(5);
			break;
		}
		return num;
	}
	
	/**
	 * Writes a status total to the same slots getRefundTotalNum reads; unknown ids are ignored.
	 */
	private void setRefundTotalNum(int mode, int totalNum) {
		switch (mode) {
		case R.string.refund_title_all:
			TotalRefundMonitor.setNum(0, totalNum);
			break;
		case R.string.refund_title_wait_agree:
			TotalRefundMonitor.setNum(1, totalNum);
			break;
		case R.string.refund_title_return_goods:
			TotalRefundMonitor.setNum(2, totalNum);
			break;
		case R.string.refund_title_confirm_goods:
			TotalRefundMonitor.setNum(3, totalNum);
			break;
		case R.string.refund_title_refuse:
			TotalRefundMonitor.setNum(4, totalNum);
			break;
		case R.string.refund_title_success:
			TotalRefundMonitor.setNum(6, totalNum);
			break;
		case R.string.refund_title_closed:
			TotalRefundMonitor.setNum(5, totalNum);
			break;
		}
	}
	
	/**
	 * Runs on the UI thread because it is called from API callbacks as well as from onCreate.
	 */
	private void setShopIcon(final String picPath) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				imageLoader.displayImage(picPath, imgIcon, options, MyApp.imageLoadingListener);				
			}
		});
	}
	
	private void showErrorText(final String ret) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isFinishing()) {
					Log.d("APP", "TabTradeActivity isFinishing auth canceled");
				} else {	
					// This clears every waiting state (header spinner, full-screen panel, both
					// pull headers, footer spinner) so the screen is usable after a failure.
					waitingForRefreshRefunds(false, true);
					pnlWaiting.setVisibility(View.GONE);
					pnlWaitingMore.setVisibility(View.GONE);
					// The load-more button comes back so the user can retry; pageIndex was not
					// advanced, so the same page is requested again.
					btnLoadMore.setVisibility(View.VISIBLE);
					mPullToRefreshView.onHeaderRefreshComplete();
					pnlWhenEmpty.onHeaderRefreshComplete();
					Utility.showToast(TabRefundActivity.this, ret, Toast.LENGTH_LONG);
				}
			}
		});
	}
	
	/**
	 * Toggles the header spinner against the search button; on finish it stamps the pull headers'
	 * refresh time only for a successful page-1 load.
	 */
	private void waitingForRefreshRefunds(boolean waiting, boolean error) {
		if (waiting) {
			progHeader.setVisibility(View.VISIBLE);
			btnSearch.setVisibility(View.GONE);
		} else {
			progHeader.setVisibility(View.GONE);
			btnSearch.setVisibility(View.VISIBLE);
			if (pageIndex == 1 && !error) {
				// The stamp shows the current hour and minutes.
				pnlWhenEmpty.onHeaderRefreshComplete("上次刷新:" + StringUtils.formatDateTime(new Date(), "H时mm分"));
				mPullToRefreshView.onHeaderRefreshComplete("上次刷新:" + StringUtils.formatDateTime(new Date(), "H时mm分"));
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (adapter != null) adapter.onDestroy(); 
		// The modified map is saved only if it was ever loaded.
		if (refundModifiedMap != null)
			MyApp.saveRefundModifiedMapToCache(refundModifiedMap);
	}
	
	private DisplayImageOptions options;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Linear scan returning the first refund whose RefundId equals rId, or null when the list is
	 * null or has no match.
	 */
	public static Refund findRefund(List<Refund> refunds, Long rId) {
		if (refunds != null) {
			for (Refund refund : refunds) {
				if (refund.RefundId.equals(rId)) {
					return refund;
				}
			}
		}
		return null;
	}
}
