/*
 * Holds the five parts of a message so it can run later on another thread: JRun passes them
 * unchanged to the observer manager, and JRunnable's run catches anything they throw.
 */
package cn.jiguang.ads.base.handler;

import android.content.Context;
import android.os.Bundle;

import cn.jiguang.ads.base.observer.JObserverManager;

/**
 * A message for the remote process, run there by the core SDK.
 */
public class JAdRunnable extends JRunnable {
    public final Context context;
    public final int flag;
    public final int what;
    public final Bundle bundle;
    public final Object obj;

    /**
     * Context, bundle and object are kept as given, not copied.
     */
    public JAdRunnable(Context context, int flag, int what, Bundle bundle, Object obj) {
        this.context = context;
        this.flag = flag;
        this.what = what;
        this.bundle = bundle;
        this.obj = obj;
    }

    @Override
    public void JRun() {
        // The flag stored here decides which observers receive the message.
        JObserverManager.getInstance().handleMessage(context, flag, what, bundle, obj);
    }
}
