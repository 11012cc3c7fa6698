/*
 * Stream helpers: one reads an InputStream fully into memory, the other closes a Closeable and
 * ignores errors.
 */
package com.garnonia.hyperion.core.hfutils;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

/**
 * 流工具
 */
public class HFIOUtils {

    /**
     * 读完输入流并关闭它
     */
    public static byte[] readAllBytesAndClose(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int len;
            // Copies up to 8192 bytes per read until read signals the end with -1.
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return out.toByteArray();
        } finally {
            // Closing in finally means the stream is closed even when a read throws, so the caller
            // must not use it afterwards.
            safeClose(in);
        }
    }

    /**
     * 关闭，忽略null和关闭时的异常
     */
    public static void safeClose(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
}
