/*
 * Drives the safe mode and block screens end to end. After enough crash launches, the next launch
 * shows the safe mode screen, whose button starts RestartActivity and clears the crash count. A
 * minimum version code set too high shows the upgrade block screen instead, unless safe mode
 * applies. The tests also check RestartActivity in the restart process and the error logged when
 * the screen cannot be set up.
 */
package com.bytedance.safemode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import com.bytedance.safemode.block.BlockUpgradeActivity;
import com.bytedance.safemode.block.RestartActivity;
import com.bytedance.safemode.demo.DemoLaunch;
import com.bytedance.safemode.demo.MainActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

public class ScreenTest extends SafeModeTestCase {

    @Test
    public void safeModeScreenRunsRecovery() throws Exception {
        crashLaunches(3);
        final DemoLaunch.Launch launch = launch(false);
        // Three crash launches reach the threshold, so this fourth launch shows the safe mode
        // screen, whose text carries the count of 3.
        assertEquals(Arrays.asList("demo运行异常，已进入安全模式", "连续启动失败 3 次", "修复并重启"), launch.texts());

        clickButton(launch.activity);
        assertEquals(RestartActivity.class.getName(),
                shadowOf(launch.application).getNextStartedActivity().getComponent().getClassName());
        // The button resets the crash count to 0, and the next launch is then marked as a recovery
        // launch.
        assertEquals(0, SafeModeV4.getCrashCount());
        launch(false);
        assertTrue(SafeModeV4.isRecoveryLaunch());
    }

    @Test
    public void oldVersionIsBlockedUnlessSafeModeApplies() throws Exception {
        // A minimum version code of 2 blocks this build: mode 2 is entered, the block event is
        // recorded once and the upgrade screen is shown.
        RecordingAdapter.config.minVersionCode = 2;
        final DemoLaunch.Launch launch = launch(false);
        assertEquals(2, SafeModeV4.getCurrentMode());
        assertEquals(1, RecordingAdapter.events("sm_enter_blockmode").size());
        assertEquals(BlockUpgradeActivity.class, launch.activity.getClass());
        assertEquals(Arrays.asList("demo当前版本已停用，请升级到最新版本", "立即升级"), launch.texts());
        clickButton(launch.activity);
        final Intent upgrade = shadowOf(launch.application).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, upgrade.getAction());
        // The upgrade button opens the flavor's link with ACTION_VIEW.
        assertEquals("https://link.example/a10", upgrade.getDataString());

        RecordingAdapter.config.minVersionCode = 0;
        // Crashes are counted with the block lifted, then the block is restored; with three
        // crashes reached, safe mode (mode 1) wins over block mode (2).
        crashLaunches(3);
        RecordingAdapter.config.minVersionCode = 2;
        launch(false);
        assertEquals(1, SafeModeV4.getCurrentMode());
    }

    @Test
    public void restartActivityStartsTheAppAnew() throws Exception {
        // Posing as the restart process lets RestartActivity run; it finishes at once after
        // starting MainActivity with NEW_TASK and CLEAR_TASK, so the app starts in a new, cleared
        // task.
        setProcessName(PACKAGE + ":safemode_restart");
        final DemoLaunch.Launch launch = DemoLaunch.launch(false);
        final ActivityController<Activity> restart = DemoLaunch.startActivity(
                new Intent().setClassName(PACKAGE, RestartActivity.class.getName()));
        assertEquals(RestartActivity.class, restart.get().getClass());
        assertTrue(restart.get().isFinishing());
        final Intent started = shadowOf(launch.application).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                started.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

    @Test
    public void uiInitFailsWithoutFlavorInfoInSafeMode() throws Exception {
        // A threshold of 0 sends the first launch into safe mode. Clearing FLAG_DEBUGGABLE lets
        // init go past the unregistered-package check. The package has no flavor info, so the UI
        // fails to set up, an error is logged, and the mode stays 1.
        RecordingAdapter.config.safeModeCrashCount = 0;
        final ApplicationInfo appInfo = bindAs("com.example.nolabel");
        appInfo.flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        DemoLaunch.newProcess();
        SafeModeV4.init(false, RecordingAdapter.class);
        assertEquals(1, SafeModeV4.getCurrentMode());
        boolean logged = false;
        // Any matching ERROR entry counts, wherever it falls among the tag's logs.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SafeModeV4")) {
            logged |= item.type == Log.ERROR && item.msg.equals("[-]major fault: ui init fail");
        }
        assertTrue(logged);
    }
}
