/*
 * Public entry points for native ads. init checks the JCore version and the context, initializes
 * the base ad API and registers the native and transfer observers. Then, only in the main process,
 * it asks the remote process to handle code 3000. loadNativeAd validates the slot and posts it,
 * together with its listener, as code -3100 for the native observer.
 */
package cn.jiguang.ads.nativ.api;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import cn.jiguang.ads.base.global.JAdGlobal;
import cn.jiguang.ads.base.handler.JMessenger;
import cn.jiguang.ads.base.log.Logger;
import cn.jiguang.ads.core.LocalAdObservers;
import cn.jiguang.ads.nativ.callback.OnNativeAdLoadListener;
import cn.jiguang.internal.JConstants;
import cn.jiguang.union.ads.base.api.JAdApi;

public class JNativeAdApi {
    public static final String TAG = "JNativeAdApi";

    /**
     * 初始化信息流广告
     *
     * @param context 上下文
     */
    public static void init(Context context) {
        // Returns before anything is registered when JCore is older than 320, so an old JCore
        // produces only the error log.
        if (JConstants.SDK_VERSION_INT < 320) {
            Logger.ee(TAG, "The minimum support JCore SDK version is 320, current JCore version is " + JConstants.SDK_VERSION_INT);
            return;
        }

        if (context == null) {
            Logger.ww(TAG, "init - context is null");
            return;
        }

        JAdApi.init(context);

        LocalAdObservers.getInstance().registerNativeObserver(context);

        LocalAdObservers.getInstance().registerTransferObserver(context);

        // Observers are registered in every process that calls init, but the 3000 init message is
        // sent only from the main process.
        if (!JAdGlobal.isMainProcess(context)) {
            return;
        }

        JMessenger.getInstance().sendRemoteMessage(context, 2, 3000, null, null);
    }


    /**
     * 发起信息流广告，异步回调
     *
     * @param context 上下文
     * @param adSlot  广告位的描述信息
     */
    public static void loadNativeAd(Context context, JNativeAdSlot adSlot, OnNativeAdLoadListener loadListener) {
        // Calls from any other process return without logging and without invoking the listener.
        if (!JAdGlobal.isMainProcess(context)) {
            return;
        }

        if (adSlot == null) {
            Logger.ee(TAG, "loadNativeAd - adSlot is null");
            return;
        }

        // Only developer-loaded slots need an ad position, so a slot left with the Builder default
        // of "" fails here. SDK-loaded slots skip this check.
        if (JNativeAdSlot.LOADER_DEV == adSlot.getLoader() && TextUtils.isEmpty(adSlot.getAdPosition())) {
            Logger.ee(TAG, "loadNativeAd - ad position is null");
            return;
        }

        // The Pair keeps the slot and the listener together as one args object, because the
        // message bundle is null.
        Pair<JNativeAdSlot, OnNativeAdLoadListener> pair = new Pair<>(adSlot, loadListener);
        JMessenger.getInstance().sendRemoteMessage(context, 2, -3100, null, pair);
    }
}
