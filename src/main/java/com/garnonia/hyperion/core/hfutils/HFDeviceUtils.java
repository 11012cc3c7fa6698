/*
 * Static helpers that gather device details: an identifier, OS version, model, carrier name,
 * network state and the app's files directory.
 */
package com.garnonia.hyperion.core.hfutils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.File;

/**
 * 设备信息工具
 */
public class HFDeviceUtils {

    /**
     * 设备标识。应用无权读取IMEI时使用ANDROID_ID。
     */
    public static String getIMEI(Context context) {
        String id = null;
        // getDeviceId throws SecurityException without the phone-state permission; that case, a
        // missing TelephonyManager or an empty result all fall back to ANDROID_ID.
        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            id = manager == null ? null : manager.getDeviceId();
        } catch (SecurityException e) {
            id = null;
        }
        if (id == null || id.length() == 0) {
            id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        // Never returns null: when ANDROID_ID is also missing, the result is the empty string.
        return id == null ? "" : id;
    }

    /**
     * @return 系统版本，如"14"
     */
    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * The Context is not used; this overload returns the same value as getSystemVersion().
     */
    public static String getSystemVersion(Context context) {
        return getSystemVersion();
    }

    public static String getModel() {
        return Build.MODEL;
    }

    /**
     * @return 运营商名称，没有SIM卡时为""
     */
    public static String getProvider(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String name = manager == null ? null : manager.getSimOperatorName();
        return name == null ? "" : name;
    }

    public static boolean isNetworkAvailable(Context context) {
        // Delegates so that both utility classes give the same answer.
        return HFNetworkUtils.isNetworkAvailable(context);
    }

    /**
     * @return 应用的文件根目录
     */
    public static File getAppRootDir(Context context) {
        return context.getFilesDir();
    }
}
