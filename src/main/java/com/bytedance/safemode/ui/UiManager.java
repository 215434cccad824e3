/*
 * Caches the FlavorInfo for the current launch. init loads it eagerly only when SafeModeV4 reports
 * a non-zero mode, and getFlavorInfo loads it lazily otherwise. Both init and reset clear the
 * cache, so the next load reads it again.
 */
package com.bytedance.safemode.ui;

import android.content.Context;
import android.util.Log;

import com.bytedance.safemode.SafeModeV4;
import com.bytedance.safemode.resource.FlavorInfo;
import com.bytedance.safemode.resource.SafeModeFlavorHelper;

/**
 * Holds what the safe mode and block screens show of the app.
 */
public class UiManager {
    private static final String TAG = "UiManager";

    private static volatile FlavorInfo sFlavorInfo;

    public static boolean init() {
        sFlavorInfo = null;
        // A mode of 0 needs no screen data here, so init succeeds with nothing cached.
        if (SafeModeV4.getCurrentMode() == 0) {
            return true;
        }

        sFlavorInfo = SafeModeFlavorHelper.getFlavorInfo(SafeModeV4.getContext());
        // A failed load makes init return false and leaves the cache null for getFlavorInfo to try
        // again.
        if (sFlavorInfo == null) {
            Log.e(TAG, "[-]flavor info null");
            return false;
        }
        return true;
    }

    public static FlavorInfo getFlavorInfo(Context context) {
        // A null result is never kept as an answer: each later call loads again until one
        // succeeds.
        if (sFlavorInfo == null) {
            sFlavorInfo = SafeModeFlavorHelper.getFlavorInfo(context);
        }
        return sFlavorInfo;
    }

    public static void reset() {
        sFlavorInfo = null;
    }
}
