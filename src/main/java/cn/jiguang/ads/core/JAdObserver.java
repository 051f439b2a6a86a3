/*
 * Core observer with flag 0, so JObserverManager.handleMessage delivers it only messages sent with
 * flag 0. It sends outgoing messages through JMessenger and switches on incoming message codes in
 * two tables, one per process role. Both tables keep the foreground and TCP flags in JAdGlobal.
 * The other codes hand work to AdBusiness, ReportSender, TcpConnectionHandler and
 * AdLifecycleHandler.
 */
package cn.jiguang.ads.core;

import android.content.Context;
import android.os.Bundle;

import cn.jiguang.ads.base.global.JAdGlobal;
import cn.jiguang.ads.base.handler.JMessenger;
import cn.jiguang.ads.base.log.Logger;
import cn.jiguang.ads.base.observer.JObserver;

/**
 * 前后台切换、TCP连接状态变化、上报及进程间消息回调至此监听器
 */
public class JAdObserver extends JObserver {

    @Override
    public int getFlag() {
        return 0;
    }

    @Override
    public void dispatchMessage(Context context, int what, Bundle bundle, Object extra) {
        // Does not handle the message here; it is passed to JMessenger as a remote message tagged
        // with flag 0.
        JMessenger.getInstance().sendRemoteMessage(context, 0, what, bundle, extra);
    }

    @Override
    public void handleMessage(Context context, int what, Bundle bundle, Object extra) {
        // Codes not listed fall through with no effect.
        switch (what) {
            case 1000:
                AdBusiness.getInstance().initOnMainProcess(context);
                break;
            case 1106:
                ReportSender.reportResult(context, bundle, extra);
                break;
            case 1011:
                // The foreground time is recorded only on entering the foreground; 1012 clears the
                // flag and leaves the last time in place.
                JAdGlobal.setForeground(true);
                JAdGlobal.setForegroundTime(System.currentTimeMillis());
                break;
            case 1012:
                JAdGlobal.setForeground(false);
                break;
            case 1013:
                Logger.d("JAdObserver", "tcp is connected");
                // The flag is set before the connection and lifecycle handlers run and before the
                // report is sent. The remote table only records the flag.
                JAdGlobal.setTcpConnecting(true);
                TcpConnectionHandler.getInstance().onConnected(context);
                AdLifecycleHandler.getInstance().onTcpConnected(context);
                ReportSender.reportTcpConnected(context);
                break;
            case 1014:
                JAdGlobal.setTcpConnecting(false);
                break;
            case 1102:
                AdBusiness.getInstance().receiveOnMainProcess(context, bundle, extra);
                break;
            case 1103:
                AdBusiness.getInstance().sendToRemoteProcess(context, bundle);
                break;
            case 1202:
                AdLifecycleHandler.getInstance().onActivityResumed(context);
                break;
        }
    }

    /**
     * 在子进程中处理消息
     */
    @Override
    public void handleMessageOnRemoteProcess(Context context, int what, Bundle bundle, Object extra) {
        // Shares the state codes with the main table but uses 1101, 1104 and 1105 for bundle
        // forwarding in place of the main side's 1102 and 1103.
        switch (what) {
            case 1000:
                AdBusiness.getInstance().initOnRemoteProcess(context, bundle);
                break;
            case 1106:
                ReportSender.reportResult(context, bundle, extra);
                break;
            case 1011:
                JAdGlobal.setForeground(true);
                JAdGlobal.setForegroundTime(System.currentTimeMillis());
                break;
            case 1012:
                JAdGlobal.setForeground(false);
                break;
            case 1013:
                JAdGlobal.setTcpConnecting(true);
                break;
            case 1014:
                JAdGlobal.setTcpConnecting(false);
                break;
            case 1101:
                AdBusiness.getInstance().sendToMainProcess(context, bundle);
                break;
            case 1104:
                AdBusiness.getInstance().dispatchFromRemote(context, bundle, extra);
                break;
            case 1105:
                AdBusiness.getInstance().forwardBundle(context, bundle);
                break;
        }
    }
}
