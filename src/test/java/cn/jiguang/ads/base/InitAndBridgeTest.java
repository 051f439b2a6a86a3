/*
 * Checks init, foreground tracking and the host bridge against the real singletons, after a
 * TestSupport reset. Observers are compared by the class names in JObserverManager's name queue,
 * in registration order. Activity setup and teardown are driven with Robolectric controllers, and
 * a Recorder with flag 5 captures the broadcasts. The host side is driven through JCoreManager's
 * fields and its action object.
 */
package cn.jiguang.ads.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.Pair;

import cn.jiguang.ads.TestSupport;
import cn.jiguang.ads.base.bridge.JAdDispatchAction;
import cn.jiguang.ads.base.global.JAdGlobal;
import cn.jiguang.ads.base.observer.JObserverManager;
import cn.jiguang.ads.core.DownloadInfo;
import cn.jiguang.ads.core.DownloadNotifyHandler;
import cn.jiguang.ads.core.DownloadTask;
import cn.jiguang.ads.core.NativeAdCoreHandler;
import cn.jiguang.ads.core.NativeAdRenderer;
import cn.jiguang.ads.core.NotifyAdEventHandler;
import cn.jiguang.ads.example.ExampleActivity;
import cn.jiguang.ads.example.ExampleApp;
import cn.jiguang.ads.nativ.api.JNativeAdApi;
import cn.jiguang.api.JCoreManager;
import cn.jiguang.internal.JConstants;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Init, the app's lifecycle, and the host calling the plug-in action.
 */
@RunWith(RobolectricTestRunner.class)
public class InitAndBridgeTest {

    static List<String> observers() {
        // A copy freezes the queue, so a later registration cannot change a list already taken for
        // comparison.
        return List.copyOf(JObserverManager.getInstance().observerNameQueue);
    }

    @Test
    public void initRegistersTheFourObserversOnceAndTellsTheCore() throws Exception {
        ExampleApp app = TestSupport.start();
        List<String> four = List.of("cn.jiguang.ads.core.JAdObserver", "cn.jiguang.ads.notify.JNotifyAdObserver",
                "cn.jiguang.ads.nativ.JNativeAdObserver", "cn.jiguang.ads.transfer.JTransferObserver");
        assertEquals(four, observers());
        // The host got exactly one statistic during start, with these values.
        assertEquals(List.of(List.of("JAD", 2, 0, 501)), JCoreManager.statistics);
        assertTrue(NativeAdCoreHandler.getInstance().initialized);
        assertTrue(NotifyAdEventHandler.getInstance().initialized);

        // A second init leaves the queue as it was, so each observer class is registered only
        // once.
        JNativeAdApi.init(app);
        TestSupport.idle();
        assertEquals(four, observers());
    }

    @Test
    public void initWithAnOldCoreOrNoContextRegistersNothing() throws Exception {
        // reset rather than start, so the version can be lowered before the app starts.
        ExampleApp app = TestSupport.reset();
        // A null context registers nothing.
        JNativeAdApi.init(null);
        JConstants.SDK_VERSION_INT = 319;
        app.start();
        TestSupport.idle();
        assertTrue(observers().isEmpty());
    }

    @Test
    public void activitiesDriveForegroundPageAndCleaning() throws Exception {
        TestSupport.start();
        // The recorder sees broadcasts, since dispatchMessage reaches every observer whatever its
        // flag.
        MessagingTest.Recorder recorder = new MessagingTest.Five();
        JObserverManager.getInstance().observer(recorder);

        ActivityController<ExampleActivity> first = Robolectric.buildActivity(ExampleActivity.class).setup();
        TestSupport.idle();
        assertTrue(JAdGlobal.isForeground());
        assertEquals(ExampleActivity.class.getName(), JAdGlobal.getCurrentPage());
        // The count is kept so that a second foreground broadcast would show up below.
        long foreground = recorder.seen.stream().filter("dispatch 1011"::equals).count();
        assertTrue(foreground > 0);

        // A second page does not bring the app to the foreground again; only the last stop sends it
        // to the background.
        ActivityController<ExampleActivity> second = Robolectric.buildActivity(ExampleActivity.class).setup();
        // The first page is still started, so stopping the second does not send the app to the
        // background.
        second.pause().stop();
        TestSupport.idle();
        assertEquals(foreground, recorder.seen.stream().filter("dispatch 1011"::equals).count());
        assertFalse(recorder.seen.contains("dispatch 1012"));

        // A dev ad's listener bound on the page goes when the page is destroyed (1006).
        NativeAdRenderer.getInstance().listenerMap.put("s-1", new Pair<>(ExampleActivity.class.getName(), null));
        // Destroying the first page both sends the app to the background and removes the listener
        // entry keyed by its page name.
        first.pause().stop().destroy();
        TestSupport.idle();
        assertFalse(JAdGlobal.isForeground());
        assertTrue(recorder.seen.contains("dispatch 1012"));
        assertNull(NativeAdRenderer.getInstance().listenerMap.get("s-1"));
    }

    @Test
    public void hostConnectDisconnectAndNetworkChangesReachTheObservers() throws Exception {
        ExampleApp app = TestSupport.start();
        // start leaves the host connected, and disconnect clears the flag once the looper runs.
        assertTrue(JAdGlobal.isTcpConnecting());
        JCoreManager.disconnect();
        TestSupport.idle();
        assertFalse(JAdGlobal.isTcpConnecting());

        DownloadInfo info = new DownloadInfo();
        info.url = "http://127.0.0.1:1/a.apk";
        info.status = 3;
        // The task has status 3, the value awaitDownloading waits for, so a loss of network has
        // something to pause.
        DownloadTask task = new DownloadTask(app, info, DownloadNotifyHandler.getInstance(app));
        DownloadNotifyHandler.getInstance(app).tasks.put("k", task);
        Intent lost = new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true);
        // The connectivity change arrives through the host's action, not as a system broadcast.
        JCoreManager.action.handleMessage(app, "JAD", lost);
        TestSupport.idle();
        assertTrue(task.paused);
    }

    @Test
    public void actionRunRegistersANamedObserverAndIgnoresWhatItDoesNotServe() throws Exception {
        ExampleApp app = TestSupport.reset();
        JAdDispatchAction action = new JAdDispatchAction();
        Bundle bundle = new Bundle();
        bundle.putInt("what", 999);
        bundle.putString("observer", "cn.jiguang.ads.nativ.JNativeAdObserver");
        // A call whose third argument is not JAD registers nothing.
        action.onActionRun(app, "JAD", "OTHER", bundle);
        assertTrue(observers().isEmpty());
        action.onActionRun(app, "JAD", "JAD", bundle);
        // The JAD call registers the core observer first and then the one named in the bundle.
        assertEquals(List.of("cn.jiguang.ads.core.JAdObserver", "cn.jiguang.ads.nativ.JNativeAdObserver"), observers());

        // Command 105 is served and 33 is not.
        assertTrue(action.isSupportedCMD("JAD", 105));
        assertFalse(action.isSupportedCMD("JAD", 33));
        JAdGlobal.setTcpConnecting(true);
        // Event 2 with code 0 leaves the connecting flag that was set just before as true.
        action.onEvent(app, "JAD", 2, 0, null);
        TestSupport.idle();
        assertTrue(JAdGlobal.isTcpConnecting());
    }
}
