/*
 * Both entry points lead to planLoad, which acts only while TCP is connecting and at most once per
 * "JUnionAdLoad" interval. lastLoad is the shared state. It is replaced before the message is
 * sent, so a second call within the interval is skipped even if the first load fails.
 */
package cn.jiguang.ads.core;

import android.content.Context;

import cn.jiguang.ads.base.global.JAdGlobal;
import cn.jiguang.ads.base.handler.JMessenger;
import cn.jiguang.ads.base.log.Logger;

/**
 * The union load plan: on a connection or a resumed page, the notification ads are loaded again
 * once the plan's interval has passed since the last load.
 */
public class AdLifecycleHandler {
    public static volatile AdLifecycleHandler instance;

    public AdLoadRecord lastLoad;

    /**
     * Returns the shared handler, so lastLoad is one value for the whole process.
     */
    public static AdLifecycleHandler getInstance() {
        if (instance == null) {
            synchronized (AdLifecycleHandler.class) {
                instance = new AdLifecycleHandler();
            }
        }
        return instance;
    }

    public void onTcpConnected(Context context) {
        planLoad(context);
    }

    public void onActivityResumed(Context context) {
        planLoad(context);
    }

    public synchronized void planLoad(Context context) {
        // The method is synchronized so that two callers can't both pass the interval check.
        if (!JAdGlobal.isTcpConnecting()) {
            return;
        }
        long now = System.currentTimeMillis();
        // For example, with an interval of 600000 ms and a last call at time t, a resume at
        // t+300000 is skipped and one at t+600000 loads.
        if (lastLoad != null && now - lastLoad.callTime < AdConfig.getInstance().getInterval("JUnionAdLoad")) {
            Logger.d("JAdLifecycleHandler", "union load skipped, last load " + lastLoad);
            return;
        }
        AdLoadRecord record = new AdLoadRecord();
        // A load type of 1 and an empty position mark this as the plan's own load rather than one
        // tied to an ad position.
        record.loadType = 1;
        record.loadStatus = 1;
        record.adPosition = "";
        record.callTime = now;
        lastLoad = record;
        // Goes to the remote process with flag 1, code -2100 and no bundle; the record itself is
        // the object.
        JMessenger.getInstance().sendRemoteMessage(context, 1, -2100, null, record);
    }
}
