/*
 * Deletes the linker's copied native libraries when the app is updated, so the next load cannot
 * use copies from the previous install.
 */
package com.bytedance.safemode.linker;

import android.content.pm.ApplicationInfo;
import android.util.Log;

import com.bytedance.safemode.redirect.ActivityThreadHelper;

import java.io.File;

/**
 * The linker keeps its copies of native libraries under the data dir's "safemode_lib".
 */
public class NativeLinker {
    private static final String TAG = "NativeLinker";
    private static final String LIB_DIR_NAME = "safemode_lib";

    /**
     * Drops the copies, so that nothing of the old version is loaded.
     */
    public static void onAppUpdated() {
        final ApplicationInfo appInfo = ActivityThreadHelper.getBoundApplicationInfo();
        // Without a bound app info or a data dir nothing is deleted.
        if (appInfo == null || appInfo.dataDir == null) {
            Log.e(TAG, "[-]data dir unknown");
            return;
        }

        delete(new File(appInfo.dataDir, LIB_DIR_NAME));
    }

    private static void delete(File file) {
        // listFiles is null for a plain file or a missing path, so the same method handles files,
        // directories and paths that are not there.
        final File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        // Children go first, as File.delete fails on a non-empty directory; a missing path is
        // skipped, not logged.
        if (file.exists() && !file.delete()) {
            Log.e(TAG, "[-]delete fail: " + file);
        }
    }
}
