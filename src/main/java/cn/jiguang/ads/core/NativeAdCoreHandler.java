/*
 * Keeps two flags for the native ad module: whether init has run, and whether it is started, set
 * by the start events and cleared by the stop events. A destroyed page is the only event that acts
 * further: its arguments go to NativeAdDispatcher to destroy the page's ads. The other events only
 * log.
 */
package cn.jiguang.ads.core;

import android.content.Context;
import android.os.Bundle;

import cn.jiguang.ads.base.log.Logger;

/**
 * The native module's own lifecycle: init, page and connection state.
 */
public class NativeAdCoreHandler {
    private static final String TAG = "JNativeAdCoreHandler";

    public static volatile NativeAdCoreHandler instance;

    /**
     * Set by onInit and never cleared in this class.
     */
    public boolean initialized;
    /**
     * Follows the last start or stop event of either kind, so a page pause clears it even while
     * still connected.
     */
    public boolean started;

    public static NativeAdCoreHandler getInstance() {
        if (instance == null) {
            synchronized (NativeAdCoreHandler.class) {
                if (instance == null) {
                    instance = new NativeAdCoreHandler();
                }
            }
        }
        return instance;
    }

    /**
     * 3000
     */
    public void onInit(Context context) {
        initialized = true;
        Logger.d(TAG, "native ad init");
    }

    /**
     * 1001: a page was created.
     */
    public void onPageCreated(Context context) {
        Logger.d(TAG, "page created");
    }

    /**
     * 1006: a page was destroyed; its ads go with it.
     */
    public void onPageDestroyed(Context context, Object args) {
        NativeAdDispatcher.getInstance().destroyAll(context, args);
    }

    /**
     * 3013
     */
    public void handleBundle(Context context, Bundle bundle) {
        // Only logs the bundle's contents.
        Logger.d(TAG, "handleBundle " + Logger.toLogString(bundle));
    }

    /**
     * 1003 (page resumed) and 1013 (connected).
     */
    public void onEventStart(Context context, int what) {
        started = true;
    }

    /**
     * 1004 (page paused) and 1014 (disconnected).
     */
    public void onEventStop(Context context, int what) {
        started = false;
    }
}
