/*
 * Reads and writes the finished downloads as one JSON object in the app's files folder, keyed like
 * the running tasks by the md5 of the url. Both methods are synchronized on the class, so a save
 * and a load never overlap, and a save rewrites the whole file from the map it is given.
 */
package cn.jiguang.ads.core;

import android.content.Context;

import cn.jiguang.ads.base.log.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONObject;

/**
 * The finished downloads, by the md5 of their url, kept in a file.
 */
public class DownloadInfoCache {

    public static synchronized LinkedHashMap<String, DownloadInfo> load(Context context) {
        LinkedHashMap<String, DownloadInfo> infos = new LinkedHashMap<>();
        File file = FileUtils.getFilesFile(context, "jad_download.cache");
        // No file yet gives an empty map, not null, so callers can iterate at once.
        if (file == null || !file.exists()) {
            return infos;
        }
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            JSONObject json = new JSONObject(new String(FileUtils.readAllBytes(in), "UTF-8"));
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                infos.put(key, DownloadInfo.fromJson(json.getJSONObject(key)));
            }
        } catch (Throwable e) {
            Logger.w("JDownloadInfoCache", "load failed " + e.getMessage());
        } finally {
            FileUtils.closeQuietly(in);
        }
        return infos;
    }

    public static synchronized void save(Context context, LinkedHashMap<String, DownloadInfo> infos) {
        try {
            JSONObject json = new JSONObject();
            for (String key : infos.keySet()) {
                // A failure while building the JSON is caught below before anything is written, so
                // the file keeps its old contents.
                json.put(key, infos.get(key).toJson());
            }
            FileUtils.writeString(FileUtils.getFilesFile(context, "jad_download.cache"), json.toString());
        } catch (Throwable e) {
            Logger.w("JDownloadInfoCache", "save failed " + e.getMessage());
        }
    }
}
