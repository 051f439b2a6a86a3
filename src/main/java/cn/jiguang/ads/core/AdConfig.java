/*
 * Holds per-plan load timing and reads the library's settings. The two static maps give each plan
 * name a timeout and an interval in milliseconds, and they are filled once when the class loads.
 * getInterval reads the interval map through the lazily built singleton. Each static settings
 * getter asks CoreBridgeHelper for the "JAD" JSON on every call and falls back to an empty object,
 * so a missing key yields 0, false or an empty string.
 */
package cn.jiguang.ads.core;

import android.content.Context;
import android.util.ArrayMap;

import java.util.Map;

import org.json.JSONObject;

/**
 * 广告加载计划配置：包括超时设置和间隔设置，默认配置如下：
 * <p>
 * UnionAd: 超时时间=1分钟，间隔时间1小时
 */
public class AdConfig {

    public static volatile AdConfig instance;

    public static Map<String, Integer> timeouts = new ArrayMap<>();

    public static Map<String, Integer> intervals = new ArrayMap<>();

    static {
        timeouts.put("JUnionAdLoad", 60 * 1000);
        intervals.put("JUnionAdLoad", 60 * 60 * 1000);
    }

    public static AdConfig getInstance() {
        if (instance == null) {
            synchronized (AdConfig.class) {
                if (instance == null) {
                    instance = new AdConfig();
                }
            }
        }
        return instance;
    }

    public int getInterval(String plan) {
        if (intervals != null) {
            Integer interval = intervals.get(plan);
            if (interval != null) {
                return interval;
            }
        }
        // A plan with no entry falls back to 86,400,000 ms, one day; for example "JUnionAdLoad"
        // gets 3,600,000 and any other name gets this value.
        return 24 * 60 * 60 * 1000;
    }

    /**
     * The library's settings, as the core SDK hands them out; empty when it has none.
     */
    public static JSONObject getSettings(Context context) {
        JSONObject settings = CoreBridgeHelper.queryJson(context, null, "JAD");
        return settings == null ? new JSONObject() : settings;
    }

    /**
     * Seconds; 0 when not set, and the slot's own timeout applies.
     */
    public static int getLoadTimeout(Context context) {
        return getSettings(context).optInt("load_timeout");
    }

    public static boolean isInternalTest(Context context) {
        return getSettings(context).optBoolean("internal_test");
    }

    public static String getEventUrl(Context context) {
        return getSettings(context).optString("event_url");
    }

    public static String getAnalysisUrl(Context context) {
        return getSettings(context).optString("analysis_url");
    }
}
