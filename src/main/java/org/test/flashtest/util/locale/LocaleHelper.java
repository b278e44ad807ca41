package org.test.flashtest.util.locale;

import java.util.Locale;

/**
 * The legacy text encoding that files from a language's region usually carry (for archive entry
 * names, FTP and text search), and the language's name.
 */
public class LocaleHelper {

    /**
     * The usual legacy charset of a locale, or "" where UTF-8 is the norm.
     */
    public String getLanguageCode(Locale locale) {
        return charsetOf(locale);
    }

    /**
     * Nothing is held; kept for the callers that hand the helper back.
     */
    public void release() {
    }

    public static String getDefaultCharset() {
        return charsetOf(Locale.getDefault());
    }

    /**
     * The default locale's language, in English ("Korean", "Japanese" ...).
     */
    public static String getDefaultLanguage() {
        return Locale.getDefault().getDisplayLanguage(Locale.ENGLISH);
    }

    private static String charsetOf(Locale locale) {
        if (locale == null) {
            return "";
        }
        String lang = locale.getLanguage();
        String country = locale.getCountry();
        if ("ko".equals(lang)) {
            return "EUC-KR";
        } else if ("ja".equals(lang)) {
            return "Shift_JIS";
        } else if ("zh".equals(lang)) {
            if ("TW".equals(country) || "HK".equals(country) || "MO".equals(country)) {
                return "Big5";
            }
            return "GBK";
        } else if ("ru".equals(lang) || "uk".equals(lang) || "bg".equals(lang) || "be".equals(lang)) {
            return "windows-1251";
        } else if ("el".equals(lang)) {
            return "windows-1253";
        } else if ("tr".equals(lang)) {
            return "windows-1254";
        } else if ("he".equals(lang) || "iw".equals(lang)) {
            return "windows-1255";
        } else if ("ar".equals(lang) || "fa".equals(lang)) {
            return "windows-1256";
        } else if ("th".equals(lang)) {
            return "TIS-620";
        } else if ("vi".equals(lang)) {
            return "windows-1258";
        } else if ("pl".equals(lang) || "cs".equals(lang) || "sk".equals(lang) || "hu".equals(lang)
                || "ro".equals(lang) || "hr".equals(lang) || "sl".equals(lang)) {
            return "windows-1250";
        }
        return "";
    }
}
