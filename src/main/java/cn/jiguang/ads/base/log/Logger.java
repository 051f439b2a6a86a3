/*
 * Forwards leveled log lines to the core through JCoreManager.onEvent, dropping them until the
 * core's init flag is set. Paired methods differ only in the outputConsole flag: single-letter
 * forms pass true, doubled forms false. toLogString renders a Bundle or JSONObject for use inside
 * messages.
 */
package cn.jiguang.ads.base.log;

import android.os.Bundle;

import cn.jiguang.ads.base.global.JAdGlobal;
import cn.jiguang.api.JCoreManager;
import cn.jiguang.internal.JConstants;

import org.json.JSONObject;

public class Logger {

    /**
     * Computed once, when the class first loads, from whatever context JAdGlobal holds then: "JAD"
     * plus the adapter name plus "-AdMobile". It is the sdkName for every level method except iii.
     */
    public static String TAG = "JAD" + JAdGlobal.getLogSuffix(JAdGlobal.getContext());

    public static void log(String sdkName, String tag, int level, boolean outputConsole, String msg) {
        // Failures are caught and written straight to android.util.Log, so logging never throws to
        // callers.
        try {
            if (JConstants.isCallInit == null || !JConstants.isCallInit.get()) {
                return;
            }
            JCoreManager.onEvent(null, sdkName,
                    18, tag, null, level, outputConsole, msg, null);
        } catch (Throwable t) {
            // 不抛出异常
            android.util.Log.w(TAG, "log failed " + t.getMessage());
        }
    }

    public static void v(String tag, String msg) {
        log(TAG, tag, android.util.Log.VERBOSE, true, msg);
    }

    public static void vv(String tag, String msg) {
        log(TAG, tag, android.util.Log.VERBOSE, false, msg);
    }

    public static void d(String tag, String msg) {
        log(TAG, tag, android.util.Log.DEBUG, true, msg);
    }

    public static void dd(String tag, String msg) {
        log(TAG, tag, android.util.Log.DEBUG, false, msg);
    }

    public static void i(String tag, String msg) {
        log(TAG, tag, android.util.Log.INFO, true, msg);
    }

    public static void ii(String tag, String msg) {
        log(TAG, tag, android.util.Log.INFO, false, msg);
    }

    /* show complete log info, don't truncate para*/
    public static void iii(String tag, String msg) {
        final String JPUSH = "JPUSH";
        // Messages longer than 3072 characters go out in 3072-character pieces under sdkName
        // "JPUSH"; for 7000 characters that is [0,3072), [3072,6144) and [6144,7000). A message of
        // exactly 3072 goes out whole.
        if (msg.length() > 3 * 1024) { // 日志太长，分段打印
            for (int i = 0; i < msg.length(); ) {
                int nextPos = i + 3 * 1024;
                if (nextPos < msg.length()) {
                    log(JPUSH, tag, android.util.Log.INFO, true, msg.substring(i, nextPos));
                } else {
                    log(JPUSH, tag, android.util.Log.INFO, true, msg.substring(i,
                            msg.length()));
                }
                i = nextPos;
            }
        } else {
            log(JPUSH, tag, android.util.Log.INFO, true, msg);
        }
    }

    public static void w(String tag, String msg) {
        log(TAG, tag, android.util.Log.WARN, true, msg);
    }

    public static void ww(String tag, String msg) {
        log(TAG, tag, android.util.Log.WARN, false, msg);
    }

    public static void e(String tag, String msg) {
        log(TAG, tag, android.util.Log.ERROR, true, msg);
    }

    public static void ee(String tag, String msg) {
        log(TAG, tag, android.util.Log.ERROR, false, msg);
    }

    public static String toLogString(Bundle bundle) {
        if (null == bundle) {
            return "null";
        }
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("{ ");
            // Output looks like "{ a:1 b:x }"; if reading the Bundle throws, its own toString is
            // returned instead.
            for (String k : bundle.keySet()) {
                sb.append(k).append(":").append(bundle.get(k)).append(" ");
            }
            sb.append("}");
            return sb.toString();
        } catch (Throwable t) {
            return bundle.toString();
        }
    }

    public static String toLogString(JSONObject json) {
        if (null == json) {
            return "null";
        }
        try {
            String str = json.toString(2);
            // Indented by 2 and preceded by a line break, so the JSON starts on its own line after
            // the log prefix.
            return System.getProperty("line.separator") + str;
        } catch (Throwable t) {
            return json.toString();
        }
    }
}
