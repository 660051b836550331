/*
 * Shows the seller's sold trades in a pull-to-refresh list split into seven categories, each
 * cached in the static tradeMap under its title string resource id so the cache outlives the
 * activity. onCreate sends the user to shop management when no app key is set. Otherwise it builds
 * the views and shop icon, then either fetches the first page or rebinds cached data. Full loads
 * go through requestTradeList, which pages backwards by creation time into one category's list.
 * Incremental refreshes go through requestIncrementTradeList, which fetches trades modified since
 * lastIncrementTime and merges each into every matching list via assign. Network callbacks switch
 * to the UI thread before touching views, and per-category totals live in TotalTradeMonitor at
 * indices 0 to 6.
 */
package shopowner.taobao.com;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.taobao.top.android.TopAndroidClient;
import com.taobao.top.android.TopParameters;
import com.taobao.top.android.api.ApiError;
import com.taobao.top.android.api.TopApiListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import shopowner.taobao.com.domain.Order;
import shopowner.taobao.com.domain.Shop;
import shopowner.taobao.com.domain.Trade;
import shopowner.taobao.com.sqlite.DBTakeList;
import shopowner.taobao.com.util.StringUtils;
import shopowner.taobao.com.util.TopUtil;
import shopowner.taobao.com.util.Utility;
import shopowner.taobao.com.view.PullToRefreshView;

/**
 * 淘宝订单列表
 * 
 */
public class TabTradeActivity extends Activity implements View.OnClickListener,
		PullToRefreshView.OnHeaderRefreshListener {

	/** 进度滚动条 */
	private ProgressBar progHeader;
	/** 标题按钮 */
	private Button btnTitle;
	/** 顶端查询按钮 */
	private Button btnSearch;
	/** 等待提示 */
	private LinearLayout pnlWaiting;
	/** 列表数据为空时显示(下拉刷新) */
	private PullToRefreshView pnlWhenEmpty;
	/** 下拉刷新控件 */
	private PullToRefreshView mPullToRefreshView;
	/** 列表控件 */
	private ListView listView;
	/** 最后一行:载入更多 */
	private View listFooter;
	/** 载入更多按钮 */
	private Button btnLoadMore = null;
	/** 启动等待提示 */
	private LinearLayout pnlWaitingMore = null;
	/** 顶端图标 */
	private ImageView imgIcon;

	/** 客户端对象 */
	private TopAndroidClient client = null;
	/** 列表适配器 */
	private TradeAdapter adapter = null;
	/** 是否还有更多(服务端是否有同一个分类的订单未返回) */
	private boolean haveMore = true;

	/** 当前列表页大小 */
	private Integer PAGE_SIZE = 20;
	/** 增量更新上次更新时间 */
	private static long lastIncrementTime = 0;
	/** 当前显示订单分类(缺省为全部) */
	private static int CurrentTradeCategory = R.string.trade_title_all;

	/** 缓存每个列表分类的订单 */
	public static Map<Integer, List<Trade>> tradeMap;
	/** 图片缓存管理 */
	private ImageLoader imageLoader = ImageLoader.getInstance();
	/** 图片管理配置 */
	private DisplayImageOptions options;

	/**
	 * 新建一个Activity. (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 判断当前有无登录用户
		if (MyApp.CurrentAppKey == null) {
			// 跳转到店铺管理画面
			Intent intent = new Intent(this, ShopManagerActivity.class);
			// With no current app key there is no client to query, so the user is sent to choose a
			// shop and this screen is closed instead of staying empty.
			startActivity(intent);
			finish();
		} else {
			// 显示我的订单画面。
			setContentView(R.layout.tab_trade);
			// 初始化客户端
			client = TopAndroidClient
					.getAndroidClientByAppKey(MyApp.CurrentAppKey);
			// 初始话图片缓存管理
			options = new DisplayImageOptions.Builder().imageScaleType(
					ImageScaleType.EXACTLY_STRETCHED).cacheInMemory(true)
					.cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565)
					.displayer(new RoundedBitmapDisplayer(6)).build();

			// 初始化界面
			initView();
			// 设置默认公司图标,防止闪烁
			if (MyApp.CurrentShopIcon == null) {
				// 初始化公司默认图标
				if (MyApp.getDefaultShopIcon() == null) {
					Drawable myIcon = getResources().getDrawable(
							R.drawable.icon_shop);
					BitmapDrawable bd = (BitmapDrawable) myIcon;
					Bitmap bmp = bd.getBitmap();
					MyApp.setDefaultShopIcon(Utility.toRoundCorner(bmp, 6,
							true));
				}
				// The rounded default icon is shown at once, while loadShopInfo fetches the real
				// logo asynchronously and later replaces it through setShopIcon.
				imgIcon.setImageBitmap(MyApp.getDefaultShopIcon());

				// 取得店铺logo
				loadShopInfo();
			} else {
				// 设置公司图标
				setShopIcon(MyApp.CurrentShopIcon);
			}

			// 取得每页显示件数
			PAGE_SIZE = MyApp.getPageSize();
			// 取得默认显示的界面
			CurrentTradeCategory = MyApp.getDefaultTradeList();
			// 判断是否已经加载过订单列表
			if (tradeMap == null) {
				// Created only once per process because the field is static. All seven category
				// lists are made up front so tradeMap.get(category) returns a list for every
				// selectable category, which bindList, requestTradeList and the category dialog
				// rely on.
				tradeMap = new HashMap<Integer, List<Trade>>();

				tradeMap.put(R.string.trade_title_all, new ArrayList<Trade>());
				tradeMap.put(R.string.trade_title_waitpay,
						new ArrayList<Trade>());
				tradeMap.put(R.string.trade_title_waitsend,
						new ArrayList<Trade>());
				tradeMap.put(R.string.trade_title_sended, new ArrayList<Trade>());
				tradeMap.put(R.string.trade_title_cod, new ArrayList<Trade>());
				tradeMap.put(R.string.trade_title_finished,
						new ArrayList<Trade>());
				tradeMap.put(R.string.trade_title_closed, new ArrayList<Trade>());
				// MyApp.TradeList points to the same list object as the "all" category.
				// requestTradeList clears and refills that list in place instead of replacing it,
				// so this alias keeps seeing current data.
				MyApp.TradeList = tradeMap.get(R.string.trade_title_all);

				// The stored default category may not be one of the seven keys, so it falls back
				// to "all" before anything reads tradeMap with it.
				if (!tradeMap.containsKey(CurrentTradeCategory)) {
					CurrentTradeCategory = R.string.trade_title_all;
				}
				// 更新订单列表
				loadTrades(CurrentTradeCategory);
			} else {
				// Same fallback as on first load; here the cached lists are rebound without a
				// request, and gotop is passed as true.
				if (!tradeMap.containsKey(CurrentTradeCategory)) {
					CurrentTradeCategory = R.string.trade_title_all;
				}
				// 显示当前分类下订单
				bindList(CurrentTradeCategory, true);
			}
		}
	}

	/**
	 * 切回前台时刷新订单数量、确认完成记录及订单列表。 (non-Javadoc)
	 * 
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// Category totals are requested only while the monitor holds none; totalListener updates
		// the title when they arrive.
		if (TotalTradeMonitor.isNull()) {
			TotalTradeMonitor.requestTotalNum(this, totalListener);
		}
		// 取得确认完成单据
		if (MyApp.TakeCompleteds == null) {
			// Completed-take records are read from the local database only when none are loaded
			// yet; later reloads happen after each fetch that adds trades.
			loadCompletedRecord();
		}
		// 重新读取界面内容
		if (adapter != null) {
			// Redraws rows in case trades were changed in place while another screen was in front.
			adapter.notifyDataSetChanged();
		}
		Utility.println("TabTradeActivity.lastIncrementTime:"
				+ StringUtils.formatDateTime(new Date(lastIncrementTime),
						"yyyy-MM-dd HH:mm:ss"));
		// 23小时以内才进行增量更新
		if (lastIncrementTime > 0
				&& (System.currentTimeMillis() - lastIncrementTime) <= (86400000 - 3600000)) {
			waitingForRefreshTrades(true);
			// The start time is moved 5 minutes earlier to cover client/server clock difference.
			// For example, a last sync at 10:00:00 queries from 09:55:00, and any overlap is
			// absorbed because assign updates existing trades rather than duplicating them.
			requestIncrementTradeList(StringUtils.formatDateTime(new Date(
					lastIncrementTime - 5 * 60 * 1000), "yyyy-MM-dd HH:mm:ss"),
					1);
		} else {
			// 更新整个订单列表
			loadTrades(CurrentTradeCategory);
		}
	}

	/**
	 * 初始化可视控件.
	 */
	private void initView() {
		progHeader = (ProgressBar) findViewById(R.id.progHeader);

		// 标题按钮(显示当前订单类型，点击时变换订单类型)
		btnTitle = (Button) findViewById(R.id.btnTitle);
		btnTitle.setOnClickListener(this);
		// 查询按钮(显示查询画面)
		btnSearch = (Button) findViewById(R.id.btnSearch);
		btnSearch.setOnClickListener(this);
		/**
		 * 等待画面
		 */
		pnlWaiting = (LinearLayout) findViewById(R.id.pnlWaiting);
		// Both waiting panels start hidden; loadTrades shows pnlWaiting and the response callbacks
		// hide it again.
		pnlWaiting.setVisibility(View.GONE);

		pnlWhenEmpty = (PullToRefreshView) this
				.findViewById(R.id.pnlWhenEmpty);
		pnlWhenEmpty.setVisibility(View.GONE);
		// The empty-state panel and the list panel share this activity as refresh listener, so
		// pulling on either one runs refreshTrades.
		pnlWhenEmpty.setOnHeaderRefreshListener(this);
		mPullToRefreshView = (PullToRefreshView) findViewById(R.id.main_pull_refresh_view);
		mPullToRefreshView.setOnHeaderRefreshListener(this);

		listView = (ListView) findViewById(R.id.ListView01);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {

				// The click position counts header views too, so they are subtracted to get the
				// adapter index.
				Trade trade = adapter.getItem(pos - listView.getHeaderViewsCount());
				// 跳转到明细画面。
				Intent intent = new Intent(TabTradeActivity.this,
						TradeDetailActivity.class);
				intent.putExtra("Tid", trade.Tid);
				// The detail screen receives both the trade id and the trade's JSON form.
				intent.putExtra("Json", trade.toJson());
				startActivity(intent);
			}
		});

		// 载入更多按钮控件
		listFooter = getLayoutInflater().inflate(R.layout.list_foot_more, null);
		listFooter.setVisibility(View.GONE);
		btnLoadMore = (Button) listFooter.findViewById(R.id.btnLoadMore);
		btnLoadMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Paging uses the creation time of the last row as the end_created bound. The list
				// is kept newest first, so this is the oldest loaded trade; with no rows, the
				// current time is used.
				Date lastDate = new Date();
				if (adapter != null
						&& adapter.getAllItem().size() > 0) {
					lastDate = adapter.getItem(
							adapter.getCount() - 1).Created;
				}
				requestTradeList(CurrentTradeCategory, StringUtils
						.formatDateTime(lastDate, "yyyy-MM-dd HH:mm:ss"));
				// 显示等待画面，隐藏按钮
				pnlWaitingMore.setVisibility(View.VISIBLE);
				// The button stays hidden until the response rebinds the footer in bindList, or
				// until showErrorText restores it after a failure.
				btnLoadMore.setVisibility(View.GONE);
			}
		});

		// 载入更多等待画面
		pnlWaitingMore = (LinearLayout) listFooter
				.findViewById(R.id.pnlWaitingMore);
		pnlWaitingMore.setVisibility(View.GONE);
		// The footer is added as not selectable so taps on it never reach onItemClick. It is added
		// here, before bindList sets the adapter, which older ListView versions require.
		listView.addFooterView(listFooter, null, false);

		// 显示并刷新公司图片
		imgIcon = (ImageView) findViewById(R.id.imgIcon);
		// 初始化公司默认图标
		if (MyApp.getDefaultShopIcon() == null) {
			Drawable myIcon = getResources()
					.getDrawable(R.drawable.icon_shop);
			BitmapDrawable bd = (BitmapDrawable) myIcon;
			MyApp.setDefaultShopIcon(Utility.toRoundCorner(bd.getBitmap(),
					6, true));
		}
		// 设置公司图标
		imgIcon.setImageBitmap(MyApp.getDefaultShopIcon());
		// Tapping the shop icon opens MyShopDialog through onClick.
		imgIcon.setOnClickListener(this);
	}

	/**
	 * 载入店铺信息。 取得店铺Logo Url。
	 */
	private void loadShopInfo() {
		// Requests only the shop's pic_path for the current user's nick.
		TopParameters params = new TopParameters();
		params.setMethod("taobao.shop.get");
		params.addFields("pic_path");
		params.addParam("nick", MyApp.CurrentUserNick);

		TopAndroidClient client = TopAndroidClient.getAndroidClientByAppKey("YOUR_APP_KEY");

		// This call passes no user id, unlike the trade requests that pass MyApp.CurrentUserId.
		client.api(params, null, new TopApiListener() {

			@Override
			public void onComplete(JSONObject json, String response) {
				// The callback can arrive after the activity has been closed, so nothing is done
				// in that case.
				if (!TabTradeActivity.this.isFinishing()) {
					try {
						JSONObject objShop = TopUtil.getResponseObject(
								json, new String[] { "shop_get_response",
										"shop" });
						Shop shop = Shop.parseJson(objShop);
						if (shop != null && shop.PicPath != null
								&& shop.PicPath.length() > 0) {
							// The API returns a relative logo path, so a fixed logo host prefix is
							// added to give the image loader a full URL. An empty or missing path
							// leaves the default icon in place.
							shop.PicPath = "http://logo.taobao.com/shop-logo"
									+ shop.PicPath;
							// The URL is stored in memory and saved with the shop info, so the
							// next onCreate takes the setShopIcon branch and skips this request.
							MyApp.CurrentShopIcon = shop.PicPath;
							MyApp.putShopInfo(MyApp.CurrentUserNick, null,
									null, shop.PicPath, null);
							// 显示店铺图标
							TabTradeActivity.this.setShopIcon(shop.PicPath);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onError(ApiError error) {
				Log.e("APP", error.toString());

				// Only errors whose sub-code starts with "isv." are reported through
				// Utility.reportError; all others are only logged.
				if (error.getSubCode() != null
						&& error.getSubCode().startsWith("isv.")) {
					// 上报错误
					Utility.reportError(MyApp.getInstance(),
							params.toString(), error);
				}
			}

			@Override
			public void onException(Exception exception) {
				Utility.printStackTrace(exception);
			}
		}, true);
	}

	/**
	 * 加载订单。 显示等待画面，并启动订单加载动作。
	 * 
	 * @param category
	 *            订单分类。
	 */
	private void loadTrades(int category) {
		// 显示等待画面
		pnlWaiting.setVisibility(View.VISIBLE);
		// The empty-state panel is hidden while loading, so an empty list does not show the empty
		// message before the answer arrives.
		pnlWhenEmpty.setVisibility(View.GONE);

		// 显示刷新动画
		waitingForRefreshTrades(true);

		// 启动异步访问。
		requestTradeList(category, null);
	}

	/**
	 * 显示当前订单分类下图表。数据为空时显示"空"画面。
	 * 
	 * @param category
	 */
	private void bindList(int category, boolean gotop) {
		List<Trade> trades = tradeMap.get(category);
		if (adapter == null) {
			adapter = new TradeAdapter(this, trades);
			listView.setAdapter(adapter);
		} else {
			if (trades != adapter.getAllItem()) {
				adapter.reload(trades);
			}
			adapter.notifyDataSetChanged();
		}

		// 显示载入更多画面
		if (haveMore) {
			listFooter.setVisibility(View.VISIBLE);
			btnLoadMore.setVisibility(View.VISIBLE);
			pnlWaitingMore.setVisibility(View.GONE);
		} else {
			listFooter.setVisibility(View.GONE);
		}
		if (adapter.getCount() > 0) {
			pnlWhenEmpty.setVisibility(View.GONE);
			mPullToRefreshView.setVisibility(View.VISIBLE);
		} else {
			pnlWhenEmpty.setVisibility(View.VISIBLE);
			mPullToRefreshView.setVisibility(View.GONE);
		}

		// 显示标题
		btnTitle.setText(getString(CurrentTradeCategory) + "("
				+ getTradeTotalNum(CurrentTradeCategory) + ")");
	}

	/**
	 * 启动线程访问订单列表。
	 * 
	 * @param category
	 * @param createdBefore
	 */
	private void requestTradeList(final int category, final String createdBefore) {
		final TopParameters params = new TopParameters();
		params.setMethod("taobao.trades.sold.get");
		// Order-line fields are requested along with the trade fields, so each Trade carries its
		// Orders; loadCompletedRecord and updateTrade rely on these.
		params.addFields("tid,buyer_nick,type,created,status,num,post_fee,total_fee,discount_fee,payment,receiver_city,seller_flag,has_buyer_message,buyer_rate,seller_rate,end_time,orders.oid,orders.title,orders.price,orders.num,orders.num_iid,orders.status,orders.outer_iid,orders.outer_sku_id,orders.total_fee,orders.sku_id,orders.sku_properties_name,orders.discount_fee,orders.adjust_fee,orders.refund_id,orders.refund_status,orders.pic_path");
		// 查询正常订单、货到付款、分销类型的订单
		params.addParam("type", "guarantee_trade,cod,fenxiao");
		// 使用has_next 代替 total
		params.addParam("use_has_next", "true");
		params.addParam("page_size", PAGE_SIZE.toString());
		// 非第一页时指定创建时间上限
		if (createdBefore != null) {
			// Only later pages pass an end_created bound; a null bound marks a first-page load,
			// which replaces the cached list.
			params.addParam("end_created", createdBefore);
		}

		// 根据分类设置条件
		switch (category) {
		case R.string.trade_title_waitpay:
			params.addParam("status", "ALL_WAIT_PAY");
			break;
		case R.string.trade_title_waitsend:
			params.addParam("status", "WAIT_SELLER_SEND_GOODS");
			break;
		case R.string.trade_title_sended:
			params.addParam("status", "WAIT_BUYER_CONFIRM_GOODS");
			break;
		case R.string.trade_title_cod:
			params.addParam("type", "cod");
			break;
		case R.string.trade_title_finished:
			params.addParam("status", "TRADE_FINISHED");
			break;
		case R.string.trade_title_closed:
			params.addParam("status", "ALL_CLOSED");
			break;
		default:
			break;
		}
		// 调用API实现订单下载
		client.api(params, MyApp.CurrentUserId, new TopApiListener() {
			@Override
			public void onError(ApiError error) {
				Log.e("APP", error.toString());
				showErrorText(Utility.getErrorText(error));

				if (error.getSubCode() != null
						&& error.getSubCode().startsWith("isv.")) {
					// 上报错误
					Utility.reportError(MyApp.getInstance(),
							params.toString(), error);
				}
			}

			@Override
			public void onComplete(JSONObject json, String response) {
				// 判断画面是否已经销毁
				if (!TabTradeActivity.this.isFinishing()) {
					try {
						// 取得订单列表
						JSONArray objTrades = TopUtil
								.getResponseArray(json,
										new String[] {
												"trades_sold_get_response",
												"trades", "trade" });
						// 此API一次性返回多个记录。
						final List<Trade> result = Trade
								.parseJsonArray(objTrades);

						// 是否还有下一页
						JSONObject objHaveMore = TopUtil.getResponseObject(
								json, new String[] { "trades_sold_get_response" });
						// haveMore is one field shared by all categories. It only becomes false
						// here, and only the category dialog sets it back to true.
						if (objHaveMore != null
								&& objHaveMore.getBoolean("has_next")) {
						} else {
							haveMore = false;
						}

						// 显示取得的资料
						TabTradeActivity.this.runOnUiThread(new Runnable() {
							public void run() {
								// 隐藏进度条
								pnlWaiting.setVisibility(View.GONE);
								// 隐藏刷新动画
								waitingForRefreshTrades(false);

								// An empty or missing result leaves the cached list as it was, but
								// the waiting views are still cleared above.
								if (result != null && result.size() > 0) {
									List<Trade> trades = tradeMap
											.get(category);
									// A first page replaces the category's list. Only a first page
									// of "all" restarts the 23-hour incremental window, because
									// only that list holds every trade.
									if (createdBefore == null) {
										trades.clear();
										// 如果是取全部数据,需要重新记录更新时间
										if (category == R.string.trade_title_all) {
											lastIncrementTime = System
													.currentTimeMillis();
										}
									} else if (trades.size() > 0) {
										Trade item = null;
										// 去除列表中已经存在的同一编号订单
										for (int idx = result.size() - 1; idx >= 0; idx--) {
											item = findTrade(trades,
													result.get(idx).Tid);
											if (item != null) {
												result.remove(idx);
											}
										}
									}

									// 缓存起来,存入列表
									trades.addAll(result);
									// 取得确认完成记录
									loadCompletedRecord();
								}

								// 当前显示的分类时刷新列表
								if (CurrentTradeCategory == category) {
									// 加载当前列表
									bindList(category, false);
								}

								// Once no page is left, this category's cached row count is stored
								// as its total.
								if (!haveMore) {
									// With no page left, the full category is cached locally, and
									// its row count becomes the category total shown in the title
									// and dialog.
									setTradeTotalNum(category,
											tradeMap.get(category).size());
								}

							}
						});
					} catch (JSONException e) {
						// Json解析出错
						e.printStackTrace();
						showErrorText(TabTradeActivity.this
								.getString(R.string.error_parsejson_fail));
					}
				}

			}

			@Override
			public void onException(Exception exception) {
				Utility.printStackTrace(exception);
				// 显示错误
				showErrorText(TabTradeActivity.this
						.getString(R.string.error_NetWorkErr));
			}
		}, true);
	}

	/**
	 * Linear search by Tid; returns null for a null list or no match. Every listed trade must have
	 * a non-null Tid.
	 */
	public static Trade findTrade(List<Trade> trades, Long tid) {
		if (trades != null) {
			for (Trade trade : trades) {
				if (trade.Tid.equals(tid)) {
					return trade;
				}
			}
		}
		return null;
	}

	/**
	 * The same trade can appear in several category lists, such as "all" and "wait send", so every
	 * matching entry from every list is returned. The result is an empty list when there is no
	 * match or no cache.
	 */
	public static List<Trade> findTrades(Long tid) {
		List<Trade> trades = new ArrayList<Trade>();
		if (tradeMap != null) {
			for (int key : tradeMap.keySet()) {
				for (Trade trade : tradeMap.get(key)) {
					if (trade.Tid.equals(tid)) {
						trades.add(trade);
					}
				}
			}
		}
		return trades;
	}

	/**
	 * 在更新界面中的下拉刷新事件处理
	 */
	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// Both pull-to-refresh views come here.
		refreshTrades();
	}

	/**
	 * 更新当前类别的订单列表。支持增量刷新。
	 */
	private void refreshTrades() {
		// 由客户端和服务区时间差,增量数据逻辑判断时间需要提前5分钟
		// 23小时以内才进行增量更新
		if ((System.currentTimeMillis() - lastIncrementTime) <= (86400000 - 3600000)) {
			// 显示刷新动画
			waitingForRefreshTrades(true);
			// 启动异步访问。
			requestIncrementTradeList(StringUtils.formatDateTime(new Date(
					lastIncrementTime - 5 * 60 * 1000), "yyyy-MM-dd HH:mm:ss"),
					1);
		} else {
			// 更新整个订单列表
			loadTrades(CurrentTradeCategory);
		}
	}

	/**
	 * 异步访问增量订单列表。
	 * 
	 * @param modifiedBefore
	 *            上次更新时间。
	 * @param pageIndex
	 *            当前访问的页
	 */
	private void requestIncrementTradeList(final String modifiedBefore,
			final int pageIndex) {
		// The pageIndex starts at 1 from both callers and grows by one for each has_next page.
		Utility.println(String.format("requestIncrementTradeList(%1$s, %2$s)",
				modifiedBefore, pageIndex));
		final TopParameters params = new TopParameters();
		params.setMethod("taobao.trades.sold.increment.get");
		params.addFields(
				"tid,buyer_nick,type,created,status,num,post_fee,total_fee,discount_fee,payment,receiver_city,seller_flag,has_buyer_message,buyer_rate,seller_rate,end_time,orders.oid,orders.title,orders.price,orders.num,orders.num_iid,orders.status,orders.outer_iid,orders.outer_sku_id,orders.total_fee,orders.sku_id,orders.sku_properties_name,orders.discount_fee,orders.adjust_fee,orders.refund_id,orders.refund_status,orders.pic_path");
		// 返回类型
		params.addParam("type", "guarantee_trade,cod,fenxiao");
		// 使用has_next 代替 total
		params.addParam("use_has_next", "true");
		// 翻页处理
		params.addParam("page_no", String.valueOf(pageIndex));
		// Incremental pages use a fixed size of 50, separate from the user's PAGE_SIZE.
		params.addParam("page_size", "50");
		// 开始时间(纪录时间修正)
		params.addParam("start_modified", modifiedBefore);
		// 结束时间
		params.addParam("end_modified", StringUtils.formatDateTime(new Date(
				System.currentTimeMillis() + 5 * 60 * 1000),
				"yyyy-MM-dd HH:mm:ss"));
		// 调用API实现订单下载
		client.api(params, MyApp.CurrentUserId, new TopApiListener() {
			@Override
			public void onError(ApiError error) {
				Log.e("APP", error.toString());
				showErrorText(Utility.getErrorText(error));

				if (error.getSubCode() != null
						&& error.getSubCode().startsWith("isv.")) {
					// 上报错误
					Utility.reportError(MyApp.getInstance(),
							params.toString(), error);
				}
			}

			@Override
			public void onComplete(JSONObject json, String response) {
				// This local haveMore shadows the field, so incremental paging never changes the
				// Load-more footer state.
				boolean haveMore = false;
				// 判断画面是否已经销毁
				if (!TabTradeActivity.this.isFinishing()) {
					try {
						// 是否还有下一页
						JSONObject objHaveMore = TopUtil
								.getResponseObject(
										json,
										new String[] { "trades_sold_increment_get_response" });
						if (objHaveMore != null
								&& objHaveMore.getBoolean("has_next")) {
							haveMore = true;
						}
						JSONArray objTrades = TopUtil
								.getResponseArray(
										json,
										new String[] {
												"trades_sold_increment_get_response",
												"trades", "trade" });
						final List<Trade> result = Trade
								.parseJsonArray(objTrades);
						// A final copy is needed so the Runnable below can read the flag.
						final boolean hasNext = haveMore;
						// 显示取得的资料
						TabTradeActivity.this.runOnUiThread(new Runnable() {
							public void run() {
								if (result != null && result.size() > 0) {
									for (Trade trade : result) {
										// Each trade is merged into its status list and the "all"
										// list; existing entries are updated in place, new ones
										// inserted by creation time.
										assign(trade);
									}

									// 取得确认完成记录
									loadCompletedRecord();

									// The adapter holds the current category's list object, which
									// assign changes in place, so notifying is enough and no
									// rebind is needed.
									if (adapter != null) {
										adapter.notifyDataSetChanged();

										if (adapter.getCount() > 0) {
											pnlWhenEmpty
													.setVisibility(View.GONE);
											mPullToRefreshView
													.setVisibility(View.VISIBLE);
										} else {
											pnlWhenEmpty
													.setVisibility(View.VISIBLE);
											mPullToRefreshView
													.setVisibility(View.GONE);
										}
									}
								}

								// Pages are chained one request at a time with the same start
								// time. lastIncrementTime moves forward only after the last page,
								// so a failure partway leaves it unchanged and the next refresh
								// starts from the same point.
								if (hasNext) {
									requestIncrementTradeList(modifiedBefore,
											pageIndex + 1);
								} else {
									// 记录本次增量更新完成的时间
									lastIncrementTime = System
											.currentTimeMillis();
									// 隐藏刷新动画
									waitingForRefreshTrades(false);
								}
							}
						});
					} catch (JSONException e) {
						// Json解析出错
						e.printStackTrace();
						showErrorText(TabTradeActivity.this
								.getString(R.string.error_parsejson_fail));
					}
				}

			}

			@Override
			public void onException(Exception exception) {
				Utility.printStackTrace(exception);
				// 显示错误
				showErrorText(TabTradeActivity.this
						.getString(R.string.error_NetWorkErr));
			}
		}, true);
	}

	/**
	 * 将指定的订单插入(更新)到各个列表中去。 如果订单已经存在列表中，则更新订单状态。
	 * 
	 * @param trade
	 */
	private void assign(Trade trade) {
		// The if/else chain puts a trade into at most one status list, then always into "all". The
		// cod test comes after the three waiting statuses, so a cod trade in
		// WAIT_SELLER_SEND_GOODS goes to "wait send", not "cod". Statuses matching no branch, such
		// as TRADE_BUYER_SIGNED, land only in "all".
		if (tradeMap != null) {
			// 处理待支付，未付款交易
			if ("WAIT_BUYER_PAY".equals(trade.Status)
					|| "TRADE_NO_CREATE_PAY".equals(trade.Status)) {
				refreshTradesToList(tradeMap
						.get(R.string.trade_title_waitpay), trade);
			}
			// 处理待发货交易
			else if ("WAIT_SELLER_SEND_GOODS".equals(trade.Status)) {
				refreshTradesToList(tradeMap
						.get(R.string.trade_title_waitsend), trade);
			}
			// 处理已发货交易
			else if ("WAIT_BUYER_CONFIRM_GOODS".equals(trade.Status)) {
				refreshTradesToList(tradeMap.get(R.string.trade_title_sended),
						trade);
			}
			// 处理货到付款交易
			else if ("cod".equals(trade.Type)) {
				refreshTradesToList(tradeMap.get(R.string.trade_title_cod),
						trade);
			}
			// 处理交易成功交易
			else if ("TRADE_FINISHED".equals(trade.Status)) {
				refreshTradesToList(tradeMap.get(R.string.trade_title_finished),
						trade);
			}
			// 处理关闭交易
			else if ("TRADE_CLOSED".equals(trade.Status)
					|| "TRADE_CLOSED_BY_TAOBAO".equals(trade.Status)) {
				refreshTradesToList(tradeMap.get(R.string.trade_title_closed),
						trade);
			}
			// 处理全部交易
			refreshTradesToList(tradeMap.get(R.string.trade_title_all), trade);
		}
	}

	/**
	 * 在指定的交易列表中加入或者更新一个交易
	 * 
	 * @param trades
	 * @param trade
	 */
	private void refreshTradesToList(List<Trade> trades, Trade trade) {
		// A null list is skipped. A trade already present is updated in place, so it is never
		// added twice to the same list.
		if (trades != null) {
			Trade oldTrade = findTrade(trades, trade.Tid);
			if (oldTrade == null) {
				// 交易列表中没有此交易时，把此交易加入列表中并排序。
				insertIntoTradeList(trades, trade);
			} else {
				// 交易列表中存在此交易时，更新交易。
				updateTrade(trade, oldTrade);
			}
		}
	}

	/**
	 * 将指定订单插入（按时间降序）到交易列表中。
	 * 
	 * @param trades
	 * @param newTrade
	 */
	private void insertIntoTradeList(List<Trade> trades, Trade newTrade) {
		// Finds the first entry whose creation time is not later than the new trade's and inserts
		// before it, keeping newest-first order. For example, [10:00, 09:00] plus 09:30: index 0
		// is later, index 1 matches, giving [10:00, 09:30, 09:00]. A null Created on either side
		// never matches, so such a trade is appended.
		int position = -1;
		for (int i = 0; i < trades.size(); i++) {
			if (newTrade.Created != null && trades.get(i).Created != null
					&& newTrade.Created.compareTo(trades.get(i).Created) >= 0) {
				position = i;
				break;
			}
		}
		if (position >= 0) {
			trades.add(position, newTrade);
		} else {
			trades.add(newTrade);
		}
	}

	/**
	 * 将一个交易中更新与详细说明和评论无关的信息。
	 * 
	 * @param newTrade
	 * @param oldTrade
	 */
	private void updateTrade(Trade newTrade, Trade oldTrade) {
		// Fields are copied into the existing object rather than replacing it, so the adapter and
		// any list holding this same object see the change. Tid, Created and the buyer nick are
		// kept.
		oldTrade.Status = newTrade.Status;
		oldTrade.Num = newTrade.Num;
		oldTrade.PostFee = newTrade.PostFee;
		oldTrade.TotalFee = newTrade.TotalFee;
		oldTrade.Payment = newTrade.Payment;
		oldTrade.DiscountFee = newTrade.DiscountFee;
		oldTrade.ReceiverCity = newTrade.ReceiverCity;
		oldTrade.SellerFlag = newTrade.SellerFlag;
		oldTrade.HasBuyerMessage = newTrade.HasBuyerMessage;
		oldTrade.BuyerRate = newTrade.BuyerRate;
		oldTrade.SellerRate = newTrade.SellerRate;
		oldTrade.Orders = newTrade.Orders;
		oldTrade.Detailed = false;
	}

	/**
	 * 从本地数据库中取出确认完成的记录。
	 */
	private void loadCompletedRecord() {
		if (tradeMap != null) {
			// The map serves as a set, so an order whose trade sits in several category lists is
			// queried only once.
			Map<Long, Boolean> oidMap = new HashMap<Long, Boolean>();
			for (int key : tradeMap.keySet()) {
				List<Trade> trades = tradeMap.get(key);
				for (Trade trade : trades) {
					// 等待发货交易才需要验证订单是否已经完成确认(去单)
					if ("WAIT_SELLER_SEND_GOODS".equals(trade.Status)) {
						// Only orders of trades waiting to ship are checked. Orders closed by the
						// platform or with a successful refund are left out.
						for (Order order : trade.Orders) {
							if (!oidMap.containsKey(order.Oid)
									&& !"TRADE_CLOSED_BY_TAOBAO"
											.equals(order.Status)
									// 业务规则:排除已退款订单
									&& !"SUCCESS".equals(order.RefundStatus)) {
								oidMap.put(order.Oid, true);
							}
						}
					}
				}
			}
			if (oidMap.size() > 0) {
				// The ids are joined as a comma-separated string for DBTakeList.getList, for
				// example "101,102".
				StringBuilder oids = new StringBuilder();
				for (Long oid : oidMap.keySet()) {
					if (oids.length() > 0) {
						oids.append(",");
					}
					oids.append(oid);
				}
				Utility.println("TabTradeActivity.loadCompletedRecord:"
						+ oids.toString());
				DBTakeList db = new DBTakeList(this);
				// MyApp.TakeCompleteds is replaced only when at least one order qualifies.
				// Otherwise it keeps its old value, and if that is null, onResume tries again.
				MyApp.TakeCompleteds = db.getList(oids.toString());
				Utility.println("TabTradeActivity.completeds:"
						+ MyApp.TakeCompleteds);
				db.close();
			}

		}
	}

	/**
	 * 按钮点击事件处理
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 客户点击公司图标,弹出对话框
		case R.id.imgIcon:
			MyShopDialog dlg = new MyShopDialog(this, MyApp.CurrentUserNick,
					MyApp.CurrentUserId, MyApp.CurrentShopIcon);
			dlg.show();
			break;
		case R.id.btnSearch:
			Intent intent = new Intent(this, TradeSearchActivity.class);
			startActivity(intent);
			break;
		case R.id.btnTitle:
			// 等待状态时，不显示分类选择
			if (pnlWaiting.getVisibility() != View.VISIBLE) {
				// 点击换当前类别
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.menu_title_tradefilter);
				// This order must match the monitor indices 0 to 6 used by getTradeTotalNum and
				// setTradeTotalNum.
				final int[] itemIds = new int[] {
						R.string.trade_title_all, R.string.trade_title_waitpay,
						R.string.trade_title_waitsend,
						R.string.trade_title_sended,
						R.string.trade_title_cod,
						R.string.trade_title_finished,
						R.string.trade_title_closed };
				CharSequence[] items = new CharSequence[] {
						getString(itemIds[0]) + "("
								+ getTradeTotalNum(itemIds[0]) + ")",
						getString(itemIds[1]) + "("
								+ getTradeTotalNum(itemIds[1]) + ")",
						getString(itemIds[2]) + "("
								+ getTradeTotalNum(itemIds[2]) + ")",
						getString(itemIds[3]) + "("
								+ getTradeTotalNum(itemIds[3]) + ")",
						getString(itemIds[4]) + "("
								+ getTradeTotalNum(itemIds[4]) + ")",
						getString(itemIds[5]) + "("
								+ getTradeTotalNum(itemIds[5]) + ")",
						getString(itemIds[6]) + "("
								+ getTradeTotalNum(itemIds[6]) + ")" };
				builder.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						CurrentTradeCategory = itemIds[which];
						List<Trade> trades = tradeMap
								.get(CurrentTradeCategory);
						// haveMore is reset for the newly chosen category so its footer offers
						// Load more until a response reports no next page.
						haveMore = true;
						// A non-empty cached list is shown without a request. An empty one, which
						// includes a category that truly has no trades, triggers a fresh load each
						// time it is chosen.
						if (trades.size() > 0) {
							// 显示当前分类下订单
							bindList(CurrentTradeCategory, true);
						} else {
							loadTrades(CurrentTradeCategory);
						}
					}
				});
				builder.show();
			}
			break;
		}
	}

	/**
	 * 设置自己店铺logo并显示到界面上。
	 * 
	 * @param picPath
	 *            Logo文件Url。
	 */
	private void setShopIcon(final String picPath) {
		// 通过Url异步取得淘宝的logo
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				imageLoader.displayImage(picPath, imgIcon, options,
						MyApp.imageLoadingListener);
			}
		});
	}

	/**
	 * 错误信息对话框 此处需要进行线程处理。
	 * 
	 * @param ret 错误信息文字。
	 */

	private void showErrorText(final String ret) {
		// Used by all failure paths of the network callbacks. It restores the footer and loading
		// views so the user can retry Load more, and does nothing if the activity is closing.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (TabTradeActivity.this.isFinishing()) {
					Log.d("APP", "TabTradeActivity isFinishing auth canceled");
				} else {
					// 隐藏等待画面
					pnlWaiting.setVisibility(View.GONE);
					// 隐藏刷新动画
					waitingForRefreshTrades(false);
					// 显示载入更多画面
					if (haveMore) {
						listFooter.setVisibility(View.VISIBLE);
						btnLoadMore.setVisibility(View.VISIBLE);
						pnlWaitingMore.setVisibility(View.GONE);
					} else {
						listFooter.setVisibility(View.GONE);
					}
					// 显示错误信息
					Utility.showToast(TabTradeActivity.this, ret, Toast.LENGTH_LONG);
				}
			}
		});
	}

	/**
	 * 显示订单刷新动画。
	 * 
	 * @param refreshing
	 */
	private void waitingForRefreshTrades(boolean refreshing) {
		// While loading, the header spinner takes the place of the search button.
		if (refreshing) {
			progHeader.setVisibility(View.VISIBLE);
			btnSearch.setVisibility(View.GONE);
		} else {
			progHeader.setVisibility(View.GONE);
			btnSearch.setVisibility(View.VISIBLE);

			// The pull header shows "上次刷新:" with the time of the last sync as hour and minutes, or
			// the current time when no sync has finished yet.
			if (lastIncrementTime > 0) {
				// 隐藏下拉刷新动画
				pnlWhenEmpty.onHeaderRefreshComplete("上次刷新:"
						+ StringUtils.formatDateTime(new Date(lastIncrementTime),
								"H时mm分"));
				mPullToRefreshView.onHeaderRefreshComplete("上次刷新:"
						+ StringUtils.formatDateTime(new Date(lastIncrementTime),
								"H时mm分"));
			} else {
				// 隐藏下拉刷新动画
				pnlWhenEmpty.onHeaderRefreshComplete("上次刷新:"
						+ StringUtils.formatDateTime(new Date(),
								"H时mm分"));
				mPullToRefreshView.onHeaderRefreshComplete("上次刷新:"
						+ StringUtils.formatDateTime(new Date(),
								"H时mm分"));
			}
		}
	}

	// 更新个分类订单数量
	private TopApiListener totalListener = new TopApiListener() {
		@Override
		public void onComplete(JSONObject json, String response) {
			TabTradeActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// 更新状态名称
					btnTitle.setText(getString(CurrentTradeCategory) + "("
							+ getTradeTotalNum(CurrentTradeCategory) + ")");
					//显示待发货提示
					TabMainActivity.showRunningNotifycation(TabTradeActivity.this);
				}
			});
			
		}

		@Override
		public void onError(ApiError error) {
		}

		@Override
		public void onException(Exception exception) {
		}
	};

	// 各分类数量管理
	private int getTradeTotalNum(int category) {
		// Maps a category resource id to its monitor index; an id outside the seven categories
		// yields 0.
		int result = 0;
		switch (category) {
		case R.string.trade_title_all:
			result = TotalTradeMonitor.getNum(0);
			break;
		case R.string.trade_title_waitpay:
			result = TotalTradeMonitor.getNum(1);
			break;
		case R.string.trade_title_waitsend:
			result = TotalTradeMonitor.getNum(2);
			break;
		case R.string.trade_title_sended:
			result = TotalTradeMonitor.getNum(3);
			break;
		case R.string.trade_title_cod:
			result = TotalTradeMonitor.getNum(4);
			break;
		case R.string.trade_title_finished:
			result = TotalTradeMonitor.getNum(5);
			break;
		case R.string.trade_title_closed:
			result = TotalTradeMonitor.getNum(6);
			break;
		default:
			break;
		}
		return result;
	}

	/**
	 * Same mapping as getTradeTotalNum. Only the "wait send" count also refreshes the running
	 * notification, because that count drives it.
	 */
	private void setTradeTotalNum(int category, int num) {
		switch (category) {
		case R.string.trade_title_all:
			TotalTradeMonitor.setNum(0, num);
			break;
		case R.string.trade_title_waitpay:
			TotalTradeMonitor.setNum(1, num);
			break;
		case R.string.trade_title_waitsend:
			TotalTradeMonitor.setNum(2, num);
			//显示待发货提示
			TabMainActivity.showRunningNotifycation(this);
			break;
		case R.string.trade_title_sended:
			TotalTradeMonitor.setNum(3, num);
			break;
		case R.string.trade_title_cod:
			TotalTradeMonitor.setNum(4, num);
			break;
		case R.string.trade_title_finished:
			TotalTradeMonitor.setNum(5, num);
			break;
		case R.string.trade_title_closed:
			TotalTradeMonitor.setNum(6, num);
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Android builds the menu when it first asks for it, so the take-list and multi-send items
		// appear only if the list had rows at that moment. Their item ids reuse the string
		// resource ids, which onOptionsItemSelected switches on.
		if (adapter != null &&
				adapter.getCount() > 0) {
			menu.add(0, R.string.option_menu_sendgoods_multiple, 0,
					R.string.option_menu_sendgoods_multiple);
			menu.add(0, R.string.option_menu_takelist, 1,
					R.string.option_menu_takelist);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// 菜单"拣货"，打开拣货列表画面。
		case R.string.option_menu_takelist:
			Intent intent = new Intent(this, TabTradeTakeListActivity.class);
			startActivity(intent);
			break;
		case R.string.option_menu_sendgoods_multiple:
			Intent intent2 = new Intent(this, SendGoodsMultipleActivity.class);
			startActivity(intent2);
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * 画面被销毁时的处理。 如下载图片等到工作所有者，需要在该处对其解绑定，
	 * 关闭(Cancel)所有任务。(non-Javadoc)
	 * 
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only the adapter is released; the static tradeMap and lastIncrementTime stay, so a new
		// instance can rebind cached trades and continue incremental syncs.
		if (adapter != null) {
			adapter.onDestroy();
		}
	}

	/**
	 * Sets the badge background and label for a trade status code. TRADE_FINISHED shows "已互评" when
	 * both sides rated, "已评价" when only the seller rated, and "待评价" otherwise. An unknown or null
	 * status clears both the background and the text.
	 */
	public static void setStatus(TextView labStatus, String status,
			boolean buyerRate, boolean sellerRate, Date endTime) {
		if ("WAIT_BUYER_PAY".equals(status)) {
			labStatus.setBackgroundResource(R.drawable.icon_status1);
			labStatus.setText("待付款");
		} else if ("TRADE_NO_CREATE_PAY".equals(status)) {
			labStatus.setBackgroundResource(R.drawable.icon_status1);
			labStatus.setText("待付款");
		} else if ("WAIT_SELLER_SEND_GOODS".equals(status)) {
			labStatus.setBackgroundResource(R.drawable.icon_status3);
			labStatus.setText("待发货");
		} else if ("WAIT_BUYER_CONFIRM_GOODS".equals(status)) {
			labStatus.setBackgroundResource(R.drawable.icon_status2);
			labStatus.setText("已发货");
		} else if ("TRADE_BUYER_SIGNED".equals(status)) {
			labStatus.setBackgroundResource(R.drawable.icon_status2);
			labStatus.setText("已签收");
		} else if ("TRADE_FINISHED".equals(status)) {
			labStatus.setBackgroundResource(R.drawable.icon_status5);
			if (buyerRate && sellerRate) {
				labStatus.setText("已互评");
			} else if (sellerRate) {
				labStatus.setText("已评价");
			} else {
				labStatus.setText("待评价");
			}
		} else if ("TRADE_CLOSED".equals(status)) {
			labStatus.setBackgroundResource(R.drawable.icon_status0);
			labStatus.setText("已关闭");
		} else if ("TRADE_CLOSED_BY_TAOBAO".equals(status)) {
			labStatus.setBackgroundResource(R.drawable.icon_status0);
			labStatus.setText("已关闭");
		} else {
			labStatus.setBackgroundDrawable(null);
			labStatus.setText(null);
		}
	}
}
