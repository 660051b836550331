/*
 * Holds one refund message with its author details, content, type, creation time and any attached
 * pictures, and converts it to and from org.json text. It follows the same chain as the other
 * entities: string overloads parse the text and delegate to the object or array overloads, which
 * copy keys into fields. Pictures arrive wrapped as {"pic_urls":{"pic_url":[...]}}. They are
 * parsed through PicUrl.parseJsonArray, and toJson rebuilds them in the same wrapped shape. Errors
 * are printed and swallowed, leaving null or partly filled results.
 */
package shopowner.taobao.com.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import shopowner.taobao.com.util.StringUtils;

public class RefundMessage extends TaobaoEntity implements Serializable{

	public String OwnerRole;
	public Long Id;
	public Long RefundId;
	public Long OwnerId;
	public String OwnerNick;
	/**
	 * Holds the items parsed from the inner pic_url array. It stays null when pic_urls is absent
	 * or JSON null.
	 */
	public ArrayList<PicUrl> PicUrls;
	public Date Created;
	public String MessageType;
	public String Content;
	
	/**
	 * 解析JSONOBJECT对象
	 * 
	 * @param json
	 * @return
	 */
	public static RefundMessage parseJson(String json) {
		// Null input returns null. Malformed text is printed and also returns null.
		RefundMessage ret = null;
		if (json != null) {
			try {
				JSONObject jb = new JSONObject(json);
				ret = RefundMessage.parseJson(jb);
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
	public static RefundMessage parseJson(JSONObject jb) {
		RefundMessage ret = null;
		if (jb == null) {
			return ret;
		}
		// For non-null input a message is always returned. Keys are read in order, and the first
		// type mismatch stops the copy, leaving the keys after it unread.
		ret = new RefundMessage();
		try {
			if (!jb.isNull("owner_role")) {
				ret.OwnerRole = jb.getString("owner_role");
			}
			if (!jb.isNull("id")) {
				ret.Id = jb.getLong("id");
			}
			if (!jb.isNull("refund_id")) {
				ret.RefundId = jb.getLong("refund_id");
			}
			if (!jb.isNull("owner_id")) {
				ret.OwnerId = jb.getLong("owner_id");
			}
			if (!jb.isNull("owner_nick")) {
				ret.OwnerNick = jb.getString("owner_nick");
			}
			if (!jb.isNull("content")) {
				ret.Content = jb.getString("content");
			}
			if (!jb.isNull("pic_urls")) {
				// pic_urls must be an object that wraps a pic_url array. If pic_urls is a bare
				// array, or pic_url is missing, a JSONException is thrown and created and
				// message_type are never read.
				JSONObject objPicUrls = jb.getJSONObject("pic_urls");
				if (objPicUrls != null) {
					JSONArray objPicUrlsArray = objPicUrls
							.getJSONArray("pic_url");
					if (objPicUrlsArray != null) {
						ret.PicUrls = PicUrl.parseJsonArray(objPicUrlsArray);
					}
				}
			}
			if (!jb.isNull("created")) {
				ret.Created = TaobaoEntity.parseDate(jb.get("created"));
			}
			if (!jb.isNull("message_type")) {
				ret.MessageType = jb.getString("message_type");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * 解析JSONArray结果
	 * @param json json对象
	 * @return
	 */
	public static ArrayList<RefundMessage> parseJsonArray(String json){
		ArrayList<RefundMessage> ret = null;
		try {
			JSONArray arr = new JSONArray(json);
			ret = RefundMessage.parseJsonArray(arr);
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
	public static ArrayList<RefundMessage> parseJsonArray(JSONArray arr) {
		ArrayList<RefundMessage> ret = null;
		if (arr == null) {
			return ret;
		}
		ret = new ArrayList<RefundMessage>();
		// Elements that are not objects are printed and skipped, so the list may be shorter than
		// the array.
		for(int i = 0, leng = arr.length(); i < leng; i++){
				RefundMessage item = null;
				try {
					item = RefundMessage.parseJson(arr.getJSONObject(i));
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
			jb.put("owner_role", this.OwnerRole);
			jb.put("id", this.Id);
			jb.put("refund_id", this.RefundId);
			jb.put("owner_id", this.OwnerId);
			jb.put("owner_nick", this.OwnerNick);
			jb.put("content", this.Content);
			// Pictures are written only when the list is non-null. An empty list still writes
			// {"pic_url":[]}.
			if (this.PicUrls != null) {
				JSONArray arrPicUrls = new JSONArray();
				for (Object p : this.PicUrls) {
					// Each element is cast to TaobaoEntity, and its toJson text is parsed back so
					// that it nests as an object.
					arrPicUrls.put(new JSONObject(((TaobaoEntity) p).toJson()));
				}
				JSONObject objPicUrls = new JSONObject();
				objPicUrls.put("pic_url", arrPicUrls);
				jb.put("pic_urls", objPicUrls);
			}
			// created uses the same yyyy-MM-dd HH:mm:ss text pattern as the other entities.
			jb.put("created", StringUtils.formatDateTime(this.Created, "yyyy-MM-dd HH:mm:ss"));
			jb.put("message_type", this.MessageType);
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
