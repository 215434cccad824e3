/*
 * Gives the config in force for the process.
 */
package com.bytedance.safemode.config;

import com.bytedance.safemode.adapter.SafeModeAdapter;
import com.bytedance.safemode.adapter.SafeModeAdapterManager;

public class SafeModeConfigManager {

    /**
     * The adapter's config, or the default one when there is no adapter or it gives none.
     */
    public static SafeModeConfig getConfig() {
        // The adapter's getConfig is called on every call, and with no config a new default is
        // made each time, so edits to a returned default never last.
        final SafeModeAdapter adapter = SafeModeAdapterManager.getInstance();
        final SafeModeConfig config = adapter == null ? null : adapter.getConfig();
        return config == null ? new SafeModeConfig() : config;
    }
}
