/*
 * Shows an image from an http URL and keeps a disk copy under MyApp.APP_DIR. The cache file name
 * is the MD5 of the lowercased URL plus ".img". autoDownload shows any cached file at once and,
 * unless refreshRemote is false, starts a background task that fetches the image again only when
 * the remote length differs from the cached file's length. The static requestHistorys map is
 * shared by every instance and keeps one URL from being fetched twice at the same time or again
 * after a success. On success, the image is set only if the view still holds the same URL, and any
 * listener is told either way.
 */
package shopowner.taobao.com;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import shopowner.taobao.com.util.FileUtils;
import shopowner.taobao.com.util.ImageUtil;
import shopowner.taobao.com.util.StringUtils;
import shopowner.taobao.com.util.Utility;
import shopowner.taobao.com.util.WebUtils;

public class AutoImageView extends ImageView {
	/**
	 * Only the keys matter; values are always null. It holds URLs and cache paths. A URL is
	 * removed only when its fetch fails or the remote length is unknown, and cache paths are never
	 * removed here.
	 */
	public static Map<String, Object> requestHistorys = Collections.synchronizedMap(new HashMap<String, Object>());
    /**
     * Passed unchanged to ImageUtil.getHttpBitmap.
     */
    private int thumbSize=0;
	private boolean refreshRemote = true;
	private String url;
	private AsyncTaskRequest task = null;

	private OnImageDownloadedListener onImageDownloadedListener;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public AutoImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public int getThumbSize() {
		return this.thumbSize;
	}

	public void setThumbSize(int size) {
		this.thumbSize = size;
	}

	public boolean isRefreshRemote() {
		return refreshRemote;
	}

	public void setRefreshRemote(boolean needRemote) {
		this.refreshRemote = needRemote;
	}

	public void setOnImageDownloadedListener(OnImageDownloadedListener listener) {
		onImageDownloadedListener = listener;
	}

	public OnImageDownloadedListener getOnImageDownloadedListener() {
		return this.onImageDownloadedListener;
	}

	public synchronized void autoDownload() {
		if (url == null
				|| !url.toLowerCase().startsWith("http://")) {
            return;
		}
		String cacheFile = MyApp.APP_DIR + StringUtils.MD5Encode(url.toLowerCase())
				+ ".img";
		if(FileUtils.isFileExist(cacheFile)) {
			setImageSrc(cacheFile);
			if(this.isRefreshRemote() == false) {
				return;
			}
		}
		if (requestHistorys.containsKey(url)) {
			Utility.println("cancel download when in history:" + url);
		} else {
			task = new AsyncTaskRequest();
			// The URL is recorded before the task runs, so another call for it from any view is
			// skipped until this fetch fails.
			this.addHistory(url);
			task.execute(url, cacheFile);
		}
	}
	
	public void setImageSrc(String src) {
		Drawable d = BitmapDrawable.createFromPath(src);
		setImageDrawable(d);
	}

	class AsyncTaskRequest extends AsyncTask<String, Void, String[]> {
		protected String[] doInBackground(String... params) {
			String[] response = null;
			String url = params[0];
			String cacheFile = params[1];
			addHistory(cacheFile);
			// skip the download when the cached file has the same length as the remote one
			if (FileUtils.isFileExist(cacheFile)) {
				// A negative length means the size could not be read. The URL is released from the
				// history and the cached image is kept.
				long remoteFileLen = WebUtils.requestContentLength(url);
				if(remoteFileLen < 0) {
					requestHistorys.remove(url);
					return response;
				}
				File f = new File(cacheFile);
				long localFileLen = f.length();
				// For example, a remote length of 20480 and a local length of 20480 skip the
				// download entirely.
				if (remoteFileLen == localFileLen) {
					return response;
				}
			}

			// Whatever the source format, the bitmap is saved as JPEG at quality 90, overwriting
			// the cache file.
			Bitmap bitmap = ImageUtil.getHttpBitmap(url,thumbSize);
			if (bitmap != null) {
				try {
					FileOutputStream out = new FileOutputStream(cacheFile);
					bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
					out.close();
					bitmap.recycle();
					response = new String[] { url, cacheFile };
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
			}
			// Removing the URL after a failure lets a later autoDownload try again.
			if (response == null) {
				requestHistorys.remove(url);
			}
			return response;
		}

		protected void onPostExecute(String[] result) {
			if(result != null) {
				String url = result[0];
				String cacheFile = result[1];
				boolean isSet = false;
				// The view may have been given another URL while the task ran, so the image is set
				// only on a match. isSet tells the listener which case happened.
				if (url.equals(getUrl())) {
					setImageSrc(cacheFile);
					isSet = true;
				}
				if(onImageDownloadedListener != null) {
					onImageDownloadedListener.OnImageDownloaded(url, cacheFile, isSet);
				}
			}
		}
		protected void onCancelled() {
			super.onCancelled();
		}
	}

	private void addHistory(String filePath) {
		// Locking on the synchronized map's own monitor makes the check and the put one atomic
		// step against other threads.
		synchronized (requestHistorys) {
			if (!requestHistorys.containsKey(filePath)) {
				requestHistorys.put(filePath, null);
			}
		}
	}
}
