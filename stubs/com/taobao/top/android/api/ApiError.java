/*
 * Stand-in for the TOP client SDK's ApiError: the error_response of an API call.
 */
package com.taobao.top.android.api;

public class ApiError {
	private String errorCode;
	private String msg;
	private String subCode;
	private String subMsg;

	public ApiError(String errorCode, String msg, String subCode, String subMsg) {
		this.errorCode = errorCode;
		this.msg = msg;
		this.subCode = subCode;
		this.subMsg = subMsg;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public String getMsg() {
		return msg;
	}

	public String getSubCode() {
		return subCode;
	}

	public String getSubMsg() {
		return subMsg;
	}

	@Override
	public String toString() {
		return "errorCode:" + errorCode + ",msg:" + msg + ",subCode:" + subCode + ",subMsg:" + subMsg;
	}
}
