/*
 * Opens the ad's url with ACTION_VIEW. checkTransfer returns 1801 for an empty url and 0
 * otherwise. transfer returns 0 once the activity is started, and 1215 when no activity resolves
 * the intent or when anything in building or launching it throws. The url is used unchanged, so a
 * url without a scheme reaches Uri.parse as it is.
 */
package cn.jiguang.ads.core;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import cn.jiguang.ads.base.log.Logger;

/**
 * Landing page: opens the ad's url in the browser.
 */
public class TransferOperationTypeTwo extends TransferOperation {
    public String url;

    public TransferOperationTypeTwo setUrl(String url) {
        this.url = url;
        return this;
    }

    public int checkTransfer(Context context) {
        if (TextUtils.isEmpty(url)) {
            Logger.w("TransferInfoLanding", "can't transfer, because url is empty");
            return 1801;
        }
        return 0;
    }

    public int transfer(Context context) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // The intent was just built, so setFlags leaves exactly the new-task flag, which a
            // non-activity context needs in order to start an activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Checking resolution first turns a device with no matching activity into a 1215
            // result instead of an exception from startActivity.
            if (context.getPackageManager().resolveActivity(intent, 0) == null) {
                Logger.w("TransferInfoLanding", "can't transfer, because no browser");
                return 1215;
            }
            context.startActivity(intent);
            return 0;
        } catch (Throwable e) {
            Logger.w("TransferInfoLanding", "transfer failed " + e.getMessage());
            return 1215;
        }
    }
}
