/*
 * Receives the outcome of a native ad load: the loaded ads, or a JAdError.
 */
package cn.jiguang.ads.nativ.callback;

import cn.jiguang.ads.nativ.api.JNativeAd;
import cn.jiguang.union.ads.base.api.JAdError;

import java.util.List;

public interface OnNativeAdLoadListener {
    void onLoaded(List<JNativeAd> nativeAds);

    void onError(JAdError error);
}
