/*
 * Shows the push-message preferences for the current shop and records whether any preference
 * changed while the screen was open. A shared-preferences listener copies the push on/off switch
 * into MyApp and sets a change flag. The quiet period is edited in a dialog with two 24-hour time
 * pickers and stored as two "HH:mm:ss" strings. On destroy, a net change of the push switch starts
 * or stops the JPush client and asks the TOP API to permit or cancel message service. For the
 * matching app key, a signed Member/UpdateOptions request then sends the shop's push options,
 * quiet period and device token.
 */
package shopowner.taobao.com;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TimePicker;

import cn.jpush.android.api.JPushInterface;

import com.taobao.top.android.TopAndroidClient;
import com.taobao.top.android.TopParameters;
import com.taobao.top.android.api.ApiError;
import com.taobao.top.android.api.TopApiListener;
import com.taobao.top.android.auth.AccessToken;
import com.umeng.analytics.MobclickAgent;

import java.net.URLDecoder;

import org.json.JSONObject;

import shopowner.taobao.com.entity.Membership;
import shopowner.taobao.com.trans.RequestPacket;
import shopowner.taobao.com.util.TopUtil;
import shopowner.taobao.com.util.Utility;

public class PushMsgSettingActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Push switch value captured in onCreate; onDestroy compares against it, so only a net change
	 * starts or stops push.
	 */
	private boolean enablePushMsgOld = false;
	/**
	 * Set by any preference change; while it stays false, onDestroy sends nothing.
	 */
	private boolean changed = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Without a current app key there is no shop to configure, so the shop manager screen
		// opens instead and no preferences are loaded.
		if(MyApp.CurrentAppKey==null){
			Intent i = new Intent(this, ShopManagerActivity.class);
			startActivity(i);
			finish();
		}else{
			addPreferencesFromResource(R.xml.pushmsg_setting);
			
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
			// Registered here and removed in onDestroy, so changes are tracked only while this
			// activity exists.
			sp.registerOnSharedPreferenceChangeListener(this);
			
		    findPreference("PushMsgNoDisturbingMode").setOnPreferenceClickListener(onPreferenceClickListener);
		    
		    changed = false;
		    enablePushMsgOld = MyApp.getEnablePushMsg();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		MobclickAgent.onResume(this);
		
		//免打扰时段
		String[] t = MyApp.getPushMsgMsgNoDisturbing();
		// A null array means no quiet period is stored; otherwise index 0 holds the begin time and
		// index 1 the end time.
		if(t==null){
			showPushMsgNoDisturbingModeSumm(null, null);
		}else{
			showPushMsgNoDisturbingModeSumm(t[0], t[1]);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	private void showPushMsgNoDisturbingModeSumm(String begin,String end){
		if(begin!=null && end!=null){
			// Drops the last three characters, the ":ss" part, so "08:30:00" shows as "08:30".
			findPreference("PushMsgNoDisturbingMode").setSummary(String.format("免打扰时段从%1$s至%2$s",begin.substring(0, begin.length()-3),end.substring(0, end.length()-3)));
		}else{
			findPreference("PushMsgNoDisturbingMode").setSummary("请点击设置免打扰时段");
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		Utility.println("onSharedPreferenceChanged:"+key);
		// Only EnablePushMsg is copied into MyApp.enablePushMsg, defaulting to true; every key,
		// this one included, sets the change flag.
		if(key.equals("EnablePushMsg")){
			//是否启用消息推送
			MyApp.enablePushMsg = sharedPreferences.getBoolean(key, true);
		}
		changed = true;
	}
	
	private Preference.OnPreferenceClickListener onPreferenceClickListener = new Preference.OnPreferenceClickListener() {
		@Override
		public boolean onPreferenceClick(Preference preference) {
			if(preference.getKey().equals("PushMsgNoDisturbingMode")){
				selectTimePicker();
			}
			// Returning true marks the click as handled for any preference this listener is
			// attached to.
			return true;
		}
	};
	private void selectTimePicker(){
		String[] t1 = MyApp.getPushMsgMsgNoDisturbing();
		AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(PushMsgSettingActivity.this);
		dlgBuilder.setTitle(R.string.setting_pushmsg_nodisturbing_times);
		LayoutInflater inflater = (LayoutInflater)getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.dlg_select_time_range, null);
		final TimePicker tpkBegin = (TimePicker)view.findViewById(R.id.tpkBegin);
		final TimePicker tpkEnd = (TimePicker)view.findViewById(R.id.tpkEnd);
		tpkBegin.setIs24HourView(true);
		tpkEnd.setIs24HourView(true);
		
		// With no stored period both pickers start at 00:00; a stored "08:30:00" splits on colons
		// into hour 8 and minute 30.
		if(t1==null){
			tpkBegin.setCurrentHour(0);
			tpkBegin.setCurrentMinute(0);
			tpkEnd.setCurrentHour(0);
			tpkEnd.setCurrentMinute(0);
		}else{
			String[] times1 = t1[0].split(":");
			tpkBegin.setCurrentHour(Integer.parseInt(times1[0]));
			tpkBegin.setCurrentMinute(Integer.parseInt(times1[1]));
			String[] times2 = t1[1].split(":");
			tpkEnd.setCurrentHour(Integer.parseInt(times2[0]));
			tpkEnd.setCurrentMinute(Integer.parseInt(times2[1]));
		}
		
		dlgBuilder.setView(view);
		dlgBuilder.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Seconds are always written as 00, giving the HH:mm:ss shape that the summary and
				// checkIn rely on; 22:05 becomes "22:05:00".
				String begin = String.format("%1$02d:%2$02d:00",tpkBegin.getCurrentHour(),tpkBegin.getCurrentMinute());
				String end = String.format("%1$02d:%2$02d:00",tpkEnd.getCurrentHour(),tpkEnd.getCurrentMinute());
				MyApp.setPushMsgMsgNoDisturbing(new String[]{begin,end});
				Utility.println("setPushMsgMsgNoDisturbing("+begin+","+end+")");
				showPushMsgNoDisturbingModeSumm(begin,end);
			}
		});
		// Cancel leaves the stored period and the summary unchanged.
		dlgBuilder.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		dlgBuilder.create().show();
	}
	
	@Override
	protected void onDestroy() {
		if(changed){
			boolean enablePushMsgNew = MyApp.getEnablePushMsg();
			// Example: switching push off and back on before leaving makes the new value equal the
			// old, so neither JPush nor the TOP service is touched, though checkIn below still
			// runs.
			if(enablePushMsgNew!=enablePushMsgOld){
				if(enablePushMsgNew){
					//停用 -> 启用
					MyApp.initJPushService();
					// Permit is sent for the current user id, while cancel below names the shop by
					// nick and passes no user id.
					submitTmcPermit(MyApp.CurrentUserId);
				}else{
					//启用 -> 停用
					JPushInterface.stopPush(this);
					submitTmcCancel(MyApp.CurrentUserNick);
				}
			}
			
			// checkIn runs after any preference change, not only a push toggle, and only when the
			// current app key equals this literal key.
			if("YOUR_APP_KEY".equals(MyApp.CurrentAppKey)){
				checkIn(this);
			}
		}
		// Unregistered before super.onDestroy so the finished activity stops receiving preference
		// changes.
		PreferenceManager.getDefaultSharedPreferences(this)
				.unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}
	
	private static void checkIn(Activity context){
		TopAndroidClient client = TopAndroidClient.getAndroidClientByAppKey(MyApp.CurrentAppKey);
		// The current user's stored token fills the member record: user id and URL-decoded nick
		// from its extra information, and the token value as session key.
		AccessToken accessToken = client.getAccessToken(MyApp.CurrentUserId);
		Membership member = new Membership();
		member.UserId = Long.parseLong((String)accessToken.getAdditionalInformation().get("taobao_user_id"));
		member.Nick = URLDecoder.decode((String)accessToken.getAdditionalInformation().get("taobao_user_nick"));
		member.SessionKey = accessToken.getValue();
		member.PushOptions = TabMainActivity.getPushOptions();
		String[] t1 = MyApp.getPushMsgMsgNoDisturbing();
		if(t1!=null){
			// Times get a fixed date prefix, so "08:30:00" becomes "2000-01-01 08:30:00"; with no
			// stored period both ends are midnight.
			member.SoundOffBegin = "2000-01-01 " + t1[0];
			member.SoundOffEnd = "2000-01-01 " + t1[1];
		}else{
			member.SoundOffBegin = "2000-01-01 00:00:00";
			member.SoundOffEnd = "2000-01-01 00:00:00";
		}
		member.DeviceToken = MyApp.getDeviceToken();
		
		RequestPacket request = new RequestPacket();
		request.action = "Member/UpdateOptions";
		request.addArgument("time",System.currentTimeMillis());
		request.addArgument("json",member.toJson());
		// The signature is computed from the arguments already added, time and json, so it has to
		// be added after them.
		request.addArgument("sign",TopUtil.signTopRequest(request.getArguments()));
		AsyncTaskRequestCheckIn task = new AsyncTaskRequestCheckIn(context);
		// The request runs on an AsyncTaskRequestCheckIn, so onDestroy returns without waiting for
		// the reply.
		task.execute(new RequestPacket[]{request});
	}
	
	/**授权开启消息推送服务*/
	public static void submitTmcPermit(long userId){
		TopParameters params = new TopParameters(); 
		// Asks the TOP API to turn on message service for the shop whose stored token belongs to
		// userId; the reply is only logged.
		params.setMethod("taobao.tmc.user.permit"); 
		
		TopAndroidClient client = TopAndroidClient.getAndroidClientByAppKey("YOUR_APP_KEY"); 
		client.api(params,userId, new TopApiListener(){
			@Override
			public void onComplete(JSONObject json, String body) {
				Utility.println("submitTmcPermit complete:"+body);
			}
			@Override
			public void onError(ApiError error) {
				Log.e("APP", error.toString());
			}
			@Override
			public void onException(Exception exception) {
				Utility.printStackTrace(exception);
			}
		},true);
	}
	
	/**授权取消消息推送服务*/
	public static void submitTmcCancel(final String nick){
		TopParameters params = new TopParameters(); 
		params.setMethod("taobao.tmc.user.cancel"); 
		// The shop is named by nick, and the client call passes null for the user id, unlike
		// submitTmcPermit.
		params.addParam("nick", nick);

		TopAndroidClient client = TopAndroidClient.getAndroidClientByAppKey("YOUR_APP_KEY"); 
		client.api(params,null, new TopApiListener(){
			@Override
			public void onComplete(JSONObject json, String body) {
				Utility.println("submitTmcCancel("+nick+") complete:"+body);
			}
			@Override
			public void onError(ApiError error) {
				Log.e("APP", error.toString());
			}
			@Override
			public void onException(Exception exception) {
				Utility.printStackTrace(exception);
			}
		},true);
	}
}
