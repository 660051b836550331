/*
 * Handles JPush broadcasts by turning each received custom message into a stored PushMessage and a
 * status-bar notification. The message text and push ID come from the intent extras, and Nick,
 * Type, MessageId and SendTime come from the JSON extras string. Each message with a Nick is saved
 * with status 0. After a successful insert, that Nick's unread count is read and passed with the
 * message to showPushMessageNotifycation. That static method builds one notification that replaces
 * any earlier one. Registration broadcasts are ignored and any other action is only logged.
 */
package shopowner.taobao.com;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.RemoteViews;

import cn.jpush.android.api.JPushInterface;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import shopowner.taobao.com.entity.PushMessage;
import shopowner.taobao.com.sqlite.DBPushMessage;
import shopowner.taobao.com.util.StringUtils;

public class JPushReceiver extends BroadcastReceiver {

	/**
	 * All push notifications share this fixed ID, so each new one replaces the previous one
	 * instead of adding another entry.
	 */
	public static final int PUSH_MESSAGE_NOTIFYID = 5208759;

	private static final String TAG = "JPushReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {

		Bundle bundle = intent.getExtras();

		if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
			// 注册ID广播不做处理
		} else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {

			Log.d(TAG, "Receive message：" + bundle.getString(JPushInterface.EXTRA_MESSAGE));
			PushMessage pushMsg = new PushMessage();

			pushMsg.PushId=bundle.getLong(JPushInterface.EXTRA_PUSH_ID);
			
			pushMsg.Message = bundle.getString(JPushInterface.EXTRA_MESSAGE);
			
			try
			{
				String extrasString=null;

				extrasString = bundle.getString(JPushInterface.EXTRA_EXTRA);
				// Without extras, Nick stays null, so the message is neither stored nor shown.
				if (extrasString != null)
				{
					JSONObject json = new JSONObject(extrasString);
					if (!json.isNull("Nick"))
						pushMsg.Nick = json.getString("Nick");

					if (!json.isNull("Type"))
						pushMsg.Type = Integer.parseInt(json.getString("Type"));
					
					if (!json.isNull("MessageId"))
						pushMsg.MessageId = json.getString("MessageId");
					if (!json.isNull("SendTime"))
						pushMsg.SendTime =StringUtils.parseDate(json.getString("SendTime")).getTime();
					else
						pushMsg.SendTime=System.currentTimeMillis();
				}
			} catch (JSONException e)
			{
				e.printStackTrace();
			}

			// Only messages with a Nick are stored and notified, because the unread count is kept
			// per Nick.
			if (pushMsg.Nick != null)
			{
				pushMsg.Status = 0;
				DBPushMessage db = new DBPushMessage(context);

				// A negative result from create means the insert failed, so no notification is
				// shown.
				if (db.create(pushMsg) >= 0)
				{
					// The count is read after the insert, so it is taken once this message has
					// been saved.
					int count=db.getUnreadedCount(pushMsg.Nick);
					
					showPushMessageNotifycation(context,count,pushMsg);
				}
			}
		} else
		{
			Log.d(TAG, "Unhandled intent - " + intent.getAction());
		}
	}

	public static void showPushMessageNotifycation(Context context,int iContCount,PushMessage pushmsg){
		NotificationManager ntfManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		Notification notification = new Notification();
		notification.tickerText = pushmsg.Message;
		notification.icon = R.drawable.icon_notify;
		// 免打扰时不响铃声
		if (!MyApp.isPushMsgMsgNoDisturbing())
		{
			boolean bDefultSound = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("UseDefultSound", false);
			if (bDefultSound)
				notification.defaults = Notification.DEFAULT_SOUND;
			else
				notification.sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.notify);
			// Blue LED, two seconds on and two seconds off.
			notification.flags |= Notification.FLAG_SHOW_LIGHTS;
			notification.ledARGB = Color.BLUE;
			notification.ledOnMS = 2000; // 闪光时间，毫秒
			notification.ledOffMS = 2000; // 熄灭时间，毫秒
		} else
			notification.defaults = 0;

		// 通知在点击后自动消失
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		// This flag is set in both branches, but in do-not-disturb mode no LED colour or timing is
		// set.
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;

		// 下拉窗点击时的目标Activity
		Intent intentForGogo = new Intent(context, PushMessageTargetActivity.class);
		intentForGogo.putExtra("Nick", pushmsg.Nick);
		intentForGogo.putExtra("Type", (int)pushmsg.Type);
		intentForGogo.putExtra("Id", pushmsg.MessageId);
		intentForGogo.putExtra("PushId", pushmsg.PushId);
		
		// FLAG_CANCEL_CURRENT discards any earlier pending intent with request code 0, so tapping
		// the notification carries the newest message's extras.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intentForGogo, PendingIntent.FLAG_CANCEL_CURRENT);
		notification.contentIntent = contentIntent;

		// 清除notification时的响应类，必须是BroadcastReceiver
		Intent clearedIntent = new Intent();
		clearedIntent.setClass(context, NotificationClearedReceiver.class);
		PendingIntent tmpDeleteIntent = PendingIntent.getBroadcast(context, 0, clearedIntent, 0);
		notification.deleteIntent = tmpDeleteIntent;

		// 绘制展开后的View
		RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.notification_pushmsg);
		String strBar = pushmsg.Message;
		// For example, with three unread messages the text becomes the message followed by
		// "...共3未读通知".
		if (iContCount > 1)
			strBar += "...共" + iContCount + "未读通知";

		notification.number = iContCount;

		contentView.setTextViewText(R.id.labInfo, strBar);
		contentView.setTextViewText(R.id.labTime, StringUtils.formatDateTime(new Date(pushmsg.SendTime),"HH:mm"));

		notification.contentView = contentView;
		try
		{
			// Any failure while posting is printed and swallowed, so the broadcast still
			// completes.
			ntfManager.notify(PUSH_MESSAGE_NOTIFYID, notification);
		} catch (Exception exp)
		{
			exp.printStackTrace();
		}
	}
}
