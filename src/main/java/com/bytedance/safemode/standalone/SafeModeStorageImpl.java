/*
 * Implements the store on NanoStorage as a stateless singleton, keeping longs as their decimal
 * text and reading them back with Long.parseLong. Failures never throw to the caller: puts and
 * removes only log, and reads fall back to the default.
 */
package com.bytedance.safemode.standalone;

import android.util.Log;

public class SafeModeStorageImpl implements SafeModeStorage {
    private static final String TAG = "SafeModeStorageImpl";

    private static final SafeModeStorageImpl INSTANCE = new SafeModeStorageImpl();

    public static SafeModeStorageImpl getInstance() {
        return INSTANCE;
    }

    @Override
    public String getString(String key, String def) {
        final String value = NanoStorage.read(key);
        // Null covers a missing key, an uninitialized store and a failed read alike.
        return value == null ? def : value;
    }

    @Override
    public void putString(String key, String value) {
        if (!NanoStorage.write(key, value)) {
            Log.e(TAG, "[-]put fail: " + key);
        }
    }

    @Override
    public long getLong(String key, long def) {
        final String value = NanoStorage.read(key);
        if (value == null) {
            return def;
        }

        try {
            // E.g. stored text "2" gives 2, while text such as "abc" or "2.0" logs and returns
            // def.
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            Log.e(TAG, "not a long: " + key + "=" + value);
            return def;
        }
    }

    @Override
    public void putLong(String key, long value) {
        putString(key, String.valueOf(value));
    }

    @Override
    public void remove(String key) {
        if (!NanoStorage.remove(key)) {
            Log.e(TAG, "[-]remove fail: " + key);
        }
    }
}
