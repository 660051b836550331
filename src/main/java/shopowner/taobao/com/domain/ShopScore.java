/*
 * Holds a shop's three rating values (item, service and delivery) as strings and converts them to
 * and from JSON under the keys item_score, service_score and delivery_score. The String overloads
 * parse text and pass the resulting JSONObject or JSONArray to the matching overload. The array
 * parser calls the object parser once per element. Parse errors are printed and become a null
 * result or a skipped element rather than being thrown, and toString returns the same text as
 * toJson.
 */
package shopowner.taobao.com.domain;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("serial")
public class ShopScore extends TaobaoEntity implements Serializable {

	/**商品评分*/
	public String ItemScore;
	/**服务评分*/
	public String ServiceScore;
	/**物流评分*/
	public String DeliveryScore;
	
	public ShopScore() {
		super();
	}
	
	/**
	 * 把一个json对象转换成ShopScore类对象
	 * @param objectString
	 * @return 转换后的ShopScore类对象
	 */
	public static ShopScore parseJson(String objectString) {
		// Returns null both when the text is null and when it is not a valid JSON object, so
		// callers cannot tell the two cases apart.
		ShopScore obj = null;
		if (objectString != null) {
			try {
				JSONObject jobject = new JSONObject(objectString);
				obj = parseJson(jobject);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return obj;
	}
	
	/**
	 * 把一个JSONObject里的数据转换成ShopScore类对象
	 * @param jobject 一个JSONObject对象
	 * @return 转换后的ShopScore类对象
	 */
	public static ShopScore parseJson(JSONObject jobject) {
		ShopScore obj = null;
		if (jobject == null) {
			return null;
		}
		
		obj = new ShopScore();
		try {
			// isNull is true for a missing key as well as for an explicit JSON null, so either
			// case leaves the field null.
			if (!jobject.isNull("item_score")) {
				obj.ItemScore = jobject.getString("item_score");
			}
			if (!jobject.isNull("service_score")) {
				obj.ServiceScore = jobject.getString("service_score");
			}
			if (!jobject.isNull("delivery_score")) {
				obj.DeliveryScore = jobject.getString("delivery_score");
			}
		} catch (JSONException exp) {
			exp.printStackTrace();
		}

		return obj;
	}
	
	/**
	 * 把一个JSONArray补充数据转换成ShopScore列表
	 * @param arrayString 一个JSON数组字符串
	 * @return 转换后的ShopScore列表
	 */
	public static ArrayList<ShopScore> parseJsonArray(String arrayString) {
		ArrayList<ShopScore> array = null;

		try {
			JSONArray jarray = new JSONArray(arrayString);
			array = parseJsonArray(jarray);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return array;
	}
	
	/**
	 * 把一个JSONArray补充数据转换成ShopScore列表
	 * @param jarray 一个JSON数组
	 * @return 转换后的ShopScore列表
	 */
	public static ArrayList<ShopScore> parseJsonArray(JSONArray jarray) {
		ArrayList<ShopScore> array = null;
		if (jarray == null) {
			return null;
		}

		array = new ArrayList<ShopScore>();
		for (int i = 0; i < jarray.length(); i++) {
			ShopScore obj = null;
			try {
				// An element that is not an object makes getJSONObject throw, and that element is
				// skipped, so [{...}, 5, {...}] yields a list of two.
				obj = parseJson(jarray.getJSONObject(i));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (obj != null) {
				array.add(obj);
			}
		}

		return array;
	}
	
	/**
	 * 把自身转换成一个json字符串
	 * @return json格式的字符串
	 */
	public String toJson() {
		String jsonString = null;
		JSONObject object = new JSONObject();
		try {
			object.put("item_score", ItemScore);
			object.put("service_score", ServiceScore);
			object.put("delivery_score", DeliveryScore);
			jsonString = object.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return jsonString;
	}
	
	@Override
	public String toString() {
		return this.toJson();
	}
	
}
