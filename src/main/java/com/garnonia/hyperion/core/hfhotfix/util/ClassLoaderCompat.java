/*
 * Builds a second PathClassLoader over the app's own APK and makes the application and the current
 * thread use it. Patches can then be injected into a loader that has not yet loaded any app class.
 */
package com.garnonia.hyperion.core.hfhotfix.util;

import android.app.Application;
import android.content.pm.ApplicationInfo;

import dalvik.system.PathClassLoader;

/**
 * From Android N the app's own loader may already hold classes compiled ahead of time together, so a
 * patch is put into a fresh loader of the app's APK that then becomes the app's class loader.
 */
public final class ClassLoaderCompat {

    private ClassLoaderCompat() {
    }

    /**
     * Creates a PathClassLoader over the app's APK (same parent and native library dir as the
     * original) and installs it as the application's and the current thread's class loader.
     *
     * @return the new loader, into which the patches are then injected
     */
    public static ClassLoader replaceClassLoader(PathClassLoader original, Application application)
            throws IllegalAccessException, NoSuchFieldException {
        ApplicationInfo info = application.getApplicationInfo();
        // The new loader shares the original's parent rather than using the original as parent, so
        // it never hands app classes back to the old loader. Classes already loaded through the
        // old loader stay as they are.
        PathClassLoader loader = new PathClassLoader(info.sourceDir, info.nativeLibraryDir, original.getParent());
        // the LoadedApk behind the application hands its class loader to every component
        Object loadedApk = ReflectUtil.getField(application.getBaseContext(), "mPackageInfo");
        ReflectUtil.setField(loadedApk, "mClassLoader", loader);
        // The thread's context loader is switched too, for code that looks classes up through it.
        Thread.currentThread().setContextClassLoader(loader);
        return loader;
    }
}
