package com.jalvibex.library.util;

import java.io.File;

/**
 * File helpers that report failure by their result instead of throwing.
 */
public final class FileUtils {

    private FileUtils() {
    }

    public static boolean deleteFile(String path) {
        return path != null && deleteFile(new File(path));
    }

    public static boolean deleteFile(File file) {
        return file != null && file.exists() && file.delete();
    }

    /**
     * True when the file exists afterwards; with createParents the missing folders are made first.
     */
    public static boolean createNewFileSilently(File file, boolean createParents) {
        try {
            File parent = file.getParentFile();
            if (createParents && parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            return file.exists() || file.createNewFile();
        } catch (Exception e) {
            return false;
        }
    }
}
