/*
 * Drives the demo app through repeated simulated process starts under Robolectric, so that safe
 * mode's crash count can be watched across launches. Each launch first resets the library's
 * static, non-final fields to stand for a fresh process, then binds the manifest's
 * AppComponentFactory into the LoadedApk, then plays the platform's order: the factory's class
 * loader, the app context, the Application with attachBaseContext, onCreate and the launcher
 * activity. A throw from onCreate goes to the default uncaught handler, as on the main thread, and
 * that launch ends with no activity. Only static fields are reset, so whatever the library keeps
 * outside them carries from one launch to the next within a test.
 */
package com.bytedance.safemode.demo;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.AppComponentFactory;
import android.app.Application;
import android.app.Instrumentation;
import android.app.LoadedApk;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bytedance.safemode.SafeModeV4;
import com.bytedance.safemode.redirect.ActivityThreadHelper;
import com.bytedance.safemode.standalone.EarlyContext;
import com.bytedance.safemode.standalone.NanoStorage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the demo app under Robolectric: {@code mvn -q test -Dtest=DemoLaunch -Ddemo.crashes=N}
 * launches it N + 1 times, the first N with a start that crashes. It only does the platform's
 * launch steps that Robolectric skips; the tests launch the app through {@link #launch}.
 */
@RunWith(RobolectricTestRunner.class)
public class DemoLaunch {

    /** What one launch left: the Application, and the launcher activity unless the start crashed. */
    public static class Launch {
        public final Application application;
        public final ActivityController<Activity> controller;
        public final Activity activity;

        Launch(Application application, ActivityController<Activity> controller) {
            this.application = application;
            this.controller = controller;
            // activity is null exactly when the start crashed, because start passes a null
            // controller then.
            this.activity = controller == null ? null : controller.get();
        }

        /** The texts the activity's content shows, in order. */
        public List<String> texts() {
            final List<String> texts = new ArrayList<>();
            // With no activity the result is an empty list, never null.
            if (activity != null) {
                collectTexts(activity.findViewById(android.R.id.content), texts);
            }
            return texts;
        }
    }

    /**
     * A new launch is a new process: what the library keeps for its process starts from its first
     * values. Robolectric gives each test a new ActivityThread and data dir.
     */
    public static void newProcess() throws Exception {
        // These are the only classes whose statics are reset; a class with process-scoped statics
        // left out of this list keeps its values from one launch into the next.
        for (Class<?> clazz : new Class<?>[] {SafeModeV4.class, ActivityThreadHelper.class, EarlyContext.class,
                NanoStorage.class}) {
            for (Field field : clazz.getDeclaredFields()) {
                // Finals are skipped: constants such as tags and keys stay as they are, and
                // Field.set on a static final field throws even after setAccessible.
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                    field.setAccessible(true);
                    final Class<?> type = field.getType();
                    // Each field takes its type's default: false, 0 or null. Setting null into any
                    // other primitive type, such as long, throws, so the listed classes may hold
                    // only boolean, int or reference statics that are not final.
                    field.set(null, type == boolean.class ? Boolean.FALSE : type == int.class ? Integer.valueOf(0) : null);
                }
            }
        }
    }

    /** Launches the app in a new process; {@code crash} makes DemoApplication.onCreate throw. */
    public static Launch launch(boolean crash) throws Exception {
        // Order matters: statics are reset before binding so that the factory's init sees first
        // values, and binding comes before start, which reads the factory back from the LoadedApk.
        newProcess();
        bindApplication();
        return start(crash);
    }

    /** What the platform hands a new process: the bind data's LoadedApk with the manifest's factory. */
    public static void bindApplication() throws Exception {
        final ActivityThread thread = ActivityThread.currentActivityThread();
        // mBoundApplication is the ActivityThread's bind data; it and the fields below are
        // platform internals reached by reflection.
        final Object bindData = ReflectionHelpers.getField(thread, "mBoundApplication");
        final ApplicationInfo appInfo = ReflectionHelpers.getField(bindData, "appInfo");
        // includeCode is true, so the LoadedApk asked for is the one that carries the app's code.
        final LoadedApk loadedApk = thread.peekPackageInfo(appInfo.packageName, true);
        // start reads this LoadedApk back from the bind data's info field.
        ReflectionHelpers.setField(bindData, "info", loadedApk);
        // The factory is made as the platform makes it: the manifest's class name and its
        // no-argument constructor.
        ReflectionHelpers.setField(loadedApk, "mAppComponentFactory",
                Class.forName(appInfo.appComponentFactory).getDeclaredConstructor().newInstance());
    }

    /** The platform's launch steps in a bound process, from the class loader to the launcher activity. */
    public static Launch start(boolean crash) throws Exception {
        final ActivityThread thread = ActivityThread.currentActivityThread();
        final Object bindData = ReflectionHelpers.getField(thread, "mBoundApplication");
        final ApplicationInfo appInfo = ReflectionHelpers.getField(bindData, "appInfo");
        final LoadedApk loadedApk = ReflectionHelpers.getField(bindData, "info");
        final AppComponentFactory factory = ReflectionHelpers.getField(loadedApk, "mAppComponentFactory");
        // This call is what runs SafeModeV4.init and onInstantiateClassLoader in the demo factory;
        // the loader it returns creates the Application.
        final ClassLoader cl = factory.instantiateClassLoader(DemoLaunch.class.getClassLoader(), appInfo);

        // ContextImpl.createAppContext is hidden, so it is called by reflection; this context
        // becomes the base that attachBaseContext receives.
        final Context context = ReflectionHelpers.callStaticMethod(Class.forName("android.app.ContextImpl"),
                "createAppContext", ClassParameter.from(ActivityThread.class, thread),
                ClassParameter.from(LoadedApk.class, loadedApk));
        final Instrumentation instrumentation = thread.getInstrumentation();
        // newApplication instantiates appInfo.className and attaches the context, which runs
        // DemoApplication.attachBaseContext and its safe mode calls.
        final Application application = instrumentation.newApplication(cl, appInfo.className, context);
        // The app's activities run in the Application this launch made.
        RuntimeEnvironment.application = application;

        // DemoApplication.onCreate checks this property; the finally below clears it, so it never
        // carries into the next launch.
        if (crash) {
            System.setProperty("demo.crash", "true");
        }
        try {
            instrumentation.callApplicationOnCreate(application);
        } catch (Throwable e) {
            // As the platform's main thread does with what it does not catch.
            final Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
            // With no default handler the throw is swallowed and the launch still returns
            // normally.
            if (handler != null) {
                handler.uncaughtException(Thread.currentThread(), e);
            }
            // No activity is started after an onCreate that threw.
            return new Launch(application, null);
        } finally {
            System.clearProperty("demo.crash");
        }

        // The package must declare a launcher activity, as startActivity reads the intent's
        // component.
        return new Launch(application,
                startActivity(context.getPackageManager().getLaunchIntentForPackage(appInfo.packageName)));
    }

    /** Creates the activity that the intent names as the platform does, and drives it to resumed. */
    public static ActivityController<Activity> startActivity(Intent intent) throws Exception {
        // The activity is created from the test's class loader rather than the factory's, and
        // setup drives it through create, start and resume to visible.
        final Activity activity = ActivityThread.currentActivityThread().getInstrumentation()
                .newActivity(DemoLaunch.class.getClassLoader(), intent.getComponent().getClassName(), intent);
        return ActivityController.of(activity, intent).setup();
    }

    /**
     * Depth-first in child order; a Button is a TextView, so its label is collected, and views
     * that are neither TextView nor ViewGroup add nothing.
     */
    private static void collectTexts(View view, List<String> texts) {
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }

    @After
    public void tearDown() throws Exception {
        // Resets again so that statics left by the last launch do not reach the next test.
        newProcess();
    }

    @Test
    public void launches() throws Exception {
        // With demo.crashes unset the loop runs once, a single clean launch; with 3 it runs four
        // times, crashing at i = 0, 1 and 2 and starting cleanly at i = 3.
        final int crashes = Integer.getInteger("demo.crashes", 0);
        for (int i = 0; i <= crashes; i++) {
            final Launch launch = launch(i < crashes);
            // Mode and crash count are read after the launch, so each line shows what that launch
            // left behind.
            System.out.println("launch " + (i + 1) + ": mode " + SafeModeV4.getCurrentMode()
                    + ", crash count " + SafeModeV4.getCrashCount()
                    + ", application " + launch.application.getClass().getName()
                    + ", activity " + (launch.activity == null ? "none (the start crashed)"
                    : launch.activity.getClass().getName() + " " + launch.texts()));
        }
    }
}
