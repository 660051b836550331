/*
 * Lets the seller rate a trade and submit the rating through the taobao.traderate.list.add call
 * with the role seller. When no app key is set, onCreate sends the user to ShopManagerActivity.
 * Otherwise initView wires the widgets and bindData fills them from the launching intent, with no
 * rate chosen. Submitting needs VIP status, a checked rate button, and text for any rate other
 * than good. submitRateTrade then either returns the result and content to the caller or brings
 * the submit button back through showErrorText.
 */
package shopowner.taobao.com;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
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

public class AddRateActivity extends Activity implements View.OnClickListener
{
	private Long tid;
	private Button btnBack;
	private Button btnSubmit;
	private Button btnClear;
	private Button btnSample;
	private Button btnAutoRate;
	private RadioGroup grpFlags;
	private ProgressBar progHeader;
	private TextView labBuyer,labStatus,labCreaded;
	private EditText txtMemo;
	/**
	 * Stays false until the text box is first clicked; until then, sample text is always appended.
	 */
	private boolean clickedMemo = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//app key失效，跳转到登录界面
		if(MyApp.CurrentAppKey == null){
	    	Intent intent = new Intent(this, ShopManagerActivity.class);
	    	startActivity(intent);
	    	this.finish();
	    	// Returning here skips setContentView and initView, so none of the widget fields is
	    	// set.
	    	return;
	    }
		setContentView(R.layout.add_rate);
		initView();
		bindData();
	}

	private void initView() {
		btnBack = (Button)findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);
		btnSubmit = (Button)findViewById(R.id.btnSubmit);
		btnSubmit.setOnClickListener(this);
		btnClear = (Button)findViewById(R.id.btnClear);
		btnClear.setOnClickListener(this);
		btnSample = (Button)findViewById(R.id.btnSample);
		btnSample.setOnClickListener(this);
		btnAutoRate = (Button)findViewById(R.id.btnAutoRate);
		btnAutoRate.setOnClickListener(this);
		progHeader = (ProgressBar)findViewById(R.id.progHeader);
		labBuyer = (TextView)findViewById(R.id.labBuyer);
		labStatus = (TextView)findViewById(R.id.labStatus);
		labCreaded = (TextView)findViewById(R.id.labCreaded);
		grpFlags = (RadioGroup)findViewById(R.id.grpFlags);
		txtMemo = (EditText)findViewById(R.id.txtMemo);
		txtMemo.setOnClickListener(this);
	}
	
	private void bindData()
	{
		Intent intent = getIntent();
		// Defaults to 0 when the extra is absent, and this value is sent as the tid.
		tid = intent.getLongExtra("Tid", 0);
		labBuyer.setText(intent.getStringExtra("BuyerNick") + "("+intent.getStringExtra("ReceiverCity")+")");
		TabTradeActivity.setStatus(
				labStatus, 
				intent.getStringExtra("Status"),
				intent.getBooleanExtra("BuyerRate", false),
				intent.getBooleanExtra("SellerRate", false),
				new Date(intent.getLongExtra("EndTime", System.currentTimeMillis())));
		labCreaded.setText(intent.getStringExtra("Created"));
		// The text box starts with the trade's SellerMemo extra.
		txtMemo.setText(intent.getStringExtra("SellerMemo"));
		// Clears any checked rate, so the user must pick one before submitting.
		grpFlags.clearCheck();
	}
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btnBack:
			this.finish();
			break;
		case R.id.btnSubmit:
			// Non-VIP users are sent to MemberSubscActivity, and nothing is submitted.
			if(!MyApp.isVipUser()){
	    		Intent intent = new Intent(this,MemberSubscActivity.class);
	    		this.startActivity(intent);
				break;
	    	}
			String result = null;
			// Each rate button's tag holds the value sent as result. The first checked button
			// wins, and when none is checked, result stays null.
			for(int i=0;i<grpFlags.getChildCount();i++){
				RadioButton rdo = (RadioButton)grpFlags.getChildAt(i);
				if(rdo.isChecked()){
					result = rdo.getTag().toString();
					break;
				}
			}
			if(result == null){
				Utility.showMessageDialog(this, this.getString(R.string.error_miss_rate_flag));
				break;
			}
			// Only a good rate may be sent without text. For example, a result of bad with an
			// empty box marks the box with an error and stops here.
			if(!result.equals("good") && txtMemo.getText().length() <= 0){
				txtMemo.setError(this.getString(R.string.error_miss_rate_reason));
				break;
			}
			// Clears an error left by an earlier attempt before the request starts.
			txtMemo.setError(null);
			btnSubmit.setVisibility(View.GONE);
			progHeader.setVisibility(View.VISIBLE);
			this.submitRateTrade(result, txtMemo.getText().toString());
			break;
		case R.id.txtMemo:
			if(!this.clickedMemo)
				this.txtMemo.setSelection(this.txtMemo.getText().length());
			this.clickedMemo = true;
			break;
		case R.id.btnClear:
			txtMemo.setText(null);
			break;
		case R.id.btnSample:
			// Samples form one semicolon-separated string, taken from MyApp when it is set and
			// from the trade_rate_sample resource otherwise. The custom entry is added last, so
			// the samples "a;b" give the items a, b and custom.
			String samples = MyApp.getRateSample();
			if(samples == null || samples.length() <= 0)
				samples = this.getString(R.string.trade_rate_sample);
			samples = samples + ";" + getString(R.string.trade_rate_sample_custom);
			final String[] items = samples.split(";");
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(btnSample.getText());
			builder.setItems(items, new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
					// The last item is the custom entry, and it opens CustomRateSampleActivity
					// instead of inserting text.
					if(which == items.length-1){
						Intent it = new Intent(AddRateActivity.this,CustomRateSampleActivity.class);
						AddRateActivity.this.startActivity(it);
					}
					else{
						int index = AddRateActivity.this.txtMemo.getSelectionStart();
						Editable edit = AddRateActivity.this.txtMemo.getEditableText();//获取EditText的文字  
						// Text is inserted at the cursor only after the box has been clicked and
						// while the cursor lies before the end; otherwise it is appended.
						if(AddRateActivity.this.clickedMemo && index >= 0 && index < edit.length())
							edit.insert(index, items[which]);
						else  
							edit.append(items[which]);
					}
				}
			});
			builder.show();
			break;
		case R.id.btnAutoRate:
			Intent it = new Intent(this,CustomAutoRateTemplateActivity.class);
			startActivity(it);
			break;
		}
		
	}

	/**
	 * content is sent only when result is not good. Text typed for a good rate is therefore left
	 * out of the request, but it is still returned to the caller as RateContent on success.
	 */
	private void submitRateTrade(final String result,final String content)
	{
		final TopParameters params = new TopParameters();
		params.setMethod("taobao.traderate.list.add");
		
		params.addParam("tid", this.tid.toString());
		params.addParam("result", result);
		params.addParam("role", "seller");
		if(!result.equals("good"))
			params.addParam("content", content);

		TopAndroidClient client = TopAndroidClient.getAndroidClientByAppKey(MyApp.CurrentAppKey);
		client.api(params, MyApp.CurrentUserId, new TopApiListener(){
			// Logs and reports even while the activity is finishing; only showErrorText checks
			// isFinishing before it touches the views.
			public void onError(ApiError error) {
				Log.e("APP",error.toString());
				AddRateActivity.this.showErrorText(Utility.getErrorText(error));
				// Errors whose sub code starts with isv. are also reported, together with the
				// request parameters.
				if(error.getSubCode()!=null && error.getSubCode().startsWith("isv.")){
					Utility.reportError(MyApp.getInstance(), params.toString(), error);
				}
			}

			public void onComplete(JSONObject json, String jsonStr) {
				if(!AddRateActivity.this.isFinishing()){
					AddRateActivity.this.runOnUiThread(new Runnable(){
						public void run() {
							//如果提交成功,将评价结果返回父窗口
							Intent intent = new Intent();
							intent.putExtra("RateResult", result);
							intent.putExtra("RateContent", content);
							AddRateActivity.this.setResult(Activity.RESULT_OK,intent);
							AddRateActivity.this.finish();
							Utility.showToast(AddRateActivity.this, R.string.alert_addrate_success, Toast.LENGTH_SHORT);
							// Sets the static WaitRateTradeChanged field of TabRateWaitActivity,
							// and this happens only after a successful submit.
							TabRateWaitActivity.WaitRateTradeChanged = true;
						}
					});
				}
			}

		    public void onException(Exception exception)
		    {
		      Utility.printStackTrace(exception);
		      AddRateActivity.this.showErrorText(AddRateActivity.this.getString(R.string.error_NetWorkErr));
		    }
		}, true);
	}

	/**
	 * Runs on the UI thread. Unless the activity is finishing, it swaps the progress bar back to
	 * the submit button so the user can retry, then shows ret as a long toast.
	 */
	private void showErrorText(final String ret)
	{
		//加载完成，停止动画
		runOnUiThread(new Runnable() {
		      public void run() {
		        if (AddRateActivity.this.isFinishing())
		          Log.d("APP", "AddRateActivity isFinishing auth canceled");
		        else{
		          AddRateActivity.this.progHeader.setVisibility(View.GONE);
		          AddRateActivity.this.btnSubmit.setVisibility(View.VISIBLE);
		          Utility.showToast(AddRateActivity.this, ret,Toast.LENGTH_LONG);
		        }
		      }
		    });
	}

}
