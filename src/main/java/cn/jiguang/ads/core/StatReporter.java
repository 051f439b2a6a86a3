/*
 * Sends one analytics record per call to EventReporter.
 */
package cn.jiguang.ads.core;

import android.content.Context;

import cn.jiguang.ads.base.log.Logger;

import org.json.JSONObject;

/**
 * Statistics of the loaders: what was asked, and how it ended.
 */
public class StatReporter {

    public static void report(Context context, int type, int status, String position) {
        try {
            // The record holds type, status, position and the time in whole seconds; a failure is
            // only logged, so callers never see an exception.
            JSONObject record = new JSONObject().put("type", type).put("status", status)
                    .put("position", position).put("time", System.currentTimeMillis() / 1000L);
            EventReporter.getInstance().reportAnalytics(context, record);
        } catch (Throwable e) {
            Logger.w("JStatReporter", "report failed " + e.getMessage());
        }
    }
}
