/*
 * Host-settable limits with their defaults; SafeModeConfigManager falls back to a new instance
 * when the host gives none.
 */
package com.bytedance.safemode.config;

public class SafeModeConfig {
    public boolean enable = true;

    /**
     * Crashed launches in a row that make the next launch safe mode.
     */
    public int safeModeCrashCount = 3;

    /**
     * Versions below it are blocked.
     */
    public long minVersionCode = 0;
}
