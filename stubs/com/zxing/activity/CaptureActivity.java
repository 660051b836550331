/*
 * Stand-in for the barcode scanner (a camera device, not to be had here): it answers RESULT_OK
 * with the text it is handed under the extra "Code", else it cancels.
 */
package com.zxing.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class CaptureActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String code = getIntent().getStringExtra("Code");
		if (code != null) {
			setResult(RESULT_OK, new Intent().putExtra("Code", code));
		} else {
			setResult(RESULT_CANCELED);
		}
		finish();
	}
}
