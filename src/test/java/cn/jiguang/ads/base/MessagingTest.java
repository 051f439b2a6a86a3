/*
 * Checks JMessenger and JObserverManager with Recorder observers, each of which logs the handler
 * it got as text. setUp resets the statics and sets the context without starting the app, so only
 * the flag 5 and flag 6 recorders are registered. Main and remote messages are posted and appear
 * only after the looper idles, while a broadcast is handled at once. Remote messages need the host
 * to be initialized first.
 */
package cn.jiguang.ads.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import cn.jiguang.ads.TestSupport;
import cn.jiguang.ads.base.global.JAdGlobal;
import cn.jiguang.ads.base.handler.JMessenger;
import cn.jiguang.ads.base.observer.JObserver;
import cn.jiguang.ads.base.observer.JObserverManager;
import cn.jiguang.ads.example.ExampleApp;
import cn.jiguang.api.JCoreManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessagingTest {

    /**
     * Each call is logged as its handler's kind, the what code, the bundle's k value and args, so
     * whole lists can be compared.
     */
    public static class Recorder extends JObserver {
        final int flag;
        final List<String> seen = new ArrayList<>();

        Recorder(int flag) {
            this.flag = flag;
        }

        @Override
        public int getFlag() {
            return flag;
        }

        @Override
        public void handleMessage(Context context, int what, Bundle bundle, Object args) {
            // Only getString is used on the bundle, so every message sent to a recorder needs a
            // non-null bundle.
            seen.add("main " + what + " " + bundle.getString("k") + " " + args);
        }

        @Override
        public void handleMessageOnRemoteProcess(Context context, int what, Bundle bundle, Object args) {
            seen.add("remote " + what + " " + bundle.getString("k") + " " + args);
        }

        @Override
        public void dispatchMessage(Context context, int what, Bundle bundle, Object args) {
            // Broadcasts log only their code, since the tests send them with a null bundle.
            seen.add("dispatch " + what);
        }
    }

    /**
     * Each flag has its own subclass because the manager registers a class only once, as
     * anObserverClassRegistersOnce shows.
     */
    public static class Five extends Recorder {
        public Five() {
            super(5);
        }
    }

    public static class Six extends Recorder {
        public Six() {
            super(6);
        }
    }

    ExampleApp app;
    /**
     * JUnit makes a new test object for each test, so each test gets empty recorders.
     */
    Recorder five = new Five();
    Recorder six = new Six();

    @Before
    public void setUp() throws Exception {
        app = TestSupport.reset();
        // The context is set by hand, since without start the app never sets it.
        JAdGlobal.setContext(app);
        JObserverManager.getInstance().observer(five);
        JObserverManager.getInstance().observer(six);
    }

    static Bundle bundle(String value) {
        Bundle bundle = new Bundle();
        bundle.putString("k", value);
        return bundle;
    }

    @Test
    public void mainMessageReachesOnlyTheObserversOfItsFlag() {
        JMessenger.getInstance().sendMainMessage(app, 5, 42, bundle("v"), "obj");
        // Delivery is posted to the main looper, so nothing is seen until the looper idles.
        assertTrue(five.seen.isEmpty());
        TestSupport.idle();
        // One process is both main and remote here, so both handlers run.
        assertEquals(List.of("main 42 v obj", "remote 42 v obj"), five.seen);
        assertTrue(six.seen.isEmpty());
    }

    @Test
    public void remoteMessageRunsThroughTheHostOnlyOnceItIsStarted() throws Exception {
        JMessenger.getInstance().sendRemoteMessage(app, 6, 43, bundle("r"), null);
        TestSupport.idle();
        // Before the host is initialized, a remote message reaches no observer.
        assertTrue(six.seen.isEmpty());

        JCoreManager.init(app);
        JMessenger.getInstance().sendRemoteMessage(app, 6, 43, bundle("r"), null);
        TestSupport.idle();
        // The host's connect is dispatched to every observer as 1013.
        assertEquals(List.of("dispatch 1013", "main 43 r null", "remote 43 r null"), six.seen);
        // The flag 5 recorder gets only the broadcast, not the flag 6 message.
        assertEquals(List.of("dispatch 1013"), five.seen);
    }

    @Test
    public void dispatchReachesEveryObserver() {
        // A broadcast runs at once, with no idle needed.
        JMessenger.getInstance().dispatchMessage(app, 7, null, null);
        assertEquals(List.of("dispatch 7"), five.seen);
        assertEquals(List.of("dispatch 7"), six.seen);
    }

    @Test
    public void anObserverClassRegistersOnce() {
        Recorder again = new Five();
        JObserverManager.getInstance().observer(again);
        // The second Five is refused, so the queue keeps only five and six.
        assertEquals(2, JObserverManager.getInstance().observerQueue.size());
        JMessenger.getInstance().sendMainMessage(app, 5, 1, bundle("x"), null);
        TestSupport.idle();
        assertSame(2, five.seen.size());
        // The refused instance never receives messages; the first Five handles the message twice,
        // once in each of its two handlers.
        assertTrue(again.seen.isEmpty());
    }
}
