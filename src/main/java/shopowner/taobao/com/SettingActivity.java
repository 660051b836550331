/*
 * Builds the settings screen from a preference resource, fills each entry's summary from values
 * kept in MyApp, and opens a chooser dialog or another screen when an entry is clicked. A choice
 * made in a dialog is written back through a MyApp setter, and the matching summary is updated at
 * once. onResume rebuilds the summaries whenever the screen returns. For VIP users onCreate also
 * starts a signed Member/getpushoptions request on a background task, which turns the returned bit
 * mask into per-key push switches and a quiet-hours pair, then refreshes the push summary. The
 * static pushOptions map is shared by the summary code and the response decoder.
 */
package shopowner.taobao.com;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import shopowner.taobao.com.trans.RequestPacket;
import shopowner.taobao.com.trans.ResponseError;
import shopowner.taobao.com.trans.ResponseHandler;
import shopowner.taobao.com.trans.ResponsePacket;
import shopowner.taobao.com.trans.ServerException;
import shopowner.taobao.com.trans.TransServer;
import shopowner.taobao.com.util.FileUtils;
import shopowner.taobao.com.util.StringUtils;
import shopowner.taobao.com.util.TopUtil;
import shopowner.taobao.com.util.Utility;

public class SettingActivity extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Maps each push preference key to a two-element array: index 0 is the bit value as a decimal
	 * string, index 1 the label joined into the push summary. It is static and filled once by the
	 * static initializer, so every instance and the background task read the same entries.
	 */
	public static Map<String, String[]> pushOptions = new HashMap<String, String[]>();

	/**
	 * The order fixes the positions in the default trade list dialog. The value saved is the
	 * resource id itself, not its position, so stored data does not depend on this order; adding
	 * an entry also needs a new item in that dialog's array.
	 */
	private final int[] tradeListIds = { R.string.trade_title_all,
			R.string.trade_title_waitpay, R.string.trade_title_waitsend,
			R.string.trade_title_sended, R.string.trade_title_cod,
			R.string.trade_title_finished, R.string.trade_title_closed };

	/**
	 * Indexed by the number MyApp stores for DownloadPic, which is the dialog position picked.
	 */
	private String[] downloadPicOptions;

	/**
	 * Parallel to shopStatisticsDaysValues: the label at index i describes the day count at index
	 * i.
	 */
	private String[] shopStatisticsDaysOptions;
	private String[] shopStatisticsDaysValues;

	/**
	 * Each entry is both the dialog label and, parsed as an int, the stored page size.
	 */
	private String[] pageSizeOptions;

	/**
	 * Positions 0 to 4 pick the phrase editor opened from the PhraseSample dialog; further entries
	 * open nothing.
	 */
	private String[] phraseSamples;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.setting);

		// The arrays are loaded before any click can happen, since every dialog and onResume index
		// into them.
		this.downloadPicOptions = getResources().getStringArray(
				R.array.DownloadPicOption_Text);
		this.shopStatisticsDaysOptions = getResources().getStringArray(
				R.array.ShopStatisticsDays_Text);
		this.shopStatisticsDaysValues = getResources().getStringArray(
				R.array.ShopStatisticsDays_Value);
		this.pageSizeOptions = getResources().getStringArray(R.array.PageSize);
		this.phraseSamples = getResources().getStringArray(R.array.PhraseSample);

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		// Stays registered until onDestroy, so changes to ShowWWStatus reach MyApp while this
		// screen exists.
		prefs.registerOnSharedPreferenceChangeListener(this);

		if (MyApp.isVipUser()) {
			findPreference("PushMsgSetting").setOnPreferenceClickListener(
					onPreferenceClickListener);
			findPreference("AutoTradeRate").setOnPreferenceClickListener(
					onPreferenceClickListener);
			// 从服务器取回推送选项和免打扰时段
			RequestPacket request = new RequestPacket();
			// Asks the server for the stored push bit mask and quiet hours of the current user.
			request.action = "Member/getpushoptions";
			request.addArgument("time", System.currentTimeMillis());
			request.addArgument("userid", MyApp.CurrentUserId);
			// The signature is computed over the arguments already added, so time and userid must
			// be added before this line.
			request.addArgument("sign", TopUtil.signTopRequest(request.getArguments()));
			new AsyncTaskRequestPushOption(this).execute(request);
		} else {
			findPreference("PushMsgSetting").setEnabled(false);
			findPreference("AutoTradeRate").setEnabled(false);
		}

		// A nick mapped to true in TmallShopMap gets AutoTradeRate disabled, even after the VIP
		// branch attached its click handler.
		if (MyApp.TmallShopMap.containsKey(MyApp.CurrentUserNick)
				&& MyApp.TmallShopMap.get(MyApp.CurrentUserNick)) {
			findPreference("AutoTradeRate").setEnabled(false);
		}

		findPreference("DownloadPic").setOnPreferenceClickListener(
				onPreferenceClickListener);
		findPreference("ShopStatisticsDays").setOnPreferenceClickListener(
				onPreferenceClickListener);
		findPreference("PageSize").setOnPreferenceClickListener(
				onPreferenceClickListener);
		findPreference("DefaultTradeList").setOnPreferenceClickListener(
				onPreferenceClickListener);
		findPreference("PhraseSample").setOnPreferenceClickListener(
				onPreferenceClickListener);
		findPreference("SendGoods").setOnPreferenceClickListener(
				onPreferenceClickListener);
		findPreference("ShareTo").setOnPreferenceClickListener(
				onPreferenceClickListener);
		findPreference("Version").setOnPreferenceClickListener(
				onPreferenceClickListener);
		findPreference("ClearPicCache").setOnPreferenceClickListener(onPreferenceClickListener);
		findPreference("ClearTradeCache").setOnPreferenceClickListener(onPreferenceClickListener);
	}

	@Override
	protected void onResume() {
		super.onResume();

		MobclickAgent.onResume(this);

		// The stored value is a position in downloadPicOptions, as written by the DownloadPic
		// dialog.
		int optionCurrent = MyApp.getDownloadPic();
		findPreference("DownloadPic").setSummary(
				downloadPicOptions[optionCurrent]);

		int daysValueCurrent = MyApp.getShopStatisticsDays();
		// If the stored day count matches no entry of shopStatisticsDaysValues, the summary falls
		// back to the first label.
		int daysOptionCurrent = 0;
		for (int i = 0; i < shopStatisticsDaysValues.length; i++) {
			if (shopStatisticsDaysValues[i].equals(
					String.valueOf(daysValueCurrent))) {
				daysOptionCurrent = i;
				break;
			}
		}
		findPreference("ShopStatisticsDays").setSummary(
				shopStatisticsDaysOptions[daysOptionCurrent]);

		int pageSizeCurrent = MyApp.getPageSize();
		findPreference("PageSize").setSummary(
				getString(R.string.setting_pagesize_summ, pageSizeCurrent));

		findPreference("DefaultTradeList").setSummary(
				getDefaultTradeListSumm());

		findPreference("Version")
				.setSummary(
						StringUtils.format(
								getString(R.string.setting_version_summ),
								Utility.getVersionName()));

		// Reads the current local push switches; the background task sets this summary again when
		// the server answer arrives.
		findPreference("PushMsgSetting").setSummary(getPushMsgSettingSumm());
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * Builds a one-line push summary. For VIP users with push on, it lists up to four enabled
	 * labels in the order of keys, then adds either a note that none is chosen or a trailing
	 * marker, then quiet hours if stored. Non-VIP users and users with push off get a fixed
	 * sentence.
	 */
	private CharSequence getPushMsgSettingSumm() {
		final String[] keys = new String[] { "PushMsg_TradeCreate",
				"PushMsg_BuyerPay", "PushMsg_RefundCreated",
				"PushMsg_RefundCreateMessage", "PushMsg_TradeRated",
				"PushMsg_NeutralOrBadRated", "PushMsg_ItemZeroStock",
				"PushMsg_ItemPunishDown", "PushMsg_ItemPunishDel" };

		StringBuilder sb = new StringBuilder();
		if (MyApp.isVipUser()) {
			if (MyApp.getEnablePushMsg()) {
				sb.append("推送");
				int index = 0;
				for (String key : keys) {
					if (MyApp.getPushOption(key)) {
						// The prefix appended first is two characters long, so a length above 2
						// means a label is already present and needs a separator.
						if (sb.length() > 2)
							sb.append("、");
						sb.append(pushOptions.get(key)[1]);

						index++;
						// Stops after four labels; with all nine switches on, only the first four
						// keys of the array are named.
						if (index >= 4)
							break;
					}
				}
				if (sb.length() <= 2)
					sb.append("(未选择推送类型)");
				else
					sb.append("等");

				String[] times = MyApp.getPushMsgMsgNoDisturbing();
				// Drops the last three characters of each stored time, so a value such as 22:00:00
				// is shown as 22:00.
				if (times != null)
					sb.append(String.format("，免打扰时段从%1$s至%2$s",
							times[0].substring(0, times[0].length() - 3),
							times[1].substring(0, times[1].length() - 3)));
			} else
				sb.append("已关闭消息推送");
		} else {
			sb.append("已关闭，订购用户才有消息推送");
		}
		return sb.toString();
	}

	/**
	 * The stored default is a string resource id. It is looked up in tradeListIds, and when absent
	 * the all-trades title is used instead.
	 */
	private CharSequence getDefaultTradeListSumm() {
		int defaultTradeListId = MyApp.getDefaultTradeList();

		CharSequence defaultTradeListName = null;
		for (int id : tradeListIds) {
			if (id == defaultTradeListId) {
				defaultTradeListName = getString(id);
				break;
			}
		}
		if (defaultTradeListName == null)
			defaultTradeListName = getString(R.string.trade_title_all);

		return getString(R.string.setting_default_tradelist_summ,
				defaultTradeListName);
	}

	/**
	 * Created by a field initializer, so it already exists when onCreate attaches it. Dispatches
	 * on the preference key and always returns true, marking the click as handled even for keys
	 * with no branch.
	 */
	private Preference.OnPreferenceClickListener onPreferenceClickListener = new Preference.OnPreferenceClickListener() {
		@Override
		public boolean onPreferenceClick(final Preference preference) {
			if (preference.getKey().equals("PushMsgSetting")) {
				// Re-checks VIP status; for non-VIP users onCreate disabled this entry and
				// attached no listener to it.
				if (MyApp.isVipUser()) {
					Intent intent = new Intent(SettingActivity.this,
							PushMsgSettingActivity.class);
					startActivity(intent);
				}
			} else if (preference.getKey().equals("DownloadPic")) {
				AlertDialog.Builder builder_downloadPic = new AlertDialog.Builder(
						SettingActivity.this);
				builder_downloadPic.setTitle(R.string.setting_download_pic);
				builder_downloadPic.setItems(downloadPicOptions,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								MyApp.setDownloadPic(which);
								SettingActivity.this
										.findPreference(
												"DownloadPic")
										.setSummary(downloadPicOptions[which]);
							}
						});
				builder_downloadPic.show();
			} else if (preference.getKey().equals("ClearTradeCache")) {
				// no action for this preference
			} else if (preference.getKey().equals("ClearPicCache")) {
				// The first listener runs on confirm; the second is an empty handler for the
				// cancel button.
				Utility.showConfirmDialog(SettingActivity.this,
						getString(R.string.setting_clear_cache_alert),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								try {
									// Clears files under MyApp.APP_DIR; an IOException is shown to
									// the user as a toast carrying its message.
									FileUtils.clearFiles(MyApp.APP_DIR);
									Utility.showToast(SettingActivity.this,
											R.string.setting_clear_cache_success,
											Toast.LENGTH_SHORT);

								} catch (IOException e) {
									e.printStackTrace();
									Utility.showToast(SettingActivity.this,
											e.getMessage(), Toast.LENGTH_SHORT);
								}
							}
						}, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						});
			} else if (preference.getKey().equals("ShopStatisticsDays")) {
				AlertDialog.Builder builder_historyDays = new AlertDialog.Builder(
						SettingActivity.this);
				builder_historyDays.setTitle(R.string.setting_shop_statistics_days);
				builder_historyDays.setItems(shopStatisticsDaysOptions,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// The same position selects the numeric value from the values
								// array and the label from the options array.
								MyApp.setShopStatisticsDays(Integer
										.parseInt(shopStatisticsDaysValues[which]));
								SettingActivity.this
										.findPreference(
												"ShopStatisticsDays")
										.setSummary(
												shopStatisticsDaysOptions[which]);
							}
						});
				builder_historyDays.show();
			} else if (preference.getKey().equals("PageSize")) {
				AlertDialog.Builder builder_pageSize = new AlertDialog.Builder(
						SettingActivity.this);
				builder_pageSize.setTitle(R.string.setting_pagesize_dialog);
				builder_pageSize.setItems(pageSizeOptions,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								MyApp.setPageSize(Integer
										.parseInt(pageSizeOptions[which]));
								SettingActivity.this
										.findPreference("PageSize")
										.setSummary(
												getString(
														R.string.setting_pagesize_summ,
														pageSizeOptions[which]));
							}
						});
				builder_pageSize.show();
			} else if (preference.getKey().equals("SendGoods")) {
				Intent intent = new Intent(SettingActivity.this,
						SendGoodsSettingActivity.class);

				startActivity(intent);
			} else if (preference.getKey().equals("ShareTo")) {
				// A smsto URI with no number opens a message composer; the sms_body extra prefills
				// the share text.
				Uri uri = Uri.parse("smsto:");
				Intent it = new Intent(Intent.ACTION_SENDTO, uri);
				it.putExtra("sms_body", getString(R.string.setting_shareto_msg));
				startActivity(it);
			} else if (preference.getKey().equals("PhraseSample")) {
				AlertDialog.Builder builder_PhraseSample = new AlertDialog.Builder(
						SettingActivity.this);
				builder_PhraseSample.setTitle(R.string.setting_phrase_sample);
				builder_PhraseSample.setItems(phraseSamples,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								Intent it;
								// Positions 0 to 4 follow the order of the PhraseSample array; any
								// other position does nothing.
								switch (which) {
								case 0:
									it = new Intent(SettingActivity.this,
											CustomMemoSampleActivity.class);
									startActivity(it);
									break;
								case 1:
									it = new Intent(SettingActivity.this,
											CustomRateSampleActivity.class);
									startActivity(it);
									break;
								case 2:
									it = new Intent(SettingActivity.this,
											CustomExplainSampleActivity.class);
									startActivity(it);
									break;
								case 3:
									it = new Intent(SettingActivity.this,
											CustomRefundSampleActivity.class);
									startActivity(it);
									break;
								case 4:
									it = new Intent(SettingActivity.this,
											CustomSmsSampleActivity.class);
									startActivity(it);
									break;
								default:
									break;
								}
							}
						});
				builder_PhraseSample.show();
			} else if (preference.getKey().equals("Version")) {
				TabMainActivity.checkUpdate(SettingActivity.this, false);
			} else if (preference.getKey().equals("AutoTradeRate")) {
				Intent it = new Intent(SettingActivity.this,
						CustomAutoRateTemplateActivity.class);
				startActivity(it);
			} else if (preference.getKey().equals("DefaultTradeList")) {
				// Holds one label per entry of tradeListIds, in the same order, so a dialog
				// position maps straight back to a resource id.
				CharSequence[] items = new CharSequence[] {
						getString(tradeListIds[0]),
						getString(tradeListIds[1]),
						getString(tradeListIds[2]),
						getString(tradeListIds[3]),
						getString(tradeListIds[4]),
						getString(tradeListIds[5]),
						getString(tradeListIds[6]) };
				// Preselects the stored default; an unknown stored id leaves the first item
				// selected.
				int defaultTradeListId = MyApp.getDefaultTradeList();
				int defaultSelected = 0;
				for (int i = 0; i < tradeListIds.length; i++) {
					if (tradeListIds[i] == defaultTradeListId) {
						defaultSelected = i;
						break;
					}
				}

				AlertDialog.Builder builder_DefaultTradeList = new AlertDialog.Builder(
						SettingActivity.this);
				builder_DefaultTradeList
						.setTitle(R.string.setting_default_tradelist);
				builder_DefaultTradeList.setSingleChoiceItems(items,
						defaultSelected,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Saves and dismisses on the first tap, so the dialog needs no
								// confirm button. preference is the clicked entry, captured as
								// final.
								MyApp.setDefaultTradeList(tradeListIds[which]);
								preference.setSummary(getDefaultTradeListSumm());
								dialog.dismiss();
							}
						});
				builder_DefaultTradeList.show();
			}
			return true;
		}
	};

	@Override
	protected void onDestroy() {
		// Pairs with the registration in onCreate, so no change callback reaches this activity
		// after it is destroyed.
		PreferenceManager.getDefaultSharedPreferences(this)
				.unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Only ShowWWStatus is mirrored into MyApp; the default true applies when the key is
		// absent.
		if (key.equals("ShowWWStatus")) {
			MyApp.showWWStatus = sharedPreferences.getBoolean(key, true);
		}
	}

	static {
		// Each index-0 value is a single bit (1, 2, 4 up to 256), so each key can be tested on its
		// own within one server mask.
		pushOptions.put("PushMsg_TradeCreate", new String[] { "1", "新交易" });
		pushOptions.put("PushMsg_BuyerPay", new String[] { "2", "买家已付款" });
		pushOptions.put("PushMsg_RefundCreated", new String[] { "4",
				"买家申请退款" });
		pushOptions.put("PushMsg_RefundCreateMessage", new String[] { "8",
				"新退款留言" });
		pushOptions.put("PushMsg_TradeRated", new String[] { "16", "买家已评价" });
		pushOptions.put("PushMsg_NeutralOrBadRated", new String[] { "256",
				"中差评监控" });
		pushOptions.put("PushMsg_ItemZeroStock", new String[] { "32", "宝贝售完下架" });
		pushOptions.put("PushMsg_ItemPunishDown", new String[] { "128",
				"宝贝被小二下架" });
		pushOptions.put("PushMsg_ItemPunishDel", new String[] { "64",
				"宝贝被小二删除" });
	}

	/**
	 * Runs the push option request off the main thread and returns a ResponsePacket whose Error is
	 * set on failure. Results are written into MyApp as a side effect, and onPostExecute refreshes
	 * the summary.
	 */
	class AsyncTaskRequestPushOption extends
			AsyncTask<RequestPacket, Void, ResponsePacket> {
		private Activity context;

		public AsyncTaskRequestPushOption(Activity context) {
			this.context = context;
		}

		protected ResponsePacket doInBackground(RequestPacket... args) {
			RequestPacket request = args[0];
			// Final so the handler callbacks can fill it; whatever they have set when request
			// returns is what reaches onPostExecute.
			final ResponsePacket response = new ResponsePacket();
			final TransServer server = new TransServer(MyApp.getWebServerHost());

			server.request(request, new ResponseHandler() {
				@Override
				public void onError(Object source, Exception e) {
					response.Error = new ResponseError();
					// Compares exact classes, so only a ServerException itself maps to the server
					// error. Any other exception, subclasses included, is reported as a network
					// error.
					if (e.getClass().equals(ServerException.class)) {
						response.Error.ErrorCode = R.string.error_ServerErr;
						response.Error.ErrorMsg = context
								.getString(R.string.error_ServerErr);
					} else {
						response.Error.ErrorCode = R.string.error_NetWorkErr;
						response.Error.ErrorMsg = context
								.getString(R.string.error_NetWorkErr);
					}
				}

				@Override
				public void onReceive(Object source, String responseHtml) {
					// A null result from parseJson is treated as success, and only then is the
					// body parsed.
					response.Error = ResponseError.parseJson(responseHtml);
					if (response.Error == null) {
						response.ResponseHTML = responseHtml;
						try {
							JSONObject result = new JSONObject(responseHtml);

							if (!result.isNull("getpushoptions_response")) {
								// This local response shadows the ResponsePacket of the same name;
								// inside this block it is the JSON object.
								JSONObject response = result
										.getJSONObject("getpushoptions_response");

								if (response != null
										&& !response.isNull("Membership")) {
									JSONObject jo_memebership = response
											.getJSONObject("Membership");

									if (jo_memebership != null) {
										int options = jo_memebership
												.getInt("PushOptions");

										// Every key is written, true or false, so the server mask
										// replaces all local switches rather than merging with
										// them. For example, PushOptions 3 turns on the keys for
										// bits 1 and 2 and turns the other seven off.
										if (pushOptions != null) {
											for (String key : pushOptions
													.keySet()) {
												int code = Integer
														.parseInt(pushOptions
																.get(key)[0]);

												if ((options & code) == code) {
													Utility.println("Push:"
															+ pushOptions
																	.get(key)[1]);
													MyApp.setPushOption(key,
															true);
												} else {
													MyApp.setPushOption(key,
															false);
												}
											}
										}

										// Keeps the part after the first space of each value;
										// getPushMsgSettingSumm later trims three characters from
										// each.
										String begin = jo_memebership
												.getString("SoundOffBegin")
												.split(" ")[1];
										String end = jo_memebership.getString(
												"SoundOffEnd").split(" ")[1];
										Utility.println("setPushMsgMsgNoDisturbing:"
												+ begin + "," + end);
										MyApp.setPushMsgMsgNoDisturbing(new String[] {
												begin, end });
									}
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			});

			return response;
		}

		/**
		 * Errors are only logged here; the summary shows the options as they now stand.
		 */
		protected void onPostExecute(ResponsePacket response) {
			if (response.Error != null) {
				Utility.println("RequestPushOption:" + response.Error);
			}
			// the options read are shown on the screen's thread
			findPreference("PushMsgSetting").setSummary(getPushMsgSettingSumm());
		}

		/**
		 * Only logs; no summary refresh happens on cancel.
		 */
		protected void onCancelled() {
			super.onCancelled();
			Utility.println("AsyncTaskRequestPushOption Canceled");
		}
	}
}
