/*
 * Turns an installed-package broadcast into message -1203, flag 3, whose bundle holds only the
 * package name; intents without data are dropped.
 */
package cn.jiguang.ads.base.component;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.jiguang.ads.base.handler.JMessenger;

/**
 * An installed package (PACKAGE_ADDED) goes to the transfer module as -1203 with its name.
 */
public class JInstallReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getData() == null) {
            return;
        }
        Bundle bundle = new Bundle();
        // For a "package:com.example.app" data URI, the scheme-specific part is "com.example.app".
        bundle.putString("package", intent.getData().getSchemeSpecificPart());
        JMessenger.getInstance().sendMainMessage(context.getApplicationContext(), 3, -1203, bundle, null);
    }
}
