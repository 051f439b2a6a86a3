/*
 * Routes ad events to EventReporter asynchronously and passes one connection record to the core
 * through CoreBridgeHelper.
 */
package cn.jiguang.ads.core;

import android.content.Context;
import android.os.Bundle;

import cn.jiguang.ads.base.global.JAdGlobal;
import cn.jiguang.ads.base.log.Logger;

import org.json.JSONObject;

/**
 * Sends ad events to the event reporter.
 */
public class ReportSender {

    public static void report(Context context, ReportBuilder builder) {
        EventReporter.getInstance().reportEventAsync(context, builder);
    }

    /**
     * 1106: the builder carried by the message.
     */
    public static void reportResult(Context context, Bundle bundle, Object extra) {
        // Only a ReportBuilder object is reported; null or any other object is ignored without
        // logging.
        if (extra instanceof ReportBuilder) {
            report(context, (ReportBuilder) extra);
        }
    }

    /**
     * Tells the core that the ad module saw the connection.
     */
    public static void reportTcpConnected(Context context) {
        try {
            // The record has type jad_tcp_connected, the SDK version name and the time in whole
            // seconds; failures are logged, never thrown.
            JSONObject record = new JSONObject().put("type", "jad_tcp_connected")
                    .put("version", JAdGlobal.getSDKVersionName(context))
                    .put("time", System.currentTimeMillis() / 1000L);
            CoreBridgeHelper.report(context, record);
        } catch (Throwable e) {
            Logger.w("JReportSender", "reportTcpConnected failed " + e.getMessage());
        }
    }
}
