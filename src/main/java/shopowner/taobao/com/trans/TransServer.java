package shopowner.taobao.com.trans;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

import shopowner.taobao.com.util.Utility;

/**
 * 与服务器交互的应用层协议
 *
 */
public class TransServer {
    /**
     * Both timeouts are in milliseconds (15 seconds); CONNECTION_TIMEOUT is also reused as the
     * read timeout for downloads.
     */
    public static final int CONNECTION_TIMEOUT = 15 * 1000;
    public final static int SO_TIMEOUT = 15 * 1000;
    /**
     * Used both to encode the form parameters and to decode response bodies.
     */
    public final static String CHARSET = "UTF-8";
    private String serverAddress;

    /**
     * 实例化数据交互对象
     *
     * @param serverAddr 服务器地址
     */
    public TransServer(String serverAddr) {
        this.serverAddress = serverAddr;
    }

    /**
     * 实例化数据交互对象
     */
    public TransServer() {
    }

    /**
     * 发送一个请求到服务器
     *
     * @param request      请求内容
     * @param listener 请求结果侦听器
     */
    public void request(RequestPacket request,
                        final ResponseHandler listener) {
        String url = "http://" + this.serverAddress + "/" + request.action + ".aspx";

        HttpPost httpPost = new HttpPost(url);
        // Identifies the client by system version and app version, both read through Utility.
        httpPost.setHeader("User-Agent",
                "Android/" + Utility.getSystemVersionName() + " ZGZL/" + Utility.getVersionName());
        Utility.println("Request(" + Thread.currentThread().getId() + "):" + url);

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // Each value is turned into text with toString; this runs before the try block, so an
        // exception here reaches the caller rather than listener.onError.
        for (String key : request.arguments.keySet()) {
            params.add(new BasicNameValuePair(key, request.getArgument(key).toString()));
            Utility.println(key + "=" + request.getArgument(key).toString());
        }

        // Fresh parameters and a fresh client on each call, so no connection is reused between
        // requests.
        HttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, CONNECTION_TIMEOUT);
        HttpConnectionParams.setSoTimeout(httpParameters, SO_TIMEOUT);

        HttpClient client = new DefaultHttpClient(httpParameters);
        // From here on, encoding, protocol, timeout and I/O failures all go to the listener; a
        // null listener simply drops the result.
        try {
            HttpEntity entity = new UrlEncodedFormEntity(params, CHARSET);
            httpPost.setEntity(entity);
            HttpResponse response = client.execute(httpPost);
            // Only exactly 200 counts as success; any other status, including other 2xx codes,
            // becomes a ServerException carrying the code.
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                // The whole body is read into memory as one string before the listener sees it.
                String responseHTML = EntityUtils.toString(
                        response.getEntity(), CHARSET);

                Utility.println("Response(" + Thread.currentThread().getId()
                        + "):" + responseHTML);
                if (listener != null) {
                    listener.onReceive(this, responseHTML);
                }
            } else {
                Utility
                        .println("Response("
                                + Thread.currentThread().getId()
                                + "):Server error code:"
                                + response.getStatusLine()
                                .getStatusCode());
                if (listener != null) {
                    listener
                            .onError(
                                    this,
                                    new ServerException(
                                            "Server error code:"
                                                    + response
                                                    .getStatusLine()
                                                    .getStatusCode()));
                }
            }
        } catch (SocketTimeoutException e) {
            // A connect or read timeout is passed to onError unchanged, so the listener can tell
            // it apart by its type.
            e.printStackTrace();
            if (listener != null) {
                listener.onError(this, e);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (listener != null) {
                listener.onError(this, e);
            }
        } finally {
            // Runs on success and failure alike, releasing the connections of the client created
            // above.
            client.getConnectionManager().shutdown();
        }
    }

    /**
     * 读取远程Url内容
     *
     * @param url           HTTP请求地址
     * @param listener The result listener.
     */
    public void request(String url,
                        final ResponseHandler listener) {
        // GET variant: it sends no User-Agent header and calls the listener without a null check,
        // so a listener must be supplied.
        HttpGet httpGet = new HttpGet(url);

        HttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, CONNECTION_TIMEOUT);
        HttpConnectionParams.setSoTimeout(httpParameters, SO_TIMEOUT);

        HttpClient client = new DefaultHttpClient(httpParameters);
        Utility.println("Request(" + Thread.currentThread().getId() + "):" + url);
        try {
            HttpResponse response = client.execute(httpGet);
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                String responseHTML = EntityUtils.toString(response.getEntity(), CHARSET);
                listener.onReceive(this, responseHTML);
            } else {
                listener.onError(this, new ServerException("Server error code:" + response.getStatusLine().getStatusCode()));
            }
        } catch (UnsupportedEncodingException e) {
            Utility.printStackTrace(e);
            listener.onError(this, e);
        } catch (ClientProtocolException e) {
            Utility.printStackTrace(e);
            listener.onError(this, e);
        } catch (IOException e) {
            // SocketTimeoutException is an IOException, so timeouts end up here; exceptions of
            // other types are not caught and pass to the caller after finally.
            Utility.printStackTrace(e);
            listener.onError(this, e);
        } finally {
            client.getConnectionManager().shutdown();
        }
    }

    /**
     * 4 KB each; the in-memory Download allocates twice WRITE_BUFFER_SIZE, 8192 bytes.
     */
    private static final int WRITE_BUFFER_SIZE = 1024 * 4;
    private static final int READ_BUFFER_SIZE = 1024 * 4;

    /**
     * 从服务器下载文件
     *
     * @param url           文件的URL地址
     * @param listener The result listener.
     */
    public void Download(String url, ResponseHandler listener) {
        // Streams the resource without storing it; the same buffer is reused on every read, so a
        // listener that keeps data must copy it inside onArriveSlice.
        InputStream is = null;

        try {
            URLConnection cn = new URL(url).openConnection();
            cn.setConnectTimeout(CONNECTION_TIMEOUT);
            cn.setReadTimeout(CONNECTION_TIMEOUT);
            cn.connect();

            is = cn.getInputStream();
            // Is -1 when the server sends no length; then the final check 0 >= -1 still holds and
            // onReceive fires even if nothing was read.
            int totalSize = cn.getContentLength();
            int completedSize = 0;
            int count = 0;
            byte[] buffer = new byte[WRITE_BUFFER_SIZE * 2];
            int readSize = 0;
            while ((readSize = is.read(buffer)) >= 0) {
                // The stop flag is seen only after a read returns, so a blocked read can delay
                // stopping by up to the read timeout.
                if (listener.callStop) {
                    is.close();
                    listener.onStop(this, null);
                    return;
                }

                if (readSize != 0) {
                    completedSize += readSize;
                    // Slices are numbered from 1 and completedSize is the running byte total.
                    count++;
                    listener.onArriveSlice(this, totalSize, count, completedSize, buffer, readSize);
                }
            }

            // If the stream ends short, for example 500 of 1000 bytes, neither onReceive nor
            // onError is called.
            if (completedSize >= totalSize) {
                // The total goes to the listener as a number here, whereas the file variant sends
                // it as a string.
                listener.onReceive(this, totalSize);
            }
        } catch (MalformedURLException e) {
            Utility.printStackTrace(e);
            listener.onError(this, e);
        } catch (IOException e) {
            Utility.printStackTrace(e);
            listener.onError(this, e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Utility.printStackTrace(e);
                }
            }
        }
    }


    /**
     * 从服务器下载文件
     *
     * @param url           文件的URL地址
     * @param saveAs        保存到本地的路径
     * @param supperBreakpoint 是否支持断点续传
     * @param listener The result listener.
     */
    public void Download(String url, String saveAs, boolean supperBreakpoint, ResponseHandler listener) {
        InputStream is = null;
        FileOutputStream fs = null;

        try {
            URLConnection cn = new URL(url).openConnection();
            // Connect timeout is 10 seconds here, while the read timeout stays at 15.
            cn.setConnectTimeout(10 * 1000);
            cn.setReadTimeout(CONNECTION_TIMEOUT);
            // Stays 0 for a fresh download; when resuming it starts at the file's length, so
            // progress and totals cover the whole file.
            int completedSize = 0;  //当前写入文件的长度
            File file = new File(saveAs);
            if (supperBreakpoint) {
                if (file.exists() && file.length() > 0) {
                    completedSize = (int) file.length(); //文件的长度
                    Utility.println("Breakpoint start index:" + completedSize);
                    // With a 3000-byte partial file this asks for "bytes=3000-", the rest of the
                    // resource; HTTP header names are case-insensitive.
                    cn.setRequestProperty("RANGE", "bytes=" + completedSize + "-");
                }
            }
            cn.connect();

            is = cn.getInputStream();
            // If the server ignored the range and answered with anything other than 206 Partial
            // Content, a full body is coming, so the offset drops to 0 and the file will be
            // overwritten rather than appended.
            if (completedSize > 0 && cn instanceof HttpURLConnection
                    && ((HttpURLConnection) cn).getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
                completedSize = 0;
            }
            // A 206 response's length covers only the remaining bytes, so 7000 remaining plus 3000
            // on disk gives 10000; an unknown length (-1) makes the total one less than the bytes
            // on disk.
            int totalSize = cn.getContentLength() + completedSize;
            // The listener may reject the download after seeing type, size and last-modified time;
            // this happens before the file is opened, so an existing partial file is left
            // untouched.
            if (!listener.onContented(this, cn.getContentType(), totalSize, cn.getLastModified())) {
                listener.onStop(this, null);
                return;
            }

            // Appends exactly when resuming; otherwise any existing file is truncated.
            fs = new FileOutputStream(file, completedSize > 0);

            int readSize = 0;
            int count = 0;
            // 10240-byte buffer reused for every read, so listeners must copy slice bytes they
            // want to keep.
            byte[] buffer = new byte[10240];
            Utility.println("file totalSize:" + totalSize);

            while ((readSize = is.read(buffer)) >= 0) {
                // On stop, the bytes written so far stay in the file, and a later call with
                // resuming enabled continues from that length.
                if (!listener.isStop()) {
                    if (readSize != 0) {
                        fs.write(buffer, 0, readSize);
                        completedSize += readSize;
                        count++;

                        listener.onArriveSlice(this, totalSize, count,
                                completedSize, buffer, readSize);
                    }
                } else {
                    listener.onStop(this, null);
                    Utility.println("Breakpoint at completedSize=" + completedSize);
                    break;
                }
            }

            // After a stop onReceive is skipped, so onStop is the last callback; a stream that
            // ends short again produces no final callback.
            if (!listener.isStop()) {
                if (completedSize >= totalSize) {
                    listener.onReceive(this, String.valueOf(totalSize));
                }
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
            listener.onError(this, e);
        } catch (IOException e) {
            e.printStackTrace();
            listener.onError(this, e);
        } finally {
            // Reached on every path, including the early return after a rejected download.
            try {
                if (is != null) {
                    is.close();
                }
                if (fs != null) {
                    fs.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
