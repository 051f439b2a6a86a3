/*
 * Holds the logging switch; its setter returns this so calls can be chained.
 */
package cn.jiguang.union.ads.base.api;

public class JAdConfig {
    public boolean loggerEnable;

    public boolean isLoggerEnable() {
        return loggerEnable;
    }

    public JAdConfig setLoggerEnable(boolean loggerEnable) {
        this.loggerEnable = loggerEnable;
        return this;
    }
}
