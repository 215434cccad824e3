/*
 * Forwards each event to the adapter from SafeModeAdapterManager. With no adapter the event is
 * only logged. A throwing adapter is caught, so tracking never fails the caller.
 */
package com.bytedance.safemode.track;

import android.util.Log;

import com.bytedance.safemode.adapter.SafeModeAdapter;
import com.bytedance.safemode.adapter.SafeModeAdapterManager;

import org.json.JSONObject;

/**
 * Hands safe mode's events to the host's analytics.
 */
public class TrackManager {
    private static final String TAG = "TrackManager";

    private static final TrackManager INSTANCE = new TrackManager();

    public static TrackManager getInstance() {
        return INSTANCE;
    }

    public void trackEvent(String event, JSONObject params) {
        final SafeModeAdapter adapter = SafeModeAdapterManager.getInstance();
        if (adapter == null) {
            Log.i(TAG, "no adapter, event: " + event + " " + params);
            return;
        }

        // The host's tracking code runs inside this catch, so anything it throws, errors included,
        // is logged and dropped.
        try {
            adapter.trackEvent(event, params);
        } catch (Throwable e) {
            Log.e(TAG, "[-]track fail: " + event, e);
        }
    }
}
