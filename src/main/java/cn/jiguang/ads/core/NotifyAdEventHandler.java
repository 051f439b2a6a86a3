/*
 * Records the notify module's lifecycle as flags and a set of ids, one handler per event code.
 * initialized is set by 2000, connected follows whichever of 1013 and 1014 arrived last, and 2016
 * adds the shown ad's id to shownAds. The other handlers only log.
 */
package cn.jiguang.ads.core;

import android.content.Context;
import android.os.Bundle;

import cn.jiguang.ads.base.log.Logger;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The notify module's lifecycle: its init, the connection it loads over, and the ads it has shown.
 */
public class NotifyAdEventHandler {
    private static final String TAG = "JNotifyAdEventHandler";

    public static volatile NotifyAdEventHandler instance;

    public boolean initialized;
    public boolean connected;
    /**
     * Ids of shown ads in a concurrent set, so repeated records of the same id keep one entry.
     */
    public final Set<String> shownAds = ConcurrentHashMap.newKeySet();

    /**
     * Creates the instance under the class lock when none is set yet.
     */
    public static NotifyAdEventHandler getInstance() {
        if (instance == null) {
            synchronized (NotifyAdEventHandler.class) {
                instance = new NotifyAdEventHandler();
            }
        }
        return instance;
    }

    /**
     * 2000
     */
    public void onEventInit(Context context) {
        initialized = true;
        Logger.d(TAG, "notify ad init");
    }

    /**
     * 1011: the app came to the foreground.
     */
    public void onEventPrepare(Context context) {
        Logger.d(TAG, "foreground");
    }

    /**
     * 1013
     */
    public void onEventStart(Context context) {
        connected = true;
    }

    /**
     * 1014
     */
    public void onEventClose(Context context) {
        connected = false;
    }

    /**
     * 2013
     */
    public void onEventBundle(Context context, Bundle bundle) {
        Logger.d(TAG, "onEventBundle " + Logger.toLogString(bundle));
    }

    /**
     * 2014
     */
    public void onEventShow(Context context) {
        Logger.d(TAG, "onEventShow");
    }

    /**
     * 2015
     */
    public void onEventArgs(Context context, Object args) {
        Logger.d(TAG, "onEventArgs " + args);
    }

    /**
     * 2016: an ad was shown.
     */
    public void onEventRecord(Context context, Bundle bundle) {
        // String.valueOf turns a missing id into the string "null", which is stored like any other
        // id.
        shownAds.add(String.valueOf(bundle.getString("id")));
    }
}
