/*
 * Lets the seller edit a trade's flag and memo and submit them through the
 * taobao.trade.memo.update call. When no app key is set, onCreate sends the user to
 * ShopManagerActivity. Otherwise initView wires the widgets and bindData fills them from the
 * launching intent's extras. Pressing submit hides the button, shows the progress bar and calls
 * submitMemo. The listener then either returns the new flag and memo to the caller as RESULT_OK
 * and finishes, or goes through showErrorText, which brings the button back and shows a toast.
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

public class AddMemoActivity extends Activity implements View.OnClickListener
{
	private Long tid;
	private Button btnBack;
	private Button btnSubmit;
	private Button btnClear;
	private Button btnSample;
	private RadioGroup grpFlags;
	private ProgressBar progHeader;
	private TextView labBuyer,labStatus,labType,labCreaded;
	private EditText txtMemo;
	/**
	 * Stays false until the memo box is first clicked; until then, sample text is always appended,
	 * and the first click moves the cursor to the end of the text.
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
	    	// set for this instance.
	    	return;
	    }
		setContentView(R.layout.add_memo);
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
		progHeader = (ProgressBar)findViewById(R.id.progHeader);
		labBuyer = (TextView)findViewById(R.id.labBuyer);
		labStatus = (TextView)findViewById(R.id.labStatus);
		labType = (TextView)findViewById(R.id.labType);
		labCreaded = (TextView)findViewById(R.id.labCreaded);
		grpFlags = (RadioGroup)findViewById(R.id.grpFlags);
		txtMemo = (EditText)findViewById(R.id.txtMemo);
		txtMemo.setOnClickListener(this);
	}
	
	private void bindData()
	{
		Intent intent = getIntent();
		// Defaults to 0 when the extra is absent, and submitMemo sends whatever value is stored
		// here as the tid.
		tid = intent.getLongExtra("Tid", 0);
		labBuyer.setText(intent.getStringExtra("BuyerNick") + "("+intent.getStringExtra("ReceiverCity")+")");
		TabTradeActivity.setStatus(
				labStatus, 
				intent.getStringExtra("Status"),
				intent.getBooleanExtra("BuyerRate", false),
				intent.getBooleanExtra("SellerRate", false),
				new Date(intent.getLongExtra("EndTime", System.currentTimeMillis())));
		labCreaded.setText(intent.getStringExtra("Created"));
		txtMemo.setText(intent.getStringExtra("SellerMemo"));
		
		// The flag value doubles as a child index in grpFlags: a flag of 3 checks the fourth radio
		// button, and an index with no child gives null, which leaves nothing checked.
		long flag = intent.getLongExtra("SellerFlag", 0);
		grpFlags.clearCheck();
		RadioButton rdo = (RadioButton)grpFlags.getChildAt((int)flag);
		if(rdo != null){
			rdo.setChecked(true);
		}
		
	}
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btnBack:
			this.finish();
			break;
		case R.id.btnSubmit:
			btnSubmit.setVisibility(View.GONE);
			progHeader.setVisibility(View.VISIBLE);
			// Scans the first six children of grpFlags for the checked one, so a checked second
			// button gives flag 1; if none is checked, flag stays 0. The loop expects at least six
			// children, each a RadioButton.
			int flag = 0;
			for(int i=0;i<=5;i++){
				RadioButton rdo = (RadioButton)grpFlags.getChildAt(i);
				if(rdo.isChecked()){
					flag = i;
					break;
				}
			}
			this.submitMemo(Long.valueOf(flag), txtMemo.getText().toString());
			break;
		case R.id.txtMemo:
			// Only the first click moves the cursor to the end of the existing memo; later clicks
			// leave the cursor where the user tapped.
			if(!this.clickedMemo)
				this.txtMemo.setSelection(this.txtMemo.getText().length());
			this.clickedMemo = true;
			break;
		case R.id.btnClear:
			txtMemo.setText(null);
			break;
		case R.id.btnSample:
			// Samples form one semicolon-separated string, taken from MyApp when it is set and
			// from the trade_memo_sample resource otherwise. The custom entry is added last, so
			// the samples "a;b" give the items a, b and custom.
			String samples = MyApp.getMemoSample();
			if(samples == null || samples.length() <= 0)
				samples = this.getString(R.string.trade_memo_sample);
			samples = samples + ";" + this.getString(R.string.trade_memo_sample_custom);
			final String[] items = samples.split(";");
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(this.btnSample.getText());
			builder.setItems(items, new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
					// The last item is always the appended custom entry, and it opens
					// CustomMemoSampleActivity instead of inserting text.
					if(which == items.length-1){
						Intent it = new Intent(AddMemoActivity.this,CustomMemoSampleActivity.class);
						AddMemoActivity.this.startActivity(it);
					}
					else{
						int index = AddMemoActivity.this.txtMemo.getSelectionStart();
						Editable edit = AddMemoActivity.this.txtMemo.getEditableText();//获取EditText的文字  
						// Text is inserted at the cursor only after the memo box has been clicked
						// and while the cursor lies before the end. Otherwise it is appended,
						// which gives the same result for a cursor at the end.
						if(AddMemoActivity.this.clickedMemo && index >= 0 && index < edit.length())
							edit.insert(index, items[which]);
						else  
							edit.append(items[which]);
					}
				}
			});
			builder.show();
			break;
		}
		
	}

	/**
	 * Always sends tid and flag. A non-empty memo is sent as memo, while an empty or null one
	 * sends reset=true instead. Each callback reaches the views through runOnUiThread, either
	 * directly or through showErrorText.
	 */
	private void submitMemo(final Long flag,final String memo)
	{
		final TopParameters params = new TopParameters();
		params.setMethod("taobao.trade.memo.update");
		
		params.addParam("tid", this.tid.toString());
		params.addParam("flag", flag.toString());
		if(memo != null && memo.length() > 0)
			params.addParam("memo", memo);
		else
			params.addParam("reset", "true");

		TopAndroidClient client = TopAndroidClient.getAndroidClientByAppKey(MyApp.CurrentAppKey);
		client.api(params, MyApp.CurrentUserId, new TopApiListener(){

			public void onError(ApiError error) {
				// Once the activity is finishing, the error is neither logged, shown nor reported.
				if(!AddMemoActivity.this.isFinishing()){
					Log.e("APP",error.toString());
					AddMemoActivity.this.showErrorText(Utility.getErrorText(error));
					// Errors whose sub code starts with isv. are also reported, together with the
					// request parameters, through Utility.reportError.
					if(error.getSubCode()!=null && error.getSubCode().startsWith("isv.")){
						Utility.reportError(MyApp.getInstance(), params.toString(), error);
					}
				}
			}

			public void onComplete(JSONObject json, String jsonStr) {
				if(!AddMemoActivity.this.isFinishing()){
					AddMemoActivity.this.runOnUiThread(new Runnable(){
						public void run() {
							//如果提交成功,将新的备注返回父窗口
							Intent intent = new Intent();
							// The caller gets the flag as a Long extra and the memo exactly as
							// submitted, which is empty when the memo was reset.
							intent.putExtra("SellerFlag", flag);
							intent.putExtra("SellerMemo", memo);
							AddMemoActivity.this.setResult(Activity.RESULT_OK,intent);
							AddMemoActivity.this.finish();
							Utility.showToast(AddMemoActivity.this, R.string.alert_addmemo_success, Toast.LENGTH_SHORT);
						}
					});
				}
			}

		    public void onException(Exception exception)
		    {
		      // There is no isFinishing check here; showErrorText makes that check before it
		      // touches any view.
		      Utility.printStackTrace(exception);
		      AddMemoActivity.this.showErrorText(AddMemoActivity.this.getString(R.string.error_NetWorkErr));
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
		        if (AddMemoActivity.this.isFinishing())
		          Log.d("APP", "TradeDetailActivity isFinishing auth canceled");
		        else{
		          AddMemoActivity.this.progHeader.setVisibility(View.GONE);
		          AddMemoActivity.this.btnSubmit.setVisibility(View.VISIBLE);
		          Utility.showToast(AddMemoActivity.this, ret,Toast.LENGTH_LONG);
		        }
		      }
		    });
	}

}
