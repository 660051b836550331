/*
 * Converts one buyer's order entry, with name, city, pay time and quantities, to and from JSON,
 * and serves as the element type of TakeListItem.Buyers. Paytime is held as a Date but carried in
 * JSON as epoch milliseconds. Only five fields are read and written; Checked, Oid and SellerFlag
 * keep their defaults after parsing and are never written.
 */
package shopowner.taobao.com.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TakeListItemOrder extends BaseEntity implements Serializable
{

	public String BuyerName;
	public String City;
	public Date Paytime;
	public Long Num = 0l;
	public Long Completed = 0l;
	public Boolean Checked;
	public Long Oid;
	public Long SellerFlag = null;
	
	public static TakeListItemOrder parseJson(String json)
	{
		TakeListItemOrder entity = null;
		if (json != null)
		{
			JSONObject jobj = null;
			try
			{
				jobj = new JSONObject(json);
				entity = TakeListItemOrder.parseJson(jobj);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		return entity;
	}

	public static TakeListItemOrder parseJson(JSONObject jobj)
	{
		if (jobj == null)
		{
			return null;
		}

		TakeListItemOrder item = new TakeListItemOrder();
		try
		{
			if (!jobj.isNull("BuyerName"))
				item.BuyerName = jobj.getString("BuyerName");
			if (!jobj.isNull("City"))
				item.City = jobj.getString("City");
			// The value is taken as milliseconds since the epoch, so 0 becomes 1970-01-01 00:00
			// UTC.
			if (!jobj.isNull("Paytime"))
				item.Paytime = new Date(jobj.getLong("Paytime"));
			if (!jobj.isNull("Num"))
				item.Num = jobj.getLong("Num");
			if (!jobj.isNull("Completed"))
				item.Completed = jobj.getLong("Completed");
		}
		catch (JSONException exp)
		{
			exp.printStackTrace();
		}
		// A JSONException keeps the fields copied so far and still returns the item.
		return item;
	}

	public static ArrayList<TakeListItemOrder> parseJsonArray(String json)
	{
		ArrayList<TakeListItemOrder> items = null;
		try
		{
			JSONArray jarray = new JSONArray(json);
			items = TakeListItemOrder.parseJsonArray(jarray);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			items = null;
		}
		return items;
	}

	public static ArrayList<TakeListItemOrder> parseJsonArray(JSONArray jarray)
	{
		ArrayList<TakeListItemOrder> items = null;
		if (jarray == null)
		{
			return null;
		}

		items = new ArrayList<TakeListItemOrder>();
		for (int i = 0; i < jarray.length(); i++)
		{
			TakeListItemOrder item = null;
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
			jobj.put("BuyerName", this.BuyerName);
			jobj.put("City", this.City);
			
			// A null Paytime is skipped so getTime is not called on null, and parsing the text
			// back leaves it null.
			if (this.Paytime != null) {
				jobj.put("Paytime", this.Paytime.getTime());
			}
			jobj.put("Num", this.Num);
			jobj.put("Completed", this.Completed);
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
		// TakeListItem.toJson parses the list text built from these strings, so this must stay a
		// single JSON object.
		return this.toJson();
	}

}
