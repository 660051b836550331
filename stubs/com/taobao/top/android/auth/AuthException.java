/*
 * Stand-in for the TOP client SDK's AuthException: a sign-in that failed with an exception.
 */
package com.taobao.top.android.auth;

public class AuthException extends Exception {
	private static final long serialVersionUID = 1L;

	public AuthException(Throwable cause) {
		super(cause);
	}
}
