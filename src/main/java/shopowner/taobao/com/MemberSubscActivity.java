/*
 * Shows the screen for buying the full version, with three buttons wired in onCreate and
 * dispatched by id in onClick. Back closes the screen, buy opens the subscription page in
 * WebViewActivity, and the third opens a chat with the service contact as the current shop nick.
 * No rights are granted here.
 */
package shopowner.taobao.com;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import shopowner.taobao.com.util.Utility;

/**
 * 订购正式版：打开服务订购页面，或与服务商旺旺联系。本界面不开通任何权限。
 */
public class MemberSubscActivity extends Activity implements View.OnClickListener {
	/** 服务订购页面 */
	public static final String SUBSCRIBE_URL = "http://fuwu.taobao.com/ser/detail.htm?service_code=ts-21975";
	/** 服务商客服旺旺 */
	public static final String SERVICE_WANGWANG = "服务商客服";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.member_subsc);
		((Button) findViewById(R.id.btnBack)).setOnClickListener(this);
		((Button) findViewById(R.id.btnBuy)).setOnClickListener(this);
		((Button) findViewById(R.id.btnWangWang)).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			finish();
			break;
		case R.id.btnBuy:
			// The subscription page is passed as the intent data, and the reorder label is passed
			// as the "Title" extra for WebViewActivity to show.
			Intent intent = new Intent(this, WebViewActivity.class);
			intent.setData(Uri.parse(SUBSCRIBE_URL));
			intent.putExtra("Title", getString(R.string.btn_reorder));
			startActivity(intent);
			break;
		case R.id.btnWangWang:
			// The sender is MyApp.CurrentUserNick, so it is null if no shop is logged in.
			Utility.callWangWang(this, SERVICE_WANGWANG, MyApp.CurrentUserNick);
			break;
		}
	}
}
