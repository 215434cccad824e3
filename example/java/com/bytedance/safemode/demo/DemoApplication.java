/*
 * Hooks the demo Application's start into safe mode: calls before and after attachBaseContext,
 * then boot finish at the very end of onCreate, so boot finish is reported only after onCreate has
 * run without throwing.
 */
package com.bytedance.safemode.demo;

import android.app.Application;
import android.content.Context;

import com.bytedance.safemode.SafeModeV4;

public class DemoApplication extends Application {

    @Override
    protected void attachBaseContext(Context base) {
        SafeModeV4.onApplicationAttach(base, this);
        super.attachBaseContext(base);
        SafeModeV4.onApplicationAttached(base, this);
        SafeModeV4.onInstallProvider();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The demo's way to stand for a broken start.
        if (Boolean.getBoolean("demo.crash")) {
            throw new IllegalStateException("demo crash at start");
        }
        SafeModeV4.onApplicationBootFinish();
    }
}
