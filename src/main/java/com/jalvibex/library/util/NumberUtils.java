/*
 * Three-way comparison of longs without subtraction, so it cannot overflow.
 */
package com.jalvibex.library.util;

public final class NumberUtils {

    private NumberUtils() {
    }

    public static int compare(long a, long b) {
        return a < b ? -1 : (a == b ? 0 : 1);
    }
}
