/*
 * Handles the notify messages that reach the remote process. Only code 2016 is passed on, with its
 * bundle, to NotifyAdEventHandler; all other codes are dropped.
 */
package cn.jiguang.ads.core;

import android.content.Context;
import android.os.Bundle;

/**
 * The remote process's side of the notify module's messages.
 */
public class AdMessageDispatcher {
    public static volatile AdMessageDispatcher instance;

    public static AdMessageDispatcher getInstance() {
        if (instance == null) {
            synchronized (AdMessageDispatcher.class) {
                instance = new AdMessageDispatcher();
            }
        }
        return instance;
    }

    /**
     * 2016 in the remote process: the shown ad is recorded there too.
     */
    public void handleRemoteMessage(Context context, Bundle bundle) {
        // The code comes from the bundle's "what" key, so the bundle must not be null; a missing
        // key reads as 0 and is ignored.
        if (bundle.getInt("what") == 2016) {
            NotifyAdEventHandler.getInstance().onEventRecord(context, bundle);
        }
    }
}
