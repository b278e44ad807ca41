// Stand-in for Android-TiffBitmapFactory (org.beyka.tiffbitmapfactory), a TIFF decoder in native code
// that is not served. Its native library is stubs/native/tiffdecoder.c over Debian's libtiff, built
// by build/native.sh; where that library is not there, gLoadLibSuccess is false and the callers take
// their own path for a decoder that failed to load, and decodeFile decodes nothing.
package org.beyka.tiffbitmapfactory;

import android.graphics.Bitmap;

import java.io.File;
import java.io.Serializable;

public class TiffBitmapFactory {
    /** Whether the native decoder loaded. */
    public static boolean gLoadLibSuccess = false;

    static {
        try {
            System.loadLibrary("tiffdecoder");
            gLoadLibSuccess = true;
        } catch (UnsatisfiedLinkError e) {
            gLoadLibSuccess = false;
        }
    }

    /** Reads page directory; info gets width, height, page count, page read, and returned width and height. */
    private static native int[] nativeDecode(String path, int directory, int sampleSize, boolean boundsOnly, int[] info);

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
     * Reads the page options.inDirectoryNumber: its size and the file's page count go to the
     * options, and unless inJustDecodeBounds the page comes back, every inSampleSize-th pixel. Without
     * the native decoder, or for a file it can't read, the bounds stay unknown and null comes back.
     */
    public static Bitmap decodeFile(File file, Options options) {
        if (options == null) {
            options = new Options();
        }
        options.outWidth = -1;
        options.outHeight = -1;
        options.outDirectoryCount = 0;
        if (!gLoadLibSuccess) {
            return null;
        }
        int[] info = new int[6];
        int[] pixels = nativeDecode(file.getAbsolutePath(), options.inDirectoryNumber, options.inSampleSize,
                options.inJustDecodeBounds, info);
        options.outDirectoryCount = info[2];
        if (info[0] <= 0) {
            return null;
        }
        options.outWidth = info[0];
        options.outHeight = info[1];
        options.outCurDirectoryNumber = info[3];
        if (options.inJustDecodeBounds || pixels == null) {
            return null;
        }
        return Bitmap.createBitmap(pixels, info[4], info[5], Bitmap.Config.ARGB_8888);
    }
}
