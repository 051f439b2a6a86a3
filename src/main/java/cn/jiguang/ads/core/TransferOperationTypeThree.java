/*
 * Turns an intent uri into an activity launch. checkTransfer only tests that a uri was set; it
 * returns 1801 when none was, and 0 when one was. transfer parses the uri in the intent scheme,
 * adds the new-task flag and starts the activity only when one resolves. A missing handler or any
 * throw from parsing or launching gives 1215 instead.
 */
package cn.jiguang.ads.core;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import cn.jiguang.ads.base.log.Logger;

/**
 * Intent uri: opens the intent that the ad's uri describes.
 */
public class TransferOperationTypeThree extends TransferOperation {
    public String uri;

    public TransferOperationTypeThree setUri(String uri) {
        this.uri = uri;
        return this;
    }

    public int checkTransfer(Context context) {
        if (TextUtils.isEmpty(uri)) {
            Logger.w("TransferInfoIntent", "can't transfer, because uri is empty");
            return 1801;
        }
        return 0;
    }

    public int transfer(Context context) {
        try {
            Intent intent = SystemUtil.parseIntentUri(uri, Intent.URI_INTENT_SCHEME);
            // Adding the new-task flag, instead of setting it, keeps any flags the parsed uri
            // carried, and it lets a non-activity context start the activity without throwing.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // A null resolve means no installed activity accepts the intent, so the launch is
            // skipped and 1215 is returned rather than an ActivityNotFoundException being thrown.
            if (context.getPackageManager().resolveActivity(intent, 0) == null) {
                Logger.w("TransferInfoIntent", "can't transfer, because resolveInfo is null");
                return 1215;
            }
            context.startActivity(intent);
            return 0;
        } catch (Throwable e) {
            Logger.w("TransferInfoIntent", "transfer failed " + e.getMessage());
            return 1215;
        }
    }
}
