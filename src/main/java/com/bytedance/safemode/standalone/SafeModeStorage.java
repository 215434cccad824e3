/*
 * Key-value store contract for safe mode's state; each getter takes the default it returns when
 * the key is absent.
 */
package com.bytedance.safemode.standalone;

public interface SafeModeStorage {
    String getString(String key, String def);

    void putString(String key, String value);

    long getLong(String key, long def);

    void putLong(String key, long value);

    void remove(String key);
}
