/*
 * Builds a pick list of products to ship from the shop's trades that are waiting for the seller to
 * send goods, and shows it under two tabs for waiting and completed quantities. loadData starts
 * AsyncTaskRequestTrade, which pages through the sold-trades API in the background. Its
 * onPostExecute turns the trades into one TakeListItem per product and SKU, sorts them and merges
 * in completed counts stored in DBTakeList. It then stores them in the public items list and
 * rebuilds the tabs. The child tab activities read and change that shared list and call
 * refreshTitleNum to update the totals shown on the radio buttons.
 */
package shopowner.taobao.com;

import android.app.Activity;
import android.app.TabActivity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.Toast;

import com.taobao.top.android.TopAndroidClient;
import com.taobao.top.android.TopParameters;
import com.taobao.top.android.api.ApiError;
import com.taobao.top.android.api.TopApiListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import shopowner.taobao.com.domain.Order;
import shopowner.taobao.com.domain.Trade;
import shopowner.taobao.com.entity.TakeListItem;
import shopowner.taobao.com.entity.TakeListItemOrder;
import shopowner.taobao.com.sqlite.DBTakeList;
import shopowner.taobao.com.util.StringUtils;
import shopowner.taobao.com.util.TopUtil;
import shopowner.taobao.com.util.Utility;

public class TabTradeTakeListActivity extends TabActivity implements View.OnClickListener {

	public static final String TAB_COMP = "TabComp";
	public static final String TAB_WAIT = "TabWait";

	private Button btnBack, btnSend;
	private ProgressBar progHeader;
	private RadioGroup group;

	private TabHost tabHost;

	public List<TakeListItem> items;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without a current app key no API call can be made, so the user is sent to the shop
		// manager screen and this screen closes.
		if (MyApp.CurrentAppKey == null) {
			Intent intent = new Intent(this, ShopManagerActivity.class);
			startActivity(intent);
			finish();
		} else {
			this.setContentView(R.layout.tab_tradetakelist);
			btnBack = (Button) findViewById(R.id.btnBack);
			btnBack.setOnClickListener(this);
			progHeader = (ProgressBar) findViewById(R.id.progHeader);
			group = (RadioGroup) findViewById(R.id.grpTopTab);

			tabHost = this.getTabHost();
			// Only the waiting tab exists until data arrives; bindData later clears it and adds
			// both tabs.
			tabHost.addTab(tabHost
					.newTabSpec(TAB_WAIT)
					.setIndicator(TAB_WAIT)
					.setContent(new Intent(this, TabTradeTakeListWaitActivity.class)));

			group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					// Checks made before any data has loaded are ignored, since the completed tab
					// does not exist yet.
					if (items != null) {
						switch (checkedId) {
						case R.id.rdoWait:
							tabHost.setCurrentTabByTag(TAB_WAIT);
							break;
						case R.id.rdoComp:
							tabHost.setCurrentTabByTag(TAB_COMP);
							break;
						}
					}
				}
			});

			btnSend = (Button) findViewById(R.id.btnSend);
			btnSend.setOnClickListener(this);

			// The tab switcher stays hidden until bindData shows it after a successful load.
			group.setVisibility(View.GONE);

			loadData();
		}
	}

	/**
	 * Checking a radio button fires the group listener, which selects the matching tab once items
	 * is set.
	 */
	public void switchTab(int resId) {
		group.check(resId);
	}

	public void setTabText(int tabId, String text) {
		RadioButton rdo = (RadioButton) this.findViewById(tabId);
		if (rdo != null) {
			rdo.setText(text);
		}
	}

	public String getTabText(int tabId) {
		RadioButton rdo = (RadioButton) this.findViewById(tabId);
		if (rdo != null) {
			return rdo.getText().toString();
		} else {
			return null;
		}
	}

	/**
	 * The progress bar and the send button are shown in turn, so only one of them is visible.
	 */
	public void setWaiting(boolean waiting) {
		if (waiting) {
			progHeader.setVisibility(View.VISIBLE);
			btnSend.setVisibility(View.GONE);

		} else {
			progHeader.setVisibility(View.GONE);
			btnSend.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The send button stays hidden until the task finishes without error, so an email cannot be
	 * built from a missing list.
	 */
	public void loadData() {
		btnSend.setVisibility(View.GONE);
		progHeader.setVisibility(View.VISIBLE);

		Utility.println(this + ".loadData()");
		AsyncTaskRequestTrade task = new AsyncTaskRequestTrade(this);
		task.execute();
	}

	/**
	 * Merges every order of every trade into one item per product and SKU, adding a buyer row for
	 * each order and summing its Num into the item's Num. For example, two orders of NumIid 123
	 * and SkuId "45" with Num 1 and 2 give one item with Num 3 and two buyers.
	 */
	private List<TakeListItem> BuildTradeTakeList(List<Trade> trades) {
		List<TakeListItem> items = new ArrayList<TakeListItem>();
		Map<String, TakeListItem> map = new HashMap<String, TakeListItem>();
		for (Trade trd : trades) {
			for (Order ord : trd.Orders) {
				// The key is NumIid and SkuId joined by ":". NumIid 123 with SkuId "45" gives
				// "123:45"; a null SkuId gives "123:null".
				String key = new StringBuilder(String.valueOf(ord.NumIid))
						.append(':').append(ord.SkuId).toString();

				TakeListItem item;
				// The first order seen for a key supplies the item's product details; later orders
				// only add buyers.
				if (!map.containsKey(key)) {
					item = new TakeListItem();
					item.NumIid = ord.NumIid;
					if (ord.SkuId != null)
						item.SkuId = Long.parseLong(ord.SkuId);
					item.Title = ord.Title;
					item.PicUrl = ord.PicPath;
					item.OuterId = ord.OuterIid;
					item.SkuOuterId = ord.OuterSkuId;
					item.SkuName = ord.SkuPropertiesName;
					item.Buyers = new ArrayList<TakeListItemOrder>();

					map.put(key, item);
				} else {
					item = map.get(key);
					// A later order can fill in an outer id that the first order with this key
					// lacked.
					if (item.OuterId == null && ord.OuterIid != null) {
						item.OuterId = ord.OuterIid;
					}
				}

				TakeListItemOrder buyer = new TakeListItemOrder();
				buyer.Oid = ord.Oid;
				buyer.BuyerName = trd.BuyerNick;
				buyer.City = trd.ReceiverCity;
				buyer.Num = ord.Num;
				buyer.SellerFlag = trd.SellerFlag;
				item.Buyers.add(buyer);
				item.Num += buyer.Num;
			}
		}

		// HashMap order is not meaningful; the sort below sets the final order.
		for (String key : map.keySet()) {
			items.add(map.get(key));
		}

		// 排序
		Collections.sort(items, new Comparator<TakeListItem>() {
			public int compare(TakeListItem lhs, TakeListItem rhs) {
				String lhs_sort = buildSortKey(lhs);
				String rhs_sort = buildSortKey(rhs);
				// Plain string comparison, so outer ids sort character by character, not by
				// numeric value.
				return lhs_sort.compareTo(rhs_sort);
			}
		});

		loadCompletedRecord(items);

		return items;
	}

	/**
	 * Items without an OuterId get a fixed placeholder prefix, so they group together at that
	 * character's place in string order, followed by the padded NumIid so each product stays
	 * together. SkuName then orders the variants within one outer id or product.
	 */
	private String buildSortKey(TakeListItem item) {
		StringBuilder key = new StringBuilder();
		if (item.OuterId != null) {
			key.append(item.OuterId);
		} else {
			key.append("\u7a13");
			// Padding to 20 digits makes string order match numeric order, for example 123 becomes
			// "00000000000000000123" and sorts before 1000.
			key.append(String.format(Locale.US, "%020d", item.NumIid));
		}
		if (item.SkuName != null) {
			key.append(item.SkuName);
		}
		return key.toString();
	}

	/**
	 * Looks up the stored completed count for every buyer order and sums them per item. For
	 * example, buyers with Completed 2 and 1 give item.Completed 3. Buyers whose Oid has no stored
	 * record keep their current Completed value and add nothing to the total.
	 */
	private void loadCompletedRecord(List<TakeListItem> items) {
		// The oids are joined with commas, for example "11,12,13", to query all of them in one
		// database call.
		StringBuilder oids = new StringBuilder();
		for (TakeListItem item : items) {
			if (item.Buyers != null) {
				for (TakeListItemOrder buyer : item.Buyers) {
					if (oids.length() > 0) {
						oids.append(",");
					}
					oids.append(buyer.Oid);
				}
			}
		}

		DBTakeList db = new DBTakeList(this);
		Map<Long, Integer> completeds = db.getList(oids.toString());
		Utility.println("completeds:" + completeds);
		// The database is closed right after the single read, before the counts are applied.
		db.close();

		for (TakeListItem item : items) {
			if (item.Buyers != null) {
				for (TakeListItemOrder buyer : item.Buyers) {
					if (oids.length() > 0) {
						oids.append(",");
					}
					oids.append(buyer.Oid);
				}
			}
		}

		for (TakeListItem item : items) {
			Long completed = 0L;
			if (item.Buyers != null) {
				for (TakeListItemOrder buyer : item.Buyers) {
					if (completeds.containsKey(buyer.Oid)) {
						buyer.Completed = (long) completeds.get(buyer.Oid).intValue();
						completed += buyer.Completed;
					}
				}
			}
			item.Completed = completed;
		}
	}

	/**
	 * Items must already be assigned before this runs, because the radio listener ignores checks
	 * while items is null.
	 */
	private void bindData() {
		tabHost.clearAllTabs();

		Intent inWaits = new Intent(this, TabTradeTakeListWaitActivity.class);
		// Both tabs are recreated with CLEAR_TOP, so each child activity starts again and reads
		// the new items list.
		inWaits.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		tabHost.addTab(tabHost.newTabSpec(TAB_WAIT).setIndicator(TAB_WAIT)
				.setContent(inWaits));

		Intent inComps = new Intent(this, TabTradeTakeListCompletedActivity.class);
		inComps.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		tabHost.addTab(tabHost.newTabSpec(TAB_COMP)
				.setIndicator(TAB_COMP).setContent(inComps));
		group.setVisibility(View.VISIBLE);

		// Checking the waiting button switches to the waiting tab through the group listener.
		group.check(R.id.rdoWait);
		refreshTitleNum();
	}

	/**
	 * Waiting counts are Num minus Completed for each item. For example, an item with Num 5 and
	 * Completed 2 adds 3 to waiting and 2 to completed.
	 */
	public void refreshTitleNum() {
		Long waits = 0L;
		Long comps = 0L;
		for (TakeListItem item : items) {
			comps += item.Completed;
			waits += (item.Num - item.Completed);
		}
		setTabText(R.id.rdoWait, getString(R.string.trade_take_list_wait, waits));
		setTabText(R.id.rdoComp, getString(R.string.trade_take_list_comp, comps));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			finish();
			break;

		case R.id.btnSend:
			try {
				Intent it = new Intent(Intent.ACTION_SENDTO);
				it.setData(Uri.parse("mailto:"));
				// The subject is the label of the selected tab followed by today's date.
				it.putExtra(Intent.EXTRA_SUBJECT, getTabText(group.getCheckedRadioButtonId())
						+ " - "
						+ StringUtils.formatDateTime(new Date(), "yyyy-MM-dd"));
				it.putExtra(Intent.EXTRA_TEXT, getGoodsListText());
				startActivity(it);
			}
			catch (ActivityNotFoundException e) {
				Utility.showToast(this, R.string.error_sendto_email, Toast.LENGTH_LONG);
			}
			break;
		}
	}

	/**
	 * Builds the email body for the selected tab. Mode 1 lists the quantities still waiting, and
	 * mode 2 lists the completed ones.
	 */
	private String getGoodsListText() {
		int mode = group.getCheckedRadioButtonId() == R.id.rdoWait ? 1 : 2;

		StringBuilder result = new StringBuilder();
		Long numIid = 0L;
		String name;
		for (TakeListItem item : items) {
			// In waiting mode fully completed items are skipped, and in completed mode items with
			// nothing completed are skipped.
			if ((mode == 1 && item.Completed >= item.Num)
					|| (mode == 2 && item.Completed <= 0)) {
				continue;
			}
			// A product header line is written only when NumIid differs from the last one written,
			// so adjacent variants of one product share one header.
			if (!item.NumIid.equals(numIid)) {
				numIid = item.NumIid;
				if (item.OuterId != null) {
					name = "[" + item.OuterId + "] " + item.Title;
				} else {
					name = item.Title;
				}
				result.append(name);
				result.append("\n");
			}
			String sku = item.SkuName == null ? getString(R.string.trade_take_list_nosku) : TopUtil.getSkuPropsName(item.SkuName, false);
			if (item.SkuOuterId != null) {
				sku = "\t\t[" + item.SkuOuterId + "] " + sku;
			}
			result.append(sku);
			Long num = item.Completed;
			if (mode == 1) {
				num = item.Num - item.Completed;
			}
			// The quantity is the remaining count in waiting mode and the completed count in
			// completed mode, for example " (3件)".
			result.append(" (" + num + "件)\n");
		}

		return result.toString();
	}

	class AsyncTaskRequestTrade extends AsyncTask<Void, Void, List<Trade>> {

		private Activity context;

		/**
		 * Both flags are set only by the API callbacks in requestTrade and are read by the paging
		 * loop.
		 */
		private boolean haveMore = true;
		private String error = null;

		public AsyncTaskRequestTrade(Activity context) {
			this.context = context;
		}

		@Override
		protected List<Trade> doInBackground(Void... args) {
			Utility.println(this + ".AsyncTaskRequestTrade.doInBackground()");

			List<Trade> result = new ArrayList<Trade>();
			// Pages are requested from 1 upward. The loop ends only once a callback clears
			// haveMore or sets error, so a page whose callback changes neither is followed by
			// another request.
			for (int pageIndex = 1; this.haveMore && this.error == null; pageIndex++) {
				List<Trade> trades = requestTrade(pageIndex);
				if (trades != null && trades.size() > 0) {
					result.addAll(trades);
				}
			}
			return result;
		}

		private List<Trade> requestTrade(int pageIndex) {
			// Filled by the onComplete callback; it is returned empty if the callback has not
			// added to it.
			List<Trade> result = new ArrayList<Trade>();

			TopParameters params = new TopParameters();
			params.setMethod("taobao.trades.sold.get");
			params.addFields("tid,buyer_nick,receiver_city,seller_flag,has_buyer_message,orders.oid,orders.title,orders.num,orders.num_iid,orders.status,orders.outer_iid,orders.outer_sku_id,orders.sku_id,orders.sku_properties_name,orders.refund_status,orders.pic_path");
			params.addParam("type", "guarantee_trade,cod,fenxiao");
			// use_has_next makes the response carry a has_next flag instead of a total count, and
			// that flag drives the paging.
			params.addParam("use_has_next", "true");
			params.addParam("page_size", "50");
			params.addParam("page_no", String.valueOf(pageIndex));
			params.addParam("status", "WAIT_SELLER_SEND_GOODS");

			TopAndroidClient client = TopAndroidClient
					.getAndroidClientByAppKey(MyApp.CurrentAppKey);
			client.api(params, MyApp.CurrentUserId, new TopApiListener() {
				@Override
				public void onComplete(JSONObject resultJson, String sourceJson) {
					try {
						// 解析trades
						JSONArray objTrades = TopUtil.getResponseArray(resultJson, new String[] { "trades_sold_get_response", "trades", "trade" });
						if (objTrades != null) {
							for (int i = 0; i < objTrades.length(); i++) {
								Trade trd = Trade.parseJson(objTrades.getJSONObject(i));
								if (trd != null) {
									// 排除已经交易关闭或已退款的
									for (int j = trd.Orders.size() - 1; j >= 0; j--) {
										if ("TRADE_CLOSED_BY_TAOBAO".equals(trd.Orders.get(j).Status)) {
											trd.Orders.remove(j);
										}
										else if ("SUCCESS".equals(trd.Orders.get(j).RefundStatus)) {
											trd.Orders.remove(j);
										}
									}
									// Trades with no orders left after filtering are left out
									// entirely.
									if (trd.Orders.size() > 0) {
										result.add(trd);
									}
								}
							}
						}

						// 判断是否有下一页
						JSONObject objHaveMore = TopUtil.getResponseObject(resultJson, new String[] { "trades_sold_get_response" });
						// A missing response object also stops paging, so a malformed reply cannot
						// loop forever.
						if (objHaveMore == null || !objHaveMore.getBoolean("has_next")) {
							haveMore = false;
						}
					}
					catch (JSONException e) {
						e.printStackTrace();
						error = getString(R.string.error_parsejson_fail);
					}
				}

				@Override
				public void onError(ApiError error) {
					Log.e("APP", error.toString());
					AsyncTaskRequestTrade.this.error = Utility.getErrorText(error);
					// Only errors whose sub code starts with "isv." are reported, together with
					// the request parameters.
					if (error.getSubCode() != null && error.getSubCode().startsWith("isv.")) {
						Utility.reportError(MyApp.getInstance(), params.toString(), error);
					}
				}

				@Override
				public void onException(Exception e) {
					Utility.printStackTrace(e);
					error = getString(R.string.error_NetWorkErr);
				}
			}, false);

			return result;
		}

		@Override
		protected void onPostExecute(List<Trade> result) {
			Utility.println(this + ".trades:" + result + ",error:" + error);

			// 网络请求完毕
			progHeader.setVisibility(View.GONE);

			// 列表数据加载完毕处理
			if (error != null) {
				// On any error the list is not built, so items keeps its previous value.
				Utility.showToast(context, error, Toast.LENGTH_LONG);
				btnSend.setVisibility(View.GONE);
			}
			else {

				btnSend.setVisibility(View.VISIBLE);

				// 列表数据加载成功后，绑定数据列表
				items = BuildTradeTakeList(result);
				bindData();
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			Utility.println("AsyncTaskRequestPushOption Canceled");
		}
	}
}
