/*
 * Drives the refund screens and checks their effect on the refunds, refund messages and uploaded
 * attachments kept by `top`. `refund` finds a refund by id, `openFirstRefund` opens the refund tab
 * and then the detail of its first row, and `photo` writes the JPEG that a camera or gallery would
 * leave. Refusal and message screens are started with the intent the detail launched for a result,
 * and their photo picks are answered with `receiveResult`. `MediaScanner` is registered under the
 * "media" authority before the camera path so the app's call for an image address gets an answer.
 */
package shopowner.taobao.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import shopowner.taobao.com.domain.Refund;

/** The refund list, the detail, refusing and messages. */
public class RefundsTest extends AppTestBase {

	/**
	 * Scans the "refunds" array again each step and returns null when no refund has that id.
	 */
	static JSONObject refund(long id) throws Exception {
		for (int i = 0; i < top.data.getJSONArray("refunds").length(); i++)
			if (top.data.getJSONArray("refunds").getJSONObject(i).getLong("refund_id") == id) return top.data.getJSONArray("refunds").getJSONObject(i);
		return null;
	}

	/** The refund tab's list, loaded, and the detail of its first row as a tap opens it. */
	static RefundDetailActivity openFirstRefund() throws Exception {
		// Starting a new tab each time makes the list and the detail fetch again, which the
		// message test uses to see its new message.
		TabRefundActivity tab = start(TabRefundActivity.class, new Intent());
		ListView list = (ListView) tab.findViewById(R.id.ListView01);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() - list.getFooterViewsCount() > 0);
		list.performItemClick(null, 0, 0);
		RefundDetailActivity d = start(RefundDetailActivity.class, nextStarted(tab, RefundDetailActivity.class));
		// A non-empty reason marks the detail as loaded.
		waitFor(() -> TradesTest.text(d, R.id.labReason).length() > 0);
		return d;
	}

	/** A photo as the camera or the gallery leaves it. */
	static File photo(String path) throws Exception {
		// Creates the parent folders first because the cache folder may not exist yet.
		File f = new File(path);
		f.getParentFile().mkdirs();
		// A solid 900×900 ARGB bitmap, saved as a JPEG at quality 80.
		Bitmap b = Bitmap.createBitmap(900, 900, Bitmap.Config.ARGB_8888);
		b.eraseColor(0xff3366cc);
		// The stream is closed before returning, so the file is complete when the app reads it.
		try (FileOutputStream out = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.JPEG, 80, out);
		}
		return f;
	}

	@Test
	public void refundListShowsStatusCountAndRemainingTime() throws Exception {
		// the seller has 30 days to answer: more milliseconds than an int holds
		refund(800001L).getJSONObject("refund_remind_timeout").put("timeout", StatisticsTest.at(-30L * 86400000L + 3600000L));
		// one last changed 120 days ago is outside the 90 days the list asks for
		top.data.getJSONArray("refunds").put(new org.json.JSONObject(refund(800001L).toString()).put("refund_id", 800009).put("modified", StatisticsTest.at(120L * 86400000L)));
		signedIn("小店掌柜", false);
		TabRefundActivity tab = start(TabRefundActivity.class, new Intent());
		ListView list = (ListView) tab.findViewById(R.id.ListView01);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() - list.getFooterViewsCount() == 1);
		// The row is built once and passed back as convertView, so later checks see the same row
		// rebound.
		View row = list.getAdapter().getView(0, null, list);
		// Worked number: 30 days is 2,592,000,000 ms, past an int; one hour less leaves 29 days 23
		// hours, shown as "剩29天".
		waitFor(() -> ((TextView) list.getAdapter().getView(0, row, list).findViewById(R.id.labStatus)).getText().toString().contains("剩29天"));
		assertEquals("全部退款(1)", TradesTest.text(tab, R.id.btnTitle));
		// the order's picture, looked up from its trade, keeps its size beside the refund's texts
		waitFor(() -> ((Refund) list.getAdapter().getItem(0)).PicPath != null);
		// Binds the row again so it picks up the PicPath that arrived after the first bind.
		list.getAdapter().getView(0, row, list);
		waitFor(() -> row.findViewById(R.id.imgPic).getVisibility() == View.VISIBLE);
		// Measures and lays out the row so the image has real sizes; the test expects it to be
		// square.
		laidOut(row);
		assertEquals(row.findViewById(R.id.imgPic).getHeight(), row.findViewById(R.id.imgPic).getWidth());
		// the refund is gone on the platform: a pull refresh empties the list
		top.data.put("refunds", new org.json.JSONArray());
		// Calls the header-refresh handler directly, as a pull gesture would.
		tab.onHeaderRefresh((shopowner.taobao.com.view.PullToRefreshView) tab.findViewById(R.id.main_pull_refresh_view));
		waitFor(() -> list.getAdapter().getCount() - list.getFooterViewsCount() == 0);
	}

	@Test
	public void refundJsonKeepsEveryFieldAfterTheTimeout() {
		// The number field comes after the nested timeout object, so the round trip checks that
		// fields after it survive.
		Refund r = Refund.parseJson("{\"refund_id\":800001,\"refund_remind_timeout\":{\"remind_type\":1,\"exist_timeout\":true,"
				+ "\"timeout\":\"2026-12-19 09:00:00\"},\"num_iid\":20001}");
		Refund back = Refund.parseJson(r.toJson());
		assertNotNull(back.RefundRemindTimeoutInfo);
		assertEquals(20001L, back.NumIid.longValue());
	}

	@Test
	public void detailShowsMessagesOrNone() throws Exception {
		signedIn("小店掌柜", false);
		RefundDetailActivity d = openFirstRefund();
		LinearLayout messages = (LinearLayout) d.findViewById(R.id.pnlRefundMessage);
		// The seeded data holds one message for this refund.
		waitFor(() -> messages.getChildCount() == 1);
		top.data.put("refund_messages", new org.json.JSONArray()); // a refund nobody wrote about
		RefundDetailActivity empty = openFirstRefund();
		// With no messages the detail still loads its reason.
		assertTrue(TradesTest.text(empty, R.id.labReason).startsWith("不想要了"));
	}

	@Test
	public void refusalWithProofIsSent() throws Exception {
		signedIn("小店掌柜", false);
		RefundDetailActivity d = openFirstRefund();
		d.findViewById(R.id.btnRefuse).performClick();
		ShadowActivity.IntentForResult req = shadowOf(d).getNextStartedActivityForResult();
		RefundRefuseActivity refuse = start(RefundRefuseActivity.class, req.intent);
		// An empty reason sets an error on the memo field instead of sending.
		refuse.findViewById(R.id.btnSubmit).performClick();
		assertEquals(refuse.getString(R.string.refund_miss_refuse_reason), String.valueOf(((TextView) refuse.findViewById(R.id.txtMemo)).getError()));
		((TextView) refuse.findViewById(R.id.txtMemo)).setText("商品已发出，不同意退款");
		refuse.findViewById(R.id.btnPhoto).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(refuse).getNextStartedActivityForResult();
		File proof = photo(refuse.getExternalCacheDir() + "/proof.jpg");
		// The picker's result carries the photo's file Uri as its data.
		shadowOf(refuse).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(proof)));
		refuse.findViewById(R.id.btnSubmit).performClick();
		answerDialog(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> refund(800001L).getString("status").equals("SELLER_REFUSE_BUYER"));
		waitFor(() -> refuse.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(refuse).getResultCode());
		// The proof photo is uploaded as exactly one attachment.
		assertEquals(1, top.attachments.size());
	}

	@Test
	public void messageWithCameraPhotoIsSentAndListed() throws Exception {
		signedIn("小店掌柜", true);
		RefundDetailActivity d = openFirstRefund();
		d.findViewById(R.id.btnMessage).performClick();
		RefundMessageActivity msg = start(RefundMessageActivity.class, shadowOf(d).getNextStartedActivityForResult().intent);
		((TextView) msg.findViewById(R.id.txtMemo)).setText("请把商品寄回");
		// Registers the provider before the camera is opened.
		org.robolectric.Robolectric.setupContentProvider(MediaScanner.class, "media");
		msg.findViewById(R.id.btnPhoto).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // camera
		ShadowActivity.IntentForResult camera = shadowOf(msg).getNextStartedActivityForResult();
		photo(MyApp.getPhotoOutFile()); // the camera writes the file the app named
		// The result intent is empty because the camera wrote its photo to the file the app named.
		shadowOf(msg).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
		assertEquals(View.VISIBLE, msg.findViewById(R.id.pnlPhotos).getVisibility());
		msg.findViewById(R.id.btnSubmit).performClick();
		// The seeded single message grows to two.
		waitFor(() -> top.data.getJSONArray("refund_messages").length() == 2);
		JSONObject sent = top.data.getJSONArray("refund_messages").getJSONObject(1);
		assertEquals("请把商品寄回", sent.getString("content"));
		// The sent message carries its picture addresses.
		assertTrue(sent.has("pic_urls"));
		// the next fetch lists it with its picture
		RefundDetailActivity again = openFirstRefund();
		LinearLayout messages = (LinearLayout) again.findViewById(R.id.pnlRefundMessage);
		waitFor(() -> messages.getChildCount() == 2);
	}

	/** The phone's media scanner, which Android asks when a camera is handed a file address. */
	public static class MediaScanner extends android.content.ContentProvider {
		/**
		 * Every call, whatever its method, answers with the same image content Uri under "out".
		 */
		@Override
		public android.os.Bundle call(String method, String arg, android.os.Bundle extras) {
			android.os.Bundle out = new android.os.Bundle();
			out.putParcelable("out", Uri.parse("content://media/external/images/media/1"));
			return out;
		}

		/**
		 * Returning true marks the provider as started; no rows are stored, so query returns null
		 * and insert, delete and update change nothing.
		 */
		public boolean onCreate() { return true; }
		public android.database.Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		public String getType(Uri u) { return "image/jpeg"; }
		public Uri insert(Uri u, android.content.ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, android.content.ContentValues v, String s, String[] a) { return 0; }
	}
}
