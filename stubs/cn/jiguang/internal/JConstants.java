// Stand-in for the core SDK's constants (the host of this library); not the real core SDK.
package cn.jiguang.internal;

import java.util.concurrent.atomic.AtomicBoolean;

public class JConstants {
    /** Set once the host has been started (JCoreManager.init). */
    public static AtomicBoolean isCallInit = new AtomicBoolean(false);

    /** Version of this stand-in core; the library needs 320 or more. */
    public static int SDK_VERSION_INT = 400;
}
