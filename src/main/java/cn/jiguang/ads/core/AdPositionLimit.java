/*
 * A plain holder of one position's show limits, read through its getters.
 */
package cn.jiguang.ads.core;

/**
 * How often an ad position may be shown: at most limitCount times a day, and limitInterval
 * milliseconds apart.
 */
public class AdPositionLimit {
    public int limitCount;
    public int limitInterval;

    public int getLimitCount() {
        return limitCount;
    }

    public int getLimitInterval() {
        return limitInterval;
    }
}
