/*
 * Loads native ads for a slot, with each load keyed by the slot's sequence. loadAd stores the
 * listener under the sequence, checks the slot and the stored enable flag, arms a delayed -3101
 * main message as the timeout, and passes the slot on as remote message 3100. sendSdkRequest
 * builds the cmd 35 request body and sends it as remote message 1103. The outcome arrives through
 * onLoadSuccess or onLoadFailed; each cancels the timeout and removes the listener, so a later
 * result for the same sequence finds no entry. onReceive turns a non-zero server code into another
 * -3101 failure message.
 */
package cn.jiguang.ads.core;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import cn.jiguang.ads.base.global.JAdGlobal;
import cn.jiguang.ads.base.handler.JMessenger;
import cn.jiguang.ads.base.log.JAdLogger;
import cn.jiguang.ads.base.log.Logger;
import cn.jiguang.ads.nativ.api.JNativeAd;
import cn.jiguang.ads.nativ.api.JNativeAdSlot;
import cn.jiguang.ads.nativ.callback.OnNativeAdLoadListener;
import cn.jiguang.union.ads.base.api.JAdError;

import java.io.File;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class NativeAdLoader {

    /**
     * Pending listeners keyed by slot sequence. An entry lives from loadAd until the first success
     * or failure for that sequence, and its presence is what marks a load as still open.
     */
    public final ConcurrentHashMap<String, OnNativeAdLoadListener> loadListeners = new ConcurrentHashMap<>();

    public static volatile NativeAdLoader instance;

    public static NativeAdLoader getInstance() {
        if (instance == null) {
            synchronized (NativeAdLoader.class) {
                if (instance == null) {
                    instance = new NativeAdLoader();
                }
            }
        }

        return instance;
    }

    public void loadAd(Context context, JNativeAdSlot slot, OnNativeAdLoadListener listener) {
        String sequence = slot.getSequence();
        // The listener is stored before any check, so a failure sent for this sequence below can
        // still find it.
        loadListeners.put(sequence, listener);

        Bundle args = new Bundle();
        args.putString("sequence", sequence);
        args.putInt("load_type", 0);

        //1检查广告信息
        int code = NativeAdLoadHandler.getInstance().checkSlot(context, slot);
        // A non-zero slot check is sent at once as a -3101 message carrying that code, and no
        // timeout is armed.
        if (code != 0) {
            args.putInt("code", code);
            JMessenger.getInstance().sendMainMessage(context, 2, -3101, args, null);
            return;
        }

        boolean supported = PrefsStore.isNativeAdEnabled(context);
        if (!supported) {
            Logger.w("JNativeAdLoaderSdk", "can't load, because native ad cmd35 not enable");

            args.putInt("code", 7009);
            JMessenger.getInstance().sendMainMessage(context, 2, -3101, args, null);
            return;
        }

        // A positive load_timeout setting overrides the slot's own timeout, and both are in
        // seconds. For example, a setting of 0 with a slot timeout of 5 gives 5000 ms, while a
        // setting of 3 gives 3000 ms whatever the slot says.
        int timeout = AdConfig.getLoadTimeout(context);
        long delay = (timeout <= 0 ? slot.getTimeout() : timeout) * 1000L;
        Logger.d("JNativeAdLoaderSdk", "load timeout after " + delay + ", sequence:" + sequence);


        args.putInt("code", 7006);
        // The delayed message carries code 7006 and the sequence as its token. This lets
        // onLoadSuccess and onLoadFailed cancel it by sequence, and lets onLoadFailed recognise a
        // timeout when the object equals the sequence.
        JMessenger.getInstance().sendMainMessage(context, 2, -3101, args, sequence, delay);
        //2请求sdk侧广告
        JMessenger.getInstance().sendRemoteMessage(context, 2, 3100, null, slot);

    }

    /**
     * Builds the cmd 35, version 6 request for one slot, sends it as remote message 1103 with a
     * fresh rid, and reports stat 22 with code 0. Any exception along the way reports stat 22 with
     * 105 and sends a -3101 failure with code 7002 for the sequence, instead of waiting for the
     * timeout.
     */
    public void sendSdkRequest(Context context, JNativeAdSlot slot) {
        String sequence = slot.getSequence();
        int adCount = slot.getAdCount();
        int timeout = slot.getTimeout();
        String adEvent = slot.getAdEvent();

        try {
            long rid = JAdGlobal.getRid();
            // The install capability is sent as 1 or 0.
            int supportInstall = InstallPermissionHelper.canInstallPackages(context) ? 1 : 0;

            String rootPath = FileHelper.getInstance().getRootPath(context);
            // The package index is read from probe/probe under the helper's root path.
            File packageIndexFile = new File(rootPath + File.separator + "probe" + File.separator + "probe");

            String packageIndex = FileHelper.getInstance().readPackageIndex(context, packageIndexFile);
            String deviceInfo = AdRequestBuilder.getInstance().buildDeviceInfo(context);
            String adInfo = AdRequestBuilder.getInstance().buildAdInfo(context, 2, sequence, "", adEvent);

            int render = slot.getRender();
            // The layout version and both support flags are sent as 0 in this request.
            int layoutVersion = 0;
            int supportNativeAd = 0;
            int supportNotifyAd = 0;
            JSONObject extraJSON = AdRequestBuilder.getInstance().buildExtraJson(context, render, 2, adCount, timeout);

            byte[] body = AdRequestBuilder.getInstance().buildRequestBody(context, supportInstall, layoutVersion, supportNativeAd, supportNotifyAd, packageIndex, deviceInfo, adInfo, extraJSON.toString());
            Bundle args = new Bundle();
            args.putInt("what", 1105);
            args.putInt("cmd", 35);
            args.putInt("ver", 6);
            args.putLong("rid", rid);
            args.putByteArray("body", body);
            JMessenger.getInstance().sendRemoteMessage(context, 0, 1103, args, null);

            StatReporter.report(context, 22, 0, "");

            // 埋点
            JAdLogger.d("JNativeAdLoaderSdk", "event: load\n" +
                    "adType: native\n" +
                    "renderType: sdk\n" +
                    "appKey: " + AppIdentity.get(context).getAppKey() + "\n" +
                    "uid: " + AppIdentity.get(context).getUid() + "\n" +
                    "registerId: " + AppIdentity.get(context).getRegisterId() + "\n" +
                    "sequence: " + sequence + "\n" +
                    "status: start\n" +
                    "rid:" + rid + "\n" +
                    "supportInstall:" + supportInstall + "\n" +
                    "layoutVersion:" + layoutVersion + "\n" +
                    "supportNativeAd:" + supportNativeAd + "\n" +
                    "supportNotifyAd:" + supportNotifyAd + "\n" +
                    "packageIndex:" + packageIndex + "\n" +
                    "deviceInfo:" + deviceInfo + "\n" +
                    "adInfo:" + adInfo + "\n" +
                    "extraJSON:" + Logger.toLogString(extraJSON) + "\n" +
                    "handle_class:" + getClass().getCanonicalName());

        } catch (Throwable e) {
            StatReporter.report(context, 22, 105, "");
            Logger.w("JNativeAdLoaderSdk", "sendSdkRequest failed " + e.getMessage());

            Bundle args = new Bundle();
            args.putString("sequence", sequence);
            args.putInt("code", 7002);
            args.putInt("load_type", 0);

            JMessenger.getInstance().sendMainMessage(context, 2, -3101, args, null);
        }
    }

    /**
     * Cancels the timeout first, then delivers the ads only if the sequence is still pending.
     */
    public void onLoadSuccess(Context context, Bundle args, List<JNativeAd> result) {
        String sequence = args.getString("sequence");
        JMessenger.getInstance().removeMainMessage(context, -3101, sequence);
        // 超时处理加载sdk成功, 监听，队列中广告
        if (!loadListeners.containsKey(sequence)) {
            Logger.d("JNativeAdLoaderSdk", "onLoadSuccess  not contains key - " + sequence);
            for (JNativeAd nativeAd : result) {
                ReportBuilder builder = new ReportBuilder()
                        .setAdInfo(((TransferTask) nativeAd).getAdInfo()).setCode(1490);
                ReportSender.report(JAdGlobal.getContext(), builder);
            }
            return;
        }
        OnNativeAdLoadListener loadListener = loadListeners.get(sequence);
        loadListeners.remove(sequence);
        // ConcurrentHashMap holds no null values, so this branch runs only if another thread
        // removed the entry after the containsKey check; each ad is then reported with 1491.
        if (loadListener == null) {
            for (JNativeAd nativeAd : result) {
                ReportBuilder builder = new ReportBuilder()
                        .setAdInfo(((TransferTask) nativeAd).getAdInfo()).setCode(1491);
                ReportSender.report(JAdGlobal.getContext(), builder);
            }
            Logger.d("JNativeAdLoaderSdk", "onLoadSuccess loadListener is null");
            return;
        }
        // An empty result list reaches the listener as it is.
        Logger.d("JNativeAdLoaderSdk", "onLoadSuccess nativeAd:" + (result.isEmpty() ? null : result.get(0)));
        loadListener.onLoaded(result);
    }

    /**
     * Ends a pending load with the Bundle's code, or -1 when it is absent. It serves both real
     * failures and the timeout, whose object is the sequence string.
     */
    public void onLoadFailed(Context context, Bundle args, Object obj) {
        String sequence = args.getString("sequence");
        int code = args.getInt("code", -1);
        JMessenger.getInstance().removeMainMessage(context, -3101, sequence);

        // 超时处理加载sdk失败
        if (!loadListeners.containsKey(sequence)) {
            return;
        }
        OnNativeAdLoadListener loadListener = loadListeners.get(sequence);
        loadListeners.remove(sequence);
        if (loadListener == null) {
            Logger.d("JNativeAdLoaderSdk", "onLoadFailed loadListener is null");
            return;
        }
        // Only the log line differs between a timeout and other failures; the listener gets the
        // same onError either way.
        if (obj instanceof String) {
            String token = (String) obj;
            if (TextUtils.equals(sequence, token)) {
                Logger.d("JNativeAdLoaderSdk", "onLoadTimeout sequence:" + sequence);
            }
        } else {
            Logger.d("JNativeAdLoaderSdk", "onLoadFailed sequence:" + sequence);
        }

        loadListener.onError(new JAdError(code));

    }

    /**
     * The server's acknowledgement of cmd 35, read as the developer loader reads its own: a
     * non-zero code fails the load of that sequence.
     */
    public void onReceive(Context context, Bundle bundle) {
        try {
            JSONObject jsonObject = NativeAdLoadHandler.readBody(bundle);
            int code = jsonObject.optInt("code");
            // The sequence comes from the reply's extra field, which is itself a JSON string; a
            // missing extra parses as {} and gives an empty sequence.
            String sequence = new JSONObject(jsonObject.optString("extra", "{}")).optString("sequence");
            // A zero code, or a sequence that is no longer pending, leaves the load to its normal
            // reply or its timeout.
            if (code == 0 || !loadListeners.containsKey(sequence)) {
                return;
            }
            Bundle args = new Bundle();
            args.putString("sequence", sequence);
            args.putInt("code", code);
            args.putInt("load_type", 0);
            JMessenger.getInstance().sendMainMessage(context, 2, -3101, args, null);
        } catch (Throwable e) {
            Logger.w("JNativeAdLoaderSdk", "onReceive failed " + e.getMessage());
        }
    }

    /**
     * Lifecycle hooks with no work for this loader.
     */
    public void onRestore(Context context, Bundle args) {

    }

    public void onStart(Context context) {

    }

    public void onStop(Context context) {

    }

}
