/*
 * Holds the state of one APK download (its url, sizes, status, notification text and the ad it
 * came from) and turns it to and from JSON. The file path comes from the md5 of the url inside the
 * jad_download folder, so the same url always maps to the same file. fromJson rebuilds every entry
 * as finished: status 7, progress 100 and the downloaded size equal to the file size.
 */
package cn.jiguang.ads.core;

import cn.jiguang.ads.base.global.JAdGlobal;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One APK download: where from, how far, and the ad it belongs to.
 */
public class DownloadInfo {
    public String url;
    public long fileSize;
    public long downloadedSize;
    // 2连接中 3下载中 4暂停 6取消 7完成 8失败
    public int status;
    /**
     * Percent done, 0 to 100; the notification's progress bar uses 100 as its maximum.
     */
    public int progress;
    public boolean supportRange;
    /**
     * Allows one retry of a connection that breaks mid-body; DownloadThread clears it after that
     * retry, so a second break fails the download.
     */
    public boolean retryEnabled = true;
    public String messageId;
    public String iconUrl;
    public String title;
    public String packageName;
    public AdInfo adInfo;

    public String getFilePath() {
        // Two infos with the same url share one file, so deleting through one removes the other's
        // bytes too.
        return FileUtils.getDirPath(JAdGlobal.getContext(), "jad_download") + CryptoUtils.md5HexOfString(url) + ".apk";
    }

    public void deleteFile() {
        new File(getFilePath()).delete();
        // Reset so the size no longer counts bytes of the removed file.
        downloadedSize = 0;
    }

    public AdInfo getAdInfo() {
        return adInfo;
    }

    /**
     * What a report about this download carries: its ad.
     */
    public AdInfo toReportData() {
        // Never null, so a report always gets an ad object, which is empty when the download has
        // none.
        return adInfo == null ? new AdInfo() : adInfo;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject().put("url", url).put("file_size", fileSize).put("title", title)
                .put("message_id", messageId).put("icon_url", iconUrl).put("package", packageName);
        // Only these ad fields are written; status and progress are not stored at all.
        if (adInfo != null) {
            json.put("ad_info", new JSONObject().put("id", adInfo.id).put("sequence", adInfo.sequence)
                    .put("position", adInfo.codeName).put("position_id", adInfo.adPositionId)
                    .put("render_type", adInfo.renderType));
        }
        return json;
    }

    public static DownloadInfo fromJson(JSONObject json) {
        DownloadInfo info = new DownloadInfo();
        info.url = json.optString("url");
        info.fileSize = json.optLong("file_size");
        info.downloadedSize = info.fileSize;
        info.status = 7;
        info.progress = 100;
        info.title = json.optString("title");
        info.messageId = json.optString("message_id");
        info.iconUrl = json.optString("icon_url");
        info.packageName = json.optString("package");
        info.adInfo = TransferTask.parseAdInfo(json.optJSONObject("ad_info"), null);
        return info;
    }
}
