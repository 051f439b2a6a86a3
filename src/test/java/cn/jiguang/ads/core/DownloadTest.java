/*
 * Runs real APK downloads against a local ExampleServer and follows each one through its status,
 * its notification and the server's reports. download builds a type 4 transfer for the current url
 * and fetches its task, and the await helpers loop the looper until the background download thread
 * and the posted notification agree. act fires a notification PendingIntent and creates the
 * activity it names, so taps and dismissals run the same path as on a device. The server flags
 * make the transfer slow, break it or refuse ranges.
 */
package cn.jiguang.ads.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.jiguang.ads.R;
import cn.jiguang.ads.TestSupport;
import cn.jiguang.ads.base.component.JAdActionActivity;
import cn.jiguang.ads.example.ExampleApp;
import cn.jiguang.ads.example.ExampleServer;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * APK downloads with a progress notification, installed at the end.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    ExampleServer server;
    ExampleApp app;
    /**
     * 400 KiB of bytes from a fixed seed give the same file on every run, so it can be compared
     * byte for byte with what was written.
     */
    byte[] apk = new byte[400 * 1024];
    String url;

    @Before
    public void setUp() throws Exception {
        new Random(7).nextBytes(apk);
        server = new ExampleServer();
        server.files.put("/weather.apk", apk);
        url = server.url("/weather.apk");
        // The server's settings and inventory are in place before the app starts.
        app = TestSupport.start(server);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    DownloadTask download() throws Exception {
        // The message id is the url's last segment, such as weather.apk. The notification is
        // looked up by that id, so each file gets its own notification.
        TransferOperationTypeFour four = TransferOperationTypeFour.parse(
                "{message_id: '" + url.substring(url.lastIndexOf('/') + 1) + "', title: 'Weather', package: 'com.example.weather'}");
        four.setUrl(url).download(app);
        return DownloadNotifyHandler.getInstance(app).getTask(url);
    }

    /** Waits until the download's thread has its first bytes and its notification is posted. */
    void awaitDownloading(DownloadTask task) throws Exception {
        // All three must hold: downloading, bytes written and a notification posted, so the test
        // can act on the notification.
        TestSupport.await(() -> task.info.status == 3 && task.info.downloadedSize > 0 && notification(task.info) != null);
    }

    /** Waits until the download has the status and its notification, posted off the main thread, shows it. */
    void awaitStatus(DownloadTask task, int status) throws Exception {
        // Status 6 expects the notification gone. Any other status expects the shown text to equal
        // the builder's text for that info, since the notification is posted off the main thread
        // and may still show an older status.
        TestSupport.await(() -> task.info.status == status && (status == 6 ? notification(task.info) == null
                : notification(task.info) != null && statusText(task.info).equals(DownloadNotificationBuilder.statusText(task.info))));
    }

    /** Waits for the installer, passing over the other activities started. */
    Intent awaitInstall() throws Exception {
        Intent[] next = new Intent[1];
        // Other started activities are passed over until one carries the APK MIME type. The
        // one-slot array lets the lambda hand the intent out.
        TestSupport.await(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null
                && "application/vnd.android.package-archive".equals(next[0].getType()));
        return next[0];
    }

    Notification notification(DownloadInfo info) {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        return shadowOf(manager).getNotification(NotificationHelper.getInstance().getNotificationId(info.messageId));
    }

    String statusText(DownloadInfo info) {
        FrameLayout parent = new FrameLayout(app);
        // The RemoteViews are inflated into a throwaway parent to read the status TextView.
        return ((TextView) notification(info).contentView.apply(app, parent).findViewById(R.id.jad_download_status)).getText().toString();
    }

    /** Sends the intent, which fails when it was canceled or spent, and runs the activity it starts. */
    void act(PendingIntent pending) throws Exception {
        // send throws CanceledException for a canceled or spent intent, so the test fails there.
        pending.send();
        // The activity is built from the saved intent and created, so its handling runs inside the
        // test.
        Robolectric.buildActivity(JAdActionActivity.class, shadowOf(pending).getSavedIntent()).create();
        TestSupport.idle();
    }

    @Test
    public void apkArrivesWholeIsNotifiedReportedCachedAndInstalled() throws Exception {
        DownloadTask task = download();
        // Status 7 is the finished state, whose text is checked next.
        awaitStatus(task, 7);
        assertArrayEquals(apk, Files.readAllBytes(new File(task.info.getFilePath()).toPath()));
        assertEquals("Downloaded, tap to install", statusText(task.info));
        TestSupport.await(() -> TestSupport.results(server).containsAll(List.of(1261, 1239, 1485, 1245)));
        // The cache is keyed by the MD5 hex of the url.
        assertTrue(DownloadInfoCache.load(app).containsKey(CryptoUtils.md5HexOfString(url)));
        Intent install = awaitInstall();
        // The installer gets a content uri through the app's own FileProvider authority, the
        // package name plus .JAdFileProvider.
        assertEquals("content", install.getData().getScheme());
        assertEquals(app.getPackageName() + ".JAdFileProvider", install.getData().getAuthority());

        // The same url again is installed from the cache.
        DownloadTask again = download();
        awaitStatus(again, 7);
        TestSupport.await(() -> TestSupport.results(server).contains(1264));
        // 1239 still appears only once across both downloads, while 1264 shows up for the second
        // one.
        assertEquals(1, TestSupport.results(server).stream().filter(code -> code == 1239).count());
    }

    @Test
    public void aConnectionBrokenHalfwayGoesOnFromItsBytesAndInstalls() throws Exception {
        // The server cuts this file off partway through, and a requested range that does not start
        // at 0 proves the download resumed from the bytes it had.
        server.broken.add("/weather.apk");
        DownloadTask task = download();
        awaitStatus(task, 7);
        assertArrayEquals(apk, Files.readAllBytes(new File(task.info.getFilePath()).toPath()));
        assertTrue(server.ranges.stream().anyMatch(range -> !range.equals("bytes=0-")));
        awaitInstall();
    }

    @Test
    public void aFinishedDownloadInstallsOnEveryTap() throws Exception {
        DownloadTask task = download();
        awaitStatus(task, 7);
        awaitInstall();
        // A tap on a finished download's notification opens the installer again each time.
        act(notification(task.info).contentIntent);
        awaitInstall();
        act(notification(task.info).contentIntent);
        awaitInstall();
    }

    @Test
    public void notificationClickPausesAndResumes() throws Exception {
        server.slow.add("/weather.apk");
        // A slow transfer leaves time to pause it, and with ranges refused the resume must still
        // end with the whole file.
        server.rangeRefused.add("/weather.apk");
        DownloadTask task = download();
        awaitDownloading(task);
        // A tap while downloading pauses it, and status 4 shows the paused text.
        act(notification(task.info).contentIntent);
        awaitStatus(task, 4);
        assertEquals("Paused, tap to resume", statusText(task.info));
        act(notification(task.info).contentIntent);
        awaitStatus(task, 7);
        assertArrayEquals(apk, Files.readAllBytes(new File(task.info.getFilePath()).toPath()));
    }

    @Test
    public void theOlderOfTwoDownloadsDismissedIsCanceled() throws Exception {
        server.slow.add("/weather.apk");
        DownloadTask older = download();
        awaitDownloading(older);
        server.files.put("/other.apk", apk);
        server.slow.add("/other.apk");
        // After the url changes, download() starts a second task on /other.apk with its own
        // notification.
        url = server.url("/other.apk");
        awaitDownloading(download());
        // Dismissing the older notification cancels that download: it reaches status 6, its file
        // is deleted and 1243 is reported.
        act(notification(older.info).deleteIntent);
        awaitStatus(older, 6);
        assertFalse(new File(older.info.getFilePath()).exists());
        TestSupport.await(() -> TestSupport.results(server).contains(1243));
    }

    @Test
    public void networkLossPausesAndItsReturnResumes() throws Exception {
        server.slow.add("/weather.apk");
        DownloadTask task = download();
        awaitDownloading(task);
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        // The extra goes on a copy, so the later broadcast of change carries no no-connectivity
        // flag and the download resumes.
        app.sendBroadcast(new Intent(change).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        awaitStatus(task, 4);
        app.sendBroadcast(change);
        awaitStatus(task, 7);
        assertArrayEquals(apk, Files.readAllBytes(new File(task.info.getFilePath()).toPath()));
    }

    @Test
    public void serverErrorIsReported() throws Exception {
        url = server.url("/missing.apk");
        DownloadTask task = download();
        // A file the server does not have ends in status 8, and 1260 is reported.
        awaitStatus(task, 8);
        TestSupport.await(() -> TestSupport.results(server).contains(1260));
    }

    @Test
    public void webDownloadsTakeApksOnlyAndInstallsAreMatched() throws Exception {
        Bundle data = new Bundle();
        data.putString("url", server.url("/weather.zip"));
        data.putString("download_entity", "{title: 'Weather', package: 'com.example.weather', ad_info: {id: 'b1'}}");
        DownloadBusiness.getInstance().handleWebDownload(app, data);
        // A url that does not end in .apk creates no task.
        assertTrue(DownloadNotifyHandler.getInstance(app).tasks.isEmpty());

        data.putString("url", url);
        DownloadBusiness.getInstance().handleWebDownload(app, data);
        DownloadTask task = DownloadNotifyHandler.getInstance(app).getTask(url);
        awaitStatus(task, 7);

        // The package from download_entity being added removes the notification and reports
        // CODE_INSTALLED.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.weather")));
        TestSupport.await(() -> notification(task.info) == null);
        TestSupport.await(() -> TestSupport.results(server).contains(DownloadNotifyHandler.CODE_INSTALLED));
    }
}
