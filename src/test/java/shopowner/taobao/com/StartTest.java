/*
 * Runs the start-up and sign-in flows: the Welcome screen, adding a shop by nick, the platform's
 * authorization screen and its callback, and the main tab bar. addShopAndSignIn and the top
 * fixture from the base class drive a sign-in from start to finish. A subscription registered on
 * top decides whether a sign-in under the paid key is accepted. The tests cover the free and paid
 * keys and the refusal of a bad nick, a wrong signed-in nick and an ended subscription. They also
 * cover the redirect that sends the browser back to the app's callback address. The stored token
 * and the current shop are read back by a restarted Welcome screen.
 */
package shopowner.taobao.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

/** The start, adding a shop, signing in and the main tabs. */
public class StartTest extends AppTestBase {

	@Test
	public void firstRunAddsShopSignsInAndOpensMainTabs() throws Exception {
		// On a first run no shop is stored, so the user-type panel is shown.
		assertEquals(View.VISIBLE, start(Welcome.class, new Intent()).findViewById(R.id.pnlSelUserType).getVisibility());
		Intent main = addShopAndSignIn("小店掌柜", "小店掌柜");
		assertEquals(TabMainActivity.class.getName(), main.getComponent().getClassName());
		assertEquals("小店掌柜", MyApp.CurrentUserNick);
		assertEquals(100001L, MyApp.CurrentUserId.longValue());
		// no subscription: the free key
		assertEquals(MyApp.APP_KEY_FREE, MyApp.CurrentAppKey);
		assertTrue(!MyApp.isVipUser());

		// the radio bar switches the tabs, Back asks before quitting
		TabMainActivity tabs = start(TabMainActivity.class, main);
		tabs.findViewById(R.id.radio_more).performClick();
		assertEquals(TabMainActivity.TAB_MORE, tabs.getTabHost().getCurrentTabTag());
		tabs.findViewById(R.id.radio_refund).performClick();
		assertEquals(TabMainActivity.TAB_REFUND, tabs.getTabHost().getCurrentTabTag());
		// A Back key-up on the tab screen opens the quit confirmation instead of finishing.
		tabs.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
		AlertDialog quit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(tabs.getString(R.string.alert_quit), shadowOf(quit).getMessage().toString());
	}

	@Test
	public void storedTokenOpensMainTabsAtStart() throws Exception {
		addShopAndSignIn("小店掌柜", "小店掌柜");
		// a restart: the token and the current shop are read back
		Welcome welcome = start(Welcome.class, new Intent());
		// With a stored token, the panel stays hidden and Welcome goes straight to the main tabs.
		assertEquals(View.GONE, welcome.findViewById(R.id.pnlSelUserType).getVisibility());
		assertEquals(TabMainActivity.class.getName(), nextStarted(welcome, TabMainActivity.class).getComponent().getClassName());
	}

	@Test
	public void paidShopSignsInUnderThePaidKey() throws Exception {
		// A subscription registered for the nick before signing in makes the sign-in land on the
		// paid key.
		top.subscribe("二号店", "ts-21975", "2027-12-31 00:00:00");
		addShopAndSignIn("二号店", "二号店");
		assertEquals(MyApp.APP_KEY_VIP, MyApp.CurrentAppKey);
		assertTrue(MyApp.isVipUser());
	}

	@Test
	public void emptyOrShortNickIsRefused() {
		AddShopActivity add = start(AddShopActivity.class, new Intent());
		// An empty nick brings the missing-input toast and a two-character nick brings the
		// invalid-nick toast. Neither one starts the authorization request.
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
		// authRequest gives the authorization intent the add screen started. Its data URI is the
		// address the browser screen loads.
		android.content.Intent req = authRequest(add).intent;
		TaobaoOAuth2Activity auth = start(TaobaoOAuth2Activity.class, req);
		// the callback under the wrong nick is refused by the sign-in screen with a message
		browse(auth, req.getData().toString(), "二号店");
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(null, MyApp.CurrentUserNick == null ? null : (MyApp.CurrentUserNick.equals("二号店") ? "wrong" : null));
	}

	/** The shop list's login button for a shop whose token has ended: the app asks to sign in again. */
	private static Intent signInAgainFromShopList(String nick) throws Exception {
		ShopManagerActivity shops = start(ShopManagerActivity.class, new Intent());
		android.widget.ListView list = (android.widget.ListView) shops.findViewById(R.id.ListView01);
		// Both shops must be listed. The named row's login is clicked, and the sign-in prompt is
		// accepted so that the shop list starts the authorization request.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		for (int i = 0; i < 2; i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (((android.widget.TextView) row.findViewById(R.id.labName)).getText().toString().equals(nick)) row.findViewById(R.id.btnLogin).performClick();
		}
		answerDialog(android.content.DialogInterface.BUTTON_POSITIVE);
		return authRequest(shops).intent;
	}

	@Test
	public void lapsedSubscriptionIsRefusedUnderThePaidKey() throws Exception {
		top.subscribe("二号店", "ts-21975", StatisticsTest.at(86400000L)); // ended yesterday
		Welcome welcome = start(Welcome.class, new Intent());
		// The free button is chosen, yet a nick with a subscription record is sent to authorize
		// under the paid key.
		welcome.findViewById(R.id.btnFree).performClick();
		AddShopActivity add = start(AddShopActivity.class, shadowOf(welcome).getNextStartedActivity());
		((EditText) add.findViewById(R.id.txtNick)).setText("二号店");
		add.findViewById(R.id.btnSubmit).performClick();
		Intent req = authRequest(add).intent;
		assertEquals(MyApp.APP_KEY_VIP, req.getStringExtra("AppKey"));
		browse(start(TaobaoOAuth2Activity.class, req), req.getData().toString(), "二号店");
		// The authorization screen refuses with the not-subscribed-or-expired message, and no shop
		// becomes current.
		assertEquals("错误：未订购或者订购已过期", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		assertEquals(null, MyApp.CurrentUserNick);
	}

	@Test
	public void paidTokenEndsWithTheSubscriptionAndTheShopIsRefusedThen() throws Exception {
		top.subscribe("二号店", "ts-21975", StatisticsTest.at(-3000L)); // ends in three seconds
		addShopAndSignIn("二号店", "二号店");
		com.taobao.top.android.auth.AccessToken token = com.taobao.top.android.TopAndroidClient.getAndroidClientByAppKey(MyApp.APP_KEY_VIP).getAccessToken(100002L);
		// The token's lifetime is capped at the end of the subscription, so it lasts at most three
		// seconds.
		assertTrue(token.getExpiresIn() <= 3);
		addShopAndSignIn("小店掌柜", "小店掌柜");
		// The token expires at its start time plus its lifetime in seconds; for example, a start
		// of 1000 ms and 3 s gives 4000 ms.
		waitFor(() -> System.currentTimeMillis() > token.getStartDate().getTime() + token.getExpiresIn() * 1000L);
		Intent req = signInAgainFromShopList("二号店");
		assertEquals(MyApp.APP_KEY_VIP, req.getStringExtra("AppKey"));
		browse(start(TaobaoOAuth2Activity.class, req), req.getData().toString(), "二号店");
		assertEquals("错误：未订购或者订购已过期", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		// The refused sign-in leaves the other shop current.
		assertEquals("小店掌柜", MyApp.CurrentUserNick);
	}

	@Test
	public void redirectToTheCallbackCompletesTheSignIn() throws Exception {
		addShopAndSignIn("二号店", "二号店");
		addShopAndSignIn("小店掌柜", "小店掌柜");
		// Moving the stored token's start date back to the epoch makes it long expired, so the
		// shop list asks the user to sign in again.
		com.taobao.top.android.TopAndroidClient.getAndroidClientByAppKey(MyApp.APP_KEY_FREE).getAccessToken(100002L).setStartDate(new java.util.Date(0));
		signInAgainFromShopList("二号店");
		// the browser signs in and is sent on to the app's callback address
		String authorize = "http://" + top.address() + "/authorize?client_id=" + MyApp.APP_KEY_FREE
				+ "&redirect_uri=" + java.net.URLEncoder.encode(MyApp.CALLBACK_URL, "UTF-8");
		String location = redirect(authorize, "二号店");
		Intent redirect = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(location)).addCategory(Intent.CATEGORY_BROWSABLE);
		// Resolving the VIEW intent with the browsable category checks that the manifest routes
		// the callback address to AuthResultActivity.
		android.content.pm.ResolveInfo handler = MyApp.getInstance().getPackageManager().resolveActivity(redirect, 0);
		assertEquals(AuthResultActivity.class.getName(), handler.activityInfo.name);
		AuthResultActivity result = start(AuthResultActivity.class, redirect);
		assertEquals("二号店", MyApp.CurrentUserNick);
		assertEquals(TabMainActivity.class.getName(), nextStarted(result, TabMainActivity.class).getComponent().getClassName());

		// signed in under another nick than the one asked: the message stays until the user goes to the shop list
		AuthResultActivity.AuthNick = "小店掌柜";
		AuthResultActivity other = start(AuthResultActivity.class, new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(redirect(authorize, "二号店"))));
		// On a mismatch the screen stays open until the dialog is answered, and only then does it
		// start the shop manager.
		assertFalse(other.isFinishing());
		answerDialog(android.content.DialogInterface.BUTTON_POSITIVE);
		nextStarted(other, ShopManagerActivity.class);
	}
}
