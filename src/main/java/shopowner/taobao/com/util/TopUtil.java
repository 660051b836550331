/*
 * Helpers for an API client that walk nested JSON replies down a path of keys, turn SKU property
 * strings into space-joined values, and sign request parameters with an uppercase MD5 digest over
 * sorted names and values.
 */
package shopowner.taobao.com.util;

import java.util.Arrays;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TopUtil {
    private static final String SECRET = "YOUR_APP_SECRET";

    /**
     * Follows each key in turn and reads the last one as an object, so nodes {"a","b"} yields
     * jo.a.b; a missing or null key, or an empty path, gives null.
     */
    public static JSONObject getResponseObject(JSONObject jo, String[] nodes) throws JSONException {
        JSONObject tmp = jo;
        for (int i = 0; i < nodes.length; i++) {
            if (tmp.isNull(nodes[i])) {
                break;
            }
            if (i == nodes.length - 1) {
                return tmp.getJSONObject(nodes[i]);
            }
            tmp = tmp.getJSONObject(nodes[i]);
        }
        return null;
    }

    /**
     * Same walk as getResponseObject, but the last key is read as an array.
     */
    public static JSONArray getResponseArray(JSONObject jo, String[] nodes) throws JSONException {
        JSONObject tmp = jo;
        for (int i = 0; i < nodes.length; i++) {
            if (tmp.isNull(nodes[i])) {
                break;
            }
            if (i == nodes.length - 1) {
                return tmp.getJSONArray(nodes[i]);
            }
            tmp = tmp.getJSONObject(nodes[i]);
        }
        return null;
    }

    /**
     * Keeps the part after the first colon of each piece, so "color:red;size:L" becomes "red L"; a
     * null input comes back null.
     */
    public static String getSkuPropsName(String sku_props, boolean fenxiao) {
        if (sku_props != null) {
            StringBuilder ret = new StringBuilder();
            String[] strings = new String[]{sku_props};
            if (sku_props.indexOf(";") > 0) { //正常api
                strings = sku_props.split(";");
            } else if (fenxiao) { //分销用全角逗号分隔
                strings = sku_props.split("\uff0c");
            }
            for (String str : strings) {
                String[] name_value = str.split(":");
                if (name_value.length <= 1) {
                    name_value = str.split("：");
                }
                if (name_value.length <= 1) {
                    // Any piece without a colon makes the whole input come back unchanged.
                    return sku_props;
                }
                if (ret.length() > 0) {
                    ret.append(" ");
                }
                ret.append(name_value[1]);
            }
            sku_props = ret.toString();
        }
        return sku_props;
    }

    public static String signTopRequest(Map<String,Object> params) {
        // 第一步：把参数名排序
        String[] keys = params.keySet().toArray(new String[0]);
        Arrays.sort(keys);

        // 第二步：把所有参数名和参数值串在一起
        StringBuilder query = new StringBuilder();
        for (int i=0;i<keys.length;i++) {
            // Names and values are joined with no separators, so {b=2, a=1} gives "a1b2"; a null
            // value would throw here.
            query.append(keys[i]).append(params.get(keys[i]).toString());
        }

        String result = StringUtils.MD5Encode(SECRET+query.toString()+SECRET);
        if(result!=null)
            return result.toUpperCase();
        return null;
    }
}
