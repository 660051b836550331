/*
 * Hosts the product screen: a TabHost with three child activities for on-sale, showcase and
 * in-stock items, switched by a radio group at the top, plus the shop logo and a batch-update
 * button. Like the account screen, it redirects to ShopManagerActivity when no app key is set;
 * otherwise it shows a cached or default logo and fetches the real one. The public methods let
 * other code switch tabs, read or set tab labels, toggle a waiting state, and refresh the item
 * counts. refreshProductNum sends one TQL request holding three count queries and writes each
 * total into its tab label. The batch button passes the current tab's static product list as JSON
 * to ProductBatchUpdateActivity.
 */
package shopowner.taobao.com;

import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.taobao.top.android.TopAndroidClient;
import com.taobao.top.android.TopParameters;
import com.taobao.top.android.api.ApiError;
import com.taobao.top.android.api.TopApiListener;
import com.taobao.top.android.api.TopTqlListener;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import shopowner.taobao.com.domain.Shop;
import shopowner.taobao.com.util.TopUtil;
import shopowner.taobao.com.util.Utility;

@SuppressWarnings("deprecation")
public class TabProductActivity extends TabActivity implements View.OnClickListener {
	/**
	 * Tags identify each tab in the TabHost; the radio listener selects tabs by these tags, so
	 * they must match the tags registered with addTab.
	 */
	public static final String TAB_ONSALE = "TabOnSale";
	public static final String TAB_INSTOCK = "TabInStock";
	public static final String TAB_SHOWCASE = "TabShowCase";

	private ProgressBar progHeader;
	private Button btnBatch;
	private ImageView imgIcon;
	private RadioGroup group;
	private TabHost tabHost;

	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions options;//显示图片的配置

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if(MyApp.CurrentAppKey==null)
		{
			final Intent intent = new Intent(TabProductActivity.this, ShopManagerActivity.class);
			startActivity(intent);
		
			// 关闭当前窗口
			finish();
		}
		else
		{
			setContentView(R.layout.tab_product);
	
			progHeader = (ProgressBar) findViewById(R.id.progHeader);
	
			group = (RadioGroup) findViewById(R.id.grpTopTab);
			
			// Tabs are added in on-sale, showcase, in-stock order, and each tab's content is its
			// own activity launched from the given intent.
			tabHost = getTabHost();
	        TabHost.TabSpec spec;
	        Intent intent;
	        intent = new Intent(this, TabProductOnSaleActivity.class);
	        spec=tabHost.newTabSpec(TAB_ONSALE).setIndicator(TAB_ONSALE).setContent(intent);
	        tabHost.addTab(spec);
	        intent = new Intent(this, TabProductShowcaseActivity.class);
	        spec=tabHost.newTabSpec(TAB_SHOWCASE).setIndicator(TAB_SHOWCASE).setContent(intent);
	        tabHost.addTab(spec);
	        intent = new Intent(this, TabProductInStockActivity.class);
	        spec=tabHost.newTabSpec(TAB_INSTOCK).setIndicator(TAB_INSTOCK).setContent(intent);
	        tabHost.addTab(spec);
	
	        // The radio group is the only visible tab switch: each of the three radio ids maps to
	        // one tab tag, and any other id is ignored.
	        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
	        @Override
	          public void onCheckedChanged(RadioGroup group, int checkedId) {
	              switch (checkedId)
	              {
	              case R.id.rdoOnSale:
	            	  tabHost.setCurrentTabByTag(TAB_ONSALE);
	            	  break;
	              case R.id.rdoShowcase:
	            	  tabHost.setCurrentTabByTag(TAB_SHOWCASE);            	  
	            	  break;
	              case R.id.rdoInStock:
	            	  tabHost.setCurrentTabByTag(TAB_INSTOCK);            	  
	            	  break;
	              }
	          }
	        });
	        
	        // Checking the on-sale radio after the listener is attached sends the first selection
	        // through it, so the on-sale tab is shown first.
	        group.check(R.id.rdoOnSale);
			
			options = new DisplayImageOptions.Builder()
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
				.cacheInMemory(true).cacheOnDisc(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new RoundedBitmapDisplayer(6))//设置显示圆角图片
				.build();
	
			imgIcon = (ImageView) findViewById(R.id.imgIcon);
			imgIcon.setOnClickListener(this);
			// Same logo handling as the account screen: a known URL loads directly; otherwise the
			// shared rounded default is shown and the logo is fetched.
			if(MyApp.CurrentShopIcon==null)
			{
				if(MyApp.getDefaultShopIcon() ==null)
				{
					Drawable drawable =this.getResources().getDrawable(R.drawable.icon_shop);
					BitmapDrawable bd = (BitmapDrawable) drawable;
					Bitmap bm = bd.getBitmap();
		    
					MyApp.setDefaultShopIcon(Utility.toRoundCorner(bm, 6, true));
				}
				
				imgIcon.setImageBitmap(MyApp.getDefaultShopIcon());
				
				loadShopInfo(); // 调用API获取店铺logo
			}
			else
			{
				setShopIcon(MyApp.CurrentShopIcon);
			}
			
			btnBatch = (Button) findViewById(R.id.btnBatch);
			btnBatch.setOnClickListener(this);
		}
	}

	/**
	 * Checking the radio fires the group listener, which performs the actual tab switch.
	 */
	public void switchTab(int tabId) {
		group.check(tabId);
	}
	
	/**
	 * An id with no view is ignored; the found view is cast to RadioButton, so the id should be
	 * one of the tab radios.
	 */
	public void setTabText(int tabId, String text) {
		RadioButton rdo = (RadioButton)findViewById(tabId);
		if(rdo!=null)
		{
			rdo.setText(text);
		}
	}
	
	/**
	 * Returns null when no view has that id.
	 */
	public String getTabText(int tabId) {
		RadioButton rdo = (RadioButton)findViewById(tabId);
		return rdo != null ? rdo.getText().toString() : null;
	}
	
	/**
	 * The progress spinner and the batch button swap places, so the batch button is hidden while
	 * waiting.
	 */
	public void setWaiting(boolean show)
	{
		if(show)
		{
			progHeader.setVisibility(View.VISIBLE);
			btnBatch.setVisibility(View.GONE);
		}
		else
		{
			progHeader.setVisibility(View.GONE);
			btnBatch.setVisibility(View.VISIBLE);
		}
	}
	
	private void loadShopInfo() {
		TopParameters params = new TopParameters();
		params.setMethod("taobao.shop.get");
		params.addFields("pic_path");
		params.addParam("nick", MyApp.CurrentUserNick);
		
		TopAndroidClient client = TopAndroidClient.getAndroidClientByAppKey("YOUR_APP_KEY");
		client.api(params, null, new TopApiListener() {
						
			@Override
			public void onComplete(final JSONObject json, String respString) {
				if(isFinishing()) return;
				
				try {
					JSONObject objShop = TopUtil.getResponseObject(json,new String[] {"shop_get_response", "shop" });

					Shop shop = Shop.parseJson(objShop);
					if (shop!= null) {

						if (shop.PicPath != null && shop.PicPath.length() > 0) {
							shop.PicPath = "http://logo.taobao.com/shop-logo" + shop.PicPath; //返回的URL需要增加完整路径
							MyApp.CurrentShopIcon = shop.PicPath;
							MyApp.putShopInfo(MyApp.CurrentUserNick, null, null, shop.PicPath, null);

							setShopIcon(shop.PicPath);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onError(ApiError error) {
				Log.e("APP", error.toString());
				
				// 服务器接口错误处理，且不是网络问题时才提交服务器
				if(error.getSubCode()!=null && error.getSubCode().startsWith("isv."))
				{
					Utility.reportError(MyApp.getInstance(), params.toString(), error);
				}
			}
			
			@Override
			public void onException(Exception e) {
				Utility.printStackTrace(e);
			}

		}, true);
	}
	
	private void setShopIcon(final String picPath) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				imageLoader.displayImage(picPath, imgIcon,options,MyApp.imageLoadingListener);
			}
		});
	}
	
	/**
	 * Counts on-sale, showcase and in-stock items with three queries that each ask for a single
	 * item, since only each reply's total_results value is read. All three go out as one TQL
	 * string through the current app key's client.
	 */
	public void refreshProductNum(){
		// Captures the digits after "total_results":, for example 42 from "total_results": 42.
		final Pattern regex = Pattern.compile("\"total_results\":\\s*(\\d+)");
		final TopAndroidClient client = TopAndroidClient.getAndroidClientByAppKey(MyApp.CurrentAppKey);
		String tql = "{select num_iid from items.onsale where page_size=1 and page_no=1}{select num_iid from items.onsale " +
				"where has_showcase=true and page_size=1 and page_no=1}{select num_iid from items.inventory where page_size=1 and page_no=1";
		// When TabProductInStockActivity.banner is set, the in-stock count is filtered by it;
		// either way the closing brace of the third query is added here.
		if(TabProductInStockActivity.banner!=null){
			tql += " and banner="+
			TabProductInStockActivity.banner+"}";
		}else{
			tql += "}";
		}
        client.tql(tql, MyApp.CurrentUserId, new TopTqlListener() {
	      
			@Override
			public void onComplete(final String jsonStr) {
				runOnUiThread(new Runnable() {
					public void run() {
						// The reply holds one JSON object per query, separated by CRLF and in
						// query order, so index 0 is on-sale, 1 is showcase and 2 is in-stock.
						String[] array = jsonStr.split("\r\n");
				        try {
				        	for (int i = 0; i < array.length; i++) {
				                JSONObject json = new JSONObject(array[i]);
				                ApiError error = client.parseError(json);
				                // An API error in any reply stops the loop, leaving that tab's
				                // label and all later ones unchanged.
				                if (error != null) {
				                    Log.e("APP", error.toString());
				                    return;
				                }
				                Matcher match = regex.matcher(array[i]);
				                if (match.find()) {
				                	switch(i){
				                	case 0:
				                		// A label is replaced only when it already contains "("
				                		// after its first character. It is then rewritten from its
				                		// string resource with the new total; a label without one
				                		// stays as it is.
				                		if(getTabText(R.id.rdoOnSale).indexOf("(")>0){
						                	setTabText(R.id.rdoOnSale, getString(R.string.product_tab_onsale, match.group(1)));
				                		}
				                		break;
				                	case 1:
				                		if(getTabText(R.id.rdoShowcase).indexOf("(")>0){
				                			setTabText(R.id.rdoShowcase, getString(R.string.product_tab_showcase, match.group(1)));
				                	 	}
				                		break;
				                	case 2:
				                		if(getTabText(R.id.rdoInStock).indexOf("(")>0){
				                			setTabText(R.id.rdoInStock, getString(R.string.product_tab_instock,match.group(1)));
				                		}
				                		break;
				                	}
				                }
				        	}
				        } catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
			}

			@Override
			public void onException(Exception e) {
				Utility.printStackTrace(e);
			}
        }, true);
	}
	
	@Override
	public void onClick(View view) {
		switch(view.getId()) {
		case R.id.imgIcon:
			MyShopDialog dlg = new MyShopDialog(this, MyApp.CurrentUserNick,MyApp.CurrentUserId,MyApp.CurrentShopIcon);
			dlg.show();
			break;
		case R.id.btnBatch:
			String type = null;
			String json = null;
			// The batch target follows the checked radio, and the chosen tab's static products
			// list is turned into text with toString. If that list is null, type stays null and
			// nothing is launched.
			switch(group.getCheckedRadioButtonId())
			{
			case R.id.rdoOnSale:
				if(TabProductOnSaleActivity.products != null)
				{
					type = "onsale";
					json = TabProductOnSaleActivity.products.toString();
				}
				break;
			case R.id.rdoShowcase:
				if(TabProductShowcaseActivity.products != null)
				{
					type = "showcase";
					json = TabProductShowcaseActivity.products.toString();
				}
				break;
			case R.id.rdoInStock:
				if(TabProductInStockActivity.products != null)
				{
					type = "instock";
					json = TabProductInStockActivity.products.toString();
				}
				break;
			}
			
			if(type!=null)
			{
				final Intent intent = new Intent(TabProductActivity.this, ProductBatchUpdateActivity.class);
				intent.putExtra("Type", type); // 标记来源类型
				intent.putExtra("Json", json); // 传递选中商品摘要JSON数据
				startActivity(intent);
			}
			
			break;
		}
	}
}
