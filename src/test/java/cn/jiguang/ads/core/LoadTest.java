/*
 * Loads native ads through JNativeAdApi with the developer and SDK loaders, and checks what the
 * listener gets for good slots, bad slots, refusals, timeouts and position limits. setUp starts
 * the app without a server and copies the ExampleServer inventory into AdServer.inventory. Tests
 * set static JCoreManager and AdServer fields or PrefsStore counts before loading. Each load is
 * followed by an idle, so the listener has run before any assertion.
 */
package cn.jiguang.ads.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.jiguang.ads.TestSupport;
import cn.jiguang.ads.example.ExampleApp;
import cn.jiguang.ads.example.ExampleServer;
import cn.jiguang.ads.nativ.api.JNativeAd;
import cn.jiguang.ads.nativ.api.JNativeAdApi;
import cn.jiguang.ads.nativ.api.JNativeAdSlot;
import cn.jiguang.ads.nativ.callback.OnNativeAdLoadListener;
import cn.jiguang.api.JCoreManager;
import cn.jiguang.union.ads.base.api.JAdError;
import standin.AdServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Loading with the developer's and the SDK's loader.
 */
@RunWith(RobolectricTestRunner.class)
public class LoadTest {

    /**
     * Keeps the last list passed to onLoaded and every error code. ads stays null when no onLoaded
     * arrives, which is how tests see that nothing was delivered; other test classes use this
     * listener too.
     */
    public static class Loaded implements OnNativeAdLoadListener {
        public List<JNativeAd> ads;
        public final List<Integer> errors = new ArrayList<>();

        @Override
        public void onLoaded(List<JNativeAd> nativeAds) {
            ads = nativeAds;
        }

        @Override
        public void onError(JAdError error) {
            errors.add(error.getCode());
        }
    }

    ExampleServer server;
    ExampleApp app;
    Loaded loaded = new Loaded();

    @Before
    public void setUp() throws Exception {
        server = new ExampleServer();
        app = TestSupport.start();
        AdServer.inventory = server.inventory();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Always sets a timeout of 2; ExposureTest, ReportTest and SdkRenderTest build their slots
     * here too.
     */
    public static JNativeAdSlot slot(int loader, String position, int count) {
        return new JNativeAdSlot.Builder().setLoader(loader).setAdPosition(position).setAdCount(count).setTimeout(2).build();
    }

    /**
     * All loads in a test share one Loaded, so error codes accumulate across them in order.
     */
    void load(JNativeAdSlot slot) {
        JNativeAdApi.loadNativeAd(app, slot, loaded);
        TestSupport.idle();
    }

    @Test
    public void devSlotGetsTheAdsOfItsPosition() {
        load(slot(JNativeAdSlot.LOADER_DEV, "feed", 2));
        assertEquals(2, loaded.ads.size());
        JNativeAd first = loaded.ads.get(0);
        assertEquals("Fresh coffee", first.getTitle());
        assertEquals("Two for one today", first.getContent());
        assertEquals(server.url("/img/coffee.png"), first.getImageList().get(0).getUrl());
        assertEquals("City bikes", loaded.ads.get(1).getTitle());
        assertTrue(loaded.errors.isEmpty());
    }

    @Test
    public void sdkSlotGetsAds() {
        load(slot(JNativeAdSlot.LOADER_SDK, "", 1));
        assertEquals(1, loaded.ads.size());
        assertEquals("Fresh coffee", loaded.ads.get(0).getTitle());
    }

    @Test
    public void emptyPositionOrBadSlotSendsNothing() {
        // Counting earlier requests first lets the test show that the empty position and both bad
        // slots send nothing to the server.
        int requests = AdServer.requests.length();
        // An empty position with the developer loader ends silently, with neither ads nor an
        // error.
        load(slot(JNativeAdSlot.LOADER_DEV, "", 1));
        assertNull(loaded.ads);
        assertTrue(loaded.errors.isEmpty());

        // A count of 0 with the developer loader and a count of 11 with the SDK loader each fail
        // with CODE_INVALID_SLOT.
        load(slot(JNativeAdSlot.LOADER_DEV, "feed", 0));
        load(slot(JNativeAdSlot.LOADER_SDK, "", 11));
        assertEquals(List.of(NativeAdLoadHandler.CODE_INVALID_SLOT, NativeAdLoadHandler.CODE_INVALID_SLOT), loaded.errors);
        assertEquals(requests, AdServer.requests.length());
    }

    @Test
    public void serverRefusalReachesTheListener() {
        // The server refuses position "nowhere", and the listener receives code 1.
        load(slot(JNativeAdSlot.LOADER_DEV, "nowhere", 1));
        assertEquals(List.of(1), loaded.errors);
    }

    @Test
    public void noReplyTimesOutOnce() {
        // With the connection dropped no reply comes. The first idle lets the load time out, and
        // the second leaves room for a repeat, yet only one 7006 is recorded.
        JCoreManager.disconnect();
        load(slot(JNativeAdSlot.LOADER_DEV, "feed", 1));
        TestSupport.idleFor(2100);
        TestSupport.idleFor(5000);
        assertEquals(List.of(7006), loaded.errors);
    }

    @Test
    public void secondDevLoadInsideTheServersIntervalIsRefused() {
        // With the server's interval at 60, the first load delivers its ad. The second, made right
        // after, fails with 7003, while ads still holds the first result.
        AdServer.reqInterval = 60;
        load(slot(JNativeAdSlot.LOADER_DEV, "feed", 1));
        load(slot(JNativeAdSlot.LOADER_DEV, "feed", 1));
        assertEquals(1, loaded.ads.size());
        assertEquals(List.of(7003), loaded.errors);
    }

    @Test
    public void nativeAdsSwitchedOffFailTheSdkLoader() {
        // With jadEnabled off, the SDK loader fails with 7009 instead of delivering ads.
        JCoreManager.jadEnabled = false;
        load(slot(JNativeAdSlot.LOADER_SDK, "", 1));
        assertEquals(List.of(7009), loaded.errors);
    }

    @Test
    public void positionLimitsDropTheAds() throws Exception {
        // A count of 3 with a render one second ago makes the load fail with 1332. A count of 1
        // with the position's interval raised to 60000 then fails with 1333. Zeroing lastLoadTime
        // between the two loads keeps the loader's own interval from refusing the second one.
        PrefsStore.setRenderCount(app, "101", 3);
        PrefsStore.setRenderTime(app, "101", System.currentTimeMillis() - 1000);
        load(slot(JNativeAdSlot.LOADER_DEV, "feed", 1));
        assertEquals(List.of(1332), loaded.errors);

        PrefsStore.setRenderCount(app, "101", 1);
        AdServer.inventory.optJSONObject(0).optJSONObject("limit").put("interval", 60000);
        DevNativeAdLoader.getInstance().lastLoadTime = 0;
        load(slot(JNativeAdSlot.LOADER_DEV, "feed", 1));
        assertEquals(List.of(1332, 1333), loaded.errors);
    }
}
