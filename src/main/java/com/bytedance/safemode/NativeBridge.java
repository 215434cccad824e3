/*
 * Serves the process uid to the library, read from the platform once by init.
 */
package com.bytedance.safemode;

import android.os.Process;

/**
 * Java side of the native bridge. No native library ships with this module, so the values it
 * serves are read from the platform when it is initialised.
 */
public class NativeBridge {
    /**
     * -1 until init runs, so a caller before init sees a negative uid.
     */
    private static volatile int sUid = -1;

    public static boolean init() {
        sUid = Process.myUid();
        // false only if the platform gives a negative uid.
        return sUid >= 0;
    }

    public static int getUid() {
        return sUid;
    }
}
