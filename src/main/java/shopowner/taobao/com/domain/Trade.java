/*
 * Maps a trade record between its snake_case JSON form and the public fields of a Trade, in both
 * directions. The string parser turns text into a JSONObject and hands it to the object parser,
 * which fills each field only when its key is present and not JSON null. The array parsers repeat
 * that for each element and drop elements that fail. toJson writes the same key names back,
 * formatting dates as yyyy-MM-dd HH:mm:ss and wrapping the three nested lists through the
 * inherited toJSONArrayObject; toString returns that text. The parsers report a JSONException by
 * printing its stack trace and returning null or a partial result instead of rethrowing it.
 */
package shopowner.taobao.com.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import shopowner.taobao.com.entity.LocalTrade;
import shopowner.taobao.com.util.StringUtils;

/**
 * 该类表示一个交易。
 */
public class Trade extends TaobaoEntity implements Serializable {

	/**
	 * Leaves every field null except Detailed, which starts false; parseJson builds on this state
	 * and sets only the keys it finds.
	 */
	public Trade(){

	}

	/**
	 * Returns null for null input or for text that is not a JSON object, and a syntax error is
	 * only printed; otherwise the result comes from the JSONObject overload below.
	 */
	public static Trade parseJson(String json) {
		Trade entity = null;
		if (json != null) {
			try {
				JSONObject obj = new JSONObject(json);
				entity = parseJson(obj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return entity;
	}

	/**
	 * Reads the keys top to bottom in the order written here, and an absent or JSON-null key
	 * leaves its field null. If a value has the wrong type, its getter throws and the catch at the
	 * end stops parsing at that key. The trade is still returned with only the earlier fields set,
	 * so a non-null result does not mean every field was read. Example: the string "abc" under
	 * "num" leaves Tid set, while Num and every field after it stay null.
	 */
	public static Trade parseJson(JSONObject obj) {
		Trade entity = null;
		if (obj != null) {
			entity = new Trade();
			try {

				if (!obj.isNull("tid")) {
					entity.Tid = obj.getLong("tid");
				}
				if (!obj.isNull("num")) {
					entity.Num = obj.getLong("num");
				}
				if (!obj.isNull("num_iid")) {
					entity.NumIid = obj.getLong("num_iid");
				}
				if (!obj.isNull("status")) {
					entity.Status = obj.getString("status");
				}
				if (!obj.isNull("title")) {
					entity.Title = obj.getString("title");
				}
				if (!obj.isNull("type")) {
					entity.Type = obj.getString("type");
				}
				if (!obj.isNull("price")) {
					entity.Price = obj.getString("price");
				}
				if (!obj.isNull("seller_cod_fee")) {
					entity.SellerCodFee = obj.getString("seller_cod_fee");
				}
				if (!obj.isNull("discount_fee")) {
					entity.DiscountFee = obj.getString("discount_fee");
				}
				if (!obj.isNull("point_fee")) {
					entity.PointFee = obj.getLong("point_fee");
				}
				if (!obj.isNull("has_post_fee")) {
					entity.HasPostFee = obj.getBoolean("has_post_fee");
				}
				if (!obj.isNull("total_fee")) {
					entity.TotalFee = obj.getString("total_fee");
				}
				if (!obj.isNull("is_lgtype")) {
					entity.IsLgtype = obj.getBoolean("is_lgtype");
				}
				if (!obj.isNull("is_brand_sale")) {
					entity.IsBrandSale = obj.getBoolean("is_brand_sale");
				}
				if (!obj.isNull("is_force_wlb")) {
					entity.IsForceWlb = obj.getBoolean("is_force_wlb");
				}
				if (!obj.isNull("lg_aging")) {
					entity.LgAging = obj.getString("lg_aging");
				}
				if (!obj.isNull("lg_aging_type")) {
					entity.LgAgingType = obj.getString("lg_aging_type");
				}
				// The raw value, string or number, is handed to the inherited parseDate, so the
				// rules for turning it into a Date live there and not in this method.
				if (!obj.isNull("created")) {
					entity.Created = parseDate(obj.get("created"));
				}
				if (!obj.isNull("pay_time")) {
					entity.PayTime = parseDate(obj.get("pay_time"));
				}
				if (!obj.isNull("modified")) {
					entity.Modified = parseDate(obj.get("modified"));
				}
				if (!obj.isNull("end_time")) {
					entity.EndTime = parseDate(obj.get("end_time"));
				}
				if (!obj.isNull("buyer_message")) {
					entity.BuyerMessage = obj.getString("buyer_message");
				}
				if (!obj.isNull("alipay_id")) {
					entity.AlipayId = obj.getLong("alipay_id");
				}
				if (!obj.isNull("alipay_no")) {
					entity.AlipayNo = obj.getString("alipay_no");
				}
				if (!obj.isNull("alipay_url")) {
					entity.AlipayUrl = obj.getString("alipay_url");
				}
				if (!obj.isNull("buyer_memo")) {
					entity.BuyerMemo = obj.getString("buyer_memo");
				}
				if (!obj.isNull("buyer_flag")) {
					entity.BuyerFlag = obj.getLong("buyer_flag");
				}
				if (!obj.isNull("seller_memo")) {
					entity.SellerMemo = obj.getString("seller_memo");
				}
				if (!obj.isNull("seller_flag")) {
					entity.SellerFlag = obj.getLong("seller_flag");
				}
				if (!obj.isNull("invoice_name")) {
					entity.InvoiceName = obj.getString("invoice_name");
				}
				if (!obj.isNull("buyer_nick")) {
					entity.BuyerNick = obj.getString("buyer_nick");
				}
				if (!obj.isNull("buyer_area")) {
					entity.BuyerArea = obj.getString("buyer_area");
				}
				if (!obj.isNull("buyer_email")) {
					entity.BuyerEmail = obj.getString("buyer_email");
				}
				if (!obj.isNull("has_yfx")) {
					entity.HasYfx = obj.getBoolean("has_yfx");
				}
				if (!obj.isNull("yfx_fee")) {
					entity.YfxFee = obj.getString("yfx_fee");
				}
				if (!obj.isNull("yfx_id")) {
					entity.YfxId = obj.getString("yfx_id");
				}
				if (!obj.isNull("has_buyer_message")) {
					entity.HasBuyerMessage = obj.getBoolean("has_buyer_message");
				}
				if (!obj.isNull("area_id")) {
					entity.AreaId = obj.getString("area_id");
				}
				if (!obj.isNull("credit_card_fee")) {
					entity.CreditCardFee = obj.getString("credit_card_fee");
				}
				if (!obj.isNull("nut_feature")) {
					entity.NutFeature = obj.getString("nut_feature");
				}
				if (!obj.isNull("step_trade_status")) {
					entity.StepTradeStatus = obj.getString("step_trade_status");
				}
				if (!obj.isNull("step_paid_fee")) {
					entity.StepPaidFee = obj.getString("step_paid_fee");
				}
				if (!obj.isNull("mark_desc")) {
					entity.MarkDesc = obj.getString("mark_desc");
				}
				if (!obj.isNull("eticket_ext")) {
					entity.EticketExt = obj.getString("eticket_ext");
				}
				if (!obj.isNull("shipping_type")) {
					entity.ShippingType = obj.getString("shipping_type");
				}
				if (!obj.isNull("buyer_cod_fee")) {
					entity.BuyerCodFee = obj.getString("buyer_cod_fee");
				}
				if (!obj.isNull("express_agency_fee")) {
					entity.ExpressAgencyFee = obj.getString("express_agency_fee");
				}
				if (!obj.isNull("adjust_fee")) {
					entity.AdjustFee = obj.getString("adjust_fee");
				}
				if (!obj.isNull("buyer_obtain_point_fee")) {
					entity.BuyerObtainPointFee = obj.getLong("buyer_obtain_point_fee");
				}
				if (!obj.isNull("cod_fee")) {
					entity.CodFee = obj.getString("cod_fee");
				}
				if (!obj.isNull("trade_from")) {
					entity.TradeFrom = obj.getString("trade_from");
				}
				if (!obj.isNull("alipay_warn_msg")) {
					entity.AlipayWarnMsg = obj.getString("alipay_warn_msg");
				}
				if (!obj.isNull("cod_status")) {
					entity.CodStatus = obj.getString("cod_status");
				}
				if (!obj.isNull("can_rate")) {
					entity.CanRate = obj.getBoolean("can_rate");
				}
				// Nested lists arrive wrapped: "service_orders" must be an object whose
				// "service_order" member is an array. getJSONObject and getJSONArray throw when
				// the shape differs or the inner key is missing, and that ends parsing through the
				// catch like any other type mismatch.
				if (!obj.isNull("service_orders")) {
					JSONObject objServiceOrders = obj.getJSONObject("service_orders");
					if (objServiceOrders != null) {
						JSONArray objServiceOrdersArray = objServiceOrders.getJSONArray("service_order");
						if (objServiceOrdersArray != null) {
							entity.ServiceOrders = ServiceOrder.parseJsonArray(objServiceOrdersArray);

						}
					}
				}
				if (!obj.isNull("commission_fee")) {
					entity.CommissionFee = obj.getString("commission_fee");
				}
				if (!obj.isNull("trade_memo")) {
					entity.TradeMemo = obj.getString("trade_memo");
				}
				if (!obj.isNull("buyer_rate")) {
					entity.BuyerRate = obj.getBoolean("buyer_rate");
				}
				if (!obj.isNull("seller_nick")) {
					entity.SellerNick = obj.getString("seller_nick");
				}
				if (!obj.isNull("iid")) {
					entity.Iid = obj.getString("iid");
				}
				if (!obj.isNull("pic_path")) {
					entity.PicPath = obj.getString("pic_path");
				}
				if (!obj.isNull("payment")) {
					entity.Payment = obj.getString("payment");
				}
				if (!obj.isNull("snapshot_url")) {
					entity.SnapshotUrl = obj.getString("snapshot_url");
				}
				if (!obj.isNull("snapshot")) {
					entity.Snapshot = obj.getString("snapshot");
				}
				if (!obj.isNull("seller_rate")) {
					entity.SellerRate = obj.getBoolean("seller_rate");
				}
				if (!obj.isNull("real_point_fee")) {
					entity.RealPointFee = obj.getLong("real_point_fee");
				}
				if (!obj.isNull("post_fee")) {
					entity.PostFee = obj.getString("post_fee");
				}
				if (!obj.isNull("buyer_alipay_no")) {
					entity.BuyerAlipayNo = obj.getString("buyer_alipay_no");
				}
				if (!obj.isNull("receiver_name")) {
					entity.ReceiverName = obj.getString("receiver_name");
				}
				if (!obj.isNull("receiver_state")) {
					entity.ReceiverState = obj.getString("receiver_state");
				}
				if (!obj.isNull("receiver_city")) {
					entity.ReceiverCity = obj.getString("receiver_city");
				}
				if (!obj.isNull("receiver_district")) {
					entity.ReceiverDistrict = obj.getString("receiver_district");
				}
				if (!obj.isNull("receiver_address")) {
					entity.ReceiverAddress = obj.getString("receiver_address");
				}
				if (!obj.isNull("receiver_zip")) {
					entity.ReceiverZip = obj.getString("receiver_zip");
				}
				if (!obj.isNull("receiver_mobile")) {
					entity.ReceiverMobile = obj.getString("receiver_mobile");
				}
				if (!obj.isNull("receiver_phone")) {
					entity.ReceiverPhone = obj.getString("receiver_phone");
				}
				if (!obj.isNull("consign_time")) {
					entity.ConsignTime = parseDate(obj.get("consign_time"));
				}
				if (!obj.isNull("seller_alipay_no")) {
					entity.SellerAlipayNo = obj.getString("seller_alipay_no");
				}
				if (!obj.isNull("seller_mobile")) {
					entity.SellerMobile = obj.getString("seller_mobile");
				}
				if (!obj.isNull("seller_phone")) {
					entity.SellerPhone = obj.getString("seller_phone");
				}
				if (!obj.isNull("seller_name")) {
					entity.SellerName = obj.getString("seller_name");
				}
				if (!obj.isNull("seller_email")) {
					entity.SellerEmail = obj.getString("seller_email");
				}
				if (!obj.isNull("available_confirm_fee")) {
					entity.AvailableConfirmFee = obj.getString("available_confirm_fee");
				}
				if (!obj.isNull("received_payment")) {
					entity.ReceivedPayment = obj.getString("received_payment");
				}
				if (!obj.isNull("timeout_action_time")) {
					entity.TimeoutActionTime = parseDate(obj.get("timeout_action_time"));
				}
				// The key is spelled "is_3D" with an upper-case D, the same spelling toJson
				// writes; org.json key lookup is case-sensitive, so "is_3d" would be ignored.
				if (!obj.isNull("is_3D")) {
					entity.Is3d = obj.getBoolean("is_3D");
				}
				// Sub-orders use the same wrapper shape as service orders: an "orders" object
				// holding an "order" array.
				if (!obj.isNull("orders")) {
					JSONObject objOrders = obj.getJSONObject("orders");
					if (objOrders != null) {
						JSONArray objOrdersArray = objOrders.getJSONArray("order");
						if (objOrdersArray != null) {
							entity.Orders = Order.parseJsonArray(objOrdersArray);

						}
					}
				}
				if (!obj.isNull("promotion")) {
					entity.Promotion = obj.getString("promotion");
				}
				// Promotion details follow the same wrapper shape, a "promotion_details" object
				// holding a "promotion_detail" array, and they are the last key read, so any
				// earlier failure leaves them null.
				if (!obj.isNull("promotion_details")) {
					JSONObject objPromotionDetails = obj.getJSONObject("promotion_details");
					if (objPromotionDetails != null) {
						JSONArray objPromotionDetailsArray = objPromotionDetails.getJSONArray("promotion_detail");
						if (objPromotionDetailsArray != null) {
							entity.PromotionDetails = PromotionDetail.parseJsonArray(objPromotionDetailsArray);

						}
					}
				}
			} catch (JSONException exp) {
				// Only printing and then falling through to return keeps the partly filled entity,
				// rather than discarding it for null.
				exp.printStackTrace();
			}
		}
		return entity;
	}

	/**
	 * Returns null, not an empty list, when the text is not a JSON array; a top-level object that
	 * wraps the array also fails here.
	 */
	public static ArrayList<Trade> parseJsonArray(String json) {
		ArrayList<Trade> items = null;
		try {
			JSONArray array = new JSONArray(json);
			items = parseJsonArray(array);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return items;
	}

	/**
	 * A null array gives null and an empty array gives an empty list. An element that is not a
	 * JSON object makes getJSONObject throw and is skipped, so the result can be shorter than the
	 * input and positions need not line up. An element that parses only partly is still kept,
	 * because parseJson returns it non-null.
	 */
	public static ArrayList<Trade> parseJsonArray(JSONArray array) {
		ArrayList<Trade> entities = null;
		if (array != null) {
			entities = new ArrayList<Trade>();
			for (int i = 0; i < array.length(); i++) {
				Trade item = null;
				try {
					item = Trade.parseJson(array.getJSONObject(i));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (item != null) {
					entities.add(item);
				}
			}
		}
		return entities;
	}

	/**
	 * Writes every field under the key parseJson reads for it. org.json's put removes a key whose
	 * value is null, so unset fields are left out and a later parseJson leaves them null again.
	 * Dates pass through StringUtils.formatDateTime with the pattern yyyy-MM-dd HH:mm:ss, which
	 * carries no milliseconds. The method returns null if any put throws.
	 */
	@Override
	public String toJson() {
		String json = null;
		JSONObject map = new JSONObject();
		try {
			map.put("tid", this.Tid);
			map.put("num", this.Num);
			map.put("num_iid", this.NumIid);
			map.put("status", this.Status);
			map.put("title", this.Title);
			map.put("type", this.Type);
			map.put("price", this.Price);
			map.put("seller_cod_fee", this.SellerCodFee);
			map.put("discount_fee", this.DiscountFee);
			map.put("point_fee", this.PointFee);
			map.put("has_post_fee", this.HasPostFee);
			map.put("total_fee", this.TotalFee);
			map.put("is_lgtype", this.IsLgtype);
			map.put("is_brand_sale", this.IsBrandSale);
			map.put("is_force_wlb", this.IsForceWlb);
			map.put("lg_aging", this.LgAging);
			map.put("lg_aging_type", this.LgAgingType);
			map.put("created", StringUtils.formatDateTime(this.Created, "yyyy-MM-dd HH:mm:ss"));
			map.put("pay_time", StringUtils.formatDateTime(this.PayTime, "yyyy-MM-dd HH:mm:ss"));
			map.put("modified", StringUtils.formatDateTime(this.Modified, "yyyy-MM-dd HH:mm:ss"));
			map.put("end_time", StringUtils.formatDateTime(this.EndTime, "yyyy-MM-dd HH:mm:ss"));
			map.put("buyer_message", this.BuyerMessage);
			map.put("alipay_id", this.AlipayId);
			map.put("alipay_no", this.AlipayNo);
			map.put("alipay_url", this.AlipayUrl);
			map.put("buyer_memo", this.BuyerMemo);
			map.put("buyer_flag", this.BuyerFlag);
			map.put("seller_memo", this.SellerMemo);
			map.put("seller_flag", this.SellerFlag);
			map.put("invoice_name", this.InvoiceName);
			map.put("buyer_nick", this.BuyerNick);
			map.put("buyer_area", this.BuyerArea);
			map.put("buyer_email", this.BuyerEmail);
			map.put("has_yfx", this.HasYfx);
			map.put("yfx_fee", this.YfxFee);
			map.put("yfx_id", this.YfxId);
			map.put("has_buyer_message", this.HasBuyerMessage);
			map.put("area_id", this.AreaId);
			map.put("credit_card_fee", this.CreditCardFee);
			map.put("nut_feature", this.NutFeature);
			map.put("step_trade_status", this.StepTradeStatus);
			map.put("step_paid_fee", this.StepPaidFee);
			map.put("mark_desc", this.MarkDesc);
			map.put("eticket_ext", this.EticketExt);
			map.put("shipping_type", this.ShippingType);
			map.put("buyer_cod_fee", this.BuyerCodFee);
			map.put("express_agency_fee", this.ExpressAgencyFee);
			map.put("adjust_fee", this.AdjustFee);
			map.put("buyer_obtain_point_fee", this.BuyerObtainPointFee);
			map.put("cod_fee", this.CodFee);
			map.put("trade_from", this.TradeFrom);
			map.put("alipay_warn_msg", this.AlipayWarnMsg);
			map.put("cod_status", this.CodStatus);
			map.put("can_rate", this.CanRate);
			// The list goes in with the inner key "service_order", the same key parseJson looks
			// for inside the "service_orders" object; "order" and "promotion_detail" below pair
			// the same way.
			map.put("service_orders", toJSONArrayObject("service_order", this.ServiceOrders));
			map.put("commission_fee", this.CommissionFee);
			map.put("trade_memo", this.TradeMemo);
			map.put("buyer_rate", this.BuyerRate);
			map.put("seller_nick", this.SellerNick);
			map.put("iid", this.Iid);
			map.put("pic_path", this.PicPath);
			map.put("payment", this.Payment);
			map.put("snapshot_url", this.SnapshotUrl);
			map.put("snapshot", this.Snapshot);
			map.put("seller_rate", this.SellerRate);
			map.put("real_point_fee", this.RealPointFee);
			map.put("post_fee", this.PostFee);
			map.put("buyer_alipay_no", this.BuyerAlipayNo);
			map.put("receiver_name", this.ReceiverName);
			map.put("receiver_state", this.ReceiverState);
			map.put("receiver_city", this.ReceiverCity);
			map.put("receiver_district", this.ReceiverDistrict);
			map.put("receiver_address", this.ReceiverAddress);
			map.put("receiver_zip", this.ReceiverZip);
			map.put("receiver_mobile", this.ReceiverMobile);
			map.put("receiver_phone", this.ReceiverPhone);
			map.put("consign_time", StringUtils.formatDateTime(this.ConsignTime, "yyyy-MM-dd HH:mm:ss"));
			map.put("seller_alipay_no", this.SellerAlipayNo);
			map.put("seller_mobile", this.SellerMobile);
			map.put("seller_phone", this.SellerPhone);
			map.put("seller_name", this.SellerName);
			map.put("seller_email", this.SellerEmail);
			map.put("available_confirm_fee", this.AvailableConfirmFee);
			map.put("received_payment", this.ReceivedPayment);
			map.put("timeout_action_time", StringUtils.formatDateTime(this.TimeoutActionTime, "yyyy-MM-dd HH:mm:ss"));
			map.put("is_3D", this.Is3d);
			map.put("orders", toJSONArrayObject("order", this.Orders));
			map.put("promotion", this.Promotion);
			map.put("promotion_details", toJSONArrayObject("promotion_detail", this.PromotionDetails));

			json = map.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * Because it delegates to toJson, toString returns null when toJson fails, and it builds the
	 * full JSON text, nested lists included, on every call.
	 */
	@Override
	public String toString() {
		return toJson();
	}

	/**
	 * Every field is a boxed or reference type, so null can mean the key was absent. Money amounts
	 * such as Price and the fees are kept as the strings received, while point counts and flags
	 * are Long.
	 */
	public String Type; // 交易类型
	public String Status; // 交易状态
	public String Title; // 交易标题
	public String Price; // 价格
	public String SellerCodFee; // 卖家cod邮费
	public String DiscountFee; // 卖家给买家的优惠
	public Long PointFee; // 买家使用积分
	public Boolean HasPostFee; // 是否包含邮费。 true:包含邮费,false:不包含邮费
	public String TotalFee; // 总费用
	public Boolean IsLgtype;
	public Boolean IsBrandSale; // 是否品牌特卖订单
	public Boolean IsForceWlb;
	public String LgAging;
	public String LgAgingType;
	public Date Created; // 交易创建时间。格式:yyyy-MM-dd HH:mm:ss
	public Date PayTime; // 付款时间。格式:yyyy-MM-dd HH:mm:ss
	public Date Modified; // 交易修改时间。格式:yyyy-MM-dd HH:mm:ss
	public Date EndTime; // 交易完成时间。格式:yyyy-MM-dd HH:mm:ss
	public String BuyerMessage; // 买家留言
	public Long AlipayId; // 支付宝交易id
	public String AlipayNo; // 支付宝交易号
	public String AlipayUrl; // 支付宝交易详情url
	public String BuyerMemo; // 买家备注
	public String BuyerEmail; // 买家邮箱
	public Long BuyerFlag; // 买家备注旗帜
	public String SellerMemo; // 卖家备注
	public Long SellerFlag; // 卖家备注旗帜
	public String NutFeature;
	public String EticketExt; // JSON格式的数据
	public String ShippingType; // 物流方式
	public String BuyerCodFee; // 买家cod邮费
	public String ExpressAgencyFee; // 代办费
	public String AdjustFee; // 卖家手工调整金额
	public Long BuyerObtainPointFee; // 买家获得积分
	public String CodFee; // cod服务费
	public String TradeFrom; // 订单来源
	public String AlipayWarnMsg; // 支付宝警告信息
	public String CodStatus; // cod订单状态
	public Boolean CanRate; // 能否评价
	public ArrayList<ServiceOrder> ServiceOrders; // 消费型服务类订单
	public String CommissionFee; // 交易佣金
	public String TradeMemo; // 特别备注
	public Boolean BuyerRate; // 买家是否已评价
	public String SellerNick; // 卖家昵称
	public String Iid; // 商品id
	public String PicPath; // 商品图片
	public String Payment; // 买家实际支付金额
	public String SnapshotUrl; // 商品快照url地址
	public String Snapshot; // 商品快照属性
	public Boolean SellerRate; // 卖家是否已评价
	public Long RealPointFee; // 交易实际使用积分数
	public String PostFee; // 邮费
	public String BuyerAlipayNo; // 买家支付宝账号。
	public String ReceiverName; // 收货人的姓名。
	public String ReceiverState; // 收货人所在省份。
	public String ReceiverCity; // 收货人所在城市。
	public String ReceiverDistrict; // 收货人所在地区。
	public String ReceiverAddress; // 收货人的详细地址。
	public String ReceiverZip; // 收货人的邮编。
	public String ReceiverMobile; // 收货人的手机号码。
	public String ReceiverPhone; // 收货人的电话号码。
	public Date ConsignTime; // 卖家发货时间。格式:yyyy-MM-dd HH:mm:ss
	public String SellerMobile; // 卖家手机
	public String SellerPhone; // 卖家电话
	public String SellerName; // 卖家姓名
	public String SellerEmail; // 卖家邮箱
	public String AvailableConfirmFee; // 还可以确认收货的总金额
	public String ReceivedPayment; // 卖家实际收到的支付宝打款金额
	public Date TimeoutActionTime; // 超时操作时间。格式:yyyy-MM-dd HH:mm:ss
	public Boolean Is3d; // 是否为3D订单
	public ArrayList<Order> Orders; // 子订单列表
	public String Promotion; // 促销信息
	public ArrayList<PromotionDetail> PromotionDetails; // 优惠信息

	/**
	 * Neither parseJson nor toJson reads or writes Detailed or LocalTrade. Both keep their
	 * defaults after parsing, and their values are lost in a toJson-then-parseJson round trip.
	 */
	public Boolean Detailed = false; // 缺省为 false
	public String MarkDesc; // 标记描述
	public String StepPaidFee; // 分阶段付款的已付金额
	public String StepTradeStatus; // 分阶段付款的订单状态
	public String SellerAlipayNo; // 卖家支付宝账号
	public String CreditCardFee; // 信用卡支付额
	/**
	 * This field shares its name with its type LocalTrade; inside this class that simple name is
	 * still resolved as the type in type positions.
	 */
	public LocalTrade LocalTrade = null;
	public String AreaId; // 地区代码
	public Long Num; // 购买数量
	public Long NumIid; // 商品数字id
	public Boolean HasYfx;
	public String YfxFee;
	public String YfxId;
	public Boolean HasBuyerMessage; // 订单是否有买家留言。
	public String InvoiceName; // 发票抬头
	public String BuyerNick; // 买家昵称
	public String BuyerArea; // 买家所在地区
	/**
	 * Read from and written to "tid". The parser reads it first, so it is set even when a later
	 * key fails to parse.
	 */
	public Long Tid; // 交易ID

}
