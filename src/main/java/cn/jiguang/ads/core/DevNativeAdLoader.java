/*
 * Drives a self-rendered native ad load that is keyed by the slot's sequence string. load stores
 * the caller's listener in listeners, validates the slot and applies the shared request throttle.
 * It then posts the slot as remote message 3100, plus a delayed -3101 message that fires if
 * nothing answers in time; sendDevRequest builds and sends the request body itself.
 * receiveDevResponse updates requestInterval from the server reply, and onLoadSuccess stamps
 * lastLoadTime. Both onLoadSuccess and onLoadFailed cancel the delayed message and remove the
 * listener when they call back. The single shared instance means the throttle fields and the
 * listener map are common to all callers.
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

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * 原生广告加载类-自渲染
 */
public class DevNativeAdLoader {

    private static final String TAG_LOADER_DEV = "JNativeAdLoaderDev";

    /**
     * This field is written under the class lock and read without it. volatile makes the fully
     * built object visible to threads that skip the synchronized block.
     */
    public static volatile DevNativeAdLoader instance;

    /**
     * Milliseconds from System.currentTimeMillis. onLoadSuccess sets it on every delivered
     * response, even one whose ads are later discarded, so discarded results also start the
     * throttle window.
     */
    public long lastLoadTime; // 上次加载时间，超过才能再次加载
    /**
     * Milliseconds. receiveDevResponse sets it from the reply's reqInterval seconds, so 30 becomes
     * 30000. A missing reqInterval makes it 0, which lets every load pass checkLoadInterval.
     */
    public long requestInterval; // 拒绝后下次可以继续尝试加载时间间隔

    /**
     * Maps each sequence to the caller's listener, from load until a success or failure callback
     * removes it. ConcurrentHashMap rejects null keys and values, so a null sequence or listener
     * makes load throw at put.
     */
    public final ConcurrentHashMap<String, OnNativeAdLoadListener> listeners = new ConcurrentHashMap<>();

    /**
     * Double-checked lazy creation: the unsynchronized test keeps later calls lock-free, and the
     * second test stops two racing threads from each building an instance.
     */
    public static DevNativeAdLoader getInstance() {
        if (instance == null) {
            synchronized (DevNativeAdLoader.class) {
                if (instance == null) {
                    instance = new DevNativeAdLoader();
                }
            }
        }
        return instance;
    }

    /**
     * 构建AdInfo
     *
     * @param nativeSlot 广告位、广告样式、广告数量、超时时间
     */
    public void sendDevRequest(Context context, JNativeAdSlot nativeSlot) {
        String sequence = nativeSlot.getSequence();
        String adPosition = nativeSlot.getAdPosition();
        int adStyle = nativeSlot.getAdStyle();
        int adCount = nativeSlot.getAdCount();
        int timeout = nativeSlot.getTimeout();
        String adEvent = nativeSlot.getAdEvent();
        int render = nativeSlot.getRender();
        try {
            // Builds the request in order: the adInfo and deviceInfo strings, then an extra JSON
            // with render type, count and timeout, then buildBody packs them with adStyle into
            // bytes. rid tags this request in the bundle.
            long rid = JAdGlobal.getRid();

            String adInfo = AdRequestBuilder.getInstance().buildAdInfo(context, 3, sequence, adPosition, adEvent);
            String deviceInfo = AdRequestBuilder.getInstance().buildDeviceInfo(context);
            JSONObject jsonObject = AdRequestBuilder.getInstance().buildExtraJson(context, render, 2, adCount, timeout);
            byte[] body = AdRequestBuilder.getInstance().buildBody(context, adStyle, adInfo, deviceInfo, jsonObject.toString());

            // The keys what, cmd, ver, rid and body form the remote request, which
            // sendRemoteMessage delivers as message 1103.
            Bundle bundle = new Bundle();
            bundle.putInt("what", 1105);
            bundle.putInt("cmd", 34);
            bundle.putInt("ver", 5);
            bundle.putLong("rid", rid);
            bundle.putByteArray("body", body);

            JMessenger.getInstance().sendRemoteMessage(context, 0,
                    1103, bundle, null);

            // 上报自渲染数量
            StatReporter.report(context, (render == 0) ? 12 : 13, 0, adPosition);

            // This start log runs only after the send call returns, so an exception anywhere above
            // skips it and lands in the catch.
            JAdLogger.d(TAG_LOADER_DEV,
                    "event: load" + "\n" +
                            "adType: native" + "\n" +
                            "renderType: dev" + "\n" +
                            "appKey: " + AppIdentity.get(context).getAppKey() + "\n" +
                            "uid: " + AppIdentity.get(context).getUid() + "\n" +
                            "registerId: " + AppIdentity.get(context).getRegisterId() + "\n" +
                            "sequence: " + sequence + "\n" +
                            "status: start" + "\n" +
                            "rid:" + rid + "\n" +
                            "adStyle:" + adStyle + "\n" +
                            "deviceInfo:" + deviceInfo + "\n" +
                            "adInfo:" + adInfo + "\n" +
                            "extraJSON:" + Logger.toLogString(jsonObject) + "\n" +
                            "handle_class:" + getClass().getCanonicalName()
            );

        } catch (Throwable e) {
            // 上报自渲染请求失败
            StatReporter.report(context, (render == 0) ? 12 : 13, 105, adPosition);

            // Any throw while building or sending reports status 105. It then posts a -3101 main
            // message with code 7002 for this sequence, the same shape load uses for its own
            // rejections.
            Logger.w(TAG_LOADER_DEV, "sendDevRequest failed " + e.getMessage());
            Bundle bundle = new Bundle();
            bundle.putString("sequence", sequence);
            bundle.putInt("code", 7002);
            bundle.putInt("load_type", 1);
            JMessenger.getInstance().sendMainMessage(context, 2,
                    -3101, bundle, null);
        }
    }

    /**
     * Returns 7003 when fewer than requestInterval ms have passed since lastLoadTime, else 0.
     * Example: lastLoadTime 1,000,000, now 1,010,000 and requestInterval 30,000 give 10,000 <
     * 30,000, so the load is rejected and status 102 is reported.
     */
    public final int checkLoadInterval(Context context, JNativeAdSlot slot) {
        final long curTime = System.currentTimeMillis();
        if (curTime - lastLoadTime < requestInterval) {
            Logger.d(TAG_LOADER_DEV, "can't load, because load before " + (curTime - lastLoadTime)
                    + ", limitServerInterval:" + requestInterval);

            // 上报自渲染请求失败-拒绝
            StatReporter.report(context, (slot.getRender() == 0) ? 12 : 13,
                    102, slot.getAdPosition());

            return 7003;
        }
        return 0;
    }

    /**
     * 调用SDK
     */
    public void load(Context context, JNativeAdSlot nativeAdSlot, OnNativeAdLoadListener nativeAdLoadListener) {
        // The listener is stored before any check, so it is already registered under the sequence
        // when any of the -3101 failure messages below is posted.
        String sequence = nativeAdSlot.getSequence();
        // 用作回调请求
        listeners.put(sequence, nativeAdLoadListener);

        // One bundle is reused for every outcome; only code changes, and it is set just before
        // each send.
        Bundle bundle = new Bundle();
        bundle.putString("sequence", sequence);
        bundle.putInt("load_type", 1);

        // 校验参数
        int code = NativeAdLoadHandler.getInstance().validate(context, nativeAdSlot);
        // A non-zero code from validate is posted as a -3101 main message, and no request goes
        // out.
        if (code != 0) {
            bundle.putInt("code", code);
            JMessenger.getInstance().sendMainMessage(context, 2,
                    -3101, bundle, null);
            return;
        }

        // 频闭策略
        int rejectLimitCode = checkLoadInterval(context, nativeAdSlot);
        if (rejectLimitCode != 0) {
            bundle.putInt("code", rejectLimitCode);
            JMessenger.getInstance().sendMainMessage(context, 2,
                    -3101, bundle, null);
            return;
        }

        // 处理超时
        int timeout = AdConfig.getLoadTimeout(context);
        // The configured timeout wins when positive, otherwise the slot's value is used. Seconds
        // become milliseconds, so 5 gives a 5000 ms delay.
        timeout = timeout > 0 ? timeout : nativeAdSlot.getTimeout();
        long delayTime = 1000L * timeout;
        Logger.d(TAG_LOADER_DEV, "load timeout after " + delayTime + ", sequence:" + sequence);

        JMessenger.getInstance().sendRemoteMessage(context, 2,
                3100, null, nativeAdSlot);

        // 发送延时消息
        bundle.putInt("code", 7006);
        // Posts the timeout guard: a -3101 message with code 7006, tagged with the sequence and
        // delayed by delayTime. onLoadSuccess and onLoadFailed remove it by the same what and
        // sequence, so it fires only if neither removes it first.
        JMessenger.getInstance().sendMainMessage(context, 2,
                -3101, bundle, sequence, delayTime);
    }

    /**
     * Reads the reply as a 2-byte big-endian length (ByteBuffer's default order) followed by that
     * many UTF-8 bytes of JSON. A missing body, a short buffer or bad JSON throws, and the catch
     * only logs it, so no callback follows.
     */
    public void receiveDevResponse(Context context, Bundle bundle) {
        try {
            ByteBuffer buffer = ByteBuffer.wrap(bundle.getByteArray("body"));
            short length = buffer.getShort();
            byte[] data = new byte[length];
            buffer.get(data);
            String responseBody = new String(data, StandardCharsets.UTF_8);

            JSONObject jsonObject = new JSONObject(responseBody);
            Logger.d(TAG_LOADER_DEV, "receiveDevResponse" + Logger.toLogString(jsonObject));
            // jsonObject 有{code, timeInterval, limitCount, extra}
            int code = jsonObject.optInt("code");
            int timeInterval = jsonObject.optInt("timeInterval");
            int limitCount = jsonObject.optInt("limitCount");
            String extra = jsonObject.optString("extra");
            // Without extra there is no sequence to route to, so the reply is dropped and
            // requestInterval keeps its old value.
            if (TextUtils.isEmpty(extra)) {
                return;
            }

            jsonObject = new JSONObject(extra);
            // extra 服务端拼的有{sequence, reqInterval}
            requestInterval = jsonObject.optLong("reqInterval") * 1000L;
            // requestInterval is already updated at this point, so the new throttle applies even
            // if the lookup below finds no listener.
            final String sequence = jsonObject.optString("sequence");
            OnNativeAdLoadListener loadListener = listeners.get(sequence);
            if (loadListener == null) {
                return;
            }

            // 内部测试，无回调时间
            if (AdConfig.isInternalTest(context)) {
                Logger.i(TAG_LOADER_DEV, "internal test");
                return;
            }

            // Only a non-zero code is forwarded as a -3101 failure for the sequence. Code 0 sends
            // nothing here, leaving both the listener and the timeout guard in place.
            if (code != 0) {
                Bundle errBundle = new Bundle();
                errBundle.putString("sequence", sequence);
                errBundle.putInt("code", code);
                errBundle.putInt("load_type", 1);
                JMessenger.getInstance().sendMainMessage(context, 2,
                        -3101, errBundle, null);
            }
        } catch (Throwable e) {
            Logger.w(TAG_LOADER_DEV, "receiveDevResponse failed " + e.getMessage());
        }
    }

    /**
     * 加载nativeAd成功，回调开发者，并把当前展示的广告信息回调给开发者
     * @param context context
     * @param bundle 验证类型 参数透传
     * @param devNativeAds 加载nativeAd过程中的变量
     */
    public void onLoadSuccess(Context context, Bundle bundle, List<JNativeAd> devNativeAds) {
        // 记录请求成功时间戳
        lastLoadTime = System.currentTimeMillis();

        final String sequence = bundle.getString("sequence");
        // Cancels the timeout guard first, so it cannot fire while the checks below run.
        JMessenger.getInstance().removeMainMessage(context, -3101, sequence);
        // An unknown sequence means no listener is registered, as after onLoadFailed has removed
        // it. Every returned ad is then reported with 1490, and none is delivered.
        if (!listeners.containsKey(sequence)) {
            Logger.d(TAG_LOADER_DEV, "onLoadSuccess not contains key, sequence: " + sequence);
            for (JNativeAd value : devNativeAds) {
                // 上报批量废弃失败（返回广告时请求不存在）1490
                ReportBuilder reportBuilder = new ReportBuilder().setAdInfo(((TransferTask) value).getAdInfo())
                        .setCode(1490);
                ReportSender.report(JAdGlobal.getContext(), reportBuilder);
            }
            return;
        }

        // get can still return null if another thread removed the entry after containsKey; in that
        // case the ads are reported with 1491.
        OnNativeAdLoadListener loadListener = listeners.get(sequence);
        if (loadListener == null) {
            listeners.remove(sequence);
            Logger.d(TAG_LOADER_DEV, "onLoadSuccess loadListener is null");
            for (JNativeAd value : devNativeAds) {
                // 上报批量废弃成功（返回广告时限制丢弃）1491
                ReportBuilder reportBuilder = new ReportBuilder().setAdInfo(((TransferTask) value).getAdInfo())
                        .setCode(1491);
                ReportSender.report(JAdGlobal.getContext(), reportBuilder);
            }
            return;
        }

        // errBundle is shared by both limit checks below; only its code differs between them.
        Bundle errBundle = new Bundle();
        errBundle.putString("sequence", sequence);
        errBundle.putInt("load_type", 1);

        // 当广告刊登次数超过限制值，丢弃该广告
        TransferTask firstAd = (TransferTask) devNativeAds.get(0);
        String adCodeName = firstAd.getAdInfo().getCodeName();
        String adCodeId = firstAd.getAdInfo().getAdPositionId();
        AdPositionLimit adPositionLimit = firstAd.getPositionLimit();
        int limitAdPositionCount = adPositionLimit.getLimitCount();
        int lastRenderCount = PrefsStore.getTodayRenderCount(context, adCodeId);
        // A positive limit caps today's renders: a limit of 5 with 5 already rendered rejects with
        // 1332, while a limit of 0 or less disables the cap. The listener stays registered, and
        // each ad is reported before the -3101 failure is posted.
        if (lastRenderCount >= limitAdPositionCount && limitAdPositionCount > 0) {
            Logger.w(TAG_LOADER_DEV, "can't render sequence:" + sequence
                            + ", because today [" + adCodeName + "] last render count:" + lastRenderCount
                            + ", limitAdPositionCount:" + limitAdPositionCount);

            errBundle.putInt("code", 1332);
            for (JNativeAd value : devNativeAds) {
                // 上报请求接口废弃-超过当天限制量
                ReportBuilder reportBuilder = new ReportBuilder().setAdInfo(((TransferTask) value).getAdInfo())
                        .setCode(1332);
                ReportSender.report(context, reportBuilder);
            }
            JMessenger.getInstance().sendMainMessage(context, 2,
                    -3101, errBundle, null);
            return;
        }

        // 当广告距离上次刊登时间小于刊登间隔，丢弃该广告
        long now = System.currentTimeMillis();
        int limitPositionInterval = adPositionLimit.getLimitInterval();
        long lastRenderTime = PrefsStore.getLastRenderTime(context, adCodeId);
        long distance = now - lastRenderTime;
        // distance is in milliseconds, so limitInterval is compared as milliseconds, and equality
        // also rejects with 1333. Example: last render at 10,000, now 12,000 and limit 3,000 give
        // 2,000 ≤ 3,000, so the ads are dropped.
        if (distance <= limitPositionInterval) {
            Logger.w(TAG_LOADER_DEV, "can't render sequence:" + sequence
                            + ", because today [" + adCodeName + "] last render before" + distance
                            + ", limitPositionInterval:" + limitPositionInterval);

            errBundle.putInt("code", 1333);
            for (JNativeAd value : devNativeAds) {
                // 请求接口丢弃-在限制间隔内
                ReportBuilder reportBuilder = new ReportBuilder().setAdInfo(((TransferTask) value).getAdInfo())
                        .setCode(1333);
                ReportSender.report(context, reportBuilder);
            }
            JMessenger.getInstance().sendMainMessage(context, 2,
                    -3101, errBundle, null);
            return;
        }

        Logger.d(TAG_LOADER_DEV, "onLoadSuccess nativeAd:" + firstAd.toString());
        // The listener is removed before onLoaded, so a later failure or duplicate success for
        // this sequence finds no key and cannot call back twice.
        listeners.remove(sequence);
        loadListener.onLoaded(devNativeAds);
    }

    public void onLoadFailed(Context context, Bundle bundle, Object obj) {
        final String sequence = bundle.getString("sequence");
        // code defaults to -1 when the bundle lacks it, and JAdError receives that value.
        final int code = bundle.getInt("code", -1);
        // A failure cancels any pending 7006 timeout message for the same sequence.
        JMessenger.getInstance().removeMainMessage(context, -3101, sequence);
        // A sequence that has already finished returns silently, so a timeout arriving after a
        // success, or a second failure, never reaches the listener.
        if (!listeners.containsKey(sequence)) {
            return;
        }

        OnNativeAdLoadListener loadListener = listeners.get(sequence);
        listeners.remove(sequence);
        if (loadListener == null) {
            Logger.d(TAG_LOADER_DEV, "onLoadFailed loadListener is null");
            return;
        }
        // When obj is a String equal to the sequence, as with the delayed message from load, the
        // failure is logged as a timeout. Either way onError is called once with the code.
        if (obj instanceof String) {
            if (TextUtils.equals(sequence, (String) obj)) {
                Logger.d(TAG_LOADER_DEV, "onLoadTimeout sequence:" + sequence);
            }
        } else {
            Logger.d(TAG_LOADER_DEV, "onLoadFailed sequence:" + sequence);
        }
        loadListener.onError(new JAdError(code));
    }

    /**
     * ConcurrentHashMap.containsKey throws on null, so a null or empty sequence becomes the empty
     * string before the lookup.
     */
    public boolean hasLoadListener(String sequence) {
        sequence = TextUtils.isEmpty(sequence) ? "" : sequence;
        return listeners.containsKey(sequence);
    }
}
