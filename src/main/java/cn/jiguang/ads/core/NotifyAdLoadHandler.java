/*
 * Keeps the sequence of the single load in flight in pendingSequence. onLoadStart sets it and arms
 * a delayed -2101 for the timeout. Whichever of onMessage (a reply with that sequence) or
 * onLoadRequest (a failure or the timeout) arrives first clears it and removes the timer; the
 * other then sees a mismatch and returns. Ads that pass the keyword lists go on one by one as 2101
 * and from there to the render handler as 2200.
 */
package cn.jiguang.ads.core;

import android.content.Context;
import android.os.Bundle;

import cn.jiguang.ads.base.global.JAdGlobal;
import cn.jiguang.ads.base.handler.JMessenger;
import cn.jiguang.ads.base.log.Logger;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads notification ads, one load at a time: -2100 starts it and arms its timeout, 2100 sends the
 * cmd 35 request, 105 brings the ads (2101 each), -2101 ends a failed or timed-out load.
 */
public class NotifyAdLoadHandler {
    private static final String TAG = "JNotifyAdLoadHandler";

    /** An ad dropped because its text hits the black list, or misses a set white list. */
    public static final int CODE_BLACK_LIST = 1486;
    public static final int CODE_WHITE_LIST = 1487;

    public static volatile NotifyAdLoadHandler instance;

    /** The sequence of the load in flight, or null. */
    public volatile String pendingSequence;

    /**
     * Creates the instance under the class lock when none is set yet.
     */
    public static NotifyAdLoadHandler getInstance() {
        if (instance == null) {
            synchronized (NotifyAdLoadHandler.class) {
                instance = new NotifyAdLoadHandler();
            }
        }
        return instance;
    }

    /**
     * -2100: a load of the union plan.
     */
    public synchronized void onLoadStart(Context context, Object args) {
        // The method is synchronized, so checking and setting pendingSequence is atomic; a start
        // while a load runs is dropped, not queued.
        if (pendingSequence != null) {
            Logger.d(TAG, "a load is running already");
            return;
        }
        // A fresh random sequence ties together the timeout, the request and the reply of this
        // load.
        String sequence = UUID.randomUUID().toString();
        pendingSequence = sequence;
        Bundle bundle = new Bundle();
        bundle.putString("sequence", sequence);
        // 7006 is the code this timeout message carries; if it fires before the reply,
        // onLoadRequest reports 7006.
        bundle.putInt("code", 7006);
        // The delay comes from the "JUnionAdLoad" timeout, and the sequence is passed as the
        // message object that removeMainMessage later matches.
        JMessenger.getInstance().sendMainMessage(context, 1, -2101, bundle, sequence, AdConfig.timeouts.get("JUnionAdLoad"));
        JMessenger.getInstance().sendRemoteMessage(context, 1, 2100, null, sequence);
    }

    /**
     * 2100: sends the request of the load whose sequence is args.
     */
    public void onLoadReady(Context context, Object args) {
        // args must be the sequence string posted by onLoadStart.
        String sequence = (String) args;
        try {
            AdRequestBuilder builder = AdRequestBuilder.getInstance();
            int supportInstall = InstallPermissionHelper.canInstallPackages(context) ? 1 : 0;
            // The same timeout that armed the timer, integer-divided by 1000, so 4500 becomes 4.
            int timeout = AdConfig.timeouts.get("JUnionAdLoad") / 1000;
            // The sequence is passed to buildAdInfo, and onMessage matches the reply by the
            // "sequence" field of its JSON.
            byte[] body = builder.buildRequestBody(context, supportInstall, 0, 0, 1, "", builder.buildDeviceInfo(context),
                    builder.buildAdInfo(context, 2, sequence, "", ""), builder.buildExtraJson(context, 0, 2, 1, timeout).toString());
            Bundle bundle = new Bundle();
            bundle.putInt("what", 1105);
            bundle.putInt("cmd", 35);
            bundle.putInt("ver", 6);
            bundle.putLong("rid", JAdGlobal.getRid());
            bundle.putByteArray("body", body);
            // The request body goes out as remote 1103 with what 1105, cmd 35, ver 6 and the
            // global rid.
            JMessenger.getInstance().sendRemoteMessage(context, 0, 1103, bundle, null);
        } catch (Throwable e) {
            Logger.w(TAG, "onLoadReady failed " + e.getMessage());
            Bundle bundle = new Bundle();
            bundle.putString("sequence", sequence);
            // A build failure ends the load at once with code 7002; onLoadRequest then also
            // removes the pending timeout.
            bundle.putInt("code", 7002);
            JMessenger.getInstance().sendMainMessage(context, 1, -2101, bundle, null);
        }
    }

    /**
     * 105: the notify ads of the load in flight; an ad whose text the keyword lists refuse is
     * dropped and reported.
     */
    public void onMessage(Context context, Bundle bundle) {
        try {
            JSONObject json = NativeAdLoadHandler.readBody(bundle);
            String sequence = pendingSequence;
            // A reply when no load is pending, or with another sequence such as one arriving after
            // a timeout, is ignored.
            if (sequence == null || !sequence.equals(json.optString("sequence"))) {
                return;
            }
            // pendingSequence is cleared and the timer removed before the ads are handled, so a
            // new load may start while these are still processed.
            pendingSequence = null;
            JMessenger.getInstance().removeMainMessage(context, -2101, sequence);
            JSONArray ads = json.optJSONArray("ads");
            // A reply without an "ads" array finishes the load with no ads and no failure report.
            for (int i = 0; ads != null && i < ads.length(); i++) {
                TransferTask task = TransferTask.parse(ads.getJSONObject(i), sequence);
                // Only entries whose kind is "notify" are handled here; the rest are skipped
                // silently.
                if (!"notify".equals(task.kind)) {
                    continue;
                }
                String text = task.getTitle() + task.getContent();
                // The black list is checked first: a hit gives 1486; otherwise the text must pass
                // the white-list filter or gets 1487; otherwise 0 and the ad is kept.
                int code = KeywordMatcher.matchesKeyword(context, text) ? CODE_BLACK_LIST
                        : KeywordMatcher.passesKeywordFilter(context, text) ? 0 : CODE_WHITE_LIST;
                if (code != 0) {
                    ReportSender.report(context, new ReportBuilder().setAdInfo(task.getAdInfo()).setCode(code));
                    continue;
                }
                // Each kept ad is posted as its own 2101 with the task as the message object.
                JMessenger.getInstance().sendMainMessage(context, 1, 2101, null, task);
            }
        } catch (Throwable e) {
            Logger.w(TAG, "onMessage failed " + e.getMessage());
        }
    }

    /**
     * -2101: the load failed or timed out.
     */
    public void onLoadRequest(Context context, Bundle bundle, Object args) {
        String sequence = pendingSequence;
        // Same guard as onMessage: only the failure of the load still in flight counts.
        if (sequence == null || !sequence.equals(bundle.getString("sequence"))) {
            return;
        }
        pendingSequence = null;
        // Removes the timeout when this is the 7002 path; when the timeout itself fired, there is
        // nothing left to remove.
        JMessenger.getInstance().removeMainMessage(context, -2101, sequence);
        int code = bundle.getInt("code");
        Logger.w(TAG, "notify ad load failed, code:" + code);
        // The failure code goes to the analytics statistics as type 32 with an empty position.
        StatReporter.report(context, 32, code, "");
    }

    /**
     * 2101: a loaded ad is shown.
     */
    public void onLoadSuccess(Context context, Bundle bundle, Object args) {
        // args is the TransferTask from onMessage, passed on as the object of 2200.
        JMessenger.getInstance().sendMainMessage(context, 1, 2200, null, args);
    }
}
