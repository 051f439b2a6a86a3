/*
 * Opened by the library's notification intents, this activity shows nothing: it turns the intent's
 * extras into one main message and closes at once.
 */
package cn.jiguang.ads.base.component;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import cn.jiguang.ads.base.handler.JMessenger;

/**
 * Where the library's notification clicks and dismissals land: the intent's flag and what become a
 * main message carrying the intent's extras, then the activity goes.
 */
public class JAdActionActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Bundle extras = intent == null ? null : intent.getExtras();
        // An intent without a "what" extra sends nothing; a missing "flag" reads as 0.
        if (extras != null && extras.containsKey("what")) {
            // The same Bundle goes as both the bundle and the object argument.
            JMessenger.getInstance().sendMainMessage(getApplicationContext(), extras.getInt("flag"), extras.getInt("what"), extras, extras);
        }
        // Runs on every path, so the activity never stays open.
        finish();
    }
}
