/*
 * Holds a per-user record with validity dates, level, status, app version, device and session
 * keys, last access time, push options, a creation date and a sound-off begin and end, with every
 * date-like value kept as an unparsed string. Text and arrays both funnel into the single-object
 * parser, which reads keys equal to the field names. toJson writes those same keys, so records
 * round-trip.
 */
package shopowner.taobao.com.entity;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Membership extends BaseEntity implements Serializable {
	/**
	 * These are the values for Status, but parseJson stores whatever integer arrives without
	 * checking it against them.
	 */
	public static final int STATUS_NONE = 0;
	public static final int STATUS_ACTIVE = 1;

	public Long UserId;
	public String Nick;
	public String ValidateDate; // 生效日期
	public String InvalidateDate;// 失效日期
	public Integer Level;
	public Integer Status;// 0-停用，1-有效
	public String AppVersion;// Android APP 版本号
	public String DeviceToken;// 设备识别码
	public String SessionKey;// 卖家识别码
	public String LastAccessTime;// 最后使用APP时间
	/**
	 * Read with getInt and written back as it is, with no range check applied here.
	 */
	public Integer PushOptions;
	public String CreateDate;
	/**
	 * SoundOffBegin and SoundOffEnd are kept exactly as received, and nothing here parses or
	 * compares them.
	 */
	public String SoundOffBegin;
	public String SoundOffEnd;

	public static Membership parseJson(String jsonString) {
		Membership result = null;

		// Null text gives null without parsing, and malformed text is caught and also gives null.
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

	public static Membership parseJson(JSONObject jsonObject) {
		Membership result;

		if (jsonObject == null)
			result = null;
		else {

			result = new Membership();

			// All fourteen reads share one try, so a value that getInt or getLong cannot convert,
			// for example in Level, stops the keys after it, while fields read earlier stay set
			// and the object is returned.
			try {
				if (!jsonObject.isNull("UserId"))
					result.UserId = jsonObject.getLong("UserId");

				if (!jsonObject.isNull("Nick"))
					result.Nick = jsonObject.getString("Nick");

				if (!jsonObject.isNull("ValidateDate"))
					result.ValidateDate = jsonObject.getString("ValidateDate");

				if (!jsonObject.isNull("InvalidateDate"))
					result.InvalidateDate = jsonObject.getString("InvalidateDate");

				if (!jsonObject.isNull("Level"))
					result.Level = jsonObject.getInt("Level");

				if (!jsonObject.isNull("Status"))
					result.Status = jsonObject.getInt("Status");

				if (!jsonObject.isNull("AppVersion"))
					result.AppVersion = jsonObject.getString("AppVersion");

				if (!jsonObject.isNull("DeviceToken"))
					result.DeviceToken = jsonObject.getString("DeviceToken");

				if (!jsonObject.isNull("SessionKey"))
					result.SessionKey = jsonObject.getString("SessionKey");

				if (!jsonObject.isNull("LastAccessTime"))
					result.LastAccessTime = jsonObject.getString("LastAccessTime");

				if (!jsonObject.isNull("PushOptions"))
					result.PushOptions = jsonObject.getInt("PushOptions");

				if (!jsonObject.isNull("CreateDate"))
					result.CreateDate = jsonObject.getString("CreateDate");

				if (!jsonObject.isNull("SoundOffBegin"))
					result.SoundOffBegin = jsonObject.getString("SoundOffBegin");

				if (!jsonObject.isNull("SoundOffEnd"))
					result.SoundOffEnd = jsonObject.getString("SoundOffEnd");

			} catch (JSONException exp) {
				exp.printStackTrace();
			}
		}
		return result;
	}

	public static ArrayList<Membership> parseJsonArray(String jsonString) {
		ArrayList<Membership> result = null;
		// Text that is not a JSON array is caught and returns null, not an empty list.
		try {
			JSONArray jsonArray = new JSONArray(jsonString);
			result = parseJsonArray(jsonArray);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return result;
	}

	public static ArrayList<Membership> parseJsonArray(JSONArray jsonArray) {
		ArrayList<Membership> result;
		if (jsonArray == null)
			result = null;
		else {
			result = new ArrayList<Membership>();
			for (int i = 0; i < jsonArray.length(); i++) {
				Membership item = null;
				try {
					// getJSONObject throws for an element that is not an object, so item stays
					// null and that element is left out.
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
	 * Writes DeviceToken too, which parseJson reads back. Null fields are
	 * omitted, since org.json removes keys put with null.
	 */
	public String toJson() {
		String result = null;
		JSONObject map = new JSONObject();
		try {
			map.put("UserId", UserId);
			map.put("Nick", Nick);
			map.put("ValidateDate", ValidateDate);
			map.put("InvalidateDate", InvalidateDate);
			map.put("Level", Level);
			map.put("Status", Status);
			map.put("AppVersion", AppVersion);
			map.put("DeviceToken", DeviceToken);
			map.put("SessionKey", SessionKey);
			map.put("LastAccessTime", LastAccessTime);
			map.put("PushOptions", PushOptions);
			map.put("CreateDate", CreateDate);
			map.put("SoundOffBegin", SoundOffBegin);
			map.put("SoundOffEnd", SoundOffEnd);

			result = map.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return result;
	}

	@Override
	public String toString() {
		// Returns the same text as toJson, including null when serialization fails.
		return toJson();
	}
}
