/*
 * Receives Activity lifecycle callbacks once JLifecycleBusiness registers it, and dispatches each
 * event through JMessenger with the activity's class name as the object, under codes 1001 through
 * 1006. Start and stop also drive JLifecycleBusiness's started-activity count, which produces the
 * app-wide foreground and background events. Resume, pause and destroy keep JAdGlobal's
 * timestamps, current activity and current page up to date.
 */
package cn.jiguang.ads.base.business.life;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import cn.jiguang.ads.base.global.JAdGlobal;
import cn.jiguang.ads.base.handler.JMessenger;
import cn.jiguang.ads.base.log.Logger;

public class JLifecycleListener implements Application.ActivityLifecycleCallbacks{

	public static final String TAG = "JLifecycleListener";

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		String name = activity.getComponentName().getClassName();
		JMessenger.getInstance().dispatchMessage(activity.getApplicationContext(), 1001, null, name);

	}

	@Override
	public void onActivityStarted(Activity activity) {
		// The count is updated before 1002 is dispatched, so on the first start the foreground
		// event 1011 goes out ahead of this activity's start event.
		JLifecycleBusiness.getInstance().onLifecycleState(activity, true);
		String name = activity.getComponentName().getClassName();
		JMessenger.getInstance().dispatchMessage(activity.getApplicationContext(), 1002, null, name);
	}

	@Override
	public void onActivityResumed(Activity activity) {
		// The timestamp, current activity and page are stored in JAdGlobal before 1003 and the
		// main message 1202 go out, so handlers of those messages read the new values.
		long time = System.currentTimeMillis();
		JAdGlobal.setResumeTime(time);
		Logger.d(TAG, "onActivityResumed time:" + time);
		JAdGlobal.setCurrentActivity(activity);
		JAdGlobal.setCurrentPage(activity.getComponentName().getClassName());
		String name = activity.getComponentName().getClassName();
		JMessenger.getInstance().dispatchMessage(activity.getApplicationContext(), 1003, null, name);
		JMessenger.getInstance().sendMainMessage(activity.getApplicationContext(), 0, 1202, null, name);
	}

	@Override
	public void onActivityPaused(Activity activity) {
		long time = System.currentTimeMillis();
		JAdGlobal.setPauseTime(time);
		Logger.d(TAG, "onActivityPaused time:" + time);
		String name = activity.getComponentName().getClassName();
		JMessenger.getInstance().dispatchMessage(activity.getApplicationContext(), 1004, null, name);
	}

	@Override
	public void onActivityStopped(Activity activity) {
		// Unlike onActivityStarted, this passes the application context instead of the activity.
		JLifecycleBusiness.getInstance().onLifecycleState(activity.getApplicationContext(), false);
		String name = activity.getComponentName().getClassName();
		JMessenger.getInstance().dispatchMessage(activity.getApplicationContext(), 1005, null, name);
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

	}

	@Override
	public void onActivityDestroyed(Activity activity) {
		// The current activity is cleared only when it is the one being destroyed, so an activity
		// that resumed later stays recorded.
		if (JAdGlobal.getCurrentActivity() == activity) {
			JAdGlobal.setCurrentActivity(null);
		}
		String name = activity.getComponentName().getClassName();
		JMessenger.getInstance().dispatchMessage(activity.getApplicationContext(), 1006, null, name);
	}
}
