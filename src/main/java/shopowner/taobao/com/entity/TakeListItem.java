/*
 * Represents one product or SKU line with quantity counters and a nested list of TakeListItemOrder
 * entries, converted to and from JSON. parseJson copies the keys that are present and hands the
 * "Buyers" array to TakeListItemOrder.parseJsonArray. toJson serializes Buyers by turning the
 * list's text back into a JSONArray, which depends on each order's toString returning its JSON.
 * Checked is neither read nor written, so it resets to false after a round trip.
 */
package shopowner.taobao.com.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TakeListItem extends BaseEntity implements Serializable
{
	/**
	 * Numeric fields default to 0 instead of null, so a missing key still reads as zero.
	 */
	public Long NumIid = 0l;
	public String Title;
	public String OuterId;
	public Long SkuId = 0l;
	public String SkuName;
	public String SkuOuterId;
	public String PicUrl;
	public Long Num = 0l;
	public Long Completed = 0l;
	public Boolean Checked = false;
	/**
	 * Stays null when "Buyers" is absent or null; it is not defaulted to an empty list.
	 */
	public List<TakeListItemOrder> Buyers;

	public static TakeListItem parseJson(String json)
	{
		TakeListItem entity = null;
		if (json != null)
		{
			JSONObject jobj = null;
			try
			{
				jobj = new JSONObject(json);
				entity = TakeListItem.parseJson(jobj);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		return entity;
	}

	public static TakeListItem parseJson(JSONObject jobj)
	{
		if (jobj == null)
		{
			return null;
		}

		TakeListItem item = new TakeListItem();
		try
		{
			if (!jobj.isNull("NumIid"))
				item.NumIid = jobj.getLong("NumIid");
			if (!jobj.isNull("Title"))
				item.Title = jobj.getString("Title");
			if (!jobj.isNull("OuterId"))
				item.OuterId = jobj.getString("OuterId");
			if (!jobj.isNull("SkuId"))
				item.SkuId = jobj.getLong("SkuId");
			if (!jobj.isNull("SkuName"))
				item.SkuName = jobj.getString("SkuName");
			if (!jobj.isNull("SkuOuterId"))
				item.SkuOuterId = jobj.getString("SkuOuterId");
			if (!jobj.isNull("PicUrl"))
				item.PicUrl = jobj.getString("PicUrl");
			if (!jobj.isNull("Num"))
				item.Num = jobj.getLong("Num");
			if (!jobj.isNull("Completed"))
				item.Completed = jobj.getLong("Completed");
			// Buyers is read last, so if getJSONArray throws because the value is not an array,
			// all the other fields are already set when the item is returned.
			if (!jobj.isNull("Buyers"))
				item.Buyers = TakeListItemOrder.parseJsonArray(jobj.getJSONArray("Buyers"));
		}
		catch (JSONException exp)
		{
			exp.printStackTrace();
		}
		return item;
	}

	public static ArrayList<TakeListItem> parseJsonArray(String json)
	{
		ArrayList<TakeListItem> items = null;
		try
		{
			JSONArray jarray = new JSONArray(json);
			items = TakeListItem.parseJsonArray(jarray);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			items = null;
		}
		return items;
	}

	public static ArrayList<TakeListItem> parseJsonArray(JSONArray jarray)
	{
		ArrayList<TakeListItem> items = null;
		if (jarray == null)
		{
			return null;
		}

		items = new ArrayList<TakeListItem>();
		// Elements that fail to parse are printed and dropped rather than stopping the loop.
		for (int i = 0; i < jarray.length(); i++)
		{
			TakeListItem item = null;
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
			// Numeric fields are written even at their default 0, while null strings are left out
			// of the output.
			jobj.put("NumIid", this.NumIid);
			jobj.put("Title", this.Title);
			jobj.put("OuterId", this.OuterId);
			jobj.put("SkuId", this.SkuId);
			jobj.put("SkuName", this.SkuName);
			jobj.put("SkuOuterId", this.SkuOuterId);
			jobj.put("PicUrl", this.PicUrl);
			jobj.put("Num", this.Num);
			jobj.put("Completed", this.Completed);
			// When Buyers is null the key is omitted, and parseJson reads it back as null. With
			// two orders the list text is [{...}, {...}], the elements joined by ", ".
			if (this.Buyers != null) {
				// each order's toString() yields its JSON, so the list text parses as a JSON array
				JSONArray jarr = new JSONArray(this.Buyers.toString());
				jobj.put("Buyers", jarr);
			}
			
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
