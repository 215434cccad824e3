package com.bytedance.safemode;

import android.app.Application;
import android.util.Pair;

import com.bytedance.safemode.adapter.HostProviderCallback;
import com.bytedance.safemode.adapter.SafeModeAdapter;
import com.bytedance.safemode.config.SafeModeConfig;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** A host adapter that records what is tracked and answers what the test sets. */
public class RecordingAdapter extends SafeModeAdapter {
    static final List<Pair<String, JSONObject>> EVENTS = new ArrayList<>();
    /**
     * Anonymous callback that overrides nothing, so every default of HostProviderCallback applies.
     */
    static final HostProviderCallback CALLBACK = new HostProviderCallback() {
    };
    static SafeModeConfig config = new SafeModeConfig();
    static String[] providerWhiteList;
    static ArrayList<Pair<String, Class<Application>>> redirects;

    /**
     * Restores a fresh default config and nulls both lists, matching an adapter with no white list
     * and no redirects.
     */
    static void reset() {
        EVENTS.clear();
        config = new SafeModeConfig();
        providerWhiteList = null;
        redirects = null;
    }

    /**
     * Filters by exact event name and keeps tracking order; e.g. after two sm_enter_safemode
     * events and one other, it returns the two params objects.
     */
    static List<JSONObject> events(String event) {
        final List<JSONObject> found = new ArrayList<>();
        for (Pair<String, JSONObject> pair : EVENTS) {
            if (pair.first.equals(event)) {
                found.add(pair.second);
            }
        }
        return found;
    }

    @Override
    public ArrayList<Pair<String, Class<Application>>> getRedirectApplicationLegacy() {
        return redirects;
    }

    @Override
    public String[] getContentProviderWhiteList() {
        return providerWhiteList;
    }

    @Override
    public HostProviderCallback getProviderCallback() {
        return CALLBACK;
    }

    @Override
    public SafeModeConfig getConfig() {
        return config;
    }

    @Override
    public void trackEvent(String event, JSONObject params) {
        // Stores the same JSONObject reference it was given, so later changes to that object show
        // up here.
        EVENTS.add(Pair.create(event, params));
    }
}
