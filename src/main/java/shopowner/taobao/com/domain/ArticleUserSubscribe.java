/*
 * Subscription entity with only an item code and a deadline, parsed from and written to JSON like
 * the other entities. parseJson sets a field only when its key is present and not null. toJson
 * writes both fields back with the deadline as yyyy-MM-dd HH:mm:ss, and toString returns that
 * text.
 */
package shopowner.taobao.com.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import shopowner.taobao.com.util.StringUtils;

public class ArticleUserSubscribe extends TaobaoEntity implements Serializable {

	public String ItemCode;
	public Date Deadline;
	public static ArticleUserSubscribe parseJson(String json)
	{
		ArticleUserSubscribe result = null;
		if(json!=null)
		{
			try
			{

				JSONObject obj=new JSONObject(json);
				result = parseJson(obj);
			}  catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	public static ArticleUserSubscribe parseJson(JSONObject obj) {
		if(obj==null) return null;
		ArticleUserSubscribe result = new ArticleUserSubscribe();
		try {
			if(!obj.isNull("item_code"))
				result.ItemCode = obj.getString("item_code");
			if(!obj.isNull("deadline"))
				result.Deadline = parseDate(obj.get("deadline"));
		} catch (JSONException exp) {
			exp.printStackTrace();
		}
		return result;
	}


	public static ArrayList<ArticleUserSubscribe> parseJsonArray(String json)
	{
		ArrayList<ArticleUserSubscribe> result = null;
		try {
			JSONArray array = new JSONArray(json);
			// Malformed text is printed and yields null, not an empty list.
			result = parseJsonArray(array);

		}  catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
	public  static ArrayList<ArticleUserSubscribe> parseJsonArray(JSONArray array) {
		ArrayList<ArticleUserSubscribe> result = null;
		if(array==null)
			return result;
		result = new ArrayList<ArticleUserSubscribe>();
		for(int i=0;i<array.length();++i)
		{
			ArticleUserSubscribe item = null;
			try {
				item=parseJson(array.getJSONObject(i));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Elements that fail getJSONObject leave item null and are dropped.
			if (item != null)
				result.add(item);
		}

		return result;
	}
	@Override
	public String toJson() {
		JSONObject result = new JSONObject();
		try {
			// A null ItemCode removes the key instead of writing JSON null.
			result.put("item_code", this.ItemCode);
			result.put("deadline", StringUtils.formatDateTime(this.Deadline, "yyyy-MM-dd HH:mm:ss"));
			return result.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public String toString() {
		return toJson();
	}

}
