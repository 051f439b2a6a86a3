/*
 * A named HandlerThread adding nothing; it must be started before its looper exists.
 */
package cn.jiguang.ads.base.handler;

import android.os.HandlerThread;

public class JHandlerThread extends HandlerThread {
    public JHandlerThread(String name) {
        super(name);
    }
}
