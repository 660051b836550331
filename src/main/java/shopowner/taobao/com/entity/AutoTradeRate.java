/*
 * Holds a seller record with a user id, nick, result and content text, an on/off status and a
 * session key, and converts it to and from JSON whose keys are exactly the field names. parseJson
 * and parseJsonArray read what toJson writes, so a record round-trips, and toString returns the
 * same JSON.
 */
package shopowner.taobao.com.entity;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AutoTradeRate extends BaseEntity implements Serializable {
	/**
	 * parseJson does not check that Status holds one of these two values, because getInt accepts
	 * any integer.
	 */
	public static final int STATUS_NONE = 0;
	public static final int STATUS_ACTIVE = 1;

	public Long UserId;
	public String Nick;
	public String Result;
	public String Content;
	public Integer Status;// 0-停用，1-有效
	public String SessionKey;// 卖家识别码

	public static AutoTradeRate parseJson(String jsonString) {
		AutoTradeRate result = null;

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

	public static AutoTradeRate parseJson(JSONObject jsonObject) {
		AutoTradeRate result;

		if (jsonObject == null)
			result = null;
		else {

			result = new AutoTradeRate();

			// One try spans all six keys, so a value that cannot be read as a number for UserId or
			// Status stops the keys after it while earlier fields stay set.
			try {
				if (!jsonObject.isNull("UserId"))
					result.UserId = jsonObject.getLong("UserId");

				if (!jsonObject.isNull("Nick"))
					result.Nick = jsonObject.getString("Nick");

				if (!jsonObject.isNull("Result"))
					result.Result = jsonObject.getString("Result");

				if (!jsonObject.isNull("Content"))
					result.Content = jsonObject.getString("Content");

				if (!jsonObject.isNull("Status"))
					result.Status = jsonObject.getInt("Status");

				if (!jsonObject.isNull("SessionKey"))
					result.SessionKey = jsonObject.getString("SessionKey");

			} catch (JSONException exp) {
				exp.printStackTrace();
			}
		}
		return result;
	}

	public static ArrayList<AutoTradeRate> parseJsonArray(String jsonString) {
		ArrayList<AutoTradeRate> result = null;
		try {
			JSONArray jsonArray = new JSONArray(jsonString);
			result = parseJsonArray(jsonArray);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return result;
	}

	public static ArrayList<AutoTradeRate> parseJsonArray(JSONArray jsonArray) {
		ArrayList<AutoTradeRate> result;
		if (jsonArray == null)
			result = null;
		else {
			result = new ArrayList<AutoTradeRate>();
			for (int i = 0; i < jsonArray.length(); i++) {
				// A non-object element throws in getJSONObject, which leaves item null, and it is
				// dropped from the result.
				AutoTradeRate item = null;
				try {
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
	 * The keys written here are the ones parseJson reads, so a field left null comes back null
	 * after a round trip. On a JSONException the trace is printed and null is returned.
	 */
	public String toJson() {
		String result = null;
		JSONObject map = new JSONObject();
		try {
			map.put("UserId", UserId);
			map.put("Nick", Nick);
			map.put("Result", Result);
			map.put("Content", Content);
			map.put("Status", Status);
			map.put("SessionKey", SessionKey);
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
