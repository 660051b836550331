/*
 * Stand-in for the app's own web server (not to be had here), on loopback: the Member/...aspx
 * actions (checked against the sign the app computes; what they send is stored and what they
 * ask is answered from it), GetLastVersionAndroid.aspx and the APK file with Range. Set as the
 * JVM's HTTP proxy it also answers the addresses the code names itself: the WangWang presence
 * server (a body whose length tells online or offline) and pictures (a plain placeholder).
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URI;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class WebServer {
	/** The secret the app signs its requests with. */
	static final String SECRET = "YOUR_APP_SECRET";
	public static final int WANGWANG_ONLINE_SIZE = 1506, WANGWANG_OFFLINE_SIZE = 1382;

	private final HttpServer server;
	public final List<Map<String, String>> errorLogs = new ArrayList<Map<String, String>>();
	/** Membership JSON by nick, from check-ins and option updates. */
	public final Map<String, JSONObject> members = new HashMap<String, JSONObject>();
	/** Auto-rate templates by user id. */
	public final Map<String, JSONObject> autoRates = new HashMap<String, JSONObject>();
	/** The buyers the presence server finds online: "online_nicks" in shop.json. */
	public final Set<String> onlineNicks = new HashSet<String>();
	public int latestVersion = 1;
	public String latestVersionName = "1.0", changesLog = "";
	public boolean forceUpdate;
	public byte[] apk = new byte[0];

	public WebServer() throws Exception {
		org.json.JSONArray online = TopServer.shopData().getJSONArray("online_nicks");
		for (int i = 0; i < online.length(); i++) onlineNicks.add(online.getString(i));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public String address() {
		return "127.0.0.1:" + server.getAddress().getPort();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) {
		try {
			URI uri = ex.getRequestURI();
			String host = ex.getRequestHeaders().getFirst("Host");
			host = host == null ? "" : host.replaceFirst(":\\d+$", "");
			if (!host.equals("127.0.0.1") && !host.equals("localhost")) {
				outside(ex, host, uri);
				return;
			}
			String path = uri.getPath();
			Map<String, String> p = TopServer.parseForm(uri.getRawQuery());
			if ("POST".equals(ex.getRequestMethod())) p.putAll(TopServer.parseForm(new String(TopServer.readAll(ex.getRequestBody()), "UTF-8")));
			if (path.equals("/GetLastVersionAndroid.aspx")) {
				String body = Integer.parseInt(p.get("version")) >= latestVersion ? "" : new JSONObject().put("version_response", new JSONObject()
						.put("force_update", forceUpdate).put("url", "http://" + address() + "/app.apk").put("version_name", latestVersionName)
						.put("changes_log", changesLog)).toString();
				TopServer.send(ex, 200, "application/json;charset=UTF-8", body.getBytes("UTF-8"));
			} else if (path.equals("/app.apk")) {
				apk(ex);
			} else if (path.startsWith("/Member/") && path.endsWith(".aspx")) {
				String action = path.substring("/Member/".length(), path.length() - ".aspx".length());
				JSONObject answer;
				synchronized (this) {
					answer = sign(p).equals(p.get("sign")) ? member(action, p) : error("invalid-signature", "sign is wrong");
				}
				TopServer.send(ex, 200, "application/json;charset=UTF-8", answer.toString().getBytes("UTF-8"));
			} else {
				TopServer.send(ex, 404, "text/plain", "not found".getBytes("UTF-8"));
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				TopServer.send(ex, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
			} catch (Exception ignored) {
			}
		}
	}

	private JSONObject member(String action, Map<String, String> p) throws Exception {
		JSONObject result = new JSONObject();
		switch (action) {
		case "ErrorLog":
			errorLogs.add(p);
			result.put("result", true);
			break;
		case "CheckIn":
		case "UpdateOptions": {
			JSONObject m = new JSONObject(p.get("json"));
			JSONObject old = members.get(m.getString("Nick"));
			if (old != null && !m.has("SoundOffBegin")) {
				m.put("SoundOffBegin", old.opt("SoundOffBegin")).put("SoundOffEnd", old.opt("SoundOffEnd"));
			}
			members.put(m.getString("Nick"), m);
			result.put("result", true);
			break;
		}
		case "getpushoptions": {
			for (JSONObject m : members.values())
				if (m.getString("UserId").equals(p.get("userid"))) result.put("Membership", m);
			break;
		}
		case "GetAutoTradeRate":
			result.put("AutoTradeRate", autoRates.get(p.get("userid")));
			break;
		case "SetAutoTradeRate": {
			JSONObject t = new JSONObject(p.get("json"));
			autoRates.put(t.getString("UserId"), t);
			result.put("result", true);
			break;
		}
		default:
			return error("invalid-action", "unknown action " + action);
		}
		return new JSONObject().put(action + "_response", result);
	}

	private static JSONObject error(String sub, String msg) throws Exception {
		return new JSONObject().put("error_response", new JSONObject().put("code", 40).put("msg", msg).put("sub_code", sub).put("sub_msg", msg));
	}

	/** The app's signature: MD5 of secret + sorted name/value pairs + secret, upper case. */
	static String sign(Map<String, String> p) throws Exception {
		String[] keys = p.keySet().toArray(new String[0]);
		Arrays.sort(keys);
		StringBuilder sb = new StringBuilder(SECRET);
		for (String k : keys)
			if (!k.equals("sign")) sb.append(k).append(p.get(k));
		sb.append(SECRET);
		byte[] md5 = MessageDigest.getInstance("MD5").digest(sb.toString().getBytes("UTF-8"));
		return String.format("%032x", new BigInteger(1, md5)).toUpperCase();
	}

	private void apk(HttpExchange ex) throws Exception {
		String range = ex.getRequestHeaders().getFirst("Range");
		int from = 0;
		if (range != null && range.startsWith("bytes=")) from = Integer.parseInt(range.substring(6, range.indexOf('-')));
		byte[] body = Arrays.copyOfRange(apk, Math.min(from, apk.length), apk.length);
		if (from > 0) ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (apk.length - 1) + "/" + apk.length);
		TopServer.send(ex, from > 0 ? 206 : 200, "application/vnd.android.package-archive", body);
	}

	private void outside(HttpExchange ex, String host, URI uri) throws Exception {
		if (host.equals("amos.im.alisoft.com")) {
			String uid = TopServer.parseForm(uri.getRawQuery()).get("uid");
			byte[] body = new byte[onlineNicks.contains(uid) ? WANGWANG_ONLINE_SIZE : WANGWANG_OFFLINE_SIZE];
			TopServer.send(ex, 200, "image/gif", body);
		} else {
			// The path and query are never read here, so every picture address on any other host
			// gets this same placeholder, where a real picture host answers with the picture the
			// path names.
			TopServer.send(ex, 200, "image/png", placeholder());
		}
	}

	/** A plain blue-grey 48x48 PNG (the app's marks over a picture are grey). */
	static byte[] placeholder() throws Exception {
		int w = 48;
		byte[] raw = new byte[w * (w * 3 + 1)];
		for (int y = 0; y < w; y++)
			for (int x = 0; x < w * 3; x++) raw[y * (w * 3 + 1) + 1 + x] = (byte) (0x9f + x % 3 * 0x17);
		Deflater d = new Deflater();
		d.setInput(raw);
		d.finish();
		byte[] buf = new byte[raw.length + 64];
		byte[] idat = Arrays.copyOf(buf, d.deflate(buf));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10 });
		chunk(out, "IHDR", new byte[] { 0, 0, 0, (byte) w, 0, 0, 0, (byte) w, 8, 2, 0, 0, 0 });
		chunk(out, "IDAT", idat);
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws Exception {
		out.write(java.nio.ByteBuffer.allocate(4).putInt(data.length).array());
		byte[] t = type.getBytes("US-ASCII");
		out.write(t);
		out.write(data);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		out.write(java.nio.ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
	}
}
