/*
 * Reduces an archive file name to its base name by cutting off the archive suffix. It recognises
 * compound tar suffixes and numbered multi-part volume suffixes before falling back to the last
 * dot. The case-insensitive patterns are compiled once in static fields and shared by every call.
 * Each conversion is logged under TAG.
 */
package org.test.flashtest.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Strips archive extensions from file names
 */
public class ArchiveNames {

    static final String TAG = ArchiveNames.class.getSimpleName();
    static Pattern RAR_PART_PATTERN = Pattern.compile("\\.part[0-9]+\\.rar$", Pattern.CASE_INSENSITIVE);
    static Pattern ZIP_PART_PATTERN = Pattern.compile("\\.zip\\.[0-9]+$", Pattern.CASE_INSENSITIVE);
    static Pattern SEVEN_ZIP_PART_PATTERN = Pattern.compile("\\.7z\\.[0-9]+$", Pattern.CASE_INSENSITIVE);

    /**
     * Strips the archive extension, including tar and multi-part suffixes
     *
     * @param arcName archive file name
     * @return stripped string
     */
    public static String stripExtension(String arcName) {
        final String original = arcName;
        // lp starts at the last dot, so a plain "a.zip" becomes "a"; lp > 0 leaves names with no
        // dot, or only a leading dot such as ".zip", unchanged.
        int lp = arcName.lastIndexOf('.');
        if (lp > 0) {
            try {
                String lowerName = arcName.toLowerCase();
                // Compound suffixes are checked first so "x.tar.gz" loses both parts and becomes
                // "x", not "x.tar".
                if (lowerName.endsWith(".tar.bz2")) {
                    lp = lowerName.length() - ".tar.bz2".length();
                } else if (lowerName.endsWith(".tar.gz")) {
                    lp = lowerName.length() - ".tar.gz".length();
                } else {
                    // The patterns are anchored with $, so "set.part02.rar" becomes "set", while
                    // "set.part02.rar.bak" falls back to the last dot and becomes
                    // "set.part02.rar".
                    Matcher m = RAR_PART_PATTERN.matcher(arcName);
                    if (m.find()) {
                        lp = m.start();
                    } else {
                        m = ZIP_PART_PATTERN.matcher(arcName);
                        if (m.find()) {
                            lp = m.start();
                        } else {
                            m = SEVEN_ZIP_PART_PATTERN.matcher(arcName);
                            if (m.find()) {
                                lp = m.start();
                            }
                        }
                    }
                }
                arcName = arcName.substring(0, lp);
            } catch (Exception e) {
                // arcName keeps its original value here, because the substring assignment is the
                // last step in the try.
                ErrorLogger.logError(e);
                lp = arcName.lastIndexOf('.');
            }
        }
        ErrorLogger.logMessage(TAG, original + " -> " + arcName);
        return arcName;
    }
}
