/* Stand-in for React Native (stubs/, not the real engine): native library loader. There are no native libraries here; init records the context. */
package com.facebook.soloader;

import android.content.Context;

public class SoLoader {
    private static Context sContext;

    public static void init(Context context, boolean nativeExopackage) {
        sContext = context.getApplicationContext();
    }

    public static boolean isInitialized() {
        return sContext != null;
    }
}
