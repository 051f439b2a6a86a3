/*
 * Keeps one Binding per ad sequence in a shared map and moves each ad through posted messages.
 * bind must run first, because the 3200 handler finds the container there and stores the WebView
 * it builds back into the same entry. Every later handler looks the entry up again by sequence, so
 * removing it stops exposure counting and clicks for that ad. The 3206 and -3201 codes both end in
 * fail, which reports the code and tells the listener. The page-level destroy calls release
 * WebViews either for every binding of a page or only for those no longer attached to a window.
 */
package cn.jiguang.ads.core;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.jiguang.ads.base.global.JAdGlobal;
import cn.jiguang.ads.base.handler.JMessenger;
import cn.jiguang.ads.base.log.Logger;
import cn.jiguang.ads.nativ.callback.OnNativeAdEventListener;
import cn.jiguang.union.ads.base.api.JAdError;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Shows SDK-rendered ads: the ad's template in a WebView inside the container the developer bound.
 * 3200 shows it, 3202 tells it is shown, 3201 counts the exposure and 3203, after the render
 * delay, lets clicks in the page run the ad's transfer.
 */
public class NativeAdSdkRenderer {
    private static final String TAG = "JNativeAdRenderSdk";

    /** The WebView could not load the template. */
    public static final int CODE_WEB_ERROR = 1267;

    /**
     * Created lazily by getInstance with double-checked locking; volatile so a thread that sees
     * the reference also sees the finished object.
     */
    public static volatile NativeAdSdkRenderer instance;

    /**
     * Keyed by the task's sequence. An entry lives from bind until destroy(sequence) or
     * destroy(page, true) removes it; handlers that find no entry skip their work or the listener
     * call.
     */
    public final ConcurrentHashMap<String, Binding> bindings = new ConcurrentHashMap<>();

    /**
     * pageName is the page current at bind time and is what page-level destroy matches on; webView
     * is set only once the 3200 step has added it; clickable turns true only in the 3203 handler.
     */
    public static class Binding {
        public String pageName;
        public View container;
        public OnNativeAdEventListener listener;
        public WebView webView;
        public boolean clickable;
    }

    public static NativeAdSdkRenderer getInstance() {
        if (instance == null) {
            synchronized (NativeAdSdkRenderer.class) {
                if (instance == null) {
                    instance = new NativeAdSdkRenderer();
                }
            }
        }
        return instance;
    }

    /**
     * A second bind with the same sequence replaces the earlier entry. The page name is also
     * written into the task's render info so later steps carry the page the ad was bound on.
     */
    public void bind(Context context, TransferTask task, View container, OnNativeAdEventListener listener) {
        Binding binding = new Binding();
        binding.pageName = JAdGlobal.getCurrentPage();
        binding.container = container;
        binding.listener = listener;
        bindings.put(task.getSequence(), binding);
        task.getRenderInfo().setPageName(binding.pageName);
    }

    /**
     * 3200: the template is ready; it is shown in the bound container.
     */
    public void onRenderAvailableCheck(Context context, final TransferTask task) {
        Binding binding = bindings.get(task.getSequence());
        View container = binding == null ? null : binding.container;
        // The container must be a ViewGroup that is VISIBLE right now; otherwise nothing is built
        // and the render ends through -3201.
        if (!(container instanceof ViewGroup) || container.getVisibility() != View.VISIBLE) {
            Bundle args = new Bundle();
            // 1493 when there is no binding or no container, 1492 when the container exists but is
            // not a ViewGroup or is not visible.
            args.putInt("code", container == null ? 1493 : 1492);
            JMessenger.getInstance().sendMainMessage(context, 2, -3201, args, task);
            return;
        }
        // The WebViewClient callbacks below post their messages with this application context
        // rather than with the context passed in.
        final Context appContext = context.getApplicationContext();
        // The WebView is built from the container's context, so it belongs to the same window as
        // the view it is added to.
        WebView webView = new WebView(container.getContext());
        WebSettings settings = webView.getSettings();
        // configureWebSettings turns file access off, so the file-access choice below has to come
        // after it or it would be overwritten.
        SystemUtil.configureWebSettings(settings);
        SystemUtil.enableWebSettingsFlag(settings);
        SystemUtil.fixWebViewSecurity(webView);
        String loadUrl = task.getRenderInfo().getLoadUrl();
        // 缓存的模板是本地文件
        settings.setAllowFileAccess(loadUrl != null && loadUrl.startsWith("file://"));
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                String data = task.getRenderInfo().getTemplateData();
                // jadRender is called only if the page defines it. The data is pasted in as a raw
                // script literal, with null or empty data becoming {}; data {"t":1} gives
                // window.jadRender && jadRender({"t":1}).
                view.evaluateJavascript("window.jadRender && jadRender(" + (TextUtils.isEmpty(data) ? "{}" : data) + ")", null);
                // 3202 is posted right after the script call is queued, without waiting for the
                // script's result.
                JMessenger.getInstance().sendMainMessage(appContext, 2, 3202, null, task);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Bundle args = new Bundle();
                args.putInt("code", CODE_WEB_ERROR);
                // The error is routed as 3206 with code 1267, which reaches onRenderFailed and
                // then fail.
                JMessenger.getInstance().sendMainMessage(appContext, 2, 3206, args, task);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every navigation the page starts counts as a click and is cancelled by returning
                // true, so the WebView stays on the template.
                onClick(appContext, task, view);
                return true;
            }
        });
        ((ViewGroup) container).removeAllViews();
        ((ViewGroup) container).addView(webView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The WebView is stored before the load starts, so a destroy that arrives while the page
        // is still loading can release it.
        binding.webView = webView;
        webView.loadUrl(loadUrl);
    }

    /**
     * 3202: the page is shown, which counts as an exposure.
     */
    public void onRenderAvailable(Context context, TransferTask task) {
        // Only forwards to 3201; the exposure work happens in onRenderClickCheck.
        JMessenger.getInstance().sendMainMessage(context, 2, 3201, null, task);
    }

    /**
     * 3201: counts the exposure as the developer renderer does, then lets clicks count after the
     * render delay.
     */
    public void onRenderClickCheck(Context context, TransferTask task) {
        // Without a binding nothing is counted and 3203 is never sent, so clicks for this ad stay
        // disabled.
        Binding binding = bindings.get(task.getSequence());
        if (binding == null) {
            return;
        }
        String adPositionId = task.getAdInfo().getAdPositionId();
        // The app-wide render count goes up by one, today's count for the ad position goes up by
        // one (2 becomes 3), and the position's last render time becomes now.
        PrefsStore.setRenderAppKeyCount(context, PrefsStore.getRenderAppKeyCount(context) + 1);
        PrefsStore.setRenderCount(context, adPositionId, PrefsStore.getTodayRenderCount(context, adPositionId) + 1);
        PrefsStore.setRenderTime(context, adPositionId, System.currentTimeMillis());
        // The exposure report 1210 carries the page saved at bind time, not the page current now.
        ReportSender.report(context, new ReportBuilder().setAdInfo(task.getAdInfo()).setPage(binding.pageName).setCode(1210));
        if (binding.listener != null) {
            binding.listener.onAdExposed(task);
        }
        // 3203 is delayed by the raw render delay from the task's render info; only when it fires
        // does the binding become clickable.
        JMessenger.getInstance().sendMainMessage(context, 2, 3203, null, task, task.getRenderInfo().getRenderDelay());
    }

    /**
     * 3203
     */
    public void onRenderSuccess(Context context, Bundle args, TransferTask task) {
        // clickable is the only state changed here; canTransfer reads it.
        Binding binding = bindings.get(task.getSequence());
        if (binding != null) {
            binding.clickable = true;
        }
    }

    /**
     * 3206: the WebView failed.
     */
    public void onRenderFailed(Context context, Bundle args, TransferTask task) {
        fail(context, args, task);
    }

    /**
     * -3201: the render could not be prepared or shown.
     */
    public void onRenderBind(Context context, Bundle args, TransferTask task) {
        fail(context, args, task);
    }

    public void fail(Context context, Bundle args, TransferTask task) {
        // A bundle without "code" gives -1, which is then reported and passed to the listener as
        // is.
        int code = args.getInt("code", -1);
        Logger.w(TAG, "render failed sequence:" + task.getSequence() + ", code:" + code);
        // The failure report carries no page, unlike the exposure and click reports.
        ReportSender.report(context, new ReportBuilder().setAdInfo(task.getAdInfo()).setCode(code));
        Binding binding = bindings.get(task.getSequence());
        if (binding != null && binding.listener != null) {
            binding.listener.onError(new JAdError(code));
        }
    }

    public void onLoadSuccess(Context context, Bundle args, TransferTask task) {
        Logger.d(TAG, "onLoadSuccess sequence:" + task.getSequence());
    }

    /**
     * All three must hold: the binding exists, 3203 has run for it, and the task itself is valid.
     */
    public boolean canTransfer(Context context, TransferTask task) {
        Binding binding = bindings.get(task.getSequence());
        return binding != null && binding.clickable && task.isValid();
    }

    /**
     * A click in the page: always reported; the transfer runs once the render counts.
     */
    public void onClick(Context context, TransferTask task, View view) {
        // The click report 1219 is sent before the check and carries the page current now, so
        // clicks made during the render delay are still reported.
        ReportSender.report(context, new ReportBuilder().setAdInfo(task.getAdInfo())
                .setPage(JAdGlobal.getCurrentPage()).setCode(1219));
        // The decision goes through NativeAdDispatcher rather than straight to canTransfer here.
        if (!NativeAdDispatcher.getInstance().canTransfer(context, task)) {
            return;
        }
        Binding binding = bindings.get(task.getSequence());
        if (binding.listener != null) {
            // The listener receives the WebView as the clicked view; the transfer itself runs
            // through the remote 3300 message that follows.
            binding.listener.onAdClicked(view);
        }
        JMessenger.getInstance().sendRemoteMessage(context, 2, 3300, null, task);
    }

    public void destroy(String sequence) {
        // Removing the entry first means handlers still in flight for this sequence find nothing
        // and skip their work.
        Binding binding = bindings.remove(sequence);
        if (binding != null) {
            release(binding.webView);
        }
    }

    /**
     * 1003: WebViews of the page that are no longer on screen are released.
     */
    public void destroyPage(Context context, String pageName) {
        destroy(pageName, false);
    }

    /**
     * 1004: as destroyPage.
     */
    public void destroyView(Context context, String pageName) {
        destroy(pageName, false);
    }

    /**
     * 1006: everything bound on the page is released.
     */
    public void destroyAll(Context context, String pageName) {
        destroy(pageName, true);
    }

    /**
     * Iterating a ConcurrentHashMap entry set allows removal through the iterator while other
     * threads change the map. With two bindings on page A, one attached and one detached,
     * all=false releases only the detached WebView; all=true removes both entries and releases
     * both.
     */
    public void destroy(String pageName, boolean all) {
        Iterator<Map.Entry<String, Binding>> iterator = bindings.entrySet().iterator();
        while (iterator.hasNext()) {
            Binding binding = iterator.next().getValue();
            // TextUtils.equals treats two nulls as equal, so bindings made with no current page
            // match a null pageName.
            if (!TextUtils.equals(binding.pageName, pageName)) {
                continue;
            }
            if (all) {
                iterator.remove();
                release(binding.webView);
            } else if (binding.webView != null && !binding.webView.isAttachedToWindow()) {
                release(binding.webView);
                binding.webView = null;
            }
        }
    }

    /**
     * Null is ignored. The view is detached from its parent first and destroy comes last, since a
     * destroyed WebView must not be used again.
     */
    public static void release(WebView webView) {
        if (webView == null) {
            return;
        }
        if (webView.getParent() instanceof ViewGroup) {
            ((ViewGroup) webView.getParent()).removeView(webView);
        }
        webView.getSettings().setJavaScriptEnabled(false);
        webView.removeAllViews();
        webView.destroy();
    }
}
