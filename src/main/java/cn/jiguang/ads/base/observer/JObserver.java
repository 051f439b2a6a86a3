/*
 * Each observer names its flag with getFlag and gets both handleMessage and dispatchMessage with
 * the same four arguments.
 */
package cn.jiguang.ads.base.observer;

import android.content.Context;
import android.os.Bundle;

/**
 * One module's message handler. getFlag selects the messages it handles; dispatchMessage decides
 * which of the others it forwards, and to which process.
 */
public abstract class JObserver {

    public abstract int getFlag();

    public abstract void handleMessage(Context context, int what, Bundle bundle, Object args);

    /**
     * This method is not abstract and its default does nothing, so only observers with work in the
     * remote process override it.
     */
    public void handleMessageOnRemoteProcess(Context context, int what, Bundle bundle, Object args) {
    }

    public abstract void dispatchMessage(Context context, int what, Bundle bundle, Object args);
}
