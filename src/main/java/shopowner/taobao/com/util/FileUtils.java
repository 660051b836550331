/*
 * Static file helpers: existence checks, directory creation, external storage state, file names
 * from paths or URLs, recursive emptying of a directory and writing text.
 */
package shopowner.taobao.com.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import android.os.Environment;

/**
 * 文件工具
 */
public class FileUtils {
    public static boolean isFileExist(String path) {
        return path != null && new File(path).exists();
    }

    public static boolean createDir(String path) {
        File dir = new File(path);
        // True when the path already exists or was created now with any missing parents; a path
        // that exists as a plain file also gives true.
        return dir.exists() || dir.mkdirs();
    }

    /** SD卡是否可写 */
    public static boolean isSDWriteable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** URL或路径中最后一个/之后的文件名 */
    public static String getFileName(String path) {
        String name = path;
        int q = name.indexOf('?');
        if (q >= 0) {
            name = name.substring(0, q);
        }
        return name.substring(name.lastIndexOf('/') + 1);
    }

    /** 删除目录下的所有文件（含子目录内的文件） */
    public static void clearFiles(String path) throws IOException {
        // listFiles gives null when the path is missing or not a directory, which makes the call a
        // no-op.
        File[] files = new File(path).listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                // A subdirectory is emptied before its own delete, since File.delete fails on a
                // non-empty directory; the directory at path itself is kept and delete results are
                // ignored.
                clearFiles(f.getPath());
            }
            f.delete();
        }
    }

    public static void writeTextToFile(String path, String text, boolean append) {
        try {
            File file = new File(path);
            if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
            // append false overwrites the file; the text is encoded as UTF-8 and any IOException
            // is printed, not thrown.
            FileOutputStream out = new FileOutputStream(file, append);
            try {
                out.write(text.getBytes("UTF-8"));
            } finally {
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
