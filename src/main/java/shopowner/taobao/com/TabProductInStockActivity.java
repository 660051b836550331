/*
 * Shows a paged list of inventory items fetched through the TOP call "taobao.items.inventory.get",
 * with pull-to-refresh, a load-more footer, an options-menu filter on banner and a keyword search
 * that opens another activity. The first resume, a pull or a menu choice goes through
 * loadProducts, which bumps a generation counter and resets pageIndex to 1 before requestItemList
 * sends the request. The response is parsed in the API callback and applied inside runOnUiThread
 * only if the generation still matches. pageIndex, products and banner are static, so they are
 * shared by every instance and let findItem look up a loaded item by id. Failures go through
 * showErrorText, which restores the refresh headers or the footer depending on which page was
 * loading.
 */
package shopowner.taobao.com;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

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

import shopowner.taobao.com.domain.Item;
import shopowner.taobao.com.util.StringUtils;
import shopowner.taobao.com.util.TopUtil;
import shopowner.taobao.com.util.Utility;
import shopowner.taobao.com.view.PullToRefreshView;

public class TabProductInStockActivity extends Activity implements
		View.OnClickListener, PullToRefreshView.OnHeaderRefreshListener {

	/**
	 * Page to fetch next; reset to 1 by loadProducts and incremented only after a page has been
	 * applied, so it always names the page still to request.
	 */
	public static Integer pageIndex = 1;
	/**
	 * Items gathered across loaded pages; created or cleared when page 1 arrives and set to null
	 * in onDestroy, after which findItem returns null.
	 */
	public static List<Item> products = null;
	/**
	 * Filter value picked from InventoryType_Value in the options menu; while null, no banner
	 * parameter is sent.
	 */
	public static String banner = null;
	private TopAndroidClient client = null;
	private ProductAdapter adapter = null;
	private PullToRefreshView mPullToRefreshView;
	private PullToRefreshView pnlWhenEmpty;
	private ListView listView;
	private LinearLayout pnlWaiting = null;
	private TabProductActivity parent;
	private LinearLayout pnlSearchBox = null;
	private View listFooter;
	private Button btnLoadMore = null;
	private LinearLayout pnlWaitingMore = null;
	private EditText txtKeyword;
	private Button btnSearch;
	private ImageButton btnClear;
	/**
	 * Replaced in onCreate by MyApp.getPageSize(); a page with at least this many rows is taken to
	 * mean another page may follow.
	 */
	private Integer PAGE_SIZE = 20;
	/**
	 * Incremented on each fresh load so that responses to older requests are dropped instead of
	 * overwriting the results of a newer refresh or filter.
	 */
	private int loadGeneration = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without a current app key no client can be built, so the user is sent to
		// ShopManagerActivity and this activity finishes before any view is set up.
		if (MyApp.CurrentAppKey == null) {
			Intent intent = new Intent(this, ShopManagerActivity.class);
			startActivity(intent);
			finish();
		} else {
			setContentView(R.layout.tab_product_onsale);
			client = TopAndroidClient
					.getAndroidClientByAppKey(MyApp.CurrentAppKey);
			// The cast assumes this activity is hosted inside a TabProductActivity, which receives
			// the tab label and product count updates.
			parent = (TabProductActivity) getParent();
			initView();
			PAGE_SIZE=MyApp.getPageSize();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// adapter exists only after a first successful bind, so the first resume starts a load
		// while later resumes only redraw rows and refresh the count.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
			parent.refreshProductNum();
		} else {
			pnlWaiting.setVisibility(View.VISIBLE);
			pnlWhenEmpty.setVisibility(View.GONE);
			loadProducts();
		}
	}

	private void initView() {
		pnlWaiting = (LinearLayout) findViewById(R.id.pnlWaiting);
		pnlWaiting.setVisibility(View.GONE);
		pnlSearchBox = (LinearLayout) findViewById(R.id.pnlSearchBox);
		txtKeyword = (EditText) findViewById(R.id.txtKeyword);
		txtKeyword.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable arg0) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (s.length() > 0)
					btnClear.setVisibility(View.VISIBLE);
				else
					btnClear.setVisibility(View.GONE);
			}
		});
		btnSearch = (Button) findViewById(R.id.btnSearch);
		btnSearch.setOnClickListener(this);
		btnClear = (ImageButton) findViewById(R.id.btnClear);
		btnClear.setVisibility(View.GONE);
		btnClear.setOnClickListener(this);
		mPullToRefreshView = (PullToRefreshView) findViewById(R.id.main_pull_refresh_view);
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		pnlWhenEmpty = (PullToRefreshView) findViewById(R.id.pnlWhenEmpty);
		pnlWhenEmpty.setVisibility(View.GONE);
		pnlWhenEmpty.setOnHeaderRefreshListener(this);
		listView = (ListView) findViewById(R.id.ListView01);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long rowId) {
				// Header views take list positions too, so their count is subtracted to get the
				// adapter index.
				Item item = adapter
						.getItem(position - listView.getHeaderViewsCount());
				Intent intent;
				intent = new Intent(TabProductInStockActivity.this,
						ProductDetailActivity.class);
				intent.putExtra("ItemJson", item.toJson());
				startActivity(intent);
			}
		});
		listFooter = getLayoutInflater().inflate(R.layout.list_foot_more, null);
		listFooter.setVisibility(View.GONE);
		btnLoadMore = (Button) listFooter.findViewById(R.id.btnLoadMore);
		btnLoadMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// pageIndex already points at the next page, and the generation is left unchanged,
				// so the result is appended to the existing list.
				requestItemList();
				pnlWaitingMore.setVisibility(View.VISIBLE);
				btnLoadMore.setVisibility(View.GONE);
			}
		});
		pnlWaitingMore = (LinearLayout) listFooter
				.findViewById(R.id.pnlWaitingMore);
		pnlWaitingMore.setVisibility(View.GONE);
		// Added as non-selectable and kept hidden until a full page comes back.
		listView.addFooterView(listFooter, null, false);
	}

	private void loadProducts() {
		// The generation must change before requestItemList captures it, or a response still in
		// flight would pass the check.
		loadGeneration++;
		pageIndex = 1;
		requestItemList();
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		refreshProducts();
	}

	private void bindList(int totalResults) {
		if (adapter == null) {
			adapter = new ProductAdapter(this, products);
			listView.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
		parent.setTabText(R.id.rdoInStock, getString(R.string.product_tab_instock, totalResults));
	}

	private void requestItemList() {
		final TopParameters params = new TopParameters();
		// Captured so the UI block can tell whether a newer load started after this request was
		// sent.
		final int generation = loadGeneration;
		params.setMethod("taobao.items.inventory.get");
		params.addFields("num_iid,title,price,num,pic_url,delist_time,has_showcase,outer_id");
		if (banner != null) {
			params.addParam("banner", banner);
		}
		params.addParam("page_size", PAGE_SIZE.toString());
		params.addParam("page_no", pageIndex.toString());
		client.api(params, MyApp.CurrentUserId, new TopApiListener() {
			@Override
			public void onComplete(JSONObject json, final String jsonStr) {
				if (isFinishing())
					return;
				try {
					JSONArray arrProducts = TopUtil.getResponseArray(
							json,
							new String[] { "items_inventory_get_response",
									"items", "item" });
					final List<Item> result = Item.parseJsonArray(arrProducts);
					JSONObject obj = json
							.getJSONObject("items_inventory_get_response");
					// total_results feeds the tab label; if the key is absent a JSONException is
					// thrown and reported as a parse failure.
					final int totalResults = obj
							.getInt("total_results");
					runOnUiThread(new Runnable() {
						public void run() {
							if (generation != loadGeneration)
								return;
							pnlWaiting.setVisibility(View.GONE);
							// The list is emptied in place (or created once), so an adapter
							// already holding this list sees the new contents.
							if (pageIndex == 1) {
								if (products != null) {
									products.clear();
								} else{
									products=new ArrayList<Item>();
								}
							}
							if (result != null && result.size() > 0) {
								products.addAll(result);
							}
							bindList(totalResults);
							// With PAGE_SIZE 20, a page of 20 rows shows the load-more button,
							// while 7 rows hides the footer because no further page is expected.
							if (result != null
									&& result.size() >= PAGE_SIZE) {
								listFooter.setVisibility(View.VISIBLE);
								btnLoadMore.setVisibility(View.VISIBLE);
								pnlWaitingMore.setVisibility(View.GONE);
							} else {
								listFooter.setVisibility(View.GONE);
							}
							
							// Only page 1 comes from a pull or a reset, so only then are both
							// refresh headers closed with the current time.
							if(pageIndex==1){
								pnlWhenEmpty.onHeaderRefreshComplete("上次刷新:"
										+ StringUtils.formatDateTime(new Date(), "H时mm分"));
								mPullToRefreshView.onHeaderRefreshComplete("上次刷新:"
										+ StringUtils.formatDateTime(new Date(), "H时mm分"));
							}
							// Whichever pull view is shown can still be pulled, so an empty result
							// can be refreshed too.
							if (adapter != null && adapter.getCount() > 0) {
								pnlWhenEmpty.setVisibility(View.GONE);
								mPullToRefreshView.setVisibility(View.VISIBLE);
							} else {
								pnlWhenEmpty.setVisibility(View.VISIBLE);
								mPullToRefreshView.setVisibility(View.GONE);
							}
							// Incremented last, because the checks above rely on the value of the
							// page just received.
							pageIndex++;
						}
					});
				} catch (JSONException ex) {
					ex.printStackTrace();
					showErrorText(getString(R.string.error_parsejson_fail));
				}
			}

			@Override
			public void onError(ApiError error) {
				Log.e("APP", error.toString());
				showErrorText(Utility.getErrorText(error));
				// Besides the toast, errors whose sub code starts with "isv." are reported
				// together with the request parameters.
				if (error.getSubCode() != null
						&& error.getSubCode().startsWith("isv.")) {
					Utility.reportError(MyApp.getInstance(), params.toString(),
							error);
				}
			}

			@Override
			public void onException(Exception exception) {
				Utility.printStackTrace(exception);
				showErrorText(getString(R.string.error_NetWorkErr));
			}
		}, true);
	}

	private void refreshProducts() {
		loadProducts();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnSearch:
			if (txtKeyword.getText().toString().trim().length() > 0) {
				Intent intent = new Intent(this,ProductSearchResultActivity.class);
				intent.putExtra("Keyword", txtKeyword.getText().toString().trim());
				intent.putExtra("Type", "inventory");
				startActivity(intent);
				Utility.closeKeyboard(this);
			} else {
				txtKeyword.setError(getString(R.string.error_request_input));
				txtKeyword.requestFocus();
			}
			break;
		case R.id.btnClear:
			txtKeyword.requestFocus();
			txtKeyword.setText(null);
			break;
		}
	}

	/**
	 * Searches only the items currently loaded; returns null when the list is null or no NumIid
	 * equals itemId.
	 */
	public static Item findItem(Long itemId) {
		return findItem(products, itemId);
	}

	private static Item findItem(List<Item> items, Long itemId) {
		if (items != null) {
			for (Item item : items) {
				if (item.NumIid.equals(itemId)) {
					return item;
				}
			}
		}
		return null;
	}

	/**
	 * pageIndex is not advanced on failure: at page 1 the refresh headers are closed, otherwise
	 * the load-more button comes back so the same page can be retried.
	 */
	private void showErrorText(final String ret) {
		runOnUiThread(new Runnable() {
			public void run() {
				if (isFinishing()) {
					Log.d("APP", "TabTradeActivity isFinishing auth canceled");
					return;
				}
				pnlWaiting.setVisibility(View.GONE);
				if (pageIndex == 1){
					pnlWhenEmpty.onHeaderRefreshComplete();
					mPullToRefreshView.onHeaderRefreshComplete();
				} else {
					pnlWaitingMore.setVisibility(View.GONE);
					btnLoadMore.setVisibility(View.VISIBLE);
				}
				Utility.showToast(
						TabProductInStockActivity.this,
						ret, 1);
			}
		});
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Each item's id and order equal its index in InventoryType_Text, and
		// onOptionsItemSelected uses that order to index InventoryType_Value, so both arrays must
		// line up.
		final String[] mLocationText = getResources().getStringArray(R.array.InventoryType_Text);
        for (int i = 0; i < mLocationText.length; ++i) {
            menu.add(Menu.NONE, i, i, mLocationText[i]);
        }
        return super.onCreateOptionsMenu(menu);
    }
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	final String[] values = getResources().getStringArray(R.array.InventoryType_Value);
    	// Kept in the static field, so later pulls and load-more requests keep this filter.
    	banner=values[item.getOrder()];
    	pnlWaiting.setVisibility(View.VISIBLE);
		pnlWhenEmpty.setVisibility(View.GONE);
		loadProducts();
        return super.onOptionsItemSelected(item);
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(adapter!=null){
			adapter.onDestroy();
			adapter=null;
		}
		// Because the list is static, clearing it also empties what findItem sees, and the next
		// page-1 response creates a new list.
		if (products != null) {
			products.clear();
			products = null;
		}
	}
	
	
}
