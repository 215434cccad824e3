/*
 * Shared Robolectric base for the safe mode tests. Its helpers start a fresh demo process, bind
 * it, initialize SafeModeV4 with RecordingAdapter and launch the demo host, in that order. Other
 * helpers rewrite the current ActivityThread's bound-application data by reflection so the process
 * can pose as another process name or package. These must run before the init or launch that reads
 * that data.
 */
package com.bytedance.safemode;

import android.app.Activity;
import android.app.ActivityThread;
import android.content.pm.ApplicationInfo;
import android.view.ViewGroup;

import com.bytedance.safemode.demo.DemoLaunch;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Each test starts from a new process, and leaves none behind for Robolectric's next start. */
@RunWith(RobolectricTestRunner.class)
public abstract class SafeModeTestCase {
    static final String PACKAGE = "com.bytedance.safemode.demo";

    @After
    public void tearDown() throws Exception {
        DemoLaunch.newProcess();
        // RecordingAdapter keeps its config and events in statics that outlive the test instance,
        // so a config nulled or edited by one test would otherwise carry into the next.
        RecordingAdapter.reset();
    }

    /** A new bound process whose host starts safe mode with RecordingAdapter. */
    static void startProcess(boolean legacyRedirect) throws Exception {
        DemoLaunch.newProcess();
        DemoLaunch.bindApplication();
        // Init runs after binding and before the host launches, so the library sees the bound
        // process when it decides its mode.
        SafeModeV4.init(legacyRedirect, RecordingAdapter.class);
    }

    /** The demo host's launch in a new process, with RecordingAdapter as the host's adapter. */
    static DemoLaunch.Launch launch(boolean crash) throws Exception {
        startProcess(false);
        return DemoLaunch.start(crash);
    }

    /** Launches whose start crashes before boot finish. */
    static void crashLaunches(int crashes) throws Exception {
        for (int i = 0; i < crashes; i++) {
            // Each call is a whole new process whose start crashes before boot finish, so the
            // crash count grows by one per call; three calls reach the default threshold of 3.
            launch(true);
        }
    }

    /** Clicks the button of a safe mode screen: the last view of its layout. */
    static void clickButton(Activity activity) {
        // The content view's first child is the screen's own layout, and the button is taken to be
        // that layout's last child.
        final ViewGroup layout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        layout.getChildAt(layout.getChildCount() - 1).performClick();
    }

    static Object bindData() {
        // mBoundApplication holds the process's bind data, from which the process name and
        // application info are read.
        return ReflectionHelpers.getField(ActivityThread.currentActivityThread(), "mBoundApplication");
    }

    static void setProcessName(String processName) {
        ReflectionHelpers.setField(bindData(), "processName", processName);
    }

    /**
     * Binds the process as the main process of another package, with no LoadedApk and so no early
     * context: the bound application info is all the library can read.
     */
    static ApplicationInfo bindAs(String packageName) {
        final Object bindData = bindData();
        // The ApplicationInfo is copied before the package name changes, so the edit does not
        // touch the instance already held elsewhere.
        final ApplicationInfo appInfo = new ApplicationInfo(ReflectionHelpers.<ApplicationInfo>getField(bindData, "appInfo"));
        appInfo.packageName = packageName;
        ReflectionHelpers.setField(bindData, "appInfo", appInfo);
        ReflectionHelpers.setField(bindData, "info", null);
        setProcessName(packageName);
        return appInfo;
    }
}
