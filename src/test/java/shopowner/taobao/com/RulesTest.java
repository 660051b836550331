/*
 * Checks, without opening any screen, the small rules the app's jobs rely on: SKU property text,
 * request signing, message formatting, JSON round trips of items and delivery templates, settings
 * defaults and how they persist, and the paid gate. The gate depends on the current app key and on
 * any stored shop expiry. MyApp keeps these settings in static fields, so each test that changes
 * them depends on the state the others leave behind.
 */
package shopowner.taobao.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import shopowner.taobao.com.domain.Item;
import shopowner.taobao.com.util.StringUtils;
import shopowner.taobao.com.util.TopUtil;

/** The rules the jobs rest on: parsers, signing, settings and the paid gate. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	@Test
	public void skuPropsAndSignature() {
		// The expected values show the property names being dropped and the values joined by a
		// space. With the flag true, the full-width comma also separates pairs. Text with no colon
		// comes back unchanged.
		assertEquals("红色 L", TopUtil.getSkuPropsName("颜色:红色;尺码:L", false));
		assertEquals("红色 L", TopUtil.getSkuPropsName("颜色:红色\uff0c尺码:L", true));
		assertEquals("无属性", TopUtil.getSkuPropsName("无属性", false));
		Map<String, Object> a = new LinkedHashMap<String, Object>();
		a.put("b", 2);
		a.put("a", 1);
		Map<String, Object> b = new LinkedHashMap<String, Object>();
		b.put("a", 1);
		b.put("b", 2);
		// The two maps hold the same pairs in opposite insertion order, so equal signatures show
		// that the signer does not depend on the map's iteration order.
		assertEquals(TopUtil.signTopRequest(a), TopUtil.signTopRequest(b));
		assertEquals("共2件 运费:10", StringUtils.format("共{0}件 运费:{1}", 2, "10"));
	}

	@Test
	public void itemSurvivesTheJsonScreensPassOn() {
		Item item = Item.parseJson("{\"num_iid\":20001,\"title\":\"T恤\",\"price\":\"59.00\",\"num\":3,\"has_showcase\":true,"
				+ "\"list_time\":\"2026-12-01 09:00:00\",\"skus\":{\"sku\":[{\"sku_id\":1,\"price\":\"59.00\",\"quantity\":3}]}}");
		// Parsing the item's toString output again checks that the text passed between screens
		// keeps the id, price, showcase flag, list time and the nested SKU list.
		Item back = Item.parseJson(item.toString());
		assertEquals(20001L, back.NumIid.longValue());
		assertEquals(59.0, back.Price, 0.001);
		assertTrue(back.HasShowcase);
		assertEquals(item.ListTime, back.ListTime);
		assertEquals(1, back.Skus.size());
		assertEquals(3L, back.Skus.get(0).Quantity.longValue());
	}

	@Test
	public void deliveryTemplateReadsItsFees() {
		shopowner.taobao.com.domain.DeliveryTemplate t = shopowner.taobao.com.domain.DeliveryTemplate.parseJson("{\"template_id\":7001,"
				+ "\"name\":\"江浙沪包邮\",\"fee_list\":{\"fee_list\":[{\"service_type\":\"post\",\"start_fee\":\"10.00\"}]}}");
		assertEquals(1, t.FeeList.size());
		// The nested fee_list object survives toJson, and the start fee stays the text 10.00
		// rather than becoming a number.
		assertEquals("10.00", shopowner.taobao.com.domain.DeliveryTemplate.parseJson(t.toJson()).FeeList.get(0).StartFee);
	}

	@Test
	public void settingsFallBackToDefaultsAndAreKept() {
		// Before anything is stored, the defaults apply: 20 rows per page, 7 statistics days, the
		// all-trades list and a null no-disturbing value.
		assertEquals(20, MyApp.getPageSize());
		assertEquals(7, MyApp.getShopStatisticsDays());
		assertEquals(R.string.trade_title_all, MyApp.getDefaultTradeList());
		assertNull(MyApp.getPushMsgMsgNoDisturbing());
		MyApp.setPageSize(40);
		MyApp.setCurrentAppKey(MyApp.APP_KEY_VIP);
		MyApp.setCurrentUserId(100001L);
		MyApp.setCurrentUserNick("小店掌柜");
		// Clearing the in-memory id before onCreate means the id checked afterwards must have been
		// read back from storage, not left over in the field.
		MyApp.CurrentUserId = 0L;
		MyApp.getInstance().onCreate(); // a restart reads them back
		assertEquals(40, MyApp.getPageSize());
		assertEquals(100001L, MyApp.CurrentUserId.longValue());
		assertEquals("小店掌柜", MyApp.CurrentUserNick);
	}

	@Test
	public void paidGate() {
		MyApp.CurrentUserNick = "小店掌柜";
		MyApp.CurrentAppKey = MyApp.APP_KEY_FREE;
		assertFalse(MyApp.isVipUser());
		MyApp.CurrentAppKey = MyApp.APP_KEY_VIP;
		assertTrue(MyApp.isVipUser());
		// A stored shop entry whose expiry is one second in the past turns the gate off, even
		// under the paid key.
		MyApp.putShopInfo("小店掌柜", null, null, null, System.currentTimeMillis() - 1000);
		assertFalse(MyApp.isVipUser());
		// ShopMap is static, so it is cleared to keep the expired entry out of later tests.
		MyApp.ShopMap.clear();
	}
}
