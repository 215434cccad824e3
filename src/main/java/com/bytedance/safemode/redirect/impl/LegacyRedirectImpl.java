/*
 * Installs the pre-API-28 redirect in two steps and reports success only if both hooks succeed.
 */
package com.bytedance.safemode.redirect.impl;

import com.bytedance.safemode.redirect.ActivityThreadHelper;

/**
 * Redirect below API 28: the ActivityThread's Instrumentation is wrapped, and the providers are
 * filtered right away.
 */
public class LegacyRedirectImpl {

    public static boolean redirect() {
        // && short-circuits: if the Instrumentation hook fails, the provider hook is never
        // attempted.
        return ActivityThreadHelper.hookInstrumentation() && ActivityThreadHelper.hookContentProvider(true);
    }
}
