/*
 * Shows one refund to the seller: the buyer, status, fees, reason, the refunded order line, the
 * receiver and the buyer–seller message thread. The refund comes either as JSON in the launching
 * intent or as bare ids, and then requestRefundInfo sends a single TQL query for the refund, the
 * trade and the messages. Its listener collects the parsed parts and calls bindView on the UI
 * thread once both trade and refund are known. Actions open the message, refuse or web-agree
 * screens. Results from the first two either reload only the messages or set the refused status
 * locally and in the shared TabRefundActivity.refundMap. showErrorText closes the screen when no
 * refund was ever obtained.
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
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.taobao.top.android.TopAndroidClient;
import com.taobao.top.android.TopParameters;
import com.taobao.top.android.api.ApiError;
import com.taobao.top.android.api.TopApiListener;
import com.taobao.top.android.api.TopTqlListener;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import shopowner.taobao.com.domain.Item;
import shopowner.taobao.com.domain.Order;
import shopowner.taobao.com.domain.Refund;
import shopowner.taobao.com.domain.RefundMessage;
import shopowner.taobao.com.domain.Trade;
import shopowner.taobao.com.util.StringUtils;
import shopowner.taobao.com.util.TopUtil;
import shopowner.taobao.com.util.Utility;
import shopowner.taobao.com.util.WebUtils;
import shopowner.taobao.com.view.PullToRefreshView;

public class RefundDetailActivity extends Activity implements View.OnClickListener, PullToRefreshView.OnHeaderRefreshListener
{
	/**
	 * Request codes matched in onActivityResult: a successful return from the message screen
	 * reloads the messages, and one from the refuse screen updates the status without a network
	 * call.
	 */
	private static final int REQ_CODE_REFUSE = 101;
	private static final int REQ_CODE_MSG = 102;
	
	private PullToRefreshView mPullToRefreshView;
	private ProgressBar progHeader;
	private Button btnBack;
	private Button btnFindTrade;
	
	private LinearLayout pnlBody;
	private TextView labBuyer;
	private ImageView imgWangWang;
	private TextView labStatus;
	private TextView labTid;
	private TextView labRefundId;
	private TextView labCreaded;
	private TextView labTimeout;
	private TextView labGoodStatus;
	private TextView labTotalFee;
	private TextView labRefundFee;
	private TextView labReason;
	private TextView labItems;
	private LinearLayout pnlOrderItem;
	private TextView labOrderTitle;
	private TextView labOuterId;
	private TextView labProps;
	private TextView labPrice;
	private TextView labNum;
	private ImageView imgPic;
	private TextView labReceiver;
	private TextView labMobile;
	private Button btnSendSMS;
	private LinearLayout pnlRefundMessage;
	private LinearLayout pnlWhenEmpty;
	private LinearLayout pnlButtonBar;
	private Button btnMessage;
	private Button btnAgree;
	private Button btnRefuse;
	
	/**
	 * Looked up in onCreate for MyApp.CurrentAppKey; the refund query and the message reload go
	 * through it, so it must be set before loadData runs.
	 */
	private TopAndroidClient client = null;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * 显示店铺头像的ImageOptions(圆角)
	 */
	private DisplayImageOptions options;
	/**
	 * 显示订单图片的ImageOptions
	 */
	private DisplayImageOptions options1;
	/**
	 * Filled by getParameters either from the parsed refund or from intent extras; refundId keys
	 * the refund and message queries, tid the trade query, and oid picks the order line inside the
	 * trade.
	 */
	private Long refundId;
	private Long tid;
	private Long oid;
	/**
	 * Stays null until it is parsed from the intent or from the first refund response; while null,
	 * showErrorText finishes the activity, and the bind and click paths read it directly.
	 */
	private Refund refund;
	//在onDestroy中回收
	List<Bitmap> bitmapRecyclList = new ArrayList<Bitmap>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
        
        // Without an app key no client can be built, so the user is sent to ShopManagerActivity;
        // only the else branch inflates the layout and starts loading.
        if(MyApp.CurrentAppKey == null)
        {
        	final Intent intent = new Intent(this, ShopManagerActivity.class);
			startActivity(intent);
			finish();
        }
        else
        {
			setContentView(R.layout.refund_detail);
			
			// The rounded variant draws the seller's own chat icon in bindMessages and options1
			// draws the order picture in bindOrder; both cache in memory and on disc and decode to
			// RGB_565.
			options = new DisplayImageOptions.Builder()
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new RoundedBitmapDisplayer(6))
				.build();
			options1 = new DisplayImageOptions.Builder()
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();
			
			//获取传入的参数
			this.getParameters();
			// Order matters: the ids must be read before any request, and the client must exist
			// before loadData because requestRefundInfo calls it immediately.
			this.initView();
			
			client = TopAndroidClient.getAndroidClientByAppKey(MyApp.CurrentAppKey);
			loadData();
        }
	}
	
	/******************
	 * 获取传入的参数
	 ******************/
	private boolean getParameters()
	{
		// With a "RefundJson" extra the full refund is already known, so requestRefundInfo asks
		// only for three extra fields. Otherwise "RefundId", "Tid" and "Oid" default to 0 when
		// absent and refund stays null, so the full field list is requested. It returns true on
		// both paths.
		Intent it = this.getIntent();
		String refundJson = it.getStringExtra("RefundJson");
		if(refundJson != null)
		{
			refund = Refund.parseJson(refundJson);
			refundId = refund.RefundId;
			tid = refund.Tid;
			oid = refund.Oid;
		}
		else
		{
			refundId = it.getLongExtra("RefundId", 0);
			tid = it.getLongExtra("Tid", 0);
			oid = it.getLongExtra("Oid", 0);
		}
		
		return true;
	}
	
	//界面初始化
	private void initView()
	{
		// Looks up every view once and wires the listeners. The body is hidden until bindView
		// fills it, so empty labels never show while the first request runs.
		this.btnBack = (Button)findViewById(R.id.btnBack);
		this.btnBack.setOnClickListener(this);
        this.btnFindTrade = (Button)findViewById(R.id.btnFindTrade);
        this.btnFindTrade.setOnClickListener(this);
		this.progHeader = (ProgressBar)findViewById(R.id.progHeader);
		//下拉刷新
        mPullToRefreshView = (PullToRefreshView) findViewById(R.id.main_pull_refresh_view);
        mPullToRefreshView.setOnHeaderRefreshListener(this);
        
        this.pnlBody = (LinearLayout)findViewById(R.id.pnlBody);
        this.pnlBody.setVisibility(View.GONE);
        this.labBuyer = (TextView)findViewById(R.id.labBuyer);
        this.labBuyer.setOnClickListener(this);
        this.imgWangWang = (ImageView)findViewById(R.id.imgWangWang);
        this.labStatus = (TextView)findViewById(R.id.labStatus);
        this.labTid = (TextView)findViewById(R.id.labTid);
        this.labRefundId = (TextView)findViewById(R.id.labRefundId);
        this.labCreaded = (TextView)findViewById(R.id.labCreaded);
        this.labTimeout = (TextView)findViewById(R.id.labTimeout);
        this.labGoodStatus = (TextView)findViewById(R.id.labGoodStatus);
        this.labTotalFee = (TextView)findViewById(R.id.labTotalFee);
        this.labRefundFee = (TextView)findViewById(R.id.labRefundFee);
        this.labReason = (TextView)findViewById(R.id.labReason);
        this.labItems = (TextView)findViewById(R.id.labItems);
        this.pnlOrderItem = (LinearLayout)findViewById(R.id.pnlOrderItem);
        this.labOrderTitle = (TextView)findViewById(R.id.labOrderTitle);
        this.labOuterId = (TextView)findViewById(R.id.labOuterId);
        this.labProps = (TextView)findViewById(R.id.labProps);
        this.labPrice = (TextView)findViewById(R.id.labPrice);
        this.labNum = (TextView)findViewById(R.id.labNum);
        this.imgPic = (ImageView)findViewById(R.id.imgPic);
        this.labReceiver = (TextView)findViewById(R.id.labReceiver);
        this.labMobile = (TextView)findViewById(R.id.labMobile);
        this.btnSendSMS = (Button)findViewById(R.id.btnSendSMS);
        this.btnSendSMS.setOnClickListener(this);
        //买卖家聊天记录
        this.pnlRefundMessage = (LinearLayout)findViewById(R.id.pnlRefundMessage);
        this.pnlWhenEmpty = (LinearLayout)findViewById(R.id.pnlWhenEmpty);
        this.pnlButtonBar = (LinearLayout)findViewById(R.id.pnlButtonBar);
        this.btnMessage = (Button)findViewById(R.id.btnMessage);
        this.btnMessage.setOnClickListener(this);
        this.btnAgree = (Button)findViewById(R.id.btnAgree);
        this.btnAgree.setOnClickListener(this);
        this.btnRefuse = (Button)findViewById(R.id.btnRefuse);
        this.btnRefuse.setOnClickListener(this);
        
        //长按复制内容
        this.labRefundId.setOnClickListener(onPrecopyListener);
        this.labRefundId.setOnLongClickListener(onCopyListener);
        this.labTid.setOnClickListener(onPrecopyListener);
        this.labTid.setOnLongClickListener(onCopyListener);
        this.labBuyer.setOnLongClickListener(onCopyListener);
        this.labStatus.setOnClickListener(onPrecopyListener);
        this.labStatus.setOnLongClickListener(onCopyListener);
        this.labCreaded.setOnClickListener(onPrecopyListener);
        this.labCreaded.setOnLongClickListener(onCopyListener);
        this.labGoodStatus.setOnClickListener(onPrecopyListener);
        this.labGoodStatus.setOnLongClickListener(onCopyListener);
        this.labTimeout.setOnClickListener(onPrecopyListener);
        this.labTimeout.setOnLongClickListener(onCopyListener);
        this.labTotalFee.setOnClickListener(onPrecopyListener);
        this.labTotalFee.setOnLongClickListener(onCopyListener);
        this.labRefundFee.setOnClickListener(onPrecopyListener);
        this.labRefundFee.setOnLongClickListener(onCopyListener);
        this.labReason.setOnClickListener(onPrecopyListener);
        this.labReason.setOnLongClickListener(onCopyListener);
        this.labReceiver.setOnClickListener(onPrecopyListener);
        this.labReceiver.setOnLongClickListener(onCopyListener);
        this.labMobile.setOnLongClickListener(onCopyListener);
        // A tap on the order panel opens the product page through onClick; a long press opens the
        // copy/link menu handled in onCopyListener.
        this.pnlOrderItem.setOnClickListener(this);
        this.pnlOrderItem.setOnLongClickListener(onCopyListener);
	}
	
	//加载页面数据
	private void loadData()
	{
		// The header spinner shows and the trade button hides while the request runs; the
		// listener's success runnable or showErrorText reverses both.
		progHeader.setVisibility(View.VISIBLE);
		btnFindTrade.setVisibility(View.GONE);
		requestRefundInfo();
	}

	//单击时提示长按复制
	private View.OnClickListener onPrecopyListener = new View.OnClickListener()
	{
    	@Override
        public void onClick(View view) 
    	{
    		// The hint text is chosen by view id, and any other id gets the generic copy hint.
    		if(view.getId() == R.id.pnlItemsHeader)
    			Utility.showToast(RefundDetailActivity.this, "长按复制商品列表", Toast.LENGTH_SHORT);
    		else if(view.getId() == R.id.labShippingHeader)    			
    		{
    			Utility.showToast(RefundDetailActivity.this, "长按复制收货信息", Toast.LENGTH_SHORT);
    		}
    		else
    			Utility.showToast(RefundDetailActivity.this, "长按复制文本", Toast.LENGTH_SHORT);
        }
    };
    
	//长按复制内容
	private View.OnLongClickListener onCopyListener = new View.OnLongClickListener()
	{
    	@Override
        public boolean onLongClick(View itemView) 
    	{
    		// Uses the text-only android.text.ClipboardManager, whose setText replaces the
    		// clipboard contents.
    		android.text.ClipboardManager cmb = (android.text.ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
    		
    		// For the order panel a menu from R.array.OrderItemAction is shown: entry 0 copies a
    		// text summary of the order, and any other entry fetches and copies the item's detail
    		// link through onOrderItemClick with docopy true.
    		if(itemView.getId() == R.id.pnlOrderItem)
    		{
    			AlertDialog.Builder builder = new AlertDialog.Builder(RefundDetailActivity.this);
	 			builder.setTitle(R.string.menu_title);
	 			builder.setItems(R.array.OrderItemAction, 
   				 new DialogInterface.OnClickListener()
	        	{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
			  			if(which == 0)
			  			{
							StringBuilder txtItem = new StringBuilder();
							// The tag is the Order stored at the end of bindOrder.
							Order order = (Order)itemView.getTag();
							
							txtItem.append(order.Title);
							txtItem.append("\n");
							// The SKU outer id wins over the item outer id; e.g. OuterSkuId "A1"
							// and OuterIid "B2" copy "A1", and when the chosen value is null or
							// empty no outer-id text is appended.
							String outerId = (order.OuterSkuId == null) ? order.OuterIid : order.OuterSkuId;
							if(outerId != null && outerId.length() > 0)
								txtItem.append(getString(R.string.trade_order_outerid) + outerId + ",");
							if(order.SkuPropertiesName != null)
								txtItem.append(labProps.getText() + "，");
							txtItem.append(labPrice.getText() + "，");
							txtItem.append(labNum.getText());
							cmb.setText(txtItem.toString());
							Utility.showToast(RefundDetailActivity.this, "已复制", Toast.LENGTH_SHORT);
			  			}
			  			else
			  			{
				  			onOrderItemClick(itemView, true);
			  			}
					}
	        	});
				builder.show();
    		} 
    		else
    		{
	            // Every other registered view is a TextView; empty text copies nothing and shows
	            // no toast.
	            TextView tv = (TextView)itemView;
				CharSequence text = tv.getText();
				if(text.length() > 0)
				{
					cmb.setText(text);
					Utility.showToast(RefundDetailActivity.this, "已复制", Toast.LENGTH_SHORT);
				}
    		}
            // Returning true consumes the long press so no click is delivered after it.
            return true;
        }
    };
	
	/**
	 * Fills the body from the refund and, when present, from the trade's matching order and
	 * receiver fields. It runs on the UI thread from the listener's runnable, then redraws the
	 * messages and the action buttons.
	 */
	private void bindView(Trade trade, List<RefundMessage> messages)
	{
		pnlBody.setVisibility(View.VISIBLE);
		// The underline marks the nick as tappable; onClick passes this label's text to the chat
		// call.
		labBuyer.setText(Html.fromHtml("<u>" + refund.BuyerNick + "</u>"));
		labRefundId.setText(refund.RefundId.toString());
		labTid.setText(refund.Tid.toString());
		btnFindTrade.setVisibility(View.VISIBLE);
		labCreaded.setText(StringUtils.formatDateTime(refund.Created, "yyyy-MM-dd HH:mm:ss"));
		// The timeout label is written only when the refund carries a remind timeout, otherwise it
		// keeps its earlier text.
		if(refund.RefundRemindTimeoutInfo != null && refund.RefundRemindTimeoutInfo.Timeout != null)
			labTimeout.setText(StringUtils.formatDateTime(refund.RefundRemindTimeoutInfo.Timeout, "yyyy-MM-dd HH:mm:ss"));
		// Status and goods-status codes are turned into display text by RefundAdapter.
		labStatus.setText(RefundAdapter.getStatus(refund.Status));
		labGoodStatus.setText(RefundAdapter.getGoodStatus(refund.GoodStatus));
		labTotalFee.setText("￥" + refund.TotalFee.toString());
		labRefundFee.setText("￥" + refund.RefundFee.toString());
		labReason.setText(refund.Reason + "，" + refund.Desc);
		
		if(trade != null)
		{
			Order order = null;
			// Picks the trade's order whose Oid equals the refund's oid, compared with equals on
			// Long objects; if none matches, order stays null when passed on.
			for(Order o : trade.Orders)
			{
				if(o.Oid.equals(oid))
				{
					order = o;
					break;
				}
			}
			
			this.bindOrder(trade.Type, order);
		}
		else 
		{
			// Without a trade only the refund's own title is shown for the order line.
			this.labOrderTitle.setText(refund.Title);
		}
		
		labReceiver.setText(trade.ReceiverName + "(" + trade.ReceiverCity + ")");
		// The city is kept as the tag so the message and refuse intents can build their
		// "nick(city)" Buyer extra.
		labReceiver.setTag(trade.ReceiverCity);
		labMobile.setText(trade.ReceiverMobile);
		this.bindMessages(messages);
		this.bindActions();
		
		// The buyer's online status is checked only when the app setting allows it, and in a
		// background task because it makes an HTTP request.
		if(MyApp.getShowWWStatus())
        {
        	final AsyncTaskCheckWangWangStatus taskCheckWangWang = new AsyncTaskCheckWangWangStatus();
	   		taskCheckWangWang.execute(refund.BuyerNick);
        }
	}
	
	/**
	 * Fills the order panel. A trade type of "fenxiao" changes how TopUtil.getSkuPropsName formats
	 * the SKU properties.
	 */
	public void bindOrder(String tradeType, Order order)
	{
		this.labOrderTitle.setText(order.Title);
		
		String outerId = (order.OuterSkuId == null) ? order.OuterIid : order.OuterSkuId;
		this.labOuterId.setText(getString(R.string.trade_order_outerid) + outerId);
		this.labProps.setText(getString(R.string.trade_order_props) + TopUtil.getSkuPropsName(order.SkuPropertiesName, "fenxiao".equals(tradeType)));
		this.labPrice.setText(getString(R.string.trade_order_price) + order.Price);
		this.labNum.setText(getString(R.string.trade_order_num) + order.Num + "件");
		// The picture view is hidden first. An image is requested only when the picture is already
		// in the disk cache (a file named by the MD5 of the URL in the external cache dir) or when
		// MyApp.checkDownloadPic allows a download. A path of 10 characters or fewer is skipped.
		imgPic.setVisibility(View.GONE);
		if(order.PicPath != null && order.PicPath.length() > 10)
		{
			File filePic = new File(getExternalCacheDir(), new Md5FileNameGenerator().generate(order.PicPath));
			if(filePic.exists())
			{
				imageLoader.displayImage(order.PicPath, imgPic, options1, TradeAdapter.imageLoadingListener);
			}
			else if(MyApp.checkDownloadPic())
			{
				imageLoader.displayImage(order.PicPath, imgPic, options1, TradeAdapter.imageLoadingListener);
			}
		}
		
		// The header text comes from a string resource with the order quantity as its argument.
		this.labItems.setText(this.getString(R.string.trade_order_headertitle, order.Num));
		// This tag is what onCopyListener and onOrderItemClick read back.
		pnlOrderItem.setTag(order);
	}
    
	//绑定对话消息
	private void bindMessages(List<RefundMessage> messages)
    {
    	// Old rows are removed first so a refresh does not duplicate the thread.
    	pnlRefundMessage.removeAllViews();
    	
    	if(messages != null && messages.size() > 0)
    	{
    		pnlWhenEmpty.setVisibility(View.GONE);
    		//绑定对话消息
			LayoutInflater mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			Bitmap selfIcon = null;
			
			// Walks the list from its last element to its first, so the last message received is
			// added at the top.
			for(int i =messages.size() -1; i>= 0; i--)
			{
				RefundMessage msg = messages.get(i);
				LinearLayout view;
				// OwnerRole "2" uses the self-side layout and the shop icon, "1" the buyer icon,
				// and any other role the platform icon.
				if("2".equals(msg.OwnerRole))
				{
					view = (LinearLayout)mInflater.inflate(R.layout.list_item_message_self, null);
				} 
				else
				{
					view = (LinearLayout)mInflater.inflate(R.layout.list_item_message_opp, null);
				}
				TextView labContent = (TextView)view.findViewById(R.id.labContent);
				TextView labDate = (TextView)view.findViewById(R.id.labDate);
				ImageView imgIcon = (ImageView)view.findViewById(R.id.imgIcon);
				Button btnHadPic = (Button)view.findViewById(R.id.btnHadPic);
				
				labContent.setText(msg.Content);
				labDate.setText(StringUtils.formatDateTime(msg.Created, "yyyy-MM-dd HH:mm:ss"));
				if("1".equals(msg.OwnerRole))
				{
					imgIcon.setImageResource(R.drawable.icon_buyer);
				}
				else if("2".equals(msg.OwnerRole))
				{
					// The shop icon falls back to the default bitmap when no shop icon URL is set;
					// otherwise it is loaded with the rounded options.
					if(selfIcon != null)
						imgIcon.setImageBitmap(selfIcon);
					else if(MyApp.CurrentShopIcon == null)
						imgIcon.setImageBitmap(MyApp.getDefaultShopIcon());
					else 
						imageLoader.displayImage(MyApp.CurrentShopIcon, imgIcon, options, MyApp.imageLoadingListener);
				}
				else
				{
					imgIcon.setImageResource(R.drawable.icon_taobao);
				}
				// Message text is copyable in the same way as the detail labels.
				labContent.setOnClickListener(onPrecopyListener);
				labContent.setOnLongClickListener(onCopyListener);
				//判断是否有图片
				if(msg.PicUrls != null && msg.PicUrls.size() > 0)
				{
					//显示打开图片的Button
					btnHadPic.setVisibility(View.VISIBLE);
					btnHadPic.setOnClickListener(this);
					// Only the first picture URL is kept; onClick opens it from this tag.
					btnHadPic.setTag(msg.PicUrls.get(0).Url);				
				}
				else
				{
					btnHadPic.setVisibility(View.GONE);
				}
				pnlRefundMessage.addView(view);
			}
    	}
    	else
    	{
    		// The empty placeholder shows when the list is null or has no elements.
    		pnlWhenEmpty.setVisibility(View.VISIBLE);
    	}
    }
    
	private void bindActions()
	{
		// Buttons start hidden. CLOSED and SUCCESS hide the whole bar. Any other status shows the
		// message and agree buttons, and refuse only while waiting for the seller to agree or to
		// confirm goods. E.g. after a refusal sets SELLER_REFUSE_BUYER, agree stays and refuse
		// disappears.
		btnRefuse.setVisibility(View.GONE);
		btnAgree.setVisibility(View.GONE);
		if("CLOSED".equals(refund.Status) || "SUCCESS".equals(refund.Status))
		{
			pnlButtonBar.setVisibility(View.GONE);
			btnMessage.setVisibility(View.GONE);
		}
		else
		{
			btnMessage.setVisibility(View.VISIBLE);
			btnAgree.setVisibility(View.VISIBLE);
			if("WAIT_SELLER_AGREE".equals(refund.Status)
					|| "WAIT_SELLER_CONFIRM_GOODS".equals(refund.Status))
			{
				btnRefuse.setVisibility(View.VISIBLE);
			}
		}
		
		// The bar is visible exactly when refuse or agree is visible, so the message button alone
		// never keeps it open.
		if(btnRefuse.getVisibility() == View.VISIBLE || btnAgree.getVisibility() == View.VISIBLE)
			pnlButtonBar.setVisibility(View.VISIBLE);
		else
			pnlButtonBar.setVisibility(View.GONE);
	}
    
	//从云端获取退款详情、订单信息及留言
    private void requestRefundInfo()
	{
		// Builds one TQL string of three braced selects: the refund, the trade by tid and the
		// messages by refundId. When the refund came from the intent only order_status, created
		// and refund_remind_timeout are fetched; otherwise the full field list is appended.
		String fields = "order_status,created,refund_remind_timeout";
		if(refund == null)
		{
			fields += ",refund_id,tid,oid,buyer_nick,total_fee,status,created,refund_fee,good_status,reason,desc,title";
		}
		String tql = "{select " + fields + " from refund where refund_id=" + refundId + "}";
		tql += "{select type,receiver_name,receiver_city,receiver_mobile,orders.oid,orders.title,orders.price,orders.num,orders.num_iid,orders.status,orders.outer_iid,orders.outer_sku_id,orders.total_fee,orders.sku_properties_name,orders.discount_fee,orders.adjust_fee,orders.pic_path from trade.fullinfo where tid=" + tid + "}";
		tql += "{select owner_role,owner_nick,content,pic_urls,created from refund.messages where refund_id=" + refundId + "}";
		
     	client.tql(tql, MyApp.CurrentUserId, new TopTqlListener()
		{   
    		// Parts parsed across the response lines collect here; a new listener is created on
    		// every call.
    		private Trade trade;
    		private List<RefundMessage> messages;

			@Override
			public void onComplete(String jsonStr) 
			{
				if (!isFinishing()) 
				{
					try 
					{
						// The reply carries one JSON object per CRLF-separated line, and each is
						// routed by its top-level key, so the order of the parts does not matter.
						String[] array = jsonStr.split("\r\n");
						for(int i=0; i< array.length; i++)
						{
							JSONObject jsonObject = new JSONObject(array[i]);
							
							// The first error line stops the loop; parts parsed from earlier lines
							// are kept.
							ApiError error = client.parseError(jsonObject);
		                    if(error != null)
		                    {
		                        Log.e("APP", error.toString());
		                        showErrorText(Utility.getErrorText(error));
		                        break;
		                    }
		                    else if (jsonObject.has("refund_get_response"))
		    				{
		                    	JSONObject objRefund = TopUtil.getResponseObject(jsonObject, new String[]{"refund_get_response", "refund"});
		                    	Refund refundTemp = Refund.parseJson(objRefund);
		                    	if(refundTemp != null)
		                    	{
		                    		// A refund taken from the intent receives only the fields the
		                    		// short query asked for: remind timeout, created time and
		                    		// order status.
		                    		if(refund == null)
		                    			refund = refundTemp;
		                    		else
		                    		{
		                    			refund.RefundRemindTimeoutInfo = refundTemp.RefundRemindTimeoutInfo;
		                    			refund.Created = refundTemp.Created;
		                    			refund.OrderStatus = refundTemp.OrderStatus;
		                    		}
		                    		//刷新缓存
		                			if(TabRefundActivity.refundModifiedMap == null)
		                				TabRefundActivity.refundModifiedMap = MyApp.loadRefundModifiedMapFromCache();
		                			if(refund.Modified != null)
		                			{
		                				if(TabRefundActivity.refundModifiedMap == null)
		                					TabRefundActivity.refundModifiedMap = new HashMap<>();
		                				
		                				if(!TabRefundActivity.refundModifiedMap.containsKey(refund.RefundId) 
		                						|| TabRefundActivity.refundModifiedMap.get(refund.RefundId) < refund.Modified.getTime())
		                				{
		                					TabRefundActivity.refundModifiedMap.put(refund.RefundId, refund.Modified.getTime());
		                					if(TabRefundActivity.refundMap == null)
		                						MyApp.saveRefundModifiedMapToCache(TabRefundActivity.refundModifiedMap);
		                				}
		                			}
		                    	}                	
		    				}
		                    else if (jsonObject.has("trade_fullinfo_get_response"))
		    				{
		    					JSONObject objTrade = TopUtil.getResponseObject(jsonObject, new String[]{"trade_fullinfo_get_response", "trade"});
		                    	this.trade = Trade.parseJson(objTrade);
		    				}
		    				else if (jsonObject.has("refund_messages_get_response"))
		    				{
		    					JSONArray arrMessages = TopUtil.getResponseArray(jsonObject, new String[]{"refund_messages_get_response", "refund_messages", "refund_message"});
		    					messages = RefundMessage.parseJsonArray(arrMessages);
		    				}
						}
					}
					catch (JSONException e)
					{
						e.printStackTrace();
						showErrorText(getString(R.string.error_parsejson_fail));
					}
					
					// The screen binds once the trade was parsed and a refund is known; the message
					// list may be empty.
					// Both are fields of this listener instance, so each refresh starts from null.
					// A reply with only the refund part changes the refund but does not redraw.
					if(trade != null && refund != null)
					{
						// View changes are posted with runOnUiThread because views may only be
						// touched on the UI thread.
						runOnUiThread(new Runnable()
						{
							@Override
							public void run() 
							{
								progHeader.setVisibility(View.GONE);
								btnFindTrade.setVisibility(View.VISIBLE);
								
								bindView(trade, messages);
								// Ends the pull-to-refresh animation with a label showing the
								// current hour and minute.
								mPullToRefreshView.onHeaderRefreshComplete("上次刷新:" + StringUtils.formatDateTime(new Date(), "H时mm分"));
							}
						});
					}
				}
			}
			@Override
			public void onException(Exception e) 
			{
				Utility.printStackTrace(e);
				showErrorText(getString(R.string.error_NetWorkErr));
			}
		}, true);
	}
    
    private void requestRefundMessage()
    {
    	// Reloads only the message thread, at most 100 messages in one page, through a plain API
    	// call rather than TQL; it runs after the message screen returns OK.
    	TopParameters parameters = new TopParameters();
		parameters.setMethod("taobao.refund.messages.get");
		parameters.addFields("owner_role,owner_nick,content,pic_urls,created");
		parameters.addParam("refund_id", refundId.toString());
		parameters.addParam("page_size", "100");
		
     	client.api(parameters, MyApp.CurrentUserId, new TopApiListener()
		{   
			@Override
			public void onComplete(JSONObject jsonObject, String jsonStr) 
			{
				if (!isFinishing()) 
				{
					try 
					{
						JSONArray arrMessages = TopUtil.getResponseArray(jsonObject, new String[]{"refund_messages_get_response", "refund_messages", "refund_message"});
						final List<RefundMessage> messages = RefundMessage.parseJsonArray(arrMessages);
						
						// The thread is redrawn only when the response contained the message
						// array.
						if(arrMessages != null)
						{
							runOnUiThread(new Runnable()
							{
								@Override
								public void run() 
								{
									progHeader.setVisibility(View.GONE);
									btnFindTrade.setVisibility(View.VISIBLE);
									
									//绑定对话消息
									bindMessages(messages);
								}
							});
						}
					}
					catch (JSONException e)
					{
						e.printStackTrace();
						showErrorText(getString(R.string.error_parsejson_fail));
					}
				}
			}
			@Override
            public void onError(ApiError error)
            {
                // Errors whose sub-code starts with "isv." are also reported with the request
                // parameters through Utility.reportError.
                Log.e("APP", error.toString());
                showErrorText(Utility.getErrorText(error));
                //报告服务器
                if(error.getSubCode() != null && error.getSubCode().startsWith("isv."))
       			{
       				Utility.reportError(MyApp.getInstance(), parameters.toString(), error);
       			}
            }
            @Override
            public void onException(Exception e)
            {
                Utility.printStackTrace(e);
                showErrorText(getString(R.string.error_NetWorkErr));
            }
		}, true);
	}
	
	/********************
	 * 重载onHeaderRefresh,实现下拉刷新功能
	 ********************/
	@Override
	public void onHeaderRefresh(PullToRefreshView view) 
	{
		// Reruns the whole three-part query, so an intent-supplied refund gets its timeout,
		// created and order-status fields merged again.
		progHeader.setVisibility(View.VISIBLE);
		btnFindTrade.setVisibility(View.GONE);
		requestRefundInfo();
	}

	@Override
	public void onClick(View view) 
	{
		switch(view.getId())
		{
		// 返回
		case R.id.btnBack:
			finish();
			break;
		case R.id.labBuyer:
			// Opens a chat with the nick as currently shown in the buyer label.
			Utility.callWangWang(this, labBuyer.getText().toString(), MyApp.CurrentUserNick);
			break;
		case R.id.btnHadPic:
			// The tag was set in bindMessages to the message's first picture URL, which is opened
			// in an external viewer.
			String url = (String)view.getTag();
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			break;
		case R.id.pnlOrderItem:
			onOrderItemClick(view, false);
			break;
		case R.id.btnFindTrade: //跳转到订单界面
			Intent intent2 = new Intent(this, TradeDetailActivity.class);
			intent2.putExtra("Tid", tid);
			// CLEAR_TOP brings an existing TradeDetailActivity in the task to the front and closes
			// the activities above it instead of stacking a new copy.
			intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent2);
			break;
		// 发送短信
		case R.id.btnSendSMS:
			// Opens an SMS composer addressed to the number shown in the mobile label.
			Uri smsToUri = Uri.parse("smsto:" + labMobile.getText());
            Intent intent4 = new Intent( android.content.Intent.ACTION_SENDTO, smsToUri);
            startActivity(intent4);
            break;
		case R.id.btnMessage:
		{
			// Passes the ids, the "nick(city)" buyer string and the formatted creation time; an OK
			// result triggers requestRefundMessage.
			Intent intent5 = new Intent(this, RefundMessageActivity.class);
			intent5.putExtra("RefundId", refundId);
			intent5.putExtra("Tid", tid);
			intent5.putExtra("Oid", oid);
			intent5.putExtra("Buyer", labBuyer.getText() + "(" + labReceiver.getTag() + ")");
			intent5.putExtra("Created", StringUtils.formatSmartTime(refund.Created, "M月d日 HH:mm"));
			startActivityForResult(intent5, REQ_CODE_MSG);
			break;
		}
		case R.id.btnAgree:
		{
			// Agreeing happens on a web page addressed by the refund id; nothing on this screen
			// changes afterwards.
			String urlAgree = "http://refund.taobao.com/seller_agree_refund.htm?refundId=" + refund.RefundId;
			Intent intent6 = new Intent(Intent.ACTION_VIEW, Uri.parse(urlAgree));
			intent6.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent6);
			break;
		}
		case R.id.btnRefuse:
		{
			// Refusal is blocked with a toast while the order status is WAIT_SELLER_SEND_GOODS;
			// otherwise the refuse screen gets the same extras as the message screen.
			if("WAIT_SELLER_SEND_GOODS".equals(refund.OrderStatus))
			{
				Utility.showToast(this, R.string.error_cannot_refuse, Toast.LENGTH_LONG);
			}
			else
			{
				Intent intent7 = new Intent(this, RefundRefuseActivity.class);
				intent7.putExtra("RefundId", refundId);
				intent7.putExtra("Tid", tid);
				intent7.putExtra("Oid", oid);
				intent7.putExtra("Buyer", labBuyer.getText() + "(" + labReceiver.getTag() + ")");
				intent7.putExtra("Created", StringUtils.formatSmartTime(refund.Created, "M月d日 HH:mm"));
				startActivityForResult(intent7, REQ_CODE_REFUSE);
			}
			break;
		}
		default:
			break;
		}
	}
	
	//点击商品Item后触发事件
	private void onOrderItemClick(View view, boolean docopy)
	{
		// With docopy false the product page opens by NumIid. With docopy true the item's
		// detail_url is requested and copied to the clipboard. A view without an Order tag does
		// nothing.
		Order order = (Order)view.getTag();
		if(order != null)
		{
			if(docopy)
			{
				//获取item的商品链接
				progHeader.setVisibility(View.VISIBLE);
				btnFindTrade.setVisibility(View.GONE);
				
				TopParameters params = new TopParameters();
				params.setMethod("taobao.item.get");
				params.addFields("detail_url");
				params.addParam("num_iid", order.NumIid.toString());
				
				// This local client shadows the field, is looked up by a fixed key string, and the
				// call passes null as the user id.
				TopAndroidClient client = TopAndroidClient.getAndroidClientByAppKey("YOUR_APP_KEY");
				
				client.api(params, null, new TopApiListener()
				{
					@Override
					public void onComplete(JSONObject jsonObject, String jsonStr)
					{
						if(!isFinishing())
						{
							try
							{
								JSONObject objItem = TopUtil.getResponseObject(jsonObject, new String[]{"item_get_response", "item"});
								Item item = Item.parseJson(objItem);
								// The link is copied only when a non-empty detail URL came back.
								if(item != null && item.DetailUrl != null && item.DetailUrl.length() > 0)
								{
									final String url = item.DetailUrl;
									runOnUiThread(new Runnable()
									{
										@Override
										public void run()
										{
											progHeader.setVisibility(View.GONE);
											btnFindTrade.setVisibility(View.VISIBLE);
											android.text.ClipboardManager cmb = (android.text.ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
											cmb.setText(url);
											Utility.showToast(RefundDetailActivity.this, "已复制", Toast.LENGTH_SHORT);
										}
									});
								}
							}
							catch (JSONException e)
							{
								e.printStackTrace();
								showErrorText(getString(R.string.error_parsejson_fail));
							}
						}
					}
					@Override
		            public void onError(ApiError error)
		            {
		                Log.e("APP", error.toString());
		                showErrorText(Utility.getErrorText(error));
		                //报告服务器
		                if(error.getSubCode() != null && error.getSubCode().startsWith("isv."))
	         			{
	         				Utility.reportError(MyApp.getInstance(), params.toString(), error);
	         			}
		            }
		            @Override
		            public void onException(Exception e)
		            {
		                Utility.printStackTrace(e);
		                showErrorText(getString(R.string.error_NetWorkErr));
		            }
				}, true);
			}
			else
			{
				Intent intent = new Intent(RefundDetailActivity.this, ProductDetailActivity.class);
				intent.putExtra("NumIid", order.NumIid);
				startActivity(intent);
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// A successful message-screen return reloads just the messages. A successful refuse-screen
		// return sets SELLER_REFUSE_BUYER locally, redraws the status and buttons, and patches the
		// shared list cache. Any other code or a non-OK result changes nothing.
		super.onActivityResult(requestCode, resultCode, data);
		Utility.println("onActivityResult requestCode:" + requestCode);
		switch(requestCode)
		{
			case REQ_CODE_MSG:
			{
				if(resultCode == RESULT_OK)
				{
					progHeader.setVisibility(View.VISIBLE);
					btnFindTrade.setVisibility(View.GONE);
					requestRefundMessage();
				}
				break;
			}
			case REQ_CODE_REFUSE:
			{
				if(resultCode == RESULT_OK)
				{
					//更新界面
					refund.Status = "SELLER_REFUSE_BUYER";
					labStatus.setText(RefundAdapter.getStatus(refund.Status));
					this.bindActions();
					//刷新缓存数据
					if(TabRefundActivity.refundMap != null)
					{
						// Every page list in the shared map is scanned; the break leaves only the
						// inner loop, and the matching entry also gets Modified set to now so list
						// screens see a newer change.
						for(Integer key : TabRefundActivity.refundMap.keySet())
						{
							for(Refund rf : TabRefundActivity.refundMap.get(key))
							{
								if(rf.RefundId.equals(refundId))
								{
									rf.Status = "SELLER_REFUSE_BUYER";
									rf.Modified = new Date();
									break;
								}
							}
						}
					}
				}
				break;
			}
		}
	}
	
	private void showErrorText(final String ret)
    {
        // Safe to call from callback threads because the work is posted to the UI thread. While
        // finishing it only logs; otherwise it stops the spinners and the refresh header and shows
        // the message. With no refund there is nothing to display, so the screen closes.
        runOnUiThread(new Runnable()
        {
			@Override
			public void run() {if(isFinishing())
			{
				Log.d("APP", "RefundDetailActivity isFinishing auth canceled");
			}
			else
			{
				progHeader.setVisibility(View.GONE);
				btnFindTrade.setVisibility(View.VISIBLE);
				mPullToRefreshView.onHeaderRefreshComplete();
                Utility.showToast(RefundDetailActivity.this, ret, Toast.LENGTH_LONG);
                if(RefundDetailActivity.this.refund == null)
                	RefundDetailActivity.this.finish();
			}
			}
        });
    }
	
	/****************
     * 检测旺旺在线状态
     ****************/
    class AsyncTaskCheckWangWangStatus extends AsyncTask<String, Void, Long>
    {
    	/**
    	 * Requests the content length of a status URL for the nick and compares it with MyApp's
    	 * online and offline sizes to choose an icon.
    	 */
    	@Override
        protected Long doInBackground(String... args)
        {
    		String nick = args[0];
    		// Stays -1 if encoding fails; that matches neither size constant, so the icon becomes
    		// visible with its default image.
    		long length = -1;
			try 
			{
				// Nicks may contain non-ASCII characters, so they are URL-encoded as UTF-8 before
				// being put in the query string.
				String nickcode = URLEncoder.encode(nick, "utf-8");
				length = WebUtils.requestContentLength("http://amos.im.alisoft.com/online.aw?v=2&uid=" + nickcode + "&site=cntaobao&s=2&charset=utf-8");
				Utility.println("AsyncTaskCheckWangWangStatus[" + nick + "]:" + length);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}	
    		
            return length;
        }

       @Override
       protected void onPostExecute(Long result) 
       {
    	   // The icon is shown for every result. Only the online size also turns the buyer label
    	   // link-blue, and any other length leaves the default drawable.
    	   imgWangWang.setVisibility(View.VISIBLE);
    	   if(result.longValue() == MyApp.WANGWANG_ONLINE_SIZE)
    	   {
    		   //显示“在线”的图标
    		   imgWangWang.setImageDrawable(getResources().getDrawable(R.drawable.icon_wangwang_online));
    		   labBuyer.setTextColor(getResources().getColor(R.color.font_blue_link));
    	   }
    	   else if(result.longValue() == MyApp.WANGWANG_OFFLINE_SIZE)
    	   {
    		   //显示“不在线”的图标
    		   imgWangWang.setImageDrawable(getResources().getDrawable(R.drawable.icon_wangwang_offline));
    	   }
       }
	   
	   @Override
	   protected void onCancelled() 
	   {
	      super.onCancelled();
	      Utility.println("AsyncTaskCheckWangWangStatus Canceled");
	   }
    }
    
    @Override
	protected void onDestroy()
    {
    	// Recycles each bitmap in the list that is not already recycled, then clears the list and
    	// drops it, so nothing may add to it after this point.
    	super.onDestroy();
    	
    	for(Bitmap bitmap : this.bitmapRecyclList)
    	{
    		if(!bitmap.isRecycled())
    			bitmap.recycle();
    	}
    	bitmapRecyclList.clear();
    	bitmapRecyclList = null;
    }
}
