/*
 * Loads bitmaps from a URL or a file, shrinks them to fit a box, compresses them to JPEG bytes and
 * looks up image file paths through the media content provider. Both shrink paths end in
 * zoomBitmap(Bitmap, ...), which keeps the aspect ratio and never enlarges.
 */
package shopowner.taobao.com.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * 图片工具
 */
public class ImageUtil {
    /** 下载图片，thumbSize&gt;0时缩小到不超过该边长 */
    public static Bitmap getHttpBitmap(String url, int thumbSize) {
        // Any failure, including the 15-second connect or read timeout or an undecodable body,
        // returns null.
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            InputStream in = conn.getInputStream();
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();
            conn.disconnect();
            if (bitmap != null && thumbSize > 0) {
                return zoomBitmap(bitmap, thumbSize, thumbSize, true);
            }
            return bitmap;
        } catch (Exception e) {
            Utility.printStackTrace(e);
            return null;
        }
    }

    /** 按比例缩小到不超过给定宽高（filter：平滑缩放），不需缩小时返回原图 */
    public static Bitmap zoomBitmap(Bitmap bitmap, int width, int height, boolean filter) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        // The smaller ratio makes both sides fit: 800×600 into 200×200 gives min(0.25, 0.333) =
        // 0.25, so 200×150.
        float scale = Math.min((float) width / w, (float) height / h);
        if (scale >= 1) {
            return bitmap;
        }
        // Each side is kept at one pixel or more: 1000×2 at 0.25 would be 250×0 and becomes 250×1.
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (w * scale)), Math.max(1, (int) (h * scale)), filter);
    }

    public static Bitmap zoomBitmap(String path, int width, int height) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // A bounds-only decode reads the size without allocating pixels.
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        int sample = 1;
        // The sample doubles while the image halved once more still reaches the width or the
        // height: 1600×1200 into 200×200 goes 2, 4, 8 (200 ≥ 200), stops at 16 (100, 75), decodes
        // 200×150, and the final zoom leaves it as is.
        while (opts.outWidth / (sample * 2) >= width || opts.outHeight / (sample * 2) >= height) {
            sample *= 2;
        }
        // Fresh options clear inJustDecodeBounds so the second decode returns pixels.
        opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(path, opts);
        return bitmap == null ? null : zoomBitmap(bitmap, width, height, true);
    }

    public static byte[] bitmap2Bytes(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // JPEG at quality 90; any alpha channel is lost, since JPEG has none.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** 媒体库中最新一张照片的路径，没有时返回null */
    public static String getLastNewPhoto(Context context) {
        // Sorted by DATE_ADDED descending, so the first row queryPath takes is the newest image.
        return queryPath(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.DATE_ADDED + " desc");
    }

    /** 图库返回的Uri对应的文件路径 */
    public static String getImagePath(Context context, Uri uri) {
        // A file: Uri already holds the path; any other scheme is queried for its DATA column.
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        return queryPath(context, uri, null);
    }

    /** 查询结果第一行的文件路径，没有时返回null */
    private static String queryPath(Context context, Uri uri, String sortOrder) {
        // Only the DATA column is requested, so column 0 is the file path.
        Cursor cursor = context.getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, sortOrder);
        if (cursor == null) {
            return null;
        }
        String path = null;
        if (cursor.moveToFirst()) {
            path = cursor.getString(0);
        }
        cursor.close();
        return path;
    }
}
