/*
 * Stand-in for the outside JS bridge library (stubs/): the bridge's debug log, on only while
 * BridgeRegistry.setDebugEnabled(true).
 */
package com.bridge.core;

import android.util.Log;

public class BridgeLog {
    private static volatile boolean enabled = false;

    public static void setEnabled(boolean enabled) {
        BridgeLog.enabled = enabled;
    }

    public static void debug(String tag, String msg) {
        if (enabled) {
            Log.d(tag, msg);
        }
    }
}
