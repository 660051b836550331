/*
 * Drives the product screens under Robolectric and checks what they do to the shared `top.data`
 * JSON that the app's requests read and write. Each test signs in, starts an activity, waits for
 * its list or labels to fill, acts on views, then waits for the matching product in `top.data` to
 * change. `item` finds a product there by num_iid, `tab` builds a product tab under its host, and
 * `detail` opens a loaded detail screen. Row counts come from `RatesTest.loaded` and label texts
 * from `TradesTest.text`.
 */
package shopowner.taobao.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.InputType;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import shopowner.taobao.com.domain.Item;

/** The product lists, search, detail, edits and the batch. */
public class ProductsTest extends AppTestBase {

	/**
	 * Scans the "items" array again on every step, so it follows any replacement of the array; it
	 * returns null when no product has that num_iid, which the delete check relies on.
	 */
	static JSONObject item(long id) throws Exception {
		for (int i = 0; i < top.data.getJSONArray("items").length(); i++)
			if (top.data.getJSONArray("items").getJSONObject(i).getLong("num_iid") == id) return top.data.getJSONArray("items").getJSONObject(i);
		return null;
	}

	/**
	 * Gives the tab its host as parent before setup runs the lifecycle, so the tab finds its host
	 * when it starts. Each call makes a new instance that loads its list again.
	 */
	static <T extends Activity> T tab(TabProductActivity host, Class<T> cls) {
		ActivityController<T> c = build(cls, null);
		shadowOf(c.get()).setParent(host);
		return c.setup().get();
	}

	/** The product's detail as a tap in the on-sale tab opens it, loaded. */
	static ProductDetailActivity detail(long numIid) throws Exception {
		// A non-empty title marks the detail as loaded, since the data arrives asynchronously.
		ProductDetailActivity d = start(ProductDetailActivity.class, new Intent().putExtra("NumIid", numIid));
		waitFor(() -> TradesTest.text(d, R.id.labTitle).length() > 0);
		return d;
	}

	@Test
	public void threeListsWithTheirOwnCounts() throws Exception {
		signedIn("小店掌柜", false);
		TabProductActivity host = start(TabProductActivity.class, new Intent());
		ActivityController<TabProductOnSaleActivity> onSale = build(TabProductOnSaleActivity.class, null);
		shadowOf(onSale.get()).setParent(host);
		RatesTest.loaded(onSale.setup().get(), 2);
		onSale.pause().resume(); // back on the tab, the counts are asked
		waitFor(() -> TradesTest.text(host, R.id.rdoInStock).equals("仓库中(1)"));
		assertEquals("出售中(2)", TradesTest.text(host, R.id.rdoOnSale));
		assertEquals("橱窗(1)", TradesTest.text(host, R.id.rdoShowcase));
		RatesTest.loaded(tab(host, TabProductShowcaseActivity.class), 1);
		// a product delisting in 30 days shows 29 whole days left (the milliseconds exceed an int)
		item(20001L).put("delist_time", StatisticsTest.at(-30L * 86400000L + 3600000L));
		// The showcase tab is built again so its list fetches the changed delist_time.
		ListView showcase = RatesTest.loaded(tab(host, TabProductShowcaseActivity.class), 1);
		// Worked number: 30 days is 2,592,000,000 ms, above Integer.MAX_VALUE (2,147,483,647); one
		// hour less leaves 29 days 23 hours, which counts as 29 whole days.
		waitFor(() -> ((TextView) showcase.getAdapter().getView(0, null, showcase).findViewById(R.id.labDelist)).getText().toString().startsWith("离下架剩29天"));
		// The in-stock tab lists the single in-stock product.
		RatesTest.loaded(tab(host, TabProductInStockActivity.class), 1);
	}

	@Test
	public void searchFindsByOuterIdAndKeyword() throws Exception {
		signedIn("小店掌柜", false);
		// "bg-002" matches the product's outer id, not its title; "Type" limits the search to the
		// on-sale list.
		ProductSearchResultActivity byId = start(ProductSearchResultActivity.class, new Intent().putExtra("Keyword", "bg-002").putExtra("Type", "onsale"));
		ListView list = RatesTest.loaded(byId, 1);
		assertEquals("帆布双肩包", ((Item) list.getAdapter().getItem(0)).Title);
		ProductSearchResultActivity byWord = start(ProductSearchResultActivity.class, new Intent().putExtra("Keyword", "T恤").putExtra("Type", "onsale"));
		assertEquals(20001L, ((Item) RatesTest.loaded(byWord, 1).getAdapter().getItem(0)).NumIid.longValue());
	}

	@Test
	public void detailShowsSkusShippingAndTemplate() throws Exception {
		signedIn("小店掌柜", false);
		ProductDetailActivity d = detail(20001L);
		assertEquals("纯棉短袖T恤", TradesTest.text(d, R.id.labTitle));
		TableLayout skus = (TableLayout) d.findViewById(R.id.tbSkus);
		assertEquals(3, skus.getChildCount()); // the header and two SKUs
		// The postage text comes after the title, so it is awaited on its own.
		waitFor(() -> TradesTest.text(d, R.id.labPostage).contains("江浙沪包邮"));
		// The clipboard is checked only for containing the num_iid, not for the whole link.
		d.findViewById(R.id.btnCopyUrl).performClick();
		android.content.ClipboardManager cm = (android.content.ClipboardManager) d.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
		assertTrue(cm.getText().toString().contains("20001"));
	}

	@Test
	public void actionsListDelistShowcaseAndDelete() throws Exception {
		signedIn("小店掌柜", true);
		ProductDetailActivity d = detail(20002L);
		// Showcasing asks for no confirmation, unlike delisting, whose dialog is answered
		// positively below.
		d.findViewById(R.id.btnShowcase).performClick();
		waitFor(() -> item(20002L).getBoolean("has_showcase"));
		d.findViewById(R.id.btnDelist).performClick();
		answerDialog(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> item(20002L).getString("approve_status").equals("instock"));
		ProductDetailActivity stock = detail(20003L);
		// Product 20003 is in stock; listing it is refused with the product_error_miss_num alert,
		// so it stays in the data and can then be deleted, after which `item` returns null.
		stock.findViewById(R.id.btnList).performClick();
		assertEquals(stock.getString(R.string.product_error_miss_num), String.valueOf(shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		stock.findViewById(R.id.btnDelete).performClick();
		answerDialog(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> item(20003L) == null);
	}

	@Test
	public void basicInfoIsEdited() throws Exception {
		signedIn("小店掌柜", true);
		ProductDetailActivity d = detail(20002L);
		// an item without SKUs hides the SKU table with its edit button
		assertTrue(!d.findViewById(R.id.btnEditSkus).isShown() && d.findViewById(R.id.btnEditBasic).isShown());
		// `TradesTest.open` taps the button and starts the screen it launched.
		ProductEditBasicActivity edit = TradesTest.open(d, R.id.btnEditBasic, ProductEditBasicActivity.class);
		((EditText) edit.findViewById(R.id.txtTitle)).setText("帆布双肩包（新款）");
		((EditText) edit.findViewById(R.id.txtPrice)).setText("119.50");
		edit.findViewById(R.id.btnSubmit).performClick();
		waitFor(() -> item(20002L).getString("title").equals("帆布双肩包（新款）"));
		// The price is stored as the string typed, so "119.50" keeps both decimals.
		assertEquals("119.50", item(20002L).getString("price"));
	}

	@Test
	public void everyItemOpensItsBasicEdit() throws Exception {
		signedIn("小店掌柜", true);
		// Each of the three products passes its own num_iid on to the edit screen.
		for (long id = 20001L; id <= 20003L; id++)
			assertEquals(id, TradesTest.open(detail(id), R.id.btnEditBasic, ProductEditBasicActivity.class).getIntent().getLongExtra("NumIid", 0));
	}

	@Test
	public void shippingIsEdited() throws Exception {
		signedIn("小店掌柜", true);
		ProductEditShippingActivity edit = TradesTest.open(detail(20001L), R.id.btnEditShipping, ProductEditShippingActivity.class);
		((android.widget.RadioButton) edit.findViewById(R.id.rdoSeller)).setChecked(true);
		edit.findViewById(R.id.btnSubmit).performClick();
		// Picking the seller radio button is sent as freight_payer "seller".
		waitFor(() -> item(20001L).getString("freight_payer").equals("seller"));
	}

	@Test
	public void skuPricesTakeDecimalsAndAreSent() throws Exception {
		signedIn("小店掌柜", true);
		ProductEditSkuActivity edit = TradesTest.open(detail(20001L), R.id.btnEditSkus, ProductEditSkuActivity.class);
		TableLayout rows = (TableLayout) edit.findViewById(R.id.tbSkus);
		// Row 1 is taken as the first SKU and its child 1 as that row's price field.
		EditText price = (EditText) ((TableRow) rows.getChildAt(1)).getChildAt(1);
		// The decimal flag must be set in the input type bits, or a keyboard could not enter
		// "49.90".
		assertTrue((price.getInputType() & InputType.TYPE_NUMBER_FLAG_DECIMAL) != 0);
		price.setText("49.90");
		edit.findViewById(R.id.btnSubmit).performClick();
		// "49.90" and 49.9 parse to the same double, so the exact comparison holds.
		waitFor(() -> item(20001L).getJSONObject("skus").getJSONArray("sku").getJSONObject(0).getDouble("price") == 49.9);
	}

	@Test
	public void batchDelistsTheCheckedItemsAndLoadsMore() throws Exception {
		signedIn("小店掌柜", true);
		// With a page size of 1 the batch list shows one row at first and needs "load more" to
		// reach the second.
		MyApp.setPageSize(1);
		TabProductActivity host = start(TabProductActivity.class, new Intent());
		RatesTest.loaded(tab(host, TabProductOnSaleActivity.class), 1);
		host.findViewById(R.id.btnBatch).performClick();
		ProductBatchUpdateActivity batch = start(ProductBatchUpdateActivity.class, nextStarted(host, ProductBatchUpdateActivity.class));
		ListView list = RatesTest.loaded(batch, 1);
		batch.findViewById(R.id.btnLoadMore).performClick();
		RatesTest.loaded(batch, 2);
		// The items are marked through their Checked field, not by tapping rows.
		for (int i = 0; i < 2; i++) ((Item) list.getAdapter().getItem(i)).Checked = true;
		batch.findViewById(R.id.btnDelist).performClick();
		answerDialog(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> item(20001L).getString("approve_status").equals("instock") && item(20002L).getString("approve_status").equals("instock"));
		// Delisting 20001, which was in the showcase, also clears its has_showcase flag.
		assertFalse(item(20001L).getBoolean("has_showcase"));
	}
}
