/*
 * Reads and writes the device's preferred APN through the telephony carriers content provider, and
 * checks Wi-Fi state through ConnectivityManager; all methods are static and keep no state between
 * calls.
 */
package shopowner.taobao.com.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

public class ApnUtil {
	public static final String APN_ID = "apn_id";
	/**
	 * Points at the preferred-APN row; both the setter and the getter go through it.
	 */
	private static Uri PREFERRED_APN_URI = Uri.parse("content://telephony/carriers/preferapn");
	private static final int ID_INDEX = 0;

	public static void setSelectedApnKey(Context ctx, String key) {
		ContentResolver resolver = ctx.getContentResolver();
		ContentValues values = new ContentValues();
		values.put(APN_ID, key);
		// Writes the key into the apn_id column of the preferred row, making that APN entry the
		// preferred one.
		resolver.update(PREFERRED_APN_URI, values, null, null);
	}

	public static String getWapAPN(Context ctx) {
		String result = null;
		// Asks for the row marked current=1; the resolver may return a null cursor, which is
		// checked below.
		Cursor cursor_current = ctx.getContentResolver().query(PREFERRED_APN_URI, null, "current=1", null, null);
		if (cursor_current != null) {
			if (cursor_current.moveToFirst()) {
				String proxy = cursor_current.getString(cursor_current.getColumnIndex("proxy"));
				String apn = cursor_current.getString(cursor_current.getColumnIndex("apn"));
				String port = cursor_current.getString(cursor_current.getColumnIndex("port"));
				String current = cursor_current.getString(cursor_current.getColumnIndex("current"));

				Utility.println("apn=" + apn + ",proxy=" + proxy + ",port=" + port + ", current=" + current);

				// Only "cmwap" or "uniwap", compared without regard to case, produce a result,
				// returned in lower case; any other APN, or no row, gives null.
				if (apn != null && (apn.toLowerCase().equals("cmwap")
						|| apn.toLowerCase().equals("uniwap"))) {
					result = apn.toLowerCase();
				}
			}
			cursor_current.close();
		}
		return result;
	}

    /**
     * 判断当前网络是否是wifi网络
     *
     * @param context
     * @return boolean
     */
    public static boolean usingWifi(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo.State wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
                .getState();

        // Both a connected and a still-connecting Wi-Fi link count as using Wi-Fi.
        if (NetworkInfo.State.CONNECTED.equals(wifi) || NetworkInfo.State.CONNECTING.equals(wifi)) {
            return true;
        }
        return false;
    }
}
