/*
 * Shows a trade's receiver details for editing and sends them to the TOP API as a shipping address
 * update. onCreate either returns to ShopManagerActivity when no app key is set, or inflates the
 * layout, wires the views in initView and fills them from the launching Intent's extras in
 * bindData. The province, city and district buttons open SelectAreaActivity for a result.
 * onActivityResult stores the chosen id in the button's tag, and later area requests use that tag
 * as their parent id. Submitting validates with checkData, swaps the submit button for a progress
 * bar and calls submitAddress; on success the edited values go back to the caller with RESULT_OK.
 */
package shopowner.taobao.com;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.taobao.top.android.TopAndroidClient;
import com.taobao.top.android.TopParameters;
import com.taobao.top.android.api.ApiError;
import com.taobao.top.android.api.TopApiListener;

import java.util.Date;

import org.json.JSONObject;

import shopowner.taobao.com.util.Utility;

public class TradeModifyAddressActivity extends Activity implements View.OnClickListener {

	private Button btnBack;
	private Button btnSubmit;
	private ProgressBar progHeader;
	private Button btnState;
	private Button btnCity;
	private Button btnDistrict;
	private TextView labStatus;
	private TextView labBuyer;
	private TextView labCreaded;
	private EditText txtName;
	private EditText txtMobile;
	private EditText txtPhone;
	private EditText txtAddress;
	private EditText txtZip;

	/**
	 * Trade id read from the "Tid" extra; it is 0 when the extra is missing and is sent as the tid
	 * parameter on submit.
	 */
	private Long tid;

	/**
	 * All three area pickers share this request code; onActivityResult tells them apart by the
	 * Type value in the returned Intent.
	 */
	private final static int REQUEST_CODE_AREA = 101;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (MyApp.CurrentAppKey == null) {
			// 尚未初始化成功，跳转到平台选择画面重新授权
			Intent intent = new Intent(this, ShopManagerActivity.class);
			startActivity(intent);
			finish();
		} else {

			setContentView(R.layout.trade_modify_address);

			initView();

			bindData();
		}
	}

	private void initView() {
		btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);

		btnSubmit = (Button) findViewById(R.id.btnSubmit);
		btnSubmit.setOnClickListener(this);

		progHeader = (ProgressBar) findViewById(R.id.progHeader);

		btnState = (Button) findViewById(R.id.btnState);
		btnState.setOnClickListener(this);

		btnCity = (Button) findViewById(R.id.btnCity);
		btnCity.setOnClickListener(this);

		btnDistrict = (Button) findViewById(R.id.btnDistrict);
		btnDistrict.setOnClickListener(this);

		labBuyer = (TextView) findViewById(R.id.labBuyer);

		labStatus = (TextView) findViewById(R.id.labStatus);

		labCreaded = (TextView) findViewById(R.id.labCreaded);

		txtName = (EditText) findViewById(R.id.txtName);
		txtMobile = (EditText) findViewById(R.id.txtMobile);
		txtPhone = (EditText) findViewById(R.id.txtPhone);
		txtAddress = (EditText) findViewById(R.id.txtAddress);
		txtZip = (EditText) findViewById(R.id.txtZip);
	}

	private void bindData() {
		Intent intent = getIntent();
		// A missing Tid extra yields 0 rather than null, so tid.toString() in submitAddress has a
		// value to format.
		tid = intent.getLongExtra("Tid", 0);

		// The label reads as nick followed by the receiver city in brackets, e.g. "nick(city)"; a
		// missing extra is concatenated as the text "null".
		labBuyer.setText(intent.getStringExtra("BuyerNick") + "(" + intent.getStringExtra("ReceiverCity") + ")");
		// Status text is produced by TabTradeActivity.setStatus; a missing EndTime extra falls
		// back to the current time.
		TabTradeActivity.setStatus(labStatus, intent.getStringExtra("Status"), intent.getBooleanExtra("BuyerRate", false),
				intent.getBooleanExtra("SellerRate", false), new Date(intent.getLongExtra("EndTime", System.currentTimeMillis())));
		labCreaded.setText(intent.getStringExtra("Created"));

		txtName.setText(intent.getStringExtra("Name"));

		txtMobile.setText(intent.getStringExtra("Mobile"));
		txtPhone.setText(intent.getStringExtra("Phone"));
		txtAddress.setText(intent.getStringExtra("Address"));
		txtZip.setText(intent.getStringExtra("Zip"));

		// The area buttons start with names only and no tag, so the first city or district request
		// sends names instead of a parent id.
		btnState.setText(intent.getStringExtra("State"));
		btnCity.setText(intent.getStringExtra("City"));
		btnDistrict.setText(intent.getStringExtra("District"));
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btnBack:
			finish();
			break;
		case R.id.btnSubmit:
			// Only VIP users can submit; others are sent to the subscription screen and nothing is
			// validated.
			if (MyApp.isVipUser()) {
				if (checkData()) {
					// Hiding the submit button while the progress bar shows keeps a second submit
					// from starting; both are restored in onComplete or showErrorText.
					btnSubmit.setVisibility(View.GONE);
					progHeader.setVisibility(View.VISIBLE);

					submitAddress();
				}
			} else {
				Intent intent = new Intent(this, MemberSubscActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.btnState:
			Intent intent = new Intent(this, SelectAreaActivity.class);
			intent.putExtra("Title", btnState.getHint().toString());
			// Type 2 asks the picker for the province level under the fixed parent id 1;
			// onActivityResult reads the returned Type to decide which button to fill.
			intent.putExtra("Type", 2L);
			intent.putExtra("ParentId", 1L);
			this.startActivityForResult(intent, REQUEST_CODE_AREA);
			break;
		case R.id.btnCity:
			intent = new Intent(this, SelectAreaActivity.class);
			intent.putExtra("Title", btnCity.getHint().toString());
			intent.putExtra("Type", 3L);

			// The tag exists only after a province was picked on this screen; otherwise the
			// prefilled province name goes as State in place of ParentId.
			if (btnState.getTag() != null) {
				intent.putExtra("ParentId", (Long) btnState.getTag());
			} else {
				intent.putExtra("State", btnState.getText());
			}

			this.startActivityForResult(intent, REQUEST_CODE_AREA);
			break;
		case R.id.btnDistrict:
			intent = new Intent(this, SelectAreaActivity.class);
			intent.putExtra("Title", btnDistrict.getHint().toString());
			intent.putExtra("Type", 4L);

			// Same fallback one level down: with no city tag, both the province and city names are
			// sent.
			if (btnCity.getTag() != null) {
				intent.putExtra("ParentId", (Long) btnCity.getTag());
			} else {
				intent.putExtra("State", btnState.getText());
				intent.putExtra("City", btnCity.getText());
			}

			this.startActivityForResult(intent, REQUEST_CODE_AREA);
			break;
		}
	}

	/**
	 * Checks fields in a fixed order (name, mobile or phone, province, city, address) and stops at
	 * the first empty one, setting its error and focus and returning false; errors on fields after
	 * it are left as they were. District and zip may be empty. Example: with the name filled and
	 * both mobile and phone empty, only txtMobile gets an error.
	 */
	private boolean checkData() {
		if (txtName.getText().length() <= 0) {
			txtName.setError(getString(R.string.error_request_input));
			txtName.requestFocus();
		} else {
			txtName.setError(null);

			if (txtMobile.getText().length() <= 0 && txtPhone.getText().length() <= 0) {
				txtMobile.setError(getString(R.string.error_miss_mobile_or_phone));
				txtMobile.requestFocus();
			} else {

				txtMobile.setError(null);
				txtPhone.setError(null);
				if (btnState.getText().length() <= 0) {
					btnState.setError(getString(R.string.error_request_input));
					btnState.requestFocus();
				} else {

					btnState.setError(null);
					if (btnCity.getText().length() <= 0) {
						btnCity.setError(getString(R.string.error_request_input));
						btnCity.requestFocus();
					} else {
						btnCity.setError(null);
						if (txtAddress.getText().length() <= 0) {
							txtAddress.setError(getString(R.string.error_request_input));
							txtAddress.requestFocus();
						} else {
							txtAddress.setError(null);
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		Utility.println("TradeModifyAddressActivity.onActivityResult requestCode:"
				+ requestCode);

		switch (requestCode) {
		case REQUEST_CODE_AREA:
			// data is read only for RESULT_OK; a cancelled picker leaves the buttons untouched.
			if (resultCode == RESULT_OK) {
				// Missing extras give id 0 and type 0, and type 0 falls through to the district
				// branch.
				Long id = data.getLongExtra("Id", 0);
				String name = data.getStringExtra("Name");
				Long type = data.getLongExtra("Type", 0);

				if (type.longValue() == 2L) {
					btnState.setTag(id);
					btnState.setText(name);
					// a new province clears the city and district picked under the old one
					btnCity.setTag(null);
					btnCity.setText(null);
					btnDistrict.setTag(null);
					btnDistrict.setText(null);
				} else if (type.longValue() == 3L) {
					// A new city clears the district but keeps the province.
					btnCity.setTag(id);
					btnCity.setText(name);
					btnDistrict.setTag(null);
					btnDistrict.setText(null);
				} else {
					btnDistrict.setTag(id);
					btnDistrict.setText(name);
				}
			}
			break;
		}
	}

	private void submitAddress() {
		// Every field is sent as a string, so an empty phone, mobile, district or zip field is
		// sent as an empty value rather than left out.
		TopParameters params = new TopParameters();
		params.setMethod("taobao.trade.shippingaddress.update");
		params.addParam("tid", tid.toString());
		params.addParam("receiver_name", txtName.getText().toString());
		params.addParam("receiver_phone", txtPhone.getText().toString());
		params.addParam("receiver_mobile", txtMobile.getText().toString());
		params.addParam("receiver_state", btnState.getText().toString());
		params.addParam("receiver_city", btnCity.getText().toString());
		params.addParam("receiver_district", btnDistrict.getText().toString());
		params.addParam("receiver_address", txtAddress.getText().toString());
		params.addParam("receiver_zip", txtZip.getText().toString());

		// The client and user id come from the app-wide MyApp state that onCreate checked.
		TopAndroidClient client = TopAndroidClient.getAndroidClientByAppKey(
				MyApp.CurrentAppKey);
		client.api(params, MyApp.CurrentUserId, new TopApiListener() {

			@Override
			public void onComplete(JSONObject jobj, final String response) {
				// The response body is not inspected, so any completion counts as success. Views
				// are touched only through runOnUiThread, and nothing happens if the activity is
				// already finishing.
				if (!isFinishing()) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {

							Utility.showToast(TradeModifyAddressActivity.this, R.string.alert_modify_success, Toast.LENGTH_SHORT);
							progHeader.setVisibility(View.GONE);
							btnSubmit.setVisibility(View.VISIBLE);
							// The result Intent carries the edited values under the same keys
							// bindData reads, so the caller receives the updated address fields.
							Intent intent = new Intent();
							intent.putExtra("Name", txtName.getText().toString());
							intent.putExtra("State", btnState.getText().toString());
							intent.putExtra("City", btnCity.getText().toString());
							intent.putExtra("District", btnDistrict.getText().toString());
							intent.putExtra("Address", txtAddress.getText().toString());
							intent.putExtra("Zip", txtZip.getText().toString());
							intent.putExtra("Mobile", txtMobile.getText().toString());
							intent.putExtra("Phone", txtPhone.getText().toString());
							setResult(RESULT_OK, intent);

							finish();
							
						}
					});
				}
			}

			@Override
			public void onError(ApiError apierr) {
				Log.e("APP", apierr.toString());
				showErrorText(Utility.getErrorText(apierr));

				// Only errors whose sub code starts with "isv." are passed to Utility.reportError,
				// together with the request parameters.
				if (apierr.getSubCode() != null && apierr.getSubCode().startsWith("isv.")) {
					shopowner.taobao.com.util.Utility.reportError(MyApp.getInstance(), params.toString(), apierr);
				}
			}

			@Override
			public void onException(Exception exp) {
				Utility.printStackTrace(exp);
				// Exceptions show a generic network error rather than the exception text.
				showErrorText(getString(R.string.error_NetWorkErr));
			}
		}, true);
	}

	private void showErrorText(final String ret) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A finishing activity only logs; otherwise the progress bar gives way to the
				// submit button again so the user can retry.
				if (isFinishing()) {
					Log.d("APP", "TradeModifyAddressActivity isFinishing auth canceled");
				} else {
					progHeader.setVisibility(View.GONE);
					btnSubmit.setVisibility(View.VISIBLE);

					Utility.showToast(TradeModifyAddressActivity.this, ret, Toast.LENGTH_LONG);
				}
			}
		});
	}
}
