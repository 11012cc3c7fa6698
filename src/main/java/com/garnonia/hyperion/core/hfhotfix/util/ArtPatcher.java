package com.garnonia.hyperion.core.hfhotfix.util;

import android.content.Context;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.lang.reflect.Array;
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
            return Integer.parseInt(version.split("\\.")[0]) >= 2;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * @return true when the patches' classes now come before the app's
     */
    public static boolean installPatches(Context context, List<File> patchFiles)
            throws IllegalAccessException, NoSuchFieldException {
        if (patchFiles.isEmpty()) {
            return false;
        }
        File optimizedDir = new File(context.getFilesDir(), "hotfixopt");
        optimizedDir.mkdirs();
        StringBuilder dexPath = new StringBuilder();
        for (File patch : patchFiles) {
            if (dexPath.length() > 0) {
                dexPath.append(File.pathSeparator);
            }
            dexPath.append(patch.getAbsolutePath());
        }
        ClassLoader appLoader = context.getClassLoader();
        DexClassLoader patchLoader = new DexClassLoader(dexPath.toString(), optimizedDir.getAbsolutePath(), null,
                appLoader.getParent());
        Object appPathList = ReflectUtil.getField(appLoader, "pathList");
        Object[] appElements = (Object[]) ReflectUtil.getField(appPathList, "dexElements");
        Object[] patchElements = (Object[]) ReflectUtil.getField(ReflectUtil.getField(patchLoader, "pathList"), "dexElements");
        if (patchElements.length == 0) {
            return false;
        }
        Object[] combined = (Object[]) Array.newInstance(appElements.getClass().getComponentType(),
                patchElements.length + appElements.length);
        System.arraycopy(patchElements, 0, combined, 0, patchElements.length);
        System.arraycopy(appElements, 0, combined, patchElements.length, appElements.length);
        ReflectUtil.setField(appPathList, "dexElements", combined);
        return true;
    }
}
