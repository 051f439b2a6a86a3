/*
 * Follows reported events from ReportSender.report to the server. Each event is stored as a file
 * in its kind's folder under the report directory, posted, and its file is removed once sent.
 * setUp waits until the connect-time exposure has been sent, so every test starts with an empty
 * event folder. Other tests keep files when posting fails and send them after a reconnect, check
 * CryptoUtils, and follow loader statistics to /analysis.
 */
package cn.jiguang.ads.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import cn.jiguang.ads.TestSupport;
import cn.jiguang.ads.example.ExampleApp;
import cn.jiguang.ads.example.ExampleServer;
import cn.jiguang.ads.nativ.api.JNativeAdApi;
import cn.jiguang.ads.nativ.api.JNativeAdSlot;
import cn.jiguang.api.JCoreManager;

import java.io.File;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Events are stored, posted, and sent again after a reconnect.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportTest {
    ExampleServer server;
    ExampleApp app;

    @Before
    public void setUp() throws Exception {
        server = new ExampleServer();
        app = TestSupport.start(server);
        // The notification ad shown on connect has been reported.
        TestSupport.await(() -> TestSupport.results(server).contains(1210) && stored("event") == 0);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * listFiles gives null when the kind's folder does not exist, which counts as 0.
     */
    int stored(String kind) {
        File[] files = new File(ReportFileStore.getInstance().getReportDir(app), kind).listFiles();
        return files == null ? 0 : files.length;
    }

    /**
     * Builds an ad from an empty JSON object with sequence seq-1, then sets id a1 and position
     * 101, and reports it on page MainPage.
     */
    void report(int code) {
        AdInfo info = TransferTask.parseAdInfo(new JSONObject(), "seq-1");
        info.id = "a1";
        info.adPositionId = "101";
        ReportSender.report(app, new ReportBuilder().setAdInfo(info).setPage("MainPage").setCode(code));
    }

    @Test
    public void anEventIsPostedEncryptedAndItsFileRemoved() throws Exception {
        // Counting earlier posts first lets the test pick out its own post, at index posts.
        int posts = server.reports("/event").size();
        report(1212);
        TestSupport.await(() -> server.reports("/event").size() == posts + 1);
        JSONObject event = server.reports("/event").get(posts).getJSONArray("content").getJSONObject(0);
        assertEquals("a1", event.getString("id"));
        assertEquals("seq-1", event.getString("sequence"));
        assertEquals(1212, event.getInt("result"));
        assertEquals("MainPage", event.getString("page"));
        assertEquals("101", event.getString("ad_code_id"));
        TestSupport.await(() -> stored("event") == 0);
    }

    @Test
    public void unsentEventsStayAndGoOnTheNextConnect() throws Exception {
        // With reportAnswer "1" the event is posted but its file stays. With the server stopped,
        // the second event cannot be posted and is stored too, so two files remain.
        server.reportAnswer = "1";
        report(1219);
        TestSupport.await(() -> server.reports("/event").size() > 0 && stored("event") == 1);
        server.stop();
        report(1220);
        TestSupport.await(() -> stored("event") == 2);

        // A new server plus a disconnect and connect sends both stored events in one post with two
        // entries, and removes their files.
        server = new ExampleServer();
        JCoreManager.settings = server.settings();
        JCoreManager.disconnect();
        JCoreManager.connect();
        TestSupport.idle();
        TestSupport.await(() -> stored("event") == 0);
        assertEquals(2, server.reports("/event").get(0).getJSONArray("content").length());
    }

    @Test
    public void unsentEventsGoWhenTheLastFileListedIsPassedOver() throws Exception {
        // With the server stopped the event stays in a file. After the reconnect only the 19 empty
        // files remain, and 1219 reaches the server.
        server.stop();
        report(1219);
        TestSupport.await(() -> stored("event") == 1);
        // Empty files are passed over; the event's file is seldom listed last among them.
        for (int i = 0; i < 19; i++) {
            FileUtils.writeString(new File(ReportFileStore.getInstance().getReportDir(app), "event/empty" + i), "");
        }

        server = new ExampleServer();
        JCoreManager.settings = server.settings();
        JCoreManager.disconnect();
        JCoreManager.connect();
        TestSupport.idle();
        TestSupport.await(() -> stored("event") == 19);
        assertTrue(TestSupport.results(server).contains(1219));
    }

    @Test
    public void equalTextsEncryptApartAndDecrypt() {
        // Encrypting the same text twice gives different strings, and either one decrypts back
        // with the same key.
        String first = CryptoUtils.encryptString("ad text", ExampleServer.REPORT_KEY);
        assertNotEquals(first, CryptoUtils.encryptString("ad text", ExampleServer.REPORT_KEY));
        assertEquals("ad text", CryptoUtils.decryptString(first, ExampleServer.REPORT_KEY));
    }

    @Test
    public void loaderStatisticsGoToTheAnalysisUrl() throws Exception {
        // A developer load also posts a statistic of type 13 to /analysis, and its stored file is
        // removed afterwards.
        JNativeAdApi.loadNativeAd(app, LoadTest.slot(JNativeAdSlot.LOADER_DEV, "feed", 1), new LoadTest.Loaded());
        TestSupport.idle();
        TestSupport.await(() -> server.reports("/analysis").stream()
                .anyMatch(r -> r.optJSONArray("content").optJSONObject(0).optInt("type") == 13));
        TestSupport.await(() -> stored("analysis") == 0);
    }
}
