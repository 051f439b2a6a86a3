/*
 * Runs SDK-rendered ads for the "banner" position. loadAndRender loads one ad, binds it to the
 * activity's container, calls render() and idles; the ad is then also a TransferTask whose render
 * info points at a cached template. The server's files map serves the template and an image, and
 * tests remove or change entries to make rendering fail. The WebView is driven through
 * Robolectric's ShadowWebView: calling onPageFinished produces the exposure and
 * shouldOverrideUrlLoading the click. Cache trimming is checked directly through
 * NativeAdRenderHelper.
 */
package cn.jiguang.ads.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebSettings;
import android.webkit.WebView;

import cn.jiguang.ads.TestSupport;
import cn.jiguang.ads.example.ExampleActivity;
import cn.jiguang.ads.example.ExampleApp;
import cn.jiguang.ads.example.ExampleServer;
import cn.jiguang.ads.nativ.api.JNativeAd;
import cn.jiguang.ads.nativ.api.JNativeAdApi;
import cn.jiguang.ads.nativ.api.JNativeAdSlot;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * An SDK-rendered ad shows its template in a WebView.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkRenderTest {
    ExampleServer server;
    ExampleApp app;
    ActivityController<ExampleActivity> controller;
    ExampleActivity activity;
    ExposureTest.Events events = new ExposureTest.Events();

    @Before
    public void setUp() throws Exception {
        server = new ExampleServer();
        // These are the template and image that render fetches for the banner ad; tests drop
        // entries from this map to make rendering fail.
        server.files.put("/tpl/banner.html", "<html><body>ad</body></html>".getBytes(StandardCharsets.UTF_8));
        server.files.put("/img/sun.png", new byte[]{1, 2, 3});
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
     * Zeroing lastLoadTime lets a test call this several times without the developer loader
     * refusing a load as too soon. The extra 600 ms idle lets delayed work from render run before
     * the container is inspected.
     */
    TransferTask loadAndRender() {
        LoadTest.Loaded loaded = new LoadTest.Loaded();
        DevNativeAdLoader.getInstance().lastLoadTime = 0;
        JNativeAdApi.loadNativeAd(app, LoadTest.slot(JNativeAdSlot.LOADER_DEV, "banner", 1), loaded);
        TestSupport.idle();
        JNativeAd ad = loaded.ads.get(0);
        ad.setOnNativeAdEventListener(activity.container, null, events);
        ad.render();
        TestSupport.idle();
        TestSupport.idleFor(600);
        return (TransferTask) ad;
    }

    @Test
    public void templateIsCachedShownExposedAndClickable() throws Exception {
        TransferTask ad = loadAndRender();
        WebView webView = (WebView) activity.container.getChildAt(0);
        ShadowWebView shadow = shadowOf(webView);
        // The template loads from a local .html file rather than from the server, and the WebView
        // never allows mixed content. The image named in the template data is on disk as well.
        String loadUrl = ad.getRenderInfo().getLoadUrl();
        assertTrue(loadUrl.startsWith("file://") && loadUrl.endsWith(".html"));
        assertEquals(loadUrl, shadow.getLastLoadedUrl());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.getSettings().getMixedContentMode());
        String image = new JSONObject(ad.getRenderInfo().getTemplateData()).getString("in_pic_path1");
        assertTrue(new File(image).exists());

        // Finishing the page fires the exposure. canTransfer is false right after it and true once
        // 600 ms more have passed, so the click comes after that wait and reaches the listener.
        shadow.getWebViewClient().onPageFinished(webView, loadUrl);
        TestSupport.idle();
        assertEquals(List.of("exposed Weather app"), events.seen);
        assertFalse(NativeAdDispatcher.getInstance().canTransfer(app, ad));
        TestSupport.idleFor(600);
        assertTrue(NativeAdDispatcher.getInstance().canTransfer(app, ad));
        shadow.getWebViewClient().shouldOverrideUrlLoading(webView, "https://example.com/go");
        TestSupport.idle();
        assertEquals(List.of("exposed Weather app", "clicked"), events.seen);

        // The second render takes the cached template.
        long written = new File(loadUrl.substring("file://".length())).lastModified();
        loadAndRender();
        // 1273 must be reported only once over both renders, and the template file's modification
        // time must not go back.
        TestSupport.await(() -> TestSupport.results(server).containsAll(List.of(1273, 1283, 1219, 1300)));
        assertEquals(1, TestSupport.results(server).stream().filter(code -> code == 1273).count());
        assertTrue(new File(loadUrl.substring("file://".length())).lastModified() >= written);

        // The page's WebViews go with it (1006).
        controller.pause().stop().destroy();
        TestSupport.idle();
        // Ending the page removes the WebView from the container and clears NativeAdSdkRenderer's
        // bindings.
        assertEquals(0, activity.container.getChildCount());
        assertTrue(NativeAdSdkRenderer.getInstance().bindings.isEmpty());
    }

    @Test
    public void theCacheKeepsTheTwentyNewestTemplates() throws Exception {
        // Saves 22 templates with cache times 1000 to 1021. Saving keeps the 20 newest and deletes
        // the files of the two oldest, t0 and t1, while t2 stays.
        LinkedHashMap<String, TemplateInfo> templates = new LinkedHashMap<>();
        File dir = app.getFilesDir();
        for (int i = 0; i < 22; i++) {
            File file = new File(dir, "t" + i + ".html");
            FileUtils.writeString(file, "t");
            templates.put("k" + i, new TemplateInfo().setKey("k" + i).setPath(file.getPath()).setCacheTime(1000 + i));
        }
        NativeAdRenderHelper.saveTemplateList(app, templates);
        assertEquals(20, NativeAdRenderHelper.readTemplateList(app).size());
        assertFalse(new File(dir, "t0.html").exists());
        assertFalse(new File(dir, "t1.html").exists());
        assertTrue(new File(dir, "t2.html").exists());
    }

    @Test
    public void missingTemplateBadImageOrNoContainerFail() throws Exception {
        // Without the template, rendering fails with 1231. With the template back but no image, it
        // fails with 1232. With a GONE container, binding fails with 1492, the same code an
        // invisible container gives in ExposureTest.
        server.files.remove("/tpl/banner.html");
        loadAndRender();
        server.files.put("/tpl/banner.html", "<html></html>".getBytes(StandardCharsets.UTF_8));
        server.files.remove("/img/sun.png");
        loadAndRender();
        assertEquals(List.of("error 1231", "error 1232"), events.seen);

        server.files.put("/img/sun.png", new byte[]{1});
        activity.container.setVisibility(android.view.View.GONE);
        loadAndRender();
        assertEquals(List.of("error 1231", "error 1232", "error 1492"), events.seen);
    }
}
