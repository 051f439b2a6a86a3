/*
 * Picks the small icon for notification ads, using the app's own icon resource and falling back to
 * a system icon.
 */
package cn.jiguang.ads.core;

import android.content.Context;

public class NotificationIconHelper {

    /**
     * The app's icon, or the system's download icon when the app has none.
     */
    public static int getSmallIcon(Context context) {
        int icon = context.getApplicationInfo().icon;
        // An icon id of 0 means the application declares no icon.
        return icon != 0 ? icon : android.R.drawable.stat_sys_download;
    }
}
