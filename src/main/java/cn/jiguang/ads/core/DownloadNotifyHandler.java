/*
 * Keeps the map of downloads by the md5 of their url and is the Handler, on a looper thread of its
 * own, that each DownloadTask it creates is given. Every message refreshes the download's
 * notification; what 4 and 9 also open the installer, and what 7 for a canceled download removes
 * its notification and its task instead. Notification clicks and dismissals, and installed
 * packages, reach it from outside and act on the task found by url or package name. The singleton
 * keeps the application context, so the thread and the map live as long as the process.
 */
package cn.jiguang.ads.core;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.core.content.FileProvider;

import cn.jiguang.ads.base.handler.JHandlerThread;
import cn.jiguang.ads.base.log.Logger;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs the downloads and follows them on a worker thread of its own: each step updates the
 * download's notification, whose icon is fetched over HTTP, and a finished APK is installed.
 */
public class DownloadNotifyHandler extends Handler {
    private static final String TAG = "JDownloadNotifyHandler";

    /** The APK of a download was installed. */
    public static final int CODE_INSTALLED = 1246;

    public static volatile DownloadNotifyHandler instance;

    public final Context context;
    /** The downloads of this process, by the md5 of their url. */
    public final ConcurrentHashMap<String, DownloadTask> tasks = new ConcurrentHashMap<>();

    public DownloadNotifyHandler(Context context) {
        // The looper has to exist before super runs, so a static helper starts the thread inside
        // the constructor call.
        super(startLooper());
        this.context = context;
    }

    static Looper startLooper() {
        JHandlerThread thread = new JHandlerThread("J-AD_DOWNLOAD");
        thread.start();
        return thread.getLooper();
    }

    public static DownloadNotifyHandler getInstance(Context context) {
        if (instance == null) {
            synchronized (DownloadNotifyHandler.class) {
                if (instance == null) {
                    // Stores the application context so the singleton holds on to no activity.
                    instance = new DownloadNotifyHandler(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * Starts the download of info.url unless one of it is already running.
     */
    public void start(Context context, DownloadInfo info) {
        String key = CryptoUtils.md5HexOfString(info.url);
        DownloadTask running = tasks.get(key);
        // Statuses 2 to 4 (connecting, downloading, paused) count as running; a finished, failed
        // or canceled entry is replaced by a new task.
        if (running != null && running.info.status >= 2 && running.info.status <= 4) {
            Logger.d(TAG, "already downloading " + info.url);
            return;
        }
        DownloadTask task = new DownloadTask(context.getApplicationContext(), info, this);
        // Put in the map before start, so getTask finds it while it runs.
        tasks.put(key, task);
        task.start();
    }

    public DownloadTask getTask(String url) {
        return url == null ? null : tasks.get(CryptoUtils.md5HexOfString(url));
    }

    @Override
    public void handleMessage(Message msg) {
        DownloadInfo info = (DownloadInfo) msg.obj;
        // A what-7 message about a download whose status is 6 removes its notification and its
        // task, and nothing is shown.
        if (msg.what == 7 && info.status == 6) {
            NotificationHelper.getInstance().cancelNotification(context, info);
            tasks.remove(CryptoUtils.md5HexOfString(info.url));
            return;
        }
        // Only the first show of a download is reported.
        NotificationHelper.getInstance().showDownloadNotification(context, info, msg.what != 1);
        // What 9 is posted by onNotificationClick for a finished download; what 4 also installs.
        if (msg.what == 4 || msg.what == 9) {
            install(context, info);
        }
    }

    public void install(Context context, DownloadInfo info) {
        try {
            File file = new File(info.getFilePath());
            // The APK is shared through a content URI of the app's FileProvider, whose authority
            // is the package name plus .JAdFileProvider, with read permission granted to the
            // installer that opens it.
            Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".JAdFileProvider", file);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(intent);
        } catch (Throwable e) {
            Logger.w(TAG, "install failed " + e.getMessage());
        }
    }

    /**
     * -1201, a click on the notification: pauses a running download, resumes a paused one,
     * installs a finished one (posting its notification again, as its one-shot click is spent) and
     * starts a failed one again.
     */
    public void onNotificationClick(Context context, String url) {
        DownloadTask task = getTask(url);
        if (task == null) {
            return;
        }
        switch (task.info.status) {
            case 3:
                task.pause();
                break;
            case 4:
                task.resume();
                break;
            case 7:
                // Posted rather than installed directly, so the install and the notification
                // refresh run on this handler's thread.
                sendMessage(obtainMessage(9, task.info));
                break;
            case 8:
                // The failed task is dropped and a new task is started with the same info.
                tasks.remove(CryptoUtils.md5HexOfString(url));
                start(context, task.info);
                break;
            default:
                break;
        }
    }

    /**
     * -1202, the notification dismissed: the download is canceled.
     */
    public void onNotificationDismiss(Context context, String url) {
        DownloadTask task = getTask(url);
        if (task != null) {
            task.cancel();
        }
    }

    /**
     * An installed package: the download that brought it is reported and its notification goes.
     */
    public void onPackageAdded(Context context, String packageName) {
        for (DownloadTask task : tasks.values()) {
            // Calling equals on the argument means a task with no package name simply does not
            // match.
            if (packageName != null && packageName.equals(task.info.packageName)) {
                ReportSender.report(context, new ReportBuilder().setAdInfo(task.info.toReportData()).setCode(CODE_INSTALLED));
                NotificationHelper.getInstance().cancelNotification(context, task.info);
                // Removing during the loop is allowed by the ConcurrentHashMap's values view; the
                // loop goes on over the remaining tasks.
                tasks.remove(CryptoUtils.md5HexOfString(task.info.url));
            }
        }
    }
}
