/*
 * Holds one service order line as flat scalar fields, with no dates or nested objects, and
 * converts it to and from org.json text. The string overloads parse the text and delegate to the
 * object or array overloads. Those copy each present, non-null key into its field. toJson writes
 * back exactly the thirteen keys that parseJson reads, and toString returns that text. Failures
 * are printed and swallowed, so callers see null or a partly filled order.
 */
package shopowner.taobao.com.domain;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceOrder extends TaobaoEntity implements Serializable {

	public Long Oid;
	public Long ItemOid;
	public Long ServiceId;
	public String ServiceDetailUrl;
	public Long Num;
	/**
	 * Price, payment and total fee are kept as the strings received and are not converted to
	 * numbers.
	 */
	public String Price;
	public String Payment;
	public String Title;
	public String TotalFee;
	public String BuyerNick;
	public Long RefundId;
	public String SellerNick;
	public String PicPath;
	
	/**
	 * 解析JSONOBJECT对象
	 * 
	 * @param json
	 * @return
	 */
	public static ServiceOrder parseJson(String json) {
		// Null input returns null. Text that is not a JSON object is printed and also returns
		// null.
		ServiceOrder ret = null;
		if (json != null) {
			try {
				JSONObject jb = new JSONObject(json);
				ret = ServiceOrder.parseJson(jb);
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
	public static ServiceOrder parseJson(JSONObject jb) {
		ServiceOrder ret = null;
		if (jb == null) {
			return ret;
		}
		ret = new ServiceOrder();
		// A key is copied only when it is present and not JSON null. If "num" holds "two", getLong
		// throws, and price, payment and every later key stay null, while the order is still
		// returned.
		try {
			if (!jb.isNull("oid")) {
				ret.Oid = jb.getLong("oid");
			}
			if (!jb.isNull("item_oid")) {
				ret.ItemOid = jb.getLong("item_oid");
			}
			if (!jb.isNull("service_id")) {
				ret.ServiceId = jb.getLong("service_id");
			}
			if (!jb.isNull("service_detail_url")) {
				ret.ServiceDetailUrl = jb.getString("service_detail_url");
			}
			if (!jb.isNull("num")) {
				ret.Num = jb.getLong("num");
			}
			if (!jb.isNull("price")) {
				ret.Price = jb.getString("price");
			}
			if (!jb.isNull("payment")) {
				ret.Payment = jb.getString("payment");
			}
			if (!jb.isNull("title")) {
				ret.Title = jb.getString("title");
			}
			if (!jb.isNull("total_fee")) {
				ret.TotalFee = jb.getString("total_fee");
			}
			if (!jb.isNull("buyer_nick")) {
				ret.BuyerNick = jb.getString("buyer_nick");
			}
			if (!jb.isNull("refund_id")) {
				ret.RefundId = jb.getLong("refund_id");
			}
			if (!jb.isNull("seller_nick")) {
				ret.SellerNick = jb.getString("seller_nick");
			}
			if (!jb.isNull("pic_path")) {
				ret.PicPath = jb.getString("pic_path");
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
	public static ArrayList<ServiceOrder> parseJsonArray(String json) {
		// No null check is done. Text that is not a JSON array is caught and printed, and the
		// method returns null.
		ArrayList<ServiceOrder> ret = null;
		try {
			JSONArray arr = new JSONArray(json);
			ret = ServiceOrder.parseJsonArray(arr);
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
	public static ArrayList<ServiceOrder> parseJsonArray(JSONArray arr) {
		ArrayList<ServiceOrder> ret = null;
		if (arr == null) {
			return ret;
		}
		ret = new ArrayList<ServiceOrder>();
		// The array length is read once. Each element that is not an object is printed and
		// skipped, so [{...}, "x"] yields a one-item list.
		for(int i = 0, leng = arr.length(); i < leng; i++){
				ServiceOrder item = null;
				try {
					item = ServiceOrder.parseJson(arr.getJSONObject(i));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// item is null only when getJSONObject failed, because parseJson returns an order
				// for any non-null object.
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
			// Putting a null value removes the key in org.json, so unset fields are absent from
			// the text rather than written as null.
			jb.put("oid", this.Oid);
			jb.put("item_oid", this.ItemOid);
			jb.put("service_id", this.ServiceId);
			jb.put("service_detail_url", this.ServiceDetailUrl);
			jb.put("num", this.Num);
			jb.put("price", this.Price);
			jb.put("payment", this.Payment);
			jb.put("title", this.Title);
			jb.put("total_fee", this.TotalFee);
			jb.put("buyer_nick", this.BuyerNick);
			jb.put("refund_id", this.RefundId);
			jb.put("seller_nick", this.SellerNick);
			jb.put("pic_path", this.PicPath);
			// ret is assigned only after every put succeeds. Any JSONException returns null.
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
