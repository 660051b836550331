/*
 * Lets the seller refuse a refund with a written reason and a proof picture. onClick checks input
 * and asks for confirmation. onActivityResult stores the picked picture as a scaled bitmap in the
 * ImageView's tag. submit sends reason and image as an attachment through the TOP client for the
 * current app key. Success finishes with RESULT_OK; errors go through showError, which undoes the
 * busy state so the user can retry.
 */
package shopowner.taobao.com;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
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
import com.taobao.top.android.api.FileItem;
import com.taobao.top.android.api.TopApiListener;

import org.json.JSONObject;

import shopowner.taobao.com.util.ImageUtil;
import shopowner.taobao.com.util.Utility;

/**
 * 拒绝退款：填写拒绝理由并附上凭证图片，提交到 taobao.refund.refuse，成功返回RESULT_OK。
 * 传入 RefundId、Tid、Oid、Buyer、Created。
 */
public class RefundRefuseActivity extends Activity implements View.OnClickListener {
	/**
	 * Links the gallery pick started in onClick with its result in onActivityResult.
	 */
	private static final int REQ_CODE_PICK = 102;

	private ProgressBar progHeader;
	private EditText txtMemo;
	private ImageView imgPhoto;
	private Button btnSubmit;
	/**
	 * Missing extras read as 0; a tid or oid of 0 is left out of the request.
	 */
	private Long refundId, tid, oid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.refund_refuse);

		Intent it = getIntent();
		refundId = it.getLongExtra("RefundId", 0L);
		tid = it.getLongExtra("Tid", 0L);
		oid = it.getLongExtra("Oid", 0L);

		progHeader = (ProgressBar) findViewById(R.id.progHeader);
		((TextView) findViewById(R.id.labBuyer)).setText(it.getStringExtra("Buyer"));
		((TextView) findViewById(R.id.labCreated)).setText(it.getStringExtra("Created"));
		txtMemo = (EditText) findViewById(R.id.txtMemo);
		imgPhoto = (ImageView) findViewById(R.id.imgPhoto);
		((Button) findViewById(R.id.btnBack)).setOnClickListener(this);
		((Button) findViewById(R.id.btnPhoto)).setOnClickListener(this);
		btnSubmit = (Button) findViewById(R.id.btnSubmit);
		btnSubmit.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			finish();
			break;
		case R.id.btnPhoto:
			Intent intent = new Intent(Intent.ACTION_PICK);
			intent.setType("image/*");
			startActivityForResult(intent, REQ_CODE_PICK);
			break;
		case R.id.btnSubmit:
			final String reason = txtMemo.getText().toString().trim();
			// The reason is trimmed, so input made only of spaces counts as empty.
			if (reason.length() == 0) {
				txtMemo.setError(getString(R.string.refund_miss_refuse_reason));
				return;
			}
			// The tag stays null until a picture has been picked successfully.
			if (imgPhoto.getTag() == null) {
				Utility.showToast(this, R.string.refund_miss_refuse_proof, Toast.LENGTH_LONG);
				return;
			}
			Utility.showConfirmDialog(this, getString(R.string.refund_confirm_refuse), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The bitmap is converted to bytes only after the user confirms.
					submit(reason, ImageUtil.bitmap2Bytes((Bitmap) imgPhoto.getTag()));
				}
			}, null);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled picks and results without data are ignored.
		if (requestCode == REQ_CODE_PICK && resultCode == RESULT_OK && data != null) {
			String path = ImageUtil.getImagePath(this, data.getData());
			// When the path cannot be resolved or the image cannot be loaded, an error toast is
			// shown and the previous picture, if any, is kept.
			Bitmap bitmap = path == null ? null : ImageUtil.zoomBitmap(path, 800, 800);
			if (bitmap == null) {
				Utility.showToast(this, R.string.error_access_media_error, Toast.LENGTH_LONG);
			} else {
				imgPhoto.setImageBitmap(bitmap);
				// The tag holds the same bitmap that is displayed, so submit sends what the user
				// saw.
				imgPhoto.setTag(bitmap);
				imgPhoto.setVisibility(View.VISIBLE);
			}
		}
	}

	private void submit(String reason, byte[] proof) {
		progHeader.setVisibility(View.VISIBLE);
		// Turned off so that only one request runs; only showError turns it back on, since success
		// finishes the activity.
		btnSubmit.setEnabled(false);
		final TopParameters params = new TopParameters();
		params.setMethod("taobao.refund.refuse");
		params.addParam("refund_id", refundId.toString());
		params.addParam("refuse_message", reason);
		if (tid != 0L) params.addParam("tid", tid.toString());
		if (oid != 0L) params.addParam("oid", oid.toString());
		// The attachment is named after the refund, for example refund 123 gives "123.jpg".
		params.addAttachment("refuse_proof", new FileItem(refundId + ".jpg", proof));
		TopAndroidClient client = TopAndroidClient.getAndroidClientByAppKey(MyApp.CurrentAppKey);
		// Each callback posts its UI work with runOnUiThread.
		client.api(params, MyApp.CurrentUserId, new TopApiListener() {
			@Override
			public void onComplete(JSONObject json, String jsonStr) {
				runOnUiThread(new Runnable() {
					public void run() {
						Utility.showToast(RefundRefuseActivity.this, R.string.alert_refund_refuse_success, Toast.LENGTH_SHORT);
						setResult(RESULT_OK);
						finish();
					}
				});
			}

			@Override
			public void onError(ApiError error) {
				// Only errors whose sub-code starts with "isv." are reported, together with the
				// request parameters.
				if (error.getSubCode() != null && error.getSubCode().startsWith("isv.")) {
					Utility.reportError(MyApp.getInstance(), params.toString(), error);
				}
				showError(Utility.getErrorText(error));
			}

			@Override
			public void onException(Exception exception) {
				showError(getString(R.string.error_NetWorkErr));
			}
		}, true);
	}

	/**
	 * Hides the progress bar and re-enables submit before showing the message.
	 */
	private void showError(final String msg) {
		runOnUiThread(new Runnable() {
			public void run() {
				progHeader.setVisibility(View.GONE);
				btnSubmit.setEnabled(true);
				Utility.showToast(RefundRefuseActivity.this, msg, Toast.LENGTH_LONG);
			}
		});
	}
}
