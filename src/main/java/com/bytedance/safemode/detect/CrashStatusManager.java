/*
 * Keeps the count in SafeModeV4's storage, so it outlives the process; safe mode starts once the
 * count reaches the config's threshold.
 */
package com.bytedance.safemode.detect;

import com.bytedance.safemode.SafeModeV4;
import com.bytedance.safemode.config.SafeModeConfigManager;

/**
 * Counts the launches in a row that crashed before the host's boot finished.
 */
public class CrashStatusManager {
    private static final String KEY_CRASH_COUNT = "crash_count";

    public static long getCrashCount() {
        return SafeModeV4.getStorage().getLong(KEY_CRASH_COUNT, 0);
    }

    public static void onCrash() {
        // Each crash before boot finish adds one to the stored count.
        SafeModeV4.getStorage().putLong(KEY_CRASH_COUNT, getCrashCount() + 1);
    }

    public static boolean isCurrentLaunchSafeMode() {
        // With the default threshold 3, counts 0 to 2 launch normally and 3 or more launch in safe
        // mode.
        return getCrashCount() >= SafeModeConfigManager.getConfig().safeModeCrashCount;
    }

    public static void onBootFinish() {
        // A start that finished is the usual case: the count is 0 already and needs no write.
        if (getCrashCount() != 0) {
            reset();
        }
    }

    public static void reset() {
        SafeModeV4.getStorage().putLong(KEY_CRASH_COUNT, 0);
    }
}
