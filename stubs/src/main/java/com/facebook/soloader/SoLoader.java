/* Stand-in for React Native (stubs/, not the real engine): native library loader. There are no native libraries here, so init has nothing to load. */
package com.facebook.soloader;

import android.content.Context;

public class SoLoader {

    public static void init(Context context, boolean nativeExopackage) {
    }
}
