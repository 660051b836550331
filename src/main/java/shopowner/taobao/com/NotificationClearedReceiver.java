/*
 * Handles the broadcast sent when a notification is cleared: it logs the call, then asks
 * TabMainActivity to refresh the running notification's icon and text for the given context.
 */
package shopowner.taobao.com;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import shopowner.taobao.com.util.Utility;

/**
 * 通知被清除时的广播接收器
 */
public class NotificationClearedReceiver extends BroadcastReceiver {
    private static final String TAG = "JPushReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Utility.println("NotificationClearedReceiver.onReceive");
        //修改最新通知图标和文字
        TabMainActivity.showRunningNotifycation(context);
    }
}
