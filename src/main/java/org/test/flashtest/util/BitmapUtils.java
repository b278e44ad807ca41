package org.test.flashtest.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Utility class to handle bitmaps
 */
public class BitmapUtils {

    /**
     * Cleared for the rest of the process once reflection for inNativeAlloc fails, so later
     * decodes stop trying it.
     */
    public static boolean nativeAllocEnabled = true;

    /**
     * Bitmap auto-scaling down to fit in the sampleSize depending on image size provided.
     * The image will be scaled down to the sampleSize's times
     *
     * @param context
     * @param path
     * @param sampleSize
     * @return
     */
    public static Bitmap decodeSampledFile(Context context, String path, int sampleSize) {
        // Decodes with the longer side reduced roughly to sampleSize. sampleSize must be positive,
        // because 0 throws ArithmeticException for any image. An undecodable path yields null.
        Bitmap bm = null;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        //We don't want to decode the entire bitmap into memory,
        //so set inJustDecodeBounds to true first:
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);

        // For example, 4000x3000 with sampleSize 1000 gives ratios 5 and 4, so inSampleSize is 5.
        // The decoder may round this down to a power of two, giving 1000x750. The +1 forces at
        // least 2 once a side is over the bound (1100/1000+1 = 2). Images already within the bound
        // decode at full size.
        if (opts.outWidth > sampleSize || opts.outHeight > sampleSize) {
            int widthRatio = (opts.outWidth / sampleSize) + 1;
            int heightRatio = (opts.outHeight / sampleSize) + 1;
            opts.inSampleSize = Math.max(widthRatio, heightRatio);
        }
        opts.inJustDecodeBounds = false;
        // Mutable so callers can draw onto the returned bitmap.
        opts.inMutable = true;
        bm = BitmapFactory.decodeFile(path, opts);
        return bm;
    }

    /**
     * Decodes a downsampled bitmap and crops it from its center to sampleSize x sampleSize.
     *
     * @param context
     * @param path
     */
    public static Bitmap decodeCenterCropped(Context context, String path, int sampleSize) {
        Bitmap bm = null;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        //We don't want to decode the entire bitmap into memory,
        //so set inJustDecodeBounds to true first:
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);

        // Subsamples only when both sides exceed sampleSize, so 3000x500 with 1000 decodes at full
        // size. cropCenter then scales and crops the result to about sampleSize x sampleSize and
        // recycles the intermediate decode.
        if (opts.outWidth > sampleSize && opts.outHeight > sampleSize) {
            int widthRatio = (opts.outWidth / sampleSize) + 1;
            int heightRatio = (opts.outHeight / sampleSize) + 1;
            opts.inSampleSize = Math.max(widthRatio, heightRatio);
            opts.inJustDecodeBounds = false;
            bm = BitmapFactory.decodeFile(path, opts);
        } else {
            opts.inJustDecodeBounds = false;
            bm = BitmapFactory.decodeFile(path, opts);
        }
        bm = cropCenter(bm, sampleSize, sampleSize, 0.5f, 0.5f);
        return bm;
    }

    /**
     * Same sizing as decodeSampledFile, but the result is not mutable. Reflective native-alloc
     * options are used only for sampleSize over 300 and only while nativeAllocEnabled is still
     * set.
     */
    public static Bitmap decodeSampledNative(Context context, String path, int sampleSize) {
        Bitmap bm = null;
        BitmapFactory.Options opts;
        if (nativeAllocEnabled && sampleSize > 300) {
            opts = createNativeAllocOptions();
        } else {
            opts = new BitmapFactory.Options();
        }
        //We don't want to decode the entire bitmap into memory,
        //so set inJustDecodeBounds to true first:
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);

        if (opts.outWidth > sampleSize || opts.outHeight > sampleSize) {
            int widthRatio = (opts.outWidth / sampleSize) + 1;
            int heightRatio = (opts.outHeight / sampleSize) + 1;
            opts.inSampleSize = Math.max(widthRatio, heightRatio);
        }
        opts.inJustDecodeBounds = false;
        bm = BitmapFactory.decodeFile(path, opts);

        return bm;
    }

    /**
     * If the field is missing, plain options are returned and the flag is cleared for future
     * calls.
     */
    public static BitmapFactory.Options createNativeAllocOptions() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        try {
            // inNativeAlloc is not public API, so it is set through reflection
            BitmapFactory.Options.class.getField("inNativeAlloc").setBoolean(options, true);
        } catch (Exception ex) {
            nativeAllocEnabled = false;
            ErrorLogger.logError(ex);
        }
        return options;
    }


    /**
     * Rotates by the EXIF orientation. Only the 90, 180 and 270 tags rotate. A missing tag, normal
     * or any other value leaves the bitmap as decoded. If rotation throws or runs out of memory,
     * the unrotated bitmap is returned.
     */
    public static Bitmap decodeFileOriented(Context context, String path, int sampleSize) {
        Bitmap bm = decodeSampledFile(context, path, sampleSize);
        if (bm != null) {
            try {
                ExifInterface exif = new ExifInterface(path);
                int orientationConst = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
                int rotation_degrees = -1;
                switch (orientationConst) {
                    case ExifInterface.ORIENTATION_NORMAL:
                        rotation_degrees = 0;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        rotation_degrees = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        rotation_degrees = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        rotation_degrees = 270;
                        break;
                }
                if (rotation_degrees > 0) {
                    Matrix matrix = new Matrix();
                    // Rotating about the centre in createBitmap yields a bitmap whose width and
                    // height are swapped for 90 and 270.
                    matrix.setRotate(rotation_degrees, bm.getWidth() / 2, bm.getHeight() / 2);
                    Bitmap old = bm;
                    bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
                    // createBitmap can return the same instance, and recycling it then would break
                    // the result.
                    if (old != bm) {
                        old.recycle();
                        old = null;
                    }
                }
            } catch (Exception e) {
                ErrorLogger.logError(e);
            } catch (OutOfMemoryError e) {
                ErrorLogger.logError(e);
            }
        }
        return bm;
    }

    /**
     * Same orientation handling as decodeFileOriented, but running out of memory during decode
     * returns null instead of throwing.
     */
    public static Bitmap decodeCroppedOriented(Context context, String path, int sampleSize) {
        Bitmap bm = null;
        try {
            bm = decodeCenterCropped(context, path, sampleSize);
        } catch (OutOfMemoryError oom) {
            ErrorLogger.logError(oom);
        }
        if (bm != null) {
            try {
                ExifInterface exif = new ExifInterface(path);
                int orientationConst = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
                int rotation_degrees = -1;
                switch (orientationConst) {
                    case ExifInterface.ORIENTATION_NORMAL:
                        rotation_degrees = 0;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        rotation_degrees = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        rotation_degrees = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        rotation_degrees = 270;
                        break;
                }
                if (rotation_degrees > 0) {
                    Matrix matrix = new Matrix();
                    matrix.setRotate(rotation_degrees, bm.getWidth() / 2, bm.getHeight() / 2);
                    Bitmap old = bm;
                    bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
                    if (old != bm) {
                        old.recycle();
                        old = null;
                    }
                }
            } catch (Exception e) {
                ErrorLogger.logError(e);
            } catch (OutOfMemoryError e) {
                ErrorLogger.logError(e);
            }
        }
        return bm;
    }

    /**
     * Bitmap scaling down
     *
     * @param bm
     * @param sampleSize
     * @return
     */
    public static Bitmap scaleToFit(Bitmap bm, int sampleSize) {
        // Shrinks so the longer side equals sampleSize, keeping aspect. For example 4000x3000 with
        // 1000 gives 1000x750. It never enlarges, and a square image uses the height branch. The
        // source is not recycled here.
        Bitmap bitmap = null;
        if (bm == null) {
            bitmap = null;
        } else {
            final int iw = bm.getWidth();
            final int ih = bm.getHeight();
            int dw = iw;
            int dh = ih;
            if (iw > ih) {
                if (sampleSize < iw) {
                    dw = sampleSize;
                    float sc = (float) dw / (float) iw;
                    dh = (int) (dh * sc);
                }
            } else {
                if (sampleSize < ih) {
                    dh = sampleSize;
                    float sc = (float) dh / (float) ih;
                    dw = (int) (dw * sc);
                }
            }
            bitmap = Bitmap.createScaledBitmap(bm, dw, dh, true);
        }
        return bitmap;
    }

    /**
     * Bitmap auto-scaling down to fit in (200x200) less memory constraints
     *
     * @param file
     * @return
     */
    public static Bitmap decodeSubsampledFile(File file) {
        // Decode image size
        Bitmap b = null;
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;

            FileInputStream fis = new FileInputStream(file);
            BitmapFactory.decodeStream(fis, null, o);
            org.test.flashtest.cropimage.BitmapUtils.closeQuietly(fis);
            int REQUIRED_SIZE = 200;
            // Find the correct scale value. It should be the power of 2.
            int width_tmp = o.outWidth, height_tmp = o.outHeight;
            // Halves both sides while the halves stay at least 200. For example 1600x1200 goes to
            // 800x600, then to 400x300, giving scale 4. A missing file returns null.
            int scale = 1;
            while (true) {
                if (width_tmp / 2 < REQUIRED_SIZE || height_tmp / 2 < REQUIRED_SIZE) {
                    break;
                }
                width_tmp /= 2;
                height_tmp /= 2;
                scale *= 2;
            }

            // Decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            fis = new FileInputStream(file);
            b = BitmapFactory.decodeStream(fis, null, o2);
            org.test.flashtest.cropimage.BitmapUtils.closeQuietly(fis);
        } catch (FileNotFoundException fileNotFound) {
        }
        return b;
    }


    public static Bitmap getVideoThumbnail(String video_path, Context context) {
        Bitmap bm = null;
        String[] projection = {MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.DISPLAY_NAME};
        String[] selectionArgs = {video_path};
        Cursor c = null;
        try {
            // Finds the MediaStore row whose DATA equals the exact path. If no row matches, the
            // result is null. The cursor is closed on every path.
            c = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    projection, MediaStore.Video.Media.DATA + "=?", selectionArgs,
                    MediaStore.Video.Media.BUCKET_DISPLAY_NAME);
            if (c != null && c.moveToFirst()) {
                String filePath = c.getString(c.getColumnIndex(MediaStore.Video.Media.DATA));
                ErrorLogger.logMessage("Zipper", filePath);
                long id = c.getLong(c.getColumnIndex(MediaStore.Video.Media._ID));
                bm = MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(), id,
                        MediaStore.Video.Thumbnails.MICRO_KIND, null);
                if (bm != null) {
                    ErrorLogger.logMessage("Zipper", "w=" + bm.getWidth() + ",h=" + bm.getHeight());
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return bm;
    }

    /**
     * Same sizing rule as decodeSampledFile with a fixed bound of 90.
     */
    public static Bitmap decodeSmallThumbnail(Context context, String path) {
        Bitmap bm = null;
        int SMALL_THUMBNAIL_SIZE = 90;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        //We don't want to decode the entire bitmap into memory,
        //so set inJustDecodeBounds to true first:
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);

        if (opts.outWidth > SMALL_THUMBNAIL_SIZE || opts.outHeight > SMALL_THUMBNAIL_SIZE) {
            int widthRatio = (opts.outWidth / SMALL_THUMBNAIL_SIZE) + 1;
            int heightRatio = (opts.outHeight / SMALL_THUMBNAIL_SIZE) + 1;
            opts.inSampleSize = Math.max(widthRatio, heightRatio);
        }
        opts.inJustDecodeBounds = false;
        bm = BitmapFactory.decodeFile(path, opts);
        return bm;
    }

    /**
     * Throws FileNotFoundException if the URI cannot be opened and NullPointerException if
     * decoding fails.
     */
    public static Bitmap decodeUriThumbnail(Context context, Uri imgUri) throws FileNotFoundException {
        int SMALL_THUMBNAIL_SIZE = 90;
        // Decode image size
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        InputStream is = context.getContentResolver().openInputStream(imgUri);
        BitmapFactory.decodeStream(is, null, o);
        org.test.flashtest.cropimage.BitmapUtils.closeQuietly(is);
        final int maxSize = Math.max(o.outWidth, o.outHeight);

        // Calculate sample size
        int sampleSize = 1;
        // Uses the largest power of two that keeps the longer side above 90. For example maxSize
        // 1000 gives sample 8 (125 px), then ratio 90/125 = 0.72, so the result is about 90 px.
        while (maxSize / (sampleSize << 1) > SMALL_THUMBNAIL_SIZE)
            sampleSize = sampleSize << 1;
        final float ratio = (float) SMALL_THUMBNAIL_SIZE
                / ((float) maxSize / sampleSize);

        o.inJustDecodeBounds = false;
        o.inSampleSize = sampleSize;

        ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(imgUri, "r");

        FileDescriptor fd = pfd.getFileDescriptor();

        Bitmap b;
        try {
            b = BitmapFactory.decodeFileDescriptor(fd, null, o);
        } finally {
            org.test.flashtest.cropimage.BitmapUtils.closeQuietly(pfd);
        }
        if (b == null) {
            throw new NullPointerException();
        }
        // Rescales in both directions: a 60 px image gets ratio 1.5 and is enlarged to 90. Only an
        // exact 90 is left as is.
        if (SMALL_THUMBNAIL_SIZE != maxSize) {
            Matrix mat = new Matrix();
            mat.postScale(ratio, ratio);
            Bitmap old = b;
            b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), mat, true);
            if (b != old) {
                old.recycle();
                old = null;
            }
        }
        return b;
    }

    /**
     * Returns a new ARGB_8888 bitmap, or null if anything fails, including a null source. The
     * source is not recycled.
     */
    public static Bitmap roundCorners(Bitmap bitmap, int roundedCorners) {
        Bitmap output = null;
        try {
            output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);

            final int color = Color.GRAY;
            final Paint paint = new Paint();
            final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            final RectF rectF = new RectF(rect);
            int roundPx = roundedCorners;

            paint.setAntiAlias(true);
            canvas.drawARGB(0, 0, 0, 0);
            paint.setColor(color);
            canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

            // The rounded rect is drawn first as an opaque mask. SRC_IN then keeps source pixels
            // only where the mask is, so its grey colour never shows.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(bitmap, rect, rect, paint);
        } catch (Exception e) {
            ErrorLogger.logError(e);
        } catch (OutOfMemoryError oom) {
            ErrorLogger.logError(oom);
        }
        return output;
    }

    /**
     * Same masking as roundCorners with an oval inscribed in the bounds, so a non-square source
     * yields an ellipse.
     */
    public static Bitmap toCircle(Bitmap bitmap) {
        Bitmap output = null;
        try {
            output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);

            final int color = Color.GRAY;
            final Paint paint = new Paint();
            final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            final RectF rectF = new RectF(rect);

            paint.setAntiAlias(true);
            canvas.drawARGB(0, 0, 0, 0);
            paint.setColor(color);
            canvas.drawOval(rectF, paint);

            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(bitmap, rect, rect, paint);
        } catch (Exception e) {
            ErrorLogger.logError(e);
        } catch (OutOfMemoryError oom) {
            ErrorLogger.logError(oom);
        }
        return output;
    }

    /**
     * Returns a new image that is cropped from the center of the given source image.<br>
     * <br>
     * The argument horizontalCenterPercent controls how the crop is done on the X (horizontal)
     * axis. A value of 0.0f specifies to crop half the pixels from the left of the source image.
     * A value of 1.0f specifies to crop half the pixels from the right of the source image. A
     * value of 0.5f specifies to crop the exact same number of pixels from the left of the
     * source image and the right of the source image (i.e. from the center).<br>
     * <br>
     * The verticalCenterPercent argument controls how the crop is done on the Y (vertical) axis.
     * A value of 0.0f specifies to crop half the pixels from the top of the source image. A
     * value of 1.0f specifies to crop half the pixels from the bottom of the source image. A
     * value of 0.5f specifies to crop the exact same number of pixels from the top of the source
     * image and the bottom of the source image (i.e. from the center).<br>
     * <br>
     * The horizontalCenterPercent and verticalCenterPercent arguments cannot be outside of the
     * range 0.0f to 1.0f, inclusive. This method will throw an IllegalArgumentException if these
     * arguments are outside the allowed range.
     *
     * @param source                  The source image to crop.
     * @param w                       the desired width of the cropped image, in screen pixels.
     * @param h                       the desired height of the cropped image, in screen pixels.
     * @param horizontalCenterPercent A percentage in the decimal range 0.0f to 1.0f, inclusive,
     *                                that controls which pixels to crop on the X (horizontal) axis.
     * @param verticalCenterPercent   A percentage in the decimal range 0.0f to 1.0f, inclusive,
     *                                that controls which pixels to crop on the Y (vertical) axis.
     */
    private static Bitmap cropCenter(Bitmap source, int w, int h, float horizontalCenterPercent,
                                     float verticalCenterPercent) {
        // The range check applies only to a usable source; a null or recycled source returns null
        // without checking. Whenever a new bitmap is produced, the source is recycled, so callers
        // must not use it afterwards.
        Bitmap cropped = null;
        if (source == null || source.isRecycled()) {
            cropped = null;
        } else {
            if (horizontalCenterPercent < 0.0f || horizontalCenterPercent > 1.0f ||
                    verticalCenterPercent < 0.0f || verticalCenterPercent > 1.0f) {
                throw new IllegalArgumentException(
                        "horizontalCenterPercent and verticalCenterPercent must be between 0.0f and 1.0f, inclusive.");
            }
            final int sourceWidth = source.getWidth();
            final int sourceHeight = source.getHeight();
            // Compute the scaling factors to fit the new height and width, respectively.
            // To cover the final image, the final scaling will be the bigger
            // of these two.
            float xScale = (float) w / sourceWidth;
            float yScale = (float) h / sourceHeight;
            if (w != sourceWidth || h != sourceHeight) {
                Matrix matrix = new Matrix();
                // The larger factor makes the source cover the whole target, and the excess is
                // cropped. For example, 1000x500 into 200x200 gives scale 0.4. The region is
                // 500x500 at left 250, top 0, which scales to 200x200.
                float scale = Math.max(xScale, yScale);
                matrix.setScale(scale, scale);
                // Now get the size of the source bitmap when scaled
                int scaledWidth = Math.round(w / scale);
                int scaledHeight = Math.round(h / scale);
                // Let's find out the upper left coordinates if the scaled bitmap
                // should be centered in the new size give by the parameters
                int left = (int) (sourceWidth * horizontalCenterPercent - scaledWidth / 2);
                int top = (int) (sourceHeight * verticalCenterPercent - scaledHeight / 2);
                // The clamping keeps the crop region inside the source whatever the centre
                // percentages are.
                cropped = Bitmap.createBitmap(source, Math.max(Math.min(left, sourceWidth - scaledWidth), 0),
                        Math.max(Math.min(top, sourceHeight - scaledHeight), 0), scaledWidth,
                        scaledHeight, matrix, true);
                if (cropped != source) {
                    if (!source.isRecycled()) {
                        source.recycle();
                    }
                }
            } else {
                cropped = source;
            }
        }
        return cropped;
    }

    /**
     * Returns 0 for a null or recycled bitmap. From KitKat, the allocation size is reported, which
     * can exceed the pixel bytes when a bitmap is reused.
     */
    public static int getBitmapSize(Bitmap bitmap) {
        int bytes = 0;
        if (bitmap != null && !bitmap.isRecycled()) {
            int sdkVersion = Build.VERSION.SDK_INT;
            if (sdkVersion >= Build.VERSION_CODES.KITKAT) {
                bytes = bitmap.getAllocationByteCount();
            } else if (sdkVersion >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                bytes = bitmap.getByteCount();
            } else {
                bytes = bitmap.getRowBytes() * bitmap.getHeight(); //earlier version
            }
        }
        return bytes;
    }

    /**
     * Returns {width, height}. Only decodes bounds, so no pixels are allocated. The array stays
     * zero if an exception is thrown.
     */
    public static int[] getFileImageSize(String path) {
        int[] size = new int[2];
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            size[0] = options.outWidth;
            size[1] = options.outHeight;
        } catch (Exception e) {
            ErrorLogger.logError(e);
        }
        return size;
    }

    /**
     * Returns {width, height} read from a file descriptor. On any exception or out-of-memory
     * error, the array stays zero.
     */
    public static int[] getUriImageSize(Context context, Uri data) {
        int[] size = new int[2];
        ContentResolver cr = context.getContentResolver();
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        try {
            ParcelFileDescriptor pfd = cr.openFileDescriptor(data, "r");
            FileDescriptor fd = pfd.getFileDescriptor();
            if (fd != null) {
                BitmapFactory.decodeFileDescriptor(fd, null, o);
                size[0] = o.outWidth;
                size[1] = o.outHeight;
            }
            pfd.close();
        } catch (Exception e) {
            ErrorLogger.logError(e);
        } catch (OutOfMemoryError oom) {
            ErrorLogger.logError(oom);
        }
        return size;
    }

    /**
     * Registers an existing file in MediaStore and returns the new content URI as a string, or
     * null. The MIME type is always image/jpeg.
     */
    public static String insertImageToGallery(ContentResolver cr, File source, String title, String description) {
        String stringUrl = null;    /* value to be returned */

        try {
            long dateTaken = System.currentTimeMillis();
            Uri galleryImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.TITLE, title);
            values.put(MediaStore.Images.Media.DISPLAY_NAME, source.getName());
            values.put(MediaStore.Images.Media.DESCRIPTION, description);
            values.put(MediaStore.Images.Media.DATE_TAKEN, dateTaken);
            // DATE_TAKEN is in milliseconds, while DATE_ADDED and DATE_MODIFIED are in seconds,
            // hence the division by 1000.
            values.put(MediaStore.Images.Media.DATE_ADDED, dateTaken / 1000L);
            values.put(MediaStore.Images.Media.DATE_MODIFIED, dateTaken / 1000L);
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            values.put(MediaStore.MediaColumns.SIZE, source.length());
            values.put(MediaStore.MediaColumns.DATA, source.getPath());

            Uri uri = cr.insert(galleryImageUri, values);

            stringUrl = uri != null ? uri.toString() : null;

        } catch (Exception e) {
            ErrorLogger.logError(e);
        }

        return stringUrl;
    }

    public static Uri saveToGallery(Context context,Bitmap bitmap) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        // A null or empty result from insertImage becomes a null Uri.
        String path = MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap, "Title", null);
        Uri uri = StringUtils.isNotEmpty(path) ? Uri.parse(path) : null;
        return uri;
    }
}
