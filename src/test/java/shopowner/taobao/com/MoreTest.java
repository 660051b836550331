/*
 * Robolectric tests that sign in a free or paid seller through the base class and then drive the
 * More tab, the settings and phrase screens, feedback, the notice list and push handling. Each
 * test clicks views or preferences and then checks MyApp settings, the state recorded by the top
 * and web servers, the push-message database and the intents the screens start. clickPref plays a
 * tap on a preference and push plays a message arriving from the push service, so both run
 * synchronously on the test thread.
 */
package shopowner.taobao.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.umeng.fb.UMFeedbackService;

import shopowner.taobao.com.entity.PushMessage;
import shopowner.taobao.com.sqlite.DBPushMessage;

/** The More tab, settings, phrases, feedback and push notices. */
public class MoreTest extends AppTestBase {

	/**
	 * Calls the preference's click listener directly; a missing key or listener fails with
	 * NullPointerException.
	 */
	static void clickPref(PreferenceActivity a, String key) {
		Preference p = a.findPreference(key);
		p.getOnPreferenceClickListener().onPreferenceClick(p);
	}

	/** The push server sends a message to the phone. */
	static void push(String nick, int type, String id, String text) throws Exception {
		Intent intent = new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED);
		// nanoTime gives each push a distinct id; the extra JSON carries Nick, Type as a string
		// and MessageId, and the receiver is invoked directly with the application context.
		intent.putExtra(JPushInterface.EXTRA_PUSH_ID, System.nanoTime());
		intent.putExtra(JPushInterface.EXTRA_MESSAGE, text);
		intent.putExtra(JPushInterface.EXTRA_EXTRA, new JSONObject().put("Nick", nick).put("Type", String.valueOf(type))
				.put("MessageId", id).toString());
		new JPushReceiver().onReceive(MyApp.getInstance(), intent);
	}

	@Test
	public void moreTabButtonsOpenTheirScreensAndLogoutClears() throws Exception {
		signedIn("小店掌柜", false);
		TabMoreActivity more = start(TabMoreActivity.class, new Intent());
		// buttons and screens are paired by index, so a new button needs its screen at the same
		// position.
		int[] buttons = { R.id.btnShops, R.id.btnStatistics, R.id.btnNotifications, R.id.btnMember, R.id.btnSendGoods, R.id.btnTakeList, R.id.btnSetting };
		Class<?>[] screens = { ShopManagerActivity.class, ShopStatisticsActivity.class, NotificationListActivity.class, MemberCenterActivity.class,
				SendGoodsMultipleActivity.class, TabTradeTakeListActivity.class, SettingActivity.class };
		for (int i = 0; i < buttons.length; i++) {
			more.findViewById(buttons[i]).performClick();
			assertEquals(screens[i].getName(), nextStarted(more, screens[i]).getComponent().getClassName());
		}
		// Confirming logout with the positive button must reset CurrentUserId to 0 and the nick to
		// null.
		more.findViewById(R.id.btnLogout).performClick();
		answerDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0L, MyApp.CurrentUserId.longValue());
		assertEquals(null, MyApp.CurrentUserNick);
	}

	@Test
	public void feedbackCarriesTheAccountRemarks() throws Exception {
		signedIn("小店掌柜", false);
		TabMoreActivity more = start(TabMoreActivity.class, new Intent());
		more.findViewById(R.id.btnFeedback).performClick();
		// The feedback screen records the sent text and remarks in static fields, which the
		// assertions read after the submit button is pressed.
		Activity fb = start(UMFeedbackService.FeedbackActivity.class, nextStarted(more, UMFeedbackService.FeedbackActivity.class));
		((EditText) fb.findViewById(android.R.id.edit)).setText("希望增加打印功能");
		fb.findViewById(android.R.id.button1).performClick();
		assertEquals("希望增加打印功能", UMFeedbackService.lastText);
		assertEquals("小店掌柜", UMFeedbackService.lastRemarks.get("Nick"));
		assertEquals("100001", UMFeedbackService.lastRemarks.get("UserId"));
	}

	@Test
	public void settingsAreSavedAndUsed() throws Exception {
		signedIn("小店掌柜", false);
		// a picture shown once is kept where the screens look for it
		File pic = new File(MyApp.getInstance().getExternalCacheDir(), new com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator().generate("http://img.shop.example/t1.jpg"));
		ProductsTest.detail(20001L);
		waitFor(pic::exists);
		SettingActivity settings = start(SettingActivity.class, new Intent());
		clickPref(settings, "DownloadPic");
		// Item 2 of the DownloadPic choice stores 2 and makes checkDownloadPic false, yet the
		// detail screen is still expected to make imgPic visible.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertEquals(2, MyApp.getDownloadPic());
		assertFalse(MyApp.checkDownloadPic());
		ProductDetailActivity shown = ProductsTest.detail(20001L);
		waitFor(() -> shown.findViewById(R.id.imgPic).getVisibility() == android.view.View.VISIBLE);
		clickPref(settings, "PageSize");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		// Item 2 of the PageSize choice maps to 30 rows per page.
		assertEquals(30, MyApp.getPageSize());
		clickPref(settings, "DefaultTradeList");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertEquals(R.string.trade_title_waitsend, MyApp.getDefaultTradeList());
		// the trade tab opens on that list
		TabTradeActivity.tradeMap = null;
		TabTradeActivity trades = start(TabTradeActivity.class, new Intent());
		waitFor(() -> TradesTest.text(trades, R.id.btnTitle).startsWith("等待发货"));

		// WangWang status off: the setting reaches the screens that show it
		((android.preference.CheckBoxPreference) settings.findPreference("ShowWWStatus")).setChecked(false);
		assertFalse(MyApp.getShowWWStatus());

		// clearing the picture cache removes it
		clickPref(settings, "ClearPicCache");
		answerDialog(DialogInterface.BUTTON_POSITIVE);
		assertFalse(pic.exists());
	}

	@Test
	public void phraseEditorSavesAndTheMemoOffersThem() throws Exception {
		signedIn("小店掌柜", false);
		SettingActivity settings = start(SettingActivity.class, new Intent());
		clickPref(settings, "PhraseSample");
		// Item 0 of the phrase choice opens the editor; the two typed lines are stored as one
		// string joined by ';', and the memo screen offers them in that order.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		CustomMemoSampleActivity phrases = start(CustomMemoSampleActivity.class, nextStarted(settings, CustomMemoSampleActivity.class));
		((EditText) phrases.findViewById(R.id.txtMemo)).setText("已核对地址\n已打包");
		phrases.findViewById(R.id.btnSubmit).performClick();
		assertEquals("已核对地址;已打包", MyApp.getMemoSample());
		AddMemoActivity memo = start(AddMemoActivity.class, new Intent().putExtra("Tid", 900001L));
		memo.findViewById(R.id.btnSample).performClick();
		ShadowAlertDialog offered = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("已核对地址", offered.getItems()[0].toString());
		offered.clickOnItem(1);
		assertTrue(TradesTest.text(memo, R.id.txtMemo).contains("已打包"));
	}

	@Test
	public void pushSettingsPermitCancelAndPostOptions() throws Exception {
		signedIn("小店掌柜", true);
		// Settings are sent when the screen is destroyed, so the test waits until the top server
		// has tmc_permit and the web server has a member entry.
		ActivityController<PushMsgSettingActivity> c = build(PushMsgSettingActivity.class, null).setup();
		android.preference.CheckBoxPreference enable = (android.preference.CheckBoxPreference) c.get().findPreference("EnablePushMsg");
		enable.setChecked(false); // switched off
		c.pause().stop().destroy();
		waitFor(() -> top.seller("小店掌柜").has("tmc_permit") && web.members.containsKey("小店掌柜"));
		assertFalse(top.seller("小店掌柜").getBoolean("tmc_permit"));
		assertTrue(JPushInterface.isPushStopped(MyApp.getInstance()));

		c = build(PushMsgSettingActivity.class, null).setup();
		((android.preference.CheckBoxPreference) c.get().findPreference("EnablePushMsg")).setChecked(true);
		((android.preference.CheckBoxPreference) c.get().findPreference("PushMsg_BuyerPay")).setChecked(false);
		c.pause().stop().destroy();
		// PushOptions is a bit mask: unchecking PushMsg_BuyerPay clears bit 2 while bit 1 stays
		// set, so for example 5 passes both checks and 7 fails the first.
		waitFor(() -> top.seller("小店掌柜").getBoolean("tmc_permit") && (web.members.get("小店掌柜").getInt("PushOptions") & 2) == 0);
		assertEquals(1, web.members.get("小店掌柜").getInt("PushOptions") & 1);
	}

	@Test
	public void paidSettingsShowThePushOptionsTheServerKeeps() throws Exception {
		signedIn("小店掌柜", true);
		waitFor(() -> web.members.containsKey("小店掌柜"));
		// The server keeps options 4 with a quiet period; opening settings must show that in the
		// push summary and leave PushMsg_TradeCreate off.
		web.members.get("小店掌柜").put("PushOptions", 4).put("SoundOffBegin", "2000-01-01 22:00:00").put("SoundOffEnd", "2000-01-01 08:00:00");
		SettingActivity settings = start(SettingActivity.class, new Intent());
		waitFor(() -> String.valueOf(settings.findPreference("PushMsgSetting").getSummary()).startsWith("推送买家申请退款"));
		assertFalse(MyApp.getPushOption("PushMsg_TradeCreate"));
	}

	@Test
	public void pushIsStoredNoticedListedAndOpened() throws Exception {
		signedIn("小店掌柜", true);
		// Two pushes give two unread rows and one notification under PUSH_MESSAGE_NOTIFYID.
		push("小店掌柜", 1, "900001", "新交易：买家甲");
		push("小店掌柜", 4, "800001,900003,910003", "买家丙申请退款");
		DBPushMessage db = new DBPushMessage(MyApp.getInstance());
		assertEquals(2, db.getUnreadedCount("小店掌柜"));
		NotificationManager nm = (NotificationManager) MyApp.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(shadowOf(nm).getNotification(JPushReceiver.PUSH_MESSAGE_NOTIFYID));

		// newest first, read once listed
		NotificationListActivity list = start(NotificationListActivity.class, new Intent());
		// Rows are newest first, so row 0 is the refund push, and listing them marks them read.
		ListView rows = RatesTest.loaded(list, 2);
		assertEquals("买家丙申请退款", ((PushMessage) rows.getAdapter().getItem(0)).Message);
		waitFor(() -> new DBPushMessage(MyApp.getInstance()).getUnreadedCount("小店掌柜") == 0);

		// a push opens its screen
		Intent trade = new Intent().putExtra("Nick", "小店掌柜").putExtra("Type", 1).putExtra("Id", "900001").putExtra("PushId", 1L);
		PushMessageTargetActivity target = start(PushMessageTargetActivity.class, trade);
		assertEquals(TradeDetailActivity.class.getName(), nextStarted(target, TradeDetailActivity.class).getComponent().getClassName());
		Intent refund = new Intent().putExtra("Nick", "小店掌柜").putExtra("Type", 8).putExtra("Id", "800001,900003,910003").putExtra("PushId", 2L);
		target = start(PushMessageTargetActivity.class, refund);
		Intent opened = nextStarted(target, RefundDetailActivity.class);
		assertEquals(800001L, opened.getLongExtra("RefundId", 0));
		target = start(PushMessageTargetActivity.class, new Intent().putExtra("Nick", "小店掌柜").putExtra("Type", 0x20).putExtra("Id", "20001"));
		assertEquals(20001L, nextStarted(target, ProductDetailActivity.class).getLongExtra("NumIid", 0));
		target = start(PushMessageTargetActivity.class, new Intent().putExtra("Nick", "小店掌柜").putExtra("Type", 0x400).putExtra("Id", "0"));
		nextStarted(target, CustomAutoRateTemplateActivity.class);

		// clear all
		list.findViewById(R.id.btnClear).performClick();
		answerDialog(DialogInterface.BUTTON_POSITIVE);
		// Waits until the push list for the nick is empty after the clear is confirmed.
		waitFor(() -> new DBPushMessage(MyApp.getInstance()).getList("小店掌柜", Integer.MAX_VALUE, 10).isEmpty());
	}

	@Test
	public void noticeListOffersMoreAgainAfterAPull() throws Exception {
		signedIn("小店掌柜", true);
		push("小店掌柜", 1, "900001", "新交易：买家甲");
		push("小店掌柜", 1, "900002", "新交易：买家乙");
		// With one row per page, the first load shows one row, the first load-more a second, and
		// another load-more finds nothing and hides the footer; a header refresh goes back to one
		// row with the footer shown.
		MyApp.setPageSize(1);
		NotificationListActivity list = start(NotificationListActivity.class, new Intent());
		ListView rows = RatesTest.loaded(list, 1);
		android.view.View more = list.findViewById(R.id.btnLoadMore), footer = (android.view.View) more.getParent();
		more.performClick();
		RatesTest.loaded(list, 2);
		more.performClick();
		waitFor(() -> footer.getVisibility() == android.view.View.GONE); // no page after the last
		list.onHeaderRefresh(null);
		waitFor(() -> footer.getVisibility() == android.view.View.VISIBLE && rows.getAdapter().getCount() - rows.getFooterViewsCount() == 1);
	}

	@Test
	public void pushTargetSignsInAgainWhenTheRefreshIsRefused() throws Exception {
		signedIn("小店掌柜", true);
		// The token for the signed-in user is changed in place so the target screen must try to
		// refresh before opening the trade.
		com.taobao.top.android.auth.AccessToken token = com.taobao.top.android.TopAndroidClient.getAndroidClientByAppKey("YOUR_APP_KEY").getAccessToken(MyApp.CurrentUserId);
		token.getAdditionalInformation().put("r2_expires_in", "60"); // the read right ends within the hour
		// A refresh token with a 2592000-second (30-day) lifetime is still in its window, so only
		// its refusal by the server can send the user to sign in with the Nick extra.
		token.setRefreshToken(new com.taobao.top.android.auth.AccessToken.RefreshToken("revoked", 2592000L));
		PushMessageTargetActivity target = start(PushMessageTargetActivity.class, new Intent().putExtra("Nick", "小店掌柜").putExtra("Type", 1).putExtra("Id", "900001"));
		assertEquals("小店掌柜", nextStarted(target, TaobaoOAuth2Activity.class).getStringExtra("Nick"));
		// a refresh token past its own window signs in again too
		token.setRefreshToken(new com.taobao.top.android.auth.AccessToken.RefreshToken("old", 0L));
		PushMessageTargetActivity again = start(PushMessageTargetActivity.class, new Intent().putExtra("Nick", "小店掌柜").putExtra("Type", 1).putExtra("Id", "900001"));
		assertEquals("小店掌柜", nextStarted(again, TaobaoOAuth2Activity.class).getStringExtra("Nick"));
	}

	@Test
	public void webPageShowsItsTitleAndLoadsItsAddress() {
		// The Title extra is shown in labTitle and the Uri is the address loaded into the WebView.
		WebViewActivity page = start(WebViewActivity.class, new Intent().setData(android.net.Uri.parse("http://127.0.0.1/help.htm")).putExtra("Title", "帮助"));
		assertEquals("帮助", TradesTest.text(page, R.id.labTitle));
		WebView web = (WebView) page.findViewById(R.id.webView);
		assertEquals("http://127.0.0.1/help.htm", shadowOf(web).getLastLoadedUrl());
		// the bar shows how far the page has loaded
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 40);
		assertEquals(40, ((android.widget.ProgressBar) page.findViewById(R.id.progressBar1)).getProgress());
	}
}
