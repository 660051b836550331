/*
 * Rates a batch of trades as seller, using one shared flag and memo, and shows each buyer's
 * progress in a list. The trades come from the parallel Tids and Buyers intent lists, which
 * bindData turns into RateItem rows. Submit checks VIP status, the chosen radio flag and the memo,
 * then starts AsyncTaskSubmitRate. That task calls submitRateTrade once per item on a background
 * thread and stores each outcome on its RateItem. Each published outcome redraws the list and
 * marks the trade as rated in the other screens' in-memory Trade caches.
 */
package shopowner.taobao.com;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.taobao.top.android.TopAndroidClient;
import com.taobao.top.android.TopParameters;
import com.taobao.top.android.api.ApiError;
import com.taobao.top.android.api.TopApiListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import shopowner.taobao.com.domain.Trade;
import shopowner.taobao.com.entity.NameValue;
import shopowner.taobao.com.util.Utility;

public class AddRateMultipleActivity extends Activity implements View.OnClickListener {
	private TopAndroidClient client;
	private Button btnBack;
	private Button btnSubmit;
	private Button btnClear;
	private Button btnSample;
	private Button btnAutoRate;
	private ProgressBar progHeader;
	private EditText txtMemo;
	private RadioGroup grpFlags;
	private ListView listView;
	private List<RateItem> rateItems;
	private RateItemAdapter adapter;
	/**
	 * Becomes true on the first tap of the memo field; until then, sample phrases are appended at
	 * the end instead of inserted at the cursor.
	 */
	private boolean clickedMemo = false;
	
	/**
	 * Holds the current submit task so that a new submit or onDestroy can cancel it while it is
	 * still running.
	 */
	private AsyncTaskSubmitRate asyncTask;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without a current app key no API client can be built, so the user is sent to the shop
		// manager and this screen closes.
		if(MyApp.CurrentAppKey==null){
			Intent intent = new Intent(this, ShopManagerActivity.class);
			startActivity(intent);
			finish();
		}else{
			setContentView(R.layout.add_rate_multiple);
			client = TopAndroidClient.getAndroidClientByAppKey(MyApp.CurrentAppKey);
			initView();
			bindData();
		}
	}
	
	private void initView(){
		btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);
		btnSubmit = (Button) findViewById(R.id.btnSubmit);
		btnSubmit.setOnClickListener(this);
		btnClear = (Button) findViewById(R.id.btnClear);
		btnClear.setOnClickListener(this);
		btnSample = (Button) findViewById(R.id.btnSample);
		btnSample.setOnClickListener(this);
		btnAutoRate = (Button) findViewById(R.id.btnAutoRate);
		btnAutoRate.setOnClickListener(this);
		progHeader = (ProgressBar) findViewById(R.id.progHeader);
		listView = (ListView) findViewById(R.id.ListView01);
		grpFlags = (RadioGroup) findViewById(R.id.grpFlags);
		txtMemo = (EditText) findViewById(R.id.txtMemo);
		txtMemo.setOnClickListener(this);
	}
	
	private void bindData(){
		Intent intent = this.getIntent();
		// Tids and Buyers are parallel lists: the i-th tid is paired with the i-th buyer, so
		// Buyers must be at least as long as Tids, and every tid must parse as a long.
		List<String> tids = intent.getStringArrayListExtra("Tids");
		List<String> buyers = intent.getStringArrayListExtra("Buyers");
		
		rateItems = new ArrayList<RateItem>();
		for(int i=0;i<tids.size();i++){
			RateItem item = new RateItem();
			item.Tid = Long.parseLong(tids.get(i));
			item.Buyer = buyers.get(i);
			rateItems.add(item);
		}
		
		adapter = new RateItemAdapter(rateItems);
		listView.setAdapter(adapter);
		// No flag starts selected, so submit requires an explicit choice.
		grpFlags.clearCheck();
	}
	
	@Override
	public void onClick(View v) {
		Intent intent;
		switch(v.getId()){
		case R.id.btnBack:
			intent = new Intent();
			setResult(RESULT_OK, intent);
			finish();
			break;
		case R.id.btnClear:
			txtMemo.setText(null);
			break;
		case R.id.btnSample:
			// Samples are one ';'-separated string, and the built-in string is used when none is
			// stored; a custom entry is appended last, so 'A;B' gives three items, where index 2
			// opens the custom sample editor.
			String rateSample = MyApp.getRateSample();
			if(rateSample==null || rateSample.length()<=0)
				rateSample = getString(R.string.trade_rate_sample);
			
			rateSample += ";"+getString(R.string.trade_rate_sample_custom);
			final String[] items = rateSample.split(";");
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(btnSample.getText());
			
			builder.setItems(items, new android.content.DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(which==items.length-1){
						Intent intent = new Intent(AddRateMultipleActivity.this, 
								CustomRateSampleActivity.class);
						startActivity(intent);
					}else{
						int index = txtMemo.getSelectionStart();
						Editable edit = txtMemo.getEditableText();
						// A cursor equal to the text length falls through to append, which puts
						// the phrase in the same place.
						if(clickedMemo && index>=0 && index<edit.length())//光标所在位置插入文字
							edit.insert(index, items[which]);
						else//将要插入的文字追加到原文后面
							edit.append(items[which]);
					}
				}
			});
			
			builder.show();
			break;
		case R.id.btnSubmit:
			// Batch rating is limited to VIP users; other users are sent to the subscription
			// screen.
			if(!MyApp.isVipUser()){
				intent = new Intent(this, MemberSubscActivity.class);
				this.startActivity(intent);
			}else{
				String result = null;
		    	// The flag value is the tag of the checked radio button; result stays null when
		    	// none is checked.
		    	for(int i=0;i<grpFlags.getChildCount();i++){
		    		RadioButton rdo = (RadioButton) grpFlags.getChildAt(i);
		    		if(rdo.isChecked()){
		    			result = rdo.getTag().toString();
		    			break;
		    		}
		    	}
		    	if(result==null){
		    		Utility.showMessageDialog(this, getString(R.string.error_miss_rate_flag));
		    	}else{
		    		// Any flag other than good needs a non-empty memo; submitRateTrade likewise
		    		// sends content only for non-good results.
		    		if(!result.equals("good") && txtMemo.getText().length()<=0){
		    			txtMemo.setError(getString(R.string.error_miss_rate_reason));
		    		}else{
		    			txtMemo.setError(null);
		    			btnSubmit.setVisibility(View.GONE);
		    			progHeader.setVisibility(View.VISIBLE);
		    			// A still-running earlier task is asked to cancel before the new one
		    			// starts with the flag and memo as its two parameters.
		    			if(asyncTask!=null && asyncTask.getStatus().equals(AsyncTask.Status.RUNNING))
		    				asyncTask.cancel(true);
		    			asyncTask = new AsyncTaskSubmitRate();
		    			asyncTask.execute(result, txtMemo.getText().toString());
		    		}
		    	}
			}
			break;
		case R.id.btnAutoRate:
			intent = new Intent(this, CustomAutoRateTemplateActivity.class);
			startActivity(intent);
			break;
		case R.id.txtMemo:
			// The first tap moves the cursor to the end of the existing text.
			if(!clickedMemo)
				txtMemo.setSelection(txtMemo.getText().length());
			clickedMemo = true;
			break;
		}
	}
	
    /**
     * Sends one taobao.traderate.list.add call as seller for one trade and returns the error text,
     * or null when the listener recorded no error. The listener writes into the final NameValue
     * holder because an anonymous class cannot assign a local variable; onComplete leaves it null,
     * which means success.
     */
    private String submitRateTrade(Long tid, String result, String content){	 
		final NameValue errorVal = new NameValue("Error", null);
    	
    	final TopParameters params = new TopParameters();
		params.setMethod("taobao.traderate.list.add");
		params.addParam("tid", tid.toString());
		params.addParam("result", result);
		params.addParam("role", "seller");
		if(!result.equals("good"))
			params.addParam("content", content);
		client.api(params, MyApp.CurrentUserId, new TopApiListener() {
			@Override
			public void onComplete(JSONObject json, String responseStr) {
			}
			
			@Override
			public void onError(ApiError error) {
				errorVal.Value = Utility.getErrorText(error);
				if(isFinishing())
    				return;
				Log.e("APP", error.toString());
				// Only errors whose sub-code starts with isv. are reported.
				if(error.getSubCode()!=null && error.getSubCode().startsWith("isv."))
					Utility.reportError(MyApp.getInstance(), params.toString(), error);
			}
			
			@Override
			public void onException(Exception e) {
				Utility.printStackTrace(e);
				errorVal.Value = getString(R.string.error_NetWorkErr);
			}
		}, false);
		
		return errorVal.Value;
    }
	
	class  AsyncTaskSubmitRate extends AsyncTask<String, Object, Void>{	
		/**
		 * Counts failed items. It is incremented in onProgressUpdate and read in onPostExecute.
		 */
		private int errors = 0;

		@Override
		protected Void doInBackground(String... params) {
			if(rateItems==null) return null;
			
			String rate = params[0];
			String content = params[1];
			for(RateItem item : rateItems){
				if(isCancelled())
					return null;
				// Items already rated successfully are skipped, so a second submit after a partial
				// failure retries only the failed and pending items.
				if(Boolean.TRUE.equals(item.Result))
					continue;
				String error = submitRateTrade(item.Tid, rate, content);
				if(error==null){
					item.Result = true;
				}else{
					item.Result = false;
					item.Error = error;
				}
				// The item fields are already set here; publishing the tid and outcome lets
				// onProgressUpdate redraw the list and update the caches.
				publishProgress(item.Tid, item.Result);
			}
			return null;
        }
        
        @Override
        protected void onProgressUpdate(Object... values) {
            super.onProgressUpdate(values);
			if(!isFinishing())
            	adapter.notifyDataSetChanged();
            
            Long tid = (Long)values[0];
            Boolean result = (Boolean)values[1];
            
            //存在内存中的缓存更新
            if(result){
            	Trade trade = TabRateWaitActivity.findTrade(tid);
            	if(trade!=null)
            		trade.SellerRate = true;
            	trade = TradeSearchResultActivity.findTrade(tid);
            	if(trade!=null)
            		trade.SellerRate = true;
            	List<Trade> trades = TabTradeActivity.findTrades(tid);
            	for(Trade t:trades)
            		t.SellerRate = true;
            	TabRateWaitActivity.WaitRateTradeChanged = true;
            }else
            	errors++;
        }
        
        @Override
        protected void onPostExecute(Void result) {
			if(!isFinishing()){
				Utility.println("AsyncTaskSubmitRate");
				if(!isFinishing()){
					progHeader.setVisibility(View.GONE);
					btnSubmit.setVisibility(View.VISIBLE);
				}
				// With no failures the screen closes. Otherwise the submit button returns and a
				// toast gives the count: 2 failures out of 5 leave those 2 rows red with their
				// error text.
				if(errors<=0)
					finish();
				else{
					String msg = getString(R.string.rate_adds_error, errors);
					Utility.showToast(AddRateMultipleActivity.this, msg, Toast.LENGTH_LONG);
				}
			}
        }
        
        @Override
        protected void onCancelled(){
        	super.onCancelled();
        	Utility.println("AsyncTaskCheckWangWangStatus Canceled");
        }
	}
	
	private void showErrorText(final String ret){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(isFinishing()){
					Log.d("APP","AddRateActivity isFinishing auth canceled");
					return;
				}
				progHeader.setVisibility(View.GONE);
				btnSubmit.setVisibility(View.VISIBLE);
				Utility.showToast(AddRateMultipleActivity.this, ret, Toast.LENGTH_LONG);
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(asyncTask!=null && asyncTask.getStatus().equals(AsyncTask.Status.RUNNING))
			asyncTask.cancel(true);
	}

	/**
	 * Result is tri-state: null before submission, then true or false, with Error set only on
	 * failure.
	 */
	private class RateItem{
		public Long Tid;
		public String Buyer;
		public Boolean Result;
		public String Error;
	}
	
	/**
	 * Wraps the same list object as rateItems, so changes the task makes to items appear after
	 * notifyDataSetChanged.
	 */
	protected class RateItemAdapter extends BaseAdapter{
		 private List<RateItem> list;		
		 private LayoutInflater inflater = AddRateMultipleActivity.this.getLayoutInflater();
		 
		 public RateItemAdapter(List<RateItem> list){
			 this.list = list;
		 }

		 @Override
		 public int getCount() {
			 return list==null?0:list.size();
		 }

		 @Override
		 public Object getItem(int position) {
			// Positions past the end return null instead of throwing.
			return position<list.size()?list.get(position):null;
		 }

		 @Override
		 public long getItemId(int position) {
			 return position;
		 }
		 
		 public void reload(List<RateItem> list){
			 this.list = list;
		 }
		 
		 public void addItem(RateItem item){
			 list.add(item);
		 }
		 
		 public void removeItem(int position){
			 list.remove(position);
		 }
		 
		 public List<RateItem> getAllItem(){
			 return list;
		 }
		 
		 public void clear(){
			 list.clear();
		 }

		 @Override
		 public View getView(int position, View convertView, ViewGroup parent) {
			 final RateItem item = list.get(position);
			 ViewHolder holder;
			 
			 // Rows are recycled: a view is inflated only when none is passed in, and its two
			 // labels are cached in a ViewHolder stored as the view's tag.
			 if(convertView == null){
				convertView = inflater.inflate(R.layout.list_item_rate_multiple,null);

				holder = new ViewHolder();
			 	holder.labName = (TextView)convertView.findViewById(R.id.labName);
			 	holder.labResult = (TextView)convertView.findViewById(R.id.labResult);
			 	convertView.setTag(holder);  
			 }else{
				holder = (ViewHolder)convertView.getTag();
			 }
			 
			 holder.labName.setText(item.Buyer);
			 // A null Result shows gray waiting text, true shows success in blue, and false shows
			 // failure in red with the stored error.
			 if(item.Result==null){
				 holder.labResult.setText("等待...");
				 holder.labResult.setTextColor(AddRateMultipleActivity.this.getResources().getColor(R.color.font_gray));
			 }else if(item.Result){
				 holder.labResult.setText("成功");
				 holder.labResult.setTextColor(Color.BLUE);
			 }else{
				 holder.labResult.setText("失败："+item.Error);
				 holder.labResult.setTextColor(Color.RED);
			 }

			 return convertView;
		 }
		 
		 private class ViewHolder{
		 	TextView labName;
		 	TextView labResult;
		 }
    }
}
