/*
 * Drives the trade screens against the trades held in top.data: the list, the detail, memo and
 * flag, closing, price and postage, address, delayed confirmation, tracking, search and refresh on
 * resume. trade() hands back the very JSONObject in that data, so a test can change a trade before
 * a screen loads and afterwards read what the screen's request wrote there. detail() opens a
 * loaded detail screen, and open() presses one of its buttons and builds the screen that press
 * asked for, because Robolectric only records started activities.
 */
package shopowner.taobao.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.Test;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

/** The trade list, the detail and the changes to a trade. */
public class TradesTest extends AppTestBase {

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Searches the trades array by tid one entry at a time. The object returned is the one stored
	 * in the array, so put() on it changes what later requests see. An unknown tid gives null.
	 */
	static JSONObject trade(long tid) throws Exception {
		for (int i = 0; i < top.data.getJSONArray("trades").length(); i++) {
			JSONObject t = top.data.getJSONArray("trades").getJSONObject(i);
			if (t.getLong("tid") == tid) return t;
		}
		return null;
	}

	/** The trade's detail screen, loaded. */
	protected static TradeDetailActivity detail(long tid) throws Exception {
		// The Tid extra is a long here. The wait ends when the buyer is shown and the button bar
		// exists.
		TradeDetailActivity d = start(TradeDetailActivity.class, new Intent().putExtra("Tid", tid));
		waitFor(() -> text(d, R.id.labBuyer).length() > 0 && d.findViewById(R.id.pnlButtonBar) != null);
		return d;
	}

	/** Presses a button of the detail and opens the screen it starts. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T open(Activity from, int button, Class<T> cls) throws Exception {
		// The click only records the intent, and the target activity is then started from it.
		from.findViewById(button).performClick();
		return start(cls, nextStarted(from, cls));
	}

	/**
	 * Builds a fresh view for the row, with no view to reuse, and gives the resource id its
	 * WangWang drawable was made from, or 0 when it has none, so that it can be compared with
	 * R.drawable ids.
	 */
	static int wangwang(ListView list, int row) {
		android.graphics.drawable.Drawable d = ((android.widget.ImageView) list.getAdapter().getView(row, null, list).findViewById(R.id.imgWangWang)).getDrawable();
		return d == null ? 0 : shadowOf(d).getCreatedFromResId();
	}

	@Test
	public void tradeListShowsTradesAndCounts() throws Exception {
		signedIn("小店掌柜", false);
		// 买家甲's T-shirts are picked
		shopowner.taobao.com.sqlite.DBTakeList db = new shopowner.taobao.com.sqlite.DBTakeList(MyApp.getInstance());
		db.setCompleted(910001L, 2);
		db.close();
		TabTradeActivity tab = start(TabTradeActivity.class, new Intent());
		ListView list = (ListView) tab.findViewById(R.id.ListView01);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 4);
		waitFor(() -> text(tab, R.id.btnTitle).contains("(5)"));
		View row = list.getAdapter().getView(0, null, list);
		assertTrue(((TextView) row.findViewById(R.id.labBuyer)).getText().toString().startsWith("买家乙"));
		assertEquals(5, MyApp.TradeList.size());
		// WangWang state from the presence server: 买家甲 is online, 买家乙 is not
		int jia = -1;
		for (int i = 0; i < 5; i++)
			if (((shopowner.taobao.com.domain.Trade) list.getAdapter().getItem(i)).BuyerNick.equals("买家甲")) jia = i;
		final int online = jia;
		// Waited for rather than asserted at once: 买家甲's row must show the online icon and 买家乙's,
		// row 0, the offline one.
		waitFor(() -> wangwang(list, online) == R.drawable.icon_wangwang_online && wangwang(list, 0) == R.drawable.icon_wangwang_offline);
		// the picked mark sits on the picture's corner, beside the order's texts
		View picked = list.getAdapter().getView(online, null, list);
		waitFor(() -> picked.findViewById(R.id.pnlPic).getVisibility() == View.VISIBLE);
		laidOut(picked);
		assertEquals(View.VISIBLE, picked.findViewById(R.id.imgTaked).getVisibility());
		assertEquals(picked.findViewById(R.id.imgPic).getRight(), picked.findViewById(R.id.imgTaked).getRight());
		assertTrue(picked.findViewById(R.id.labTitle).getWidth() > 240);
	}

	@Test
	public void detailShowsTheTrade() throws Exception {
		signedIn("小店掌柜", false);
		TradeDetailActivity d = detail(900001L);
		assertTrue(text(d, R.id.labBuyer).contains("买家甲"));
		assertTrue(text(d, R.id.labAddress).contains("文三路100号"));
		// a long press on the shipping header copies each row, the mobile from its own panel
		d.findViewById(R.id.labShippingHeader).performLongClick();
		String copied = ((android.text.ClipboardManager) d.getSystemService(android.content.Context.CLIPBOARD_SERVICE)).getText().toString();
		// Both the receiver line and the mobile line, which comes from a separate panel, must be
		// in the copied text.
		assertTrue(copied.contains("收货人：张三") && copied.contains("手机：13800000001"));
		// a long press on an order opens its menu
		((android.view.ViewGroup) d.findViewById(R.id.pnlItems)).getChildAt(0).performLongClick();
		assertTrue(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// its second entry copies the item's address, asked without the seller's session
		org.robolectric.shadows.ShadowAlertDialog menu = shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("复制宝贝地址", menu.getItems()[1].toString());
		menu.clickOnItem(1);
		String url = top.data.getJSONArray("items").getJSONObject(0).getString("detail_url");
		// String.valueOf turns a clipboard that is still empty into "null", so equals stays false
		// until the first item's detail_url has been copied.
		waitFor(() -> url.equals(String.valueOf(((android.text.ClipboardManager) d.getSystemService(android.content.Context.CLIPBOARD_SERVICE)).getText())));
	}

	@Test
	public void memoAndFlagAreSaved() throws Exception {
		signedIn("小店掌柜", false);
		TradeDetailActivity d = detail(900001L);
		AddMemoActivity memo = open(d, R.id.labSellerMemo, AddMemoActivity.class);
		((android.widget.RadioButton) memo.findViewById(R.id.rdoFlag2)).setChecked(true);
		((TextView) memo.findViewById(R.id.txtMemo)).setText("已电话联系");
		// After submit, the memo screen finishes with RESULT_OK, and the trade holds the memo and
		// the flag of rdoFlag2, which is 2.
		memo.findViewById(R.id.btnSubmit).performClick();
		waitFor(() -> memo.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(memo).getResultCode());
		assertEquals("已电话联系", trade(900001L).getString("seller_memo"));
		assertEquals(2, trade(900001L).getInt("seller_flag"));
		// an emptied memo clears it
		AddMemoActivity again = start(AddMemoActivity.class, new Intent().putExtra("Tid", 900001L));
		again.findViewById(R.id.btnClear).performClick();
		again.findViewById(R.id.btnSubmit).performClick();
		// Clearing and submitting leaves seller_memo empty instead of keeping the old memo.
		waitFor(() -> trade(900001L).getString("seller_memo").isEmpty());
	}

	@Test
	public void unpaidTradeIsClosed() throws Exception {
		signedIn("小店掌柜", true);
		TradeCloseActivity close = open(detail(900002L), R.id.btnClose, TradeCloseActivity.class);
		((android.widget.RadioButton) close.findViewById(R.id.radio4)).setChecked(true);
		close.findViewById(R.id.btnSubmit).performClick();
		// Waits until the close reaches the trade's status.
		waitFor(() -> trade(900002L).getString("status").equals("TRADE_CLOSED_BY_TAOBAO"));
		// listed again, the trade is closed
		TradeDetailActivity again = detail(900002L);
		// The class name is never empty, so this checks only that the reopened detail shows some
		// status text.
		assertEquals(TabTradeActivity.class.getName().length() > 0, text(again, R.id.labStatus).length() > 0);
	}

	@Test
	public void postageChangeIsSentAndPriceLimitsHold() throws Exception {
		signedIn("小店掌柜", true);
		TradeModifyPriceActivity price = open(detail(900001L), R.id.btnModifyPrice, TradeModifyPriceActivity.class);
		android.widget.LinearLayout items = (android.widget.LinearLayout) price.findViewById(R.id.pnlItems);
		waitFor(() -> items.getChildCount() > 0);
		price.findViewById(R.id.btnSubmit).performClick();
		// Submitting with nothing changed is refused with the unchanged message, read from the
		// latest dialog.
		assertEquals(price.getString(R.string.trade_modify_price_nochanged), lastDialogMessage());

		TextView newPrice = (TextView) items.getChildAt(0).findViewById(R.id.txtNewPrice);
		newPrice.requestFocus();
		// The order's own price is 118 (2 × 59, no discount). Both 300 and -150 are refused, each
		// with its own message.
		newPrice.setText("300");
		price.findViewById(R.id.btnSubmit).performClick();
		assertEquals(price.getString(R.string.trade_modify_price_blow_50), lastDialogMessage());
		newPrice.setText("-150");
		price.findViewById(R.id.btnSubmit).performClick();
		assertEquals(price.getString(R.string.trade_modify_price_supra_200), lastDialogMessage());

		// 118 keeps the item price, so only the postage changes, to 5. After the confirm dialog is
		// accepted, the payment is 118 + 5 = 123.00.
		newPrice.setText("118");
		((TextView) price.findViewById(R.id.txtPost)).setText("5");
		price.findViewById(R.id.btnSubmit).performClick();
		answerDialog(android.content.DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> trade(900001L).getString("payment").equals("123.00"));
	}

	@Test
	public void priceChangeKeepsTheOrdersDiscount() throws Exception {
		signedIn("小店掌柜", true);
		// Set before the price screen loads, so the screen opens at 118 - 8.
		trade(900001L).getJSONObject("orders").getJSONArray("order").getJSONObject(0).put("discount_fee", "8.00");
		TradeModifyPriceActivity price = open(detail(900001L), R.id.btnModifyPrice, TradeModifyPriceActivity.class);
		android.widget.LinearLayout items = (android.widget.LinearLayout) price.findViewById(R.id.pnlItems);
		waitFor(() -> items.getChildCount() > 0);
		TextView newPrice = (TextView) items.getChildAt(0).findViewById(R.id.txtNewPrice);
		assertEquals("110.0", newPrice.getText().toString()); // 2 × 59 less the discount
		newPrice.requestFocus();
		newPrice.setText("100");
		price.findViewById(R.id.btnSubmit).performClick();
		answerDialog(android.content.DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> trade(900001L).getString("payment").equals("110.00")); // with the postage of 10
		// reopened, the order's price is the one set
		TradeModifyPriceActivity again = open(detail(900001L), R.id.btnModifyPrice, TradeModifyPriceActivity.class);
		android.widget.LinearLayout rows = (android.widget.LinearLayout) again.findViewById(R.id.pnlItems);
		waitFor(() -> rows.getChildCount() > 0);
		// The saved 100 comes back unchanged. Taking the 8.00 discount off again would show 92.0.
		assertEquals("100.0", ((TextView) rows.getChildAt(0).findViewById(R.id.txtNewPrice)).getText().toString());
	}

	private static String lastDialogMessage() {
		// Idles the main looper so that posted work showing the dialog runs. String.valueOf turns
		// a missing message into "null" rather than an exception.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return String.valueOf(shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	/** Picks an area in the area screen that the address screen opens for the button. */
	private static void pickArea(TradeModifyAddressActivity address, int button, String name) throws Exception {
		address.findViewById(button).performClick();
		// The address screen asks for an area with startActivityForResult. The area screen is
		// built from that request, every row with the given name is clicked, and the result code
		// and intent are passed back with receiveResult, since Robolectric does not deliver
		// results between activities the test starts itself.
		org.robolectric.shadows.ShadowActivity.IntentForResult req = shadowOf(address).getNextStartedActivityForResult();
		SelectAreaActivity area = start(SelectAreaActivity.class, req.intent);
		ListView list = (ListView) area.findViewById(R.id.ListView01);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i).toString().length() > 0
					&& ((shopowner.taobao.com.domain.Area) list.getAdapter().getItem(i)).Name.equals(name))
				list.performItemClick(list.getChildAt(i), i, i);
		shadowOf(address).receiveResult(req.intent, shadowOf(area).getResultCode(), shadowOf(area).getResultIntent());
	}

	@Test
	public void addressIsChangedWithTheAreaPicker() throws Exception {
		signedIn("小店掌柜", true);
		TradeModifyAddressActivity address = open(detail(900001L), R.id.btnModifyAddress, TradeModifyAddressActivity.class);
		pickArea(address, R.id.btnState, "上海");
		// the old city and district went with the old province
		assertEquals("", text(address, R.id.btnCity));
		assertEquals("", text(address, R.id.btnDistrict));
		pickArea(address, R.id.btnCity, "上海市");
		pickArea(address, R.id.btnDistrict, "浦东新区");
		((TextView) address.findViewById(R.id.txtAddress)).setText("世纪大道2号");
		address.findViewById(R.id.btnSubmit).performClick();
		waitFor(() -> trade(900001L).getString("receiver_address").equals("世纪大道2号"));
		assertEquals("上海", trade(900001L).getString("receiver_state"));
		assertEquals("浦东新区", trade(900001L).getString("receiver_district"));
	}

	@Test
	public void autoConfirmIsDelayed() throws Exception {
		signedIn("小店掌柜", true);
		TradeReceiveTimeActivity delay = open(detail(900003L), R.id.btnProlong, TradeReceiveTimeActivity.class);
		((android.widget.RadioButton) delay.findViewById(R.id.radio1)).setChecked(true);
		delay.findViewById(R.id.btnSubmit).performClick();
		// optInt gives 0 until the request sets delay_days. radio1 asks for 5 days.
		waitFor(() -> trade(900003L).optInt("delay_days") == 5);
	}

	@Test
	public void trackingShowsStepsNewestFirst() throws Exception {
		signedIn("小店掌柜", true);
		TradeTrackingActivity track = open(detail(900003L), R.id.btnTracking, TradeTrackingActivity.class);
		android.widget.LinearLayout steps = (android.widget.LinearLayout) track.findViewById(R.id.pnlTracks);
		// Two steps, with the newest, 到达北京转运中心, at index 0.
		waitFor(() -> steps.getChildCount() == 2);
		assertEquals("到达北京转运中心", ((TextView) steps.getChildAt(0).findViewById(R.id.labMsg)).getText().toString());
		assertEquals("圆通速递", text(track, R.id.labCompany));
		// the buyer's SMS carries the latest step
		track.findViewById(R.id.btnSend).performClick();
		// The SMS screen is only recorded, and its sms_body extra must carry the newest step.
		assertTrue(shadowOf(track).getNextStartedActivity().getStringExtra("sms_body").contains("到达北京转运中心"));
	}

	@Test
	public void searchByNickPagesWithoutRepeats() throws Exception {
		signedIn("小店掌柜", false);
		TradeSearchActivity search = start(TradeSearchActivity.class, new Intent());
		((android.widget.RadioButton) search.findViewById(R.id.rdoNick)).setChecked(true);
		((TextView) search.findViewById(R.id.txtNick)).setText("买家甲");
		search.findViewById(R.id.btnStatus).performClick();
		shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // 全部: no status filter
		search.findViewById(R.id.btnSubmit).performClick();
		TradeSearchResultActivity result = start(TradeSearchResultActivity.class, nextStarted(search, TradeSearchResultActivity.class));
		ListView list = (ListView) result.findViewById(R.id.ListView01);
		// A ListView with footer views wraps its adapter, so getCount includes the footers.
		// Waiting for more than 1 means one trade plus the footer, and the next assertion counts
		// trades alone.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
		assertEquals(1, list.getAdapter().getCount() - list.getFooterViewsCount());

		// one trade a page: "load more" brings the next one, not the same again
		MyApp.setPageSize(1);
		TradeSearchResultActivity all = start(TradeSearchResultActivity.class, new Intent());
		ListView rows = (ListView) all.findViewById(R.id.ListView01);
		waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() - rows.getFooterViewsCount() == 1);
		all.findViewById(R.id.btnLoadMore).performClick();
		waitFor(() -> rows.getAdapter().getCount() - rows.getFooterViewsCount() == 2);
		Object first = rows.getAdapter().getItem(0), second = rows.getAdapter().getItem(1);
		// Tid is a Long, so longValue() compares the numbers rather than the references.
		assertTrue(((shopowner.taobao.com.domain.Trade) first).Tid.longValue() != ((shopowner.taobao.com.domain.Trade) second).Tid.longValue());

		// a trade id finds that one trade and offers no more
		TradeSearchResultActivity byTid = start(TradeSearchResultActivity.class, new Intent().putExtra("Tid", "900001"));
		ListView one = (ListView) byTid.findViewById(R.id.ListView01);
		waitFor(() -> one.getAdapter() != null && one.getAdapter().getCount() - one.getFooterViewsCount() == 1);
		android.view.View footer = byTid.findViewById(R.id.btnLoadMore);
		while (!(footer.getParent() instanceof ListView) && footer.getParent() instanceof android.view.View) footer = (android.view.View) footer.getParent();
		assertEquals(android.view.View.GONE, footer.getVisibility());
	}

	@Test
	public void pullRefreshBringsTheNewPaymentIntoTheList() throws Exception {
		signedIn("小店掌柜", false);
		// The controller is kept so that the activity can be paused and resumed later.
		org.robolectric.android.controller.ActivityController<TabTradeActivity> c =
				build(TabTradeActivity.class, new Intent()).setup();
		ListView list = (ListView) c.get().findViewById(R.id.ListView01);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 4);
		// the buyer's price changes on the platform meanwhile
		trade(900001L).put("payment", "99.00").put("modified", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date()));
		// Pauses and then resumes. The wait below passes only if the resumed tab reloads trade
		// 900001 with its new payment.
		c.pause().resume();
		waitFor(() -> {
			// tradeMap is keyed by the title string's resource id. The loop answers from 900001's
			// entry, and false keeps the wait going.
			for (shopowner.taobao.com.domain.Trade t : TabTradeActivity.tradeMap.get(R.string.trade_title_all))
				if (t.Tid == 900001L) return "99.00".equals(t.Payment);
			return false;
		});
	}
}
