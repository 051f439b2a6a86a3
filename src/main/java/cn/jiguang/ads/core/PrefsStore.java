/*
 * Reads and writes SDK settings in one private SharedPreferences file: white and black list sets
 * with their refresh timing, probe timing, and per-position daily render counters. Every method
 * goes through getPrefs, which opens the file once and keeps it in a static field. Every write
 * uses apply, so the value is visible in memory at once and reaches disk later.
 */
package cn.jiguang.ads.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

public class PrefsStore {
    public static SharedPreferences prefs;

    /**
     * Uses the application context so the cached instance does not hold the caller's Context;
     * later calls return the cached instance without using their context.
     */
    public static SharedPreferences getPrefs(Context context) {
        if (prefs == null) {
            prefs = context.getApplicationContext().getSharedPreferences("cn.jiguang.ads.core.prefs", Context.MODE_PRIVATE);
        }
        return prefs;
    }

    public static Set<String> getWhiteList(Context context) {
        // When no set is stored, a fresh empty HashSet is the default on each call.
        return getPrefs(context).getStringSet("white_list_set", new HashSet<String>());
    }

    public static Set<String> getBlackList(Context context) {
        return getPrefs(context).getStringSet("black_list_set", new HashSet<String>());
    }

    public static void setWhiteList(Context context, Set<String> set) {
        getPrefs(context).edit().putStringSet("white_list_set", set).apply();
    }

    public static void setBlackList(Context context, Set<String> set) {
        getPrefs(context).edit().putStringSet("black_list_set", set).apply();
    }

    public static long getLastListTime(Context context) {
        return getPrefs(context).getLong("last_list_time", 0L);
    }

    public static long getListInterval(Context context) {
        return getPrefs(context).getLong("list_interval", 0L);
    }

    public static void setLastListTime(Context context, long lastListTime) {
        editor(context).putLong("last_list_time", lastListTime).apply();
    }

    public static void setListInterval(Context context, long listInterval) {
        editor(context).putLong("list_interval", listInterval).apply();
    }

    /**
     * Returns a boxed Long, auto-boxed from the primitive read.
     */
    public static Long getLastProbeTime(Context context) {
        return getPrefs(context).getLong("last_probe_time", 0L);
    }

    public static Long getProbeInterval(Context context) {
        // Defaults to 43,200,000 ms, which is 12 hours, until setProbeInterval stores another
        // value.
        return getPrefs(context).getLong("probe_interval", 43200000L);
    }

    public static void setLastProbeTime(Context context, long lastProbeTime) {
        editor(context).putLong("last_probe_time", lastProbeTime).apply();
    }

    public static void setProbeInterval(Context context, long probeInterval) {
        editor(context).putLong("probe_interval", probeInterval).apply();
    }

    /**
     * Read through CoreBridgeHelper, not from this preferences file.
     */
    public static boolean isNativeAdEnabled(Context context) {
        return CoreBridgeHelper.isJadEnabled(context);
    }

    public static int getRenderAppKeyCount(Context context) {
        return getPrefs(context).getInt("render_app_key_count", 0);
    }

    public static void setRenderAppKeyCount(Context context, int count) {
        editor(context).putInt("render_app_key_count", count).apply();
    }

    /**
     * Renders of the position today: a count written on an earlier day reads as 0.
     */
    public static int getTodayRenderCount(Context context, String adPositionId) {
        if (!SystemUtil.isSameDay(getLastRenderTime(context, adPositionId))) {
            return 0;
        }
        // Keys are per position: position "p1" uses "render_count_p1" and "render_time_p1".
        return getPrefs(context).getInt("render_count_" + adPositionId, 0);
    }

    /**
     * Writes only the count; getTodayRenderCount returns it only while render_time_ for the same
     * position falls on the current day, so setRenderTime must be kept current alongside it.
     */
    public static void setRenderCount(Context context, String adPositionId, int count) {
        editor(context).putInt("render_count_" + adPositionId, count).apply();
    }

    public static long getLastRenderTime(Context context, String adPositionId) {
        return getPrefs(context).getLong("render_time_" + adPositionId, 0L);
    }

    public static void setRenderTime(Context context, String adPositionId, long time) {
        editor(context).putLong("render_time_" + adPositionId, time).apply();
    }

    /**
     * Returns a fresh editor on each call, so each setter commits exactly its own single change.
     */
    private static SharedPreferences.Editor editor(Context context) {
        return getPrefs(context).edit();
    }
}
