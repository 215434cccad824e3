/*
 * Keeps one Context in a static field. getInstance lazily builds one from the ActivityThread while
 * none is set. onApplicationAttach overwrites it with the real one, after which nothing rebuilds
 * it.
 */
package com.bytedance.safemode.standalone;

import android.content.Context;

import com.bytedance.safemode.redirect.ActivityThreadHelper;

/**
 * A Context for the time before the Application is attached: one built from the ActivityThread
 * until the Application's own base context is handed in.
 */
public class EarlyContext {
    private static volatile Context sContext;

    public static Context getInstance() {
        // Read once into a local so the null check and the return see the same value.
        Context context = sContext;
        if (context == null) {
            context = ActivityThreadHelper.createAppContext();
            sContext = context;
        }
        return context;
    }

    public static void onApplicationAttach(Context context) {
        // Replaces any ActivityThread-built context; later getInstance calls return this one.
        sContext = context;
    }
}
