/*
 * Sends a request packet built by the caller to the web server on a background thread and only
 * logs any error. The Activity is used only to look up error message strings.
 */
package shopowner.taobao.com;

import android.app.Activity;
import android.os.AsyncTask;

import shopowner.taobao.com.trans.RequestPacket;
import shopowner.taobao.com.trans.ResponseError;
import shopowner.taobao.com.trans.ResponseHandler;
import shopowner.taobao.com.trans.ResponsePacket;
import shopowner.taobao.com.trans.ServerException;
import shopowner.taobao.com.trans.TransServer;
import shopowner.taobao.com.util.Utility;

public class AsyncTaskRequestCheckIn extends
		AsyncTask<RequestPacket, Void, ResponsePacket> {
	private Activity context;

	public AsyncTaskRequestCheckIn(Activity context) {
		this.context = context;
	}

	@Override
	protected ResponsePacket doInBackground(RequestPacket... params) {
		// Only the first packet is sent; any further packets passed to execute are ignored.
		RequestPacket request = params[0];
		final ResponsePacket response = new ResponsePacket();
		TransServer server = new TransServer(MyApp.getWebServerHost());
		server.request(request, new ResponseHandler() {

			@Override
			public void onError(Object sender, Exception e) {
				response.Error = new ResponseError();
				// Exact class comparison: a subclass of ServerException is reported as a network
				// error.
				if (e.getClass().equals(ServerException.class)) {
					response.Error.ErrorCode = R.string.error_ServerErr;
					response.Error.ErrorMsg = context.getString(R.string.error_ServerErr);
				} else {
					response.Error.ErrorCode = R.string.error_NetWorkErr;
					response.Error.ErrorMsg = context.getString(R.string.error_NetWorkErr);
				}
			}

			@Override
			public void onReceive(Object sender, String responseHtml) {
				response.Error = ResponseError.parseJson(responseHtml);
				if (response.Error == null) {
					response.ResponseHTML = responseHtml;
				}
			}
		});
		return response;
	}

	@Override
	protected void onPostExecute(ResponsePacket result) {
		// A successful response is not used; only errors are logged.
		if (result.Error != null) {
			Utility.println("RequestCheckIn:"+result.Error);
		}
	}

	protected void onCancelled() {
		super.onCancelled();
		Utility.println("AsyncTaskRequestCheckIn Canceled");
	}

}
