/*
 * Base class for the host's hooks into safe mode: only trackEvent must be written, and every other
 * default says the host offers nothing, with null lists, no callback and the default config.
 */
package com.bytedance.safemode.adapter;

import android.app.Application;
import android.util.Pair;

import com.bytedance.safemode.config.SafeModeConfig;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * What the host tells safe mode. The host extends it with a public no-argument constructor.
 */
public abstract class SafeModeAdapter {

    /**
     * Pairs of a part of a process name and the Application that replaces the host's one in that
     * process (legacy redirect only).
     */
    public ArrayList<Pair<String, Class<Application>>> getRedirectApplicationLegacy() {
        // null means no legacy redirect pairs are given.
        return null;
    }

    /**
     * Full class names of the providers that are still installed in safe and block mode.
     */
    public String[] getContentProviderWhiteList() {
        return null;
    }

    public HostProviderCallback getProviderCallback() {
        return null;
    }

    public SafeModeConfig getConfig() {
        // A fresh default config on every call, so changes to a returned one do not last.
        return new SafeModeConfig();
    }

    /**
     * The host's analytics.
     */
    public abstract void trackEvent(String event, JSONObject params);
}
