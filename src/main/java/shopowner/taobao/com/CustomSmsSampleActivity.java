/*
 * Edits the SMS text for sent goods and the flag that enables it, both kept in MyApp. Unlike the
 * other sample screens, the text is stored as entered, with no conversion between line breaks and
 * semicolons. insertTag adds a view's tag string at the cursor, and btnDefault puts the default
 * text back in the box.
 */
package shopowner.taobao.com;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import shopowner.taobao.com.util.Utility;

public class CustomSmsSampleActivity extends Activity implements View.OnClickListener {

    private Button btnBack;
    private Button btnClear;
    private Button btnSubmit;
    private Button btnDefault;
    private CheckBox chkNotify;
    private EditText txtMemo;

    /**
     * True after the first click on the memo box, so only that click moves the cursor to the end.
     */
    private boolean clickedMemo = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.custom_sms_sample);
        initView();
        bindData();
    }

    private void initView() {
        btnBack = (Button) findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);

        btnSubmit = (Button) this.findViewById(R.id.btnSubmit);
        btnSubmit.setOnClickListener(this);

        this.btnClear = (Button) this.findViewById(R.id.btnClear);
        this.btnClear.setOnClickListener(this);

        this.btnDefault = (Button) this.findViewById(R.id.btnDefault);
        this.btnDefault.setOnClickListener(this);

        this.txtMemo = (EditText) this.findViewById(R.id.txtMemo);
        this.txtMemo.setOnClickListener(this);
        this.chkNotify = (CheckBox) this.findViewById(R.id.chkNotify);
    }

    /**
     * Falls back to the default resource text when nothing is stored; the checkbox shows the saved
     * enable flag.
     */
    private void bindData() {
        String samples = MyApp.getSendGoodsSmsSample();
        if (samples == null || samples.length() <= 0) {
            samples = getString(R.string.trade_sendgoods_sms_sample);
        }
        txtMemo.setText(samples);
        chkNotify.setChecked(MyApp.getEnableSendGoodsSms());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnBack:
                finish();
                break;
            case R.id.btnSubmit:
                // The check uses the untrimmed length, so text of only spaces passes and is saved
                // as an empty string, which bindData then replaces with the default.
                if (txtMemo.getText().length() <= 0) {
                    txtMemo.setError(getString(R.string.error_request_input));
                } else {
                    // The flag and the text are saved together, and only when the text is
                    // non-empty.
                    MyApp.setEnableSendGoodsSms(chkNotify.isChecked());
                    MyApp.setSendGoodsSmsSample(this.txtMemo.getText().toString().trim());
                    Utility.showToast(this, R.string.alert_save_success, Toast.LENGTH_SHORT);
                    finish();
                }
                break;
            case R.id.txtMemo:
                if (!clickedMemo) {
                    this.txtMemo.setSelection(txtMemo.getText().length());
                }
                clickedMemo = true;
                break;
            case R.id.btnClear:
                txtMemo.setText(null);
                break;
            case R.id.btnDefault:
                // Puts the default text in the box only; it is saved on submit.
                txtMemo.setText(getString(R.string.trade_sendgoods_sms_sample));
                break;
        }
    }

    /**
     * Inserts the clicked view's tag string at the cursor position without removing any selected
     * text.
     */
    public void insertTag(View v) {
        int index = txtMemo.getSelectionStart();
        // getSelectionStart returns -1 when the box has no cursor, so the tag then goes at the
        // start of the text.
        if (index < 0)
            index = 0;

        Editable edit = txtMemo.getEditableText();
        edit.insert(index, (String) v.getTag());
    }
}
