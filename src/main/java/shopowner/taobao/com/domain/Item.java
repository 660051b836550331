/*
 * Converts a product item between its JSON form and public fields, singly or as lists. Parsing
 * copies each snake_case key only when it is present and non-null, so absent keys leave fields
 * null; numbers, dates and booleans are handed as raw values to the inherited parseLong,
 * parseDate, parseDouble and parseBoolean helpers. toJson writes the same keys back, formats all
 * three dates with one pattern and nests SKUs under skus.sku. Checked is neither read nor written
 * by either direction. JSON errors are printed, never thrown.
 */
package shopowner.taobao.com.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import shopowner.taobao.com.util.StringUtils;

/**
 * 宝贝（商品），字段与TOP的item一致；toString()给出可由parseJson读回的json
 */
public class Item extends TaobaoEntity implements Serializable {
	public Long NumIid;
	public String Title;
	public String Type;
	public Long Cid;
	public String SellerCids;
	public String PropsName;
	public String PropertyAlias;
	public String PicUrl;
	public Long Num;
	public Date ListTime;
	public Date DelistTime;
	public Double Price;
	public Double PostFee;
	public Double ExpressFee;
	public Double EmsFee;
	public Boolean HasDiscount;
	public String FreightPayer;
	public Boolean HasShowcase;
	public Date Modified;
	public String ApproveStatus;
	public Long PostageId;
	public String OuterId;
	public Long IsFenxiao;
	public Long AuctionPoint;
	public Long SubStock;
	public Boolean Violation;
	public String DetailUrl;
	public String WapDetailUrl;
	/**
	 * Filled only from the nested skus.sku array; stays null when skus is absent or holds no sku
	 * key.
	 */
	public ArrayList<Sku> Skus;
	/** 列表中是否选中（不序列化） */
	public boolean Checked;

	/**
	 * Returns null for null text and also for text that is not a JSON object, since the
	 * constructor's exception is caught here.
	 */
	public static Item parseJson(String json) {
		Item result = null;
		if (json != null) {
			try {
				result = parseJson(new JSONObject(json));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * A JSONException part-way through keeps the fields set so far and still returns the partly
	 * filled Item, so non-null input never yields null.
	 */
	public static Item parseJson(JSONObject obj) {
		if (obj == null)
			return null;
		Item entity = new Item();
		try {
			// isNull is true both for a missing key and for an explicit JSON null, and either case
			// leaves the field at its default.
			if (!obj.isNull("num_iid"))
				entity.NumIid = parseLong(obj.get("num_iid"));
			if (!obj.isNull("title"))
				entity.Title = obj.getString("title");
			if (!obj.isNull("type"))
				entity.Type = obj.getString("type");
			if (!obj.isNull("cid"))
				entity.Cid = parseLong(obj.get("cid"));
			if (!obj.isNull("seller_cids"))
				entity.SellerCids = obj.getString("seller_cids");
			if (!obj.isNull("props_name"))
				entity.PropsName = obj.getString("props_name");
			if (!obj.isNull("property_alias"))
				entity.PropertyAlias = obj.getString("property_alias");
			if (!obj.isNull("pic_url"))
				entity.PicUrl = obj.getString("pic_url");
			if (!obj.isNull("num"))
				entity.Num = parseLong(obj.get("num"));
			if (!obj.isNull("list_time"))
				entity.ListTime = parseDate(obj.get("list_time"));
			if (!obj.isNull("delist_time"))
				entity.DelistTime = parseDate(obj.get("delist_time"));
			if (!obj.isNull("price"))
				entity.Price = parseDouble(obj.get("price"));
			if (!obj.isNull("post_fee"))
				entity.PostFee = parseDouble(obj.get("post_fee"));
			if (!obj.isNull("express_fee"))
				entity.ExpressFee = parseDouble(obj.get("express_fee"));
			if (!obj.isNull("ems_fee"))
				entity.EmsFee = parseDouble(obj.get("ems_fee"));
			if (!obj.isNull("has_discount"))
				entity.HasDiscount = parseBoolean(obj.get("has_discount"));
			if (!obj.isNull("freight_payer"))
				entity.FreightPayer = obj.getString("freight_payer");
			if (!obj.isNull("has_showcase"))
				entity.HasShowcase = parseBoolean(obj.get("has_showcase"));
			if (!obj.isNull("modified"))
				entity.Modified = parseDate(obj.get("modified"));
			if (!obj.isNull("approve_status"))
				entity.ApproveStatus = obj.getString("approve_status");
			if (!obj.isNull("postage_id"))
				entity.PostageId = parseLong(obj.get("postage_id"));
			if (!obj.isNull("outer_id"))
				entity.OuterId = obj.getString("outer_id");
			if (!obj.isNull("is_fenxiao"))
				entity.IsFenxiao = parseLong(obj.get("is_fenxiao"));
			if (!obj.isNull("auction_point"))
				entity.AuctionPoint = parseLong(obj.get("auction_point"));
			if (!obj.isNull("sub_stock"))
				entity.SubStock = parseLong(obj.get("sub_stock"));
			if (!obj.isNull("violation"))
				entity.Violation = parseBoolean(obj.get("violation"));
			if (!obj.isNull("detail_url"))
				entity.DetailUrl = obj.getString("detail_url");
			if (!obj.isNull("wap_detail_url"))
				entity.WapDetailUrl = obj.getString("wap_detail_url");
			// SKU列表包在 {"skus":{"sku":[...]}} 里
			if (!obj.isNull("skus")) {
				// getJSONObject throws when skus is not an object; the catch then ends parsing
				// with Skus still null.
				JSONObject objSkus = obj.getJSONObject("skus");
				if (!objSkus.isNull("sku"))
					entity.Skus = Sku.parseJsonArray(objSkus.getJSONArray("sku"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return entity;
	}

	/**
	 * Malformed or non-array text yields null rather than an empty list.
	 */
	public static ArrayList<Item> parseJsonArray(String json) {
		ArrayList<Item> result = null;
		try {
			result = parseJsonArray(new JSONArray(json));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Elements that are not objects are skipped with a printed trace, so the list can be shorter
	 * than the array: [{"num_iid":1},5,{"num_iid":2}] gives two items.
	 */
	public static ArrayList<Item> parseJsonArray(JSONArray array) {
		if (array == null)
			return null;
		ArrayList<Item> result = new ArrayList<Item>();
		for (int i = 0; i < array.length(); ++i) {
			try {
				Item item = parseJson(array.getJSONObject(i));
				if (item != null)
					result.add(item);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	@Override
	public String toJson() {
		// Stays null if any put throws, for example on a NaN Price, so toJson and toString can
		// return null.
		String json = null;
		try {
			JSONObject map = new JSONObject();
			// In org.json, put with a null value removes the key, so null fields are left out of
			// the output instead of being written as JSON null.
			map.put("num_iid", this.NumIid);
			map.put("title", this.Title);
			map.put("type", this.Type);
			map.put("cid", this.Cid);
			map.put("seller_cids", this.SellerCids);
			map.put("props_name", this.PropsName);
			map.put("property_alias", this.PropertyAlias);
			map.put("pic_url", this.PicUrl);
			map.put("num", this.Num);
			// The date fields are formatted with the same pattern, so a parser for one date field
			// reads them all alike.
			map.put("list_time", StringUtils.formatDateTime(this.ListTime, "yyyy-MM-dd HH:mm:ss"));
			map.put("delist_time", StringUtils.formatDateTime(this.DelistTime, "yyyy-MM-dd HH:mm:ss"));
			map.put("price", this.Price);
			map.put("post_fee", this.PostFee);
			map.put("express_fee", this.ExpressFee);
			map.put("ems_fee", this.EmsFee);
			map.put("has_discount", this.HasDiscount);
			map.put("freight_payer", this.FreightPayer);
			map.put("has_showcase", this.HasShowcase);
			map.put("modified", StringUtils.formatDateTime(this.Modified, "yyyy-MM-dd HH:mm:ss"));
			map.put("approve_status", this.ApproveStatus);
			map.put("postage_id", this.PostageId);
			map.put("outer_id", this.OuterId);
			map.put("is_fenxiao", this.IsFenxiao);
			map.put("auction_point", this.AuctionPoint);
			map.put("sub_stock", this.SubStock);
			map.put("violation", this.Violation);
			map.put("detail_url", this.DetailUrl);
			map.put("wap_detail_url", this.WapDetailUrl);
			// SKUs are wrapped under the key sku inside skus, the same nesting parseJson reads.
			map.put("skus", toJSONArrayObject("sku", this.Skus));
			json = map.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	@Override
	public String toString() {
		// Logging or concatenating an Item therefore prints its JSON, or null when toJson failed.
		return toJson();
	}
}
