/*
 * Null-tolerant static string helpers. They cover literal substring replacement, defaulting for
 * blank strings, prefix and suffix tests with optional case folding, case-insensitive containment
 * and emptiness checks. Each method works on its own, with no shared state.
 */
package org.test.flashtest.util;

public class StringUtils {

    /**
     * Scans left to right and replaces non-overlapping matches, resuming after each one: replacing
     * "aa" in "aaa" with "b" gives "ba". A null argument or an empty oldStr returns str unchanged.
     */
    public static String replaceAll(String str, String oldStr, String newStr) {
        if (str != null && oldStr != null && newStr != null && oldStr.length() != 0) {
            StringBuilder sbuf = new StringBuilder();
            char[] src = str.toCharArray(), oldchs = oldStr.toCharArray();
            int len = oldchs.length, totalch = src.length;
            for (int i = 0; i < totalch; i++) {
                // The i + len > totalch test stops a potential match that would run past the end
                // from indexing out of bounds in the inner loop.
                if (src[i] != oldchs[0] || i + len > totalch) {
                    sbuf.append(src[i]);
                } else {
                    boolean ok = true;
                    for (int j = 1; j < len; j++) {
                        if (src[i + j] != oldchs[j]) {
                            ok = false;
                            break;
                        }
                    }
                    if (ok) {
                        sbuf.append(newStr);
                        // The loop's own increment adds the final 1, so scanning resumes right
                        // after the match.
                        i = i + len - 1;
                    } else {
                        sbuf.append(src[i]);
                    }
                }
            }
            str = sbuf.toString();
        }
        return str;
    }

    /**
     * Strings made only of whitespace count as blank, since trim reduces them to empty.
     */
    public static String defaultIfBlank(String str, String defaultStr) {
        return str == null || str.trim().equals("") ? defaultStr : str;
    }

    /**
     * Two nulls count as a match; exactly one null does not.
     */
    public static boolean startsWith(String str, String prefix, boolean ignorecase) {
        if (str == null || prefix == null) {
            return (str == null && prefix == null);
        }
        if (prefix.length() > str.length()) {
            return false;
        }
        return str.regionMatches(ignorecase, 0, prefix, 0, prefix.length());
    }

    public static boolean endsWith(String str, String suffix, boolean ignorecase) {
        if (str == null || suffix == null) {
            return (str == null && suffix == null);
        }
        if (suffix.length() > str.length()) {
            return false;
        }
        int strOffset = str.length() - suffix.length();
        return str.regionMatches(ignorecase, strOffset, suffix, 0, suffix.length());
    }

    public static boolean containsIgnoreCase(String str, String searchStr) {
        if (str == null || searchStr == null) {
            return false;
        }
        // If searchStr is longer than str, max is negative and the loop never runs; an empty
        // searchStr matches at index 0.
        int len = searchStr.length(), max = str.length() - len;
        for (int i = 0; i <= max; i++) {
            if (str.regionMatches(true, i, searchStr, 0, len)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    public static boolean isNotEmpty(String str) {
        return !StringUtils.isEmpty(str);
    }
}
