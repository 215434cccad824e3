/*
 * Carries the user's repair choice across a restart through a flag in SafeModeV4's storage.
 * onOptClick clears the crash count and last crash, sets the flag, starts RestartActivity and
 * kills this process; in the next process init reads the flag, onApplicationAttach empties the
 * cache and code cache dirs before the host's code runs, onApplicationAttached tracks the launch,
 * and onBootFinish clears the flag once the start has finished, so only that launch is a recovery
 * launch.
 */
package com.bytedance.safemode.recovery;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.util.Log;

import com.bytedance.safemode.SafeModeV4;
import com.bytedance.safemode.block.RestartActivity;
import com.bytedance.safemode.detect.CrashDetectManager;
import com.bytedance.safemode.detect.CrashStatusManager;
import com.bytedance.safemode.track.TrackManager;

import org.json.JSONObject;

import java.io.File;

/**
 * The repair the user chooses on the safe mode screen: the next launch is a recovery launch,
 * which starts from empty caches.
 */
public class RecoveryManager {
    private static final String TAG = "RecoveryManager";
    private static final String KEY_RECOVERY_FLAG = "recovery_flag";

    /**
     * Read once by init, so clearing the stored flag later in this process leaves it true until
     * the next process.
     */
    private static volatile boolean sRecoveryLaunch = false;

    public static boolean init() {
        // Any nonzero value marks recovery; onOptClick writes 1.
        sRecoveryLaunch = SafeModeV4.getStorage().getLong(KEY_RECOVERY_FLAG, 0) != 0;
        return true;
    }

    public static boolean isRecoveryLaunch() {
        return sRecoveryLaunch;
    }

    /**
     * The user chose repair: reset, mark the next launch and restart the app.
     */
    public static void onOptClick(Context context) {
        Log.i(TAG, "[+]apply recovery");
        // Counts are reset before the restart, so the next launch does not go to safe mode again
        // on the old count.
        CrashStatusManager.reset();
        CrashDetectManager.reset();
        SafeModeV4.getStorage().putLong(KEY_RECOVERY_FLAG, 1);

        try {
            final Intent intent = new Intent(context, RestartActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Throwable e) {
            Log.e(TAG, "[-]start restart activity fail", e);
        }

        // The kill runs whether or not the restart activity started; the flag is stored either
        // way.
        Process.killProcess(Process.myPid());
    }

    /**
     * Runs before the host's Application code, so nothing of it has read the caches yet.
     */
    public static void onApplicationAttach(Context context, Application application) {
        if (!sRecoveryLaunch) {
            return;
        }

        Log.i(TAG, "[+]recovery launch, clear cache");
        // clearDir empties these dirs but keeps the dirs themselves.
        clearDir(context.getCacheDir());
        clearDir(context.getCodeCacheDir());
    }

    public static void onApplicationAttached(Context context, Application application) {
        if (!sRecoveryLaunch) {
            return;
        }

        final JSONObject params = new JSONObject();
        try {
            // The event is sent even if the count could not be put.
            params.put("crash_count", CrashStatusManager.getCrashCount());
        } catch (Throwable ignored) {

        }
        TrackManager.getInstance().trackEvent("sm_recovery_launch", params);
    }

    public static void onBootFinish(Context context) {
        // A start that crashes before boot finish leaves the flag set, so the next launch is a
        // recovery launch again.
        if (sRecoveryLaunch) {
            onRecoveryApplied(context);
        }
    }

    public static void onRecoveryApplied(Context context) {
        // Checked in storage, not in sRecoveryLaunch, so a second call in the same process finds
        // no flag and tracks nothing twice.
        if (SafeModeV4.getStorage().getLong(KEY_RECOVERY_FLAG, 0) == 0) {
            return;
        }

        Log.i(TAG, "[+]recovery applied");
        reset();
        TrackManager.getInstance().trackEvent("sm_recovery_applied", new JSONObject());
    }

    public static void reset() {
        SafeModeV4.getStorage().remove(KEY_RECOVERY_FLAG);
    }

    private static void clearDir(File dir) {
        // A null dir, a plain file or a missing path gives no children, and the method returns.
        final File[] children = dir == null ? null : dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            // Depth-first: a directory's contents go before it, as File.delete fails on a
            // non-empty directory.
            clearDir(child);
            if (!child.delete()) {
                Log.e(TAG, "[-]delete fail: " + child);
            }
        }
    }
}
