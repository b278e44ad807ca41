/*
 * Search helpers: one escapes a query string for pattern matching, and two return fixed lists of
 * file extensions. Each list method builds a new list on every call, so callers may change it
 * freely.
 */
package org.test.flashtest.browser.search.newsearch;

import java.util.ArrayList;

public class SearchUtil {

    /**
     * Characters that escapeQuery marks with a preceding '|'.
     */
    private final static char[] wildcardChars = new char[]{'%', '_', '?'};

    /**
     * Doubles each single quote first, then walks the result and writes '|' before every '%', '_'
     * or '?'. For example a'b%c_ becomes a''b|%c|_. A null input throws from the replace call.
     */
    public static String escapeQuery(String in) {
        StringBuilder out = new StringBuilder();
        String str = in.replace("'", "''");

        char[] letters = wildcardChars;
        for (int j = 0; j < str.length(); j++) {
            for (int i = 0; i < letters.length; i++) {
                if (str.charAt(j) == letters[i]) {
                    out.append('|');
                    break;
                }
            }
            out.append(str.charAt(j));
        }
        return out.toString();
    }

    /**
     * Returns 23 extensions, each with its leading dot, in a new mutable list.
     */
    public static ArrayList<String> getDocumentExtensions() {
        ArrayList<String> extensions = new ArrayList<>();
        extensions.add(".doc");
        extensions.add(".docx");
        extensions.add(".xls");
        extensions.add(".xlsx");
        extensions.add(".ppt");
        extensions.add(".pptx");
        extensions.add(".pdf");
        extensions.add(".txt");
        extensions.add(".hwp");
        extensions.add(".xml");
        extensions.add(".zip");
        extensions.add(".apk");
        extensions.add(".asc");
        extensions.add(".rtf");

        extensions.add(".pps");
        extensions.add(".ppsx");

        extensions.add(".pot");
        extensions.add(".potx");
        extensions.add(".xlt");
        extensions.add(".xltx");
        extensions.add(".csv");
        extensions.add(".dot");
        extensions.add(".dotx");
        return extensions;
    }

    /**
     * Returns the same 23 extensions in the same order, followed by 11 more (.asp through
     * .torrent), 34 in all, as a raw-typed list.
     */
    public static ArrayList getSearchableExtensions() {
        String[] extArr = {".doc", ".docx", ".xls", ".xlsx", ".ppt", ".pptx"
                , ".pdf", ".txt", ".hwp", ".xml", ".zip", ".apk", ".asc", ".rtf"
                , ".pps", ".ppsx", ".pot", ".potx", ".xlt", ".xltx", ".csv"
                , ".dot", ".dotx"
                , ".asp", ".c", ".cpp", ".cs", ".css", ".h", ".java", ".js", ".jsp", ".php", ".torrent"
        };

        ArrayList list = new ArrayList();
        for (String ext : extArr) {
            list.add(ext);
        }
        return list;
    }
}
