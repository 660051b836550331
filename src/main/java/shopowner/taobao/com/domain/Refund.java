/*
 * Holds one refund record as public fields and converts it to and from org.json text. The string
 * overloads parse text into a JSONObject or JSONArray and hand it to the object or array
 * overloads, which copy each snake_case key into its field. The nested refund_remind_timeout
 * object is passed to RefundRemindTimeout.parseJson. toJson writes the same keys back, formatting
 * dates through StringUtils and embedding the nested timeout as an object, and toString returns
 * that text. Parse and write errors are printed and swallowed, so callers get null or a partly
 * filled object instead of an exception.
 */
package shopowner.taobao.com.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import shopowner.taobao.com.util.StringUtils;

public class Refund extends TaobaoEntity implements Serializable {

	public String ShippingType;
	public Long AdvanceStatus;
	public Long Oid;
	public String SellerNick;
	public Date Created;
	public String Status;
	public Long RefundId;
	public String Reason;
	public String AlipayNo;
	public Long CsStatus;
	/**
	 * Money amounts such as this one are kept as the string the JSON supplied and are never
	 * converted to numbers here.
	 */
	public String RefundFee;
	public Date GoodReturnTime;
	/**
	 * Filled from the nested refund_remind_timeout object, or left null when that key is absent or
	 * JSON null.
	 */
	public RefundRemindTimeout RefundRemindTimeoutInfo;
	public String Desc;
	public String Title;
	public Long Num;
	public String PicPath;
	public String SplitSellerFee;
	public String Payment;
	public String CompanyName;
	public String SplitTaobaoFee;
	public String BuyerNick;
	public String TotalFee;
	public Long Tid;
	public String Sid;
	public String OrderStatus;
	public Date Modified;
	public String Address;
	public Boolean HasGoodReturn;
	public String GoodStatus;
	public String Price;
	public String Iid;
	public Long NumIid;
	
	/**
	 * 解析JSONOBJECT对象
	 * 
	 * @param json
	 * @return
	 */
	public static Refund parseJson(String json) {
		// Null input returns null without parsing. Text that is not a JSON object throws from the
		// JSONObject constructor, which is printed, and the method returns null.
		Refund ret = null;
		if (json != null) {
			try {
				JSONObject jb = new JSONObject(json);
				ret = Refund.parseJson(jb);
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
	public static Refund parseJson(JSONObject jb) {
		Refund ret = null;
		// Only a null argument gives null here. For any other argument a Refund is returned, even
		// if reading a key fails part way.
		if (jb == null) {
			return ret;
		}
		ret = new Refund();
		// A key is copied only when it is present and not JSON null, since isNull is true in both
		// cases, so missing keys leave their fields null. A value of the wrong type ends the copy:
		// if "tid" holds "abc", getLong throws, the catch below ends the copy there, and the
		// fields set before it keep their values while oid and every later key stay null.
		try {
			if (!jb.isNull("shipping_type")) {
				ret.ShippingType = jb.getString("shipping_type");
			}
			if (!jb.isNull("cs_status")) {
				ret.CsStatus = jb.getLong("cs_status");
			}
			if (!jb.isNull("advance_status")) {
				ret.AdvanceStatus = jb.getLong("advance_status");
			}
			if (!jb.isNull("split_taobao_fee")) {
				ret.SplitTaobaoFee = jb.getString("split_taobao_fee");
			}
			if (!jb.isNull("split_seller_fee")) {
				ret.SplitSellerFee = jb.getString("split_seller_fee");
			}
			if (!jb.isNull("refund_id")) {
				ret.RefundId = jb.getLong("refund_id");
			}
			if (!jb.isNull("tid")) {
				ret.Tid = jb.getLong("tid");
			}
			if (!jb.isNull("oid")) {
				ret.Oid = jb.getLong("oid");
			}
			if (!jb.isNull("alipay_no")) {
				ret.AlipayNo = jb.getString("alipay_no");
			}
			if (!jb.isNull("total_fee")) {
				ret.TotalFee = jb.getString("total_fee");
			}
			if (!jb.isNull("buyer_nick")) {
				ret.BuyerNick = jb.getString("buyer_nick");
			}
			if (!jb.isNull("seller_nick")) {
				ret.SellerNick = jb.getString("seller_nick");
			}
			if (!jb.isNull("created")) {
				// The raw value is fetched with get rather than getString, so parseDate receives
				// whatever JSON type the date arrived as.
				ret.Created = TaobaoEntity.parseDate(jb.get("created"));
			}
			if (!jb.isNull("modified")) {
				ret.Modified = TaobaoEntity.parseDate(jb.get("modified"));
			}
			if (!jb.isNull("order_status")) {
				ret.OrderStatus = jb.getString("order_status");
			}
			if (!jb.isNull("status")) {
				ret.Status = jb.getString("status");
			}
			if (!jb.isNull("good_status")) {
				ret.GoodStatus = jb.getString("good_status");
			}
			if (!jb.isNull("has_good_return")) {
				ret.HasGoodReturn = jb.getBoolean("has_good_return");
			}
			if (!jb.isNull("refund_fee")) {
				ret.RefundFee = jb.getString("refund_fee");
			}
			if (!jb.isNull("payment")) {
				ret.Payment = jb.getString("payment");
			}
			if (!jb.isNull("reason")) {
				ret.Reason = jb.getString("reason");
			}
			if (!jb.isNull("desc")) {
				ret.Desc = jb.getString("desc");
			}
			if (!jb.isNull("iid")) {
				ret.Iid = jb.getString("iid");
			}
			if (!jb.isNull("title")) {
				ret.Title = jb.getString("title");
			}
			if (!jb.isNull("price")) {
				ret.Price = jb.getString("price");
			}
			if (!jb.isNull("num")) {
				ret.Num = jb.getLong("num");
			}
			if (!jb.isNull("good_return_time")) {
				ret.GoodReturnTime = TaobaoEntity.parseDate(jb.get("good_return_time"));
			}
			if (!jb.isNull("company_name")) {
				ret.CompanyName = jb.getString("company_name");
			}
			if (!jb.isNull("sid")) {
				ret.Sid = jb.getString("sid");
			}
			if (!jb.isNull("address")) {
				ret.Address = jb.getString("address");
			}
			if (!jb.isNull("refund_remind_timeout")) {
				// getJSONObject throws if this value is not an object. That aborts the copy before
				// num_iid and pic_path are read.
				ret.RefundRemindTimeoutInfo = RefundRemindTimeout.parseJson(jb.getJSONObject("refund_remind_timeout"));
			}
			if (!jb.isNull("num_iid")) {
				ret.NumIid = jb.getLong("num_iid");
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
	public static ArrayList<Refund> parseJsonArray(String json) {
		// No null check is done here. Text that is not a JSON array is caught and printed, and the
		// method returns null.
		ArrayList<Refund> ret = null;
		try {
			JSONArray arr = new JSONArray(json);
			ret = Refund.parseJsonArray(arr);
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
	public static ArrayList<Refund> parseJsonArray(JSONArray arr) {
		ArrayList<Refund> ret = null;
		// A null array gives null. Any other array gives a list, which is empty when the array has
		// no elements.
		if (arr == null) {
			return ret;
		}
		ret = new ArrayList<Refund>();
		for(int i = 0, leng = arr.length(); i < leng; i++){
				Refund item = null;
				try {
					// An element that is not an object makes getJSONObject throw. It is printed
					// and skipped, so the list can be shorter than the array: [{...}, 5, {...}]
					// yields two refunds.
					item = Refund.parseJson(arr.getJSONObject(i));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// item stays null only when getJSONObject failed, because parseJson returns a
				// Refund for any non-null object.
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
			// In org.json, putting a null value removes the key, so null fields are left out of
			// the output rather than written as JSON null.
			jb.put("shipping_type", this.ShippingType);
			jb.put("cs_status", this.CsStatus);
			jb.put("advance_status", this.AdvanceStatus);
			jb.put("split_taobao_fee", this.SplitTaobaoFee);
			jb.put("split_seller_fee", this.SplitSellerFee);
			jb.put("refund_id", this.RefundId);
			jb.put("tid", this.Tid);
			jb.put("oid", this.Oid);
			jb.put("alipay_no", this.AlipayNo);
			jb.put("total_fee", this.TotalFee);
			jb.put("buyer_nick", this.BuyerNick);
			jb.put("seller_nick", this.SellerNick);
			// Dates are written as text in the yyyy-MM-dd HH:mm:ss pattern through StringUtils.
			jb.put("created", StringUtils.formatDateTime(this.Created, "yyyy-MM-dd HH:mm:ss"));
			jb.put("modified", StringUtils.formatDateTime(this.Modified, "yyyy-MM-dd HH:mm:ss"));
			jb.put("order_status", this.OrderStatus);
			jb.put("status", this.Status);
			jb.put("good_status", this.GoodStatus);
			jb.put("has_good_return", this.HasGoodReturn);
			jb.put("refund_fee", this.RefundFee);
			jb.put("payment", this.Payment);
			jb.put("reason", this.Reason);
			jb.put("desc", this.Desc);
			jb.put("iid", this.Iid);
			jb.put("title", this.Title);
			jb.put("price", this.Price);
			jb.put("num", this.Num);
			jb.put("good_return_time", StringUtils.formatDateTime(this.GoodReturnTime, "yyyy-MM-dd HH:mm:ss"));
			jb.put("company_name", this.CompanyName);
			jb.put("sid", this.Sid);
			jb.put("address", this.Address);
			// The nested timeout's JSON text is parsed back into a JSONObject so that it is
			// embedded as an object and not as a quoted string.
			jb.put("refund_remind_timeout", this.RefundRemindTimeoutInfo == null ? null : new JSONObject(this.RefundRemindTimeoutInfo.toJson()));
			jb.put("num_iid", this.NumIid);
			jb.put("pic_path", this.PicPath);
			// ret is set only after every put has succeeded. A JSONException anywhere above makes
			// the method return null instead of partial text.
			ret = jb.toString();
		} catch(JSONException e){
			e.printStackTrace();
		}
		return ret;
	}
	
	@Override
	public String toString(){
		// Printing or concatenating a Refund therefore yields its JSON text, which is null when
		// toJson fails.
		return this.toJson();
	}
}
