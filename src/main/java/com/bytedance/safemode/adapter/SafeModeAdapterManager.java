/*
 * Keeps the single adapter instance for the process, created by reflection from the class the host
 * names.
 */
package com.bytedance.safemode.adapter;

import android.util.Log;

public class SafeModeAdapterManager {
    private static final String TAG = "SafeModeAdapterManager";

    private static volatile SafeModeAdapter sAdapter;

    public static boolean loadAdapter(Class<? extends SafeModeAdapter> clazz) {
        // Cleared first, so a failed load leaves no adapter rather than the previous one.
        sAdapter = null;
        if (clazz == null) {
            Log.e(TAG, "[-]adapter class null");
            return false;
        }

        try {
            // Needs a no-argument constructor that reflection can reach; an abstract class, a
            // missing or inaccessible constructor, or a throw inside it all end in false.
            sAdapter = clazz.getDeclaredConstructor().newInstance();
            return true;
        } catch (Throwable e) {
            Log.e(TAG, "[-]load adapter fail: " + clazz.getName(), e);
            return false;
        }
    }

    public static SafeModeAdapter getInstance() {
        return sAdapter;
    }

    /**
     * Makes sure the adapter in use is of the given class.
     */
    public static boolean init(Class<? extends SafeModeAdapter> clazz) {
        final SafeModeAdapter adapter = sAdapter;
        // With the same exact class the adapter is kept, not made again, so its state survives a
        // second init; a subclass counts as a different class.
        if (adapter != null && adapter.getClass() == clazz) {
            return true;
        }
        return loadAdapter(clazz);
    }

    public static HostProviderCallback getProviderCallback() {
        final SafeModeAdapter adapter = sAdapter;
        return adapter == null ? null : adapter.getProviderCallback();
    }
}
