/*
 * Intercepts two creation calls of the wrapped Instrumentation. Activities are swapped for safe
 * mode's own when SafeModeV4 has one for the class name. The Application is always one chosen by
 * SafeModeV4, whatever the manifest's className. All other Instrumentation behaviour is inherited
 * from the base class, not delegated to the wrapped instance.
 */
package com.bytedance.safemode.redirect.component;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;

import com.bytedance.safemode.SafeModeV4;

/**
 * Legacy redirect: wraps the ActivityThread's Instrumentation and creates safe mode's
 * Application and activities.
 */
public class RedirectInstrumentation extends Instrumentation {
    private final Instrumentation mOrigin;

    public RedirectInstrumentation(Instrumentation origin) {
        mOrigin = origin;
    }

    @Override
    public Activity newActivity(ClassLoader cl, String className, Intent intent)
            throws InstantiationException, IllegalAccessException, ClassNotFoundException {
        final Activity activity = SafeModeV4.getRedirectActivity(className);
        if (activity != null) {
            return activity;
        }
        return mOrigin.newActivity(cl, className, intent);
    }

    @Override
    public Application newApplication(ClassLoader cl, String className, Context context)
            throws InstantiationException, IllegalAccessException, ClassNotFoundException {
        // A host-named redirect Application wins, e.g. HostRedirectApplication in RedirectTest's
        // push process; without one the built-in InternalApplication is used.
        Class<? extends Application> clazz = SafeModeV4.getHostCustomRedirectApplication();
        if (clazz == null) {
            clazz = InternalApplication.class;
        }
        // The static Instrumentation.newApplication builds the class and attaches context, so cl
        // and className are not used.
        return Instrumentation.newApplication(clazz, context);
    }
}
