/*
 * Converts partner company details between the API's JSON and seven public fields. The string
 * overloads parse text and delegate to the object overloads, and the array overload calls
 * parseJson for each element. toJson writes back the same keys. Failures are printed and become
 * null results or skipped elements.
 */
package shopowner.taobao.com.domain;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 合作公司详细信息
 */
public class PartnerDetail extends TaobaoEntity implements Serializable {
    /**
     * 公司编码
     */
    public String CompanyCode;

    /**
     * 账号
     */
    public String AccountNo;

    /**
     * wangwang_id
     */
    public String WangwangId;

    /**
     * 全称
     */
    public String FullName;

    /**
     * 公司名称
     */
    public String CompanyName;

    /**
     * 公司ID
     */
    public Long CompanyId;

    /**
     * reg_mail_no
     */
    public String RegMailNo;

    /***************************************helper method
     * */

    /**
     * 通用json  string 创建PartnerDetail
     * @param jsonStr
     * @return
     */
    public static PartnerDetail parseJson(String jsonStr){
        // Null input returns null; text that is not a JSON object is printed and also gives null.
        PartnerDetail ret = null;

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
     * 通用json 对象来构造对象
     * @param obj
     * @return
     */
    public static  PartnerDetail parseJson(JSONObject obj){

        PartnerDetail ret = null;

        if(null == obj){
            return null;
        }

        ret = new PartnerDetail();
        try {
            // Missing or JSON-null keys leave their fields null. company_id is the only numeric
            // field, so a non-numeric value there throws and leaves full_name, company_name,
            // wangwang_id and reg_mail_no unset, while the partly filled object is still returned.
            if(!obj.isNull("account_no"))
                ret.AccountNo = obj.getString("account_no");

            if(!obj.isNull("company_code"))
                ret.CompanyCode = obj.getString("company_code");

            if(!obj.isNull("company_id"))
                ret.CompanyId = obj.getLong("company_id");

            if(!obj.isNull("full_name"))
                ret.FullName = obj.getString("full_name");

            if(!obj.isNull("company_name"))
                ret.CompanyName = obj.getString("company_name");

            if(!obj.isNull("wangwang_id"))
                ret.WangwangId = obj.getString("wangwang_id");

            if(!obj.isNull("reg_mail_no"))
                ret.RegMailNo = obj.getString("reg_mail_no");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * 通过json  string 创建PartnerDetail列表。
     * @param arrayStr
     * @return
     */
    public static ArrayList<PartnerDetail> parseJsonArray(String arrayStr){

        // Text that is not a JSON array gives null, not an empty list.
        ArrayList<PartnerDetail> ret = null;
        try{
            JSONArray array = new JSONArray(arrayStr);

            ret = parseJsonArray(array);
        }catch (JSONException e){
            e.printStackTrace();
        }


        return ret;
    }


    /**
     * 通过json  数组创建partner detail列表
     * @param array
     * @return
     */
    public static ArrayList<PartnerDetail> parseJsonArray(JSONArray array){

        ArrayList<PartnerDetail> ret = null;

        if(null == array){
            return null;
        }

        ret = new ArrayList<PartnerDetail>();

        for(int i = 0; i < array.length(); i++){
            PartnerDetail temp = null;
            try {
                // Elements that are not objects make getJSONObject throw and are skipped, so the
                // list may be shorter than the array; an empty array gives an empty list.
                temp = PartnerDetail.parseJson(array.getJSONObject(i));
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
     * 转换为json 字符串
     * @return
     */
    @Override
    public String toJson(){

        String ret = null;
        JSONObject map = new JSONObject();
        try {
            // Null fields are dropped by put rather than written as JSON null, and the keys match
            // the ones parseJson reads.
            map.put("account_no", AccountNo);
            map.put("company_code", CompanyCode);
            map.put("company_id", CompanyId);
            map.put("full_name", FullName);
            map.put("company_name", CompanyName);
            map.put("wangwang_id", WangwangId);
            map.put("reg_mail_no", RegMailNo);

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
