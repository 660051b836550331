/*
 * Edits the refund message samples that MyApp keeps as one semicolon-separated string, shown one
 * sample per line. bindData loads the stored samples or a default resource, and submit writes them
 * back and closes the screen.
 */
package shopowner.taobao.com;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import shopowner.taobao.com.util.Utility;

public class CustomRefundSampleActivity extends Activity implements View.OnClickListener {

    private Button btnBack;
    private Button btnClear;
    private Button btnSubmit;
    private EditText txtMemo;

    /**
     * True after the first click on the memo box, so only that click moves the cursor to the end.
     */
    private boolean clickedMemo = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.custom_refund_sample);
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

        this.txtMemo = (EditText) this.findViewById(R.id.txtMemo);
        this.txtMemo.setOnClickListener(this);
    }

    /**
     * Falls back to the default resource text when nothing is stored. Semicolons become line
     * breaks, so "a;b" shows as two lines.
     */
    private void bindData() {
        String samples = MyApp.getRefundMessageSample();
        if (samples == null || samples.length() <= 0) {
            samples = getString(R.string.refund_msg_sample);
        }
        txtMemo.setText(samples.replace(";", "\n"));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnBack:
                finish();
                break;
            case R.id.btnSubmit:
                // Trimming first drops leading and trailing blank lines, so "a\nb\n" is stored as
                // "a;b". An empty box saves an empty string, which bindData later replaces with
                // the default.
                MyApp.setRefundMessageSample(this.txtMemo.getText().toString().trim().replace("\n", ";"));
                Utility.showToast(this, R.string.alert_save_success, Toast.LENGTH_SHORT);
                finish();
                break;
            case R.id.txtMemo:
                if (!clickedMemo) {
                    this.txtMemo.setSelection(txtMemo.getText().length());
                }
                clickedMemo = true;
                break;
            case R.id.btnClear:
                // Only clears the box; the stored value changes on submit.
                txtMemo.setText(null);
                break;
        }
    }
}
