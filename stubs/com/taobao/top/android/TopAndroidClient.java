/*
 * Stand-in for the TOP client SDK's TopAndroidClient (the SDK is served by no registry here).
 * One client an app key: it keeps the sellers' tokens (in SharedPreferences, so that they
 * survive a restart), sends API and TQL requests over HTTP to the TOP server, whose address
 * the system property "top.server" gives (loopback by default), and starts the sign-in.
 * With async=true the listener is called on a worker thread; with async=false the request
 * and the listener run on the caller's thread before api() returns.
 */
package com.taobao.top.android;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;

import com.taobao.top.android.api.ApiError;
import com.taobao.top.android.api.FileItem;
import com.taobao.top.android.api.TopApiListener;
import com.taobao.top.android.api.TopTqlListener;
import com.taobao.top.android.auth.AccessToken;
import com.taobao.top.android.auth.AuthException;
import com.taobao.top.android.auth.AuthorizeListener;

public class TopAndroidClient {
	private static final Map<String, TopAndroidClient> clients = new HashMap<String, TopAndroidClient>();

	private final Context context;
	private final String appKey;
	private final String redirectURI;
	private Map<Long, AccessToken> tokenStore;

	/**
	 * appSecret is dropped in this stub, so no request carries a timestamp or sign parameter. The
	 * TOP router protocol requires both on API calls, with the sign made using the app secret.
	 */
	private TopAndroidClient(Context context, String appKey, String appSecret, String redirectURI) {
		this.context = context;
		this.appKey = appKey;
		this.redirectURI = redirectURI;
	}

	public static void registerAndroidClient(Context context, String appKey, String appSecret, String redirectURI) {
		synchronized (clients) {
			clients.put(appKey, new TopAndroidClient(context.getApplicationContext(), appKey, appSecret, redirectURI));
		}
	}

	public static TopAndroidClient getAndroidClientByAppKey(String appKey) {
		synchronized (clients) {
			return clients.get(appKey);
		}
	}

	/** The TOP server's base address, e.g. http://127.0.0.1:8090 */
	public static String getServerUrl() {
		return "http://" + System.getProperty("top.server", "127.0.0.1:8090");
	}

	public String getAppKey() {
		return appKey;
	}

	public String getRedirectURI() {
		return redirectURI;
	}

	// ---------------------------------------------------------------- sign-in and tokens

	/** Starts the sign-in screen for request 1999 on the authorize address. */
	public void authorize(Activity activity, Class<?> cls, String nick) {
		Uri uri = Uri.parse(getServerUrl() + "/authorize").buildUpon()
				.appendQueryParameter("client_id", appKey)
				.appendQueryParameter("redirect_uri", redirectURI)
				.appendQueryParameter("response_type", "token")
				.appendQueryParameter("view", "wap").build();
		Intent intent = new Intent(activity, cls);
		intent.setData(uri);
		intent.putExtra("AppKey", appKey);
		intent.putExtra("Nick", nick);
		activity.startActivityForResult(intent, 1999);
	}

	public synchronized Map<Long, AccessToken> getTokenStore() {
		if (tokenStore == null) {
			tokenStore = new LinkedHashMap<Long, AccessToken>();
			SharedPreferences sp = prefs();
			for (String key : sp.getAll().keySet()) {
				try {
					tokenStore.put(Long.parseLong(key), fromJson(new JSONObject(sp.getString(key, "{}"))));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return tokenStore;
	}

	public AccessToken getAccessToken(Long userId) {
		return userId == null ? null : getTokenStore().get(userId);
	}

	public synchronized void addAccessToken(AccessToken token) {
		Long userId = Long.parseLong((String) token.getAdditionalInformation().get("taobao_user_id"));
		getTokenStore().put(userId, token);
		prefs().edit().putString(String.valueOf(userId), toJson(token).toString()).commit();
	}

	public synchronized void removeAccessToken(Long userId) throws IOException {
		getTokenStore().remove(userId);
		prefs().edit().remove(String.valueOf(userId)).commit();
	}

	/** Asks the server for a new token with the stored refresh token. */
	public void refreshToken(final Long userId, final AuthorizeListener listener, boolean async) {
		Runnable request = new Runnable() {
			public void run() {
				try {
					AccessToken old = getAccessToken(userId);
					Map<String, String> form = new LinkedHashMap<String, String>();
					form.put("grant_type", "refresh_token");
					form.put("client_id", appKey);
					form.put("refresh_token", old == null || old.getRefreshToken() == null ? "" : old.getRefreshToken().getValue());
					JSONObject json = new JSONObject(post(getServerUrl() + "/token", form));
					if (json.has("error")) {
						com.taobao.top.android.auth.AuthError error = new com.taobao.top.android.auth.AuthError();
						error.setError(json.getString("error"));
						error.setErrorDescription(json.optString("error_description"));
						listener.onError(error);
						return;
					}
					Bundle values = new Bundle();
					Iterator<String> keys = json.keys();
					while (keys.hasNext()) {
						String k = keys.next();
						values.putString(k, json.get(k).toString());
					}
					AccessToken token = TOPUtils.convertToAccessToken(values);
					token.setStartDate(new Date());
					addAccessToken(token);
					listener.onComplete(token);
				} catch (Exception e) {
					listener.onAuthException(new AuthException(e));
				}
			}
		};
		run(request, async);
	}

	// ---------------------------------------------------------------- API and TQL

	public void api(final TopParameters params, final Long userId, final TopApiListener listener, boolean async) {
		Runnable request = new Runnable() {
			public void run() {
				String body;
				JSONObject json;
				try {
					Map<String, String> form = form(userId);
					form.put("method", params.getMethod());
					form.put("v", "2.0");
					form.put("format", "json");
					if (params.getFields() != null) form.put("fields", params.getFields());
					form.putAll(params.getParams());
					for (Map.Entry<String, FileItem> e : params.getAttachments().entrySet()) {
						form.put(e.getKey(), Base64.encodeToString(e.getValue().getContent(), Base64.NO_WRAP));
					}
					body = post(getServerUrl() + "/router/rest", form);
					json = new JSONObject(body);
				} catch (Exception e) {
					listener.onException(e);
					return;
				}
				ApiError error = parseError(json);
				if (error != null) {
					listener.onError(error);
				} else {
					listener.onComplete(json, body);
				}
			}
		};
		run(request, async);
	}

	public void tql(final String ql, final Long userId, final TopTqlListener listener, boolean async) {
		Runnable request = new Runnable() {
			public void run() {
				String body;
				try {
					Map<String, String> form = form(userId);
					form.put("ql", ql);
					body = post(getServerUrl() + "/tql", form);
				} catch (Exception e) {
					listener.onException(e);
					return;
				}
				listener.onComplete(body);
			}
		};
		run(request, async);
	}

	/** The error of an answer, or null when it holds none. */
	public ApiError parseError(JSONObject json) {
		JSONObject err = json.optJSONObject("error_response");
		if (err == null) return null;
		return new ApiError(err.optString("code", null), err.optString("msg", null),
				err.optString("sub_code", null), err.optString("sub_msg", null));
	}

	// ---------------------------------------------------------------- helpers

	/** The request form every call starts with: the app key and the seller's session. */
	private Map<String, String> form(Long userId) {
		Map<String, String> form = new LinkedHashMap<String, String>();
		form.put("app_key", appKey);
		AccessToken token = getAccessToken(userId);
		if (token != null) form.put("session", token.getValue());
		return form;
	}

	/** With async the request and its listener run on a worker thread, else on the caller's. */
	private static void run(Runnable request, boolean async) {
		if (async) new Thread(request).start();
		else request.run();
	}

	private SharedPreferences prefs() {
		return context.getSharedPreferences("top_tokens_" + appKey, Context.MODE_PRIVATE);
	}

	static String post(String address, Map<String, String> form) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : form.entrySet()) {
			if (e.getValue() == null) continue;
			if (sb.length() > 0) sb.append('&');
			sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(address).openConnection();
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(30000);
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
		OutputStream out = conn.getOutputStream();
		out.write(sb.toString().getBytes("UTF-8"));
		out.close();
		InputStream in = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		int n;
		while (in != null && (n = in.read(b)) > 0) buf.write(b, 0, n);
		conn.disconnect();
		return buf.toString("UTF-8");
	}

	private static JSONObject toJson(AccessToken token) {
		JSONObject json = new JSONObject();
		try {
			json.put("value", token.getValue());
			json.put("expires_in", token.getExpiresIn());
			json.put("start", token.getStartDate().getTime());
			if (token.getRefreshToken() != null) {
				json.put("refresh_token", token.getRefreshToken().getValue());
				json.put("re_expires_in", token.getRefreshToken().getReExpiresIn());
			}
			json.put("info", new JSONObject(token.getAdditionalInformation()));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	private static AccessToken fromJson(JSONObject json) throws JSONException {
		AccessToken token = new AccessToken();
		token.setValue(json.optString("value", null));
		token.setExpiresIn(json.optLong("expires_in"));
		token.setStartDate(new Date(json.optLong("start")));
		if (json.has("refresh_token")) {
			token.setRefreshToken(new AccessToken.RefreshToken(json.getString("refresh_token"), json.optLong("re_expires_in")));
		}
		JSONObject info = json.optJSONObject("info");
		if (info != null) {
			Iterator<String> keys = info.keys();
			while (keys.hasNext()) {
				String k = keys.next();
				token.getAdditionalInformation().put(k, info.getString(k));
			}
		}
		return token;
	}
}
