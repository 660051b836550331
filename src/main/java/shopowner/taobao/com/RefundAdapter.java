/*
 * Binds a list of refunds to list rows, showing buyer, title, fees, reason, a status badge, a
 * chat-presence icon and an item picture. getView fills each row from data already cached in the
 * adapter. For anything missing, it marks the entry pending and pushes a key onto one of three
 * blocking queues. Three background tasks are each started lazily on first need, at most one per
 * queue. Each blocks on its queue, fetches presence, refund timeout or picture path over the
 * network, stores the answer and calls notifyDataSetChanged so getView redraws with it. onDestroy
 * ends those loops by clearing each queue and enqueuing a stop marker.
 */
package shopowner.taobao.com;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.taobao.top.android.TopAndroidClient;
import com.taobao.top.android.TopParameters;
import com.taobao.top.android.api.ApiError;
import com.taobao.top.android.api.TopApiListener;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;

import shopowner.taobao.com.domain.Order;
import shopowner.taobao.com.domain.Refund;
import shopowner.taobao.com.domain.Trade;
import shopowner.taobao.com.entity.NameValue;
import shopowner.taobao.com.util.StringUtils;
import shopowner.taobao.com.util.TopUtil;
import shopowner.taobao.com.util.Utility;
import shopowner.taobao.com.util.WebUtils;

public class RefundAdapter extends BaseAdapter {
    private Context mContext;
    private LayoutInflater inflater;

    /**
     * The backing list is held by reference, so addItem, removeItem and clear change the caller's
     * list as well.
     */
    private List<Refund> list;

    private Drawable iconOnline = null;
    private Drawable iconOffline = null;
    private Drawable bgStatusNormal = null;
    private Drawable bgStatusWarning = null;
    private Drawable bgStatusFinish = null;
    private Drawable iconCod = null;
    private BlockingQueue<Refund> picDownloadList = null;
    private BlockingQueue<String> wangwangStatusChecklist = null;
    /**
     * Presence cache keyed by buyer nick with three states: no key means never queued; a null
     * value means queued, or the answer matched neither known size; true or false means online or
     * offline.
     */
    private Map<String, Boolean> wangwangStatus = null;
    private BlockingQueue<Long> timeoutChecklist = null;
    /**
     * Remind-timeout cache keyed by RefundId with the same three states: no key means not yet
     * queued, null means pending or no timeout, and a Date is the deadline the badge counts down
     * to.
     */
    private Map<Long, Date> timeoutMap = null;
    /**
     * Server-supplied modification times in millis per RefundId, compared with Refund.Modified;
     * when this map is null every buyer name is drawn red.
     */
    private Map<Long, Long> refundModifiedMap = null;
    private AsyncTaskCheckWangWangStatus asyncCheckTask = null;
    private AsyncTaskCheckTimeout asyncCheckTimeoutTask = null;
    private AsyncTaskGetPicUrl asyncDownloadTask = null;
    private TopAndroidClient client = null;
    private ImageLoader imageLoader = null;
    private DisplayImageOptions options = null;

    /**
     * Caches a row's child views in the row's tag so recycled rows skip findViewById.
     */
    private class ViewHolder {
        LinearLayout pnlHeader;
        TextView labBuyer;
        ImageView imgWangWang;
        TextView labStatus;
        TextView labTitle;
        TextView labTotalFee;
        TextView labRefundFee;
        TextView labReason;
        ImageView imgPic;
    }

    /**
     * Resolves the row drawables once and creates empty caches and queues; the worker tasks are
     * not started here but from getView on first use.
     */
    public RefundAdapter(Context context, List<Refund> objects, Map<Long, Long> refundModifysFromServer) {
        this.imageLoader = ImageLoader.getInstance();
        this.mContext = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.list = objects;
        this.refundModifiedMap = refundModifysFromServer;
        this.iconOnline = this.mContext.getResources().getDrawable(R.drawable.icon_wangwang_online);
        this.iconOffline = this.mContext.getResources().getDrawable(R.drawable.icon_wangwang_offline);
        this.bgStatusNormal = this.mContext.getResources().getDrawable(R.drawable.bg_refund_status_normal);
        this.bgStatusWarning = this.mContext.getResources().getDrawable(R.drawable.bg_refund_status_warning);
        this.bgStatusFinish = this.mContext.getResources().getDrawable(R.drawable.bg_refund_status_finish);
        this.wangwangStatus = new HashMap<String, Boolean>();
        this.wangwangStatusChecklist = new LinkedBlockingQueue<String>();
        this.timeoutMap = new HashMap<Long, Date>();
        this.timeoutChecklist = new LinkedBlockingQueue<Long>();
        this.client = TopAndroidClient.getAndroidClientByAppKey(MyApp.CurrentAppKey);
        this.picDownloadList = new LinkedBlockingQueue<Refund>();
        // Images are stretched to fill the view exactly, decoded as RGB_565 and cached both in
        // memory and on disk.
        this.options = new DisplayImageOptions.Builder()
        .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
        .cacheInMemory(true)
        .cacheOnDisc(true)
        .bitmapConfig(Bitmap.Config.RGB_565)
        .build();
    }
    
    public Context getContext() {
        return this.mContext;
    }

    /**
     * A null list counts as empty rather than throwing.
     */
    public int getCount() {
        return this.list==null ? 0 : this.list.size();
    }

    /**
     * Returns null for positions past the end instead of throwing.
     */
    public Refund getItem(int position) {
        return (position<this.list.size() ? this.list.get(position) : null);
    }

    /**
     * Row ids are positions, so they shift when items are inserted or removed.
     */
    public long getItemId(int position) {
        return position;
    }
    
    /**
     * Only swaps the reference; rows refresh once notifyDataSetChanged is called.
     */
    public void reload(List<Refund> objects) {
        this.list = objects;
    }

    public void addItem(Refund item) {
        this.list.add(item);
    }

    public void removeItem(int index) {
        this.list.remove(index);
    }

    public List<Refund> getAllItem() {
        return this.list;
    }

    public void clear() {
        this.list.clear();
    }

    /**
     * Each queue is cleared first so its stop marker is the next element taken, ending the worker
     * loop without processing leftover keys. Each marker matches its worker's stop test: the
     * shared STOP_SIGNAL object for presence, 0 for timeouts (which stop on <= 0), and a Refund
     * with RefundId 0 for pictures.
     */
    public void onDestroy() {
        if (this.wangwangStatusChecklist != null) {
            try {
                this.wangwangStatusChecklist.clear();
                // The presence worker compares with != (identity), so only this exact constant
                // object stops it, not an equal string.
                this.wangwangStatusChecklist.put(TradeAdapter.STOP_SIGNAL);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (this.timeoutChecklist != null) {
            try {
                this.timeoutChecklist.clear();
                this.timeoutChecklist.put(0L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (this.picDownloadList != null) {
            try {
                this.picDownloadList.clear();
                Refund refund = new Refund();
                refund.RefundId = 0L;
                this.picDownloadList.put(refund);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // wangwangStatus and timeoutMap are nulled so late onProgressUpdate callbacks, which check
        // for null, drop their results.
        this.wangwangStatus.clear();
        this.wangwangStatus = null;
        this.timeoutMap.clear();
        this.timeoutMap = null;
        // Nulling this field also stops getView from queueing more picture requests, and it ends
        // the worker's while test if the worker is not blocked in take.
        this.picDownloadList = null;
    }

    @SuppressWarnings("deprecation")
    public View getView(int position, View convertView, ViewGroup parent) {

        // Unlike getItem, this throws for an out-of-range position.
        Refund item = this.list.get(position);

        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_refund, null);
            holder = new ViewHolder();
            holder.labBuyer = (TextView)convertView.findViewById(R.id.labBuyer);
            holder.imgWangWang = (ImageView)convertView.findViewById(R.id.imgWangWang);
            holder.labStatus = (TextView)convertView.findViewById(R.id.labStatus);
            holder.pnlHeader = (LinearLayout)convertView.findViewById(R.id.pnlHeader);
            holder.labTitle = (TextView)convertView.findViewById(R.id.labTitle);
            holder.labTotalFee = (TextView)convertView.findViewById(R.id.labTotalFee);
            holder.labRefundFee = (TextView)convertView.findViewById(R.id.labRefundFee);
            holder.labReason = (TextView)convertView.findViewById(R.id.labReason);
            holder.imgPic = (ImageView)convertView.findViewById(R.id.imgPic);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }
        
        holder.labBuyer.setText(item.BuyerNick);
        holder.labTitle.setText(item.Title);
        holder.labTotalFee.setText(item.TotalFee);
        holder.labRefundFee.setText("￥" + item.RefundFee);
        holder.labReason.setText(item.Reason + "，" + item.Desc);
        
        // Black means the server's record for this refund is at least as new as the local one;
        // otherwise red flags a change. Example: the map holds 1000 ms for the id and
        // item.Modified is 1200 ms, so 1200 <= 1000 fails and the name turns red. With Modified
        // null, the name stays black whenever the id is present.
        if (this.refundModifiedMap!=null && this.refundModifiedMap.containsKey(item.RefundId) && (item.Modified==null || item.Modified.getTime()<=this.refundModifiedMap.get(item.RefundId))) {
            holder.labBuyer.setTextColor(Color.BLACK);
        } else {
            holder.labBuyer.setTextColor(Color.rgb(232, 0, 0));
        }
        
        // A null value means the lookup is pending or gave an unrecognized answer, so the icon
        // stays hidden rather than showing a stale state.
        if (this.wangwangStatus.containsKey(item.BuyerNick)) {
            if (this.wangwangStatus.get(item.BuyerNick) == null) {
                holder.imgWangWang.setVisibility(View.GONE);
            } else {
                if (this.wangwangStatus.get(item.BuyerNick)) {
                    holder.imgWangWang.setVisibility(View.VISIBLE);
                    holder.imgWangWang.setImageDrawable(this.iconOnline);
                } else {
                    holder.imgWangWang.setVisibility(View.VISIBLE);
                    holder.imgWangWang.setImageDrawable(this.iconOffline);
                }
            }
        } else if (MyApp.getShowWWStatus() && this.wangwangStatusChecklist!=null) {
            // The nick is marked pending (null) before queueing, so later redraws of rows with the
            // same buyer do not queue it again.
            holder.imgWangWang.setVisibility(View.GONE);
            this.wangwangStatus.put(item.BuyerNick, null);
            try {
                this.wangwangStatusChecklist.put(item.BuyerNick);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // One task per adapter drains the queue until it reads the TradeAdapter.STOP_SIGNAL
            // marker. Once the queue field is null, no more nicks are queued.
            if (this.asyncCheckTask == null) {
                this.asyncCheckTask = new AsyncTaskCheckWangWangStatus();
                this.asyncCheckTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
        
        // CLOSED and SUCCESS are terminal: the badge shows the status plus the modification date,
        // and no countdown is fetched.
        boolean finished = "CLOSED".equals(item.Status) || "SUCCESS".equals(item.Status);
        if (finished) {
            StringBuilder sbStatus = new StringBuilder(getStatus(item.Status));
            if (item.Modified != null) {
                sbStatus.append("，");
                sbStatus.append(StringUtils.formatDateTime(item.Modified, "yyyy-MM-dd"));
            }
            holder.labStatus.setText(sbStatus.toString());
            holder.labStatus.setBackgroundDrawable(this.bgStatusFinish);
            holder.labStatus.setTextColor(this.mContext.getResources().getColor(R.color.font_grayblack));
        } else {
            holder.labStatus.setBackgroundDrawable(this.bgStatusNormal);
            holder.labStatus.setTextColor(this.mContext.getResources().getColor(R.color.font_red_orange));
            if (this.timeoutMap.containsKey(item.RefundId)) {
                if (this.timeoutMap.get(item.RefundId) == null) {
                    holder.labStatus.setText(getStatus(item.Status));
                } else {
                    Date timeout = this.timeoutMap.get(item.RefundId);
                    // Milliseconds until the deadline; the value goes negative once the deadline
                    // has passed.
                    long remind = timeout.getTime() - System.currentTimeMillis();
                    holder.labStatus.setText(getStatus(item.Status) + "，剩" + StringUtils.formatDuration((int)(remind/1000)));
                    // The warning style applies when two days (172,800,000 ms) or less remain,
                    // including when the deadline is past. Example: 36 hours left is 129,600,000
                    // ms, so the label shows 129,600 seconds formatted as a duration, on the
                    // warning background with white text.
                    if (remind <= 2*24*60*60*1000) {
                        holder.labStatus.setBackgroundDrawable(this.bgStatusWarning);
                        holder.labStatus.setTextColor(Color.WHITE);
                    }
                }
            } else {
                holder.labStatus.setText(getStatus(item.Status));
                // Marking the id null before queueing keeps it from being queued on every redraw.
                // If the lookup finds no timeout, the entry stays null and the plain status is
                // shown.
                this.timeoutMap.put(item.RefundId, null);
                try {
                    this.timeoutChecklist.put(item.RefundId);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (this.asyncCheckTimeoutTask == null) {
                    this.asyncCheckTimeoutTask = new AsyncTaskCheckTimeout();
                    this.asyncCheckTimeoutTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        }
        
        // Hidden first so a recycled row does not keep showing another item's picture when no load
        // is started.
        holder.imgPic.setVisibility(View.GONE);
        if (item.PicPath == null) {
            // Trades already loaded in memory are tried before any network request. A found path
            // is written back to the item so later redraws skip the search.
            item.PicPath = findPicUrlFromTrades(item.Tid, item.Oid);
            if (item.PicPath != null) {
                Utility.println("foundPicUrlFromTrades["+"Nick="+item.BuyerNick+"]:"+item.PicPath);
            }
        }
        // Paths of 10 characters or fewer are treated as absent. The disk check looks for the MD5
        // name of the URL in the external cache dir. A cached file is displayed regardless of the
        // download setting; otherwise MyApp.checkDownloadPic() must allow the load.
        if (item.PicPath!=null && item.PicPath.length()>10) {
            File filePic = new File(this.mContext.getExternalCacheDir(), (new Md5FileNameGenerator()).generate(item.PicPath));
            if (filePic.exists()) {
                this.imageLoader.displayImage(item.PicPath, holder.imgPic, options, TradeAdapter.imageLoadingListener);
            } else {
                if (MyApp.checkDownloadPic()) {
                    this.imageLoader.displayImage(item.PicPath, holder.imgPic, options, TradeAdapter.imageLoadingListener);
                }
            }
        } else {
            //request PicPath
            if (System.currentTimeMillis()-item.Created.getTime() < 90L*24*60*60*1000) {
                // Only refunds created within the last 90 days (7,776,000,000 ms) get here. The
                // same item can be queued on every redraw while its path is still null, and the
                // worker's history drops the repeats.
                if (MyApp.checkDownloadPic() && this.picDownloadList!=null) {
                    try {
                        this.picDownloadList.put(item);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // One picture worker serves the adapter's lifetime; because the field is never
                    // reset, a finished task is not restarted.
                    if (this.asyncDownloadTask == null) {
                        this.asyncDownloadTask = new AsyncTaskGetPicUrl();
                        this.asyncDownloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            }
        }
        
        return convertView;
    }
    
    /**
     * Maps a refund status code to its display label. Any other value, including null, becomes
     * "未知" (unknown), since equals is called on the literal.
     */
    public static String getStatus(String status) {
        String result = null;
        // WAIT_SELLER_AGREE
        // WAIT_BUYER_RETURN_GOODS
        // WAIT_SELLER_CONFIRM_GOODS
        // SELLER_REFUSE_BUYER
        // CLOSED
        // SUCCESS
        if ("WAIT_SELLER_AGREE".equals(status)) {
            result = "等待卖家同意";
        } else if ("WAIT_BUYER_RETURN_GOODS".equals(status)) {
            result = "等待买家退货";
        } else if ("WAIT_SELLER_CONFIRM_GOODS".equals(status)) {
            result = "等待确认收货";
        } else if ("SELLER_REFUSE_BUYER".equals(status)) {
            result = "拒绝退款";
        } else if ("CLOSED".equals(status)) {
            result = "退款关闭";
        } else if ("SUCCESS".equals(status)) {
            result = "退款成功";
        } else {
            result = "未知";
        }
        return result;
    }
    
    /**
     * Same kind of mapping for goods status codes, but unmatched input, including null, returns
     * null rather than a fallback label.
     */
    public static String getGoodStatus(String status) {
        String result = null;
        // BUYER_NOT_RECEIVED
        // BUYER_RECEIVED
        // BUYER_RETURNED_GOODS
        if ("BUYER_NOT_RECEIVED".equals(status)) {
            result = "未收到货";
        } else if ("BUYER_RECEIVED".equals(status)) {
            result = "已收到货";
        } else if ("BUYER_RETURNED_GOODS".equals(status)) {
            result = "已退货";
        }
        return result;
    }
    
    /**
     * Searches MyApp.TradeList before TradeSearchResultActivity.trades and returns the PicPath of
     * the first order matching both ids. That path may itself be null, and null is also returned
     * when nothing matches.
     */
    private String findPicUrlFromTrades(Long tid, Long oid) {
        if (MyApp.TradeList != null) {
            for (Trade trade : MyApp.TradeList) {
                if (trade.Tid.equals(tid)) {
                    for (Order order : trade.Orders) {
                        if (order.Oid.equals(oid)) {
                            return order.PicPath;
                        }
                    }
                }
            }
        }
        if (TradeSearchResultActivity.trades != null) {
            for (Trade trade : TradeSearchResultActivity.trades) {
                if (trade.Tid.equals(tid)) {
                    for (Order order : trade.Orders) {
                        if (order.Oid.equals(oid)) {
                            return order.PicPath;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Single consumer of wangwangStatusChecklist. Each nick is checked by requesting only the
     * content length of a presence URL; onProgressUpdate compares that length with the known
     * online and offline sizes.
     */
    class AsyncTaskCheckWangWangStatus extends AsyncTask<Void, Object, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            while(RefundAdapter.this.wangwangStatusChecklist != null) {
                try {
                    String nick = RefundAdapter.this.wangwangStatusChecklist.take();
                    if (nick != TradeAdapter.STOP_SIGNAL) {
                        // Nicks are URL-encoded as UTF-8 because they may contain non-ASCII
                        // characters.
                        String nickcode = URLEncoder.encode(nick, "utf-8");
                        long len = WebUtils.requestContentLength("http://amos.im.alisoft.com/online.aw?v=2&uid="+nickcode+"&site=cntaobao&s=2&charset=utf-8");
                        // publishProgress hands the result to the UI thread, where the map is
                        // written; this background loop never touches the map itself.
                        publishProgress(nick, len);
                    } else {
                        break;
                    }
                } catch(InterruptedException e) {
                    // An interrupt is logged, and the loop keeps going while the queue field is
                    // non-null.
                    e.printStackTrace();
                } catch(UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }
        
        @Override
        protected void onPostExecute(Void result) {
            // Nulling the queue stops getView from queueing further nicks, so presence is looked
            // up only during this one task's lifetime.
            RefundAdapter.this.wangwangStatusChecklist = null;
            Utility.println("AsyncTaskCheckWangWangStatus:finish");
        }
        
        @Override
        protected void onCancelled() {
            super.onCancelled();
            Utility.println("AsyncTaskCheckWangWangStatus Canceled");
        }
        
        @Override
        protected void onProgressUpdate(Object... values) {
            super.onProgressUpdate(values);
            if (RefundAdapter.this.wangwangStatus != null) {
                String nick = (String)values[0];
                Long len = (Long)values[1];
                // Lengths matching neither constant leave the value null, which keeps the icon
                // hidden; the list is refreshed in either case.
                if (len.longValue() == MyApp.WANGWANG_ONLINE_SIZE) {
                    RefundAdapter.this.wangwangStatus.put(nick, true);
                } else if (len.longValue() == MyApp.WANGWANG_OFFLINE_SIZE) {
                    RefundAdapter.this.wangwangStatus.put(nick, false);
                }
                RefundAdapter.this.notifyDataSetChanged();
            }
        }
    }
    
    /**
     * Single consumer of timeoutChecklist. Each positive RefundId is sent as a taobao.refund.get
     * call that asks only for refund_id and refund_remind_timeout.
     */
    class AsyncTaskCheckTimeout extends AsyncTask<Void, Object, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            while(RefundAdapter.this.timeoutChecklist != null) {
                try {
                    Long refundId = RefundAdapter.this.timeoutChecklist.take();
                    if (refundId > 0) {
                        TopParameters parameters = new TopParameters();
                        parameters.setMethod("taobao.refund.get");
                        parameters.addFields("refund_id,refund_remind_timeout");
                        parameters.addParam("refund_id", refundId.toString());
                        RefundAdapter.this.client.api(parameters, MyApp.CurrentUserId, new TopApiListener() {
                            @Override
                            public void onComplete(JSONObject json, String content) {
                                // Answers that arrive after the task has ended, when the queue is
                                // null, are dropped without publishing.
                                if (RefundAdapter.this.timeoutChecklist != null) {
		                            try {
		                                JSONObject objRefund = TopUtil.getResponseObject(json, new String[]{"refund_get_response", "refund"});
		                                Refund refund = Refund.parseJson(objRefund);
		                                // Refunds without an active remind timeout publish
		                                // nothing, so their timeoutMap entry stays null and the
		                                // badge shows the plain status.
		                                if (refund != null && refund.RefundRemindTimeoutInfo!=null && refund.RefundRemindTimeoutInfo.ExistTimeout) {
		                                    publishProgress(refundId, refund.RefundRemindTimeoutInfo.Timeout);
		                                }
		                                
		                            } catch (JSONException e) {
		                                e.printStackTrace();
		                            }
                                }
                            }
                            @Override
                            public void onError(ApiError error) {
                                Log.e("APP", error.toString());
                            }
                            @Override
                            public void onException(Exception exception) {
                                Utility.printStackTrace(exception);
                            }
                        }, false);
                    } else {
                        break;
                    }
                } catch(InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }
        
        @Override
        protected void onPostExecute(Void result) {
            // Once this is null, the listener above discards any late answers.
            RefundAdapter.this.timeoutChecklist = null;
            Utility.println("AsyncTaskCheckWangWangStatus:finish");
        }
        
        @Override
        protected void onCancelled() {
            super.onCancelled();
            Utility.println("AsyncTaskCheckWangWangStatus Canceled");
        }
        
        @Override
        protected void onProgressUpdate(Object... values) {
            super.onProgressUpdate(values);
            if (RefundAdapter.this.timeoutMap != null) {
                Long refundId = (Long)values[0];
                Date timeout = (Date)values[1];
                // A null deadline is ignored, so the entry keeps its pending null.
                if (timeout != null) {
                    RefundAdapter.this.timeoutMap.put(refundId, timeout);
                    RefundAdapter.this.notifyDataSetChanged();
                }
            }
        }
    }
    /**
     * Single consumer of picDownloadList. It asks the trade API for the picture path of each
     * queued refund's order and writes the path into that Refund object, the same one held in the
     * adapter's list.
     */
    class AsyncTaskGetPicUrl extends AsyncTask<Void, String, Void> {
        /**
         * RefundIds already attempted during this task's life; a failed or empty lookup is not
         * retried.
         */
        private Map<Long, Object> downloadHistorys = new HashMap<Long, Object>();

        @Override
        protected Void doInBackground(Void... params) {
            while(RefundAdapter.this.picDownloadList != null) {
                try {
                    Refund item = RefundAdapter.this.picDownloadList.take();
                    // a RefundId of 0 or less stops the loop
                    if (item.RefundId > 0) {
                        // The id is recorded before the request, so a duplicate queued in the
                        // meantime is skipped whatever the outcome.
                        if (!this.downloadHistorys.containsKey(item.RefundId)) {
                            this.downloadHistorys.put(item.RefundId, null);
                            // Rechecks PicPath because getView may have filled it from loaded
                            // trades after the item was queued.
                            if (item.PicPath == null) {
                                item.PicPath = requestOrderPicPath(item.Tid, item.Oid);
                                if (item.PicPath != null) {
                                    publishProgress(item.PicPath);
                                }
                            }
                        }
                    } else {
                        break;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }
        
        /**
         * Calls taobao.trade.get for the trade, asking only for order ids and picture paths, and
         * keeps the path of the order whose Oid matches. The listener writes into a final
         * NameValue holder because an anonymous class cannot assign a local variable. The method
         * returns whatever onComplete stored by the time api returns, or null.
         */
        private String requestOrderPicPath(Long tid, final Long oid) {
            TopParameters parameters = new TopParameters();
            parameters.setMethod("taobao.trade.get");
            parameters.addFields("orders.oid,orders.pic_path");
            parameters.addParam("tid", tid.toString());
            final NameValue result = new NameValue();
            RefundAdapter.this.client.api(parameters, MyApp.CurrentUserId, new TopApiListener() {
                @Override
                public void onComplete(JSONObject json, String content) {
                    try {
                        JSONObject objTrade = TopUtil.getResponseObject(json, new String[]{"trade_get_response", "trade"});
                        Trade trade = Trade.parseJson(objTrade);
                        if (trade != null) {
                            // If several orders share the Oid, the last one scanned wins.
                            for (Order order : trade.Orders) {
                                if (order.Oid.equals(oid)) {
                                    result.Value = order.PicPath;
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                @Override
                public void onError(ApiError error) {
                    Log.e("APP", error.toString());
                }
                @Override
                public void onException(Exception exception) {
                    Utility.printStackTrace(exception);
                }
            }, false);
            return result.Value;
        }
        
        /**
         * Only triggers a redraw: the new path is already on the shared Refund, so getView picks
         * it up on the next pass.
         */
        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            if (RefundAdapter.this.picDownloadList != null) {
                RefundAdapter.this.notifyDataSetChanged();
            }
        }
        
        @Override
        protected void onPostExecute(Void result) {
            // After this, getView's null check stops it from queueing further picture lookups.
            RefundAdapter.this.picDownloadList = null;
            Utility.println("AsyncTaskDownloadPic:finish");
        }
        
        @Override
        protected void onCancelled() {
            super.onCancelled();
            Utility.println("AsyncTaskDownloadPic Canceled");
        }
    }
}
