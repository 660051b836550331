/*
 * Binds a list of Trade records to rows of a ship-goods list, and each row shows the buyer, time,
 * status, a computed total, the receiver address, a shipping panel and one sub-view per Order.
 * getView reuses row views through a ViewHolder and rebinds each field on every call, so a value
 * set in one branch is reset in the other. The trade is stored as the tag of the row's shipping
 * panel. The focus listener records which tracking-number box is being edited, and the text
 * watcher copies that box's text into the trade's LocalTrade. The list is held by reference, so
 * reload, add, remove and clear act on the caller's list, and none of them calls
 * notifyDataSetChanged.
 */
package shopowner.taobao.com;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;
import java.util.List;

import shopowner.taobao.com.domain.Order;
import shopowner.taobao.com.domain.Trade;
import shopowner.taobao.com.entity.LocalTrade;
import shopowner.taobao.com.util.StringUtils;
import shopowner.taobao.com.util.TopUtil;
import shopowner.taobao.com.util.Utility;

/**
 * The drawables, logistics mode and image options are fixed in the constructor and shared by every
 * row.
 */
public class SendGoodsAdapter extends BaseAdapter {
    private Context mContext;
    private List<Trade> list;
    private LayoutInflater  inflater;
    private Drawable  iconShoping = null;
    private Drawable  iconCod = null;
    private Drawable  iconFenXiao = null;
    /**
     * This is read once from MyApp at construction. A value above 1 hides the carrier,
     * tracking-number and scan controls, and a later change takes effect only in a new adapter.
     */
    private int defaultLogisticsMode = 0;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Images are stretched to the view size and cached in memory and on disk. RGB_565 uses two
	 * bytes per pixel and drops alpha.
	 */
	private DisplayImageOptions options;
    
    public SendGoodsAdapter(Context context, List<Trade> trades) {
    	mContext = context;
        // Cache the LayoutInflate to avoid asking for a new one each time.
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        list = trades;
        iconShoping = mContext.getResources().getDrawable(R.drawable.icon_shopingcar);
        iconCod = mContext.getResources().getDrawable(R.drawable.icon_cod);
        iconFenXiao = mContext.getResources().getDrawable(R.drawable.icon_fenxiao);
        defaultLogisticsMode = MyApp.getDefaultLogisticsMode();
        
		options = new DisplayImageOptions.Builder()
		.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
	    .cacheInMemory(true)				//启用内存缓存
	    .cacheOnDisc(true)					//启用外存缓存
	    .bitmapConfig(Bitmap.Config.RGB_565)
	    .build();
    }
    public Context getContext() {
    	return mContext;
    }
	@Override
	public int getCount() {
		// A null list is reported as zero rows.
		return list == null ? 0 : list.size();
	}
	@Override
	public Trade getItem(int position) {
		// Positions at or past the end give null instead of throwing.
		return position < list.size() ? list.get(position) : null;
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
	/**
	 * Only the reference is swapped; the ListView redraws when the caller notifies it.
	 */
	public void reload(List<Trade> trades)
	{
		list = trades;
	}
	public void addItem(Trade trade)
	{
		list.add(trade);
	}
	public void removeItem(int position)
	{
		list.remove(position);
	}
	/**
	 * The list is scanned from the end and at most one trade is removed, the last one whose Tid
	 * equals the argument.
	 */
	public void removeItem(long Tid) {
    	for (int i = list.size() - 1; i >= 0; i--) 
    		if (list.get(i).Tid.equals(Tid)) {
    			list.remove(i);
    			break;
    		}
	}
	public List<Trade> getAllItem()
	{
		return list;
	}
	public void clear() {
		list.clear();
	}
    public void onDestroy() {
    	
    }
	/**
	 * Holds a row's child views so that findViewById runs only when a row is first inflated.
	 */
	private class ViewHolder {
        ImageView imgType;	//交易类型（购物或货到付款）
        TextView labFlag;	//旗标
        TextView labBuyer;
        TextView labCreaded;
        TextView labStatus;
        ImageView imgUnReaded;
        TextView labTotal;
        LinearLayout pnlBody;
        TextView labReceiver;
        LinearLayout pnlSendGoods;//发货信息面板
        TextView labResult;
        Button btnCompany;
        EditText txtOutSid;
        Button btnScan;
        Button btnSend;
        ProgressBar progSending;
    }
	@Override
	public View getView(int position, View view, ViewGroup parent) {
        // A ViewHolder keeps references to children views to avoid unneccessary calls
        // to findViewById() on each row.
        ViewHolder holder;
        
        // When convertView is not null, we can reuse it directly, there is no need
        // to reinflate it. We only inflate a new View when the view supplied by ListView is null.
        if (view == null) {
            view = inflater.inflate(R.layout.list_item_sendgoods, null);
            
            // Creates a ViewHolder and store references to the children views
            // we want to bind data to.
            holder = new ViewHolder();
            holder.imgType = (ImageView) view.findViewById(R.id.imgType);
            holder.labFlag = (TextView) view.findViewById(R.id.labFlag);
            holder.labBuyer = (TextView) view.findViewById(R.id.labBuyer);
            holder.labCreaded = (TextView) view.findViewById(R.id.labCreaded);
            holder.labStatus = (TextView) view.findViewById(R.id.labStatus);
            holder.imgUnReaded = (ImageView) view.findViewById(R.id.imgUnReaded);
            holder.labTotal = (TextView) view.findViewById(R.id.labTotal);
            holder.pnlBody = (LinearLayout) view.findViewById(R.id.pnlBody);
            holder.labReceiver = (TextView) view.findViewById(R.id.labReceiver);
            holder.pnlSendGoods = (LinearLayout) view.findViewById(R.id.pnlSendGoods);
            holder.labResult = (TextView) view.findViewById(R.id.labResult);
            holder.btnCompany = (Button) view.findViewById(R.id.btnCompany);
            holder.txtOutSid = (EditText) view.findViewById(R.id.txtOutSid);
            holder.btnScan = (Button) view.findViewById(R.id.btnScan);
            holder.btnSend = (Button) view.findViewById(R.id.btnSend);
            holder.progSending = (ProgressBar) view.findViewById(R.id.progressBar1);
            // The listeners are attached only on inflation, so a recycled row never gets a second
            // watcher.
            holder.txtOutSid.setOnFocusChangeListener(onOutSidFocusChangeListener);
            holder.txtOutSid.addTextChangedListener(onOutSidChanged);
            view.setTag(holder);
        } else {
            // Get the ViewHolder back to get fast access to the child views.
            holder = (ViewHolder) view.getTag();
        }

        // Bind the data efficiently with the holder.
        // 绑定数据到视图中
        final Trade item = list.get(position);
        holder.labFlag.setBackgroundColor(getFlagColor(item.SellerFlag));
        
        // "cod" and "fenxiao" get their own icons, and any other type, null included, shows the
        // shopping icon.
        if("cod".equals(item.Type))
        	holder.imgType.setImageDrawable(iconCod);
        else if("fenxiao".equals(item.Type))
        	holder.imgType.setImageDrawable(iconFenXiao);
        else
        	holder.imgType.setImageDrawable(iconShoping);
        holder.labBuyer.setText(item.BuyerNick + "(" + item.ReceiverCity + ")");
        holder.labCreaded.setText(StringUtils.formatSmartTime(item.Created,"M月d日 HH:mm"));
        
        // The total starts at the trade's DiscountFee, subtracts each order's AdjustFee and adds
        // each order's DiscountFee, skipping null fields. For example, a trade discount of "5"
        // with one order of adjust "2" and discount "1.5" gives 5 - 2 + 1.5 = 4.5. A non-numeric
        // string makes parseDouble throw.
        double total = 0;
        if(item.DiscountFee == null)
        	total = 0;
        else
        	total = Double.parseDouble(item.DiscountFee);
        long num = 0;
        for(Order order: item.Orders) {
        	if(order.AdjustFee != null)
        		total -= Double.parseDouble(order.AdjustFee);
            if(order.DiscountFee != null)
            	total += Double.parseDouble(order.DiscountFee);
        	num += order.Num;
        }
        // The summed order quantity is written back into the model on every bind.
        item.Num = num;
        holder.labTotal.setText(
        		StringUtils.format(mContext.getString(R.string.trade_total), 
        				num, item.PostFee, item.Payment, Utility.round(total, 2)));
        // A null BuyerRate or SellerRate is passed as false.
        TabTradeActivity.setStatus(holder.labStatus, item.Status, 
        		item.BuyerRate != null && item.BuyerRate, 
        		item.SellerRate != null && item.SellerRate,
        		item.EndTime);
        if(item.HasBuyerMessage != null && item.HasBuyerMessage)
        	holder.imgUnReaded.setVisibility(View.VISIBLE);
        else
        	holder.imgUnReaded.setVisibility(View.INVISIBLE);
        
        // The listeners find the trade through this tag by casting the tracking box's parent, so
        // the box must stay a direct child of this LinearLayout.
        holder.pnlSendGoods.setTag(item);
        // The mode cannot change during the adapter's lifetime, so every row takes the same branch
        // and the hidden controls never need to be shown again.
        if(defaultLogisticsMode > 1) {
            holder.btnCompany.setVisibility(View.GONE);
            holder.txtOutSid.setVisibility(View.GONE);
            holder.btnScan.setVisibility(View.GONE);
            holder.labReceiver.setText(buildReceiverText(item));

        } else {
        	holder.labReceiver.setText(buildReceiverText(item));
            // A carrier and tracking number saved earlier are restored. Otherwise all four values
            // are cleared, so a recycled row does not show another trade's data. setText here
            // triggers the watcher, which writes only while a box holds focus.
            if(item.LocalTrade != null) {//读取本地保存的物流公司
                holder.btnCompany.setText(item.LocalTrade.ExpressCompanyName);
                holder.btnCompany.setTag(item.LocalTrade.ExpressCompany);
                holder.txtOutSid.setText(item.LocalTrade.ExpressCode);
                holder.txtOutSid.setTag(item.LocalTrade.ExpressCodeFormat);
            } else {
                holder.btnCompany.setText(null);
                holder.btnCompany.setTag(null);
                holder.txtOutSid.setText(null);
                holder.txtOutSid.setTag(null);
            }
        }
        // The result label, progress bar and error are reset before CodStatus is applied.
        holder.labResult.setVisibility(View.GONE);
        holder.progSending.setVisibility(View.GONE);
        holder.txtOutSid.setError(null);
        // "Sending" disables the grey button, "FormatError" marks the tracking box, any other
        // non-null status is shown as a failure message, and null leaves the row ready to send.
        if("Sending".equals(item.CodStatus)) {
            holder.btnSend.setEnabled(false);
            holder.btnSend.setText(R.string.btn_sendgoodsing);
            holder.btnSend.setTextColor(Color.GRAY);
        } else {
            holder.btnSend.setEnabled(true);
            holder.btnSend.setText(R.string.btn_sendgoods);
            holder.btnSend.setTextColor(Color.RED);

            if("FormatError".equals(item.CodStatus)) {
                holder.txtOutSid.setError(mContext.getString(R.string.error_invalid_outsid));
            } else if(item.CodStatus != null) {
            	holder.labResult.setVisibility(View.VISIBLE);
            	holder.labResult.setText(mContext.getString(R.string.trade_sendgoods_faild) + ": " + item.CodStatus);
            }
        }
        
        // Order sub-views are not recycled: the body is emptied and one view is inflated per order
        // on every bind.
        holder.pnlBody.removeAllViews();
        for(Order order : item.Orders) {
        	View orderView = inflater.inflate(R.layout.list_item_trade_order, null);
        	TextView labTitle = (TextView)orderView.findViewById(R.id.labTitle);
        	TextView labRefund = (TextView)orderView.findViewById(R.id.labRefund);
        	TextView labPrice = (TextView)orderView.findViewById(R.id.labPrice);
        	TextView labNum = (TextView)orderView.findViewById(R.id.labNum);
        	TextView labAttrs = (TextView)orderView.findViewById(R.id.labAttrs);
            ImageView imgPic = (ImageView)orderView.findViewById(R.id.imgPic);
            RelativeLayout pnlPic = (RelativeLayout)orderView.findViewById(R.id.pnlPic);
            ImageView imgTaked = (ImageView)orderView.findViewById(R.id.imgTaked);
        	labTitle.setText(order.Title);
        	// The refund label is hidden for null, NO_REFUND and CLOSED. SUCCESS shows the
        	// refunded text, and any other status shows the refunding text.
        	if(order.RefundStatus == null || "NO_REFUND".equals(order.RefundStatus) || "CLOSED".equals(order.RefundStatus)) {
        		labRefund.setVisibility(View.GONE);
        	} else {
        		labRefund.setVisibility(View.VISIBLE);
        		if("SUCCESS".equals(order.RefundStatus))
        			labRefund.setText(R.string.trade_order_refunded);
        		else
        			labRefund.setText(R.string.trade_order_refunding);
        	}
        	labPrice.setText(mContext.getString(R.string.trade_order_price) + order.Price);
        	labNum.setText(mContext.getString(R.string.trade_order_num) + order.Num);
            // The outer SKU id is preferred, and the outer item id is used only when it is null.
            String outerId = order.OuterSkuId;
            if(outerId == null) outerId = order.OuterIid;

            String props = TopUtil.getSkuPropsName(order.SkuPropertiesName, "fenxiao".equals(item.Type));
            // The id and the properties are joined with two spaces, so "A100" and "Red" give "A100
            // Red". The label is hidden when both are empty.
            StringBuilder attrs = new StringBuilder();
            if(outerId != null && outerId.length() > 0) {
            	attrs.append(outerId);
            	attrs.append("  ");
            }
            if(props != null && props.length() > 0) {
            	attrs.append(props);
            }
            if(attrs.length() > 0) {
            	labAttrs.setVisibility(View.VISIBLE);
            	labAttrs.setText(attrs.toString());
            } else {
            	labAttrs.setVisibility(View.GONE);
            }
            
            // The picture panel and the taken marker are always hidden for order rows here.
            pnlPic.setVisibility(View.GONE);
            imgTaked.setVisibility(View.GONE);
            
            // Only paths longer than 10 characters are loaded. The old image is cleared first so a
            // recycled view does not show it. If a file named by the MD5 of the URL exists in the
            // external cache dir, the image is shown; otherwise it is shown only when
            // MyApp.checkDownloadPic() allows downloading.
            if(order.PicPath != null && order.PicPath.length() > 10) {
            	imgPic.setImageDrawable(null);//remove old show
        		File filePic = new File(mContext.getExternalCacheDir(), new Md5FileNameGenerator().generate(order.PicPath));
    			if(filePic.exists()) {
	            	imageLoader.displayImage(order.PicPath, imgPic, options, TradeAdapter.imageLoadingListener);
    			} else if(MyApp.checkDownloadPic()) 
	            	imageLoader.displayImage(order.PicPath, imgPic, options, TradeAdapter.imageLoadingListener);
            }
        	holder.pnlBody.addView(orderView);
        }

        return view;
	}
    /**
     * A null flag maps to the flag-0 color, and 0 to 5 map to their own colors. Any other value
     * returns 0, a fully transparent color int, and a value beyond the int range makes parseInt
     * throw.
     */
    private int getFlagColor(Long sellerFlag) {
        int color = 0;
        if(sellerFlag == null)
        	color = mContext.getResources().getColor(R.color.seller_flag_0);
        else {
	        switch(Integer.parseInt(sellerFlag.toString())) {
	        case 0:
	            color = mContext.getResources().getColor(R.color.seller_flag_0);
	            break;
	        case 1:
	            color = mContext.getResources().getColor(R.color.seller_flag_1);
	            break;
	        case 2:
	            color = mContext.getResources().getColor(R.color.seller_flag_2);
	            break;
	        case 3:
	            color = mContext.getResources().getColor(R.color.seller_flag_3);
	            break;
	        case 4:
	            color = mContext.getResources().getColor(R.color.seller_flag_4);
	            break;
	        case 5:
	            color = mContext.getResources().getColor(R.color.seller_flag_5);
	            break;
	        }
        }
        return color;
    }
    /**
     * Gives the receiver name and a full-width comma, then state, city, optional district and
     * address joined with no separator. The mobile follows whenever it is non-null, even when
     * empty, but the phone only when non-empty, each after a full-width comma. A null name, state,
     * city or address is appended as the text "null".
     */
    private CharSequence buildReceiverText(Trade item) {
    	StringBuilder result = new StringBuilder();
    	result.append(item.ReceiverName);
    	result.append("，");
    	result.append(item.ReceiverState);
    	result.append(item.ReceiverCity);
    	if(item.ReceiverDistrict != null)
    		result.append(item.ReceiverDistrict);
    	result.append(item.ReceiverAddress);
    	if(item.ReceiverMobile != null)
    	{
    		result.append("，");
    		result.append(item.ReceiverMobile);
    	}
        if(item.ReceiverPhone != null && item.ReceiverPhone.length() > 0) {
        	result.append("，");
        	result.append(item.ReceiverPhone);
        }
 	   
    	return result.toString();
    }
    
    /**
     * The tracking box that currently has focus, shared by the focus listener and the watcher. It
     * is null when no box is focused.
     */
    private EditText txtOutSid;
    
    /**
     * One instance serves every row. On focus the box is recorded only if its panel carries a
     * trade, and losing focus clears it.
     */
    private View.OnFocusChangeListener onOutSidFocusChangeListener = new View.OnFocusChangeListener() {
        public void onFocusChange(View v, boolean hasFocus) {
        	if(hasFocus) {
                LinearLayout pnlSendGoods = (LinearLayout)v.getParent();
                Trade trade = (Trade)pnlSendGoods.getTag();
                if(trade != null) {
                    txtOutSid = (EditText)v;
                }
        	} else {
        		txtOutSid = null;
        	}
        }
    };
    
    /**
     * One watcher is shared by all the boxes. It finds the trade through the focused box, not
     * through the edited text s, so a bind-time setText on an unfocused row changes nothing.
     */
    private TextWatcher onOutSidChanged = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // A LocalTrade is created on first input, keyed by the trade's Tid, and its
            // ExpressCode then mirrors the box on each change.
            if(txtOutSid != null) {
                LinearLayout pnlSendGoods = (LinearLayout)txtOutSid.getParent();
                Trade trade = (Trade)pnlSendGoods.getTag();
                if(trade != null) {
                    if(trade.LocalTrade == null) {
                        trade.LocalTrade = new LocalTrade();
                        trade.LocalTrade.TradeId = trade.Tid;
                    }
                    trade.LocalTrade.ExpressCode = txtOutSid.getText().toString();
                }
            }
        }
    };
}
