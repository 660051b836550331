/*
 * Wraps a single image address read from a JSON object's "url" key, with the same parse, list and
 * serialize helpers as the sibling entities. Parse failures are printed and returned as null or
 * dropped from lists.
 */
package shopowner.taobao.com.domain;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 图片地址信息
 */
public class PicUrl extends TaobaoEntity implements Serializable {
    /**
     * 图片地址
     */
    public String Url;

    /***************************************helper method
     */
    /**
     * 根据json字符串创建图片地址信息
     * @param jsonStr
     * @return
     */
    public static PicUrl parseJson(String jsonStr){
        PicUrl ret = null;

        if(null != jsonStr){
            try{
                JSONObject obj = new JSONObject(jsonStr);

                ret = parseJson(obj);
            }catch (JSONException e){
                e.printStackTrace();
            }
        }

        return ret;
    }

    /**
     * 根据json对象创建图片地址信息
     * @param obj
     * @return
     */
    public static PicUrl parseJson(JSONObject obj){

        PicUrl ret = null;

        // A non-null object always gives a PicUrl; if "url" is missing or JSON null, Url stays
        // null.
        if(null == obj){
            return null;
        }

        ret = new PicUrl();
        try {
            if(!obj.isNull("url"))
                ret.Url = obj.getString("url");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * 根据json 的字符串生成图片地址列表
     * @param arrayStr
     * @return
     */
    public static ArrayList<PicUrl> parseJsonArray(String arrayStr){

        ArrayList<PicUrl> ret = null;
        try{
            JSONArray array = new JSONArray(arrayStr);

            // Malformed array text returns null rather than an empty list.
            ret = parseJsonArray(array);
        }catch (JSONException e){
            e.printStackTrace();
        }


        return ret;
    }

    /**
     * 根据json数组生成图片地址列表
     * @param array
     * @return
     */
    public static ArrayList<PicUrl> parseJsonArray(JSONArray array){

        ArrayList<PicUrl> ret = null;

        if(null == array){
            return null;
        }

        ret = new ArrayList<PicUrl>();

        for(int i = 0; i < array.length(); i++){
            PicUrl temp = null;
            try {
                // An element that is not an object, for example a bare string instead of an object
                // holding "url", makes getJSONObject throw and is left out of the list.
                temp = PicUrl.parseJson(array.getJSONObject(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if(null != temp){
                ret.add(temp);
            }
        }

        return  ret;
    }

    /**
     * 转换为json字符串
     * @return
     */
    @Override
    public String toJson(){

        String ret = null;
        JSONObject map = new JSONObject();
        try {
            // A null Url removes the key, so the output is then "{}".
            map.put("url", Url);

            ret = map.toString();

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return ret;
    }

    @Override
    public String toString(){
        // Returns the JSON text, or null if toJson failed.
        return this.toJson();
    }
}
