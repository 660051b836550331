/*
 * Shows the shop's on-sale showcase items in a paged list inside a parent TabProductActivity,
 * fetched page by page from the taobao.items.onsale.get API. onResume either redraws data already
 * held or starts a first-page load. loadProducts resets pageIndex and bumps loadGeneration,
 * requestItemList sends one request, and its callback, on the UI thread, merges the page into the
 * static products list, binds the adapter, toggles the load-more footer and swaps between the list
 * and the empty panel. pageIndex and products are static, so findItem can read them, and onDestroy
 * clears the list.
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

public class TabProductShowcaseActivity 
extends Activity implements View.OnClickListener, PullToRefreshView.OnHeaderRefreshListener {
	private TopAndroidClient client = null;
	private ListView listView;
	private ProductAdapter adapter = null;
	private LinearLayout pnlWaiting = null; 
	private LinearLayout pnlSearchBox = null; 
	
	private PullToRefreshView mPullToRefreshView;
	private View listFooter;
	private PullToRefreshView pnlWhenEmpty;
	
	private EditText txtKeyword;
	private Button btnSearch;
	private ImageButton btnClear;
	
	private Button btnLoadMore = null;
	private LinearLayout pnlWaitingMore = null;
	/**
	 * Starts at 20 until onCreate replaces it with MyApp.getPageSize(). A page with at least this
	 * many items makes the load-more button appear.
	 */
	private Integer PAGE_SIZE = 20;
	/**
	 * Bumped by every loadProducts call. Each request captures the value, and a response whose
	 * captured value no longer matches is dropped, so an old page cannot be merged into a list
	 * that a refresh has restarted.
	 */
	private int loadGeneration = 0;
	
	//保存到内存里的数据，设为静态变量
	public static Integer pageIndex =1;
	/**
	 * Stays null until the first response arrives. Every instance of this screen shares it, and
	 * findItem reads it.
	 */
	public static List<Item> products=null;
  
	/**
	 * The hosting tab activity, which receives the item count and the showcase tab label; the cast
	 * requires this screen to be embedded in a TabProductActivity.
	 */
	private TabProductActivity parent; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Without an app key no client can be built, so the user is sent to ShopManagerActivity
		// and none of the views are set up.
		if(MyApp.CurrentAppKey == null){
			Intent intent = new Intent(this, ShopManagerActivity.class);
			this.startActivity(intent);
			this.finish();
		}
		else{
			setContentView(R.layout.tab_product_onsale);

			client = TopAndroidClient.getAndroidClientByAppKey(MyApp.CurrentAppKey);
			parent = (TabProductActivity) this.getParent() ;
			
			initView();
			
			// Read after initView; no request goes out before onResume, so the first page already
			// uses this size.
			PAGE_SIZE = MyApp.getPageSize();
		}
	}
	
	@Override
	protected void onResume() {
	    super.onResume();
	    
		// A non-null adapter means a page is already loaded, so returning to the screen only
		// redraws it and refreshes the parent's count instead of refetching.
		if(adapter != null){ 
			adapter.notifyDataSetChanged();
			parent.refreshProductNum();
		}
		else{
			pnlWaiting.setVisibility(View.VISIBLE);
			pnlWhenEmpty.setVisibility(View.GONE);
			
			loadProducts();
		}
	}	
	
	private void initView(){
		pnlWaiting = (LinearLayout)findViewById(R.id.pnlWaiting);
		pnlWaiting.setVisibility(View.GONE);
		pnlSearchBox = (LinearLayout)findViewById(R.id.pnlSearchBox);
		
		txtKeyword = (EditText)findViewById(R.id.txtKeyword);
		txtKeyword.addTextChangedListener(new TextWatcher(){
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The clear button shows once the box holds any text. An empty box hides it.
				if(s.length() > 0)
					btnClear.setVisibility(View.VISIBLE);
				else
					btnClear.setVisibility(View.GONE);				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		btnSearch = (Button)findViewById(R.id.btnSearch);
		btnSearch.setOnClickListener(this);
		btnClear = (ImageButton)findViewById(R.id.btnClear);
		btnClear.setVisibility(View.GONE);
		btnClear.setOnClickListener(this);
		
		mPullToRefreshView = (PullToRefreshView) findViewById(R.id.main_pull_refresh_view);
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		pnlWhenEmpty = (PullToRefreshView) findViewById(R.id.pnlWhenEmpty);
		pnlWhenEmpty.setVisibility(View.GONE);
		pnlWhenEmpty.setOnHeaderRefreshListener(this);
		
		listView = (ListView)findViewById(R.id.ListView01);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
				// List positions count header views, so they are subtracted to index the adapter.
				// The footer was added as not selectable, so it never reaches this handler.
				Item item = adapter.getItem(position - listView.getHeaderViewsCount());
				Intent intent = new Intent(TabProductShowcaseActivity.this, ProductDetailActivity.class);
				intent.putExtra("ItemJson", item.toJson());
				startActivity(intent);
			}
		});
		
		listFooter = this.getLayoutInflater().inflate(R.layout.list_foot_more, null);
		listFooter.setVisibility(View.GONE);
		btnLoadMore = (Button)listFooter.findViewById(R.id.btnLoadMore);
		btnLoadMore.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// pageIndex was already advanced past the last applied page, so this fetches the
				// next one.
				requestItemList();
				pnlWaitingMore.setVisibility(View.VISIBLE);
				btnLoadMore.setVisibility(View.GONE);
			}
		});
		pnlWaitingMore = (LinearLayout)listFooter.findViewById(R.id.pnlWaitingMore);
		pnlWaitingMore.setVisibility(View.GONE);  	
		
		//添加ListView的尾部（要在setAdapter之前）
		listView.addFooterView(listFooter, null, false);
	}
	//从第一页开始加载
	private void loadProducts(){
		loadGeneration++;
		pageIndex = 1;
		requestItemList();
	}
	public void onHeaderRefresh(PullToRefreshView view) {
		refreshProducts();
	}
	
	/**
	 * The first call creates the adapter over the shared list; later calls reload it. The tab
	 * label shows the server's total_results, not the number of rows loaded.
	 */
	private void bindList(int iTotalNum){
		if(adapter == null){
			adapter = new ProductAdapter(this, products);
			listView.setAdapter(adapter);
		}
		else{
			adapter.reload(products);
			adapter.notifyDataSetChanged();
		}
		//重新设置橱窗选项卡的文本
		this.parent.setTabText(R.id.rdoShowcase, this.getString(R.string.product_tab_showcase,iTotalNum));
	}
	
	private void requestItemList(){
		TopParameters  params = new TopParameters();
		// Captured now so the callback can tell whether a newer load has started since this
		// request was sent.
		final int generation = loadGeneration;
		params.setMethod("taobao.items.onsale.get");
		params.addFields("num_iid,title,price,num,pic_url,delist_time,has_showcase,outer_id");
		// Restricts the on-sale query to items placed in the showcase.
		params.addParam("has_showcase", "true");//橱窗商品
		params.addParam("page_size", PAGE_SIZE.toString()); 
		params.addParam("page_no", pageIndex.toString());
			
		client.api(params, MyApp.CurrentUserId, new TopApiListener (){

				@Override
				public void onComplete(JSONObject json, String topResponse) {
					if(TabProductShowcaseActivity.this.isFinishing()){
						return;
					}
					
					try{
						// Reads the item array under items_onsale_get_response.items.item; a
						// missing total_results makes getInt throw, which the catch below reports
						// as a parse failure.
						JSONArray arrProducts = TopUtil.getResponseArray(json,new String[] { "items_onsale_get_response", 
								"items", "item" });
						final List<Item> result = Item.parseJsonArray(arrProducts);
						
						JSONObject jRsp = json.getJSONObject("items_onsale_get_response");
						final int iTotalNum = jRsp.getInt("total_results" );

						TabProductShowcaseActivity.this.runOnUiThread(new Runnable(){
							@Override
							public void run() {
								// A stale page from an earlier generation is discarded, and
								// pageIndex is left untouched.
								if(generation != loadGeneration)
									return;
								//更新列表数据，判断下一页按钮的显示和隐藏
								pnlWaiting.setVisibility(View.GONE);

								// A first page replaces the list and later pages append to it.
								// Example with PAGE_SIZE 20: page 1 returns 20 items, the footer
								// shows and pageIndex becomes 2; page 2 returns 5, so the list
								// grows to 25 and the footer hides.
								if(products == null){
									products = new ArrayList<Item>();
								}
								else if(pageIndex==1){
									products.clear();
								}
								
								// An empty later page leaves the adapter and the tab count as they were.
								if(result != null && result.size() > 0){
									products.addAll(result);
								}
								// An empty first page still rebinds, so the old rows disappear and
								// the tab count drops.
								if(pageIndex==1 || (result != null && result.size() > 0)){
									bindList(iTotalNum);
								}
								
								// A last page that is exactly full still shows the button; the
								// empty page that follows then hides the footer.
								if(result != null && result.size() >= PAGE_SIZE){
									listFooter.setVisibility(View.VISIBLE);
									btnLoadMore.setVisibility(View.VISIBLE);
									pnlWaitingMore.setVisibility(View.GONE);									
								}
								else{
									listFooter.setVisibility(View.GONE);
								}
								
								// Only a first-page load can come from a pull-to-refresh, so only
								// then are both refresh headers closed with a timestamp.
								if(pageIndex==1){
									//下拉刷新完成
									pnlWhenEmpty.onHeaderRefreshComplete("上次刷新:" + StringUtils.formatDateTime(new Date(), "H时mm分"));
									mPullToRefreshView.onHeaderRefreshComplete("上次刷新:" + StringUtils.formatDateTime(new Date(), "H时mm分"));													
								}
								
								//没有数据时显示pnlWhenEmpty，有数据时显示mPullToRefreshView
								if(adapter != null && adapter.getCount() > 0){
									pnlWhenEmpty.setVisibility(View.GONE);
									mPullToRefreshView.setVisibility(View.VISIBLE);
								}
								else{
									pnlWhenEmpty.setVisibility(View.VISIBLE);
									mPullToRefreshView.setVisibility(View.GONE);
								}

								// Advanced last so every check above still sees the number of the
								// page just applied.
								pageIndex +=1;
							}
						});
					} catch (JSONException e) {
						e.printStackTrace();
						showErrorText(TabProductShowcaseActivity.this.getString(R.string.error_parsejson_fail));
					}
				}

				@Override
				public void onError(ApiError error) {
					Log.e("APP", error.toString());
					showErrorText(Utility.getErrorText(error));
					// Only errors whose sub code starts with "isv." are sent to the error report
					// as well as shown.
					if(error.getSubCode()!=null && error.getSubCode().startsWith("isv.")){
						Utility.reportError(MyApp.getInstance(), params.toString(), error);
					}
				}
	
				@Override
				public void onException(Exception exception) {
					Utility.printStackTrace(exception);
					showErrorText(TabProductShowcaseActivity.this.getString(R.string.error_NetWorkErr));
				}
			}, true);
	}
	//刷新产品,重新加载
	private void refreshProducts(){
		loadProducts();
	}

	

	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btnClear:
			txtKeyword.requestFocus();
			txtKeyword.setText(null);
			break;
		case R.id.btnSearch:
			// The trimmed keyword must be non-empty; the search screen is opened in "onsale" mode.
			if(txtKeyword.getText().toString().trim().length() > 0){
				Intent intent = new Intent(this, ProductSearchResultActivity.class);
				intent.putExtra("Keyword", txtKeyword.getText().toString().trim());
				intent.putExtra("Type", "onsale");
				startActivity(intent);
				Utility.closeKeyboard(this);
			}
			else{
				txtKeyword.setError(getString(R.string.error_request_input));
				txtKeyword.requestFocus();
			}
			break;}	
	}
	
	/***************
	 * 静态公共方法
	 ***************/
	public static Item findItem(Long itemId){
		// Searches the shared list by NumIid and returns the first match, or null when no list is
		// loaded or nothing matches.
		return findItem(products,itemId);
	}
	
	private static Item findItem(List<Item> items,Long itemId){
		if (items != null)
			for(Item item: items){
				if (item.NumIid.equals(itemId))
					return item;
			};

		return null;
	}
	
	/**
	 * Posted to the UI thread because it is called from the API callbacks. pageIndex does not move
	 * on failure, so a retry asks for the same page.
	 */
	private void showErrorText(final String ret){
		TabProductShowcaseActivity.this.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				if(isFinishing()){
					Log.d("APP", "TabTradeActivity isFinishing auth canceled");
				}
				else{
					pnlWaiting.setVisibility(View.GONE);
					
					// A failed first-page load ends the refresh spinners; a failed later page
					// restores the load-more button so the user can try again.
					if(pageIndex==1){
						//结束下拉刷新的载入状态
						pnlWhenEmpty.onHeaderRefreshComplete();
						mPullToRefreshView.onHeaderRefreshComplete();
					}
					else{
						btnLoadMore.setVisibility(View.VISIBLE);
						pnlWaitingMore.setVisibility(View.GONE);
					}
					
					Utility.showToast(TabProductShowcaseActivity.this, ret, Toast.LENGTH_LONG);
				}
			}
		});
		
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The static list is cleared here so the next instance starts from a first-page load
		// instead of reusing these rows.
		if(adapter != null){
			adapter.onDestroy();
			adapter = null;
		}
		//释放内存中的数据
		if (products != null){ 
			products.clear();
			products=null;
		}
	}
}
