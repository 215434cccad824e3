/*
 * Checks which components each kind of launch gets. After three crashes these are safe mode's
 * Application, activity, and empty service and receiver. It also covers provider filtering by the
 * adapter's white list, the legacy Instrumentation redirect in a host redirect process, the APK
 * provider's read-only access, and the empty components SafeModeV4 hands out. The ActivityThread's
 * bind data is read and written by reflection to set and inspect the provider list.
 */
package com.bytedance.safemode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityThread;
import android.app.AppComponentFactory;
import android.app.Application;
import android.app.Instrumentation;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Pair;

import com.bytedance.safemode.block.BlockUpgradeActivity;
import com.bytedance.safemode.boot.SafeModeActivity;
import com.bytedance.safemode.demo.DemoLaunch;
import com.bytedance.safemode.empty.EmptyBroadcastReceiver;
import com.bytedance.safemode.empty.EmptyService;
import com.bytedance.safemode.redirect.component.InternalApplication;
import com.bytedance.safemode.redirect.component.RedirectInstrumentation;
import com.bytedance.safemode.ui.installer.ApkFileProvider;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RedirectTest extends SafeModeTestCase {

    /** An Application the host names for its redirect process. */
    public static class HostRedirectApplication extends Application {
    }

    @Test
    public void safeModeLaunchCreatesSafeModeComponents() throws Exception {
        // Three crashed launches make the next launch a safe mode launch.
        crashLaunches(3);
        final DemoLaunch.Launch launch = launch(false);
        assertEquals(InternalApplication.class, launch.application.getClass());
        assertEquals(SafeModeActivity.class, launch.activity.getClass());
        final AppComponentFactory factory = ReflectionHelpers.getField(
                ReflectionHelpers.getField(bindData(), "info"), "mAppComponentFactory");
        final ClassLoader cl = getClass().getClassLoader();
        assertEquals(EmptyService.class, factory.instantiateService(cl, "com.example.PushService", null).getClass());
        assertEquals(EmptyBroadcastReceiver.class,
                factory.instantiateReceiver(cl, "com.example.PushReceiver", null).getClass());
    }

    @Test
    public void providersAreFilteredInSafeModeOnly() throws Exception {
        // Only KeptProvider is white-listed; the provider list is set again before each launch,
        // since a launch changes it.
        RecordingAdapter.providerWhiteList = new String[] {"com.example.KeptProvider"};
        setProviders();
        final DemoLaunch.Launch normal = launch(false);
        // A normal launch keeps both host providers but drops ApkFileProvider and leaves it
        // disabled.
        assertEquals(Arrays.asList("com.example.KeptProvider", "com.example.DroppedProvider"), providerNames());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, apkProviderState(normal.application));

        crashLaunches(3);
        setProviders();
        final DemoLaunch.Launch safe = launch(false);
        // In safe mode ApkFileProvider is kept and enabled, and only white-listed host providers
        // remain, so DroppedProvider is gone.
        assertEquals(Arrays.asList(ApkFileProvider.class.getName(), "com.example.KeptProvider"), providerNames());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, apkProviderState(safe.application));
    }

    /**
     * Lists ApkFileProvider and two host providers in a fixed order, so the filtered order can be
     * asserted exactly.
     */
    private static void setProviders() {
        final List<ProviderInfo> providers = new ArrayList<>();
        for (String name : new String[] {ApkFileProvider.class.getName(), "com.example.KeptProvider",
                "com.example.DroppedProvider"}) {
            final ProviderInfo info = new ProviderInfo();
            info.name = name;
            providers.add(info);
        }
        // Written into the bound app data, which the launch reads its providers from.
        ReflectionHelpers.setField(bindData(), "providers", providers);
    }

    private static List<String> providerNames() {
        final List<String> names = new ArrayList<>();
        for (ProviderInfo info : ReflectionHelpers.<List<ProviderInfo>>getField(bindData(), "providers")) {
            names.add(info.name);
        }
        return names;
    }

    /**
     * Reads the enabled state the package manager keeps for ApkFileProvider in this package.
     */
    private static int apkProviderState(Application application) {
        return application.getPackageManager().getComponentEnabledSetting(
                new ComponentName(application, ApkFileProvider.class));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void legacyRedirectInHostRedirectProcess() throws Exception {
        // The host maps the process suffix push to HostRedirectApplication, and the process below
        // is named PACKAGE:push to match.
        RecordingAdapter.redirects = new ArrayList<>(Arrays.asList(
                Pair.create("push", (Class<Application>) (Class<?>) HostRedirectApplication.class)));
        setProcessName(PACKAGE + ":push");
        final ActivityThread thread = ActivityThread.currentActivityThread();
        // Kept so the finally block can restore the thread's own Instrumentation.
        final Instrumentation origin = thread.getInstrumentation();
        try {
            startProcess(true);
            final DemoLaunch.Launch launch = DemoLaunch.start(false);
            assertTrue(SafeModeV4.isHostRedirectProcess());
            // A host redirect process runs in mode 2: the host's Application is created through
            // RedirectInstrumentation and the activity becomes BlockUpgradeActivity.
            assertEquals(2, SafeModeV4.getCurrentMode());
            assertTrue(thread.getInstrumentation() instanceof RedirectInstrumentation);
            assertEquals(HostRedirectApplication.class, launch.application.getClass());
            assertEquals(BlockUpgradeActivity.class, launch.activity.getClass());
        } finally {
            // Robolectric's tear-down finishes the thread's Instrumentation, which only its own can.
            ReflectionHelpers.setField(thread, "mInstrumentation", origin);
        }
    }

    @Test
    public void apkFileProviderServesCachedApkReadOnly() throws Exception {
        final String authority = PACKAGE + ".safemode.apk";
        // Registers the provider under the test's authority so the resolver can reach it.
        Robolectric.setupContentProvider(ApkFileProvider.class, authority);
        final Application application = RuntimeEnvironment.getApplication();
        final File apk = new File(application.getCacheDir(), "apk/update.apk");
        assertTrue(apk.getParentFile().mkdirs());
        Files.write(apk.toPath(), "apk bytes".getBytes(StandardCharsets.UTF_8));

        final ContentResolver resolver = application.getContentResolver();
        // The last path segment, update.apk, is the name the provider looks up inside
        // cacheDir/apk.
        final Uri uri = Uri.parse("content://" + authority + "/apk/update.apk");
        assertEquals("application/vnd.android.package-archive", resolver.getType(uri));
        // Asks for "rw": since the provider ignores the mode, reading works and writing must fail.
        try (ParcelFileDescriptor fd = resolver.openFileDescriptor(uri, "rw")) {
            final byte[] read = new byte[9];
            // The file holds exactly the nine bytes of "apk bytes", so one read gets it all.
            assertEquals(9, new FileInputStream(fd.getFileDescriptor()).read(read));
            assertEquals("apk bytes", new String(read, StandardCharsets.UTF_8));
            try {
                new FileOutputStream(fd.getFileDescriptor()).write(1);
                fail("the apk is read-only");
            } catch (IOException expected) {
                // read-only
            }
        }
    }

    @Test
    public void gettersGiveWorkingComponents() throws Exception {
        DemoLaunch.launch(false);
        // Runs after a launch; the empty Application comes back attached, as its package name
        // shows.
        assertEquals(PACKAGE, SafeModeV4.createAttachedEmptyApplication().getPackageName());
        final Service service = SafeModeV4.getEmptyService();
        ServiceController.of(service, null).create();
        // onStartCommand returns START_NOT_STICKY and stops the service itself, so an empty
        // service is neither restarted nor left running.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(null, 0, 1));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
