/*
 * Aligns the enabled state of ApkFileProvider with the current SafeModeV4 mode and starts class
 * redirection when the mode is not 0. init sets the provider state first, then hands off to either
 * LegacyRedirectImpl or ModernRedirectImpl based on the legacy flag, and returns that
 * implementation's result. onInstallProvider reads the same mode and flag, so it only reaches the
 * modern implementation when init would also have chosen it. The enable and disable helpers read
 * the component state from PackageManager and write only when it differs, logging any failure
 * instead of throwing.
 */
package com.bytedance.safemode.redirect;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.bytedance.safemode.SafeModeV4;
import com.bytedance.safemode.redirect.impl.LegacyRedirectImpl;
import com.bytedance.safemode.redirect.impl.ModernRedirectImpl;
import com.bytedance.safemode.ui.installer.ApkFileProvider;

public class RedirectManager {
    private static final String TAG = "RedirectManager";

    public static boolean init() {
        // The provider is adjusted before the mode check, so mode 0 still disables a provider left
        // enabled earlier.
        ensureApkProvider();
        if (SafeModeV4.getCurrentMode() == 0) {
            return true;
        }
        // The boolean from the chosen implementation becomes init's own result; in mode 0 init
        // returns true without redirecting.
        if (SafeModeV4.isUseLegacyRedirect()) {
            return LegacyRedirectImpl.redirect();
        } else {
            return ModernRedirectImpl.redirect();
        }
    }

    private static void ensureApkProvider() {
        if (SafeModeV4.getCurrentMode() == 0) {
            disableProvider(SafeModeV4.getContext(), ApkFileProvider.class);
        } else {
            enableProvider(SafeModeV4.getContext(), ApkFileProvider.class);
        }
    }

    /**
     * 构造AppComponentFactory时
     */
    public static void onAppComponentFactoryConstruct(String appComponentFactoryName) {
        Log.d(TAG, "onAppComponentFactoryConstruct: " + appComponentFactoryName);
    }

    public static void onInstantiateClassLoader() {
        Log.d(TAG, "onInstantiateClassLoader");
    }

    public static void onInstallProvider() {
        if (SafeModeV4.getCurrentMode() == 0) {
            return;
        }
        // In legacy mode there is no provider-install hook, so this call does nothing.
        if (!SafeModeV4.isUseLegacyRedirect()) {
            ModernRedirectImpl.onInstallProvider();
        }
    }

    public static void enableProvider(Context context, Class<? extends ContentProvider> clazz) {
        if (context == null || clazz == null) {
            Log.e(TAG, "Context or Provider class is null");
            return;
        }

        try {
            PackageManager pm = context.getPackageManager();
            ComponentName componentName = new ComponentName(context, clazz);

            // A component still in the manifest default state also differs from ENABLED, so it
            // gets an explicit enabled setting; DONT_KILL_APP keeps the running process alive
            // across the change.
            if (pm.getComponentEnabledSetting(componentName) != PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
                pm.setComponentEnabledSetting(componentName,
                        PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                Log.i(TAG, "Enabled provider: " + clazz.getSimpleName());
            }
        } catch (Exception e) {
            // The exception is logged and not rethrown, so init carries on to the redirect step.
            Log.e(TAG, "Failed to enable provider: " + clazz.getSimpleName(), e);
        }
    }

    public static void disableProvider(Context context, Class<? extends ContentProvider> clazz) {
        if (context == null || clazz == null) {
            Log.e(TAG, "Context or Provider class is null");
            return;
        }

        try {
            PackageManager pm = context.getPackageManager();
            ComponentName componentName = new ComponentName(context, clazz);

            // The ActivityThreadHelper cleanup below runs only when the state actually changes, so
            // repeated calls in mode 0 do not repeat it.
            if (pm.getComponentEnabledSetting(componentName) != PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
                pm.setComponentEnabledSetting(componentName,
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                Log.i(TAG, "Disabled provider: " + clazz.getSimpleName());

                // 执行Provider相关清理操作
                ActivityThreadHelper.removeApkFileProvider();
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to disable provider: " + clazz.getSimpleName(), e);
        }
    }


}
