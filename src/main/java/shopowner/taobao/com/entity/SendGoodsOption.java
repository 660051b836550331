/*
 * Converts a set of string delivery options plus one boolean SMS flag between org.json objects and
 * public fields. parseJson(String) delegates to parseJson(JSONObject), which copies only keys that
 * are present and non-null. parseJsonArray applies that to each array element and skips any
 * element that fails. toJson writes the same keys back and encodes SendSms as the string "1" or
 * "0"; toString returns that text.
 */
package shopowner.taobao.com.entity;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendGoodsOption extends BaseEntity implements Serializable
{

	public String SendType;
	public String CompanyCode;
	public String CompanyName;
	public String RegMailNO;
	public String OutSid;
	public Boolean SendSms = false;				// 是否发送短信，序列化为 "1"/"0"

	public static SendGoodsOption parseJson(String json)
	{
		SendGoodsOption entity = null;
		if (json != null)
		{
			JSONObject jobj = null;
			try
			{
				jobj = new JSONObject(json);
				entity = SendGoodsOption.parseJson(jobj);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		return entity;
	}

	public static SendGoodsOption parseJson(JSONObject jobj)
	{
		if (jobj == null)
		{
			return null;
		}

		// SendSms starts as false, so a missing or null "SendSms" key leaves the flag off.
		SendGoodsOption item = new SendGoodsOption();
		try
		{
			if (!jobj.isNull("SendType"))
				item.SendType = jobj.getString("SendType");
			if (!jobj.isNull("CompanyCode"))
				item.CompanyCode = jobj.getString("CompanyCode");
			if (!jobj.isNull("CompanyName"))
				item.CompanyName = jobj.getString("CompanyName");
			if (!jobj.isNull("RegMailNO"))
				item.RegMailNO = jobj.getString("RegMailNO");
			if (!jobj.isNull("OutSid"))
				item.OutSid = jobj.getString("OutSid");
			// Only the exact text "1" turns the flag on; values such as "true" or "0" both give
			// false.
			if (!jobj.isNull("SendSms"))
			{
				item.SendSms = "1".equals(jobj.getString("SendSms"));
			}
		}
		catch (JSONException exp)
		{
			exp.printStackTrace();
		}
		// A JSONException keeps the fields already copied and still returns the item, not null.
		return item;
	}

	public static ArrayList<SendGoodsOption> parseJsonArray(String json)
	{
		ArrayList<SendGoodsOption> items = null;
		try
		{
			JSONArray jarray = new JSONArray(json);
			items = SendGoodsOption.parseJsonArray(jarray);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			items = null;
		}
		return items;
	}

	public static ArrayList<SendGoodsOption> parseJsonArray(JSONArray jarray)
	{
		ArrayList<SendGoodsOption> items = null;
		if (jarray == null)
		{
			return null;
		}

		items = new ArrayList<SendGoodsOption>();
		// Failed elements are printed and left out, so indexes in the result may not match the
		// source array.
		for (int i = 0; i < jarray.length(); i++)
		{
			SendGoodsOption item = null;
			try
			{
				JSONObject jobj = jarray.getJSONObject(i);
				item = parseJson(jobj);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			if (item != null)
			{
				items.add(item);
			}
		}
		return items;
	}

	public String toJson()
	{
		String json = null;
		JSONObject jobj = new JSONObject();
		try
		{
			jobj.put("SendType", this.SendType);
			jobj.put("CompanyCode", this.CompanyCode);
			jobj.put("CompanyName", this.CompanyName);
			jobj.put("RegMailNO", this.RegMailNO);
			jobj.put("OutSid", this.OutSid);
			// SendSms is unboxed here, so it must be non-null; a NullPointerException would not be
			// caught by the JSONException handler.
			jobj.put("SendSms", SendSms ? "1" : "0");
			json = jobj.toString();

		}
		catch (JSONException e)
		{
			e.printStackTrace();
			json = null;
		}
		return json;
	}

	@Override
	public String toString()
	{
		return this.toJson();
	}

}
