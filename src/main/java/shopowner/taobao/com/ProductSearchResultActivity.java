/*
 * Searches the shop's items by keyword with a TQL request, shows the results in a paged list and
 * opens an item's details on tap. onCreate reads the Keyword and Type extras, and the first
 * onResume runs loadData, which resets to page 1 and empties the shared product list before
 * searchItemList builds the query. The first page also runs exact outer_id lookups alongside the
 * keyword query. Each response's results are deduplicated by NumIid and appended on the UI thread,
 * and the load-more footer requests the next page. The static products list lets other screens
 * look up a result through findItem(Long) until onDestroy clears it.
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
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.taobao.top.android.TopAndroidClient;
import com.taobao.top.android.api.ApiError;
import com.taobao.top.android.api.TopTqlListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import shopowner.taobao.com.domain.Item;
import shopowner.taobao.com.util.TopUtil;
import shopowner.taobao.com.util.Utility;

public class ProductSearchResultActivity extends Activity implements View.OnClickListener {	
	private TextView labTitle;
	private ProgressBar progHeader;
	private EditText txtKeyword;
	private Button btnSearch;
	private ImageButton btnClear;
	private Button btnBack;
	private Button btnBatch;
	private LinearLayout pnlWhenEmpty;
	private ListView listView;
	/** 搜索结果。静态变量，用于在其它界面取单品对象 */
	public static List<Item> products = null;
	
	private ProductAdapter adapter;	
	private Button btnLoadMore = null;
	private LinearLayout pnlWaitingMore;
	private View listFooter;
	/**
	 * Next page to request: reset to 1 by loadData and incremented after each parsed response.
	 */
	private int pageIndex = 1;
	private Integer PAGE_SIZE = 20;
	
	private String keyword;
	/**
	 * Chooses the title string ("onsale" or anything else) and also names both the items table
	 * queried for the keyword and its response key.
	 */
	private String type;

	private TopAndroidClient client = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (MyApp.CurrentAppKey == null) {
			Intent intent = new Intent(this, ShopManagerActivity.class);
			startActivity(intent);
			finish();
		} else {
			setContentView(R.layout.product_search_result);
			client = TopAndroidClient.getAndroidClientByAppKey(MyApp.CurrentAppKey);
			getParameters();
			initView();
		}
	}
	
	private boolean getParameters(){
		Intent intent = getIntent();
		keyword = intent.getStringExtra("Keyword");
		type = intent.getStringExtra("Type");
		return true;
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// The adapter exists only after some results have been bound, so the first resume loads
		// data; if the first search finds nothing, the adapter stays null and the next resume
		// searches again.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		} else {
			loadData();
		}
	}
	
	private void initView(){
		// 标题
		labTitle = (TextView) findViewById(R.id.labTitle);
		if("onsale".equals(type)){
			labTitle.setText(getString(R.string.product_onsale_search, 0));
		}else{
			labTitle.setText(getString(R.string.product_instock_search, 0));
		}
		btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);
		btnBatch = (Button) findViewById(R.id.btnBatch);
		btnBatch.setOnClickListener(this);
		// Stays hidden until the first response ends waiting through
		// waitingForRefreshItems(false).
		btnBatch.setVisibility(View.GONE);		
		progHeader = (ProgressBar) findViewById(R.id.progHeader);
		
		// 搜索框
		txtKeyword = (EditText) findViewById(R.id.txtKeyword);
		txtKeyword.setText(keyword);
		txtKeyword.addTextChangedListener(new TextWatcher() {			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The clear button appears once the box holds any text.
				if(s.length() > 0){
					btnClear.setVisibility(View.VISIBLE);
				}else{
					btnClear.setVisibility(View.GONE);				
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {			
			}
		});
		btnSearch = (Button) findViewById(R.id.btnSearch);
		btnSearch.setOnClickListener(this);
		btnClear = (ImageButton) findViewById(R.id.btnClear);
		btnClear.setOnClickListener(this);
		
		// 列表为空
		pnlWhenEmpty = (LinearLayout)findViewById(R.id.pnlWhenEmpty);
		pnlWhenEmpty.setVisibility(View.GONE);
		
		// 列表
		listView = (ListView) findViewById(R.id.ListView01);
		listView.setOnItemClickListener(new ListView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The click position counts header views, so they are subtracted to index the
				// adapter.
				Item product = (Item)adapter.getItem(position-listView.getHeaderViewsCount());
				// 跳转到产品详细
				Intent intent = new Intent(ProductSearchResultActivity.this,
						ProductDetailActivity.class);
				intent.putExtra("ItemJson", product.toJson());
				startActivity(intent);
			}
		});
		
		// Footer
		listFooter = getLayoutInflater().inflate(R.layout.list_foot_more, null);
        listFooter.setVisibility(View.GONE);
        btnLoadMore = (Button)listFooter.findViewById(R.id.btnLoadMore);
        btnLoadMore.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// The button is swapped for the waiting panel during the request; the success path
            	// or showErrorText swaps them back.
            	pnlWaitingMore.setVisibility(View.VISIBLE);
            	btnLoadMore.setVisibility(View.GONE);
            	
                searchItemList();
            }
        });  
        pnlWaitingMore = (LinearLayout)listFooter.findViewById(R.id.pnlWaitingMore);
        pnlWaitingMore.setVisibility(View.GONE);
        // Added as not selectable and hidden until a full page of keyword hits suggests more
        // results.
        listView.addFooterView(listFooter, null, false);
	}
	
	private void loadData(){
		// The shared list is cleared in place rather than replaced, so an existing adapter keeps
		// the same list object and is notified of the change.
		pageIndex = 1;
		
		// 清空数据
		if(products == null){
			products = new ArrayList<Item>();
		}else{
			products.clear();
			if(adapter!=null){
				adapter.notifyDataSetChanged();
			}
		}
		
		waitingForRefreshItems(true);
		searchItemList();
	}
	
	private void searchItemList(){
		String fields = "num_iid,title,price,num,pic_url,approve_status,modified,has_showcase,outer_id";
		
		StringBuilder tql = new StringBuilder();	
		
		// 按外部id搜索单品填充对象及搜索单品填充对象为一个请求
		
		// 精确匹配外部id
		if(pageIndex == 1){			
			tql.append("{select " + fields 
					+ " from items.custom where outer_id=" + keyword + "}");
		
			// 精确匹配外部id小写
			tql.append("{select " + fields 
					+ " from items.custom where outer_id=" + keyword.toLowerCase() + "}");
			
			// 精确匹配外部id大写
			tql.append("{select " + fields 
					+ " from items.custom where outer_id=" + keyword.toUpperCase() + "}");
		}
			
		// 按关键字搜索单品
		tql.append("{select " + fields 
				+ " from items." + type + " where q=" + keyword + " and page_size=" + PAGE_SIZE + " and page_no=" + pageIndex + "}");

		
		Utility.println("tql:" + tql.toString());
		client.tql(tql.toString(), MyApp.CurrentUserId,
				new TopTqlListener() {
					public void onComplete(String jsonStr) {
						if (isFinishing()) {
							Utility.println("ProductSearchResultActivity.this.isFinishing");
							return;
						}
						
						try {
							List<Item> result = new ArrayList<Item>();	
							int keywordCount = 0;
							// The response holds one JSON object per sub-query, separated by CRLF.
							String[] array = jsonStr.split("\r\n");						
							for(int i = 0; i< array.length; i++){
								Utility.println(array[i]);
								JSONObject json = new JSONObject(array[i]);
								// 检查API返回错误
								ApiError error = client.parseError(json);
								if (error != null) {
									Log.e("APP", error.toString());
									showErrorText(Utility.getErrorText(error));
									// An error stops parsing the remaining lines, but items
									// already collected are still appended below.
									break;
								}
								
								JSONArray arrProducts = null;
								// Lines carrying the items_<type>_get_response key are keyword
								// results, and their raw count before deduplication drives paging;
								// all other lines come from the outer_id lookups.
								if(array[i].indexOf("items_" + type + "_get_response")>0){
									arrProducts = TopUtil.getResponseArray(json, new String[]{"items_"+type+"_get_response", "items", "item"});
									keywordCount = arrProducts != null ? arrProducts.length() : 0;
								}else{
									arrProducts = TopUtil.getResponseArray(json, new String[]{"items_custom_get_response", "items", "item"});
								}
								
				                if (arrProducts != null) {
				                	List<Item> resultOneList  = Item.parseJsonArray(arrProducts);
				                	// 检查是否已经存在
									if(resultOneList != null){
										for (Item item:resultOneList) {
											// Items already listed or already collected in this
											// batch are skipped, so an item matched by both
											// outer_id and keyword appears once.
											if(findItem(products, item.NumIid) != null){
												continue;
											}
											if(findItem(result, item.NumIid)!=null){
												continue;
											}
											result.add(item);
										}
									}
				                }
							}
							
							final int pageCount = keywordCount;
				            runOnUiThread(new Runnable() {
								@Override
								public void run() {
									waitingForRefreshItems(false);
									if(result != null && result.size() > 0){		
										products.addAll(result);
										bindList();	
				                    }else{
				                    	// The empty panel appears only when page 1 yields nothing;
				                    	// an empty later page just hides the footer.
				                    	if(pageIndex == 1){
				                    		pnlWhenEmpty.setVisibility(View.VISIBLE);
				                    	}
				                    }
				                    
									// At least PAGE_SIZE keyword hits suggests another page: 20
									// keyword hits show the load-more button, 19 hide the footer.
									if(pageCount >= PAGE_SIZE){
										listFooter.setVisibility(View.VISIBLE);
										btnLoadMore.setVisibility(View.VISIBLE);
				                    	pnlWaitingMore.setVisibility(View.GONE);
				                    }else{
				                    	listFooter.setVisibility(View.GONE);
				                    }
				                    
				                    pageIndex++;
								}
							});

				            return;
						} catch (JSONException e) {
							e.printStackTrace();
							showErrorText(getString(R.string.error_parsejson_fail));
						}
					}

					public void onException(Exception e) {
						Utility.printStackTrace(e);
						showErrorText(getString(R.string.error_NetWorkErr));
					}
				}, true);
	}
	
	/**
	 * Creates the adapter once over the shared products list and afterwards only notifies it; the
	 * title count comes from the adapter's item count.
	 */
	private void bindList(){		
		pnlWhenEmpty.setVisibility(View.GONE);		
		// ListAdapter
		if (adapter == null) {
			adapter = new ProductAdapter(this, products);
			listView.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
		
		// 标题
		if("onsale".equals(type)){
			labTitle.setText(getString(R.string.product_onsale_search, adapter.getCount()));
		}else{
			labTitle.setText(getString(R.string.product_instock_search, adapter.getCount()));
		}
	}

	private void showErrorText(final String ret) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isFinishing()) {
					Log.d("APP",
							TabTradeActivity.class.getSimpleName()
									+ " isFinishing auth canceled");
					return;
				}
				waitingForRefreshItems(false);
				// Brings back the load-more button so a failed page can be requested again; the
				// footer's own visibility is left as it was.
				btnLoadMore.setVisibility(View.VISIBLE);
				pnlWaitingMore.setVisibility(View.GONE);
				Utility.showToast(ProductSearchResultActivity.this, ret, Toast.LENGTH_LONG);    
			}
		});
	}
	
	private void waitingForRefreshItems(boolean flag) {
		if (flag) {
			progHeader.setVisibility(View.VISIBLE);
			// 设置批量修改按钮隐藏
			btnBatch.setVisibility(View.GONE);
		} else {
			progHeader.setVisibility(View.GONE);
			btnBatch.setVisibility(View.VISIBLE);
		}
	}	

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			finish();
			break;
		case R.id.btnClear:
			txtKeyword.requestFocus();
			txtKeyword.setText(null);
			break;
		case R.id.btnSearch:
			// The trimmed keyword replaces the current one and restarts from page 1; a blank box
			// shows an error instead.
			if(txtKeyword.getText().toString().trim().length() > 0){
				keyword = txtKeyword.getText().toString().trim();
				loadData();
				Utility.closeKeyboard(this);
			}else{
				txtKeyword.setError(getString(R.string.error_request_input));
				txtKeyword.requestFocus();
			}
			break;
		case R.id.btnBatch:
			// Batch update opens only when there are results, and passes them with Type "search".
			if (products != null && products.size() > 0) {
				Intent intent = new Intent(this, ProductBatchUpdateActivity.class);
				intent.putExtra("Type", "search");
				intent.putExtra("Json", products.toString());
				startActivity(intent);
			}
			break;
		}
	}
	
	@Override
	protected void onDestroy() {				
		super.onDestroy();
		// Emptying and then dropping the shared list makes later findItem(Long) calls return null.
		if(products != null){
			products.clear();			
			products = null;
		}
	}
	
	public static Item findItem(Long numIid){
		return findItem(products, numIid);
	}
	
	/**
	 * Linear scan by NumIid.equals; a null list or no match gives null.
	 */
	private static Item findItem(List<Item> items, Long numIid){
		if(items != null){
			for(Item item : items){
				if(item.NumIid.equals(numIid))
					return item;
			}
			return null;
		}else{
			return null;
		}
	}
}
