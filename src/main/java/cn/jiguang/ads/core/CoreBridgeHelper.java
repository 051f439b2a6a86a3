/*
 * Wraps calls into the JCore core SDK, nearly all through JCoreManager.onEvent with an integer
 * event code, to run callbacks, fetch identifiers, device and location data, and forward reports
 * and bundles. Every method except sendStatistics and sendToMainProcess first reads
 * JConstants.isCallInit. When that flag is null or unset, the method returns a neutral default
 * (empty string, null, false, 0, an empty list, or nothing), so calls made before JCore
 * initialisation do nothing. Replies are type-checked with instanceof before casting, and
 * try-wrapped methods log failures and return the same default. The callback helpers use a
 * dedicated event code when the JCore version integer is at least 238, and otherwise fall back to
 * event 11.
 */
package cn.jiguang.ads.core;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.jiguang.ads.base.component.JAdReceiver;
import cn.jiguang.ads.base.handler.JRunnable;
import cn.jiguang.ads.base.log.Logger;
import cn.jiguang.api.JCoreInterface;
import cn.jiguang.api.JCoreManager;
import cn.jiguang.internal.JConstants;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 通过 JCore 的 onEvent 接口与核心 SDK 交互，仅在 JCore 已初始化时生效。
 */

public class CoreBridgeHelper {


    /**
     * Hands the runnable to JCore: versions 238 and above take it through event 78, older ones
     * through onEventCallback with the fixed action "JAD".
     */
    public static void onEventRunnable(Context context, final Runnable runnable) {
        if (JConstants.isCallInit == null || !JConstants.isCallInit.get()) return;
        if (JCoreInterface.getJCoreSDKVersionInt() >= 238) {
            JCoreManager.onEvent(context, "JAD", 78, null, null, runnable);
        } else {
            onEventCallback(context, "JAD", runnable);
        }
    }

    public static String getRegisterId(Context context) {
        // The init check sits inside the try, so every failure path, including an exception from
        // JCore, ends in an empty string rather than null.
        try {
            if (JConstants.isCallInit == null || !JConstants.isCallInit.get()) return "";
            return JCoreInterface.getRegistrationID(context);
        } catch (Throwable e) {
            Logger.w("JCoreBridgeHelper", "getRegisterId failed " + e.getMessage());
        }
        return "";
    }

    /**
     * This is not wrapped in try, so an exception thrown by onEvent reaches the caller.
     * getLocationBundle, setLogLevel and isJadEnabled behave the same way.
     */
    public static JSONObject queryJson(Context context, JSONObject data, String from) {
        if (JConstants.isCallInit == null || !JConstants.isCallInit.get()) return null;
        // Event 26 carries the query object and its source tag; a reply that is not a JSONObject,
        // including null, becomes null.
        Object object = JCoreManager.onEvent(context, "JAD", 26, "", null, data, from);
        return object instanceof JSONObject ? ((JSONObject) object) : null;
    }

    public static void onEventCallback(Context context, String action, final Runnable runnable) {
        if (JConstants.isCallInit == null || !JConstants.isCallInit.get()) return;
        // Event 11 is the version-independent route for a runnable, and the other callback helpers
        // fall back to it on JCore versions below 238.
        JCoreManager.onEvent(context, "JAD", 11, action, null, runnable);
    }

    public static void onEventCallbackVersioned(Context context, String action, final Runnable runnable) {
        if (JConstants.isCallInit == null || !JConstants.isCallInit.get()) return;
        // Unlike onEventRunnable, the fallback here forwards the caller's action instead of the
        // fixed "JAD"; on version 238 and above the action is ignored and event 76 is used.
        int version = JCoreInterface.getJCoreSDKVersionInt();
        if (version >= 238) {
            JCoreManager.onEvent(context, "JAD", 76, null, null, runnable);
        } else {
            onEventCallback(context, action, runnable);
        }
    }

    public static String getCoreVersion(Context context) {
        try {
            if (JConstants.isCallInit == null || !JConstants.isCallInit.get()) return "";
            // Event 92 is sent with a null tag; any reply that is not a String, null included,
            // yields an empty string.
            Object object = JCoreManager.onEvent(context, null, 92, null, null, null);
            return object instanceof String ? ((String) object) : "";
        } catch (Throwable e) {
            Logger.w("JCoreBridgeHelper", "getCoreVersion failed " + e.getMessage());
        }
        return "";
    }

    public static String getAppKey(Context context) {
        try {
            if (JConstants.isCallInit == null || !JConstants.isCallInit.get()) return "";
            Object result = JCoreManager.onEvent(context, "", 7, null, null);
            return result instanceof String ? (String) result : "";
        } catch (Throwable e) {
            Logger.w("JCoreBridgeHelper", "getAppKey failed " + e.getMessage());
        }
        return "";
    }

    public static JSONObject getDeviceInfo(Context context) {
        try {
            if (JConstants.isCallInit == null || !JConstants.isCallInit.get()) return null;
            Object result = JCoreManager.onEvent(context, "", 86, null, null);
            return result instanceof JSONObject ? ((JSONObject) result) : null;

        } catch (Throwable e) {
            Logger.w("JCoreBridgeHelper", "getDeviceInfo failed " + e.getMessage());
        }
        return null;
    }

    /**
     * Never returns null: an unset init flag, any caught failure and an empty reply list all give
     * a new empty ArrayList.
     */
    public static List<String> getDeviceInfoList(Context context) {
        try {
            if (JConstants.isCallInit == null || !JConstants.isCallInit.get()) return new ArrayList<>();
            Object result = JCoreManager.onEvent(context, "", 97, null, null);
            if (null != result) {
                // Unchecked cast: a reply that is not a List throws ClassCastException here, which
                // the catch turns into the empty-list result; element types are not checked.
                List<String> strings = (List<String>) result;
                if (!strings.isEmpty()) {
                    // The reply list itself is returned, not a copy.
                    return strings;
                }
            }
        } catch (Throwable e) {
            Logger.w("JCoreBridgeHelper", "getDeviceInfo failed " + e.getMessage());
        }

        return new ArrayList<>();
    }

    public static Object getLocationBundle(Context context) {
        if (JConstants.isCallInit == null || !JConstants.isCallInit.get()) return null;
        Object result = JCoreManager.onEvent(context, "JAD", 91, null, null);
        // Returns the reply object, typed as Object, only when it is a Bundle; anything else gives
        // null.
        return result instanceof Bundle ? result : null;
    }

    /**
     * Same shape as getAppKey, but it queries event 6 instead of 7.
     */
    public static String getChannelId(Context context) {
        try {
            if (JConstants.isCallInit == null || !JConstants.isCallInit.get()) return "";
            Object result = JCoreManager.onEvent(context, "", 6, null, null);
            return result instanceof String ? (String) result : "";
        } catch (Throwable e) {
            Logger.w("JCoreBridgeHelper", "getChannelId failed " + e.getMessage());
        }
        return "";
    }

    public static void report(Context context, JSONObject jsonObject) {
        try {
            if (JConstants.isCallInit == null || !JConstants.isCallInit.get()) return;
            // Event 14 forwards the report JSON; a failure is only logged, so the caller gets no
            // sign the report was lost.
            JCoreManager.onEvent(context, "JAD", 14, null, null, jsonObject);
        } catch (Throwable throwable) {
            Logger.w("JCoreBridgeHelper", "report failed " + throwable.getMessage());
        }
    }

    public static void setLogLevel(Context context) {
        if (JConstants.isCallInit == null || !JConstants.isCallInit.get()) return;
        // Event 29 always carries the fixed Integer 3; no level can be chosen per call.
        JCoreManager.onEvent(context, "JAD", 29, null, null, Integer.valueOf(3));
    }

    public static void sendData(Context context, Bundle bundle) {
        try {
            if (JConstants.isCallInit == null || !JConstants.isCallInit.get()) return;
            JCoreManager.onEvent(context, "JAD", 16, null, bundle);
        } catch (Throwable e) {
            Logger.w("JCoreBridgeHelper", "sendData failed, " + e.getMessage());
        }
    }

    public static void sendStatistics(Context context, int type, int level, int event) {
        // No init check and no try: the call reaches JCore even before initialisation, and any
        // exception it throws reaches the caller. The fixed "JCore" tag and event 72 carry "JAD"
        // plus the three ints in one Object array.
        JCoreManager.onEvent(context, "JCore", 72, true, null, null, new Object[]{"JAD", type, level, event});
    }

    public static Boolean isJadEnabled(Context context) {
        if (JConstants.isCallInit == null || !JConstants.isCallInit.get()) {
            return Boolean.FALSE;
        }
        Object obj = JCoreManager.onEvent(context, "JAD", 82, null, null);
        // Any reply other than a Boolean, null included, counts as disabled.
        return obj instanceof Boolean ? (Boolean) obj : Boolean.FALSE;
    }

    public static void onEventJRunnable(Context context, JRunnable runnable) {
        if (JConstants.isCallInit == null || !JConstants.isCallInit.get()) return;
        int version = JCoreInterface.getJCoreSDKVersionInt();
        // Event 75 handles JRunnable callbacks on version 238 and above; older versions use the
        // same event-11 fallback as onEventRunnable.
        if (version >= 238) {
            JCoreManager.onEvent(context, "JAD", 75, null, null, runnable);
        } else {
            onEventCallback(context, "JAD", runnable);
        }
    }

    public static void sendToMainProcess(Context context, Bundle data) {
        try {
            // Does not read the init flag: the broadcast targets JAdReceiver in this app's package
            // only, and only receivers holding the component permission get it, regardless of
            // JCore initialisation.
            Intent intent = new Intent(context, JAdReceiver.class);
            intent.setAction("JAD");
            intent.putExtras(data);
            intent.setPackage(context.getPackageName());
            context.sendBroadcast(intent, "cn.jiguang.ads.component.PERMISSION");
        } catch (Throwable t) {
            Logger.w("JCoreBridgeHelper", "sendToMainProcess failed " + t.getMessage());
        }
    }

    public static void sendToRemoteProcess(Context context, Bundle data) {
        try {
            if (JConstants.isCallInit == null || !JConstants.isCallInit.get()) return;
            // Passes the bundle to JCore under event 3, with "JAD" as both tag and action.
            JCoreManager.onEvent(context, "JAD", 3, "JAD", data);
        } catch (Throwable e) {
            Logger.w("JCoreBridgeHelper", "sendToRemoteProcess failed " + e.getMessage());
        }
    }

    public static long getUid(Context context) {
        long value = 0;
        try {
            if (JConstants.isCallInit == null || !JConstants.isCallInit.get()) return value;
            // Event 20 takes a one-element array holding null; a Long reply is unboxed, and any
            // other reply keeps the default of 0.
            Object object = JCoreManager.onEvent(context, null, 20, null, null, new Object[]{null});
            value = object instanceof Long ? ((long) object) : 0;
        } catch (Throwable e) {
            Logger.w("JCoreBridgeHelper", "getUid failed " + e.getMessage());
        }
        return value;
    }

}
