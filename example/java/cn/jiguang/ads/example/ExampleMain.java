package cn.jiguang.ads.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cn.jiguang.ads.base.global.JAdGlobal;
import cn.jiguang.ads.base.observer.JObserverManager;
import cn.jiguang.api.JCoreManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the example app under Robolectric and prints each step's result. Not a test: start it with
 * the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleMain {

    static void print(String step, Object result) {
        System.out.println("[example] " + step + ": " + result);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run() throws Exception {
        ExampleApp app = (ExampleApp) RuntimeEnvironment.getApplication();
        app.start();
        idle();
        print("init registered observers", JObserverManager.getInstance().observerNameQueue);
        print("init reached the core stand-in (event 72 statistics)", JCoreManager.statistics);
        print("core connect arrived as 1013 (tcp connecting)", JAdGlobal.isTcpConnecting());

        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        idle();
        print("app in foreground (1011)", JAdGlobal.isForeground());
        print("current page", JAdGlobal.getCurrentPage());
    }
}
