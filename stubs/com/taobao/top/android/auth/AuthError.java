/*
 * Stand-in for the TOP client SDK's AuthError: a refused sign-in.
 */
package com.taobao.top.android.auth;

public class AuthError {
	private String error;
	private String errorDescription;

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}

	public String getErrorDescription() {
		return errorDescription;
	}

	public void setErrorDescription(String errorDescription) {
		this.errorDescription = errorDescription;
	}
}
