/* Stand-in for React Native (stubs/, not the real engine): where the C++ bridge loads its JS bundle from. */
package com.facebook.react.cxxbridge;

import android.content.Context;

public class JSBundleLoader {
    private final String sourceUrl;

    private JSBundleLoader(String sourceUrl) {
        this.sourceUrl = sourceUrl;
    }

    /** A loader for a bundle file (a path, or "assets://name"), in the order the updater calls it. */
    public static JSBundleLoader createFileLoader(String fileName, Context context) {
        return new JSBundleLoader(fileName);
    }

    public String getSourceUrl() {
        return sourceUrl;
    }
}
