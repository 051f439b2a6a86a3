/*
 * Routes SDK messages either onto a handler bound to the main looper or into the core's event
 * channel. Local messages carry a flag in arg1, a what code, an optional Bundle and object, and
 * are posted, optionally delayed, to one lazily built JHandler. Remote and report messages are
 * wrapped in a JAdRunnable and passed to JCoreManager.onEvent only once the core's init flag is
 * set. Every instance method synchronizes on the singleton, so sends and removals do not
 * interleave.
 */
package cn.jiguang.ads.base.handler;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;

import cn.jiguang.ads.base.global.JAdGlobal;
import cn.jiguang.ads.base.observer.JObserverManager;
import cn.jiguang.api.JCoreManager;
import cn.jiguang.internal.JConstants;

public class JMessenger {
    /**
     * volatile makes the double-checked creation in getInstance publish a fully built instance to
     * other threads.
     */
    public static volatile JMessenger instance;
    public JHandler mainHandler;
    public static final String TAG = "JMessenger";

    public static JMessenger getInstance() {
        if (null == instance) {
            synchronized (JMessenger.class) {
                if (null == instance) {
                    instance = new JMessenger();
                }
            }
        }
        return instance;
    }

    /**
     * The context only matters on the first call; later calls return the existing handler whatever
     * context is given.
     */
    public synchronized JHandler buildMainHandler(Context context) {
        if (null == mainHandler) {
            mainHandler = new JHandler(context, Looper.getMainLooper());
        }
        return mainHandler;
    }

    public synchronized void releaseMainHandler(Context context) {
        // Clears pending messages and callbacks but keeps the handler, so later sends reuse it.
        if (null != mainHandler) {
            mainHandler.removeCallbacksAndMessages(null);
        }
    }

    public synchronized void removeMainMessage(Context context, int whatMsg) {
        // Removing builds the handler if none exists yet.
        buildMainHandler(context).removeMessages(whatMsg);
    }

    public synchronized void removeMainMessage(Context context, int whatMsg, Object objMsg) {
        buildMainHandler(context).removeMessages(whatMsg, objMsg);
    }

    public synchronized void sendMainMessage(Context context, int flag, int what) {
        // An empty Bundle is passed here, while the delayed short form below passes null to
        // setData.
        sendMainMessage(context, flag, what, new Bundle(), null);
    }

    public synchronized void sendMainMessage(Context context, int flag, int what, Bundle bundleMsg, Object objMsg) {
        Message message = Message.obtain();
        message.arg1 = flag;
        message.what = what;
        message.obj = objMsg;
        message.setData(bundleMsg);
        buildMainHandler(context).sendMessage(message);
    }

    public synchronized void sendMainMessage(Context context, int flag, int what, long delayedTime) {
        sendMainMessage(context, flag, what, null, null, delayedTime);
    }

    public synchronized void sendMainMessage(Context context, int flag, int what, Bundle bundleMsg, Object objMsg,
                                             long delayedTime) {
        Message message = Message.obtain();
        message.what = what;
        message.arg1 = flag;
        message.obj = objMsg;
        message.setData(bundleMsg);
        buildMainHandler(context).sendMessageDelayed(message, delayedTime);
    }

    public synchronized void sendRemoteMessage(Context context, int flag, int what, Bundle bundleMsg,
                                               Object objMsg) {
        JAdRunnable runnable = new JAdRunnable(context, flag, what, bundleMsg, objMsg);
        // When the core's init flag is missing or false, the runnable is dropped without notice.
        boolean initCalled = JConstants.isCallInit != null && JConstants.isCallInit.get();
        if (initCalled) {
            JCoreManager.onEvent(context, JAdGlobal.ACTION,
                    75, null, null, runnable);
        }
    }

    public synchronized void sendReportMessage(Context context, int flag, int what, Bundle bundleMsg,
                                               Object objMsg) {
        JAdRunnable runnable = new JAdRunnable(context, flag, what, bundleMsg, objMsg);
        // Same gate as sendRemoteMessage; only the event code passed to the core differs.
        boolean initCalled = JConstants.isCallInit != null && JConstants.isCallInit.get();
        if (initCalled) {
            JCoreManager.onEvent(context, JAdGlobal.ACTION,
                    77, null, null, runnable);
        }
    }

    /**
     * Runs synchronously on the caller's thread, unlike the send methods, which go through the
     * handler or the core.
     */
    public synchronized void dispatchMessage(Context context, int whatMsg, Bundle bundleMsg, Object objMsg) {
        JObserverManager.getInstance().dispatchMessage(context, whatMsg, bundleMsg, objMsg);
    }
}
