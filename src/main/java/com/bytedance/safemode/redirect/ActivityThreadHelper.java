/*
 * Reads and rewrites the running process's framework state through reflection on the hidden
 * ActivityThread singleton, its bound-application data, LoadedApk and ContextImpl.
 * initActivityThreadField caches the ActivityThread class and instance in two static fields. The
 * methods that touch that instance call it first, so callers need not order their calls. Lookups
 * of application info, package info, package name and version code try the EarlyContext's
 * PackageManager first, then fall back to the raw package-manager binder or the bind data. The
 * other methods swap the Instrumentation, component factory, class loader, Application object and
 * provider list, and most log failures and return null, false, -1 or 0 rather than throw.
 */
package com.bytedance.safemode.redirect;

import android.app.AppComponentFactory;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Build;
import android.os.UserHandle;
import android.util.ArrayMap;
import android.util.Log;

import com.bytedance.safemode.NativeBridge;
import com.bytedance.safemode.SafeModeV4;
import com.bytedance.safemode.adapter.SafeModeAdapter;
import com.bytedance.safemode.redirect.component.RedirectInstrumentation;
import com.bytedance.safemode.standalone.EarlyContext;
import com.bytedance.safemode.ui.installer.ApkFileProvider;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class ActivityThreadHelper {
  private static final String TAG = "ActivityThreadHelper";

  /**
   * Cached ActivityThread instance, null until initActivityThreadField succeeds; volatile so a
   * value cached on one thread is seen by others, though the lookup itself is not locked and may
   * run more than once.
   */
  private static volatile Object sActivityThread;

  private static volatile Class<?> sActivityThreadClazz;

  /**
   * Returns true only when both the class and the instance are cached; otherwise it repeats the
   * lookup on every call, so an early failed call does not stop a later one from succeeding. The
   * class field can be set while the instance stays null, which is why the guard checks both.
   */
  private static boolean initActivityThreadField() {
    if (sActivityThreadClazz != null && sActivityThread != null) {
      return true;
    }
    try {
      sActivityThreadClazz = Class.forName("android.app.ActivityThread");
      Method currentActivityThreadMethod = sActivityThreadClazz.getDeclaredMethod("currentActivityThread");
      currentActivityThreadMethod.setAccessible(true);
      sActivityThread = currentActivityThreadMethod.invoke(null);
      // A null instance is logged and reported as failure but nothing marks it as final, so the
      // next caller retries the whole lookup.
      if (sActivityThread == null) {
        Log.e(TAG, "activityThread instance null");
      } else {
        return true;
      }
    } catch (Throwable throwable) {
      Log.e(TAG, "ActivityThread initActivityField() fail", throwable);
    }
    return false;
  }

  /**
   * Reads the Android user id through the hidden static UserHandle.myUserId; when reflection fails
   * it derives the id from the native uid instead, e.g. uid 1010123 gives 1010123 / 100000 = 10.
   */
  public static int myUserId() {
    try {
      Method myUserIdMethod = UserHandle.class.getDeclaredMethod("myUserId");
      myUserIdMethod.setAccessible(true);
      return (int) myUserIdMethod.invoke(null);
    } catch (Throwable throwable) {
      Log.w(TAG, "can't reflect myUserId", throwable);
      // user id is the uid divided by the per-user uid range
      return NativeBridge.getUid() / 100000;
    }
  }

  /**
   * Returns the ApplicationInfo the process was bound with, preferring the EarlyContext's copy
   * when one exists and otherwise reading ActivityThread.mBoundApplication and that object's
   * appInfo field. Its packageName is the lookup key for getPackageInfo,
   * getApplicationInfoWithFlag and getPackageName, so a null here makes all of them return null.
   * Returns null on any reflective failure.
   */
  public static ApplicationInfo getBoundApplicationInfo() {
    Context earlyContext = EarlyContext.getInstance();
    if (earlyContext != null) {
      ApplicationInfo applicationInfo = earlyContext.getApplicationInfo();
      if (applicationInfo != null) {
        return applicationInfo;
      }
    }
    try {
      if (!initActivityThreadField()) {
        Log.e(TAG, "activityThread init fail");
        return null;
      }
      Field mBoundApplicationField = sActivityThreadClazz.getDeclaredField("mBoundApplication");
      mBoundApplicationField.setAccessible(true);
      Object bindData = mBoundApplicationField.get(sActivityThread);
      if (bindData == null) {
        Log.e(TAG, "mBoundApplication null");
        return null;
      }
      Field appInfoField = bindData.getClass().getDeclaredField("appInfo");
      appInfoField.setAccessible(true);
      ApplicationInfo applicationInfo = (ApplicationInfo) appInfoField.get(bindData);
      if (applicationInfo == null) {
        Log.e(TAG, "appInfo null");
        return null;
      }
      return applicationInfo;
    } catch (Throwable throwable) {
      Log.e(TAG, "getOriginApplicationClassName fail", throwable);
      return null;
    }
  }

  /**
   * Invokes the static ActivityThread.getPackageManager, which yields the framework's
   * IPackageManager proxy rather than a PackageManager, so callers must find its methods by
   * reflection. The receiver is null because the method is static, but the class still has to be
   * loaded by initActivityThreadField first.
   */
  public static Object getPackageManagerBinder() {
    try {
      if (!initActivityThreadField()) {
        Log.e(TAG, "activityThread init fail");
        return null;
      }
      Method getPackageManagerMethod = sActivityThreadClazz.getDeclaredMethod("getPackageManager");
      getPackageManagerMethod.setAccessible(true);
      return getPackageManagerMethod.invoke(null);
    } catch (Throwable throwable) {
      Log.e(TAG, "getOriginApplicationClassName fail", throwable);
      return null;
    }
  }

  /**
   * Queries the ApplicationInfo with extra flags. The EarlyContext path is tried first; if the
   * context or its PackageManager is missing, or the query throws, control falls through to
   * calling getApplicationInfo directly on the package-manager binder with the current user id.
   */
  public static ApplicationInfo getApplicationInfoWithFlag(int flag) {
    Context earlyContext = EarlyContext.getInstance();
    if (earlyContext != null) {
      PackageManager pm = earlyContext.getPackageManager();
      ApplicationInfo boundApplicationInfo = getBoundApplicationInfo();
      if (pm != null && boundApplicationInfo != null) {
        try {
          return pm.getApplicationInfo(boundApplicationInfo.packageName, flag);
        } catch (Throwable throwable) {
          Log.e(TAG, "packageManager.getApplicationInfo error", throwable);
        }
      }
    }
    try {
      if (!initActivityThreadField()) {
        Log.e(TAG, "activityThread init fail");
        return null;
      }
      ApplicationInfo applicationInfo = getBoundApplicationInfo();
      if (applicationInfo == null) {
        Log.e(TAG, "bound application info is null");
        return null;
      }
      Object packageManagerBinder = getPackageManagerBinder();
      if (packageManagerBinder == null) {
        Log.e(TAG, "packageManagerBinder get null");
        return null;
      } else {
        int userId = ActivityThreadHelper.myUserId();
        Method method = null;
        // The binder's flags parameter is an int on some platform releases and a long on others,
        // so the int signature is tried first and the long one second. The same int flag works for
        // both, because Method.invoke widens an int argument to a long parameter.
        try {
          method = packageManagerBinder.getClass()
                  .getDeclaredMethod("getApplicationInfo", String.class, int.class, int.class);
        } catch (Throwable throwable) {}
        if (method == null) {
          try {
            method = packageManagerBinder.getClass()
                    .getDeclaredMethod("getApplicationInfo", String.class, long.class, int.class);
          } catch (Throwable throwable) {}
        }
        if (method == null) {
          Log.e(TAG, "not found getApplicationInfo");
          return null;
        }
        method.setAccessible(true);
        return (ApplicationInfo) method.invoke(packageManagerBinder, applicationInfo.packageName, flag, userId);
      }
    } catch (Throwable throwable) {
      Log.e(TAG, "getOriginApplicationClassName fail", throwable);
      return null;
    }
  }

  /**
   * Returns the Application subclass named in the bound ApplicationInfo, which may itself be null;
   * null also when the bound info cannot be read.
   */
  public static String getOriginApplicationClassName() {
    ApplicationInfo applicationInfo = getBoundApplicationInfo();
    if (applicationInfo == null) {
      return null;
    }
    return applicationInfo.className;
  }

  /**
   * ApplicationInfo.appComponentFactory exists only from API 28; on older releases the method logs
   * with a fresh Throwable so the log shows the caller's stack, and returns null.
   */
  public static String getOriginAppComponentFactoryClassName() {
    ApplicationInfo applicationInfo = ActivityThreadHelper.getBoundApplicationInfo();
    if (applicationInfo == null) {
      return null;
    }
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        return applicationInfo.appComponentFactory;
      } else {
        Log.e(TAG, "why call appComponentFactory with non-support version", new Throwable());
      }
    } catch (Throwable throwable) {
      Log.e(TAG, "why call appComponentFactory with non-support version", throwable);
    }
    return null;
  }

  /**
   * Returns the raw bind-data object held in ActivityThread.mBoundApplication, or null;
   * getLoadedApk and isAppDebug read its hidden fields.
   */
  public static Object getAppBindData() {
    try {
      if (!initActivityThreadField()) {
        return null;
      }
      Field mBoundApplicationField = sActivityThreadClazz.getDeclaredField("mBoundApplication");
      mBoundApplicationField.setAccessible(true);
      return mBoundApplicationField.get(sActivityThread);
    } catch (Throwable e) {
      Log.e(TAG, "getLoadedApk fail", e);
      return null;
    }
  }

  /**
   * Takes the name from getPackageInfo(0) first and from the bound ApplicationInfo second. Both
   * routes key off the bound ApplicationInfo, so when it is unavailable the result is null.
   */
  public static String getPackageName() {
    PackageInfo packageInfo = ActivityThreadHelper.getPackageInfo(0);
    String packageName = null;
    if (packageInfo != null) {
      packageName = packageInfo.packageName;
    }
    if (packageName == null) {
      ApplicationInfo boundApplicationInfo = ActivityThreadHelper.getBoundApplicationInfo();
      if (boundApplicationInfo != null) {
        packageName = boundApplicationInfo.packageName;
      }
    }
    return packageName;
  }

  /**
   * With force false, looks the LoadedApk up by package name: first through peekPackageInfo, then,
   * if that call throws, through the mPackages map, whose values are weak references that may
   * already be cleared. A null from peekPackageInfo is returned as is, but an exception plus a
   * missing or failed mPackages entry falls through to the bind-data path below, which force true
   * uses directly.
   */
  public static Object getLoadedApk(boolean force) {
    if (!force) {
      String currentPackageName = getPackageName();
      if (currentPackageName == null) {
        Log.e(TAG, "packageName is null");
        return null;
      }
      try {
        if (!initActivityThreadField()) {
          Log.e(TAG, "activityThread field init fail");
          return null;
        }
        Method peekPackageInfoMethod = sActivityThreadClazz.getDeclaredMethod("peekPackageInfo",
                String.class, boolean.class);
        peekPackageInfoMethod.setAccessible(true);
        return peekPackageInfoMethod.invoke(sActivityThread, currentPackageName, true);
      } catch (Throwable e) {
        Log.e(TAG, "peekPackageInfo() error", e);
        try {
          Field mPackagesField = sActivityThreadClazz.getDeclaredField("mPackages");
          mPackagesField.setAccessible(true);
          Object packages = mPackagesField.get(sActivityThread);
          if (packages != null) {
            // Each mPackages entry wraps the LoadedApk in a WeakReference, so get() may return
            // null once it has been collected.
            WeakReference loadedApkWeak = (WeakReference) ((ArrayMap) packages).get(currentPackageName);
            if (loadedApkWeak != null) {
              return loadedApkWeak.get();
            }
          }
        } catch (Throwable err) {
          Log.e(TAG, "mPackages reflect error", err);
        }
      }
    }
    try {
      Object appBindData = getAppBindData();
      if (appBindData == null) {
        return null;
      }
      // The bind data's info field holds the LoadedApk of the bound application; the package name
      // is not needed here, which is why the forced path skips that lookup.
      Field infoField = appBindData.getClass().getDeclaredField("info");
      infoField.setAccessible(true);
      return infoField.get(appBindData);
    } catch (Throwable throwable) {
      Log.e(TAG, "mBoundApplication error", throwable);
      return null;
    }
  }

  /**
   * Reads FLAG_DEBUGGABLE from the bound ApplicationInfo when available; otherwise falls back to
   * the bind data's debugMode boolean, returning false when either the bind data or the field
   * cannot be read.
   */
  public static boolean isAppDebug() {
    ApplicationInfo applicationInfo = getBoundApplicationInfo();
    if (applicationInfo != null) {
      return (applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
    try {
      Object appBindData = getAppBindData();
      if (appBindData == null) {
        return false;
      }
      Field debugModeField = appBindData.getClass().getDeclaredField("debugMode");
      debugModeField.setAccessible(true);
      Object debugMode = debugModeField.get(appBindData);
      if (debugMode == null) {
        return false;
      }
      return (boolean) debugMode;
    } catch (Throwable throwable) {
      Log.e(TAG, "getLoadedApk fail", throwable);
      return false;
    }
  }

  /**
   * Builds a fresh application-level Context through the hidden static
   * ContextImpl.createAppContext, passing the cached ActivityThread and the LoadedApk taken from
   * the bind data (force true). The parameter type is the LoadedApk's runtime class, so the lookup
   * matches only when that class is exactly the declared parameter type.
   */
  public static Context createAppContext() {
    try {
      if (!initActivityThreadField()) {
        return null;
      }
      Object loadedApk = getLoadedApk(true);
      if (loadedApk == null) {
        return null;
      }
      Class<?> contextImplClazz = Class.forName("android.app.ContextImpl");
      Method createAppContextMethod;
      // The two-argument signature is tried first; any failure, including an exception thrown
      // inside the call, leads to the three-argument form with a null package name.
      try {
        createAppContextMethod = contextImplClazz.getDeclaredMethod("createAppContext",
                sActivityThreadClazz,
                loadedApk.getClass());
        createAppContextMethod.setAccessible(true);
        return (Context) createAppContextMethod.invoke(null, sActivityThread, loadedApk);
      } catch (Throwable t) {
        // createAppContext(ActivityThread mainThread, LoadedApk packageInfo, String opPackageName)
        createAppContextMethod = contextImplClazz.getDeclaredMethod("createAppContext", sActivityThreadClazz,
                loadedApk.getClass(), String.class);
        createAppContextMethod.setAccessible(true);
        return (Context) createAppContextMethod.invoke(null, sActivityThread, loadedApk, null);
      }
    } catch (Throwable throwable) {
      Log.e(TAG, "createAppContext error", throwable);
      return null;
    }
  }

  /**
   * Replaces ActivityThread.mInstrumentation with a RedirectInstrumentation wrapping the current
   * one. Nothing checks whether the current value is already a wrapper, so each successful call
   * adds another layer around it. A null current Instrumentation is left in place and reported as
   * false.
   */
  public static boolean hookInstrumentation() {
    try {
      if (!initActivityThreadField()) {
        Log.e(TAG, "activityThread field init fail");
        return false;
      }
      Field instrumentationField = sActivityThreadClazz.getDeclaredField("mInstrumentation");
      instrumentationField.setAccessible(true);
      Object origin = instrumentationField.get(sActivityThread);
      if (origin == null) {
        Log.w(TAG, "[-] origin Instrumentation is null in ActivityThread, skip", new Throwable());
        return false;
      }
      instrumentationField.set(sActivityThread, new RedirectInstrumentation((Instrumentation) origin));
      return true;
    } catch (Exception e) {
      Log.e(TAG, "Hook Method Instrumentation Failed!!!");
      return false;
    }
  }

  /**
   * Sets the LoadedApk's mAppComponentFactory, the factory the framework asks for component
   * instances created through that LoadedApk. AppComponentFactory is an API 28 class. Returns
   * false when the LoadedApk cannot be found or the field cannot be written.
   */
  public static boolean replaceAppComponentFactory(AppComponentFactory factory) {
    try {
      Object loadedApk = ActivityThreadHelper.getLoadedApk(true);
      if (loadedApk == null) {
        Log.e(TAG, "loadedApk is null");
        return false;
      }
      Field mAppComponentFactoryField = loadedApk.getClass().getDeclaredField("mAppComponentFactory");
      mAppComponentFactoryField.setAccessible(true);
      mAppComponentFactoryField.set(loadedApk, factory);
      return true;
    } catch (Throwable throwable) {
      Log.e(TAG, "replace with InternalAppFactory error", throwable);
      return false;
    }
  }

  /**
   * Decides whether a provider survives filtering. ApkFileProvider is kept only when
   * isForceStopFlag is true. Any other name must exactly equal an entry in the adapter's white
   * list, and a missing adapter or a null list keeps nothing.
   */
  private static boolean isProviderInWhiteList(String name, boolean isForceStopFlag) {
    if (isForceStopFlag && name.equals(ApkFileProvider.class.getName())) {
      return true;
    }
    String[] whiteList = null;
    SafeModeAdapter adapter = SafeModeV4.getSafeModeAdapter();
    if (adapter != null) {
      whiteList = adapter.getContentProviderWhiteList();
    }
    if (whiteList == null) {
      return false;
    }
    for (int i = 0; i < whiteList.length; i++) {
      if (whiteList[i].equals(name)) {
        return true;
      }
    }
    return false;
  }

  /** only remove ApkFileProvider in provider list **/
  public static boolean removeApkFileProvider() {
    Log.i(TAG, "removeApkFileProvider");

    try {
      if (!initActivityThreadField()) {
        Log.e(TAG, "initActivityThreadField fail");
        return false;
      }
      // Reads the providers list held by the bind data and writes back a new list that lacks only
      // ApkFileProvider. The original list object is not modified, so anything still holding it
      // sees the old contents.
      Field mBoundApplicationField = sActivityThreadClazz.getDeclaredField("mBoundApplication");
      mBoundApplicationField.setAccessible(true);
      if (sActivityThread != null) {
        Object boundApplication = mBoundApplicationField.get(sActivityThread);
        if (boundApplication != null) {
          Field providersField = boundApplication.getClass().getDeclaredField("providers");
          providersField.setAccessible(true);
          Object providerListObj = providersField.get(boundApplication);
          if (providerListObj instanceof List) {
            List<ProviderInfo> providerInfoList = (List<ProviderInfo>) providerListObj;

            ArrayList<ProviderInfo> keptProviders = new ArrayList<>();
            Log.i(TAG, "providerInfoList size=" + providerInfoList.size());
            for (ProviderInfo providerInfo : providerInfoList) {
              Log.d(TAG, "provider: " + providerInfo.name);
              if (!providerInfo.name.equals(ApkFileProvider.class.getName())) {
                keptProviders.add(providerInfo);
              }
            }
            providersField.set(boundApplication, keptProviders);
          } else {
            Log.e(TAG, "providerListObj not List but " + providerListObj);
          }
          // True is returned even when the providers value was not a List and was left untouched;
          // false only when the bind data or ActivityThread is missing or reflection throws.
          return true;
        } else {
          Log.e(TAG, "mBoundApplication null");
        }
      } else {
        Log.e(TAG, "sActivityThread null", new Throwable());
      }
    } catch (Throwable throwable) {
      Log.e(TAG, "hookContentProvider failed", throwable);
    }
    return false;
  }

  /** keep only white-listed providers in the bound application's provider list **/
  public static boolean hookContentProvider(boolean isForceStopFlag) {
    try {
      if (!initActivityThreadField()) {
        return false;
      }
      // Same traversal as removeApkFileProvider but keeps only names accepted by
      // isProviderInWhiteList, e.g. list [A, ApkFileProvider] with white list [A] becomes [A] when
      // isForceStopFlag is false and [A, ApkFileProvider] when it is true; with no white list and
      // the flag false the result is an empty list.
      Field mBoundApplicationField = sActivityThreadClazz.getDeclaredField("mBoundApplication");
      mBoundApplicationField.setAccessible(true);
      if (sActivityThread != null) {
        Object boundApplication = mBoundApplicationField.get(sActivityThread);
        if (boundApplication != null) {
          Field providersField = boundApplication.getClass().getDeclaredField("providers");
          providersField.setAccessible(true);
          Object providerListObj = providersField.get(boundApplication);
          if (providerListObj instanceof List) {
            List<ProviderInfo> providerInfoList = (List<ProviderInfo>) providerListObj;

            ArrayList<ProviderInfo> keptProviders = new ArrayList<>();
            for (ProviderInfo providerInfo : providerInfoList) {
              Log.d(TAG, "provider: " + providerInfo.name);
              if (isProviderInWhiteList(providerInfo.name, isForceStopFlag)) {
                keptProviders.add(providerInfo);
              }
            }
            providersField.set(boundApplication, keptProviders);
          } else {
            Log.e(TAG, "providerListObj not List but " + providerListObj);
            // Unlike removeApkFileProvider, a providers value that is not a List is replaced by
            // null here, and true is still returned.
            providersField.set(boundApplication, null);
          }
          return true;
        } else {
          Log.e(TAG, "mBoundApplication null");
        }
      }
    } catch (Throwable throwable) {
      Log.e(TAG, "hookContentProvider failed", throwable);
    }
    return false;
  }

  /**
   * Points the LoadedApk found through the bind data at the given class loader and makes it the
   * calling thread's context class loader. Other threads keep their own context loaders. The
   * previous loader is only logged, not kept.
   */
  public static boolean hookClassLoader(ClassLoader loader) {
    try {
      Object loadedApk = ActivityThreadHelper.getLoadedApk(true);
      if (loadedApk == null) {
        Log.e(TAG, "loadedApk null");
        return false;
      }
      Field mClassLoaderField = loadedApk.getClass().getDeclaredField("mClassLoader");
      mClassLoaderField.setAccessible(true);
      Log.d(TAG, "current mClassLoader=" + mClassLoaderField.get(loadedApk));
      mClassLoaderField.set(loadedApk, loader);
      Thread.currentThread().setContextClassLoader(loader);
      return true;
    } catch (Throwable throwable) {
      Log.e(TAG, "hook replace classloader fail", throwable);
      return false;
    }
  }

  /**
   * Swaps the running Application. It attaches newApplication to currentApp's base ContextImpl,
   * ignoring a failed attach, and makes that context's mOuterContext, the LoadedApk's mApplication
   * and the ActivityThread's mInitialApplication point to it. Finally it exchanges the two objects
   * in mAllApplications. currentApp's base context must be a ContextImpl. Steps are not rolled
   * back, so an exception midway leaves the earlier fields already pointing at newApplication.
   */
  public static boolean replaceApplication(Application currentApp, Application newApplication) {
    try {
      if (!initActivityThreadField()) {
        return false;
      }
      Context contextImpl = currentApp.getBaseContext();
      Class<?> contextImplClass = Class.forName("android.app.ContextImpl");
      Field mPackageInfoField = contextImplClass.getDeclaredField("mPackageInfo");
      mPackageInfoField.setAccessible(true);
      // This LoadedApk comes from currentApp's own ContextImpl rather than from the bind data used
      // by getLoadedApk.
      Object loadedApk = mPackageInfoField.get(contextImpl);
      Class<?> loadedApkClass = Class.forName("android.app.LoadedApk");
      try {
        Method attachMethod = Application.class.getDeclaredMethod("attach", Context.class);
        attachMethod.setAccessible(true);
        attachMethod.invoke(newApplication, contextImpl);
      } catch (Throwable throwable) {}
      Field mOuterContextField = contextImplClass.getDeclaredField("mOuterContext");
      mOuterContextField.setAccessible(true);
      mOuterContextField.set(contextImpl, newApplication);
      Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
      Method currentActivityThreadMethod = activityThreadClass.getDeclaredMethod("currentActivityThread");
      currentActivityThreadMethod.setAccessible(true);
      Object thread = currentActivityThreadMethod.invoke(null);
      Field mApplicationField = loadedApkClass.getDeclaredField("mApplication");
      mApplicationField.setAccessible(true);
      mApplicationField.set(loadedApk, newApplication);
      Field mInitialApplicationField = activityThreadClass.getDeclaredField("mInitialApplication");
      mInitialApplicationField.setAccessible(true);
      mInitialApplicationField.set(thread, newApplication);
      Field mAllApplicationsField = activityThreadClass.getDeclaredField("mAllApplications");
      mAllApplicationsField.setAccessible(true);
      ArrayList<Application> mAllApplications = (ArrayList<Application>) mAllApplicationsField.get(thread);
      // Removing first and adding only when absent keeps a single entry, so repeating the call
      // with the same pair leaves the list unchanged.
      if (mAllApplications.contains(currentApp)) {
        mAllApplications.remove(currentApp);
      }
      if (!mAllApplications.contains(newApplication)) {
        mAllApplications.add(newApplication);
      }
      return true;
    } catch (Throwable throwable) {
      Log.e(TAG, "replace application fail", throwable);
      return false;
    }
  }

  /**
   * Mirrors getApplicationInfoWithFlag for PackageInfo: the EarlyContext's PackageManager is tried
   * first, then the package-manager binder, where the flags parameter may be declared int or long
   * and the int flag is widened as needed.
   */
  public static PackageInfo getPackageInfo(int flag) {
    Context earlyContext = EarlyContext.getInstance();
    if (earlyContext != null) {
      PackageManager packageManager = earlyContext.getPackageManager();
      if (packageManager != null) {
        ApplicationInfo boundApplicationInfo = getBoundApplicationInfo();
        if (boundApplicationInfo != null) {
          try {
            String packageName = boundApplicationInfo.packageName;
            return packageManager.getPackageInfo(packageName, flag);
          } catch (Throwable throwable) {
            Log.e(TAG, "packageManager.getPackageInfo() error", throwable);
          }
        }
      }
    }

    Object packageManagerBinder = ActivityThreadHelper.getPackageManagerBinder();
    if (packageManagerBinder == null) {
      return null;
    }
    ApplicationInfo applicationInfo = ActivityThreadHelper.getBoundApplicationInfo();
    if (applicationInfo == null) {
      return null;
    }
    Method method = null;
    try {
      method = packageManagerBinder.getClass()
              .getDeclaredMethod("getPackageInfo", String.class, int.class, int.class);
    } catch (Throwable throwable) {}
    if (method == null) {
      try {
        method = packageManagerBinder.getClass()
                .getDeclaredMethod("getPackageInfo", String.class, long.class, int.class);
      } catch (Throwable throwable) {}
    }
    if (method == null) {
      Log.e(TAG, "not found getApplicationInfo");
      return null;
    }
    try {
      method.setAccessible(true);
      return (PackageInfo) method.invoke(packageManagerBinder, applicationInfo.packageName, flag, ActivityThreadHelper.myUserId());
    } catch (Throwable throwable) {
      Log.e(TAG, "getPackageInfo via IPackageManager fail", throwable);
      return null;
    }
  }

  /**
   * Returns the full version code, which from API 28 is getLongVersionCode (major version in the
   * upper 32 bits), and the int versionCode before that. Returns -1 when no PackageInfo is found
   * or the read throws.
   */
  private static long getVersionCodeFromPackageManager() {
    try {
      PackageInfo packageInfo = ActivityThreadHelper.getPackageInfo(0);
      if (packageInfo == null) {
        Log.e(TAG, "packageInfo null");
        return -1;
      }
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        return packageInfo.getLongVersionCode();
      } else {
        return packageInfo.versionCode;
      }
    } catch (Throwable throwable) {
      Log.w(TAG, "getVersionCode fail", throwable);
      return -1;
    }
  }

  /**
   * Reads ApplicationInfo's int versionCode and long longVersionCode fields by reflection. Each
   * stays -1 when its field is absent or unreadable, and a positive long value wins, e.g.
   * longVersionCode missing and versionCode 42 gives 42.
   */
  private static long getVersionCodeFromApplicationInfo() {
    ApplicationInfo applicationInfo = ActivityThreadHelper.getBoundApplicationInfo();
    if (applicationInfo == null) {
      return -1;
    }
    int intVersionCode = -1;
    try {
      Field versionCodeField = ApplicationInfo.class.getDeclaredField("versionCode");
      versionCodeField.setAccessible(true);
      Object versionCode = versionCodeField.get(applicationInfo);
      if (versionCode != null) {
        intVersionCode = (int) versionCode;
      }
    } catch (Throwable throwable) {}

    long longVersionCode = -1;
    try {
      Field versionCodeField = ApplicationInfo.class.getDeclaredField("longVersionCode");
      versionCodeField.setAccessible(true);
      Object versionCode = versionCodeField.get(applicationInfo);
      if (versionCode != null) {
        longVersionCode = (long) versionCode;
      }
    } catch (Throwable throwable) {}
    return longVersionCode > 0 ? longVersionCode : intVersionCode;
  }

  /**
   * Accepts only positive results, taking the PackageManager route first and the ApplicationInfo
   * fields second. It returns 0 when neither yields a value above zero, so callers see 0 rather
   * than the helpers' -1 for an unknown version.
   */
  public static long getVersionCode() {
    try {
      long versionCode = getVersionCodeFromPackageManager();
      if (versionCode > 0) {
        return versionCode;
      }
      versionCode = getVersionCodeFromApplicationInfo();
      if (versionCode > 0) {
        return versionCode;
      }
      Log.e(TAG, "can not get version code");
      return 0;

    } catch(Throwable throwable){
      Log.w(TAG, "getVersionCode fail", throwable);
      return 0;
    }
  }

}
