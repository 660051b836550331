/*
 * Checks the app against its own web server, whose state the tests set and read through web. An
 * API error is reported and logged there, and a newer package is downloaded, resumed from a
 * partial file and handed to the installer. A paid sign-in registers the seller and brings back
 * push options, and a wrongly signed request is turned away.
 */
package shopowner.taobao.com;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.taobao.top.android.api.ApiError;

import shopowner.taobao.com.trans.RequestPacket;
import shopowner.taobao.com.trans.ResponseHandler;
import shopowner.taobao.com.trans.TransServer;

/** The app's own server. */
public class WebTest extends AppTestBase {

	@Test
	public void isvErrorIsReported() throws Exception {
		Utility_reportError();
		waitFor(() -> !web.errorLogs.isEmpty());
		// The first logged message must carry the reported sub code.
		assertTrue(web.errorLogs.get(0).get("message").contains("isv.item-not-exist"));
	}

	/**
	 * The ApiError arguments are code, message, sub code and sub message, in the order parseError
	 * reads them.
	 */
	private static void Utility_reportError() {
		shopowner.taobao.com.util.Utility.reportError(MyApp.getInstance(), "taobao.item.get",
				new ApiError("15", "Remote service error", "isv.item-not-exist", "item not found"));
	}

	@Test
	public void newerVersionIsDownloadedAndInstalled() throws Exception {
		web.latestVersion = 2;
		web.latestVersionName = "1.1";
		web.changesLog = "修正若干问题";
		web.apk = new byte[100000];
		// Fills the package with a repeating 256-byte pattern (i × 31 cut to a byte), so bytes
		// joined at a wrong offset would mostly fail the final comparison.
		for (int i = 0; i < web.apk.length; i++) web.apk[i] = (byte) (i * 31);
		TabMoreActivity more = start(TabMoreActivity.class, new Intent());
		TabMainActivity.checkUpdate(more, false);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "修正若干问题".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("修正若干问题", shadowOf(dlg).getMessage().toString());
		answerDialog(DialogInterface.BUTTON_POSITIVE);
		// Accepting only records the service start, so the service is then built and started by
		// hand.
		Intent service = shadowOf(more).getNextStartedService();
		assertEquals(UpdateApkService.class.getName(), service.getComponent().getClassName());

		// a partial download is resumed
		UpdateApkService svc = Robolectric.buildService(UpdateApkService.class, service).create().get();
		File saveAs = new File(svc.getExternalCacheDir(), "app.apk");
		// Leaves the first 4000 bytes in app.apk.dwl. onStart must fetch the rest and leave the
		// whole package at app.apk.
		Files.write(new File(saveAs.getPath() + ".dwl").toPath(), java.util.Arrays.copyOf(web.apk, 4000));
		svc.onStart(service, 1);
		final Intent[] install = new Intent[1];
		waitFor(() -> {
			Intent i;
			// Drains every recorded activity start and keeps the ACTION_VIEW one, which is the
			// installer request.
			while ((i = shadowOf(svc).getNextStartedActivity()) != null)
				if (Intent.ACTION_VIEW.equals(i.getAction())) install[0] = i;
			return install[0] != null;
		});
		assertEquals(saveAs.getPath(), install[0].getData().getPath());
		// The installer gets app.apk, and its bytes must equal all 100,000 bytes served.
		assertArrayEquals(web.apk, Files.readAllBytes(saveAs.toPath()));

		web.latestVersion = 1;
		// With the server's latest version lowered to 1, the check ends with the up-to-date toast
		// instead of a dialog.
		TabMainActivity.checkUpdate(more, false);
		waitFor(() -> more.getString(R.string.setting_version_updated).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void paidSignInChecksInAndOptionsComeBack() throws Exception {
		signedIn("二号店", true);
		waitFor(() -> web.members.containsKey("二号店"));
		JSONObject m = web.members.get("二号店");
		assertEquals(100002L, m.getLong("UserId"));
		// the server's options: trade create (1) and refund created (4), quiet 22:00–07:00
		m.put("PushOptions", 5).put("SoundOffBegin", "2000-01-01 22:00:00").put("SoundOffEnd", "2000-01-01 07:00:00");
		start(SettingActivity.class, new Intent());
		waitFor(() -> MyApp.getPushMsgMsgNoDisturbing() != null);
		// PushOptions 5 is 1 + 4, so trade create and refund created are on and buyer pay is off.
		// Of the quiet-time values, only the clock part is kept.
		assertEquals("22:00:00", MyApp.getPushMsgMsgNoDisturbing()[0]);
		assertTrue(MyApp.getPushOption("PushMsg_TradeCreate"));
		assertTrue(MyApp.getPushOption("PushMsg_RefundCreated"));
		assertTrue(!MyApp.getPushOption("PushMsg_BuyerPay"));
	}

	@Test
	public void wrongSignIsRefused() throws Exception {
		RequestPacket request = new RequestPacket();
		request.action = "Member/ErrorLog";
		request.addArgument("time", 1L);
		request.addArgument("message", "x");
		request.addArgument("sign", "0000");
		final String[] body = new String[1];
		// body[0] is read straight after request(), so the test relies on the handler having run
		// by then. An exception's text would not parse to the sub code.
		new TransServer(MyApp.getWebServerHost()).request(request, new ResponseHandler() {
			@Override
			public void onReceive(Object sender, String html) {
				body[0] = html;
			}

			@Override
			public void onError(Object sender, Exception e) {
				body[0] = e.toString();
			}
		});
		assertEquals("invalid-signature", shopowner.taobao.com.trans.ResponseError.parseJson(body[0]).SubErrorCode);
		assertTrue(web.errorLogs.isEmpty());
	}
}
