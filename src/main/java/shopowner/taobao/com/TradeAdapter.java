/*
 * Binds a list of trades to list rows, showing each trade's flag colour, type icon, buyer, time,
 * totals and status, and at most five of its orders. It also fills in each buyer's online status
 * in the background. getView marks each new buyer nick as null in wangwangStatus and queues it on
 * wangwangStatusChecklist. The first such nick starts the one AsyncTaskCheckWangWangStatus, which
 * takes nicks and publishes a content length for each; on the UI thread known lengths become true
 * or false and the list redraws. onDestroy must be called to end that task, which otherwise keeps
 * waiting for nicks.
 */
package shopowner.taobao.com;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import shopowner.taobao.com.domain.Order;
import shopowner.taobao.com.domain.Trade;
import shopowner.taobao.com.sqlite.DBTakeList;
import shopowner.taobao.com.util.StringUtils;
import shopowner.taobao.com.util.TopUtil;
import shopowner.taobao.com.util.Utility;
import shopowner.taobao.com.util.WebUtils;

public class TradeAdapter extends BaseAdapter {
	
	/**
	 * Shared by every adapter. On success it shows the image view and, when its direct parent is
	 * the pnlPic panel, that panel too, which getView hides on every bind. Failures are only
	 * logged, so the panel stays hidden.
	 */
	public static SimpleImageLoadingListener imageLoadingListener = new SimpleImageLoadingListener() {
		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			if (view != null && view instanceof ImageView) {
				view.setVisibility(View.VISIBLE);
				View pnlPic = (View) view.getParent();
				if(pnlPic.getId() == R.id.pnlPic) {
					pnlPic.setVisibility(View.VISIBLE);
				}
			}
		}
		
		@Override
		public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
			Utility.println("onLoadingFailed("+imageUri+"):"+failReason.getType());
		}
	};
	
	private LayoutInflater inflater;
	private Context mContext;
	private List<Trade> list;
	
	private Drawable iconOnline = null;
	private Drawable iconOffline = null;
	private Drawable iconShoping = null;
	private Drawable iconCod = null;
	private Drawable iconFenXiao = null;
	
	/**
	 * Set to null by the task's onPostExecute, after which getView queues no more nicks.
	 */
	private BlockingQueue<String> wangwangStatusChecklist = null;
	/** Queued to stop a status checker; compared by identity, so a buyer nick "over" is looked up. */
	static final String STOP_SIGNAL = new String("over");
	/**
	 * Key absent means never requested; null means requested but unknown, so the icon is hidden;
	 * true or false picks the online or offline icon.
	 */
	private Map<String, Boolean> wangwangStatus = null;
	/**
	 * Created at most once per adapter, by the first getView that queues a nick, and never reset.
	 */
	private AsyncTaskCheckWangWangStatus asyncCheckTask = null;
	
	private ImageLoader imageLoader = ImageLoader.getInstance();
    private DisplayImageOptions options;
	
	public TradeAdapter(Context context ,List<Trade> list) {
		mContext = context;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.list = list;
		
		iconOnline = mContext.getResources().getDrawable(R.drawable.icon_wangwang_online);
		iconOffline = mContext.getResources().getDrawable(R.drawable.icon_wangwang_offline);
		iconShoping = mContext.getResources().getDrawable(R.drawable.icon_shopingcar);
		iconCod = mContext.getResources().getDrawable(R.drawable.icon_cod);
		iconFenXiao = mContext.getResources().getDrawable(R.drawable.icon_fenxiao);
		
		wangwangStatus = new HashMap<String, Boolean>();
		wangwangStatusChecklist = new LinkedBlockingQueue<String>();
		
		// Bitmaps are decoded as RGB_565 (two bytes per pixel) and cached in memory and on disk.
		options = new DisplayImageOptions.Builder()
		.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();		
	}
	
	public Context getContext() {
		return this.mContext;
	}
	
	@Override
	public int getCount() {
		return (list == null) ? 0 : list.size();
	}

	@Override
	public Trade getItem(int position) {
		// A position at or past the end gives null instead of throwing.
		return (position < list.size()) ? list.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Only swaps the reference; rows change once notifyDataSetChanged is called. addItem,
	 * removeItem and clear change the caller's own list, since the adapter keeps the list it was
	 * given.
	 */
	public void reload(List<Trade> list) {
		this.list = list;
	}
	
	public void addItem(Trade item) {
		list.add(item);
	}
	
	public void removeItem(int position) {
		list.remove(position);
	}
	
	public List<Trade> getAllItem() {
		return list;
	}
	
	public void clear() {
		list.clear();
	}
	
	/**
	 * The clear comes first, so STOP_SIGNAL is the next item the task takes and its loop ends. put
	 * never blocks on an unbounded LinkedBlockingQueue.
	 */
	public void onDestroy() {
		if(wangwangStatusChecklist != null) {
			try {
				wangwangStatusChecklist.clear();
				// STOP_SIGNAL makes the status check task stop
				wangwangStatusChecklist.put(STOP_SIGNAL);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// With the map null, onProgressUpdate drops results that still arrive. getView reads the
		// map without a null check, so it must not run after this.
		wangwangStatus.clear();
		wangwangStatus = null;
	}
	

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		Trade item = list.get(position);
		
		// The holder caches the fixed child views, so findViewById runs only when a row is first
		// inflated, not when it is recycled.
		if(convertView == null) {
			convertView = this.inflater.inflate(R.layout.list_item_trade, null);
			holder = new ViewHolder();
			holder.imgType = (ImageView) convertView.findViewById(R.id.imgType);
			holder.labFlag = (TextView) convertView.findViewById(R.id.labFlag);
			holder.labBuyer = (TextView) convertView.findViewById(R.id.labBuyer);
			holder.imgWangWang = (ImageView) convertView.findViewById(R.id.imgWangWang);
			holder.labCreaded = (TextView) convertView.findViewById(R.id.labCreaded);
			holder.labStatus = (TextView) convertView.findViewById(R.id.labStatus);
			holder.imgUnReaded = (ImageView) convertView.findViewById(R.id.imgUnReaded);
			holder.labTotal = (TextView) convertView.findViewById(R.id.labTotal);
			
			holder.pnlBody = (LinearLayout) convertView.findViewById(R.id.pnlBody);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		holder.labFlag.setBackgroundColor(getFlagColor(item.SellerFlag));
		
		if("cod".equals(item.Type)) {
			holder.imgType.setImageDrawable(iconCod);
		} else if("fenxiao".equals(item.Type)) {
			holder.imgType.setImageDrawable(iconFenXiao);
		} else {
			holder.imgType.setImageDrawable(iconShoping);
		}
		
		holder.labBuyer.setText(item.BuyerNick + "(" + item.ReceiverCity + ")");
		holder.labCreaded.setText(StringUtils.formatSmartTime(item.Created, "M月d日 HH:mm"));

		// postFee starts from the trade's discount; each counted order subtracts its adjust fee
		// and adds its discount fee. Example: trade discount 5 and one order with adjust 2 and
		// discount 1.5 give 5 - 2 + 1.5 = 4.5, rounded to 2 places.
		double postFee = (item.DiscountFee == null) ? 0 : Double.parseDouble(item.DiscountFee);
		long num = 0;
		for(Order order : item.Orders) {
			// An order counts when the whole trade was closed by Taobao, or when the order itself
			// was not. So in an open trade, an order closed on its own drops out of both the fee
			// sum and the item count.
			if("TRADE_CLOSED_BY_TAOBAO".equals(item.Status) || !"TRADE_CLOSED_BY_TAOBAO".equals(order.Status)) {
				if(order.AdjustFee != null) {
					postFee -= Double.parseDouble(order.AdjustFee);
				}
				if(order.DiscountFee != null) {
					postFee += Double.parseDouble(order.DiscountFee);
				}
				num += order.Num;
			}
		}
		// Writes the counted quantity back onto the trade, so drawing a row changes the item.
		item.Num = num;
		holder.labTotal.setText(StringUtils.format(mContext.getString(R.string.trade_total), num, item.PostFee, item.Payment, Utility.round(postFee, 2)));
		
		TabTradeActivity.setStatus(
				holder.labStatus, 
				item.Status, 
				(item.BuyerRate != null && item.BuyerRate), 
				(item.SellerRate != null && item.SellerRate),
				item.EndTime);
		
		if(item.HasBuyerMessage != null && item.HasBuyerMessage) {
			holder.imgUnReaded.setVisibility(View.VISIBLE);
		} else {
			holder.imgUnReaded.setVisibility(View.INVISIBLE);
		}
		
		if(wangwangStatus.containsKey(item.BuyerNick)) {
			if(wangwangStatus.get(item.BuyerNick) == null) {
				holder.imgWangWang.setVisibility(View.GONE);
			} else if(wangwangStatus.get(item.BuyerNick)) {
				holder.imgWangWang.setVisibility(View.VISIBLE);
				holder.imgWangWang.setImageDrawable(iconOnline);
			} else {
				holder.imgWangWang.setVisibility(View.VISIBLE);
				holder.imgWangWang.setImageDrawable(iconOffline);
			}
		} else {
			// The null entry is stored before queuing, so later binds for the same buyer take the
			// branch above and hide the icon instead of queuing the nick again.
			if(MyApp.getShowWWStatus() && wangwangStatusChecklist != null) {
				holder.imgWangWang.setVisibility(View.GONE);
				wangwangStatus.put(item.BuyerNick, null);
				try {
					wangwangStatusChecklist.put(item.BuyerNick);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if(asyncCheckTask == null) {
					asyncCheckTask = new AsyncTaskCheckWangWangStatus();
					// The task blocks for as long as the adapter lives. The thread pool executor
					// keeps it from holding up AsyncTasks on the default serial executor.
					asyncCheckTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			}
		}
		
		// Order rows are rebuilt on every bind, since a recycled row may still hold another
		// trade's orders.
		holder.pnlBody.removeAllViews();
		int count = 0;
		for(Order order : item.Orders) {
			// Example: 7 orders give 5 order rows plus one "more items" hint, then the loop stops;
			// exactly 5 orders give no hint.
			if(count < 5) {
				View vitem = this.inflater.inflate(R.layout.list_item_trade_order, null);
				TextView labTitle = (TextView) vitem.findViewById(R.id.labTitle);
				TextView labRefund = (TextView) vitem.findViewById(R.id.labRefund);
				TextView labPrice = (TextView) vitem.findViewById(R.id.labPrice);
				TextView labNum = (TextView) vitem.findViewById(R.id.labNum);
				TextView labAttrs = (TextView) vitem.findViewById(R.id.labAttrs);
				ImageView imgPic = (ImageView) vitem.findViewById(R.id.imgPic);
				RelativeLayout pnlPic = (RelativeLayout) vitem.findViewById(R.id.pnlPic);
				ImageView imgTaked = (ImageView) vitem.findViewById(R.id.imgTaked);
				
				labTitle.setText(order.Title);
				// Any refund status other than NO_REFUND or CLOSED shows refunded for SUCCESS and
				// refunding otherwise. Failing that, an order closed by Taobao inside a trade that
				// is not closed shows as cancelled.
				if(order.RefundStatus != null && !"NO_REFUND".equals(order.RefundStatus) && !"CLOSED".equals(order.RefundStatus)) {
					labRefund.setVisibility(View.VISIBLE);
					if ("SUCCESS".equals(order.RefundStatus)) {
						labRefund.setText(R.string.trade_order_refunded);
					} else {
						labRefund.setText(R.string.trade_order_refunding);
					}
				} else if(!"TRADE_CLOSED_BY_TAOBAO".equals(item.Status) && "TRADE_CLOSED_BY_TAOBAO".equals(order.Status)) {
					labRefund.setVisibility(View.VISIBLE);
					labRefund.setText(R.string.trade_order_cancel);
				} else {
					labRefund.setVisibility(View.GONE);
				}
				labPrice.setText(mContext.getString(R.string.trade_order_price)+order.Price);
				labNum.setText(mContext.getString(R.string.trade_order_num)+order.Num);
				// The SKU's outer id takes priority over the item's outer id.
				String outerId = (order.OuterSkuId == null) ? order.OuterIid : order.OuterSkuId;
				String props = TopUtil.getSkuPropsName(order.SkuPropertiesName, "fenxiao".equals(item.Type));
				
				StringBuilder builder = new StringBuilder();
				if(outerId != null && outerId.length() > 0) {
					builder.append(outerId);
					builder.append("  ");
				}
				if(props != null && props.length() > 0) {
					builder.append(props);
				}
				if(builder.length() > 0) {
					labAttrs.setVisibility(View.VISIBLE);
					labAttrs.setText(builder.toString());
				} else {
					labAttrs.setVisibility(View.GONE);
				}
				
				// Both start hidden on every bind. The shared listener reveals the panel once a
				// picture loads.
				pnlPic.setVisibility(View.GONE);
				imgTaked.setVisibility(View.GONE);
				// A path of 10 characters or fewer counts as no picture.
				if(order.PicPath != null && order.PicPath.length()>10) {
					// Clears the recycled row's old picture before the new one arrives.
					imgPic.setImageDrawable(null);
					// When a file with the MD5-generated name of the path is in the external cache
					// dir, the picture loads regardless of settings. Otherwise it loads only when
					// MyApp.checkDownloadPic() returns true.
					File file = new File(mContext.getExternalCacheDir(), new Md5FileNameGenerator().generate(order.PicPath));
					if(file.exists()) {
						imageLoader.displayImage(order.PicPath, imgPic, options, imageLoadingListener);
					} else if(MyApp.checkDownloadPic()) {
						imageLoader.displayImage(order.PicPath, imgPic, options, imageLoadingListener);
					}
					
					// Only for trades waiting for shipment, the taken mark shows when the
					// completed count is at least the order quantity. Example: Num 3 with 3
					// completed shows it, with 2 it does not.
					if("WAIT_SELLER_SEND_GOODS".equals(item.Status)) {
						if(MyApp.TakeCompleteds != null) {
							if(MyApp.TakeCompleteds.containsKey(order.Oid) && MyApp.TakeCompleteds.get(order.Oid) >= order.Num) {
								imgTaked.setVisibility(View.VISIBLE);
							}
						} else {
							// Without the in-memory map, the database is opened and closed for
							// each order row on this thread.
							DBTakeList db = new DBTakeList(mContext);
							Integer completed = db.getCompleted(order.Oid);
							db.close();
							if(completed != null && completed >= order.Num) {
								imgTaked.setVisibility(View.VISIBLE);
							}
						}
					}
				}
				holder.pnlBody.addView(vitem);
				
				count++;
			} else {
				TextView labHaveMoreOrders = new TextView(holder.pnlBody.getContext());
				LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
				labHaveMoreOrders.setLayoutParams(param);
				labHaveMoreOrders.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
				labHaveMoreOrders.setText("还有更多商品，点击看详情...");
				labHaveMoreOrders.setTextColor(Color.GRAY);
				labHaveMoreOrders.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
				
				holder.pnlBody.addView(labHaveMoreOrders);
				break;
			}
		}
		return convertView;
	}
	
	/**
	 * Null and 0 to 5 map to the seller_flag colours. Any other value gives 0, a fully transparent
	 * colour.
	 */
	private int getFlagColor(Long sellerFlag) {
		
		int color;
		if(sellerFlag == null) {
			color = mContext.getResources().getColor(R.color.seller_flag_0);
		} else {
			switch((Integer.parseInt(sellerFlag.toString()))) {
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
			default:
				color = 0;
				break;
			}
		}
		return color;
	}


	/**
	 * Takes one nick at a time, blocking while the queue is empty, and makes one request per nick.
	 * Only the response's content length is used as the answer. STOP_SIGNAL ends the loop.
	 */
	class AsyncTaskCheckWangWangStatus extends AsyncTask<Void, Object, Void> {

		@Override
		protected Void doInBackground(Void... args) {
			// The queue is nulled only in onPostExecute, after this loop ends, so the loop exits
			// through STOP_SIGNAL. An interrupted take is logged, and the loop waits again.
			while(wangwangStatusChecklist != null) {
				try {
					String nick = wangwangStatusChecklist.take();
					if(nick != STOP_SIGNAL) {
						String nickcode;
						// If the encoding throws, only this nick is skipped.
						nickcode = URLEncoder.encode(nick, "utf-8");
						long len = WebUtils.requestContentLength("http://amos.im.alisoft.com/online.aw?v=2&uid="+nickcode+"&site=cntaobao&s=2&charset=utf-8");
						Utility.println("AsyncTaskCheckWangWangStatus["+nick+"]:"+len);
						// The map is updated only in onProgressUpdate on the UI thread, never from
						// this background thread.
						publishProgress(nick, len);
					} else {
						break;
					}
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Object... values) {
			super.onProgressUpdate(values);
			if(wangwangStatus != null) {
				String nick = (String) values[0];
				Long len = (Long) values[1];
				// A length equal to neither constant leaves the entry null, so that buyer's icon
				// stays hidden and the nick is not queued again.
				if(len.longValue() == MyApp.WANGWANG_ONLINE_SIZE) {
					wangwangStatus.put(nick, true);
				} else if(len.longValue() == MyApp.WANGWANG_OFFLINE_SIZE) {
					wangwangStatus.put(nick, false);
				}
				notifyDataSetChanged();
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			TradeAdapter.this.wangwangStatusChecklist = null;
			Utility.println("AsyncTaskCheckWangWangStatus:finish");
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			Utility.println("AsyncTaskCheckWangWangStatus Canceled");
		}
	}
	
	/**
	 * Child views of one trade row, stored as the row's tag.
	 */
	private class ViewHolder {
		ImageView imgType;
		TextView labFlag;
		TextView labBuyer;
		ImageView imgWangWang;
		TextView labCreaded;
		TextView labStatus;
		ImageView imgUnReaded;
		TextView labTotal;
		LinearLayout pnlBody;
	}
}
