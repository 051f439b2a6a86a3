/*
 * Forwards the base dispatcher's callbacks into the ad SDK's own messaging. Inbound payloads,
 * connection events, action runs and connectivity-change intents are repackaged as Bundles or
 * objects and passed to the shared JMessenger singleton, either remotely, locally or both. The
 * remaining overrides return fixed identifiers, flags and priorities, plus the SDK version read
 * from JAdGlobal.
 */
package cn.jiguang.ads.base.bridge;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.TextUtils;

import cn.jiguang.ads.base.global.JAdGlobal;
import cn.jiguang.ads.base.handler.JMessenger;
import cn.jiguang.ads.base.observer.JObserverManager;
import cn.jiguang.api.JDispatchAction;

import java.nio.ByteBuffer;

public class JAdDispatchAction extends JDispatchAction {

	public static final String TAG = "JAdDispatchAction";

	@Override
	public void dispatchMessage(Context context, String action, int msgType, int errorCode, long rId, long bId, ByteBuffer payload) {
		// Only msgType, rId and the payload's whole backing array go into the bundle, so
		// errorCode, bId and action are dropped; array() also ignores the buffer's position and
		// limit.
		Bundle bundle = new Bundle();
		bundle.putInt("what", msgType);
		bundle.putLong("rid", rId);
		bundle.putByteArray("body", payload.array());
		JMessenger.getInstance().sendRemoteMessage(context, 0, 1101, bundle, null);
	}

	@Override
	public Bundle getPInfo(String action) {
		Bundle bundle = new Bundle();
		bundle.putInt("pid", 23);
		bundle.putString("code", "501");
		return bundle;
	}

	@Override
	public short getLoginFlag(String action) {
		return 128;
	}

	@Override
	public short getRegFlag(String action) {
		return 128;
	}

	@Override
	public short getRegPriority(String action) {
		return 4;
	}

	@Override
    public short getLogPriority(String action) {
		return 5;
    }

	@Override
	public short getUserCtrlProperty(String action) {
		return 9;
	}

	@Override
	public String getSdkVersion(String action) {
		return JAdGlobal.getSDKVersionName(JAdGlobal.getContext());
	}

	@Override
	public String getReportVersionKey(String action) {
		return "ssp_sdk_ver";
	}

	@Override
	public boolean isSupportedCMD(String action, int cmd) {
		// Only the four listed commands report as supported; every other cmd returns false.
		switch (cmd) {
		case 34:
		case 35:
		case 105:
		case 106:
			return true;
		default:
			return false;
		}
	}

	@Override
	public void onEvent(Context context, String action, int event, int serviceId, String message) {
		int what;
		// Event -1 maps to 1014 and event 1 to 1013; any other event returns before anything is
		// sent. A mapped code is sent both remotely inside a bundle and dispatched locally.
		switch (event) {
		case -1:
			what = 1014;
			break;
		case 1:
			what = 1013;
			break;
		default:
			return;
		}
		Bundle bundle = new Bundle();
		bundle.putInt("what", what);
		JMessenger.getInstance().sendRemoteMessage(context, 0, 1101, bundle, null);
		JMessenger.getInstance().dispatchMessage(context, what, null, null);
	}

	@Override
	public void onActionRun(Context context, String action, String id, Bundle bundle) {

		// A null or empty id is ignored, and any id other than "JAD" falls through without effect.
		if(TextUtils.isEmpty(id)){
			return;
		}

		if(TextUtils.equals(id, "JAD")) {
			// When the bundle has no "what" key, what stays -1, so the bundle is dispatched as
			// 1104 rather than going to the observer.
			int what = -1;
			if (bundle.containsKey("what")) {
				what = bundle.getInt("what");
			}
			if (what == 999) {
				JObserverManager.getInstance().observer(context, bundle);
				return;
			}
			JMessenger.getInstance().dispatchMessage(context, 1104, bundle, null);
		}
	}

	/**
	 * System Dispatch
	 */
	@Override
	public void handleMessage(Context context, String action, Object obj) {
		// Only Intents whose action matches the connectivity-change action, ignoring case, are
		// forwarded as 1015 with the intent itself as the object; everything else is dropped.
		if (obj instanceof Intent) {
			String intentAction = ((Intent) obj).getAction();
			if (TextUtils.isEmpty(intentAction)) {
				return;
			}

			if(!intentAction.equalsIgnoreCase(ConnectivityManager.CONNECTIVITY_ACTION)){
				return;
			}

			JMessenger.getInstance().dispatchMessage(context, 1015, null, obj);
		}
	}

}
