/*
 * Maps a file extension to a MIME type. getMimeTypeFromExtension asks the platform's MimeTypeMap
 * first and falls back to the static table TYPES. getMimeType adds a final fallback to binary
 * data. The lookups are case-insensitive, because the extension is lower-cased before either table
 * is consulted.
 */
package org.test.flashtest.util;

import android.webkit.MimeTypeMap;

import java.util.HashMap;
import java.util.Locale;

/**
 * MIME types by file extension: the platform's table first, then the program's own for the kinds
 * of files it opens, sends and serves.
 */
public class MimeTypeUtil {
    /**
     * Filled once, in the static initialiser, and only read after that.
     */
    private static final HashMap<String, String> TYPES = new HashMap<String, String>();

    static {
        // Entries alternate: an extension without its dot, then its type. Keys must be lower case,
        // because lookups lower-case the extension first.
        String[] table = {
                "txt", "text/plain", "log", "text/plain", "ini", "text/plain", "csv", "text/csv",
                "xml", "text/xml", "htm", "text/html", "html", "text/html", "css", "text/css",
                "js", "application/javascript", "json", "application/json", "java", "text/plain",
                "c", "text/plain", "h", "text/plain", "cpp", "text/plain", "smi", "text/plain", "srt", "text/plain",
                "rtf", "application/rtf", "pdf", "application/pdf",
                "doc", "application/msword", "docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                "xls", "application/vnd.ms-excel", "xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
                "ppt", "application/vnd.ms-powerpoint", "pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation",
                "hwp", "application/x-hwp", "epub", "application/epub+zip",
                "jpg", "image/jpeg", "jpeg", "image/jpeg", "png", "image/png", "gif", "image/gif",
                "bmp", "image/bmp", "webp", "image/webp", "tif", "image/tiff", "tiff", "image/tiff", "ico", "image/x-icon",
                "svg", "image/svg+xml",
                "mp3", "audio/mpeg", "wav", "audio/x-wav", "ogg", "audio/ogg", "flac", "audio/flac", "m4a", "audio/mp4",
                "aac", "audio/aac", "wma", "audio/x-ms-wma", "amr", "audio/amr", "mid", "audio/midi", "midi", "audio/midi",
                "mp4", "video/mp4", "3gp", "video/3gpp", "avi", "video/x-msvideo", "mkv", "video/x-matroska",
                "wmv", "video/x-ms-wmv", "mov", "video/quicktime", "flv", "video/x-flv", "webm", "video/webm",
                "mpg", "video/mpeg", "mpeg", "video/mpeg", "ts", "video/mp2t",
                "zip", "application/zip", "rar", "application/x-rar-compressed", "7z", "application/x-7z-compressed",
                "gz", "application/gzip", "tgz", "application/gzip", "tar", "application/x-tar", "bz2", "application/x-bzip2",
                "alz", "application/x-alz", "egg", "application/x-egg", "jar", "application/java-archive",
                "apk", "application/vnd.android.package-archive", "swf", "application/x-shockwave-flash",
                "vcf", "text/x-vcard", "ics", "text/calendar", "ttf", "font/ttf", "bin", "application/octet-stream",
        };
        // Steps through the table in pairs. The i + 1 bound ensures a lone trailing entry is never
        // read past the end.
        for (int i = 0; i + 1 < table.length; i += 2) {
            TYPES.put(table[i], table[i + 1]);
        }
    }

    /**
     * The MIME type of an extension (without the dot), or null where none is known.
     */
    public static String getMimeTypeFromExtension(String extension) {
        // An empty or null extension gives null without consulting either table.
        if (extension == null || extension.length() == 0) {
            return null;
        }
        // Locale.ENGLISH keeps the case mapping the same on every device. Under a Turkish locale,
        // for example, "ICS" would not become "ics".
        String ext = extension.toLowerCase(Locale.ENGLISH);
        // Where both tables know an extension, the platform's type wins, and the program's table
        // only fills the gaps.
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        if (type == null || type.length() == 0) {
            type = TYPES.get(ext);
        }
        return type;
    }

    public static String fromExtension(String extension) {
        return getMimeTypeFromExtension(extension);
    }

    /**
     * Like getMimeTypeFromExtension, but an unknown extension is plain binary data.
     */
    public static String getMimeType(String extension) {
        String type = getMimeTypeFromExtension(extension);
        // Example: "xyz", null and "" all give application/octet-stream.
        return type == null ? "application/octet-stream" : type;
    }
}
