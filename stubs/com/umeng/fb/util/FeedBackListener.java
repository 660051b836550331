/*
 * Stand-in for Umeng feedback's FeedBackListener.
 */
package com.umeng.fb.util;

import java.util.Map;

import android.app.Activity;

public interface FeedBackListener {
	void onResetFB(Activity activity, Map<String, String> contactMap, Map<String, String> remarkMap);

	void onSubmitFB(Activity activity);
}
