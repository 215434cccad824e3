/*
 * Routes each component the system asks the app to create. The Application, services and receivers
 * always come from SafeModeV4's getters. Activities come from SafeModeV4.getRedirectActivity when
 * it has one for the class name, and from the wrapped factory otherwise. The class loader and
 * content providers are left wholly to the wrapped factory. The wrapped factory is fixed at
 * construction and every delegating call goes through it.
 */
package com.bytedance.safemode.redirect.component;

import android.app.Activity;
import android.app.AppComponentFactory;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.ApplicationInfo;

import com.bytedance.safemode.SafeModeV4;

/**
 * Creates safe mode's components in place of the app's; class loader and providers stay the
 * origin factory's.
 */
public class InternalAppFactory extends AppComponentFactory {
    /**
     * Factory behind every delegating call; ModernRedirectImpl builds it from the host's declared
     * factory class or falls back to a plain AppComponentFactory.
     */
    private final AppComponentFactory mOrigin;

    public InternalAppFactory(AppComponentFactory origin) {
        mOrigin = origin;
    }

    @Override
    public ClassLoader instantiateClassLoader(ClassLoader cl, ApplicationInfo aInfo) {
        return mOrigin.instantiateClassLoader(cl, aInfo);
    }

    @Override
    public Application instantiateApplication(ClassLoader cl, String className) {
        // className is ignored: whatever Application the manifest names, the one SafeModeV4
        // supplies is returned.
        return SafeModeV4.getSafeModeApplication();
    }

    @Override
    public Activity instantiateActivity(ClassLoader cl, String className, Intent intent)
            throws InstantiationException, IllegalAccessException, ClassNotFoundException {
        final Activity activity = SafeModeV4.getRedirectActivity(className);
        if (activity != null) {
            return activity;
        }
        return mOrigin.instantiateActivity(cl, className, intent);
    }

    @Override
    public Service instantiateService(ClassLoader cl, String className, Intent intent) {
        return SafeModeV4.getEmptyService();
    }

    @Override
    public BroadcastReceiver instantiateReceiver(ClassLoader cl, String className, Intent intent) {
        return SafeModeV4.getEmptyBroadcastReceiver();
    }

    @Override
    public ContentProvider instantiateProvider(ClassLoader cl, String className)
            throws InstantiationException, IllegalAccessException, ClassNotFoundException {
        // Providers keep the host's classes; this factory does not decide which of them are
        // installed.
        return mOrigin.instantiateProvider(cl, className);
    }
}
