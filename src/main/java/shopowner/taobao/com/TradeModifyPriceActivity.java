/*
 * Lets a seller change a trade's price and postage. The trade figures and order JSON come from the
 * launching Intent; each sub-order not closed by Taobao gets an editable row, and the payment
 * summary is recomputed whenever a row price or the postage is edited. onCreate runs initView,
 * then getParameters, then either requestShop or bindData; requestShop caches in
 * MyApp.TmallShopMap whether the seller type is "B". Each row keeps its adjustment as text in its
 * labAdjust view, and getAdjustfee sums those. onClick validates the totals, then either asks for
 * short-term reauthorization or calls submitPriceUpdate.
 */
package shopowner.taobao.com;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.taobao.top.android.TopAndroidClient;
import com.taobao.top.android.TopParameters;
import com.taobao.top.android.api.ApiError;
import com.taobao.top.android.api.TopApiListener;
import com.taobao.top.android.auth.AccessToken;

import java.io.File;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import shopowner.taobao.com.domain.Order;
import shopowner.taobao.com.util.StringUtils;
import shopowner.taobao.com.util.TopUtil;
import shopowner.taobao.com.util.Utility;

public class TradeModifyPriceActivity extends Activity implements View.OnClickListener {

	private Button btnBack;
	private Button btnSubmit;
	private Button btnFreePost;
	private ProgressBar progHeader;
	/**
	 * Trade id from the "Tid" extra, 0 when absent; sent as "tid" in both update requests.
	 */
	private Long tid;
	private String type;
	/**
	 * After getParameters this is the trade total minus the trade-level discount and the summed
	 * order discounts, and it is the base of every summary refresh.
	 */
	private double totalFee;
	/**
	 * Original postage from the Intent; it never changes afterwards and is the reference the
	 * edited value in txtPost is compared against.
	 */
	private double postFee;
	private double discountFee;
	private double payment;

	private TextView labBuyer;
	private TextView labStatus;
	private TextView labCreaded;
	private TextView labTotal;
	private TextView labPost;
	private TextView labAdjustFee;
	private TextView txtPayment;
	private TextView labTotalDiscount;
	private TextView labPostDiscount;
	private TextView labPostDiscount1;
	private TextView labShipping;
	private EditText txtPost;
	private TextView labItems;
	private LinearLayout pnlItems;
	/**
	 * Sum of AdjustFee over non-closed orders at load time; comparing it with getAdjustfee() tells
	 * whether any item price was edited.
	 */
	private double adjustFee;
	/**
	 * Row editor that most recently gained focus, set by the focus listener in bindOrders; its tag
	 * is the row view. It stays null until some row is focused, which onPriceChanged checks.
	 */
	private EditText txtNewPrice;
	private List<Order> orders;
	/**
	 * Sum of DiscountFee over the non-closed orders, subtracted from totalFee and used in the
	 * allowed-range check in onClick.
	 */
	private double orderDiscountFee;

	private DisplayImageOptions options;
	private ImageLoader imageLoader = ImageLoader.getInstance();

	private TextWatcher onPostChanged = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// This local shadows the field; the field reached through
			// TradeModifyPriceActivity.this is the original postage, so original 10 and typed 6
			// give a postage discount of 4.0.
			double postFee = StringUtils.parseDouble(s.toString());
			double postDiscount = Utility
					.round(TradeModifyPriceActivity.this.postFee - postFee, 2);
			labPostDiscount.setText(String.valueOf(postDiscount));
			labPostDiscount1.setText(String.valueOf(postDiscount));
			double adjustfee = getAdjustfee();
			bindOverview(totalFee, postFee, adjustfee);
		}

		@Override
		public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
				int arg3) {
		}

		@Override
		public void afterTextChanged(Editable arg0) {
		}
	};

	/**
	 * One watcher is shared by every row editor and ignores which one fired; it updates the row of
	 * the focused editor held in txtNewPrice.
	 */
	private TextWatcher onPriceChanged = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			if (txtNewPrice != null) {
				LinearLayout orderView = (LinearLayout) txtNewPrice.getTag();
				TextView labAdjust = (TextView) orderView
						.findViewById(R.id.labAdjust);
				Order order = (Order) orderView.getTag();
				double totalfee = StringUtils.parseDouble(order.Price)
						* order.Num;
				double discountFee = 0;
				if (order.DiscountFee != null && order.DiscountFee.length() > 0) {
					discountFee = StringUtils.parseDouble(order.DiscountFee);
				}
				double newfee = StringUtils.parseDouble(txtNewPrice.getText()
						.toString());
				// Row adjustment is price times quantity minus discount minus the typed price,
				// e.g. 20 x 2 - 5 - 30 = 5.0, so a positive value means the price was lowered.
				labAdjust.setText(String.valueOf(Utility.round(totalfee
						- discountFee - newfee, 2)));

				// statistic
				double adjustfee = getAdjustfee();
				// The postage is reread from its field because this edit only changed an item row.
				double postFee = StringUtils.parseDouble(txtPost.getText()
						.toString());
				bindOverview(totalFee, postFee, adjustfee);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
				int arg3) {
		}

		@Override
		public void afterTextChanged(Editable arg0) {
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without a current app key the layout is never inflated; the user is sent to
		// ShopManagerActivity and this screen closes.
		if (MyApp.CurrentAppKey == null) {
			Intent intent = new Intent(TradeModifyPriceActivity.this,
					ShopManagerActivity.class);
			startActivity(intent);
			finish();
		} else {
			setContentView(R.layout.trade_modify_price);
			options = new DisplayImageOptions.Builder()
					.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
					.cacheInMemory(true).cacheOnDisc(true)
					.bitmapConfig(Bitmap.Config.RGB_565).build();
			initView();
			getParameters();
			// Seller type is cached per nick, so the API is only queried the first time a nick is
			// seen.
			if (!MyApp.TmallShopMap.containsKey(MyApp.CurrentUserNick)) {
				requestShop();
			} else {
				bindData();
			}
		}
	}

	/**
	 * Must run before getParameters, which writes into these views; the postage watcher is
	 * attached here, so getParameters' setText on txtPost already fires it.
	 */
	private void initView() {
		btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);
		btnSubmit = (Button) findViewById(R.id.btnSubmit);
		btnSubmit.setOnClickListener(this);
		progHeader = (ProgressBar) findViewById(R.id.progHeader);
		labBuyer = (TextView) findViewById(R.id.labBuyer);
		labStatus = (TextView) findViewById(R.id.labStatus);
		labCreaded = (TextView) findViewById(R.id.labCreaded);
		labTotal = (TextView) findViewById(R.id.labTotal);
		labPost = (TextView) findViewById(R.id.labPost);
		labAdjustFee = (TextView) findViewById(R.id.labAdjustFee);
		txtPayment = (TextView) findViewById(R.id.txtPayment);
		labTotalDiscount = (TextView) findViewById(R.id.labTotalDiscount);
		labPostDiscount = (TextView) findViewById(R.id.labPostDiscount);
		labPostDiscount1 = (TextView) findViewById(R.id.labPostDiscount1);
		labShipping = (TextView) findViewById(R.id.labShipping);
		txtPost = (EditText) findViewById(R.id.txtPost);
		txtPost.addTextChangedListener(onPostChanged);
		btnFreePost = (Button) findViewById(R.id.btnFreePost);
		btnFreePost.setOnClickListener(this);
		labItems = (TextView) findViewById(R.id.labItems);
		pnlItems = (LinearLayout) findViewById(R.id.pnlItems);
	}

	/**
	 * Always returns true. A fee extra that is missing leaves its field at 0.
	 */
	private boolean getParameters() {

		Intent intent = getIntent();
		tid = intent.getLongExtra("Tid", 0);
		type = intent.getStringExtra("Type");
		if (intent.getStringExtra("TotalFee") != null) {
			totalFee = StringUtils.parseDouble(intent.getStringExtra("TotalFee"));
		}
		if (intent.getStringExtra("PostFee") != null) {
			postFee = StringUtils.parseDouble(intent.getStringExtra("PostFee"));
		}
		if (intent.getStringExtra("DiscountFee") != null) {
			discountFee = StringUtils.parseDouble(intent.getStringExtra("DiscountFee"));
		}
		if (intent.getStringExtra("Payment") != null) {
			payment = StringUtils.parseDouble(intent.getStringExtra("Payment"));
		}
		String ordersJson = intent.getStringExtra("Orders");
		orders = Order.parseJsonArray(ordersJson);

		labBuyer.setText(intent.getStringExtra("BuyerNick") + "("
				+ intent.getStringExtra("ReceiverCity") + ")");
		// EndTime defaults to the current time when the extra is absent.
		TabTradeActivity
				.setStatus(labStatus, intent.getStringExtra("Status"),
						intent.getBooleanExtra("BuyerRate", false),
						intent.getBooleanExtra("SellerRate", false),
						new Date(intent.getLongExtra("EndTime", System
								.currentTimeMillis())));
		labCreaded.setText(intent.getStringExtra("Created"));
		labShipping.setText(intent.getStringExtra("Shipping") + "：");
		// Fires onPostChanged while no rows exist yet, so it sees an adjustment of 0; the
		// bindOverview call at the end overwrites that summary.
		txtPost.setText(String.valueOf(postFee));
		adjustFee = 0;
		orderDiscountFee = 0;
		if (orders != null) {
			for (Order order : orders) {
				// 过滤淘宝关闭的子订单
				if ("TRADE_CLOSED_BY_TAOBAO".equals(order.Status)) {
					continue;
				}else if (order.AdjustFee != null) {
					adjustFee += StringUtils.parseDouble(order.AdjustFee);
				}
				if (order.DiscountFee != null) {
					orderDiscountFee += StringUtils.parseDouble(order.DiscountFee);
				}
			}
		}
		// Example: total 100, trade discount 5, order discounts 3 gives 92.
		totalFee = totalFee - discountFee - orderDiscountFee;
		bindOverview(totalFee, postFee, adjustFee);
		return true;
	}

	/**
	 * Hides submit and shows progress during the seller-type query; on error or exception only a
	 * toast is shown and bindData is not called, so no order rows appear.
	 */
	private void requestShop() {
		btnSubmit.setVisibility(View.GONE);
		progHeader.setVisibility(View.VISIBLE);
		TopParameters params = new TopParameters();
		params.setMethod("taobao.user.seller.get");
		params.addFields("type");
		TopAndroidClient client = TopAndroidClient
				.getAndroidClientByAppKey(MyApp.CurrentAppKey);
		client.api(params, MyApp.CurrentUserId, new TopApiListener() {

			@Override
			public void onComplete(JSONObject json, String topRet) {
				// The result is dropped if the activity is already closing.
				if (!isFinishing()) {
					try {
						JSONObject objShop = TopUtil.getResponseObject(json,
								new String[] { "user_seller_get_response",
										"user" });
						// When type is absent no map entry is written; bindData still runs, and
						// bindOrders then treats the seller as non-Tmall.
						if (objShop != null && !objShop.isNull("type")) {
							MyApp.TmallShopMap.put(MyApp.CurrentUserNick,
									"B".equals(objShop.getString("type")));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					TradeModifyPriceActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							btnSubmit.setVisibility(View.VISIBLE);
							progHeader.setVisibility(View.GONE);
							bindData();
						}
					});
				}
			}

			@Override
			public void onError(ApiError error) {
				Log.e("APP", error.toString());
				showErrorText(Utility.getErrorText(error));
				// Errors whose sub code starts with "isv." are also reported through
				// Utility.reportError.
				if (error.getSubCode() != null
						&& error.getSubCode().startsWith("isv.")) {
					Utility.reportError(MyApp.getInstance(), params.toString(),
							error);
				}
			}

			@Override
			public void onException(Exception exception) {
				Utility.printStackTrace(exception);
				showErrorText(getString(R.string.error_NetWorkErr));
			}

		}, true);
	}

	/**
	 * For a "B" seller whose original postage is under 0.01 the postage field is disabled, and
	 * onClick treats a disabled field as a refusal to submit.
	 */
	private void bindData() {
		if (MyApp.TmallShopMap.containsKey(MyApp.CurrentUserNick)
				&& MyApp.TmallShopMap.get(MyApp.CurrentUserNick)
				&& postFee < 0.01) {
			txtPost.setEnabled(false);
		}
		bindOrders();
	}

	/**
	 * Parameters shadow the fields; this.postFee is the original postage. Example: total 92,
	 * postage 6, adjust -5 gives payment 93.0, label " - 5.0", and total discount 5 + (10 - 6) =
	 * 9.0. An adjustment of exactly 0 also shows " - ".
	 */
	private void bindOverview(double totalFee, double postFee, double adjustFee) {
		labTotal.setText(String.valueOf(totalFee));
		labPost.setText(String.valueOf(postFee));
		labAdjustFee
				.setText((adjustFee <= 0 ? " - " : " + ")
						+ String.valueOf(Math.abs(adjustFee)));
		txtPayment.setText(String.valueOf(Utility.round(totalFee + postFee
				+ adjustFee, 2)));
		labTotalDiscount.setText(String.valueOf(Utility.round(-adjustFee
				+ (this.postFee - postFee), 2)));
		labPostDiscount.setText(String.valueOf(Utility.round(this.postFee
				- postFee, 2)));
		labPostDiscount1.setText(String.valueOf(Utility.round(this.postFee
				- postFee, 2)));
	}

	/**
	 * Negates the sum of every row's labAdjust, so lowering prices gives a negative result: rows
	 * of 5 and 3 give -8.0. With no rows it returns 0.
	 */
	private double getAdjustfee() {
		double allAdjustFee = 0.0;
		for (int i = 0; i < pnlItems.getChildCount(); i++) {
			TextView labAdjust = (TextView) pnlItems.getChildAt(i)
					.findViewById(R.id.labAdjust);
			double adjust = StringUtils.parseDouble(labAdjust.getText()
					.toString());
			allAdjustFee += adjust;
		}
		return Utility.round(-allAdjustFee, 2);
	}

	private void bindOrders() {
		// Counts item quantity over non-closed orders for the header text.
		long num = 0;
		pnlItems.removeAllViews();
		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		for (Order order : orders) {
			// 过滤淘宝关闭的子订单
			if ("TRADE_CLOSED_BY_TAOBAO".equals(order.Status)) {
				continue;
			}
			num += order.Num;
			LinearLayout orderView = (LinearLayout) inflater.inflate(
					R.layout.list_item_trade_order_modify, null);
			TextView labTitle = (TextView) orderView.findViewById(R.id.labTitle);
			TextView labProps = (TextView) orderView.findViewById(R.id.labProps);
			TextView labPrice = (TextView) orderView.findViewById(R.id.labPrice);
			TextView labDiscount = (TextView) orderView
					.findViewById(R.id.labDiscount);
			TextView labNum = (TextView) orderView.findViewById(R.id.labNum);
			TextView labAdjust = (TextView) orderView
					.findViewById(R.id.labAdjust);
			EditText txtNewPrice = (EditText) orderView
					.findViewById(R.id.txtNewPrice);
			ImageView imgPic = (ImageView) orderView.findViewById(R.id.imgPic);
			LinearLayout pnlNewPrice = (LinearLayout) orderView
					.findViewById(R.id.pnlNewPrice);
			labTitle.setText(order.Title);
			labProps.setText(TopUtil.getSkuPropsName(order.SkuPropertiesName,
					"fenxiao".equals(type)));
			// The original-price label shows unit price times quantity.
			double totalfee = StringUtils.parseDouble(order.Price) * order.Num;
			labPrice.setText("原价：" + totalfee + "元");
			double discountFee = 0;
			if (order.DiscountFee != null && order.DiscountFee.length() > 0) {
				discountFee = StringUtils.parseDouble(order.DiscountFee);
				if (discountFee > 0) {
					labDiscount.setText("折后价：" + (totalfee - discountFee) + "元");
					labDiscount.setVisibility(View.VISIBLE);
				}
			}

			// For "B" sellers the editor shows the order's TotalFee, the adjustment is fixed at
			// "0" and no watcher is attached, so these rows add nothing to getAdjustfee.
			if (MyApp.TmallShopMap.containsKey(MyApp.CurrentUserNick)
					&& MyApp.TmallShopMap.get(MyApp.CurrentUserNick)) {
				txtNewPrice.setText(order.TotalFee);
				labAdjust.setText("0");
				pnlNewPrice.setVisibility(View.GONE);
			} else {
				double adjust = 0;
				if (order.AdjustFee != null) {
					adjust = Double.parseDouble(order.AdjustFee);
				}
				// Example: 40 - 5 + (-3) = 32; labAdjust stores -adjust = 3, the same sign
				// convention onPriceChanged uses.
				double newFee = totalfee - discountFee + adjust;
				txtNewPrice.setText(String.valueOf(newFee));
				// Near-zero adjustments are shown as "0" rather than a tiny signed number.
				if (Math.abs(adjust) < 0.001) {
					labAdjust.setText("0");
				} else {
					labAdjust.setText(String.valueOf(-adjust));
				}
				// Added after setText, so filling in the initial price does not trigger a
				// recompute.
				txtNewPrice.addTextChangedListener(onPriceChanged);

				txtNewPrice
						.setOnFocusChangeListener(new View.OnFocusChangeListener() {

							@Override
							public void onFocusChange(View v, boolean hasFocus) {
								if (hasFocus) {
									TradeModifyPriceActivity.this.txtNewPrice = (EditText) v;
								}
							}
						});
				// Editor tag is the row view, and the row tag is its Order, giving the watcher a
				// path from editor to Order.
				txtNewPrice.setTag(orderView);
			}
			labNum.setText(order.Num + "件");
			imgPic.setVisibility(View.GONE);
			// The image is shown when the picture is already cached under its MD5 name in the
			// external cache dir, otherwise only when MyApp.checkDownloadPic() allows a download.
			if (order.PicPath != null && order.PicPath.length() > 10) {
				File filePic = new File(getExternalCacheDir(),
						new Md5FileNameGenerator().generate(order.PicPath));
				if (filePic.exists()) {
					imageLoader.displayImage(order.PicPath, imgPic, options,
							TradeAdapter.imageLoadingListener);
				} else {
					if (MyApp.checkDownloadPic()) {
						imageLoader.displayImage(order.PicPath, imgPic,
								options, TradeAdapter.imageLoadingListener);
					}
				}
			}
			orderView.setTag(order);
			pnlItems.addView(orderView);
		}
		labItems.setText(getString(R.string.trade_modify_price_order_headertitle,
				num));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			finish();
			break;
		case R.id.btnSubmit:
			// Non-VIP users are sent to the subscription screen instead of submitting.
			if (!MyApp.isVipUser()) {
				Intent intent = new Intent(TradeModifyPriceActivity.this,
						MemberSubscActivity.class);
				startActivity(intent);
			} else {
				if (!txtPost.isEnabled()) {
					Utility.showMessageDialog(this,
							getString(R.string.trade_stop_modify_price_tmall));
					break;
				}
				double newPostfee = StringUtils.parseDouble(txtPost.getText()
						.toString());
				double adjustfee = getAdjustfee();
				// Nothing changed when both postage and item adjustment are within 0.01 of their
				// loaded values.
				if (Math.abs(postFee - newPostfee) < 0.01
						&& Math.abs(adjustFee - adjustfee) < 0.01) {
					Utility.showMessageDialog(this,
							getString(R.string.trade_modify_price_nochanged));
					break;
				}
				// Example: adjustfee -150 and order discounts 60 give -210, below -200, so
				// submission is refused; values above 50 are refused too.
				double allDiscountfee = Utility.round(adjustfee-orderDiscountFee, 2);
				Utility.println("allDiscountfee="+allDiscountfee);
				if(allDiscountfee<-200){
					Utility.showMessageDialog(this,
							getString(R.string.trade_modify_price_supra_200));
					break;
				}else if(allDiscountfee>50){
					Utility.showMessageDialog(this,
							getString(R.string.trade_modify_price_blow_50));
					break;
				}
				boolean needReW2auth = false;
				// Reauthorization is only checked when item prices changed; a postage-only change
				// never reads the token.
				if (Math.abs(adjustFee - adjustfee) < 0.01) {
					needReW2auth = false;
				} else {
					TopAndroidClient client = TopAndroidClient
							.getAndroidClientByAppKey(MyApp.CurrentAppKey);
					AccessToken token = client.getAccessToken(MyApp.CurrentUserId);
					long w2_expires_in = Long.parseLong((String) token.getAdditionalInformation()
							.get("w2_expires_in"));
					// Token start plus w2_expires_in seconds minus a 5 second margin; with 300
					// seconds, reauth is needed once 295 seconds have passed.
					if((token.getStartDate().getTime()+(w2_expires_in-5)*1000)<=System.currentTimeMillis()){
						needReW2auth = true;
					}
				}
				if (needReW2auth) {
					reW2Auth();
				} else {
					Utility.showConfirmDialog(
							this,
							getString(R.string.alert_confirm_trade_price),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									btnSubmit.setVisibility(View.GONE);
									progHeader.setVisibility(View.VISIBLE);
									// Sends the adjustment computed for this click; the button and
									// progress state are restored by showErrorText on failure.
									submitPriceUpdate(adjustfee);
								}
							}, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
								}
							});
				}
			}
			break;
		case R.id.btnFreePost:
			txtPost.setText("0");
			break;
		default:
			break;
		}
	}

	/**
	 * 短期认证过期提示
	 */
	private void reW2Auth() {
		AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
		dlgBuilder.setCancelable(true);
		dlgBuilder.setTitle(R.string.alert_title);
		dlgBuilder.setMessage(getString(R.string.alert_w2_reauth));
		dlgBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface arg0) {
			}
		});
		dlgBuilder.setPositiveButton(getString(R.string.btn_yes),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Starts reauthorization for the current app key and nick; the outcome
						// returns through onActivityResult.
						Utility.reauth(TradeModifyPriceActivity.this,
								MyApp.CurrentAppKey, MyApp.CurrentUserNick);
					}
				});
		dlgBuilder.setNegativeButton(getString(R.string.btn_no),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		dlgBuilder.create().show();
	}

	/**
	 * Builds parallel comma-separated lists of order ids and fees for rows whose adjustment is at
	 * least 0.01. Each fee is -adjust minus the order discount, e.g. adjust 5 and discount 5 send
	 * -10.0.
	 */
	private void submitPriceUpdate(final double adjustfee) {
		StringBuilder adjustFees = new StringBuilder();
		StringBuilder adjustFeeOids = new StringBuilder();
		for (int i = 0; i < pnlItems.getChildCount(); i++) {
			View orderView = pnlItems.getChildAt(i);
			TextView labAdjust = (TextView) orderView
					.findViewById(R.id.labAdjust);
			double adjust = StringUtils.parseDouble(labAdjust.getText()
					.toString());
			if (Math.abs(adjust) >= 0.01) {
				Order order = (Order) orderView.getTag();
				// A comma goes before every entry but the first, in both builders, so ids and fees
				// stay aligned.
				if (adjustFeeOids.length() > 0) {
					adjustFeeOids.append(",");
					adjustFees.append(",");
				}
				adjustFeeOids.append(order.Oid);

				double orderDiscountFee = 0;
				if (order.DiscountFee != null && order.DiscountFee.length() > 0) {
					orderDiscountFee = Double.parseDouble(order.DiscountFee);
				}
				adjustFees.append(String.valueOf(Utility.round(-adjust - orderDiscountFee, 2)));
			}

		}
		TopParameters params = new TopParameters();
		// Without an item change only the postage update is sent; otherwise the price update
		// carries the postage, plus oids and adjust_fees when any row changed.
		if (Math.abs(adjustFee - adjustfee) < 0.01) {
			params.setMethod("taobao.trade.postage.update");
			params.addParam("tid", tid.toString());
			params.addParam("post_fee", txtPost.getText().toString());
		} else {
			params.setMethod("taobao.trade.price.update");
			params.addParam("tid", tid.toString());
			if (adjustFeeOids.length() > 0) {
				params.addParam("oids", adjustFeeOids.toString());
				params.addParam("adjust_fees", adjustFees.toString());
				Utility.println("adjust_fees="+adjustFees.toString());
			}
			params.addParam("postage_fee", txtPost.getText().toString());
		}
		TopAndroidClient client = TopAndroidClient
				.getAndroidClientByAppKey(MyApp.CurrentAppKey);
		client.api(params, MyApp.CurrentUserId, new TopApiListener() {

			@Override
			public void onComplete(JSONObject json, String topRet) {
				// On success the caller gets RESULT_OK and this screen closes.
				if (!isFinishing()) {
					TradeModifyPriceActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Utility.showToast(TradeModifyPriceActivity.this,
									R.string.alert_modify_success,
									Toast.LENGTH_SHORT);
							Intent mIntent = new Intent();
							setResult(RESULT_OK, mIntent);
							finish();
							Utility.showToast(
									TradeModifyPriceActivity.this,
									R.string.alert_modify_success,
									Toast.LENGTH_SHORT);
						}
					});
				}
			}

			@Override
			public void onError(ApiError error) {
				Log.e("APP", error.toString());
				// An invalid short-term authorization opens the reauth prompt on the UI thread;
				// other errors show a toast and restore the submit button.
				if ("isv.w2-security-authorize-invalid".equals(error
						.getSubCode())) {
					TradeModifyPriceActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							reW2Auth();
						}
					});
				} else {
					showErrorText(Utility.getErrorText(error));
					if (error.getSubCode() != null
							&& error.getSubCode().startsWith("isv.")) {
						Utility.reportError(MyApp.getInstance(),
								params.toString(), error);
					}
				}
			}

			@Override
			public void onException(Exception exception) {
				Utility.printStackTrace(exception);
				showErrorText(getString(R.string.error_NetWorkErr));
			}

		}, true);
	}

	/**
	 * Request code 1999 with RESULT_OK re-runs the submit click, so every check is repeated;
	 * result 901 shows the nick-mismatch message for the current nick.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Utility.println("TradeModifyPriceActivity.onActivityResult requestCode:"
				+ requestCode + ",resultCode:" + resultCode);
		switch (requestCode) {
		case 1999:
			switch (resultCode) {
			case RESULT_OK:
				onClick(btnSubmit);
				break;
			case 901:
				Utility.showMessageDialog(
						this,
						getString(R.string.error_topoauth_nick_mismatch,
								MyApp.CurrentUserNick));
				break;
			default:
				break;
			}
			break;
		default:
		}
	}

	/**
	 * API callbacks may arrive off the UI thread, so the toast and the button and progress reset
	 * are posted to it; if the activity is closing, only a log line is written.
	 */
	private void showErrorText(final String ret) {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isFinishing()) {
					Log.d("APP", "TradeCloseActivity isFinishing auth canceled");
				} else {
					btnSubmit.setVisibility(View.VISIBLE);
					progHeader.setVisibility(View.GONE);
					Utility.showToast(TradeModifyPriceActivity.this, ret,
							Toast.LENGTH_LONG);

				}
			}
		});
	}
}
