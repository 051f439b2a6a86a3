/*
 * Runs the transfer step of a native ad and reports its outcome. transfer sets the ad's status to
 * 3 and asks the task's TransferOperation whether it can go ahead. It then performs the transfer
 * and posts 3301 or -3301, with a "code", to the main messenger on flag 2. onTransferSuccess and
 * onTransferFailed read a "code" from their bundle and report it with the task's ad info and the
 * current page. The operation type, 1 to 4, selects the concrete TransferOperation subclass to
 * cast to.
 */
package cn.jiguang.ads.core;

import android.content.Context;
import android.os.Bundle;

import cn.jiguang.ads.base.global.JAdGlobal;
import cn.jiguang.ads.base.handler.JMessenger;
import cn.jiguang.ads.base.log.JAdLogger;
import cn.jiguang.ads.base.log.Logger;

public class NativeAdTransfer {
    public static volatile NativeAdTransfer instance;

    public static NativeAdTransfer getInstance() {
        if (instance == null) {
            synchronized (NativeAdTransfer.class) {
                instance = new NativeAdTransfer();
            }
        }
        return instance;
    }

    /**
     * extra must be the TransferTask, or the cast throws; the reported code is the bundle's
     * "code", which is 0 when absent.
     */
    public void onTransferSuccess(Context context, Bundle bundle, Object extra) {
        final TransferTask task = (TransferTask) extra;
        final String sequence = task.getSequence();
        Logger.d("JNativeAdTransfer", "onTransferSuccess sequence:" + sequence);
        final int resultCode = bundle.getInt("code");
        final ReportBuilder builder = new ReportBuilder()
                .setAdInfo(task.getAdInfo())
                .setPage(JAdGlobal.getCurrentPage())
                .setCode(resultCode);
        ReportSender.report(context, builder);
    }

    /**
     * Returns the subclass's checkTransfer result, where 0 lets transfer go ahead; an unknown type
     * returns -1, which transfer treats as a failed check. Each cast relies on getType matching
     * the concrete class.
     */
    public int runTransfer(Context context, TransferTask task) {
        TransferOperation transferInfo = task.getTransferInfo();
        final int type = transferInfo.getType();
        switch (type) {
            case 1:
                return ((DeepLinkTransferInfo) transferInfo).checkTransfer(context);
            case 2:
                return ((TransferOperationTypeTwo) transferInfo).checkTransfer(context);
            case 3:
                return ((TransferOperationTypeThree) transferInfo).checkTransfer(context);
            case 4:
                return ((TransferOperationTypeFour) transferInfo).checkTransfer(context);
            default:
                return -1;
        }
    }

    public void transfer(Context context, Object extra) {
        final TransferTask task = (TransferTask) extra;
        // The status is set before the check, so it changes even when the check then fails.
        task.getAdInfo().setStatus(3);
        String sequence = task.getSequence();
        Logger.d("JNativeAdTransfer", "transfer sequence:" + sequence);
        final int checkTransfer = runTransfer(context, task);
        // A failed check posts -3301 carrying the check's own code and returns early, with no
        // transfer and no debug log.
        if (checkTransfer != 0) {
            Bundle bundle = new Bundle();
            bundle.putInt("code", checkTransfer);
            JMessenger.getInstance().sendMainMessage(context, 2,
                    -3301, bundle, extra);
            return;
        }
        int runResult = -1;
        int resultCode = 0;
        TransferOperation transferInfo = task.getTransferInfo();
        final int type = transferInfo.getType();
        // Only types 1 to 4 get here, since runTransfer returns -1 for the rest. A result of 0
        // maps to a success code: 1214 for types 1 and 3, 1212 for type 2, 1300 for type 4. A
        // non-zero result is passed on as the code, so type 2 returning 5 posts -3301 with code 5.
        switch (type) {
            case 1:
                runResult = ((DeepLinkTransferInfo) transferInfo).transfer(context);
                if (runResult == 0) {
                    resultCode = 1214;
                } else {
                    resultCode = runResult;
                }
                break;
            case 2:
                runResult = ((TransferOperationTypeTwo) transferInfo).transfer(context);
                if (runResult == 0) {
                    resultCode = 1212;
                } else {
                    resultCode = runResult;
                }
                break;
            case 3:
                runResult = ((TransferOperationTypeThree) transferInfo).transfer(context);
                if (runResult != 0) {
                    resultCode = runResult;
                } else {
                    resultCode = 1214;
                }
                break;
            case 4:
                runResult = ((TransferOperationTypeFour) transferInfo).transfer(context);
                if (runResult == 0) {
                    resultCode = 1300;
                } else {
                    resultCode = runResult;
                }
                break;
        }
        final int what;
        if (runResult == 0) {
            what = 3301;
        } else {
            what = -3301;
        }
        Bundle bundle = new Bundle();
        bundle.putInt("code", resultCode);
        JMessenger.getInstance().sendMainMessage(context, 2,
                what, bundle, extra);


        final StringBuilder builder = new StringBuilder();
        builder.append("event: ").append("transfer").append("\n");
        builder.append("adType: ").append("native").append("\n");
        builder.append("renderType: ").append(task.getAdInfo().getRenderType() == 1 ? "dev" : "sdk").append("\n");
        builder.append("transferType:").append(type).append("\n");
        builder.append("sequence: ").append(sequence).append("\n");
        builder.append("messageId:").append(transferInfo.getPayload().getMessageId()).append("\n");
        builder.append("status: ").append(what == 3301 ? "success" : "fail").append("\n");
        // Logs the message code 3301 or -3301, not the code put in the bundle.
        builder.append("resultCode: ").append(what).append("\n");
        builder.append("adPosition:").append(task.getAdPosition()).append("\n");
        builder.append("adPositionId:").append(task.getAdInfo().getAdPositionId()).append("\n");
        builder.append("currentPage:").append(JAdGlobal.getCurrentPage()).append("\n");
        builder.append("handle_class:").append(NativeAdTransfer.class.getCanonicalName());
        JAdLogger.d("JNativeAdTransfer", builder.toString());
    }

    /**
     * Builds the same report as onTransferSuccess; the two differ only in the code their bundle
     * carries.
     */
    public void onTransferFailed(Context context, Bundle bundle, Object extra) {
        final TransferTask task = (TransferTask) extra;
        final String sequence = task.getSequence();
        Logger.d("JNativeAdTransfer", "onTransferFailed sequence:" + sequence);
        final int resultCode = bundle.getInt("code");
        final ReportBuilder builder = new ReportBuilder()
                .setAdInfo(task.getAdInfo())
                .setPage(JAdGlobal.getCurrentPage())
                .setCode(resultCode);
        ReportSender.report(context, builder);
    }
}
