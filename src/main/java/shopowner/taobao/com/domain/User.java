/*
 * Builds User objects from JSON whose keys are snake_case, copying each non-null key into the
 * matching public field. The string overloads parse the text and delegate, and the array overload
 * applies the object parser to each element and drops those that fail. The nested location object
 * goes to Location.parseJson and the three timestamps go to TaobaoEntity.parseDate as raw JSON
 * values. JSON errors are printed, not thrown.
 */
package shopowner.taobao.com.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class User extends TaobaoEntity implements Serializable {
	public Long UserId;
	public String Uid;
	public String Nick;
	public String Sex;
	public Location Location_2;
	public Date Created;
	public Date LastVisit;
	public Date Birthday;
	public String Type;
	public Boolean HasMorePic;
	public Long ItemImgNum;
	public Long ItemImgSize;
	public Long PropImgNum;
	public Long PropImgSize;
	public String AutoRepost;
	public String PromotedType;
	public String Status;
	public String AlipayBind;
	public Boolean ConsumerProtection;
	public String Avatar;
	public Boolean Liangpin;
	public Boolean SignFoodSellerPromise;
	public Boolean HasShop;
	public Boolean IsLightningConsignment;
	public Boolean HasSubStock;
	public Boolean IsGoldenSeller;
	public String VipInfo;
	public String Email;
	public Boolean MagazineSubscribe;
	public String VerticalMarket;
	public Boolean OnlineGaming;

	public static User parseJson(String jsonString) {
		User result = null;

		// Null text returns null without parsing, and text that is not a JSON object is caught and
		// also returns null.
		if (jsonString != null) {
			try {
				JSONObject jsonObject = new JSONObject(jsonString);
				result = parseJson(jsonObject);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	public static User parseJson(JSONObject jsonObject) {
		User result;

		if (jsonObject == null)
			result = null;
		else {

			result = new User();

			// All reads share one try block, so the first value that getLong, getBoolean or
			// getJSONObject cannot convert stops the remaining assignments, while fields set
			// before it stay filled and the object is still returned.
			try {
				// isNull is true both for an absent key and for an explicit JSON null, so either
				// case leaves the boxed field null rather than a default such as 0 or false.
				if (!jsonObject.isNull("user_id"))
					result.UserId = jsonObject.getLong("user_id");

				if (!jsonObject.isNull("uid"))
					result.Uid = jsonObject.getString("uid");

				if (!jsonObject.isNull("nick"))
					result.Nick = jsonObject.getString("nick");

				if (!jsonObject.isNull("sex"))
					result.Sex = jsonObject.getString("sex");

				// The location value must be a JSON object, because a string or number there makes
				// getJSONObject throw, which ends parsing of every key after it.
				if (!jsonObject.isNull("location"))
					result.Location_2 = Location.parseJson(jsonObject
							.getJSONObject("location"));

				// get passes the raw value untouched, so TaobaoEntity.parseDate decides which
				// value forms it accepts.
				if (!jsonObject.isNull("created"))
					result.Created = TaobaoEntity.parseDate(jsonObject
							.get("created"));

				if (!jsonObject.isNull("last_visit"))
					result.LastVisit = TaobaoEntity.parseDate(jsonObject
							.get("last_visit"));

				if (!jsonObject.isNull("birthday"))
					result.Birthday = TaobaoEntity.parseDate(jsonObject
							.get("birthday"));

				if (!jsonObject.isNull("type"))
					result.Type = jsonObject.getString("type");

				// Booleans and counts use wrapper types, so an absent key (null) can be told apart
				// from false or zero.
				if (!jsonObject.isNull("has_more_pic"))
					result.HasMorePic = jsonObject
							.getBoolean("has_more_pic");

				if (!jsonObject.isNull("item_img_num"))
					result.ItemImgNum = jsonObject
							.getLong("item_img_num");

				if (!jsonObject.isNull("item_img_size"))
					result.ItemImgSize = jsonObject
							.getLong("item_img_size");

				if (!jsonObject.isNull("prop_img_num"))
					result.PropImgNum = jsonObject
							.getLong("prop_img_num");

				if (!jsonObject.isNull("prop_img_size"))
					result.PropImgSize = jsonObject
							.getLong("prop_img_size");

				if (!jsonObject.isNull("auto_repost"))
					result.AutoRepost = jsonObject
							.getString("auto_repost");

				if (!jsonObject.isNull("promoted_type"))
					result.PromotedType = jsonObject
							.getString("promoted_type");

				if (!jsonObject.isNull("status"))
					result.Status = jsonObject.getString("status");

				if (!jsonObject.isNull("alipay_bind"))
					result.AlipayBind = jsonObject
							.getString("alipay_bind");

				if (!jsonObject.isNull("consumer_protection"))
					result.ConsumerProtection = jsonObject
							.getBoolean("consumer_protection");

				if (!jsonObject.isNull("avatar"))
					result.Avatar = jsonObject.getString("avatar");

				if (!jsonObject.isNull("liangpin"))
					result.Liangpin = jsonObject
							.getBoolean("liangpin");

				if (!jsonObject
						.isNull("sign_food_seller_promise"))
					result.SignFoodSellerPromise = jsonObject
							.getBoolean("sign_food_seller_promise");

				if (!jsonObject.isNull("has_shop"))
					result.HasShop = jsonObject
							.getBoolean("has_shop");

				if (!jsonObject
						.isNull("is_lightning_consignment"))
					result.IsLightningConsignment = jsonObject
							.getBoolean("is_lightning_consignment");

				if (!jsonObject.isNull("has_sub_stock"))
					result.HasSubStock = jsonObject
							.getBoolean("has_sub_stock");

				if (!jsonObject.isNull("is_golden_seller"))
					result.IsGoldenSeller = jsonObject
							.getBoolean("is_golden_seller");

				if (!jsonObject.isNull("vip_info"))
					result.VipInfo = jsonObject.getString("vip_info");

				if (!jsonObject.isNull("email"))
					result.Email = jsonObject.getString("email");

				if (!jsonObject.isNull("magazine_subscribe"))
					result.MagazineSubscribe = jsonObject
							.getBoolean("magazine_subscribe");

				if (!jsonObject.isNull("vertical_market"))
					result.VerticalMarket = jsonObject
							.getString("vertical_market");

				if (!jsonObject.isNull("online_gaming"))
					result.OnlineGaming = jsonObject
							.getBoolean("online_gaming");

			} catch (JSONException exp) {
				exp.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Text that is not a JSON array is caught and yields null rather than an empty list.
	 */
	public static ArrayList<User> parseJsonArray(String jsonString) {
		ArrayList<User> result = null;
		try {
			JSONArray jsonArray = new JSONArray(jsonString);
			result = parseJsonArray(jsonArray);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	public static ArrayList<User> parseJsonArray(JSONArray jsonArray) {
		ArrayList<User> result;
		if (jsonArray == null)
			result = null;
		else {
			// An empty array gives an empty list while a null array gives null, so callers must
			// handle both.
			result = new ArrayList<User>();
			for (int i = 0; i < jsonArray.length(); i++) {
				User item = null;
				try {
					// getJSONObject throws for non-object elements and the catch leaves item null,
					// and since parseJson never returns null for a non-null object, the check
					// below drops only those elements.
					item = parseJson(jsonArray.getJSONObject(i));
				} catch (JSONException e) {
					e.printStackTrace();
				}

				if (item != null) {
					result.add(item);
				}

			}
		}
		return result;
	}
}
