/*
 * Represents one SKU of an item (its ids, property strings, stock quantity, price, merchant code,
 * timestamps and status) and maps it to and from JSON under snake_case keys such as sku_id and
 * num_iid. The String overloads parse text and pass it to the JSONObject and JSONArray overloads,
 * which do the field mapping. The array form calls parseJson once per element. Failures are
 * printed, not thrown, so callers get null, a partly filled object or a shorter list.
 */
package shopowner.taobao.com.domain;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("serial")
public class Sku extends TaobaoEntity implements Serializable {
	public String PropertiesName;
	public Long SkuSpecId;
	/**Sku的Id*/
	public Long SkuId;
	/**IId*/
	public String Iid;
	public Long NumIid;
	public String Properties;
	/**此Sku库存*/
	public Long Quantity;
	/**此Sku的价格*/
	public String Price;
	/**商家编码*/
	public String OuterId;
	/**创建时间*/
	public String Created;
	public String Modified;
	/**sku的状态*/
	public String Status;
	
	public Sku() {
		super();
	}
	
	/**
	 * 把一个json对象转换成Sku类对象
	 * @param objectString
	 * @return 转换后的Sku类对象
	 */
	public static Sku parseJson(String objectString) {
		Sku obj = null;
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
	 * 把一个JSONObject里的数据转换成Sku类对象
	 * @param jobject 一个JSONObject对象
	 * @return 转换后的Sku类对象
	 */
	public static Sku parseJson(JSONObject jobject) {
		Sku obj = null;
		if (jobject == null) {
			return null;
		}
		
		obj = new Sku();
		// All reads share one try block, so the first JSONException stops the rest. If sku_id held
		// "abc", getLong would throw, SkuId and every later field would stay null, and the partly
		// filled Sku would still be returned.
		try {
			if (!jobject.isNull("properties_name")) {
				obj.PropertiesName = jobject.getString("properties_name");
			}
			if (!jobject.isNull("sku_spec_id")) {
				// getLong accepts a JSON number or a numeric string; any other value throws into
				// the catch below.
				obj.SkuSpecId = jobject.getLong("sku_spec_id");
			}
			if (!jobject.isNull("sku_id")) {
				obj.SkuId = jobject.getLong("sku_id");
			}
			if (!jobject.isNull("iid")) {
				obj.Iid = jobject.getString("iid");
			}
			if (!jobject.isNull("num_iid")) {
				obj.NumIid = jobject.getLong("num_iid");
			}
			if (!jobject.isNull("properties")) {
				obj.Properties = jobject.getString("properties");
			}
			if (!jobject.isNull("quantity")) {
				obj.Quantity = jobject.getLong("quantity");
			}
			if (!jobject.isNull("price")) {
				obj.Price = jobject.getString("price");
			}
			if (!jobject.isNull("outer_id")) {
				obj.OuterId = jobject.getString("outer_id");
			}
			if (!jobject.isNull("created")) {
				obj.Created = jobject.getString("created");
			}
			if (!jobject.isNull("modified")) {
				obj.Modified = jobject.getString("modified");
			}
			if (!jobject.isNull("status")) {
				obj.Status = jobject.getString("status");
			}
		} catch (JSONException exp) {
			exp.printStackTrace();
		}

		return obj;
	}
	
	/**
	 * 把一个JSONArray补充数据转换成Sku列表
	 * @param arrayString 一个JSON数组字符串
	 * @return 转换后的Sku列表
	 */
	public static ArrayList<Sku> parseJsonArray(String arrayString) {
		ArrayList<Sku> array = null;

		try {
			JSONArray jarray = new JSONArray(arrayString);
			array = parseJsonArray(jarray);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return array;
	}
	
	/**
	 * 把一个JSONArray补充数据转换成Sku列表
	 * @param jarray 一个JSON数组
	 * @return 转换后的Sku列表
	 */
	public static ArrayList<Sku> parseJsonArray(JSONArray jarray) {
		ArrayList<Sku> array = null;
		if (jarray == null) {
			return null;
		}

		// The list is created even for an empty array, so [] gives an empty list while a null
		// array gives null.
		array = new ArrayList<Sku>();
		for (int i = 0; i < jarray.length(); i++) {
			Sku obj = null;
			try {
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
			// JSONObject.put removes the key when the value is null, so unset fields are left out
			// of the output. parseJson reads an absent key back as null, which keeps the round
			// trip consistent.
			object.put("properties_name", PropertiesName);
			object.put("sku_spec_id", SkuSpecId);
			object.put("sku_id", SkuId);
			object.put("iid", Iid);
			object.put("num_iid", NumIid);
			object.put("properties", Properties);
			object.put("quantity", Quantity);
			object.put("price", Price);
			object.put("outer_id", OuterId);
			object.put("created", Created);
			object.put("modified", Modified);
			object.put("status", Status);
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
