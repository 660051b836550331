/*
 * Shows a dialog for the signed-in shop with its nick, icon, title, rating scores and subscription
 * status, plus a list of the other accounts whose access tokens are stored, so the user can switch
 * to one, add a shop or log out. onCreate binds the views, then bindData fills the header from the
 * MyApp.ShopMap cache, or from remote calls (taobao.shop.get and taobao.vas.subscribe.get) whose
 * results are written back to that cache. loadToken merges the tokens held by two app-key clients
 * into one Shop list for ShopAdapter. The adapter's background task fills in each row's picture
 * and expiry, then refreshes the list. The onComplete and onError callbacks return early once the
 * dialog is no longer showing, and onStop ends the adapter's download loop.
 */
package shopowner.taobao.com;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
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
import com.taobao.top.android.auth.AccessToken;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import shopowner.taobao.com.domain.ArticleUserSubscribe;
import shopowner.taobao.com.domain.Shop;
import shopowner.taobao.com.util.StringUtils;
import shopowner.taobao.com.util.TopUtil;
import shopowner.taobao.com.util.Utility;

/**
 * Acts as the click listener for the logout and add-shop buttons, which initView wires to it.
 */
public class MyShopDialog extends AlertDialog implements android.view.View.OnClickListener {
	/**
	 * Client key for rows of type FREE; their tokens live in this client's store.
	 */
	private static final String APP_KEY_FREE = "YOUR_FREE_APP_KEY";
	/**
	 * Client key for rows of type VIP, and the key used for every shop-info and subscription
	 * query.
	 */
	private static final String APP_KEY_VIP = "YOUR_APP_KEY";
	private static final String USER_TYPE_VIP = "VIP";
	private static final String USER_TYPE_FREE = "FREE";

	private ImageView imgIcon;
	private TextView labName;
	private TextView labTitle;
	private TextView labExpires;
	private TextView labItemScore;
	private TextView labServiceScore;
	private TextView labDeliveryScore;
	private RatingBar rtbItemScore;
	private RatingBar rtbServiceScore;
	private RatingBar rtbDeliveryScore;
	private Button btnLogout;
	private Button btnAddShop;
	private LinearLayout pnlWhenEmpty;
	private ListView listView;
	/**
	 * The constructor casts the Context it receives, so the dialog must be opened from an
	 * Activity.
	 */
	private Activity context;
	private Long userId;
	private String nick;
	private String picPath;
	private ShopAdapter adapter;
	/**
	 * The hosting activity's parent; checkToken hands it to Utility.reauth.
	 */
	private TabMainActivity parent;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions options;
	/**
	 * Built by loadToken, handed to ShopAdapter and searched by findShop while the merge is
	 * running.
	 */
	private List<Shop> shops;

	/**
	 * Both casts throw ClassCastException unless parent is an Activity whose getParent() is a
	 * TabMainActivity.
	 */
	public MyShopDialog(Context parent, String nick, Long userId, String picPath) {
		super(parent);
		this.picPath = picPath;
		this.nick = nick;
		this.userId = userId;
		this.context = (Activity) parent;
		this.parent = (TabMainActivity) this.context.getParent();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.dlg_myshop);
		initView();
		// Built before bindData because setShopIcon passes these options to the image loader; the
		// icon gets corners rounded with radius 6.
		options = new DisplayImageOptions.Builder()
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
				.cacheInMemory(true).cacheOnDisc(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new RoundedBitmapDisplayer(6)).build();
		bindData();
	}

	private void initView() {
		imgIcon = (ImageView) findViewById(R.id.imgIcon);
		labName = (TextView) findViewById(R.id.labName);
		labTitle = (TextView) findViewById(R.id.labTitle);
		labExpires = (TextView) findViewById(R.id.labExpires);
		labItemScore = (TextView) findViewById(R.id.labItemScore);
		labServiceScore = (TextView) findViewById(R.id.labServiceScore);
		labDeliveryScore = (TextView) findViewById(R.id.labDeliveryScore);
		rtbItemScore = (RatingBar) findViewById(R.id.rtbItemScore);
		rtbServiceScore = (RatingBar) findViewById(R.id.rtbServiceScore);
		rtbDeliveryScore = (RatingBar) findViewById(R.id.rtbDeliveryScore);
		btnLogout = (Button) findViewById(R.id.btnLogout);
		btnLogout.setOnClickListener(this);
		btnAddShop = (Button) findViewById(R.id.btnAddShop);
		btnAddShop.setOnClickListener(this);
		pnlWhenEmpty = (LinearLayout) findViewById(R.id.pnlWhenEmpty);
		pnlWhenEmpty.setVisibility(View.GONE);
		listView = (ListView) findViewById(R.id.ListView01);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> av, View view,
					int position, long id) {
				// Subtracting the header count turns a ListView position into an adapter index;
				// the row's UserType then picks which client's token store to read.
				Shop entity = adapter.getItem(position - listView.getHeaderViewsCount());
				String appKey = APP_KEY_FREE;
				if(entity.UserType.equals(USER_TYPE_VIP)) {
					appKey = APP_KEY_VIP;
				}
				TopAndroidClient client = TopAndroidClient
						.getAndroidClientByAppKey(appKey);
				AccessToken token = client.getAccessToken(entity.UserId);
				// The dialog closes in both branches. On a valid token it logs in as the chosen
				// account; otherwise checkToken has already started reauth or shown a prompt.
				if (checkToken(token, appKey, entity.Nick)) {
					MyShopDialog.this.cancel();
					Utility.login(context, appKey, entity.Nick, entity.UserId);
				} else {
					MyShopDialog.this.cancel();
				}
			}
		});
	}

	private void bindData() {
		labName.setText(nick);
		
		// A cached Expires is compared with the current time. For example, a value one day in the
		// future shows the VIP label with that date, and a past value shows the free label.
		if (MyApp.ShopMap.containsKey(nick) && MyApp.ShopMap.get(nick).Expires != null) {
			Long time = MyApp.ShopMap.get(nick).Expires;
			if(time < System.currentTimeMillis()) {
				labExpires.setText(R.string.more_usertype_free);
			} else {
				labExpires.setText(context.getString(R.string.more_usertype_vip, StringUtils.formatDateTime(new Date(time), "yyyy-MM-dd")));
			}
		} else {
			// With no cached expiry, the subscription lookup runs off the UI thread and
			// onPostExecute sets the label.
			AsyncTaskCheckArticleSub aTask = new AsyncTaskCheckArticleSub();
			aTask.execute(new String[]{nick});
		}

		// A non-null ShopScoreInfo marks shop info as already cached. Otherwise the shop info is
		// fetched.
		if (MyApp.ShopMap.containsKey(nick)
				&& MyApp.ShopMap.get(nick).ShopScoreInfo != null) {
			bindShopInfo(MyApp.ShopMap.get(nick));
		} else {
			this.loadShopInfo();
		}
		
		// picPath is only tested for null; the icon actually loaded is MyApp.CurrentShopIcon.
		if(this.picPath == null) {
			imgIcon.setImageBitmap(MyApp.getDefaultShopIcon());
		} else {
			this.setShopIcon(MyApp.CurrentShopIcon);
		}
		
		// Builds the account list right away, without waiting for the remote calls started above.
		this.loadToken();
	}
	
	private void setShopIcon(final String picPath) {
		// Posted to the UI thread so the ImageView is touched there no matter which thread calls.
		context.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				imageLoader.displayImage(picPath,
						imgIcon, options, MyApp.imageLoadingListener);
			}
		});
	}

	/**
	 * Requests the title and shop_score for nick. On success it caches the title and scores, so a
	 * later bindData takes the cached branch, and binds them on the UI thread.
	 */
	private void loadShopInfo() {
		TopParameters params = new TopParameters();
		params.setMethod("taobao.shop.get");
		params.addFields("title,shop_score");
		params.addParam("nick", nick);
		TopAndroidClient client = TopAndroidClient
				.getAndroidClientByAppKey(APP_KEY_VIP);
		client.api(params, null, new TopApiListener() {
			@Override
			public void onComplete(JSONObject json, String jsonStr) {
				if (!MyShopDialog.this.isShowing())
					return;
				try {
					JSONObject objShop = TopUtil.getResponseObject(json,
							new String[] { "shop_get_response", "shop" });
					Shop shop = Shop.parseJson(objShop);
					if (shop != null) {
						MyApp.putShopInfo(nick, shop.Title,
								shop.ShopScoreInfo, null, null);
						context.runOnUiThread(new Runnable() {
							public void run() {
								bindShopInfo(shop);
							}
						});
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onError(ApiError error) {
				if (!MyShopDialog.this.isShowing())
					return;
				Log.e("APP", error.toString());
				// Only errors whose sub code starts with "isv." are reported; the rest are just
				// logged.
				if (error.getSubCode() != null
						&& error.getSubCode().startsWith("isv.")) {
					Utility.reportError(MyApp.getInstance(),
							params.toString(), error);
				}
			}

			@Override
			public void onException(Exception e) {
				Utility.printStackTrace(e);
			}
		}, true);
	}

	/**
	 * Scores are shown as text and also parsed as floats for the rating bars, so a non-numeric
	 * score string throws NumberFormatException here.
	 */
	private void bindShopInfo(Shop shop) {
		labTitle.setText(shop.Title);
		if (shop.ShopScoreInfo != null) {
			labItemScore.setText(shop.ShopScoreInfo.ItemScore);
			labServiceScore.setText(shop.ShopScoreInfo.ServiceScore);
			labDeliveryScore.setText(shop.ShopScoreInfo.DeliveryScore);
			rtbItemScore.setRating(Float.parseFloat(shop.ShopScoreInfo.ItemScore));
			rtbServiceScore.setRating(Float
					.parseFloat(shop.ShopScoreInfo.ServiceScore));
			rtbDeliveryScore.setRating(Float
					.parseFloat(shop.ShopScoreInfo.DeliveryScore));
		}
	}

	/**
	 * Runs on background threads, both from AsyncTaskCheckArticleSub and from the row download
	 * task. expires starts at the current time and moves only to a later Deadline. For example,
	 * with deadlines of yesterday and thirty days ahead, it ends at thirty days ahead. It is final
	 * so the callback can change it in place.
	 */
	private Date getArticleSubDeadline(String nick) {
		final Date expires = new Date();
		TopParameters params = new TopParameters();
		params.setMethod("taobao.vas.subscribe.get");
		params.addParam("nick", nick);
		params.addParam("article_code", "ts-21975");
		TopAndroidClient client = TopAndroidClient
				.getAndroidClientByAppKey(APP_KEY_VIP);
		client.api(params, null, new TopApiListener() {
			@Override
			public void onComplete(JSONObject json, String jsonStr) {
				if (!MyShopDialog.this.isShowing())
					return;
				try {
					JSONArray array = TopUtil.getResponseArray(json,
							new String[] { "vas_subscribe_get_response",
									"article_user_subscribes",
									"article_user_subscribe" });
					if (array != null && array.length() > 0) {
						List<ArticleUserSubscribe> result = ArticleUserSubscribe
								.parseJsonArray(array);
						for (ArticleUserSubscribe subscribe : result) {
							if (subscribe.Deadline != null
									&& subscribe.Deadline.after(expires)) {
								expires.setTime(subscribe.Deadline.getTime());
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onError(ApiError error) {
				if (!MyShopDialog.this.isShowing())
					return;
				Log.e("APP", error.toString());
				if (error.getSubCode() != null
						&& error.getSubCode().startsWith("isv.")) {
					Utility.reportError(MyApp.getInstance(),
							params.toString(), error);
				}
			}

			@Override
			public void onException(Exception e) {
				Utility.printStackTrace(e);
			}
		}, false);
		// Caches, in milliseconds, whatever expires holds once client.api returns. If no later
		// deadline was seen, that is the time the method started.
		MyApp.putShopInfo(nick, null, null, null, expires.getTime());
		return expires;
	}

	/**
	 * Fills the header's expiry label for the current nick when the cache has no expiry yet.
	 */
	class AsyncTaskCheckArticleSub extends AsyncTask<String, Void, Date> {
		@Override
		protected Date doInBackground(String... params) {
			String nick = params[0];
			return getArticleSubDeadline(nick);
		}

		@Override
		protected void onPostExecute(Date deadLine) {
			// A deadline at or after the current time shows VIP with the date. An unchanged start
			// time from getArticleSubDeadline is already in the past by now, so it shows the free
			// label.
			if (deadLine != null && deadLine.getTime() >= System.currentTimeMillis()) {
				labExpires.setText(context.getString(R.string.more_usertype_vip, StringUtils.formatDateTime(deadLine, "yyyy-MM-dd")));
			} else {
				labExpires.setText(R.string.more_usertype_free);
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			Utility.println("AsyncTaskCheckArticleSub Canceled");
		}
	}

	/**
	 * The VIP store is read first, then the FREE store, and the two are merged by user id into one
	 * list. The current nick is left out of both, so the list holds only accounts the user can
	 * switch to.
	 */
	private void loadToken() {
		shops = new ArrayList<Shop>();
		TopAndroidClient client = TopAndroidClient
				.getAndroidClientByAppKey(APP_KEY_VIP);
		Map<Long, AccessToken> map = client.getTokenStore();
		for (Long userId : map.keySet()) {
			String nick = (String) map.get(userId).getAdditionalInformation()
					.get("taobao_user_nick");
			// Nicks are stored URL-encoded in the token's extra information.
			nick = URLDecoder.decode(nick);
			if(this.nick.equals(nick)) continue;
			Shop entity = new Shop();
			entity.UserId = userId;
			entity.Nick = nick;
			// Expiry in milliseconds is start time plus expiresIn seconds times 1000. For example,
			// a start of 1,000,000 ms with expiresIn 3600 gives 4,600,000 ms.
			entity.Expires = map.get(userId).getStartDate().getTime()
					+ map.get(userId).getExpiresIn() * 1000L;
			entity.UserType = USER_TYPE_VIP;
			shops.add(entity);
		}

		map = TopAndroidClient.getAndroidClientByAppKey(APP_KEY_FREE).getTokenStore();
		for (Long userId : map.keySet()) {
			String nick = (String) map.get(userId).getAdditionalInformation()
					.get("taobao_user_nick");
			nick = URLDecoder.decode(nick);
			if(this.nick.equals(nick)) continue;
			// An id already added from the VIP store is merged rather than added again; ids of
			// zero or below never match, so they are always added as new rows.
			Shop entity = findShop(userId);
			if (entity == null) {
				entity = new Shop();
				entity.UserId = userId;
				entity.Nick = nick;
				entity.Expires = 0L;
				entity.UserType = USER_TYPE_FREE;
				shops.add(entity);
			} else {
				Long expires = map.get(userId).getStartDate()
						.getTime()
						+ map.get(userId).getExpiresIn() * 1000L;
				// The FREE token wins only when it lasts longer. For example, a VIP expiry of
				// 5,000 and a FREE expiry of 9,000 make the row FREE with 9,000.
				if (expires > entity.Expires) {
					entity.UserType = USER_TYPE_FREE;
					entity.Expires = expires;
				}
			}
		}
		adapter = new ShopAdapter(shops);
		listView.setAdapter(adapter);
		// An empty list hides the ListView and shows the empty-state panel in its place.
		if(adapter.getCount() <= 0) {
			pnlWhenEmpty.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
		} else {
			pnlWhenEmpty.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Returns false when the token is missing, and starts reauth right away. Also returns false
	 * when it has expired, and asks the user first. Otherwise returns true.
	 */
	private boolean checkToken(AccessToken token, String appkey, String nick) {
		boolean result = true;
		if (token == null) {
			Log.e("APP", "token is lost");
			Utility.reauth(parent, appkey, nick);
			result = false;
		} else {
			// Elapsed whole seconds are compared with expiresIn. For example, a token started
			// 3,600 s ago with expiresIn 3600 counts as expired.
			if ((System.currentTimeMillis() - token.getStartDate().getTime())
					/ 1000 >= token.getExpiresIn()) {
				Log.e("APP", "token is expired");
				Utility.println("startDate="
						+ StringUtils.formatDateTime(token.getStartDate(),
								"yyyy-MM-dd HH:mm:ss") + ", expiresIn="
						+ token.getExpiresIn());
				android.app.AlertDialog.Builder dlgBuilder = new android.app.AlertDialog.Builder(
						context);
				dlgBuilder.setCancelable(true);
				dlgBuilder.setTitle(R.string.alert_title);
				dlgBuilder.setMessage(context.getString(R.string.alert_reauth,
						nick));
				dlgBuilder.setOnCancelListener(new OnCancelListener() {
					@Override
					public void onCancel(DialogInterface arg0) {
					}
				});
				dlgBuilder.setPositiveButton(
						context.getString(R.string.btn_auth),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialogInterface,
									int i) {
								Utility.reauth(parent, appkey, nick);
							}
						});
				dlgBuilder.setNegativeButton(context.getString(R.string.btn_no),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialogInterface,
									int i) {
							}
						});
				// The prompt is shown and false is returned at once; the user's choice only
				// decides whether reauth runs later.
				dlgBuilder.create().show();
				result = false;
			}
		}
		return result;
	}

	/**
	 * Non-positive ids return null without searching.
	 */
	private Shop findShop(Long userId) {
		if (userId <= 0)
			return null;
		return Utility.findShop(shops, userId);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
		case R.id.btnLogout:
			// Logout happens only after the user confirms in this dialog.
			Utility.showConfirmDialog(context,
					context.getString(R.string.shop_logout_confirm, nick), 
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					MyShopDialog.this.cancel();
					logout();
				}
			}, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			break;
		case R.id.btnAddShop:
			// Opens the add-shop screen with AutoLogin set, then closes this dialog.
			Intent intent = new Intent(context, AddShopActivity.class);
			intent.putExtra("AutoLogin", true);
			context.startActivity(intent);
			MyShopDialog.this.cancel();
			break;
		}
	}
	
	/**
	 * Removes userId's token from the VIP client and then the FREE client. An IOException from the
	 * first removal skips the second. It then opens ShopManagerActivity and finishes the hosting
	 * activity.
	 */
	private void logout() {
		TopAndroidClient vipClient = TopAndroidClient.getAndroidClientByAppKey(APP_KEY_VIP);
		try {
			vipClient.removeAccessToken(userId);
			vipClient = TopAndroidClient.getAndroidClientByAppKey(APP_KEY_FREE);
			vipClient.removeAccessToken(userId);
		} catch (IOException e) {
			e.printStackTrace();
		}
		Utility.login(context, null, null, 0L);
		Intent intent = new Intent(context, ShopManagerActivity.class);
		context.startActivity(intent);
		Utility.showToast(context, R.string.shop_logout_success, Toast.LENGTH_SHORT);
		context.finish();
	}
	
	/**
	 * Ends the adapter's picture download loop when the dialog stops.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		Utility.println("MyShopDialog.onStop");
		if (adapter != null)
			adapter.onDestroy();
	}
	
	/**
	 * Binds Shop rows to list items. Rows with no usable picture are queued to a single background
	 * task, created on first need, which fills in picture and expiry and refreshes the list.
	 */
	protected class ShopAdapter extends BaseAdapter {
		private List<Shop> list;
		/**
		 * Set to null by onDestroy or when the worker ends; getView queues only while it is
		 * non-null.
		 */
		private BlockingQueue<Shop> picDownloadList = null;
		private AsyncTaskDownloadPic asyncDownloadTask = null;
		private TopAndroidClient client = null;
		private ImageLoader imageLoader = ImageLoader.getInstance();
		private DisplayImageOptions options;
		private LayoutInflater inflater = MyShopDialog.this.getLayoutInflater();

		public ShopAdapter(List<Shop> list) {
			this.list = list;
			client = TopAndroidClient
					.getAndroidClientByAppKey(APP_KEY_VIP);
			picDownloadList = new LinkedBlockingQueue<Shop>();
			options = new DisplayImageOptions.Builder()
					.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
					.cacheInMemory(true).cacheOnDisc(true)
					.bitmapConfig(Bitmap.Config.RGB_565)
					.build();
		}

		@Override
		public int getCount() {
			return list == null ? 0 : list.size();
		}

		@Override
		public Shop getItem(int position) {
			// Returns null past the end of the list; a negative position still throws.
			return (position < list.size()) ? list.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Swaps the backing list without calling notifyDataSetChanged.
		 */
		public void reload(List<Shop> list) {
			this.list = list;
		}

		public void addItem(Shop item) {
			this.list.add(item);
		}

		public void removeItem(int position) {
			this.list.remove(position);
		}

		public List<Shop> getAllItem() {
			return this.list;
		}

		public void clear() {
			this.list.clear();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Shop item = list.get(position);
			ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.list_item_shop_noaction,
						null);
				holder = new ViewHolder();
				holder.labName = (TextView) convertView
						.findViewById(R.id.labName);
				holder.labExpires = (TextView) convertView
						.findViewById(R.id.labExpires);
				holder.imgPic = (ImageView) convertView
						.findViewById(R.id.imgPic);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.labName.setText(item.Nick);
			// Only VIP rows show a date; a VIP row whose expiry has passed shows the expired
			// label.
			if (USER_TYPE_VIP.equals(item.UserType)) {
				if(item.Expires > System.currentTimeMillis()) {
					holder.labExpires.setText(context.getString(R.string.more_usertype_vip, StringUtils.formatDateTime(
							new Date(item.Expires.longValue()), "yyyy-MM-dd")));
				} else {
					holder.labExpires.setText(R.string.more_usertype_vip_expire);
				}
			} else {
				holder.labExpires.setText(R.string.more_usertype_free);
			}
			// Clears the picture a recycled row may still hold from an earlier item.
			holder.imgPic.setImageDrawable(null);
			// Copies the cached picture path and expiry into the item, so work the worker has
			// cached is reused here.
			if (MyApp.ShopMap.containsKey(item.Nick) && MyApp.ShopMap.get(item.Nick).Expires != null) {
				item.PicPath = MyApp.ShopMap.get(item.Nick).PicPath;
				item.Expires = MyApp.ShopMap.get(item.Nick).Expires;
			}
			// Paths of ten characters or fewer count as missing and are queued for lookup instead.
			if (item.PicPath != null && item.PicPath.length() > 10) {
				imageLoader.displayImage(item.PicPath, holder.imgPic, options, TradeAdapter.imageLoadingListener);
			} else {
				// put does not block on this unbounded queue. Because the worker reference is
				// never reset, at most one worker starts per adapter.
				if (picDownloadList != null) {
					try {
						picDownloadList.put(item);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if (this.asyncDownloadTask == null) {
						this.asyncDownloadTask = new AsyncTaskDownloadPic();
						this.asyncDownloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
				}
			}
			return convertView;
		}
		
		/**
		 * Pending rows are dropped first, so the Shop with a null UserId is the next item the
		 * worker takes, and it breaks the loop.
		 */
		public void onDestroy() {
			if (picDownloadList != null) {
				try {
					picDownloadList.clear();
					// an empty shop wakes the download loop and makes it stop
					picDownloadList.put(new Shop());
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			picDownloadList = null;
		}

		/**
		 * Takes queued shops one at a time, fetches a missing picture path and expiry, and asks
		 * the adapter to redraw when anything new was fetched.
		 */
		class AsyncTaskDownloadPic extends AsyncTask<Void, String, Void> {
			/**
			 * Each UserId is handled at most once per task, since getView queues the same row
			 * again on every redraw; the map's values are unused.
			 */
			private Map<Long, Object> downloadHistorys = new HashMap<Long, Object>();

			@Override
			protected Void doInBackground(Void... params) {
				// Ends when the queue field is nulled or a shop with a null UserId is taken; take
				// blocks while the queue is empty.
				while (picDownloadList != null) {
					try {
						Shop shop = picDownloadList.take();
						if (shop == null || shop.UserId == null)
							break;
						if (!downloadHistorys.containsKey(shop.UserId)) {
							downloadHistorys.put(shop.UserId, null);
						} else {
							continue;
						}
						boolean hasUpdate = false;
						// Only shops with no PicPath are looked up, and cached values are
						// preferred over remote calls.
						if (shop.PicPath == null) {
							if (MyApp.ShopMap.containsKey(shop.Nick)
									&& MyApp.ShopMap.get(shop.Nick).PicPath != null) {
								shop.PicPath = MyApp.ShopMap.get(shop.Nick).PicPath;
							} else {
								shop.PicPath = getShopInfo(shop.Nick);
								hasUpdate = true;
							}
							if (MyApp.ShopMap.containsKey(shop.Nick) 
									&& MyApp.ShopMap.get(shop.Nick).Expires != null) {
								shop.Expires = MyApp.ShopMap.get(shop.Nick).Expires;
							} else {
								shop.Expires = getArticleSubDeadline(shop.Nick).getTime();
								hasUpdate = true;
							}
							// A future expiry promotes the row to VIP; nothing here demotes a row.
							if(shop.Expires > System.currentTimeMillis()) {
								shop.UserType = USER_TYPE_VIP;
							}
						}
						// Redraws only when a remote call was made, and onProgressUpdate skips it
						// after onDestroy.
						if (hasUpdate)
							this.publishProgress();
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
				}
				return null;
			}

			@Override
			protected void onProgressUpdate(String... values) {
				super.onProgressUpdate(values);
				if (picDownloadList != null)
					notifyDataSetChanged();
			}

			@Override
			protected void onPostExecute(Void result) {
				// Nulling the queue stops getView from queueing. asyncDownloadTask stays set, so
				// no new worker starts for this adapter.
				picDownloadList = null;
				Utility.println("AsyncTaskDownloadPic:finish");
			}

			@Override
			protected void onCancelled() {
				super.onCancelled();
				Utility.println("AsyncTaskDownloadPic Canceled");
			}
			
			/**
			 * Returns the PicPath on result once client.api returns, or null if none was found. A
			 * non-empty pic_path is turned into a full logo address by prefixing a fixed base, and
			 * that address is cached in MyApp.
			 */
			private String getShopInfo(final String nick) {
				final Shop result = new Shop();
				TopParameters params = new TopParameters();
				params.setMethod("taobao.shop.get");
				params.addFields("pic_path");
				params.addParam("nick", nick);
				client.api(params, null, new TopApiListener() {
					@Override
					public void onComplete(JSONObject json, String jsonStr) {
						if (!MyShopDialog.this.isShowing())
							return;
						try {
							JSONObject objShop = TopUtil.getResponseObject(json,
									new String[] {"shop_get_response", "shop" });
							Shop shop = Shop.parseJson(objShop);
							if(shop != null && shop.PicPath != null && shop.PicPath.length() > 0) {
								result.PicPath = "http://logo.taobao.com/shop-logo" + shop.PicPath;
								MyApp.putShopInfo(nick, null, null,
										result.PicPath, null);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onError(ApiError error) {
						if (!MyShopDialog.this.isShowing())
							return;
						Log.e("APP", error.toString());
						if (error.getSubCode() != null
								&& error.getSubCode().startsWith("isv.")) {
							Utility.reportError(MyApp.getInstance(),
									params.toString(), error);
						}
					}

					@Override
					public void onException(Exception e) {
						Utility.printStackTrace(e);
					}
				}, false);
				Utility.println(nick + " PicPath:" + result.PicPath);
				return result.PicPath;
			}
		}

		private class ViewHolder {
			TextView labName;
			TextView labExpires;
			ImageView imgPic;
		}
	}
}
