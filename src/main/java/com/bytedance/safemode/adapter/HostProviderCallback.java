package com.bytedance.safemode.adapter;

/**
 * Callback the host hands in through its adapter for its providers. Safe mode only hands it on.
 */
public interface HostProviderCallback {
}
