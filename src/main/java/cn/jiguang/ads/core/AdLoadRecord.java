/*
 * Plain holder for one ad load call: its load type, status, slot position and call time, which
 * toString prints on one line.
 */
package cn.jiguang.ads.core;

public class AdLoadRecord {
    public int loadType;
    public int loadStatus;
    // 广告位记录
    public String adPosition;
    // 调用加载广告时间
    public long callTime;

    @Override
    public String toString() {
        return "loadType=" + loadType + "loadStatus=" + loadStatus + "adPosition=" + adPosition + ", callTime=" + callTime;
    }
}
