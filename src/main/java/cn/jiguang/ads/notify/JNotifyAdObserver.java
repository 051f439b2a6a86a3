/*
 * Routes message codes for notification ads to event, load and render handlers, and forwards
 * selected codes to the remote process on channel 1. handleMessage groups the codes into
 * lifecycle, load and render flows. handleMessageOnRemoteProcess reacts only to 2016: it reports
 * the code and then dispatches the same bundle locally. dispatchMessage decides which codes leave
 * the current process. Codes without a case are ignored.
 */
package cn.jiguang.ads.notify;

import android.content.Context;
import android.os.Bundle;

import cn.jiguang.ads.base.handler.JMessenger;
import cn.jiguang.ads.base.observer.JObserver;
import cn.jiguang.ads.core.AdMessageDispatcher;
import cn.jiguang.ads.core.NotifyAdEventHandler;
import cn.jiguang.ads.core.NotifyAdLoadHandler;
import cn.jiguang.ads.core.NotifyAdRenderHandler;

public class JNotifyAdObserver extends JObserver {

  @Override
  public void handleMessage(Context context, int what, Bundle bundle, Object args) {
    // Codes 105, 1013 and 1014 also appear in the native observer, but here they go to
    // notification handlers. Each observer carries its own flag, 1 here and 2 for native.
    switch (what) {
      // ---------------------------------- 广告生命周期流程 ----------------------------------------
      case 2000:                                                                                      // 初始化
        NotifyAdEventHandler.getInstance().onEventInit(context);
        break;

      // 1011 reaches onEventPrepare, which is separate from the start and close events at 1013 and
      // 1014.
      case 1011:
        NotifyAdEventHandler.getInstance().onEventPrepare(context);
        break;

      case 1013:
        NotifyAdEventHandler.getInstance().onEventStart(context);
        break;

      case 1014:
        NotifyAdEventHandler.getInstance().onEventClose(context);
        break;

      case 2013:
        NotifyAdEventHandler.getInstance().onEventBundle(context, bundle);
        break;

      case 2014:
        NotifyAdEventHandler.getInstance().onEventShow(context);
        break;

      case 2015:
        NotifyAdEventHandler.getInstance().onEventArgs(context, args);
        break;

      case 2016:
        NotifyAdEventHandler.getInstance().onEventRecord(context, bundle);
        break;

      // ---------------------------------- 广告发起流程 ----------------------------------------
      case 105:
        NotifyAdLoadHandler.getInstance().onMessage(context, bundle);
        break;

      case -2100:
        NotifyAdLoadHandler.getInstance().onLoadStart(context, args);
        break;

      case 2100:
        NotifyAdLoadHandler.getInstance().onLoadReady(context, args);
        break;

      case -2101:
        NotifyAdLoadHandler.getInstance().onLoadRequest(context, bundle, args);
        break;

      case 2101:
        NotifyAdLoadHandler.getInstance().onLoadSuccess(context, bundle, args);
        break;

      // ---------------------------------- 广告渲染流程 ----------------------------------------
      case 2200:
        NotifyAdRenderHandler.getInstance().onRenderShow(context, args);
        break;

      case 2201:
        NotifyAdRenderHandler.getInstance().onRenderClick(context, args);
        break;

      case 2202:
        NotifyAdRenderHandler.getInstance().onRenderClose(context, args);
        break;

      default:
        break;
    }
  }

  @Override
  public void handleMessageOnRemoteProcess(Context context, int what, Bundle bundle, Object args) {
    switch (what) {
      // The bundle must not be null here, because putInt would throw before anything is sent.
      case 2016:
        // 上报
        bundle.putInt("what", what);
        JMessenger.getInstance().sendRemoteMessage(context, 0, 1101, bundle, null);

        // 本地处理
        AdMessageDispatcher.getInstance().handleRemoteMessage(context, bundle);
        break;

      default:
        break;
    }
  }

  @Override
  public void dispatchMessage(Context context, int what, Bundle bundle, Object args) {
    switch (what) {
      // Every forwarded code goes to the remote process on channel 1, matching getFlag. Unlike the
      // native observer, none are sent to the main process.
      case 34:
      case 35:
      case 105:
      case 1011:
      case 1012:
      case 1013:
      case 1014:
      case 2014:
      case 2015:
      case 2016:
        // 转发到远程进程
        JMessenger.getInstance().sendRemoteMessage(context, 1, what, bundle, args);
        break;

      default:
        break;
    }
  }

  @Override
  public int getFlag() {
    return 1;
  }
}
