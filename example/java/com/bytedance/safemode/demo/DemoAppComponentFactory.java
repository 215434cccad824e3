/*
 * Starts safe mode at the earliest hook the platform gives an app, the class loader request, which
 * comes before the Application object is made.
 */
package com.bytedance.safemode.demo;

import android.app.AppComponentFactory;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import com.bytedance.safemode.SafeModeV4;

/**
 * Safe mode starts here, before the Application is created.
 */
public class DemoAppComponentFactory extends AppComponentFactory {

    @Override
    public ClassLoader instantiateClassLoader(ClassLoader cl, ApplicationInfo aInfo) {
        // init must run before onInstantiateClassLoader; its flag is true only below API 28, and
        // it names the adapter class to load.
        SafeModeV4.init(Build.VERSION.SDK_INT < 28, DemoAdapter.class);
        SafeModeV4.onInstantiateClassLoader();
        return super.instantiateClassLoader(cl, aInfo);
    }
}
