/*
 * Static file helpers for SDK storage: existence checks, directory creation under the app's files
 * directory, and a cache-path chooser between external and internal storage. They also prune the
 * oldest entry, delete recursively, write strings or bytes to files, read whole streams and gzip
 * data. Many helpers catch their own failures and return false, an empty string or null instead of
 * throwing, while gzipCompress, readAvailableBytes and readAllBytes declare IOException.
 * getCachePath builds on getDirPath, deleteOldestFiles and getFilesFile. writeString goes through
 * writeBytes, which first creates the file and its parents with createFile.
 */
package cn.jiguang.ads.core;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import cn.jiguang.ads.base.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.zip.GZIPOutputStream;

public class FileUtils {


    public static boolean fileExists(String path) {
        // Null or empty paths count as missing, and an exception from the existence check is
        // logged and also yields false.
        if (TextUtils.isEmpty(path)) return false;
        boolean exists = false;
        try {
            exists = new File(path).exists();
        } catch (Throwable e) {
            Logger.w("FileUtils", "FileUtils e:" + e);
        }
        return exists;
    }

    /**
     * Removes at most one entry per call, the least recently modified, and only when the directory
     * holds more than maxNum entries; with maxNum 5 and 7 entries, one call leaves 6. A null dir
     * falls back to the files-directory child named root.
     */
    public static void deleteOldestFiles(Context context, String root, int maxNum, File dir) {
        if (dir == null) dir = getFilesFile(context, root);
        if (dir == null) return;
        if (dir.exists() && dir.isDirectory()) {
            File[] files = dir.listFiles();
            if (files != null && files.length > maxNum) {
                // Sorts newest first (larger lastModified before smaller), so the last element is
                // the oldest.
                Arrays.sort(
                    files, new Comparator<File>() {
                        public int compare(File file1, File file2) {
                            if (file1.lastModified() > file2.lastModified()) {
                                return -1;
                            } else if (file1.lastModified() < file2.lastModified()) {
                                return 1;
                            } else {
                                return 0;
                            }
                        }

                    }
                );
                // Files and subdirectories alike go through deleteRecursively.
                deleteRecursively(files[files.length - 1]);
            }
        }
    }

    /**
     * gzip 压缩字节数据
     *
     * @param data 字节数据
     */
    public static byte[] gzipCompress(byte[] data) throws IOException {
        // Null or empty input is returned unchanged rather than compressed.
        if (data == null || data.length == 0) return data;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GZIPOutputStream gzip = null;
        try {
            gzip = new GZIPOutputStream(out);
            gzip.write(data);
            // Closing the gzip stream before toByteArray writes the remaining compressed data and
            // the gzip trailer; reading the bytes out first would give an incomplete stream.
            gzip.close();
            return out.toByteArray();
        } finally {
            closeQuietly(out);
            closeQuietly(gzip);
        }
    }

    // 按 available() 的长度一次性读取流, 返回字节数组
    public static byte[] readAvailableBytes(InputStream in) throws IOException {
        if (in == null) {
            throw new IOException("InputStream is null");
        }
        // The buffer is sized by what available() reports at this moment and filled by a single
        // read call; the stream is left open.
        byte[] buffer = new byte[in.available()];
        in.read(buffer);
        return buffer;
    }


    public static String getFileExtension(String path) {

        if (TextUtils.isEmpty(path)) return "";
        try {
            String newPath = path;
            // The query string is cut only when '?' appears after index 0; for "a/b.apk?v=1.2" the
            // result is ".apk", dot included.
            int index = newPath.indexOf("?");
            if (index > 0) {
                newPath = newPath.substring(0, index);
                if (TextUtils.isEmpty(newPath)) {
                    return "";
                }
            }
            // With no dot, lastIndexOf gives -1 and substring throws; the catch turns that into an
            // empty string.
            return newPath.substring(newPath.lastIndexOf("."));
        } catch (Throwable e) {
        }
        return "";
    }


    public static String getDirPath(Context context, String file) {

        try {
            File dir = getFilesFile(context, file);
            if (dir == null) {
                Logger.w("FileUtils", file + " can't be null");
                return "";
            }
            // A plain file sitting at the directory's path is deleted so mkdirs can create the
            // directory there.
            if (dir.isFile()) {
                dir.delete();
            }
            if (!dir.exists()) {
                dir.mkdirs();
            }
            // The path ends with a separator so callers can append a file name directly; any
            // failure gives an empty string.
            return dir.getAbsolutePath() + File.separator;
        } catch (Throwable e) {

        }
        return "";
    }

    public static String getCachePath(Context context, String file, String content, int maxCount) {
        // Returns null only for a null context; otherwise it gives a directory path ending in a
        // separator, or an empty string if even the internal fallback fails.
        if (null == context) {
            return null;
        }
        try {
            if (SystemUtil.isSdcardMounted()) {
                // With external storage mounted, the path is the pictures directory plus file,
                // content is not used and nothing is pruned.
                String path = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath() + File.separator + file + File.separator;
                File dir = new File(path);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                return path;
            } else {
                // Internal storage: first trim the oldest entry under file, then ensure the
                // file/content directory exists.
                deleteOldestFiles(context, file, maxCount, null);
                return getDirPath(context, file + File.separator + content);

            }
        } catch (Throwable throwable) {
            // Any failure on the external branch, such as getExternalFilesDir returning null,
            // falls back to the internal directory without pruning.
            return getDirPath(context, file + File.separator + content);
        }
    }

    /**
     * Returns whether the top-level file or directory was deleted; a missing file gives false, and
     * a null argument raises an exception that is caught and also gives false.
     */
    public static boolean deleteRecursively(File file) {
        try {
            if (file.exists()) {
                if (file.isFile()) {
                    return file.delete();
                }

                String[] files = file.list();
                if (null != files) {
                    for (String name : files) {
                        File child = new File(file, name);
                        if (child.isDirectory()) {
                            deleteRecursively(child);
                        } else {
                            child.delete();
                        }
                    }
                }

                // The directory is deleted only after its children, since deleting a non-empty
                // directory fails.
                return file.delete();
            } else {
                return false;
            }

        } catch (Exception e) {
            Logger.e("FileUtils", "Delete dir error");
        }

        return false;
    }

    public static void createFile(File file) {
        // Missing parents are created before createNewFile; creation failures are swallowed, so
        // callers must check the file afterwards.
        if (file != null && !file.exists()) {
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            try {
                file.createNewFile();
            } catch (Throwable e) {
            }
        }
    }

    /**
     * file need be a file path not directory
     */
    public static boolean writeString(File file, String content) {
        try {
            // Null content becomes null bytes, which writeBytes(File, ...) turns into an empty
            // file.
            byte[] bytes = (content != null) ? content.getBytes("UTF-8") : null;
            return writeBytes(file, bytes);
        } catch (Throwable e) {
            Logger.w("FileUtils", "getBytes exception:" + e);
        }
        return false;
    }

    /**
     * file need be a file path not directory
     */
    public static boolean writeBytes(String path, byte[] bytes) {
        // Unlike the File overload, this one writes nothing and returns false for null or empty
        // bytes.
        return (bytes != null && bytes.length > 0) ? writeBytes(new File(path), bytes) : false;
    }


    public static boolean writeBytes(File dir, byte[] bytes) {
        // Rejects null and existing directories; an existing file is truncated and overwritten by
        // the FileOutputStream.
        if (dir == null || dir.isDirectory()) {
            Logger.w("FileUtils", "file should not be null or a directory");
            return false;
        }
        boolean result = false;
        FileOutputStream fos = null;
        try {
            if (null == bytes) {
                bytes = new byte[0];
            }
            createFile(dir);
            fos = new FileOutputStream(dir);
            fos.write(bytes);
            result = true;
        } catch (Throwable e) {
            Logger.w("FileUtils", "save to file exception:" + e + " path = " + dir.getAbsolutePath());
        } finally {
            FileUtils.closeQuietly(fos);
        }
        return result;
    }

    // 读取流, 不使用available()方法, 容易造成错误读取, 分段读取占用内存
    // 不关闭流, 返回字节数组
    public static byte[] readAllBytes(InputStream in) throws IOException {
        if (in == null) {
            throw new IOException("InputStream is null");
        }
        ByteArrayOutputStream baos = null;
        try {
            baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            // Loops on 1 KB reads until read returns -1, copying only the len bytes each read
            // filled.
            while ((len = in.read(buffer)) != -1) {
                baos.write(buffer, 0, len);
            }
            return baos.toByteArray();
        } finally {
            FileUtils.closeQuietly(baos);
        }
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                // Only IOException is swallowed; other exceptions from close still propagate.
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * 返回 files 目录下的子文件，取不到 files 目录时返回 null
     *
     * @param context   上下文
     * @param childFile 子目录
     */
    public static File getFilesFile(Context context, String childFile) {
        if (context != null) {
            File dir = context.getFilesDir();
            if (dir != null) {
                return new File(dir, childFile);
            }
        }
        Logger.w("FileUtils", "can't get file :" + childFile);
        return null;
    }
}
