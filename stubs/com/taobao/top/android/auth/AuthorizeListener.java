/*
 * Stand-in for the TOP client SDK's AuthorizeListener: the outcome of a sign-in.
 */
package com.taobao.top.android.auth;

public interface AuthorizeListener {
	void onComplete(AccessToken accessToken);

	void onError(AuthError e);

	void onAuthException(AuthException e);
}
