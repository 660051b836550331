/*
 * Holds a shop's profile, counters and nested score, and converts it to and from org.json text.
 * The string overloads parse the text and delegate to the object or array overloads, which copy
 * present keys into fields. The shop_score object is handed to ShopScore.parseJson. toJson writes
 * the fields back with dates formatted through StringUtils and the score embedded as an object,
 * and toString returns that text. Failures are printed and swallowed, leaving null or partly
 * filled results.
 */
package shopowner.taobao.com.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import shopowner.taobao.com.util.StringUtils;

public class Shop extends TaobaoEntity implements Serializable {

	public Long Sid;
	public Long Cid;
	public String Nick;
	public String Title;
	public String Desc;
	public String Bulletin;
	public String PicPath;
	public Date Created;
	public Date Modified;
	/**
	 * Filled from the nested shop_score object, or left null when that key is absent or JSON null.
	 */
	public ShopScore ShopScoreInfo;
	public Long RemainCount;
	public Long UserId;
	public Long AllCount;
	public Long UsedCount;
	public Long Expires;
	public String UserType;
	
	/**
	 * 解析JSONOBJECT对象
	 * 
	 * @param json
	 * @return
	 */
	public static Shop parseJson(String json) {
		// Null input returns null. Malformed text is printed and also returns null.
		Shop ret = null;
		if (json != null) {
			try {
				JSONObject jb = new JSONObject(json);
				ret = Shop.parseJson(jb);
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
	public static Shop parseJson(JSONObject jb) {
		Shop ret = null;
		if (jb == null) {
			return ret;
		}
		ret = new Shop();
		try {
			// Keys are copied in order, each only when present and not JSON null. If "cid" holds
			// text, getLong throws, and nick through used_count stay null while the shop is still
			// returned.
			if (!jb.isNull("sid")) {
				ret.Sid = jb.getLong("sid");
			}
			if (!jb.isNull("cid")) {
				ret.Cid = jb.getLong("cid");
			}
			if (!jb.isNull("nick")) {
				ret.Nick = jb.getString("nick");
			}
			if (!jb.isNull("title")) {
				ret.Title = jb.getString("title");
			}
			if (!jb.isNull("desc")) {
				ret.Desc = jb.getString("desc");
			}
			if (!jb.isNull("bulletin")) {
				ret.Bulletin = jb.getString("bulletin");
			}
			if (!jb.isNull("pic_path")) {
				ret.PicPath = jb.getString("pic_path");
			}
			if (!jb.isNull("created")) {
				// The raw value is passed to parseDate, whatever JSON type it has.
				ret.Created = TaobaoEntity.parseDate(jb.get("created"));
			}
			if (!jb.isNull("modified")) {
				ret.Modified = TaobaoEntity.parseDate(jb.get("modified"));
			}
			// If shop_score is not an object, getJSONObject throws, and the three counters after
			// it are not read.
			if (!jb.isNull("shop_score")) {
				ret.ShopScoreInfo = ShopScore.parseJson(jb
						.getJSONObject("shop_score"));
			}
			if (!jb.isNull("remain_count")) {
				ret.RemainCount = jb.getLong("remain_count");
			}
			if (!jb.isNull("all_count")) {
				ret.AllCount = jb.getLong("all_count");
			}
			if (!jb.isNull("used_count")) {
				ret.UsedCount = jb.getLong("used_count");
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
	public static ArrayList<Shop> parseJsonArray(String json){
		// Text that is not a JSON array is printed, and the method returns null.
		ArrayList<Shop> ret = null;
		try {
			JSONArray arr = new JSONArray(json);
			ret = Shop.parseJsonArray(arr);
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
	public static ArrayList<Shop> parseJsonArray(JSONArray arr) {
		ArrayList<Shop> ret = null;
		if (arr == null) {
			return ret;
		}
		ret = new ArrayList<Shop>();
		// Elements that are not objects are printed and skipped, so the list can be shorter than
		// the array.
		for(int i = 0, leng = arr.length(); i < leng; i++){
				Shop item = null;
				try {
					item = Shop.parseJson(arr.getJSONObject(i));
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
			// Null fields are removed from the object by org.json's put instead of being written
			// as JSON null.
			jb.put("sid", this.Sid);
			jb.put("cid", this.Cid);
			jb.put("nick", this.Nick);
			jb.put("title", this.Title);
			jb.put("desc", this.Desc);
			jb.put("bulletin", this.Bulletin);
			jb.put("pic_path", this.PicPath);
			jb.put("created", StringUtils.formatDateTime(this.Created, "yyyy-MM-dd HH:mm:ss"));
			jb.put("modified", StringUtils.formatDateTime(this.Modified, "yyyy-MM-dd HH:mm:ss"));
			// The score's JSON text is parsed back into a JSONObject so that it nests as an object
			// and not as a string.
			jb.put("shop_score", this.ShopScoreInfo == null ? null : new JSONObject(this.ShopScoreInfo.toJson()));
			jb.put("remain_count", this.RemainCount);
			jb.put("all_count", this.AllCount);
			jb.put("used_count", this.UsedCount);
			jb.put("expires", this.Expires);
			// ret is set only after all puts succeed, so any JSONException returns null.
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
