/*
 * Builds small thumbnails from media files by calling android.media.MediaMetadataRetriever through
 * reflection, then scales and center-crops the picture. Both creators set the data source, pull an
 * embedded picture (createVideoThumbnail falls back to a video frame), decode it, hand it to
 * resizeBitmap with the recycle option, and release the retriever in finally. resizeBitmap picks a
 * matrix and cropBitmap produces the final bitmap. A caller gets a bitmap of the requested size or
 * null, and exceptions and OutOfMemoryError are logged, not thrown.
 */
package org.test.flashtest.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Build;

public class ThumbnailUtil {
    /**
     * Creates a 96x96 thumbnail from the embedded picture or a frame of the given media file.
     * MediaMetadataRetriever is created through reflection.
     * @return a thumbnail, or null if it failed
     */
    public static Bitmap createVideoThumbnail(String filename) {
        // Declared outside the try so the finally block can release the retriever; clazz is set
        // whenever retriever is non-null.
        Object retriever = null;
        Class<?> clazz = null;
        Bitmap newBitmap = null;
        try {
            clazz = Class.forName("android.media.MediaMetadataRetriever");
            retriever = clazz.newInstance();
            clazz.getMethod("setDataSource", String.class).invoke(retriever, filename);
            // On API 9 and below the frame comes from captureFrame. Newer levels try the embedded
            // picture first and grab a frame only when there is none or it fails to decode.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD) {
                newBitmap = (Bitmap)clazz.getMethod("captureFrame").invoke(retriever);
            } else {
                byte[] albumArt;
                albumArt = (byte[])clazz.getMethod("getEmbeddedPicture").invoke(retriever);
                if (albumArt!=null) {
                    newBitmap = BitmapFactory.decodeByteArray(albumArt, 0, albumArt.length);
                }
                if (newBitmap==null) {
                    newBitmap = (Bitmap)clazz.getMethod("getFrameAtTime").invoke(retriever);
                }
            }
            if (newBitmap!=null) {
                // Option 2 is OPTIONS_RECYCLE_INPUT, so the full-size decoded bitmap is recycled
                // once a scaled copy exists.
                newBitmap = resizeBitmap(newBitmap, 96, 96, 2);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        } catch (OutOfMemoryError ex) {
            ErrorLogger.log(ex);
        } finally {
            if (retriever != null) {
                try {
                    clazz.getMethod("release").invoke(retriever);
                } catch (Exception ex) {
                    ErrorLogger.log(ex);
                }
            }
        }
        return newBitmap;
    }
    
    /**
     * create a default thumbnail
     */
    public static Bitmap createDefaultThumbnail(String filename) {
        // Goes through the album-art-only path, so a file without an embedded picture yields null
        // rather than a video frame.
        int THUMBNAIL_SIZE = 96;
        return createVideoThumbnailSized(filename, THUMBNAIL_SIZE, THUMBNAIL_SIZE);
    }
    
    /**
     * create a thumbnail with specific size
     */
    public static Bitmap createVideoThumbnailSized(String filename, int w, int h) {
        Object retriever = null;
        Class<?> clazz = null;
        Bitmap newBitmap = null;
        try {
            clazz = Class.forName("android.media.MediaMetadataRetriever");
            retriever = clazz.newInstance();
            clazz.getMethod("setDataSource", String.class).invoke(retriever, filename);
            byte[] albumArt;
            // Below API 8 the embedded picture is read with extractAlbumArt, from API 8 with
            // getEmbeddedPicture.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
                albumArt = (byte[])clazz.getMethod("extractAlbumArt").invoke(retriever);
            } else {
                albumArt = (byte[])clazz.getMethod("getEmbeddedPicture").invoke(retriever);
            }
            if (albumArt!=null) {
                newBitmap = BitmapFactory.decodeByteArray(albumArt, 0, albumArt.length);
            }
            if (newBitmap!=null) {
                newBitmap = resizeBitmap(newBitmap, w, h, 2);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        } catch (OutOfMemoryError ex) {
            ErrorLogger.log(ex);
        } finally {
            if (retriever != null) {
                try {
                    clazz.getMethod("release").invoke(retriever);
                } catch (Exception ex) {
                    ErrorLogger.log(ex);
                }
            }
        }
        return newBitmap;
    }
    
    /**
     * scales the bitmap so that its shorter side fits the target, then crops it to w x h
     */
    public static Bitmap resizeBitmap(Bitmap bitmap, int w, int h, int options) {
        if (bitmap == null) {
            return null;
        }
        
        float scale;
        Matrix matrix = new Matrix();
        // The scale is taken from the shorter side so that side fills its target; for example,
        // 480x640 to 96x96 gives 96/480 = 0.2. cropBitmap recomputes the scale from the aspect
        // ratios and overwrites this matrix whenever it resizes.
        if (bitmap.getWidth() < bitmap.getHeight()) {
            scale = (float) w / bitmap.getWidth();
        } else {
            scale = (float) h / bitmap.getHeight();
        }
        matrix.setScale(scale, scale);
        // Bit 1 is OR-ed in so cropBitmap takes the scale-and-crop path; a recycle bit from the
        // caller is passed on unchanged.
        Bitmap result = cropBitmap(matrix, bitmap, w, h, options | 1);
        return result;
    }
    
    private static final int OPTIONS_RECYCLE_INPUT = 0x2;
    private static Bitmap cropBitmap(Matrix scaler, Bitmap source, int width, int height, int options) {
        // In this case the bitmap is smaller, at least in one dimension,
        // than the target.  Transform it by placing as much of the image
        // as possible into the target and leaving the top/bottom or
        // left/right (or both) empty.
        boolean scaleUp = (options & 1) != 0;
        boolean recycle = (options & OPTIONS_RECYCLE_INPUT) != 0;
        int deltaX = source.getWidth() - width;
        int deltaY = source.getHeight() - height;
        if (!scaleUp && (deltaX < 0 || deltaY < 0)) {
            Bitmap b2 = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b2);
            
            int deltaXHalf = Math.max(0, deltaX / 2);
            int deltaYHalf = Math.max(0, deltaY / 2);
            Rect src = new Rect(deltaXHalf, deltaYHalf, deltaXHalf + Math.min(width, source.getWidth()), deltaYHalf + Math.min(height, source.getHeight()));
            int dstX = (width  - src.width())  / 2;
            int dstY = (height - src.height()) / 2;
            Rect dst = new Rect(dstX, dstY, width - dstX, height - dstY);
            c.drawBitmap(source, src, dst, null);
            if (recycle) source.recycle();
            return b2;
        }
        float bitmapWidthF = source.getWidth();
        float bitmapHeightF = source.getHeight();
        
        float bitmapAspect = bitmapWidthF / bitmapHeightF;
        float viewAspect   = (float) width / height;
        
        Matrix m = null;
        // The relatively shorter dimension is scaled to match the target so the other one
        // overflows and is cropped. Example: 640x480 into 96x96 has aspect 1.33 > 1, so scale =
        // 96/480 = 0.2, giving 128x96.
        if (bitmapAspect > viewAspect) {
            float scale = (float) height / bitmapHeightF;
            // Scales from 0.9 to 1.0 are skipped and the source is only cropped; for example,
            // 100x100 into 96x96 (scale 0.96) keeps the bitmap as is and trims 2 pixels per side.
            if (scale < .9F || scale > 1F) {
                m = scaler;
                m.setScale(scale, scale);
            }
        } else {
            float scale = (float) width / bitmapWidthF;
            if (scale < .9F || scale > 1F) {
                m = scaler;
                m.setScale(scale, scale);
            }
        }
        Bitmap b1;
        if (m != null) {
            // this bitmap might have the newly invented vertical width
            // we need to force it to fit into our dimensions for easier
            // operation
            b1 = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), m, true);
        } else {
            b1 = source;
        }
        // The source is recycled only when a scaled copy replaced it, since b1 still refers to it
        // otherwise.
        if (recycle && b1 != source) {
            source.recycle();
        }
        // Half the overflow is cut from each side to center the crop; for the 128x96 example dx1 =
        // 32, so columns 16 to 111 are kept.
        int dx1 = Math.max(0, b1.getWidth() - width);
        int dy1 = Math.max(0, b1.getHeight() - height);
        Bitmap b2 = Bitmap.createBitmap(b1, dx1 / 2, dy1 / 2, width, height);
        // createBitmap can return b1 itself when nothing is cut. Otherwise b1 is recycled if it is
        // an intermediate copy or the caller allowed recycling the input.
        if (b2 != b1) {
            if (recycle || b1 != source) {
                b1.recycle();
            }
        }
        return b2;
    }
}
