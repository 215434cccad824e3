/*
 * Records crashes and feeds the launch crash count: a default uncaught exception handler,
 * installed once per process, writes the last crash as JSON to SafeModeV4's storage, and only a
 * crash before onBootFinish raises CrashStatusManager's count. Once an external reporter is
 * installed, the own handler records nothing and that reporter passes crashes in through
 * onExternalCrashDetected. init resets the per-launch flags, so in each launch it must come before
 * onBootFinish and onExternalCrashProviderInstalled.
 */
package com.bytedance.safemode.detect;

import android.util.Log;

import com.bytedance.safemode.SafeModeV4;

import org.json.JSONObject;

/**
 * Records crashes: the last one is kept, and one before boot finish counts for safe mode.
 */
public class CrashDetectManager {
    private static final String TAG = "CrashDetectManager";
    private static final String KEY_LAST_CRASH = "last_crash";

    /**
     * false until the host reports boot finish; a crash while it is false counts as a failed
     * start.
     */
    private static volatile boolean sBootFinish = false;
    private static volatile boolean sExternalCrashProvider = false;
    private static volatile boolean sHandlerInstalled = false;

    /**
     * synchronized keeps two concurrent init calls from installing two handlers.
     */
    public static synchronized boolean init() {
        sBootFinish = false;
        sExternalCrashProvider = false;

        // The handler stays for the whole process, so it is installed once.
        if (!sHandlerInstalled) {
            // The handler found now is chained, so whichever handler was installed earlier still
            // runs after recording.
            final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable throwable) {
                    try {
                        // The flag is read at crash time, not at install time, so an external
                        // reporter set up later still silences this handler.
                        if (!sExternalCrashProvider) {
                            onCrash(CrashInfo.TYPE_JAVA, Log.getStackTraceString(throwable));
                        }
                    } finally {
                        // The platform's handler ends the process, whatever recording did.
                        if (previous != null) {
                            previous.uncaughtException(thread, throwable);
                        }
                    }
                }
            });
            sHandlerInstalled = true;
        }
        return true;
    }

    /**
     * The dump is saved before the count is raised, and a failed save does not stop the count.
     */
    private static void onCrash(int crashType, String crashDump) {
        Log.e(TAG, "[+]crash, type=" + crashType + ", boot finish=" + sBootFinish);
        try {
            final JSONObject json = new JSONObject();
            json.put("crash_type", crashType);
            json.put("crash_dump", crashDump);
            // Only the last crash is kept: each one overwrites the same key.
            SafeModeV4.getStorage().putString(KEY_LAST_CRASH, json.toString());
        } catch (Throwable e) {
            Log.e(TAG, "[-]save last crash fail", e);
        }

        if (!sBootFinish) {
            CrashStatusManager.onCrash();
        }
    }

    public static void onBootFinish() {
        sBootFinish = true;
    }

    public static CrashInfo getLastCrashInfo() {
        // null when no crash has been saved or the record was removed by reset.
        final String value = SafeModeV4.getStorage().getString(KEY_LAST_CRASH, null);
        if (value == null) {
            return null;
        }

        try {
            final JSONObject json = new JSONObject(value);
            // crash_type is required, so a record without it ends in the catch and null; a missing
            // dump gives a null crashDump.
            return new CrashInfo(json.getInt("crash_type"), json.optString("crash_dump", null));
        } catch (Throwable e) {
            Log.e(TAG, "[-]read last crash fail", e);
            return null;
        }
    }

    /**
     * From now on the external reporter tells of crashes, and the own handler records none.
     */
    public static void onExternalCrashProviderInstalled() {
        sExternalCrashProvider = true;
    }

    public static void onExternalCrashDetected(int crashType, String crashDump) {
        onCrash(crashType, crashDump);
    }

    public static void reset() {
        // Removes only the saved crash; the crash count belongs to CrashStatusManager.
        SafeModeV4.getStorage().remove(KEY_LAST_CRASH);
    }
}
