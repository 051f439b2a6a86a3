/*
 * Coordinates ad SDK start-up across the app's main process and its remote process, and relays
 * message bundles between them. A lazily created singleton keeps two one-shot flags.
 * initOnMainProcess dispatches a foreground or background message once, while initOnRemoteProcess
 * sets up global state, reports integration status and, when TCP is connected, sends message 1013
 * to both processes. init sends the registration and init messages through JMessenger, and the
 * send, dispatch and receive methods route bundles whose int "what" key selects the message.
 */
package cn.jiguang.ads.core;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import cn.jiguang.ads.base.business.life.JLifecycleBusiness;
import cn.jiguang.ads.base.global.JAdGlobal;
import cn.jiguang.ads.base.handler.JMessenger;
import cn.jiguang.ads.base.log.Logger;
import cn.jiguang.ads.base.observer.JObserverManager;
import cn.jiguang.api.JCoreInterface;
import cn.jiguang.internal.JConstants;
import cn.jiguang.internal.JCoreInternalHelper;

/**
 * 广告业务分发处理
 */
public class AdBusiness {

    public static AdBusiness instance;

    /**
     * Created on the first call; the null check is repeated inside the class lock so that
     * concurrent first calls still create only one instance.
     */
    public static AdBusiness getInstance() {
        if (instance == null) {
            synchronized (AdBusiness.class) {
                if (instance == null) {
                    instance = new AdBusiness();
                }
            }
        }
        return instance;
    }

    /**
     * One-shot guard for initOnMainProcess. It is set before the lifecycle check, so a call made
     * while stateChanged is false marks init as done without dispatching anything, and later calls
     * return early.
     */
    public boolean initialized = false;

    public boolean remoteInitialized = false;

    /**
     * 主进程初始化，按前后台状态分发消息
     */
    public void initOnMainProcess(final Context context) {
        try {
            // Only the main process continues; any Throwable below is logged with a warning and
            // not rethrown.
            if (!JAdGlobal.isMainProcess(context)) {
                return;
            }
            if (initialized) {
                return;
            }
            initialized = true;
            Logger.d("JAdBusiness", "initOnMainProcess");

            if (!JLifecycleBusiness.getInstance().stateChanged) {
                return;
            }
            boolean foreground = JAdGlobal.isForeground();
            Logger.d("JAdBusiness", "isForeground:" + foreground);
            // 1011 is dispatched when the app is in the foreground and 1012 otherwise, both only
            // to this process's JMessenger.
            int msgWhat = foreground ? 1011 : 1012;
            JMessenger.getInstance().dispatchMessage(context, msgWhat, null, null);
        } catch (Throwable t) {
            Logger.ww("JAdBusiness", "initOnMainProcess failed, error: " + t.getMessage());
        }
    }

    public void init(final Context context) {
        try {
            // Runs in the main or remote process, and has no once-only guard, so each call repeats
            // the push stop and both messages.
            if (!JAdGlobal.isMainProcess(context) && !JAdGlobal.isRemoteProcess(context)) {
                return;
            }

            Logger.d("JAdBusiness", "init");
            stopPushAdLoad(context);

            // 先注册监听，再发送初始化消息
            Bundle bundle = new Bundle();
            // Message 1103 carries the observer name queue plus a bundle whose what is 1000, and
            // it is sent before message 1000 itself.
            bundle.putInt("what", 1000);
            JMessenger.getInstance().sendRemoteMessage(context, 0, 1103, bundle, JObserverManager.getInstance().observerNameQueue);
            JMessenger.getInstance().sendRemoteMessage(context, 0, 1000, null, null);
        } catch (Throwable t) {
            Logger.ww("JAdBusiness", "init failed, error: " + t.getMessage());
        }
    }

    /**
     * 关闭推送SDK的心跳广告请求
     */
    public final void stopPushAdLoad(Context context) {
        try {
            // Only when SDK_VERSION_INT is at least 320, it calls the static
            // JPushInterface.setHbPeriodEnable(context, false) through reflection, so JPush need
            // not be present; any failure, not just a missing class, logs the same message.
            if (JConstants.SDK_VERSION_INT >= 320) {
                Class pushClass = Class.forName("cn.jpush.android.api.JPushInterface");
                java.lang.reflect.Method method = pushClass.getDeclaredMethod("setHbPeriodEnable", Context.class, boolean.class);
                method.invoke(null, context, false);
                Logger.d("JAdBusiness", "stop push ad load for CMD35");
            }
        } catch (Throwable e) {
            Logger.d("JAdBusiness", "not find JPush sdk");
        }
    }

    /**
     * 发送消息给remote进程
     */
    public void sendToRemoteProcess(Context context, Bundle bundle) {
        Logger.d("JAdBusiness", "sendToRemoteProcess bundle:" + Logger.toLogString(bundle));
        CoreBridgeHelper.sendToRemoteProcess(context, bundle);
    }

    /**
     * 发送消息给main进程
     */
    public void sendToMainProcess(Context context, Bundle bundle) {
        Logger.d("JAdBusiness", "sendToMainProcess bundle:" + Logger.toLogString(bundle));
        CoreBridgeHelper.sendToMainProcess(context, bundle);
    }

    /**
     * 从remote进程分发消息
     */
    public void dispatchFromRemote(Context context, Bundle bundle, Object payload) {
        // A bundle without a what key yields 0 from getInt, and 0 is then dispatched.
        int what = bundle.getInt("what");
        JMessenger.getInstance().dispatchMessage(context, what, bundle, payload);
    }

    /**
     * remote进程，初始化
     */
    public void initOnRemoteProcess(final Context context, Object payload) {
        try {
            if (!JAdGlobal.isRemoteProcess(context)) {
                return;
            }
            if (remoteInitialized) {
                return;
            }
            // Its own flag, so that a process that is both main and remote runs both inits. It is
            // set before the TCP check, so an early return leaves 1013 unsent and later calls do
            // not retry it.
            remoteInitialized = true;
            Logger.d("JAdBusiness", "initOnRemoteProcess");
            JCoreInternalHelper.getInstance().onEvent(context, "JAD", 65, true, "", null, 23);
            // Global init and the context are set before reportSdkStatus, which reads version
            // codes through JAdGlobal.
            JAdGlobal.init(context);
            JAdGlobal.setContext(context);
            reportSdkStatus(context);
            if (!JCoreInterface.isTcpConnected()) {
                Logger.d("JAdBusiness", "tcp not connect already");
                return;
            }
            // 通知main进程，并在当前进程分发
            Bundle bundle = new Bundle();
            // 1013 goes to the main process through CoreBridgeHelper and is also dispatched
            // locally, so both processes handle it.
            bundle.putInt("what", 1013);
            CoreBridgeHelper.sendToMainProcess(context, bundle);
            JMessenger.getInstance().dispatchMessage(context, 1013, null, null);
        } catch (Throwable t) {
            Logger.ww("JAdBusiness", "initOnRemoteProcess failed, error: " + t.getMessage());
        }
    }

    /**
     * 主进程，接收并分发消息
     */
    public void receiveOnMainProcess(Context context, Bundle bundle, Object userData) {
        // Same routing as dispatchFromRemote, with the what value logged first.
        int what = bundle.getInt("what");
        Logger.d("JAdBusiness", "receiveOnMainProcess - what:" + what);
        JMessenger.getInstance().dispatchMessage(context, what, bundle, userData);
    }

    /**
     * 上报sdk集成状态
     */
    public final void reportSdkStatus(Context context) {
        // 自定义状态
        int custom = JAdGlobal.IG ? 1 : (TextUtils.isEmpty(JAdGlobal.DIY_NAME_SUFFIX) ? 0 : 2);
        // 动态状态，版本不一致时为2
        int dynamic = JAdGlobal.getSDKVersionCode(context) == JAdGlobal.getLocalSdkVersionCode() ? 0 : 2;
        // custom is 1 when IG is set and 2 otherwise, because the suffix being checked is never
        // empty. dynamic is 0 only when the running and local version codes are equal.
        Logger.d("JAdBusiness", "custom:" + custom + ",dynamic:" + dynamic);
        // By the code, custom is 1 when IG is set, otherwise 0 for an empty DIY_NAME_SUFFIX and 2
        // for a non-empty one. For example, IG false, an empty suffix and both version codes at
        // 320 send custom 0, dynamic 0 and 320.
        CoreBridgeHelper.sendStatistics(context, custom, dynamic, JAdGlobal.getSDKVersionCode(context));
    }

    /**
     * 转发数据
     */
    public void forwardBundle(Context context, Bundle bundle) {
        // Passes the bundle straight to CoreBridgeHelper.sendData, without the logging that the
        // two send methods add.
        CoreBridgeHelper.sendData(context, bundle);
    }
}
