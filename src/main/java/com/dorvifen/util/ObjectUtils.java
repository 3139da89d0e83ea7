/*
 * Null-tolerant equality: two nulls are equal, and one null is unequal to anything.
 */
package com.dorvifen.util;

public class ObjectUtils {
    public static boolean equals(Object o1, Object o2) {
        boolean res = true;
        if (o1 != null || o2 != null) {
            // True when exactly one is null.
            if (o1 == null ^ o2 == null) {
                res = false;
            } else {
                res = o1.equals(o2);
            }
        }

        return res;
    }
}
