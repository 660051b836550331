/*
 * Shipping template entity whose fee list is held as TopFee items. parseJson reads the scalar
 * fields, the doubly nested fee list through TopFee.parseJsonArray, and the created and modified
 * dates through the inherited parseDate. toJson writes the same keys back and rebuilds the nesting
 * with toJSONArrayObject, so its output can be parsed again. The String overloads delegate to the
 * JSONObject and JSONArray ones, and JSON errors are printed and swallowed.
 */
package shopowner.taobao.com.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import shopowner.taobao.com.util.StringUtils;

public class DeliveryTemplate extends TaobaoEntity implements Serializable  {

    public Long TemplateId;
    public String Name;
    public Long Assumer;
    public Long Valuation;
    /**
     * Stays null when the JSON has no usable fee_list.
     */
    public ArrayList<TopFee> FeeList;
    public String Supports;
    public Date Created;
    public Date Modified;
    public String Address;
    public Long ConsignAreaId;

    public static DeliveryTemplate parseJson(String json)
    {
        DeliveryTemplate result = null;
        if(json!=null)
        {
            try
            {

                JSONObject obj=new JSONObject(json);
                result = parseJson(obj);
            }  catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }
    public static DeliveryTemplate parseJson(JSONObject obj) {
        if(obj==null) return null;
        DeliveryTemplate result = new DeliveryTemplate();
        // template_id, name, assumer and valuation are read first, so they keep their values even
        // when a later key fails.
        try {
            if(!obj.isNull("template_id"))
                result.TemplateId = obj.getLong("template_id");
            if(!obj.isNull("name"))
                result.Name = obj.getString("name");
            if(!obj.isNull("assumer"))
                result.Assumer = obj.getLong("assumer");
            if(!obj.isNull("valuation"))
                result.Valuation = obj.getLong("valuation");
            // The fee list is nested: an object under "fee_list" holds the array under "fee_list".
            // getJSONObject and getJSONArray throw when their value is absent or of another type.
            // When that happens, parsing ends here and supports through consign_area_id stay null.
            if(!obj.isNull("fee_list")){
                JSONObject objFeeList = obj.getJSONObject("fee_list");
                if(objFeeList != null){
                    JSONArray objFeeListArray = objFeeList.getJSONArray("fee_list");
                    if(objFeeListArray != null){
                        result.FeeList = TopFee.parseJsonArray(objFeeListArray);
                    }
                }
            }
            if(!obj.isNull("supports"))
                result.Supports = obj.getString("supports");
            if(!obj.isNull("created"))
                result.Created = parseDate(obj.get("created"));
            if(!obj.isNull("modified"))
                result.Modified = parseDate(obj.get("modified"));
            if(!obj.isNull("address"))
                result.Address = obj.getString("address");
            if(!obj.isNull("consign_area_id"))
                result.ConsignAreaId = obj.getLong("consign_area_id");
        } catch (JSONException exp) {
            exp.printStackTrace();
        }
        return result;
    }


    public static ArrayList<DeliveryTemplate> parseJsonArray(String json)
    {
        ArrayList<DeliveryTemplate> result = null;
        try {
            // The text must be a top-level JSON array; an object or malformed text prints the
            // error and yields null.
            JSONArray array = new JSONArray(json);
            result = parseJsonArray(array);

        }  catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }
    public  static ArrayList<DeliveryTemplate> parseJsonArray(JSONArray array) {
        ArrayList<DeliveryTemplate> result = null;
        if(array==null)
            return result;
        // An empty array gives an empty list, not null.
        result = new ArrayList<DeliveryTemplate>();
        for(int i=0;i<array.length();++i)
        {
            DeliveryTemplate item = null;
            try {
                // An element that is not an object is printed and left out of the list.
                item=parseJson(array.getJSONObject(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (item != null)
                result.add(item);
        }

        return result;
    }
    /**
     * fee_list is written inside the inner object that parseJson reads.
     * Dates use "yyyy-MM-dd HH:mm:ss". Null fields are left out because put removes their keys.
     * Returns null if building fails.
     */
    @Override
    public String toJson() {
        JSONObject result = new JSONObject();
        try {

            // Keys match those parseJson reads one for one, so output from here can be fed back to
            // it.
            result.put("template_id", this.TemplateId);
            result.put("name",this.Name);
            result.put("assumer",this.Assumer);
            result.put("valuation",this.Valuation);
            result.put("fee_list",toJSONArrayObject("fee_list", this.FeeList));
            result.put("supports",this.Supports);
            result.put("created", StringUtils.formatDateTime(this.Created, "yyyy-MM-dd HH:mm:ss"));
            result.put("modified",StringUtils.formatDateTime(this.Modified, "yyyy-MM-dd HH:mm:ss"));
            result.put("address",this.Address);
            result.put("consign_area_id",this.ConsignAreaId);

            return result.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public String toString() {
        // Returns the JSON text, or null when toJson fails.
        return toJson();
    }
}
