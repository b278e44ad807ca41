// Stand-in for Android-TiffBitmapFactory (org.beyka.tiffbitmapfactory), a TIFF decoder in native code
// that is not served: its native library is not there, so gLoadLibSuccess is false and the callers
// take their own path for a decoder that failed to load; decodeFile decodes nothing.
package org.beyka.tiffbitmapfactory;

import android.graphics.Bitmap;

import java.io.File;
import java.io.Serializable;

public class TiffBitmapFactory {
    /** Whether the native decoder loaded: never, here. */
    public static boolean gLoadLibSuccess = false;

    public static class Options implements Serializable, Cloneable {
        public boolean inJustDecodeBounds;
        public int inSampleSize = 1;
        public long inAvailableMemory;
        public int inDirectoryNumber;
        public int outWidth = -1;
        public int outHeight = -1;
        public int outDirectoryCount;
        public int outCurDirectoryNumber;

        /** A field-by-field copy. */
        @Override
        public Options clone() {
            try {
                return (Options) super.clone();
            } catch (CloneNotSupportedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Without the native decoder no page is read: the bounds stay unknown and no bitmap comes back.
     */
    public static Bitmap decodeFile(File file, Options options) {
        if (options != null) {
            options.outWidth = -1;
            options.outHeight = -1;
            options.outDirectoryCount = 0;
        }
        return null;
    }
}
