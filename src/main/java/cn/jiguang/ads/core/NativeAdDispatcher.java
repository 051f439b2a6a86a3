/*
 * Routes native-ad messages to the two renderers by casting the untyped payload to a TransferTask,
 * or to a page-name string for the destroy calls. Load success, render success and failure,
 * availability and the destroy calls go straight to NativeAdSdkRenderer, and the click-binding
 * result goes to NativeAdRenderer. canTransfer, onRenderBind, onRenderAvailableCheck and
 * onRenderClickCheck branch on the ad's render type: 0 goes to NativeAdSdkRenderer and 1 to
 * NativeAdRenderer. Any other type is ignored, or makes canTransfer return false. destroyAll
 * clears the page in both renderers.
 */
package cn.jiguang.ads.core;

import android.content.Context;
import android.os.Bundle;

public class NativeAdDispatcher {

    public static volatile NativeAdDispatcher instance;

    public static NativeAdDispatcher getInstance() {
        if (instance == null) {
            synchronized (NativeAdDispatcher.class) {
                instance = new NativeAdDispatcher();
            }
        }

        return instance;
    }


    public void onLoadSuccess(Context context, Bundle args, Object data) {
        // A payload of any other type makes this cast throw ClassCastException, so callers must
        // pass the TransferTask here.
        TransferTask task = (TransferTask) data;
        NativeAdSdkRenderer.getInstance().onLoadSuccess(context, args, task);
    }

    public void destroyPage(Context context, Object data) {
        String pageName = (String) data;
        NativeAdSdkRenderer.getInstance().destroyPage(context, pageName);
    }

    public void onRenderSuccess(Context context, Bundle args, Object data) {
        TransferTask task = (TransferTask) data;
        NativeAdSdkRenderer.getInstance().onRenderSuccess(context, args, task);
    }

    public void onRenderFailed(Context context, Bundle args, Object data) {
        TransferTask task = (TransferTask) data;
        NativeAdSdkRenderer.getInstance().onRenderFailed(context, args, task);
    }

    public void onRenderSetClick(Context context, Bundle args, Object data) {
        TransferTask task = (TransferTask) data;
        NativeAdRenderer.getInstance().onRenderSetClick(context, args, task);
    }

    public void destroyView(Context context, Object data) {
        String pageName = (String) data;
        NativeAdSdkRenderer.getInstance().destroyView(context, pageName);

    }

    public void onRenderAvailable(Context context, Object data) {
        TransferTask task = (TransferTask) data;
        NativeAdSdkRenderer.getInstance().onRenderAvailable(context, task);
    }

    public boolean canTransfer(Context context, Object data) {
        TransferTask task = (TransferTask) data;
        // Only type 0 is asked; type 1 and every other type report false.
        int type = task.getAdInfo().getRenderType();
        if (type == 0) {
            return NativeAdSdkRenderer.getInstance().canTransfer(context, task);
        }
        return false;
    }

    public void onRenderBind(Context context, Bundle args, Object data) {
        TransferTask task = (TransferTask) data;
        int type = task.getAdInfo().getRenderType();
        switch (type) {
            case 0:
                NativeAdSdkRenderer.getInstance().onRenderBind(context, args, task);
                break;
            case 1:
                // For type 1 the bind message goes to NativeAdRenderer.onRenderFailed, which
                // reports the Bundle's code and passes it to the listener's onError.
                NativeAdRenderer.getInstance().onRenderFailed(context, args, task);
                break;
        }
    }

    public void onRenderAvailableCheck(Context context, Object data) {
        TransferTask task = (TransferTask) data;
        int type = task.getAdInfo().getRenderType();
        switch (type) {
            case 0:
                NativeAdSdkRenderer.getInstance().onRenderAvailableCheck(context, task);
                break;
            case 1:
                // For type 1, NativeAdRenderer only logs the sequence at this step.
                NativeAdRenderer.getInstance().onRenderAvailable(context, task);
                break;
        }
    }

    public void onRenderClickCheck(Context context, Object data) {
        TransferTask task = (TransferTask) data;
        int type = task.getAdInfo().getRenderType();
        switch (type) {
            case 0:
                NativeAdSdkRenderer.getInstance().onRenderClickCheck(context, task);
                break;
            case 1:
                // For type 1 this step counts as an exposure: NativeAdRenderer.onRenderSuccess
                // updates the render counters, reports, schedules 3204 and calls onAdExposed.
                NativeAdRenderer.getInstance().onRenderSuccess(context, task);
                break;
        }
    }

    public void destroyAll(Context context, Object data) {
        String pageName = (String) data;
        // Both renderers drop their state for the page, so neither keeps views or listeners bound
        // on it.
        NativeAdSdkRenderer.getInstance().destroyAll(context, pageName);
        NativeAdRenderer.getInstance().destroyPage(context, pageName);
    }

}
