/*
 * Shows a web page inside the app. The address comes from the launching intent's data and the
 * header text from its "Title" extra. onCreate reads these before building any views, and initView
 * configures the WebView through initWebView before calling loadUrl. The chrome client drives the
 * header progress bar. The back key steps back through page history, or closes the screen when
 * there is no history or when it is pressed twice quickly.
 */
package shopowner.taobao.com;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import shopowner.taobao.com.util.Utility;

public class WebViewActivity extends Activity implements View.OnClickListener {
	private String url;
	private String title;
    private TextView labTitle;
    private ProgressBar progHeader;
    private Button btnBack;

	private WebView webView = null;
	
	private long lastKeyBackTime=0;// 上次调用返回键的时间
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// getParameters must run first because initView reads url and title; when the intent
		// carries no data, no layout is set and the screen stays empty.
		if (getParameters()) {
	        setContentView(R.layout.webview);
            initView();
        }
    }
    
    private void initView(){
    	labTitle=(TextView)findViewById(R.id.labTitle);
    	labTitle.setText(title);
        progHeader=(ProgressBar)findViewById(R.id.progressBar1);

        btnBack=(Button)findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);
        
        webView=(WebView)findViewById(R.id.webView);
        initWebView(webView);
    	Utility.println("loadUrl:"+url);
        webView.loadUrl(url);
   }
    
	@Override
    protected void onResume() {
		super.onResume();
	}
	
	// 得到参数
	private boolean getParameters() {
		boolean result=false;
		Intent it = this.getIntent();
		// Only the intent's data decides whether the launch is usable; the Title extra is read as
		// is and may be absent.
		if (it.getData() != null) {
			// 获取URL值
			url = it.getData().toString();
			title=it.getStringExtra("Title");
			result=true;
		}
		return result;
    }

	private void initWebView(WebView webView) {
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        WebSettings setting=webView.getSettings();
        setting.setAllowFileAccess(true);
        if (Build.VERSION.SDK_INT >= 16) {
            setting.setAllowFileAccessFromFileURLs(false);
            setting.setAllowUniversalAccessFromFileURLs(false);
        }
        setting.setJavaScriptEnabled(true);
        setting.setBuiltInZoomControls(true);
        setting.setSupportMultipleWindows(false);
        webView.setWebViewClient(new WebViewClient(){  
            // Every followed link is loaded in this same WebView, and returning true marks the
            // navigation as handled here.
            public boolean shouldOverrideUrlLoading(WebView view, String url){  
            	view.loadUrl(url);
                return true;  
            }  
        });
        webView.setWebChromeClient(new WebChromeClient(){ 
            @Override
            public void onProgressChanged(WebView view, int newProgress) { 
                // The bar shows the current percentage while loading (40 shows 40) and is hidden
                // once progress reaches 100.
                if (newProgress < 100) {                
                    progHeader.setVisibility(View.VISIBLE);
                    progHeader.setProgress(newProgress);                
                } else {                                    
                    progHeader.setVisibility(View.GONE);               
                }   
            } 
    	});
    }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// 快速连按两次返回键则直接关闭
			if (System.currentTimeMillis() - lastKeyBackTime <= 600) {
				finish();
		    } else {
				// The time is stored before navigating, so the next press is measured from this
				// one.
				lastKeyBackTime=System.currentTimeMillis();
		    	if (webView != null && webView.canGoBack()){
		    		webView.goBack();
		    	}else{
	    	    	finish();
	    	    }
		    }
			// Returning true consumes the back key so the default activity handling does not also
			// finish the screen.
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}
    }

	@Override
    protected void onDestroy() {
    	super.onDestroy();
    }


	@Override
	public void onClick(View v) {
		switch(v.getId()){
    		case R.id.btnBack:
    			finish();
				break;
		}
	}

}
