/*
 * Lets a seller post an explanation reply to a buyer's trade rating. onCreate sends the user to
 * ShopManagerActivity when no app key is set. Otherwise it wires the views and fills them from the
 * launching intent's extras. If the current nick's shop type is not yet cached in
 * MyApp.TmallShopMap, it also asks the TOP API for that type while the submit button is hidden.
 * Submit checks VIP status, the cached shop type, a 30-day window from the rating time and a
 * two-character minimum before calling taobao.traderate.explain.add. API callbacks touch views
 * only through runOnUiThread, and showErrorText restores the submit button after a failure.
 */
package shopowner.taobao.com;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.taobao.top.android.TopAndroidClient;
import com.taobao.top.android.TopParameters;
import com.taobao.top.android.api.ApiError;
import com.taobao.top.android.api.TopApiListener;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

import shopowner.taobao.com.domain.TradeRate;
import shopowner.taobao.com.util.TopUtil;
import shopowner.taobao.com.util.Utility;
import shopowner.taobao.com.util.WebUtils;

public class TradeRateReplyActivity extends Activity implements View.OnClickListener {
    private Button btnBack;
    private Button btnClear;
    private Button btnSample;
    private Button btnSubmit;

    private ProgressBar progHeader;
    private EditText txtMemo;

    private TextView labBuyer;
    private ImageView imgWangWang;
    private TextView labItemTitle;
    private ImageView imgRateResult;
    private TextView labContent;

    /**
     * These are read from intent extras in bindData, and missing extras become 0. created is a
     * millisecond timestamp checked against the 30-day reply window. oid is the key sent to the
     * API and used to update cached rates.
     */
    private Long tid;
    private Long oid;
    private Long created;

    /**
     * Becomes true on the first tap in txtMemo; until then, sample text is appended rather than
     * inserted at the cursor.
     */
    private boolean clickedMemo = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

       // Without an app key no API client can be looked up, so the user is sent to shop selection
       // and this screen closes before any layout is inflated.
       if (MyApp.CurrentAppKey == null) {
            Intent intent = new Intent(this, ShopManagerActivity.class);
            startActivity(intent);
            finish();
        } else {
            setContentView(R.layout.trade_rate_reply);

            initView();
            //判断是否B店
            if (!MyApp.TmallShopMap.containsKey(MyApp.CurrentUserNick))
                requestShop();

            // requestShop is asynchronous, so the views are filled here before the shop type
            // arrives.
            bindData();
        }
    }

    /**
     * A short tap on a copyable label only shows a toast hinting that a long press copies its
     * text.
     */
    private View.OnClickListener onPrecopyListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Utility.showToast(TradeRateReplyActivity.this, "长按复制文本", Toast.LENGTH_SHORT);
        }
    };

    /**
     * Copies the pressed TextView's text to the clipboard; empty text is skipped with no toast.
     * Returning true consumes the long press.
     */
    private View.OnLongClickListener onCopyListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            CharSequence txt = ((TextView)view).getText();
            if (txt.length() > 0) {
                clipboard.setText(txt);
                Utility.showToast(TradeRateReplyActivity.this, "已复制", Toast.LENGTH_SHORT);
            }
            return true;
        }
    };

    private void initView() {
        btnBack = (Button)this.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);
        btnSubmit = (Button)this.findViewById(R.id.btnSubmit);
        btnSubmit.setOnClickListener(this);
        btnClear = (Button)this.findViewById(R.id.btnClear);
        btnClear.setOnClickListener(this);
        btnSample = (Button)this.findViewById(R.id.btnSample);
        btnSample.setOnClickListener(this);

        progHeader = (ProgressBar)this.findViewById(R.id.progHeader);

        labBuyer = (TextView)findViewById(R.id.labBuyer);
        imgWangWang = (ImageView)findViewById(R.id.imgWangWang);
        labItemTitle = (TextView)findViewById(R.id.labItemTitle);
        imgRateResult = (ImageView) findViewById(R.id.imgRateResult);
        labContent = (TextView)findViewById(R.id.labContent);
        txtMemo = (EditText)this.findViewById(R.id.txtMemo);
        // txtMemo uses the activity listener so that its first tap can move the cursor (see
        // clickedMemo).
        txtMemo.setOnClickListener(this);

        // A short tap on labBuyer opens a WangWang chat instead of the copy hint that the other
        // labels show.
        labBuyer.setOnClickListener(this);
        labBuyer.setOnLongClickListener(onCopyListener);
        labItemTitle.setOnClickListener(onPrecopyListener);
        labItemTitle.setOnLongClickListener(onCopyListener);
        labContent.setOnClickListener(onPrecopyListener);
        labContent.setOnLongClickListener(onCopyListener);
    }

    private void bindData() {
        Intent intent = getIntent();
        tid = intent.getLongExtra("Tid", 0);
        oid = intent.getLongExtra("Oid", 0);

        // The buyer nick is wrapped in <u> so it renders underlined. getText().toString() later
        // yields the nick without markup, and onClick passes that to callWangWang.
        labBuyer.setText(Html.fromHtml("<u>" + intent.getStringExtra("Buyer") + "</u>"));
        labItemTitle.setText(intent.getStringExtra("ItemTitle"));
        labContent.setText(intent.getStringExtra("Content"));
        created = intent.getLongExtra("Created", 0);

        String result = intent.getStringExtra("Result");
        // An unknown or missing result leaves the layout's default image in place.
        if ("good".equals(result))
            imgRateResult.setImageResource(R.drawable.icon_rate_good);
        else if ("neutral".equals(result))
            imgRateResult.setImageResource(R.drawable.icon_rate_medium);
        else if ("bad".equals(result))
            imgRateResult.setImageResource(R.drawable.icon_rate_bad);

        // The online-status lookup runs only when that setting is on, and it does network I/O
        // through an AsyncTask.
        if (MyApp.getShowWWStatus()) {
            AsyncTaskCheckWangWangStatus taskCheckWangWang = new AsyncTaskCheckWangWangStatus();
            taskCheckWangWang.execute(intent.getStringExtra("Buyer"));
        }
    }

    /**
     * Fetches the seller's shop type and caches true in TmallShopMap for type "B" and false for
     * any other type. If the response lacks the user object or its type, nothing is cached, so a
     * submit tap shows the rate_cshop_cannot_explain message.
     */
    private void requestShop() {
        //屏蔽提交按钮, 显示进度条
        btnSubmit.setVisibility(View.GONE);
        progHeader.setVisibility(View.VISIBLE);
        TopParameters params = new TopParameters();
        params.setMethod("taobao.user.seller.get");
        params.addFields("type");
        TopAndroidClient client = TopAndroidClient.getAndroidClientByAppKey(MyApp.CurrentAppKey);
        client.api(params, MyApp.CurrentUserId, new TopApiListener() {
            @Override
            public void onComplete(JSONObject jsonObject, String s) {
                // Callbacks can arrive after the screen is closed; isFinishing skips both the
                // cache update and the view changes in that case.
                if (!isFinishing()) {
                    try {
                        JSONObject objShop = TopUtil.getResponseObject(jsonObject, new String[]{"user_seller_get_response", "user"});
                        if (objShop != null && !objShop.isNull("type"))
                            MyApp.TmallShopMap.put(MyApp.CurrentUserNick, "B".equals(objShop.getString("type")));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // View changes are posted to the UI thread. The submit button reappears even
                    // when JSON parsing failed.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            btnSubmit.setVisibility(View.VISIBLE);
                            progHeader.setVisibility(View.GONE);
                        }
                    });
                }
            }

            @Override
            public void onError(ApiError apiError) {
                Log.e("APP", apiError.toString());
                // showErrorText also brings the submit button back, so the user is not left with
                // only a spinner.
                showErrorText(Utility.getErrorText(apiError));
            }

            @Override
            public void onException(Exception e) {
                Utility.printStackTrace(e);
                showErrorText(getString(R.string.error_NetWorkErr));
            }
        }, true);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnBack:
                this.finish();
                break;
            case R.id.btnSubmit:
                // Non-VIP users are sent to subscription; all checks below run only for VIP users.
                if (!MyApp.isVipUser()) {
                    Intent subscIntent = new Intent(this, MemberSubscActivity.class);
                    startActivity(subscIntent);
                } else {
                    // An uncached nick and a cached false both show the same message, so the
                    // explanation is submitted only after the lookup returned type "B".
                    if (MyApp.TmallShopMap.containsKey(MyApp.CurrentUserNick)) {
                        if (MyApp.TmallShopMap.get(MyApp.CurrentUserNick)) {
                            // The window is 30 days in milliseconds. 30*24*60*60 = 2,592,000 as an
                            // int, and multiplying by 1000L gives 2,592,000,000 as a long, so
                            // there is no int overflow. A rating created 31 days ago exceeds this
                            // and shows the rate_cannot_explain dialog.
                            if ((System.currentTimeMillis() - created) < 30 * 24 * 60 * 60 * 1000L) {
                                // Fewer than two characters sets an inline error on the field. For
                                // example, "A" is rejected and "AB" is submitted.
                                if (txtMemo.getText().length() < 2) {
                                    txtMemo.setError(getString(R.string.rate_miss_explain));
                                    txtMemo.requestFocus();
                                } else {
                                    txtMemo.setError(null);
                                    // Hiding submit during the request blocks a second tap;
                                    // showErrorText or finish ends that state.
                                    btnSubmit.setVisibility(View.GONE);
                                    progHeader.setVisibility(View.VISIBLE);
                                    submitExplain(txtMemo.getText().toString());
                                }
                            } else {
                                Utility.showMessageDialog(this, getString(R.string.rate_cannot_explain));
                            }
                        } else {
                            Utility.showMessageDialog(this, getString(R.string.rate_cshop_cannot_explain));
                        }
                    } else {
                        Utility.showMessageDialog(this, getString(R.string.rate_cshop_cannot_explain));
                    }
                }
                break;
            case R.id.labBuyer:
                Utility.callWangWang(TradeRateReplyActivity.this, labBuyer.getText().toString(), MyApp.CurrentUserNick);
                break;
            case R.id.txtMemo:
                // Only the first tap moves the cursor to the end; later taps keep wherever the
                // user placed it.
                if (!clickedMemo)
                    txtMemo.setSelection(txtMemo.getText().length());
                clickedMemo = true;
                break;
            case R.id.btnClear:
                txtMemo.setText(null);
                break;
            case R.id.btnSample:
                // Samples come as one semicolon-separated string, and an empty or missing saved
                // value falls back to the built-in resource. The custom entry is always added
                // last: "A;B" gives items A, B, custom, and choosing index 2 opens
                // CustomExplainSampleActivity.
                String samples = MyApp.getRateExplainSample();
                if (samples == null || samples.length() <= 0)
                    samples = getString(R.string.rate_explain_sample);
                samples += ";" + getString(R.string.rate_explain_sample_custom);
                final String[] items = samples.split(";");
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(btnSample.getText());
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == items.length - 1) {
                            Intent intent = new Intent(TradeRateReplyActivity.this, CustomExplainSampleActivity.class);
                            startActivity(intent);
                        } else {
                            int i = txtMemo.getSelectionStart();
                            Editable editable = txtMemo.getEditableText();
                            // Text is inserted at the cursor only after the field was tapped and
                            // the cursor lies inside the text. A cursor at the end (i equals
                            // length) or no selection (i is -1) falls back to append.
                            if (clickedMemo && i >= 0 && i < editable.length())
                                editable.insert(i, items[which]);
                            else
                                editable.append(items[which]);
                        }
                    }
                });
                builder.show();
                break;
        }
    }

    /**
     * Posts the reply for order oid. On success, the reply text is written into any cached
     * TradeRate found through the all, bad and neutral rate tabs, then the screen closes.
     */
    private void submitExplain(final String memo) {
        final TopParameters params = new TopParameters();
        params.setMethod("taobao.traderate.explain.add");
        params.addParam("oid", oid.toString());
        params.addParam("reply", memo);
        TopAndroidClient client = TopAndroidClient.getAndroidClientByAppKey(MyApp.CurrentAppKey);
        client.api(params, MyApp.CurrentUserId, new TopApiListener() {
            @Override
            public void onError(ApiError apiError) {
                Log.e("APP", apiError.toString());
                showErrorText(Utility.getErrorText(apiError));
                // Only sub-codes starting with "isv." are reported along with the request
                // parameters; other errors are only shown.
                if (apiError.getSubCode() != null && apiError.getSubCode().startsWith("isv."))
                    Utility.reportError(MyApp.getInstance(), params.toString(), apiError);
            }

            @Override
            public void onComplete(JSONObject jsonObject, String s) {
                if (!isFinishing()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            TradeRate tradeRate = TabRateAllActivity.findTradeRate(oid);
                            if (tradeRate != null)
                                tradeRate.Reply = memo;
                            tradeRate = TabRateBadActivity.findTradeRate(oid);
                            if (tradeRate != null)
                                tradeRate.Reply = memo;
                            tradeRate = TabRateNeutralActivity.findTradeRate(oid);
                            if (tradeRate != null)
                                tradeRate.Reply = memo;
                            tradeRate = TabRateAllActivity.findTradeRate(oid);
                            if (tradeRate != null)
                                tradeRate.Reply = memo;
                            finish();
                            Utility.showToast(TradeRateReplyActivity.this, R.string.alert_save_success, Toast.LENGTH_SHORT);
                        }
                    });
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
     * Every failure path ends here. On the UI thread it hides the spinner, shows the submit button
     * and shows the message as a long toast, unless the activity is already finishing.
     */
    private void showErrorText(final String ret) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    Log.d("APP", "TradeRateReplyActivity isFinishing auth canceled");
                } else {
                    progHeader.setVisibility(View.GONE);
                    btnSubmit.setVisibility(View.VISIBLE);
                    Utility.showToast(TradeRateReplyActivity.this, ret, Toast.LENGTH_LONG);
                }
            }
        });
    }

    /** ----------------------------------------------------------------------------------
     * 异步判断旺旺在线状态
     *  -----------------------------------------------------------------------------------*/
    class AsyncTaskCheckWangWangStatus extends AsyncTask<String, Void, Long> {
        @Override
        protected Long doInBackground(String... strings) {
            // Returns -1 when the nick cannot be encoded; -1 matches neither status size, so the
            // icon's image is not changed.
            long ret = -1;

            try {
                String buyer = strings[0];
                String buyerEncoded = URLEncoder.encode(buyer, "utf-8");
                // The online status is judged from the response's content length, not from its
                // body.
                ret = WebUtils.requestContentLength("http://amos.im.alisoft.com/online.aw?v=2&uid=" + buyerEncoded + "&site=cntaobao&s=2&charset=utf-8");
                Utility.println("AsyncTaskCheckWangWangStatus[" + buyer + "]:" + ret);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            return ret;
        }

        @Override
        protected void onPostExecute(Long len) {
            imgWangWang.setVisibility(View.VISIBLE);
            // The length is compared with two sizes kept in MyApp, and an online result also
            // colours the buyer label as a link. Any other length leaves the icon visible but with
            // its image unchanged.
            if (len.longValue() == MyApp.WANGWANG_ONLINE_SIZE) {
                imgWangWang.setImageDrawable(getResources().getDrawable(R.drawable.icon_wangwang_online));
                labBuyer.setTextColor(getResources().getColor(R.color.font_blue_link));
            } else if (len.longValue() == MyApp.WANGWANG_OFFLINE_SIZE) {
                imgWangWang.setImageDrawable(getResources().getDrawable(R.drawable.icon_wangwang_offline));
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            Utility.println("AsyncTaskCheckWangWangStatus Canceled");
        }
    }
}
