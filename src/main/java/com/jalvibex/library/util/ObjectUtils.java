/*
 * Null-tolerant equality: null equals only null.
 */
package com.jalvibex.library.util;

public final class ObjectUtils {

    private ObjectUtils() {
    }

    public static boolean equals(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
