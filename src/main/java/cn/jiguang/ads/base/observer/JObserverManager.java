/*
 * Keeps a process-wide registry of JObserver instances and fans messages out to them. A second
 * queue holds each observer's canonical class name, so only one instance per class is registered.
 * Both queues are concurrent, so iterating them while another thread registers does not throw. In
 * the main process, registering an observer also sends its class name through
 * JCoreManager.onEvent. The Context/Bundle overload of observer reads the same "observer" and
 * "foreground" keys, creates the class by reflection and makes sure a JAdObserver is present
 * first. handleMessage filters observers by flag and calls the main-process or remote-process
 * handler, depending on JAdGlobal's process checks.
 */
package cn.jiguang.ads.base.observer;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import cn.jiguang.ads.base.global.JAdGlobal;
import cn.jiguang.ads.base.log.Logger;
import cn.jiguang.ads.core.JAdObserver;
import cn.jiguang.api.JCoreManager;
import cn.jiguang.internal.JConstants;

import java.util.concurrent.ConcurrentLinkedQueue;

public class JObserverManager {
    public static final String TAG = "JObserverManager";
    public static volatile JObserverManager instance;
    /**
     * Observers in registration order; dispatchMessage and handleMessage iterate it without
     * locking.
     */
    public ConcurrentLinkedQueue<JObserver> observerQueue = new ConcurrentLinkedQueue<>();
    /**
     * Canonical class names of registered observers, kept in step with observerQueue and used only
     * to reject a second instance of a class.
     */
    public ConcurrentLinkedQueue<String> observerNameQueue = new ConcurrentLinkedQueue<>();

    /**
     * Double-checked locking on the volatile field, so concurrent first callers share one manager.
     */
    public static JObserverManager getInstance() {
        if (instance == null) {
            synchronized (JObserverManager.class) {
                if (instance == null) {
                    instance = new JObserverManager();
                }
            }
        }
        return instance;
    }

    /**
     * Goes to every registered observer whatever its flag; each observer decides how to deliver,
     * and JAdObserver, for example, hands the message to JMessenger.
     */
    public void dispatchMessage(Context context, int what, Bundle bundle, Object extra) {
        for (final JObserver observer : observerQueue) {
            observer.dispatchMessage(context, what, bundle, extra);
        }
    }

    /**
     * Only observers whose getFlag equals flag are called. The main and remote checks are two
     * separate ifs, so a process that passes neither check reaches no handler.
     */
    public void handleMessage(Context context, int flag, int what, Bundle bundle, Object extra) {
        for (final JObserver observer : observerQueue) {
            if (observer.getFlag() != flag) {
                continue;
            }
            if (JAdGlobal.isMainProcess(context)) {
                observer.handleMessage(context, what, bundle, extra);
            }
            if (JAdGlobal.isRemoteProcess(context)) {
                observer.handleMessageOnRemoteProcess(context, what, bundle, extra);
            }
        }
    }

    /**
     * A second instance of an already registered class is ignored entirely, including the
     * announcement to other processes.
     */
    public void observer(final JObserver observer) {
        boolean found = false;
        String cls = observer.getClass().getCanonicalName();
        for (final String observerName : observerNameQueue) {
            if (TextUtils.equals(cls, observerName)) {
                found = true;
                break;
            }
        }
        if (!found) {
            observerQueue.add(observer);
            observerNameQueue.add(cls);
            Logger.d(TAG, "observer:" + cls);
            // 在主进程中把该观察者同步给子进程
            if (!JAdGlobal.isMainProcess(JAdGlobal.getContext())) {
                return;
            }
            // Foreground state is sent only when a current page is known; without the key, the
            // receiving overload's getBoolean defaults to false and reports 1012.
            final boolean isForeground = JAdGlobal.isForeground();
            Bundle bundle = new Bundle();
            bundle.putInt("what", 999);
            bundle.putString("observer", cls);
            if (!TextUtils.isEmpty(JAdGlobal.getCurrentPage())) {
                bundle.putBoolean("foreground", isForeground);
            }
            try {
                if (JConstants.isCallInit == null || !JConstants.isCallInit.get()) {
                    //还没调用过JAd init接口
                    return;
                }
                // Runs only after init has been called; before that, the observer stays registered
                // locally and nothing is sent. A failure from the core call is logged, and the
                // local registration still stands.
                JCoreManager.onEvent(JAdGlobal.getContext(), "JAD", 3, "JAD", bundle);
            } catch (Throwable throwable) {
                Logger.w(TAG, "sendToRemoteProcess failed " + throwable.getMessage());
            }
        }
    }

    /**
     * Creates a local copy of an observer from the class name in the bundle. The class needs a
     * public no-argument constructor. A missing class or a failed instantiation is logged and
     * swallowed, and only the JAdObserver step below may have taken effect.
     */
    public void observer(final Context context, final Bundle bundle) {
        try {
            final String cls = bundle.getString("observer");
            final boolean isForeground = bundle.getBoolean("foreground");
            boolean found = false;
            for (final String observerName : observerNameQueue) {
                if (TextUtils.equals(cls, observerName)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                // JAdObserver is added before the announced class, so this process has the core
                // observer even when another class is announced.
                String adObserverClsName = JAdObserver.class.getCanonicalName();
                if (!observerNameQueue.contains(adObserverClsName)) {
                    observerQueue.add(new JAdObserver());
                    observerNameQueue.add(adObserverClsName);
                }
                Object obj = Class.forName(cls).newInstance();
                if (obj instanceof JObserver) {
                    JObserver observer = (JObserver) obj;
                    observerQueue.add(observer);
                    observerNameQueue.add(cls);
                    Logger.d(TAG, "observer:" + cls);
                    // The new observer at once receives the sender's foreground state, as 1011 for
                    // true or 1012 for false, with a null bundle and extra.
                    observer.dispatchMessage(context, isForeground ? 1011 : 1012, null, null);
                }
            }
        } catch (Throwable throwable) {
            Logger.d(TAG, "observer failed " + throwable.getMessage());
        }
    }
}
