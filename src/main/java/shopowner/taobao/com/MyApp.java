/*
 * Holds app-wide state for the single Application instance. onCreate picks the cache directory,
 * registers both TOP app keys, sets up the image loader's disc cache and restores the current shop
 * from default shared preferences. After that, static getters and setters read and write
 * preferences directly through prefs(), so none of them may run before onCreate has set instance.
 * In-memory caches (ShopMap and others) and JSON-serialised lists in preferences let activities
 * share shop data, trade settings, push options and area or company lists without querying again.
 */
package shopowner.taobao.com;

import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.provider.Settings;

import cn.jpush.android.api.JPushInterface;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.taobao.top.android.TopAndroidClient;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import shopowner.taobao.com.domain.Area;
import shopowner.taobao.com.domain.LogisticsCompany;
import shopowner.taobao.com.domain.Shop;
import shopowner.taobao.com.domain.ShopScore;
import shopowner.taobao.com.domain.Trade;
import shopowner.taobao.com.entity.SendGoodsOption;
import shopowner.taobao.com.util.ApnUtil;
import shopowner.taobao.com.util.StringUtils;
import shopowner.taobao.com.util.Utility;

/**
 * 应用程序：当前店铺、设置和各种缓存
 */
public class MyApp extends Application {
	/** 正式版（订购）App Key */
	public static final String APP_KEY_VIP = "YOUR_APP_KEY";
	/** 免费版 App Key */
	public static final String APP_KEY_FREE = "YOUR_FREE_APP_KEY";
	/**
	 * Both the paid and free app keys are registered in onCreate with this one secret and the
	 * callback address below.
	 */
	public static final String APP_SECRET = "YOUR_APP_SECRET";
	/** 授权回调地址，与TaobaoOAuth2Activity的默认回调一致 */
	public static final String CALLBACK_URL = "http://zhangguizhuli.sinaapp.com/callback.htm";

	/** 旺旺在线状态图片的长度，据此判断在线或离线 */
	public static final long WANGWANG_ONLINE_SIZE = 1506;
	public static final long WANGWANG_OFFLINE_SIZE = 1382;

	/**
	 * Set in onCreate to the cache directory path with a trailing "/", and null before then;
	 * APP_PHOTO_DIR is its "photo/" subdirectory.
	 */
	public static String APP_DIR;
	public static String APP_PHOTO_DIR;

	/**
	 * Assigned first in onCreate; prefs(), getDeviceToken and checkDownloadPic all go through it.
	 */
	private static MyApp instance;

	// 当前店铺
	public static String CurrentAppKey;
	/**
	 * 0 stands for "no user"; setCurrentUserId turns null into 0 so this is never null after a
	 * set.
	 */
	public static Long CurrentUserId = 0L;
	public static String CurrentUserNick;
	public static String CurrentShopIcon;

	// 缓存
	public static Map<String, Shop> ShopMap = new HashMap<String, Shop>();
	public static Map<String, Boolean> TmallShopMap = new HashMap<String, Boolean>();
	public static Map<Long, Integer> TakeCompleteds;
	public static List<Trade> TradeList;

	/**
	 * Loaded from preferences only in onCreate, with a default of true; getEnablePushMsg and
	 * getShowWWStatus return these fields, not the stored values.
	 */
	public static boolean enablePushMsg = true;
	public static boolean showWWStatus = true;

	/**
	 * Kept in memory only and null until setDefaultShopIcon is called.
	 */
	private static Bitmap defaultShopIcon;

	public static ImageLoadingListener imageLoadingListener = new SimpleImageLoadingListener();

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;

		// pictures are cached where the lists look for them, so clearing APP_DIR clears them
		File cacheDir = getExternalCacheDir();
		// getExternalCacheDir returns null when shared storage is unavailable, so the internal
		// cache directory is used instead.
		if (cacheDir == null) {
			cacheDir = getCacheDir();
		}
		APP_DIR = cacheDir.getPath() + "/";
		APP_PHOTO_DIR = APP_DIR + "photo/";

		// Registering both keys lets getAndroidClientByAppKey(CurrentAppKey) find a client
		// whichever version the shop logged in with.
		TopAndroidClient.registerAndroidClient(this, APP_KEY_VIP, APP_SECRET, CALLBACK_URL);
		TopAndroidClient.registerAndroidClient(this, APP_KEY_FREE, APP_SECRET, CALLBACK_URL);

		// The image disc cache lives in the same directory as APP_DIR, with MD5-named files and no
		// size limit.
		ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this)
				.discCache(new UnlimitedDiscCache(cacheDir, new Md5FileNameGenerator())).build());

		Utility.loadAppVersion(this);

		// Restores the last shop and flags; with nothing stored, the user id is 0, the key and
		// nick are null and both flags are true.
		SharedPreferences sp = prefs();
		CurrentAppKey = sp.getString("CurrentAppKey", null);
		CurrentUserId = sp.getLong("CurrentUserId", 0L);
		CurrentUserNick = sp.getString("CurrentUserNick", null);
		enablePushMsg = sp.getBoolean("EnablePushMsg", true);
		showWWStatus = sp.getBoolean("ShowWWStatus", true);
	}

	public static MyApp getInstance() {
		return instance;
	}

	/**
	 * Requires instance, so it only works after onCreate.
	 */
	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(instance);
	}

	/**
	 * Each call opens its own editor and commit() writes it synchronously.
	 */
	private static void putString(String key, String value) {
		prefs().edit().putString(key, value).commit();
	}

	private static void putInt(String key, int value) {
		prefs().edit().putInt(key, value).commit();
	}

	// ------------------------------------------------------------------ 当前店铺

	public static void setCurrentAppKey(String appKey) {
		CurrentAppKey = appKey;
		putString("CurrentAppKey", appKey);
	}

	/**
	 * Stores the normalised value, so the field and the preference always agree, and null is saved
	 * as 0.
	 */
	public static void setCurrentUserId(Long userId) {
		CurrentUserId = userId == null ? 0L : userId;
		prefs().edit().putLong("CurrentUserId", CurrentUserId).commit();
	}

	public static void setCurrentUserNick(String nick) {
		CurrentUserNick = nick;
		putString("CurrentUserNick", nick);
	}

	public static String getLastOAuthUser() {
		return prefs().getString("LastOAuthUser", null);
	}

	public static void setLastOAuthUser(String nick) {
		putString("LastOAuthUser", nick);
	}

	/**
	 * 正式版用户：当前店铺以订购版App Key登录，且记录的订购到期时间未过
	 */
	public static boolean isVipUser() {
		// Example: with the free key, the result is false at once. With the paid key and a cached
		// shop whose Expires is one millisecond in the past, it is false. With no cached shop or
		// no expiry known, it is true.
		if (!APP_KEY_VIP.equals(CurrentAppKey)) {
			return false;
		}
		Shop shop = CurrentUserNick == null ? null : ShopMap.get(CurrentUserNick);
		return shop == null || shop.Expires == null || shop.Expires > System.currentTimeMillis();
	}

	/** 缓存店铺信息，为null的参数不覆盖已有的值 */
	public static void putShopInfo(String nick, String title, ShopScore score, String picPath, Long expires) {
		// Creates the entry on first use, keyed and named by nick. Example: putShopInfo(nick,
		// null, null, path, null) changes only PicPath and keeps the title, score and expiry
		// already cached.
		Shop shop = ShopMap.get(nick);
		if (shop == null) {
			shop = new Shop();
			shop.Nick = nick;
			ShopMap.put(nick, shop);
		}
		if (title != null) shop.Title = title;
		if (score != null) shop.ShopScoreInfo = score;
		if (picPath != null) shop.PicPath = picPath;
		if (expires != null) shop.Expires = expires;
	}

	public static Bitmap getDefaultShopIcon() {
		return defaultShopIcon;
	}

	public static void setDefaultShopIcon(Bitmap icon) {
		defaultShopIcon = icon;
	}

	public static String getWebServerHost() {
		return System.getProperty("web.server", "127.0.0.1:8091");
	}

	/**
	 * Uses the platform ANDROID_ID as the device identifier reported in checkIn.
	 */
	public static String getDeviceToken() {
		return Settings.Secure.getString(instance.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	// ------------------------------------------------------------------ 设置

	/** 图片下载：0 总是下载，1 仅WiFi下载，2 不下载 */
	public static int getDownloadPic() {
		return prefs().getInt("DownloadPic", 0);
	}

	public static void setDownloadPic(int option) {
		putInt("DownloadPic", option);
	}

	public static boolean checkDownloadPic() {
		// Any stored value other than 0 or 1 means no download. For example, 1 while on mobile
		// data gives false.
		switch (getDownloadPic()) {
		case 0:
			return true;
		case 1:
			return ApnUtil.usingWifi(instance);
		default:
			return false;
		}
	}

	public static int getShopStatisticsDays() {
		return prefs().getInt("ShopStatisticsDays", 7);
	}

	public static void setShopStatisticsDays(int days) {
		putInt("ShopStatisticsDays", days);
	}

	public static int getPageSize() {
		return prefs().getInt("PageSize", 20);
	}

	public static void setPageSize(int size) {
		putInt("PageSize", size);
	}

	public static int getDefaultTradeList() {
		// Stores a string resource id, with the all-trades title as the default, so the saved
		// value is tied to the resource ids of the installed build.
		return prefs().getInt("DefaultTradeList", R.string.trade_title_all);
	}

	public static void setDefaultTradeList(int id) {
		putInt("DefaultTradeList", id);
	}

	public static boolean getShowWWStatus() {
		return showWWStatus;
	}

	public static String getMemoSample() {
		return prefs().getString("MemoSample", null);
	}

	public static void setMemoSample(String value) {
		putString("MemoSample", value);
	}

	public static String getRateSample() {
		return prefs().getString("RateSample", null);
	}

	public static void setRateSample(String value) {
		putString("RateSample", value);
	}

	public static String getRateExplainSample() {
		return prefs().getString("RateExplainSample", null);
	}

	public static void setRateExplainSample(String value) {
		putString("RateExplainSample", value);
	}

	public static String getRefundMessageSample() {
		return prefs().getString("RefundMessageSample", null);
	}

	public static void setRefundMessageSample(String value) {
		putString("RefundMessageSample", value);
	}

	public static String getSendGoodsSmsSample() {
		return prefs().getString("SendGoodsSmsSample", null);
	}

	public static void setSendGoodsSmsSample(String value) {
		putString("SendGoodsSmsSample", value);
	}

	public static boolean getEnableSendGoodsSms() {
		return prefs().getBoolean("EnableSendGoodsSms", false);
	}

	public static void setEnableSendGoodsSms(boolean value) {
		prefs().edit().putBoolean("EnableSendGoodsSms", value).commit();
	}

	public static String getPhotoOutFile() {
		return prefs().getString("PhotoOutFile", null);
	}

	public static void setPhotoOutFile(String path) {
		putString("PhotoOutFile", path);
	}

	// ------------------------------------------------------------------ 发货设置

	/** 默认发货方式，LogisticsMode 数组的位置 */
	public static int getDefaultLogisticsMode() {
		return prefs().getInt("DefaultLogisticsMode", 0);
	}

	public static void setDefaultLogisticsMode(int mode) {
		putInt("DefaultLogisticsMode", mode);
	}

	public static int getOnlineLogisticsOption() {
		return prefs().getInt("OnlineLogistics", 0);
	}

	public static void setOnlineLogisticsOption(int option) {
		putInt("OnlineLogistics", option);
	}

	/**
	 * Returns null when the key was never saved; otherwise it hands the stored JSON to
	 * SendGoodsOption.parseJson.
	 */
	private static SendGoodsOption getOption(String key) {
		String json = prefs().getString(key, null);
		return json == null ? null : SendGoodsOption.parseJson(json);
	}

	public static SendGoodsOption getOnlineDefaultLogisticsOption() {
		return getOption("OnlineDefaultLogistics");
	}

	public static void setOnlineDefaultLogisticsOption(SendGoodsOption option) {
		// The option must not be null, since it is serialised with toJson before storing.
		putString("OnlineDefaultLogistics", option.toJson());
	}

	public static SendGoodsOption getOfflineDefaultLogisticsOption() {
		return getOption("OfflineDefaultLogistics");
	}

	public static void setOfflineDefaultLogisticsOption(SendGoodsOption option) {
		putString("OfflineDefaultLogistics", option.toJson());
	}

	public static SendGoodsOption getLastSendGoodsOption() {
		return getOption("LastSendGoodsOption");
	}

	public static void setLastSendGoodsOption(SendGoodsOption option) {
		putString("LastSendGoodsOption", option.toJson());
	}

	// ------------------------------------------------------------------ 消息推送

	public static boolean getEnablePushMsg() {
		return enablePushMsg;
	}

	public static boolean getPushOption(String key) {
		// Every push type is on until it is explicitly turned off.
		return prefs().getBoolean(key, true);
	}

	public static void setPushOption(String key, boolean value) {
		prefs().edit().putBoolean(key, value).commit();
	}

	/** 免打扰时段 {开始,结束}，格式 HH:mm:ss；未设置时为null */
	public static String[] getPushMsgMsgNoDisturbing() {
		// Both ends must be stored, or the window counts as unset and null is returned.
		String begin = prefs().getString("PushMsgNoDisturbingBegin", null);
		String end = prefs().getString("PushMsgNoDisturbingEnd", null);
		return begin == null || end == null ? null : new String[] { begin, end };
	}

	/**
	 * times must have at least two elements: begin at index 0 and end at index 1.
	 */
	public static void setPushMsgMsgNoDisturbing(String[] times) {
		prefs().edit().putString("PushMsgNoDisturbingBegin", times[0])
				.putString("PushMsgNoDisturbingEnd", times[1]).commit();
	}

	/** 现在是否在免打扰时段内（时段可跨零点） */
	public static boolean isPushMsgMsgNoDisturbing() {
		String[] t = getPushMsgMsgNoDisturbing();
		// Equal begin and end form an empty window, so nothing is muted.
		if (t == null || t[0].equals(t[1])) {
			return false;
		}
		// Fixed-width 24-hour "HH:mm:ss" strings compare the same as string or as time, so
		// compareTo is enough.
		String now = StringUtils.formatDateTime(Calendar.getInstance().getTime(), "HH:mm:ss");
		// Example 12:00:00–14:00:00: muted from 12:00:00 up to just before 14:00:00. Example
		// 22:00:00–07:00:00: begin is later than end, so the window wraps midnight; 23:30:00 and
		// 06:00:00 are muted and 12:00:00 is not.
		if (t[0].compareTo(t[1]) < 0) {
			return now.compareTo(t[0]) >= 0 && now.compareTo(t[1]) < 0;
		}
		return now.compareTo(t[0]) >= 0 || now.compareTo(t[1]) < 0;
	}

	/** 启用推送：正式版用户且开启了消息推送时启动JPush */
	public static void initJPushService() {
		// Push starts only for paid users who have it enabled; otherwise nothing is called, so an
		// already running push is not stopped here.
		if (getEnablePushMsg() && isVipUser()) {
			JPushInterface.init(instance);
			JPushInterface.resumePush(instance);
		}
	}

	// ------------------------------------------------------------------ 文件缓存

	public static void saveCompanysToCache(List<LogisticsCompany> companys) {
		JSONArray array = new JSONArray();
		// A company whose JSON cannot be parsed is skipped, and the rest are still saved.
		for (LogisticsCompany c : companys) {
			try {
				array.put(new JSONObject(c.toJson()));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		putString("CompanysCache", array.toString());
	}

	public static List<LogisticsCompany> loadCompanysFromCache() {
		String json = prefs().getString("CompanysCache", null);
		return json == null ? null : LogisticsCompany.parseJsonArray(json);
	}

	public static void saveAreasToCache(List<Area> areas) {
		JSONArray array = new JSONArray();
		for (Area a : areas) {
			try {
				// The keys match the fields SelectAreaActivity requests from taobao.areas.get, so
				// the cache has the same shape as the API's area objects.
				array.put(new JSONObject().put("id", a.Id).put("type", a.Type).put("name", a.Name)
						.put("parent_id", a.ParentId).put("zip", a.Zip));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		putString("AreasCache", array.toString());
	}

	public static List<Area> loadAreasFromCache() {
		String json = prefs().getString("AreasCache", null);
		return json == null ? null : Area.parseJsonArray(json);
	}

	public static void saveRefundModifiedMapToCache(Map<Long, Long> map) {
		JSONObject json = new JSONObject();
		for (Map.Entry<Long, Long> e : map.entrySet()) {
			try {
				// JSON object keys are strings, so ids are stored in decimal text, for example
				// {123: 456} becomes {"123":456}, and the loader parses them back with
				// Long.parseLong.
				json.put(String.valueOf(e.getKey()), e.getValue());
			} catch (JSONException exp) {
				exp.printStackTrace();
			}
		}
		putString("RefundModifiedMap", json.toString());
	}

	public static Map<Long, Long> loadRefundModifiedMapFromCache() {
		Map<Long, Long> map = new HashMap<Long, Long>();
		try {
			// A missing entry reads as "{}" and gives an empty map; on a JSON error, the entries
			// read so far are returned.
			JSONObject json = new JSONObject(prefs().getString("RefundModifiedMap", "{}"));
			Iterator<String> keys = json.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				map.put(Long.parseLong(key), json.getLong(key));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return map;
	}
}
