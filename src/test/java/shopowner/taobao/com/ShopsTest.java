/*
 * Checks the shop manager list, the my-shop dialog opened from the More tab, and the member
 * centre, each on shops set up through signedIn. The list test signs in the paid shop first and
 * the free one second, so the free one is current. It then logs in to the paid shop from its row
 * and deletes the free shop, checking that the free key's client no longer holds that user's
 * token. The member test also shows that a gated action by a free user opens the subscription
 * screen.
 */
package shopowner.taobao.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.taobao.top.android.TopAndroidClient;

/** The shop list, the my-shop dialog and the member centre. */
public class ShopsTest extends AppTestBase {

	/**
	 * Reads the text of the view with the given id under root; the cast fails if that view is not
	 * a TextView.
	 */
	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void shopListShowsBothShopsLogsInAndDeletes() throws Exception {
		signedIn("二号店", true);
		signedIn("小店掌柜", false);
		// The controller is kept so the activity can be destroyed at the end of the test.
		ActivityController<ShopManagerActivity> c = build(ShopManagerActivity.class, null).setup();
		ShopManagerActivity shops = c.get();
		ListView list = (ListView) shops.findViewById(R.id.ListView01);
		// Once both shops are listed, the rows are told apart by name, so the test does not depend
		// on their order.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		View paid = null, free = null;
		for (int i = 0; i < 2; i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (text(row, R.id.labName).equals("二号店")) paid = row; else free = row;
		}
		assertEquals(shops.getString(R.string.more_usertype_free), text(free, R.id.labExpires));
		assertTrue(text(paid, R.id.labExpires).startsWith("正式版"));
		assertEquals(View.GONE, free.findViewById(R.id.btnLogin).getVisibility()); // the current shop

		// Logging in from the paid row switches both the current nick and the app key to the paid
		// shop.
		paid.findViewById(R.id.btnLogin).performClick();
		assertEquals("二号店", MyApp.CurrentUserNick);
		assertEquals(MyApp.APP_KEY_VIP, MyApp.CurrentAppKey);

		// Deleting asks for confirmation. After it, one row is left and the free key's client
		// holds no token for that user id.
		free.findViewById(R.id.btnDelete).performClick();
		answerDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, list.getAdapter().getCount());
		assertNull(TopAndroidClient.getAndroidClientByAppKey(MyApp.APP_KEY_FREE).getAccessToken(100001L));
		c.destroy();
	}

	@Test
	public void myShopDialogShowsTitleAndScoresAndLogsOut() throws Exception {
		signedIn("小店掌柜", false);
		TabMoreActivity more = start(TabMoreActivity.class, new Intent());
		more.findViewById(R.id.imgIcon).performClick();
		Dialog dlg = ShadowDialog.getLatestDialog();
		View root = dlg.findViewById(R.id.labTitle).getRootView();
		// The shop details load in the background, so the test waits for non-empty title text
		// before checking the title and the item score.
		waitFor(() -> text(root, R.id.labTitle).length() > 0);
		assertEquals("小店掌柜的杂货铺", text(root, R.id.labTitle));
		assertTrue(text(root, R.id.labItemScore).contains("4.8"));
		// Confirming the logout resets the user id to 0 and starts the shop manager.
		root.findViewById(R.id.btnLogout).performClick();
		answerDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0L, MyApp.CurrentUserId.longValue());
		assertEquals(ShopManagerActivity.class.getName(), shadowOf(more).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void memberCentreSaysFreeAndOffersTheSubscription() throws Exception {
		signedIn("小店掌柜", false);
		MemberCenterActivity member = start(MemberCenterActivity.class, new Intent());
		// The expiry label shows the free-user text once the member data has loaded.
		waitFor(() -> text(member.findViewById(android.R.id.content), R.id.labExpires).equals(member.getString(R.string.more_usertype_free)));
		member.findViewById(R.id.btnNext).performClick();
		assertEquals(MemberSubscActivity.class.getName(), shadowOf(member).getNextStartedActivity().getComponent().getClassName());

		// a gated action of a free user opens the subscribe screen too
		TradeCloseActivity close = start(TradeCloseActivity.class, new Intent().putExtra("Tid", 900002L));
		((android.widget.RadioButton) close.findViewById(R.id.radio0)).setChecked(true);
		// Submitting the close reason as a free user starts the subscription screen instead of
		// closing the trade.
		close.findViewById(R.id.btnSubmit).performClick();
		assertEquals(MemberSubscActivity.class.getName(), shadowOf(close).getNextStartedActivity().getComponent().getClassName());
	}
}
