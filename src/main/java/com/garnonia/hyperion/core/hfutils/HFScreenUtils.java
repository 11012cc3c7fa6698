/*
 * Reads the screen width and height in pixels and the density factor from the Context's display
 * metrics.
 */
package com.garnonia.hyperion.core.hfutils;

import android.content.Context;

/**
 * 屏幕信息工具
 */
public class HFScreenUtils {

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * density is a scale factor: 2.0 means two pixels per dp.
     */
    public static float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }
}
