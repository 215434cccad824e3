package com.bytedance.safemode.redirect.component;

import android.app.Application;
import android.content.Context;

import com.bytedance.safemode.SafeModeV4;

/**
 * Stands for the host's Application in safe, block and restart launches. It never reports boot
 * finish: a safe mode launch is no successful start.
 */
public class InternalApplication extends Application {

    @Override
    protected void attachBaseContext(Context base) {
        // Runs before super, so SafeModeV4 sees the base context before getBaseContext() is set;
        // onApplicationAttached and onInstallProvider follow once it is set.
        SafeModeV4.onApplicationAttach(base, this);
        super.attachBaseContext(base);
        SafeModeV4.onApplicationAttached(base, this);
        SafeModeV4.onInstallProvider();
    }
}
