package com.bytedance.safemode;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.util.Pair;

import com.bytedance.safemode.adapter.HostProviderCallback;
import com.bytedance.safemode.adapter.SafeModeAdapter;
import com.bytedance.safemode.adapter.SafeModeAdapterManager;
import com.bytedance.safemode.block.BlockUpdateStatusManager;
import com.bytedance.safemode.block.RestartActivity;
import com.bytedance.safemode.boot.ProcessManager;
import com.bytedance.safemode.boot.SafeModeActivity;
import com.bytedance.safemode.config.SafeModeConfig;
import com.bytedance.safemode.config.SafeModeConfigManager;
import com.bytedance.safemode.detect.AnrDetectManager;
import com.bytedance.safemode.detect.CrashDetectManager;
import com.bytedance.safemode.detect.CrashInfo;
import com.bytedance.safemode.detect.CrashStatusManager;
import com.bytedance.safemode.empty.EmptyBroadcastReceiver;
import com.bytedance.safemode.empty.EmptyContentProvider;
import com.bytedance.safemode.empty.EmptyService;
import com.bytedance.safemode.linker.NativeLinker;
import com.bytedance.safemode.recovery.RecoveryManager;
import com.bytedance.safemode.redirect.ActivityThreadHelper;
import com.bytedance.safemode.redirect.RedirectManager;
import com.bytedance.safemode.redirect.component.InternalApplication;
import com.bytedance.safemode.resource.SafeModeFlavorHelper;
import com.bytedance.safemode.standalone.EarlyContext;
import com.bytedance.safemode.standalone.NanoStorage;
import com.bytedance.safemode.standalone.SafeModeStorage;
import com.bytedance.safemode.standalone.SafeModeStorageImpl;
import com.bytedance.safemode.track.TrackManager;
import com.bytedance.safemode.ui.UiManager;
import com.bytedance.safemode.ui.installer.ApkFileProvider;
import com.bytedance.safemode.version.VersionManager;

import java.lang.reflect.Method;
import java.util.ArrayList;

import org.json.JSONObject;

public class SafeModeV4 {
    private static final String TAG = "SafeModeV4";

    /**
     * Stored only after initBasic succeeds, so a process that fails basic init reports false from
     * isUseLegacyRedirect.
     */
    private static volatile boolean sUseLegacyRedirect = false;

    /**
     * Set only once the config is enabled. It gates every callback and most of the public API,
     * while sInitInvoked is set at the start of any attempt.
     */
    private static volatile boolean sInitialized = false;
    /**
     * Run-once guard for onAppComponentFactoryConstruct; the fields up to
     * sAppFactoryInstantiateClassLoader guard the other callbacks the same way.
     */
    private static volatile boolean sAppFactoryInit = false;
    private static volatile boolean sInitInvoked = false;

    /**
     * Filled by initBasic from the adapter's legacy list; a non-null value is what marks a host
     * redirect process.
     */
    private static volatile Class<? extends Application> sHostCustomRedirectApplication;

    private static volatile boolean sApplicationAttach = false;
    private static volatile boolean sApplicationAttached = false;
    private static volatile boolean sBootFinish = false;
    private static volatile boolean sAppFactoryInstantiateClassLoader = false;
    // 0 = normal, 1 = safe mode, 2 = block mode
    private static volatile int sCurrentMode = 0;

    /**
     * Steps run in order, and the first failure returns false, which stops initInternal before any
     * mode or manager is set up.
     */
    private static boolean initBasic(Class<? extends SafeModeAdapter> clazz,
                                     boolean legacyRedirect) {
        if (!NativeBridge.init()) {
            Log.e(TAG, "[-]major fault: native bridge init fail");
            return false;
        }

        if (!ProcessManager.init()) {
            Log.e(TAG, "[-]major fault: process init fail");
            return false;
        }

        if (!SafeModeAdapterManager.loadAdapter(clazz)) {
            Log.e(TAG, "[-]major fault: load adapter error");
            return false;
        }

        if (legacyRedirect) {
            final String currentProcess = ProcessManager.getCurrentProcessName();

            final ArrayList<Pair<String, Class<Application>>> list =
                    SafeModeAdapterManager.getInstance().getRedirectApplicationLegacy();

            if (list != null) {
                for (int i = 0; i < list.size(); i++) {
                    final Pair<String, Class<Application>> item = list.get(i);
                    // Matching uses a substring test and the loop never breaks, so the last
                    // matching entry wins. With entries "a" and "a:b" and process "a:b", both
                    // match and the class of "a:b" is kept.
                    if (item.first != null && currentProcess.contains(item.first)) {
                        Log.i(TAG, "[+]host require redirect application on process: " + currentProcess);
                        sHostCustomRedirectApplication = item.second;
                    }
                }
            }
        }

        // Only host redirect, main or reboot processes go on. Any other process returns false
        // here, so sInitialized stays false and all later callbacks are ignored.
        if (sHostCustomRedirectApplication != null) {
            // pass through
        } else if (isMainProcess() || isRebootProcess()) {
            // pass through
        } else {
            Log.i(TAG, "not main process, skip:" + ProcessManager.getCurrentProcessName());
            return false;
        }

        // Storage is set up only in the main process; reboot and host redirect processes skip it.
        if (isMainProcess()) {
            if (!NanoStorage.init()) {
                Log.e(TAG, "[-]major fault: storage init fail");
                return false;
            }
        }

        return true;
    }

    /**
     * On API 28 and above legacyRedirect must be false, and below it must be true. For example,
     * SDK 28 with legacyRedirect true gives redirectRequireCheck true, which throws in debug
     * builds and returns false in release builds.
     */
    private static boolean checkAsserts(boolean legacyRedirect) {
        final boolean appDebug = ActivityThreadHelper.isAppDebug();

        final boolean redirectRequireCheck;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            redirectRequireCheck = legacyRedirect;
        } else {
            redirectRequireCheck = !legacyRedirect;
        }

        if (redirectRequireCheck) {
            if (appDebug) {
                throw new RuntimeException("[-]safemode init env damaged!");
            } else {
                Log.e(TAG, "[-]safemode init env damaged!");
                return false;
            }
        }

        // Debug builds also fail hard when the package has no known flavor info; release builds
        // skip this check.
        if (appDebug) {
            if (SafeModeFlavorHelper.getKnownFlavorInfo() == null) {
                throw new RuntimeException("[-]app: " +
                        SafeModeFlavorHelper.getPackageName() + " not register");
            }
        }

        return true;
    }

    /**
     * Catches every Throwable so a failed init is only logged and never reaches the caller.
     */
    public static synchronized void init(boolean legacyRedirect,
                                         Class<? extends SafeModeAdapter> adapterClazz) {
        try {
            initInternal(legacyRedirect, adapterClazz);
        } catch (Throwable e) {
            Log.e(TAG, "init error", e);
        }
    }

    private static synchronized void initInternal(boolean legacyRedirect,
                                                  Class<? extends SafeModeAdapter> adapterClazz) {
        // Because sInitInvoked is set before any check, an attempt that returned early is never
        // retried within the process.
        if (sInitialized || sInitInvoked) {
            return;
        }

        sInitInvoked = true;

        Log.d(TAG, "init, legacy=" + legacyRedirect);

        if (!initBasic(adapterClazz, legacyRedirect)) {
            return;
        }

        // Set before the reboot and host redirect branches, so those processes also report the
        // chosen flag.
        sUseLegacyRedirect = legacyRedirect;

        // Reboot and host redirect processes only start redirection. They skip the asserts and the
        // config and leave sInitialized false.
        if (isRebootProcess()) {
            Log.i(TAG, "reboot process");
            initRebootProcess();
            return;
        }

        if (isHostRedirectProcess()) {
            Log.i(TAG, "host custom redirect process(legacy only)");
            initHostRedirectProcess();
            return;
        }

        if (!checkAsserts(legacyRedirect)) {
            Log.e(TAG, "[-]checkAsserts fail");
            return;
        }

        final SafeModeConfig config = SafeModeConfigManager.getConfig();

        if (!config.enable) {
            Log.i(TAG, "safemode not enable");
            return;
        }

        // Set before the managers start. Their failures are only logged, so sInitialized being
        // true does not mean every manager came up.
        sInitialized = true;

        if (!VersionManager.init()) {
            Log.e(TAG, "[-]major fault: app version fail");
        }

        if (!SafeModeAdapterManager.init(adapterClazz)) {
            Log.e(TAG, "[-]major fault: adapter init fail");
        }

        // Safe mode takes priority over block mode; if neither applies, the mode stays 0 (normal).
        if (CrashStatusManager.isCurrentLaunchSafeMode()) {
            Log.i(TAG, "[+]enter safe mode");
            sCurrentMode = 1;
        } else if (BlockUpdateStatusManager.needBlockAppLaunch()) {
            Log.i(TAG, "[+]enter block mode");
            sCurrentMode = 2;
        }

        // Must follow the mode choice, since trackLaunch returns at once for mode 0.
        trackLaunch();

        // Each manager failure is logged and init goes on to the next one.
        if (!CrashDetectManager.init()) {
            Log.e(TAG, "[-]major fault: crash detect fail");
        }

        if (!RedirectManager.init()) {
            Log.e(TAG, "[-]major fault: redirect fail");
        }

        if (!UiManager.init()) {
            Log.e(TAG, "[-]major fault: ui init fail");
        }

        if (!RecoveryManager.init()) {
            Log.e(TAG, "[-]major fault: recovery init fail");
        }
    }

    /**
     * Mode 2 is stored here, but getRedirectActivity checks isRebootProcess first, so the reboot
     * process never reaches the block activity branch.
     */
    private static void initRebootProcess() {
        sCurrentMode = 2;

        if (!RedirectManager.init()) {
            Log.e(TAG, "[-]major fault: redirect fail");
        }
    }

    /**
     * With mode 2, getRedirectActivity returns the block upgrade activity in this process.
     */
    private static void initHostRedirectProcess() {
        sCurrentMode = 2;

        if (!RedirectManager.init()) {
            Log.e(TAG, "[-]major fault: redirect fail");
        }
    }

    public static boolean isRecoveryLaunch() {
        return RecoveryManager.isRecoveryLaunch();
    }

    public static boolean isMainProcess() {
        return ProcessManager.isMainProcess();
    }

    public static boolean isRebootProcess() {
        return ProcessManager.isRestartProcess();
    }

    public static Class<? extends Application> getHostCustomRedirectApplication() {
        return sHostCustomRedirectApplication;
    }

    public static boolean isHostRedirectProcess() {
        return sHostCustomRedirectApplication != null;
    }

    public static SafeModeStorage getStorage() {
        return SafeModeStorageImpl.getInstance();
    }

    public static HostProviderCallback getProviderCallback() {
        return SafeModeAdapterManager.getProviderCallback();
    }

    public static Activity getSafeModeActivity() {
        return new SafeModeActivity();
    }

    /**
     * A reboot process gets a new RestartActivity only when the requested name equals that class
     * name, and null for any other name. Elsewhere mode 1 gives the safe mode activity and mode 2
     * the block activity. Mode 0 logs a warning with a stack trace and still returns the safe mode
     * activity.
     */
    public static Activity getRedirectActivity(String activity) {
        if (isRebootProcess()) {
            if (RestartActivity.class.getName().equals(activity)) {
                return new RestartActivity();
            } else {
                return null;
            }
        } else if (getCurrentMode() == 1) {
            return getSafeModeActivity();
        } else if (getCurrentMode() == 2) {
            return BlockUpdateStatusManager.getBlockUpgradeActivity();
        } else {
            Log.w(TAG, "unknown redirect mode:" + getCurrentMode(), new Throwable());
            return getSafeModeActivity();
        }
    }

    public static Application getSafeModeApplication() {
        return new InternalApplication();
    }

    public static Service getEmptyService() {
        return new EmptyService();
    }

    public static BroadcastReceiver getEmptyBroadcastReceiver() {
        return new EmptyBroadcastReceiver();
    }

    public static ContentProvider getEmptyContentProvider() {
        return new EmptyContentProvider();
    }

    public static Class<?> getApkFileProviderClazz() {
        return ApkFileProvider.class;
    }

    public static boolean isUseLegacyRedirect() {
        return sUseLegacyRedirect;
    }

    public static Context getContext() {
        return EarlyContext.getInstance();
    }

    /**
     * Calls the non-public Application.attach(Context) by reflection so the new instance gets the
     * early context as its base. If that fails, the error is logged and the unattached instance is
     * still returned.
     */
    public static Application createAttachedEmptyApplication() {
        final Context context = getContext();
        final Application application = new Application();

        try {
            final Method attach = Application.class.getDeclaredMethod("attach", Context.class);
            attach.setAccessible(true);
            attach.invoke(application, context);
        } catch (Throwable e) {
            Log.e(TAG, "attach context on fake application fail", e);
        }

        return application;
    }

    public static int getCurrentMode() {
        return sCurrentMode;
    }


    // callback
    public static synchronized void onAppComponentFactoryConstruct(String kind) {
        // Calls made before a full init, or repeated calls, return without forwarding.
        if (!sInitialized || sAppFactoryInit) {
            return;
        }

        sAppFactoryInit = true;

        Log.d(TAG, "onAppComponentFactoryConstruct: " + kind);

        RedirectManager.onAppComponentFactoryConstruct(kind);
    }

    public static synchronized void onInstantiateClassLoader() {
        if (!sInitialized || sAppFactoryInstantiateClassLoader) {
            return;
        }

        sAppFactoryInstantiateClassLoader = true;

        Log.d(TAG, "onInstantiateClassLoader");

        RedirectManager.onInstantiateClassLoader();
    }

    /**
     * EarlyContext is handed the context before the version and recovery managers are notified.
     */
    public static synchronized void onApplicationAttach(Context context, Application application) {
        if (!sInitialized || sApplicationAttach) {
            return;
        }

        sApplicationAttach = true;

        Log.d(TAG, "onApplicationAttach");

        EarlyContext.onApplicationAttach(context);
        VersionManager.onApplicationAttach(context);
        RecoveryManager.onApplicationAttach(context, application);
    }

    public static synchronized void onApplicationAttached(Context context, Application application) {
        if (!sInitialized || sApplicationAttached) {
            return;
        }

        sApplicationAttached = true;

        Log.d(TAG, "onApplicationAttached");

        RecoveryManager.onApplicationAttached(context, application);
        AnrDetectManager.onApplicationAttached(application);
    }

    public static synchronized void onApplicationBootFinish() {
        if (!sInitialized || sBootFinish) {
            return;
        }

        sBootFinish = true;

        Log.d(TAG, "onApplicationBootFinish");

        // sBootFinish is already set at this point, so with a null adapter the boot-finish steps
        // are skipped for the rest of the process.
        if (getSafeModeAdapter() == null) {
            Log.e(TAG, "safemode adapter null!", new Throwable());
            return;
        }

        CrashStatusManager.onBootFinish();
        CrashDetectManager.onBootFinish();
        RecoveryManager.onBootFinish(getContext());
        VersionManager.onBootFinish();
    }

    // public api
    public static CrashInfo getLastCrashInfo() {
        // Returns null before a full init instead of asking the crash manager.
        if (!sInitialized) {
            return null;
        }

        return CrashDetectManager.getLastCrashInfo();
    }

    /**
     * Clears crash, recovery and UI state through resetSafeMode, then notifies the native linker.
     */
    public static synchronized void onAppUpdated() {
        if (!sInitialized) {
            return;
        }

        Log.i(TAG, "onAppUpdated, reset all status");

        resetSafeMode();
        NativeLinker.onAppUpdated();
    }

    public static SafeModeAdapter getSafeModeAdapter() {
        return SafeModeAdapterManager.getInstance();
    }

    public static SafeModeConfig getSafeModeConfig() {
        return SafeModeConfigManager.getConfig();
    }

    public static boolean isAppForeground() {
        return AnrDetectManager.isForeground();
    }

    /**
     * Ignored until a full init; otherwise forwarded to the crash manager.
     */
    public static synchronized void onExternalCrashProviderInstalled() {
        if (!sInitialized) {
            return;
        }

        CrashDetectManager.onExternalCrashProviderInstalled();
    }

    /**
     * Crashes reported before a full init are dropped.
     */
    public static synchronized void onCrashDetected(int crashType, String crashDump) {
        if (!sInitialized) {
            return;
        }

        CrashDetectManager.onExternalCrashDetected(crashType, crashDump);
    }

    /**
     * Forwards to the recovery manager as an option click, only after a full init.
     */
    public static synchronized void applyRecovery(Context context) {
        if (!sInitialized) {
            return;
        }

        RecoveryManager.onOptClick(context);
    }

    /**
     * Not gated by sInitialized; it reads the crash status manager directly.
     */
    public static long getCrashCount() {
        return CrashStatusManager.getCrashCount();
    }

    // reset crash, recovery and ui status
    @Deprecated
    public static void resetSafeMode() {
        // Neither gated by sInitialized nor synchronized; onAppUpdated calls it while holding the
        // class lock.
        Log.i(TAG, "safemode reset");
        CrashDetectManager.reset();
        RecoveryManager.reset();
        CrashStatusManager.reset();
        UiManager.reset();
    }

    /**
     * Unlike the other callbacks, this one has no init or run-once guard and always forwards.
     */
    public static synchronized void onInstallProvider() {
        RedirectManager.onInstallProvider();
    }

    public static void onRecoveryApplied() {
        // Passes null as the argument to the recovery manager.
        RecoveryManager.onRecoveryApplied(null);
    }

    /**
     * Sends one launch event for safe or block mode. For example, mode 1 with 3 recorded crashes
     * sends "sm_enter_safemode" with crash_count 3, plus the last crash type and dump when one
     * exists.
     */
    private static void trackLaunch() {
        final int mode = getCurrentMode();

        if (mode == 0) {
            return;
        }

        final JSONObject jsonObject = new JSONObject();

        // A failure while filling the JSON is swallowed, so the event is still sent with whatever
        // fields were already added.
        try {
            jsonObject.put("crash_count", getCrashCount());

            final CrashInfo crashInfo = CrashDetectManager.getLastCrashInfo();
            if (crashInfo != null) {
                jsonObject.put("last_crash_type", crashInfo.crashType);
                jsonObject.put("last_crash_dump", crashInfo.crashDump);
            }
        } catch (Throwable ignored) {

        }

        if (mode == 1) {
            TrackManager.getInstance().trackEvent("sm_enter_safemode", jsonObject);
        } else if (mode == 2) {
            TrackManager.getInstance().trackEvent("sm_enter_blockmode", jsonObject);
        }
    }
}
