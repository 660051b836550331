/*
 * Stand-in for Umeng analytics (served by no registry here): it counts nothing and holds no
 * online configuration, so every online value answers "".
 */
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {
	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void updateOnlineConfig(Context context) {
	}

	public static String getConfigParams(Context context, String key) {
		return "";
	}
}
