/*
 * A thin wrapper around one context. It asks CoreBridgeHelper for the app key, uid and
 * registration id on each call and caches nothing.
 */
package cn.jiguang.ads.core;

import android.content.Context;

/**
 * Who the app is to the core SDK.
 */
public class AppIdentity {
    public final Context context;

    public AppIdentity(Context context) {
        this.context = context;
    }

    /**
     * Makes a new wrapper on every call; no instance is shared.
     */
    public static AppIdentity get(Context context) {
        return new AppIdentity(context);
    }

    public String getAppKey() {
        return CoreBridgeHelper.getAppKey(context);
    }

    public long getUid() {
        return CoreBridgeHelper.getUid(context);
    }

    public String getRegisterId() {
        return CoreBridgeHelper.getRegisterId(context);
    }
}
