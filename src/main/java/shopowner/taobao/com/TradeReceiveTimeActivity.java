/*
 * Lets a seller delay the receive time of one trade through taobao.trade.receivetime.delay.
 * onCreate sends the user to ShopManagerActivity when no app key is set; otherwise it fills the
 * buyer, status and creation labels from intent extras. Submit requires a VIP user and a checked
 * day option, then sends the trade id and the chosen days. Success returns RESULT_OK to the caller
 * and closes, while every failure goes through showErrorText to restore the submit button.
 */
package shopowner.taobao.com;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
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

public class TradeReceiveTimeActivity extends Activity implements View.OnClickListener {

    private Button btnBack;
    private Button btnSubmit;

    private ProgressBar progHeader;

    private TextView labBuyer;
    private TextView labStatus;
    private TextView labCreaded;
    private RadioGroup grpDays;

    /**
     * The trade id comes from the Tid extra and is 0 when that extra is absent; it is sent as the
     * tid parameter.
     */
    private Long tid;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (MyApp.CurrentAppKey == null) {
            Intent intent = new Intent(this, ShopManagerActivity.class);
            startActivity(intent);
            finish();
        } else {
            setContentView(R.layout.trade_receivetime);

            initView();

            bindData();
        }
    }

    private void initView() {
        btnBack = (Button) this.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);
        btnSubmit = (Button) this.findViewById(R.id.btnSubmit);
        btnSubmit.setOnClickListener(this);

        progHeader = (ProgressBar) this.findViewById(R.id.progHeader);

        labBuyer = (TextView) findViewById(R.id.labBuyer);
        labStatus = (TextView) findViewById(R.id.labStatus);
        labCreaded = (TextView) findViewById(R.id.labCreaded);
        grpDays = (RadioGroup) this.findViewById(R.id.grpDays);
    }

    private void bindData() {
        Intent intent = getIntent();
        tid = intent.getLongExtra("Tid", 0);

        labBuyer.setText(intent.getStringExtra("BuyerNick") + "(" + intent.getStringExtra("ReceiverCity") + ")");
        // TabTradeActivity.setStatus builds the status text from the status, both rate flags and
        // the end time. A missing EndTime falls back to the current time.
        TabTradeActivity.setStatus(labStatus, intent.getStringExtra("Status"), intent.getBooleanExtra("BuyerRate", false), intent.getBooleanExtra("SellerRate", false), new Date(intent.getLongExtra("EndTime", System.currentTimeMillis())));
        labCreaded.setText(intent.getStringExtra("Created"));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnBack:
                this.finish();
                break;
            case R.id.btnSubmit:
                if (!MyApp.isVipUser()) {
                    Intent subscIntent = new Intent(this, MemberSubscActivity.class);
                    startActivity(subscIntent);
                } else {
                    String selDays = null;
                    // Every child of grpDays is cast to RadioButton, and the checked button's tag
                    // holds the day count sent to the API. The first checked child wins; if none
                    // is checked, selDays stays null and a dialog asks for a choice.
                    for (int i=0; i<grpDays.getChildCount(); i++) {
                        RadioButton rdoDays = (RadioButton) grpDays.getChildAt(i);
                        if (rdoDays.isChecked()) {
                            selDays = rdoDays.getTag().toString();
                            break;
                        }
                    }
                    if (selDays != null) {
                        // Hiding submit during the request blocks a second submit; showErrorText
                        // or finish ends that state.
                        btnSubmit.setVisibility(View.GONE);
                        progHeader.setVisibility(View.VISIBLE);
                        submitReceiveTime(selDays);
                    } else {
                        Utility.showMessageDialog(this, getString(R.string.error_miss_receive_days));
                    }
                }
            break;

        }
    }

    /**
     * days is passed on exactly as the radio button's tag string.
     */
    private void submitReceiveTime(String days) {
        final TopParameters params = new TopParameters();
        params.setMethod("taobao.trade.receivetime.delay");
        params.addParam("tid", tid.toString());
        params.addParam("days", days);
        TopAndroidClient client = TopAndroidClient.getAndroidClientByAppKey(MyApp.CurrentAppKey);
        client.api(params, MyApp.CurrentUserId, new TopApiListener() {
            @Override
            public void onComplete(JSONObject jsonObject, String s) {
                // Only while the screen is still open, it shows a toast, sets RESULT_OK with an
                // empty intent (delivered to the caller's onActivityResult) and closes.
                if (!isFinishing()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Utility.showToast(TradeReceiveTimeActivity.this, R.string.trade_modify_receive_time_success, Toast.LENGTH_SHORT);
                            Intent intent = new Intent();
                            TradeReceiveTimeActivity.this.setResult(RESULT_OK, intent);
                            finish();
                        }
                    });
                }
            }

            @Override
            public void onError(ApiError apiError) {
                Log.e("APP", apiError.toString());
                showErrorText(Utility.getErrorText(apiError));
                // Errors with an "isv." sub-code are also reported along with the request
                // parameters.
                if (apiError.getSubCode() != null && apiError.getSubCode().startsWith("isv."))
                    Utility.reportError(MyApp.getInstance(), params.toString(), apiError);
            }

            @Override
            public void onException(Exception e) {
                Utility.printStackTrace(e);
                showErrorText(getString(R.string.error_NetWorkErr));
            }
        }, true);
    }

    /**
     * Posts to the UI thread and does nothing visible if the activity is finishing. Otherwise it
     * hides the spinner, shows submit again and shows the message as a long toast.
     */
    private void showErrorText(final String ret) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    Log.d("APP", "TradeCloseActivity isFinishing auth canceled");
                } else {
                    progHeader.setVisibility(View.GONE);
                    btnSubmit.setVisibility(View.VISIBLE);
                    Utility.showToast(TradeReceiveTimeActivity.this, ret, Toast.LENGTH_LONG);
                }
            }
        });
    }
}
