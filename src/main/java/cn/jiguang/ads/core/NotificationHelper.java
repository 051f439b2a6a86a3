/*
 * Posts, wires and cancels the persistent notification that shows a download's custom view.
 * showDownloadNotification builds RemoteViews through DownloadNotificationBuilder and wraps them
 * in a Notification suited to the running API level. On Android 8.0+ it creates or reuses the
 * "junion_download_channel" channel, attaches click and delete intents, and posts under an id
 * derived from the messageId. cancelNotification derives the same id, so that notification can be
 * removed later. Unless isReceived is true, outcomes of showDownloadNotification are reported
 * through ReportSender with a result code.
 */
package cn.jiguang.ads.core;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.widget.RemoteViews;

import cn.jiguang.ads.base.log.Logger;

import java.util.Locale;
import java.util.zip.Adler32;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 下载通知栏绘制辅助类
 */
public class NotificationHelper {
    /**
     * Created lazily by getInstance; volatile so the double-checked creation publishes a fully
     * built object to other threads.
     */
    public volatile static NotificationHelper instance;

    public static NotificationHelper getInstance() {
        if (instance == null) {
            synchronized (NotificationHelper.class) {
                if (instance == null) {
                    instance = new NotificationHelper();
                }
            }
        }
        return instance;
    }

    /**
     * Returns null instead of throwing when building fails; API 16+ uses build(), older releases
     * use the deprecated getNotification().
     */
    public static Notification buildNotification(Notification.Builder builder) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                return builder.build();
            } else {
                return builder.getNotification();
            }
        } catch (Throwable throwable) {
            Logger.ww("JDownloadNotification", "Build notification error:" + throwable.getMessage());
            return null;
        }
    }

    public void showDownloadNotification(Context context, DownloadInfo info, boolean isReceived) {
        try {
            // The same id is used to post and later cancel this download's notification.
            int notificationId = getNotificationId(info.messageId);
            // The icon is loaded only when iconUrl is non-empty; otherwise a null bitmap is
            // passed.
            Object views = DownloadNotificationBuilder.buildDiyRemoteView(context, info,
                TextUtils.isEmpty(info.iconUrl) ? null : ImageLoader.loadBitmap(context, info.iconUrl, 30 * 10 * 1024));
            // Anything other than RemoteViews, including null, aborts without posting.
            if (!(views instanceof RemoteViews)) {
                Logger.w("JDownloadNotification", "buildDiyRemoteView failed");
                if (!isReceived) {
                    ReportSender.report(
                        context, new ReportBuilder().
                            setAdInfo(info.getAdInfo()).
                            setCode(1484)
                    );
                }
                return;
            }
            // 构造通知
            Notification notification = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                Notification.Builder builder = new Notification.Builder(context);
                // No ticker text, default sound, light or vibration, so updates to the
                // notification stay silent.
                builder.setContentTitle(info.title).
                    setTicker("").
                    setDefaults(0).
                    setVibrate(new long[]{0}).
                    setSound(null);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    builder.setShowWhen(true);
                }
                builder.setContent((RemoteViews) views);
                // 创建通知的 notification channel
                String channelName = Locale.getDefault().getLanguage().contains("zh") ? "星河下载" : "JAdDownload";
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                    // 只有8.0及以上版本才能使用NotificationChannel这个类
                    NotificationChannel channel = notificationManager == null ? null : notificationManager.getNotificationChannel("junion_download_channel");
                    // An existing channel is reused as is, keeping its first-created name and
                    // sound settings; a new one has vibration and sound turned off. If the manager
                    // is null the channel is only built locally, yet its id is still set on the
                    // builder.
                    if (channel == null) {
                        channel = new NotificationChannel("junion_download_channel", channelName, NotificationManager.IMPORTANCE_DEFAULT);
                        channel.enableVibration(false);
                        channel.setSound(null, null);
                        if (notificationManager != null) {
                            notificationManager.createNotificationChannel(channel);
                        }
                    }
                    builder.setChannelId(channel.getId());
                } else {
                    builder.setPriority(Notification.PRIORITY_DEFAULT);
                }
                // Uses the application's icon resource as the small icon.
                builder.setSmallIcon(context.getApplicationInfo().icon);
                notification = buildNotification(builder);
            } else {
                // Pre-Honeycomb path: the legacy constructor with an icon from
                // NotificationIconHelper, and the custom view set directly.
                notification = new Notification(NotificationIconHelper.getSmallIcon(context), "", System.currentTimeMillis());
                notification.contentView = (RemoteViews) views;
            }

            if (notification != null) {
                // Assignment leaves FLAG_NO_CLEAR as the only flag set, keeping the notification
                // out of the user's clear-all action.
                notification.flags = Notification.FLAG_NO_CLEAR;
                setNotificationIntents(context, notification, info);
                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                manager.notify(notificationId, notification);
            }
            if (!isReceived) {
                // 1259 is reported when building returned null, 1485 after posting.
                int state = notification == null ? 1259 : 1485;
                ReportSender.report(context, new ReportBuilder().setAdInfo(info.getAdInfo()).setCode(state));
            }
        } catch (Throwable e) {
            // Failures are reported with code 1258 and the exception message under install_errMsg;
            // a JSONException while building that extra drops the report.
            if (!isReceived) {
                try {
                    JSONObject object = new JSONObject();
                    object.put("install_errMsg", e.getMessage());
                    ReportSender.report(
                        context, new ReportBuilder().
                            setAdInfo(info.getAdInfo()).
                            setCode(1258).
                            setExtra(object)
                    );
                } catch (JSONException ignored) {
                }
            }
            Logger.w("JDownloadNotification", "showDownloadNotification failed, " + e.getMessage());
        }
    }

    /**
     * 为通知栏设置点击或隐藏事件
     *
     * @param context  上下文
     * @param notify   通知栏
     * @param download 下载信息
     */
    public final void setNotificationIntents(Context context, Notification notify, DownloadInfo download) {
        Intent intent = DownloadNotificationBuilder.buildActionIntent(context, -1201, download);
        // The current time as request code gives each click intent its own PendingIntent instead
        // of reusing an earlier one, and FLAG_ONE_SHOT lets it fire only once.
        notify.contentIntent = PendingIntent.getActivity(
            context, (int) System.currentTimeMillis(), intent,
            PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE
        );
        // The download's own request code (its notification id) with CANCEL_CURRENT replaces only
        // that download's previous delete intent.
        notify.deleteIntent = PendingIntent.getActivity(
            context, getNotificationId(download.messageId),
            DownloadNotificationBuilder.buildActionIntent(context, -1202, download),
            PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }

    /**
     * 获取当前通知栏的 id
     *
     * @param messageId 下载信息的唯一标识
     * @return 通知栏的 id
     */
    public final int getNotificationId(String messageId) {
        // Null or empty ids all share notification id 0.
        if (TextUtils.isEmpty(messageId)) {
            Logger.d("JDownloadNotification", "action:getNotificationID - empty messageId");
            return 0;
        }
        try {
            // A numeric messageId is used directly, so "1024" gives 1024; anything else, such as
            // "ad-7", falls through to an Adler32 checksum of its bytes.
            return Integer.valueOf(messageId);
        } catch (Exception e) {
            Adler32 adler32 = new Adler32();
            adler32.update(messageId.getBytes());
            // The 32-bit checksum is narrowed to int, which can make it negative; negative values
            // are made positive with Math.abs.
            int result = (int) adler32.getValue();
            return result < 0 ? Math.abs(result) : result;
        }
    }

    /**
     * 取消当前通知栏
     *
     * @param context  上下文
     * @param download 下载信息
     */
    public void cancelNotification(Context context, DownloadInfo download) {
        NotificationManager notifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        int notifyId = getNotificationId(download.messageId);
        // Uses the same id derivation as showDownloadNotification, so only this download's
        // notification is cancelled.
        notifyMgr.cancel(notifyId);
        Logger.d("JDownloadNotification", "cancel notification, notifyId: " + notifyId);
    }

}
