/*
 * Stand-in for the TOP client SDK's TopTqlListener: the answer of a TQL query, one JSON answer
 * a line, joined by \r\n.
 */
package com.taobao.top.android.api;

public interface TopTqlListener {
	void onComplete(String content);

	void onException(Exception e);
}
