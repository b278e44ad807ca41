package org.dalvero.media;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the EXIF of a JPEG through the native library "exif2". Where the library is missing,
 * gLoadLibFail is set and callers keep to android.media.ExifInterface.
 */
public class ExifInterfaceEx {

    public static boolean gLoadLibFail = false;

    static {
        try {
            System.loadLibrary("exif2");
        } catch (Throwable e) {
            gLoadLibFail = true;
        }
    }

    private final String path;
    private final boolean readThumbnail;

    /**
     * @param path the JPEG file
     * @param readThumbnail whether the embedded thumbnail is read too
     */
    public ExifInterfaceEx(String path, boolean readThumbnail) {
        this.path = path;
        this.readThumbnail = readThumbnail;
    }

    /**
     * @return the time the photo was taken (DateTimeOriginal), or null when the file has none
     */
    public Date getOriginalDate() {
        String value = getAttributeNative(path, "DateTimeOriginal", readThumbnail);
        if (value == null) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US);
        return format.parse(value, new ParsePosition(0));
    }

    private static native String getAttributeNative(String path, String tag, boolean readThumbnail);

    /**
     * Sets the file's modification time.
     *
     * @return 0 on success
     */
    public static native int setLastModifiedNative(String path, long time);
}
