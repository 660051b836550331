/*
 * Places the five trades of top.data at chosen times before now, then opens the shop statistics
 * screen and checks its overview table, its charts and its top-selling table for the one-, seven-
 * and thirty-day ranges. After each range change, shown() waits for the reload before anything is
 * read.
 */
package shopowner.taobao.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.achartengine.GraphicalView;
import org.json.JSONObject;
import org.junit.Test;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

/** Shop statistics for the chosen days, with both charts and the top lists. */
public class StatisticsTest extends AppTestBase {

	/**
	 * Gives the moment millisAgo before now, formatted like a trade's created field, in the
	 * default time zone.
	 */
	static String at(long millisAgo) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - millisAgo));
	}

	/**
	 * Returns one cell of the overview row tagged with the status: column 1 is the trade count, 2
	 * the item count and 3 the amount, as the assertions below use them.
	 */
	static String cell(ShopStatisticsActivity s, String status, int column) {
		TableRow row = (TableRow) s.findViewById(R.id.tbOverview).findViewWithTag(status);
		return ((TextView) row.getChildAt(column)).getText().toString();
	}

	/**
	 * The screen counts as ready once the top-selling table's first data row has a title that does
	 * not start with a digit; a deleted item is listed by its numeric id, such as 20002, instead.
	 */
	private static ShopStatisticsActivity shown(ShopStatisticsActivity s) throws Exception {
		waitFor(() -> s.findViewById(R.id.scrollView1).getVisibility() == View.VISIBLE
				&& ((TableLayout) s.findViewById(R.id.tbSaleTop)).getChildCount() > 1
				&& ((TextView) ((TableRow) ((TableLayout) s.findViewById(R.id.tbSaleTop)).getChildAt(1)).getChildAt(1)).getText().toString().matches("\\D.*"));
		return s;
	}

	@Test
	public void daysChosenGiveTotalsChartsAndTops() throws Exception {
		Calendar midnight = Calendar.getInstance();
		midnight.set(Calendar.HOUR_OF_DAY, 0);
		midnight.set(Calendar.MINUTE, 0);
		midnight.set(Calendar.SECOND, 0);
		// At 10:00, sinceMidnight is 36,000,000, which puts 900001 at 05:00 and 900002 at 06:40
		// today and 900003 at 23:00 yesterday; 900004 counts only in thirty days and 900005 in
		// seven.
		long sinceMidnight = System.currentTimeMillis() - midnight.getTimeInMillis();
		TradesTest.trade(900001L).put("created", at(sinceMidnight / 2));      // today
		TradesTest.trade(900002L).put("created", at(sinceMidnight / 3));      // today
		TradesTest.trade(900003L).put("created", at(sinceMidnight + 3600000)); // yesterday, late
		TradesTest.trade(900004L).put("created", at(10 * 86400000L));
		TradesTest.trade(900005L).put("created", at(2 * 86400000L));
		// a closed order inside a trade that goes on is left out of the item counts
		JSONObject closed = new JSONObject(TradesTest.trade(900003L).getJSONObject("orders").getJSONArray("order").getJSONObject(0).toString())
				.put("oid", 910033).put("num", 5).put("status", "TRADE_CLOSED_BY_TAOBAO").put("refund_status", "NO_REFUND");
		// The closed order is parsed from the first order's text, so it is a separate object with
		// its own oid and 5 items.
		TradesTest.trade(900003L).getJSONObject("orders").getJSONArray("order").put(closed);
		signedIn("小店掌柜", false);
		MyApp.setShopStatisticsDays(1);
		TabMoreActivity more = start(TabMoreActivity.class, new Intent());
		more.findViewById(R.id.btnStatistics).performClick();
		ShopStatisticsActivity s = shown(start(ShopStatisticsActivity.class, nextStarted(more, ShopStatisticsActivity.class)));

		// today: two trades, 128 + 129
		assertEquals("2", cell(s, "ALL", 1));
		assertEquals("3", cell(s, "ALL", 2));
		assertEquals("257", cell(s, "ALL", 3));
		assertEquals("1", cell(s, "WAIT_BUYER_PAY", 1));

		((RadioButton) s.findViewById(R.id.rdo7Days)).setChecked(true);
		shown(s);
		// Seven days hold 900001, 900002, 900003 and 900005.
		assertEquals("4", cell(s, "ALL", 1));
		assertEquals("5", cell(s, "ALL", 2)); // 2 + 1 + 1 + 1; the closed order's 5 left out
		assertEquals("1", cell(s, "REFUND", 1));
		assertEquals("1", cell(s, "TRADE_CLOSED", 1));

		GraphicalView trend = (GraphicalView) ((LinearLayout) s.findViewById(R.id.pnlTradeTrendChart)).getChildAt(0);
		// A single series whose points sum to the four payments, 128 + 129 + 69 + 59 = 385.
		assertEquals(1, trend.dataset.series.size());
		double sum = 0;
		for (Double v : trend.dataset.series.get(0).points.values()) sum += v;
		assertEquals(Math.round(128.0) + Math.round(129.0) + Math.round(69.0) + Math.round(59.0), sum, 0.01);
		GraphicalView pie = (GraphicalView) ((LinearLayout) s.findViewById(R.id.pnlBuyerArea)).getChildAt(0);
		assertEquals(4, pie.pie.categories.size());
		assertTrue(pie.pie.categories.get(0).endsWith("25%"));

		TableRow top = (TableRow) ((TableLayout) s.findViewById(R.id.tbSaleTop)).getChildAt(1);
		assertEquals("纯棉短袖T恤", ((TextView) top.getChildAt(1)).getText().toString());

		((RadioButton) s.findViewById(R.id.rdo30Days)).setChecked(true);
		shown(s);
		assertEquals("5", cell(s, "ALL", 1));
	}

	@Test
	public void deletedTopItemIsListedByItsId() throws Exception {
		// All five trades are one minute old, so each falls in the one-day range.
		for (long tid = 900001L; tid <= 900005L; tid++) TradesTest.trade(tid).put("created", at(60000));
		top.data.getJSONArray("items").remove(1); // the bag (20002) has since been deleted
		signedIn("小店掌柜", false);
		MyApp.setShopStatisticsDays(1);
		ShopStatisticsActivity s = start(ShopStatisticsActivity.class, new Intent());
		TableLayout sale = (TableLayout) s.findViewById(R.id.tbSaleTop);
		// Joins every data row's title with a semicolon after each; the semicolon means 20002 only
		// matches where a cell ends.
		waitFor(() -> {
			String titles = "";
			for (int i = 1; i < sale.getChildCount(); i++) titles += ((TextView) ((TableRow) sale.getChildAt(i)).getChildAt(1)).getText() + ";";
			return titles.contains("纯棉短袖T恤;") && titles.contains("20002;");
		});
	}
}
