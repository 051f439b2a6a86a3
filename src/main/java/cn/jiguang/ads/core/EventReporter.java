/*
 * Sends analytics and ad-event records to their configured URLs on one background handler thread,
 * keeping each record on disk until the server accepts it. The async entry points post work
 * through getHandler, which rebuilds the thread and handler when needed. The saveAndReport methods
 * write one file per record, send it, and delete the file only on success; reportHistory later
 * resends the surviving files in size-capped batches. Every send goes through postReport, which
 * wraps the records with device and app fields, compresses and encrypts the body, signs it and
 * tries up to three times.
 */
package cn.jiguang.ads.core;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;

import cn.jiguang.ads.base.global.JAdGlobal;
import cn.jiguang.ads.base.handler.JHandler;
import cn.jiguang.ads.base.handler.JHandlerThread;
import cn.jiguang.ads.base.handler.JRunnable;
import cn.jiguang.ads.base.log.JAdLogger;
import cn.jiguang.ads.base.log.Logger;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 负责上报数据，并保留离线数据
 */
public class EventReporter {

    private final static String TAG = "JUnionReporter";

    public static EventReporter instance;

    /**
     * Replaced only by getHandler, together with handlerThread, so it is always read through that
     * method.
     */
    public JHandler handler;

    public JHandlerThread handlerThread;

    /**
     * Lazily creates the shared instance; the inner test keeps racing threads from building two.
     */
    public static EventReporter getInstance() {
        if (instance == null) {
            synchronized (EventReporter.class) {
                if (instance == null) {
                    instance = new EventReporter();
                }
            }
        }
        return instance;
    }

    /**
     * synchronized so two threads cannot start or replace the thread at once. A missing or
     * terminated thread is replaced by a new one. Starting a NEW thread also clears handler,
     * because the old handler is bound to the previous thread's looper, and a fresh JHandler is
     * then built on the current looper.
     */
    public final synchronized JHandler getHandler(Context context) {
        if(handlerThread == null || handlerThread.getState() == Thread.State.TERMINATED){
            handlerThread = new JHandlerThread("J-AD_REPORTER");
        }

        if(handlerThread.getState() == Thread.State.NEW){
            handlerThread.start();
            handler = null;
        }

        if(handler == null){
            handler = new JHandler(context, handlerThread.getLooper());
        }

        return handler;
    }

    /**
     * 上传sdk上报打点信息 (子线程)
     */
    public void reportAnalytics(final Context context, final JSONObject jsonObject) {
        // All four async methods share one pattern. The inner catch keeps a failing report from
        // escaping on the handler thread, and the outer catch covers failure to get or post to the
        // handler; neither catch retries.
        try {
            getHandler(context).post(new JRunnable() {
                @Override
                public void JRun() {
                    try {
                        saveAndReportAnalytics(context, jsonObject);
                    } catch (Throwable e) {
                        Logger.w(TAG, "reportAnalytics failed, error: " + e.getMessage());
                    }
                }
            });
        } catch (Throwable e) {
            Logger.w(TAG, "reportAnalytics failed, error: " + e.getMessage());
        }
    }

    /**
     * Resends stored files from the analysis folder. It runs on the same handler thread as live
     * reports, so the two run one after another.
     */
    public void reportAnalyticsHistory(Context context) {
        try {
            getHandler(context).post(new JRunnable() {
                @Override
                public void JRun() {
                    try {
                        reportHistory(context, "analysis", AdConfig.getAnalysisUrl(context));
                    } catch (Throwable e) {
                        Logger.w(TAG, "reportAnalyticsHistory failed, error: " + e.getMessage());
                    }
                }
            });
        } catch (Throwable e) {
            Logger.w(TAG, "reportAnalyticsHistory failed, error: " + e.getMessage());
        }
    }

    /**
     * 上传广告行为事件信息
     */
    public void reportEventAsync(final Context context, final ReportBuilder event) {
        try {
            getHandler(context).post(new JRunnable() {
                @Override
                public void JRun() {
                    try {
                        saveAndReportEvent(context, event);
                    } catch (Throwable e) {
                        Logger.w(TAG, "reportEventByThread failed, error: " + e.getMessage());
                    }
                }
            });
        } catch (Throwable e) {
            Logger.w(TAG, "reportEventByThread failed, error: " + e.getMessage());
        }
    }

    /**
     * 上传历史上报广告事件信息
     */
    public void reportEventHistory(Context context) {
        // Works like the analytics history pass, but for the event folder and the event URL.
        try {
            getHandler(context).post(new JRunnable() {
                @Override
                public void JRun() {
                    try {
                        reportHistory(context, "event", AdConfig.getEventUrl(context));
                    } catch (Throwable e) {
                        Logger.w(TAG, "reportEventHistory failed, error: " + e.getMessage());
                    }
                }
            });
        } catch (Throwable e) {
            Logger.w(TAG, "reportEventHistory failed, error: " + e.getMessage());
        }
    }

    public final void saveAndReportAnalytics(Context context, JSONObject jsonObject) {
        String url = AdConfig.getAnalysisUrl(context);
        if (jsonObject == null || jsonObject.length() == 0) {
            Logger.d(TAG, "reportAnalytics failed, because content is empty");
            return;
        }

        // 将埋点数据写入文件
        String folder = ReportFileStore.getInstance().getReportDir(context);
        // The record is written to disk before sending, so a failed send leaves the file for
        // reportHistory; it is deleted only when sendReport returns 0. If the write fails, nothing
        // is sent at all.
        File file = ReportFileStore.getInstance().writeReportFile(context,
                folder, "analysis", UUID.randomUUID().toString(), jsonObject.toString()
        );
        if (file == null) {
            return;
        }

        Logger.d(TAG, "write to file:" + file.getAbsolutePath());

        int result = sendReport(context, url, jsonObject);
        if (result != 0) {
            Logger.w(TAG, "reportAnalytics failed, result: " + result);
        } else {
            Logger.d(TAG, "delete file:" + file.getAbsolutePath());
            file.delete();
        }
    }

    /**
     * 保存并上报广告事件信息
     */
    public final void saveAndReportEvent(Context context, ReportBuilder event) {
        String url = AdConfig.getEventUrl(context);
        JSONObject object = packageEvent(context, event);
        // packageEvent returns null on any exception, and this check treats that like an empty
        // record.
        if (object == null || object.length() == 0) {
            Logger.d(TAG, "reportEvent failed, because content is empty");
            return;
        }

        // 将埋点数据写入文件
        String folder = ReportFileStore.getInstance().getReportDir(context);
        File file = ReportFileStore.getInstance().writeReportFile(context,
                folder, "event", UUID.randomUUID().toString(), object.toString()
        );
        if (file == null) {
            return;
        }

        Logger.d(TAG, "write to file:" + file.getAbsolutePath());

        int result = sendReport(context, url, object);
        if (result != 0) {
            Logger.w(TAG, "reportEvent failed, result: " + result);
        } else {
            Logger.d(TAG, "delete file:" + file.getAbsolutePath());
            file.delete();
        }
    }

    /**
     * Flattens a ReportBuilder into one event record. time is in seconds; duration is added only
     * when positive, url_result only alongside a non-empty url, feedback only when non-empty, and
     * use_queue 1 only for render type 0. Any exception, such as a null ad info, yields null.
     */
    public final JSONObject packageEvent(Context context, ReportBuilder event) {
        try {
            JSONObject object = new JSONObject();
            object.put("id", event.getAdInfo().getId());
            object.put("time", System.currentTimeMillis() / 1000L);
            object.put("version", JAdGlobal.getSDKVersionName(context));
            object.put("l_version", JAdGlobal.getLocalSdkVersionName());
            object.put("sequence", event.getAdInfo().getSequence());
            object.put("render", event.getAdInfo().getRenderType());
            object.put("result", event.getResult());
            object.put("page", event.getPage());
            object.put("ad_code_name", event.getAdInfo().getCodeName());
            object.put("ad_code_id", event.getAdInfo().getAdPositionId());
            if (event.getDuration() > 0) {
                object.put("duration", event.getDuration());
            }
            if (!TextUtils.isEmpty(event.getUrl())) {
                object.put("url", event.getUrl());
                object.put("url_result", event.getUrlResult());
            }
            if (!TextUtils.isEmpty(event.getFeedback())) {
                object.put("feedback", event.getFeedback());
            }
            if (event.getAdInfo().getRenderType() == 0) {
                object.put("use_queue", 1);
            }

            JSONObject info = new JSONObject();
            info.put("core_version", CoreBridgeHelper.getCoreVersion(context));
            object.put("sdk_info", info);

            return object;
        } catch (Throwable e) {
            Logger.w(TAG, "packageEvent failed " + e.getMessage());
        }
        return null;
    }

    /**
     * Wraps the records array with platform, device and app fields. On failure it returns null,
     * which makes postReport throw into its catch and return -1.
     */
    public final JSONObject wrapRequest(Context context, JSONArray array) {
        try {
            JSONObject object = new JSONObject();
            object.put("platform", "a");
            object.put("platform_version", Build.VERSION.RELEASE);
            object.put("uid", CoreBridgeHelper.getUid(context));
            object.put("brand", Build.BRAND);
            object.put("product", Build.PRODUCT);
            object.put("app_id", context.getPackageName());
            object.put("app_key", CoreBridgeHelper.getAppKey(context));
            object.put("app_channel", CoreBridgeHelper.getChannelId(context));
            object.put("app_version", SystemUtil.getAppVersionName(context, context.getPackageName()));
            object.put("content", array);

            return object;
        } catch (Throwable e) {
            Logger.w(TAG, "wrap failed " + e.getMessage());
        }
        return null;
    }

    /**
     * Sends one record as a one-element array, the same wire shape reportHistory uses for its
     * batches.
     */
    public final int sendReport(Context context, String url, JSONObject object) {
        JSONArray array = new JSONArray();
        array.put(object);
        return postReport(context, url, array);
    }

    public final int postReport(Context context, String url, JSONArray array) {
        try {
            // 数据打包
            JSONObject bodyInfo = wrapRequest(context, array);
            JAdLogger.i(TAG, "request url:" + url + ", reportJSON:" + Logger.toLogString(bodyInfo));

            // The wrapper's JSON bytes are gzip-compressed and then passed through encryptBytes.
            // The signature below hashes this final body, so compression and encryption must
            // happen before signing.
            byte[] body = CryptoUtils.encryptBytes(CryptoUtils.gzipCompress(bodyInfo.toString().getBytes()), "REPLACE_ME_KEY16", "REPLACE_ME_KEY16");
            String timestamp = String.valueOf(System.currentTimeMillis() / 1000L);
            String md5Hex = CryptoUtils.md5Mid16(body);
            // key is md5Mid16OfString of the seconds timestamp and the body's md5Mid16 joined by a
            // colon. authorization is Base64 of appKey:key, URL-safe and without line breaks. The
            // same timestamp goes in its own header, so the two must match.
            String key = CryptoUtils.md5Mid16OfString(timestamp + ":" + md5Hex);
            String authData = CoreBridgeHelper.getAppKey(context) + ":" + key;
            String auth = Base64.encodeToString(authData.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP);

            Map<String, String> header = new HashMap<>();
            header.put("timestamp", timestamp);
            header.put("authorization", auth);
            header.put("content-type", "application/octet-stream");

            // 数据上传
            HttpRequester requester = new HttpRequester();
            // Up to three attempts: a null response, a non-200 status and a result other than 0
            // each use one. A 200 whose body is not an integer throws NumberFormatException, which
            // ends the loop at once through the catch with -1. Example: replies "1", "1", "0"
            // return 0 on the third try.
            int maxTry = 3;
            int repeat = 0;
            while (repeat < maxTry) {
                Pair<Integer, String> response = requester.request(context, "POST", url,
                        header, body);
                if (response == null) {
                    repeat++;
                    continue;
                }

                int responseCode = response.first;
                String responseMsg = response.second;
                Logger.d(TAG, "response code:" + responseCode + ", message:" + responseMsg);
                if (responseCode == 200) {
                    int result = Integer.parseInt(responseMsg);
                    if (result == 0) {
                        return 0;
                    }
                }
                repeat++;
            }

            return -1;
        } catch (Throwable e) {
            Logger.w(TAG, "report failed " + e.getMessage());
            return -1;
        }
    }

    /**
     * synchronized so direct calls and handler-posted passes cannot send and delete the same files
     * at once.
     */
    public final synchronized void reportHistory(Context context, String fileFolder, String url) {
        String reportDir = ReportFileStore.getInstance().getReportDir(context);
        String historyDir = reportDir + File.separator + fileFolder;  // 区分了不同大类别的desc
        File historyFolder = new File(historyDir);
        // A missing folder ends the pass, and so does an empty listing; listFiles returns null
        // when the path is not a readable directory.
        if (!historyFolder.exists()) {
            Logger.d(TAG, "reportHistory failed, because " + fileFolder + " folder is empty");
            return;
        }

        // 获取上报文件目录，循环读取数据
        File[] files = historyFolder.listFiles();
        if (files == null || files.length == 0) {
            Logger.d(TAG, "reportHistory failed, because " + fileFolder + " files is empty");
            return;
        }

        // Batches are capped by on-disk size: a batch is posted once the summed file lengths reach
        // 128 KiB (131072 bytes), or at the last listed file. Example: files of 100 KiB and 40 KiB
        // reach 140 KiB on the second file and go out together.
        JSONArray array = new JSONArray();
        List<File> batchFiles = new ArrayList<>();
        int size = 0;
        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            // An entry named analysis is passed over rather than read as a record.
            if (TextUtils.equals(file.getName(), "analysis")) {
                continue;
            }

            String content = ReportFileStore.getInstance().readReportFile(context, file);
            if (TextUtils.isEmpty(content)) {
                continue;
            }

            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(content);
            } catch (Throwable e) {
                // a file that is not JSON is never sent
                file.delete();
            }

            if (jsonObject != null) {
                batchFiles.add(file);
                // size sums file.length(), so the cap counts bytes on disk, not the length of the
                // JSON text.
                size += file.length();

                array.put(jsonObject);

                if (size >= 1024 * 128 || i == files.length - 1) {
                    int result = postReport(context, url, array);
                    array = new JSONArray();
                    // On success the batch's files are deleted. On failure they are only dropped
                    // from the list, so they stay on disk for a later pass.
                    if (result == 0) {
                        for (File sent : batchFiles) {
                            sent.delete();
                        }
                        batchFiles.clear();
                    } else {
                        batchFiles.clear();
                    }
                    size = 0;
                }
            }
        }
        // The last file listed may have been passed over, leaving the batch unsent.
        if (array.length() > 0 && postReport(context, url, array) == 0) {
            for (File sent : batchFiles) {
                sent.delete();
            }
        }
    }
}
