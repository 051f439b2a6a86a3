/*
 * Receives a native ad's exposure, the clicked view, and errors as a JAdError code.
 */
package cn.jiguang.ads.nativ.callback;

import android.view.View;

import cn.jiguang.ads.nativ.api.JNativeAd;
import cn.jiguang.union.ads.base.api.JAdError;

public interface OnNativeAdEventListener {
    void onAdExposed(JNativeAd nativeAd);

    void onAdClicked(View view);

    void onError(JAdError error);
}
