/*
 * Detects ART and, on it, makes patch classes win over the app's. It loads the patches in their
 * own DexClassLoader, then moves that loader's dex elements into the app loader's path list. Both
 * loaders' pathList and dexElements fields are reached through ReflectUtil. If a field is missing,
 * NoSuchFieldException reaches the caller.
 */
package com.garnonia.hyperion.core.hfhotfix.util;

import android.content.Context;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.util.List;

/**
 * Installs patch APKs on the ART runtime: the platform loads them in a DexClassLoader of their own
 * (compiling them into the work dir) and their dex elements are put in front of the app loader's, so
 * patched classes are found first.
 */
public final class ArtPatcher {

    private ArtPatcher() {
    }

    /**
     * ART reports itself as VM "Dalvik" with version 2.0 or later.
     */
    public static boolean isArtRuntime() {
        String version = System.getProperty("java.vm.version");
        if (!"Dalvik".equals(System.getProperty("java.vm.name")) || version == null) {
            return false;
        }
        try {
            // '2.1.0' gives major version 2 and counts as ART; '1.6.0' does not. A non-numeric
            // major version or a missing property gives false.
            return Integer.parseInt(version.split("\\.")[0]) >= 2;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * @param optimizedDir the hot-fix work dir HotFixUtil uses
     * @return true when the patches' classes now come before the app's
     */
    public static boolean installPatches(Context context, File optimizedDir, List<File> patchFiles)
            throws IllegalAccessException, NoSuchFieldException {
        // An empty list means nothing is installed, and it is reported that way.
        if (patchFiles.isEmpty()) {
            return false;
        }
        optimizedDir.mkdirs();
        StringBuilder dexPath = new StringBuilder();
        // The paths are joined with the platform path separator into one dex path, so one loader
        // covers all patches in list order.
        for (File patch : patchFiles) {
            if (dexPath.length() > 0) {
                dexPath.append(File.pathSeparator);
            }
            dexPath.append(patch.getAbsolutePath());
        }
        ClassLoader appLoader = context.getClassLoader();
        // The parent is the app loader's parent, not the app loader. The patch loader therefore
        // resolves patch classes from the patch files instead of delegating to the app's copies.
        DexClassLoader patchLoader = new DexClassLoader(dexPath.toString(), optimizedDir.getAbsolutePath(), null,
                appLoader.getParent());
        Object appPathList = ReflectUtil.getField(appLoader, "pathList");
        Object[] patchElements = (Object[]) ReflectUtil.getField(ReflectUtil.getField(patchLoader, "pathList"), "dexElements");
        // If no element came from the patch files, the app loader is left untouched.
        if (patchElements.length == 0) {
            return false;
        }
        DexPatchLoader.prependArrayField(appPathList, "dexElements", patchElements, true);
        return true;
    }
}
