/*
 * Stand-in for the TOP client SDK's AuthActivity: the screen that the sign-in redirect reaches.
 * It reads the token from the redirect address's fragment, keeps it in the client and hands it
 * to the subclass's listener; an "error" in the address is handed on as an AuthError.
 */
package com.taobao.top.android.auth;

import java.util.Date;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import com.taobao.top.android.TOPUtils;
import com.taobao.top.android.TopAndroidClient;

public abstract class AuthActivity extends Activity {
	protected abstract TopAndroidClient getTopAndroidClient();

	protected abstract AuthorizeListener getAuthorizeListener();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Uri uri = getIntent().getData();
		if (uri == null) return;
		AuthorizeListener listener = getAuthorizeListener();
		String error = uri.getQueryParameter("error");
		if (error != null) {
			AuthError authError = new AuthError();
			authError.setError(error);
			authError.setErrorDescription(uri.getQueryParameter("error_description"));
			listener.onError(authError);
			return;
		}
		Bundle values = new Bundle();
		String fragment = uri.getEncodedFragment();
		if (fragment != null) {
			for (String kv : fragment.split("&")) {
				int i = kv.indexOf('=');
				if (i > 0) values.putString(kv.substring(0, i), Uri.decode(kv.substring(i + 1)));
			}
		}
		AccessToken token = TOPUtils.convertToAccessToken(values);
		token.setStartDate(new Date());
		try {
			getTopAndroidClient().addAccessToken(token);
		} catch (Exception e) {
			listener.onAuthException(new AuthException(e));
			return;
		}
		listener.onComplete(token);
	}
}
