/*
 * Passes level, tag and message unchanged to android.util.Log.println, so logcat shows each
 * message under the prefixed tag.
 */
package cn.jiguang.ads.base.log.plugin.inner;

import cn.jiguang.ads.base.log.JAdLogger;

/**
 * Prints the developer log to logcat.
 */
public class LogcatTree implements JAdLogger.Tree {
    @Override
    public void log(int level, String tag, String msg) {
        android.util.Log.println(level, tag, msg);
    }
}
