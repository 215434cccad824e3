/*
 * Builds the replacement component factory around an instance of the host's declared factory
 * class, then installs it. onInstallProvider is a separate, later step that applies the provider
 * hook.
 */
package com.bytedance.safemode.redirect.impl;

import android.app.AppComponentFactory;
import android.util.Log;

import com.bytedance.safemode.redirect.ActivityThreadHelper;
import com.bytedance.safemode.redirect.component.InternalAppFactory;

/**
 * Redirect from API 28 on: the LoadedApk's AppComponentFactory is swapped for one that creates
 * safe mode's components.
 */
public class ModernRedirectImpl {
    private static final String TAG = "ModernRedirectImpl";

    public static boolean redirect() {
        AppComponentFactory origin = null;
        // A null name means the host declares no factory of its own.
        final String originName = ActivityThreadHelper.getOriginAppComponentFactoryClassName();
        if (originName != null) {
            try {
                // Needs a no-arg constructor reachable without setAccessible; any failure,
                // including a missing class or a failed cast, is logged and handled like having no
                // name.
                origin = (AppComponentFactory) Class.forName(originName).getDeclaredConstructor().newInstance();
            } catch (Throwable e) {
                Log.e(TAG, "[-]create origin AppComponentFactory fail: " + originName, e);
            }
        }
        if (origin == null) {
            // The plain AppComponentFactory does the framework's default reflective creation, so
            // host activities the redirect does not replace can still be built.
            origin = new AppComponentFactory();
        }

        return ActivityThreadHelper.replaceAppComponentFactory(new InternalAppFactory(origin));
    }

    public static void onInstallProvider() {
        // Failure is only logged; nothing reports it to the caller.
        if (!ActivityThreadHelper.hookContentProvider(true)) {
            Log.e(TAG, "[-]hook content provider fail");
        }
    }
}
