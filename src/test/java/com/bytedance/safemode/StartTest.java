/*
 * Checks how SafeModeV4.init decides whether to act. A normal main-process launch stays in mode 0
 * and keeps host storage across processes, while a disabled config or a non-main process skips the
 * crash check. The restart process runs an internal application that serves only RestartActivity.
 * A debuggable app stops init when it logs an env-damaged or unregistered-package error. Flavor
 * lookup is checked for a listed package and for the fallback given to an unlisted one.
 */
package com.bytedance.safemode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.util.Log;

import com.bytedance.safemode.block.RestartActivity;
import com.bytedance.safemode.demo.DemoAdapter;
import com.bytedance.safemode.demo.DemoApplication;
import com.bytedance.safemode.demo.DemoLaunch;
import com.bytedance.safemode.demo.MainActivity;
import com.bytedance.safemode.redirect.component.InternalApplication;
import com.bytedance.safemode.resource.FlavorInfo;
import com.bytedance.safemode.resource.SafeModeFlavorHelper;
import com.bytedance.safemode.ui.installer.ApkFileProvider;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

public class StartTest extends SafeModeTestCase {

    @Test
    public void normalLaunchInMainProcess() throws Exception {
        // DemoLaunch.launch starts the host with its own DemoAdapter, unlike the base-class
        // launch, which uses RecordingAdapter.
        final DemoLaunch.Launch launch = DemoLaunch.launch(false);
        assertEquals(0, SafeModeV4.getCurrentMode());
        assertTrue(SafeModeV4.isMainProcess());
        assertEquals(DemoApplication.class, launch.application.getClass());
        assertEquals(Arrays.asList("demo"), launch.texts());
        assertTrue(SafeModeV4.getSafeModeAdapter() instanceof DemoAdapter);
        final PackageManager pm = launch.application.getPackageManager();
        // In a normal launch the APK file provider component is left disabled.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                pm.getComponentEnabledSetting(new ComponentName(launch.application, ApkFileProvider.class)));
        // Written in this process and read back after the new process below, which shows that host
        // storage survives a process restart.
        SafeModeV4.getStorage().putString("host_key", "kept");

        launch(false);
        assertEquals("kept", SafeModeV4.getStorage().getString("host_key", null));
        // The second launch used RecordingAdapter, so the config and the provider callback are
        // exactly its instances.
        assertSame(RecordingAdapter.config, SafeModeV4.getSafeModeConfig());
        assertSame(RecordingAdapter.CALLBACK, SafeModeV4.getProviderCallback());
    }

    @Test
    public void disabledConfigStopsInit() throws Exception {
        crashLaunches(3);
        // With enable false, init stops even at three crashes: the launch is normal, no crash info
        // is read, and boot finish leaves the count at 3.
        RecordingAdapter.config.enable = false;
        final DemoLaunch.Launch launch = launch(false);
        assertEquals(0, SafeModeV4.getCurrentMode());
        assertEquals(MainActivity.class, launch.activity.getClass());
        // Boot finish did not reset the count.
        assertEquals(3, SafeModeV4.getCrashCount());
        assertNull(SafeModeV4.getLastCrashInfo());
    }

    @Test
    public void otherProcessIsSkipped() throws Exception {
        crashLaunches(3);
        // A name with a suffix after the package is not the main process, so the three crashes do
        // not lead to safe mode.
        setProcessName(PACKAGE + ":push");
        final DemoLaunch.Launch launch = launch(false);
        assertFalse(SafeModeV4.isMainProcess());
        assertEquals(0, SafeModeV4.getCurrentMode());
        assertEquals(MainActivity.class, launch.activity.getClass());
        assertNull(SafeModeV4.getLastCrashInfo());
    }

    @Test
    public void restartProcessServesOnlyRestartActivity() throws Exception {
        // The restart process runs in mode 2 with InternalApplication and hands out a redirect
        // activity only for RestartActivity; MainActivity gives null.
        setProcessName(PACKAGE + ":safemode_restart");
        final DemoLaunch.Launch launch = DemoLaunch.launch(false);
        assertTrue(SafeModeV4.isRebootProcess());
        assertEquals(2, SafeModeV4.getCurrentMode());
        assertEquals(InternalApplication.class, launch.application.getClass());
        assertTrue(SafeModeV4.getRedirectActivity(RestartActivity.class.getName()) instanceof RestartActivity);
        assertNull(SafeModeV4.getRedirectActivity(MainActivity.class.getName()));
        // Storage in this process does not keep writes, so the value reads back as null.
        SafeModeV4.getStorage().putString("host_key", "lost");
        assertNull(SafeModeV4.getStorage().getString("host_key", null));
    }

    @Test
    public void checkAssertsStopInitInDebuggableApp() throws Exception {
        crashLaunches(3);
        DemoLaunch.newProcess();
        // This init is refused with the env-damaged error, so the mode stays 0 and boot finish
        // leaves the crash count of 3 untouched.
        SafeModeV4.init(true, DemoAdapter.class);
        SafeModeV4.onApplicationBootFinish();
        assertEquals(0, SafeModeV4.getCurrentMode());
        assertEquals(3, SafeModeV4.getCrashCount());
        assertInitError("[-]safemode init env damaged!");

        DemoLaunch.newProcess();
        // An unregistered package in this debuggable app stops init before any crash info is read.
        bindAs("com.example.unregistered");
        SafeModeV4.init(false, DemoAdapter.class);
        assertEquals(0, SafeModeV4.getCurrentMode());
        assertNull(SafeModeV4.getLastCrashInfo());
        assertInitError("[-]app: com.example.unregistered not register");
    }

    private static void assertInitError(String message) {
        // Only the last SafeModeV4 entry is checked, so the init error must be the most recent
        // message under that tag.
        final ShadowLog.LogItem last = ShadowLog.getLogsForTag("SafeModeV4").get(
                ShadowLog.getLogsForTag("SafeModeV4").size() - 1);
        assertEquals(Log.ERROR, last.type);
        assertEquals("init error", last.msg);
        assertEquals(message, last.throwable.getMessage());
    }

    @Test
    public void flavorInfoForListedAndUnlistedPackage() throws Exception {
        DemoLaunch.launch(false);
        // Even with a null context, the lookup finds the demo's listed entry with its label and
        // link.
        final FlavorInfo demo = SafeModeFlavorHelper.getFlavorInfo(null);
        assertEquals("demo", demo.label);
        assertEquals("https://link.example/a10", demo.link);

        DemoLaunch.newProcess();
        // An unlisted package keeps its own package name but gets the demo label and a fallback
        // link, and that result is cached as the known flavor info.
        bindAs("com.example.unlisted");
        final FlavorInfo unlisted = SafeModeFlavorHelper.getFlavorInfo(RuntimeEnvironment.getApplication());
        assertEquals("com.example.unlisted", unlisted.pkgName);
        assertEquals("demo", unlisted.label);
        assertEquals("https://short.example/a1", unlisted.link);
        assertSame(unlisted, SafeModeFlavorHelper.getKnownFlavorInfo());
    }
}
