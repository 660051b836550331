/*
 * Static helpers shared by the app's activities: one reused toast and one tracked wait dialog,
 * stock alert dialogs, access-token expiry checks and reauthorization, and account switching.
 * Login wipes cached lists held in static fields of the tab and detail activities, then stores the
 * new account in MyApp. The shop list is built by merging the token stores of two app-key clients.
 * Logging and error reporting tag messages with the current account and append to debug.log while
 * debug is on. loadAppVersion must run before getVersionCode or getVersionName return anything but
 * 0 or null.
 */
package shopowner.taobao.com.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.taobao.top.android.TopAndroidClient;
import com.taobao.top.android.api.ApiError;
import com.taobao.top.android.auth.AccessToken;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import shopowner.taobao.com.AsyncTaskErrorReport;
import shopowner.taobao.com.AuthResultActivity;
import shopowner.taobao.com.MyApp;
import shopowner.taobao.com.ProductDetailActivity;
import shopowner.taobao.com.R;
import shopowner.taobao.com.ShopManagerActivity;
import shopowner.taobao.com.TabMainActivity;
import shopowner.taobao.com.TabProductInStockActivity;
import shopowner.taobao.com.TabProductOnSaleActivity;
import shopowner.taobao.com.TabProductShowcaseActivity;
import shopowner.taobao.com.TabRateAllActivity;
import shopowner.taobao.com.TabRateBadActivity;
import shopowner.taobao.com.TabRateNeutralActivity;
import shopowner.taobao.com.TabRateWaitActivity;
import shopowner.taobao.com.TabRefundActivity;
import shopowner.taobao.com.TabTradeActivity;
import shopowner.taobao.com.TaobaoOAuth2Activity;
import shopowner.taobao.com.TotalRateMonitor;
import shopowner.taobao.com.TotalRefundMonitor;
import shopowner.taobao.com.TotalTradeMonitor;
import shopowner.taobao.com.domain.Shop;

public class Utility {
	/**
	 * Only one wait dialog is tracked at a time; each showWaitDialog overload and cancelWaitDialog
	 * reads or replaces this field, so building a new dialog drops the reference to the old one.
	 */
	private static ProgressDialog progressDialog = null;
	private static Toast toast = null;

	/**
	 * Filled by loadAppVersion; stays null, and versionCode stays 0, until a lookup has succeeded.
	 */
	private static String versionName = null;
	private static int versionCode = 0;
	
	/**
	 * When true, println and printStackTrace also append to debug.log under MyApp.APP_DIR.
	 */
	public static boolean debug = false;

	public static String getSystemVersionName() {
		return android.os.Build.VERSION.RELEASE;
	}
	
	public static int getSystemVersionCode() {
		// VERSION.SDK holds the API level as text, so for example "8" parses to 8.
		return Integer.parseInt(android.os.Build.VERSION.SDK);
	}

	public static int getVersionCode() {
		return versionCode;
	}

	public static void loadAppVersion(Context context) {
		// The package lookup runs only while either cache is unset, so later calls return at once;
		// a NameNotFoundException leaves both caches unchanged, and the next call tries again.
		if (versionName == null || versionCode <= 0) {
			try {
				PackageInfo pi;
				pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
				versionCode = pi.versionCode;
				Utility.println("app_version_Code:" + versionCode);
				versionName = pi.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

	public static String getVersionName() {
		return versionName;
	}

	public static boolean getSDCanWrite() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
				&& !Environment.MEDIA_MOUNTED_READ_ONLY.equals(Environment.getExternalStorageState());
	}

	public static int getIgnoreUpdate(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// Returns 1000 when "IgnoreUpdate" has never been stored in the default preferences.
		return sp.getInt("IgnoreUpdate", 1000);
	}

	public static void cancelNotification(Context con, int msgId) {
		NotificationManager ntfManager = (NotificationManager) con.getSystemService(Context.NOTIFICATION_SERVICE);
		ntfManager.cancel(msgId);
	}

	public static void cancelAllNotificationMessage(Context context) {
		NotificationManager ntfManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		ntfManager.cancelAll();
		
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// After the notifications are cleared, the app's own package name is handed to
		// ActivityManager.restartPackage.
		am.restartPackage(context.getPackageName());
	}

	/**
	 * Any RuntimeException from building or showing the toast is logged through printStackTrace
	 * and never reaches the caller.
	 */
	public static void showToast(final Context context, final CharSequence text, final int duration) {
		try {
			// One shared toast is reused, so quick calls replace the visible text instead of
			// queueing. It is bound to the application context.
			if (toast == null) {
				toast = Toast.makeText(context.getApplicationContext(), text, duration);
			} else {
				toast.setText(text);
				toast.setDuration(duration);
			}
			toast.show();
		} catch (RuntimeException e) {
			Utility.printStackTrace(e);
		}
	}

	public static void showToast(final Context context, final int resId, final int duration) {
		showToast(context, context.getString(resId), duration);
	}

	public static void showWaitDialog(final Context context, final CharSequence text, boolean cancelable) {
		// Builds a fresh dialog whenever none is showing, so the message matches text. A dialog
		// that is already showing keeps its old message.
		if (progressDialog == null || progressDialog.isShowing()==false) {
			progressDialog = new ProgressDialog(context);
			progressDialog.setMessage(text);
			progressDialog.setIndeterminate(true);
		}
		// The cancelable flag is applied even to a dialog that is already showing, so the most
		// recent caller's flag wins.
		progressDialog.setCancelable(cancelable);
		progressDialog.show();
	}
	
	/**
	 * Same reuse rule as the text overload: the resource string is read only when a new dialog is
	 * built.
	 */
	public static void showWaitDialog(final Context context, int resId, boolean cancelable) {
		if (progressDialog == null || progressDialog.isShowing()==false) {
			progressDialog = new ProgressDialog(context);
			progressDialog.setMessage(context.getString(resId));
			progressDialog.setIndeterminate(true);
		}
		progressDialog.setCancelable(cancelable);
		progressDialog.show();
	}
	
	/**
	 * Unlike the other overloads, this one always dismisses the current dialog and builds a new
	 * one, so the message always matches resId. The dialog can be cancelled only when a task is
	 * given; cancelling it interrupts the task only while it is RUNNING, and pending or finished
	 * tasks are left alone.
	 */
	public static void showWaitDialog(final Context context, final int resId, final AsyncTask asyncTask) {
		cancelWaitDialog();
		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage(context.getString(resId));
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(asyncTask!=null);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				if(asyncTask!=null && asyncTask.getStatus().equals(AsyncTask.Status.RUNNING)){
					asyncTask.cancel(true);
					Utility.println("asyncTask cancel");
				}
			}
		});
		progressDialog.show();
	}

	public static void cancelWaitDialog() {
		// Dismissing only a showing dialog makes repeated calls harmless; an
		// IllegalArgumentException from dismiss is logged, not thrown.
		if (progressDialog != null && progressDialog.isShowing()) {
			try {
				progressDialog.dismiss();
			} catch (IllegalArgumentException e) {
				Utility.printStackTrace(e);
			}
		}
	}

	/**
	 * The OK button only dismisses the dialog; back also closes it because the dialog is
	 * cancelable.
	 */
	public static void showMessageDialog(final Context context, final String message) {
		AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(context);
		dlgBuilder.setCancelable(true);
		dlgBuilder.setTitle(R.string.alert_title);
		dlgBuilder.setMessage(message);
		dlgBuilder.setPositiveButton(context.getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});
		dlgBuilder.create().show();
	}

	public static void showMessageDialog(final Context context, final String message,
			DialogInterface.OnClickListener onOkClicked) {
		AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(context);
		dlgBuilder.setCancelable(true);
		dlgBuilder.setTitle(R.string.alert_title);
		dlgBuilder.setMessage(message);
		dlgBuilder.setPositiveButton(context.getString(R.string.btn_ok), onOkClicked);
		dlgBuilder.create().show();
	}

	/**
	 * Same as showQuestionDialog except that the buttons are labelled OK and Cancel instead of Yes
	 * and No.
	 */
	public static void showConfirmDialog(final Context context, final String message,
			DialogInterface.OnClickListener onOkClicked,
			DialogInterface.OnClickListener onCancelClicked) {
		AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(context);
		dlgBuilder.setCancelable(true);
		dlgBuilder.setTitle(R.string.alert_title);
		dlgBuilder.setMessage(message);
		dlgBuilder.setPositiveButton(context.getString(R.string.btn_ok), onOkClicked);
		dlgBuilder.setNegativeButton(context.getString(R.string.btn_cancel), onCancelClicked);
		dlgBuilder.create().show();
	}

	public static void showQuestionDialog(final Context context, final String message,
			DialogInterface.OnClickListener onOkClicked,
			DialogInterface.OnClickListener onCancelClicked) {
		AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(context);
		dlgBuilder.setCancelable(true);
		dlgBuilder.setTitle(R.string.alert_title);
		dlgBuilder.setMessage(message);
		dlgBuilder.setPositiveButton(context.getString(R.string.btn_yes), onOkClicked);
		dlgBuilder.setNegativeButton(context.getString(R.string.btn_no), onCancelClicked);
		dlgBuilder.create().show();
	}
	
	/**
	 * OK calls exitClient with force false, so only this activity finishes; cancelling the dialog
	 * leaves the app running.
	 */
	public static void confirmQuit(final Activity activity) {
		Utility.showMessageDialog(activity, activity.getString(R.string.alert_quit),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						Utility.exitClient(activity, false);
					}
				});
	}
	
	/**
	 * Returns true only for a present, unexpired token. A null token starts reauthorization at
	 * once and returns false. Expiry compares whole seconds since the start date with expiresIn: a
	 * token started 3600 s ago with expiresIn 3600 gives 0 and counts as expired, while at 3599 s
	 * it gives -1 and is still valid.
	 */
	public static boolean checkToken(final Activity context, AccessToken token) {
		boolean rt = false;
		if (token == null) {
			Log.e("APP", "token is lost");
			Utility.reauth(context, MyApp.CurrentAppKey, MyApp.CurrentUserNick);
		} else if ((System.currentTimeMillis() - token.getStartDate().getTime()) / 1000
				- token.getExpiresIn() >= 0) {
			Log.e("APP", "token is expired");
			Utility.println("startDate=" + StringUtils.formatDateTime(token.getStartDate(), "yyyy-MM-dd HH:mm:ss") + ", expiresIn=" + token.getExpiresIn());
			// The dialog is asynchronous, so false is returned before the user chooses. The auth
			// button reauthorizes; No and back-cancel both open ShopManagerActivity and finish
			// this activity.
			AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(context);
			dlgBuilder.setCancelable(true);
			dlgBuilder.setTitle(R.string.alert_title);
			String msg = context.getString(R.string.alert_reauth, MyApp.CurrentUserNick);
			dlgBuilder.setMessage(msg);
			dlgBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface arg0) {
					Intent intent = new Intent(context, ShopManagerActivity.class);
					context.startActivity(intent);
					context.finish();
				}
			});
			dlgBuilder.setPositiveButton(context.getString(R.string.btn_auth),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							Utility.reauth(context, MyApp.CurrentAppKey, MyApp.CurrentUserNick);
						}
					});
			dlgBuilder.setNegativeButton(context.getString(R.string.btn_no),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							Intent intent = new Intent(context, ShopManagerActivity.class);
							context.startActivity(intent);
							context.finish();
						}
					});
			dlgBuilder.create().show();
		} else {
			rt = true;
		}
		return rt;
	}

	public static void reauth(final Activity context, final String appkey, final String nick) {
		// a redirect that reaches AuthResultActivity is checked against this sign-in
		AuthResultActivity.AuthAppKey = appkey;
		AuthResultActivity.AuthNick = nick;
		// The client registered for this app key runs the authorization, with TaobaoOAuth2Activity
		// as the activity class and the nick passed on.
		TopAndroidClient client = TopAndroidClient.getAndroidClientByAppKey(appkey);
		client.authorize(context, TaobaoOAuth2Activity.class, nick);
	}
	
	/**
	 * Empties every cached list held in static fields of the tab and detail activities, plus the
	 * three monitor totals, so nothing from the previous shop remains. Each list is cleared, then
	 * set to null.
	 */
	public static void login(Activity context, String appKey, String nick, Long userId) {
		Utility.println("login("+appKey+","+nick+","+userId+")");

		MyApp.CurrentShopIcon = null;
		MyApp.ShopMap.clear();
		if (TabTradeActivity.tradeMap != null) {
			TabTradeActivity.tradeMap.clear();
			TabTradeActivity.tradeMap = null;
		}
		TotalTradeMonitor.clear();
		if (TabRefundActivity.refundMap != null) {
			TabRefundActivity.refundMap.clear();
			TabRefundActivity.refundMap = null;
		}
		TotalRefundMonitor.clear();
		if(TabRateAllActivity.rates!=null){
			TabRateAllActivity.rates.clear();
			TabRateAllActivity.rates = null;
		}
		if(TabRateNeutralActivity.rates!=null){
			TabRateNeutralActivity.rates.clear();
			TabRateNeutralActivity.rates = null;
		}
		if(TabRateBadActivity.rates!=null){
			TabRateBadActivity.rates.clear();
			TabRateBadActivity.rates = null;
		}
		if(TabRateWaitActivity.trades!=null){
			TabRateWaitActivity.trades.clear();
			TabRateWaitActivity.trades = null;
		}
		TotalRateMonitor.clear();
		
		if(TabProductOnSaleActivity.products!=null){
			TabProductOnSaleActivity.products.clear();
			TabProductOnSaleActivity.products = null;
		}
		if(TabProductShowcaseActivity.products!=null){
			TabProductShowcaseActivity.products.clear();
			TabProductShowcaseActivity.products = null;
		}
		if(TabProductInStockActivity.products!=null){
			TabProductInStockActivity.products.clear();
			TabProductInStockActivity.products = null;
		}
		if(ProductDetailActivity.deliveryTemplates!=null){
			ProductDetailActivity.deliveryTemplates.clear();
			ProductDetailActivity.deliveryTemplates = null;
		}

		// The account fields are stored even when some values are null; the caches have already
		// been wiped by this point.
		MyApp.setCurrentAppKey(appKey);
		MyApp.setCurrentUserId(userId);
		MyApp.setCurrentUserNick(nick);

		// Navigation happens only when all three values are present: this activity finishes and
		// TabMainActivity opens with CLEAR_TOP. Otherwise the caller stays where it is.
		if (appKey != null && userId != null && nick != null) {
			context.finish();
			Intent intent = new Intent(context, TabMainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(intent);
		}

	}
	
	/**
	 * Each token in the first client's store becomes a VIP shop whose nick is URL-decoded from
	 * "taobao_user_nick" in the token's additional information. Expires is the start time in ms
	 * plus expiresIn seconds times 1000: a start of 1,000,000 ms with expiresIn 3600 gives
	 * 4,600,000.
	 */
	public static List<Shop> getAllHistoryShops() {
		List<Shop> shops = new ArrayList<Shop>();
		TopAndroidClient client = TopAndroidClient.getAndroidClientByAppKey("YOUR_APP_KEY");
		Map<Long, AccessToken> tokenStore = client.getTokenStore();
		for (Long userId : tokenStore.keySet()) {
			Shop shop = new Shop();
			shop.UserId = userId;
			shop.Nick = URLDecoder.decode((String) tokenStore.get(userId)
					.getAdditionalInformation().get("taobao_user_nick"));
			shop.Expires = tokenStore.get(userId).getStartDate().getTime()
					+ tokenStore.get(userId).getExpiresIn() * 1000L;
			shop.UserType = "VIP";
			shops.add(shop);
		}
		client = TopAndroidClient.getAndroidClientByAppKey("YOUR_FREE_APP_KEY");
		tokenStore = client.getTokenStore();
		// Tokens from the second client's store are merged by user id through findShop, so a user
		// never appears twice in the result.
		for (Long userId : tokenStore.keySet()) {
			Shop shop = findShop(shops, userId);
			if (shop == null) {
				shop = new Shop();
				shop.UserId = userId;
				shop.Nick = URLDecoder.decode((String) tokenStore.get(userId)
						.getAdditionalInformation().get("taobao_user_nick"));
				// A user found only in the second store is FREE with Expires 0, whatever that
				// token's own expiry.
				shop.Expires = 0L;
				shop.UserType = "FREE";
				shops.add(shop);
			} else {
				Long expires = tokenStore.get(userId).getStartDate().getTime()
						+ tokenStore.get(userId).getExpiresIn() * 1000L;
				// A listed user switches to FREE only when this expiry is strictly later. VIP at
				// 4,600,000 against 5,000,000 becomes FREE at 5,000,000; equal values keep VIP.
				if (expires > shop.Expires) {
					shop.UserType = "FREE";
					shop.Expires = expires;
				}
			}
		}
		return shops;
	}
	
	/**
	 * Linear search that returns the first match. A null list or no match gives null, and shops
	 * with a null UserId are skipped, so a null userId never matches.
	 */
	public static Shop findShop(List<Shop> shops, Long userId) {
		if (shops != null) {
			Iterator<Shop> it = shops.iterator();
			Shop shop;
			while (it.hasNext()) {
				shop = it.next();
				if (shop.UserId != null && shop.UserId.equals(userId))
					return shop;
			}
		}
		return null;
	}
	
	public static void sendSMS(final Activity context, String phonenumber, String msg) {
		SmsManager sms = SmsManager.getDefault();
		PendingIntent pi = PendingIntent.getActivity(context, 0, 
				new Intent(context, context.getClass()), 0);
		// divideMessage splits text too long for one SMS into parts. Each part gets the same
		// PendingIntent, which starts this activity's class when that part is reported sent. No
		// delivery intents are requested.
		ArrayList<String> parts = sms.divideMessage(msg);
		ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>();
		for (int i = 0; i < parts.size(); i++) {
			sentIntents.add(pi);
		}
		sms.sendMultipartTextMessage(phonenumber, null, parts, sentIntents, null);
	}
	
	public static void closeKeyboard(Activity context) {
		//Close KeyBoard
		try {
			InputMethodManager imm = (InputMethodManager) context
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			// getCurrentFocus can return null when no view has focus; the exception that follows
			// is caught and printed, and the keyboard is left as it is.
			imm.hideSoftInputFromWindow(context.getCurrentFocus().getApplicationWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void exitClient(final Activity context, boolean force) {
		// force brings up the home screen and then ends the process with System.exit(0); without
		// force, only the given activity finishes.
		if (force) {
			try {
				Intent startMain = new Intent(Intent.ACTION_MAIN);
				startMain.addCategory(Intent.CATEGORY_HOME);
				startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(startMain);
				System.exit(0);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else {
			context.finish();
		}
	}

	public static void println(String msg) {
		System.out.println(msg);
		if (debug) {
			// Each line is prefixed with the current date and a tab and ended with CRLF.
			FileUtils.writeTextToFile(MyApp.APP_DIR + "debug.log", new Date().toString() + "\t" + msg + "\r\n", true);
		}
	}
	
	public static void printStackTrace(Throwable e) {
		e.printStackTrace();
		if (debug) {
			PrintStream ps = null;
			try {
				// Opening in append mode keeps the earlier content of debug.log, as println
				// appends to the same file.
				ps = new PrintStream(new FileOutputStream(MyApp.APP_DIR + "debug.log", true));
			    e.printStackTrace(ps);
			} catch (FileNotFoundException ex) {
				ex.printStackTrace();
			} finally {
				if(ps!=null) {
					ps.close();
				}
			} 
		}
	}
	
	/**
	 * Paints an opaque rounded rectangle on a transparent ARGB_8888 bitmap of the same size, then
	 * draws the source with SRC_IN, so only pixels inside the rounded shape survive and the
	 * corners stay transparent. pixels is the corner radius on both axes. With autoRecycled, the
	 * source is recycled and must not be used afterwards.
	 */
	public static Bitmap toRoundCorner(Bitmap bitmap, int pixels, boolean autoRecycled) { 
	    Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap 
	       .getHeight(), Bitmap.Config.ARGB_8888); 
	    Canvas canvas = new Canvas(output); 
	    Paint paint = new Paint(); 
	    Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap 
	    		.getHeight()); 
	    RectF rectF = new RectF(rect); 
	    float roundPx = pixels; 
	    paint.setAntiAlias(true); 
	    canvas.drawARGB(0, 0, 0, 0); 
	    paint.setColor(0xff424242); 
	    canvas.drawRoundRect(rectF, roundPx, roundPx, paint); 
	    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN)); 
	    canvas.drawBitmap(bitmap, rect, rect, paint); 
	    if(autoRecycled && bitmap.isRecycled()==false) {
	    	bitmap.recycle();
	    }
	    return output; 
	}  
	
	public static boolean onNetwork(Context context) {
		ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = connManager.getActiveNetworkInfo();
		// roaming connections still count as online
		if (netInfo == null || netInfo.isConnected() == false || netInfo.isAvailable() == false) {
			return false;
		}
		return true;
	}
	
	/**
	 * error must not be null, because its toString is called before the try. The report carries
	 * the title, the error and the current app key, user id and nick, and an exception from
	 * starting the task is only printed.
	 */
	public static void reportError(Context context, String title, String error) {

		String msg = String.format(
				"%1$s\n\t%2$s\n\tAppKey=%3$s,UserId=%4$s,Nick=%5$s",
				title, error.toString(), MyApp.CurrentAppKey, MyApp.CurrentUserId, MyApp.CurrentUserNick);
		AsyncTaskErrorReport reporter = new AsyncTaskErrorReport(context, msg);
		try {
			reporter.execute();
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Same report as the String overload, using ApiError's toString as the error text.
	 */
	public static void reportError(Context context, String title, ApiError error) {

		String msg = String.format(
				"%1$s\n\t%2$s\n\tAppKey=%3$s,UserId=%4$s,Nick=%5$s",
				title, error.toString(), MyApp.CurrentAppKey, MyApp.CurrentUserId, MyApp.CurrentUserNick);
		AsyncTaskErrorReport reporter = new AsyncTaskErrorReport(context, msg);
		try {
			reporter.execute();
		} catch (final Exception e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Code "7" gets a fixed message only while the current app key is the free key string, and
	 * code "27" always gets its own fixed message. Any other error falls back through subMsg,
	 * subCode and msg, taking the first that is non-empty; for example, an empty subMsg with
	 * subCode "abc" returns "abc". If all three are empty, the result is null or empty.
	 */
	public static String getErrorText(ApiError error) {
		String msg;
		if("7".equals(error.getErrorCode()) && "YOUR_FREE_APP_KEY".equals(MyApp.CurrentAppKey)){
			msg = "\u514d\u8d39\u7248\u6d41\u91cf\u5df2\u7528\u5c3d\uff0c\u8bf7\u660e\u5929\u518d\u5f00\u542f\u5e94\u7528";
		}
		else if("27".equals(error.getErrorCode())){
			msg = "\u6388\u6743\u5df2\u8fc7\u671f\uff0c\u8bf7\u91cd\u542f\u5e94\u7528\u5e76\u6388\u6743";
		}
		else{
			msg = error.getSubMsg();
			if(msg==null || msg.length()<=0){
				msg = error.getSubCode();
				if (msg==null || msg.length()<=0) {
					msg = error.getMsg();
				}
			}
		}
		return msg;
	}
	
	public static double round(double val, int decimals) {
		// BigDecimal.valueOf uses the decimal string of the double, so halves round up as written.
		// Example: round(2.675, 2) gives 2.68.
		BigDecimal bd = BigDecimal.valueOf(val);
		return bd.setScale(decimals, BigDecimal.ROUND_HALF_UP).doubleValue();
	}
	
	/**
	 * Both ids get the "cntaobao" prefix, so to "shop1" is sent as "cntaobaoshop1".
	 */
	public static void callWangWang(Activity activity, String to, String from) {
		Intent intent = new Intent("android.intent.action.SELLERWW_TALKING");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("to", "cntaobao" + to);
		intent.putExtra("from", "cntaobao" + from);
		try {
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Uri uri = Uri.parse("tbsellerplatform://");
			Intent intent2 = new Intent(Intent.ACTION_VIEW, uri);
			intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent2.putExtra("eventType", "WANGWANG_CHAT");
			try {
				activity.startActivity(intent2);
				ClipboardManager cmb = (ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);
				cmb.setText(to);
				showToast(activity, "\u5df2\u590d\u5236\u6635\u79f0\uff0c\u53ef\u4ee5\u6dfb\u52a0\u6b64\u597d\u53cb\u804a\u5929", Toast.LENGTH_LONG);
			} catch (ActivityNotFoundException ex) {
				Utility.showMessageDialog(activity, activity.getString(R.string.error_notfound_wangwang));
			}
		}
	}
	
	public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncation rounds positive results to the nearest pixel: at density
        // 1.5, 3 dp gives 4.5 + 0.5 = 5.0, so 5, while 10 dp gives 15.5, so 15.
        return (int) (dpValue * scale + 0.5f);
	}
}
