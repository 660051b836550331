/*
 * Turns JSON text, objects or arrays into step records holding a status time and description, both
 * kept as raw strings. The string overloads parse the text and delegate, and the array overload
 * runs the single-object parser once per element. JSON errors print a stack trace instead of
 * throwing, so callers see null or a shorter list.
 */
package shopowner.taobao.com.domain;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransitStepInfo extends TaobaoEntity implements Serializable {

	public String StatusTime;
	public String StatusDesc;

	public static TransitStepInfo parseJson(String jsonString) {
		// Null text skips parsing and returns null, and malformed text is caught below and also
		// gives null.
		TransitStepInfo result = null;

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

	public static TransitStepInfo parseJson(JSONObject jsonObject) {
		TransitStepInfo result;

		if (jsonObject == null)
			result = null;
		else {

			result = new TransitStepInfo();

			try {
				if (!jsonObject.isNull("status_time"))
					result.StatusTime = jsonObject.getString("status_time");

				if (!jsonObject.isNull("status_desc"))
					result.StatusDesc = jsonObject.getString("status_desc");
			} catch (JSONException exp) {
				exp.printStackTrace();
			}
		}
		return result;
	}

	public static ArrayList<TransitStepInfo> parseJsonArray(String jsonString) {
		ArrayList<TransitStepInfo> result = null;
		try {
			JSONArray jsonArray = new JSONArray(jsonString);
			result = parseJsonArray(jsonArray);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	public static ArrayList<TransitStepInfo> parseJsonArray(JSONArray jsonArray) {
		ArrayList<TransitStepInfo> result;
		if (jsonArray == null)
			result = null;
		else {
			result = new ArrayList<TransitStepInfo>();
			for (int i = 0; i < jsonArray.length(); i++) {
				TransitStepInfo item = null;
				try {
					item = parseJson(jsonArray.getJSONObject(i));
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// A non-object element makes getJSONObject throw, which leaves item null, so the
				// element is skipped and the list can be shorter than the array.
				if (item != null) {
					result.add(item);
				}
			}
		}
		return result;
	}
}
