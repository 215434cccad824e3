/*
 * Counts started activities through the Application's lifecycle callbacks, so that the app counts
 * as foreground while at least one activity is between onStart and onStop.
 */
package com.bytedance.safemode.detect;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Tells whether the app is in the foreground: an activity of it is started.
 */
public class AnrDetectManager {
    private static volatile int sStartedActivities = 0;

    public static void onApplicationAttached(Application application) {
        // Reset before registering, since each call adds one more callback; two calls on the same
        // application would count every start twice.
        sStartedActivities = 0;
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                // ++ and -- on a volatile are not atomic; the lifecycle callbacks arrive on the
                // main thread, which keeps the count in step.
                sStartedActivities++;
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                sStartedActivities--;
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    public static boolean isForeground() {
        // Two activities started and one stopped leaves 1, which is foreground; 0 is background.
        return sStartedActivities > 0;
    }
}
