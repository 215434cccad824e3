/*
 * Learns which process this is from the platform's bind data, reached through
 * ActivityThreadHelper, so that the main process and the restart process can be told apart. init
 * must run before the other methods; before it succeeds, or after it fails, both checks answer
 * false.
 */
package com.bytedance.safemode.boot;

import android.content.pm.ApplicationInfo;
import android.util.Log;

import com.bytedance.safemode.redirect.ActivityThreadHelper;

import java.lang.reflect.Field;

public class ProcessManager {
    private static final String TAG = "ProcessManager";
    private static final String RESTART_PROCESS_SUFFIX = ":safemode_restart";

    private static volatile String sProcessName;
    private static volatile String sPackageName;

    /**
     * Reads the process name from the bind data and the package from the bound application info;
     * false when either is missing.
     */
    public static boolean init() {
        // Cleared first, so a failed init leaves no names from an earlier call.
        sProcessName = null;
        sPackageName = null;

        try {
            final Object bindData = ActivityThreadHelper.getAppBindData();
            if (bindData == null) {
                Log.e(TAG, "[-]bind data null");
                return false;
            }
            // processName is a field of the platform's bind data class, read by reflection; a
            // missing field ends in the catch and false.
            final Field processNameField = bindData.getClass().getDeclaredField("processName");
            processNameField.setAccessible(true);
            sProcessName = (String) processNameField.get(bindData);
        } catch (Throwable e) {
            Log.e(TAG, "[-]read process name fail", e);
            return false;
        }

        final ApplicationInfo appInfo = ActivityThreadHelper.getBoundApplicationInfo();
        // A null app info leaves the package null, which fails the check below.
        sPackageName = appInfo == null ? null : appInfo.packageName;

        if (sProcessName == null || sPackageName == null) {
            Log.e(TAG, "[-]process: " + sProcessName + ", package: " + sPackageName);
            return false;
        }
        return true;
    }

    public static String getCurrentProcessName() {
        return sProcessName;
    }

    public static boolean isMainProcess() {
        // The main process bears the package's own name, so package "com.example" has main process
        // "com.example".
        return sPackageName != null && sPackageName.equals(sProcessName);
    }

    public static boolean isRestartProcess() {
        // For package "com.example" the restart process is "com.example:safemode_restart"; a
        // process with any other suffix is neither main nor restart.
        return sPackageName != null && (sPackageName + RESTART_PROCESS_SUFFIX).equals(sProcessName);
    }
}
