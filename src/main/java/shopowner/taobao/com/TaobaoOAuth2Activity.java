/*
 * Runs Taobao OAuth authorization in an embedded WebView and returns the authorized account to the
 * calling activity. onCreate reads the authorize URL, app key and expected nick from the launching
 * intent. initView then clears session cookies if a different account authorized last, and loads
 * the URL. The WebViewClient checks each page start for the callback prefix. The first match sets
 * callbacked and passes the URL to callBack, which parses the token from the fragment, checks the
 * nick, stores the token with the TopAndroidClient and hands it to a listener from
 * getAuthorizeListener. That listener sets the activity result and finishes.
 */
package shopowner.taobao.com;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.taobao.top.android.TOPUtils;
import com.taobao.top.android.TopAndroidClient;
import com.taobao.top.android.auth.AccessToken;
import com.taobao.top.android.auth.AuthError;
import com.taobao.top.android.auth.AuthException;
import com.taobao.top.android.auth.AuthorizeListener;
import com.umeng.analytics.MobclickAgent;

import java.net.URLDecoder;
import java.util.Date;

import shopowner.taobao.com.util.Utility;

/**
 * 淘宝OAuth授权Activity
 */
public class TaobaoOAuth2Activity extends Activity implements View.OnClickListener{
	/**
	 * Result code returned when the authorized nick matches neither form of the requested nick;
	 * the extras are the same as for RESULT_OK.
	 */
	public static final int RESULT_NICK_ERROR = 901;
	public static final int RESULT_TOP_ERROR = 902;
	
	private WebView webView = null;
	private ProgressBar progHeader;
	private Button btnBack;
	private TextView labTitle;

	private String url;                      //浏览器打开的URL
	private String appKey;
	private String authNick;                 //授权用户nick
	private String topCallbackUrl;
	
	/**
	 * Set just before callBack runs and reset only by the mismatch dialog when it reloads the
	 * page.
	 */
	private boolean callbacked = false;      //防重复回调

	
	/**
	 * Starts at zero, so the first Back press is always far outside the 600 ms window.
	 */
	private long lastKeyBackTime = 0;        //上次[Back]键时间，用以连续两次退出
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
		// Without intent data there is no URL to load, so the activity stays without a content
		// view and all setup is skipped.
		if (getParameters() == false) {
			return;
		}
		
        setContentView(R.layout.taobao_oauth2);

        initView();
        
        // A missing value or one of five characters or fewer falls back to the built-in address.
        // initView has already called loadUrl, but WebView page callbacks reach the main thread
        // only after onCreate returns, so this value is set by the time onPageStarted compares
        // against it.
        topCallbackUrl = MobclickAgent.getConfigParams(this, "TopCallbackUrl");
        if(topCallbackUrl==null || topCallbackUrl.length()<=5){
        	topCallbackUrl = "http://zhangguizhuli.sinaapp.com/callback.htm";
        }
    }
    
	// ------------------------------------------------------------------------------------------
	// Android 生命周期回调函数
	// ------------------------------------------------------------------------------------------
    
	private void initView(){
		labTitle = (TextView) findViewById(R.id.labTitle);

		progHeader = (ProgressBar) findViewById(R.id.progressBar1);
		
		btnBack = (Button)findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);
		
        webView = (WebView) findViewById(R.id.webView);

        //如果登录的不是这个原来登录的淘宝账号
        String nick = MyApp.getLastOAuthUser();
        Utility.println("LastOAuthUser:" + nick);
        // Session cookies are removed only when a previous authorization exists for a different
        // nick, so the login page does not reuse that account's session; a matching or absent last
        // user keeps cookies.
        if(nick!=null && authNick.equals(nick)==false){
        	//如果不是同一个账号，清除cookie
            try{
                // The sync manager is created before CookieManager is used; any failure is only
                // logged and loading continues.
                CookieSyncManager.createInstance(this);
                CookieSyncManager.getInstance().startSync();
                
                CookieManager cookieManager = CookieManager.getInstance();
    	        cookieManager.removeSessionCookie();
	        }
	        catch(Exception e){
	        	e.printStackTrace();
	        }
        }
        
        initWebView(webView);
        // Caching is disabled so the authorize page is fetched fresh each time.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        
		// Reset before loading so the first callback page of this load is handled.
		callbacked = false;
		Utility.println("loadUrl:" + url);
	    webView.loadUrl(url);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * 获得传入参数
	 * @return
	 */
	private boolean getParameters(){
		Intent intent = getIntent();
		if(intent.getData() != null){

			url = intent.getData().toString();
			
			appKey = intent.getStringExtra("AppKey");
			authNick = intent.getStringExtra("Nick");
			return true;
		}
		else{
			return false;
		}
	}
	
	/**
	 * 初始化WebView
	 * @param webView
	 */
	private void initWebView(WebView webView){
        //去掉滚动条的空白
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        
        WebSettings settings = webView.getSettings();
        settings.setAllowFileAccess(true); 
        settings.setJavaScriptEnabled(true);
        settings.setBuiltInZoomControls(true);
        settings.setSupportMultipleWindows(false);
        
        webView.setWebViewClient(new WebViewClient() {
            // Every link loads in this same WebView, and returning true suppresses default
            // handling, so navigation never leaves the activity.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
            	//超链接在本页打开
                view.loadUrl(url);
                return true;
            }
            
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
            	// Reacts when the page starts, before the callback page is fetched, using a prefix
            	// match on topCallbackUrl; callbacked lets only the first match reach callBack.
            	if (url.startsWith(topCallbackUrl) && callbacked==false) {
            		callbacked = true;
                	callBack(url);
                }
            	super.onPageStarted(view, url, favicon);
			}
            
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progHeader.setVisibility(View.GONE);
                
                Utility.println("finished " + url);
                
                //登录页输入用户名
                if(url.startsWith("http://login.m.taobao.com/login/login.htm") || 
                	url.startsWith("https://login.m.taobao.com/login/login.htm"))
                {
                	// On the mobile login page, over http or https, this script fills the first
                	// form's TPL_username field with authNick. The value is escaped by
                	// toJsStringContent so it cannot end the quoted string.
                	view.loadUrl("javascript:document.forms[0].TPL_username.value=\"" + toJsStringContent(authNick) + "\";");
                }
            }
        });
        
        webView.setWebChromeClient(new WebChromeClient() {
        	//载入进度改变事件
            public void onProgressChanged(WebView view, int progress) {
				// Shows the bar with the percentage while loading and hides it at 100, which
				// agrees with onPageFinished hiding it.
				if (progress < 100) {
					progHeader.setVisibility(View.VISIBLE);
					progHeader.setProgress(progress);
				} else {
					progHeader.setVisibility(View.GONE);
				}
            }
        });
	}
	
	/**
	 * 转换为JavaScript字符串字面量的内容
	 */
	private static String toJsStringContent(String s){
		String v = String.valueOf(s);
		StringBuilder sb = new StringBuilder(v.length() * 6);
		for (int i = 0; i < v.length(); i++) {
			char c = v.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
				sb.append(c);
			} else {
				sb.append(String.format("\\u%04x", (int) c));
			}
		}
		return sb.toString();
	}
	
	private void callBack(String url){
		Utility.println("callBack:" + url);
		
		Uri uri = Uri.parse(url);
		// The client registered for appKey supplies the redirect URI. The URL counts as the
		// callback only when scheme, host, port and path all equal it; otherwise nothing happens.
		TopAndroidClient client = TopAndroidClient.getAndroidClientByAppKey(appKey);
		if (uri != null) {
			Uri calbackUrl = Uri.parse(client.getRedirectURI());
			if (uri.getScheme().equals(calbackUrl.getScheme()) && uri.getHost().equals(calbackUrl.getHost())
					&& uri.getPort() == calbackUrl.getPort() && uri.getPath().equals(calbackUrl.getPath())) {

				//取出Error信息，解析出Nick
				String errorStr = uri.getQueryParameter("error");
				AuthorizeListener listener = getAuthorizeListener();

				if (errorStr == null) {
					String ret = uri.getFragment();
					// Splits the fragment into name=value pairs and keeps only pairs with exactly
					// one '=', URL-decoding each value. "a=" or "a=b=c" is dropped, while
					// "access_token=x&taobao_user_nick=shop" yields two entries.
					String[] kv = ret.split("&");
					Bundle values = new Bundle();
					for (String s : kv) {
						String[] ss = s.split("=");
						if (ss != null && ss.length == 2) {
							values.putString(ss[0], URLDecoder.decode(ss[1]));
						}
					}
					// Drops the sub-account id from the values passed to convertToAccessToken.
					if(values.containsKey("sub_taobao_user_id")){
						values.remove("sub_taobao_user_id");
					}
					
					String nick = values.get("taobao_user_nick").toString();
					// A nick that still contains '%' after the first decode was encoded twice, so
					// it is decoded once more.
					if(nick.indexOf("%")>=0)
						nick = URLDecoder.decode(nick);
					
		        	//外部要求用户授权的用户名和当前的用户名不同
					if(authNick.equals(nick)==false && authNick.startsWith(nick + ":")==false){
		        		Utility.showMessageDialog(this, getString(R.string.error_topoauth_nick_mismatch, authNick), new DialogInterface.OnClickListener() {
            	            @Override
            	            public void onClick(DialogInterface arg0, int arg1) {
            	            	//重新打开
            	            	webView.clearHistory();
            	            	callbacked = false;
            	                webView.loadUrl(TaobaoOAuth2Activity.this.url);
            	            }
            	        });
		    		    return;
					}
					
					AccessToken accessToken = TOPUtils.convertToAccessToken(values);
					// The token's start date is the moment the callback was handled.
					accessToken.setStartDate(new Date());
					
					//-- 保存 Authorize
					try {
						// If adding the token to the client throws, the listener gets an
						// AuthException, and onComplete still runs afterwards.
						client.addAccessToken(accessToken);

					} catch (Exception e) {
						listener.onAuthException(new AuthException(e));
					}
					listener.onComplete(accessToken);
				} else {
					String errorDes = uri.getQueryParameter("error_description");
					AuthError authError = new AuthError();
					authError.setError(errorStr);
					// When the callback gives no description, the error code itself is shown.
					authError.setErrorDescription(errorDes != null ? errorDes : errorStr);

					listener.onError(authError);
				}
			}
		}
	}
		
	//--------------------------------
	
    /**
	 * 返回AuthorizeListener
	 * @return
	 */
	private AuthorizeListener getAuthorizeListener() {
		// These callbacks run directly from callBack on the main thread. onComplete decides the
		// activity result, onError shows a dialog that finishes the activity when dismissed, and
		// onAuthException only logs.
		return new AuthorizeListener() {

			@Override
			public void onComplete(AccessToken accessToken) {
				Log.d("APP", "AuthorizeListener onComplete");
				
				for(String key: accessToken.getAdditionalInformation().keySet()){
					Utility.println(key + "=" + (String)accessToken.getAdditionalInformation().get(key));
				}
				
				//如果是子账号则会有sub_taobao_user_id和sub_taobao_user_nick
				String subUserId = (String)accessToken.getAdditionalInformation().get("sub_taobao_user_id");
				if(subUserId==null) subUserId = (String)accessToken.getAdditionalInformation().get("taobao_user_id");
				String nick = (String)accessToken.getAdditionalInformation().get("taobao_user_nick");
				// The nick from the token's additional information is decoded again before it is
				// compared and returned.
				nick = URLDecoder.decode(nick);

				String userId = (String)accessToken.getAdditionalInformation().get("taobao_user_id");
				
				//记住最近一次认证的用户淘宝Nick
				MyApp.setLastOAuthUser(nick);
				
				//业务模式下记录登录记录
				if(appKey.equals("YOUR_APP_KEY")){
					// Check-in is recorded only when appKey equals this one literal key.
					TabMainActivity.checkIn(TaobaoOAuth2Activity.this, accessToken);
				}

				//返回给调用者
                Intent intent = new Intent();
                
                Utility.println("authNick=" + authNick + ",nick=" + nick);
				// Uses the same match rule as callBack. Both branches put the same extras, and
				// only the result code differs: RESULT_OK or RESULT_NICK_ERROR.
				if (nick != null && (authNick.equals(nick) 
						|| authNick.startsWith(nick + ":")
						) ) {
					
					intent.putExtra("AppKey", appKey);
					intent.putExtra("Nick", nick);
					intent.putExtra("UserId", userId);
					TaobaoOAuth2Activity.this.setResult(RESULT_OK, intent);
				}
				else{
					//外部要求用户授权的用户名和当前的用户名不同
					intent.putExtra("AppKey", appKey);
					intent.putExtra("Nick", nick);
					intent.putExtra("UserId", userId);
					TaobaoOAuth2Activity.this.setResult(RESULT_NICK_ERROR, intent);
				}

				TaobaoOAuth2Activity.this.finish();
			}

			@Override
			public void onError(AuthError e) {
				Log.e("APP", e.getErrorDescription());

				//订购失败提示更详细
				String msg = e.getErrorDescription();
				// A description that contains "need purchase" at a position after its start is
				// replaced by a short not-purchased-or-expired message.
				if(e.getErrorDescription().indexOf("need purchase")>0){
					msg = "未订购或者订购已过期";
				}

				Utility.showMessageDialog(TaobaoOAuth2Activity.this,"错误：" + msg, new DialogInterface.OnClickListener() {
    	            @Override
    	            public void onClick(DialogInterface dialog, int which) {
    	            	//关闭回前一页
    	            	TaobaoOAuth2Activity.this.finish();
    	            }
    	        });
			}

			@Override
			public void onAuthException(AuthException e) {
				e.printStackTrace();
			}
		};
	}
        
    // ------------------------------------------------------------------------------------------
	// Android 事件回调函数
	// ------------------------------------------------------------------------------------------
    
	/**
	 * 输入按键事件
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch(keyCode){
		case KeyEvent.KEYCODE_BACK:
			//连续快速按两次退出
			if(System.currentTimeMillis()-lastKeyBackTime <= 600){
				finish();
			}
			else{
				lastKeyBackTime = System.currentTimeMillis();
				if (webView.canGoBack()) {
					webView.goBack();
				} else {
					finish();
				}
			}
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 创建右菜单
	 */
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The string resource id doubles as the menu item id, which onOptionsItemSelected matches.
        menu.add(0, R.string.option_menu_exitauth, 0, R.string.option_menu_exitauth);
        return super.onCreateOptionsMenu(menu);
    }
    
	/**
	 * 选择右菜单
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.string.option_menu_exitauth:		//返回
			//关闭回前一页
			this.finish();
			
			break;

		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onClick(View view) {
		
		switch (view.getId()) {
		case R.id.btnBack:
			// The header back button closes the activity without setting a result.
			finish();
			break;
		}
	}

}
