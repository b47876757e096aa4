/*
 * String helpers that trim a separator off both ends.
 */
package app.core.util;

public final class StringUtils {
    private StringUtils() {}

    /**
     * Removes every leading and trailing sep, e.g. strip("/a/b/", "/") gives "a/b".
     */
    public static String strip(String s, String sep) {
        // An empty separator would never shrink the string, so the input is returned as it is.
        if (s == null || sep == null || sep.isEmpty()) {
            return s;
        }
        while (s.startsWith(sep)) {
            // The loop repeats, so "//a//" with "/" gives "a".
            s = s.substring(sep.length());
        }
        while (s.endsWith(sep)) {
            s = s.substring(0, s.length() - sep.length());
        }
        return s;
    }

    public static String normalize(String s, String sep) {
        // Whitespace is trimmed first, e.g. " /a/ " gives "a".
        return s == null ? null : strip(s.trim(), sep);
    }
}
