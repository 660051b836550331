/*
 * Holds one subscription record and converts it to and from JSON with snake_case keys. parseJson
 * fills only the keys that are present and not null, and it reads deadline through the inherited
 * parseDate. toJson writes all nine fields back with the deadline formatted as yyyy-MM-dd
 * HH:mm:ss, and toString returns that same text. The array overloads give null for malformed text
 * and skip elements that are not objects.
 */
package shopowner.taobao.com.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import shopowner.taobao.com.util.StringUtils;

public class ArticleSub extends TaobaoEntity implements Serializable  {

    public String Nick;
    public String ArticleName;
    public String ArticleCode;
    public String ItemName;
    public String ItemCode;
    public Date Deadline;
    public Long Status;
    public Boolean Autosub;
    public Boolean ExpireNotice;

    public static ArticleSub parseJson(String json)
    {
        ArticleSub result = null;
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
        // Null for null text or for text that is not a JSON object.
        return result;
    }
    public static ArticleSub parseJson(JSONObject obj) {
        if(obj==null) return null;
        ArticleSub result = new ArticleSub();
        // Keys are read in order; the first one with an unreadable type ends parsing and leaves
        // every later field null.
        try {
            if(!obj.isNull("nick"))
                result.Nick = obj.getString("nick");
            if(!obj.isNull("article_name"))
                result.ArticleName = obj.getString("article_name");
            if(!obj.isNull("article_code"))
                result.ArticleCode = obj.getString("article_code");
            if(!obj.isNull("item_name"))
                result.ItemName = obj.getString("item_name");
            if(!obj.isNull("item_code"))
                result.ItemCode = obj.getString("item_code");
            if(!obj.isNull("deadline"))
                result.Deadline = parseDate(obj.get("deadline"));
            if(!obj.isNull("status"))
                result.Status = obj.getLong("status");
            if(!obj.isNull("autosub"))
                result.Autosub = obj.getBoolean("autosub");
            if(!obj.isNull("expire_notice"))
                result.ExpireNotice =  obj.getBoolean("expire_notice");
        } catch (JSONException exp) {
            exp.printStackTrace();
        }
        return result;
    }


    public static ArrayList<ArticleSub> parseJsonArray(String json)
    {
        ArrayList<ArticleSub> result = null;
        try {
            JSONArray array = new JSONArray(json);
            result = parseJsonArray(array);

        }  catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }
    public  static ArrayList<ArticleSub> parseJsonArray(JSONArray array) {
        ArrayList<ArticleSub> result = null;
        if(array==null)
            return result;
        result = new ArrayList<ArticleSub>();
        for(int i=0;i<array.length();++i)
        {
            ArticleSub item = null;
            try {
                // An element that is not an object throws here and is skipped.
                item=parseJson(array.getJSONObject(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (item != null)
                result.add(item);
        }

        return result;
    }
    @Override
    public String toJson() {
        JSONObject result = new JSONObject();
        try {

            result.put("nick", this.Nick);
            result.put("article_name",this.ArticleName);
            result.put("article_code",this.ArticleCode);
            result.put("item_name",this.ItemName);
            result.put("item_code",this.ItemCode);
            result.put("deadline", StringUtils.formatDateTime(this.Deadline, "yyyy-MM-dd HH:mm:ss"));
            result.put("status",this.Status);
            result.put("autosub",this.Autosub);
            result.put("expire_notice",this.ExpireNotice);

            return result.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public String toString() {
        // Returns JSON text, so logging an instance prints its fields; it is null when toJson
        // fails.
        return toJson();
    }

}
