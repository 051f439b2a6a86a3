/*
 * Drives one file download. An optional connection step learns the size and range support, then a
 * single DownloadThread fetches the file. Results go out as numbered messages to a Handler and as
 * numbered report events. start, pause, resume and cancel are called from outside, while
 * ConnectTask and DownloadThread call back through the listener methods. Each thread callback
 * records its own slot in threadStates and acts for the whole task only once every slot is
 * finished or in that same state. The one DownloadInfo object is changed in place and posted with
 * every update.
 */
package cn.jiguang.ads.core;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import cn.jiguang.ads.base.global.JAdGlobal;
import cn.jiguang.ads.base.log.Logger;

import java.io.File;
import java.util.LinkedHashMap;

public class DownloadTask implements ConnectTask.ConnectListener, DownloadThread.DownloadThreadListener {

    /**
     * 下载信息
     */
    public final DownloadInfo info;

    /**
     * Receives every update posted by notifyUpdate; message.what is the event code and message.obj
     * is the shared info.
     */
    public final Handler handler;

    /**
     * 暂停标记
     */
    public volatile boolean paused = false;

    /**
     * 取消任务标记
     */
    public volatile boolean canceled = false;

    /**
     * Set only by start when the size is unknown; pause, resume and cancel check it for null
     * because a task that skips the connection never has one.
     */
    public ConnectTask connectTask;

    /**
     * 下载线程组
     */
    public DownloadThread[] downloadThreads;

    /**
     * 线程信息状态
     */
    public int[] threadStates;

    /**
     * Time of the last progress recomputation in onProgressChanged; starting at 0 lets the first
     * progress callback through.
     */
    public long lastNotifyTime = 0L;

    public Context context;

    public DownloadTask(Context context, DownloadInfo info, Handler handler) {
        this.info = info;
        this.handler = handler;
        this.context = context;
    }

    /**
     * 通知更新
     */
    public final void notifyUpdate(DownloadInfo info, int what) {
        // Posts info itself rather than a snapshot, so the handler sees whatever the fields hold
        // when it runs. The calling thread then sleeps 5 ms; failures are only logged.
        try {
            final Message message = this.handler.obtainMessage();
            message.what = what;
            message.obj = info;
            this.handler.sendMessage(message);
            Thread.sleep(5);
        } catch (Throwable e) {
            Logger.w("JDownloadTask", "[notifyUpdate] failed, " + e.getMessage());
        }
    }

    /**
     * 暂停任务
     */
    public void pause() {
        // The flag is set before the connection is cancelled, so if that connection then calls
        // onConnectFailed, it takes the pause branch instead of the error branch.
        this.paused = true;

        if (this.connectTask != null && this.connectTask.isRunning()) {
            this.connectTask.cancel();
        }

        if (this.downloadThreads != null && this.downloadThreads.length > 0) {
            for (DownloadThread thread : this.downloadThreads) {
                // Only threads still downloading are paused; threads that are already paused,
                // finished or failed are left alone.
                if (thread != null && thread.isDownloading() /**下载中**/) {
                    thread.pause();
                }
            }
        }
    }

    /**
     * 重新开始任务
     */
    public void resume() {
        this.paused = false;

        // A connection still running goes on; one that a pause ended is made again.
        if (this.connectTask != null && this.connectTask.isRunning()) {
            this.connectTask.canceled = false;
        } else if (this.connectTask != null && this.downloadThreads == null) {
            // start checks fileSize again, so a size learned before the pause skips a second
            // connection.
            this.start();
        }

        if (this.downloadThreads != null && this.downloadThreads.length > 0) {
            for (DownloadThread thread : this.downloadThreads) {
                if (thread != null && thread.isPaused()/**暂停中**/) {
                    thread.resume();
                }
            }
        }
    }


    /**
     * 开始任务
     */
    public void start() {
        try {
            if (this.info.fileSize > 0) { //已配置文件大小，直接下载罢；开始下载流程，文件存在，文件已完成，则安装，否则开始下载
                Logger.d("JDownloadTask", "no need to request content length!");
                startOrInstall();
            } else { //先获取文件大小
                Logger.d("JDownloadTask", "start download, first to get download file length");

                // Status 2 with message 6 marks the connecting phase until onConnectSuccess or
                // onConnectFailed is called.
                this.info.status = 2;
                //连接中
                this.notifyUpdate(this.info, 6);

                // This task is the listener, so the connection result comes back through
                // onConnectSuccess or onConnectFailed.
                connectTask = new ConnectTask(this.context, this.info.url, this);
                SystemInfoCache.execute(this.context, "JDownloadTask", connectTask);
            }
        } catch (Throwable e) {
            Logger.w("JDownloadTask", "start download task failed, " + e.getMessage());
        }
    }

    /**
     * Reached from start when fileSize is already set, and from onConnectSuccess. A finished file
     * found by isApkDownloaded skips the download and reports success at once with status 7,
     * progress 100, message 9 and event 1264.
     */
    public final void startOrInstall() {
        //下载完成后的apk包
        if (isApkDownloaded(this.info)) {
            this.info.status = 7;
            this.info.progress = 100;

            //事件打点
            ReportSender.report(JAdGlobal.getContext(), new ReportBuilder().setAdInfo(this.info.toReportData()).setCode(1264));

            //下载成功状态
            this.notifyUpdate(this.info, 9);
            Logger.d("JDownloadTask", "apk download already, install directory");
        } else {
            //目前仅支持单线程
            this.startSingleThreadDownload();
        }
    }

    /**
     * 单线程下载
     */
    public final void startSingleThreadDownload() {
        try {
            // Status 3 and message 1 announce the start before the thread exists.
            this.info.status = 3;
            this.notifyUpdate(this.info, 1/**开始下载通知**/);

            this.downloadThreads = new DownloadThread[1];
            // The thread gets number 0 plus the current downloadedSize and fileSize, so its slot
            // in threadStates is index 0.
            this.downloadThreads[0] = new DownloadThread(this.context, this.info, 0, this.info.downloadedSize, this.info.fileSize, this);

            // Created before the thread is executed because every callback indexes this array by
            // thread number; the one slot matches the one thread.
            this.threadStates = new int[1];//默认子线程状态均为0
            SystemInfoCache.execute(this.context, "JDownloadTask", this.downloadThreads[0]);

            //事件打点
            ReportSender.report(JAdGlobal.getContext(), new ReportBuilder().setAdInfo(this.info.toReportData()).setCode(1239));
        } catch (Throwable e) {
            Logger.w("JDownloadTask", "[startSingleThreadDownload] download failed, error: " + e.getMessage());
        }
    }

    /**
     * 取消任务
     */
    public void cancel() {
        // Unlike pause, cancel also stops threads that are already paused.
        this.canceled = true;

        if (this.connectTask != null && this.connectTask.isRunning()) {
            this.connectTask.cancel();
        }

        if (this.downloadThreads != null && this.downloadThreads.length > 0) {
            for (DownloadThread thread : this.downloadThreads) {
                if (thread != null && (thread.isDownloading() || thread.isPaused())) {
                    thread.cancel();
                }
            }
        }
    }

    /**
     * Marks the slot 6. Only when every slot is 6 or 7 does the task take status 6, delete its
     * file, post message 7 and send event 1243; with one thread this happens on the first call.
     */
    @Override
    public synchronized void onDownloadCanceled(Context context, int threadNo) {
        try {
            this.threadStates[threadNo] = 6;

            final int length = this.threadStates.length;
            for (int i = 0; i < length; i++) {
                if (this.threadStates[i] != 7 && this.threadStates[i] != 6) {
                    return;
                }
            }

            Logger.i("JDownloadTask", "download cancel, index: " + threadNo);
            this.info.status = 6;
            this.info.deleteFile();//delete cache file

            //download cancel
            this.notifyUpdate(this.info, 7);

            //事件打点
            ReportSender.report(JAdGlobal.getContext(), new ReportBuilder().setAdInfo(this.info.toReportData()).setCode(1243));
        } catch (Throwable e) {
            Logger.w("JDownloadTask", "[onDownloadCanceled] failed, " + e.getMessage());
        }
    }

    /**
     * Uses the same slot value 6 as a cancel, then acts once all slots are 6 or 7. The download
     * continues only if the server supports ranges and retry is enabled; otherwise the partial
     * file is deleted. Status 3 is set either way, but message 2 is posted only in the continuing
     * case.
     */
    @Override
    public synchronized void onDownloadTryAgain(Context context, int threadNo) {
        try {
            this.threadStates[threadNo] = 6;

            final int length = this.threadStates.length;
            for (int i = 0; i < length; i++) {
                if (this.threadStates[i] != 7 && this.threadStates[i] != 6) {
                    return;
                }
            }

            Logger.i("JDownloadTask", "connect error, try download again, index: " + threadNo);
            this.info.status = 3;

            final int resumable = this.info.supportRange && this.info.retryEnabled ? 1 : 0;
            if (resumable == 0) {
                this.info.deleteFile();//delete cache file
            } else {
                //重新开启线程开始下载
                this.notifyUpdate(this.info, 2);
            }
        } catch (Throwable e) {
            Logger.w("JDownloadTask", "[onDownloadTryAgain] failed, " + e.getMessage());
        }
    }

    /**
     * Slot 3 means running again; the task posts message 8 only when every slot is 3 or 7.
     */
    @Override
    public synchronized void onDownloadResume(Context context, int threadNo) {
        try {
            Logger.d("JDownloadTask", "onDownloadResume ...");

            threadStates[threadNo] = 3;//单独恢复

            for (int i = 0; i < threadStates.length; i++) {
                if (this.threadStates[i] != 7 && this.threadStates[i] != 3) {
                    return;
                }
            }

            Logger.i("JDownloadTask", "download resume, index: " + threadNo);
            this.info.status = 3;

            //暂停中恢复下载
            this.notifyUpdate(this.info, 8);
        } catch (Throwable e) {
            Logger.w("JDownloadTask", "[onDownloadResume] failed, " + e.getMessage());
        }
    }

    /**
     * 判断本地是否有已经下载的安装包文件
     */
    public final boolean isApkDownloaded(DownloadInfo downloadInfo) {
        // The file counts as downloaded only if it exists, its length equals fileSize, and the
        // saved cache holds an entry for the URL's MD5 with the same path. A file of the right
        // size with no cache entry is downloaded again.
        boolean exists = false;
        final String saveFilePath = downloadInfo.getFilePath();
        final File targetFile = new File(saveFilePath);
        if (targetFile.exists()) {
            //文件大小一致
            if (targetFile.length() == downloadInfo.fileSize) {
                // Same key form that onDownloadCompleted writes, so only downloads that finished
                // through that method are found.
                final String keyUrl = CryptoUtils.md5HexOfString(downloadInfo.url);
                final DownloadInfo cacheInfo = DownloadInfoCache.load(this.context).get(keyUrl);
                if (cacheInfo != null) {
                    Logger.d("JDownloadTask", "[checkApkDownloadAlready] keyURL(md5): " + keyUrl + ", cacheDownloadPath: " + cacheInfo.getFilePath());
                    exists = saveFilePath.equals(cacheInfo.getFilePath());
                }
            }
        }
        return exists;
    }

    /**
     * Marks slot 7 and waits until every slot is 7. On success the task takes status 7 with
     * message 4 and event 1245, and the info is cached under the URL's MD5.
     */
    @Override
    public synchronized void onDownloadCompleted(Context context, int threadNo) {
        try {
            Logger.d("JDownloadTask", "download completed");

            this.threadStates[threadNo] = 7;

            for (int i = 0; i < this.threadStates.length; i++) {
                if (this.threadStates[i] != 7) {
                    return;
                }
            }

            //文件大小校验，不一致则视为错误文件，重置下载
            if (this.info.fileSize > 0 && this.info.downloadedSize != this.info.fileSize) {
                this.info.status = 8;
                this.info.deleteFile();//delete cache file
                this.notifyUpdate(this.info, 5);
                Logger.w("JDownloadTask", "download completed, file is error, reset it");

                //事件打点
                ReportSender.report(JAdGlobal.getContext(), new ReportBuilder().setAdInfo(this.info.toReportData()).setCode(1244));
                return;
            }

            this.info.status = 7;
            this.info.progress = 100;
            this.notifyUpdate(this.info, 4);

            //事件打点
            ReportSender.report(JAdGlobal.getContext(), new ReportBuilder().setAdInfo(this.info.toReportData()).setCode(1245));

            Logger.d("JDownloadTask", "download completed, file is ok");

            final LinkedHashMap<String, DownloadInfo> infoCache = DownloadInfoCache.load(context);
            final String key = CryptoUtils.md5HexOfString(this.info.url);
            // An existing entry for the same URL is kept rather than replaced, so only new URLs
            // are added.
            if (!infoCache.containsKey(key)) {
                infoCache.put(key, this.info);
                DownloadInfoCache.save(context, infoCache);
            }
        } catch (Throwable e) {
            Logger.w("JDownloadTask", "[onDownloadCompleted] failed, " + e.getMessage());
        }
    }

    /**
     * 任务连接成功
     *
     * @param supportBrokenPoint 是否支持断点续传
     * @param contentLength      文件大小
     */
    @Override
    public void onConnectSuccess(boolean supportBrokenPoint, int contentLength) {
        // Not synchronized, unlike the thread callbacks. It stores the size and range support
        // before startOrInstall, which needs fileSize both for the finished-file check and for the
        // thread.
        try {
            Logger.d("JDownloadTask", "connect success to start download, fileSize: " + contentLength);

            //事件打点
            ReportSender.report(JAdGlobal.getContext(), new ReportBuilder().setAdInfo(this.info.toReportData()).setCode(1261));

            //设置下载文件总大小
            this.info.fileSize = contentLength;
            this.info.supportRange = supportBrokenPoint;
            //开始下载流程，文件存在，文件已完成，则安装，否则开始下载
            this.startOrInstall();
        } catch (Throwable e) {
            Logger.w("JDownloadTask", "[onConnectSuccess] failed, " + e.getMessage());
        }
    }

    /**
     * Event 1260 is reported on every path. A user pause or cancel gives status 4 or 6 with
     * message 7; any other failure gives status 8 with message 5.
     */
    @Override
    public void onConnectFailed(String errorPrint) {
        try {
            if (this.paused || this.canceled) { //用户手动暂停|取消
                this.info.status = this.paused ? 4 : 6;

                //暂停，取消
                this.notifyUpdate(this.info, 7);

                Logger.d("JDownloadTask", "user pause or cancel download, isPause: " + this.paused + ", isCanceled: " + this.canceled);
            } else {
                this.info.status = 8;
                this.notifyUpdate(this.info, 5);
                Logger.w("JDownloadTask", "connect failed, error: " + errorPrint);
            }

            //事件打点
            ReportSender.report(JAdGlobal.getContext(), new ReportBuilder().setAdInfo(this.info.toReportData()).setCode(1260));
        } catch (Throwable e) {
            Logger.w("JDownloadTask", "[onConnectFailed] failed, " + e.getMessage());
        }
    }

    /**
     * downloadedSize grows on every call, but progress is recomputed at most once per second and
     * posted as message 2 only when delay is true. Example: 2,500,000 of 10,000,000 bytes gives
     * 2,500,000 × 100 / 10,000,000 = 25.
     */
    @Override
    public synchronized void onProgressChanged(Context context, int threadNo, int increaseSize, boolean delay) {
        try {
            this.info.downloadedSize += increaseSize;

            //强制1s更新1次下载进度
            long now = System.currentTimeMillis();
            // Calls within 1000 ms of the last recomputation return after adding their bytes, so
            // no increase is lost.
            if (now - this.lastNotifyTime <= 1000) {
                return;
            }

            this.lastNotifyTime = now;

            this.info.progress = (int) (this.info.downloadedSize * 100 / this.info.fileSize);
            if (delay) this.notifyUpdate(this.info, 2);
        } catch (Throwable e) {
            Logger.w("JDownloadTask", "[onProgressChanged] failed, " + e.getMessage());
        }
    }

    /**
     * Marks slot 8. The loop stops the first thread that is neither finished nor failed and ends
     * without reporting. Only when all slots are 7 or 8 does the last iteration post status 8,
     * message 5 and event 1244, so with one thread the error is reported at once.
     */
    @Override
    public synchronized void onDownloadError(Context context, int threadNo, String error) {
        try {
            Logger.w("JDownloadTask", "[onDownloadError] failed, errMsg:" + error);

            this.threadStates[threadNo] = 8;

            for (int i = 0; i < this.threadStates.length; i++) {//the thread exception, all the thread canceled
                if (this.threadStates[i] != 7 && this.threadStates[i] != 8) {
                    this.downloadThreads[i].stop();
                    break;
                }

                if (i == this.threadStates.length - 1) {
                    this.info.status = 8;
                    this.notifyUpdate(this.info, 5);

                    //事件打点
                    ReportSender.report(JAdGlobal.getContext(), new ReportBuilder().setAdInfo(this.info.toReportData()).setCode(1244));
                }
            }
        } catch (Throwable e) {
            Logger.w("JDownloadTask", "[onDownloadError] failed: " + e.getMessage());
        }
    }

    /**
     * Slot 4 means paused; the whole task takes status 4 with message 3 once every slot is 4 or 7.
     */
    @Override
    public synchronized void onDownloadPaused(Context context, int threadNo) {
        try {
            this.threadStates[threadNo] = 4;

            for (int i = 0, length = this.threadStates.length; i < length; i++) {
                if (this.threadStates[i] != 7 && this.threadStates[i] != 4) {
                    return;
                }
            }

            Logger.i("JDownloadTask", "download pause, index: " + threadNo);
            this.info.status = 4;

            //暂停下载
            this.notifyUpdate(this.info, 3);
        } catch (Throwable e) {
            Logger.w("JDownloadTask", "[onDownloadPaused] failed, " + e.getMessage());
        }
    }
}
