/*
 * Maps an area JSON object with id, type, name, parent_id and zip onto public fields. The String
 * overloads parse the text and delegate to the JSONObject and JSONArray overloads. Keys that are
 * absent or JSON null leave their field null, and JSON errors are printed and swallowed rather
 * than thrown.
 */
package shopowner.taobao.com.domain;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Area extends TaobaoEntity implements Serializable 
{
        public Long Id;
        public Long Type;
        public String Name;
        public Long ParentId;
        public String Zip;

        public static Area parseJson(String json) {
            Area result = null;
            if(json != null) {
                try {
                    JSONObject obj = new JSONObject(json);
                    result = parseJson(obj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return result;
        }

        public static Area parseJson(JSONObject obj) {
            if(obj == null)
                return null;
            Area result = new Area();
            // A value of the wrong type throws and ends the block: fields read before it keep
            // their values, later ones stay null, and the partly filled Area is still returned.
            try {
                if(!obj.isNull("id"))
                    result.Id = obj.getLong("id");
                if(!obj.isNull("type"))
                    result.Type = obj.getLong("type");
                if(!obj.isNull("name"))
                    result.Name = obj.getString("name");
                if(!obj.isNull("parent_id"))
                    result.ParentId = obj.getLong("parent_id");
                if(!obj.isNull("zip"))
                    result.Zip = obj.getString("zip");
            } catch (JSONException exp) {
                exp.printStackTrace();
            }
            return result;
        }

        public static ArrayList<Area> parseJsonArray(String json) {
            ArrayList<Area> result = null;
            try {
                JSONArray array = new JSONArray(json);
                result = parseJsonArray(array);
            } catch(JSONException exp) {
                exp.printStackTrace();
            }
            // Null when the text is not a JSON array.
            return result;
        }

        public static ArrayList<Area> parseJsonArray(JSONArray array) {
            ArrayList<Area> result = null;
            if(array == null)
                return result;

            result = new ArrayList<Area>();
            for(int i=0;i<array.length();++i) {
                Area item = null;
                try {
                    // An element that is not an object is printed and skipped, so the list can be
                    // shorter than the array.
                    item = parseJson(array.getJSONObject(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if(item != null)
                    result.add(item);
            }
            return result;
        }
}
