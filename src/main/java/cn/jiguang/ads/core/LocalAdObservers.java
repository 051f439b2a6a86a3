/*
 * Registers the bundled core, notify, native and transfer observers with JObserverManager and
 * reports fixed core version values. Each register method creates a new observer, but
 * JObserverManager keeps only the first instance per class, so calling one again adds nothing.
 */
package cn.jiguang.ads.core;

import android.content.Context;

import cn.jiguang.ads.base.log.Logger;
import cn.jiguang.ads.base.observer.JObserverManager;
import cn.jiguang.ads.nativ.JNativeAdObserver;
import cn.jiguang.ads.notify.JNotifyAdObserver;
import cn.jiguang.ads.transfer.JTransferObserver;

public class LocalAdObservers {
    public static volatile LocalAdObservers instance;

    public static LocalAdObservers getInstance() {
        if (instance == null) {
            synchronized (LocalAdObservers.class) {
                instance = new LocalAdObservers();
            }
        }
        return instance;
    }

    public void registerCoreObserver(Context context) {
        Logger.d("JAdDy", "use local core observer");
        JObserverManager.getInstance().observer(new JAdObserver());
    }

    public void registerNotifyObserver(Context context) {
        Logger.d("JAdDy", "use local notify observer");
        JObserverManager.getInstance().observer(new JNotifyAdObserver());
    }

    public void registerNativeObserver(Context context) {
        Logger.d("JAdDy", "use local native observer");
        JObserverManager.getInstance().observer(new JNativeAdObserver());
    }

    public void registerTransferObserver(Context context) {
        Logger.d("JAdDy", "use local transfer observer");
        JObserverManager.getInstance().observer(new JTransferObserver());
    }

    /**
     * Fixed values: version code 501 goes with the name "5.0.1", and the adapter name is empty.
     */
    public int getCoreVersionCode(Context context) {
        return 501;
    }

    public String getCoreVersion(Context context) {
        return "5.0.1";
    }

    public String getAdapterName(Context context) {
        return "";
    }
}
