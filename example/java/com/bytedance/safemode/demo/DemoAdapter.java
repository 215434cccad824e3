/*
 * A demo adapter that safe mode loads by its class: it only writes each analytics event and its
 * params to the log.
 */
package com.bytedance.safemode.demo;

import android.util.Log;

import com.bytedance.safemode.adapter.SafeModeAdapter;

import org.json.JSONObject;

public class DemoAdapter extends SafeModeAdapter {
    private static final String TAG = "DemoAdapter";

    @Override
    public void trackEvent(String event, JSONObject params) {
        Log.i(TAG, "trackEvent: " + event + " " + params);
    }
}
