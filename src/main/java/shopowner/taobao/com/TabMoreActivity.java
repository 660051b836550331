/*
 * Shows the account page for the current shop: a shop logo, a set of buttons that open other
 * screens, and, on taller screens, the app version and the seller's subscription status. onCreate
 * redirects to ShopManagerActivity and finishes when no app key is set. Otherwise it binds every
 * view, shows a cached or default logo, and starts asynchronous platform API calls. loadShopInfo
 * fetches the logo path and requestArticleSub fetches subscription deadlines. Both callbacks write
 * their results into MyApp's shared static state and move to the UI thread before touching views.
 * Logging out removes stored access tokens for both app keys and returns to the shop manager
 * screen.
 */
package shopowner.taobao.com;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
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
import com.umeng.fb.UMFeedbackService;
import com.umeng.fb.util.FeedBackListener;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import shopowner.taobao.com.domain.ArticleUserSubscribe;
import shopowner.taobao.com.domain.Shop;
import shopowner.taobao.com.util.StringUtils;
import shopowner.taobao.com.util.TopUtil;
import shopowner.taobao.com.util.Utility;

public class TabMoreActivity extends Activity implements View.OnClickListener {
	
	private ImageView imgIcon;
	private ProgressBar progHeader;
	private Button btnLogout;
	private Button btnShops;
	private Button btnStatistics;
	private Button btnNotifications;
	private Button btnMember;
	private Button btnSendGoods;
	private Button btnTakeList;
	private Button btnFeedback;
	private Button btnSetting;
	private Button btnUpdate;
	private Button btnHelp;
	private TextView labMember;
	private TextView labVersion;
	
	/**
	 * Shared image loader singleton; it draws logos into views using the options built in
	 * onCreate.
	 */
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions options;//显示图片的配置 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Without a selected app key there is no shop to show, so the screen hands off to the shop
		// manager and closes; none of the views below are bound in that case.
		if(MyApp.CurrentAppKey==null)
		{
			final Intent intent = new Intent(TabMoreActivity.this, ShopManagerActivity.class);
			startActivity(intent);
			
			// 关闭当前窗口
			finish();
		}
		else
		{
			setContentView(R.layout.tab_more);

			// Logo options: cached in memory and on disc, 16-bit RGB_565 bitmaps, stretched to the
			// view and drawn with 6-pixel rounded corners, the same radius used for the default
			// icon below.
			options = new DisplayImageOptions.Builder()
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
				.cacheInMemory(true).cacheOnDisc(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new RoundedBitmapDisplayer(6))//设置显示圆角图片
				.build();

			progHeader = (ProgressBar) findViewById(R.id.progHeader);
	
			// 店铺图标
			imgIcon = (ImageView) findViewById(R.id.imgIcon);
			imgIcon.setOnClickListener(this);
			// When no logo URL is known yet, the bundled shop icon is shown at once and the real
			// logo is fetched. The rounded default bitmap is built only on first need and kept in
			// MyApp for later reuse.
			if(MyApp.CurrentShopIcon==null)
			{
				if(MyApp.getDefaultShopIcon() ==null)
				{
					Drawable drawable =this.getResources().getDrawable(R.drawable.icon_shop);
					BitmapDrawable bd = (BitmapDrawable) drawable;
					Bitmap bm = bd.getBitmap();
		    
					MyApp.setDefaultShopIcon(Utility.toRoundCorner(bm, 6, true));
				}
				
				imgIcon.setImageBitmap(MyApp.getDefaultShopIcon());
				
				loadShopInfo(); // 调用API获取店铺logo
			}
			else
			{
				// A logo URL already held in MyApp is loaded directly, with no API call.
				setShopIcon(MyApp.CurrentShopIcon);
			}
			
			btnLogout = (Button) findViewById(R.id.btnLogout);
			btnLogout.setOnClickListener(this);
			
			btnShops = (Button) findViewById(R.id.btnShops);
			btnShops.setOnClickListener(this);
			
			btnStatistics = (Button) findViewById(R.id.btnStatistics);
			btnStatistics.setOnClickListener(this);
			
			btnMember = (Button) findViewById(R.id.btnMember);
			btnMember.setOnClickListener(this);
			
			btnSendGoods = (Button) findViewById(R.id.btnSendGoods);
			btnSendGoods.setOnClickListener(this);
			
			btnFeedback = (Button) findViewById(R.id.btnFeedback);
			btnFeedback.setOnClickListener(this);

			btnSetting = (Button) findViewById(R.id.btnSetting);
			btnSetting.setOnClickListener(this);
			
			btnUpdate = (Button) findViewById(R.id.btnUpdate);
			btnUpdate.setOnClickListener(this);
	
			btnNotifications = (Button) findViewById(R.id.btnNotifications);
			btnNotifications.setOnClickListener(this);
			
			btnTakeList = (Button) findViewById(R.id.btnTakeList);
			btnTakeList.setOnClickListener(this);
			
			// 版本号与会员类型
			labMember = (TextView) findViewById(R.id.labMember);
			labVersion = (TextView) findViewById(R.id.labVersion);
			
			// Version and membership labels are shown only when the default display is taller than
			// 480 pixels. At 480 pixels or less, both labels are hidden and no subscription lookup
			// is made.
			Display display = getWindowManager().getDefaultDisplay(); 
			if(display.getHeight()>480)
			{
				labVersion.setText("Android版 V" + Utility.getVersionName());
				
				// The free app key has no paid subscription to look up, so a fixed label is shown
				// instead of sending a request.
				if("YOUR_FREE_APP_KEY".equals(MyApp.CurrentAppKey))
				{
					// 免费版店铺，不需要查询会员信息
					labMember.setText(R.string.more_usertype_free);
				}
				else
				{
					requestArticleSub(MyApp.CurrentUserNick); //查询会员信息
				}
			}
			else
			{
				labVersion.setVisibility(View.GONE);
				labMember.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Asks the shop API for only the pic_path field of the current user's shop, through the client
	 * bound to the paid app key.
	 */
	private void loadShopInfo() {
		TopParameters params = new TopParameters();
		params.setMethod("taobao.shop.get");
		params.addFields("pic_path");
		params.addParam("nick", MyApp.CurrentUserNick);
		
		TopAndroidClient client = TopAndroidClient.getAndroidClientByAppKey("YOUR_APP_KEY");
		client.api(params, null, new TopApiListener() {
						
			@Override
			public void onComplete(JSONObject json, String respString) {
				// The response may arrive after the user has left the screen; a finishing activity
				// is left untouched.
				if(isFinishing()) return;
				
				try {
					JSONObject objShop = TopUtil.getResponseObject(json,new String[] {"shop_get_response", "shop" });

					Shop shop = Shop.parseJson(objShop);
					if (shop!= null) {
						// An absent or empty path leaves the default icon in place and stores
						// nothing; otherwise the returned path is appended to the fixed logo URL
						// prefix.
						if (shop.PicPath != null && shop.PicPath.length() > 0) {
							shop.PicPath = "http://logo.taobao.com/shop-logo" + shop.PicPath; //返回的URL需要增加完整路径
							// The full URL is kept in the process-wide CurrentShopIcon, so later
							// screens skip the fetch. It is also saved with the stored shop info
							// for this nick, with only the icon argument supplied.
							MyApp.CurrentShopIcon = shop.PicPath;
							MyApp.putShopInfo(MyApp.CurrentUserNick, null, null, shop.PicPath, null);
							
							setShopIcon(shop.PicPath);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onError(ApiError error) {
				Log.e("APP", error.toString());
				
				// 服务器接口错误处理，且不是网络问题时才提交服务器
				if(error.getSubCode()!=null && error.getSubCode().startsWith("isv."))
				{
					Utility.reportError(MyApp.getInstance(), params.toString(), error);
				}
			}
			
			@Override
			public void onException(Exception e) {
				Utility.printStackTrace(e);
			}

		}, true);
	}
	
	/**
	 * Loads the logo URL into imgIcon through the image loader. Posting to the UI thread lets API
	 * callbacks call this; called from onCreate, the runnable runs at once because that is already
	 * the UI thread.
	 */
	private void setShopIcon(final String picPath) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				imageLoader.displayImage(picPath, imgIcon,options,MyApp.imageLoadingListener);
			}
		});
	}
	
	/**
	 * Looks up the subscriptions the given nick holds for the fixed article code and turns them
	 * into the membership label.
	 */
	private void requestArticleSub(final String nick) {
		final TopParameters params = new TopParameters();
		params.setMethod("taobao.vas.subscribe.get");
		params.addParam("nick", nick);
		params.addParam("article_code", "ts-21975"); // 订购服务的Code
		TopAndroidClient client = TopAndroidClient.getAndroidClientByAppKey("YOUR_APP_KEY");
		
		client.api(params, null, new TopApiListener() {
			@Override
			public void onError(ApiError error) {
				Log.e("APP", error.toString());

				if(error.getSubCode()!=null && error.getSubCode().startsWith("isv."))
				{
					Utility.reportError(MyApp.getInstance(), params.toString(), error);
				}
			}

			@Override
			public void onComplete(JSONObject json, String respString) {
				if(isFinishing()) return;

				try {
					JSONArray subscribes = TopUtil.getResponseArray(json,
						new String[] {"vas_subscribe_get_response", "article_user_subscribes", "article_user_subscribe" });

					runOnUiThread(new Runnable() {
						public void run() {
							// Any non-empty result shows a VIP label with the latest deadline; an
							// empty or missing array shows the expired label.
							if(subscribes!=null && subscribes.length()>0)
							{
								// 取所有订购信息中最晚的过期时间
								Date expires = new Date();

								// expires starts at the current time and is replaced only by a
								// later deadline, so missing or past deadlines never lower it. For
								// deadlines 10 and 40 days ahead, the label shows the day 40 days
								// ahead; if every deadline has passed, it shows today's date.
								List<ArticleUserSubscribe> result = ArticleUserSubscribe.parseJsonArray(subscribes);
								for(ArticleUserSubscribe sub : result)
								{
									if(sub.Deadline!=null && sub.Deadline.after(expires))
									{
										expires = sub.Deadline;
									}
								}
								
								// The date is formatted as yyyy-MM-dd into the VIP string. The
								// same expiry, as epoch milliseconds, is then saved with the shop
								// info for this nick.
								labMember.setText(getString(R.string.more_usertype_vip, StringUtils.formatDateTime(expires,"yyyy-MM-dd")));
			
								// 保存Shop基本信息
								MyApp.putShopInfo(nick, null, null, null, expires.getTime());
							}
							else
							{
								labMember.setText(R.string.more_usertype_vip_expire);
							}
						}
					});
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onException(Exception e) {
				Utility.printStackTrace(e);
			}
		}, true);
	}
	
	@Override
	public void onClick(View view) {
		// Routes clicks from the logo and from every button; most buttons simply start another
		// activity without extras.
		switch(view.getId()) {
		case R.id.imgIcon:
			MyShopDialog dlg = new MyShopDialog(this, MyApp.CurrentUserNick,MyApp.CurrentUserId,MyApp.CurrentShopIcon);
			dlg.show();
			break;
			
		case R.id.btnLogout:
			// Logout runs only after the user confirms in a dialog that names the current nick;
			// cancelling does nothing.
			Utility.showConfirmDialog(
					TabMoreActivity.this,
					getString(R.string.shop_logout_confirm,MyApp.CurrentUserNick),
					// 确定登出操作
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							logout();
						}
					},
					// 取消操作
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int which) {
						}
					}
			);
			break;
		case R.id.btnShops:
			final Intent intent = new Intent(TabMoreActivity.this, ShopManagerActivity.class);
			startActivity(intent);
			break;
		case R.id.btnStatistics:
			final Intent intentShopstatistics = new Intent(TabMoreActivity.this, ShopStatisticsActivity.class);
			startActivity(intentShopstatistics);
			break;
		case R.id.btnNotifications:
			final Intent intentNotifications = new Intent(TabMoreActivity.this, NotificationListActivity.class);
			startActivity(intentNotifications);
			break;
		case R.id.btnMember:
			final Intent intentMember = new Intent(TabMoreActivity.this, MemberCenterActivity.class);
			startActivity(intentMember);
			break;
		case R.id.btnSendGoods:
			final Intent intentSendGoods = new Intent(TabMoreActivity.this, SendGoodsMultipleActivity.class);
			startActivity(intentSendGoods);
			break;
		case R.id.btnTakeList:
			final Intent intentTakeList = new Intent(TabMoreActivity.this, TabTradeTakeListActivity.class);
			startActivity(intentTakeList);
			break;
		case R.id.btnFeedback:
			// The back button and remark listener are set before the feedback screen opens, so
			// they apply to it.
			UMFeedbackService.setGoBackButtonVisible(); //设置返回按钮
			UMFeedbackService.setFeedBackListener(fbListener);//设置被开发者集成用户反馈页面的错误信息数据
			UMFeedbackService.openUmengFeedbackSDK(TabMoreActivity.this);
			break;
		case R.id.btnSetting:
			final Intent intentSetting = new Intent(TabMoreActivity.this, SettingActivity.class);
			startActivity(intentSetting);
			break;
		case R.id.btnUpdate:
			TabMainActivity.checkUpdate(TabMoreActivity.this, false);
			break;
		}
	}
	
	/**
	 * Removes the current user's stored access token under both the paid and the free app key; an
	 * IOException from the first removal skips the second, but logout still continues. Current
	 * user info is then cleared, the shop manager screen opens with a success toast, and this
	 * screen closes.
	 */
	private void logout() {
		TopAndroidClient client = TopAndroidClient.getAndroidClientByAppKey("YOUR_APP_KEY");
		try {
			client.removeAccessToken(MyApp.CurrentUserId);
			
			client = TopAndroidClient.getAndroidClientByAppKey("YOUR_FREE_APP_KEY"); // 免费店铺App KEY
			client.removeAccessToken(MyApp.CurrentUserId);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// 注销用户，清除当前用户信息
		Utility.login(TabMoreActivity.this, null, null, 0L);

		// 跳转到登录页面
		final Intent intent = new Intent(TabMoreActivity.this, ShopManagerActivity.class);
		startActivity(intent);
		
		Utility.showToast(TabMoreActivity.this, R.string.shop_logout_success,Toast.LENGTH_SHORT);
		
		// 关闭当前窗口
		finish();
	}
	
	/**
	 * On submit, the current nick, user id and app key are attached as remark fields to the
	 * feedback; a reset does nothing.
	 */
	private FeedBackListener fbListener=new FeedBackListener(){
		@Override
		public void onResetFB(Activity activity, Map<String, String> contactMap,
				Map<String, String> remarkMap) {
		}
		@Override
		public void onSubmitFB(Activity activity) {
		      Map<String, String> m = new HashMap<String, String>();
		      m.put("Nick", MyApp.CurrentUserNick);
		      m.put("UserId", String.valueOf(MyApp.CurrentUserId));
		      m.put("AppKey", MyApp.CurrentAppKey);
		      UMFeedbackService.setRemarkMap(m);//Here can set multiple pairs
		}
	};
}
