/*
 * Routes integer message codes for native ads to singleton handlers for loading, rendering,
 * transfer and page lifecycle. handleMessage maps each code to one or more handler calls in the
 * current process. dispatchMessage instead chooses which codes to forward, sending them to the
 * main or the remote process through JMessenger with channel 2, the same value getFlag returns.
 * Codes without a case are ignored in both switches.
 */
package cn.jiguang.ads.nativ;

import android.content.Context;
import android.os.Bundle;

import cn.jiguang.ads.base.handler.JMessenger;
import cn.jiguang.ads.base.observer.JObserver;
import cn.jiguang.ads.core.DevNativeAdLoader;
import cn.jiguang.ads.core.NativeAdCoreHandler;
import cn.jiguang.ads.core.NativeAdDispatcher;
import cn.jiguang.ads.core.NativeAdLoadHandler;
import cn.jiguang.ads.core.NativeAdLoader;
import cn.jiguang.ads.core.NativeAdTransfer;

public class JNativeAdObserver extends JObserver {
  @Override
  public void handleMessage(Context context, int what, Bundle bundle, Object args) {
    switch (what) {
      // Failure and success of a transfer use the negative and positive forms of 3301, and the
      // success case also receives the bundle.
      case -3301:
        NativeAdTransfer.getInstance().onTransferFailed(context, bundle, args);
        break;

      case -3201:
        NativeAdDispatcher.getInstance().onRenderBind(context, bundle, args);
        break;

      case 105:
        NativeAdLoadHandler.getInstance().onMessage(context, bundle);
        break;

      case 1001:
        NativeAdCoreHandler.getInstance().onPageCreated(context);
        break;

      case 1006:
        NativeAdCoreHandler.getInstance().onPageDestroyed(context, args);
        break;

      // JNativeAdApi.init sends this code to the remote process, and it sends it only when init
      // runs in the main process.
      case 3000:                                                                                      // 初始化
        NativeAdCoreHandler.getInstance().onInit(context);
        break;

      case 3013:
        NativeAdCoreHandler.getInstance().handleBundle(context, bundle);
        break;

      case -3101:
        NativeAdLoadHandler.getInstance().onLoadCallback(context, bundle, args);
        break;

      // Receives the Pair of JNativeAdSlot and OnNativeAdLoadListener that
      // JNativeAdApi.loadNativeAd posts as args, with a null bundle.
      case -3100:                                                                                     // 加载广告请求
        NativeAdLoadHandler.getInstance().onLoadAdBundle(context, bundle, args);
        break;

      case 34:
        DevNativeAdLoader.getInstance().receiveDevResponse(context, bundle);
        break;

      case 35:
        NativeAdLoader.getInstance().onReceive(context, bundle);
        break;

      // The start event reaches three handlers in a fixed order: the core handler records the
      // start with its code, then the dispatcher gets args for destroyPage, then the load handler
      // starts.
      case 1003:
        NativeAdCoreHandler.getInstance().onEventStart(context, what);
        NativeAdDispatcher.getInstance().destroyPage(context, args);
        NativeAdLoadHandler.getInstance().onStart(context);
        break;

      case 1004:
        NativeAdCoreHandler.getInstance().onEventStop(context, what);
        NativeAdDispatcher.getInstance().destroyView(context, args);
        NativeAdLoadHandler.getInstance().onStop(context);
        break;

      // Unlike 1003 and 1004, codes 1013 and 1014 only reach the core handler, which receives the
      // code itself so it can tell the two start and stop pairs apart.
      case 1013:
        NativeAdCoreHandler.getInstance().onEventStart(context, what);
        break;

      case 1014:
        NativeAdCoreHandler.getInstance().onEventStop(context, what);
        break;

      case 3100:
        NativeAdLoadHandler.getInstance().onLoadAd(context, args);
        break;

      case 3101:
        NativeAdLoadHandler.getInstance().onLoadSuccess(context, bundle, args);
        break;

      case 3300:
        NativeAdTransfer.getInstance().transfer(context, args);
        break;

      case 3301:
        NativeAdTransfer.getInstance().onTransferSuccess(context, bundle, args);
        break;

      // ---------------------------------- 广告渲染流程 ----------------------------------------
      case 3200:
        NativeAdDispatcher.getInstance().onRenderAvailableCheck(context, args);
        break;

      case 3201:
        NativeAdDispatcher.getInstance().onRenderClickCheck(context, args);
        break;

      case 3202:
        NativeAdDispatcher.getInstance().onRenderAvailable(context, args);
        break;

      case 3203:
        NativeAdDispatcher.getInstance().onRenderSuccess(context, bundle, args);
        break;

      // 3204 runs the same availability check as 3200, so the two codes behave alike here.
      case 3204:
        NativeAdDispatcher.getInstance().onRenderAvailableCheck(context, args);
        break;

      case 3205:
        NativeAdDispatcher.getInstance().onRenderSetClick(context, bundle, args);
        break;

      case 3206:
        NativeAdDispatcher.getInstance().onRenderFailed(context, bundle, args);
        break;

      default:
        break;
    }
  }

  @Override
  public void dispatchMessage(Context context, int what, Bundle bundle, Object args) {
    switch (what) {
      // Page lifecycle codes are sent to the main process, while the codes in the next group go to
      // the remote process.
      case 1001:
      case 1003:
      case 1004:
      case 1006:
        // 转发到主进程
        JMessenger.getInstance().sendMainMessage(context, 2, what, bundle, args);
        break;

      case 34:
      case 35:
      case 105:
      case 1013:
      case 1014:
        // 转发到远程进程
        JMessenger.getInstance().sendRemoteMessage(context, 2, what, bundle, args);
        break;

      default:
        break;
    }
  }

  @Override
  public int getFlag() {
    return 2;
  }
}
