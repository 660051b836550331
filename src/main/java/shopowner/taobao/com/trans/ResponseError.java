/*
 * Holds the error object of an API JSON reply and turns it back into JSON; parseJson returns null
 * for any text without an error_response object, so a non-null result marks a failed call.
 */
package shopowner.taobao.com.trans;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import shopowner.taobao.com.util.Utility;

/**
 * API返回错误信息对象
 */
public class ResponseError implements Serializable {
	public Integer ErrorCode; // 错误代号
	public String ErrorMsg; // 错误描述
	public String SubErrorCode; // 子错误代号
	public String SubErrorMsg; // 子错误描述

	/**
	 * 解析接口返回的错误信息JSON文档
	 * 
	 * @param data
	 *            JSON文档字符串
	 * @return 错误信息对象
	 */
	public static ResponseError parseJson(String data) {
		// A cheap substring check before parsing; the key must appear after index 0, which any
		// JSON object starting with a brace satisfies.
		if (data != null && data.indexOf("error_response") > 0) {
			try {
				// 转换为JSONObject
				JSONObject jsonObject = new JSONObject(data);

				if (!jsonObject.isNull("error_response")) {
					ResponseError err = new ResponseError();
					JSONObject errobj = jsonObject
							.getJSONObject("error_response");
					// Example: {"error_response":{"code":7,"msg":"m"}} yields ErrorCode 7 and
					// ErrorMsg m, with both sub fields left null.
					if (!errobj.isNull("code")) {
						err.ErrorCode = errobj.getInt("code");
					}

					if (!errobj.isNull("msg")) {
						err.ErrorMsg = errobj.getString("msg");
					}

					if (!errobj.isNull("sub_code")) {
						err.SubErrorCode = errobj.getString("sub_code");
					}

					if (!errobj.isNull("sub_msg")) {
						err.SubErrorMsg = errobj.getString("sub_msg");
					}

					return err;
				}
			} catch (JSONException e) {
				Utility.printStackTrace(e);
			}
		}
		return null;
	}

	/**
	 * 序列化为JSON文档
	 * 
	 * @return 序列化后字符串
	 */
	public String toJson() {
		// JSONObject.put with a null value removes the key, so null fields are dropped; the output
		// has no error_response wrapper, so parseJson returns null for it.
		JSONObject map = new JSONObject();
		try {
			map.put("code", this.ErrorCode);
			map.put("msg", this.ErrorMsg);
			map.put("sub_code", this.SubErrorCode);
			map.put("sub_msg", this.SubErrorMsg);

			return map.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 以String类型表示此对象
	 */
	public String toString() {
		return toJson();
	}
}
