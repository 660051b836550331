/*
 * Stand-in for Umeng feedback (served by no registry here): a plain screen with a text box and
 * a send button. Sending asks the listener for the remarks and keeps the text with them as the
 * last feedback; nothing leaves the phone.
 */
package com.umeng.fb;

import java.util.HashMap;
import java.util.Map;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.umeng.fb.util.FeedBackListener;

public class UMFeedbackService {
	private static FeedBackListener listener;
	private static Map<String, String> remarkMap = new HashMap<String, String>();
	private static boolean goBackButtonVisible;
	public static String lastText;
	public static Map<String, String> lastRemarks;

	public static void setGoBackButtonVisible() {
		goBackButtonVisible = true;
	}

	public static void setFeedBackListener(FeedBackListener l) {
		listener = l;
	}

	public static void setRemarkMap(Map<String, String> map) {
		remarkMap = map;
	}

	public static void openUmengFeedbackSDK(Context context) {
		context.startActivity(new Intent(context, FeedbackActivity.class));
	}

	/** The feedback screen. */
	public static class FeedbackActivity extends Activity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			LinearLayout layout = new LinearLayout(this);
			layout.setOrientation(LinearLayout.VERTICAL);
			final EditText text = new EditText(this);
			text.setId(android.R.id.edit);
			text.setHint("反馈内容");
			Button send = new Button(this);
			send.setId(android.R.id.button1);
			send.setText("发送");
			send.setOnClickListener(v -> {
				if (listener != null) listener.onSubmitFB(this);
				lastText = text.getText().toString();
				lastRemarks = new HashMap<String, String>(remarkMap);
				finish();
			});
			layout.addView(text);
			layout.addView(send);
			if (goBackButtonVisible) {
				Button back = new Button(this);
				back.setText("返回");
				back.setOnClickListener(v -> finish());
				layout.addView(back);
			}
			setContentView(layout);
		}
	}
}
