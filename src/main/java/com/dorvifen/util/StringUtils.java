/*
 * Small string helpers: an empty check and two joins that put the glue between parts and never
 * after the last one.
 */
package com.dorvifen.util;

public class StringUtils {

    public static boolean isNullOrEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /**
     * With parts a, b, c and glue ",", the loop adds "a," and "b," and c is appended alone, giving
     * "a,b,c"; no parts gives "".
     */
    public static String concat(String glue, String... parts) {
        if (parts.length == 0) {
            return "";
        }

        StringBuffer out = new StringBuffer();
        for (int i = 0; i < parts.length - 1; ++i) {
            out.append(parts[i]).append(glue);
        }
        out.append(parts[parts.length - 1]);

        return out.toString();
    }

    public static String concat(String glue, Iterable<?> parts) {
        StringBuffer out = new StringBuffer();
        boolean isFirst = true;
        for (Object part : parts) {
            if (!isFirst) {
                out.append(glue);
            }
            // String.valueOf writes a null element as "null".
            out.append(String.valueOf(part));
            isFirst = false;
        }

        return out.toString();
    }
}
