package org.jalvovia.charset;

import java.nio.charset.Charset;
import java.util.Locale;

/**
 * The legacy text encoding that files written in a language most often use (Korean EUC-KR,
 * Japanese Shift_JIS, ...), for text whose encoding cannot be detected.
 */
public class LocaleCharsets {
    private static final String[][] CHARSETS = {
            { "ko", null, "EUC-KR" },
            { "ja", null, "Shift_JIS" },
            { "zh", "TW", "Big5" },
            { "zh", "HK", "Big5" },
            { "zh", null, "GBK" },
            { "ru", null, "windows-1251" },
            { "uk", null, "windows-1251" },
            { "el", null, "windows-1253" },
            { "tr", null, "windows-1254" },
            { "he", null, "windows-1255" },
            { "iw", null, "windows-1255" },
            { "ar", null, "windows-1256" },
            { "th", null, "TIS-620" },
            { "vi", null, "windows-1258" },
            { "pl", null, "windows-1250" },
            { "cs", null, "windows-1250" },
            { "hu", null, "windows-1250" },
    };

    /**
     * The encoding for locale, or defaultName when the language has none of its own or this
     * system does not support it.
     */
    public static String getCharsetName(Locale locale, String defaultName) {
        if (locale != null) {
            for (String[] entry : CHARSETS) {
                if (entry[0].equals(locale.getLanguage()) && (entry[1] == null || entry[1].equals(locale.getCountry()))) {
                    return Charset.isSupported(entry[2]) ? entry[2] : defaultName;
                }
            }
        }
        return defaultName;
    }
}
