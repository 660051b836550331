/*
 * Maps one sub-order of a trade between the JSON object the API returns and public fields, and
 * back again. The string overloads turn text into a JSONObject or JSONArray and hand it to the
 * object overloads, and parseJsonArray(JSONArray) calls parseJson(JSONObject) once per element.
 * toJson writes the same snake_case keys that parseJson reads, so its output can be fed back in,
 * and toString returns that text. Parse failures are printed and become a null result or a skipped
 * element rather than being thrown, so callers must check for null.
 */
package shopowner.taobao.com.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import shopowner.taobao.com.util.StringUtils;

/**
 * 交易子订单信息
 */
public class Order extends TaobaoEntity implements Serializable{
    /**
     * 子订单的交易状态 可选值:TRADE_NO_CREATE_PAY(没有创建支付宝交易),
     *                  WAIT_BUYER_PAY(等待买家付款),
     *                  SELLER_CONSIGNED_PART(卖家部分发货),
     *                  WAIT_SELLER_SEND_GOODS(等待卖家发货),
     *                  WAIT_BUYER_CONFIRM_GOODS(等待买家确认收货),
     *                  TRADE_BUYER_SIGNED(买家已签收),
     *                  TRADE_FINISHED(交易成功),
     *                  TRADE_CLOSED(付款以后用户退款成功，交易自动关闭),
     *                  TRADE_CLOSED_BY_TAOBAO(付款以前，卖家或买家主动关闭交易),
     *                  PAY_PENDING(国际信用卡支付付款确认中),
     *                  WAIT_PRE_AUTH_CONFIRM(0元购合约中);
     */
    public String Status;

    /**
     * 交易子订单编号
     */
    public Long Oid;

    /**
     * 子订单编号的外部编号
     */
    public String OuterIid;

    /**
     * 交易子订单购买的商品的数字ID
     */
    public Long NumIid;

    /**
     * 商品保存下来的快照url
     */
    public String SnapshotUrl;

    /**
     * 交易子订单购买的商品的名称
     */
    public String Title;

    /**
     * 交易子订单购买的商品编号
     */
    public String Iid;

    /**
     * 交易子订单购买的商品货品编号
     */
    public String SkuId;

    /**
     * 交易子订单购商品的外部编号
     */
    public String OuterSkuId;

    /**
     * 交易子订单中所购商品或虚拟物品的标价。该价格不优惠折扣。询价类交易标价默认为0，例如拍卖
     */
    public String Price;

    /**
     * 交易子订单中所购商品或虚拟物品的购买数量
     */
    public Long Num;

    /**
     * 交易订单购买的商品套餐ID。
     */
    public Long ItemMealId;

    /**
     * 交易订单购买的商品套餐名称
     */
    public String ItemMealName;

    /**
     * 卖家是否收过这个买家的评价。
     */
    public Boolean SellerRate;
    /**
     * 买家是否评价
     */
    public Boolean BuyerRate;
    /**
     * 卖家类型
     */
    public String SellerType;

    /**
     * 打折前的金额，必须是大于等于零的数字
     */
    public String TotalFee;

    /**
     * 子订单的实付金额,单位为元，精确到小数点后两位
     */
    public String Payment;

    /**
     * 折扣金额。单位为元，精确到小数点后两位。淘宝内部打折折扣金额请单独处理。
     */
    public String DiscountFee;

    /**
     * 手工调整金额。
     */
    public String AdjustFee;

    /**
     * 子订单最近修改时间
     */
    public Date Modified;

    /**
     * 子订单的结束时间
     */
    public Date EndTime;

    /**
     * 子订单的超时处理时间
     */
    public Date TimeoutActionTime;

    /**
     * 交易的来源。参看【数据字典 订单相关】
     */
    public String OrderFrom;

    /**
     * 子订单商品的销售属性
     */
    public String SkuPropertiesName;

    /**
     * 退款单号
     */
    public Long RefundId;

    /**
     * 是否是服务订单
     */
    public Boolean IsServiceOrder;

    /**
     * 买家昵称
     */
    public String BuyerNick;

    /**
     * 卖家昵称
     */
    public String SellerNick;
    /**
     * 第一张商品图片
     */
    public String PicPath;

    /**
     * 子订单的退款状态 可选值: NO_REFUND(没有退款), WAIT_SELLER_AGREE(买家已经申请退款，等待卖家同意),
     *                      WAIT_BUYER_RETURN_GOODS(卖家已经同意退款，等待买家退货),
     *                      WAIT_SELLER_CONFIRM_GOODS(买家已经退货，等待卖家确认收货),
     *                      SELLER_REFUSE_BUYER(卖家拒绝退款),
     *                      CLOSED(退款关闭),
     *                      SUCCESS(退款成功)
     */
    public String RefundStatus;

    /**
     * 商品类目ID
     */
    public Long Cid;
    /**
     * 商品属性快照，有卖家预设
     */
    public String Snapshot;

    /**
     * 是否虚假发货(交易超卖)
     */
    public Boolean IsOversold;

    /***************************************helper method
     * 根据json 的字符串生成Order对象
     * @param jsonStr
     * @return
     */
    public static Order parseJson(String jsonStr){

        // Null input returns null without parsing; text that is not a JSON object raises
        // JSONException, which is printed, so the method also returns null in that case.
        Order ret = null;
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
     * 根据json 对象生成Order对象
     * @param obj
     * @return
     */
    public static Order parseJson(JSONObject obj){

        // A null object yields null; any non-null object yields an Order, even one with no known
        // keys, in which case every field stays null.
        Order ret = null;

        if(null == obj){
            return null;
        }

        ret = new Order();
        try {
            // Each key is copied only when isNull is false, which covers both a missing key and an
            // explicit JSON null, so such fields keep their Java null instead of a default like 0
            // or false. All reads share one try block: if a value cannot be converted, for example
            // "num": "abc", getLong throws, the keys after it in this order are never read, and
            // the partly filled Order is still returned.
            if(!obj.isNull("oid"))
                ret.Oid = obj.getLong("oid");

            if(!obj.isNull("status"))
                ret.Status = obj.getString("status");

            if(!obj.isNull("iid"))
                ret.Iid = obj.getString("iid");

            if(!obj.isNull("title"))
                ret.Title = obj.getString("title");

            if(!obj.isNull("price"))
                ret.Price = obj.getString("price");

            if(!obj.isNull("num_iid"))
                ret.NumIid = obj.getLong("num_iid");

            if(!obj.isNull("item_meal_id"))
                ret.ItemMealId = obj.getLong("item_meal_id");

            if(!obj.isNull("sku_id"))
                ret.SkuId = obj.getString("sku_id");

            if(!obj.isNull("num"))
                ret.Num = obj.getLong("num");

            if(!obj.isNull("outer_sku_id"))
                ret.OuterSkuId = obj.getString("outer_sku_id");

            if(!obj.isNull("order_from"))
                ret.OrderFrom = obj.getString("order_from");

            if(!obj.isNull("total_fee"))
                ret.TotalFee = obj.getString("total_fee");

            if(!obj.isNull("payment"))
                ret.Payment = obj.getString("payment");

            if(!obj.isNull("discount_fee"))
                ret.DiscountFee = obj.getString("discount_fee");

            if(!obj.isNull("adjust_fee"))
                ret.AdjustFee = obj.getString("adjust_fee");

            // The raw value, whatever its JSON type, goes to the inherited parseDate helper;
            // end_time and timeout_action_time are read the same way.
            if(!obj.isNull("modified"))
                ret.Modified = parseDate(obj.get("modified"));

            if(!obj.isNull("sku_properties_name"))
                ret.SkuPropertiesName = obj.getString("sku_properties_name");

            if(!obj.isNull("refund_id"))
                ret.RefundId = obj.getLong("refund_id");

            // getBoolean also accepts the strings "true" and "false" in any letter case; any other
            // value throws and ends the copying at this key.
            if(!obj.isNull("is_oversold"))
                ret.IsOversold = obj.getBoolean("is_oversold");

            if(!obj.isNull("is_service_order"))
                ret.IsServiceOrder = obj.getBoolean("is_service_order");

            if(!obj.isNull("end_time"))
                ret.EndTime = parseDate(obj.get("end_time"));

            if(!obj.isNull("item_meal_name"))
                ret.ItemMealName = obj.getString("item_meal_name");

            if(!obj.isNull("pic_path"))
                ret.PicPath = obj.getString("pic_path");

            if(!obj.isNull("seller_nick"))
                ret.SellerNick = obj.getString("seller_nick");

            if(!obj.isNull("buyer_nick"))
                ret.BuyerNick = obj.getString("buyer_nick");

            if(!obj.isNull("refund_status"))
                ret.RefundStatus = obj.getString("refund_status");

            if(!obj.isNull("outer_iid"))
                ret.OuterIid = obj.getString("outer_iid");

            if(!obj.isNull("snapshot_url"))
                ret.SnapshotUrl = obj.getString("snapshot_url");

            if(!obj.isNull("snapshot"))
                ret.Snapshot = obj.getString("snapshot");

            if(!obj.isNull("timeout_action_time"))
                ret.TimeoutActionTime = parseDate(obj.get("timeout_action_time"));

            if(!obj.isNull("buyer_rate"))
                ret.BuyerRate = obj.getBoolean("buyer_rate");

            if(!obj.isNull("seller_rate"))
                ret.SellerRate = obj.getBoolean("seller_rate");

            if(!obj.isNull("seller_type"))
                ret.SellerType = obj.getString("seller_type");

            if(!obj.isNull("cid"))
                ret.Cid = obj.getLong("cid");
        } catch (JSONException e) {
            // Reaching here means some fields were left unset, and the object is returned anyway.
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * 根据json字符串数组，生成order 对象列表
     * @param arrayStr
     * @return
     */
    public static ArrayList<Order> parseJsonArray(String arrayStr){

        // Text that does not parse as a JSON array is printed and the method returns null rather
        // than an empty list.
        ArrayList<Order> ret = null;
        try{
            JSONArray array = new JSONArray(arrayStr);

            ret = parseJsonArray(array);
        }catch (JSONException e){
            e.printStackTrace();
        }


        return ret;
    }

    /**
     * 根据json数组，生成order 对象列表
     * @param array
     * @return
     */
    public static ArrayList<Order> parseJsonArray(JSONArray array){

        ArrayList<Order> ret = null;

        if(null == array){
            return null;
        }

        // An empty array yields an empty list, so a null result from this overload means only that
        // the array itself was null.
        ret = new ArrayList<Order>();

        for(int i = 0; i < array.length(); i++){
            Order temp = null;
            try {
                // getJSONObject throws for an element that is not an object, such as a number or
                // JSON null, and that element is skipped, so [order, 5, order] yields a list of
                // two Orders in their original order. parseJson never returns null for a non-null
                // object, so temp is null only after that exception.
                temp = Order.parseJson(array.getJSONObject(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if(null != temp){
                ret.add(temp);
            }
        }

        return  ret;
    }

    @Override
    public String toJson(){

        String ret = null;
        // JSONObject.put with a null value removes the key instead of writing JSON null, so unset
        // fields are left out of the output and parseJson leaves them null again on read.
        JSONObject map = new JSONObject();
        try {
            map.put("oid", Oid);
            map.put("status", Status);
            map.put("iid", Iid);
            map.put("title", Title);
            map.put("price", Price);
            map.put("num_iid", NumIid);
            map.put("item_meal_id", ItemMealId);
            map.put("sku_id", SkuId);
            map.put("num", Num);
            map.put("outer_sku_id", OuterSkuId);
            map.put("order_from", OrderFrom);
            map.put("total_fee", TotalFee);
            map.put("payment", Payment);
            map.put("discount_fee", DiscountFee);
            map.put("adjust_fee", AdjustFee);
            // Dates are written as text in the "yyyy-MM-dd HH:mm:ss" pattern through StringUtils
            // rather than as Date objects; end_time and timeout_action_time use the same pattern.
            map.put("modified", StringUtils.formatDateTime(Modified, "yyyy-MM-dd HH:mm:ss"));
            map.put("sku_properties_name", SkuPropertiesName);
            map.put("refund_id", RefundId);
            map.put("is_oversold", IsOversold);
            map.put("is_service_order", IsServiceOrder);
            map.put("end_time", StringUtils.formatDateTime(EndTime, "yyyy-MM-dd HH:mm:ss"));
            map.put("item_meal_name", ItemMealName);
            map.put("pic_path", PicPath);
            map.put("seller_nick", SellerNick);
            map.put("buyer_nick", BuyerNick);
            map.put("refund_status", RefundStatus);
            map.put("outer_iid", OuterIid);
            map.put("snapshot_url", SnapshotUrl);
            map.put("snapshot", Snapshot);
            map.put("timeout_action_time", StringUtils.formatDateTime(TimeoutActionTime, "yyyy-MM-dd HH:mm:ss"));
            map.put("buyer_rate", BuyerRate);
            map.put("seller_rate", SellerRate);
            map.put("seller_type", SellerType);
            map.put("cid", Cid);

            // ret is set only after every put succeeds; otherwise the exception is printed and
            // null is returned.
            ret = map.toString();

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return ret;
    }

    @Override
    public String toString(){

        // The JSON text doubles as the string form, so logging or concatenating an Order shows its
        // fields, or null if toJson failed.
        return toJson();
    }
}
