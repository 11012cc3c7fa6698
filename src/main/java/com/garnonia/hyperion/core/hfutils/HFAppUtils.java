/*
 * Reads this app's version name and label through the PackageManager, for the package the Context
 * belongs to.
 */
package com.garnonia.hyperion.core.hfutils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * 应用信息工具
 */
public class HFAppUtils {

    /**
     * @return 应用的versionName，取不到时为""
     */
    public static String getVersionName(Context context) {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            // versionName may be null when the manifest sets none; both that case and a missing
            // package give the empty string.
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * @return 应用名称（label）
     */
    public static String getAppName(Context context) {
        ApplicationInfo info = context.getApplicationInfo();
        // String.valueOf turns the CharSequence label into a String.
        return String.valueOf(info.loadLabel(context.getPackageManager()));
    }
}
