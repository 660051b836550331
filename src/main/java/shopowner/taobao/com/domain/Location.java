/*
 * Builds a location from a JSON object, copying each of the six string keys only when it is
 * present and non-null. Null input gives null. A JSONException keeps the fields already read and
 * still returns the object.
 */
package shopowner.taobao.com.domain;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户所在地，字段 zip, address, city, state, country, district
 */
public class Location extends TaobaoEntity implements Serializable {
	public String Zip;
	public String Address;
	public String City;
	public String State;
	public String Country;
	public String District;

	public static Location parseJson(JSONObject obj) {
		if (obj == null)
			return null;
		Location result = new Location();
		try {
			if (!obj.isNull("zip"))
				result.Zip = obj.getString("zip");
			if (!obj.isNull("address"))
				result.Address = obj.getString("address");
			if (!obj.isNull("city"))
				result.City = obj.getString("city");
			if (!obj.isNull("state"))
				result.State = obj.getString("state");
			if (!obj.isNull("country"))
				result.Country = obj.getString("country");
			if (!obj.isNull("district"))
				result.District = obj.getString("district");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
}
