/*
 * Holds the reminder-timeout details that Refund nests under refund_remind_timeout: a numeric
 * type, a flag and a deadline. Refund.parseJson and Refund.toJson call into this class for that
 * key, and it can also be parsed on its own from text or arrays. Failures are printed and
 * swallowed, leaving null or partly filled results, as in the other entities.
 */
package shopowner.taobao.com.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import shopowner.taobao.com.util.StringUtils;

public class RefundRemindTimeout extends TaobaoEntity implements Serializable {

	public Long RemindType;
	public Boolean ExistTimeout;
	public Date Timeout;
	
	/**
	 * 解析JSONOBJECT对象
	 * 
	 * @param json
	 * @return
	 */
	public static RefundRemindTimeout parseJson(String json) {
		// Null input returns null. Text that is not a JSON object is printed and also returns
		// null.
		RefundRemindTimeout ret = null;
		if (json != null) {
			try {
				JSONObject jb = new JSONObject(json);
				ret = RefundRemindTimeout.parseJson(jb);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	/**
	 * 解析JSONOBJECT对象
	 * 
	 * @param jb
	 *            JSONObject对象
	 * @return
	 */
	public static RefundRemindTimeout parseJson(JSONObject jb) {
		RefundRemindTimeout ret = null;
		if (jb == null) {
			return ret;
		}
		ret = new RefundRemindTimeout();
		// Keys are read in order. If remind_type holds text, getLong throws, so ExistTimeout and
		// Timeout are never read, while the object itself is still returned.
		try {
			if (!jb.isNull("remind_type")) {
				ret.RemindType = jb.getLong("remind_type");
			}
			if (!jb.isNull("exist_timeout")) {
				// org.json's getBoolean accepts a JSON boolean or the strings "true" and "false",
				// in any case. Any other value throws and ends the copy.
				ret.ExistTimeout = jb.getBoolean("exist_timeout");
			}
			if (!jb.isNull("timeout")) {
				ret.Timeout = TaobaoEntity.parseDate(jb.get("timeout"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * 解析JSONArray对象
	 * @param json json对象
	 * @return
	 */
	public static ArrayList<RefundRemindTimeout> parseJsonArray(String json) {
		ArrayList<RefundRemindTimeout> ret = null;
		try {
			JSONArray arr = new JSONArray(json);
			ret = RefundRemindTimeout.parseJsonArray(arr);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * 解析JSONArray对象
	 * @param arr JSONOArray对象
	 * @return
	 */
	public static ArrayList<RefundRemindTimeout> parseJsonArray(JSONArray arr) {
		ArrayList<RefundRemindTimeout> ret = null;
		if (arr == null) {
			return ret;
		}
		ret = new ArrayList<RefundRemindTimeout>();
		// Elements that are not objects are printed and skipped.
		for(int i = 0, leng = arr.length(); i < leng; i++){
				RefundRemindTimeout item = null;
				try {
					item = RefundRemindTimeout.parseJson(arr.getJSONObject(i));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if(item != null)
					ret.add(item);
		}
		return ret;
	}
	
	@Override
	public String toJson(){
		JSONObject jb = new JSONObject();
		String ret = null;
		try{
			jb.put("remind_type", this.RemindType);
			jb.put("exist_timeout", this.ExistTimeout);
			// The deadline is written as text in the yyyy-MM-dd HH:mm:ss pattern. A null field is
			// dropped from the output along with the other null values.
			jb.put("timeout", StringUtils.formatDateTime(this.Timeout, "yyyy-MM-dd HH:mm:ss"));
			ret = jb.toString();
		} catch(JSONException e){
			e.printStackTrace();
		}
		return ret;
	}
	
	@Override
	public String toString(){
		return this.toJson();
	}

	
}
