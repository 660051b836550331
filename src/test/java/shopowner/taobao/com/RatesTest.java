/*
 * Drives the rating screens and checks their effect on the trades and ratings in `top.data` and on
 * the templates kept in `web.autoRates`. Tests seed or age records with `ago`, sign in as one of
 * two shops, start the rating host, build tabs with `tab`, and wait for a row count with `loaded`.
 * `explain` chains these to open the explain screen for the first rating and waits for the shop
 * lookup the submit depends on. Explaining works for one shop within 30 days and is refused
 * otherwise, multi-rating marks every listed trade, and the auto-rate template needs a server-side
 * sign-in first.
 */
package shopowner.taobao.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

/** The rating tabs, explaining, rating one or many trades, the auto-rate template. */
public class RatesTest extends AppTestBase {

	/**
	 * Formats now minus the given days in the default time zone; the long multiply keeps 31 days
	 * (2,678,400,000 ms) from overflowing an int.
	 */
	static String ago(long days) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - days * 86400000L));
	}

	/** A rating tab as its host starts it (Robolectric's TabHost starts none itself). */
	static <T extends Activity> T tab(TabRateActivity host, Class<T> cls) {
		ActivityController<T> c = build(cls, null);
		// The parent must be set before setup so the tab finds its host while starting.
		shadowOf(c.get()).setParent(host);
		return c.setup().get();
	}

	/**
	 * Waits until the data rows, the adapter count minus footer views, equal `rows` exactly: a
	 * count of 3 with one footer means 2 rows.
	 */
	static ListView loaded(Activity a, int rows) throws Exception {
		ListView list = (ListView) a.findViewById(R.id.ListView01);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() - list.getFooterViewsCount() == rows);
		return list;
	}

	@Test
	public void tabsShowRatingsAndCounts() throws Exception {
		signedIn("小店掌柜", false);
		TabRateActivity host = start(TabRateActivity.class, new Intent());
		// The host's counts fill in before any tab is opened.
		waitFor(() -> TradesTest.text(host, R.id.rdoBad).equals("差评(1)"));
		assertEquals("中评(1)", TradesTest.text(host, R.id.rdoNeutral));
		// The all tab holds three ratings, the bad, neutral and waiting tabs one each.
		loaded(tab(host, TabRateAllActivity.class), 3);
		loaded(tab(host, TabRateBadActivity.class), 1);
		loaded(tab(host, TabRateNeutralActivity.class), 1);
		loaded(tab(host, TabRateWaitActivity.class), 1);
		// The waiting count is checked only after the waiting tab has loaded.
		waitFor(() -> TradesTest.text(host, R.id.rdoWait).equals("待评价(1)"));
	}

	/** Opens the explain screen from the all-ratings tab for the first row. */
	static TradeRateReplyActivity explain(TabRateActivity host) throws Exception {
		TabRateAllActivity all = tab(host, TabRateAllActivity.class);
		ListView list = loaded(all, 1);
		// Taps the first row with no view, which is enough for the list's click listener.
		list.performItemClick(null, 0, 0);
		TradeRateReplyActivity reply = start(TradeRateReplyActivity.class, nextStarted(all, TradeRateReplyActivity.class));
		// The submit's choice between explaining and refusing depends on this lookup for the
		// signed-in nick.
		waitFor(() -> MyApp.TmallShopMap.containsKey(MyApp.CurrentUserNick));
		return reply;
	}

	/**
	 * Idles the main looper so a dialog posted by the click is shown; `String.valueOf` turns a
	 * missing message into "null", so the assertion fails instead of throwing.
	 */
	private static String dialogMessage() {
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void mallShopExplainsARecentRating() throws Exception {
		// Replaces the ratings with one neutral rating of 二号店, two days old, so it is within the
		// explain window.
		top.data.put("traderates", new org.json.JSONArray().put(new JSONObject("{\"tid\":900011,\"oid\":910011,\"role\":\"buyer\",\"nick\":\"买家甲\","
				+ "\"rated_nick\":\"二号店\",\"result\":\"neutral\",\"valid_score\":true,\"item_title\":\"T恤\",\"item_price\":\"59.00\",\"content\":\"一般\"}").put("created", ago(2))));
		// Signs in as the rated shop, the one allowed to explain.
		signedIn("二号店", true);
		TabRateActivity host = start(TabRateActivity.class, new Intent());
		TradeRateReplyActivity reply = explain(host);
		((TextView) reply.findViewById(R.id.txtMemo)).setText("感谢您的评价，我们会改进");
		reply.findViewById(R.id.btnSubmit).performClick();
		waitFor(() -> "感谢您的评价，我们会改进".equals(top.data.getJSONArray("traderates").getJSONObject(0).optString("reply")));

		// a rating older than 30 days cannot be explained
		top.data.getJSONArray("traderates").getJSONObject(0).put("created", ago(31));
		// The same host opens a new all tab, which fetches the rating again with its 31-day age,
		// over the 30-day limit.
		TradeRateReplyActivity old = explain(host);
		((TextView) old.findViewById(R.id.txtMemo)).setText("再解释一次");
		old.findViewById(R.id.btnSubmit).performClick();
		assertEquals(old.getString(R.string.rate_cannot_explain), dialogMessage());
	}

	@Test
	public void marketShopCannotExplain() throws Exception {
		signedIn("小店掌柜", true);
		// The rating is one day old, so the refusal comes from the kind of shop, not from its age.
		top.data.getJSONArray("traderates").getJSONObject(0).put("created", ago(1));
		TabRateActivity host = start(TabRateActivity.class, new Intent());
		TabRateBadActivity bad = tab(host, TabRateBadActivity.class);
		loaded(bad, 1).performItemClick(null, 0, 0);
		TradeRateReplyActivity reply = start(TradeRateReplyActivity.class, nextStarted(bad, TradeRateReplyActivity.class));
		waitFor(() -> MyApp.TmallShopMap.containsKey("小店掌柜"));
		((TextView) reply.findViewById(R.id.txtMemo)).setText("抱歉");
		reply.findViewById(R.id.btnSubmit).performClick();
		assertEquals(reply.getString(R.string.rate_cshop_cannot_explain), dialogMessage());
	}

	@Test
	public void oneTradeIsRated() throws Exception {
		signedIn("小店掌柜", true);
		AddRateActivity rate = TradesTest.open(TradesTest.detail(900004L), R.id.btnRate, AddRateActivity.class);
		((RadioButton) rate.findViewById(R.id.rdoRate0)).setChecked(true);
		((TextView) rate.findViewById(R.id.txtMemo)).setText("好买家");
		rate.findViewById(R.id.btnSubmit).performClick();
		// Rating the trade sets its seller_rate flag.
		waitFor(() -> TradesTest.trade(900004L).optBoolean("seller_rate"));
	}

	@Test
	public void manyTradesAreRatedAtOnce() throws Exception {
		// Finishing 900003 and dating 900004 puts two trades in the waiting tab.
		TradesTest.trade(900003L).put("status", "TRADE_FINISHED").put("end_time", ago(1));
		TradesTest.trade(900004L).put("end_time", ago(2));
		signedIn("小店掌柜", true);
		TabRateActivity host = start(TabRateActivity.class, new Intent());
		TabRateWaitActivity wait = tab(host, TabRateWaitActivity.class);
		loaded(wait, 2);
		wait.findViewById(R.id.btnRateAll).performClick();
		// The multi-rate screen starts with the intent the waiting tab launched.
		AddRateMultipleActivity many = start(AddRateMultipleActivity.class, nextStarted(wait, AddRateMultipleActivity.class));
		((RadioButton) many.findViewById(R.id.rdoRate0)).setChecked(true);
		((TextView) many.findViewById(R.id.txtMemo)).setText("谢谢惠顾");
		many.findViewById(R.id.btnSubmit).performClick();
		waitFor(() -> TradesTest.trade(900003L).optBoolean("seller_rate") && TradesTest.trade(900004L).optBoolean("seller_rate"));
	}

	@Test
	public void autoRateTemplateIsSavedAfterServerSideSignIn() throws Exception {
		signedIn("二号店", true);
		CustomAutoRateTemplateActivity auto = start(CustomAutoRateTemplateActivity.class, new Intent());
		// The template's memo is prefilled on open, which marks it as loaded.
		waitFor(() -> TradesTest.text(auto, R.id.txtMemo).length() > 0);
		((CheckBox) auto.findViewById(R.id.chkAuto)).setChecked(true);
		// Accepting the prompt starts the server-side sign-in for a result.
		answerDialog(DialogInterface.BUTTON_POSITIVE);
		ShadowActivity.IntentForResult req = shadowOf(auto).getNextStartedActivityForResult();
		TaobaoServerSideOAuth2Activity signIn = start(TaobaoServerSideOAuth2Activity.class, req.intent);
		// the screen's sign-in address, with no redirect_uri, runs on the stand-in, which sends the
		// browser on to the callback the app registered
		String loaded = shadowOf((android.webkit.WebView) signIn.findViewById(R.id.webView)).getLastLoadedUrl();
		// The address's host is swapped for `top.address()` so the page loads locally, and
		// `browse` runs it as 二号店.
		browse(signIn, loaded.replace("https://oauth.taobao.com", "http://" + top.address()), "二号店");
		// The sign-in's result code and intent go back to the template screen as a finished
		// activity would return them.
		shadowOf(auto).receiveResult(req.intent, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
		((CheckBox) auto.findViewById(R.id.chkAuto)).setChecked(true);
		((TextView) auto.findViewById(R.id.txtMemo)).setText("感谢光临二号店");
		auto.findViewById(R.id.btnSubmit).performClick();
		waitFor(() -> web.autoRates.get("100002") != null);
		JSONObject saved = web.autoRates.get("100002");
		assertEquals("感谢光临二号店", saved.getString("Content"));
		assertEquals(1, saved.getInt("Status"));
		// A session key of 10 or more characters shows the sign-in's key reached the saved
		// template.
		assertTrue(saved.getString("SessionKey").length() >= 10);
		// the next open reads it back
		CustomAutoRateTemplateActivity again = start(CustomAutoRateTemplateActivity.class, new Intent());
		waitFor(() -> TradesTest.text(again, R.id.txtMemo).equals("感谢光临二号店"));
	}
}
