/*
 * Restarts the app from outside its old process: it starts the launcher activity in a cleared
 * task, then kills its own process.
 */
package com.bytedance.safemode.block;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;
import android.util.Log;

/**
 * Runs in its own process (":safemode_restart"): starts the app anew, then ends that process.
 */
public class RestartActivity extends Activity {
    private static final String TAG = "RestartActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (intent == null) {
            Log.e(TAG, "[-]launch intent null");
        } else {
            // CLEAR_TASK with NEW_TASK drops the old task's activities, so the app starts again
            // from its launcher.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }

        finish();
        // finish comes first so this activity does not stay in the task; the kill then ends this
        // process whether or not the launch intent was found.
        Process.killProcess(Process.myPid());
    }
}
