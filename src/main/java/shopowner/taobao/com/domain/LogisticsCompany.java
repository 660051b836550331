/*
 * Converts logistics companies between JSON objects and fields, singly or as lists of objects.
 * last_used_time is read and written alongside the other keys, so a list saved with toJson and
 * parsed back keeps it. JSON errors are printed, not thrown.
 */
package shopowner.taobao.com.domain;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 物流公司，字段 id, code, name, reg_mail_no；LastUsedTime 为本地记录的最后使用时间
 */
public class LogisticsCompany extends TaobaoEntity implements Serializable {
	public Long Id;
	public String Code;
	public String Name;
	public String RegMailNo;
	/**
	 * Starts at 0, so a company parsed without last_used_time still writes 0 in toJson instead of
	 * dropping the key.
	 */
	public Long LastUsedTime = 0L;

	public static LogisticsCompany parseJson(JSONObject obj) {
		if (obj == null)
			return null;
		LogisticsCompany result = new LogisticsCompany();
		try {
			if (!obj.isNull("id"))
				result.Id = obj.getLong("id");
			if (!obj.isNull("code"))
				result.Code = obj.getString("code");
			if (!obj.isNull("name"))
				result.Name = obj.getString("name");
			if (!obj.isNull("reg_mail_no"))
				result.RegMailNo = obj.getString("reg_mail_no");
			if (!obj.isNull("last_used_time"))
				result.LastUsedTime = obj.getLong("last_used_time");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	public static ArrayList<LogisticsCompany> parseJsonArray(String json) {
		ArrayList<LogisticsCompany> result = null;
		try {
			// Malformed or non-array text yields null rather than an empty list.
			result = parseJsonArray(new JSONArray(json));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Array elements that are not objects are skipped, so the result can be shorter than the
	 * array.
	 */
	public static ArrayList<LogisticsCompany> parseJsonArray(JSONArray array) {
		if (array == null)
			return null;
		ArrayList<LogisticsCompany> result = new ArrayList<LogisticsCompany>();
		for (int i = 0; i < array.length(); ++i) {
			try {
				LogisticsCompany item = parseJson(array.getJSONObject(i));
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
		// map is built outside the try, so an exception still returns the keys put before it
		// rather than null.
		JSONObject map = new JSONObject();
		try {
			map.put("id", Id);
			map.put("code", Code);
			map.put("name", Name);
			map.put("reg_mail_no", RegMailNo);
			map.put("last_used_time", LastUsedTime);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return map.toString();
	}
}
