/*
 * Stand-in for the shop platform's TOP server (not to be had here): a small HTTP server on
 * loopback holding one seller's shop, read from shop.json beside this file. /router/rest
 * answers the API methods the app calls from and into that data, /tql runs TQL queries
 * through the same methods, /authorize plays the sign-in page (it sends the browser to the
 * app's callback address, or the one the app registered, with a token for the nick that signed
 * in; a paid app's user without a current subscription is refused) and /token refreshes a
 * token. Unknown methods, missing parameters and bad ids answer an error_response.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class TopServer {
	public JSONObject data;
	private final HttpServer server;
	private final Map<String, String> sessions = new HashMap<String, String>();
	/** Files attached to API calls, by parameter name, newest last. */
	public final List<byte[]> attachments = new ArrayList<byte[]>();
	private int counter;
	private static final int LATENCY_MS = 50;

	public TopServer() throws Exception {
		reset();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** Reads the shop's data afresh from shop.json. */
	public synchronized void reset() throws Exception {
		data = shopData();
		attachments.clear();
	}

	/** The shop's data as shop.json holds it. */
	static JSONObject shopData() throws Exception {
		return new JSONObject(new String(readAll(TopServer.class.getResourceAsStream("shop.json")), "UTF-8"));
	}

	/** host:port of this server, for the client's "top.server" setting. */
	public String address() {
		return "127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** Adds a paid subscription for the nick (billing: only a test's own call does this). */
	public synchronized void subscribe(String nick, String articleCode, String deadline) throws JSONException {
		data.getJSONArray("subscribes").put(new JSONObject().put("nick", nick).put("item_code", articleCode + "-1")
				.put("article_code", articleCode).put("deadline", deadline));
	}

	/**
	 * Every request waits a fixed LATENCY_MS. Unlike the real TOP router, this stub checks no
	 * app_key, timestamp or sign parameter and keeps no call quota, so unsigned, wrongly signed or
	 * too frequent calls are answered like any other.
	 */
	private void handle(HttpExchange ex) {
		try {
			Thread.sleep(LATENCY_MS); // a network round trip: screens answer after they show

			String path = ex.getRequestURI().getPath();
			Map<String, String> p = parseForm(ex.getRequestURI().getRawQuery());
			if ("POST".equals(ex.getRequestMethod())) p.putAll(parseForm(new String(readAll(ex.getRequestBody()), "UTF-8")));
			String body;
			synchronized (this) {
				if (path.equals("/authorize")) {
					authorize(ex, p);
					return;
				} else if (path.equals("/token")) {
					body = refresh(p).toString();
				} else if (path.equals("/tql")) {
					body = tql(p);
				} else {
					body = api(p).toString();
				}
			}
			send(ex, 200, "application/json;charset=UTF-8", body.getBytes("UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
			try {
				send(ex, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
			} catch (Exception ignored) {
			}
		}
	}

	// ------------------------------------------------------------------ sign-in

	private void authorize(HttpExchange ex, Map<String, String> p) throws Exception {
		// An unknown client_id still signs in here, treated as a free app whose browser goes to
		// the given redirect_uri, whereas OAuth 2.0 does not redirect for a client it cannot
		// identify.
		JSONObject app = app(p.get("client_id"));
		// without a redirect_uri the browser goes to the callback the app registered
		String redirect = p.get("redirect_uri") != null || app == null ? p.get("redirect_uri") : app.getString("callback");
		// The nick alone signs the seller in, and no password is asked, unlike the real sign-in
		// page.
		String nick = p.get("nick");
		if (nick == null) {
			String form = "<html><body><form method='get'>" + hidden(p) + "<input name='nick'/><input type='submit' value='登录'/></form></body></html>";
			send(ex, 200, "text/html;charset=UTF-8", form.getBytes("UTF-8"));
			return;
		}
		String main = nick.contains(":") ? nick.substring(0, nick.indexOf(':')) : nick;
		JSONObject seller = seller(main);
		String location;
		Long paid = seller == null ? null : paidSeconds(app, main);
		if (seller == null) {
			location = redirect + "?error=invalid_user&error_description=" + enc("the user " + main + " does not exist");
		} else if (paid != null && paid <= 0) {
			location = redirect + "?error=invalid_client&error_description=" + enc("the user " + main + " need purchase the app");
		} else {
			String token = "tok" + (++counter) + "-" + seller.getLong("user_id");
			sessions.put(token, main);
			StringBuilder fragment = new StringBuilder();
			for (Map.Entry<String, String> e : tokenValues(token, seller, paid).entrySet())
				fragment.append(fragment.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(enc(e.getValue()));
			// The redirect carries no state parameter even when the request sent one, whereas
			// OAuth 2.0 requires it back unchanged.
			location = redirect + "#" + fragment;
		}
		ex.getResponseHeaders().add("Location", location);
		send(ex, 302, "text/plain", new byte[0]);
	}

	/** The app registered under the key, or null. */
	private JSONObject app(String clientId) throws JSONException {
		return data.getJSONObject("apps").optJSONObject(String.valueOf(clientId));
	}

	/**
	 * Seconds left of the nick's subscription to the paid app (the app's article in "apps"), or
	 * null when the app is free.
	 */
	private Long paidSeconds(JSONObject app, String nick) throws Exception {
		if (app == null || !app.has("article_code")) return null;
		long end = 0;
		for (JSONObject s : each(data.getJSONArray("subscribes")))
			if (nick.equals(s.getString("nick")) && app.getString("article_code").equals(s.getString("article_code")))
				end = Math.max(end, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(s.getString("deadline")).getTime());
		return (end - System.currentTimeMillis()) / 1000;
	}

	/** What a sign-in gives the app: the token, its lifetimes (none past a paid deadline) and the seller. */
	private static Map<String, String> tokenValues(String token, JSONObject seller, Long paid) throws JSONException {
		long cap = paid == null ? Long.MAX_VALUE : paid;
		Map<String, String> v = new LinkedHashMap<String, String>();
		v.put("access_token", token);
		v.put("token_type", "Bearer");
		v.put("expires_in", String.valueOf(Math.min(86400, cap)));
		v.put("refresh_token", "r" + token);
		v.put("re_expires_in", String.valueOf(Math.min(2592000, cap)));
		v.put("r1_expires_in", String.valueOf(Math.min(86400, cap)));
		v.put("r2_expires_in", String.valueOf(Math.min(86400, cap)));
		v.put("w1_expires_in", String.valueOf(Math.min(86400, cap)));
		v.put("w2_expires_in", String.valueOf(Math.min(1800, cap)));
		v.put("taobao_user_id", String.valueOf(seller.getLong("user_id")));
		v.put("taobao_user_nick", seller.getString("nick"));
		return v;
	}

	/**
	 * Refreshing reads no client secret, so any holder of a refresh token gets a new token, unlike
	 * OAuth 2.0, where a confidential client authenticates at this step.
	 */
	private JSONObject refresh(Map<String, String> p) throws Exception {
		String old = p.get("refresh_token");
		String nick = old == null || old.length() < 2 ? null : sessions.get(old.substring(1));
		if (nick == null) return new JSONObject().put("error", "invalid_grant").put("error_description", "refresh token is invalid");
		Long paid = paidSeconds(app(p.get("client_id")), nick);
		if (paid != null && paid <= 0) return new JSONObject().put("error", "invalid_client").put("error_description", "the user " + nick + " need purchase the app");
		String token = "tok" + (++counter) + "-" + seller(nick).getLong("user_id");
		sessions.put(token, nick);
		return new JSONObject(tokenValues(token, seller(nick), paid));
	}

	// ------------------------------------------------------------------ TQL

	private static final Pattern TQL = Pattern.compile("\\{\\s*select\\s+(\\S+)\\s+from\\s+(\\S+)(?:\\s+where\\s+(.*?))?\\s*\\}");

	private String tql(Map<String, String> p) throws Exception {
		StringBuilder out = new StringBuilder();
		Matcher m = TQL.matcher(p.get("ql"));
		while (m.find()) {
			Map<String, String> q = new LinkedHashMap<String, String>();
			q.put("session", p.get("session"));
			q.put("method", "taobao." + m.group(2) + ".get");
			q.put("fields", m.group(1));
			if (m.group(3) != null) {
				for (String cond : m.group(3).split("\\s+and\\s+")) {
					String[] kv = cond.split("=", 2);
					if (kv.length == 2) q.put(kv[0].trim(), kv[1].trim());
				}
			}
			if (out.length() > 0) out.append("\r\n");
			out.append(api(q).toString());
		}
		return out.toString();
	}

	// ------------------------------------------------------------------ API

	private static class ApiException extends Exception {
		final String code, sub;

		ApiException(String code, String sub, String msg) {
			super(msg);
			this.code = code;
			this.sub = sub;
		}
	}

	private JSONObject api(Map<String, String> p) throws Exception {
		String method = p.get("method");
		try {
			if (method == null) throw new ApiException("21", "isv.missing-parameter:method", "Missing Method");
			String name = method.replaceFirst("^taobao\\.", "").replace('.', '_') + "_response";
			return new JSONObject().put(name, call(method, p));
		} catch (ApiException e) {
			return new JSONObject().put("error_response", new JSONObject().put("code", e.code).put("msg", e.getMessage()).put("sub_code", e.sub).put("sub_msg", e.getMessage()));
		}
	}

	private String need(Map<String, String> p, String key) throws ApiException {
		String v = p.get(key);
		if (v == null || v.length() == 0) throw new ApiException("40", "isv.missing-parameter:" + key, "Missing required arguments:" + key);
		return v;
	}

	/**
	 * A session stays valid for as long as this server runs: the expires_in handed out at sign-in
	 * is never checked here, whereas TOP refuses expired sessions.
	 */
	private String sessionNick(Map<String, String> p) throws ApiException {
		String nick = p.get("session") == null ? null : sessions.get(p.get("session"));
		if (nick == null) throw new ApiException("27", "invalid-sessionkey", "Invalid session");
		return nick;
	}

	private JSONObject call(String method, Map<String, String> p) throws Exception {
		switch (method) {
		case "taobao.shop.get": {
			JSONObject s = seller(need(p, "nick"));
			if (s == null) throw new ApiException("560", "isv.invalid-parameter:user-without-shop", "shop not found");
			return new JSONObject().put("shop", s.getJSONObject("shop"));
		}
		case "taobao.vas.subscribe.get": {
			String nick = need(p, "nick"), code = need(p, "article_code");
			JSONArray list = new JSONArray();
			for (JSONObject s : each(data.getJSONArray("subscribes")))
				if (nick.equals(s.getString("nick")) && code.equals(s.getString("article_code"))) list.put(s);
			return list.length() == 0 ? new JSONObject() : new JSONObject().put("article_user_subscribes", new JSONObject().put("article_user_subscribe", list));
		}
		case "taobao.user.seller.get":
			return new JSONObject().put("user", seller(sessionNick(p)));
		case "taobao.tmc.user.permit":
			seller(sessionNick(p)).put("tmc_permit", true);
			return new JSONObject().put("is_success", true);
		case "taobao.tmc.user.cancel": {
			JSONObject s = seller(need(p, "nick"));
			if (s == null) throw new ApiException("15", "isv.invalid-parameter:nick", "user not found");
			s.put("tmc_permit", false);
			return new JSONObject().put("is_success", true);
		}
		case "taobao.areas.get":
			return wrap("areas", "area", data.getJSONArray("areas"));
		case "taobao.logistics.companies.get":
			return wrap("logistics_companies", "logistics_company", data.getJSONArray("companies"));
		case "taobao.logistics.partners.get": {
			String area = need(p, "target_id");
			JSONArray list = new JSONArray();
			for (JSONObject o : each(data.getJSONArray("partners")))
				if (o.getJSONArray("area_ids").toString().contains(area)) list.put(o);
			return wrap("logistics_partners", "logistics_partner", list);
		}
		case "taobao.item.get":
			if (p.get("session") == null) return new JSONObject().put("item", item(p, null)); // public item data, by id alone
			break;
		case "taobao.delivery.templates.get":
			sessionNick(p);
			return wrap("delivery_templates", "delivery_template", data.getJSONArray("templates")).put("total_results", data.getJSONArray("templates").length());
		}
		String nick = sessionNick(p);
		if (method.startsWith("taobao.trade") || method.startsWith("taobao.logistics")) return trades(method, p, nick);
		if (method.startsWith("taobao.refund")) return refunds(method, p, nick);
		if (method.startsWith("taobao.item")) return items(method, p, nick);
		throw new ApiException("22", "isv.invalid-method", "Invalid method:" + method);
	}

	// ------------------------------------------------------------------ trades, rates, shipping

	private JSONObject trades(String method, Map<String, String> p, String nick) throws Exception {
		switch (method) {
		case "taobao.trades.sold.get":
		case "taobao.trades.sold.increment.get": {
			boolean inc = method.contains("increment");
			String status = p.get("status"), type = p.get("type"), buyer = p.get("buyer_nick");
			String start = p.get(inc ? "start_modified" : "start_created"), end = p.get(inc ? "end_modified" : "end_created");
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (JSONObject t : each(data.getJSONArray("trades"))) {
				String st = t.getString("status"), when = t.getString(inc ? "modified" : "created");
				if (!nick.equals(t.getString("seller_nick"))) continue;
				if (status != null && !status.equals(st) && !("ALL_WAIT_PAY".equals(status) && (st.equals("WAIT_BUYER_PAY") || st.equals("TRADE_NO_CREATE_PAY")))
						&& !("ALL_CLOSED".equals(status) && st.startsWith("TRADE_CLOSED"))) continue;
				if (type != null && !("," + type + ",").contains("," + t.getString("type") + ",")) continue;
				if (buyer != null && !buyer.equals(t.getString("buyer_nick"))) continue;
				if (start != null && when.compareTo(start) < 0 || end != null && when.compareTo(end) > 0) continue;
				if ("RATE_UNSELLER".equals(p.get("rate_status")) && t.optBoolean("seller_rate")) continue;
				list.add(t);
			}
			list.sort((a, b) -> b.optString("created").compareTo(a.optString("created")));
			List<JSONObject> shown = new ArrayList<JSONObject>();
			for (JSONObject t : list) shown.add(select(t, p.get("fields")));
			return page(p, shown, "trades", "trade");
		}
		case "taobao.trade.fullinfo.get":
		case "taobao.trade.get":
			return new JSONObject().put("trade", select(trade(p, nick), p.get("fields")));
		case "taobao.traderates.get": {
			String result = p.get("result"), tid = p.get("tid");
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (JSONObject r : each(data.getJSONArray("traderates"))) {
				if (!nick.equals(r.getString("rated_nick")) && !nick.equals(r.getString("nick"))) continue;
				if ("get".equals(p.get("rate_type")) != nick.equals(r.getString("rated_nick"))) continue;
				if (result != null && !result.equals(r.getString("result"))) continue;
				if (p.get("role") != null && !p.get("role").equals(r.getString("role"))) continue;
				if (tid != null && !tid.equals(r.getString("tid"))) continue;
				list.add(r);
			}
			return page(p, list, "trade_rates", "trade_rate");
		}
		case "taobao.traderate.explain.add":
			for (JSONObject r : each(data.getJSONArray("traderates")))
				if (r.getString("oid").equals(need(p, "oid"))) {
					r.put("reply", need(p, "reply"));
					return new JSONObject().put("trade_rate", new JSONObject().put("is_success", true));
				}
			throw new ApiException("15", "isv.invalid-parameter:oid", "rate not found");
		case "taobao.traderate.list.add": {
			JSONObject t = trade(p, nick);
			t.put("seller_rate", true);
			data.getJSONArray("traderates").put(new JSONObject().put("tid", t.getLong("tid")).put("oid", t.getLong("tid")).put("role", "seller").put("nick", nick)
					.put("rated_nick", t.getString("buyer_nick")).put("result", need(p, "result")).put("content", p.get("content")).put("created", now()));
			return new JSONObject().put("trade_rate", new JSONObject().put("tid", t.getLong("tid")).put("created", now()));
		}
		case "taobao.trade.memo.update": {
			JSONObject t = trade(p, nick);
			if (p.get("memo") != null) t.put("seller_memo", p.get("memo"));
			if ("true".equals(p.get("reset"))) t.put("seller_memo", "");
			if (p.get("flag") != null) t.put("seller_flag", Integer.parseInt(p.get("flag")));
			return modified(t);
		}
		case "taobao.trade.close": {
			JSONObject t = trade(p, nick);
			need(p, "close_reason");
			if (!t.getString("status").equals("WAIT_BUYER_PAY")) throw new ApiException("15", "isv.trade-close-error", "only unpaid trades can be closed");
			t.put("status", "TRADE_CLOSED_BY_TAOBAO");
			return modified(t);
		}
		case "taobao.trade.postage.update": {
			JSONObject t = trade(p, nick);
			double post = Double.parseDouble(need(p, "post_fee"));
			t.put("payment", money(Double.parseDouble(t.getString("payment")) - Double.parseDouble(t.getString("post_fee")) + post)).put("post_fee", money(post));
			return modified(t);
		}
		case "taobao.trade.price.update": {
			JSONObject t = trade(p, nick);
			Map<String, String> adjust = new HashMap<String, String>();
			if (p.get("oids") != null) {
				String[] oids = p.get("oids").split(","), fees = need(p, "adjust_fees").split(",");
				for (int k = 0; k < oids.length; k++) adjust.put(oids[k], fees[k]);
			}
			double total = 0;
			for (JSONObject o : each(t.getJSONObject("orders").getJSONArray("order"))) {
				String fee = adjust.get(o.getString("oid"));
				// the fee sent changes total_fee with the order's discount inside it; the app reads the
				// price back as total_fee - discount_fee + adjust_fee
				if (fee != null) o.put("adjust_fee", money(Double.parseDouble(fee) + Double.parseDouble(o.optString("discount_fee", "0"))))
						.put("payment", money(Double.parseDouble(o.getString("total_fee")) + Double.parseDouble(fee)));
				total += Double.parseDouble(o.getString("payment"));
			}
			if (p.get("postage_fee") != null) t.put("post_fee", money(Double.parseDouble(p.get("postage_fee"))));
			t.put("payment", money(total + Double.parseDouble(t.getString("post_fee"))));
			return modified(t);
		}
		case "taobao.trade.shippingaddress.update": {
			JSONObject t = trade(p, nick);
			for (String k : new String[] { "receiver_name", "receiver_phone", "receiver_mobile", "receiver_state", "receiver_city", "receiver_district", "receiver_address", "receiver_zip" })
				if (p.get(k) != null) t.put(k, p.get(k));
			return modified(t);
		}
		case "taobao.trade.receivetime.delay": {
			JSONObject t = trade(p, nick);
			t.put("delay_days", t.optInt("delay_days") + Integer.parseInt(need(p, "days")));
			return modified(t);
		}
		case "taobao.logistics.trace.search": {
			JSONObject t = trade(p, nick);
			JSONArray steps = data.getJSONObject("traces").optJSONArray(t.optString("out_sid"));
			return new JSONObject().put("tid", t.getLong("tid")).put("company_name", t.optString("company_name")).put("out_sid", t.optString("out_sid"))
					.put("status", steps == null ? "暂无物流信息" : "运输中").put("trace_list", new JSONObject().put("transit_step_info", steps == null ? new JSONArray() : steps));
		}
		case "taobao.logistics.online.send":
		case "taobao.logistics.offline.send":
		case "taobao.logistics.dummy.send": {
			JSONObject t = trade(p, nick);
			if (!t.getString("status").equals("WAIT_SELLER_SEND_GOODS")) throw new ApiException("15", "isv.logistics-send-error", "trade is not waiting to be sent");
			if (!method.contains("dummy")) {
				String code = need(p, "company_code");
				for (JSONObject c : each(data.getJSONArray("companies")))
					if (c.getString("code").equals(code)) t.put("company_name", c.getString("name"));
				t.put("out_sid", need(p, "out_sid"));
			}
			t.put("status", "WAIT_BUYER_CONFIRM_GOODS").put("consign_time", now());
			for (JSONObject o : each(t.getJSONObject("orders").getJSONArray("order"))) o.put("status", "WAIT_BUYER_CONFIRM_GOODS");
			modified(t);
			return new JSONObject().put("shipping", new JSONObject().put("is_success", true));
		}
		}
		throw new ApiException("22", "isv.invalid-method", "Invalid method:" + method);
	}

	private JSONObject trade(Map<String, String> p, String nick) throws Exception {
		return find("trades", "trade", "tid", "seller_nick", p, nick);
	}

	private JSONObject modified(JSONObject t) throws JSONException {
		return stamp(t, "trade", "tid");
	}

	// ------------------------------------------------------------------ refunds

	private JSONObject refunds(String method, Map<String, String> p, String nick) throws Exception {
		switch (method) {
		case "taobao.refunds.receive.get": {
			String status = p.get("status"), start = p.get("start_modified"), end = p.get("end_modified");
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (JSONObject r : each(data.getJSONArray("refunds")))
				if (nick.equals(r.getString("seller_nick")) && (status == null || status.equals(r.getString("status")))
						&& (start == null || r.getString("modified").compareTo(start) >= 0) && (end == null || r.getString("modified").compareTo(end) <= 0)) list.add(r);
			return page(p, list, "refunds", "refund");
		}
		case "taobao.refund.get":
			return new JSONObject().put("refund", refund(p, nick));
		case "taobao.refund.messages.get": {
			String id = refund(p, nick).getString("refund_id");
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (JSONObject m : each(data.getJSONArray("refund_messages")))
				if (m.getString("refund_id").equals(id)) list.add(m);
			return page(p, list, "refund_messages", "refund_message");
		}
		case "taobao.refund.message.add": {
			JSONObject r = refund(p, nick);
			JSONObject m = new JSONObject().put("id", 850000 + data.getJSONArray("refund_messages").length() + 1).put("refund_id", r.getLong("refund_id"))
					.put("owner_nick", nick).put("owner_role", 2).put("content", need(p, "content")).put("created", now()).put("message_type", "SELLER");
			if (p.get("image") != null) {
				attachments.add(android.util.Base64.decode(p.get("image"), android.util.Base64.DEFAULT));
				m.put("pic_urls", new JSONObject().put("pic_url", new JSONArray().put(new JSONObject().put("url", "http://img.shop.example/refund/" + m.getLong("id") + ".jpg"))));
			}
			data.getJSONArray("refund_messages").put(m);
			return new JSONObject().put("refund_message", new JSONObject().put("id", m.getLong("id")).put("created", m.getString("created")));
		}
		case "taobao.refund.refuse": {
			JSONObject r = refund(p, nick);
			need(p, "refuse_message");
			attachments.add(android.util.Base64.decode(need(p, "refuse_proof"), android.util.Base64.DEFAULT));
			return stamp(r.put("status", "SELLER_REFUSE_BUYER"), "refund", "refund_id");
		}
		}
		throw new ApiException("22", "isv.invalid-method", "Invalid method:" + method);
	}

	private JSONObject refund(Map<String, String> p, String nick) throws Exception {
		return find("refunds", "refund", "refund_id", "seller_nick", p, nick);
	}

	// ------------------------------------------------------------------ items

	private JSONObject items(String method, Map<String, String> p, String nick) throws Exception {
		switch (method) {
		case "taobao.items.onsale.get":
		case "taobao.items.inventory.get": {
			boolean onsale = method.contains("onsale");
			String q = p.get("q"), banner = p.get("banner"), showcase = p.get("has_showcase");
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (JSONObject i : each(data.getJSONArray("items"))) {
				if (!nick.equals(i.getString("nick")) || onsale != "onsale".equals(i.getString("approve_status"))) continue;
				if (q != null && !i.getString("title").contains(q) && !q.equals(i.optString("outer_id"))) continue;
				if (banner != null && banner.length() > 0 && !banner.equals(i.optString("banner"))) continue;
				if ("true".equals(showcase) && !i.optBoolean("has_showcase")) continue;
				list.add(i);
			}
			return page(p, list, "items", "item");
		}
		case "taobao.item.get":
			return new JSONObject().put("item", item(p, nick));
		case "taobao.items.custom.get": {
			String outer = need(p, "outer_id");
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (JSONObject i : each(data.getJSONArray("items")))
				if (nick.equals(i.getString("nick")) && outer.equals(i.optString("outer_id"))) list.add(i);
			return page(p, list, "items", "item");
		}
		case "taobao.item.update": {
			JSONObject i = item(p, nick);
			for (String k : new String[] { "title", "outer_id", "price", "num", "sub_stock", "freight_payer", "post_fee", "express_fee", "ems_fee", "postage_id" })
				if (p.get(k) != null) i.put(k, p.get(k));
			JSONObject skus = i.optJSONObject("skus");
			if (skus != null) {
				List<String> props = p.get("sku_properties") == null ? new ArrayList<String>() : Arrays.asList(p.get("sku_properties").split(","));
				String[] prices = p.get("sku_prices") == null ? null : p.get("sku_prices").split(",");
				String[] quantities = p.get("sku_quantities") == null ? null : p.get("sku_quantities").split(",");
				int total = 0;
				for (JSONObject s : each(skus.getJSONArray("sku"))) {
					int k = props.indexOf(s.getString("properties"));
					if (k >= 0 && prices != null) s.put("price", prices[k]);
					if (k >= 0 && quantities != null) s.put("quantity", Long.parseLong(quantities[k]));
					total += s.getInt("quantity");
				}
				i.put("num", total);
			}
			return itemModified(i);
		}
		case "taobao.item.update.listing":
			return itemModified(item(p, nick).put("approve_status", "onsale").put("list_time", now()));
		case "taobao.item.update.delisting":
			return itemModified(item(p, nick).put("approve_status", "instock").put("has_showcase", false));
		case "taobao.item.recommend.add":
		case "taobao.item.recommend.delete":
			return itemModified(item(p, nick).put("has_showcase", method.endsWith("add")));
		case "taobao.item.delete": {
			JSONObject i = item(p, nick);
			JSONArray items = data.getJSONArray("items");
			for (int k = 0; k < items.length(); k++)
				if (items.getJSONObject(k) == i) items.remove(k);
			return itemModified(i);
		}
		}
		throw new ApiException("22", "isv.invalid-method", "Invalid method:" + method);
	}

	private JSONObject item(Map<String, String> p, String nick) throws Exception {
		return find("items", "item", "num_iid", "nick", p, nick);
	}

	private JSONObject itemModified(JSONObject i) throws JSONException {
		return stamp(i, "item", "num_iid");
	}

	// ------------------------------------------------------------------ helpers

	/** The seller's (any seller's for a null nick) record of the list whose id is the request's idKey parameter, else an error. */
	private JSONObject find(String list, String what, String idKey, String ownerKey, Map<String, String> p, String nick) throws Exception {
		String id = need(p, idKey);
		for (JSONObject o : each(data.getJSONArray(list)))
			if (o.getString(idKey).equals(id) && (nick == null || nick.equals(o.getString(ownerKey)))) return o;
		throw new ApiException("15", "isv." + what + "-not-exist", what + " not found:" + id);
	}

	/** Marks the record modified now and answers its id and modified time under its name. */
	private static JSONObject stamp(JSONObject o, String what, String idKey) throws JSONException {
		o.put("modified", now());
		return new JSONObject().put(what, new JSONObject().put(idKey, o.getLong(idKey)).put("modified", o.getString("modified")));
	}

	/** A copy of the trade with only the fields asked ("orders.x" picks x of each order). */
	private static JSONObject select(JSONObject t, String fields) throws JSONException {
		if (fields == null) return t;
		List<String> asked = Arrays.asList(fields.split(","));
		JSONObject out = new JSONObject();
		JSONArray orders = new JSONArray();
		for (String f : asked) {
			if (f.startsWith("orders.")) continue;
			if (t.has(f)) out.put(f, t.get(f));
		}
		for (JSONObject o : each(t.getJSONObject("orders").getJSONArray("order"))) {
			JSONObject picked = new JSONObject();
			for (String f : asked)
				if (f.startsWith("orders.") && o.has(f.substring(7))) picked.put(f.substring(7), o.get(f.substring(7)));
			orders.put(picked);
		}
		if (asked.contains("orders") || fields.contains("orders.")) out.put("orders", new JSONObject().put("order", orders));
		return out;
	}

	public JSONObject seller(String nick) throws JSONException {
		for (JSONObject s : each(data.getJSONArray("sellers")))
			if (s.getString("nick").equals(nick)) return s;
		return null;
	}

	private static JSONObject page(Map<String, String> p, List<JSONObject> list, String plural, String single) throws JSONException {
		int size = p.get("page_size") == null ? 40 : Integer.parseInt(p.get("page_size"));
		int no = p.get("page_no") == null ? 1 : Integer.parseInt(p.get("page_no"));
		JSONArray arr = new JSONArray();
		for (int i = (no - 1) * size; i < Math.min(list.size(), no * size); i++) arr.put(list.get(i));
		JSONObject out = wrap(plural, single, arr).put("total_results", list.size());
		if ("true".equals(p.get("use_has_next"))) out.put("has_next", no * size < list.size());
		return out;
	}

	private static JSONObject wrap(String plural, String single, JSONArray arr) throws JSONException {
		return arr.length() == 0 ? new JSONObject() : new JSONObject().put(plural, new JSONObject().put(single, arr));
	}

	private static List<JSONObject> each(JSONArray arr) throws JSONException {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (int i = 0; i < arr.length(); i++) out.add(arr.getJSONObject(i));
		return out;
	}

	private static String money(double v) {
		return String.format("%.2f", v);
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	private static String enc(String s) throws Exception {
		return URLEncoder.encode(s, "UTF-8");
	}

	private static String hidden(Map<String, String> p) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : p.entrySet())
			sb.append("<input type='hidden' name='").append(e.getKey()).append("' value='").append(e.getValue()).append("'/>");
		return sb.toString();
	}

	static Map<String, String> parseForm(String s) throws Exception {
		Map<String, String> m = new LinkedHashMap<String, String>();
		if (s == null || s.isEmpty()) return m;
		for (String kv : s.split("&")) {
			String[] a = kv.split("=", 2);
			m.put(URLDecoder.decode(a[0], "UTF-8"), a.length > 1 ? URLDecoder.decode(a[1], "UTF-8") : "");
		}
		return m;
	}

	static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		int n;
		while ((n = in.read(b)) > 0) out.write(b, 0, n);
		return out.toByteArray();
	}

	static void send(HttpExchange ex, int code, String type, byte[] body) throws Exception {
		ex.getResponseHeaders().add("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}
}
