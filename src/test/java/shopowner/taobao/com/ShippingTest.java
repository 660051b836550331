/*
 * Drives the shipping screens end to end under Robolectric. It covers shipping one trade with a
 * chosen courier and a scanned waybill, the cash-on-delivery rule, the batch screen's success and
 * failure paths, the courier list's reorder menu, the shipping preferences and the pick list. The
 * two helpers answer the activities a screen starts for a result: each takes the pending request
 * from the caller's shadow, starts the target with that intent, acts in it, and hands its result
 * code and intent back to the caller. The screen must therefore have made its request before
 * either helper runs. Trade state is read and changed through TradesTest, so each test sees
 * changes made earlier in that test.
 */
package shopowner.taobao.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.zxing.activity.CaptureActivity;

import shopowner.taobao.com.domain.LogisticsCompany;
import shopowner.taobao.com.entity.SendGoodsOption;
import shopowner.taobao.com.sqlite.DBTakeList;

/** Shipping one and many trades, companies, the scanner, settings and the pick list. */
public class ShippingTest extends AppTestBase {

	/** Opens the company list for the request the screen started and picks the named company. */
	static void pickCompany(Activity from, String name) throws Exception {
		// The request the screen just made is taken off its shadow. The same intent is passed back
		// with the result so that Robolectric can match it to the request code.
		ShadowActivity.IntentForResult req = shadowOf(from).getNextStartedActivityForResult();
		LogisticsCompanyActivity companies = start(LogisticsCompanyActivity.class, req.intent);
		ListView list = (ListView) companies.findViewById(R.id.ListView01);
		// The list fills in the background; more than three rows is taken to mean the courier list
		// has loaded.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 3);
		// Every row with the given name is clicked, and the click sets the result the caller then
		// receives. A name that is not in the list clicks nothing.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (((LogisticsCompany) list.getAdapter().getItem(i)).Name.equals(name)) list.performItemClick(null, i, i);
		// The company screen's result code and intent are delivered to the caller as if that
		// screen had finished.
		shadowOf(from).receiveResult(req.intent, shadowOf(companies).getResultCode(), shadowOf(companies).getResultIntent());
	}

	/** Plays the scanner: it reads the code off the parcel. */
	static void scan(Activity from, String code) {
		ShadowActivity.IntentForResult req = shadowOf(from).getNextStartedActivityForResult();
		// The pending request must carry request code 104, so a different pending request fails
		// here instead of receiving a scan.
		assertEquals(104, req.requestCode);
		// The code to read goes in as the Code extra. The scanner's result is then passed back the
		// same way as the company pick.
		CaptureActivity scanner = start(CaptureActivity.class, new Intent(req.intent).putExtra("Code", code));
		shadowOf(from).receiveResult(req.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
	}

	@Test
	public void oneTradeShipsWithAScannedNumber() throws Exception {
		// The second argument true signs in the shop under the paid key, and the SMS sent after
		// shipping is switched on.
		signedIn("小店掌柜", true);
		MyApp.setEnableSendGoodsSms(true);
		// The shipping screen is reached through the trade detail's ship button, as a user would
		// reach it.
		SendGoodsActivity send = TradesTest.open(TradesTest.detail(900001L), R.id.btnSendGood, SendGoodsActivity.class);
		((android.widget.RadioButton) send.findViewById(R.id.rdoOffline)).setChecked(true);
		// Offline mode needs a courier and a waybill number, which the two helpers supply.
		send.findViewById(R.id.btnCompany).performClick();
		pickCompany(send, "圆通速递");
		send.findViewById(R.id.btnScan).performClick();
		scan(send, "YT100000009");
		assertEquals("YT100000009", TradesTest.text(send, R.id.txtOutSid));
		// Submitting runs in the background, so the test waits for the stored trade to move to the
		// waiting-for-buyer-confirmation status.
		send.findViewById(R.id.btnSubmit).performClick();
		waitFor(() -> TradesTest.trade(900001L).getString("status").equals("WAIT_BUYER_CONFIRM_GOODS"));
		assertEquals("YT100000009", TradesTest.trade(900001L).getString("out_sid"));
		assertEquals("圆通速递", TradesTest.trade(900001L).getString("company_name"));
		// the buyer is told by SMS, from the template
		waitFor(() -> org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null
				&& send.getString(R.string.alert_sendgoods_success).equals(String.valueOf(shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		// Confirming the success dialog leads on to the SMS step.
		answerDialog(android.content.DialogInterface.BUTTON_POSITIVE);
		Intent sms, last = null;
		// getNextStartedActivity removes each intent as it returns it, so this loop walks every
		// started intent and keeps the last SENDTO one.
		while ((sms = shadowOf(send).getNextStartedActivity()) != null)
			if (Intent.ACTION_SENDTO.equals(sms.getAction())) last = sms;
		assertNotNull(last);
		// The body built from the template must hold the buyer's name and the waybill number.
		assertTrue(last.getStringExtra("sms_body").contains("张三") && last.getStringExtra("sms_body").contains("YT100000009"));
		// the next parcel's number counts on from the last one
		SendGoodsActivity next = start(SendGoodsActivity.class, new Intent().putExtra("Tid", 900002L));
		// The next button derives the new number from the last one used. YT100000009 plus one
		// gives YT100000010, keeping the prefix and the digit count.
		next.findViewById(R.id.btnNext).performClick();
		assertEquals("YT100000010", TradesTest.text(next, R.id.txtOutSid));
	}

	@Test
	public void cashOnDeliveryMustShipOnline() throws Exception {
		signedIn("小店掌柜", true);
		// offline is the default mode, yet a COD trade opens on online with the online company
		MyApp.setDefaultLogisticsMode(1);
		SendGoodsOption online = new SendGoodsOption(), offline = new SendGoodsOption();
		online.CompanyCode = "YTO"; online.CompanyName = "圆通速递";
		offline.CompanyCode = "ZJS"; offline.CompanyName = "宅急送";
		MyApp.setOnlineDefaultLogisticsOption(online);
		MyApp.setOfflineDefaultLogisticsOption(offline);
		// The cod Type extra marks a cash-on-delivery trade, so the screen must show the online
		// default courier rather than the offline one.
		SendGoodsActivity opened = start(SendGoodsActivity.class, new Intent().putExtra("Tid", 900001L).putExtra("Type", "cod"));
		assertEquals("圆通速递", TradesTest.text(opened, R.id.btnCompany));
		// A fresh screen is switched to offline. Submitting must then be refused with a dialog,
		// and the trade must stay waiting to be shipped.
		SendGoodsActivity send = start(SendGoodsActivity.class, new Intent().putExtra("Tid", 900001L).putExtra("Type", "cod"));
		((android.widget.RadioButton) send.findViewById(R.id.rdoOffline)).setChecked(true);
		send.findViewById(R.id.btnSubmit).performClick();
		assertEquals(send.getString(R.string.error_cod_mustuse_online),
				String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		assertEquals("WAIT_SELLER_SEND_GOODS", TradesTest.trade(900001L).getString("status"));
	}

	@Test
	public void batchShipSendsTheReadyRowsAndTheyLeave() throws Exception {
		signedIn("小店掌柜", true);
		MyApp.setDefaultLogisticsMode(1);
		TabMoreActivity more = start(TabMoreActivity.class, new Intent());
		more.findViewById(R.id.btnSendGoods).performClick();
		// nextStarted picks the intent the More tab started for the batch screen's class.
		SendGoodsMultipleActivity batch = start(SendGoodsMultipleActivity.class, nextStarted(more, SendGoodsMultipleActivity.class));
		ListView list = (ListView) batch.findViewById(R.id.ListView01);
		// The adapter counts footer views, so they are subtracted. The one remaining data row is
		// the single trade waiting to ship.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() - list.getFooterViewsCount() == 1);
		// The row view comes from the adapter rather than from the list's children. After the
		// company pick, the old row is passed back in so it is rebound before its scan button is
		// pressed.
		View row = list.getAdapter().getView(0, null, list);
		row.findViewById(R.id.btnCompany).performClick();
		pickCompany(batch, "申通E物流");
		row = list.getAdapter().getView(0, row, list);
		row.findViewById(R.id.btnScan).performClick();
		scan(batch, "268000000001");
		batch.findViewById(R.id.btnSubmit).performClick();
		waitFor(() -> TradesTest.trade(900001L).getString("status").equals("WAIT_BUYER_CONFIRM_GOODS"));
		// A shipped row leaves the list, so the count of data rows drops to zero.
		waitFor(() -> list.getAdapter().getCount() - list.getFooterViewsCount() == 0);
		assertEquals("268000000001", TradesTest.trade(900001L).getString("out_sid"));
		// the send queue leaves the app's other background jobs free to run
		TabMainActivity.checkUpdate(batch, false);
		waitFor(() -> batch.getString(R.string.setting_version_updated).equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void batchShipReportsARefusedRow() throws Exception {
		signedIn("小店掌柜", true);
		// Mode 2 ships without logistics, so no courier or number has to be filled in before
		// submitting.
		MyApp.setDefaultLogisticsMode(2);
		SendGoodsMultipleActivity batch = start(SendGoodsMultipleActivity.class, new Intent());
		// RatesTest.loaded is used to get the list once its one row has loaded.
		ListView list = RatesTest.loaded(batch, 1);
		// The trade is closed in the platform data after the row has loaded. The screen still
		// offers the trade, so the ship call for it is refused.
		TradesTest.trade(900001L).put("status", "TRADE_CLOSED_BY_TAOBAO"); // closed on the platform meanwhile
		batch.findViewById(R.id.btnSubmit).performClick();
		// A refused row brings a failure toast. The row's result label then holds the same text
		// followed by a colon and the reason.
		waitFor(() -> "发货失败".equals(String.valueOf(org.robolectric.shadows.ShadowToast.getTextOfLatestToast())));
		TextView result = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.labResult);
		assertTrue(result.getText().toString().startsWith("发货失败: "));
	}

	@Test
	public void companyListLongPressMovesToTopWithoutPicking() throws Exception {
		signedIn("小店掌柜", false);
		LogisticsCompanyActivity companies = start(LogisticsCompanyActivity.class, new Intent());
		ListView list = (ListView) companies.findViewById(R.id.ListView01);
		// A shop on the free key is expected to see four couriers. The loop finds the row by its
		// code, not by its position.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
		int ems = -1;
		for (int i = 0; i < 4; i++)
			if (((LogisticsCompany) list.getAdapter().getItem(i)).Code.equals("EMS")) ems = i;
		View rowView = list.getAdapter().getView(ems, null, list);
		// The long-press listener is called directly. The screen must stay open, which shows that
		// a long press does not count as a pick.
		list.getOnItemLongClickListener().onItemLongClick(list, rowView, ems, ems);
		assertFalse(companies.isFinishing());
		ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		menu.clickOnItem(1); // to top
		// Moving a courier to the top reorders both the shown adapter and the cached company list,
		// so later screens see the new order.
		assertEquals("EMS", ((LogisticsCompany) list.getAdapter().getItem(0)).Code);
		assertEquals("EMS", MyApp.loadCompanysFromCache().get(0).Code);
	}

	@Test
	public void shippingSettingsAreKept() throws Exception {
		signedIn("小店掌柜", false);
		PreferenceActivity settings = start(SendGoodsSettingActivity.class, new Intent());
		Preference mode = settings.findPreference("DefaultLogisticsMode");
		// The preference's own click listener opens a choice dialog. Item 2 stores mode 2, and the
		// summary changes to that mode's label.
		mode.getOnPreferenceClickListener().onPreferenceClick(mode);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertEquals(2, MyApp.getDefaultLogisticsMode());
		assertEquals("无需物流", mode.getSummary().toString());
		Preference online = settings.findPreference("OnlineDefaultLogistics");
		online.getOnPreferenceClickListener().onPreferenceClick(online);
		// The online default courier is chosen through the company screen, which this preference
		// starts for a result.
		pickCompany(settings, "EMS");
		assertEquals("EMS", MyApp.getOnlineDefaultLogisticsOption().CompanyCode);
		Preference check = settings.findPreference("OnlineLogistics");
		check.getOnPreferenceClickListener().onPreferenceClick(check);
		// Item 2 of the check dialog maps to ONLINE_LOGISTICS_NONE, and its label becomes the
		// summary.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertEquals(LogisticsCompanyActivity.ONLINE_LOGISTICS_NONE, MyApp.getOnlineLogisticsOption());
		assertEquals("不检查", check.getSummary().toString());
	}

	/**
	 * Sets a private field by name, always looking it up among TabHost's declared fields, so the
	 * object passed in must be a TabHost.
	 */
	private static void setField(Object o, String name, Object value) throws Exception {
		java.lang.reflect.Field f = android.widget.TabHost.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(o, value);
	}

	@Test
	public void pickListGroupsWaitingOrdersAndMarksThemPicked() throws Exception {
		signedIn("小店掌柜", false);
		// now two products wait; 2000 with SKU 130001 must not merge with 20001 with SKU 30001
		TradesTest.trade(900002L).put("status", "WAIT_SELLER_SEND_GOODS").getJSONObject("orders").getJSONArray("order")
				.getJSONObject(0).put("num_iid", 2000).put("sku_id", 130001);
		// and the scarf, which has no SKU
		TradesTest.trade(900004L).put("status", "WAIT_SELLER_SEND_GOODS").getJSONObject("orders").getJSONArray("order")
				.getJSONObject(0).put("status", "WAIT_SELLER_SEND_GOODS");
		// Robolectric's TabActivity hands out a TabHost of its own that was never set up and does not
		// start the tab activities: give it the two views clearAllTabs needs, and start the wait tab
		// under this parent as the TabHost would.
		org.robolectric.android.controller.ActivityController<TabTradeTakeListActivity> c =
				build(TabTradeTakeListActivity.class, null).create();
		TabTradeTakeListActivity take = c.get();
		setField(take.getTabHost(), "mTabWidget", new android.widget.TabWidget(take));
		setField(take.getTabHost(), "mTabContent", new android.widget.FrameLayout(take));
		c.start().resume().visible();
		// items is filled in the background, so the wait tab is built only after the parent has
		// loaded it.
		waitFor(() -> take.items != null);
		org.robolectric.android.controller.ActivityController<TabTradeTakeListWaitActivity> w =
				build(TabTradeTakeListWaitActivity.class, null);
		shadowOf(w.get()).setParent(take);
		// The parent must be set before setup, because the wait tab's create step runs inside
		// setup.
		w.setup();
		Activity wait = w.get();
		ExpandableListView list = (ExpandableListView) wait.findViewById(R.id.ListView01);
		// Three groups are expected once the two extra trades have been moved into the waiting
		// state.
		assertEquals(3, list.getExpandableListAdapter().getGroupCount());
		// the group's texts start right of the list's expand indicator
		java.lang.reflect.Field indicator = ExpandableListView.class.getDeclaredField("mIndicatorRight");
		indicator.setAccessible(true);
		View group = laidOut(list.getExpandableListAdapter().getGroupView(0, false, null, list));
		// The title's left edge must be at or beyond the indicator's right bound, so the title
		// does not sit under the expand arrow.
		assertTrue(group.findViewById(R.id.labTitle).getLeft() >= indicator.getInt(list));
		// one product with two SKUs stays two lines under one group
		assertTrue(TradesTest.text(take, R.id.rdoWait).contains("4"));
		View child = list.getExpandableListAdapter().getChildView(0, 0, false, null, list);
		((android.widget.CheckBox) child.findViewById(R.id.chkId)).setChecked(true);
		// The checked child's item is kept so its buyer's quantity can be compared with what the
		// database records.
		shopowner.taobao.com.entity.TakeListItem picked = (shopowner.taobao.com.entity.TakeListItem) list.getExpandableListAdapter().getChild(0, 0);
		// Completing stores the checked line's quantity against its order id, and getCompleted
		// must return that same quantity.
		wait.findViewById(R.id.btnCompleted).performClick();
		DBTakeList db = new DBTakeList(take);
		assertEquals(picked.Buyers.get(0).Num.intValue(), db.getCompleted(picked.Buyers.get(0).Oid).intValue());
		db.close();
		// Send hands the pick list to another app. The last started intent must be the SENDTO
		// carrying the list text, where a line with no SKU shows the no-spec label and its count.
		take.findViewById(R.id.btnSend).performClick();
		Intent mail, last = null;
		while ((mail = shadowOf(take).getNextStartedActivity()) != null) last = mail;
		assertEquals(Intent.ACTION_SENDTO, last.getAction());
		assertTrue(last.getStringExtra(Intent.EXTRA_TEXT).contains("纯棉短袖T恤"));
		assertTrue(last.getStringExtra(Intent.EXTRA_TEXT).contains("羊毛围巾\n无规格 (1件)"));
	}
}
