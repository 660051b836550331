/*
 * Builds TradeRate objects from rating JSON. The string parser hands a JSONObject to the object
 * parser, which copies each present, non-null key into its field. The array parsers apply it per
 * element and skip elements that are not objects. A JSONException is printed, and the caller gets
 * null or a partly filled result.
 */
package shopowner.taobao.com.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 交易评价
 */
public class TradeRate extends TaobaoEntity implements Serializable {
	public TradeRate() {

	}

	/**
	 * Returns null for null input or text that is not a JSON object; the syntax error is only
	 * printed.
	 */
	public static TradeRate parseJson(String json) {
		TradeRate entity = null;
		if (json != null) {
			try {
				JSONObject obj = new JSONObject(json);
				entity = parseJson(obj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return entity;
	}

	/**
	 * If a getter throws on a wrongly typed value, parsing stops there, and the rating comes back
	 * with only the keys before it set, in the order below: num_iid, valid_score, tid and so on.
	 */
	public static TradeRate parseJson(JSONObject obj) {
		TradeRate entity = null;
		if (obj != null) {
			entity = new TradeRate();
			try {

				if (!obj.isNull("num_iid")) {
					entity.NumIid = obj.getLong("num_iid");
				}
				if (!obj.isNull("valid_score")) {
					entity.ValidScore = obj.getBoolean("valid_score");
				}
				if (!obj.isNull("tid")) {
					entity.Tid = obj.getLong("tid");
				}
				if (!obj.isNull("oid")) {
					entity.Oid = obj.getLong("oid");
				}
				if (!obj.isNull("role")) {
					entity.Role = obj.getString("role");
				}
				if (!obj.isNull("nick")) {
					entity.Nick = obj.getString("nick");
				}
				if (!obj.isNull("result")) {
					entity.Result = obj.getString("result");
				}
				if (!obj.isNull("created")) {
					entity.Created = parseDate(obj.get("created"));
				}
				if (!obj.isNull("rated_nick")) {
					entity.RatedNick = obj.getString("rated_nick");
				}
				if (!obj.isNull("item_title")) {
					entity.ItemTitle = obj.getString("item_title");
				}
				// item_price is read with getDouble into a Double, unlike the string amounts in
				// Trade, so binary floating point can round a value such as 0.1.
				if (!obj.isNull("item_price")) {
					entity.ItemPrice = obj.getDouble("item_price");
				}
				if (!obj.isNull("content")) {
					entity.Content = obj.getString("content");
				}
				if (!obj.isNull("reply")) {
					entity.Reply = obj.getString("reply");
				}
			} catch (JSONException exp) {
				exp.printStackTrace();
			}
		}
		return entity;
	}

	/**
	 * Returns null, not an empty list, when the text is not a JSON array.
	 */
	public static ArrayList<TradeRate> parseJsonArray(String json) {
		ArrayList<TradeRate> items = null;
		try {
			JSONArray array = new JSONArray(json);
			items = parseJsonArray(array);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return items;
	}

	/**
	 * A null array gives null and an empty array gives an empty list; elements that are not
	 * objects are skipped, so the list can be shorter than the input.
	 */
	public static ArrayList<TradeRate> parseJsonArray(JSONArray array) {
		ArrayList<TradeRate> entities = null;
		if (array != null) {
			entities = new ArrayList<TradeRate>();
			for (int i = 0; i < array.length(); i++) {
				TradeRate item = null;
				try {
					item = TradeRate.parseJson(array.getJSONObject(i));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (item != null) {
					entities.add(item);
				}
			}
		}
		return entities;
	}

	public Long NumIid; // 商品数字id
	public Long Tid; // 主订单标示
	public Long Oid; // 子订单标示
	public String Role; // 当前用户的角色(buyer or seller)
	public String Nick; // 当前用户的昵称
	public String Result; // 评价结果（good or neutral or bad）
	public Date Created; // 评价时间
	public String RatedNick; // 被评价人的昵称
	public String ItemTitle; // 商品的标题
	public Double ItemPrice; // 商品的价格
	public String Content; // 评价内容
	public String Reply; // 被评论人的回复。
	public Boolean ValidScore; // 该评论是否给荣誉值

}
