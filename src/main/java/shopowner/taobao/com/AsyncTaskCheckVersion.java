/*
 * Asks the web server for the newest Android version and, if one is offered, shows a dialog that
 * can start UpdateApkService to download it. doInBackground expects three params in this order: an
 * Integer current version, the Activity, and a Boolean inBackground flag. It stores the last two
 * in fields that onPostExecute reads later. The request handler writes either an error or the raw
 * response text into one shared ResponsePacket, which onPostExecute then turns into a toast, a
 * dialog or nothing. When inBackground is true, the error and "up to date" toasts and the
 * wait-dialog cancel are all skipped, so a silent startup check stays quiet.
 */
package shopowner.taobao.com;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import shopowner.taobao.com.trans.ResponseError;
import shopowner.taobao.com.trans.ResponseHandler;
import shopowner.taobao.com.trans.ResponsePacket;
import shopowner.taobao.com.trans.ServerException;
import shopowner.taobao.com.trans.TransServer;
import shopowner.taobao.com.util.Utility;

public class AsyncTaskCheckVersion extends
		AsyncTask<Object, Void, ResponsePacket> {
	private Activity context;
	/**
	 * Set from params[2] in doInBackground; until then it is false, so user-visible feedback is
	 * the default.
	 */
	private Boolean inBackground = false;

	@Override
	protected ResponsePacket doInBackground(Object... params) {
		Integer version = (Integer) params[0];
		context = (Activity) params[1];
		inBackground = (Boolean) params[2];
		final ResponsePacket response = new ResponsePacket();
		String url = "http://" + MyApp.getWebServerHost()
				+ "/GetLastVersionAndroid.aspx?version=" + version;
		TransServer server = new TransServer();
		server.request(url, new ResponseHandler() {

			@Override
			public void onError(Object sender, Exception e) {
				response.Error = new ResponseError();
				// Matches the exact class only, so a subclass of ServerException is reported as a
				// network error.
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
			public void onReceive(Object sender, String htmlResp) {
				// A null result from parseJson means the body carried no error, and only then is
				// the raw text kept for onPostExecute.
				response.Error = ResponseError.parseJson(htmlResp);
				if (response.Error == null) {
					response.ResponseHTML = htmlResp;
				}
			}
		});
		return response;
	}

	@Override
	protected void onPostExecute(ResponsePacket result) {
		if (result.Error != null) {
			if (!inBackground) {
				Utility.showToast(context, result.Error.ErrorMsg,
						Toast.LENGTH_LONG);
			}
		} else {
			String html = result.ResponseHTML;
			// A null or empty body means no newer version exists and leads to the "updated" toast
			// below.
			if (html != null && html.length() > 0) {
				try {
					JSONObject xmlJson = new JSONObject(html);
					// If version_response is absent or JSON null, no dialog is shown and control
					// falls through to the wait-dialog cancel at the end.
					if (!xmlJson.isNull("version_response")) {
						JSONObject ops = xmlJson
								.getJSONObject("version_response");
						// Defaults to false when missing. When true, the Ignore button is left out
						// and cancelling the dialog exits the client.
						final boolean forceUpdate = ops.optBoolean("force_update", false);
						// getString throws JSONException if url or version_name is missing, which
						// lands in the catch below.
						final String url = ops.getString("url");
						final String versionName = ops.getString("version_name");
						AlertDialog.Builder builder = new AlertDialog.Builder(context)
								.setTitle(
										context.getString(R.string.setting_version_foundnew))
								.setOnCancelListener(
										new DialogInterface.OnCancelListener() {
											@Override
											public void onCancel(
													DialogInterface dialog) {
												if (forceUpdate) {
													dialog.dismiss();
													Utility.exitClient(context,
															true);
												}
											}
										})
								.setMessage(ops.get("changes_log").toString())
								.setPositiveButton(
										context.getString(R.string.btn_updatenow),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												Utility.showToast(
														context,
														R.string.setting_version_downloading,
														Toast.LENGTH_SHORT);
												// The AppName extra is the app name, a space, then
												// the server's version name, for example "AppName
												// 2.1".
												Intent i = new Intent(context,
														UpdateApkService.class);
												i.setAction("update");
												i.putExtra("Url", url);
												i.putExtra("AppName",
														context.getString(R.string.app_name)
																+ " "
																+ versionName);
												context.startService(i);
											}
										});
						if (!forceUpdate) {
							builder.setNeutralButton(
									context.getString(R.string.btn_ignore),
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
										}
									});
						}
						builder.create().show();
					}
				} catch (JSONException e) {
					Utility.printStackTrace(e);
					if (!inBackground) {
						Toast.makeText(context,
								R.string.error_ActionErr, Toast.LENGTH_LONG)
								.show();
						Utility.cancelWaitDialog();
					}
					return;
				} catch (Exception e) {
					Utility.printStackTrace(e);
					return;
				}
			} else {
				if (!inBackground) {
					Toast.makeText(context,
							R.string.setting_version_updated,
							Toast.LENGTH_LONG).show();
				}
			}
		}
		if (!inBackground) {
			Utility.cancelWaitDialog();
		}
	}

	/**
	 * Cancelling only logs; no toast is shown and no dialog is touched.
	 */
	protected void onCancelled() {
		super.onCancelled();
		Utility.println("AsyncTaskRequest Canceled");
	}
}
