/*
 * Shows each loaded notification ad as a system notification and keeps its task in shown under the
 * notification id. Both the click and the dismiss PendingIntent open JAdActionActivity carrying
 * the notification id, and both paths go through close, which removes the task and cancels the
 * notification. Because close removes the entry, only the first of a click or a dismissal finds
 * the task; the other gets null and does nothing.
 */
package cn.jiguang.ads.core;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import cn.jiguang.ads.R;
import cn.jiguang.ads.base.component.JAdActionActivity;
import cn.jiguang.ads.base.global.JAdGlobal;
import cn.jiguang.ads.base.handler.JMessenger;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Shows notification ads as system notifications (2200); a click (2201) runs the ad's transfer, a
 * dismissal (2202) closes it.
 */
public class NotifyAdRenderHandler {
    /**
     * On Android O and later the channel is created on every show; creating a channel that already
     * exists leaves it in place.
     */
    public static final String CHANNEL_ID = "jad_union_default";
    /** A notification ad was dismissed. */
    public static final int CODE_CLOSED = 1220;

    public static volatile NotifyAdRenderHandler instance;

    /** The ads on show, by notification id. */
    public final ConcurrentHashMap<Integer, TransferTask> shown = new ConcurrentHashMap<>();

    /**
     * Creates the instance under the class lock when none is set yet.
     */
    public static NotifyAdRenderHandler getInstance() {
        if (instance == null) {
            synchronized (NotifyAdRenderHandler.class) {
                instance = new NotifyAdRenderHandler();
            }
        }
        return instance;
    }

    /**
     * args must be the TransferTask posted as 2200.
     */
    public void onRenderShow(Context context, Object args) {
        TransferTask task = (TransferTask) args;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.jg_channel_name_union_default), NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        // The notification id comes from NotificationHelper by the task's sequence, so the same
        // sequence maps to the same id.
        int id = NotificationHelper.getInstance().getNotificationId(task.getSequence());
        // Auto-cancel removes the notification when it is tapped; the delete intent fires when the
        // user swipes it away.
        builder.setContentTitle(task.getTitle())
                .setContentText(task.getContent())
                .setSmallIcon(NotificationIconHelper.getSmallIcon(context))
                .setAutoCancel(true)
                .setContentIntent(actionIntent(context, 2201, id))
                .setDeleteIntent(actionIntent(context, 2202, id));
        // The task is stored before notify, so a tap cannot arrive before close can find it.
        shown.put(id, task);
        manager.notify(id, builder.build());
        // The show is reported as exposure 1210 with the page current now.
        ReportSender.report(context, new ReportBuilder().setAdInfo(task.getAdInfo()).setPage(JAdGlobal.getCurrentPage()).setCode(1210));
    }

    /**
     * Both intents share the target activity and differ only in extras, which PendingIntent
     * matching ignores. The request code keeps them apart: id 7 gives 14 for the click and 15 for
     * the dismissal, so FLAG_UPDATE_CURRENT does not merge the two.
     */
    public PendingIntent actionIntent(Context context, int what, int id) {
        Intent intent = new Intent(context, JAdActionActivity.class);
        intent.putExtra("flag", 1);
        intent.putExtra("what", what);
        intent.putExtra("notification_id", id);
        // NEW_TASK is needed because the activity is started from a notification, outside any
        // activity task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(context, id * 2 + (what == 2201 ? 0 : 1), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * A click reports 1219 and sends remote 3300 to run the transfer, but only if the notification
     * was still in shown.
     */
    public void onRenderClick(Context context, Object args) {
        TransferTask task = close(context, args);
        if (task == null) {
            return;
        }
        ReportSender.report(context, new ReportBuilder().setAdInfo(task.getAdInfo()).setPage(JAdGlobal.getCurrentPage()).setCode(1219));
        JMessenger.getInstance().sendRemoteMessage(context, 2, 3300, null, task);
    }

    /**
     * A dismissal reports CODE_CLOSED for an ad that was still shown.
     */
    public void onRenderClose(Context context, Object args) {
        TransferTask task = close(context, args);
        if (task != null) {
            ReportSender.report(context, new ReportBuilder().setAdInfo(task.getAdInfo()).setCode(CODE_CLOSED));
        }
    }

    /**
     * Removes the notification named in args; its ad, or null when it is no longer shown.
     */
    public TransferTask close(Context context, Object args) {
        // args must be a Bundle; a missing id reads as 0. The notification is cancelled even when
        // no task was stored under the id.
        int id = ((Bundle) args).getInt("notification_id");
        TransferTask task = shown.remove(id);
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id);
        return task;
    }
}
