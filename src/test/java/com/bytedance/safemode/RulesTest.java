/*
 * Checks library rules that need no launch: NanoStorage refuses every operation until its init
 * succeeds, the adapter manager rejects a null class and the SafeModeAdapter type itself, and a
 * null adapter config falls back to defaults. Each test runs in the fresh process its base class
 * leaves, with RecordingAdapter's static state reset.
 */
package com.bytedance.safemode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.bytedance.safemode.adapter.SafeModeAdapter;
import com.bytedance.safemode.adapter.SafeModeAdapterManager;
import com.bytedance.safemode.config.SafeModeConfig;
import com.bytedance.safemode.demo.DemoAdapter;
import com.bytedance.safemode.demo.DemoLaunch;
import com.bytedance.safemode.standalone.NanoStorage;

import org.junit.Test;

public class RulesTest extends SafeModeTestCase {

    @Test
    public void storageWorksOnlyAfterInit() throws Exception {
        // A new process with no NanoStorage.init must give false on write and remove and null on
        // read, rather than throwing.
        DemoLaunch.newProcess();
        assertFalse(NanoStorage.write("key", "value"));
        assertNull(NanoStorage.read("key"));
        assertFalse(NanoStorage.remove("key"));

        assertTrue(NanoStorage.init());
        assertTrue(NanoStorage.write("key", "old"));
        assertTrue(NanoStorage.write("key", "new"));
        assertEquals("new", NanoStorage.read("key"));
        // The key written through NanoStorage is not returned as a long by SafeModeV4's storage,
        // so getLong hands back the default 7.
        assertEquals(7, SafeModeV4.getStorage().getLong("key", 7));
        assertTrue(NanoStorage.remove("key"));
        assertNull(NanoStorage.read("key"));
    }

    @Test
    public void adapterLoadFailsWithoutUsableClass() {
        // Failed loads leave no adapter behind, so both the instance and the provider callback
        // stay null.
        assertFalse(SafeModeAdapterManager.loadAdapter(null));
        assertFalse(SafeModeAdapterManager.loadAdapter(SafeModeAdapter.class));
        assertNull(SafeModeAdapterManager.getInstance());
        assertNull(SafeModeV4.getProviderCallback());

        assertTrue(SafeModeAdapterManager.init(DemoAdapter.class));
        final SafeModeAdapter demo = SafeModeAdapterManager.getInstance();
        // A second init with the same class keeps the existing instance, as assertSame shows,
        // while init with a different class replaces it.
        assertTrue(SafeModeAdapterManager.init(DemoAdapter.class));
        assertSame(demo, SafeModeAdapterManager.getInstance());
        assertTrue(SafeModeAdapterManager.init(RecordingAdapter.class));
        assertTrue(SafeModeAdapterManager.getInstance() instanceof RecordingAdapter);
    }

    @Test
    public void missingConfigIsTheDefault() {
        // A null config from the adapter must yield the defaults: enabled, a threshold of 3
        // crashes and no minimum version code.
        RecordingAdapter.config = null;
        SafeModeAdapterManager.loadAdapter(RecordingAdapter.class);
        final SafeModeConfig config = SafeModeV4.getSafeModeConfig();
        assertTrue(config.enable);
        assertEquals(3, config.safeModeCrashCount);
        assertEquals(0, config.minVersionCode);
    }
}
