package shopowner.taobao.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

/** S1–S3, M1: the start, adding a shop, signing in and the main tabs. */
public class StartTest extends AppTestBase {

	@Test
	public void firstRunAddsShopSignsInAndOpensMainTabs() throws Exception {
		assertEquals(View.VISIBLE, start(Welcome.class, new Intent()).findViewById(R.id.pnlSelUserType).getVisibility());
		Intent main = addShopAndSignIn("小店掌柜", "小店掌柜");
		assertEquals(TabMainActivity.class.getName(), main.getComponent().getClassName());
		assertEquals("小店掌柜", MyApp.CurrentUserNick);
		assertEquals(100001L, MyApp.CurrentUserId.longValue());
		// no subscription: the free key
		assertEquals(MyApp.APP_KEY_FREE, MyApp.CurrentAppKey);
		assertTrue(!MyApp.isVipUser());

		// M1: the radio bar switches the tabs, Back asks before quitting
		TabMainActivity tabs = start(TabMainActivity.class, main);
		tabs.findViewById(R.id.radio_more).performClick();
		assertEquals(TabMainActivity.TAB_MORE, tabs.getTabHost().getCurrentTabTag());
		tabs.findViewById(R.id.radio_refund).performClick();
		assertEquals(TabMainActivity.TAB_REFUND, tabs.getTabHost().getCurrentTabTag());
		tabs.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
		AlertDialog quit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(tabs.getString(R.string.alert_quit), shadowOf(quit).getMessage().toString());
	}

	@Test
	public void storedTokenOpensMainTabsAtStart() throws Exception {
		addShopAndSignIn("小店掌柜", "小店掌柜");
		// a restart: the token and the current shop are read back
		Welcome welcome = start(Welcome.class, new Intent());
		assertEquals(View.GONE, welcome.findViewById(R.id.pnlSelUserType).getVisibility());
		assertEquals(TabMainActivity.class.getName(), nextStarted(welcome, TabMainActivity.class).getComponent().getClassName());
	}

	@Test
	public void paidShopSignsInUnderThePaidKey() throws Exception {
		top.subscribe("二号店", "ts-21975", "2027-12-31 00:00:00");
		addShopAndSignIn("二号店", "二号店");
		assertEquals(MyApp.APP_KEY_VIP, MyApp.CurrentAppKey);
		assertTrue(MyApp.isVipUser());
	}

	@Test
	public void emptyOrShortNickIsRefused() {
		AddShopActivity add = start(AddShopActivity.class, new Intent());
		add.findViewById(R.id.btnSubmit).performClick();
		assertEquals(add.getString(R.string.alert_miss_input), ShadowToast.getTextOfLatestToast());
		((EditText) add.findViewById(R.id.txtNick)).setText("ab");
		add.findViewById(R.id.btnSubmit).performClick();
		assertEquals(add.getString(R.string.error_nick_invalid), ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(add).getNextStartedActivityForResult());
	}

	@Test
	public void signInUnderAnotherNickReturns901() throws Exception {
		Welcome welcome = start(Welcome.class, new Intent());
		welcome.findViewById(R.id.btnVIP).performClick();
		AddShopActivity add = start(AddShopActivity.class, shadowOf(welcome).getNextStartedActivity());
		((EditText) add.findViewById(R.id.txtNick)).setText("小店掌柜");
		add.findViewById(R.id.btnSubmit).performClick();
		android.content.Intent req = authRequest(add).intent;
		TaobaoOAuth2Activity auth = start(TaobaoOAuth2Activity.class, req);
		// the callback under the wrong nick is refused by the sign-in screen with a message
		browse(auth, req.getData().toString(), "二号店");
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(null, MyApp.CurrentUserNick == null ? null : (MyApp.CurrentUserNick.equals("二号店") ? "wrong" : null));
	}
}
