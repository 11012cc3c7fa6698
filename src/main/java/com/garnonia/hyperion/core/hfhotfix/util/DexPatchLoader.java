/*
 * Adds the dex code of patch .apk files to the class loader that loaded this class, by rewriting
 * that loader's private fields through reflection. installPatches creates the output directory if
 * it is missing and validates every file. It then calls injectDexFiles, which picks one of five
 * nested injectors by SDK level. Each injector builds loader entries for the patches and hands
 * them to prependArrayField, which swaps the loader's array field for a combined copy. findField
 * and findMethod search up the class hierarchy, so members declared on a base class of the runtime
 * type are found.
 */
package com.garnonia.hyperion.core.hfhotfix.util;

import android.app.Application;
import android.os.Build;

import dalvik.system.DexFile;
import dalvik.system.PathClassLoader;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.zip.ZipFile;

public final class DexPatchLoader {

    /**
     * Answers by trying to load dalvik.system.BaseDexClassLoader by name; a ClassNotFoundException
     * gives false and nothing else is checked.
     */
    public static boolean isDalvikRuntime() {
        try {
            Class.forName("dalvik.system.BaseDexClassLoader");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Returns true once at least one patch has been injected and false for an empty list;
     * reflection and IO failures propagate as exceptions, and installPatches always asks for the
     * patches to be placed ahead of the existing entries.
     */
    public static boolean installPatches(Application application, File optimizedDir, List<File> patchFiles) throws IOException, IllegalAccessException, InstantiationException, NoSuchFieldException, NoSuchMethodException, InvocationTargetException {
        if (!optimizedDir.exists()) {
            optimizedDir.mkdirs();
        }

        // Validation runs before any loader field is touched, so one bad file aborts the whole
        // call with the loader unchanged.
        checkApkFiles(patchFiles);
        // The target is the loader of DexPatchLoader itself; on API 24 and above it is cast to
        // PathClassLoader below, so another loader type fails there with ClassCastException.
        ClassLoader loader = DexPatchLoader.class.getClassLoader();
        return injectDexFiles(application, loader, optimizedDir, patchFiles, true);
    }

    /**
     * Throws on the first file that is missing or whose name lacks the ".apk" suffix; the check is
     * case-sensitive, so "patch.APK" is rejected.
     */
    private static void checkApkFiles(List<File> patchFiles) throws IOException {
        for (File file : patchFiles) {
            if (!file.exists() || !file.getName().endsWith(".apk")) {
                throw new IOException("un support file:" + file);
            }
        }

    }

    private static boolean injectDexFiles(Application application, ClassLoader loader, File optimizedDir, List<File> patchFiles, boolean prepend) throws IOException, IllegalAccessException, InstantiationException, NoSuchFieldException, NoSuchMethodException, InvocationTargetException {
        boolean injected = false;
        if (!patchFiles.isEmpty()) {
            // From API 24 the loader returned by ClassLoaderCompat.replaceClassLoader replaces the
            // local loader and is the one injected into.
            if (Build.VERSION.SDK_INT >= 24) {
                loader = com.garnonia.hyperion.core.hfhotfix.util.ClassLoaderCompat.replaceClassLoader((PathClassLoader) loader, application);
            }

            // the layout of the class loader internals differs between platform versions
            if (Build.VERSION.SDK_INT >= 24) {
                // Levels are tested from newest down, so each branch covers up to the one above:
                // 23 uses V23, 19 to 22 use V19, 14 to 18 use V14, and anything lower uses the
                // legacy path-string layout.
                ElementsInjectorV24.injectDexElementsV24(loader, patchFiles, optimizedDir, prepend);
            } else if (Build.VERSION.SDK_INT >= 23) {
                ElementsInjectorV23.injectDexElementsV23(loader, patchFiles, optimizedDir, prepend);
            } else if (Build.VERSION.SDK_INT >= 19) {
                ElementsInjectorV19.injectDexElementsV19(loader, patchFiles, optimizedDir, prepend);
            } else if (Build.VERSION.SDK_INT >= 14) {
                ElementsInjectorV14.injectDexElementsV14(loader, patchFiles, optimizedDir, prepend);
            } else {
                LegacyDexInjector.injectLegacyDex(loader, patchFiles, prepend);
            }

            // Set only after the chosen injector returns without throwing.
            injected = true;
        }

        return injected;
    }

    /**
     * Looks from the runtime class up through each superclass for a declared field of that name
     * and returns the first hit made accessible, so the nearest class wins when a name is
     * shadowed; instance must be non-null.
     */
    private static Field findField(Object instance, String name) throws NoSuchFieldException {
        Class clazz = instance.getClass();

        while (clazz != null) {
            try {
                Field field = clazz.getDeclaredField(name);
                if (!field.isAccessible()) {
                    field.setAccessible(true);
                }

                return field;
            } catch (NoSuchFieldException e) {
                // Moving up lets private fields declared on a base loader class be found; after
                // Object the loop ends and the exception below is thrown.
                clazz = clazz.getSuperclass();
            }
        }

        throw new NoSuchFieldException("Field " + name + " not found in " + instance.getClass());
    }

    /**
     * Works like findField, but getDeclaredMethod needs the parameter types to match exactly, so
     * passing a subtype of a declared parameter type does not find the method.
     */
    private static Method findMethod(Object instance, String name, Class<?>... parameterTypes) throws NoSuchMethodException {
        Class clazz = instance.getClass();

        while (clazz != null) {
            try {
                Method method = clazz.getDeclaredMethod(name, parameterTypes);
                if (!method.isAccessible()) {
                    method.setAccessible(true);
                }

                return method;
            } catch (NoSuchMethodException e) {
                clazz = clazz.getSuperclass();
            }
        }

        throw new NoSuchMethodException("Method " + name + " with parameters " + Arrays.asList(parameterTypes) + " not found in " + instance.getClass());
    }

    /**
     * Extends an array field with extra elements, placed before the existing ones when
     * {@code prepend} is true and after them otherwise.
     */
    static void prependArrayField(Object instance, String fieldName, Object[] extraElements, boolean prepend) throws IllegalAccessException, NoSuchFieldException {
        Field field = findField(instance, fieldName);
        Object[] original = (Object[]) ((Object[]) field.get(instance));
        // The new array takes the component type of the existing array, so the field keeps its
        // declared element type; with 3 existing and 2 extra elements the result has length 5, and
        // an extra of the wrong type makes arraycopy throw ArrayStoreException.
        Object[] combined = (Object[]) ((Object[]) Array.newInstance(original.getClass().getComponentType(), original.length + extraElements.length));
        if (prepend) {
            System.arraycopy(extraElements, 0, combined, 0, extraElements.length);
            // With prepend, extras [p1, p2] and original [a, b, c] give [p1, p2, a, b, c], so
            // patch entries are searched before the old ones.
            System.arraycopy(original, 0, combined, extraElements.length, original.length);
        } else {
            System.arraycopy(original, 0, combined, 0, original.length);
            System.arraycopy(extraElements, 0, combined, original.length, extraElements.length);
        }

        // The field now points to the new array; the old array object itself is left as it was.
        field.set(instance, combined);
    }

    /**
     * Handles the pre-API-14 layout, where the loader keeps a colon-separated path string plus
     * four parallel arrays mPaths, mFiles, mZips and mDexs.
     */
    private static final class LegacyDexInjector {
        private static void injectLegacyDex(ClassLoader loader, List<File> patchFiles, boolean prepend) throws IOException, IllegalAccessException, NoSuchFieldException {
            int size = patchFiles.size();
            Field pathField = DexPatchLoader.findField(loader, "path");
            // Patches are always appended to the path string after a ':' separator, whatever
            // prepend says; only the four arrays honour it.
            StringBuilder pathBuilder = new StringBuilder((String) pathField.get(loader));
            String[] paths = new String[size];
            File[] files = new File[size];
            ZipFile[] zips = new ZipFile[size];
            DexFile[] dexes = new DexFile[size];

            int index;
            // The update clause runs after each body, so a DexFile is loaded only after its path
            // is stored; its optimized output goes next to the patch, e.g. /x/p.apk gives
            // /x/p.apk.dex, and optimizedDir is not used in this layout.
            for (ListIterator<File> iterator = patchFiles.listIterator(); iterator.hasNext(); dexes[index] = DexFile.loadDex(paths[index], paths[index] + ".dex", 0)) {
                File file = iterator.next();
                String absolutePath = file.getAbsolutePath();
                pathBuilder.append(':').append(absolutePath);
                // After next(), previousIndex() is the index of the element just returned, so the
                // first file lands at index 0.
                index = iterator.previousIndex();
                paths[index] = absolutePath;
                files[index] = file;
                // If opening a zip or loading a dex throws, the loader fields are still untouched,
                // because they are written only after the loop.
                zips[index] = new ZipFile(file);
            }

            // All four arrays receive the same count in the same order, so index i refers to the
            // same patch in each.
            pathField.set(loader, pathBuilder.toString());
            DexPatchLoader.prependArrayField(loader, "mPaths", paths, prepend);
            DexPatchLoader.prependArrayField(loader, "mFiles", files, prepend);
            DexPatchLoader.prependArrayField(loader, "mZips", zips, prepend);
            DexPatchLoader.prependArrayField(loader, "mDexs", dexes, prepend);
        }
    }

    /**
     * Handles loaders whose pathList object holds dexElements, asking the path list's own
     * makeDexElements(ArrayList, File) to build the new entries.
     */
    private static final class ElementsInjectorV14 {
        private static void injectDexElementsV14(ClassLoader loader, List<File> patchFiles, File optimizedDir, boolean prepend) throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException, InvocationTargetException {
            Field pathListField = DexPatchLoader.findField(loader, "pathList");
            Object pathList = pathListField.get(loader);
            // The list is copied into an ArrayList because the method is looked up by the exact
            // type ArrayList.class.
            Object[] elements = makeDexElements(pathList, new ArrayList(patchFiles), optimizedDir);
            DexPatchLoader.prependArrayField(pathList, "dexElements", elements, prepend);
        }

        private static Object[] makeDexElements(Object pathList, ArrayList<File> files, File optimizedDir) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
            Method method = DexPatchLoader.findMethod(pathList, "makeDexElements", ArrayList.class, File.class);
            return (Object[]) ((Object[]) method.invoke(pathList, files, optimizedDir));
        }
    }

    /**
     * Like V14, but it uses the three-argument makeDexElements, which collects IOExceptions in a
     * list; the elements that were built are still spliced in.
     */
    private static final class ElementsInjectorV19 {
        private static void injectDexElementsV19(ClassLoader loader, List<File> patchFiles, File optimizedDir, boolean prepend) throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException, InvocationTargetException {
            Field pathListField = DexPatchLoader.findField(loader, "pathList");
            Object pathList = pathListField.get(loader);
            ArrayList suppressedExceptions = new ArrayList();
            Object[] elements = makeDexElementsCollectingErrors(pathList, new ArrayList(patchFiles), optimizedDir, suppressedExceptions);
            DexPatchLoader.prependArrayField(pathList, "dexElements", elements, prepend);
            // Each collected error is logged, then kept on the path list's
            // dexElementsSuppressedExceptions.
            if (suppressedExceptions.size() > 0) {
                Iterator iterator = suppressedExceptions.iterator();

                while (iterator.hasNext()) {
                    IOException exception = (IOException) iterator.next();
                    HotFixUtil.logError("Exception in makeDexElement", exception);
                }

                // merge the new errors into the path list's suppressed exceptions
                Field suppressedField = DexPatchLoader.findField(pathList, "dexElementsSuppressedExceptions");
                IOException[] existing = (IOException[]) ((IOException[]) suppressedField.get(pathList));
                IOException[] merged;
                // With no existing array, the new errors become it; otherwise new errors come
                // first, e.g. 2 new and 1 existing give [n1, n2, e1].
                if (existing == null) {
                    merged = (IOException[]) suppressedExceptions.toArray(new IOException[suppressedExceptions.size()]);
                } else {
                    merged = new IOException[suppressedExceptions.size() + existing.length];
                    // toArray into an array that is too large fills indices 0 to size-1 and leaves
                    // the rest for the copy below.
                    suppressedExceptions.toArray(merged);
                    System.arraycopy(existing, 0, merged, suppressedExceptions.size(), existing.length);
                }

                suppressedField.set(pathList, merged);
            }

        }

        private static Object[] makeDexElementsCollectingErrors(Object pathList, ArrayList<File> files, File optimizedDir, ArrayList<IOException> suppressedExceptions) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
            Method method = DexPatchLoader.findMethod(pathList, "makeDexElements", ArrayList.class, File.class, ArrayList.class);
            return (Object[]) ((Object[]) method.invoke(pathList, files, optimizedDir, suppressedExceptions));
        }
    }

    /**
     * Builds each element directly: a static loadDexFile(File, File) loads the dex, and the
     * element class's public (File, boolean, File, DexFile) constructor wraps it.
     */
    private static final class ElementsInjectorV23 {
        private static void injectDexElementsV23(ClassLoader loader, List<File> patchFiles, File optimizedDir, boolean prepend) throws IllegalAccessException, InstantiationException, NoSuchFieldException, NoSuchMethodException, InvocationTargetException {
            Field pathListField = DexPatchLoader.findField(loader, "pathList");
            Object pathList = pathListField.get(loader);
            // The element class is read from the array component type of dexElements, so no class
            // name is needed.
            Class elementType = DexPatchLoader.findField(pathList, "dexElements").getType().getComponentType();
            Method loadDexFile = DexPatchLoader.findMethod(pathList, "loadDexFile", File.class, File.class);
            loadDexFile.setAccessible(true);
            Constructor constructor = elementType.getConstructor(File.class, Boolean.TYPE, File.class, DexFile.class);
            constructor.setAccessible(true);
            // one element per patch file, in list order
            Object[] elements = new Object[patchFiles.size()];
            for (int i = 0; i < elements.length; i++) {
                // The null receiver means loadDexFile is invoked as a static method.
                Object dexFile = loadDexFile.invoke((Object) null, patchFiles.get(i), optimizedDir);
                // Each element gets an empty File, false, the patch file and its loaded DexFile,
                // in that argument order.
                elements[i] = constructor.newInstance(new File(""), false, patchFiles.get(i), dexFile);
            }
            DexPatchLoader.prependArrayField(pathList, "dexElements", elements, prepend);
        }
    }

    /**
     * Same as V23, except that loadDexFile also takes the loader and an array whose type is taken
     * from the dexElements field.
     */
    private static final class ElementsInjectorV24 {
        private static void injectDexElementsV24(ClassLoader loader, List<File> patchFiles, File optimizedDir, boolean prepend) throws IllegalAccessException, InstantiationException, NoSuchFieldException, NoSuchMethodException, InvocationTargetException {
            Field pathListField = DexPatchLoader.findField(loader, "pathList");
            Object pathList = pathListField.get(loader);
            Field dexElementsField = DexPatchLoader.findField(pathList, "dexElements");
            Class elementType = dexElementsField.getType().getComponentType();
            Method loadDexFile = DexPatchLoader.findMethod(pathList, "loadDexFile", File.class, File.class, ClassLoader.class, dexElementsField.getType());
            loadDexFile.setAccessible(true);
            Constructor constructor = elementType.getConstructor(File.class, Boolean.TYPE, File.class, DexFile.class);
            constructor.setAccessible(true);
            // one element per patch file, in list order
            Object[] elements = new Object[patchFiles.size()];
            for (int i = 0; i < elements.length; i++) {
                // The current dexElements is read on each pass; since the splice happens only
                // after the loop, every patch sees the pre-injection array.
                Object dexFile = loadDexFile.invoke((Object) null, patchFiles.get(i), optimizedDir, loader, dexElementsField.get(pathList));
                elements[i] = constructor.newInstance(new File(""), false, patchFiles.get(i), dexFile);
            }
            DexPatchLoader.prependArrayField(pathList, "dexElements", elements, prepend);
        }
    }
}
