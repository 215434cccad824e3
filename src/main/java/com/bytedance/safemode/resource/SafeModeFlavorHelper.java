/*
 * Finds a display label and link for the running app's package name, using a fixed list and adding
 * entries at runtime. The package name comes from the bound ApplicationInfo exposed by
 * ActivityThreadHelper, with the SafeModeV4 context as a fallback. getKnownFlavorInfo only
 * searches the list. getFlavorInfo also builds an entry for an unlisted package from its
 * application label and the first entry's link, and stores it in the shared list so that later
 * lookups find it.
 */
package com.bytedance.safemode.resource;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import com.bytedance.safemode.SafeModeV4;
import com.bytedance.safemode.redirect.ActivityThreadHelper;

import java.util.ArrayList;

public class SafeModeFlavorHelper {
    private static final String TAG = "SafeModeFlavorHelper";

    /**
     * A mutable list filled by an anonymous subclass's instance initializer; it is searched in
     * order and grows whenever getFlavorInfo meets an unlisted package.
     */
    private static final ArrayList<FlavorInfo> FLAVOR_INFOS = new ArrayList<FlavorInfo>() {
        {
            // 抖音
            add(new FlavorInfo("com.ss.android.ugc.aweme", "抖音", "https://short.example/a1"));
            add(new FlavorInfo("com.ss.android.ugc.aweme.mobile", "抖音",
                    "https://play.google.com/store/apps/details?id=com.ss.android.ugc.aweme.mobile"));
            add(new FlavorInfo("com.ss.android.ugc.aweme.lite", "抖音极速版", "https://short.example/a2"));
            //其他产品
            add(new FlavorInfo("com.ss.android.ugc.live", "抖音火山版", "https://download.example/app3"));
            add(new FlavorInfo("my.maya.android", "多闪", "https://link.example/a4"));
            add(new FlavorInfo("com.ss.android.ugc.livelite", "抖音商城", "https://link.example/a5"));
            add(new FlavorInfo("com.ss.android.yumme.video", "抖音精选", "https://download.example/app6"));
            add(new FlavorInfo("com.ss.android.ugc.aweme.hubble", "AI抖音", "https://short.example/a7"));
            add(new FlavorInfo("com.ss.android.spark", "随变", "https://app8.example/"));
            add(new FlavorInfo("com.ss.android.ugc.livepro", "抖音直播伴侣", "https://link.example/a9?scheme="));
            add(new FlavorInfo("com.bytedance.safemode.demo", "demo", "https://link.example/a10"));
            // 小荷AI医生
            add(new FlavorInfo("com.aurora.xiaohe.aidoctor", "小荷AI医生", "https://link.example/a11"));
        }
    };

    public static String getPackageName() {
        Context context = SafeModeV4.getContext();

        // The bound ApplicationInfo is preferred; the context is read only when that gives no
        // name, and the result is null when both are missing.
        ApplicationInfo appInfo = ActivityThreadHelper.getBoundApplicationInfo();
        String pkgName = (appInfo != null) ? appInfo.packageName : null;
        if (pkgName == null && context != null) {
            return context.getPackageName();
        }
        return pkgName;
    }

    public static FlavorInfo getKnownFlavorInfo() {
        String packageName = getPackageName();
        if (packageName == null) {
            Log.e(TAG, "packageName null");
            return null;
        }

        FlavorInfo usedFlavorInfo = null;
        // A linear scan that stops at the first equal package name and returns null if none match.
        for (int i = 0; i < FLAVOR_INFOS.size(); i++) {
            FlavorInfo candidate = FLAVOR_INFOS.get(i);
            if (packageName.equals(candidate.pkgName)) {
                usedFlavorInfo = candidate;
                break;
            }
        }

        return usedFlavorInfo;
    }

    public static FlavorInfo getFlavorInfo(Context context) {
        FlavorInfo usedFlavorInfo = getKnownFlavorInfo();
        if (usedFlavorInfo != null) {
            return usedFlavorInfo;
        }

        // A null argument falls back to the SafeModeV4 context, which is needed below to read the
        // application label.
        if (context == null) {
            context = SafeModeV4.getContext();
        }

        if (context == null) {
            Log.e(TAG, "context is null!", new Throwable());
            return null;
        }

        // getKnownFlavorInfo returns null both for a missing name and for an unlisted one, so the
        // name is read again here to tell these cases apart.
        String packageName = getPackageName();
        if (packageName == null) {
            Log.e(TAG, "pkg name is null", new Throwable());
            return null;
        }
        Log.e(TAG, "packageName not found! do you forget to register your app?", new Throwable());
        String label = context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
        // The new entry reuses the first list entry's link, with the label PackageManager gives
        // for this application.
        usedFlavorInfo = new FlavorInfo(packageName, label, "https://short.example/a1");
        // Once stored, later calls find this entry through getKnownFlavorInfo and skip the error
        // log and the label lookup.
        FLAVOR_INFOS.add(usedFlavorInfo);

        return usedFlavorInfo;
    }
}
