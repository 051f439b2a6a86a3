/*
 * Holds the download-side logic as a lazily created shared instance. It registers one
 * package-install receiver, routes connectivity-change intents to DownloadNetworkHandler, and
 * starts downloads requested from web pages. When JAdGlobal.IG is set, both receiver registration
 * and network-change handling are skipped. handleWebDownload parses the serialized download entity
 * into a TransferOperationTypeFour and points it at the page's URL. It then runs the download and
 * reports any non-zero result through ReportSender together with the current page.
 */
package cn.jiguang.ads.core;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.TextUtils;

import cn.jiguang.ads.base.component.JInstallReceiver;
import cn.jiguang.ads.base.global.JAdGlobal;
import cn.jiguang.ads.base.log.Logger;

public class DownloadBusiness {

    /**
     * Set by registerInstallReceiver; while it is non-null, later calls do not register another
     * receiver.
     */
    public JInstallReceiver installReceiver;
    public static DownloadBusiness instance;

    /**
     * Creates the shared instance on first use; callers then reuse that one object.
     */
    public static DownloadBusiness getInstance() {
        if (instance == null) {
            synchronized (DownloadBusiness.class) {
                if (instance == null) {
                    instance = new DownloadBusiness();
                }
            }
        }
        return instance;
    }


    public void registerInstallReceiver(Context context) {
        try {
            // google play默认不检测应用是否安装成功
            if (JAdGlobal.IG) {
                Logger.d("JDownloadBusiness", "google play not register ir");
                return;
            }
            if (context != null && installReceiver == null) {
                installReceiver = new JInstallReceiver();
                IntentFilter filter = new IntentFilter();
                filter.addAction(Intent.ACTION_PACKAGE_ADDED);
                filter.addDataScheme("package");
                // Listens for ACTION_PACKAGE_ADDED of any package; the package data scheme is
                // needed for these broadcasts to match. Only senders holding the component
                // permission can deliver to this receiver.
                context.registerReceiver(installReceiver, filter, "cn.jiguang.ads.component.PERMISSION", null);
                Logger.d("JDownloadBusiness", "register apk install receiver");
            }
        } catch (Throwable e) {
            Logger.w("JDownloadBusiness", "register apk install receiver failed, " + e.getMessage());
        }
    }


    public void handleMessage(Context context, Object obj) {
        // Both arguments are required; objects that are not Intents, and actions other than a
        // connectivity change, are ignored.
        if (context == null || obj == null) {
            Logger.w("JDownloadBusiness", "handleMessageOnService failed, because param is null, context: " + context);
            return;
        }
        if (obj instanceof Intent) {
            Intent intent = (Intent) obj;
            String action = intent.getAction();
            Logger.d("JDownloadBusiness", "handleMessage - action: " + action);
            // Action matching is case-insensitive.
            if (ConnectivityManager.CONNECTIVITY_ACTION.equalsIgnoreCase(action)) {
                // google play不检测网络
                if (JAdGlobal.IG) {
                    Logger.d("JDownloadBusiness", "ig not dealt network change");
                    return;
                }
                DownloadNetworkHandler.getInstance().onNetworkChanged(context, intent);
            }
        }
    }

    public void handleWebDownload(Context context, Bundle data) {
        try {
            String url = data.getString("url");
            String downloadEntity = data.getString("download_entity");
            // Only URLs ending in .apk are handled; a missing url throws here and is caught below
            // like any other failure.
            if (!url.endsWith(".apk")) return;
            if (TextUtils.isEmpty(downloadEntity)) {
                Logger.w("JDownloadBusiness", "try to download but download entry is null");
                return;
            }

            TransferOperationTypeFour entry = TransferOperationTypeFour.parse(downloadEntity);
            if (entry == null) return;
            entry.setUrl(url);
            // A non-zero result is reported as the event code, with the entity's ad info and the
            // current page; zero produces no report.
            int res = entry.download(context);
            if (res != 0) {
                ReportSender.report(context, new ReportBuilder().setAdInfo(entry.getAdInfo()).setPage(JAdGlobal.getCurrentPage()).setCode(res));
            }
        } catch (Throwable e) {
            Logger.w("JDownloadBusiness", "webLoading failed " + e.getMessage());
        }
    }
}
