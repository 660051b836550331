/*
 * Startup screen that decides how the user enters the app. If MyApp holds a current user and app
 * key, it looks up that user's saved access token. A token present triggers requestArticleSub,
 * whose outcome goes to checkUserType: that method either logs in, offers reauthorisation or a
 * switch of version through dialogs, or opens ShopManagerActivity. With no token, a
 * reauthorisation dialog is shown; with no stored user, the version-selection panel is shown
 * instead. lastUserId and lastUserNick are filled from the token and read later by the login and
 * reauth calls. UI changes made from the request callbacks go through runOnUiThread.
 */
package shopowner.taobao.com;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.jpush.android.api.InstrumentedActivity;

import com.taobao.top.android.TopAndroidClient;
import com.taobao.top.android.TopParameters;
import com.taobao.top.android.api.ApiError;
import com.taobao.top.android.api.TopApiListener;
import com.taobao.top.android.auth.AccessToken;
import com.umeng.analytics.MobclickAgent;

import java.net.URLDecoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import shopowner.taobao.com.sqlite.DBFactory;
import shopowner.taobao.com.util.TopUtil;
import shopowner.taobao.com.util.Utility;

public class Welcome extends InstrumentedActivity implements View.OnClickListener {
    private LinearLayout pnlWaiting;
    private LinearLayout pnlSelUserType;
    private LinearLayout pnlRetry;

    private String lastUserNick;
    private String lastUserId;
    
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome);
		
		initView();

		// The database is opened and closed at once; this activity keeps no handle to it.
		DBFactory factory=new DBFactory(this);
		SQLiteDatabase db=factory.openDB();
		db.close();

		MobclickAgent.updateOnlineConfig(this);
		
		// Both a positive user id and a non-null app key are required; otherwise only the VIP/free
		// choice panel is shown.
		if (MyApp.CurrentUserId>0 && MyApp.CurrentAppKey!=null) {
			pnlSelUserType.setVisibility(View.GONE);
			TopAndroidClient topClient = TopAndroidClient.getAndroidClientByAppKey(MyApp.CurrentAppKey);
			AccessToken lastToken=topClient.getAccessToken(MyApp.CurrentUserId);
			Utility.println("Welcome check token:" + MyApp.CurrentAppKey + "," + MyApp.CurrentUserId + ",token=" + lastToken);
			if (lastToken != null) { // 判断最近一次登录是否在有效期内
				pnlWaiting.setVisibility(View.VISIBLE);
				pnlRetry.setVisibility(View.GONE);

				// These fields must be set before the request because checkUserType later passes
				// lastUserNick to login and reauth and parses lastUserId with Long.parseLong; the
				// nick is URL-decoded from the token's stored form.
				this.lastUserId = (String) lastToken.getAdditionalInformation().get("taobao_user_id");
				this.lastUserNick = URLDecoder.decode((String) lastToken.getAdditionalInformation().get("taobao_user_nick"));
				requestArticleSub(this.lastUserNick);
			} else {
				Log.e("APP", "lastToken is null, please to reauth.");
				AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
				// Both cancelling the dialog and pressing the negative button lead to
				// goShopManager; only the positive button starts reauthorisation.
				dlgBuilder.setCancelable(true);
				dlgBuilder.setTitle(R.string.alert_title);
				dlgBuilder.setMessage(getString(R.string.alert_reauth,MyApp.CurrentUserNick));
				dlgBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface arg0) {
						// 如果用户选择取消，就直接跳转到店铺管理界面
						goShopManager();
					}
				});
				dlgBuilder.setPositiveButton(getString(R.string.btn_auth), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// 认证授权
						Utility.reauth(Welcome.this, MyApp.CurrentAppKey, MyApp.CurrentUserNick);
					}
				});

				dlgBuilder.setNegativeButton(getString(R.string.btn_no), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// 如果取消就直接跳转到店铺管理界面
						goShopManager();
					}
				});
				dlgBuilder.create().show();
			}
		} else {
			pnlWaiting.setVisibility(View.GONE);
			pnlSelUserType.setVisibility(View.VISIBLE);
		}
	}
	
	private void initView(){
        pnlWaiting=(LinearLayout)findViewById(R.id.pnlWaiting);
        pnlWaiting.setVisibility(View.VISIBLE);
        pnlSelUserType=(LinearLayout)findViewById(R.id.pnlSelUserType);
        pnlSelUserType.setVisibility(View.GONE);
        pnlRetry=(LinearLayout)findViewById(R.id.pnlRetry);
        pnlRetry.setVisibility(View.GONE);
        
        Button btnVIP=(Button)findViewById(R.id.btnVIP);
        btnVIP.setOnClickListener(this);
        Button btnFree=(Button)findViewById(R.id.btnFree);
        btnFree.setOnClickListener(this);
        Button btnRetry=(Button)findViewById(R.id.btnRetry);
        btnRetry.setOnClickListener(this);
    }

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
    /**
     * Asks for the nick's subscription records under a fixed article code, always through the
     * client for the paid-version key. Any non-empty record array counts as a paid user
     * (checkUserType(false)); an empty or missing array counts as free.
     */
    private void requestArticleSub(String nick) {
    	final TopParameters params = new TopParameters();
    	params.setMethod("taobao.vas.subscribe.get");
		params.addParam("nick", nick);
		params.addParam("article_code","ts-21975");
		TopAndroidClient topClient = TopAndroidClient.getAndroidClientByAppKey("YOUR_APP_KEY");
		topClient.api(params, null, new TopApiListener() {
			@Override
			public void onComplete(JSONObject json, String jsonStr) {
				// Results that arrive after the activity started finishing are dropped, so no
				// dialog or navigation comes from a closing screen.
				if(!isFinishing()){
					JSONArray userSubArray;
					try {
						userSubArray = TopUtil.getResponseArray(json, new String[] { "vas_subscribe_get_response",
								"article_user_subscribes", "article_user_subscribe" });
						// 查看是否有最新版旺店管家订购记录
						if (userSubArray != null && userSubArray.length() > 0) {
							checkUserType(false);//正式版
						} else {
							checkUserType(true);//免费版
						}
					} catch (JSONException e) {
						// On a parse failure checkUserType is never called, so the waiting panel
						// stays visible.
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onError(ApiError error) {
				Log.e("APP",error.toString());
				// Only sub-codes starting with "isv." are reported, but every API error still
				// takes the free path.
				if (error.getSubCode()!=null && error.getSubCode().startsWith("isv.")){
					Utility.reportError(MyApp.getInstance(), params.toString(), error);
				}
	        	checkUserType(true);
			}
			
			@Override
			public void onException(Exception exception) {
				Utility.printStackTrace(exception);
	        	// With no server answer, the type is inferred from the current key: the free key
	        	// takes the free path, and any other key takes the paid path. The retry panel and
	        	// a network-error toast follow.
	        	checkUserType("YOUR_FREE_APP_KEY".equals(MyApp.CurrentAppKey));//免费用户
	        	showErrorText(getString(R.string.error_NetWorkErr));
			}
		},true);
	}
	
	/**
	 * isfree means no subscription was found. A free result with the paid key asks the user to
	 * reorder or switch to the free version. A free result with the free key logs in. A paid
	 * result with the free key offers a move to the paid version. A paid result with the paid key
	 * logs in. lastUserId must hold a numeric string.
	 */
	private void checkUserType(final boolean isfree) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
    			pnlWaiting.setVisibility(View.GONE);
    			if (isfree){
	    			if ("YOUR_APP_KEY".equals(MyApp.CurrentAppKey)){//正式版
						// 弹出对话框
						AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(Welcome.this);
						dlgBuilder.setCancelable(true);
						dlgBuilder.setTitle(R.string.alert_title);
						dlgBuilder.setMessage(getString(R.string.alert_reorder));
						dlgBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface arg0) {
								goShopManager();//如果取消就直接跳转到店铺管理界面
							}
						});
						dlgBuilder.setPositiveButton(getString(R.string.btn_reorder),new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent it = new Intent(Welcome.this, MemberSubscActivity.class);
								startActivity(it);
								// finish keeps this screen out of the back stack after opening the
								// subscription screen.
								finish();
							}
						});
						dlgBuilder.setNegativeButton(getString(R.string.btn_login_byfree),new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
				    			//授权跳转到免费版
								Utility.reauth(Welcome.this, "YOUR_FREE_APP_KEY",lastUserNick);
							}
						});
						dlgBuilder.create().show();
	    			} else {//免费版用户直接登录
	    				Utility.login(Welcome.this,MyApp.CurrentAppKey,lastUserNick,Long.parseLong(lastUserId));
	    			}
    			} else {
	    			if ("YOUR_FREE_APP_KEY".equals(MyApp.CurrentAppKey)){//免费版
	    				Utility.showQuestionDialog(Welcome.this,getString(R.string.alert_reauth, MyApp.CurrentUserNick),
	    						new DialogInterface.OnClickListener() {//跳转到正式版继续
									@Override
									public void onClick(DialogInterface dialog, int which) {
										Utility.reauth(Welcome.this, "YOUR_APP_KEY",lastUserNick);
									}
								},
								new DialogInterface.OnClickListener() {//继续使用免费版
									@Override
									public void onClick(DialogInterface dialog, int which) {
										goShopManager();
									}
								});
    				} else {//正式版用户直接登录
    					Utility.login(Welcome.this,MyApp.CurrentAppKey,lastUserNick,Long.parseLong(lastUserId));
    				}
    			}
            }
        });
	}

	private void goShopManager() {
		Intent it = new Intent(this, ShopManagerActivity.class);
		startActivity(it);
		// Finishing here means the back key from the shop manager does not return to the welcome
		// screen.
		finish();
	}
	
	private void showErrorText(final String ret){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	// View changes are skipped once the activity is finishing.
            	if(isFinishing()){
        			Log.d("APP", "WelcomeActivity isFinishing auth canceled");
        		}else{
            		Utility.showToast(Welcome.this, ret, Toast.LENGTH_LONG);
                	pnlWaiting.setVisibility(View.GONE);
                	pnlRetry.setVisibility(View.VISIBLE);
        		}
            }
        });
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.btnVIP:
			case R.id.btnFree:
				// Both choices open the same AddShopActivity with AutoLogin set; CLEAR_TOP removes
				// activities above an existing instance.
				Intent it = new Intent(this, AddShopActivity.class);
				it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				it.putExtra("AutoLogin", true);
				startActivity(it);
				break;
			case R.id.btnRetry:
		        // The retry button restores the waiting panel and repeats the request with the
		        // nick taken earlier from the token.
		        pnlWaiting.setVisibility(View.VISIBLE);
		        pnlRetry.setVisibility(View.GONE);
				requestArticleSub(lastUserNick);
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Utility.println("Welcome.onActivityResult requestCode:" + requestCode + ",resultCode:" + resultCode);
		switch (requestCode) {
		// Only request code 1999 with RESULT_OK is handled: it logs in with the returned AppKey,
		// Nick and UserId extras, and UserId must parse as a long. Other codes and results are
		// ignored.
		case 1999:
			switch (resultCode) {
			case RESULT_OK:
				Utility.login(this,data.getStringExtra("AppKey"),data.getStringExtra("Nick"),Long.parseLong(data.getStringExtra("UserId")));
				break;
			}
			break;
		}
	}
}
