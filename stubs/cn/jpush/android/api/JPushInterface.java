/*
 * Stand-in for the JPush client (served by no registry here). The push server is played by
 * whoever sends the broadcast that the app's receiver listens for; this class holds the action
 * and extra names and remembers whether pushing is stopped.
 */
package cn.jpush.android.api;

import android.content.Context;

public class JPushInterface {
	public static final String ACTION_REGISTRATION_ID = "cn.jpush.android.intent.REGISTRATION";
	public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
	public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";
	public static final String EXTRA_PUSH_ID = "cn.jpush.android.PUSH_ID";
	public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";

	private static boolean stopped = true;

	public static void init(Context context) {
		stopped = false;
	}

	public static void stopPush(Context context) {
		stopped = true;
	}

	public static void resumePush(Context context) {
		stopped = false;
	}

	public static boolean isPushStopped(Context context) {
		return stopped;
	}
}
