// Stand-in for the core SDK's public interface; not the real core SDK.
package cn.jiguang.api;

import android.content.Context;

import cn.jiguang.internal.JConstants;

public class JCoreInterface {
    public static void setDebugMode(boolean debug) {
        JCoreManager.debugMode = debug;
    }

    public static boolean isTcpConnected() {
        return JCoreManager.connected;
    }

    public static int getJCoreSDKVersionInt() {
        return JConstants.SDK_VERSION_INT;
    }

    public static String getRegistrationID(Context context) {
        return JCoreManager.registrationId;
    }
}
