/*
 * Delivers each message on the given looper's thread to the observer manager, with the context it
 * was built with.
 */
package cn.jiguang.ads.base.handler;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.jiguang.ads.base.observer.JObserverManager;

/**
 * Hands each message to the observers: arg1 is the flag, what the code.
 */
public class JHandler extends Handler {
    public final Context context;

    public JHandler(Context context, Looper looper) {
        super(looper);
        this.context = context;
    }

    @Override
    public void handleMessage(Message msg) {
        // getData makes an empty Bundle when none was set, so observers get a Bundle here, never
        // null.
        JObserverManager.getInstance().handleMessage(context, msg.arg1, msg.what, msg.getData(), msg.obj);
    }
}
