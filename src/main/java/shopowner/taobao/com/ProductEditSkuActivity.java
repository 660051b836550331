/*
 * Lets the user edit the price and quantity of each SKU of one item and sends only the changed
 * SKUs to the taobao.item.update API. onCreate sends the user to ShopManagerActivity when no app
 * key is set. Otherwise initView looks up the views and bindData reads the intent extras and
 * builds one table row per SKU, each holding a name label, a price field and a quantity field,
 * with the Sku as the row's tag. On submit, checkData validates every row, getSkuUpdateData keeps
 * the rows whose values differ from their tagged Sku, and onClick joins them into four parallel
 * comma-separated lists for submitUpdate. Both checkData and getSkuUpdateData rely on the price
 * field being child 1 and the quantity field child 2 of each row, and on table child 0 not being a
 * SKU row.
 */
package shopowner.taobao.com;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.taobao.top.android.TopAndroidClient;
import com.taobao.top.android.TopParameters;
import com.taobao.top.android.api.ApiError;
import com.taobao.top.android.api.TopApiListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import shopowner.taobao.com.domain.Sku;
import shopowner.taobao.com.util.RegexUtil;
import shopowner.taobao.com.util.Utility;

public class ProductEditSkuActivity extends Activity implements View.OnClickListener {
	private Button btnBack;
	private Button btnSubmit;
	private TextView labTitle;
	private ProgressBar progHeader;
	private TableLayout tbSkus;
	/**
	 * Read from the "NumIid" extra; a missing extra leaves 0, which is still sent as num_iid.
	 */
	private Long numIid;
	/**
	 * Parsed from the "SkusJson" extra; each rendered row's tag points at one of these objects,
	 * which getSkuUpdateData compares the edits against.
	 */
	private List<Sku> skus;
	/**
	 * Together with propertyAlias, passed to ProductDetailActivity.buildPropName to turn a SKU's
	 * PropertiesName into the row label.
	 */
	private String propsName;
	private String propertyAlias;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Without an app key no API client can be made, so the screen is replaced by
		// ShopManagerActivity before any view is set up.
		if (MyApp.CurrentAppKey == null) {
			Intent intent = new Intent(this, ShopManagerActivity.class);
			startActivity(intent);
			finish();
		} else {
			setContentView(R.layout.product_edit_sku);
			initView();
			bindData();
		}
	}

	private void initView() {
		// Button
		btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);
		btnSubmit = (Button) findViewById(R.id.btnSubmit);
		btnSubmit.setOnClickListener(this);
		progHeader = (ProgressBar) findViewById(R.id.progHeader);
		
		labTitle = (TextView) findViewById(R.id.labTitle);		
		tbSkus = (TableLayout) findViewById(R.id.tbSkus);
	}

	private void bindData() {
		Intent intent = getIntent();
		numIid = intent.getLongExtra("NumIid", 0);
		labTitle.setText(intent.getStringExtra("Title"));	

		String skusJson = intent.getStringExtra("SkusJson");
		skus = Sku.parseJsonArray(skusJson);
		
		propsName = intent.getStringExtra("PropsName");
		propertyAlias = intent.getStringExtra("PropertyAlias");
		
		bindSkus(skus);
	}

	private void bindSkus(List<Sku> skus) {
		// Removes children from the last one down to index 1, keeping child 0; going backwards
		// keeps the remaining indices valid, e.g. with 4 children it removes 3, then 2, then 1.
		for(int j = tbSkus.getChildCount()-1; j>0; j--){
			tbSkus.removeViewAt(j);
		}
		
		for (Sku sku : skus) {
			// SKUs with status "delete" get no row, so they are never validated or submitted.
			if("delete".equals(sku.Status)){
				continue;
			}
			
			// TableRow
			TableRow rowView = new TableRow(this);
			rowView.setPadding(10, 10, 10, 10);
			rowView.setGravity(Gravity.CENTER_VERTICAL);
			rowView.setBackgroundColor(Color.WHITE);
			
			TableLayout.LayoutParams tr=new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			tr.setMargins(1, 0, 1, 1);
			rowView.setLayoutParams(tr);
			
			// PropsNames
			TextView labName = new TextView(this);
			labName.setTextColor(getResources().getColor(R.color.font_grayblack1));
			TableRow.LayoutParams lp = new TableRow.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			// Weight 1 lets the label take whatever width the two fixed-width fields leave in the
			// row.
			lp.weight = 1;
			labName.setLayoutParams(lp);
			labName.setText(ProductDetailActivity.buildPropName(sku.PropertiesName, propsName, propertyAlias));
			rowView.addView(labName);

			// Price
			EditText txtPrice = new EditText(this);
			txtPrice.setBackgroundResource(R.drawable.txt_style1);
			txtPrice.setTextColor(Color.BLACK);
			txtPrice.setPadding(10, 10, 10, 10);
			// Fixed width of 75 dip, converted to pixels by Utility.dip2px; the quantity field
			// below uses 50 dip.
			TableRow.LayoutParams lp2 = new TableRow.LayoutParams(
					Utility.dip2px(this, 75),
					LayoutParams.WRAP_CONTENT);
			txtPrice.setLayoutParams(lp2);
			txtPrice.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			txtPrice.setSingleLine(true);
			txtPrice.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
			txtPrice.setText(sku.Price.toString());
			rowView.addView(txtPrice);
			
			// Quantity
			EditText txtNum = new EditText(this);
			txtNum.setBackgroundResource(R.drawable.txt_style1);
			txtNum.setTextColor(Color.BLACK);
			txtNum.setPadding(10, 10, 10, 10);
			TableRow.LayoutParams lp3 = new TableRow.LayoutParams(
					Utility.dip2px(this, 50),
					LayoutParams.WRAP_CONTENT);
			txtNum.setLayoutParams(lp3);
			txtNum.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			txtNum.setSingleLine(true);
			txtNum.setInputType(InputType.TYPE_CLASS_NUMBER);
			txtNum.setText(sku.Quantity.toString());
			rowView.addView(txtNum);
			
			// The tag keeps the original Sku with the row, and the add order above fixes price at
			// child 1 and quantity at child 2; checkData and getSkuUpdateData depend on both.
			rowView.setTag(sku);
			tbSkus.addView(rowView);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			finish();
			break;
		case R.id.btnSubmit:
			// Non-VIP users are sent to MemberSubscActivity and nothing is validated or submitted.
			if(MyApp.isVipUser()){
				if(checkData()){
					List<String[]> result = getSkuUpdateData();
					// When no row differs from its original SKU, the screen closes without an API
					// call and without setting a result.
					if(result.size() > 0){
						double minPrice = Integer.MAX_VALUE;
						
						StringBuilder  sku_properties = new StringBuilder();
						StringBuilder  sku_prices = new StringBuilder();
						StringBuilder  sku_quantities = new StringBuilder();
						StringBuilder  sku_outer_ids = new StringBuilder();
						
						for (String[] data:result) {
							// properties:price:quantity:outerid
							if(sku_properties.length() > 0){
								sku_properties.append(",");
								sku_prices.append(",");
								sku_quantities.append(",");
								sku_outer_ids.append(",");
							}
							sku_properties.append(data[0]);
							sku_prices.append(data[1]);
							sku_quantities.append(data[2]);
							sku_outer_ids.append(data[3]);
							
							if(Double.parseDouble(data[1]) < minPrice){
								minPrice = Double.parseDouble(data[1]);
							}
						}
						
						// Hiding the submit button keeps a second request from starting; the
						// callbacks or showErrorText show it again.
						btnSubmit.setVisibility(View.GONE);
						progHeader.setVisibility(View.VISIBLE);	
						submitUpdate(sku_properties.toString(), sku_prices.toString(), sku_quantities.toString(), sku_outer_ids.toString(), minPrice);
					}else{
						finish();
					}
				}
			}else{
				Intent intent = new Intent(this, MemberSubscActivity.class);
				startActivity(intent);
			}
			break;
		}
	}

	/**
	 * Rows are checked top to bottom, price before quantity, and the first bad field gets an error
	 * and focus and ends the check with false. Empty input, a failed RegexUtil match, a price
	 * above 1E08 or a quantity above 999999 is rejected; exactly 1E08 and 999999 pass.
	 */
	private boolean checkData() {
		boolean breturn=false;
		TableRow row;
		for(int i=1; i<tbSkus.getChildCount(); i++){
			row=(TableRow)tbSkus.getChildAt(i);
			
			// Price			
			EditText txtPrice = (EditText)row.getChildAt(1);
			if (txtPrice.getText().length() <= 0) {
				txtPrice.setError(getString(R.string.error_request_input));
				txtPrice.requestFocus();
				return false;
			} else {
				breturn = RegexUtil.isMatch("num+", txtPrice.getText().toString());
				if (!breturn) {
					txtPrice.setError(getString(R.string.error_invalid_input));
					txtPrice.requestFocus();
					return false;
				}else{
					if(Double.parseDouble(txtPrice.getText().toString()) > 1E08){
						txtPrice.setError(getString(R.string.product_error_price_tobig));
						txtPrice.requestFocus();
						return false;
					}
				}
			}
			
			// Quantity
			EditText txtNum = (EditText)row.getChildAt(2);
			if (txtNum.getText().length() <= 0) {
				txtNum.setError(getString(R.string.error_request_input));
				txtNum.requestFocus();
				return false;
			} else {
				breturn = RegexUtil.isMatch("int+",
						txtNum.getText().toString());
				if (!breturn) {
					txtNum.setError(getString(R.string.error_invalid_input));
					txtNum.requestFocus();
					return false;
				} else {
					if(Integer.parseInt(txtNum.getText().toString()) > 999999){
						txtNum.setError(getString(R.string.product_error_num_tobig));
						txtNum.requestFocus();
						return false;
					}
				}
			}
		}
		return true;
	}
	
	/**
	 * A row counts as changed when its price differs from the original by more than 0.001 or its
	 * quantity differs. For example, original "10.00" and input "10.0005" is unchanged, while
	 * "10.01" is changed. Each changed row gives {properties, price, quantity, outer id}, with a
	 * null outer id sent as an empty string.
	 */
	private List<String[]> getSkuUpdateData(){
		List<String[]> result = new ArrayList<String[]>();
		
		TableRow row;
		for(int i=1; i<tbSkus.getChildCount(); i++){
			row=(TableRow)tbSkus.getChildAt(i);
			
			// Price
			EditText txtPrice = (EditText)row.getChildAt(1);
			// Quantity
			EditText txtNum = (EditText)row.getChildAt(2);	
			Sku sku = (Sku)row.getTag();
			
			// The parses assume checkData has already passed for every row.
			Double price = Double.parseDouble(txtPrice.getText().toString());
			Long num = Long.parseLong(txtNum.getText().toString());
			
			if(Math.abs(price - Double.parseDouble(sku.Price)) > 0.001 || !num.equals(sku.Quantity)){
				String[] skuUpdateData = new String[4];
				
				skuUpdateData[0] = sku.Properties;
				// Double.toString reformats the input, so "9.90" is sent as "9.9".
				skuUpdateData[1] = price.toString();
				skuUpdateData[2] = num.toString();
				skuUpdateData[3] = sku.OuterId==null ? "" : sku.OuterId;
				
				result.add(skuUpdateData);
			}
		}
		
		return result;
	}
	
	/**
	 * Builds the taobao.item.update request from num_iid and the four comma-separated lists, logs
	 * each parameter, and calls the API as the current user. The listener may run off the UI
	 * thread, so all view changes go through runOnUiThread.
	 */
	private void submitUpdate(String sku_properties, String sku_prices, String sku_quantities, String sku_outer_ids, double minPrice){	
		TopParameters params = new TopParameters();
		params.setMethod("taobao.item.update");
		params.addParam("num_iid", numIid.toString());
		params.addParam("sku_properties", sku_properties);
		params.addParam("sku_prices", sku_prices);
		params.addParam("sku_quantities", sku_quantities);
		params.addParam("sku_outer_ids", sku_outer_ids);
		
		for (String key : params.getParams().keySet()) {
			Utility.println(key + "=" + params.getParam(key));
		}
		
		TopAndroidClient client = TopAndroidClient.getAndroidClientByAppKey(MyApp.CurrentAppKey);
		client.api(params, MyApp.CurrentUserId, new TopApiListener() {
			public void onComplete(JSONObject json, String jsonStr) {
				// Once the screen is finishing, no UI is updated.
				if (isFinishing()) {
					return;
				}
				
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progHeader.setVisibility(View.GONE);
						btnSubmit.setVisibility(View.VISIBLE);	
						Utility.showToast(ProductEditSkuActivity.this, R.string.alert_modify_success, Toast.LENGTH_SHORT);
						
						Intent intent = new Intent();
						// RESULT_OK tells the calling screen that the SKUs were changed.
						setResult(Activity.RESULT_OK, intent);
						finish();
					}
				});
			}

			public void onError(ApiError error) {
				Log.e("APP", error.toString());
				// showErrorText also brings back the submit button, so the user can retry.
				showErrorText(Utility.getErrorText(error));
				// 报告ISV错误
				if (error.getSubCode() != null
						&& error.getSubCode().startsWith("isv."))
					Utility.reportError(MyApp.getInstance(), params.toString(),
							error);
			}

			public void onException(Exception e) {
				Utility.printStackTrace(e);
				showErrorText(getString(R.string.error_NetWorkErr));
			}
		}, true);
	}

	/**
	 * Posts to the UI thread, does nothing if the screen is finishing, and otherwise swaps the
	 * progress bar back to the submit button and shows the text as a long toast.
	 */
	private void showErrorText(final String ret) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isFinishing()) {
					Log.d("APP",
							RefundRefuseActivity.class.getSimpleName()
									+ " isFinishing auth canceled");
					return;
				}
				progHeader.setVisibility(View.GONE);
				btnSubmit.setVisibility(View.VISIBLE);
				Utility.showToast(ProductEditSkuActivity.this, ret,
						Toast.LENGTH_LONG);
			}
		});
	}
}
