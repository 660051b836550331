/*
 * Describes one logistics fee rule (service type, destination, first-unit standard and fee,
 * additional-unit standard and fee), all kept as strings, and converts it to and from JSON with
 * snake_case keys. The String overloads parse text and delegate to the JSONObject and JSONArray
 * overloads. The array form calls parseJson for each element and keeps only the non-null results.
 * JSON parsing errors are printed and not rethrown.
 */
package shopowner.taobao.com.domain;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("serial")
public class TopFee extends TaobaoEntity implements Serializable {
	/**物流服务类型*/
	public String ServiceType;
	/**物流目的地*/
	public String Destination;
	/**首*/
	public String StartStandard;
	/**首费用*/
	public String StartFee;
	/**续*/
	public String AddStandard;
	/**续费用*/
	public String AddFee;
	
	public TopFee() {
		super();
	}
	
	/**
	 * 把一个json对象转换成TopFee类对象
	 * @param objectString
	 * @return 转换后的TopFee类对象
	 */
	public static TopFee parseJson(String objectString) {
		// Null or malformed text gives null; all field mapping is done by the JSONObject overload.
		TopFee obj = null;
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
	 * 把一个JSONObject里的数据转换成TopFee类对象
	 * @param jobject 一个JSONObject对象
	 * @return 转换后的TopFee类对象
	 */
	public static TopFee parseJson(JSONObject jobject) {
		TopFee obj = null;
		if (jobject == null) {
			return null;
		}
		
		obj = new TopFee();
		try {
			// Fee values are stored as strings with no numeric check here. A key that is absent or
			// JSON null leaves its field null.
			if (!jobject.isNull("service_type")) {
				obj.ServiceType = jobject.getString("service_type");
			}
			if (!jobject.isNull("destination")) {
				obj.Destination = jobject.getString("destination");
			}
			if (!jobject.isNull("start_standard")) {
				obj.StartStandard = jobject.getString("start_standard");
			}
			if (!jobject.isNull("start_fee")) {
				obj.StartFee = jobject.getString("start_fee");
			}
			if (!jobject.isNull("add_standard")) {
				obj.AddStandard = jobject.getString("add_standard");
			}
			if (!jobject.isNull("add_fee")) {
				obj.AddFee = jobject.getString("add_fee");
			}
		} catch (JSONException exp) {
			exp.printStackTrace();
		}

		return obj;
	}
	
	/**
	 * 把一个JSONArray补充数据转换成TopFee列表
	 * @param arrayString 一个JSON数组字符串
	 * @return 转换后的TopFee列表
	 */
	public static ArrayList<TopFee> parseJsonArray(String arrayString) {
		ArrayList<TopFee> array = null;

		try {
			// A JSONException from malformed text is printed and the method returns null, whereas
			// an empty array gives an empty list.
			JSONArray jarray = new JSONArray(arrayString);
			array = parseJsonArray(jarray);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return array;
	}
	
	/**
	 * 把一个JSONArray补充数据转换成TopFee列表
	 * @param jarray 一个JSON数组
	 * @return 转换后的TopFee列表
	 */
	public static ArrayList<TopFee> parseJsonArray(JSONArray jarray) {
		ArrayList<TopFee> array = null;
		if (jarray == null) {
			return null;
		}

		array = new ArrayList<TopFee>();
		for (int i = 0; i < jarray.length(); i++) {
			TopFee obj = null;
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
		// jsonString stays null only if building the object throws. Null fields are dropped by
		// put, so a fresh TopFee serializes as {}.
		String jsonString = null;
		JSONObject object = new JSONObject();
		try {
			object.put("service_type", ServiceType);
			object.put("destination", Destination);
			object.put("start_standard", StartStandard);
			object.put("start_fee", StartFee);
			object.put("add_standard", AddStandard);
			object.put("add_fee", AddFee);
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
