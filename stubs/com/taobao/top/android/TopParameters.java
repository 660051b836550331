/*
 * Stand-in for the TOP client SDK's TopParameters (the SDK is served by no registry here):
 * the method name, the request parameters and the file attachments of one API call.
 */
package com.taobao.top.android;

import java.util.LinkedHashMap;
import java.util.Map;

import com.taobao.top.android.api.FileItem;

public class TopParameters {
	private String method;
	private final Map<String, String> params = new LinkedHashMap<String, String>();
	private final Map<String, FileItem> attachments = new LinkedHashMap<String, FileItem>();
	private String[] fields;

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	/** A repeated name replaces the value. */
	public void addParam(String key, String value) {
		params.put(key, value);
	}

	public void addFields(String... fields) {
		this.fields = fields;
	}

	public void addAttachment(String key, FileItem item) {
		attachments.put(key, item);
	}

	public String getParam(String key) {
		return params.get(key);
	}

	public Map<String, String> getParams() {
		return params;
	}

	public Map<String, FileItem> getAttachments() {
		return attachments;
	}

	public String getFields() {
		if (fields == null) return null;
		StringBuilder sb = new StringBuilder();
		for (String f : fields) {
			if (sb.length() > 0) sb.append(',');
			sb.append(f);
		}
		return sb.toString();
	}

	@Override
	public String toString() {
		return "method=" + method + ",params=" + params + ",fields=" + getFields();
	}
}
