/*
 * Converts one discount entry from a promotion into typed fields and back to JSON. It uses the
 * same pair of string-to-object and object-to-field parsers, and the same per-element array
 * parser, as the sibling entities. Unlike the money fields of Order, discount_fee is held as a
 * Double, so it is converted on read and written back as a JSON number. Errors are printed and
 * produce null results or skipped elements.
 */
package shopowner.taobao.com.domain;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 促销得出的优惠详细信息
 */
public class PromotionDetail extends TaobaoEntity implements Serializable {
    /**
     * 优惠信息唯一id
     */
    public Long Id;

    /**
     * 商品级优惠:优惠活动名称
     * 交易级优惠:代表是订单级优惠
     */
    public String PromotionName;

    /**
     * 优惠金额
     */
    public Double DiscountFee;

    /**
     * 赠品name
     */
    public String GiftItemName;

    /**
     * 赠品id
     */
    public String GiftItemId;

    /**
     * 赠品数量
     */
    public String GiftItemNum;

    /**
     * 优惠描述
     */
    public String PromotionDesc;

    /**
     * 优惠方式的id
     */
    public String PromotionId;


    /******************************************************
     * helper method
     * */

    /**
     * 根据json字符串生成对象
     * @param jsonStr
     * @return
     */
    public static PromotionDetail parseJson(String jsonStr){
        // Null input returns null; text that is not a JSON object is printed and also gives null.
        PromotionDetail ret = null;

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
     * 根据json对象解析
     * @param obj
     * @return
     */
    public static PromotionDetail parseJson(JSONObject obj){

        PromotionDetail ret = null;

        if(null == obj){
            return null;
        }

        ret = new PromotionDetail();
        try {
            // Fields are read in a fixed order inside one try block; if id is not numeric, getLong
            // throws and no later field is set.
            if(!obj.isNull("id"))
                ret.Id = obj.getLong("id");

            if(!obj.isNull("promotion_name"))
                ret.PromotionName = obj.getString("promotion_name");

            // getDouble accepts a number or a numeric string, so "5.00" and 5 both become 5.0.
            // Other text throws and leaves the gift fields, promotion_desc and promotion_id unset.
            if(!obj.isNull("discount_fee"))
                ret.DiscountFee = obj.getDouble("discount_fee");

            if(!obj.isNull("gift_item_name"))
                ret.GiftItemName = obj.getString("gift_item_name");

            if(!obj.isNull("gift_item_id"))
                ret.GiftItemId = obj.getString("gift_item_id");

            if(!obj.isNull("gift_item_num"))
                ret.GiftItemNum = obj.getString("gift_item_num");

            if(!obj.isNull("promotion_desc"))
                ret.PromotionDesc = obj.getString("promotion_desc");

            if(!obj.isNull("promotion_id"))
                ret.PromotionId = obj.getString("promotion_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * 根据json字符串数组创建对象列表
     * @param arrayStr
     * @return
     */
    public static ArrayList<PromotionDetail> parseJsonArray(String arrayStr){

        // Malformed array text returns null.
        ArrayList<PromotionDetail> ret = null;
        try{
            JSONArray array = new JSONArray(arrayStr);

            ret = parseJsonArray(array);
        }catch (JSONException e){
            e.printStackTrace();
        }


        return ret;
    }

    /**
     * 根据json array 创建对象列表
     * @param array
     * @return
     */
    public static ArrayList<PromotionDetail> parseJsonArray(JSONArray array){

        ArrayList<PromotionDetail> ret = null;

        if(null == array){
            return null;
        }

        ret = new ArrayList<PromotionDetail>();

        for(int i = 0; i < array.length(); i++){
            PromotionDetail temp = null;
            try {
                // Non-object elements are skipped after getJSONObject throws.
                temp = PromotionDetail.parseJson(array.getJSONObject(i));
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
            map.put("id",  Id);
            map.put("promotion_name", PromotionName);
            // put rejects a NaN or infinite Double with JSONException, which makes toJson return
            // null; a null DiscountFee just omits the key.
            map.put("discount_fee", DiscountFee);
            map.put("gift_item_name", GiftItemName);
            map.put("gift_item_id", GiftItemId);
            map.put("gift_item_num", GiftItemNum);
            map.put("promotion_desc", PromotionDesc);
            map.put("promotion_id", PromotionId);

            ret = map.toString();

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return ret;
    }


    @Override
    public String toString(){

        // The string form is the JSON text, or null if serialization failed.
        return toJson();
    }
}
