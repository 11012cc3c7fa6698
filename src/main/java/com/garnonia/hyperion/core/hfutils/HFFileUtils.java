/*
 * File helpers built on HFIOUtils: whole-file reads and overwrites as bytes or UTF-8 text, a
 * recursive delete and a recursive copy. replaceFolder combines delete, rename and copy to put one
 * directory in place of another.
 */
package com.garnonia.hyperion.core.hfutils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * 文件工具
 */
public class HFFileUtils {
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    public static byte[] readBytes(File file) throws IOException {
        return HFIOUtils.readAllBytesAndClose(new FileInputStream(file));
    }

    /**
     * 写入文件（覆盖），父目录不存在时创建
     */
    public static void writeBytes(File file, byte[] bytes) throws IOException {
        // getAbsoluteFile means a bare relative name such as "a.txt" still yields a parent
        // directory instead of null.
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.exists()) {
            // The result of mkdirs is not checked; if it fails, FileOutputStream throws
            // FileNotFoundException.
            parent.mkdirs();
        }
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(bytes);
        } finally {
            HFIOUtils.safeClose(out);
        }
    }

    public static String readUtf8(File file) throws IOException {
        return new String(readBytes(file), UTF_8);
    }

    public static void writeUtf8(File file, String text) throws IOException {
        writeBytes(file, text.getBytes(UTF_8));
    }

    /**
     * 删除文件或目录（连同其内容）
     *
     * @return 删除后路径不再存在时为true
     */
    public static boolean deleteDirectory(String path) {
        File file = new File(path);
        // listFiles returns null for a plain file or a missing path, so the recursion stops there
        // and only the delete below runs.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteDirectory(child.getAbsolutePath());
            }
        }
        // A path that was already missing counts as success.
        return file.delete() || !file.exists();
    }

    /**
     * 把源目录的内容复制进目标目录，同名文件被覆盖
     */
    public static void copyFolder(File source, File target) throws IOException {
        // Creates the target and its parents first; files already in the target that the source
        // lacks are left in place.
        if (!target.exists() && !target.mkdirs()) {
            throw new IOException("cannot create " + target);
        }
        File[] children = source.listFiles();
        if (children == null) {
            throw new IOException("not a directory: " + source);
        }
        for (File child : children) {
            File dest = new File(target, child.getName());
            if (child.isDirectory()) {
                copyFolder(child, dest);
            } else {
                writeBytes(dest, readBytes(child));
            }
        }
    }

    /**
     * 用源目录替换目标目录：目标目录先被删除，再把源目录移到目标处
     *
     * @return 替换成功时为true
     */
    public static boolean replaceFolder(File source, File target) throws IOException {
        if (!source.isDirectory()) {
            return false;
        }
        // The old target is deleted first because renameTo generally fails when the destination
        // already exists.
        if (target.exists() && !deleteDirectory(target.getAbsolutePath())) {
            return false;
        }
        // Rename is tried first because it is a single move on one file system; if it fails, for
        // example across storage volumes, the contents are copied and the source is then deleted.
        if (source.renameTo(target)) {
            return true;
        }
        copyFolder(source, target);
        return deleteDirectory(source.getAbsolutePath());
    }
}
