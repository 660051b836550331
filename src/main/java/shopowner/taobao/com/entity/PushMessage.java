/*
 * Converts a push notification record between org.json objects and public fields.
 * parseJson(String) builds a JSONObject and passes it to parseJson(JSONObject), which copies each
 * key only when it is present and non-null. parseJsonArray does the same for each element of an
 * array and drops any element that fails. toJson writes the eight fields back under the same key
 * names, and toString returns that text. The TYPE constants are distinct powers of two, and 512 is
 * not among them.
 */
package shopowner.taobao.com.entity;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushMessage extends BaseEntity implements Serializable
{
	/// 1 = 订单创建
	public static final int TYPE_TRADE_CREATE = 1;
	/// 2 = 订单付款
	public static final int TYPE_TRADE_BUYER_PAY = 2;
	/// 4 = 退款创建
	public static final int TYPE_REFUND_CREATE = 4;
	/// 8 = 退款留言
	public static final int TYPE_REFUND_CREATE_MESSAGE = 8;
	/// 16 = 交易评价
	public static final int TYPE_TRADE_RATE = 16;
	/// 32 = 商品库存为0
	public static final int TYPE_ITEM_ZERO_STOCK = 32;
	/// 64 = 商品被处罚删除
	public static final int TYPE_ITEM_PUNISH_DELETE = 64;
	/// 128 = 商品被处罚下架
	public static final int TYPE_ITEM_PUNISH_DOWN = 128;
	/// 256 = 中差评
	public static final int TYPE_NEUTRAL_OR_BAD_RATE = 256;
	/// 1024 = 自动评价失效
	public static final int TYPE_AUTORATE_INVALIDATION = 1024;

	public Integer Id;
	public Long PushId;
	public String Nick;
	public Integer Type;
	public String Message;
	public String MessageId;
	public Long SendTime;
	public Integer Status;

	/**
	 * Returns null both for null input and for text that is not a JSON object; the JSONException
	 * is printed, not rethrown.
	 */
	public static PushMessage parseJson(String json)
	{
		PushMessage entity = null;
		if (json != null)
		{
			JSONObject jobj = null;
			try
			{
				jobj = new JSONObject(json);
				entity = PushMessage.parseJson(jobj);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		return entity;
	}

	public static PushMessage parseJson(JSONObject jobj)
	{
		if (jobj == null)
		{
			return null;
		}

		// If a getter throws partway through, for example "Id" holding non-numeric text, copying
		// stops but the partly filled item is still returned rather than null.
		PushMessage item = new PushMessage();
		try
		{
			// isNull is true both for a missing key and for an explicit JSON null, so either case
			// leaves the field null.
			if (!jobj.isNull("Id"))
				item.Id = jobj.getInt("Id");
			if (!jobj.isNull("PushId"))
				item.PushId = jobj.getLong("PushId");
			if (!jobj.isNull("Nick"))
				item.Nick = jobj.getString("Nick");
			if (!jobj.isNull("Type"))
				item.Type = jobj.getInt("Type");
			if (!jobj.isNull("Message"))
				item.Message = jobj.getString("Message");
			if (!jobj.isNull("MessageId"))
				item.MessageId = jobj.getString("MessageId");
			if (!jobj.isNull("SendTime"))
				item.SendTime = jobj.getLong("SendTime");
			if (!jobj.isNull("Status"))
				item.Status = jobj.getInt("Status");
		}
		catch (JSONException exp)
		{
			exp.printStackTrace();
		}
		return item;
	}

	/**
	 * There is no null guard here, unlike parseJson(String); malformed text reaches the catch and
	 * yields null rather than an empty list.
	 */
	public static ArrayList<PushMessage> parseJsonArray(String json)
	{
		ArrayList<PushMessage> items = null;
		try
		{
			JSONArray jarray = new JSONArray(json);
			items = PushMessage.parseJsonArray(jarray);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			items = null;
		}
		return items;
	}

	public static ArrayList<PushMessage> parseJsonArray(JSONArray jarray)
	{
		ArrayList<PushMessage> items = null;
		if (jarray == null)
		{
			return null;
		}

		items = new ArrayList<PushMessage>();
		// An element that is not a JSON object throws in getJSONObject, is printed and skipped, so
		// the list can be shorter than the array; an empty array gives an empty list.
		for (int i = 0; i < jarray.length(); i++)
		{
			PushMessage item = null;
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
			// org.json drops a key whose value is null, so unset fields are left out of the text
			// and parseJson reads them back as null.
			jobj.put("Id", this.Id);
			jobj.put("PushId", this.PushId);
			jobj.put("Nick", this.Nick);
			jobj.put("Type", this.Type);
			jobj.put("Message", this.Message);
			jobj.put("MessageId", this.MessageId);
			jobj.put("SendTime", this.SendTime);
			jobj.put("Status", this.Status);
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
