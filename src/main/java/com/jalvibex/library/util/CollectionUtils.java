/*
 * Null-safe emptiness check for arrays: null and zero-length both count as empty.
 */
package com.jalvibex.library.util;

public final class CollectionUtils {

    private CollectionUtils() {
    }

    public static <T> boolean isNullOrEmpty(T[] array) {
        return array == null || array.length == 0;
    }
}
