/*
 * Lets the user build a trade search in one of three modes (smart, buyer nick or order number) and
 * opens TradeSearchResultActivity with the chosen criteria as intent extras. The radio group
 * decides which input panels are shown. The created-time and status buttons keep their picked
 * values in their view tags, and the submit handler reads those tags back. Nick and order-number
 * suggestions are built from MyApp.TradeList the first time an exact mode is chosen. checkData
 * must pass before any intent is sent.
 */
package shopowner.taobao.com;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import shopowner.taobao.com.domain.Trade;
import shopowner.taobao.com.util.StringUtils;
import shopowner.taobao.com.util.Utility;

public class TradeSearchActivity extends Activity implements
		View.OnClickListener {

	private ProgressBar progHeader;

	private Button btnBack;
	private Button btnSubmit;
	/**
	 * Tag is null until a range is picked; then it holds either an Integer day count from the
	 * preset list or a String[2] of yyyy-MM-dd begin/end dates from the date picker.
	 */
	private Button btnCreated;
	/**
	 * Tag is null until a status is picked; then it holds the matching TradeStatus_Value entry,
	 * where "ALL" means no status filter.
	 */
	private Button btnStatus;

	private RadioGroup grpMethod;
	private LinearLayout pnlSmart, pnlNick, pnlTid, pnlStatus;

	private EditText txtKeyword;
	private AutoCompleteTextView txtNick, txtTid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.trade_search);

		initView();
		bindData();
	}

	/**
	 * init view
	 */
	private void initView() {
		this.btnBack = (Button) this.findViewById(R.id.btnBack);
		this.btnBack.setOnClickListener(this);

		this.btnSubmit = (Button) this.findViewById(R.id.btnSubmit);
		this.btnSubmit.setOnClickListener(this);

		this.btnCreated = (Button) this.findViewById(R.id.btnCreated);
		this.btnCreated.setOnClickListener(this);

		this.btnStatus = (Button) this.findViewById(R.id.btnStatus);
		this.btnStatus.setOnClickListener(this);

		this.progHeader = (ProgressBar) this.findViewById(R.id.progHeader);

		this.pnlSmart = (LinearLayout) this.findViewById(R.id.pnlSmart);
		this.pnlNick = (LinearLayout) this.findViewById(R.id.pnlNick);
		this.pnlTid = (LinearLayout) this.findViewById(R.id.pnlTid);
		this.pnlStatus = (LinearLayout) this.findViewById(R.id.pnlStatus);

		this.grpMethod = (RadioGroup) this.findViewById(R.id.grpMethod);
		this.grpMethod
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						// Hide every panel first, so that only the panels of the newly checked
						// mode remain visible; order-number mode shows no status panel.
						pnlSmart.setVisibility(View.GONE);
						pnlNick.setVisibility(View.GONE);
						pnlTid.setVisibility(View.GONE);
						pnlStatus.setVisibility(View.GONE);

						switch (checkedId) {
						case R.id.rdoSmart:
							pnlSmart.setVisibility(View.VISIBLE);
							pnlStatus.setVisibility(View.VISIBLE);
							break;

						case R.id.rdoNick:
							pnlNick.setVisibility(View.VISIBLE);
							pnlStatus.setVisibility(View.VISIBLE);

							initAutoCompleteSearchBox();
							break;

						case R.id.rdoTid:
							pnlTid.setVisibility(View.VISIBLE);

							initAutoCompleteSearchBox();
							break;
						}
					}
				});
		// The three text fields are looked up only after this call, which works because the smart
		// case touches none of them; starting in an exact mode here would reach
		// initAutoCompleteSearchBox while txtNick is still null.
		this.grpMethod.check(R.id.rdoSmart);

		this.txtKeyword = (EditText) this.findViewById(R.id.txtKeyword);
		this.txtNick = (AutoCompleteTextView) this.findViewById(R.id.txtNick);
		this.txtTid = (AutoCompleteTextView) this.findViewById(R.id.txtTid);
	}

	/**
	 * init search box of auto complete
	 */
	private void initAutoCompleteSearchBox() {
		// Both adapters and the text watcher are installed together, so an adapter on txtNick
		// means setup is done; this also stops a second watcher being added on each mode switch.
		if (this.txtNick.getAdapter() != null) {
			return;
		}

		List<String> lstNick = new ArrayList<String>();
		List<String> lstTid = new ArrayList<String>();
		if (MyApp.TradeList != null) {
			for (Trade trade : MyApp.TradeList) {
				// Contains-checks drop duplicates while keeping the first-seen order of
				// MyApp.TradeList.
				if (!lstNick.contains(trade.BuyerNick)) {
					lstNick.add(trade.BuyerNick);
				}
				// A trade with Tid 123 and nick abc gives the suggestion "123(abc)", so both
				// fields can be matched while typing.
				String tidItem = trade.Tid.toString() + "(" + trade.BuyerNick
						+ ")";
				if (!lstTid.contains(tidItem)) {
					lstTid.add(tidItem);
				}
			}
		}

		// 自动填写昵称
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				R.layout.simple_dropdown_item_1line, lstNick);
		this.txtNick.setAdapter(adapter);

		// 自动填写订单号
		ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(this,
				R.layout.simple_dropdown_item_1line, lstTid);
		this.txtTid.setAdapter(adapter1);

		this.txtTid.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// keep only the order number of a "tid(nick)" suggestion
				int pt = s.toString().indexOf("(");
				if (pt > 0) {
					String tid = s.toString().substring(0, pt);
					txtTid.setText(tid);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
	}

	/**
	 * bind data to view
	 */
	private void bindData() {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack: // 返回
			finish();
			break;

		case R.id.btnSubmit: // 提交
			if (checkData()) {
				String keyword = this.txtKeyword.getText().toString();
				String nick = this.txtNick.getText().toString();
				String tid = this.txtTid.getText().toString();
				// The created tag has no single type (Integer or String[]), so it is read as
				// Object and tested below.
				Object created = this.btnCreated.getTag();
				String status = (String) this.btnStatus.getTag();
				Intent intent = new Intent(this, TradeSearchResultActivity.class);
				switch (this.grpMethod.getCheckedRadioButtonId()) {
				case R.id.rdoSmart: // 智能搜索
					if (keyword.length() > 0) {
						intent.putExtra("Keyword", keyword);
					}
					// A missing status or "ALL" sends no Status extra, so the result screen gets
					// no status filter.
					if (status != null && !"ALL".equals(status)) {
						intent.putExtra("Status", status);
					}
					if (created != null) {
						if (created instanceof Integer) {
							int days = (Integer) created;
							String begin, end;
							// A day count of 0 means today only, from 00:00:00 to 23:59:59 of the
							// current date.
							if (days == 0) {
								begin = StringUtils.formatDateTime(new Date(),
										"yyyy-MM-dd")
										+ " 00:00:00";
								end = StringUtils.formatDateTime(new Date(),
										"yyyy-MM-dd")
										+ " 23:59:59";
							} else {
								// With days = 3, begin is three calendar days before now at the
								// current time of day, while end is 23:59:59 today.
								Calendar c1 = java.util.Calendar.getInstance();
								c1.setTime(new Date());
								c1.add(Calendar.DATE, -1 * days);
								begin = StringUtils.formatDateTime(
										c1.getTime(), "yyyy-MM-dd HH:mm:ss");
								end = StringUtils.formatDateTime(new Date(),
										"yyyy-MM-dd") + " 23:59:59";
							}
							intent.putExtra("CreatedBegin", begin);
							intent.putExtra("CreatedEnd", end);
						} else {
							// Picker dates carry no time, so whole days are covered by adding the
							// start and end clock times.
							String[] arrCreated = (String[]) created;
							intent.putExtra("CreatedBegin", arrCreated[0]
									+ " 00:00:00");
							intent.putExtra("CreatedEnd", arrCreated[1]
									+ " 23:59:59");
						}
					}
					break;

				case R.id.rdoNick: // 昵称精确搜索
					// Nick mode sends only the nick and the status; keyword and created range are
					// ignored even if set.
					intent.putExtra("Nick", nick);
					if (status != null && !"ALL".equals(status)) {
						intent.putExtra("Status", status);
					}
					break;

				case R.id.rdoTid: // 订单号精确搜索
					intent.putExtra("Tid", tid);
					break;
				}
				startActivity(intent);
			}
			break;

		case R.id.btnCreated: // 选择创建时间
			this.closeKeyboard();

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.trade_search_select_created);
			final String[] lstCreatedRangeText = this.getResources()
					.getStringArray(R.array.TradeCreatedRange_Text);
			final String[] lstCreatedRangeValue = this.getResources()
					.getStringArray(R.array.TradeCreatedRange_Value);
			builder.setItems(lstCreatedRangeText,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

							// The last entry of the text array opens the custom range picker.
							// Every other index must have an integer string at the same index in
							// the value array, or parseInt throws.
							if (which == lstCreatedRangeText.length - 1) { // 弹出日期选择框
								selectDatePicker();
							} else {
								Integer val = Integer
										.parseInt(lstCreatedRangeValue[which]);
								Utility.println("which=" + which + ",val="
										+ val);
								btnCreated
										.setText(lstCreatedRangeText[which]);
								btnCreated.setTag(val);
								// A picked range meets the smart-search rule, so any earlier
								// "enter one" error is cleared.
								txtKeyword.setError(null);
							}
						}
					});
			builder.show();
			break;

		case R.id.btnStatus: // 选择交易状态
			Utility.closeKeyboard(this);
			builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.trade_search_select_status);
			final String[] lstStatusText = this.getResources().getStringArray(
					R.array.TradeStatus_Text);
			final String[] lstStatusValue = this.getResources()
					.getStringArray(R.array.TradeStatus_Value);
			builder.setItems(lstStatusText,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Text and value arrays are matched by index, so both resources must
							// list statuses in the same order.
							btnStatus.setText(lstStatusText[which]);
							btnStatus.setTag(lstStatusValue[which]);
							txtKeyword.setError(null);
						}
					});
			builder.show();
			break;
		}
	}

	/**
	 * check request data
	 * 
	 * @return is or not ok
	 */
	private boolean checkData() {
		boolean result = false;

		// In smart mode, any one of keyword, created range or status is enough. A status tag of
		// "ALL" still counts, because only null is tested.
		switch (this.grpMethod.getCheckedRadioButtonId()) {
		case R.id.rdoSmart: // 智能搜索
			if (this.txtKeyword.getText().length() > 0
					|| this.btnCreated.getTag() != null
					|| this.btnStatus.getTag() != null) {
				result = true;
				this.txtKeyword.setError(null);
			} else {
				this.txtKeyword
						.setError(this
								.getString(R.string.error_search_smart_requestone));
				this.txtKeyword.requestFocus();
				return result;
			}
			break;

		case R.id.rdoNick: // 精确搜索
			if (this.txtNick.getText().length() > 0) {
				result = true;
			} else {
				this.txtNick
						.setError(this.getString(R.string.error_request_input));
				this.txtNick.requestFocus();
				return result;
			}
			break;

		case R.id.rdoTid: // 精确搜索
			if (this.txtTid.getText().length() > 0) {
				result = true;
			} else {
				this.txtTid
						.setError(this.getString(R.string.error_request_input));
				this.txtTid.requestFocus();
				return result;
			}
			break;
		}

		// Every failing branch has already returned false, so reaching here means valid, including
		// when no radio button is checked.
		return true;
	}

	/**
	 * select begin and end date
	 */
	private void selectDatePicker() {
		AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
		dlgBuilder.setTitle(R.string.trade_search_select_created);
		LayoutInflater factory = (LayoutInflater) this
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		final View view = factory.inflate(R.layout.dlg_select_date_range, null);
		dlgBuilder.setView(view);

		dlgBuilder.setPositiveButton(
				this.getString(R.string.btn_ok),
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// DatePicker months start at 0, so getMonth() + 1 is needed;
						// DecimalFormat("00") pads month index 2 to "03" and day 5 to "05".
						DatePicker dtpBegin = (DatePicker) view
								.findViewById(R.id.dtpBegin);
						DatePicker dtpEnd = (DatePicker) view
								.findViewById(R.id.dtpEnd);
						// get begin and end date
						String begin = StringUtils
								.format("{0}-{1}-{2}", dtpBegin.getYear(),
										new DecimalFormat("00")
												.format(dtpBegin.getMonth() + 1),
										new DecimalFormat("00")
												.format(dtpBegin
														.getDayOfMonth()));
						String end = StringUtils
								.format("{0}-{1}-{2}", dtpEnd.getYear(),
										new DecimalFormat("00")
												.format(dtpEnd.getMonth() + 1),
										new DecimalFormat("00")
												.format(dtpEnd.getDayOfMonth()));

						// Plain string comparison matches date order only because both strings are
						// zero-padded yyyy-MM-dd; on reversed dates an error is shown and the old
						// tag is kept.
						if (begin.compareTo(end) > 0) {
							Utility.showMessageDialog(
									TradeSearchActivity.this,
									getString(R.string.error_daterange_reverse));
						} else {
							// set text to 'created' button
							SimpleDateFormat fmt1 = new SimpleDateFormat(
									"yyyy-MM-dd");
							// "EEE" appends the short weekday name, in the default locale, after
							// each date on the button label.
							SimpleDateFormat fmt2 = new SimpleDateFormat("EEE");
							try {
								Date beginDate = fmt1.parse(begin);
								Date endDate = fmt1.parse(end);
								btnCreated.setText(begin
										+ fmt2.format(beginDate) + " 至 " + end
										+ fmt2.format(endDate));
							} catch (ParseException e) {
								btnCreated.setText(begin + " 至 " + end);
								e.printStackTrace();
							}
							// set tag of created button
							btnCreated.setTag(new String[] { begin, end });
							txtKeyword.setError(null);
						}
					}
				});

		dlgBuilder.setNegativeButton(
				this.getString(R.string.btn_cancel),
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});
		AlertDialog dialog = dlgBuilder.create();
		dialog.show();
	}

	/**
	 * 关闭
	 */
	private void closeKeyboard() {
		// getCurrentFocus can return null when no view has focus; the resulting exception is
		// caught and printed, so the keyboard simply stays as it is.
		try {
			InputMethodManager imm = (InputMethodManager) this
					.getSystemService(Activity.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(this.getCurrentFocus()
					.getApplicationWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
