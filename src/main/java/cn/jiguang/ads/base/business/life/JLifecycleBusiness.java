/*
 * Tracks whether the app has any started activity. It registers JLifecycleListener on the
 * Application, whose start and stop callbacks drive onLifecycleState. A counter of started
 * activities decides the foreground and background transitions, which are published through
 * JAdGlobal and sent locally and remotely via JMessenger.
 */
package cn.jiguang.ads.base.business.life;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import cn.jiguang.ads.base.global.JAdGlobal;
import cn.jiguang.ads.base.handler.JMessenger;
import cn.jiguang.ads.base.log.Logger;

public class JLifecycleBusiness {

	public static final String TAG = "JLifecycleBusiness";

	/**
	 * Number of started activities.
	 */
	public int startedCount = 0;

	/**
	 *	Set when the foreground state changes.
	 */
	public boolean stateChanged = false;

	/**
	 * Lifecycle callback listener.
	 */
	public JLifecycleListener lifecycleListener;

	/**
	 * Lazily created singleton; volatile together with the double check in getInstance makes sure
	 * only one instance is built across threads.
	 */
	public static volatile JLifecycleBusiness instance;

	public static JLifecycleBusiness getInstance() {
		if (instance == null) {
			synchronized (JLifecycleBusiness.class) {
				if (instance == null) {
					instance = new JLifecycleBusiness();
				}
			}
		}
		return instance;
	}
	/**
	 * Initialization.
	 *
	 * @param context
	 */
	public void init(Context context) {
		// The context must be the Application itself, or the cast throws; release needs that same
		// Application to unregister this listener.
		lifecycleListener = new JLifecycleListener();
		((Application) context).registerActivityLifecycleCallbacks(lifecycleListener);
	}

	/**
	 * Update state of lifecycle.
	 *
	 * @param context
	 * @param start
	 */
	public void onLifecycleState(Context context, boolean start) {
		// Foreground fires only on the 0-to-1 start. Example: two activities start (count 2); one
		// stops (1, nothing sent); the other stops (0, background sent).
		if (start) {
			if (startedCount == 0) {
				Logger.d(TAG, "onForeground");
				stateChanged = true;
				JAdGlobal.setForeground(true);
				JMessenger.getInstance().dispatchMessage(context, 1011, null, null);
				Bundle bundle = new Bundle();
				bundle.putInt("what", 1011);
				JMessenger.getInstance().sendRemoteMessage(context, 0, 1103, bundle, null);
			}
			startedCount += 1;
		} else {
			// The guard keeps the count from going negative, so a stop seen at zero still reports
			// background again.
			if (startedCount > 0) {
				startedCount -= 1;
			}
			if (startedCount == 0) {
				Logger.d(TAG, "onBackground");
				stateChanged = true;
				JAdGlobal.setForeground(false);
				JMessenger.getInstance().dispatchMessage(context, 1012, null, null);
				Bundle bundle = new Bundle();
				bundle.putInt("what", 1012);
				JMessenger.getInstance().sendRemoteMessage(context, 0, 1103, bundle, null);
			}
		}
	}

	public void release(Context context) {
		((Application) context).unregisterActivityLifecycleCallbacks(lifecycleListener);
	}
}
