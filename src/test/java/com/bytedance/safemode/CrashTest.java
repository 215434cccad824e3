/*
 * Checks crash counting across simulated launches. Crashes before boot finish raise the count that
 * switches to safe mode, and boot finish resets it. Later crashes are only kept as the last crash,
 * and an external crash provider replaces the built-in handler. crashLaunches, launch and
 * startProcess come from SafeModeTestCase, and RecordingAdapter collects the tracked events.
 */
package com.bytedance.safemode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bytedance.safemode.demo.DemoLaunch;
import com.bytedance.safemode.detect.CrashInfo;

import org.json.JSONObject;
import org.junit.Test;

import java.util.List;

public class CrashTest extends SafeModeTestCase {

    @Test
    public void threeCrashedLaunchesMakeSafeMode() throws Exception {
        // Three crashed launches reach the threshold, so the next launch comes up in mode 1 and
        // tracks sm_enter_safemode once, carrying the count and the last crash's type and dump.
        crashLaunches(3);
        launch(false);
        assertEquals(1, SafeModeV4.getCurrentMode());
        final List<JSONObject> events = RecordingAdapter.events("sm_enter_safemode");
        assertEquals(1, events.size());
        assertEquals(3, events.get(0).getLong("crash_count"));
        assertEquals(CrashInfo.TYPE_JAVA, events.get(0).getInt("last_crash_type"));
        assertTrue(events.get(0).getString("last_crash_dump").contains("demo crash at start"));
    }

    @Test
    public void bootFinishResetsCountAndLaterCrashIsOnlyKept() throws Exception {
        crashLaunches(2);
        assertEquals(2, SafeModeV4.getCrashCount());
        // Right after a new process starts, the last crash reads null until the launch below.
        DemoLaunch.newProcess();
        assertNull(SafeModeV4.getLastCrashInfo());

        launch(false);
        // A launch that finishes boot resets the count to 0 but keeps the earlier crash info.
        assertEquals(0, SafeModeV4.getCrashCount());
        assertTrue(SafeModeV4.getLastCrashInfo().crashDump.contains("demo crash at start"));

        // A crash after boot goes through the default handler yet leaves the count at 0, replacing
        // only the stored last crash.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),
                new IllegalStateException("crash after boot"));
        assertEquals(0, SafeModeV4.getCrashCount());
        assertEquals(CrashInfo.TYPE_JAVA, SafeModeV4.getLastCrashInfo().crashType);
        assertTrue(SafeModeV4.getLastCrashInfo().crashDump.contains("crash after boot"));
    }

    @Test
    public void externalCrashProviderCountsInsteadOfOwnHandler() throws Exception {
        startProcess(false);
        // Once an external provider is registered, the demo's start adds no count and no last
        // crash.
        SafeModeV4.onExternalCrashProviderInstalled();
        DemoLaunch.start(true);
        assertEquals(0, SafeModeV4.getCrashCount());
        assertNull(SafeModeV4.getLastCrashInfo());

        // Only a crash reported here is counted, and it is stored with exactly the given type and
        // dump.
        SafeModeV4.onCrashDetected(CrashInfo.TYPE_NATIVE, "native dump");
        assertEquals(1, SafeModeV4.getCrashCount());
        assertEquals(CrashInfo.TYPE_NATIVE, SafeModeV4.getLastCrashInfo().crashType);
        assertEquals("native dump", SafeModeV4.getLastCrashInfo().crashDump);
    }

    @Test
    public void foregroundWhileAnActivityIsStarted() throws Exception {
        final DemoLaunch.Launch launch = DemoLaunch.launch(false);
        assertTrue(SafeModeV4.isAppForeground());
        // Stopping the only started activity takes the app out of the foreground.
        launch.controller.pause().stop();
        assertFalse(SafeModeV4.isAppForeground());
    }

    @Test
    public void resetSafeModeClearsCountAndLastCrash() throws Exception {
        crashLaunches(3);
        // After reset the next launch stays in mode 0, even though three crashes were recorded.
        SafeModeV4.resetSafeMode();
        assertEquals(0, SafeModeV4.getCrashCount());
        launch(false);
        assertEquals(0, SafeModeV4.getCurrentMode());
        assertNull(SafeModeV4.getLastCrashInfo());
    }
}
