/*
 * Lets the user edit the automatic trade-rate text, switch automatic rating on or off, load the
 * saved setting from the web server and save changes back. onCreate wires the views and starts
 * AsyncTaskRequestTemplate. That task passes its parsed result to bindData. The submit button
 * starts AsyncTaskSubmitTemplate, which closes the screen on success. The tag of labSessionExpire
 * is the state these parts share: it holds the session key or OAuth access token. Checking the box
 * while that tag is null opens an authorization activity, and onActivityResult stores the returned
 * token in the tag.
 */
package shopowner.taobao.com;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import shopowner.taobao.com.entity.AutoTradeRate;
import shopowner.taobao.com.trans.RequestPacket;
import shopowner.taobao.com.trans.ResponseError;
import shopowner.taobao.com.trans.ResponseHandler;
import shopowner.taobao.com.trans.ResponsePacket;
import shopowner.taobao.com.trans.ServerException;
import shopowner.taobao.com.trans.TransServer;
import shopowner.taobao.com.util.TopUtil;
import shopowner.taobao.com.util.Utility;

public class CustomAutoRateTemplateActivity extends Activity implements View.OnClickListener {

    private Button btnBack;
    private Button btnClear;
    private Button btnSubmit;
    private ProgressBar progHeader;
    private EditText txtMemo;
    private CheckBox chkAuto;
    /**
     * Besides showing its warning, this view's tag carries the session key or access token. A null
     * tag means there is no usable authorization, and both submit and the checkbox listener test
     * for it.
     */
    private TextView labSessionExpire;

    /**
     * Set after the first click on the memo box, so only that first click moves the cursor to the
     * end of the text. Later clicks keep the position the user tapped.
     */
    private boolean clickedMemo = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.custom_autorate_template);
        initView();
        // Runs after initView because loadData and the task's result handling use the views it
        // looks up.
        loadData();
    }

    private void initView() {
        btnBack = (Button) findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);

        btnSubmit = (Button) this.findViewById(R.id.btnSubmit);
        btnSubmit.setOnClickListener(this);

        progHeader = (ProgressBar) this.findViewById(R.id.progHeader);

        this.btnClear = (Button) this.findViewById(R.id.btnClear);
        this.btnClear.setOnClickListener(this);

        this.txtMemo = (EditText) this.findViewById(R.id.txtMemo);
        this.txtMemo.setOnClickListener(this);

        this.chkAuto = (CheckBox) this.findViewById(R.id.chkAuto);
        this.chkAuto.setOnCheckedChangeListener(onCheckedChangeListener);

        this.labSessionExpire = (TextView) this.findViewById(R.id.labSessionExpire);
    }

    private void loadData() {
        progHeader.setVisibility(View.VISIBLE);
        // Submit stays hidden until the load finishes or is cancelled, so the user cannot save
        // before the current setting is shown.
        btnSubmit.setVisibility(View.GONE);

        RequestPacket request = new RequestPacket();
        request.action = "Member/GetAutoTradeRate";
        request.addArgument("time", System.currentTimeMillis());

        request.addArgument("userid", MyApp.CurrentUserId);
        // The signature is computed over the arguments added so far, so it must stay the last
        // argument; anything added after it would not be covered.
        request.addArgument("sign", TopUtil.signTopRequest(request.getArguments()));

        AsyncTaskRequestTemplate task = new AsyncTaskRequestTemplate(this);
        task.execute(request);
    }

    /**
     * Fills the form from the server's setting. A null template means none was found or parsing
     * failed, and the memo then gets the sample text formatted with the current user's nick.
     */
    private void bindData(AutoTradeRate template) {
        if (template == null) {
            this.txtMemo.setText(getString(R.string.trade_auto_rate_sample, MyApp.CurrentUserNick));
        } else {
            this.txtMemo.setText(template.Content);
            // A key shorter than 10 characters, or none, counts as missing. In that case the
            // warning shows and the tag keeps its previous value, which is null on a first load.
            if (template.SessionKey != null && template.SessionKey.length() >= 10) {
                this.labSessionExpire.setVisibility(View.GONE);
                this.labSessionExpire.setTag(template.SessionKey);
            } else {
                this.labSessionExpire.setVisibility(View.VISIBLE);
                this.chkAuto.setChecked(false);
            }
            // This runs after the branch above, so the box ends up matching Status and is checked
            // only when Status equals 1. If it becomes checked while the tag is null, the checkbox
            // listener runs and asks for authorization.
            this.chkAuto.setChecked(template.Status.equals(1));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnBack:
                finish();
                break;
            case R.id.btnSubmit:
                // Text of only whitespace counts as empty; the error is shown on the field and
                // nothing is sent.
                if (txtMemo.getText().toString().trim().length() <= 0) {
                    txtMemo.setError(getString(R.string.error_miss_auto_rate_content));
                } else {
                    // Turning the box off here does not reopen the authorization dialog, because
                    // the listener acts only when the box becomes checked.
                    if (chkAuto.isChecked() && this.labSessionExpire.getTag() == null) {
                        Utility.showToast(this, R.string.setting_autorate_session_expire, Toast.LENGTH_LONG);
                        this.chkAuto.setChecked(false);
                        this.labSessionExpire.setVisibility(View.VISIBLE);
                    } else {
                        progHeader.setVisibility(View.VISIBLE);
                        // Hiding submit until the task ends keeps a second save request from
                        // starting in the meantime.
                        btnSubmit.setVisibility(View.GONE);

                        AutoTradeRate template = new AutoTradeRate();
                        template.UserId = MyApp.CurrentUserId;
                        template.Nick = MyApp.CurrentUserNick;
                        // The rating result is always sent as good; only the content, on/off
                        // status and session key come from the form.
                        template.Result = "good";
                        template.Content = txtMemo.getText().toString().trim();
                        template.Status = chkAuto.isChecked() ? 1 : 0;
                        // Null when the box is unchecked and no key was ever stored.
                        template.SessionKey = (String) this.labSessionExpire.getTag();

                        RequestPacket request = new RequestPacket();
                        // Unlike the load request, no userid argument is sent; the user id and
                        // nick travel inside the JSON body.
                        request.action = "Member/SetAutoTradeRate";
                        request.addArgument("time", System.currentTimeMillis());
                        request.addArgument("json", template.toJson());
                        request.addArgument("sign", TopUtil.signTopRequest(request.getArguments()));

                        AsyncTaskSubmitTemplate task = new AsyncTaskSubmitTemplate(this);
                        task.execute(request);
                    }
                }
                break;
            case R.id.txtMemo:
                if (!clickedMemo) {
                    this.txtMemo.setSelection(txtMemo.getText().length());
                }
                clickedMemo = true;
                break;
            case R.id.btnClear:
                // Only clears the box; nothing is saved until submit.
                txtMemo.setText(null);
                break;
        }
    }

    /**
     * Acts only when the box becomes checked with no stored key. Both dialog buttons uncheck the
     * box again, so it stays on only once onActivityResult receives a token.
     */
    private CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Enabling auto rate without a session key requires authorization first
            if (isChecked && CustomAutoRateTemplateActivity.this.labSessionExpire.getTag() == null) {
                Utility.showQuestionDialog(CustomAutoRateTemplateActivity.this,
                        CustomAutoRateTemplateActivity.this.getString(R.string.setting_authfor_autorate),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                CustomAutoRateTemplateActivity.this.chkAuto.setChecked(false);
                                Intent intent = new Intent(CustomAutoRateTemplateActivity.this, TaobaoServerSideOAuth2Activity.class);
                                intent.putExtra("AppKey", "YOUR_APP_KEY");
                                intent.putExtra("Nick", MyApp.CurrentUserNick);
                                // The result comes back to onActivityResult under request code
                                // 1999.
                                startActivityForResult(intent, 1999);
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                CustomAutoRateTemplateActivity.this.chkAuto.setChecked(false);
                            }
                        });
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Utility.println("CustomAutoRateTemplateActivity.onActivityResult requestCode:" + requestCode + ",resultCode:" + resultCode);
        // Result codes other than RESULT_OK and 901 are ignored, leaving the box unchecked as the
        // dialog button left it.
        switch (requestCode) {
            case 1999:
                switch (resultCode) {
                    case RESULT_OK:
                        String accessToken = data.getStringExtra("AccessToken");
                        Utility.println("AccessToken received");

                        // Storing the token before checking the box keeps the checkbox listener
                        // from asking for authorization again.
                        this.labSessionExpire.setTag(accessToken);
                        this.labSessionExpire.setVisibility(View.GONE);
                        this.chkAuto.setChecked(true);
                        Utility.showToast(this, R.string.alert_oauth_success, Toast.LENGTH_SHORT);
                        break;
                    case 901:
                        // the authorized account differs from the current user
                        Utility.showMessageDialog(this, getString(R.string.error_topoauth_nick_mismatch, MyApp.CurrentUserNick));
                        break;
                }
                break;
        }
    }

    /**
     * Loads the saved setting. It runs the request off the main thread, turns transport failures
     * and error bodies into a ResponseError, and binds the parsed template on the main thread.
     */
    class AsyncTaskRequestTemplate extends AsyncTask<RequestPacket, Void, ResponsePacket> {

        /**
         * Used for string lookups inside the background handler and for toasts after the request.
         */
        private Activity context;

        public AsyncTaskRequestTemplate(Activity context) {
            this.context = context;
        }

        @Override
        protected ResponsePacket doInBackground(RequestPacket... parametres) {
            RequestPacket request = parametres[0];

            // The handler below writes into this object, which is returned once server.request
            // returns. On success only ResponseHTML is set; on failure only Error is set.
            final ResponsePacket response = new ResponsePacket();
            TransServer server = new TransServer(MyApp.getWebServerHost());
            server.request(request, new ResponseHandler() {
                @Override
                public void onError(Object sender, Exception e) {
                    response.Error = new ResponseError();
                    // Only an exception whose class is exactly ServerException counts as a server
                    // error; subclasses and every other exception are reported as network errors.
                    // ErrorCode holds the message's string resource id.
                    if (e.getClass().equals(ServerException.class)) {
                        response.Error.ErrorCode = R.string.error_ServerErr;
                        response.Error.ErrorMsg = context.getString(R.string.error_ServerErr);
                    } else {
                        response.Error.ErrorCode = R.string.error_NetWorkErr;
                        response.Error.ErrorMsg = context.getString(R.string.error_NetWorkErr);
                    }
                }

                @Override
                public void onReceive(Object sender, String html) {
                    // A body that parses as an error yields a ResponseError; otherwise the raw
                    // text is kept for onPostExecute.
                    response.Error = ResponseError.parseJson(html);
                    if (response.Error == null) {
                        response.ResponseHTML = html;
                    }
                }
            });

            return response;
        }

        @Override
        protected void onPostExecute(ResponsePacket response) {
            // The progress bar and submit button are restored whether the request failed or
            // succeeded.
            progHeader.setVisibility(View.GONE);
            btnSubmit.setVisibility(View.VISIBLE);
            if (response.Error != null) {
                Utility.showToast(context, response.Error.ErrorMsg, Toast.LENGTH_LONG);
            } else {
                AutoTradeRate template = null;
                try {
                    JSONObject jsonObject = new JSONObject(response.ResponseHTML);
                    // Missing keys or a JSON error leave template null. A body such as
                    // {"GetAutoTradeRate_response":{}} therefore shows the sample text instead of
                    // failing.
                    if (!jsonObject.isNull("GetAutoTradeRate_response")) {
                        JSONObject result = jsonObject.getJSONObject("GetAutoTradeRate_response");
                        if (!result.isNull("AutoTradeRate")) {
                            template = AutoTradeRate.parseJson(result.getJSONObject("AutoTradeRate"));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                bindData(template);
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            Utility.println("AsyncTaskRequestTemplate Canceled");
            // Restores the buttons so a cancelled load does not leave submit hidden.
            progHeader.setVisibility(View.GONE);
            btnSubmit.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Uses the same transport and error mapping as AsyncTaskRequestTemplate, but reads the reply
     * as a boolean result and closes the screen when it is true.
     */
    class AsyncTaskSubmitTemplate extends AsyncTask<RequestPacket, Void, ResponsePacket> {

        private Activity context;

        public AsyncTaskSubmitTemplate(Activity context) {
            this.context = context;
        }

        @Override
        protected ResponsePacket doInBackground(RequestPacket... parametres) {
            RequestPacket request = parametres[0];

            final ResponsePacket response = new ResponsePacket();
            TransServer server = new TransServer(MyApp.getWebServerHost());
            server.request(request, new ResponseHandler() {
                @Override
                public void onError(Object sender, Exception e) {
                    response.Error = new ResponseError();
                    if (e.getClass().equals(ServerException.class)) {
                        response.Error.ErrorCode = R.string.error_ServerErr;
                        response.Error.ErrorMsg = context.getString(R.string.error_ServerErr);
                    } else {
                        response.Error.ErrorCode = R.string.error_NetWorkErr;
                        response.Error.ErrorMsg = context.getString(R.string.error_NetWorkErr);
                    }
                }

                @Override
                public void onReceive(Object sender, String html) {
                    response.Error = ResponseError.parseJson(html);
                    if (response.Error == null) {
                        response.ResponseHTML = html;
                    }
                }
            });

            return response;
        }

        @Override
        protected void onPostExecute(ResponsePacket response) {
            progHeader.setVisibility(View.GONE);
            btnSubmit.setVisibility(View.VISIBLE);
            if (response.Error != null) {
                Utility.showToast(context, response.Error.ErrorMsg, Toast.LENGTH_LONG);
            } else {
                // Stays false unless SetAutoTradeRate_response.result is present and true, so a
                // missing result counts as failure.
                boolean success = false;
                try {
                    JSONObject jsonObject = new JSONObject(response.ResponseHTML);
                    if (!jsonObject.isNull("SetAutoTradeRate_response")) {
                        JSONObject result = jsonObject.getJSONObject("SetAutoTradeRate_response");
                        if (!result.isNull("result")) {
                            success = result.getBoolean("result");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Success is still false after this toast, so the save-failed toast below also
                    // appears.
                    Utility.showToast(context, R.string.error_parsejson_fail, Toast.LENGTH_LONG);
                }

                if (success) {
                    Utility.showToast(context, R.string.alert_save_success, Toast.LENGTH_SHORT);
                    // Closing the activity is the only sign of a saved setting; on failure the
                    // form stays open for another try.
                    CustomAutoRateTemplateActivity.this.finish();
                } else {
                    Utility.showToast(context, R.string.alert_save_fail, Toast.LENGTH_LONG);
                }
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            Utility.println("AsyncTaskRequestTemplate Canceled");
            // Restores the buttons so the user can submit again.
            progHeader.setVisibility(View.GONE);
            btnSubmit.setVisibility(View.VISIBLE);
        }
    }

}
