/*
 * Decides block mode: a launch is blocked when the known app version is below the config's
 * minimum.
 */
package com.bytedance.safemode.block;

import android.app.Activity;

import com.bytedance.safemode.config.SafeModeConfigManager;
import com.bytedance.safemode.version.VersionManager;

public class BlockUpdateStatusManager {

    /**
     * A known version code below the config's minVersionCode blocks the launch.
     */
    public static boolean needBlockAppLaunch() {
        final long versionCode = VersionManager.getVersionCode();
        // A version code of 0 or less counts as unknown and never blocks; with the default minimum
        // 0 nothing is blocked, while version 5 with minimum 10 is.
        return versionCode > 0 && versionCode < SafeModeConfigManager.getConfig().minVersionCode;
    }

    public static Activity getBlockUpgradeActivity() {
        return new BlockUpgradeActivity();
    }
}
