/*
 * Opens the screen that a push notification points to. It marks the stored push record, then finds
 * the saved access token whose decoded nick matches the message's nick and checks it before
 * routing. A token still within its lifetime goes to refreshToken. That either renews it in the
 * background and then calls process, or returns false when renewal is not due, so onCreate calls
 * process directly. process switches the shop session through relogin, opens the detail screen for
 * the message type, and finishes. An expired token shows a reauthorize dialog, and a return with
 * request code 1999 and RESULT_OK resumes at process.
 */
package shopowner.taobao.com;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.taobao.top.android.TopAndroidClient;
import com.taobao.top.android.auth.AccessToken;
import com.taobao.top.android.auth.AuthError;
import com.taobao.top.android.auth.AuthException;
import com.taobao.top.android.auth.AuthorizeListener;

import java.net.URLDecoder;
import java.util.Date;
import java.util.Map;

import shopowner.taobao.com.sqlite.DBPushMessage;
import shopowner.taobao.com.util.StringUtils;
import shopowner.taobao.com.util.Utility;

public class PushMessageTargetActivity extends Activity {
	/**
	 * Message type code from the intent, 0 when absent; process maps it to a target screen.
	 */
	private int type;
	private long pushId;
	/**
	 * Target identifier as text: one number for trade and item types, or a comma-separated triple
	 * for refund types.
	 */
	private String id;
	private String nick;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.push_message_target);
		
		type = getIntent().getIntExtra("Type", 0);
		pushId = getIntent().getLongExtra("PushId", 0);
		id = getIntent().getStringExtra("Id");
		nick = getIntent().getStringExtra("Nick");
		Utility.println(String.format("nick=%1$s,type=%2$s,id=%3$s,",nick,type,id));
		
		DBPushMessage db = new DBPushMessage(this);
		// The push record is updated before any token check, so even a message that ends in the
		// missing-token toast is marked.
		db.setStatus(pushId);
		
		TopAndroidClient client = TopAndroidClient.getAndroidClientByAppKey("YOUR_APP_KEY");
		AccessToken accessToken = null;
		Long userId = null;
		Map<Long, AccessToken> vipShops = client.getTokenStore();
		for(Long key : vipShops.keySet()){
			// Each stored token keeps the shop nick URL-encoded under taobao_user_nick, so it is
			// decoded before comparing with the plain nick from the intent.
			String shopNick = URLDecoder.decode((String)vipShops.get(key).getAdditionalInformation().get("taobao_user_nick"));
			if(shopNick.equals(nick)){
				userId = key;
				accessToken = vipShops.get(key);
				break;
			}
		}
		if(accessToken == null){
			// 缺少授权信息
			Utility.showToast(this, R.string.error_miss_token, Toast.LENGTH_SHORT);
			finish();
		}else{
			//是否更新授权
			boolean needTokenRefresh = checkToken(accessToken, "YOUR_APP_KEY", nick);
			if(needTokenRefresh){
				// refreshToken returns false when no renewal is due, so process runs now; when it
				// returns true, process runs later from the refresh callback or after
				// reauthorization.
				if(!refreshToken(client, accessToken, userId)){
					process();
				}
			}
		}
	}

	public void process(){
		// There is no default branch: an unknown type opens nothing but still reaches the
		// notification update and finish below.
		switch(type){
		case 1:
		case 2:
		case 0x10:
		case 0x100:
			if(relogin(nick)){
				Intent detailIntent = new Intent(PushMessageTargetActivity.this, TradeDetailActivity.class);
			    detailIntent.putExtra("Tid", Long.parseLong(id));
			    startActivity(detailIntent);
			}
			break;
		case 4:
		case 8:
			if(relogin(nick)){
				Intent refundIntent = new Intent(PushMessageTargetActivity.this, RefundDetailActivity.class);
				// The id must hold three comma-separated numbers: "123,456,789" yields RefundId
				// 123, Tid 456 and Oid 789.
				String[] ss = id.split(",");//refundId,tid,oid
				refundIntent.putExtra("RefundId", Long.parseLong(ss[0]));
				refundIntent.putExtra("Tid", Long.parseLong(ss[1]));
				refundIntent.putExtra("Oid", Long.parseLong(ss[2]));
				startActivity(refundIntent);
			}
			break;
		case 0x20:
		case 0x80:
			if(relogin(nick)){
				Intent productIntent = new Intent(PushMessageTargetActivity.this, ProductDetailActivity.class);
				productIntent.putExtra("NumIid", Long.parseLong(id));
				startActivity(productIntent);
			}
			break;
		case 0x40:
			Utility.showToast(this, R.string.notification_item_deleted, Toast.LENGTH_LONG);
			break;
		case 0x400:
			if(relogin(nick)){
				Intent i = new Intent(this, CustomAutoRateTemplateActivity.class);
				startActivity(i);
			}
			break;
		}
		// Runs for every type, including 0x40 and unknown types, and also when relogin refused the
		// jump.
		TabMainActivity.showRunningNotifycation(this);
		finish();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Utility.println("PushMessageTargetActivity.onActivityResult requestCode:" + requestCode + ",resultCode:" + resultCode);
		switch(requestCode){
		// Only request code 1999 together with RESULT_OK resumes routing; any other result leaves
		// the activity as it is.
		case 1999:
			switch(resultCode){
			case RESULT_OK:
				process();
				break;
			}
			break;
		}
	}
	
	private boolean checkToken(AccessToken accessToken, final String appkey, final String nick){
		boolean state = false;
		
		// There are three outcomes: a missing token starts reauthorization at once, and an expired
		// token asks first. The token counts as expired once whole seconds since its start date
		// reach expiresIn, so one started 7200 s ago with expiresIn 7200 is expired and one
		// started 7199 s ago is not. Only a live token returns true.
		if (accessToken == null) {
			// token缺失情况
			Log.e("APP", "token is lost");
			Utility.reauth(this,appkey,nick);
		} else if ((System.currentTimeMillis() - accessToken.getStartDate().getTime()) / 1000 >= accessToken.getExpiresIn()) {
			// token过期，触发授权
			Log.e("APP", "token is expired");
			Utility.println("startDate="+StringUtils.formatDateTime(accessToken.getStartDate(), "yyyy-MM-dd HH:mm:ss") + ", expiresIn=" + accessToken.getExpiresIn());

			AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
			dlgBuilder.setCancelable(true);
			dlgBuilder.setTitle(R.string.alert_title);
			dlgBuilder.setMessage(getString(R.string.alert_reauth,nick));
			// Cancelling the dialog, like the negative button, finishes without routing; only the
			// positive button starts reauthorization.
			dlgBuilder.setOnCancelListener(new DialogInterface.OnCancelListener(){
				@Override
				public void onCancel(DialogInterface dialog) {
					finish();
				}
			});
			dlgBuilder.setPositiveButton(getString(R.string.btn_auth),new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Utility.reauth(PushMessageTargetActivity.this, appkey,nick);
				}
			});
			dlgBuilder.setNegativeButton(getString(R.string.btn_no), new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
			dlgBuilder.create().show();
		}else{
			state = true;
		}
		return state;
	}
	
	private boolean relogin(String userNick){
		boolean state = false;
		// When the message's shop is already the current user, no login happens and the method
		// reports success.
		if(!userNick.equals(MyApp.CurrentUserNick)){
			//本地加载用户授权信息
			long userId = 0l;
			TopAndroidClient client = TopAndroidClient.getAndroidClientByAppKey("YOUR_APP_KEY");
			Map<Long, AccessToken> vipShops = client.getTokenStore();
			for(Long key : vipShops.keySet()){
				String nick = URLDecoder.decode((String)vipShops.get(key).getAdditionalInformation().get("taobao_user_nick"));
				if(userNick.equals(nick)){
					userId = key;
					break;
				}
			}
			// userId stays 0 when no stored token's decoded nick matches, which shows a toast and
			// blocks the jump.
			if(userId > 0){
				Utility.login(this, "YOUR_APP_KEY", userNick, userId);
				state = true;
			}else{
				Utility.showToast(this, R.string.error_miss_toptoken_and_canot_jumpto, Toast.LENGTH_SHORT);
			}
		}else{
			state = true;
		}
		return state;
	}
	
	private boolean refreshToken(TopAndroidClient client, AccessToken token, long userId){
		boolean needRefresh = true;
		String r2_expires = (String)token.getAdditionalInformation().get("r2_expires_in");
		// r2_expires_in is a count of seconds stored as a string; converted to milliseconds and
		// added to the token start date, it gives the absolute expiry.
		Date r2ExpiresTime = new Date(token.getStartDate().getTime()+Long.parseLong(r2_expires)*1000l);
		Utility.println("refreshToken checking, r2_expires=" + StringUtils.formatDateTime(r2ExpiresTime, "yyyy-MM-dd HH:mm:ss"));
		// Example: r2_expires_in 3600 on a token started 30 minutes ago ends 30 minutes from now,
		// inside the one-hour margin, so a refresh is attempted.
		if(r2ExpiresTime.getTime() < System.currentTimeMillis() + 60l*60l*1000l){//不足1小时,刷新token
			// A refresh is sent only while the refresh token itself is unexpired, measured the
			// same way from the start date; otherwise the shop is reauthorized.
			if(token.getRefreshToken()!=null && token.getStartDate().getTime()+token.getRefreshToken().getReExpiresIn()*1000l > System.currentTimeMillis()){
				client.refreshToken(userId, new AuthorizeListener() {
					@Override
					public void onComplete(AccessToken accessToken) {
						String r2_expires = (String)accessToken.getAdditionalInformation().get("r2_expires_in");
						Date r2ExpiresTime = new Date(accessToken.getStartDate().getTime()+Long.parseLong(r2_expires)*1000l);
						Utility.println("refreshToken success, r2_expires=" + StringUtils.formatDateTime(r2ExpiresTime, "yyyy-MM-dd HH:mm:ss"));
						// process is posted to the UI thread and skipped when the activity is
						// already finishing.
						PushMessageTargetActivity.this.runOnUiThread(new Runnable(){
							@Override
							public void run() {
								if(isFinishing()){
									Log.d("APP", "PushMessageTargetActivity isFinishing auth canceled");
								}else{
									process();
								}
							}
						});
					}

					// A refused refresh signs the shop in again.
					@Override
					public void onError(AuthError error) {
						reauthOnUiThread();
					}

					@Override
					public void onAuthException(AuthException exception) {
						reauthOnUiThread();
					}
				},true);
			}else{
				reauthOnUiThread();
			}
		}else{
			needRefresh = false;
		}
		return needRefresh;
	}

	/**
	 * Wraps Utility.reauth for the message's nick in runOnUiThread, giving the refresh callbacks
	 * and refreshToken's own fallback one shared path.
	 */
	private void reauthOnUiThread(){
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				Utility.reauth(PushMessageTargetActivity.this, "YOUR_APP_KEY", nick);
			}
		});
	}
}
