/*
 * Stand-in for the TOP client SDK's TOPUtils: turns the values of a sign-in callback into an
 * AccessToken.
 */
package com.taobao.top.android;

import android.os.Bundle;

import com.taobao.top.android.auth.AccessToken;

public class TOPUtils {
	public static AccessToken convertToAccessToken(Bundle values) {
		AccessToken token = new AccessToken();
		for (String key : values.keySet()) {
			Object v = values.get(key);
			if (v != null) token.getAdditionalInformation().put(key, v.toString());
		}
		token.setValue(values.getString("access_token"));
		token.setExpiresIn(parse(values.getString("expires_in")));
		String refresh = values.getString("refresh_token");
		if (refresh != null) {
			token.setRefreshToken(new AccessToken.RefreshToken(refresh, parse(values.getString("re_expires_in"))));
		}
		return token;
	}

	static Long parse(String s) {
		try {
			return s == null ? 0L : Long.parseLong(s);
		} catch (NumberFormatException e) {
			return 0L;
		}
	}
}
