/*
 * Gives tests a fresh start. reset nulls the listed singletons, clears the FileProvider cache and
 * restores every static flag in the library, the host and the ad server. The start overloads then
 * launch the example app, optionally with a server's settings and inventory, and idle the main
 * looper. results pulls the result codes out of the reports. idle, idleFor and await drive the
 * paused main looper, and await also gives background threads wall-clock time.
 */
package cn.jiguang.ads;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cn.jiguang.ads.base.global.JAdGlobal;
import cn.jiguang.ads.base.utils.ProcessUtil;
import cn.jiguang.ads.core.PrefsStore;
import cn.jiguang.ads.example.ExampleApp;
import cn.jiguang.ads.example.ExampleServer;
import cn.jiguang.api.JCoreManager;
import cn.jiguang.internal.JConstants;
import cn.jiguang.union.ads.base.api.JAdApi;
import standin.AdServer;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric keeps static state between tests: this puts the library, the host and the ad server
 * back to a new process's state, and drives the main looper.
 */
public class TestSupport {
    /**
     * Each name is prefixed with cn.jiguang.ads. and needs a public static field named instance,
     * or reset throws NoSuchFieldException. A singleton left out of this list keeps its object
     * from the previous test.
     */
    static final String[] SINGLETONS = {
            "base.handler.JMessenger", "base.observer.JObserverManager", "base.business.life.JLifecycleBusiness",
            "core.AdBusiness", "core.DownloadBusiness", "core.DevNativeAdLoader", "core.NativeAdLoader",
            "core.NativeAdLoadHandler", "core.NativeAdRenderer", "core.NativeAdSdkRenderer", "core.NativeAdDispatcher",
            "core.NativeAdTransfer", "core.NativeAdCoreHandler", "core.RenderDelayManager", "core.EventReporter",
            "core.DeviceInfo", "core.AdLifecycleHandler", "core.NotifyAdEventHandler", "core.NotifyAdLoadHandler",
            "core.NotifyAdRenderHandler", "core.DownloadNotifyHandler", "core.DownloadNetworkHandler",
            "core.TcpConnectionHandler", "core.AdMessageDispatcher"};

    public static ExampleApp reset() throws Exception {
        for (String name : SINGLETONS) {
            Field field = Class.forName("cn.jiguang.ads." + name).getField("instance");
            // Setting the field to null drops the previous test's object.
            field.set(null, null);
        }
        // androidx's FileProvider keeps the first test's files folder.
        Field providerCache = Class.forName("androidx.core.content.FileProvider").getDeclaredField("sCache");
        // getDeclaredField finds the private cache, and setAccessible lets it be read and cleared.
        providerCache.setAccessible(true);
        ((Map<?, ?>) providerCache.get(null)).clear();
        JAdGlobal.init = false;
        JAdGlobal.context = null;
        // The process roles go back to null rather than false, so no cached role survives into the
        // next test.
        JAdGlobal.isMainProcess = null;
        JAdGlobal.isRemoteProcess = null;
        JAdGlobal.isTcpConnecting = false;
        JAdGlobal.isForeground = false;
        JAdGlobal.currentPage = null;
        JAdGlobal.activity = null;
        JAdApi.initialized = false;
        ProcessUtil.userServiceClass = null;
        ProcessUtil.currentProcessName = null;
        PrefsStore.prefs = null;
        JConstants.isCallInit.set(false);
        // 400 is the core version a test runs with unless it lowers it; InitAndBridgeTest sets 319
        // to see init register nothing.
        JConstants.SDK_VERSION_INT = 400;
        JCoreManager.connected = false;
        JCoreManager.settings = new JSONObject();
        JCoreManager.jadEnabled = true;
        JCoreManager.reports.clear();
        JCoreManager.statistics.clear();
        AdServer.inventory = new JSONArray();
        AdServer.reqInterval = 0;
        // JSONArray.remove shifts the later entries down, so walking from the end removes each
        // entry once. The array is emptied in place rather than replaced.
        for (int i = AdServer.requests.length() - 1; i >= 0; i--) {
            AdServer.requests.remove(i);
        }
        // The cast holds because Robolectric's application is the example app the manifest names.
        return (ExampleApp) RuntimeEnvironment.getApplication();
    }

    /** The app started as the example starts it, connected. */
    public static ExampleApp start() throws Exception {
        ExampleApp app = reset();
        app.start();
        idle();
        return app;
    }

    /** The result codes of the events the report server has received, in order. */
    public static List<Integer> results(ExampleServer server) {
        List<Integer> results = new ArrayList<>();
        for (JSONObject report : server.reports("/event")) {
            JSONArray content = report.optJSONArray("content");
            // Each /event report needs a content array; an entry with no result adds 0.
            for (int i = 0; i < content.length(); i++) {
                results.add(content.optJSONObject(i).optInt("result"));
            }
        }
        return results;
    }

    /** The app started, with its report URLs and the ad server's inventory from the server. */
    public static ExampleApp start(ExampleServer server) throws Exception {
        ExampleApp app = reset();
        // Both are set before app.start, so init already sees the server's report URLs and ads.
        JCoreManager.settings = server.settings();
        AdServer.inventory = server.inventory();
        app.start();
        idle();
        return app;
    }

    public static void idle() {
        // Runs only the tasks that are due on the main looper; idleFor also advances its clock, so
        // delayed tasks become due.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void await(Callable<Boolean> condition) throws Exception {
        // Wall-clock time, not looper time, bounds the wait, so downloads on other threads keep
        // going. The condition is tested before each idle, and after 10000 ms the wait fails with
        // AssertionError.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            idle();
            // The short sleep hands the CPU to the background threads between idles.
            Thread.sleep(10);
        }
    }
}
