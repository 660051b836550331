/*
 * Receives the TOP authorization result and accepts it only when the authorized nick matches the
 * expected one. Before this activity starts, callers set the static AuthAppKey, AuthNick and
 * SuccesstoActivity fields, which pick the client, the expected account and where to go after
 * success. On a match it stores the app key, user id and nick in MyApp and navigates on. On a
 * mismatch it removes that user's access token and shows a dialog that leads to
 * ShopManagerActivity.
 */
package shopowner.taobao.com;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.taobao.top.android.TopAndroidClient;
import com.taobao.top.android.auth.AccessToken;
import com.taobao.top.android.auth.AuthActivity;
import com.taobao.top.android.auth.AuthError;
import com.taobao.top.android.auth.AuthException;
import com.taobao.top.android.auth.AuthorizeListener;

import java.io.IOException;

import shopowner.taobao.com.util.Utility;

public class AuthResultActivity extends AuthActivity {
	/**
	 * Used to look up the TopAndroidClient, and stored as the current app key once authorization
	 * succeeds.
	 */
	public static String AuthAppKey = "YOUR_APP_KEY";
	/**
	 * Compared against the token's nick; while it is null, no authorization can succeed because
	 * nick.equals(null) is false.
	 */
	public static String AuthNick = null;
	/**
	 * Null or "Home" opens TabMainActivity; "ModifyPrice" or any other value just finishes this
	 * activity.
	 */
	public static String SuccesstoActivity = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("APP", "AuthResultActivity onCreate");
	}

	@Override
	protected TopAndroidClient getTopAndroidClient() {
		return TopAndroidClient.getAndroidClientByAppKey(AuthAppKey);
	}

	@Override
	protected AuthorizeListener getAuthorizeListener() {
		// listeners
		AuthorizeListener mAuthorizeListener = new AuthorizeListener() {
			@Override
			public void onComplete(AccessToken accessToken) {
				Log.d("APP", "AuthorizeListener onComplete");
				String nick = (String) accessToken.getAdditionalInformation()
						.get("taobao_user_nick");
				String userId = (String) accessToken.getAdditionalInformation()
						.get("taobao_user_id");
				if (nick != null && nick.equals(AuthNick)) {
					MyApp.setCurrentAppKey(AuthAppKey);
					// userId must parse as a long here.
					MyApp.setCurrentUserId(Long.parseLong(userId));
					MyApp.setCurrentUserNick(nick);
					Intent intent = null;
					if (SuccesstoActivity == null || "Home".equals(SuccesstoActivity)) {
						intent = new Intent(AuthResultActivity.this,
								TabMainActivity.class);
					} else if ("ModifyPrice".equals(SuccesstoActivity)) {
						finish();
					}
					if (intent != null) {
						startActivity(intent);
					}
					finish();
				} else {
					try {
						// Drops the token of the account that did not match, so it does not stay
						// stored for this app key.
						getTopAndroidClient().removeAccessToken(
								Long.parseLong(userId));
					} catch (NumberFormatException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					// The dialog asks the user to log in and authorize again with the AuthNick
					// account.
					Utility.showMessageDialog(AuthResultActivity.this,
							"授权失败，请使用\""+AuthNick+"\"重新登录授权",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									Intent intent = new Intent(
											AuthResultActivity.this,
											ShopManagerActivity.class);
									startActivity(intent);
									finish();
								}
							});
					// Returning here keeps the activity open until the dialog button finishes it.
					return;
				}
				finish();
			}

			@Override
			public void onError(AuthError error) {
				// Authorization errors and exceptions are only logged; the user gets no feedback
				// here.
				Log.e("APP", error.getErrorDescription());
			}

			@Override
			public void onAuthException(AuthException exception) {
				exception.printStackTrace();
			}
		};
		return mAuthorizeListener;
	}
}
