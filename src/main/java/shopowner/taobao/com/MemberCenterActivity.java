/*
 * Shows the signed-in user's nickname, shop icon and subscription expiry, and reloads the expiry
 * each time the page resumes or is pulled down. loadData shows the header spinner and calls
 * getArticleSubDeadline. That method queries taobao.vas.subscribe.get for the nick and picks the
 * latest deadline in the response. It then posts the label updates to the UI thread. Parse, API
 * and network failures go through showErrorText, which ends the refresh state the same way and
 * shows a toast.
 */
package shopowner.taobao.com;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.taobao.top.android.TopAndroidClient;
import com.taobao.top.android.TopParameters;
import com.taobao.top.android.api.ApiError;
import com.taobao.top.android.api.TopApiListener;

import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import shopowner.taobao.com.domain.ArticleUserSubscribe;
import shopowner.taobao.com.util.StringUtils;
import shopowner.taobao.com.util.TopUtil;
import shopowner.taobao.com.util.Utility;
import shopowner.taobao.com.view.PullToRefreshView;

public class MemberCenterActivity extends Activity implements
		View.OnClickListener, PullToRefreshView.OnHeaderRefreshListener {

	private ImageView imgIcon;
	private TextView labName;
	private TextView labExpires;
	private TextView labRestart;
	private Button btnBack;
	private PullToRefreshView mPullToRefreshView;
	private Button btnNext;
	private ProgressBar progHeader;
	private DisplayImageOptions options;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private LinearLayout pnlVIP;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.member_center);

		// Images are stretched to the view size, cached in memory and on disc, decoded as RGB_565
		// (2 bytes per pixel) and drawn with corners rounded at radius 6.
		options = new DisplayImageOptions.Builder()
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
				.cacheInMemory(true).cacheOnDisc(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new RoundedBitmapDisplayer(6)).build();

		initView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Loading here rather than in onCreate refetches the status every time the page returns to
		// the front, for example after coming back from MemberSubscActivity.
		loadData();
	}

	// 初始化界面
	private void initView() {
		imgIcon = (ImageView) findViewById(R.id.imgIcon);
		labName = (TextView) findViewById(R.id.labName);
		// 设置昵称
		labName.setText(MyApp.CurrentUserNick);
		labExpires = (TextView) findViewById(R.id.labExpires);
		labRestart = (TextView) findViewById(R.id.labRestart);

		btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);

		mPullToRefreshView = (PullToRefreshView) findViewById(R.id.main_pull_refresh_view);
		mPullToRefreshView.setOnHeaderRefreshListener(this);

		btnNext = (Button) findViewById(R.id.btnNext);
		btnNext.setOnClickListener(this);

		progHeader = (ProgressBar) findViewById(R.id.progHeader);
		pnlVIP = (LinearLayout) findViewById(R.id.pnlVIP);
		// With no shop icon path, the app's default bitmap is shown and the image loader is not
		// used.
		if (MyApp.CurrentShopIcon == null) {
			// 显示缺省图片
			imgIcon.setImageBitmap(MyApp.getDefaultShopIcon());
		} else
			setShopIcon(MyApp.CurrentShopIcon);
	}

	private void setShopIcon(final String picPath) {
		// Posting through runOnUiThread lets this be called from any thread, because displayImage
		// touches the ImageView.
		this.runOnUiThread(new Runnable() {

			public void run() {
				imageLoader.displayImage(picPath, imgIcon, options,
						MyApp.imageLoadingListener);
			}
		});
	}

	private void loadData() {
		progHeader.setVisibility(View.VISIBLE);
		getArticleSubDeadline(MyApp.CurrentUserNick);
	}

	private void getArticleSubDeadline(final String nick) {
		final TopParameters params = new TopParameters();
		params.setMethod("taobao.vas.subscribe.get");
		params.addParam("nick", nick);
		params.addParam("article_code", "ts-21975");

		TopAndroidClient client = TopAndroidClient
				.getAndroidClientByAppKey("YOUR_APP_KEY");
		client.api(params, null, new TopApiListener() {
			@Override
			public void onComplete(JSONObject json, String jsonStr) {
				// 处于不可操作状态
				if (isFinishing())
					return;

				try {
					JSONArray arrList = TopUtil
							.getResponseArray(
									json,
									new String[] { "vas_subscribe_get_response",
											"article_user_subscribes",
											"article_user_subscribe" });

					// The deadline starts at the current time and is only replaced by a later one.
					// For example, subscriptions ending last week and next month leave next month.
					// With none later, it stays at this moment, which the check below compares
					// with a later clock reading.
					final Date deadline = new Date();
					if (arrList != null && arrList.length() > 0) {
						List<ArticleUserSubscribe> subscList = ArticleUserSubscribe
								.parseJsonArray(arrList);
						for (ArticleUserSubscribe subsc : subscList) {
							if (subsc.Deadline != null
									&& subsc.Deadline.after(deadline))
								deadline.setTime(subsc.Deadline.getTime());
						}
					}
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							progHeader.setVisibility(View.GONE);
							// 如果过期了
							if (deadline.getTime() < System.currentTimeMillis()) {
								// The expired text depends on which app key is current: this key
								// gets the VIP-expired string, and any other key gets the
								// free-user string.
								if (MyApp.CurrentAppKey.equals("YOUR_APP_KEY"))
									labExpires.setText(R.string.more_usertype_vip_expire);
								else
									labExpires.setText(R.string.more_usertype_free);
							} else {
								labExpires
										.setText(getString(
												R.string.more_usertype_vip,
												StringUtils.formatDateTime(
														deadline, "yyyy-MM-dd")));
								// The restart label is shown only when the current app key equals
								// the free key, and is hidden otherwise.
								if (MyApp.CurrentAppKey.equals("YOUR_FREE_APP_KEY"))
									labRestart.setVisibility(View.VISIBLE);
								else
									labRestart.setVisibility(View.GONE);
							}
							// The pull header is closed with the refresh time formatted as hour
							// and minutes.
							mPullToRefreshView.onHeaderRefreshComplete("上次刷新:"
									+ StringUtils.formatDateTime(new Date(),
											"H时mm分"));
						}
					});
				} catch (JSONException ex) {
					ex.printStackTrace();

					// A malformed response is reported like other failures, so the spinner and
					// refresh header are still cleared.
					showErrorText(getString(R.string.error_parsejson_fail));
				}
			}

			@Override
			public void onError(ApiError error) {
				Log.e("APP", error.toString());
				showErrorText(Utility.getErrorText(error));
				// Sub codes starting with "isv." are also reported together with the request
				// parameters, while other API errors are only shown to the user.
				if (error.getSubCode() != null
						&& error.getSubCode().startsWith("isv."))
					Utility.reportError(MyApp.getInstance(),
							params.toString(), error);
			}

			@Override
			public void onException(Exception e) {
				Utility.printStackTrace(e);
				// Exceptions from the call itself are shown as a network error.
				showErrorText(getString(R.string.error_NetWorkErr));
			}
		}, true);
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// A pull-down takes the same path as onResume, so both end in onHeaderRefreshComplete.
		progHeader.setVisibility(View.VISIBLE);
		loadData();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			// 关闭页面
			finish();
			break;
		case R.id.btnNext:
			Intent intent = new Intent(this, MemberSubscActivity.class);
			startActivity(intent);
			break;
		}

	}

	/**
	 * Callbacks may come off the UI thread, so this runs there. On a finishing page it only logs.
	 * Otherwise it clears the spinner, closes the header without a timestamp and shows a long
	 * toast.
	 */
	private void showErrorText(final String ret) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// 处于不可操作状态
				if (isFinishing())
					Log.d("APP", "MemberCenterActivity isFinishing auth canceled");
				else {
					progHeader.setVisibility(View.GONE);
					mPullToRefreshView.onHeaderRefreshComplete();
					Utility.showToast(MemberCenterActivity.this, ret,
							Toast.LENGTH_LONG);
				}
			}
		});
	}
}
