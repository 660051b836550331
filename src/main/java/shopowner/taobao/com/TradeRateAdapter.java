/*
 * Adapts a list of trade ratings to rows and shows each buyer's online status, looked up lazily in
 * the background. getView queues each nick it has not seen, marks it pending with a null entry in
 * wangwangStatus, and starts one AsyncTaskCheckWangWangStatus the first time. The task takes nicks
 * from the queue and requests the content length of a per-nick status URL. On the UI thread it
 * records true or false and calls notifyDataSetChanged, so the rows redraw with the icon.
 * onDestroy stops the worker by clearing the queue and enqueueing TradeAdapter.STOP_SIGNAL.
 */
package shopowner.taobao.com;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taobao.top.android.TopAndroidClient;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import shopowner.taobao.com.domain.TradeRate;
import shopowner.taobao.com.util.StringUtils;
import shopowner.taobao.com.util.Utility;
import shopowner.taobao.com.util.WebUtils;

public class TradeRateAdapter extends BaseAdapter {

	private List<TradeRate> list;
	private LayoutInflater inflater;
	private Context mContext;

	private Drawable iconOnline = null;
	private Drawable iconOffline = null;

	private Drawable iconResultGood = null;
	private Drawable iconResultMedium = null;
	private Drawable iconResultBad = null;

	/**
	 * Nicks waiting for a lookup. The TradeAdapter.STOP_SIGNAL instance stops the worker, and the
	 * field is set to null after the worker ends so getView stops queueing.
	 */
	private BlockingQueue<String> wangwangStatusChecklist = null;
	/**
	 * Maps nick to status: absent means not yet queued, null means queued or unrecognised, and
	 * true or false selects the online or offline icon.
	 */
	private Map<String, Boolean> wangwangStatus = null;
	/**
	 * Created by the first getView call that queues a nick and never reset here, so at most one
	 * worker is started per adapter.
	 */
	private AsyncTaskCheckWangWangStatus asyncCheckTask = null;

	private TopAndroidClient client = null;

	public TradeRateAdapter(Context context, List<TradeRate> list) {
		this.mContext = context;
		this.inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		this.list = list;

		iconOnline = mContext.getResources().getDrawable(R.drawable.icon_wangwang_online);
		iconOffline = mContext.getResources().getDrawable(R.drawable.icon_wangwang_offline);

		iconResultGood = mContext.getResources().getDrawable(R.drawable.icon_rate_good);
		iconResultMedium = mContext.getResources().getDrawable(R.drawable.icon_rate_medium);
		iconResultBad = mContext.getResources().getDrawable(R.drawable.icon_rate_bad);

		wangwangStatus = new HashMap<String, Boolean>();
		wangwangStatusChecklist = new LinkedBlockingQueue<String>();

		client = TopAndroidClient.getAndroidClientByAppKey(MyApp.CurrentAppKey);
	}

	public Context getContext() {
		return mContext;
	}

	@Override
	public int getCount() {
		return null == list ? 0 : list.size();
	}

	@Override
	public TradeRate getItem(int position) {
		// Positions past the end give null instead of throwing; negative positions are not
		// guarded.
		return position < list.size() ? list.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Only swaps the list reference; call notifyDataSetChanged afterwards for the view to refresh.
	 */
	public void reload(List<TradeRate> list) {
		this.list = list;
	}

	public void addItem(TradeRate info) {
		list.add(info);
	}

	public void removeItem(int pos) {
		list.remove(pos);
	}

	public List<TradeRate> getAllItem() {
		return list;
	}

	public void clear() {
		list.clear();
	}

	public void onDestroy() {
		if (wangwangStatusChecklist != null) {
			try {
				// Clearing first drops pending lookups, so the worker takes the stop signal next
				// instead of after the backlog.
				wangwangStatusChecklist.clear();
				wangwangStatusChecklist.put(TradeAdapter.STOP_SIGNAL);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// With the map nulled, onProgressUpdate ignores any result still in flight.
		wangwangStatus.clear();
		wangwangStatus = null;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final TradeRate item = list.get(position);

		ViewHolder holder = null;

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_item_rate, null);

			holder = new ViewHolder();
			holder.pnlFlag = (LinearLayout) convertView.findViewById(R.id.pnlFlag);
			holder.labBuyer = (TextView) convertView.findViewById(R.id.labBuyer);
			holder.imgWangWang = (ImageView) convertView.findViewById(R.id.imgWangWang);
			holder.labCreated = (TextView) convertView.findViewById(R.id.labCreated);
			holder.imgRateResult = (ImageView) convertView.findViewById(R.id.imgRateResult);
			holder.labItemTitle = (TextView) convertView.findViewById(R.id.labItemTitle);
			holder.labRateContent = (TextView) convertView.findViewById(R.id.labRateContent);
			holder.labNoScore = (TextView) convertView.findViewById(R.id.labNoScore);
			holder.labReply = (TextView) convertView.findViewById(R.id.labReply);
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.labBuyer.setText(item.Nick);
		holder.labCreated.setText(StringUtils.formatSmartTime(item.Created, "yyyy-MM-dd HH:mm:ss"));
		// The title is followed by a yen sign and the price; e.g. with ItemPrice 59 the label ends
		// in " ￥59".
		holder.labItemTitle.setText(item.ItemTitle + " ￥" + item.ItemPrice);
		holder.labRateContent.setText(item.Content);
		if (item.ValidScore) {
			holder.labNoScore.setVisibility(View.GONE);
		} else {
			holder.labNoScore.setVisibility(View.VISIBLE);
		}
		if (item.Reply != null && item.Reply.length() > 0) {
			holder.labReply.setVisibility(View.VISIBLE);
			holder.labReply.setText("解释：" + item.Reply);
		} else {
			holder.labReply.setVisibility(View.GONE);
		}
		// A Result other than good, neutral or bad leaves the icon and flag colour already set on
		// the recycled row.
		if ("good".equals(item.Result)) {
			holder.imgRateResult.setImageDrawable(iconResultGood);
			holder.pnlFlag.setBackgroundColor(mContext.getResources().getColor(R.color.rate_good));
		} else if ("neutral".equals(item.Result)) {
			holder.imgRateResult.setImageDrawable(iconResultMedium);
			holder.pnlFlag.setBackgroundColor(mContext.getResources().getColor(R.color.rate_neutral));
		} else if ("bad".equals(item.Result)) {
			holder.imgRateResult.setImageDrawable(iconResultBad);
			holder.pnlFlag.setBackgroundColor(mContext.getResources().getColor(R.color.rate_bad));
		}

		if (wangwangStatus.containsKey(item.Nick)) {
			// A null entry is either a lookup still pending or one whose length matched neither
			// constant; in both cases the icon stays hidden.
			if (wangwangStatus.get(item.Nick) == null) {
				holder.imgWangWang.setVisibility(View.GONE);
			} else if (wangwangStatus.get(item.Nick).booleanValue()) {
				holder.imgWangWang.setVisibility(View.VISIBLE);
				holder.imgWangWang.setImageDrawable(iconOnline);
			} else {
				holder.imgWangWang.setVisibility(View.VISIBLE);
				holder.imgWangWang.setImageDrawable(iconOffline);
			}
		} else if (MyApp.getShowWWStatus() && wangwangStatusChecklist != null) {
			holder.imgWangWang.setVisibility(View.GONE);
			// Putting null before queueing marks the nick as seen, so later getView calls for the
			// same nick do not queue it again.
			wangwangStatus.put(item.Nick, null);

			try {
				wangwangStatusChecklist.put(item.Nick);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (asyncCheckTask == null) {
				asyncCheckTask = new AsyncTaskCheckWangWangStatus();
				asyncCheckTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}

		return convertView;
	}

	private class ViewHolder {
		LinearLayout pnlFlag;
		TextView labBuyer;
		ImageView imgWangWang;
		TextView labCreated;
		ImageView imgRateResult;
		TextView labItemTitle;
		TextView labRateContent;
		TextView labNoScore;
		TextView labReply;
	}

	class AsyncTaskCheckWangWangStatus extends AsyncTask<Void, Object, Void> {
		@Override
		protected Void doInBackground(Void... args) {
			// Loops until the stop signal; an interrupted take is logged and the loop waits again.
			while (wangwangStatusChecklist != null) {
				String nick = "";
				try {
					nick = wangwangStatusChecklist.take();
					// This is an identity comparison: only the exact STOP_SIGNAL instance ends the
					// loop, not an equal string.
					if (nick == TradeAdapter.STOP_SIGNAL) {
						break;
					}

					// The nick is URL-encoded as UTF-8 before it goes into the uid query
					// parameter.
					String nickcode = URLEncoder.encode(nick, "utf-8");
					long len = WebUtils
							.requestContentLength("http://amos.im.alisoft.com/online.aw?v=2&uid="
									+ nickcode + "&site=cntaobao&s=2&charset="
									+ "utf-8");

					Utility.println("AsyncTaskCheckWangWangStatus[" + nick + "]:" + len);

					// len is boxed to Long here, and onProgressUpdate casts it back.
					publishProgress(nick, len);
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

			if (wangwangStatus != null) {
				String nick = (String) values[0];
				Long len = (Long) values[1];
				// Status is inferred from the response length alone. A length equal to
				// MyApp.WANGWANG_ONLINE_SIZE means online and one equal to WANGWANG_OFFLINE_SIZE
				// means offline. Any other length leaves the null entry, so the icon stays hidden.
				if (len.longValue() == MyApp.WANGWANG_ONLINE_SIZE) {
					wangwangStatus.put(nick, true);
				} else if (len.longValue() == MyApp.WANGWANG_OFFLINE_SIZE) {
					wangwangStatus.put(nick, false);
				}

				notifyDataSetChanged();
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			// Runs on the UI thread once the stop signal has ended the loop.
			wangwangStatusChecklist = null;
			Utility.println("AsyncTaskCheckWangWangStatus:finish");
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			Utility.println("AsyncTaskCheckWangWangStatus Canceled");
		}
	}
}
