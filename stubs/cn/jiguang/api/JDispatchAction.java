// Stand-in for the core SDK's plug-in action type; not the real core SDK. A plug-in extends it and
// the host calls it.
package cn.jiguang.api;

import android.content.Context;
import android.os.Bundle;

import java.nio.ByteBuffer;

public abstract class JDispatchAction {
    public abstract void dispatchMessage(Context context, String action, int msgType, int errorCode, long rId, long bId, ByteBuffer payload);

    public abstract Bundle getPInfo(String action);

    public abstract short getLoginFlag(String action);

    public abstract short getRegFlag(String action);

    public abstract short getRegPriority(String action);

    public abstract short getLogPriority(String action);

    public abstract short getUserCtrlProperty(String action);

    public abstract String getSdkVersion(String action);

    public abstract String getReportVersionKey(String action);

    public abstract boolean isSupportedCMD(String action, int cmd);

    public abstract void onEvent(Context context, String action, int event, int serviceId, String message);

    public abstract void onActionRun(Context context, String action, String id, Bundle bundle);

    public abstract void handleMessage(Context context, String action, Object obj);
}
