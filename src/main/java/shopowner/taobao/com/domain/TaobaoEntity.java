/*
 * Base class for the domain types. Subclasses override toJson, and toJSONArrayObject wraps a
 * collection of them as {name: [...]}, building each element by reparsing its toJson text.
 */
package shopowner.taobao.com.domain;

import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import shopowner.taobao.com.entity.BaseEntity;

public class TaobaoEntity extends BaseEntity {
	
	/**
	 * 把派生类转换成json对象
	 * 
	 * @return json格式的字符串
	 */
	public String toJson() {
		return null;
	}
	
	protected JSONObject toJSONArrayObject(String name,
			Collection<? extends TaobaoEntity> list) throws JSONException {
		if (list != null) {
			JSONArray array = new JSONArray();
			for (TaobaoEntity data : list) {
				JSONObject object = new JSONObject(data.toJson());
				array.put(object);
			}
			JSONObject object = new JSONObject();
			object.put(name, array);
			return object;
		}
		// A null collection yields null rather than an empty array.
		return null;
	}
	
}
