/*
 * Drops each broadcast it gets, only logging the action.
 */
package com.bytedance.safemode.empty;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Stands for every receiver of the app in safe and block mode: the broadcast is dropped.
 */
public class EmptyBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "EmptyBroadcastReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // An explicit broadcast may carry no action, and the log then shows null.
        Log.i(TAG, "drop broadcast: " + intent.getAction());
    }
}
