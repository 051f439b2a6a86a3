/*
 * Drives the whole example in one Robolectric run and prints what each step produced. It loads the
 * local server with files, settings and inventory, then starts the app. It then goes through the
 * notification ad, the page lifecycle, three native loads, exposure and a click, and a
 * WebView-rendered banner with its APK download. Last come connectivity loss, disconnect and the
 * reports the server decrypted. After most calls it idles the main looper so that posted messages
 * run before the next print. Loaded ads pile up in one shared list that later steps index into, so
 * the order of the loads matters.
 */
package cn.jiguang.ads.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import cn.jiguang.ads.base.component.JAdActionActivity;
import cn.jiguang.ads.base.global.JAdGlobal;
import cn.jiguang.ads.base.observer.JObserverManager;
import cn.jiguang.ads.nativ.api.JNativeAd;
import cn.jiguang.ads.nativ.api.JNativeAdApi;
import cn.jiguang.ads.nativ.api.JNativeAdSlot;
import cn.jiguang.ads.nativ.callback.OnNativeAdEventListener;
import cn.jiguang.ads.nativ.callback.OnNativeAdLoadListener;
import cn.jiguang.api.JCoreManager;
import cn.jiguang.union.ads.base.api.JAdError;
import standin.AdServer;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs the example app under Robolectric and prints each step's result. Not a test: start it with
 * the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleMain {
    /**
     * Every ad that any load listener delivered, in arrival order: index 0 is the first ad of the
     * first successful load, and the last entry is the most recent one.
     */
    final List<JNativeAd> ads = new ArrayList<>();

    static void print(String step, Object result) {
        System.out.println("[example] " + step + ": " + result);
    }

    /**
     * Runs every message already due on the main looper, where the library's handlers post, so
     * that state printed right after a call is up to date.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the library's threads (downloads, reports) work, the main looper running. */
    static void work(long millis) throws InterruptedException {
        // Alternates idling the main looper with 20 ms sleeps until the time is up, so background
        // threads can post results that then get run. For example, work(1500) makes about 75
        // rounds.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20)) {
            idle();
        }
    }

    /**
     * Not static because onLoaded appends to the instance's ads list before printing.
     */
    OnNativeAdLoadListener loadListener(String name) {
        return new OnNativeAdLoadListener() {
            @Override
            public void onLoaded(List<JNativeAd> nativeAds) {
                ads.addAll(nativeAds);
                List<String> titles = new ArrayList<>();
                for (JNativeAd ad : nativeAds) {
                    // Reads image 0 of every delivered ad, so each ad must carry at least one
                    // image.
                    titles.add(ad.getTitle() + " / " + ad.getContent() + " / " + ad.getImageList().get(0).getUrl());
                }
                print(name + " loaded", titles);
            }

            @Override
            public void onError(JAdError error) {
                print(name + " failed", error.getCode());
            }
        };
    }

    /**
     * Only prints, so it needs no instance state and can be static.
     */
    static OnNativeAdEventListener eventListener(String name) {
        return new OnNativeAdEventListener() {
            @Override
            public void onAdExposed(JNativeAd nativeAd) {
                print(name + " exposed", nativeAd.getTitle());
            }

            @Override
            public void onAdClicked(View view) {
                print(name + " clicked", view.getClass().getSimpleName());
            }

            @Override
            public void onError(JAdError error) {
                print(name + " error", error.getCode());
            }
        };
    }

    @Test
    public void run() throws Exception {
        ExampleServer server = new ExampleServer();
        // Three files go on the host: a small HTML template, a tiny image and a zero-filled
        // 262144-byte APK. The APK is larger than the 8192-byte chunks the server writes, so it
        // goes out in 32 pieces.
        server.files.put("/tpl/banner.html", "<html><body><h1>Weather</h1></body></html>".getBytes(StandardCharsets.UTF_8));
        server.files.put("/img/sun.png", new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        server.files.put("/weather.apk", new byte[256 * 1024]);
        // Points the report URLs and the ad inventory at this local server; both are assigned
        // before the app starts.
        JCoreManager.settings = server.settings();
        AdServer.inventory = server.inventory();

        // init, and the host's connect
        ExampleApp app = (ExampleApp) RuntimeEnvironment.getApplication();
        app.start();
        idle();
        print("init registered observers", JObserverManager.getInstance().observerNameQueue);
        print("init reached the core stand-in (event 72 statistics)", JCoreManager.statistics);
        print("core connect arrived as 1013 (tcp connecting)", JAdGlobal.isTcpConnecting());

        // the notification ad loaded on the connection
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // get(0) expects the connection made during init to have already posted a notification; an
        // empty list throws here.
        Notification notify = shadowOf(notifications).getAllNotifications().get(0);
        print("notification ad shown", notify.extras.getString(Notification.EXTRA_TITLE) + " / "
                + notify.extras.getString(Notification.EXTRA_TEXT));

        // the app's lifecycle
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        ExampleActivity activity = controller.get();
        idle();
        print("app in foreground (1011)", JAdGlobal.isForeground());
        print("current page", JAdGlobal.getCurrentPage());

        // Replays the notification's content intent into JAdActionActivity, as a tap would. The
        // activity forwards the extras as a main message and finishes.
        Robolectric.buildActivity(JAdActionActivity.class, shadowOf(notify.contentIntent).getSavedIntent()).create();
        idle();
        print("notification ad clicked, notifications left", shadowOf(notifications).getAllNotifications().size());

        // loading with the developer's and the SDK's loader
        JNativeAdApi.loadNativeAd(app, new JNativeAdSlot.Builder().setAdPosition("feed").setAdCount(2).build(), loadListener("dev feed"));
        idle();
        JNativeAdApi.loadNativeAd(app, new JNativeAdSlot.Builder().setLoader(JNativeAdSlot.LOADER_SDK).build(), loadListener("sdk slot"));
        idle();
        JNativeAdApi.loadNativeAd(app, new JNativeAdSlot.Builder().setAdPosition("feed").build(), loadListener("dev feed again"));
        idle();

        // a developer-rendered ad: exposure, then a click runs its deep link
        JNativeAd coffee = ads.get(0);
        // Binds the first ad to the container with null as the second argument. The printing
        // listener reports exposure, and the click that follows triggers its click handling.
        coffee.setOnNativeAdEventListener(activity.container, null, eventListener("coffee"));
        idle();
        activity.container.performClick();
        idle();

        // destroying it
        coffee.destroy();
        // Prints whether the ad still reports itself valid once destroy has run.
        print("coffee valid after destroy", coffee.isValid());

        // an SDK-rendered ad, and its download
        JNativeAdApi.loadNativeAd(app, new JNativeAdSlot.Builder().setAdPosition("banner").build(), loadListener("banner"));
        idle();
        // Takes the banner as the newest ad in the list, so the banner load must have delivered at
        // least one ad.
        JNativeAd banner = ads.get(ads.size() - 1);
        // Clears the container so the view that render adds becomes child 0, which is read below.
        activity.container.removeAllViews();
        banner.setOnNativeAdEventListener(activity.container, null, eventListener("banner"));
        banner.render();
        idle();
        // Advances the main looper's clock by 600 ms so that delayed posts run too, not only
        // messages already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        WebView webView = (WebView) activity.container.getChildAt(0);
        print("banner WebView loads", shadowOf(webView).getLastLoadedUrl());
        // Robolectric's WebView loads no page, so the page-finished callback is called by hand
        // with the last loaded URL.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
        idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // Hands the WebView's client a navigation to the server's /go URL, then gives the download
        // threads 1.5 s to work.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, server.url("/go"));
        work(1500);
        // Skips other started activities until one carries the APK MIME type; the result is null
        // if none was started.
        Intent install = shadowOf(app).getNextStartedActivity();
        while (install != null && !"application/vnd.android.package-archive".equals(install.getType())) {
            install = shadowOf(app).getNextStartedActivity();
        }
        print("download installs", install == null ? null : install.getData());

        // network changes, the page destroyed
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        idle();
        // Walks the page through pause, stop and destroy so the library sees the app leave the
        // foreground.
        controller.pause().stop().destroy();
        idle();
        print("app in background (1012)", !JAdGlobal.isForeground());
        JCoreManager.disconnect();
        idle();
        print("core disconnect arrived as 1014 (tcp connecting)", JAdGlobal.isTcpConnecting());

        // reports
        work(1000);
        List<Integer> results = new ArrayList<>();
        for (JSONObject report : server.reports("/event")) {
            for (int i = 0; i < report.getJSONArray("content").length(); i++) {
                results.add(report.getJSONArray("content").getJSONObject(i).getInt("result"));
            }
        }
        print("events the report server received", results);
        // reports() makes an empty list for a path never posted to, so this prints 0 rather than
        // failing.
        print("analytics the report server received", server.reports("/analysis").size());
        server.stop();
    }
}
