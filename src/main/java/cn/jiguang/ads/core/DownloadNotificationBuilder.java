/*
 * Builds the custom view of a download's notification from its title, progress, status line and
 * sizes, and the intent that sends a tap or dismissal to the library's action activity with a what
 * code and the url. statusText turns the status code into the line shown.
 */
package cn.jiguang.ads.core;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.RemoteViews;

import cn.jiguang.ads.R;
import cn.jiguang.ads.base.component.JAdActionActivity;

/**
 * The download notification's own view, and the intents of its click and dismiss.
 */
public class DownloadNotificationBuilder {

    public static Object buildDiyRemoteView(Context context, DownloadInfo info, Bitmap icon) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.jad_download_notification_layout);
        views.setTextViewText(R.id.jad_title, info.title);
        // The bar is indeterminate only while connecting (status 2), when there is no progress
        // yet.
        views.setProgressBar(R.id.jad_progressbar, 100, info.progress, info.status == 2);
        views.setTextViewText(R.id.jad_download_status, statusText(info));
        // Shifting by 10 divides by 1024 rounding down: 1,572,864 bytes show as 1536K, and
        // anything under 1024 bytes shows as 0K.
        views.setTextViewText(R.id.jad_download_size, (info.downloadedSize >> 10) + "K/" + (info.fileSize >> 10) + "K");
        if (icon != null) {
            views.setImageViewBitmap(R.id.jad_icon, icon);
        }
        return views;
    }

    public static String statusText(DownloadInfo info) {
        switch (info.status) {
            case 2:
                return "Connecting";
            case 3:
                return "Downloading " + info.progress + "%";
            case 4:
                return "Paused, tap to resume";
            case 7:
                return "Downloaded, tap to install";
            case 8:
                return "Failed, tap to retry";
            default:
                // Canceled (6) and any other code give an empty line.
                return "";
        }
    }

    /**
     * An intent for the library's action activity, which hands what and the url to the transfer
     * module (flag 3).
     */
    public static Intent buildActionIntent(Context context, int what, DownloadInfo info) {
        Intent intent = new Intent(context, JAdActionActivity.class);
        intent.putExtra("flag", 3);
        intent.putExtra("what", what);
        intent.putExtra("url", info.url);
        // Required because the context may not be an activity, and starting an activity from a
        // non-activity context needs a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
}
