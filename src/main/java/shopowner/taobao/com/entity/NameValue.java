/*
 * Holds a string name and value pair, built either through the two-argument constructor or by
 * parsing JSON objects and arrays keyed Name and Value. toJson writes the same two keys, and
 * toString returns that text.
 */
package shopowner.taobao.com.entity;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NameValue extends BaseEntity implements Serializable {
	public String Name;
	public String Value;

	public NameValue(String name, String value) {
		this.Name = name;
		this.Value = value;
	}

	/**
	 * parseJson uses this no-argument constructor and fills the fields afterwards.
	 */
	public NameValue() {

	}

	public static NameValue parseJson(String jsonString) {
		NameValue result = null;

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

	public static NameValue parseJson(JSONObject jsonObject) {
		NameValue result;

		if (jsonObject == null)
			result = null;
		else {

			result = new NameValue();

			try {
				// A missing or JSON-null Name gets the literal text <Undefine>, so parsed pairs
				// carry a name even when the key is absent, while a missing Value stays null.
				if (!jsonObject.isNull("Name"))
					result.Name = jsonObject.getString("Name");
				else
					result.Name = "<Undefine>";

				if (!jsonObject.isNull("Value"))
					result.Value = jsonObject.getString("Value");

			} catch (JSONException exp) {
				exp.printStackTrace();
			}
		}
		return result;
	}

	public static ArrayList<NameValue> parseJsonArray(String jsonString) {
		ArrayList<NameValue> result = null;
		try {
			JSONArray jsonArray = new JSONArray(jsonString);
			result = parseJsonArray(jsonArray);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return result;
	}

	public static ArrayList<NameValue> parseJsonArray(JSONArray jsonArray) {
		ArrayList<NameValue> result;
		if (jsonArray == null)
			result = null;
		else {
			result = new ArrayList<NameValue>();
			for (int i = 0; i < jsonArray.length(); i++) {
				NameValue item = null;
				try {
					// An element that is not an object throws, which leaves item null, and it is
					// dropped.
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

	public String toJson() {
		String result = null;
		JSONObject map = new JSONObject();
		try {
			// A null Value gets no key in the output, so parsing that output keeps Value null, and
			// a placeholder Name is written back as literal text.
			map.put("Name", Name);
			map.put("Value", Value);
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
