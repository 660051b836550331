/*
 * Lets the seller pick a reason and close one trade through the taobao.trade.close API. Without an
 * app key, onCreate opens ShopManagerActivity and finishes; otherwise it shows the trade summary
 * passed in the intent extras. Submitting needs a checked reason and a VIP user, and the button is
 * replaced by a progress bar until the call ends. Success returns RESULT_OK and finishes; an error
 * brings the button back and shows a toast.
 */
package shopowner.taobao.com;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.taobao.top.android.TopAndroidClient;
import com.taobao.top.android.TopParameters;
import com.taobao.top.android.api.ApiError;
import com.taobao.top.android.api.TopApiListener;

import java.util.Date;

import org.json.JSONObject;

import shopowner.taobao.com.util.Utility;

public class TradeCloseActivity extends Activity implements View.OnClickListener {
	
	private Button btnBack;
	private Button btnSubmit;
	private ProgressBar progHeader;
	private TextView labBuyer;
	private TextView labStatus;
	private TextView labType;
	private TextView labCreaded;
	private RadioGroup grpReason;
	
	private Long tid;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if(MyApp.CurrentAppKey == null) {
			Intent intent = new Intent(TradeCloseActivity.this, ShopManagerActivity.class);
			startActivity(intent);
			finish();
		} else {
			setContentView(R.layout.trade_close);
			initView();
			bindData();
		}
	}
	
	private void initView(){
		btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(TradeCloseActivity.this);
		
		btnSubmit = (Button) findViewById(R.id.btnSubmit);
		btnSubmit.setOnClickListener(TradeCloseActivity.this);
		
		progHeader = (ProgressBar) findViewById(R.id.progHeader);
		
		labBuyer = (TextView) findViewById(R.id.labBuyer);
		labStatus = (TextView) findViewById(R.id.labStatus);
		labType = (TextView) findViewById(R.id.labType);
		labCreaded = (TextView) findViewById(R.id.labCreaded);
		
		grpReason = (RadioGroup) findViewById(R.id.grpReason);
	}
	
	private void bindData() {
		Intent intent = getIntent();
		// A missing Tid becomes 0, and that value is what submitCloseTrade sends.
		tid = intent.getLongExtra("Tid", 0);
		labBuyer.setText(intent.getStringExtra("BuyerNick") + "(" + intent.getStringExtra("ReceiverCity") + ")");
		// A missing EndTime falls back to the current time.
		TabTradeActivity.setStatus(
				labStatus, 
				intent.getStringExtra("Status"), 
				intent.getBooleanExtra("BuyerRate", false), 
				intent.getBooleanExtra("SellerRate", false),
				new Date(intent.getLongExtra("EndTime", System.currentTimeMillis())));
		labCreaded.setText(intent.getStringExtra("Created"));
	}

	@Override
	public void onClick(View view){
		switch(view.getId()) {
		case R.id.btnBack:
			finish();
			break;
		case R.id.btnSubmit:
		{
			RadioButton rdo = null;
			String reason = null;
			// The first checked radio button's trimmed label is sent as the reason. With none
			// checked, reason stays null and an error dialog is shown.
			for(int i=0; i<grpReason.getChildCount(); i++){
				rdo = (RadioButton) grpReason.getChildAt(i);
				if(rdo.isChecked()) {
					reason = rdo.getText().toString().trim();
					break;
				}
			}
			if(reason != null) {
				// Non-VIP users are sent to the subscription screen, and nothing is submitted.
				if(MyApp.isVipUser()) {
					btnSubmit.setVisibility(View.GONE);
					progHeader.setVisibility(View.VISIBLE);
					submitCloseTrade(reason);
				} else {
					Intent intent = new Intent(TradeCloseActivity.this, MemberSubscActivity.class);
					startActivity(intent);
				}
			} else {
				Utility.showMessageDialog(this, getString(R.string.error_miss_closereason));
			}
		}
			break;
		}
	}
	
	private void submitCloseTrade(String reason) {
		TopParameters params = new TopParameters();
		params.setMethod("taobao.trade.close");
		params.addParam("tid", tid.toString());
		params.addParam("close_reason", reason);
		
		TopAndroidClient client = TopAndroidClient.getAndroidClientByAppKey(MyApp.CurrentAppKey);
		// The callbacks post their UI work through runOnUiThread and skip it once the activity is
		// finishing.
		client.api(params, MyApp.CurrentUserId, new TopApiListener() {
			@Override
			public void onComplete(JSONObject json, String str) {
				if(!TradeCloseActivity.this.isFinishing()) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Intent resultData = new Intent();
							setResult(RESULT_OK, resultData);
							finish();
							Utility.showToast(TradeCloseActivity.this, R.string.alert_trade_close_success, Toast.LENGTH_SHORT);
						}
					});
				}
			}
			
			@Override
			public void onError(ApiError error) {
				Log.e("APP", error.toString());
				showErrorText(Utility.getErrorText(error));
				// Only sub-codes starting with "isv." are reported, along with the request
				// parameters; other errors are only shown.
				if((error.getSubCode() != null) && error.getSubCode().startsWith("isv.")) {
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
	
	/**
	 * Brings back the submit button so the user can retry; nothing changes when the activity is
	 * finishing.
	 */
	private void showErrorText(String ret) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(TradeCloseActivity.this.isFinishing()) {
					Log.d("APP", "TradeCloseActivity isFinishing auth canceled");
				} else {
					progHeader.setVisibility(View.GONE);
					btnSubmit.setVisibility(View.VISIBLE);
					Utility.showToast(TradeCloseActivity.this, ret, Toast.LENGTH_LONG);
				}
			}
		});
	}
}
