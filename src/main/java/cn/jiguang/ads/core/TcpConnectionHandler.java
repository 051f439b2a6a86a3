/*
 * Reacts to a connection by asking the shared EventReporter to resend stored event history and
 * then stored analytics history, through one lazily created instance.
 */
package cn.jiguang.ads.core;

import android.content.Context;

/**
 * On a connection, the reports left from earlier are sent again.
 */
public class TcpConnectionHandler {
    public static volatile TcpConnectionHandler instance;

    public static TcpConnectionHandler getInstance() {
        if (instance == null) {
            synchronized (TcpConnectionHandler.class) {
                instance = new TcpConnectionHandler();
            }
        }
        return instance;
    }

    public void onConnected(Context context) {
        EventReporter.getInstance().reportEventHistory(context);
        EventReporter.getInstance().reportAnalyticsHistory(context);
    }
}
