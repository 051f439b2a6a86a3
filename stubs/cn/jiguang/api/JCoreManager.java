// Stand-in for the core SDK (the host that loads this ad library as a plug-in and carries its
// messages to the ad server); not the real core SDK. It keeps only what the library calls: the
// plug-in start, connect/disconnect, the onEvent calls and the values they ask for.
package cn.jiguang.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import cn.jiguang.internal.JConstants;
import standin.AdServer;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class JCoreManager {
    /** The plug-ins this host loads, by action. */
    public static final String[][] PLUGINS = {{"JAD", "cn.jiguang.ads.base.bridge.JAdDispatchAction"}};

    public static boolean debugMode;
    public static volatile boolean connected;
    public static Context context;
    public static JDispatchAction action;
    public static Handler handler;

    // What the app configures on its host.
    public static String appKey = "";
    public static String channel = "";
    public static long uid;
    public static String registrationId = "";
    public static JSONObject deviceInfo = new JSONObject();
    public static Bundle location;
    public static List<String> deviceInfoList = new ArrayList<>();
    /** The library's settings handed out by event 26 (report URLs, load timeout, internal test). */
    public static JSONObject settings = new JSONObject();
    /** Whether the library's native ads are switched on (event 82). */
    public static boolean jadEnabled = true;

    /** What the library handed over with events 14 and 72. */
    public static final List<Object> reports = new ArrayList<>();
    public static final List<Object> statistics = new ArrayList<>();

    /**
     * The host's own start: loads the plug-in action for "JAD", marks init as called, then
     * connects on the host's thread (the main looper here).
     */
    public static synchronized void init(Context ctx) throws Exception {
        context = ctx.getApplicationContext();
        handler = new Handler(Looper.getMainLooper());
        for (String[] plugin : PLUGINS) {
            if ("JAD".equals(plugin[0])) {
                action = (JDispatchAction) Class.forName(plugin[1]).getDeclaredConstructor().newInstance();
            }
        }
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                action.handleMessage(c, "JAD", intent);
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        JConstants.isCallInit.set(true);
        handler.post(JCoreManager::connect);
    }

    public static void connect() {
        connected = true;
        action.onEvent(context, "JAD", 1, 0, null);
    }

    public static void disconnect() {
        connected = false;
        action.onEvent(context, "JAD", -1, 0, null);
    }

    /** A server message arriving for the plug-in. */
    public static void deliver(int cmd, long rid, byte[] body) {
        handler.post(() -> action.dispatchMessage(context, "JAD", cmd, 0, rid, 0, ByteBuffer.wrap(body)));
    }

    public static boolean getDebugMode() {
        return debugMode;
    }

    public static Object onEvent(Context ctx, String sdkName, int event, boolean flag, String actionName, Bundle bundle, Object... args) {
        return onEvent(ctx, sdkName, event, actionName, bundle, args);
    }

    public static Object onEvent(Context ctx, String sdkName, int event, String actionName, Bundle bundle, Object... args) {
        Object last = args == null || args.length == 0 ? null : args[args.length - 1];
        switch (event) {
            case 3:
                handler.post(() -> action.onActionRun(context, "JAD", actionName, bundle));
                return null;
            case 16:
                if (connected) {
                    handler.post(() -> AdServer.receive(bundle));
                }
                return null;
            case 11:
            case 75:
            case 76:
            case 77:
            case 78:
                if (last instanceof Runnable) {
                    handler.post((Runnable) last);
                }
                return null;
            case 6:
                return channel;
            case 7:
                return appKey;
            case 20:
                return uid;
            case 26:
                return settings;
            case 82:
                return jadEnabled;
            case 86:
                return deviceInfo;
            case 91:
                return location;
            case 92:
                return String.valueOf(JConstants.SDK_VERSION_INT);
            case 97:
                return deviceInfoList;
            case 14:
                reports.add(last);
                return null;
            case 72:
                statistics.add(Arrays.asList(args));
                return null;
            case 18:
                Log.println((Integer) args[0], actionName, String.valueOf(args[2]));
                return null;
            default:
                return null;
        }
    }
}
