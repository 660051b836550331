package shopowner.taobao.com;

import static org.robolectric.Shadows.shadowOf;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import standin.TopServer;
import standin.WebServer;

/**
 * Starts the TOP server stand-in, points the app at it, and plays the user's and the browser's
 * part in the app's own screens.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected static TopServer top;
	protected static WebServer web;

	@BeforeClass
	public static void startServers() throws Exception {
		top = new TopServer();
		System.setProperty("top.server", top.address());
		web = new WebServer();
		System.setProperty("web.server", web.address());
		// the addresses the code names itself reach the web stand-in as the JVM's proxy
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(web.port()));
	}

	@AfterClass
	public static void stopServers() {
		top.stop();
		web.stop();
	}

	@Before
	public void resetStatics() throws Exception {
		top.reset();
		org.robolectric.shadows.ShadowLog.stream = System.out;
		// the phone has a writable SD card
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		MyApp.ShopMap.clear();
		TotalTradeMonitor.clear();
	}

	/** Runs the main looper until the condition holds (worker threads answer meanwhile). */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) return;
			Thread.sleep(20);
		}
		throw new AssertionError("timed out");
	}

	/** Lays the view out as a row of a 480-pixel-wide screen. */
	protected static View laidOut(View row) {
		row.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		row.layout(0, 0, 480, row.getMeasuredHeight());
		return row;
	}

	/** Presses the given button of the dialog on top. */
	protected static void answerDialog(int which) {
		android.app.AlertDialog dlg = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		dlg.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static final java.util.List<ActivityController<?>> started = new java.util.ArrayList<ActivityController<?>>();

	/** An activity controller whose activity is destroyed after the test, as the system would. */
	protected static <T extends Activity> ActivityController<T> build(Class<T> cls, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(cls, intent);
		started.add(c);
		return c;
	}

	protected static <T extends Activity> T start(Class<T> cls, Intent intent) {
		return build(cls, intent).setup().get();
	}

	/** Leaving the screens ends their background checkers, as on a phone. */
	@org.junit.After
	public void leaveScreens() {
		for (int i = started.size() - 1; i >= 0; i--) {
			ActivityController<?> c = started.get(i);
			try {
				if (!c.get().isDestroyed()) c.pause().stop().destroy();
			} catch (Throwable e) {
				// a screen that was never fully started
			}
		}
		started.clear();
		// the next test's app starts its picture loader afresh, as a new process does
		com.nostra13.universalimageloader.core.ImageLoader.getInstance().destroy();
	}

	/** Waits for the activity to start one of the given class and returns that intent. */
	protected static Intent nextStarted(final Activity activity, Class<?> cls) throws Exception {
		final Intent[] it = new Intent[1];
		waitFor(() -> {
			Intent i;
			while ((i = shadowOf(activity).getNextStartedActivity()) != null)
				if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) it[0] = i;
			return it[0] != null;
		});
		return it[0];
	}

	/** Adding a shop as a user does it: Welcome, the free choice, the nick typed, then signing in. */
	protected static Intent addShopAndSignIn(String typed, String signedInAs) throws Exception {
		Welcome welcome = start(Welcome.class, new Intent());
		welcome.findViewById(R.id.btnFree).performClick();
		AddShopActivity add = start(AddShopActivity.class, shadowOf(welcome).getNextStartedActivity());
		((android.widget.EditText) add.findViewById(R.id.txtNick)).setText(typed);
		add.findViewById(R.id.btnSubmit).performClick();
		signIn(add, signedInAs);
		return nextStarted(add, TabMainActivity.class);
	}

	/** Signs the seller in (a subscription first when paid) and returns the main tabs' intent. */
	protected static Intent signedIn(String nick, boolean paid) throws Exception {
		if (paid) top.subscribe(nick, "ts-21975", "2027-12-31 00:00:00");
		return addShopAndSignIn(nick, nick);
	}

	/** The sign-in request (1999) that the activity started, after any other starts. */
	protected static ShadowActivity.IntentForResult authRequest(Activity caller) throws Exception {
		final ShadowActivity.IntentForResult[] req = new ShadowActivity.IntentForResult[1];
		waitFor(() -> {
			ShadowActivity.IntentForResult r;
			while ((r = shadowOf(caller).getNextStartedActivityForResult()) != null)
				if (r.requestCode == 1999) req[0] = r;
			return req[0] != null;
		});
		return req[0];
	}

	/**
	 * The browser of a sign-in screen: the user signs in as nick on the authorize address, and the
	 * address the stand-in sends the browser on to is handed to the screen's WebViewClient.
	 */
	protected static void browse(Activity screen, String authorizeUrl, String nick) throws Exception {
		WebView view = (WebView) screen.findViewById(R.id.webView);
		shadowOf(view).getWebViewClient().onPageStarted(view, redirect(authorizeUrl, nick), null);
	}

	/** Where the stand-in sends the browser after the user signs in as nick on the authorize address. */
	protected static String redirect(String authorizeUrl, String nick) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(authorizeUrl + "&nick=" + java.net.URLEncoder.encode(nick, "UTF-8")).openConnection();
		conn.setInstanceFollowRedirects(false);
		return conn.getHeaderField("Location");
	}

	/**
	 * Plays the sign-in page: the user signs in as nick on the authorize address that the
	 * sign-in screen loads, and the browser follows the answer to the app's callback.
	 * Returns the result the sign-in screen gives back.
	 */
	protected static ShadowActivity.IntentForResult signIn(Activity caller, String nick) throws Exception {
		ShadowActivity.IntentForResult req = authRequest(caller);
		TaobaoOAuth2Activity auth = start(TaobaoOAuth2Activity.class, req.intent);
		browse(auth, req.intent.getData().toString(), nick);
		waitFor(() -> auth.isFinishing() || org.robolectric.shadows.ShadowDialog.getLatestDialog() != null);
		ShadowActivity sa = shadowOf(auth);
		Intent result = sa.getResultIntent();
		shadowOf(caller).receiveResult(req.intent, sa.getResultCode(), result);
		return req;
	}
}
