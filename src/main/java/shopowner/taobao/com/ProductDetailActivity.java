/*
 * Shows one Taobao item to its seller and lets them list, delist, recommend, unrecommend, delete,
 * copy or open it, or edit its basic, SKU and shipping data in other screens. onCreate reads the
 * item from the intent, either as full JSON or as a bare id. requestItemInfo then calls
 * taobao.item.get through the TOP client, and bindView fills the labels, the SKU table and the
 * action buttons from the shared product field. Each write action calls one TOP method, patches
 * product on the UI thread, rebinds only the affected views and pushes the change into the static
 * product lists of the tab and search screens through refreshParentActivity.
 */
package shopowner.taobao.com;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.taobao.top.android.TopAndroidClient;
import com.taobao.top.android.TopParameters;
import com.taobao.top.android.api.ApiError;
import com.taobao.top.android.api.TopApiListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import shopowner.taobao.com.domain.DeliveryTemplate;
import shopowner.taobao.com.domain.Item;
import shopowner.taobao.com.domain.Sku;
import shopowner.taobao.com.util.StringUtils;
import shopowner.taobao.com.util.TopUtil;
import shopowner.taobao.com.util.Utility;
import shopowner.taobao.com.view.PullToRefreshView;
import shopowner.taobao.com.view.PullToRefreshView.OnHeaderRefreshListener;

/**
 * Serves as the click listener for every button and as the pull-to-refresh listener. The text
 * labels and SKU rows use the separate onPrecopyListener and onCopyListener instead, so a tap only
 * shows a hint and a long press copies.
 */
public class ProductDetailActivity extends Activity implements OnClickListener, OnHeaderRefreshListener {
	/**
	 * Request codes for the three edit screens; onActivityResult handles all three the same way,
	 * with a full reload on RESULT_OK.
	 */
	private static final int REQ_CODE_EDIT_BASIC = 101;
	private static final int REQ_CODE_EDIT_SHIPPING = 102;
	private static final int REQ_CODE_EDIT_SKU = 103;
	/**
	 * Set in onCreate only after the app key check passes. Every API call below goes through it,
	 * so no request may run before onCreate has assigned it.
	 */
	private TopAndroidClient client = null;
	/// Controls
	private ImageView imgPic;
	private TextView labTitle;
	private TextView labStatus;
	private TextView labOuterId;
	private LinearLayout pnlPrice;
	private TextView labPrice;
	private TextView labShowcase;
	private TextView labNum;
	private TextView labListTime;
	private TextView labDelistTime;
	private TextView labSubStock;
	private TextView labFreightPayer;
	private TextView labPostage;
	private TextView labPostFee;
	private TextView labExpressFee;
	private TextView labEmsFee;
	private LinearLayout pnlSkus;
	private TableLayout tbSkus;
	private PullToRefreshView mPullToRefreshView;
	private LinearLayout pnlButtonBar;
	private LinearLayout pnlBody;
	private Button btnList;
	private Button btnShowcase;
	private Button btnUnshowcase;
	private Button btnDelist;
	private Button btnDelete;
	private Button btnEditBasic;
	private Button btnEditSkus;
	private Button btnEditShipping;
	private Button btnCopyUrl;
	private Button btnOpenUrl;
	private Button btnSearch;
	private Button btnBack;
	private ProgressBar progHeader;
	/// Data
	private Long numIid;
	/**
	 * Shared image loader singleton. bindView uses it with the options built in onCreate.
	 */
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions options;
	/**
	 * Static cache of the seller's delivery templates, shared by all instances and kept after this
	 * screen closes. Null means not yet loaded, so the first bindView of an item with a PostageId
	 * triggers requestDeliveryTemplates; later binds resolve the name at once.
	 */
	public static List<DeliveryTemplate> deliveryTemplates;
	/**
	 * Null until it comes from the intent JSON or from the first successful item.get.
	 * requestItemInfo uses null to decide to fetch the basic fields, and showErrorText closes the
	 * screen on error while it is still null, because there is nothing to show.
	 */
	private Item product = null;
	///////////////////////////////////////////////////////////
	// 初始化
	///////////////////////////////////////////////////////////
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With no current app key no TOP client can be made, so the user is sent to
		// ShopManagerActivity and this screen closes without inflating its layout.
		if (MyApp.CurrentAppKey == null) {
			Intent intent = new Intent(this, ShopManagerActivity.class);
			this.startActivity(intent);
			this.finish(); // 关闭当前窗口
		} else {
			setContentView(R.layout.product_detail);
			// Images are stretched exactly to the view, cached in memory and on disc, and decoded
			// as RGB_565 (2 bytes per pixel instead of 4) to save memory.
			options = new DisplayImageOptions.Builder()
			.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
			.cacheInMemory(true).cacheOnDisc(true)
			.bitmapConfig(Bitmap.Config.RGB_565).build();
			// The order matters: getParameters must set numIid before loadData sends it, and
			// initView must find progHeader and the other views before loadData and the callbacks
			// touch them.
			getParameters();
			initView();
			client = TopAndroidClient.getAndroidClientByAppKey(MyApp.CurrentAppKey);
			loadData();
		}
	}

	
	/**
	 * Prefers the ItemJson extra, which carries a whole item, and takes numIid from it. Otherwise
	 * it reads only the NumIid long extra, which is 0 when absent. It always returns true, and
	 * onCreate ignores the result.
	 */
	private boolean getParameters() {
		Intent from = this.getIntent();
		String json = from.getStringExtra("ItemJson");
		if (json!=null) {
			// With product already filled, the first request asks only for the secondary fields,
			// and the title, price and stock come from this JSON.
			product = Item.parseJson(json);
			numIid = product.NumIid;
		} else {
			numIid = from.getLongExtra("NumIid", 0);
		}
		return true;
	}

	private void initView() {
		btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);
		mPullToRefreshView = (PullToRefreshView)findViewById(R.id.main_pull_refresh_view);
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		progHeader = (ProgressBar) findViewById(R.id.progHeader);
		pnlBody = (LinearLayout) findViewById(R.id.pnlBody);
		// The body stays hidden until the first successful bind, so empty labels are never shown
		// while loading.
		pnlBody.setVisibility(View.GONE);
		imgPic = (ImageView) findViewById(R.id.imgPic);
		labTitle = (TextView) findViewById(R.id.labTitle);
		labStatus = (TextView) findViewById(R.id.labStatus);
		labOuterId = (TextView) findViewById(R.id.labOuterId);
		pnlPrice = (LinearLayout) findViewById(R.id.pnlPrice);
		labPrice = (TextView) findViewById(R.id.labPrice);
		labShowcase = (TextView) findViewById(R.id.labShowcase);
		labListTime = (TextView) findViewById(R.id.labListTime);
		labDelistTime = (TextView) findViewById(R.id.labDelistTime);
		labSubStock = (TextView) findViewById(R.id.labSubStock);
		labNum = (TextView) findViewById(R.id.labNum);
		labFreightPayer = (TextView) findViewById(R.id.labFreightPayer);
		labPostage = (TextView) findViewById(R.id.labPostage);
		labPostFee = (TextView) findViewById(R.id.labPostFee);
		labExpressFee = (TextView) findViewById(R.id.labExpressFee);
		labEmsFee = (TextView) findViewById(R.id.labEmsFee);
		btnCopyUrl = (Button)findViewById(R.id.btnCopyUrl);
		btnCopyUrl.setOnClickListener(this);
		btnSearch = (Button)findViewById(R.id.btnSearch);
		btnSearch.setOnClickListener(this);
		btnOpenUrl = (Button)findViewById(R.id.btnOpenUrl);
		btnOpenUrl.setOnClickListener(this);
		btnEditBasic = (Button) findViewById(R.id.btnEditBasic);
		btnEditBasic.setOnClickListener(this);
		btnEditShipping = (Button) findViewById(R.id.btnEditShipping);
		btnEditShipping.setOnClickListener(this);
		pnlSkus = (LinearLayout) findViewById(R.id.pnlSkus);
		tbSkus = (TableLayout) findViewById(R.id.tbSkus);
		btnEditSkus = (Button) findViewById(R.id.btnEditSkus);
		btnEditSkus.setOnClickListener(this);
		pnlButtonBar = (LinearLayout) findViewById(R.id.pnlButtonBar);
		btnList = (Button) findViewById(R.id.btnList);
		btnList.setOnClickListener(this);
		btnShowcase = (Button) findViewById(R.id.btnShowcase);
		btnShowcase.setOnClickListener(this);
		btnUnshowcase = (Button) findViewById(R.id.btnUnshowcase);
		btnUnshowcase.setOnClickListener(this);
		btnDelist = (Button) findViewById(R.id.btnDelist);
		btnDelist.setOnClickListener(this);
		btnDelete = (Button) findViewById(R.id.btnDelete);
		btnDelete.setOnClickListener(this);
		///////////////////////////////////////////////////////////////
		// 绑定文字点击事件
		///////////////////////////////////////////////////////////////
		labTitle.setOnClickListener(onPrecopyListener);
		labTitle.setOnLongClickListener(onCopyListener);
		labStatus.setOnClickListener(onPrecopyListener);
		labStatus.setOnLongClickListener(onCopyListener);
		labOuterId.setOnClickListener(onPrecopyListener);
		labOuterId.setOnLongClickListener(onCopyListener);
		labPrice.setOnClickListener(onPrecopyListener);
		labPrice.setOnLongClickListener(onCopyListener);
		labShowcase.setOnClickListener(onPrecopyListener);
		labShowcase.setOnLongClickListener(onCopyListener);
		labListTime.setOnClickListener(onPrecopyListener);
		labListTime.setOnLongClickListener(onCopyListener);
		labDelistTime.setOnClickListener(onPrecopyListener);
		labDelistTime.setOnLongClickListener(onCopyListener);
		labSubStock.setOnClickListener(onPrecopyListener);
		labSubStock.setOnLongClickListener(onCopyListener);
		labNum.setOnClickListener(onPrecopyListener);
		labNum.setOnLongClickListener(onCopyListener);
		labFreightPayer.setOnClickListener(onPrecopyListener);
		labFreightPayer.setOnLongClickListener(onCopyListener);
		labPostage.setOnClickListener(onPrecopyListener);
		labPostage.setOnLongClickListener(onCopyListener);
		labPostFee.setOnClickListener(onPrecopyListener);
		labPostFee.setOnLongClickListener(onCopyListener);
		labExpressFee.setOnClickListener(onPrecopyListener);
		labExpressFee.setOnLongClickListener(onCopyListener);
		labEmsFee.setOnClickListener(onPrecopyListener);
		labEmsFee.setOnLongClickListener(onCopyListener);
		// The SKU table shares the listeners, but both check for the tbSkus id so that it is
		// handled as a whole table rather than as a single TextView.
		tbSkus.setOnClickListener(onPrecopyListener);
		tbSkus.setOnLongClickListener(onCopyListener);
	}

	/**
	 * Starts with a partial request (full=false), so an item passed in as JSON keeps its own
	 * title, price, stock, picture, showcase flag and outer id.
	 */
	private void loadData() {
		progHeader.setVisibility(View.VISIBLE);
		requestItemInfo(false);
	}

	/**
	 * Needs a non-null product and runs on the UI thread after every item fetch. It rebinds every
	 * field from product, so it is safe to call again after a refresh, and it ends by setting the
	 * action buttons.
	 */
	private void bindView() {
		pnlBody.setVisibility(View.VISIBLE);
		imgPic.setVisibility(View.GONE);
		// Only picture URLs starting with http (any case) are loaded. The picture stays hidden
		// otherwise and until the loader shows it.
		if (product.PicUrl!=null && product.PicUrl.toLowerCase().startsWith("http")) {
			// Looks for a file named by the MD5 name generator under the external cache directory.
			// If it exists, the image is displayed regardless of settings; otherwise it is
			// displayed only when MyApp.checkDownloadPic allows downloading.
			File filePic = new File(this.getExternalCacheDir(), new Md5FileNameGenerator().generate(product.PicUrl));
			if (filePic.exists()) {
				imageLoader.displayImage(product.PicUrl, imgPic, options, TradeAdapter.imageLoadingListener);
			} else if (MyApp.checkDownloadPic()) {
				imageLoader.displayImage(product.PicUrl, imgPic, options, TradeAdapter.imageLoadingListener);
			}
		}
		labTitle.setText(product.Title);
		// Any status other than exactly "onsale" gets the delisted text. A true Violation flag
		// appends the violation suffix. The same rule is repeated in submitDelist and
		// submitToList.
		String status = "onsale".equals(product.ApproveStatus) ? "在售" : "已下架";
		if (product.Violation!= null && product.Violation) {
			status += "，违规商品";
		}
		labStatus.setText(status);
		labOuterId.setText(product.OuterId);
		// An item with SKUs has per-SKU prices in the table, so the single price row is hidden
		// instead of filled.
		if (product.Skus==null) {
			labPrice.setText(product.Price.toString());
		} else {
			pnlPrice.setVisibility(View.GONE);
		}
		if (product.HasShowcase!=null && product.HasShowcase) {
			labShowcase.setText("已推荐");
			labShowcase.setBackgroundResource(R.drawable.bg_showcase);
			labShowcase.setTextColor(0xFFffffff);
		} else {
			labShowcase.setText("未推荐");
			labShowcase.setTextColor(getResources().getColor(R.color.font_grayblack1));
			labShowcase.setBackgroundDrawable(null);
		}
		if (product.ListTime!=null) {
			labListTime.setText(StringUtils.formatDateTime(product.ListTime, "yyyy-MM-dd HH:mm:ss"));
		}
		if (product.DelistTime!=null) {
			labDelistTime.setText(StringUtils.formatDateTime(product.DelistTime, "yyyy-MM-dd HH:mm:ss"));
		}
		// SubStock 1 shows the reduce-on-order text and 2 the reduce-on-payment text. For 0 the
		// choice falls to AuctionPoint: above 0 gives reduce-on-payment and otherwise
		// reduce-on-order. A null AuctionPoint or any other SubStock value leaves the label
		// unchanged.
		if (product.SubStock!=null) {
			if (product.SubStock==0) {
				if (product.AuctionPoint!=null) {
					if (product.AuctionPoint > 0) {
						labSubStock.setText("付款后减库存");
					} else {
						labSubStock.setText("拍下后减库存");
					}
				}
			} else if (product.SubStock==1) {
				labSubStock.setText("拍下后减库存");
			} else if (product.SubStock==2) {
				labSubStock.setText("付款后减库存");
			}
		}
		labNum.setText(product.Num.toString());
		labFreightPayer.setText("seller".equals(product.FreightPayer)?"卖家包邮":"买家承担");
		// With no template cache the label shows the loading text until requestDeliveryTemplates
		// finishes and calls bindDeliveryTemplate. With a cache the name is resolved at once.
		if (product.PostageId!=null) {
			if (deliveryTemplates==null) {
				labPostage.setText(getString(R.string.alert_loading));
				requestDeliveryTemplates();
			} else {
				bindDeliveryTemplate(null);
			}
		}
		if (product.PostFee!=null) {
			labPostFee.setText(product.PostFee.toString());
		}
		if (product.ExpressFee!=null) {
			labExpressFee.setText(product.ExpressFee.toString());
		}
		if (product.EmsFee!=null) {
			labEmsFee.setText(product.EmsFee.toString());
		}
		// The SKU panel is rebuilt from the current list on every bind and hidden when the item
		// has no SKUs.
		if (product.Skus!=null) {
			bindSkus(product.Skus, product.PropsName, product.PropertyAlias);
		} else {
			pnlSkus.setVisibility(View.GONE);
		}
		bindActions();
	}

	/**
	 * Adds one row per SKU to tbSkus below the header row. SKUs whose Status is "delete" are
	 * skipped. Each row holds exactly three TextViews in the order name, price, quantity, and
	 * onCopyListener reads children 0, 1 and 2 in that order, so the order must not change.
	 */
	private void bindSkus(ArrayList<Sku> skus, String propsName, String propertyAlias) {
		pnlSkus.setVisibility(View.VISIBLE);
		// 保留第一行表头
		for (int i=tbSkus.getChildCount()-1; i>0; i--) {
			tbSkus.removeViewAt(i);
		}
		for (Sku sku:skus) {
			if (!"delete".equals(sku.Status)) {
				TableRow rowView = new TableRow(this);
				rowView.setPadding(10, 10, 10, 10);
				rowView.setGravity(Gravity.CENTER_VERTICAL);
				rowView.setBackgroundColor(0xFFffffff);
				TableLayout.LayoutParams rowParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
				// Leaves one-pixel gaps on the left, right and bottom of each row; the top margin
				// is 0.
				rowParams.setMargins(1, 0, 1, 1);
				rowView.setLayoutParams(rowParams);
				TextView labName = new TextView(this);
				labName.setTextColor(getResources().getColor(R.color.font_grayblack1));
				TableRow.LayoutParams nameParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
				// Weight 1 lets the name column take all width left over after the fixed 75dp
				// price column and 50dp quantity column.
				nameParams.weight = 1;
				labName.setLayoutParams(nameParams);
				labName.setText(buildPropName(sku.PropertiesName, propsName, propertyAlias));
				rowView.addView(labName);
				TextView labPrice = new TextView(this);
				labPrice.setTextColor(getResources().getColor(R.color.font_grayblack1));
				TableRow.LayoutParams priceParams = new TableRow.LayoutParams(Utility.dip2px(this, 75), TableRow.LayoutParams.WRAP_CONTENT);
				labPrice.setLayoutParams(priceParams);
				labPrice.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
				labPrice.setText(sku.Price.toString());
				rowView.addView(labPrice);
				TextView labNum = new TextView(this);
				labNum.setTextColor(getResources().getColor(R.color.font_grayblack1));
				TableRow.LayoutParams numParams = new TableRow.LayoutParams(Utility.dip2px(this, 50), TableRow.LayoutParams.WRAP_CONTENT);
				labNum.setLayoutParams(numParams);
				labNum.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
				labNum.setText(sku.Quantity.toString());
				rowView.addView(labNum);
				// Each row is clickable on its own, so a long press on a row copies just that SKU,
				// while a long press on the table copies all rows.
				rowView.setClickable(true);
				rowView.setOnClickListener(onPrecopyListener);
				rowView.setOnLongClickListener(onCopyListener);
				tbSkus.addView(rowView);
			}
		}
	}

	// 属性名优先取别名，其次取 props_name 中的值名，最后取 properties_name 中的值
	public static String buildPropName(String propertiesName, String propsName, String propertyAlias) {
		StringBuilder result = new StringBuilder();
		String[] props = propertiesName.split(";");
		for (String s: props) {
			String[] arrs = s.split(":");
			if (arrs.length == 4) {
				String skuName = null;
				String pid_vid = arrs[0] + ":" + arrs[1];
				if (propertyAlias != null) {
					// propertyAlias entries look like pid:vid:alias. group(1) captures the alias
					// up to the next ':' or ';', and only the first match is used.
					Pattern regex = Pattern.compile("\\W?" + pid_vid + ":([^:;]+)\\W?");
					Matcher match = regex.matcher(propertyAlias);
					if (match.find()) {
						skuName = match.group(1);
					}
				}
				if (skuName==null && propsName!=null) {
					// propsName entries look like pid:vid:propertyName:valueName. group(2) takes
					// the value name, not the property name.
					Pattern regex = Pattern.compile("\\W?" + pid_vid + ":([^:;]+):([^:;]+)\\W?");
					Matcher match = regex.matcher(propsName);
					if (match.find()) {
						skuName = match.group(2);
					}
				}
				if (skuName==null) {
					// Part 4 of the properties_name entry is the last resort when neither alias
					// nor props_name supplies a name.
					skuName = arrs[3];
				}
				if (result.length()>0) {
					result.append(" ");
				}
				result.append(skuName);
			}
		}
		return result.toString();
	}

	/**
	 * Hides all state buttons first and then shows exactly one of list or delist and exactly one
	 * of showcase or unshowcase, so the bar always matches product's current state. Delete is
	 * always shown. It is called after every local state change.
	 */
	private void bindActions() {
		pnlButtonBar.setVisibility(View.VISIBLE);
		btnList.setVisibility(View.GONE);
		btnShowcase.setVisibility(View.GONE);
		btnUnshowcase.setVisibility(View.GONE);
		btnDelist.setVisibility(View.GONE);
		btnDelete.setVisibility(View.VISIBLE);
		if ("onsale".equals(product.ApproveStatus)) {
			btnDelist.setVisibility(View.VISIBLE);
		} else {
			btnList.setVisibility(View.VISIBLE);
		}
		if (product.HasShowcase!=null && product.HasShowcase) {
			btnUnshowcase.setVisibility(View.VISIBLE);
		} else {
			btnShowcase.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Builds a taobao.item.get request for numIid. The secondary fields are always requested. The
	 * basic fields (id, title, price, num, picture, showcase, outer id) are added only on the
	 * first load without an item or on a full reload, matching what refreshItem copies when full
	 * is true.
	 */
	private void requestItemInfo(final boolean full) {
		String itemFields = "type,approve_status,list_time,delist_time,is_fenxiao,auction_point,sub_stock,cid,seller_cids,freight_payer,post_fee,express_fee,ems_fee,postage_id,has_discount,violation,detail_url,props_name,property_alias,sku.sku_id,sku.properties_name,sku.quantity,sku.price,sku.status,sku.properties";
		if (product==null || full) {
			itemFields += ",num_iid,title,price,num,pic_url,has_showcase,outer_id";
		}
		final TopParameters params = new TopParameters();
		params.setMethod("taobao.item.get");
		params.addFields(itemFields);
		params.addParam("num_iid", numIid.toString());
		client.api(params, MyApp.CurrentUserId, new TopApiListener() {
			@Override
			public void onComplete(JSONObject json, String jsonStr) {
				if (!ProductDetailActivity.this.isFinishing()) {
					try {
						// Walks item_get_response, then item, in the reply. A missing path or bad
						// JSON ends in the JSONException branch.
						JSONObject objItem = TopUtil.getResponseObject(json, new String[] { "item_get_response", "item" });
						final Item itemTemp = Item.parseJson(objItem);
						// Only a parsed item changes the screen, and all view work is posted
						// through runOnUiThread.
						if (itemTemp!=null) {
							runOnUiThread(new Runnable() {
								public void run() {
									// The first load adopts the fetched item. Later loads copy
									// fields into the existing object, so the basic fields from
									// the intent survive a partial fetch.
									if (product==null) {
										product = itemTemp;
									} else {
										refreshItem(product, itemTemp, full);
									}
									// Only a full reload pushes data to the list screens, since
									// only then are the basic fields fresh.
									if (full) {//刷新父窗口数据
										refreshParentActivity(product, false); // 刷新父窗口数据
									}
									progHeader.setVisibility(View.GONE);
									bindView();
									// Ends the pull-to-refresh gesture and labels it with the
									// current time, formatted as hours and minutes.
									mPullToRefreshView.onHeaderRefreshComplete("上次刷新:" + StringUtils.formatDateTime(new Date(),"H时mm分"));
								}
							});
						}
					} catch (JSONException e) {
						e.printStackTrace();
						// A parse failure goes through showErrorText, which also closes the screen
						// if no item was ever loaded.
						showErrorText(getString(R.string.error_parsejson_fail));
					}
				}
			}
			@Override
			public void onError(ApiError error) {
				Log.e("APP", error.toString());
				ProductDetailActivity.this.showErrorText(Utility.getErrorText(error));
				// Only errors whose sub-code starts with "isv." are sent to Utility.reportError
				// along with the request parameters; all others are only shown.
				if (error.getSubCode() != null && error.getSubCode().startsWith("isv.")) {
					Utility.reportError(MyApp.getInstance(), params.toString(), error); // 错误报告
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
	 * Copies every field, basic ones included; refreshParentActivity uses this form to update list
	 * entries.
	 */
	public static void refreshItem(Item product, Item newItem) {
		refreshItem(product, newItem, true);
	}
	/**
	 * Overwrites product's fields in place with newItem's, so any list holding the same object
	 * sees the change. NumIid is never copied. The six basic fields are copied only when full is
	 * true, because a partial item.get does not return them and they would otherwise become null.
	 */
	public static void refreshItem(Item product, Item newItem, boolean full) {
		product.Type = newItem.Type;
		product.ApproveStatus = newItem.ApproveStatus;
		product.ListTime = newItem.ListTime;
		product.DelistTime = newItem.DelistTime;
		product.IsFenxiao = newItem.IsFenxiao;
		product.AuctionPoint = newItem.AuctionPoint;
		product.SubStock = newItem.SubStock;
		product.Cid = newItem.Cid;
		product.SellerCids = newItem.SellerCids;
		product.FreightPayer = newItem.FreightPayer;
		product.PostageId = newItem.PostageId;
		product.PostFee = newItem.PostFee;
		product.ExpressFee = newItem.ExpressFee;
		product.EmsFee = newItem.EmsFee;
		product.HasDiscount = newItem.HasDiscount;
		product.Violation = newItem.Violation;
		product.WapDetailUrl = newItem.WapDetailUrl;
		product.DetailUrl = newItem.DetailUrl;
		product.Skus = newItem.Skus;
		product.PropsName = newItem.PropsName;
		product.PropertyAlias = newItem.PropertyAlias;
		if (full) {
			product.Title = newItem.Title;
			product.Price = newItem.Price;
			product.Num = newItem.Num;
			product.PicUrl = newItem.PicUrl;
			product.HasShowcase = newItem.HasShowcase;
			product.OuterId = newItem.OuterId;
		}
	}

	/**
	 * Fetches the seller's delivery templates (id, name, supports), stores them in the static
	 * cache and rebinds the postage label.
	 */
	private void requestDeliveryTemplates() {
		TopParameters params = new TopParameters();
		params.setMethod("taobao.delivery.templates.get");
		params.addFields("template_id,template_name,supports");
		client.api(params, MyApp.CurrentUserId, new TopApiListener() {
			@Override
			public void onComplete(JSONObject json, String jsonStr) {
				if (!ProductDetailActivity.this.isFinishing()) {
					try {
						 final JSONArray arrTemplates = TopUtil.getResponseArray(json, new String[] { "delivery_templates_get_response", "delivery_templates", "delivery_template" });
						 runOnUiThread(new Runnable() {public void run() {
							// A missing template array leaves the cache null, so
							// bindDeliveryTemplate shows its fallback text and a later bind will
							// request again.
							if (arrTemplates!=null)
								deliveryTemplates = DeliveryTemplate.parseJsonArray(arrTemplates);
							bindDeliveryTemplate(null);
						}});
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			@Override
			public void onError(ApiError error) {
				Log.e("APP", error.toString());
				// On an API error the label shows the error's sub-message, because the cache is
				// still null when bindDeliveryTemplate runs.
				runOnUiThread(new Runnable() {public void run() {bindDeliveryTemplate(error.getSubMsg());}});
			}
			@Override
			public void onException(Exception e) {
				Utility.printStackTrace(e);
			}
		}, true);
	}

	/**
	 * Sets the fallback text first, so an unmatched PostageId or an empty cache still replaces the
	 * loading text. It uses the first template whose TemplateId equals product.PostageId. The
	 * error text is shown only while no cache exists.
	 */
	private void bindDeliveryTemplate(String error) {
		labPostage.setText("无");
		if (deliveryTemplates!=null) {
			//try to bind
			for(DeliveryTemplate temp:deliveryTemplates) {
				if (temp.TemplateId.equals(product.PostageId)) {
					labPostage.setText(temp.Name);
					break;
				}
			}
		} else if(error != null) {
			labPostage.setText(error);
		}
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		progHeader.setVisibility(View.VISIBLE);
		requestItemInfo(true);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.btnBack:
			this.finish();
			break;
		case R.id.btnDelete:
			if (MyApp.isVipUser()) {
				Utility.showConfirmDialog(this, getString(R.string.product_alert_delete), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) { submitDelete();}},
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) { }
					});
			} else {
				Intent intent = new Intent(this, MemberSubscActivity.class);
				this.startActivity(intent);
			}
			break;
		case R.id.btnList:
			if (MyApp.isVipUser()) {
				// Listing sends product.Num to the API, so zero or negative stock is stopped here
				// with a message instead of a request.
				if (product.Num <= 0) {
					Utility.showMessageDialog(this, getString(R.string.product_error_miss_num));
				} else {
					submitToList();
				}
			} else {
				Intent intent = new Intent(this, MemberSubscActivity.class);
				this.startActivity(intent);
			}
			break;
		case R.id.btnShowcase:
			if (MyApp.isVipUser()) {
				submitShowcase();
			} else {
				Intent intent = new Intent(this, MemberSubscActivity.class);
				this.startActivity(intent);
			}
			break;
		case R.id.btnUnshowcase:
			if (MyApp.isVipUser()) {
				submitUnShowcase();
			} else {
				Intent intent = new Intent(this, MemberSubscActivity.class);
				this.startActivity(intent);
			}
			break;
		case R.id.btnDelist:
			if (MyApp.isVipUser()) {
				Utility.showConfirmDialog(this, getString(R.string.product_alert_delist), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) { submitDelist();}},
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) { }
					});
			} else {
				Intent intent = new Intent(this, MemberSubscActivity.class);
				this.startActivity(intent);
			}
			break;
		case R.id.btnCopyUrl:
			ClipboardManager clipboardManager = (ClipboardManager) this.getSystemService(CLIPBOARD_SERVICE);
			// Copies the item URL as plain text through the platform clipboard service.
			clipboardManager.setText(product.DetailUrl);
			Utility.showToast(this, "已复制", Toast.LENGTH_SHORT);
			break;
		case R.id.btnOpenUrl:
			// Opens the detail URL in an outside viewer only when one is known; a null URL makes
			// the button do nothing.
			if (product.DetailUrl!=null) {
				Intent mIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(product.DetailUrl));
				mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				this.startActivity(mIntent);
			}
			break;
		case R.id.btnEditBasic:
			// Passes the current values as extras: Num and SubStock as strings, OuterId and
			// SubStock only when present, and HasSku so the editor knows whether the item has
			// SKUs.
			Intent intent = new Intent(this, ProductEditBasicActivity.class);
			intent.putExtra("NumIid", product.NumIid);
			intent.putExtra("Title", product.Title);
			if (product.OuterId!=null)
				intent.putExtra("OuterId", product.OuterId);
			intent.putExtra("Price", product.Price);
			intent.putExtra("Num", product.Num.toString());
			if (product.SubStock!=null)
				intent.putExtra("SubStock", product.SubStock.toString());
			intent.putExtra("HasSku", product.Skus!=null);
			this.startActivityForResult(intent, REQ_CODE_EDIT_BASIC);
			break;
		case R.id.btnEditSkus:
			intent = new Intent(this, ProductEditSkuActivity.class);
			intent.putExtra("NumIid", product.NumIid);
			intent.putExtra("Title", product.Title);
			// The SKU list is passed as its string form, together with the raw props_name and
			// alias strings used by buildPropName.
			intent.putExtra("SkusJson", product.Skus.toString());
			intent.putExtra("PropsName", product.PropsName);
			intent.putExtra("PropertyAlias", product.PropertyAlias);
			this.startActivityForResult(intent, REQ_CODE_EDIT_SKU);
			break;
		case R.id.btnEditShipping:
			intent = new Intent(this, ProductEditShippingActivity.class);
			intent.putExtra("NumIid", product.NumIid);
			intent.putExtra("FreightPayer", product.FreightPayer);
			intent.putExtra("PostFee", product.PostFee);
			intent.putExtra("ExpressFee", product.ExpressFee);
			intent.putExtra("EmsFee", product.EmsFee);
			intent.putExtra("PostageId", product.PostageId);
			// Passes whatever the postage label shows now, which may be a template name, the
			// loading text, an error message or the fallback text.
			intent.putExtra("PostageName", labPostage.getText());
			this.startActivityForResult(intent, REQ_CODE_EDIT_SHIPPING);
			break;
		}
	}

	/**
	 * Calls taobao.item.update.delisting. On success it marks product instock, rebuilds the status
	 * label and buttons, and lets refreshParentActivity drop the item from the on-sale list.
	 */
	private void submitDelist() {
		progHeader.setVisibility(View.VISIBLE);
		final TopParameters params = new TopParameters();
		params.setMethod("taobao.item.update.delisting");
		params.addParam("num_iid", numIid.toString());
		client.api(params, MyApp.CurrentUserId, new TopApiListener() {
			@Override
			public void onComplete(JSONObject json, String jsonStr) {
				if (!ProductDetailActivity.this.isFinishing()) {
					runOnUiThread(new Runnable() {
						public void run() {
							progHeader.setVisibility(View.GONE);
							product.ApproveStatus = "instock";
							String status = "onsale".equals(product.ApproveStatus) ? "在售" : "已下架";
							if (product.Violation!= null && product.Violation) {
								status += "，违规商品";
							}
							labStatus.setText(status);
							bindActions();
							//刷新父窗口数据
							refreshParentActivity(product, false);
							// The item is added to the front of the in-stock list only if that
							// list is loaded, its banner is null or one of the two shelf filters,
							// and the item is not already in it.
							if (TabProductInStockActivity.products != null) {
								if(TabProductInStockActivity.banner==null 
									|| TabProductInStockActivity.banner.equals("for_shelved")
									|| TabProductInStockActivity.banner.equals("off_shelf")){
									Item item = TabProductInStockActivity.findItem(numIid);
									if (item==null) {
										TabProductInStockActivity.products.add(0, product);
									}
								}
							}
							Utility.showToast(ProductDetailActivity.this, R.string.alert_modify_success, Toast.LENGTH_SHORT);
						}
					});
				}
			}
			@Override
			public void onError(ApiError error) {
				Log.e("APP", error.toString());
				ProductDetailActivity.this.showErrorText(Utility.getErrorText(error));
				if (error.getSubCode()!=null && error.getSubCode().startsWith("isv.")) {
					Utility.reportError(MyApp.getInstance(), params.toString(), error); // 错误报告
				}
			}
			@Override
			public void onException(Exception e) {
				Utility.printStackTrace(e);
				ProductDetailActivity.this.showErrorText(getString(R.string.error_NetWorkErr));
			}
		}, true);
	}

	/**
	 * Calls taobao.item.update.listing with the current stock. On success it sets onsale and adds
	 * the item to the front of the on-sale list if that list is loaded and lacks it.
	 */
	private void submitToList() {
		progHeader.setVisibility(View.VISIBLE);
		final TopParameters params = new TopParameters();
		params.setMethod("taobao.item.update.listing");
		params.addParam("num_iid", numIid.toString());
		params.addParam("num", product.Num.toString());
		client.api(params, MyApp.CurrentUserId, new TopApiListener() {
			@Override
			public void onComplete(JSONObject json, String jsonStr) {
				if (!ProductDetailActivity.this.isFinishing()) {
					runOnUiThread(new Runnable() {
						public void run() {
							progHeader.setVisibility(View.GONE);
							product.ApproveStatus = "onsale";
							// The delist time is estimated locally as now plus 7 days, without a
							// refetch. An item listed at noon on day 1 shows noon on day 8.
							Calendar calendar = Calendar.getInstance();
							calendar.setTime(new Date());
							calendar.add(Calendar.DAY_OF_YEAR, 7);
							product.DelistTime = calendar.getTime();
							String status = "onsale".equals(product.ApproveStatus) ? "在售" : "已下架";
							if (product.Violation!= null && product.Violation) {
								status += "，违规商品";
							}
							labStatus.setText(status);
							bindActions();
							//刷新父窗口数据
							refreshParentActivity(product, false);
							if (TabProductOnSaleActivity.products != null) {
								Item item = TabProductOnSaleActivity.findItem(numIid);
								if (item==null) {
									TabProductOnSaleActivity.products.add(0, product);
								}
							}
							Utility.showToast(ProductDetailActivity.this, R.string.alert_modify_success, Toast.LENGTH_SHORT); 
						}
					});
				}
			}
			@Override
			public void onError(ApiError error) {
				Log.e("APP", error.toString());
				ProductDetailActivity.this.showErrorText(Utility.getErrorText(error));
				if (error.getSubCode()!=null && error.getSubCode().startsWith("isv.")) {
					Utility.reportError(MyApp.getInstance(), params.toString(), error); // 错误报告
				}
			}
			@Override
			public void onException(Exception e) {
				Utility.printStackTrace(e);
				ProductDetailActivity.this.showErrorText(getString(R.string.error_NetWorkErr));
			}
		}, true);
	}

	/**
	 * Calls taobao.item.recommend.add. On success it sets HasShowcase to true, restyles the label,
	 * updates the buttons and adds the item to the front of the showcase list if that list is
	 * loaded and lacks it.
	 */
	private void submitShowcase() {
		progHeader.setVisibility(View.VISIBLE);
		final TopParameters params = new TopParameters();
		params.setMethod("taobao.item.recommend.add");
		params.addParam("num_iid", numIid.toString());
		client.api(params, MyApp.CurrentUserId, new TopApiListener() {
			@Override
			public void onComplete(JSONObject json, String jsonStr) {
				if (!ProductDetailActivity.this.isFinishing()) {
					runOnUiThread(new Runnable() {
						public void run() {
							progHeader.setVisibility(View.GONE);
							product.HasShowcase = true;
							if (product.HasShowcase != null && product.HasShowcase) {
								labShowcase.setText("已推荐");
								labShowcase.setBackgroundResource(R.drawable.bg_showcase);
								labShowcase.setTextColor(0xFFffffff);
							} else {
								labShowcase.setText("未推荐");
								labShowcase.setTextColor(getResources().getColor(R.color.font_grayblack1));
								labShowcase.setBackgroundDrawable(null);
							}
							bindActions();
							//刷新父窗口数据
							refreshParentActivity(product, false);
							if (TabProductShowcaseActivity.products != null) {
								Item item = TabProductShowcaseActivity.findItem(numIid);
								if (item==null) {
									TabProductShowcaseActivity.products.add(0, product);
								}
							}
							Utility.showToast(ProductDetailActivity.this, R.string.alert_modify_success, Toast.LENGTH_SHORT); 
						}
					});
				}
			}
			@Override
			public void onError(ApiError error) {
				Log.e("APP", error.toString());
				ProductDetailActivity.this.showErrorText(Utility.getErrorText(error));
				if (error.getSubCode()!=null && error.getSubCode().startsWith("isv.")) {
					Utility.reportError(MyApp.getInstance(), params.toString(), error); // 错误报告
				}
			}
			@Override
			public void onException(Exception e) {
				Utility.printStackTrace(e);
				ProductDetailActivity.this.showErrorText(getString(R.string.error_NetWorkErr));
			}
		}, true);
	}

	/**
	 * Calls taobao.item.recommend.delete. With HasShowcase now false, refreshParentActivity
	 * removes the item from the showcase list, so no list insert is needed here.
	 */
	private void submitUnShowcase() {
		progHeader.setVisibility(View.VISIBLE);
		final TopParameters params = new TopParameters();
		params.setMethod("taobao.item.recommend.delete");
		params.addParam("num_iid", numIid.toString());
		client.api(params, MyApp.CurrentUserId, new TopApiListener() {
			@Override
			public void onComplete(JSONObject json, String jsonStr) {
				if (!ProductDetailActivity.this.isFinishing()) {
					runOnUiThread(new Runnable() {
						public void run() {
							progHeader.setVisibility(View.GONE);
							product.HasShowcase = false;
							if (product.HasShowcase != null && product.HasShowcase) {
								labShowcase.setText("已推荐");
								labShowcase.setBackgroundResource(R.drawable.bg_showcase);
								labShowcase.setTextColor(0xFFffffff);
							} else {
								labShowcase.setText("未推荐");
								labShowcase.setTextColor(getResources().getColor(R.color.font_grayblack1));
								labShowcase.setBackgroundDrawable(null);
							}
							bindActions();
							//刷新父窗口数据
							refreshParentActivity(product, false);
							Utility.showToast(ProductDetailActivity.this, R.string.alert_modify_success, Toast.LENGTH_SHORT); 
						}
					});
				}
			}
			@Override
			public void onError(ApiError error) {
				Log.e("APP", error.toString());
				ProductDetailActivity.this.showErrorText(Utility.getErrorText(error));
				if (error.getSubCode()!=null && error.getSubCode().startsWith("isv.")) {
					Utility.reportError(MyApp.getInstance(), params.toString(), error); // 错误报告
				}
			}
			@Override
			public void onException(Exception e) {
				Utility.printStackTrace(e);
				ProductDetailActivity.this.showErrorText(getString(R.string.error_NetWorkErr));
			}
		}, true);
	}

	/**
	 * Calls taobao.item.delete. On success it removes the item from every loaded list, shows a
	 * toast and closes this screen, since there is nothing left to show.
	 */
	private void submitDelete() {
		progHeader.setVisibility(View.VISIBLE);
		final TopParameters params = new TopParameters();
		params.setMethod("taobao.item.delete");
		params.addParam("num_iid", numIid.toString());
		client.api(params, MyApp.CurrentUserId, new TopApiListener() {
			@Override
			public void onComplete(JSONObject json, String jsonStr) {
				if (!ProductDetailActivity.this.isFinishing()) {
					runOnUiThread(new Runnable() {
						public void run() {
							progHeader.setVisibility(View.GONE);
							refreshParentActivity(product, true); // 刷新父窗口数据
							Utility.showToast(ProductDetailActivity.this, R.string.product_alert_delete_success, Toast.LENGTH_SHORT);
							ProductDetailActivity.this.finish();
						}
					});
				}
			}
			@Override
			public void onError(ApiError error) {
				Log.e("APP", error.toString());
				ProductDetailActivity.this.showErrorText(Utility.getErrorText(error));
				if (error.getSubCode()!=null && error.getSubCode().startsWith("isv.")) {
					Utility.reportError(MyApp.getInstance(), params.toString(), error); // 错误报告
				}
			}
			@Override
			public void onException(Exception e) {
				Utility.printStackTrace(e);
				ProductDetailActivity.this.showErrorText(getString(R.string.error_NetWorkErr));
			}
		}, true);
	}

	// 刷新父窗口数据
	public static void refreshParentActivity(Item item, boolean isdeleted) {
		if (TabProductOnSaleActivity.products != null) {
			for (int i = 0; i < TabProductOnSaleActivity.products.size(); i++) {
				Item p = TabProductOnSaleActivity.products.get(i);
				if (p.NumIid.equals(item.NumIid)) {
					if (isdeleted || "instock".equals(item.ApproveStatus)) {
						TabProductOnSaleActivity.products.remove(i);
					} else {
						refreshItem(p, item); // 刷新数据
					}
					// Only the first match in each list is handled; the loop stops there, so
					// removing by index is done once per list.
					break;
				}
			}
		}
		if (TabProductInStockActivity.products != null) {
			for (int i = 0; i < TabProductInStockActivity.products.size(); i++) {
				Item p = TabProductInStockActivity.products.get(i);
				if (p.NumIid.equals(item.NumIid)) {
					if (isdeleted || "onsale".equals(item.ApproveStatus)) {
						TabProductInStockActivity.products.remove(i);
					} else {
						refreshItem(p, item); // 刷新数据
					}
					break;
				}
			}
		}
		if (TabProductShowcaseActivity.products != null) {
			for (int i = 0; i < TabProductShowcaseActivity.products.size(); i++) {
				Item p = TabProductShowcaseActivity.products.get(i);
				if (p.NumIid.equals(item.NumIid)) {
					if (isdeleted || !item.HasShowcase) {
						TabProductShowcaseActivity.products.remove(i);
					} else {
						refreshItem(p, item); // 刷新数据
					}
					break;
				}
			}
		}
		if (ProductSearchResultActivity.products != null) {
			for (int i = 0; i < ProductSearchResultActivity.products.size(); i++) {
				Item p = ProductSearchResultActivity.products.get(i);
				if (p.NumIid.equals(item.NumIid)) {
					if (isdeleted) {
						ProductSearchResultActivity.products.remove(i);
					} else {
						refreshItem(p, item); // 刷新数据
					}
					break;
				}
			}
		}
	}

	/**
	 * Any of the three edit screens returning RESULT_OK triggers a full reload, so edited basic,
	 * SKU or shipping data is fetched fresh and pushed to the lists. A cancelled edit changes
	 * nothing.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Utility.println("onActivityResult requestCode:" + requestCode);
		switch (requestCode) {
		case REQ_CODE_EDIT_BASIC:
		case REQ_CODE_EDIT_SHIPPING:
		case REQ_CODE_EDIT_SKU:
			if (resultCode==RESULT_OK) {
				progHeader.setVisibility(View.VISIBLE);
				requestItemInfo(true);
			}
			break;
		}
	}

	// 错误提示
	private void showErrorText(final String ret) {
		runOnUiThread(new Runnable() {
			public void run() {
				if (ProductDetailActivity.this.isFinishing()) {
					Log.d("APP", "RefundDetailActivity isFinishing auth canceled");
					return;
				}
				progHeader.setVisibility(View.GONE);
				mPullToRefreshView.onHeaderRefreshComplete();
				Utility.showToast(ProductDetailActivity.this, ret,Toast.LENGTH_LONG);
				if (product==null) {
					finish();
				}
			}
		});
	}

	// 激活复制功能
	private OnClickListener onPrecopyListener = new OnClickListener() {
		public void onClick(View v) {
			if (v.getId()==R.id.tbSkus) {
				Utility.showToast(ProductDetailActivity.this, "长按复制所有销售属性", Toast.LENGTH_SHORT);
			} else {
				Utility.showToast(ProductDetailActivity.this, "长按复制文本", Toast.LENGTH_SHORT);
			}
		}
	};
	// 复制功能
	private OnLongClickListener onCopyListener = new OnLongClickListener(){
		public boolean onLongClick(View v) {
			ClipboardManager cmb = (ClipboardManager) ProductDetailActivity.this.getSystemService(CLIPBOARD_SERVICE);
			StringBuilder txt = new StringBuilder();
			if (v.getId()==R.id.tbSkus) {
				// Starts at index 1 to skip the header row and writes one line per SKU, each
				// ending in a newline.
				for (int i=1; i<tbSkus.getChildCount(); i++) {
					TableRow row = (TableRow)tbSkus.getChildAt(i);
					TextView labName = (TextView)row.getChildAt(0);
					TextView labPrice = (TextView)row.getChildAt(1);
					TextView labNum = (TextView)row.getChildAt(2);
					txt.append(StringUtils.format("{0} 价格:{1} 数量:{2}\n", labName.getText(), labPrice.getText(), labNum.getText()));
				}
			} else if (v instanceof TableRow) {
				TableRow row = (TableRow)v;
				TextView labName = (TextView)row.getChildAt(0);
				TextView labPrice = (TextView)row.getChildAt(1);
				TextView labNum = (TextView)row.getChildAt(2);
				txt.append(StringUtils.format("{0} 价格:{1} 数量:{2}", labName.getText(), labPrice.getText(), labNum.getText()));
			} else {
				// Any other view wired to this listener is expected to be a TextView.
				txt.append(((TextView)v).getText());
			}
			// Empty text is never put on the clipboard, and no toast is shown for it.
			if (txt.length()>0) {
				cmb.setText(txt.toString());
				Utility.showToast(ProductDetailActivity.this, "已复制", Toast.LENGTH_SHORT);
			}
			// Returning true consumes the long press, so the tap hint does not also fire.
			return true;
		}
	};

	protected void onDestroy() {
		super.onDestroy();
	}
}
