/*
 * Turns a JSON download entity into a type-4 transfer operation and runs it. parse fills the
 * fields, and checkTransfer rejects an empty url with 1801. transfer then goes through download,
 * which copies the fields into a DownloadInfo and hands it to DownloadNotifyHandler.
 */
package cn.jiguang.ads.core;

import android.content.Context;
import android.text.TextUtils;

import cn.jiguang.ads.base.log.Logger;

import org.json.JSONObject;

/**
 * Download: fetches the ad's APK with a progress notification and installs it.
 */
public class TransferOperationTypeFour extends TransferOperation {
    public String url;
    public String title;
    public String iconUrl;
    public String packageName;
    public AdInfo adInfo;

    /**
     * Reads a download entity: {message_id, title, icon_url, package, ad_info: {id, sequence,
     * position, position_id, render_type}}. Null when the text is not such JSON.
     */
    public static TransferOperationTypeFour parse(String entity) {
        try {
            JSONObject json = new JSONObject(entity);
            TransferOperationTypeFour operation = new TransferOperationTypeFour();
            operation.setType(4);
            operation.setPayload(new TransferData(json.optString("message_id")));
            // The url is read from the top level with the other fields; if it is absent it stays
            // empty and checkTransfer refuses it.
            operation.url = json.optString("url");
            operation.title = json.optString("title");
            operation.iconUrl = json.optString("icon_url");
            operation.packageName = json.optString("package");
            operation.adInfo = TransferTask.parseAdInfo(json.optJSONObject("ad_info"), null);
            return operation;
        } catch (Throwable e) {
            // Any failure, such as text that is not a JSON object, is logged and yields null
            // rather than a partly filled operation.
            Logger.w("TransferInfoDownload", "parse failed " + e.getMessage());
            return null;
        }
    }

    public TransferOperationTypeFour setUrl(String url) {
        this.url = url;
        return this;
    }

    public AdInfo getAdInfo() {
        return adInfo;
    }

    public int checkTransfer(Context context) {
        if (TextUtils.isEmpty(url)) {
            Logger.w("TransferInfoDownload", "can't transfer, because url is empty");
            return 1801;
        }
        return 0;
    }

    public int transfer(Context context) {
        return download(context);
    }

    /**
     * Starts the download, or leaves a running one of the same url alone.
     */
    public int download(Context context) {
        DownloadInfo info = new DownloadInfo();
        info.url = url;
        // Without a title, the last path segment names the download. A url ending in
        // /files/app.apk gives app.apk, and a url with no slash stays whole because -1 + 1 is 0.
        // The url must be non-null here.
        info.title = TextUtils.isEmpty(title) ? url.substring(url.lastIndexOf('/') + 1) : title;
        info.iconUrl = iconUrl;
        info.packageName = packageName;
        info.messageId = getPayload() == null ? "" : getPayload().getMessageId();
        info.adInfo = adInfo;
        DownloadNotifyHandler.getInstance(context).start(context, info);
        // Returns 0 whatever start does, so success here only means the download was handed over.
        return 0;
    }
}
