// Stand-in for the core SDK's internal helper; not the real core SDK. It hands events to JCoreManager.
package cn.jiguang.internal;

import android.content.Context;
import android.os.Bundle;

import cn.jiguang.api.JCoreManager;

public class JCoreInternalHelper {
    private static final JCoreInternalHelper INSTANCE = new JCoreInternalHelper();

    public static JCoreInternalHelper getInstance() {
        return INSTANCE;
    }

    public Object onEvent(Context context, String sdkName, int event, boolean flag, String action, Bundle bundle, Object... args) {
        return JCoreManager.onEvent(context, sdkName, event, flag, action, bundle, args);
    }
}
