/*
 * Writes the given files into one zip archive, each as a flat entry named by its base file name,
 * copying bytes through a single 16 KB buffer.
 */
package com.jalvibex.library.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class ZipHelper {

    private ZipHelper() {
    }

    /**
     * Zips the files by their names into zipPath; empty paths and missing files are left out.
     */
    public static void zip(String[] files, String zipPath) throws IOException {
        byte[] buffer = new byte[16 * 1024];
        // Creates or overwrites the archive at zipPath; try-with-resources closes it even when a
        // copy fails.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipPath))) {
            for (String path : files) {
                if (StringUtils.isNullOrEmpty(path) || !new File(path).isFile()) {
                    continue;
                }
                // Entry names are base names only, so inputs need distinct file names, because
                // ZipOutputStream throws on a duplicate entry name.
                out.putNextEntry(new ZipEntry(new File(path).getName()));
                try (InputStream in = new FileInputStream(path)) {
                    int read;
                    while ((read = in.read(buffer)) > 0) {
                        out.write(buffer, 0, read);
                    }
                }
                out.closeEntry();
            }
        }
    }
}
