/*
 * Shows the shop's items currently on sale, fetched page by page from the TOP API method
 * taobao.items.onsale.get, with pull-to-refresh, a load-more footer and a keyword search handed
 * off to another activity. onResume starts the first load through loadProducts, which resets
 * paging and bumps a generation counter before requestItemList sends the call. The API callback
 * parses the JSON, then posts to the UI thread, where results are merged into the static products
 * list, the adapter is rebound, the footer and empty panels are toggled and pageIndex advances.
 * products and pageIndex are static, so the static findItem can look items up; onDestroy clears
 * them.
 */
package shopowner.taobao.com;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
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

import shopowner.taobao.com.domain.Item;
import shopowner.taobao.com.util.StringUtils;
import shopowner.taobao.com.util.TopUtil;
import shopowner.taobao.com.util.Utility;
import shopowner.taobao.com.view.PullToRefreshView;

public class TabProductOnSaleActivity extends Activity implements
		View.OnClickListener, PullToRefreshView.OnHeaderRefreshListener {

	private TopAndroidClient client = null;

	private EditText txtKeyword;
	private ImageButton btnClear;
	private Button btnSearch;
	private PullToRefreshView mPullToRefreshView;
	private PullToRefreshView pnlWhenEmpty;
	private ListView listView;

	private TabProductActivity parent;

	private ProductAdapter adapter = null;
	private LinearLayout pnlWaiting = null;
	private LinearLayout pnlSearchBox = null;

	private Button btnLoadMore = null;
	private LinearLayout pnlWaitingMore = null;
	private View listFooter;

	/**
	 * Next page number to request; while it is 1 the next response replaces the list instead of
	 * appending. It advances after each UI update, so after the first page arrives it is 2.
	 */
	public static Integer pageIndex = 1;
	/**
	 * Starts at 20 and is replaced in onCreate by MyApp.getPageSize(). It is both the requested
	 * page size and the threshold below which the load-more footer is hidden.
	 */
	private Integer PAGE_SIZE = 20;
	/**
	 * Stamped on each request when it is sent. A response whose stamp no longer matches is
	 * dropped. For example, a load-more still in flight when a pull-to-refresh moves the counter
	 * from 3 to 4 is ignored.
	 */
	private int loadGeneration = 0;
	/**
	 * Shared list of loaded items; null until the first successful response and again after
	 * onDestroy.
	 */
	public static List<Item> products = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (MyApp.CurrentAppKey == null) {
			Intent intent = new Intent(this, ShopManagerActivity.class);
			startActivity(intent);
			this.finish();
		} else {
			setContentView(R.layout.tab_product_onsale);
			client = TopAndroidClient
					.getAndroidClientByAppKey(MyApp.CurrentAppKey);
			// The activity must be hosted inside TabProductActivity; the parent receives the tab
			// label text and product count updates.
			parent = (TabProductActivity) this.getParent();
			initView();
			PAGE_SIZE = MyApp.getPageSize();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The adapter exists only once a page with items has been bound, so returning just redraws
		// rows and the count. If the first response was empty, the adapter stays null and every
		// resume reloads from page 1.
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
		pnlWaiting = (LinearLayout) this.findViewById(R.id.pnlWaiting);
		pnlWaiting.setVisibility(View.GONE);
		pnlSearchBox = (LinearLayout) this.findViewById(R.id.pnlSearchBox);
		txtKeyword = (EditText) this.findViewById(R.id.txtKeyword);
		// Keeps the clear button visible only while the keyword box has text.
		txtKeyword.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (s.length() > 0) {
					btnClear.setVisibility(View.VISIBLE);
				} else {
					btnClear.setVisibility(View.GONE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		btnSearch = (Button) this.findViewById(R.id.btnSearch);
		btnSearch.setOnClickListener(this);
		btnClear = (ImageButton) this.findViewById(R.id.btnClear);
		btnClear.setVisibility(View.GONE);
		btnClear.setOnClickListener(this);

		mPullToRefreshView = (PullToRefreshView) this
				.findViewById(R.id.main_pull_refresh_view);
		mPullToRefreshView.setOnHeaderRefreshListener(this);

		pnlWhenEmpty = (PullToRefreshView) this.findViewById(R.id.pnlWhenEmpty);
		pnlWhenEmpty.setVisibility(View.GONE);
		pnlWhenEmpty.setOnHeaderRefreshListener(this);

		listView = (ListView) this.findViewById(R.id.ListView01);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long rowId) {
				// ListView positions include header rows, so the header count is subtracted to
				// index the adapter.
				Item item = adapter.getItem(position
						- listView.getHeaderViewsCount());

				Intent intent = new Intent(TabProductOnSaleActivity.this,
						ProductDetailActivity.class);
				intent.putExtra("ItemJson", item.toJson());
				startActivity(intent);
			}
		});

		listFooter = getLayoutInflater().inflate(R.layout.list_foot_more, null);
		listFooter.setVisibility(View.GONE);
		btnLoadMore = (Button) listFooter.findViewById(R.id.btnLoadMore);
		// Does not bump the generation or reset pageIndex, so it requests the already advanced
		// page and the response is appended. The button is swapped for a spinner until the
		// response or an error restores it.
		btnLoadMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestItemList();
				pnlWaitingMore.setVisibility(View.VISIBLE);
				btnLoadMore.setVisibility(View.GONE);
			}
		});
		pnlWaitingMore = (LinearLayout) listFooter
				.findViewById(R.id.pnlWaitingMore);
		pnlWaitingMore.setVisibility(View.GONE);
		// Added as non-selectable and kept hidden until a full page arrives.
		listView.addFooterView(listFooter, null, false);
	}

	private void loadProducts() {
		// The increment invalidates any in-flight responses. Setting pageIndex to 1 makes the next
		// response clear the list.
		loadGeneration++;
		pageIndex = 1;
		requestItemList();
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		refreshProducts();
	}

	/**
	 * Creates the adapter on the first call and reloads it afterwards. The tab label shows the
	 * API's total count, not the number loaded so far.
	 */
	private void bindList(int totalResults) {
		if (adapter == null) {
			adapter = new ProductAdapter(TabProductOnSaleActivity.this,
					products);
			listView.setAdapter(adapter);
		} else {
			adapter.reload(products);
			adapter.notifyDataSetChanged();
		}
		parent.setTabText(
				R.id.rdoOnSale,
				getString(R.string.product_tab_onsale,
						totalResults));
	}

	private void requestItemList() {
		final TopParameters params = new TopParameters();
		// Captured now, so the UI callback can compare it against the counter at delivery time.
		final int generation = loadGeneration;
		params.setMethod("taobao.items.onsale.get");
		params.addFields("num_iid,title,price,num,pic_url,delist_time,has_showcase,outer_id");
		params.addParam("page_size", PAGE_SIZE.toString());
		params.addParam("page_no", pageIndex.toString());
		// 调用API
		client.api(params, MyApp.CurrentUserId,
				new TopApiListener() {
					@Override
					public void onComplete(JSONObject json, String jsonStr) {
						if (!isFinishing()) {
							try {
								// Items are nested under items_onsale_get_response.items.item.
								JSONArray arrProducts = TopUtil
										.getResponseArray(
												json,
												new String[] {
														"items_onsale_get_response",
														"items", "item" });

								// Parsing happens before posting, so a JSONException is reported
								// through showErrorText and skips the UI update.
								final List<Item> result = Item
										.parseJsonArray(arrProducts);
								final int totalResults = json.getJSONObject(
										"items_onsale_get_response").getInt(
										"total_results");
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// Stale response from before a refresh; discarding it
										// keeps the list from mixing old and new pages.
										if (generation != loadGeneration)
											return;
										pnlWaiting.setVisibility(View.GONE);
										// The list is cleared on page 1 even when the new result
										// is empty, but bindList runs only for non-empty results.
										if (products == null)
											products = new ArrayList<Item>();
										else if (pageIndex == 1)
											products.clear();
										if (result != null && result.size() > 0) {
											products.addAll(result);
											bindList(totalResults);
										}
										// With PAGE_SIZE 20, a 20-item page shows load-more, while
										// 7 items hides it. A total that is an exact multiple of
										// 20 shows the button once more, and the next page comes
										// back empty.
										if (result == null
												|| result.size() < PAGE_SIZE) {
											listFooter
													.setVisibility(View.GONE);
										} else {
											listFooter
													.setVisibility(View.VISIBLE);
											btnLoadMore
													.setVisibility(View.VISIBLE);
											pnlWaitingMore
													.setVisibility(View.GONE);
										}
										// Only first-page loads come from the header pull or the
										// initial load, so only they stop the header with a time
										// stamp.
										if (pageIndex == 1) {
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
										// The list panel is shown only when the adapter holds
										// rows; otherwise the pullable empty panel takes its
										// place, so refresh still works.
										if (adapter != null
												&& adapter.getCount() > 0) {
											pnlWhenEmpty.setVisibility(View.GONE);
											mPullToRefreshView.setVisibility(View.VISIBLE);
										}else{
											pnlWhenEmpty.setVisibility(View.VISIBLE);
											mPullToRefreshView.setVisibility(View.GONE);
										}
										// Runs even for an empty page, so the next load-more asks
										// for the following page number.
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
					public void onError(ApiError apiError) {
						Log.e("APP", apiError.toString());
						showErrorText(Utility.getErrorText(apiError));
						// Only sub codes starting with "isv." are reported, together with the
						// request parameters.
						if (apiError.getSubCode()!=null&&apiError.getSubCode().startsWith("isv.")) {
							Utility.reportError(MyApp.getInstance(), params.toString(), apiError);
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
	 * A refresh is the same as the initial load: a new generation starting from page 1.
	 */
	private void refreshProducts() {
		loadProducts();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnSearch:
			// The trimmed keyword must be non-empty; otherwise an inline error is shown instead of
			// opening the results.
			if (txtKeyword.getText().toString().trim().length() > 0) {
				Intent intent = new Intent(TabProductOnSaleActivity.this,
						ProductSearchResultActivity.class);
				intent.putExtra("Keyword", txtKeyword.getText().toString()
						.trim());
				intent.putExtra("Type", "onsale");
				startActivity(intent);
				Utility.closeKeyboard(TabProductOnSaleActivity.this);
			} else {
				txtKeyword.setError(getString(R.string.error_request_input));
				txtKeyword.requestFocus();
			}
			break;
		case R.id.btnClear:
			txtKeyword.requestFocus();
			// Clearing the text fires the watcher, which hides the clear button.
			txtKeyword.setText(null);
			break;
		}
	}

	/**
	 * Static lookup by NumIid in the shared list. It returns null when nothing is loaded or there
	 * is no match.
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

	private void showErrorText(final String ret) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isFinishing()) {
					Log.d("APP", "TabTradeActivity isFinishing auth canceled");
				} else {
					pnlWaiting.setVisibility(View.GONE);
					// pageIndex is still 1 after a failed first-page load, so the refresh headers
					// are stopped. Otherwise a load-more failed, and the button is restored; since
					// pageIndex did not advance, a retry asks for the same page.
					if (pageIndex == 1) {
						pnlWhenEmpty.onHeaderRefreshComplete();
						mPullToRefreshView.onHeaderRefreshComplete();
					} else {
						pnlWaitingMore.setVisibility(View.GONE);
						btnLoadMore.setVisibility(View.VISIBLE);
					}
					Utility.showToast(TabProductOnSaleActivity.this, ret,
							Toast.LENGTH_LONG);
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the adapter and empties the static list, so findItem returns null until a new
		// instance loads data.
		if (adapter != null) {
			adapter.onDestroy();
			adapter = null;
		}
		if (products != null) {
			products.clear();
			products = null;
		}
	}
}
