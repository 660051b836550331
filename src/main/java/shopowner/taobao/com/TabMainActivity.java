/*
 * Hosts the five main screens as tabs and switches them from the bottom radio group. Starting the
 * activity selects the trade tab, starts push for paid users, posts the ongoing status
 * notification and checks for updates quietly. Static helpers are also used elsewhere: the
 * notification refresh, the paid-version check-in that signs and sends the member data, the
 * push-option bitmask it includes, and the version check.
 */
package shopowner.taobao.com;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.RadioGroup;
import android.widget.RemoteViews;
import android.widget.TabHost;

import com.taobao.top.android.auth.AccessToken;

import java.net.URLDecoder;

import shopowner.taobao.com.entity.Membership;
import shopowner.taobao.com.entity.PushMessage;
import shopowner.taobao.com.sqlite.DBPushMessage;
import shopowner.taobao.com.trans.RequestPacket;
import shopowner.taobao.com.util.TopUtil;
import shopowner.taobao.com.util.Utility;

/**
 * 主界面：底部main_radio切换交易、退款、评价、宝贝、更多五个页签
 */
public class TabMainActivity extends TabActivity {
	public static final int RUNNING_NOTIFYID = 5208758;

	/**
	 * These tags serve both as tab tags and as indicator labels; the radio listener maps each
	 * button to one of them.
	 */
	public static final String TAB_TRADE = "TabTrade";
	public static final String TAB_REFUND = "TabRefund";
	public static final String TAB_RATE = "TabRate";
	public static final String TAB_PRODUCT = "TabProduct";
	public static final String TAB_MORE = "TabMore";

	private TabHost tabHost;
	private RadioGroup group;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_main);

		tabHost = getTabHost();
		tabHost.addTab(tabHost.newTabSpec(TAB_TRADE).setIndicator(TAB_TRADE)
				.setContent(new Intent(this, TabTradeActivity.class)));
		tabHost.addTab(tabHost.newTabSpec(TAB_REFUND).setIndicator(TAB_REFUND)
				.setContent(new Intent(this, TabRefundActivity.class)));
		tabHost.addTab(tabHost.newTabSpec(TAB_RATE).setIndicator(TAB_RATE)
				.setContent(new Intent(this, TabRateActivity.class)));
		tabHost.addTab(tabHost.newTabSpec(TAB_PRODUCT).setIndicator(TAB_PRODUCT)
				.setContent(new Intent(this, TabProductActivity.class)));
		tabHost.addTab(tabHost.newTabSpec(TAB_MORE).setIndicator(TAB_MORE)
				.setContent(new Intent(this, TabMoreActivity.class)));

		group = (RadioGroup) findViewById(R.id.main_radio);
		group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.radio_trade:
					tabHost.setCurrentTabByTag(TAB_TRADE);
					break;
				case R.id.radio_refund:
					tabHost.setCurrentTabByTag(TAB_REFUND);
					break;
				case R.id.radio_credit:
					tabHost.setCurrentTabByTag(TAB_RATE);
					break;
				case R.id.radio_product:
					tabHost.setCurrentTabByTag(TAB_PRODUCT);
					break;
				case R.id.radio_more:
					tabHost.setCurrentTabByTag(TAB_MORE);
					break;
				}
			}
		});
		// Checking the button fires the listener above, so the trade tab is shown at start.
		group.check(R.id.radio_trade);

		// Start-up order: push service, then the status notification, then a background update
		// check with no dialog.
		MyApp.initJPushService();
		showRunningNotifycation(this);
		checkUpdate(this, true);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// 页签内的Activity不处理返回键时由这里询问是否退出
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
			// Only the release of the back key is consumed and answered with the quit
			// confirmation; the press event still goes to super.dispatchKeyEvent.
			Utility.confirmQuit(this);
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The result must carry AppKey, Nick and a numeric UserId string, because UserId is parsed
		// with Long.parseLong.
		if (requestCode == 1999 && resultCode == RESULT_OK) {
			Utility.login(this, data.getStringExtra("AppKey"), data.getStringExtra("Nick"),
					Long.parseLong(data.getStringExtra("UserId")));
		}
	}

	/**
	 * 常驻通知：待发货交易数和未读消息数
	 */
	public static void showRunningNotifycation(Context context) {
		// With no current shop, nothing is posted.
		if (MyApp.CurrentUserNick == null) {
			return;
		}
		// The wait-to-send count is 0 until TotalTradeMonitor holds data.
		int waitSend = TotalTradeMonitor.isNull() ? 0
				: TotalTradeMonitor.getNum(TotalTradeMonitor.TRADE_WAIT_SELLER_SEND_GOODS);
		int unread = new DBPushMessage(context).getUnreadedCount(MyApp.CurrentUserNick);

		Notification notification = new Notification();
		notification.icon = R.drawable.icon_notify;
		// Ongoing and no-clear, so the user cannot swipe it away.
		notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
		Intent intent = new Intent(context, TabMainActivity.class);
		// CLEAR_TOP returns to the existing main screen instead of stacking a new one;
		// FLAG_UPDATE_CURRENT reuses the pending intent.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		notification.contentIntent = PendingIntent.getActivity(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.notification_running);
		contentView.setTextViewText(R.id.labTitle, context.getString(R.string.notify_title_running, MyApp.CurrentUserNick));
		contentView.setTextViewText(R.id.labInfo, context.getString(R.string.notify_msg_running, waitSend, unread));
		notification.contentView = contentView;

		NotificationManager ntfManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// A fixed id makes each call replace the same notification instead of adding another.
		ntfManager.notify(RUNNING_NOTIFYID, notification);
	}

	/**
	 * 正式版登录记录：把登录的用户报给服务器
	 */
	public static void checkIn(Activity context, AccessToken accessToken) {
		Membership member = new Membership();
		// The user id and nick come from the token's extra data; a missing or non-numeric id makes
		// parseLong throw.
		member.UserId = Long.parseLong(accessToken.getAdditionalInformation().get("taobao_user_id"));
		member.Nick = URLDecoder.decode(accessToken.getAdditionalInformation().get("taobao_user_nick"));
		member.SessionKey = accessToken.getValue();
		member.AppVersion = Utility.getVersionName();
		member.DeviceToken = MyApp.getDeviceToken();
		member.PushOptions = getPushOptions();

		RequestPacket request = new RequestPacket();
		request.action = "Member/CheckIn";
		request.addArgument("time", System.currentTimeMillis());
		request.addArgument("json", member.toJson());
		// The signature covers the arguments added so far, so time and json must be added before
		// it.
		request.addArgument("sign", TopUtil.signTopRequest(request.getArguments()));
		new AsyncTaskRequestCheckIn(context).execute(new RequestPacket[] { request });
	}

	/**
	 * 九种推送选项的掩码，位值见SettingActivity.pushOptions
	 */
	public static int getPushOptions() {
		Object[][] options = { { "PushMsg_TradeCreate", PushMessage.TYPE_TRADE_CREATE },
				{ "PushMsg_BuyerPay", PushMessage.TYPE_TRADE_BUYER_PAY },
				{ "PushMsg_RefundCreated", PushMessage.TYPE_REFUND_CREATE },
				{ "PushMsg_RefundCreateMessage", PushMessage.TYPE_REFUND_CREATE_MESSAGE },
				{ "PushMsg_TradeRated", PushMessage.TYPE_TRADE_RATE },
				{ "PushMsg_ItemZeroStock", PushMessage.TYPE_ITEM_ZERO_STOCK },
				{ "PushMsg_ItemPunishDel", PushMessage.TYPE_ITEM_PUNISH_DELETE },
				{ "PushMsg_ItemPunishDown", PushMessage.TYPE_ITEM_PUNISH_DOWN },
				{ "PushMsg_NeutralOrBadRated", PushMessage.TYPE_NEUTRAL_OR_BAD_RATE } };
		int result = 0;
		for (Object[] option : options) {
			// Each option defaults to on, so with nothing saved, all nine type bits are set.
			// Example: if only the trade-create and buyer-pay keys are on, the result is
			// TYPE_TRADE_CREATE | TYPE_TRADE_BUYER_PAY.
			if (MyApp.getPushOption((String) option[0])) {
				result |= (Integer) option[1];
			}
		}
		return result;
	}

	/**
	 * 检查新版本；inBackground为false时显示等待框并提示结果
	 */
	public static void checkUpdate(Activity context, boolean inBackground) {
		AsyncTaskCheckVersion task = new AsyncTaskCheckVersion();
		// The wait dialog is given the task and shown only for a check the user started.
		if (!inBackground) {
			Utility.showWaitDialog(context, R.string.setting_version_updateing, task);
		}
		// The task receives the current version code, the activity and the background flag, in
		// that order.
		task.execute(Utility.getVersionCode(), context, inBackground);
	}
}
