package shopowner.taobao.com;

import java.util.EventListener;

/**
 * 图片下载完成后的回调
 */
public abstract class OnImageDownloadedListener implements EventListener {
    /** 图片下载完成时调用 */
    public abstract void OnImageDownloaded(String url, String filePath, boolean succeed);
}
