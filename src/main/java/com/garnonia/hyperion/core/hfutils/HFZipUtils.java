/*
 * Extracts a zip stream entry by entry into a target directory, refusing any entry whose resolved
 * path falls outside that directory.
 */
package com.garnonia.hyperion.core.hfutils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * zip解压工具
 */
public class HFZipUtils {

    /**
     * 把zip流解压到目录并关闭流
     *
     * @return 总是true; 解压失败时抛出IOException
     */
    public static boolean unzipInputStream(InputStream in, String targetDir) throws IOException {
        File root = new File(targetDir);
        // Comparing canonical paths resolves ".." and links, so an entry named "../x" resolves
        // outside root and is refused before anything is written.
        String rootPath = root.getCanonicalPath();
        ZipInputStream zip = new ZipInputStream(in);
        try {
            byte[] buffer = new byte[8192];
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                File file = new File(root, entry.getName());
                String filePath = file.getCanonicalPath();
                // Adding the separator stops a sibling such as "/data/appX" from passing as inside
                // "/data/app".
                if (!filePath.equals(rootPath) && !filePath.startsWith(rootPath + File.separator)) {
                    throw new IOException("zip entry outside target directory: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // Entries can arrive without their directory entries, so parent directories are
                // created for each file.
                file.getParentFile().mkdirs();
                OutputStream out = new FileOutputStream(file);
                try {
                    int len;
                    // zip.read returns -1 at the end of the current entry, not at the end of the
                    // whole archive.
                    while ((len = zip.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                    }
                } finally {
                    HFIOUtils.safeClose(out);
                }
            }
            return true;
        } finally {
            // Closes the zip and with it the caller's stream, also on failure; files already
            // written stay on disk.
            HFIOUtils.safeClose(zip);
        }
    }
}
