/*
 * Routes the transfer module's messages by their what code. 1015 goes to DownloadBusiness. -1201,
 * -1202 and -1203 read a url or a package from the bundle and go to the DownloadNotifyHandler for
 * the context. Of the broadcasts, dispatchMessage resends only 1015, as a main message for flag 3,
 * so it comes back through handleMessage in the main process.
 */
package cn.jiguang.ads.transfer;

import android.content.Context;
import android.os.Bundle;

import cn.jiguang.ads.base.handler.JMessenger;
import cn.jiguang.ads.base.observer.JObserver;
import cn.jiguang.ads.core.DownloadBusiness;
import cn.jiguang.ads.core.DownloadNotifyHandler;

/**
 * The transfer module (flag 3): network changes for the downloads, the download notification's
 * click (-1201) and dismiss (-1202), and installed packages (-1203).
 */
public class JTransferObserver extends JObserver {

    @Override
    public int getFlag() {
        // Messages sent with flag 3 reach this observer; MessagingTest shows a message reaches
        // only the observers of its own flag.
        return 3;
    }

    @Override
    public void handleMessage(Context context, int what, Bundle bundle, Object args) {
        switch (what) {
            case 1015:
                DownloadBusiness.getInstance().handleMessage(context, args);
                break;
            case -1201:
                // The negative codes need a non-null bundle. A missing key yields null, which is
                // passed on as it is.
                DownloadNotifyHandler.getInstance(context).onNotificationClick(context, bundle.getString("url"));
                break;
            case -1202:
                DownloadNotifyHandler.getInstance(context).onNotificationDismiss(context, bundle.getString("url"));
                break;
            case -1203:
                DownloadNotifyHandler.getInstance(context).onPackageAdded(context, bundle.getString("package"));
                break;
            // Unknown codes are ignored, so other modules' messages sent with this flag do nothing
            // here.
            default:
                break;
        }
    }

    /**
     * Network changes reach the downloads in the main process.
     */
    @Override
    public void dispatchMessage(Context context, int what, Bundle bundle, Object args) {
        if (what == 1015) {
            // The bundle and args travel unchanged, so DownloadBusiness receives the same args
            // that were dispatched.
            JMessenger.getInstance().sendMainMessage(context, 3, what, bundle, args);
        }
    }
}
