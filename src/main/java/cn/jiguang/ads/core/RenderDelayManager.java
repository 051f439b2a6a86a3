/*
 * Tracks which pages have already had a render, in a set shared by all callers.
 */
package cn.jiguang.ads.core;

import android.content.Context;

import cn.jiguang.ads.base.global.JAdGlobal;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The first render on a page waits for the ad's render delay; later ones on it do not.
 */
public class RenderDelayManager {
    public static volatile RenderDelayManager instance;

    /**
     * Page names already rendered; concurrent, and entries are never removed here.
     */
    public final Set<String> renderedPages = ConcurrentHashMap.newKeySet();

    public static RenderDelayManager getInstance() {
        if (instance == null) {
            synchronized (RenderDelayManager.class) {
                if (instance == null) {
                    instance = new RenderDelayManager();
                }
            }
        }
        return instance;
    }

    /**
     * @param record whether this render marks the page as rendered
     */
    public long getRenderDelay(Context context, TransferTask ad, boolean record) {
        // String.valueOf turns a null page into "null", which then counts as one page.
        String page = String.valueOf(JAdGlobal.getCurrentPage());
        boolean first = !renderedPages.contains(page);
        if (record) {
            renderedPages.add(page);
        }
        // First render on page A with a delay of 1500 returns 1500; any later call for A returns 0
        // once it has been recorded.
        return first ? ad.getRenderInfo().getRenderDelay() : 0;
    }
}
