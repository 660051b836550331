/*
 * Holds a trade-linked record with a row id, trade id, seller nick, express company, code and
 * display fields, and a Created value kept as a raw long. It converts to and from JSON keyed by
 * the exact field names, so parseJson reads back what toJson writes, and toString returns that
 * JSON. JSON failures print a trace and show up as null results or skipped array entries.
 */
package shopowner.taobao.com.entity;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalTrade extends BaseEntity implements Serializable {

	public Long Id;
	public Long TradeId;
	public String SellerNick;
	public String ExpressCompany;
	public String ExpressCode;
	public String ExpressCodeFormat;
	public String ExpressCompanyName;
	/**
	 * Kept as a number: getLong reads it and toJson writes it unchanged, so no date parsing is
	 * involved.
	 */
	public Long Created;

	public static LocalTrade parseJson(String jsonString) {
		LocalTrade result = null;

		if (jsonString != null) {
			try {
				JSONObject jsonObject = new JSONObject(jsonString);
				result = parseJson(jsonObject);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	public static LocalTrade parseJson(JSONObject jsonObject) {
		LocalTrade result;

		if (jsonObject == null)
			result = null;
		else {

			result = new LocalTrade();

			// A single try covers all eight keys, so if Id, TradeId or Created holds a value
			// getLong cannot convert, every later key stays unset while the object is still
			// returned.
			try {
				if (!jsonObject.isNull("Id"))
					result.Id = jsonObject.getLong("Id");

				if (!jsonObject.isNull("TradeId"))
					result.TradeId = jsonObject.getLong("TradeId");

				if (!jsonObject.isNull("SellerNick"))
					result.SellerNick = jsonObject.getString("SellerNick");

				if (!jsonObject.isNull("ExpressCompany"))
					result.ExpressCompany = jsonObject
							.getString("ExpressCompany");

				if (!jsonObject.isNull("ExpressCode"))
					result.ExpressCode = jsonObject.getString("ExpressCode");

				if (!jsonObject.isNull("ExpressCodeFormat"))
					result.ExpressCodeFormat = jsonObject
							.getString("ExpressCodeFormat");

				if (!jsonObject.isNull("ExpressCompanyName"))
					result.ExpressCompanyName = jsonObject
							.getString("ExpressCompanyName");

				if (!jsonObject.isNull("Created"))
					result.Created = jsonObject.getLong("Created");

			} catch (JSONException exp) {
				exp.printStackTrace();
			}
		}
		return result;
	}

	public static ArrayList<LocalTrade> parseJsonArray(String jsonString) {
		ArrayList<LocalTrade> result = null;
		try {
			JSONArray jsonArray = new JSONArray(jsonString);
			result = parseJsonArray(jsonArray);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return result;
	}

	public static ArrayList<LocalTrade> parseJsonArray(JSONArray jsonArray) {
		ArrayList<LocalTrade> result;
		if (jsonArray == null)
			result = null;
		else {
			result = new ArrayList<LocalTrade>();
			for (int i = 0; i < jsonArray.length(); i++) {
				LocalTrade item = null;
				try {
					// Non-object elements make getJSONObject throw, so item stays null, the
					// element is skipped, and the list size can fall below the array length.
					item = parseJson(jsonArray.getJSONObject(i));
				} catch (JSONException e) {
					e.printStackTrace();
				}

				if (item != null) {
					result.add(item);
				}
			}
		}
		return result;
	}

	/**
	 * Writes the same eight keys that parseJson reads, so null fields have no key and parse back
	 * as null. Returns null if the JSONObject throws.
	 */
	public String toJson() {
		String result = null;
		JSONObject map = new JSONObject();
		try {
			map.put("Id", Id);
			map.put("TradeId", TradeId);
			map.put("SellerNick", SellerNick);
			map.put("ExpressCompany", ExpressCompany);
			map.put("ExpressCode", ExpressCode);
			map.put("ExpressCodeFormat", ExpressCodeFormat);
			map.put("ExpressCompanyName", ExpressCompanyName);
			map.put("Created", Created);

			result = map.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return result;
	}

	@Override
	public String toString() {
		return toJson();
	}
}
