/*
 * Opens a GET connection using the TransServer timeouts and returns the declared response length.
 * Any status other than 200 and any exception return -1, as does a response without a known
 * length, where getContentLength itself gives -1. The connection is always disconnected in
 * finally.
 */
package shopowner.taobao.com.util;

import java.net.HttpURLConnection;
import java.net.URL;

import shopowner.taobao.com.trans.TransServer;

/**
 * 网络工具
 */
public class WebUtils {
    /**
     * 取得URL内容的长度（旺旺在线状态由返回内容长度区分），失败返回-1
     */
    public static long requestContentLength(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TransServer.CONNECTION_TIMEOUT);
            conn.setReadTimeout(TransServer.SO_TIMEOUT);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return -1;
            }
            return conn.getContentLength();
        } catch (Exception e) {
            Utility.printStackTrace(e);
            return -1;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
