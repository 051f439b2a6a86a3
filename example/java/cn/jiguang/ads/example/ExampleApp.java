/*
 * Initializes the core SDK first and the native ad library after it, and only when start is
 * called.
 */
package cn.jiguang.ads.example;

import android.app.Application;

import cn.jiguang.ads.nativ.api.JNativeAdApi;
import cn.jiguang.api.JCoreManager;

/**
 * The example app: it starts its host (the core SDK) and then the ad library.
 */
public class ExampleApp extends Application {

    public void start() throws Exception {
        JCoreManager.init(this);
        JNativeAdApi.init(this);
    }
}
