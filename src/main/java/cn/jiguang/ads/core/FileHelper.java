/*
 * Gives the library's jad folder inside the app's private files directory and reads a file as
 * UTF-8 text, turning a missing file or any read failure into an empty string.
 */
package cn.jiguang.ads.core;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;

/**
 * The library's own folder, and the files it reads from it.
 */
public class FileHelper {
    public static volatile FileHelper instance;

    public static FileHelper getInstance() {
        if (instance == null) {
            synchronized (FileHelper.class) {
                instance = new FileHelper();
            }
        }
        return instance;
    }

    public String getRootPath(Context context) {
        // Only the path is built; the folder is not created here.
        return context.getFilesDir().getAbsolutePath() + File.separator + "jad";
    }

    /**
     * The file's text, or "" when there is none.
     */
    public String readPackageIndex(Context context, File file) {
        // A missing path and a directory both give "", so callers cannot tell an empty file from
        // no file.
        if (file == null || !file.isFile()) {
            return "";
        }
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            return new String(FileUtils.readAllBytes(in), "UTF-8");
        } catch (Throwable e) {
            // Read and decoding failures give "" in the same way.
            return "";
        } finally {
            FileUtils.closeQuietly(in);
        }
    }
}
