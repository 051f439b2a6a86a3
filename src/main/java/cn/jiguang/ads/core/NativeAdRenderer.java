/*
 * Tracks ads whose container and click views the host app supplies, from binding through exposure,
 * failure and click to page teardown. bindAdView records the listener and the container under the
 * task's sequence, tagged with the current page. It then checks the container, sets click
 * listeners and sends main message 3201 and then 3205, or -3201 on a bad container. The other
 * methods report those outcomes and forward them to the stored listener. destroyPage clears both
 * maps for one page, using the page tag stored with each entry.
 */
package cn.jiguang.ads.core;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import cn.jiguang.ads.base.global.JAdGlobal;
import cn.jiguang.ads.base.handler.JMessenger;
import cn.jiguang.ads.base.log.JAdLogger;
import cn.jiguang.ads.base.log.Logger;
import cn.jiguang.ads.nativ.callback.OnNativeAdEventListener;
import cn.jiguang.union.ads.base.api.JAdError;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class NativeAdRenderer {

    public static volatile NativeAdRenderer instance;

    /**
     * Entries stay until destroyPage runs for their page, and binding the same sequence again
     * replaces both.
     */
    public ConcurrentHashMap<String, Pair<String, View>> viewMap = new ConcurrentHashMap<>();
    public ConcurrentHashMap<String, Pair<String, OnNativeAdEventListener>> listenerMap = new ConcurrentHashMap<>();

    public static NativeAdRenderer getInstance() {
        if (instance == null) {
            synchronized (NativeAdRenderer.class) {
                if (instance == null) {
                    instance = new NativeAdRenderer();
                }
            }
        }

        return instance;
    }

    public void bindAdView(Context context, TransferTask task, View container, List<View> clickViews, OnNativeAdEventListener listener) {
        String sequence = task.getSequence();
        String pageName = JAdGlobal.getCurrentPage();
        // The page name is read once here and tags both maps, so a later destroyPage for that page
        // finds both entries.
        listenerMap.put(sequence, new Pair<>(pageName, listener));

        viewMap.put(sequence, new Pair<>(pageName, container));

        JAdLogger.d("JNativeAdRenderDev", "event: render\n" +
                "adType: native\n" +
                "renderType: dev\n" +
                "sequence: " + sequence + "\n" +
                "status: start\n" +
                "adPosition:" + task.getAdPosition() + "\n" +
                "adPositionId:" + task.getAdInfo().getAdPositionId() + "\n" +
                "containerView: " + container + "\n" +
                "clickViews: " + clickViews + "\n" +
                "listener: " + listener + "\n" +
                "currentPage:" + pageName + "\n" +
                "renderInfo:" + task.getRenderInfo().toString() + "\n" +
                "handle_class:" + NativeAdRenderer.class.getCanonicalName());

        Bundle args = new Bundle();
        args.putString("sequence", sequence);

        // 被包裹的ad view丢失或不可见
        if (container == null || container.getVisibility() != View.VISIBLE) {
            Logger.d("JNativeAdRenderDev", "setOnNativeAdEventListener, view is " + (container == null ? "null" : "invisible"));

            args.putInt("code", container == null ? 1493 : 1492);
            JMessenger.getInstance().sendMainMessage(context, 2, -3201, args, task);
            return;
        }

        // The bind-time page is stored on the render info, so onRenderSuccess reports the exposure
        // against it.
        task.getRenderInfo().setPageName(pageName);

        args.putInt("code", 1210);
        JMessenger.getInstance().sendMainMessage(context, 2, 3201, args, task);

        boolean binding = false;
        // A null or empty list binds the container itself and sends 1494. At least one non-null
        // view sends 1495, for example [null, button] binds only button. A list of nulls binds
        // nothing and leaves the code at 1210.
        if (clickViews == null || clickViews.isEmpty()) {
            args.putInt("code", 1494);
            container.setOnClickListener(new AdClickListener(context, task));
        } else {
            for (View v : clickViews) {
                if (v != null) {
                    binding = true;
                    v.setOnClickListener(new AdClickListener(context, task));
                }
            }

            if (binding) {
                args.putInt("code", 1495);
            }
        }

        JMessenger.getInstance().sendMainMessage(context, 2, 3205, args, task);
    }

    /**
     * Counts one exposure: it raises the app-wide render count and today's count for the position
     * id, stores the time, reports 1210 with the bind-time page and schedules 3204. Only after
     * that does it call onAdExposed, and only if a listener is still recorded.
     */
    public void onRenderSuccess(Context context, TransferTask task) {
        String sequence = task.getSequence();
        String adPosition = task.getAdPosition();
        String adPositionId = task.getAdInfo().getAdPositionId();
        RenderInfo info = task.getRenderInfo();
        String pageName = info.getPageName();

        long now = System.currentTimeMillis();
        // Each counter is read and written back by hand; for example, a stored count of 2 for
        // today becomes 3.
        int appRenderCount = PrefsStore.getRenderAppKeyCount(context) + 1;
        PrefsStore.setRenderAppKeyCount(context, appRenderCount);
        int renderCount = PrefsStore.getTodayRenderCount(context, adPositionId) + 1;
        PrefsStore.setRenderCount(context, adPositionId, renderCount);
        PrefsStore.setRenderTime(context, adPositionId, now);
        Logger.d("JNativeAdRenderDev", "onRenderSuccess, sequence:" + sequence + ", adPosition:" + adPosition + ", renderTime:"
                + now + ", renderCount:" + renderCount + ", renderAppKeyCount:" + appRenderCount + "pageName: " + pageName);

        ReportSender.report(context, new ReportBuilder().setAdInfo(task.getAdInfo()).setPage(pageName).setCode(1210));

        // 3204 is sent whether or not a listener is still bound, delayed by the render info's
        // delay.
        JMessenger.getInstance().sendMainMessage(context, 2, 3204, null, task, info.getRenderDelay());

        Pair<String, OnNativeAdEventListener> pair = listenerMap.get(sequence);
        // A missing pair means destroyPage has already run for this page; the counting and
        // reporting above still took place.
        if (pair == null) {
            return;
        }
        OnNativeAdEventListener listener = pair.second;
        if (listener == null) {
            return;
        }

        listener.onAdExposed(task);

        JAdLogger.d("JNativeAdRenderDev", "event: render\n" +
                "adType: native\n" +
                "renderType: dev\n" +
                "sequence: " + sequence + "\n" +
                "status: success\n" +
                "adPosition:" + adPosition + "\n" +
                "adPositionId:" + adPositionId + "\n" +
                "currentPage:" + pageName + "\n" +
                "renderInfo:" + task.getRenderInfo().toString() + "\n" +
                "handle_class:" + NativeAdRenderer.class.getCanonicalName());
    }

    /**
     * Reports the Bundle's code, or -1 when it is absent, and passes it to the listener's onError.
     * Any exception, such as one from a null task, is caught and logged.
     */
    public void onRenderFailed(Context context, Bundle args, TransferTask task) {
        try {
            String sequence = task.getSequence();
            String adPosition = task.getAdPosition();
            int code = args.getInt("code", -1);
            Logger.d("JNativeAdRenderDev", "onRenderFailed sequence:" + sequence + ", adPosition:" + adPosition + ", code: " + code);

            ReportSender.report(context, new ReportBuilder().setAdInfo(task.getAdInfo()).setCode(code));

            Pair<String, OnNativeAdEventListener> pair = listenerMap.get(sequence);
            if (pair == null) {
                return;
            }
            OnNativeAdEventListener listener = pair.second;
            if (listener == null) {
                return;
            }

            listener.onError(new JAdError(code));
        } catch (Throwable e) {
            Logger.ww("JNativeAdRenderDev", "onRenderFailed failed, error: " + e.getMessage());
        }
    }

    public void onRenderSetClick(Context context, Bundle args, TransferTask task) {
        try {
            // Cancels any pending 3205 for this task before reporting the click-binding code
            // carried in the Bundle.
            JMessenger.getInstance().removeMainMessage(context, 3205, task);
            String sequence = task.getSequence();
            String adPosition = task.getAdPosition();
            int code = args.getInt("code", -1);
            Logger.d("JNativeAdRenderDev", "onRenderSetClick sequence:" + sequence + ", adPosition:" + adPosition + ", code: " + code);

            ReportSender.report(context, new ReportBuilder().setAdInfo(task.getAdInfo()).setCode(code));
        } catch (Throwable e) {
            Logger.w("JNativeAdRenderDev", "onRenderSetClick failed, error: " + e.getMessage());
        }
    }

    public void onRenderAvailable(Context context, TransferTask task) {
        String sequence = task.getSequence();
        Logger.d("JNativeAdRenderDev", "onRenderAvailable sequence:" + sequence);
    }

    /**
     * Removes listener and view entries bound on pageName. WebView entries are also destroyed.
     */
    public void destroyPage(Context context, String pageName) {
        // Walks with the map's own iterator, which a ConcurrentHashMap allows to remove entries
        // during the walk without ConcurrentModificationException.
        Iterator<Map.Entry<String, Pair<String, OnNativeAdEventListener>>> iterator = listenerMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Pair<String, OnNativeAdEventListener>> entry = iterator.next();
            String sequence = entry.getKey();
            if (TextUtils.isEmpty(sequence)) {
                continue;
            }
            Pair<String, OnNativeAdEventListener> pair = entry.getValue();
            if (pair == null) {
                continue;
            }
            String adPageName = pair.first;

            if (TextUtils.equals(adPageName, pageName)) {
                Logger.d("JNativeAdRenderDev", "render destroy listener sequence:" + sequence + ", on page:" + adPageName);
                iterator.remove();
            }
        }

        Iterator<Map.Entry<String, Pair<String, View>>> viewIterator = viewMap.entrySet().iterator();
        while (viewIterator.hasNext()) {
            Map.Entry<String, Pair<String, View>> entry = viewIterator.next();
            String sequence = entry.getKey();
            if (TextUtils.isEmpty(sequence)) {
                continue;
            }
            Pair<String, View> pair = entry.getValue();
            if (pair == null) {
                continue;
            }
            String adPageName = pair.first;
            View view = pair.second;

            // Only WebView containers are torn down; any other view on the page is just removed
            // from the map.
            if (TextUtils.equals(adPageName, pageName) && view instanceof WebView) {
                WebView webView = (WebView) view;
                Logger.d("JNativeAdRenderDev", "render destroy view sequence:" + sequence + ", on page:" + adPageName);
                // the view may already be detached from its parent
                if (webView.getParent() instanceof ViewGroup) {
                    ((ViewGroup) webView.getParent()).removeView(webView);
                }
                // The view is taken out of its parent before destroy(), because WebView.destroy
                // expects the view to be out of the hierarchy.
                webView.getSettings().setJavaScriptEnabled(false);
                webView.removeAllViews();
                webView.destroy();
                viewIterator.remove();
            } else if (TextUtils.equals(adPageName, pageName)) {
                viewIterator.remove();
            }
        }
    }

    /**
     * Click handler set on each bound view. Each click reports 1219 with the page current at click
     * time, not at bind time. Then, only if a listener is still recorded for the sequence, it
     * calls onAdClicked and sends remote message 3300 with the task.
     */
    public class AdClickListener implements View.OnClickListener {
        public Context context;
        public TransferTask task;

        public AdClickListener(Context context, TransferTask task) {
            this.context = context;
            this.task = task;
        }

        @Override
        public void onClick(View v) {
            String sequence = task.getSequence();
            Logger.d("JNativeAdRenderDev", "onRenderClick sequence:" + sequence);

            ReportBuilder builder = new ReportBuilder().setAdInfo(task.getAdInfo())
                    .setPage(JAdGlobal.getCurrentPage()).setCode(1219);
            ReportSender.report(context, builder);

            Pair<String, OnNativeAdEventListener> pair = listenerMap.get(sequence);
            // After destroyPage a click is still reported, but neither the listener nor message
            // 3300 fires.
            if (pair == null) {
                return;
            }
            OnNativeAdEventListener listener = pair.second;
            if (listener == null) {
                return;
            }
            listener.onAdClicked(v);
            JMessenger.getInstance().sendRemoteMessage(context, 2, 3300, null, task);
        }
    }
}
