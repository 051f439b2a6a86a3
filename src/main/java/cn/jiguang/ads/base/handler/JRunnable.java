/*
 * Subclasses put their work in JRun. Any Throwable from it, even an Error, is logged as a warning
 * instead of ending the thread.
 */
package cn.jiguang.ads.base.handler;

import cn.jiguang.ads.base.log.Logger;

/**
 * A Runnable whose work, JRun, never throws into the thread that runs it.
 */
public abstract class JRunnable implements Runnable {

    public abstract void JRun();

    @Override
    public void run() {
        // Only the message is logged, without the stack, and the task is not retried.
        try {
            JRun();
        } catch (Throwable t) {
            Logger.w("JRunnable", "run failed " + t.getMessage());
        }
    }
}
