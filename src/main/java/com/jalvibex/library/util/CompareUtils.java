/*
 * Forwards string equality and long comparison to ObjectUtils and NumberUtils, so two null strings
 * compare equal.
 */
package com.jalvibex.library.util;

public final class CompareUtils {

    private CompareUtils() {
    }

    public static boolean equals(String a, String b) {
        return ObjectUtils.equals(a, b);
    }

    public static int compare(long a, long b) {
        return NumberUtils.compare(a, b);
    }
}
