/*
 * Builds one ad from server JSON and serves it to the native ad API. parse fills the display
 * fields, the limits, the render settings and a TransferOperation picked by the transfer type. At
 * run time the render type chooses the path: 0 is rendered by the SDK through NativeAdSdkRenderer,
 * and 1 binds through NativeAdRenderer. Both renderers keep this ad under its sequence, so destroy
 * sets the destroyed flag that makes later calls no-ops and then drops every entry kept under that
 * key.
 */
package cn.jiguang.ads.core;

import android.content.Context;
import android.util.Pair;
import android.view.View;

import cn.jiguang.ads.base.global.JAdGlobal;
import cn.jiguang.ads.nativ.api.JNativeAd;
import cn.jiguang.ads.nativ.callback.OnNativeAdEventListener;
import cn.jiguang.union.ads.base.api.JAdImage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A loaded ad: what it shows, how it is rendered and limited, and where a click takes the user.
 */
public class TransferTask implements JNativeAd {
    /**
     * parseAdInfo always returns an AdInfo, so getAdPosition and the render-type checks can
     * dereference it without a null test.
     */
    public AdInfo adInfo;
    // 每条广告自己的序列号：请求序列号加广告ID
    public String sequence;
    // native 或 notify
    public String kind;
    public String title;
    public String content;
    /**
     * These defaults are non-null, so the getters never return null when the JSON has no images,
     * limit or render section.
     */
    public List<JAdImage> images = new ArrayList<>();
    public AdPositionLimit positionLimit = new AdPositionLimit();
    public RenderInfo renderInfo = new RenderInfo();
    /**
     * This is null when the JSON has no transfer object or its type is outside 1 to 4.
     */
    public TransferOperation transferInfo;
    /**
     * It is volatile so that a destroy on one thread is seen by the checks in render and the
     * listener binds on another.
     */
    public volatile boolean destroyed;

    /**
     * Builds an ad from the server's JSON: id, position, position_id, render_type, kind, title,
     * content, images [{url}], limit {count, interval}, render {template_url, template_data,
     * delay}, transfer {type, message_id, uri, package, url, title, icon_url}.
     */
    public static TransferTask parse(JSONObject json, String sequence) {
        TransferTask task = new TransferTask();
        task.adInfo = parseAdInfo(json, sequence);
        // For a request sequence "r7" and an ad id "42" this gives "r7-42", the key that the
        // renderer maps use and that destroy removes.
        task.sequence = sequence + "-" + task.adInfo.id;
        task.kind = json.optString("kind", "native");
        task.title = json.optString("title");
        task.content = json.optString("content");
        JSONArray images = json.optJSONArray("images");
        // The null test sits in the loop condition, so a missing images array just leaves the list
        // empty.
        for (int i = 0; images != null && i < images.length(); i++) {
            task.images.add(new JAdImage(images.optJSONObject(i).optString("url")));
        }
        JSONObject limit = json.optJSONObject("limit");
        if (limit != null) {
            // optInt gives 0 for a missing count or interval.
            task.positionLimit.limitCount = limit.optInt("count");
            task.positionLimit.limitInterval = limit.optInt("interval");
        }
        JSONObject render = json.optJSONObject("render");
        if (render != null) {
            task.renderInfo.templateUrl = render.optString("template_url");
            // A missing template_data becomes the text of an empty JSON object.
            task.renderInfo.templateData = render.optString("template_data", "{}");
            task.renderInfo.renderDelay = render.optLong("delay");
        }
        JSONObject transfer = json.optJSONObject("transfer");
        if (transfer != null) {
            task.transferInfo = parseTransfer(transfer, task.adInfo);
        }
        return task;
    }

    public static AdInfo parseAdInfo(JSONObject json, String sequence) {
        AdInfo info = new AdInfo();
        if (json == null) {
            return info;
        }
        info.id = json.optString("id");
        // An explicit sequence wins, and only a null one falls back to the JSON's own sequence
        // field; parse always passes its argument.
        info.sequence = sequence == null ? json.optString("sequence") : sequence;
        info.codeName = json.optString("position");
        info.adPositionId = json.optString("position_id");
        // A missing render_type means 1, which render() skips and the listener binds route to
        // NativeAdRenderer.
        info.renderType = json.optInt("render_type", 1);
        return info;
    }

    public static TransferOperation parseTransfer(JSONObject json, AdInfo adInfo) {
        int type = json.optInt("type");
        TransferOperation operation;
        // Type 1 is a deep link with a package and a uri, 2 a url to view, 3 an intent uri, and 4
        // a download with title, icon and package. A missing type reads as 0 and, like any other
        // value, yields null.
        switch (type) {
            case 1:
                operation = new DeepLinkTransferInfo().setPackageName(json.optString("package")).setUri(json.optString("uri"));
                break;
            case 2:
                operation = new TransferOperationTypeTwo().setUrl(json.optString("url"));
                break;
            case 3:
                operation = new TransferOperationTypeThree().setUri(json.optString("uri"));
                break;
            case 4:
                TransferOperationTypeFour four = new TransferOperationTypeFour().setUrl(json.optString("url"));
                four.title = json.optString("title");
                four.iconUrl = json.optString("icon_url");
                four.packageName = json.optString("package");
                // Only the type 4 operation keeps a reference to the ad's info.
                four.adInfo = adInfo;
                operation = four;
                break;
            default:
                return null;
        }
        // Every type gets its numeric type and a TransferData built from message_id, which is
        // empty when that key is absent.
        return operation.setType(type).setPayload(new TransferData(json.optString("message_id")));
    }

    public AdInfo getAdInfo() {
        return adInfo;
    }

    public String getSequence() {
        return sequence;
    }

    public String getAdPosition() {
        return adInfo.getCodeName();
    }

    public AdPositionLimit getPositionLimit() {
        return positionLimit;
    }

    public RenderInfo getRenderInfo() {
        return renderInfo;
    }

    public TransferOperation getTransferInfo() {
        return transferInfo;
    }

    @Override
    public boolean isValid() {
        // Validity reflects only destroy; nothing else in this class clears it.
        return !destroyed;
    }

    /**
     * An SDK-rendered ad fetches its template and images on the core's thread, then shows.
     */
    @Override
    public void render() {
        // Only render type 0 is rendered here. A destroyed ad or any other type returns without
        // posting work.
        if (destroyed || adInfo.getRenderType() != 0) {
            return;
        }
        Context context = JAdGlobal.getContext();
        CoreBridgeHelper.onEventJRunnable(context, new NativeAdRenderHelper(context, this));
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getContent() {
        return content;
    }

    @Override
    public List<JAdImage> getImageList() {
        return images;
    }

    @Override
    public void setOnNativeAdEventListener(View adContainerView, List<View> clickableViews, OnNativeAdEventListener listener) {
        if (destroyed) {
            return;
        }
        Context context = JAdGlobal.getContext();
        // Type 1 binds the container and the clickable views. Every other type goes to the SDK
        // renderer, which gets the container and not clickableViews.
        if (adInfo.getRenderType() == 1) {
            NativeAdRenderer.getInstance().bindAdView(context, this, adContainerView, clickableViews, listener);
        } else {
            NativeAdSdkRenderer.getInstance().bind(context, this, adContainerView, listener);
        }
    }

    @Override
    public void setOnNativeAdEventListener(OnNativeAdEventListener listener) {
        if (destroyed) {
            return;
        }
        if (adInfo.getRenderType() == 1) {
            // With no views, a type 1 ad only stores the listener under its sequence, paired with
            // the current page. InitAndBridgeTest shows such an entry is dropped when that page's
            // activity is destroyed.
            NativeAdRenderer.getInstance().listenerMap.put(sequence, new Pair<>(JAdGlobal.getCurrentPage(), listener));
        } else {
            // With no container, the SDK renderer is bound with a null view.
            NativeAdSdkRenderer.getInstance().bind(JAdGlobal.getContext(), this, null, listener);
        }
    }

    @Override
    public void destroy() {
        // The flag is set first, so render and the binds return at once from now on. Then the
        // entries under this sequence are cleared from both renderers.
        destroyed = true;
        NativeAdRenderer.getInstance().listenerMap.remove(sequence);
        NativeAdRenderer.getInstance().viewMap.remove(sequence);
        NativeAdSdkRenderer.getInstance().destroy(sequence);
    }

    @Override
    public String toString() {
        return "{sequence=" + sequence + ", adInfo=" + adInfo + ", title=" + title + ", content=" + content
                + ", renderInfo=" + renderInfo + ", transfer=" + transferInfo + "}";
    }
}
