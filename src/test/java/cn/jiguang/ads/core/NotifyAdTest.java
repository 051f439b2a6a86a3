/*
 * Checks notification ads, which the app loads by itself once started with a server, instead of
 * through JNativeAdApi. A notification's content or delete intent is fired by building
 * JAdActionActivity from the PendingIntent's saved intent. The tests cover a click that opens the
 * target activity, a dismissal that holds later loads back for the plan's interval, a black-listed
 * ad and an unanswered load. setUp only creates the server; each test starts the app itself,
 * because some must first set PrefsStore or JCoreManager state.
 */
package cn.jiguang.ads.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import cn.jiguang.ads.TestSupport;
import cn.jiguang.ads.base.component.JAdActionActivity;
import cn.jiguang.ads.example.ExampleApp;
import cn.jiguang.ads.example.ExampleServer;
import cn.jiguang.api.JCoreManager;
import standin.AdServer;

import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Notification ads loaded on the connection, shown, clicked and closed.
 */
@RunWith(RobolectricTestRunner.class)
public class NotifyAdTest {
    ExampleServer server;
    ExampleApp app;

    @Before
    public void setUp() throws Exception {
        server = new ExampleServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Reads the posted notifications from Robolectric's shadow NotificationManager, so tests can
     * see whether the ad is still shown.
     */
    List<Notification> notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    /**
     * Delivers a notification's intent the way the system would, by creating JAdActionActivity
     * with it, then idles so the SDK finishes handling it.
     */
    void act(PendingIntent pending) {
        Robolectric.buildActivity(JAdActionActivity.class, shadowOf(pending).getSavedIntent()).create();
        TestSupport.idle();
    }

    @Test
    public void aNotifyAdIsShownAndItsClickRunsTheTransfer() throws Exception {
        app = TestSupport.start(server);
        // The first request the app sends must ask for notification ads.
        assertEquals(1, AdServer.requests.getJSONObject(0).getInt("support_notify_ad"));
        Notification shown = notifications().get(0);
        assertEquals("Flash sale", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Half price shoes until midnight", shown.extras.getString(Notification.EXTRA_TEXT));

        String uri = "intent://sale#Intent;scheme=shop;package=com.example.shop;end";
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.shop";
        info.activityInfo.name = "com.example.shop.Sale";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(SystemUtil.parseIntentUri(uri, Intent.URI_INTENT_SCHEME), info);
        act(shown.contentIntent);
        assertTrue(notifications().isEmpty());
        assertEquals("shop://sale", shadowOf(app).getNextStartedActivity().getDataString());
        TestSupport.await(() -> TestSupport.results(server).containsAll(List.of(1210, 1219, 1214)));
    }

    @Test
    public void aDismissedAdIsClosedAndReported() throws Exception {
        app = TestSupport.start(server);
        // Firing the delete intent removes the notification, and CODE_CLOSED is reported later.
        act(notifications().get(0).deleteIntent);
        assertTrue(notifications().isEmpty());
        // A resumed page within the plan's interval loads nothing more.
        Robolectric.buildActivity(cn.jiguang.ads.example.ExampleActivity.class).setup();
        TestSupport.idle();
        assertEquals(1, AdServer.requests.length());
        // Once it has passed, the next resumed page loads again.
        AdLifecycleHandler.getInstance().lastLoad.callTime -= 2 * 60 * 60 * 1000;
        Robolectric.buildActivity(cn.jiguang.ads.example.ExampleActivity.class).setup();
        TestSupport.idle();
        assertEquals(2, AdServer.requests.length());
        TestSupport.await(() -> TestSupport.results(server).contains(NotifyAdRenderHandler.CODE_CLOSED));
    }

    @Test
    public void aBlackListedAdNeverShows() throws Exception {
        // The app is reset and set up by hand so the black list is stored before start. With
        // "shoes" on that list the ad never shows, and CODE_BLACK_LIST is reported.
        app = TestSupport.reset();
        PrefsStore.setBlackList(app, Set.of("shoes"));
        JCoreManager.settings = server.settings();
        AdServer.inventory = server.inventory();
        app.start();
        TestSupport.idle();
        assertTrue(notifications().isEmpty());
        TestSupport.await(() -> TestSupport.results(server).contains(NotifyAdLoadHandler.CODE_BLACK_LIST));
    }

    @Test
    public void noAnswerFailsTheLoadOnce() throws Exception {
        // Only settings are given before start. The two 61000 ms idles let the load time out and
        // leave room for a repeat, and /analysis must then hold exactly one status 7006.
        app = TestSupport.reset();
        JCoreManager.settings = server.settings();
        app.start();
        TestSupport.idle();
        TestSupport.idleFor(61000);
        TestSupport.idleFor(61000);
        TestSupport.await(() -> server.reports("/analysis").stream()
                .anyMatch(r -> r.optJSONArray("content").optJSONObject(0).optInt("status") == 7006));
        assertEquals(1, server.reports("/analysis").stream()
                .filter(r -> r.optJSONArray("content").optJSONObject(0).optInt("status") == 7006).count());
        assertTrue(notifications().isEmpty());
    }
}
