/*
 * Reads the installed version code from the ActivityThread and compares it with the one stored
 * under version_code. A change from a stored positive code calls SafeModeV4.onAppUpdated, and any
 * change stores the new code. init reads through SafeModeV4.getStorage(). If the code is unknown
 * at that point, onApplicationAttach and onBootFinish retry until it is read.
 */
package com.bytedance.safemode.version;

import android.content.Context;
import android.util.Log;

import com.bytedance.safemode.SafeModeV4;
import com.bytedance.safemode.redirect.ActivityThreadHelper;

/**
 * Knows the app's version code, and tells safe mode when it differs from the last launch's.
 */
public class VersionManager {
    private static final String TAG = "VersionManager";
    private static final String KEY_VERSION_CODE = "version_code";

    private static volatile long sVersionCode = 0;

    public static boolean init() {
        sVersionCode = 0;
        return readVersionCode();
    }

    private static boolean readVersionCode() {
        final long versionCode = ActivityThreadHelper.getVersionCode();
        // Zero or a negative value means the code could not be read; sVersionCode stays 0, so the
        // later hooks retry.
        if (versionCode <= 0) {
            Log.e(TAG, "[-]version code unknown");
            return false;
        }

        final long storedVersionCode = SafeModeV4.getStorage().getLong(KEY_VERSION_CODE, 0);
        if (storedVersionCode != versionCode) {
            // A stored 0 is a first launch, recorded without counting as an update; e.g. stored 1
            // and installed 2 calls onAppUpdated, as RecoveryTest's version bump does.
            if (storedVersionCode > 0) {
                Log.i(TAG, "[+]app updated: " + storedVersionCode + " -> " + versionCode);
                // Runs before the new code is stored, so if the process dies inside it, the same
                // update is seen again on the next launch.
                SafeModeV4.onAppUpdated();
            }
            SafeModeV4.getStorage().putLong(KEY_VERSION_CODE, versionCode);
        }

        sVersionCode = versionCode;
        return true;
    }

    public static void onApplicationAttach(Context context) {
        // Reads only when init could not; once a code is known, it is not read again in this
        // process.
        if (sVersionCode <= 0) {
            readVersionCode();
        }
    }

    public static void onBootFinish() {
        if (sVersionCode <= 0) {
            readVersionCode();
        }
    }

    public static long getVersionCode() {
        return sVersionCode;
    }
}
