/*
 * Lets through only broadcasts whose action is "JAD" and forwards their extras to the main
 * process's observers as code 1102 with flag 0.
 */
package cn.jiguang.ads.base.component;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jiguang.ads.base.handler.JMessenger;

/**
 * Receives the "JAD" broadcast that the remote process sends, and hands its extras to the main
 * process's core observer as 1102.
 */
public class JAdReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !"JAD".equals(intent.getAction())) {
            return;
        }
        // Uses the application context because the receiver's own context is only meant for
        // onReceive. Extras may be null if the sender put none.
        JMessenger.getInstance().sendMainMessage(context.getApplicationContext(), 0, 1102, intent.getExtras(), null);
    }
}
