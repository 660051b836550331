/*
 * Lets a seller change who pays freight for an item, the post, express and EMS fees and the
 * delivery template, then sends them through "taobao.item.update". onCreate sends the user to
 * ShopManagerActivity when no app key is set; otherwise the views are wired and filled from intent
 * extras. Delivery templates live in the static ProductDetailActivity.deliveryTemplates list: the
 * postage button shows a menu from it, first fetching it with requestDeliveryTemplates when it is
 * null. The chosen template id is kept as btnPostage's tag. Submit validates the visible fee
 * fields, then submitUpdate runs with the submit button hidden until a callback restores it or
 * finishes with RESULT_OK.
 */
package shopowner.taobao.com;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.taobao.top.android.TopAndroidClient;
import com.taobao.top.android.TopParameters;
import com.taobao.top.android.api.ApiError;
import com.taobao.top.android.api.TopApiListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import shopowner.taobao.com.domain.DeliveryTemplate;
import shopowner.taobao.com.util.RegexUtil;
import shopowner.taobao.com.util.TopUtil;
import shopowner.taobao.com.util.Utility;

public class ProductEditShippingActivity extends Activity implements View.OnClickListener {

	private Button btnBack;
	private Button btnSubmit;
	private Button btnPostage;
	private Long numIid;
	/**
	 * Template id passed in, 0 when none.
	 */
	private Long postageId;
	private ProgressBar progHeader;
	private RadioGroup grpFreightPayer;
	private EditText txtPostFee;
	private EditText txtExpressFee;
	private EditText txtEmsFee;
	private LinearLayout pnlPostFee;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    if (MyApp.CurrentAppKey == null) {
	    	// ask auth
	    	Intent i = new Intent(this, ShopManagerActivity.class);
	    	startActivity(i);
	    	finish();
	    } else {
			setContentView(R.layout.product_edit_shipping);
			initView();
			bindData();
	    }
	}
	
	private void initView() {
		btnBack = (Button)findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);
		btnSubmit = (Button)findViewById(R.id.btnSubmit);
		btnSubmit.setOnClickListener(this);
		progHeader = (ProgressBar)findViewById(R.id.progHeader);
		txtPostFee = (EditText)findViewById(R.id.txtPostFee);
		txtExpressFee = (EditText)findViewById(R.id.txtExpressFee);
		txtEmsFee = (EditText)findViewById(R.id.txtEmsFee);
		pnlPostFee = (LinearLayout)findViewById(R.id.pnlPostFee);
		grpFreightPayer = (RadioGroup)findViewById(R.id.grpFreightPayer);
		// Choosing the seller as payer hides the fee panel, and that panel's visibility then
		// decides both whether fees are validated and whether fees and postage_id are sent.
		grpFreightPayer.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
			public void onCheckedChanged(RadioGroup view, int checkedId) {
				if (checkedId == R.id.rdoSeller) {
					pnlPostFee.setVisibility(View.GONE);
				}
				else {
					pnlPostFee.setVisibility(View.VISIBLE);
				}
			}
		});
		btnPostage = (Button)findViewById(R.id.btnPostage);
		btnPostage.setOnClickListener(this);
	}
	
	private void bindData() {
		Intent it = getIntent();
		numIid = it.getLongExtra("NumIid", 0L);
		String freightPayer = it.getStringExtra("FreightPayer");
		// Any value other than "seller", including a missing extra, selects buyer; check fires the
		// listener above, so the fee panel follows the stored payer.
		if ("seller".equals(freightPayer)) {
			grpFreightPayer.check(R.id.rdoSeller);
		}
		else {
			grpFreightPayer.check(R.id.rdoBuyer);
		}
		Double postFee = it.getDoubleExtra("PostFee", 0D);
		// Shown via Double.toString, so a missing fee appears as "0.0".
		txtPostFee.setText(postFee.toString());
		Double expressFee = it.getDoubleExtra("ExpressFee", 0D);
		txtExpressFee.setText(expressFee.toString());
		Double emsFee = it.getDoubleExtra("EmsFee", 0D);
		txtEmsFee.setText(emsFee.toString());
		postageId = it.getLongExtra("PostageId", 0L);
		// From here on the button's tag holds the selected template id; the menu updates it and
		// submitUpdate sends it.
		btnPostage.setTag(postageId);
		// The stored name is shown only for a positive id; otherwise the layout's own text stays.
		if (postageId > 0) {
			btnPostage.setText(it.getStringExtra("PostageName"));
		}
	}

	/**
	 * Fetches the seller's delivery templates, caches them on ProductDetailActivity and opens the
	 * menu. On error or exception the failure is logged and shown, and the submit button restored.
	 */
	private void requestDeliveryTemplates() {
		TopParameters params = new TopParameters();
		params.setMethod("taobao.delivery.templates.get");
		params.addFields("template_id,template_name,supports");
		TopAndroidClient client = TopAndroidClient.getAndroidClientByAppKey(MyApp.CurrentAppKey);
		client.api(params, MyApp.CurrentUserId, new TopApiListener() {
			public void onException(Exception exp) {
				Utility.printStackTrace(exp);
				showErrorText(getString(R.string.error_NetWorkErr));
			}			
			public void onError(ApiError error) {
				Log.e("APP", error.toString());
				showErrorText(Utility.getErrorText(error));
				return;
			}
			public void onComplete(JSONObject json, String arg1) {
				if (!isFinishing()) {
					JSONArray arrTemplates;
					try {
						// getResponseArray follows these three keys in order; a null result leads
						// to the toast in the else branch below.
						arrTemplates = TopUtil.getResponseArray(json, new String[]{"delivery_templates_get_response", "delivery_templates", "delivery_template"});
						runOnUiThread(new Runnable() {
							public void run() {
								btnSubmit.setVisibility(View.VISIBLE);
								progHeader.setVisibility(View.GONE);
								if (arrTemplates != null) {
									// Stored in the static field shared with
									// ProductDetailActivity, so later taps on the postage button
									// reuse it without another request.
									ProductDetailActivity.deliveryTemplates = DeliveryTemplate.parseJsonArray(arrTemplates);									
									showDeliveryTemplateMenu();
								}
								else {
									Utility.showToast(ProductEditShippingActivity.this, R.string.product_error_no_delivery_templates, Toast.LENGTH_SHORT);
								}
							}
						});
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}, true);
	}
	
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btnBack:
				finish();
				break;
			case R.id.btnSubmit:
				if (MyApp.isVipUser()) {
					if (checkData()) {
						btnSubmit.setVisibility(View.GONE);
						progHeader.setVisibility(View.VISIBLE);
						submitUpdate();
					}
				} else {
					Intent i = new Intent(this, MemberSubscActivity.class);
					startActivity(i);
				}
				break;
			case R.id.btnPostage:
				// Templates already loaded, even by another screen, are reused; otherwise they are
				// requested with the submit button hidden, and the success path opens the menu.
				if (ProductDetailActivity.deliveryTemplates != null) {
					showDeliveryTemplateMenu();
				} else {
					btnSubmit.setVisibility(View.GONE);
					progHeader.setVisibility(View.VISIBLE);
					requestDeliveryTemplates();
				}
				break;
			default:
				break;
		}
	}
	
	private void showDeliveryTemplateMenu() {
		// An empty list shows a toast instead of a menu.
		if (ProductDetailActivity.deliveryTemplates.size() > 0) {
			Utility.closeKeyboard(this);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.product_select_postage);
			// One entry more than there are templates; the extra last entry clears the choice.
			CharSequence[] lstTemplateText = new CharSequence[ProductDetailActivity.deliveryTemplates.size() + 1];
			for (int i = 0; i < ProductDetailActivity.deliveryTemplates.size(); i++) {
				lstTemplateText[i] = ProductDetailActivity.deliveryTemplates.get(i).Name;
			}
			lstTemplateText[ProductDetailActivity.deliveryTemplates.size()] = "[不使用运费模板]";
			builder.setItems(lstTemplateText, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// With 3 templates, which 0 to 2 store that template's id in the tag and its
					// name on the button, while which 3 stores 0L and clears the text.
					if (which < ProductDetailActivity.deliveryTemplates.size()) {
						btnPostage.setTag(ProductDetailActivity.deliveryTemplates.get(which).TemplateId);
						btnPostage.setText(ProductDetailActivity.deliveryTemplates.get(which).Name);
					}
					else {
						btnPostage.setTag(0L);
						btnPostage.setText(null);
					}
				}
			});
			builder.show();
		} else {
			Utility.showToast(this, R.string.product_miss_delivery_template, Toast.LENGTH_SHORT);
		}
	}
	
	/**
	 * Fees are checked only while the fee panel is visible; post, express and EMS fees each must
	 * be non-empty and match "num+", stopping at the first failure with an error and focus on that
	 * field.
	 */
	private boolean checkData() {
		if (pnlPostFee.getVisibility() == View.VISIBLE) {
			if (txtPostFee.getText().length() <= 0) {
				txtPostFee.setError(getString(R.string.error_request_input));
				txtPostFee.requestFocus();
				return false;
			}
			if (!RegexUtil.isMatch("num+", txtPostFee.getText().toString())) {
				txtPostFee.setError(getString(R.string.error_invalid_input));
				txtPostFee.requestFocus();
				return false;
			}
			if (txtExpressFee.getText().length() <= 0) {
				txtExpressFee.setError(getString(R.string.error_request_input));
				txtExpressFee.requestFocus();
				return false;
			}
			if (!RegexUtil.isMatch("num+", txtExpressFee.getText().toString())) {
				txtExpressFee.setError(getString(R.string.error_invalid_input));
				txtExpressFee.requestFocus();
				return false;
			}
			if (txtEmsFee.getText().length() <= 0) {
				txtEmsFee.setError(getString(R.string.error_request_input));
				txtEmsFee.requestFocus();
				return false;
			}
			if (!RegexUtil.isMatch("num+", txtEmsFee.getText().toString())) {
				txtEmsFee.setError(getString(R.string.error_invalid_input));
				txtEmsFee.requestFocus();
				return false;
			}
		}
		return true;
	}
		
	private Boolean postageChanged() {
		if (!postageId.equals((Long)btnPostage.getTag())) {
			return true;
		} 
		else {
			return false;
		}
	}

	private void submitUpdate() {
		final TopParameters params = new TopParameters();
		params.setMethod("taobao.item.update");
		params.addParam("num_iid", numIid.toString());
		// bindData checks one of the two radio buttons in either branch, so a checked id exists;
		// its tag supplies the freight_payer value.
		params.addParam("freight_payer", ((RadioButton)grpFreightPayer.findViewById(grpFreightPayer.getCheckedRadioButtonId())).getTag().toString());
		// Fees and postage_id are added only while the panel is visible, that is when the seller
		// is not paying.
		if (pnlPostFee.getVisibility() == View.VISIBLE) {
			params.addParam("post_fee", txtPostFee.getText().toString());
			params.addParam("express_fee", txtExpressFee.getText().toString());
			params.addParam("ems_fee", txtEmsFee.getText().toString());
			// The tag's string form is sent, so both the "no template" choice and a missing
			// PostageId send "0".
			params.addParam("postage_id", btnPostage.getTag().toString());
		}

		// Each parameter is written out with Utility.println before the request.
		for (String key : params.getParams().keySet()) {
			Utility.println(key + "=" +params.getParam(key));
		}
		
		TopAndroidClient client = TopAndroidClient.getAndroidClientByAppKey(MyApp.CurrentAppKey);
		client.api(params, MyApp.CurrentUserId, new TopApiListener() {
			public void onException(Exception exp) {
				Utility.printStackTrace(exp);
				showErrorText(getString(R.string.error_NetWorkErr));
			}
			
			public void onError(ApiError error) {
				Log.e("APP", error.toString());
				showErrorText(Utility.getErrorText(error));
				// Errors whose sub code starts with "isv." are also reported together with the
				// request parameters.
				if (error.getSubCode() != null && error.getSubCode().startsWith("isv.")) {
					Utility.reportError(MyApp.getInstance(), params.toString(), error);
				}
				return;
			}
			
			public void onComplete(JSONObject arg0, String arg1) {
				// UI changes go through runOnUiThread and are skipped once the activity is
				// finishing.
				if (!isFinishing()) {
					runOnUiThread(new Runnable() {
						public void run() {
							progHeader.setVisibility(View.GONE);
							btnSubmit.setVisibility(View.VISIBLE);
							Utility.showToast(ProductEditShippingActivity.this, R.string.alert_modify_success, Toast.LENGTH_SHORT);
							Intent i = new Intent();
							// RESULT_OK tells the calling screen that the item was changed.
							setResult(Activity.RESULT_OK, i);
							finish();
						}
					});
				}
			}
		}, true);
	}
	/**
	 * Shared by both requests: on the UI thread it restores the submit button, hides the progress
	 * bar and toasts the message, unless the activity is finishing.
	 */
	private void showErrorText(final String ret) {
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				if (isFinishing()) {
					Log.d("APP", "ProductEditShippingActivity isFinishing auth canceled");
				}
				else{
					progHeader.setVisibility(View.GONE);
					btnSubmit.setVisibility(View.VISIBLE);
					Utility.showToast(ProductEditShippingActivity.this, ret, Toast.LENGTH_LONG);
				}
			}
		});
	}
}
