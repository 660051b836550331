/*
 * Shows one trade in full and hosts the seller's actions on it. onCreate takes the trade from a
 * JSON extra, from another screen's static lookups, or from the TOP API. bindBasicInfo,
 * bindOtherInfo, bindOrders and bindActions then fill the views from the single `trade` field.
 * Edits made in child screens come back through onActivityResult and are written into that field
 * and into the copies TabTradeActivity.findTrades returns, so the lists stay in step. Network
 * callbacks hand every view update to the UI thread with runOnUiThread. They check isFinishing
 * first so nothing is drawn into a closing screen.
 */
package shopowner.taobao.com;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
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
import com.taobao.top.android.auth.AccessToken;
import com.taobao.top.android.auth.AuthError;
import com.taobao.top.android.auth.AuthException;
import com.taobao.top.android.auth.AuthorizeListener;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import shopowner.taobao.com.domain.Item;
import shopowner.taobao.com.domain.Order;
import shopowner.taobao.com.domain.Trade;
import shopowner.taobao.com.domain.TradeRate;
import shopowner.taobao.com.sqlite.DBTakeList;
import shopowner.taobao.com.util.StringUtils;
import shopowner.taobao.com.util.TopUtil;
import shopowner.taobao.com.util.Utility;
import shopowner.taobao.com.util.WebUtils;
import shopowner.taobao.com.view.PullToRefreshView;
import shopowner.taobao.com.view.PullToRefreshView.OnHeaderRefreshListener;

/**
 * Serves as the click listener for the back button, buyer label, memo label, SMS button, action
 * buttons and each inflated order row, and as the pull-to-refresh listener. onClick tells them
 * apart by view id.
 */
public class TradeDetailActivity extends Activity implements OnClickListener, OnHeaderRefreshListener {

	/**
	 * Request codes for startActivityForResult. Each one picks the branch in onActivityResult that
	 * folds that child screen's result back into `trade`. Tracking and product detail are started
	 * without a result, so they have no code.
	 */
	private static final int	REQ_CODE_MEMO	= 101;
	private static final int	REQ_CODE_CLOSE	= 102;
	private static final int	REQ_CODE_RATE	= 103;
	private static final int	REQ_CODE_SEND	= 104;
	private static final int	REQ_CODE_ADDR	= 105;
	private static final int	REQ_CODE_PROLONG = 106;
	private static final int	REQ_CODE_PRICE	= 107;
	
	/**
	 * Set in onCreate from MyApp.CurrentAppKey and used for all trade, rate and token calls on
	 * behalf of MyApp.CurrentUserId.
	 */
	private TopAndroidClient			client				= null;
	/**
	 * Its header refresh calls onHeaderRefresh. Each load path ends with onHeaderRefreshComplete,
	 * which clears the spinner, on success and on error.
	 */
	private PullToRefreshView			mPullToRefreshView;
	
	private Button						btnBack;
	private ProgressBar					progHeader;
	
	private TextView					labBuyer;
	private ImageView					imgWangWang;
	private TextView					labStatus;
	private TextView					labTid;
	private TextView					labType;
	private TextView					labCreaded;
	private TextView					labPayTime;
	private TextView					labAlipayNO;
	private TextView					labBuyerMessage;
	private ImageView					imgSellerFlag;
	private TextView					labSellerMemo;
	private LinearLayout				pnlItemsHeader;
	private TextView					labItems;
	private TextView					labTotal;
	private LinearLayout				pnlItems;
	private LinearLayout				labShippingHeader;
	private LinearLayout				labShippingBody;
	private TextView					labShippingType;
	private TextView					labReceiver;
	private TextView					labAddress;
	private TextView					labCity;
	private TextView					labZip;
	private TextView					labMobile;
	private TextView					labPhone;
	private Button						btnSendSMS;
	private LinearLayout				pnlRate;
	private LinearLayout				pnlRateItems;
	
	private LinearLayout		pnlButtonBar;
	private Button				btnModifyPrice;
	private Button				btnClose;
	private Button				btnModifyAddress;
	private Button				btnSendGood;
	private Button				btnProlong;
	private Button				btnTracking;
	private Button				btnRate;
	
	/**
	 * The one model every bind method reads. It stays null until a lookup or the first API
	 * response succeeds. onActivityResult and showErrorText both branch on that null.
	 */
	private Trade				trade;
	/**
	 * Read from the "Tid" extra, with 0 when the extra is absent. It is the key sent to
	 * taobao.trade.fullinfo.get and passed on to the refund detail screen.
	 */
	private Long				tid;
	
	/**
	 * Shared image loader singleton, used with `options` for order thumbnails.
	 */
	private ImageLoader imageLoader								= ImageLoader.getInstance();
	/**
	 * Built in onCreate: images are stretched to the view, cached in memory and on disk, and
	 * decoded as RGB_565, which takes half the memory of ARGB_8888.
	 */
	private DisplayImageOptions options;

	/**
	 * Sets the screen up. Without a current app key nothing can be requested, so it opens
	 * ShopManagerActivity and finishes before any layout is set. Otherwise it picks the fastest
	 * source for the trade: a passed JSON string, then the search-result cache, then the rate-wait
	 * cache. A trade already marked Detailed is bound at once. A partial trade is bound and then
	 * topped up with loadData(false). With no trade at all, loadData(true) fetches every field.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Returning straight after finish() matters: every later step uses views and the client
		// that only exist once the layout is set.
		if (MyApp.CurrentAppKey == null) {
			Intent intent = new Intent(this,ShopManagerActivity.class);
			startActivity(intent);
			finish();
			return;
		}else{
			setContentView(R.layout.trade_detail);
		}
		
		// These options must be built before initView and bindOrders, because bindOrders passes
		// them to displayImage.
		options = new DisplayImageOptions.Builder()
		.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
		
		initView();

		client = TopAndroidClient.getAndroidClientByAppKey(MyApp.CurrentAppKey);

		// The 0 default only holds when the caller put no "Tid" extra. The lookups and API calls
		// below then search for tid 0.
		tid = getIntent().getLongExtra("Tid", 0);
		String json = getIntent().getStringExtra("Json");
		// A JSON extra wins over the in-memory lookups even if those hold a newer copy.
		if (json != null) {
			trade = Trade.parseJson(json);
		} else {
			// The two static finders are tried in order. The second runs only when the first
			// returns null.
			trade = TradeSearchResultActivity.findTrade(tid);
			if (trade == null) {
				trade = TabRateWaitActivity.findTrade(tid);
			}
		}
		// bindBasicInfo needs only list-level fields such as nick, status, tid, type, created and
		// orders. bindOtherInfo needs the detail fields, so it waits for the API unless the cached
		// trade already carries them.
		if (trade != null) {
			bindBasicInfo();
			if (trade.Detailed) {
				bindOtherInfo();
			} else {
				// false asks only for the detail fields. Status and orders already held in `trade`
				// are kept.
				loadData(false);
			}
		} else {
			// true also asks for status, fees and orders, plus buyer_nick, type and created
			// because `trade` is null.
			loadData(true);
		}
		
		// Shop type is fetched at most once per seller nick. The answer is cached in
		// MyApp.TmallShopMap, and bindActions and requestShopType read it to hide the rate button.
		if(!MyApp.TmallShopMap.containsKey(MyApp.CurrentUserNick)){
			requestShopType();
		}
	}

	/**
	 * Looks up every view and wires the listeners. Labels get two listeners: a short click shows a
	 * hint toast (onPrecopyListener) and a long click copies (onCopyListener). labBuyer,
	 * labSellerMemo, labMobile and labPhone keep their own short-click handling or none, and get
	 * only the copy listener.
	 */
	private void initView() {
		btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);
		progHeader = (ProgressBar) findViewById(R.id.progHeader);
		
		// The pull header reloads the full trade through onHeaderRefresh.
		mPullToRefreshView = (PullToRefreshView) findViewById(R.id.main_pull_refresh_view);
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		
		labBuyer = (TextView) findViewById(R.id.labBuyer);
		labBuyer.setOnClickListener(this);
		imgWangWang = (ImageView) findViewById(R.id.imgWangWang);
		labStatus = (TextView) findViewById(R.id.labStatus);
		labTid = (TextView) findViewById(R.id.labTid);
		labType = (TextView) findViewById(R.id.labType);
		labCreaded = (TextView) findViewById(R.id.labCreaded);
		labPayTime = (TextView) findViewById(R.id.labPayTime);
		labAlipayNO = (TextView) findViewById(R.id.labAlipayNO);
		labBuyerMessage = (TextView) findViewById(R.id.labBuyerMessage);
		imgSellerFlag = (ImageView) findViewById(R.id.imgSellerFlag);
		labSellerMemo = (TextView) findViewById(R.id.labSellerMemo);
		labSellerMemo.setOnClickListener(this);
		pnlItemsHeader = (LinearLayout) findViewById(R.id.pnlItemsHeader);
		labItems = (TextView) findViewById(R.id.labItems);
		labTotal = (TextView) findViewById(R.id.labTotal);
		pnlItems = (LinearLayout) findViewById(R.id.pnlItems);
		labShippingHeader = (LinearLayout) findViewById(R.id.labShippingHeader);
		labShippingBody = (LinearLayout) findViewById(R.id.labShippingBody);
		labShippingType = (TextView) findViewById(R.id.labShippingType);
		labReceiver = (TextView) findViewById(R.id.labReceiver);
		labAddress = (TextView) findViewById(R.id.labAddress);
		labCity = (TextView) findViewById(R.id.labCity);
		labZip = (TextView) findViewById(R.id.labZip);
		labMobile = (TextView) findViewById(R.id.labMobile);
		labPhone = (TextView) findViewById(R.id.labPhone);
		btnSendSMS = (Button) findViewById(R.id.btnSendSMS);
		btnSendSMS.setOnClickListener(this);
		
		// The rate panel starts hidden. bindRates shows it only when the buyer rate list comes
		// back non-empty.
		pnlRate = (LinearLayout) findViewById(R.id.pnlRate);
		pnlRate.setVisibility(View.GONE);
		pnlRateItems = (LinearLayout) findViewById(R.id.pnlRateItems);
		
		// Whether the bar is shown is decided later by checkButtonBarShow from its buttons'
		// visibility.
		pnlButtonBar = (LinearLayout) findViewById(R.id.pnlButtonBar);
		
		btnModifyPrice = (Button) findViewById(R.id.btnModifyPrice);
		btnModifyPrice.setOnClickListener(this);
		btnClose = (Button) findViewById(R.id.btnClose);
		btnClose.setOnClickListener(this);
		btnModifyAddress = (Button) findViewById(R.id.btnModifyAddress);
		btnModifyAddress.setOnClickListener(this);
		btnSendGood = (Button) findViewById(R.id.btnSendGood);
		btnSendGood.setOnClickListener(this);
		btnProlong = (Button) findViewById(R.id.btnProlong);
		btnProlong.setOnClickListener(this);
		btnTracking = (Button) findViewById(R.id.btnTracking);
		btnTracking.setOnClickListener(this);
		btnRate = (Button) findViewById(R.id.btnRate);
		btnRate.setOnClickListener(this);
		
		// The two section headers below are copied by building text from the model or from the
		// shipping rows. Other labels copy their own displayed text.
		labTid.setOnClickListener(onPrecopyListener);
		labTid.setOnLongClickListener(onCopyListener);
		labBuyer.setOnLongClickListener(onCopyListener);
		labStatus.setOnClickListener(onPrecopyListener);
		labStatus.setOnLongClickListener(onCopyListener);
		labCreaded.setOnClickListener(onPrecopyListener);
		labCreaded.setOnLongClickListener(onCopyListener);
		labPayTime.setOnClickListener(onPrecopyListener);
		labPayTime.setOnLongClickListener(onCopyListener);
		labBuyerMessage.setOnClickListener(onPrecopyListener);
		labBuyerMessage.setOnLongClickListener(onCopyListener);
		labSellerMemo.setOnLongClickListener(onCopyListener);
		labShippingType.setOnClickListener(onPrecopyListener);
		labShippingType.setOnLongClickListener(onCopyListener);
		labReceiver.setOnClickListener(onPrecopyListener);
		labReceiver.setOnLongClickListener(onCopyListener);
		labCity.setOnClickListener(onPrecopyListener);
		labCity.setOnLongClickListener(onCopyListener);
		labAddress.setOnClickListener(onPrecopyListener);
		labAddress.setOnLongClickListener(onCopyListener);
		labZip.setOnClickListener(onPrecopyListener);
		labZip.setOnLongClickListener(onCopyListener);
		labMobile.setOnLongClickListener(onCopyListener);
		labPhone.setOnLongClickListener(onCopyListener);
		labTotal.setOnClickListener(onPrecopyListener);
		labTotal.setOnLongClickListener(onCopyListener);
		
		// These are LinearLayouts, not TextViews, so onCopyListener handles their ids before its
		// generic TextView fallback.
		pnlItemsHeader.setOnClickListener(onPrecopyListener);
		pnlItemsHeader.setOnLongClickListener(onCopyListener);
		labShippingHeader.setOnClickListener(onPrecopyListener);
		labShippingHeader.setOnLongClickListener(onCopyListener);
	}
	
	/**
	 * Binds the fields present even on list-level trades, then the memo flag, order rows and
	 * action buttons. It also starts the online-status check for the buyer when that setting is
	 * on. It runs again after a full reload, so each step must overwrite or clear what a previous
	 * run left.
	 */
	private void bindBasicInfo() {
		Utility.println(this.trade.toJson());
		// The underline marks the nick as tappable: onClick passes the label text to
		// Utility.callWangWang.
		this.labBuyer.setText(Html.fromHtml("<u>" + this.trade.BuyerNick + "</u>"));
		
		// Status text also depends on the rate flags, so finished trades show who has rated.
		setStatus(this.labStatus, trade.Status, trade.BuyerRate, trade.SellerRate);

		this.labTid.setText(this.trade.Tid.toString());
		this.labType.setText(this.getTypeText(this.trade.Type));
		this.labCreaded.setText(StringUtils.formatDateTime(this.trade.Created, "yyyy-MM-dd HH:mm:ss"));
		this.labCity.setText(this.trade.ReceiverCity);
		
		// true redraws the flag icon as well as the memo text. bindOtherInfo passes false after a
		// detail reload, where only the memo text changes.
		bindSellerMemo(true);
		bindOrders();
		bindActions();
		// One AsyncTask per bind. Its result sets the status icon and, when online, recolors the
		// buyer label.
		if(MyApp.getShowWWStatus()){
			AsyncTaskCheckWangWangStatus taskCheckWangWang = new AsyncTaskCheckWangWangStatus();
			taskCheckWangWang.execute(this.trade.BuyerNick);
		}
	}

	/**
	 * Renders the memo flag and memo text. SellerFlag 1 to 5 picks the matching op_memo drawable.
	 * null, 0 or any other value hides the icon, which is why a memo result whose "SellerFlag"
	 * extra was missing (read with default 0) clears the flag. With an empty or null memo the
	 * label shows the "add memo" string centred, so tapping it still opens AddMemoActivity.
	 */
	private void bindSellerMemo(boolean reset){
		if (reset) {
			if (this.trade.SellerFlag != null) {
				this.imgSellerFlag.setVisibility(View.VISIBLE);
				if (this.trade.SellerFlag == 1) {
					this.imgSellerFlag.setImageDrawable(this.getResources().getDrawable(R.drawable.op_memo_1));
				} else if (this.trade.SellerFlag == 2) {
					this.imgSellerFlag.setImageDrawable(this.getResources().getDrawable(R.drawable.op_memo_2));
				} else if (this.trade.SellerFlag == 3) {
					this.imgSellerFlag.setImageDrawable(this.getResources().getDrawable(R.drawable.op_memo_3));
				} else if (this.trade.SellerFlag == 4) {
					this.imgSellerFlag.setImageDrawable(this.getResources().getDrawable(R.drawable.op_memo_4));
				} else if (this.trade.SellerFlag == 5) {
					this.imgSellerFlag.setImageDrawable(this.getResources().getDrawable(R.drawable.op_memo_5));
				} else {
					this.imgSellerFlag.setVisibility(View.GONE);
				}
			} else {
				this.imgSellerFlag.setVisibility(View.GONE);
			}
		}
		// An empty string is treated the same as null, so a memo cleared to "" falls back to the
		// add-memo prompt.
		if (this.trade.SellerMemo != null && this.trade.SellerMemo.length() > 0) {
			this.labSellerMemo.setText(this.trade.SellerMemo);
			this.labSellerMemo.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			this.labSellerMemo.setPadding(this.labSellerMemo.getPaddingLeft(),this.labSellerMemo.getPaddingTop(), this.labSellerMemo.getPaddingRight(), this.labSellerMemo.getPaddingBottom());
		} else {
			this.labSellerMemo.setText(R.string.btn_addmemo);
			this.labSellerMemo.setGravity(Gravity.CENTER);
			this.labSellerMemo.setPadding(this.labSellerMemo.getPaddingLeft(),this.labSellerMemo.getPaddingTop(), this.labSellerMemo.getPaddingLeft(), this.labSellerMemo.getPaddingBottom());
		}
	}
	
	/**
	 * Maps a TOP trade status code to Chinese text and a color. It is static and takes the
	 * TextView, so it needs no activity state. For TRADE_FINISHED the two rate flags pick the
	 * text. Both true gives "rated each other". Seller only adds "(buyer not rated)". Neither
	 * gives plain "awaiting rating". Buyer only gives "awaiting rating (buyer rated)".
	 */
	public static void setStatus(TextView labStatus,String status,boolean buyerRate, boolean sellerRate) {
		if ("WAIT_BUYER_PAY".equals(status)) {
			labStatus.setTextColor(labStatus.getContext().getResources().getColor(R.color.trade_status_1));
			labStatus.setText("等待买家付款");
		}else if ("TRADE_NO_CREATE_PAY".equals(status)) {
			labStatus.setTextColor(labStatus.getContext().getResources().getColor(R.color.trade_status_1));
			labStatus.setText("非支付宝交易");
		} else if ("WAIT_SELLER_SEND_GOODS".equals(status)) {
			labStatus.setTextColor(labStatus.getContext().getResources().getColor(R.color.trade_status_3));
			labStatus.setText("等待卖家发货");
		} else if ("SELLER_CONSIGNED_PART".equals(status)) {
			labStatus.setTextColor(labStatus.getContext().getResources().getColor(R.color.trade_status_3));
			labStatus.setText("等待卖家部分发货");
		}else if ("WAIT_BUYER_CONFIRM_GOODS".equals(status)) {
			labStatus.setTextColor(labStatus.getContext().getResources().getColor(R.color.trade_status_2));
			labStatus.setText("等待买家确认收货");
		}else if ("TRADE_BUYER_SIGNED".equals(status)) {
			labStatus.setTextColor(labStatus.getContext().getResources().getColor(R.color.trade_status_2));
			labStatus.setText("买家已签收(货到付款)");
		}else if ("TRADE_FINISHED".equals(status)) {
			labStatus.setTextColor(labStatus.getContext().getResources().getColor(R.color.trade_status_5));
			if (buyerRate && sellerRate) {
				labStatus.setText("交易成功,已互评"); // (买卖家已互评)
			}else if (sellerRate) {
				labStatus.setText("交易成功,已评价" + (buyerRate ? "" : "(买家未评价)")); // (卖家已评/买家未评)
			}else {
				labStatus.setText("交易成功,待评价" + (buyerRate ? "(买家已评价)" : "")); // (卖家未评)
			}
		}else if ("TRADE_CLOSED".equals(status)) {
			labStatus.setTextColor(labStatus.getContext().getResources().getColor(R.color.trade_status_0));
			labStatus.setText("退款成功，交易关闭");
		} else if ("TRADE_CLOSED_BY_TAOBAO".equals(status)) {
			labStatus.setTextColor(labStatus.getContext().getResources().getColor(R.color.trade_status_0));
			labStatus.setText("已关闭");
		} else {
			// Unknown or null statuses clear the text but leave whatever color the label last had.
			labStatus.setText(null);
		}
	}

	/**
	 * Maps the TOP trade type code to a Chinese label. Any code not listed, and null, gives null,
	 * so the label shows empty.
	 */
	private String getTypeText(String type) {
		return "fixed".equals(type) ? "一口价" : "auction".equals(type) ? "拍卖" : "auto_delivery".equals(type) ? "自动发货" : "ec".equals(type) ? "直充"	: "cod".equals(type) ? "货到付款"	: "fenxiao".equals(type) ? "分销" : null;
	}
	
	/**
	 * Maps the TOP shipping type code to a Chinese label, with null for anything else.
	 * bindOtherInfo may then append "(LgAgingType)" to that null, and buildSMSBody passes it
	 * straight into the SMS template.
	 */
	public static String getShippingText(String shippingType){
		return "free".equals(shippingType) ? "卖家包邮" : "post".equals(shippingType) ? "平邮" : "express".equals(shippingType) ? "快递" : "ems".equals(shippingType) ? "EMS" : "virtual".equals(shippingType) ? "虚拟发货" : null;
	}

	/**
	 * Rebuilds the order rows and the totals line. Item count and the discount total are summed
	 * from the orders themselves. Post fee and payment are taken as they stand from the trade.
	 */
	private void bindOrders() {
		// Start of the discount total. Example: trade DiscountFee "5.00", one order with AdjustFee
		// "2.00" and DiscountFee "3.00": 5.00 - 2.00 + 3.00 = 6.00, then rounded to 2 places for
		// labTotal.
		double totalFee = 0D;
		if (this.trade.DiscountFee == null) {
			totalFee = 0D;
		} else {
			totalFee = Double.parseDouble(this.trade.DiscountFee);
		}
		long totalNum = 0l;
		// Removing old rows first keeps a re-bind from stacking duplicate rows after a refresh.
		this.pnlItems.removeAllViews();
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Assumes Orders is non-null. A trade fetched without the full field set may not carry it.
		for (Order order : this.trade.Orders) {
			// A sub-order closed on its own while the trade is still open is left out of both
			// totals. Its row is still drawn below with the "cancelled" label.
			if (!"TRADE_CLOSED_BY_TAOBAO".equals(trade.Status) && "TRADE_CLOSED_BY_TAOBAO".equals(order.Status)) {
				//交易正常，但是有的子订单被取消
			}else{
				if(order.AdjustFee !=null){
					totalFee -= Double.parseDouble(order.AdjustFee);
				}
				if(order.DiscountFee !=null){
					totalFee += Double.parseDouble(order.DiscountFee);
				}
				// order.Num is unboxed here, so each counted order needs a non-null Num.
				totalNum += order.Num;
			}
			
			// Each row is inflated without a parent. Its root carries the id pnlOrderItem, which
			// onClick and onCopyListener switch on.
			LinearLayout orderView = (LinearLayout) inflater.inflate(R.layout.list_item_trade_order, null);
			TextView labTitle = (TextView) orderView.findViewById(R.id.labTitle);
			TextView labRefund = (TextView) orderView.findViewById(R.id.labRefund);
			TextView labPrice = (TextView) orderView.findViewById(R.id.labPrice);
			TextView labNum = (TextView) orderView.findViewById(R.id.labNum);
			TextView labAttrs = (TextView) orderView.findViewById(R.id.labAttrs);
			ImageView imgPic = (ImageView) orderView.findViewById(R.id.imgPic);
			RelativeLayout pnlPic = (RelativeLayout) orderView.findViewById(R.id.pnlPic);
			ImageView imgTaked = (ImageView) orderView.findViewById(R.id.imgTaked);
			
			labTitle.setText(order.Title);
			// The refund label shows for any refund state other than none or closed: "refunded"
			// for SUCCESS, "refunding" for the rest. Otherwise a sub-order closed inside an open
			// trade shows "cancelled". Otherwise the label is hidden.
			if (order.RefundStatus != null && !"NO_REFUND".equals(order.RefundStatus) && !"CLOSED".equals(order.RefundStatus)) {
				labRefund.setVisibility(View.VISIBLE);
				if ("SUCCESS".equals(order.RefundStatus)) {
					labRefund.setText(R.string.trade_order_refunded);
				} else {
					labRefund.setText(R.string.trade_order_refunding);
				}
			}else if (!"TRADE_CLOSED_BY_TAOBAO".equals(trade.Status) && "TRADE_CLOSED_BY_TAOBAO".equals(order.Status)) {
				//交易正常，但是有的子订单被取消
				labRefund.setVisibility(View.VISIBLE);
				labRefund.setText(R.string.trade_order_cancel);
			} else {
				labRefund.setVisibility(View.GONE);
			}
			// Concatenates a localized prefix with the raw price string and the count followed by
			// the Chinese unit 件.
			labPrice.setText(getString(R.string.trade_order_price) + order.Price);
			labNum.setText(getString(R.string.trade_order_num) + order.Num +"件");
			
			// The SKU's outer id takes precedence over the item's outer id. The same fallback
			// appears in buildSMSBody and in both copy builders.
			String outerId = order.OuterSkuId;
			if (outerId == null) {
				outerId = order.OuterIid;
			}
			// The second argument flags distribution ("fenxiao") trades, whose SKU names TopUtil
			// formats differently.
			String props = TopUtil.getSkuPropsName(order.SkuPropertiesName, "fenxiao".equals(this.trade.Type));
			StringBuilder attrs = new StringBuilder();
			if (outerId != null && outerId.length() > 0) {
				attrs.append(outerId).append("  ");
			}
			if (props != null && props.length() > 0) {
				attrs.append(props);
			}
			if (attrs.length() > 0) {
				labAttrs.setVisibility(View.VISIBLE);
				labAttrs.setText(attrs.toString());
			} else {
				labAttrs.setVisibility(View.GONE);
			}

			// Picture panel and picked-mark are reset to hidden for every row before any decision
			// about them.
			pnlPic.setVisibility(View.GONE);
			imgTaked.setVisibility(View.GONE);
			// Paths of 10 characters or fewer are treated as absent.
			if (order.PicPath != null && order.PicPath.length() > 10) {
				Md5FileNameGenerator md5Gen = new Md5FileNameGenerator();
				// The file name uses the same MD5 scheme the loader's disc cache uses. If the file
				// exists the image is shown even when downloads are turned off.
				File savedPic = new File(getExternalCacheDir(),md5Gen.generate(order.PicPath));
				if(savedPic.exists()){
					imageLoader.displayImage(order.PicPath, imgPic, options, TradeAdapter.imageLoadingListener);
				}else{
					// Uncached images load only when MyApp.checkDownloadPic allows it. Otherwise
					// the image view is left as inflated.
					if(MyApp.checkDownloadPic()){
						imageLoader.displayImage(order.PicPath, imgPic, options, TradeAdapter.imageLoadingListener);
					}
				}				
				// Picked-for-shipping marks matter only while the seller still has to ship.
				if ("WAIT_SELLER_SEND_GOODS".equals(trade.Status)) {
					// When the in-memory TakeCompleteds map is loaded it is the source. Otherwise
					// each order costs a database open, read and close.
					if(MyApp.TakeCompleteds !=null){
						if(MyApp.TakeCompleteds.containsKey(order.Oid)){
							Integer completed = MyApp.TakeCompleteds.get(order.Oid);
							if(completed >= order.Num){
								imgTaked.setVisibility(View.VISIBLE);
							}
						}
					}else{
						// getCompleted may return null for an order never marked. The null check
						// below handles that.
						DBTakeList db = new DBTakeList(this);
						Integer completed = db.getCompleted(order.Oid);
						db.close();
						if(completed !=null && completed >= order.Num){
							imgTaked.setVisibility(View.VISIBLE);
						}
					}
				}
			}

			// The Order is kept as the row's tag so that the click and long-click handlers can
			// recover it.
			orderView.setClickable(true);
			orderView.setBackgroundResource(R.drawable.bg_listtiem2);
			orderView.setTag(order);
			orderView.setOnClickListener(this);
			orderView.setOnLongClickListener(onCopyListener);
			this.pnlItems.addView(orderView);
		}
		// Header shows the counted item total, which excludes individually cancelled sub-orders.
		this.labItems.setText(this.getString(R.string.trade_order_headertitle, totalNum));
		// Argument order must match the trade_total format string: count, post fee, payment, then
		// the rounded discount total.
		this.labTotal.setText(StringUtils.format(this.getString(R.string.trade_total), totalNum, this.trade.PostFee, this.trade.Payment, Utility.round(totalFee, 2)));
	}

	/**
	 * Shows only the buttons that fit the current status, then shows or hides the whole bar. Every
	 * button is hidden first so that calling this again after a status change, such as from
	 * onActivityResult, leaves no stale buttons.
	 */
	private void bindActions() {
		this.btnModifyPrice.setVisibility(View.GONE);
		this.btnClose.setVisibility(View.GONE);
		this.btnModifyAddress.setVisibility(View.GONE);
		this.btnSendGood.setVisibility(View.GONE);
		this.btnProlong.setVisibility(View.GONE);
		this.btnTracking.setVisibility(View.GONE);
		this.btnRate.setVisibility(View.GONE);
		// Unpaid trades allow repricing and closing. Paid trades awaiting shipment allow address
		// edits and shipping. Shipped trades allow extending the receive time and tracking.
		// Finished trades the seller has not rated allow rating.
		if ("TRADE_NO_CREATE_PAY".equals(this.trade.Status) || "WAIT_BUYER_PAY".equals(this.trade.Status)) {
			this.btnModifyPrice.setVisibility(View.VISIBLE);
			this.btnClose.setVisibility(View.VISIBLE);
		} else if ("WAIT_SELLER_SEND_GOODS".equals(this.trade.Status)) {
			this.btnModifyAddress.setVisibility(View.VISIBLE);
			this.btnSendGood.setVisibility(View.VISIBLE);
		} else if ("WAIT_BUYER_CONFIRM_GOODS".equals(this.trade.Status)) {
			this.btnProlong.setVisibility(View.VISIBLE);
			this.btnTracking.setVisibility(View.VISIBLE);
		} else if ("TRADE_FINISHED".equals(this.trade.Status) && !this.trade.SellerRate) {
			this.btnRate.setVisibility(View.VISIBLE);
			if(MyApp.TmallShopMap.containsKey(MyApp.CurrentUserNick) && MyApp.TmallShopMap.get(MyApp.CurrentUserNick).booleanValue()){
				this.btnRate.setVisibility(View.GONE);
			}else{
				// 15*24*60*60*1000 = 1,296,000,000 ms, 15 days, which still fits in an int. A
				// trade that ended 16 days ago gets a disabled button with a notice that rating is
				// closed after 15 days. A null EndTime leaves the button enabled.
				if(this.trade.EndTime !=null && System.currentTimeMillis() - this.trade.EndTime.getTime() >= 15*24*60*60*1000){
					this.btnRate.setEnabled(false);
					this.btnRate.setText("交易完成已超过15天，不能评价");
				}else{
					this.btnRate.setEnabled(true);
					this.btnRate.setText("发表评价");
				}
			}
		}
		
		// Distribution trades keep price and address buttons visible but disabled.
		if("fenxiao".equals(this.trade.Type)){
			this.btnModifyPrice.setEnabled(false);
			this.btnModifyAddress.setEnabled(false);
		}
		
		// Disabled buttons still count as visible, so they keep the bar shown.
		checkButtonBarShow();
	}
	
	/**
	 * Shows the button bar only while at least one of its buttons is VISIBLE. It is public and
	 * also called from requestShopType after hiding the rate button.
	 */
	public void checkButtonBarShow() {
		// The parent of btnModifyPrice is taken to be the row holding all action buttons. Each
		// child is cast to Button, so that row must hold nothing else.
		LinearLayout pnlButtons = (LinearLayout) this.btnModifyPrice.getParent();
		boolean haveButton = false;
		for (int i = 0; i < pnlButtons.getChildCount(); i++) {
			Button btn = (Button) pnlButtons.getChildAt(i);
			if (btn.getVisibility() == View.VISIBLE) {
				haveButton = true;
				break;
			}
		}
		if (haveButton) {
			this.pnlButtonBar.setVisibility(View.VISIBLE);
		} else {
			this.pnlButtonBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Binds the fields that only a detail fetch supplies: pay time, payer account, source,
	 * messages, shipping and receiver. Missing pay time shows "unpaid" and a missing buyer message
	 * shows "none". onActivityResult calls it again after an address edit.
	 */
	private void bindOtherInfo() {
		if (this.trade.PayTime != null) {
			this.labPayTime.setText(StringUtils.formatDateTime(this.trade.PayTime, "yyyy-MM-dd HH:mm:ss"));
		} else {
			this.labPayTime.setText("未付款");
		}
		this.labAlipayNO.setText(this.trade.BuyerAlipayNo);
		// Appends to the type label bindBasicInfo already set. Each call adds the suffix again.
		if("JHS".equals(this.trade.TradeFrom)){
			labType.setText(labType.getText() + ",聚划算");
		}
		if (this.trade.BuyerMessage != null) {
			this.labBuyerMessage.setText(this.trade.BuyerMessage);
		} else {
			this.labBuyerMessage.setText("无");
		}
		// false redraws memo text only, now that the detail fetch has supplied it, and leaves the
		// flag icon as it is.
		bindSellerMemo(false);
		// IsLgtype must be non-null here, since it is unboxed or read as a boolean.
		String shippingType = getShippingText(this.trade.ShippingType);
		if (this.trade.IsLgtype) {
			shippingType += "(" + this.trade.LgAgingType + ")";
		}
		this.labShippingType.setText(shippingType);
		this.labReceiver.setText(this.trade.ReceiverName);
		// State and city are always joined. A null district becomes an empty string, so only null
		// state or city print as "null".
		this.labCity.setText(this.trade.ReceiverState + " " + this.trade.ReceiverCity + " " + (this.trade.ReceiverDistrict == null ? "" : this.trade.ReceiverDistrict));
		this.labAddress.setText(this.trade.ReceiverAddress);
		this.labZip.setText(this.trade.ReceiverZip);
		this.labMobile.setText(this.trade.ReceiverMobile);
		this.labPhone.setText(this.trade.ReceiverPhone);
		// The buyer's rating is fetched only once the trade is finished and the buyer is flagged
		// as having rated.
		if("TRADE_FINISHED".equals(this.trade.Status) && this.trade.BuyerRate){
			requestBuyerRate();
		}
	}
	
	/**
	 * Shows the buyer's ratings. An empty or null list returns early and leaves the panel hidden.
	 * If every rating shares the same result and content, one item is drawn without an order
	 * title. Otherwise each rating is drawn with its order's title.
	 */
	private void bindRates(List<TradeRate> rates) {
		if (rates == null || rates.size() <= 0) {
			return;
		}
		this.pnlRate.setVisibility(View.VISIBLE);
		this.pnlRateItems.removeAllViews();
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Example: two ratings both good with "fine": the first sets testResult, the second
		// matches, `once` stays true and one item is drawn. If the second were "bad", testResult
		// is already set, so `once` becomes false and the loop stops.
		String testResult = null;
		boolean once = true;
		// The first rating always differs from the null testResult, so it only seeds the
		// comparison.
		for (TradeRate rate : rates) {
			if(!(rate.Result + rate.Content).equals(testResult)){
				if(testResult !=null){
					once = false;
					break;
				}
				testResult = rate.Result + rate.Content;
			}
		}
		if(once){
			bindRateItem(inflater,rates.get(0),once);
		}else{
			for (TradeRate rate : rates) {
				bindRateItem(inflater,rate,once);
			}
		}
	}
	
	/**
	 * Inflates one rating row. "good", "neutral" and "bad" pick the icon and Chinese word. Any
	 * other result leaves the icon as inflated and the word null. In per-order mode the title is
	 * that of the order whose Oid matches. With several matches the last wins, and with none the
	 * title reads "null".
	 */
	private void bindRateItem(LayoutInflater inflater,TradeRate rate,boolean once){
		LinearLayout rateView = (LinearLayout) inflater.inflate(R.layout.list_item_order_rate, null);
		ImageView imgRateResult = (ImageView) rateView.findViewById(R.id.imgRateResult);
		TextView labRateResult = (TextView) rateView.findViewById(R.id.labRateResult);
		TextView labRateContent = (TextView) rateView.findViewById(R.id.labRateContent);
		String resultText = null;
		if ("good".equals(rate.Result)) {
			imgRateResult.setImageResource(R.drawable.icon_rate_good);
			resultText = "好评";
		} else if ("neutral".equals(rate.Result)) {
			imgRateResult.setImageResource(R.drawable.icon_rate_medium);
			resultText = "中评";
		} else if ("bad".equals(rate.Result)) {
			imgRateResult.setImageResource(R.drawable.icon_rate_bad);
			resultText = "差评";
		}
		// Per-order mode prefixes the title, since several rows would otherwise be
		// indistinguishable.
		if(!once){
			String title=null;
			for (Order order : this.trade.Orders) {
				if(order.Oid.equals(rate.Oid)){
					title = order.Title;
				}
			}
			labRateResult.setText(resultText+"："+title);
		}else{
			labRateResult.setText(resultText);
		}
		labRateContent.setText(rate.Content);
		// Rating text uses the same hint and copy listeners as the other labels.
		labRateContent.setOnClickListener(this.onPrecopyListener);
		labRateContent.setOnLongClickListener(this.onCopyListener);
		this.pnlRateItems.addView(rateView);
	}

	/**
	 * Shows the header spinner before the request. Every outcome, success or error, hides it
	 * again.
	 */
	private void loadData(boolean loadFull) {
		this.progHeader.setVisibility(View.VISIBLE);
		requestTradeInfo(loadFull);
	}

	/**
	 * Calls taobao.trade.fullinfo.get for `tid`. With `full` false it asks only for detail fields
	 * and copies them onto `trade`. With `full` true it also asks for status, fees, rate flags and
	 * order fields, and copies those too. On success it marks the trade Detailed and rebinds.
	 * Parse errors and API errors go to showErrorText. An expired authorization triggers
	 * refreshToken, which calls this again with `full` true.
	 */
	private void requestTradeInfo(final boolean full) {
		TopParameters params = new TopParameters();
		params.setMethod("taobao.trade.fullinfo.get");
		// Base field list, requested on every call.
		String fields = "tid,pay_time,buyer_alipay_no,shipping_type,is_lgtype,lg_aging_type,trade_from,buyer_message,seller_memo,receiver_name,receiver_state,receiver_district,receiver_address,receiver_zip,receiver_mobile,receiver_phone,commission_fee,promotion_details";
		if(full){
			fields += ",status,num,post_fee,total_fee,discount_fee,payment,receiver_city,seller_flag,has_buyer_message,buyer_rate,seller_rate,end_time,orders.oid,orders.title,orders.price,orders.num,orders.num_iid,orders.status,orders.outer_iid,orders.outer_sku_id,orders.total_fee,orders.sku_id,orders.sku_properties_name,orders.discount_fee,orders.adjust_fee,orders.refund_id,orders.refund_status,orders.pic_path";
			// Identity fields are added only when no trade exists locally to supply them.
			if(trade==null){
				fields += ",buyer_nick,type,created";
			}
		}
		params.addFields(fields);
		params.addParam("tid", this.tid.toString());
		// The final boolean is passed through to TopAndroidClient.api as it stands.
		this.client.api(params, MyApp.CurrentUserId, new TopApiListener() {
			@Override
			public void onComplete(JSONObject json, String jsonStr) {
				// A screen closed while the request was in flight is left untouched.
				if (isFinishing()) {
					return;
				}
				try {
					// The trade sits two levels deep, under trade_fullinfo_get_response and then
					// trade.
					final JSONObject objTrade = TopUtil.getResponseObject(json, new String[] { "trade_fullinfo_get_response", "trade" });
					final Trade fullTrade = Trade.parseJson(objTrade);
					if (fullTrade != null) {
						// With no local trade the parsed one is used whole. Otherwise only the
						// requested fields are copied, so fields that were not asked for keep
						// their local values.
						if(trade==null){
							trade = fullTrade;
						}else{
							trade.PayTime = fullTrade.PayTime;
							trade.BuyerAlipayNo = fullTrade.BuyerAlipayNo;
							trade.ShippingType = fullTrade.ShippingType;
							trade.IsLgtype = fullTrade.IsLgtype;
							trade.LgAgingType = fullTrade.LgAgingType;
							trade.TradeFrom = fullTrade.TradeFrom;
							trade.BuyerMessage = fullTrade.BuyerMessage;
							trade.SellerMemo = fullTrade.SellerMemo;
							trade.ReceiverName = fullTrade.ReceiverName;
							trade.ReceiverState = fullTrade.ReceiverState;
							trade.ReceiverDistrict = fullTrade.ReceiverDistrict;
							trade.ReceiverAddress = fullTrade.ReceiverAddress;
							trade.ReceiverZip = fullTrade.ReceiverZip;
							trade.ReceiverMobile = fullTrade.ReceiverMobile;
							trade.ReceiverPhone = fullTrade.ReceiverPhone;
							trade.CommissionFee = fullTrade.CommissionFee;
							trade.PromotionDetails = fullTrade.PromotionDetails;
							// These fields are in the response only when `full` was true, so
							// copying them otherwise would wipe local values.
							if(full){
								trade.Status = fullTrade.Status;
								trade.Num = fullTrade.Num;
								trade.PostFee = fullTrade.PostFee;
								trade.TotalFee = fullTrade.TotalFee;
								trade.DiscountFee = fullTrade.DiscountFee;
								trade.Payment = fullTrade.Payment;
								trade.ReceiverCity = fullTrade.ReceiverCity;
								trade.SellerFlag = fullTrade.SellerFlag;
								trade.HasBuyerMessage = fullTrade.HasBuyerMessage;
								trade.BuyerRate = fullTrade.BuyerRate;
								trade.SellerRate = fullTrade.SellerRate;
								trade.EndTime = fullTrade.EndTime;
								trade.Orders = fullTrade.Orders;
							}
							
							// The loop variable shadows the `trade` field, so the assignments
							// inside touch the list copies only. Unlike the local trade, the
							// copies never receive Orders.
							List<Trade> trades = TabTradeActivity.findTrades(trade.Tid);
							for (Trade trade : trades) {
								trade.PayTime = fullTrade.PayTime;
								trade.BuyerAlipayNo = fullTrade.BuyerAlipayNo;
								trade.ShippingType = fullTrade.ShippingType;
								trade.IsLgtype = fullTrade.IsLgtype;
								trade.LgAgingType = fullTrade.LgAgingType;
								trade.TradeFrom = fullTrade.TradeFrom;
								trade.BuyerMessage = fullTrade.BuyerMessage;
								trade.SellerMemo = fullTrade.SellerMemo;
								trade.ReceiverName = fullTrade.ReceiverName;
								trade.ReceiverState = fullTrade.ReceiverState;
								trade.ReceiverDistrict = fullTrade.ReceiverDistrict;
								trade.ReceiverAddress = fullTrade.ReceiverAddress;
								trade.ReceiverZip = fullTrade.ReceiverZip;
								trade.ReceiverMobile = fullTrade.ReceiverMobile;
								trade.ReceiverPhone = fullTrade.ReceiverPhone;
								trade.CommissionFee = fullTrade.CommissionFee;
								trade.PromotionDetails = fullTrade.PromotionDetails;
								if(full){
									trade.Status = fullTrade.Status;
									trade.Num = fullTrade.Num;
									trade.PostFee = fullTrade.PostFee;
									trade.TotalFee = fullTrade.TotalFee;
									trade.DiscountFee = fullTrade.DiscountFee;
									trade.Payment = fullTrade.Payment;
									trade.ReceiverCity = fullTrade.ReceiverCity;
									trade.SellerFlag = fullTrade.SellerFlag;
									trade.HasBuyerMessage = fullTrade.HasBuyerMessage;
									trade.BuyerRate = fullTrade.BuyerRate;
									trade.SellerRate = fullTrade.SellerRate;
									trade.EndTime = fullTrade.EndTime;
								}
							}
						}
						// Marking the trade Detailed lets a later onCreate that finds this same
						// object skip the fetch.
						trade.Detailed = true;
						// View work is handed to the UI thread. bindBasicInfo is redone only after
						// a full fetch, because a partial one changes no basic field.
						runOnUiThread(new Runnable() {
							public void run() {
								progHeader.setVisibility(View.GONE);
								if(full){
									bindBasicInfo();
								}
								bindOtherInfo();
								bindActions();
								mPullToRefreshView.onHeaderRefreshComplete("上次刷新:"+StringUtils.formatDateTime(new Date(),"H时mm分"));
							}
						});
					}
				} catch (JSONException e) {
					e.printStackTrace();
					showErrorText(getString(R.string.error_parsejson_fail));
				}
			}

			// Error 53 with sub code isv.r2-security-authorize-invalid means the session's
			// authorization needs refreshing. With a stored token the refresh runs and the trade
			// is reloaded. Without one the error is shown.
			public void onError(ApiError error) {
				Log.e("APP", error.toString());
				if ("53".equals(error.getErrorCode()) && "isv.r2-security-authorize-invalid".equals(error.getSubCode())) {
					AccessToken token = client.getAccessToken(MyApp.CurrentUserId);
					if (token != null) {
						refreshToken(token);
					}else{
						showErrorText(Utility.getErrorText(error));
					}
				}else{
					// Any other error is shown. Sub codes starting "isv." are also sent to
					// Utility.reportError with the request parameters.
					showErrorText(Utility.getErrorText(error));
					if (error.getSubCode()!=null && error.getSubCode().startsWith("isv.")) {
						Utility.reportError(MyApp.getInstance(), params.toString(), error);
					}
				}
			}

			// Transport failures show the network error text. Since `trade` may still be null,
			// showErrorText may close the screen.
			public void onException(Exception exception) {
				Utility.printStackTrace(exception);
				showErrorText(getString(R.string.error_NetWorkErr));
			}
		}, true);
	}
	
	/**
	 * Fetches up to 50 ratings the buyer gave on this trade (role buyer, rate_type get, first page
	 * only) and draws them with bindRates. Failures are only logged or reported; the rate panel
	 * just stays hidden.
	 */
	private void requestBuyerRate() {
		TopParameters params = new TopParameters();
		params.setMethod("taobao.traderates.get");
		params.addFields("oid,result,created,content");
		params.addParam("tid", this.trade.Tid.toString());
		// role "buyer" selects ratings written by the buyer, as the inline comment notes, rather
		// than the seller's own.
		params.addParam("role", "buyer");//买家的评价
		params.addParam("rate_type", "get");
		params.addParam("page_no", "1");
		params.addParam("page_size", "50");
		this.client.api(params, MyApp.CurrentUserId, new TopApiListener() {
			@Override
			public void onComplete(JSONObject json, String jsonStr) {
				if (isFinishing()) {
					return;
				}
				try {
					final JSONArray arrRates = TopUtil.getResponseArray(json, new String[] {"traderates_get_response", "trade_rates", "trade_rate" });
					// A missing array, for example when no rating exists yet, draws nothing.
					if(arrRates !=null){
						final List<TradeRate> rates = TradeRate.parseJsonArray(arrRates);
						runOnUiThread(new Runnable() {
							public void run() {
								bindRates(rates);
							}
						});
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			public void onError(ApiError error) {
				Log.e("APP", error.toString());
				if (error.getSubCode()!=null && error.getSubCode().startsWith("isv.")) {
					Utility.reportError(MyApp.getInstance(), params.toString(), error);
				}
			}

			public void onException(Exception exception) {
				Utility.printStackTrace(exception);
			}
		}, true);
	}
	
	/**
	 * Asks taobao.user.seller.get for the current seller's type and caches in TmallShopMap whether
	 * it is "B". If the rate button is showing and the shop turns out to be type B, it hides the
	 * button and rechecks the bar. If the response lacks a type, nothing is cached, so the next
	 * onCreate asks again.
	 */
	private void requestShopType() {
		TopParameters params = new TopParameters();
		params.setMethod("taobao.user.seller.get");
		params.addFields("type");
		// This local client shadows the field and is looked up by the same app key.
		TopAndroidClient client = TopAndroidClient.getAndroidClientByAppKey(MyApp.CurrentAppKey);
		client.api(params, MyApp.CurrentUserId, new TopApiListener() {
			@Override
			public void onComplete(JSONObject json, String jsonStr) {
				try {
					JSONObject objShop = TopUtil.getResponseObject(json, new String[]{"user_seller_get_response","user" });
					// Stores a Boolean per seller nick. bindActions reads it with containsKey
					// before get so that no unboxing of a missing value occurs.
					if(objShop !=null && !objShop.isNull("type")){
						MyApp.TmallShopMap.put(MyApp.CurrentUserNick, "B".equals(objShop.getString("type")));
					}
					runOnUiThread(new Runnable() {
						public void run() {
							// Runs on the UI thread even when nothing was stored. The containsKey
							// check then leaves the button alone.
							if(btnRate.getVisibility() == View.VISIBLE && 
									MyApp.TmallShopMap.containsKey(MyApp.CurrentUserNick) && 
									MyApp.TmallShopMap.get(MyApp.CurrentUserNick).booleanValue()){
								btnRate.setVisibility(View.GONE);
								checkButtonBarShow();
							}
						}
					});
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			public void onError(ApiError error) {
				Log.e("APP", error.toString());
			}

			public void onException(Exception exception) {
				Utility.printStackTrace(exception);
			}
		}, true);
	}
	
	/**
	 * Pull-to-refresh always reloads every field, including status and orders.
	 */
	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		progHeader.setVisibility(View.VISIBLE);
		requestTradeInfo(true);
	}
	
	/**
	 * Asks the client to refresh the stored token for the current user. On success it logs when
	 * the r2 authorization now expires and reloads the trade in full. Both failure callbacks show
	 * the network error text.
	 */
	private void refreshToken(AccessToken token) {
		client.refreshToken(MyApp.CurrentUserId, new AuthorizeListener() {
			@Override
			public void onComplete(final AccessToken accessToken) {
				String r2_expires = (String)accessToken.getAdditionalInformation().get("r2_expires_in");
				// Expiry is the token start time plus r2_expires_in seconds. Example: "3600" gives
				// start + 3,600 * 1000 = 3,600,000 ms, one hour later.
				Date r2ExpiresTime = new Date(accessToken.getStartDate().getTime() + Long.parseLong(r2_expires)*1000L);
				Utility.println("refreshToken success, r2_expires="+StringUtils.formatDateTime(r2ExpiresTime, "yyyy-MM-dd HH:mm:ss"));
				// The reload runs on the UI thread because it first shows the progress bar.
				runOnUiThread(new Runnable() {
		            public void run() {
						if (isFinishing()) {
				    		Log.d("APP", "TradeDetailActivity isFinishing auth canceled");
				    		return;
				    	}
		            	progHeader.setVisibility(View.VISIBLE);
		            	requestTradeInfo(true);
		            }
		        });
			}

			@Override
			public void onError(AuthError e) {
				Log.e("APP", String.valueOf(e));
				showErrorText(getString(R.string.error_NetWorkErr));
			}

			@Override
			public void onAuthException(AuthException e) {
				Utility.printStackTrace(e);
				showErrorText(getString(R.string.error_NetWorkErr));
			}
		}, false);
	}

	/**
	 * Dispatches short clicks by view id. Most cases open a child screen with the trade's tid,
	 * buyer, city, status, rate flags and, when set, EndTime as epoch millis, plus fields of their
	 * own. Child screens whose outcome changes `trade` use startActivityForResult, and their
	 * results come back in onActivityResult.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			finish();
			break;
		case R.id.labBuyer:
			Utility.callWangWang(this,this.labBuyer.getText().toString(),MyApp.CurrentUserNick);
			break;
		// Order rows share this id. A short tap opens the product detail, not the copy flow.
		case R.id.pnlOrderItem:
			onOrderItemClick(v,false);
			break;
		// Opens an SMS composer addressed to the mobile label's current text, with the trade
		// summary from buildSMSBody prefilled.
		case R.id.btnSendSMS:
			Uri smsToUri = Uri.parse("smsto:" + this.labMobile.getText());
			Intent intent = new Intent(android.content.Intent.ACTION_SENDTO, smsToUri);
			intent.putExtra("sms_body", buildSMSBody());
			startActivity(intent);
			break;
		// The memo screen receives the current flag and memo, so it can edit them in place.
		case R.id.labSellerMemo:
			intent = new Intent(this, AddMemoActivity.class);
			intent.putExtra("Tid", this.trade.Tid);
			intent.putExtra("BuyerNick", this.trade.BuyerNick);
			intent.putExtra("ReceiverCity", this.trade.ReceiverCity);
			intent.putExtra("Created", StringUtils.formatSmartTime(this.trade.Created,"M月d日 HH:mm"));
			intent.putExtra("Status", this.trade.Status);
			intent.putExtra("BuyerRate", this.trade.BuyerRate);
			intent.putExtra("SellerRate", this.trade.SellerRate);
			if(this.trade.EndTime !=null){
				intent.putExtra("EndTime", this.trade.EndTime.getTime());
			}
			intent.putExtra("SellerFlag", this.trade.SellerFlag);
			intent.putExtra("SellerMemo", this.trade.SellerMemo);
			startActivityForResult(intent,REQ_CODE_MEMO);
			break;
		case R.id.btnClose:
			intent = new Intent(this, TradeCloseActivity.class);
			intent.putExtra("Tid", this.trade.Tid);
			intent.putExtra("BuyerNick", this.trade.BuyerNick);
			intent.putExtra("ReceiverCity", this.trade.ReceiverCity);
			intent.putExtra("Created", StringUtils.formatSmartTime(this.trade.Created,"M月d日 HH:mm"));
			intent.putExtra("Status", this.trade.Status);
			intent.putExtra("BuyerRate", this.trade.BuyerRate);
			intent.putExtra("SellerRate", this.trade.SellerRate);
			if(this.trade.EndTime !=null){
				intent.putExtra("EndTime", this.trade.EndTime.getTime());
			}
			startActivityForResult(intent,REQ_CODE_CLOSE);
			break;
		// Orders is passed as its toString form, and the shipping label as displayed.
		case R.id.btnModifyPrice:
			intent = new Intent(this, TradeModifyPriceActivity.class);
			intent.putExtra("Tid", this.trade.Tid);
			intent.putExtra("Type", this.trade.Type);
			intent.putExtra("BuyerNick", this.trade.BuyerNick);
			intent.putExtra("ReceiverCity", this.trade.ReceiverCity);
			intent.putExtra("Created", StringUtils.formatSmartTime(this.trade.Created,"M月d日 HH:mm"));
			intent.putExtra("Status", this.trade.Status);
			intent.putExtra("BuyerRate", this.trade.BuyerRate);
			intent.putExtra("SellerRate", this.trade.SellerRate);
			if(this.trade.EndTime !=null){
				intent.putExtra("EndTime", this.trade.EndTime.getTime());
			}
			intent.putExtra("TotalFee", this.trade.TotalFee);
			intent.putExtra("PostFee", this.trade.PostFee);
			intent.putExtra("DiscountFee", this.trade.DiscountFee);
			intent.putExtra("Payment", this.trade.Payment);
			intent.putExtra("Orders", this.trade.Orders.toString());
			intent.putExtra("Shipping", this.labShippingType.getText().toString());
			startActivityForResult(intent,REQ_CODE_PRICE);
			break;
		case R.id.btnModifyAddress:
			intent = new Intent(this, TradeModifyAddressActivity.class);
			intent.putExtra("Tid", this.trade.Tid);
			intent.putExtra("BuyerNick", this.trade.BuyerNick);
			intent.putExtra("ReceiverCity", this.trade.ReceiverCity);
			intent.putExtra("Created", StringUtils.formatSmartTime(this.trade.Created,"M月d日 HH:mm"));
			intent.putExtra("Status", this.trade.Status);
			intent.putExtra("BuyerRate", this.trade.BuyerRate);
			intent.putExtra("SellerRate", this.trade.SellerRate);
			if(this.trade.EndTime !=null){
				intent.putExtra("EndTime", this.trade.EndTime.getTime());
			}
			intent.putExtra("Name", this.trade.ReceiverName);
			intent.putExtra("State", this.trade.ReceiverState);
			intent.putExtra("City", this.trade.ReceiverCity);
			intent.putExtra("District", this.trade.ReceiverDistrict);
			intent.putExtra("Address", this.trade.ReceiverAddress);
			intent.putExtra("Zip", this.trade.ReceiverZip);
			intent.putExtra("Mobile", this.trade.ReceiverMobile);
			intent.putExtra("Phone", this.trade.ReceiverPhone);
			startActivityForResult(intent,REQ_CODE_ADDR);
			break;
		case R.id.btnSendGood:
			intent = new Intent(this, SendGoodsActivity.class);
			intent.putExtra("Tid", this.trade.Tid);
			intent.putExtra("Type", this.trade.Type);
			intent.putExtra("BuyerNick", this.trade.BuyerNick);
			intent.putExtra("ReceiverCity", this.trade.ReceiverCity);
			intent.putExtra("ReceiverName", this.trade.ReceiverName);
			intent.putExtra("Created", StringUtils.formatSmartTime(this.trade.Created,"M月d日 HH:mm"));
			intent.putExtra("Status", this.trade.Status);
			intent.putExtra("BuyerRate", this.trade.BuyerRate);
			intent.putExtra("SellerRate", this.trade.SellerRate);
			if(this.trade.EndTime !=null){
				intent.putExtra("EndTime", this.trade.EndTime.getTime());
			}
			intent.putExtra("ReceiverMobile", this.trade.ReceiverMobile);
			intent.putExtra("Province", this.trade.ReceiverState);
			intent.putExtra("City", this.trade.ReceiverCity);
			intent.putExtra("District", this.trade.ReceiverDistrict);
			startActivityForResult(intent,REQ_CODE_SEND);
			break;
		case R.id.btnProlong:
			intent = new Intent(this, TradeReceiveTimeActivity.class);
			intent.putExtra("Tid", this.trade.Tid);
			intent.putExtra("BuyerNick", this.trade.BuyerNick);
			intent.putExtra("ReceiverCity", this.trade.ReceiverCity);
			intent.putExtra("Created", StringUtils.formatSmartTime(this.trade.Created,"M月d日 HH:mm"));
			intent.putExtra("Status", this.trade.Status);
			intent.putExtra("BuyerRate", this.trade.BuyerRate);
			intent.putExtra("SellerRate", this.trade.SellerRate);
			if(this.trade.EndTime !=null){
				intent.putExtra("EndTime", this.trade.EndTime.getTime());
			}
			startActivityForResult(intent,REQ_CODE_PROLONG);
			break;
		// Only VIP users reach tracking. Others are sent to MemberSubscActivity. Tracking is
		// started without a result.
		case R.id.btnTracking:
			if(MyApp.isVipUser()){
				intent = new Intent(this, TradeTrackingActivity.class);
				intent.putExtra("Tid", this.trade.Tid);
				intent.putExtra("BuyerNick", this.trade.BuyerNick);
				intent.putExtra("ReceiverCity", this.trade.ReceiverCity);
				intent.putExtra("Created", StringUtils.formatSmartTime(this.trade.Created,"M月d日 HH:mm"));
				intent.putExtra("Status", this.trade.Status);
				intent.putExtra("BuyerRate", this.trade.BuyerRate);
				intent.putExtra("SellerRate", this.trade.SellerRate);
				if(this.trade.EndTime !=null){
					intent.putExtra("EndTime", this.trade.EndTime.getTime());
				}
				intent.putExtra("ReceiverMobile", this.trade.ReceiverMobile);
				startActivity(intent);
			}else{
				intent = new Intent(this,MemberSubscActivity.class);
				startActivity(intent);
			}
			break;
		// Reachable only when bindActions left the rate button visible and enabled.
		case R.id.btnRate:
			intent = new Intent(this, AddRateActivity.class);
			intent.putExtra("Tid", this.trade.Tid);
			intent.putExtra("BuyerNick", this.trade.BuyerNick);
			intent.putExtra("ReceiverCity", this.trade.ReceiverCity);
			intent.putExtra("Created", StringUtils.formatSmartTime(this.trade.Created,"M月d日 HH:mm"));
			intent.putExtra("Status", this.trade.Status);
			intent.putExtra("BuyerRate", this.trade.BuyerRate);
			intent.putExtra("SellerRate", this.trade.SellerRate);
			if(this.trade.EndTime !=null){
				intent.putExtra("EndTime", this.trade.EndTime.getTime());
			}
			startActivityForResult(intent,REQ_CODE_RATE);
			break;
		}
	}

	/**
	 * Builds the SMS body from the trade_sms_body template. Each order adds
	 * "Title[outerId,props,N件] ", where outer id and props appear only when present, and the
	 * address joins state, city, district (blank when null) and street with spaces.
	 */
	private String buildSMSBody() {
		StringBuilder orderText = new StringBuilder();
		// Like bindOrders, this assumes Orders is non-null. Unlike bindOrders, it lists
		// individually cancelled sub-orders as well.
		for (Order order : this.trade.Orders) {
			orderText.append(order.Title);
			orderText.append("[");
			String outerId = order.OuterSkuId;
			if (outerId == null) {
				outerId = order.OuterIid;
			}
			if (outerId != null && outerId.length() > 0) {
				orderText.append(outerId).append(",");
			}
			if (order.SkuPropertiesName != null) {
				orderText.append(TopUtil.getSkuPropsName(order.SkuPropertiesName, "fenxiao".equals(this.trade.Type))).append(",");
			}
			orderText.append(order.Num + "件");
			orderText.append("] ");
		}
		String address = this.trade.ReceiverState + " " + this.trade.ReceiverCity + " " + (this.trade.ReceiverDistrict == null ? "" : this.trade.ReceiverDistrict) + " " + this.trade.ReceiverAddress;
		// Argument order must match the placeholders of trade_sms_body.
		return StringUtils.format(this.getString(R.string.trade_sms_body), this.trade.Tid, this.trade.BuyerNick, orderText, getShippingText(this.trade.ShippingType), this.trade.ReceiverName, this.trade.ReceiverMobile, this.trade.ReceiverPhone, address, this.trade.ReceiverZip);
	}

	/**
	 * Handles an order row. With docopy false it opens ProductDetailActivity for the item. With
	 * docopy true, reached from the long-press menu, it fetches the item's detail_url through
	 * taobao.item.get and copies it to the clipboard.
	 */
	private void onOrderItemClick(final View v, boolean docopy) {
		final Order order = (Order) v.getTag();
		// The spinner is hidden on success, or by showErrorText on failure. If the item has no
		// URL, neither runs, and the spinner stays up.
		if(docopy){
			this.progHeader.setVisibility(View.VISIBLE);
			TopParameters params = new TopParameters();
			params.setMethod("taobao.item.get");
			params.addFields("detail_url");
			params.addParam("num_iid", order.NumIid.toString());
			// This lookup is made with a fixed key string and the call passes a null user id,
			// unlike the other requests here, which use the current app key and user.
			final TopAndroidClient client = TopAndroidClient.getAndroidClientByAppKey("YOUR_APP_KEY");
			client.api(params, null, new TopApiListener() {
				@Override
				public void onComplete(JSONObject json, String jsonStr) {
					if (isFinishing()) {
						return;
					}
					try {
						JSONObject objItem = TopUtil.getResponseObject(json, new String[] { "item_get_response", "item" });
						final Item item = Item.parseJson(objItem);
						// Only a non-empty URL is copied. Anything else ends silently.
						if (item != null && item.DetailUrl != null && item.DetailUrl.length() > 0) {
							final String url = item.DetailUrl;
							runOnUiThread(new Runnable() {
								public void run() {
									progHeader.setVisibility(View.GONE);
									ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
									clipboardManager.setText(url);
									Utility.showToast(TradeDetailActivity.this, "已复制", Toast.LENGTH_SHORT);
								}
							});
						}
					} catch (JSONException e) {
						e.printStackTrace();
						showErrorText(getString(R.string.error_parsejson_fail));
					}
				}
	
				public void onError(ApiError error) {
					Log.e("APP", error.toString());
					showErrorText(Utility.getErrorText(error));
					if (error.getSubCode()!=null && error.getSubCode().startsWith("isv.")) {
						Utility.reportError(MyApp.getInstance(), params.toString(), error);
					}
				}
	
				public void onException(Exception exception) {
					Utility.printStackTrace(exception);
					showErrorText(getString(R.string.error_NetWorkErr));
				}
			}, true);
		}else{
			// NumIid is passed boxed as it stands. Order rows always come from bindOrders, so the
			// tag is always an Order.
			Intent intent = new Intent(this,ProductDetailActivity.class);
			intent.putExtra("NumIid", order.NumIid);
			startActivity(intent);
		}
	}
	
	/**
	 * Short-click hint for copyable views: the two section headers get their own messages, and
	 * everything else gets a generic "long press to copy text".
	 */
	private OnClickListener onPrecopyListener = new OnClickListener(){
		@Override
		public void onClick(View v) {
			if(v.getId() == R.id.pnlItemsHeader){
				Utility.showToast(TradeDetailActivity.this, "长按复制商品列表", Toast.LENGTH_SHORT);
			}else if(v.getId() == R.id.labShippingHeader){
				Utility.showToast(TradeDetailActivity.this, "长按复制收货信息", Toast.LENGTH_SHORT);
			}else{
				Utility.showToast(TradeDetailActivity.this, "长按复制文本", Toast.LENGTH_SHORT);
			}
		}
	};
	
	/**
	 * Long-click copy handler, chosen by view id. The items header copies a text list of all
	 * orders. An order row opens an action menu. The shipping header copies every label and value
	 * row. Any other view is treated as a TextView and its text copied when non-empty. It always
	 * returns true, so the long press is consumed and no short click follows.
	 */
	private OnLongClickListener onCopyListener = new OnLongClickListener(){
		@SuppressWarnings("deprecation")
		public boolean onLongClick(final View v){
			// Uses the older text-only ClipboardManager API, hence the suppressed deprecation
			// warning.
			final ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			// Each order becomes two lines: title with refund tag, then outer id, props, price and
			// count. This differs from the displayed rows: cancelled sub-orders carry no tag here.
			if(v.getId() == R.id.pnlItemsHeader){
				StringBuilder txt = new StringBuilder();
				for (Order order : trade.Orders) {
					txt.append(order.Title);
					if (order.RefundStatus != null && !"NO_REFUND".equals(order.RefundStatus) && !"CLOSED".equals(order.RefundStatus)) {
						if ("SUCCESS".equals(order.RefundStatus)) {
							txt.append("[" + getString(R.string.trade_order_refunded) + "]");
						} else {
							txt.append("[" + getString(R.string.trade_order_refunding) + "]");
						}
					}
					txt.append("\n");
					String outerId = order.OuterSkuId;
					if (outerId == null) {
						outerId = order.OuterIid;
					}
					if (outerId != null && outerId.length() > 0) {
						txt.append(getString(R.string.trade_order_outerid)).append(outerId).append(",");
					}
					if (order.SkuPropertiesName != null) {
						txt.append(getString(R.string.trade_order_props)).append(TopUtil.getSkuPropsName(order.SkuPropertiesName, "fenxiao".equals(trade.Type))).append("，");
					}
					txt.append(getString(R.string.trade_order_price)).append(order.Price).append("，");
					txt.append(getString(R.string.trade_order_num)).append(order.Num);
					
					txt.append("\n");
				}
				// The totals label is appended with each ideographic space followed by a space
				// turned into a full-width comma, so the copy reads as one line.
				txt.append(labTotal.getText().toString().replace("\u3000 ","，"));
				
				clipboardManager.setText(txt.toString());
				Utility.showToast(TradeDetailActivity.this, "已复制", Toast.LENGTH_SHORT);
			}else if(v.getId() == R.id.pnlOrderItem){
				final Order order = (Order) v.getTag();
				AlertDialog.Builder builder = new AlertDialog.Builder(TradeDetailActivity.this);
				builder.setTitle(R.string.menu_title);

				// Copied into a list so that the pick-list entry can be appended, and so the click
				// handler can read entries back by position.
				final List<CharSequence> menuItems = new ArrayList<CharSequence>();
				CharSequence[] items;
				// Refund ids of null, 0 or below all use the menu without refund actions.
				if(order.RefundId !=null && order.RefundId > 0L){
					items = getResources().getTextArray(R.array.OrderItemHaveRefundAction);
				}else{
					items = getResources().getTextArray(R.array.OrderItemAction);
				}
				for (CharSequence item : items) {
					menuItems.add(item);
				}
				// This reads the database directly, unlike bindOrders, which prefers the
				// TakeCompleteds map. The label offered is "unmark" when completed reaches Num,
				// otherwise "mark picked".
				if("WAIT_SELLER_SEND_GOODS".equals(order.Status)){
					DBTakeList db = new DBTakeList(TradeDetailActivity.this);
					Integer completed = db.getCompleted(order.Oid);
					db.close();
					if(completed !=null && completed >= order.Num){
						menuItems.add(getString(R.string.trade_take_list_menu_uncomp));
					}else{
						menuItems.add(getString(R.string.trade_take_list_menu_ok));
					}
				}
				
				builder.setItems(menuItems.toArray(new CharSequence[menuItems.size()]), 
						new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {
						// Positions 0 and 1 are fixed: copy this order's text, and copy its detail
						// URL.
						switch (which) {
						case 0:
							StringBuilder txt = new StringBuilder();
							txt.append(order.Title);
							if (order.RefundStatus != null && !"NO_REFUND".equals(order.RefundStatus) && !"CLOSED".equals(order.RefundStatus)) {
								if ("SUCCESS".equals(order.RefundStatus)) {
									txt.append("[" + getString(R.string.trade_order_refunded) + "]");
								} else {
									txt.append("[" + getString(R.string.trade_order_refunding) + "]");
								}
							}
							txt.append("\n");
							String outerId = order.OuterSkuId;
							if (outerId == null) {
								outerId = order.OuterIid;
							}
							if (outerId != null && outerId.length() > 0) {
								txt.append(getString(R.string.trade_order_outerid)).append(outerId).append(",");
							}
							if (order.SkuPropertiesName != null) {
								txt.append(getString(R.string.trade_order_props)).append(TopUtil.getSkuPropsName(order.SkuPropertiesName, "fenxiao".equals(trade.Type))).append("，");
							}
							txt.append(getString(R.string.trade_order_price)).append(order.Price).append("，");
							txt.append(getString(R.string.trade_order_num)).append(order.Num);
							clipboardManager.setText(txt.toString());
							Utility.showToast(TradeDetailActivity.this, "已复制", Toast.LENGTH_SHORT);
							break;
						// Runs the docopy path of onOrderItemClick with the same row view.
						case 1:
							onOrderItemClick(v,true);
							break;
						// Positions 2 and 3 are told apart by their text, since the pick-list
						// entry's position depends on which array was loaded. Marking stores Num
						// as completed, unmarking stores 0. Either way the database and, when
						// loaded, the TakeCompleteds map are updated. Any other entry at these
						// positions opens the refund detail.
						case 2:
						case 3:
							// The checkmark is toggled on the row only when the picture panel is
							// visible, since it sits inside that panel.
							if(menuItems.get(which).equals(getString(R.string.trade_take_list_menu_ok))){
								DBTakeList db = new DBTakeList(TradeDetailActivity.this);
								db.setCompleted(order.Oid,order.Num.intValue());
								db.close();
								if(v.findViewById(R.id.pnlPic).getVisibility() == View.VISIBLE){
									ImageView imgTaked = (ImageView) v.findViewById(R.id.imgTaked);
									imgTaked.setVisibility(View.VISIBLE);
								}
								if(MyApp.TakeCompleteds !=null){
									MyApp.TakeCompleteds.put(order.Oid, order.Num.intValue());
								}
							}else if(menuItems.get(which).equals(getString(R.string.trade_take_list_menu_uncomp))){
								DBTakeList db = new DBTakeList(TradeDetailActivity.this);
								db.setCompleted(order.Oid,0);
								db.close();
								if(v.findViewById(R.id.pnlPic).getVisibility() == View.VISIBLE){
									ImageView imgTaked = (ImageView) v.findViewById(R.id.imgTaked);
									imgTaked.setVisibility(View.GONE);
								}
								if(MyApp.TakeCompleteds !=null){
									MyApp.TakeCompleteds.put(order.Oid, 0);
								}
							}else{
								// The refund screen receives the refund id, the activity's tid and
								// the order id.
								Intent intent = new Intent(TradeDetailActivity.this,RefundDetailActivity.class);
								intent.putExtra("RefundId", order.RefundId);
								intent.putExtra("Tid", tid);
								intent.putExtra("Oid", order.Oid);
								startActivity(intent);
							}
							break;
						default:
							break;
						}
					}
				});
				builder.show();
			}else if(v.getId() == R.id.labShippingHeader){
				// Each shipping row is expected to be a LinearLayout with its caption at child 0
				// and its value at child 1. A row whose child 1 is pnlMobile is not a plain
				// TextView, so the raw ReceiverMobile is used in its place.
				StringBuilder txt = new StringBuilder();
				for (int i = 0 ;i < labShippingBody.getChildCount();i++) {
					LinearLayout pnlTr = (LinearLayout) labShippingBody.getChildAt(i);
					if(pnlTr.getChildAt(1).getId() == R.id.pnlMobile){
						txt.append(((TextView)pnlTr.getChildAt(0)).getText().toString()).append(trade.ReceiverMobile).append("\n");
					}else{
						txt.append(((TextView)pnlTr.getChildAt(0)).getText().toString()).append(((TextView)pnlTr.getChildAt(1)).getText()).append("\n");
					}
				}
				clipboardManager.setText(txt.toString());
				Utility.showToast(TradeDetailActivity.this, "已复制", Toast.LENGTH_SHORT);
			}else{
				// Every other view with this listener is a TextView. Empty text copies nothing and
				// shows no toast.
				CharSequence txt = ((TextView)v).getText();
				if(txt.length() > 0){
					clipboardManager.setText(txt);
					Utility.showToast(TradeDetailActivity.this, "已复制", Toast.LENGTH_SHORT);
				}
			}
			return true;
		}
	};
	
	/**
	 * Applies a finished child screen's outcome to `trade`, its views and the TabTradeActivity
	 * list copies. Only RESULT_OK counts. Memo, close, rate, send and address results are applied
	 * locally without a fetch. A price change reloads the whole trade, because many fee fields
	 * derive from it.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Utility.println("onActivityResult requestCode:" + requestCode);
		// With no trade loaded there is nothing to update. This happens if the result arrives
		// before any load succeeded.
		if (this.trade == null) {
			return;
		}
		switch (requestCode) {
		case REQ_CODE_MEMO:
			if (resultCode == RESULT_OK) {
				// Without a SellerFlag extra the flag becomes 0, which bindSellerMemo treats as no
				// flag.
				this.trade.SellerFlag = data.getLongExtra("SellerFlag",0);
				this.trade.SellerMemo = data.getStringExtra("SellerMemo");
				bindSellerMemo(true);
				
				// The same two values are written into every list copy with this tid, so the list
				// shows the new memo without refetching.
				List<Trade> trades = TabTradeActivity.findTrades(this.trade.Tid);
				for (Trade trade : trades) {
					trade.SellerFlag = data.getLongExtra("SellerFlag",0);
					trade.SellerMemo = data.getStringExtra("SellerMemo");
				}
			}
			break;
		case REQ_CODE_CLOSE:
			if (resultCode == RESULT_OK) {
				// A closed trade is marked TRADE_CLOSED_BY_TAOBAO locally. bindActions then hides
				// every button and the bar.
				this.trade.Status = "TRADE_CLOSED_BY_TAOBAO";
				setStatus(labStatus,this.trade.Status, this.trade.BuyerRate, this.trade.SellerRate);
				bindActions();
				
				List<Trade> trades = TabTradeActivity.findTrades(this.trade.Tid);
				for (Trade trade : trades) {
					trade.Status = "TRADE_CLOSED_BY_TAOBAO";
				}
			}
			break;
		case REQ_CODE_RATE:
			if (resultCode == RESULT_OK) {
				// Once the seller has rated, the rate button disappears. If the buyer had already
				// rated, their rating is now fetched so that both sides show.
				this.trade.SellerRate = true;
				setStatus(labStatus,this.trade.Status, this.trade.BuyerRate, this.trade.SellerRate);
				bindActions();
				
				List<Trade> trades = TabTradeActivity.findTrades(this.trade.Tid);
				for (Trade trade : trades) {
					trade.SellerRate = true;
				}
				if(this.trade.BuyerRate){
					requestBuyerRate();
				}
			}
			break;
		case REQ_CODE_SEND:
			if (resultCode == RESULT_OK) {
				// A shipped trade moves to awaiting buyer confirmation, which exposes the prolong
				// and tracking buttons.
				this.trade.Status = "WAIT_BUYER_CONFIRM_GOODS";
				setStatus(labStatus,this.trade.Status, this.trade.BuyerRate, this.trade.SellerRate);
				bindActions();
			
				List<Trade> trades = TabTradeActivity.findTrades(this.trade.Tid);
				for (Trade trade : trades) {
					trade.Status = "WAIT_BUYER_CONFIRM_GOODS";
				}
			}
			break;
		case REQ_CODE_ADDR:
			if (resultCode == RESULT_OK) {
				// The child returns the full edited address. All eight fields are overwritten,
				// even when an extra is absent and reads as null.
				this.trade.ReceiverName = data.getStringExtra("Name");
				this.trade.ReceiverMobile = data.getStringExtra("Mobile");
				this.trade.ReceiverPhone = data.getStringExtra("Phone");
				this.trade.ReceiverAddress = data.getStringExtra("Address");
				this.trade.ReceiverZip = data.getStringExtra("Zip");
				this.trade.ReceiverState  = data.getStringExtra("State");
				this.trade.ReceiverCity = data.getStringExtra("City");
				this.trade.ReceiverDistrict = data.getStringExtra("District");
				// bindOtherInfo redraws the address rows. It also re-appends the source suffix to
				// the type label and may fetch buyer ratings again.
				bindOtherInfo();
				
				List<Trade> trades = TabTradeActivity.findTrades(this.trade.Tid);
				for (Trade trade : trades) {
					trade.ReceiverName = data.getStringExtra("Name");
					trade.ReceiverMobile = data.getStringExtra("Mobile");
					trade.ReceiverPhone = data.getStringExtra("Phone");
					trade.ReceiverAddress = data.getStringExtra("Address");
					trade.ReceiverZip = data.getStringExtra("Zip");
					trade.ReceiverState  = data.getStringExtra("State");
					trade.ReceiverCity = data.getStringExtra("City");
					trade.ReceiverDistrict = data.getStringExtra("District");
				}
			}
			break;
		case REQ_CODE_PRICE:
			// Repricing can change the fees and order amounts, so the full field set is fetched
			// instead of patching locally.
			if (resultCode == RESULT_OK) {
				progHeader.setVisibility(View.VISIBLE);
            	requestTradeInfo(true);
			}
			break;
		}
	}
	
	/**
	 * Shows an error toast from any thread by posting to the UI thread. It also stops both
	 * progress indicators. When no trade has been loaded, the screen has nothing to display, so it
	 * closes itself after the toast.
	 */
	private void showErrorText(final String ret) {
		runOnUiThread(new Runnable() {
            public void run() {
            	if (isFinishing()) {
		    		Log.d("APP", "TradeDetailActivity isFinishing auth canceled");
		    		return;
		    	}
            	progHeader.setVisibility(View.GONE);
            	mPullToRefreshView.onHeaderRefreshComplete();
            	Utility.showToast(TradeDetailActivity.this, ret, Toast.LENGTH_LONG);
				// This is how a failed first load, with no cached trade, leaves the screen instead
				// of showing empty labels.
				if (trade == null) {
					finish();
				}
            }
        });
	}
	
	/**
	 * Checks the buyer's WangWang online status off the UI thread. It requests a status resource
	 * for the URL-encoded nick and uses only the returned content length. onPostExecute compares
	 * that length with MyApp's online and offline sizes.
	 */
	class AsyncTaskCheckWangWangStatus extends AsyncTask<String, Void, Long> {
		protected Long doInBackground(String... args) {
			// -1 stays the result if encoding fails. A length equal to neither constant leaves the
			// icon as inflated but still makes it visible.
			long result=-1;
			try {
				String nick = args[0];
				String nickcode = URLEncoder.encode(nick,"utf-8");
				// The nick is URL-encoded as UTF-8 so that non-ASCII nicks survive in the query
				// string.
				result = WebUtils.requestContentLength("http://amos.im.alisoft.com/online.aw?v=2&uid="+nickcode+"&site=cntaobao&s=2&charset=utf-8");
				Utility.println("AsyncTaskCheckWangWangStatus[" + nick + "]:" + result);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			return result;
		}
		/**
		 * Runs on the UI thread. Online swaps in the online icon and colors the buyer label as a
		 * link. Offline swaps in the offline icon. Any other result changes only the icon's
		 * visibility.
		 */
		protected void onPostExecute(Long result) {
			imgWangWang.setVisibility(View.VISIBLE);
			if (result.longValue() == MyApp.WANGWANG_ONLINE_SIZE) {
				imgWangWang.setImageDrawable(getResources().getDrawable(R.drawable.icon_wangwang_online));
				labBuyer.setTextColor(getResources().getColor(R.color.font_blue_link));
			}else if (result.longValue() == MyApp.WANGWANG_OFFLINE_SIZE) {
				imgWangWang.setImageDrawable(getResources().getDrawable(R.drawable.icon_wangwang_offline));
			}
		}
		protected void onCancelled() {
			super.onCancelled();
			Utility.println("AsyncTaskCheckWangWangStatus Canceled");
		}
	}

}
