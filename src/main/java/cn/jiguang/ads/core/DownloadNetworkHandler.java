/*
 * Pauses the downloads that are running when connectivity drops and resumes exactly those when it
 * returns, so downloads the user paused stay paused. Its only state is the set of tasks it paused,
 * shared by both branches of onNetworkChanged; being a concurrent key set, it can be iterated
 * while another thread adds to it.
 */
package cn.jiguang.ads.core;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import cn.jiguang.ads.base.log.Logger;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A lost network pauses the running downloads; when it comes back, the ones it paused resume.
 */
public class DownloadNetworkHandler {
    public static volatile DownloadNetworkHandler instance;

    public final Set<DownloadTask> pausedByNetwork = ConcurrentHashMap.newKeySet();

    public static DownloadNetworkHandler getInstance() {
        if (instance == null) {
            synchronized (DownloadNetworkHandler.class) {
                if (instance == null) {
                    instance = new DownloadNetworkHandler();
                }
            }
        }
        return instance;
    }

    public void onNetworkChanged(Context context, Intent intent) {
        // An intent without the no-connectivity extra reads as false, so it counts as connected.
        boolean connected = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
        Logger.d("JDownloadNetworkHandler", "network connected:" + connected);
        if (connected) {
            for (DownloadTask task : pausedByNetwork) {
                task.resume();
            }
            // Cleared after resuming so a later reconnect does not resume the same tasks again.
            pausedByNetwork.clear();
            return;
        }
        for (DownloadTask task : DownloadNotifyHandler.getInstance(context).tasks.values()) {
            // Only status 3 is paused; connecting, paused or finished tasks are left alone.
            if (task.info.status == 3) {
                pausedByNetwork.add(task);
                task.pause();
            }
        }
    }
}
