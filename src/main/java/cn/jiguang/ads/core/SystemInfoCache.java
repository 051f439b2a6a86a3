/*
 * Runs background work on one shared cached thread pool.
 */
package cn.jiguang.ads.core;

import android.content.Context;

import cn.jiguang.ads.base.log.Logger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The threads that the library's long work runs on.
 */
public class SystemInfoCache {
    /**
     * A cached pool starts threads as needed and reuses idle ones, with no upper bound on the
     * number of threads.
     */
    public static final ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * The tag is used only for the log line; the runnable runs at once on a pool thread.
     */
    public static void execute(Context context, String tag, Runnable runnable) {
        Logger.d(tag, "execute " + runnable);
        executor.execute(runnable);
    }
}
