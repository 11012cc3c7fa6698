/*
 * Small wrapper over android.util.Log. d logs under the caller's tag, while i and w always log
 * under the fixed tag.
 */
package com.pingan.fstandard.common.utils;

import android.util.Log;

/**
 * The SDK's log, written to logcat under the tag "FStandard" unless a tag is given.
 */
public class FBLog {
    private static final String TAG = "FStandard";

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void w(String msg) {
        Log.w(TAG, msg);
    }
}
