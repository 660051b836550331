/*
 * Wraps one partner detail parsed from the partner key; parseJsonArray turns a JSON array into a
 * list, skipping elements that are not objects. Null input gives null at either level.
 */
package shopowner.taobao.com.domain;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 可在线下单的物流合作伙伴，字段 partner（PartnerDetail）
 */
public class LogisticsPartner extends TaobaoEntity implements Serializable {
	public PartnerDetail Partner;

	public static LogisticsPartner parseJson(JSONObject obj) {
		if (obj == null)
			return null;
		LogisticsPartner result = new LogisticsPartner();
		try {
			// A partner value that is not an object throws and is caught, leaving Partner null
			// while the wrapper is still returned.
			if (!obj.isNull("partner"))
				result.Partner = PartnerDetail.parseJson(obj.getJSONObject("partner"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	public static ArrayList<LogisticsPartner> parseJsonArray(JSONArray array) {
		if (array == null)
			return null;
		ArrayList<LogisticsPartner> result = new ArrayList<LogisticsPartner>();
		for (int i = 0; i < array.length(); ++i) {
			try {
				LogisticsPartner item = parseJson(array.getJSONObject(i));
				if (item != null)
					result.add(item);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return result;
	}
}
