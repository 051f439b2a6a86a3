/*
 * Routes native ad loading between the developer loader and the SDK loader, choosing by the slot's
 * loader type for requests and by a load_type flag for results. A load arrives at onLoadAdBundle
 * with the slot and its listener, and onLoadAd sends the request. onMessage parses the server's
 * ads, keeps the native ones and sends them to the main thread as 3101, with load_type 1 when the
 * developer loader has a listener for the sequence. onLoadSuccess and onLoadCallback then hand the
 * ads or the failure to the loader that flag names.
 */
package cn.jiguang.ads.core;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import cn.jiguang.ads.base.handler.JMessenger;
import cn.jiguang.ads.base.log.Logger;
import cn.jiguang.ads.nativ.api.JNativeAd;
import cn.jiguang.ads.nativ.api.JNativeAdSlot;
import cn.jiguang.ads.nativ.callback.OnNativeAdLoadListener;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Native-ad loading: hands each load to its loader, sends the requests and turns the server's 105
 * into ads for the loader that asked.
 */
public class NativeAdLoadHandler {
    private static final String TAG = "JNativeAdLoadHandler";

    /** Any slot that fails the check gets this code. */
    public static final int CODE_INVALID_SLOT = 7001;

    public static volatile NativeAdLoadHandler instance;

    public static NativeAdLoadHandler getInstance() {
        if (instance == null) {
            synchronized (NativeAdLoadHandler.class) {
                instance = new NativeAdLoadHandler();
            }
        }
        return instance;
    }

    /**
     * -3100: the Pair of slot and listener from loadNativeAd.
     */
    @SuppressWarnings("unchecked")
    public void onLoadAdBundle(Context context, Bundle bundle, Object args) {
        // args has to be that Pair; anything else throws ClassCastException here.
        Pair<JNativeAdSlot, OnNativeAdLoadListener> pair = (Pair<JNativeAdSlot, OnNativeAdLoadListener>) args;
        // Only LOADER_DEV goes to the developer loader; every other loader value goes to the SDK
        // loader.
        if (pair.first.getLoader() == JNativeAdSlot.LOADER_DEV) {
            DevNativeAdLoader.getInstance().load(context, pair.first, pair.second);
        } else {
            NativeAdLoader.getInstance().loadAd(context, pair.first, pair.second);
        }
    }

    /**
     * 3100: sends the request of the slot's loader.
     */
    public void onLoadAd(Context context, Object args) {
        JNativeAdSlot slot = (JNativeAdSlot) args;
        if (slot.getLoader() == JNativeAdSlot.LOADER_DEV) {
            DevNativeAdLoader.getInstance().sendDevRequest(context, slot);
        } else {
            NativeAdLoader.getInstance().sendSdkRequest(context, slot);
        }
    }

    /**
     * The developer loader's check: a position, then the values every slot needs.
     */
    public int validate(Context context, JNativeAdSlot slot) {
        // A null or empty position fails before the other checks, with the same code.
        if (slot.getAdPosition() == null || slot.getAdPosition().isEmpty()) {
            Logger.w(TAG, "invalid slot, empty position");
            return CODE_INVALID_SLOT;
        }
        return checkSlot(context, slot);
    }

    /**
     * 0 when the slot's count (1 to 10), timeout and render are usable.
     */
    public int checkSlot(Context context, JNativeAdSlot slot) {
        boolean render = slot.getRender() == JNativeAdSlot.RENDER_SDK || slot.getRender() == JNativeAdSlot.RENDER_DEV;
        // A count of 0 or 11 fails and 10 passes; a timeout of 0 or below, or any render other
        // than the two known ones, also fails.
        if (slot.getAdCount() < 1 || slot.getAdCount() > 10 || slot.getTimeout() <= 0 || !render) {
            Logger.w(TAG, "invalid slot " + slot);
            return CODE_INVALID_SLOT;
        }
        return 0;
    }

    /**
     * 105: the server's ads, {sequence, ads}, framed as a 2-byte length and UTF-8 JSON. The native
     * ones go to the developer loader when it asked for this sequence, else to the SDK loader.
     */
    public void onMessage(Context context, Bundle bundle) {
        try {
            JSONObject json = readBody(bundle);
            String sequence = json.optString("sequence");
            JSONArray ads = json.optJSONArray("ads");
            List<JNativeAd> nativeAds = new ArrayList<>();
            // A missing ads array gives no ads, and the method returns below without sending
            // anything.
            for (int i = 0; ads != null && i < ads.length(); i++) {
                TransferTask task = TransferTask.parse(ads.getJSONObject(i), sequence);
                // Ads of any other kind are dropped here.
                if ("native".equals(task.kind)) {
                    // The parsed TransferTask is itself the JNativeAd handed on.
                    nativeAds.add(task);
                }
            }
            if (nativeAds.isEmpty()) {
                return;
            }
            Bundle args = new Bundle();
            args.putString("sequence", sequence);
            // load_type 1 sends the ads to the developer loader in onLoadSuccess, and 0 sends them
            // to the SDK loader.
            args.putInt("load_type", DevNativeAdLoader.getInstance().hasLoadListener(sequence) ? 1 : 0);
            // The ads travel as the message's object, not in the bundle, and come back as args in
            // onLoadSuccess.
            JMessenger.getInstance().sendMainMessage(context, 2, 3101, args, nativeAds);
        } catch (Throwable e) {
            Logger.w(TAG, "onMessage failed " + e.getMessage());
        }
    }

    /**
     * A server message's body: a 2-byte length, then UTF-8 JSON.
     */
    public static JSONObject readBody(Bundle bundle) throws JSONException {
        // With no body, getByteArray gives null and wrap throws; the caller's catch handles it.
        ByteBuffer buffer = ByteBuffer.wrap(bundle.getByteArray("body"));
        // getShort reads the length big-endian and signed: bytes 0x01 0x2C give 300, while a first
        // byte of 0x80 or more gives a negative length, and the array constructor throws.
        byte[] data = new byte[buffer.getShort()];
        // Bytes after the stated length are ignored; fewer bytes than stated make get throw.
        buffer.get(data);
        return new JSONObject(new String(data, StandardCharsets.UTF_8));
    }

    /**
     * 3101: the ads, to the loader named by load_type.
     */
    @SuppressWarnings("unchecked")
    public void onLoadSuccess(Context context, Bundle bundle, Object args) {
        List<JNativeAd> ads = (List<JNativeAd>) args;
        // A missing load_type reads as 0, which picks the SDK loader.
        if (bundle.getInt("load_type") == 1) {
            DevNativeAdLoader.getInstance().onLoadSuccess(context, bundle, ads);
        } else {
            NativeAdLoader.getInstance().onLoadSuccess(context, bundle, ads);
        }
    }

    /**
     * -3101: a failure or a timeout, to the loader named by load_type.
     */
    public void onLoadCallback(Context context, Bundle bundle, Object args) {
        if (bundle.getInt("load_type") == 1) {
            DevNativeAdLoader.getInstance().onLoadFailed(context, bundle, args);
        } else {
            NativeAdLoader.getInstance().onLoadFailed(context, bundle, args);
        }
    }

    /**
     * Start and stop reach only the SDK loader.
     */
    public void onStart(Context context) {
        NativeAdLoader.getInstance().onStart(context);
    }

    public void onStop(Context context) {
        NativeAdLoader.getInstance().onStop(context);
    }
}
