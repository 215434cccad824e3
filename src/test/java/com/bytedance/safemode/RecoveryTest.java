/*
 * Checks the paths that clear safe mode's crash state: a recovery chosen on the safe mode screen,
 * a version code change seen at launch, and an update reported by the host. Each test first drives
 * three crashed launches so the next launch enters safe mode. It then checks the count, the last
 * crash, the cache or safemode_lib files, and the tracked events after the reset.
 */
package com.bytedance.safemode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;

import com.bytedance.safemode.block.RestartActivity;
import com.bytedance.safemode.demo.DemoApplication;
import com.bytedance.safemode.demo.DemoLaunch;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

public class RecoveryTest extends SafeModeTestCase {

    @Test
    public void recoveryLaunchStartsFromEmptyCache() throws Exception {
        crashLaunches(3);
        final DemoLaunch.Launch safe = launch(false);
        // applyRecovery clears the count and last crash at once and starts RestartActivity from
        // the safe mode activity.
        SafeModeV4.applyRecovery(safe.activity);
        assertEquals(RestartActivity.class.getName(),
                shadowOf(safe.application).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, SafeModeV4.getCrashCount());
        assertNull(SafeModeV4.getLastCrashInfo());
        // Made in the cache after recovery is chosen, so the next launch can show that the cache
        // dir is wiped.
        final File cached = new File(safe.application.getCacheDir(), "images/cached.png");
        assertTrue(cached.getParentFile().mkdirs() && cached.createNewFile());

        final DemoLaunch.Launch recovery = launch(false);
        assertEquals(0, SafeModeV4.getCurrentMode());
        assertEquals(DemoApplication.class, recovery.application.getClass());
        // The recovery launch runs in mode 0 with the host's own Application, is flagged as
        // recovery, and tracks sm_recovery_launch and sm_recovery_applied once each.
        assertTrue(SafeModeV4.isRecoveryLaunch());
        assertFalse(cached.getParentFile().exists());
        assertEquals(1, RecordingAdapter.events("sm_recovery_launch").size());
        assertEquals(1, RecordingAdapter.events("sm_recovery_applied").size());
        // A second onRecoveryApplied adds no second sm_recovery_applied event.
        SafeModeV4.onRecoveryApplied();
        assertEquals(1, RecordingAdapter.events("sm_recovery_applied").size());
    }

    @Test
    public void newVersionResetsStatusAndNativeLibraries() throws Exception {
        crashLaunches(3);
        final File lib = nativeLibraryCopy();
        launch(false);
        assertEquals(1, SafeModeV4.getCurrentMode());
        assertTrue(lib.exists());

        final PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // Sets the installed code to 2 so it differs from the stored one; the next launch then
        // leaves safe mode and deletes the safemode_lib directory.
        shadowOf(pm).getInternalMutablePackageInfo(PACKAGE).setLongVersionCode(2);
        launch(false);
        assertEquals(0, SafeModeV4.getCurrentMode());
        assertEquals(0, SafeModeV4.getCrashCount());
        assertNull(SafeModeV4.getLastCrashInfo());
        assertFalse(lib.getParentFile().exists());
    }

    @Test
    public void hostReportedUpdateResetsStatus() throws Exception {
        crashLaunches(3);
        SafeModeV4.applyRecovery(launch(false).activity);
        // Recovery launches that crash keep the flag.
        crashLaunches(3);
        // This launch enters safe mode yet still reports a recovery launch.
        launch(false);
        assertTrue(SafeModeV4.isRecoveryLaunch());
        final File lib = nativeLibraryCopy();
        // A host-reported update clears the state at once, without a new launch, and removes the
        // safemode_lib copies.
        SafeModeV4.onAppUpdated();
        assertEquals(0, SafeModeV4.getCrashCount());
        assertNull(SafeModeV4.getLastCrashInfo());
        assertFalse(lib.getParentFile().exists());
        // The first launch after the update no longer counts as a recovery launch.
        launch(false);
        assertFalse(SafeModeV4.isRecoveryLaunch());
    }

    /**
     * Creates an empty library file under dataDir/safemode_lib, so a test can check that a reset
     * deletes the whole directory.
     */
    private static File nativeLibraryCopy() throws Exception {
        final File lib = new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir,
                "safemode_lib/libold.so");
        assertTrue(lib.getParentFile().mkdirs() && lib.createNewFile());
        return lib;
    }
}
