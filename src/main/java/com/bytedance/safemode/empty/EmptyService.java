/*
 * A service that does no work.
 */
package com.bytedance.safemode.empty;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stands for every service of the app in safe and block mode: it stops as soon as it starts.
 */
public class EmptyService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Stops only for this startId, so an earlier start cannot cut short a later one;
        // START_NOT_STICKY keeps the system from recreating it.
        stopSelf(startId);
        return START_NOT_STICKY;
    }
}
