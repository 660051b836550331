/*
 * Lets a seller edit a listed item's title, outer id and stock-deduction mode and, for items
 * without SKUs, its price and quantity, then sends the changes through the "taobao.item.update"
 * call. onCreate sends the user to ShopManagerActivity when no app key is set. Otherwise the
 * layout is wired and filled from intent extras, and the original title and price are kept for
 * later comparison. Pressing submit runs the VIP check and checkData, and when the price changed
 * it also checks the access token's w2 expiry, which may detour through reW2Auth and resume in
 * onActivityResult. submitUpdate hides the submit button behind a progress bar until a callback
 * restores it through showErrorText or finishes with RESULT_OK.
 */
package shopowner.taobao.com;

import java.util.Map;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.taobao.top.android.TopAndroidClient;
import com.taobao.top.android.TopParameters;
import com.taobao.top.android.api.ApiError;
import com.taobao.top.android.api.TopApiListener;
import com.taobao.top.android.auth.AccessToken;

import org.json.JSONObject;

import shopowner.taobao.com.util.RegexUtil;
import shopowner.taobao.com.util.StringUtils;
import shopowner.taobao.com.util.Utility;

public class ProductEditBasicActivity extends Activity implements View.OnClickListener {

	private Button btnBack;
	private Button btnSubmit;
	private Long numIid;
	/**
	 * Title as passed in; submitUpdate sends a title only when the edited text differs from it.
	 */
	private String title;
	/**
	 * Price as passed in; priceChanged compares the edited price against it.
	 */
	private Double price;
	/**
	 * When true, price and quantity belong to the item's SKUs, so the num/price panel is hidden,
	 * not validated and not sent.
	 */
	private Boolean hasSku;
	private ProgressBar progHeader;
	private TextView labUsedChars;
	private EditText txtOuterId;
	private EditText txtNum;
	private EditText txtTitle;
	private EditText txtPrice;
	private LinearLayout pnlNumAndPrice;
	private RadioGroup grpSubStock;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    // With no current app key no API call can be made, so this screen closes after starting
	    // ShopManagerActivity.
	    if (MyApp.CurrentAppKey == null) {
	    	// ask auth
	    	Intent i = new Intent(this, ShopManagerActivity.class);
	    	startActivity(i);
	    	finish();
	    } else {
			setContentView(R.layout.product_edit_basic);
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
		labUsedChars = (TextView)findViewById(R.id.labUsedChars);
		txtTitle = (EditText)findViewById(R.id.txtTitle);
		txtTitle.addTextChangedListener( new TextWatcher(){
	        @Override
        	public void afterTextChanged(Editable s) {
	        }
	        @Override
	        public void beforeTextChanged(CharSequence s, int start, int count, int after){
	        }        
	        @Override
	        public void onTextChanged(CharSequence s, int start,
                        int before, int count){
	        	// The counter shows StringUtils.getBytes of the text, the same measure checkData
	        	// caps at 60.
	        	Integer usedChars = StringUtils.getBytes(s.toString());
	        	labUsedChars.setText(usedChars.toString());
	        }
		});
		txtOuterId = (EditText)findViewById(R.id.txtOuterId);
		txtPrice = (EditText)findViewById(R.id.txtPrice);
		txtNum = (EditText)findViewById(R.id.txtNum);
		pnlNumAndPrice = (LinearLayout)findViewById(R.id.pnlNumAndPrice);
		grpSubStock = (RadioGroup)findViewById(R.id.grpSubStock);
	}
	
	private void bindData() {
		Intent it = getIntent();
		// A missing NumIid extra yields 0, which is still what submitUpdate sends as num_iid.
		numIid = it.getLongExtra("NumIid", 0L);
		title = it.getStringExtra("Title");
		txtTitle.setText(title);
		txtOuterId.setText(it.getStringExtra("OuterId"));
		price = it.getDoubleExtra("Price", 0D);
		// Shown via Double.toString, so a price of 12 appears as "12.0".
		txtPrice.setText(price.toString());
		txtNum.setText(it.getStringExtra("Num"));
		hasSku = it.getBooleanExtra("HasSku", false);
		if (hasSku) {
			pnlNumAndPrice.setVisibility(View.GONE);
		} else {
			pnlNumAndPrice.setVisibility(View.VISIBLE);
		}
		// SubStock "1" or "2" preselects the matching radio button; any other value leaves the
		// group unchecked, and then no sub_stock is sent.
		String subStock = it.getStringExtra("SubStock");
		if ("1".equals(subStock)) {
			grpSubStock.check(R.id.rdoSubStock1);
		} else if ("2".equals(subStock)) {
			grpSubStock.check(R.id.rdoSubStock2);
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btnBack:
				finish();
				break;
			case R.id.btnSubmit:
				// Users who are not VIP are sent to the subscription screen instead of submitting.
				if (MyApp.isVipUser()) {
					if (checkData()) {
						if (priceChanged()) {
							TopAndroidClient client = TopAndroidClient.getAndroidClientByAppKey(MyApp.CurrentAppKey);
							AccessToken accessToken = client.getAccessToken(MyApp.CurrentUserId);
							Map<String, String> addiInfo = accessToken.getAdditionalInformation();
							// w2_expires_in is read from the token's additional information as
							// seconds; a missing or non-numeric value makes parseLong throw.
							long w2ExpiresIn = Long.parseLong(addiInfo.get("w2_expires_in"));
							// local expired time is w2ExpiresIn minus 5 seconds
							boolean reauth = accessToken.getStartDate().getTime() + (w2ExpiresIn - 5) * 1000 <= System.currentTimeMillis();
							if (reauth) {
								// The break leaves the switch without submitting; submitting
								// resumes from onActivityResult after a successful
								// reauthorization.
								reW2Auth();
								break;
							}
						}
						// The hidden submit button cannot be tapped again until a callback brings
						// it back.
						btnSubmit.setVisibility(View.GONE);
						progHeader.setVisibility(View.VISIBLE);
						submitUpdate();
					}
				} else {
					Intent i = new Intent(this, MemberSubscActivity.class);
					startActivity(i);
				}
			default:
				break;
		}
	}
	
	/**
	 * Checks fields in order and stops at the first failure, setting an error on that field and
	 * focusing it; returns true only when every check passes.
	 */
	private boolean checkData() {
		if (txtTitle.getText().length() <= 0) {
			txtTitle.setError(getString(R.string.error_request_input));
			txtTitle.requestFocus();
			return false;
		}
		// Title length is measured with StringUtils.getBytes rather than by characters and may be
		// at most 60.
		if (StringUtils.getBytes(txtTitle.getText().toString()) > 60) {
			txtTitle.setError(getString(R.string.product_error_title_tolong));
			txtTitle.requestFocus();
			return false;
		}
		// Price and quantity are checked only for items without SKUs, matching the panel that
		// bindData shows.
		if (!hasSku) {
			if (txtPrice.getText().length() <= 0) {
				txtPrice.setError(getString(R.string.error_request_input));
				txtPrice.requestFocus();
				return false;
			}
			if (!RegexUtil.isMatch("num+", txtPrice.getText().toString())) {
				txtPrice.setError(getString(R.string.error_invalid_input));
				txtPrice.requestFocus();
				return false;
			}
			// Reached only after the "num+" match above, so parseDouble gets text that passed that
			// check; the price may be at most 100000000.
			if (Double.parseDouble(txtPrice.getText().toString()) > 100000000) {
				txtPrice.setError(getString(R.string.product_error_price_tobig));
				txtPrice.requestFocus();
				return false;
			}
			if (txtNum.getText().length() <= 0) {
				txtNum.setError(getString(R.string.error_request_input));
				txtNum.requestFocus();
				return false;
			}
			if (!RegexUtil.isMatch("int+", txtNum.getText().toString())) {
				txtNum.setError(getString(R.string.error_invalid_input));
				txtNum.requestFocus();
				return false;
			}
			// Quantity may be at most 999999, parsed only after the "int+" match.
			if (Integer.parseInt(txtNum.getText().toString()) > 999999) {
				txtNum.setError(getString(R.string.product_error_num_tobig));
				txtNum.requestFocus();
				return false;
			}
		}
		return true;
	}
	
	/**
	 * A price counts as changed only when it differs from the original by more than 0.001, e.g.
	 * 10.0 to 10.0005 is unchanged, 10.0 to 10.01 is changed; SKU items always return false.
	 */
	private Boolean priceChanged() {
		if (hasSku) {
			return false;
		}
		else if (Math.abs(price - Double.parseDouble(txtPrice.getText().toString())) > 0.001) {
			return true;
		} 
		else {
			return false;
		}
	}
	
	/**
	 * Yes calls Utility.reauth for the current app key and nick; No or cancel just closes the
	 * dialog and leaves the update unsent.
	 */
	private void reW2Auth() {
        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
        dlgBuilder.setCancelable(true);
        dlgBuilder.setTitle(R.string.alert_title);
        dlgBuilder.setMessage(getString(R.string.alert_w2_reauth));
        dlgBuilder.setOnCancelListener(new DialogInterface.OnCancelListener(){
			public void onCancel(DialogInterface dialog) {
				return;
			}
        });
        dlgBuilder.setPositiveButton(getString(R.string.btn_yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Utility.reauth(ProductEditBasicActivity.this, MyApp.CurrentAppKey, MyApp.CurrentUserNick);
			}
		});
        dlgBuilder.setNegativeButton(getString(R.string.btn_no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				return;
			}
		});
        dlgBuilder.create().show();
	}

	/**
	 * Sends num_iid and outer_id every time, title only when edited, sub_stock only when a radio
	 * button is checked, and num plus a changed price only for items without SKUs.
	 */
	private void submitUpdate() {
		final TopParameters params = new TopParameters();
		params.setMethod("taobao.item.update");
		params.addParam("num_iid", numIid.toString());
		if (!txtTitle.getText().toString().equals(title)) {
			params.addParam("title", txtTitle.getText().toString());
		}
		params.addParam("outer_id", txtOuterId.getText().toString());
		if (grpSubStock.getCheckedRadioButtonId() > 0) {
			// The checked radio button's tag holds the sub_stock value.
			params.addParam("sub_stock", ((RadioButton)grpSubStock.findViewById(grpSubStock.getCheckedRadioButtonId())).getTag().toString());
		}
		if (!hasSku) {
			params.addParam("num", txtNum.getText().toString());			
			if (priceChanged()) {
				params.addParam("price", txtPrice.getText().toString());
			}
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
							Utility.showToast(ProductEditBasicActivity.this, R.string.alert_modify_success, Toast.LENGTH_SHORT);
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
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Utility.println("ProductEditBasicActivity.onActivityResult requestCode:" + requestCode + ",resultCode:" + resultCode);
		switch (requestCode) {
			case 1999: // re-authorization
				switch (resultCode) {
					case Activity.RESULT_OK:
						// Replaying the submit click runs validation and the expiry check again
						// before sending.
						onClick(btnSubmit);
						break;
					case 901: // nick mismatch
						Utility.showMessageDialog(this, getString(R.string.error_topoauth_nick_mismatch, MyApp.CurrentUserNick));
						break;
					default:
						break;
				}
			default:
				break;
		}
	}
	
	/**
	 * Posts to the UI thread to restore the submit button and toast the message, unless the
	 * activity is already finishing.
	 */
	private void showErrorText(final String ret) {
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				if (isFinishing()) {
					Log.d("APP", "RefundRefuseActivity isFinishing auth canceled");
				}
				else{
					progHeader.setVisibility(View.GONE);
					btnSubmit.setVisibility(View.VISIBLE);
					Utility.showToast(ProductEditBasicActivity.this, ret, Toast.LENGTH_LONG);
				}
			}
		});
	}
}
