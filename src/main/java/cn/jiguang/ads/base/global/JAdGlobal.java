/*
 * Process-wide static state for the ad SDK: the application context, current activity and page,
 * foreground timing, a shared Bundle, the config, and cached answers about which process is
 * running. init must run once early; it stores the application context and then sets up logging
 * from the core debug flag and the config, so setConfig has to come first if the config's logger
 * switch is to count. Process checks compare the current process name with the package name, or
 * with the process declared for a service, and cache the first answer for the life of the process.
 * getRid hands out a rolling odd counter.
 */
package cn.jiguang.ads.base.global;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;

import cn.jiguang.ads.base.log.JAdLogger;
import cn.jiguang.ads.base.log.Logger;
import cn.jiguang.ads.base.log.plugin.inner.LogcatTree;
import cn.jiguang.ads.base.utils.ProcessUtil;
import cn.jiguang.ads.core.LocalAdObservers;
import cn.jiguang.api.JCoreInterface;
import cn.jiguang.api.JCoreManager;
import cn.jiguang.union.ads.base.api.JAdConfig;

import java.util.concurrent.atomic.AtomicBoolean;

public class JAdGlobal {

    public static final String TAG = "JAdGlobal";

    public final static String ACTION = "JAD";

    public static final String AD_MESSAGE_PERMISSION_POSTFIX = "cn.jiguang.ads.component.PERMISSION";

    // 应用的context
    public static Context context;

    // 是否执行过初始化
    public static boolean init;

    public static Context getContext() {
        return context;
    }

    /**
     * Holds the activity last passed to setCurrentActivity; nothing in this class clears it, so it
     * stays until set again.
     */
    public static Activity activity;

    public static Activity getCurrentActivity() {
        return activity;
    }

    public static void setCurrentActivity(Activity activity) {
        JAdGlobal.activity = activity;
    }


    public final static String DIY_NAME_SUFFIX = "-AdMobile";

    public final static boolean IS_DY = false;

    public final static String SDK_DYNAMIC_NAME = "JAd-sdk-dynamic";
    public static boolean IG;

    /**
     * null means not yet computed; isMainProcess fills it on its first call and reuses it
     * afterwards.
     */
    public static AtomicBoolean isMainProcess = null;

    /**
     * Same lazy cache as isMainProcess, filled by isRemoteProcess.
     */
    public static AtomicBoolean isRemoteProcess = null;

    public static boolean isTcpConnecting = false;


    /**
     * Shared mutable Bundle; setBundle replaces the instance, so code holding the old reference
     * keeps seeing the old one.
     */
    public static Bundle bundle = new Bundle();

    public static Bundle getBundle() {
        return bundle;
    }

    public static void setBundle(Bundle bundle) {
        JAdGlobal.bundle = bundle;
    }

    //是否运行在前台
    public static boolean isForeground;

    //应用切换前台的时间
    public static long resumeTime;

    //应用切到后台的时间
    public static long pauseTime;

    //应用在前台存活的时间
    public static long foregroundTime = System.currentTimeMillis();

    /**
     * Last value handed out by getRid; it starts at 0, so the first call returns 1.
     */
    public static long rid = 0;

    //当前所在页名称
    public static String currentPage;

    public static String getCurrentPage() {
        return currentPage;
    }

    public static JAdConfig config;

    /**
     * While none is set, every call returns a new default JAdConfig that is not stored, so changes
     * made to it are lost; call setConfig to keep one.
     */
    public static JAdConfig getConfig() {
        if (config == null) {
            return new JAdConfig();
        }

        return config;
    }

    public static void setConfig(JAdConfig config) {
        JAdGlobal.config = config;
    }

    public static boolean isTcpConnecting() {
        return isTcpConnecting;
    }

    public static void setTcpConnecting(boolean tcpConnecting) {
        isTcpConnecting = tcpConnecting;
    }

    public static void setCurrentPage(String currentPage) {
        JAdGlobal.currentPage = currentPage;
    }

    /**
     * Runs once per process: the init flag makes a second call, even with another context, change
     * nothing. Logger is used here before setContext, so if this is Logger's first use, its TAG is
     * built from the context held before this call.
     */
    public static void init(Context context) {
        if (init) {
            return;
        }

        Logger.i(TAG, "init " + getSDKVersionName(context));

        init = true;

        setContext(context);

        // initLogger reads the config field directly, so a config set after init does not turn
        // logging on.
        initLogger();
    }

    /**
     * 设置Context
     *
     * @param ctx app context
     */
    public static void setContext(Context ctx) {
        // A null context is ignored and the previous one kept; storing the application context
        // rather than the caller's keeps an Activity from being held through this field.
        if (ctx != null) {
            context = ctx.getApplicationContext();
        }
    }

    /**
     * Version reported by the core through LocalAdObservers, unlike getLocalSdkVersionName, whose
     * value is fixed in this class.
     */
    public static String getSDKVersionName(Context context) {

        return LocalAdObservers.getInstance().getCoreVersion(context);
    }

    public static int getSDKVersionCode(Context context) {

        return LocalAdObservers.getInstance().getCoreVersionCode(context);
    }

    public static String getLocalSdkVersionName() {
        return "5.0.1";
    }

    public static int getLocalSdkVersionCode() {
        return 501;
    }

    /**
     * 获取日志的后缀
     */
    public static String getLogSuffix(Context context) {
        // The suffix is the adapter name plus DIY_NAME_SUFFIX; Logger.TAG puts "JAD" in front of
        // it.
        Logger.d(TAG, "getLogSuffix:" + LocalAdObservers.getInstance().getAdapterName(context) + DIY_NAME_SUFFIX);
        return LocalAdObservers.getInstance().getAdapterName(context) + DIY_NAME_SUFFIX;
    }

    public static void initLogger() {
        // Logging is on if either the core is in debug mode or a set config enables the logger; a
        // null config counts as disabled. The result is pushed back to the core, so enabling it in
        // the config also switches on the core's debug mode.
        boolean debugMode = JCoreManager.getDebugMode() || (config != null && config.isLoggerEnable());
        JCoreInterface.setDebugMode(debugMode);

        if (debugMode) {
            // Each call in debug mode plants another LogcatTree, so calling initLogger more than
            // once adds another console output.
            JAdLogger.getLogConfig()
                    .configAllowLog(true)
                    .configLevel(android.util.Log.VERBOSE)
                    .configShowBorders(true)
                    .configTagPrefix(Logger.TAG);
            //添加输出到控制台的日志输出插件
            JAdLogger.plant(new LogcatTree());
        }
    }

    public static String getMainProcessName(Context context) {
        return context.getPackageName();
    }

    /**
     * Main process means the current process name equals the package name. Only the first answer
     * is computed; if the name lookup throws, false is cached and kept.
     */
    public static boolean isMainProcess(Context context) {
        if (null != isMainProcess) {
            return isMainProcess.get();
        }
        // The cache is created before the lookup, so even a failed lookup leaves a stored answer
        // and is not retried.
        isMainProcess = new AtomicBoolean(false);
        try {
            if (TextUtils.equals(ProcessUtil.getCurrentProcessName(context), getMainProcessName(context))) {
                isMainProcess.set(true);
            }
        } catch (Throwable t) {
            Logger.w(TAG, "isMainProcess failed " + t.getMessage());
        }
        return isMainProcess.get();
    }

    /**
     * 判断网络是否可用
     *
     * @param context 上下文
     * @return true:是;false:否;
     */
    public static boolean isNetworkConnecting(Context context) {
        boolean available = false;
        try {
            // No active network, or any exception from the service lookup, yields false.
            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
            available = (netInfo != null && netInfo.isConnected());
        } catch (Throwable t) {
            Logger.w(TAG, "isNetworkConnecting failed " + t.getMessage());
        }
        return available;
    }

    public static boolean isForeground() {
        return isForeground;
    }

    public static void setForeground(boolean foreground) {
        isForeground = foreground;
    }

    public static long getResumeTime() {
        return resumeTime;
    }

    public static void setResumeTime(long resumeTime) {
        JAdGlobal.resumeTime = resumeTime;
    }

    public static long getPauseTime() {
        return pauseTime;
    }

    public static void setPauseTime(long pauseTime) {
        JAdGlobal.pauseTime = pauseTime;
    }

    public static long getForegroundTime() {
        return foregroundTime;
    }

    public static void setForegroundTime(long foregroundTime) {
        JAdGlobal.foregroundTime = foregroundTime;
    }

    /**
     * 获取远程进程名
     */
    public static String getRemoteProcessName(Context context, String serviceName) {
        // Returns "" when the service is not declared or the lookup fails; a service without its
        // own process attribute reports the application's process name.
        String remoteProcess = "";
        try {
            PackageManager packageManager = context.getPackageManager();
            ServiceInfo serviceInfo = packageManager.getServiceInfo(
                    new ComponentName(context.getPackageName(), serviceName), PackageManager.GET_META_DATA);
            remoteProcess = serviceInfo.processName;
        } catch (Throwable t) {
            Logger.w(TAG, "getRemoteProcessName failed " + t.getMessage());
        }
        return remoteProcess;
    }

    public static boolean isRemoteProcess(Context context) {
        if (null != isRemoteProcess) {
            return isRemoteProcess.get();
        }
        isRemoteProcess = new AtomicBoolean(false);
        try {
            String currentProcessName = ProcessUtil.getCurrentProcessName(context);
            // A process whose name cannot be read is treated as remote.
            if (TextUtils.isEmpty(currentProcessName)) {
                isRemoteProcess.set(true);
            }
            // Otherwise remote means running in the process declared for the common service class;
            // if that service runs in the main process, the main process also reads as remote
            // here.
            if (TextUtils.equals(currentProcessName, getRemoteProcessName(context, ProcessUtil.getCommonServiceClass(context)))) {
                isRemoteProcess.set(true);
            }
        } catch (Throwable t) {
            Logger.w(TAG, "isRemoteProcess failed " + t.getMessage());
        }
        return isRemoteProcess.get();
    }

    public static long getRid() {
        // Even values step by 1 and odd ones by 2, so after the first call rid stays odd: 0 → 1 →
        // 3 → … → 32765, then 32765 + 2 = 32767 wraps to 0, and the next call gives 1 again.
        rid = rid + (rid % 2 == 0 ? 1 : 2);
        rid = rid % 32767;
        return rid;

    }

}
