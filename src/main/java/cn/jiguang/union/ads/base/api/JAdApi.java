/*
 * Sets up the shared ad base once per process, with a synchronized check of a public static flag.
 */
package cn.jiguang.union.ads.base.api;

import android.content.Context;

import cn.jiguang.ads.base.business.life.JLifecycleBusiness;
import cn.jiguang.ads.base.global.JAdGlobal;
import cn.jiguang.ads.base.handler.JMessenger;
import cn.jiguang.ads.core.AdBusiness;
import cn.jiguang.ads.core.DownloadBusiness;
import cn.jiguang.ads.core.LocalAdObservers;

/**
 * The base init shared by the ad modules.
 */
public class JAdApi {
    public static boolean initialized;

    /**
     * Runs once per process: the core and notify observers, in the main process the lifecycle and
     * the install receiver, then the core init and, in the main process, the notify module's 2000.
     */
    public static synchronized void init(Context context) {
        if (initialized) {
            return;
        }
        // The flag is set before any step runs, so a throw later on still leaves it true and a
        // retry returns at once. Tests clear it through this public field.
        initialized = true;
        JAdGlobal.init(context);
        LocalAdObservers.getInstance().registerCoreObserver(context);
        LocalAdObservers.getInstance().registerNotifyObserver(context);
        // The process role is read once and gates both the main-only steps before the core init
        // and the 2000 message after it.
        boolean main = JAdGlobal.isMainProcess(context);
        if (main) {
            JLifecycleBusiness.getInstance().init(context.getApplicationContext());
            DownloadBusiness.getInstance().registerInstallReceiver(context);
        }
        // The core init runs in every process, after both observers are registered and, in the
        // main process, after the lifecycle and the install receiver.
        AdBusiness.getInstance().init(context);
        if (main) {
            JMessenger.getInstance().sendRemoteMessage(context, 1, 2000, null, null);
        }
    }
}
