/*
 * Drives developer-rendered native ads from binding to destruction: exposure, clicks, errors and
 * the end of the page. Each test starts an ExampleServer and the app, sets up ExampleActivity,
 * then loads two "feed" ads through load(). Binding, clicks and page changes take effect only
 * after TestSupport.idle(), so every assertion follows an idle. Server reports arrive later, so
 * tests await them rather than check them at once. SdkRenderTest reuses the Events recorder.
 */
package cn.jiguang.ads.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import cn.jiguang.ads.TestSupport;
import cn.jiguang.ads.example.ExampleActivity;
import cn.jiguang.ads.example.ExampleApp;
import cn.jiguang.ads.example.ExampleServer;
import cn.jiguang.ads.nativ.api.JNativeAd;
import cn.jiguang.ads.nativ.api.JNativeAdApi;
import cn.jiguang.ads.nativ.api.JNativeAdSlot;
import cn.jiguang.ads.nativ.callback.OnNativeAdEventListener;
import cn.jiguang.union.ads.base.api.JAdError;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * A developer-rendered ad's exposure and clicks, and its destruction.
 */
@RunWith(RobolectricTestRunner.class)
public class ExposureTest {

    /**
     * Records each callback as a string in arrival order, so one List.of checks both which
     * callbacks came and their order; an exposure also records the ad's title.
     */
    public static class Events implements OnNativeAdEventListener {
        public final List<String> seen = new ArrayList<>();

        @Override
        public void onAdExposed(JNativeAd nativeAd) {
            seen.add("exposed " + nativeAd.getTitle());
        }

        @Override
        public void onAdClicked(View view) {
            seen.add("clicked");
        }

        @Override
        public void onError(JAdError error) {
            seen.add("error " + error.getCode());
        }
    }

    ExampleServer server;
    ExampleApp app;
    ActivityController<ExampleActivity> controller;
    ExampleActivity activity;
    /**
     * JUnit builds a new test instance for each method, so seen starts empty in every test.
     */
    Events events = new Events();

    @Before
    public void setUp() throws Exception {
        server = new ExampleServer();
        app = TestSupport.start(server);
        controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        activity = controller.get();
        TestSupport.idle();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Reuses LoadTest's listener and slot builder; the result is null when onLoaded did not run
     * during the idle, so callers that index it need a successful load.
     */
    List<JNativeAd> load() {
        LoadTest.Loaded loaded = new LoadTest.Loaded();
        JNativeAdApi.loadNativeAd(app, LoadTest.slot(JNativeAdSlot.LOADER_DEV, "feed", 2), loaded);
        TestSupport.idle();
        return loaded.ads;
    }

    @Test
    public void boundAdIsExposedOnceReportedAndClickable() throws Exception {
        JNativeAd ad = load().get(0);
        ad.setOnNativeAdEventListener(activity.container, null, events);
        TestSupport.idle();
        // Binding the first ad gives exactly one exposure, and today's render count for position
        // 101 becomes 1.
        assertEquals(List.of("exposed Fresh coffee"), events.seen);
        assertEquals(1, PrefsStore.getTodayRenderCount(app, "101"));

        // A null click-view list leaves the whole container clickable, so clicking the container
        // itself reaches the listener.
        activity.container.performClick();
        TestSupport.idle();
        assertEquals(List.of("exposed Fresh coffee", "clicked"), events.seen);
        // 1210 exposure, 1494 whole container clickable, 1219 click, 1208 the deep link's app is missing.
        TestSupport.await(() -> TestSupport.results(server).containsAll(List.of(1210, 1494, 1219, 1208)));
        // Takes the first entry of each /event post and picks out ad f1's exposure; it must carry
        // the activity's class name as page and 101 as position.
        JSONObject exposure = server.reports("/event").stream().map(r -> r.optJSONArray("content").optJSONObject(0))
                .filter(e -> e.optInt("result") == 1210 && "f1".equals(e.optString("id"))).findFirst().get();
        assertEquals(ExampleActivity.class.getName(), exposure.getString("page"));
        assertEquals("101", exposure.getString("ad_code_id"));
    }

    @Test
    public void clickViewsAreBoundAndExposuresFeedTheDailyLimit() throws Exception {
        List<JNativeAd> ads = load();
        View button = activity.title;
        // Both ads share the container, with the title as their only click view, so the title gets
        // a click listener and the container none, and the server receives 1495.
        ads.get(0).setOnNativeAdEventListener(activity.container, List.of(button), events);
        ads.get(1).setOnNativeAdEventListener(activity.container, List.of(button), events);
        TestSupport.idle();
        assertFalse(activity.container.hasOnClickListeners());
        assertTrue(button.hasOnClickListeners());
        TestSupport.await(() -> TestSupport.results(server).contains(1495));

        // With today's count for 101 raised to 3, the next load fails with 1332; zeroing
        // lastLoadTime clears the loader's record of the earlier load, so only the count decides.
        PrefsStore.setRenderCount(app, "101", 3);
        DevNativeAdLoader.getInstance().lastLoadTime = 0;
        LoadTest.Loaded loaded = new LoadTest.Loaded();
        JNativeAdApi.loadNativeAd(app, LoadTest.slot(JNativeAdSlot.LOADER_DEV, "feed", 1), loaded);
        TestSupport.idle();
        assertEquals(List.of(1332), loaded.errors);
    }

    @Test
    public void invisibleOrMissingContainerGivesAnError() {
        List<JNativeAd> ads = load();
        // An invisible container and a null container each give their own error, in binding order.
        // Neither sets a click listener or counts a render.
        activity.container.setVisibility(View.INVISIBLE);
        ads.get(0).setOnNativeAdEventListener(activity.container, null, events);
        ads.get(1).setOnNativeAdEventListener(null, null, events);
        TestSupport.idle();
        assertEquals(List.of("error 1492", "error 1493"), events.seen);
        assertFalse(activity.container.hasOnClickListeners());
        assertEquals(0, PrefsStore.getTodayRenderCount(app, "101"));
    }

    @Test
    public void clicksAfterDestroyOrPageDestroyOnlyReport() throws Exception {
        List<JNativeAd> ads = load();
        ads.get(0).setOnNativeAdEventListener(activity.container, null, events);
        TestSupport.idle();
        // A destroyed ad is no longer valid. A click on its container still reports 1219 but
        // brings no callback and no 1208.
        ads.get(0).destroy();
        assertFalse(ads.get(0).isValid());
        activity.container.performClick();
        TestSupport.idle();
        assertEquals(List.of("exposed Fresh coffee"), events.seen);
        TestSupport.await(() -> TestSupport.results(server).contains(1219));
        assertFalse(TestSupport.results(server).contains(1208));

        // The page's views go with it (1006).
        ads.get(1).setOnNativeAdEventListener(activity.container, null, events);
        TestSupport.idle();
        // Ending the page empties NativeAdRenderer's viewMap, including the view just bound for
        // the second ad.
        controller.pause().stop().destroy();
        TestSupport.idle();
        assertTrue(NativeAdRenderer.getInstance().viewMap.isEmpty());
    }
}
