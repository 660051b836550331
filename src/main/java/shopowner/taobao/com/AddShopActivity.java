/*
 * Adds a shop by checking a seller nick and then sending the user to authorize with one of two app
 * keys. On submit, checkData validates the nick and requestShop calls taobao.shop.get. On success,
 * requestArticleSub queries taobao.vas.subscribe.get to pick the key: the subscribed key when the
 * nick has a subscription record, the free key otherwise. goAuthWeb passes the key to
 * Utility.reauth, and onActivityResult handles request code 1999 either by logging in or by
 * returning the account to the caller. Errors at each step go through showErrorText, which
 * restores the form on the UI thread.
 */
package shopowner.taobao.com;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.taobao.top.android.TopAndroidClient;
import com.taobao.top.android.TopParameters;
import com.taobao.top.android.api.ApiError;
import com.taobao.top.android.api.TopApiListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import shopowner.taobao.com.util.TopUtil;
import shopowner.taobao.com.util.Utility;

public class AddShopActivity extends Activity implements View.OnClickListener{	
	private Button btnBack;
	private Button btnSubmit;
	private EditText txtNick;
	private ProgressBar progHeader;
	
	/**
	 * When true, a successful authorization logs in directly instead of returning the account to
	 * the caller.
	 */
	private boolean autoLogin = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_shop);
		Intent intent = this.getIntent();
		autoLogin = intent.getBooleanExtra("AutoLogin", false);
		initView();
	}

	private void initView() {
		btnBack = (Button)findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);
		btnSubmit = (Button)findViewById(R.id.btnSubmit);
		btnSubmit.setOnClickListener(this);
		txtNick = (EditText)findViewById(R.id.txtNick);
		txtNick.setText(this.getIntent().getStringExtra("Nick"));
		progHeader = (ProgressBar)findViewById(R.id.progHeader);
	}
	
	/**
	 * While waiting, the nick field and submit button are disabled, so no second request can start
	 * and the nick cannot change mid-request.
	 */
	private void setWaitingState(boolean waiting){
		if(waiting){
			progHeader.setVisibility(View.VISIBLE);
			btnSubmit.setText(R.string.alert_wait);
		}else{
			progHeader.setVisibility(View.GONE);
			btnSubmit.setText(R.string.btn_next_auth);
		}
		
		btnSubmit.setEnabled(!waiting);
		txtNick.setEnabled(!waiting);
	}

	//OnClick回调  
    @Override
	public void onClick(View v) {
	    switch(v.getId()){
	    case R.id.btnBack:
	    	finish();
	    	break;
	    case R.id.btnSubmit:
			if(checkData())
		    	requestShop();
	    	break;
	    }
	}
    
    private boolean checkData() {
    	boolean success = false;
    	if(txtNick.getText().toString().trim().length() <= 0){
    		txtNick.setError(getString(R.string.alert_miss_input));
    		txtNick.requestFocus();
    		Utility.showToast(AddShopActivity.this, R.string.alert_miss_input, Toast.LENGTH_SHORT);
    	}else if(txtNick.getText().toString().getBytes().length < 4){//判断字符长度，需按字节
    		txtNick.setError(getString(R.string.error_nick_invalid));
    		txtNick.requestFocus();
    		Utility.showToast(AddShopActivity.this, R.string.error_nick_invalid, Toast.LENGTH_SHORT);
    	}else{
    		success = true;
    	}
    	return success;
	}
    
    private void requestShop(){
    	setWaitingState(true);
    	
    	// Only the part before the first colon is queried, so 'shop:sub' looks up 'shop';
    	// goAuthWeb still passes the full field text to reauth.
    	final String nick = txtNick.getText().toString().trim().split(":")[0];
    	final TopParameters params = new TopParameters();
		params.setMethod("taobao.shop.get");
		params.addFields("sid");
		params.addParam("nick",nick);
        TopAndroidClient client = TopAndroidClient.getAndroidClientByAppKey("YOUR_APP_KEY");
		client.api(params, null, new TopApiListener() {
			@Override
			public void onComplete(JSONObject json, String responseStr) {
        		if(isFinishing())
        			return;
				requestArticleSub(nick);
			}
			
			@Override
			public void onError(ApiError error) {
				if(isFinishing())
        			return;
				Log.e("APP", error.toString());
				// Error code 560 becomes the shop-invalid message, which showErrorText places on
				// the nick field instead of showing a toast.
				if(error.getErrorCode().equals("560")){
					showErrorText(getString(R.string.error_shop_invalid));
				}else{
					showErrorText(Utility.getErrorText(error));
					if(error.getSubCode()!=null && error.getSubCode().startsWith("isv."))
						Utility.reportError(MyApp.getInstance(), params.toString(), error);
				}
			}
			
			@Override
			public void onException(Exception e) {
				Utility.printStackTrace(e);
				showErrorText(getString(R.string.error_NetWorkErr));
			}
		}, true);
    }
    
    private void requestArticleSub(final String nick) {
		final TopParameters params = new TopParameters();
		params.setMethod("taobao.vas.subscribe.get");
		params.addParam("nick", nick);
		params.addParam("article_code", "ts-21975");
		
        TopAndroidClient client = TopAndroidClient.getAndroidClientByAppKey("YOUR_APP_KEY");
		Utility.println("client[appkey=YOUR_APP_KEY,nick="+nick+"]");
		client.api(params, null, new TopApiListener() {
			@Override
			public void onError(ApiError error) {
				Log.e("APP", error.toString());
				showErrorText(Utility.getErrorText(error));
				if(error.getSubCode()!=null && error.getSubCode().startsWith("isv."))
					Utility.reportError(MyApp.getInstance(), params.toString(), error);
			}
			
			@Override
			public void onComplete(final JSONObject json, String responseStr) {
				runOnUiThread(new Runnable()  {
					@Override
					public void run() {						
						try {
							// Subscription records are read from this nested response path, and a
							// non-empty array selects the subscribed key.
							JSONArray usSubscribes = TopUtil.getResponseArray(json, new String[]{"vas_subscribe_get_response", "article_user_subscribes", "article_user_subscribe"});
							if(usSubscribes!=null && usSubscribes.length()>0){
								goAuthWeb("YOUR_APP_KEY", nick);
							}else{
								goAuthWeb("YOUR_FREE_APP_KEY", nick);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							showErrorText(getString(R.string.error_parsejson_fail));
						}
						// The waiting state is cleared after either branch, including a parse
						// failure.
						setWaitingState(false);
					}
				});
			}
			
			@Override
			public void onException(Exception e) {
				Utility.printStackTrace(e);
				showErrorText(getString(R.string.error_NetWorkErr));
			}
		}, false);
	}
    
    private void goAuthWeb(String appkey, String nick){
    	// No authorization starts once the screen is closing.
    	if(isFinishing()){
			Log.d("APP","AddShopActivity isFinishing auth canceled");
			return;
		}
    	
    	Log.d("APP","GoAuth AppKey="+appkey+",nick="+nick);
    	Utility.reauth(this, appkey, txtNick.getText().toString());
    }
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);  
		Utility.println("AddShopActivity.onActivityResult requestCode:"+requestCode+",resultCode:"+resultCode);
		switch(requestCode){	
		// Results under request code 1999 carry AppKey, Nick and UserId as strings; UserId is
		// parsed as a long for login.
		case 1999:
			switch(resultCode){
			case RESULT_OK:
				String appKey = data.getStringExtra("AppKey");
				String nick = data.getStringExtra("Nick");
				String userId = data.getStringExtra("UserId");
				if(autoLogin)
					Utility.login(this, appKey, nick, Long.parseLong(userId));
				else{					
					Intent intent = new Intent();
					intent.putExtra("AppKey", appKey);
					intent.putExtra("Nick", data.getStringExtra("Nick"));
					intent.putExtra("UserId", data.getStringExtra("UserId"));
					setResult(RESULT_OK, intent);
					finish();
				}
				break;
			case 901://nick Not Match
				Utility.showMessageDialog(this, getString(R.string.error_topoauth_nick_mismatch, txtNick.getText().toString()));
				break;
			}
			break;
		}
	}
    
    private void showErrorText(final String ret){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(isFinishing()){
					Log.d("APP","AddShopActivity isFinishing auth canceled");
					return;
				}
				setWaitingState(false);
				// The message text decides the display: the shop-invalid message goes on the nick
				// field, and anything else becomes a long toast.
				if(ret.equals(getString(R.string.error_shop_invalid)))
					txtNick.setError(ret);
				else
					Utility.showToast(AddShopActivity.this, ret, Toast.LENGTH_LONG);
			}
		});
	}
}
