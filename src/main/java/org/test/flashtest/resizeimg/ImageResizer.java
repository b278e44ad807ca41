/*
 * Produces bitmaps scaled to a requested width and height from a file path or a content Uri,
 * writes a bitmap out as PNG or JPEG, and registers a saved image with the MediaStore. The resize
 * pair hands decoding and fitting to ImageResizer2 and then frees the intermediate bitmap. The
 * sampled-decode pair first reads only the image bounds and picks a power-of-two sample size from
 * them. It then decodes at that reduced size and stretches the result onto a new ARGB_8888 bitmap
 * of exactly the target size. The methods log the failures they catch and return null or false
 * instead of throwing.
 */
package org.test.flashtest.resizeimg;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.test.flashtest.util.DeviceUtil;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.lollipop.SdCardPermissionHelper;

public class ImageResizer {


    /**
     * Works in two passes: ImageResizer2 decodes the file near the target size, then resizeBitmap
     * fits it according to resizeType. If either step throws, the error is logged and null is
     * returned.
     */
    public static Bitmap resizeFile(Context context, String filePath, int toWidth, int toHeight, ImageResizer2.ResizeMode resizeType) {
        Bitmap dstBitmap = null;
        try {
            Bitmap temp = ImageResizer2.resizeFile(filePath, toWidth, toHeight, resizeType);
            dstBitmap = ImageResizer2.resizeBitmap(temp, toWidth, toHeight, resizeType);
            // resizeBitmap may hand back the same object it was given, and recycling that would
            // destroy the result, so only a distinct intermediate bitmap is freed.
            if (dstBitmap != temp) {
                temp.recycle();
            }
        } catch (Exception e) {
            ErrorLogger.logError(e);
        }
        return dstBitmap;
    }

    /**
     * Uses the same two passes as resizeFile, but reads the image through the context's content
     * resolver instead of a file path.
     */
    public static Bitmap resizeUri(Context context, Uri uri, int toWidth, int toHeight, ImageResizer2.ResizeMode resizeType) {
        Bitmap dstBitmap = null;
        try {
            Bitmap temp = ImageResizer2.resizeUri(context, uri, toWidth, toHeight, resizeType);
            dstBitmap = ImageResizer2.resizeBitmap(temp, toWidth, toHeight, resizeType);
            if (dstBitmap != temp) {
                temp.recycle();
            }
        } catch (Exception e) {
            ErrorLogger.logError(e);
        }
        return dstBitmap;
    }

    /**
     * Decodes at a reduced sample size and stretches the result onto a dstWidth x dstHeight
     * bitmap, so the source aspect ratio is not kept. sourceSize needs at least two slots and
     * receives the original width and height only when the whole decode succeeds. On failure a
     * toast shows the message and null is returned.
     */
    public static Bitmap decodeFileSampled(Context context, final String filePath, int dstWidth, int dstHeight, int[] sourceSize) {
        Bitmap resizedBitmap = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // This is a bounds-only pass: it fills outWidth and outHeight without allocating
            // pixels, so the real decode can choose a sample size first.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePath, options);
            int sourceWidth = options.outWidth;
            int sourceHeight = options.outHeight;
            int smallerSource = Math.max(sourceWidth, sourceHeight);
            int smallerTarget = Math.max(dstWidth, dstHeight);
            int sampleSize = 1;
            // Doubles sampleSize while halving once more still leaves the longer source side above
            // the longer target side. Example: for 4000x3000 to 800x600, 4000/2=2000 and
            // 4000/4=1000 are both above 800, so the size becomes 4; then 4000/8=500 stops the
            // loop, and decoding runs at about 1000x750.
            while (smallerSource / (2 * sampleSize) > smallerTarget) {
                sampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = sampleSize;
            // If the file can't be decoded, this is null and the next line throws; the catch below
            // turns that into a toast and a null result.
            Bitmap tempBitmap = BitmapFactory.decodeFile(filePath, options);

            Rect srcRect = new Rect(0, 0, tempBitmap.getWidth(), tempBitmap.getHeight());
            Rect dstRect = new Rect(0, 0, dstWidth, dstHeight);
            resizedBitmap = Bitmap.createBitmap(dstRect.width(), dstRect.height(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(resizedBitmap);
            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
            // FILTER_BITMAP_FLAG applies bilinear filtering, which smooths the step from the
            // sampled size to the exact target size.
            canvas.drawBitmap(tempBitmap, srcRect, dstRect, paint);

            sourceSize[0] = sourceWidth;
            sourceSize[1] = sourceHeight;

            tempBitmap.recycle();
        } catch (Exception e) {
            ErrorLogger.logError(e);
            ToastUtil.showToastWithDuration(context, e.getMessage(), Toast.LENGTH_SHORT);
        } catch (OutOfMemoryError e) {
            ErrorLogger.logError(e);
            ToastUtil.showToastWithDuration(context, e.getMessage(), Toast.LENGTH_SHORT);
        } finally {
            try {
                // Runs on every path, success or failure.
                DeviceUtil.requestGc();
            } catch (Exception e) {
                ErrorLogger.logError(e);
            }
        }

        return resizedBitmap;
    }

    /**
     * Uri counterpart of decodeFileSampled, with the same sampling, stretching and sourceSize
     * rules. The do/while(false) lets a missing file descriptor break out early, which returns
     * null.
     */
    public static Bitmap decodeUriSampled(Context context, final Uri uri, int dstWidth, int dstHeight, int[] sourceSize) {
        Bitmap resizedBitmap = null;
        ParcelFileDescriptor pfd = null;
        try {
            do {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;

                // Opens a read-only descriptor through the content resolver. The same descriptor
                // is used for both the bounds pass and the pixel pass, and the finally block
                // closes it.
                pfd = context.getContentResolver().openFileDescriptor(uri, "r");
                FileDescriptor fd = pfd.getFileDescriptor();
                if (fd != null) {
                    BitmapFactory.decodeFileDescriptor(fd, null, options);
                } else {
                    pfd.close();
                    break;
                }
                int sourceWidth = options.outWidth;
                int sourceHeight = options.outHeight;
                int smallerSource = Math.max(sourceWidth, sourceHeight);
                int smallerTarget = Math.max(dstWidth, dstHeight);
                int sampleSize = 1;
                while (smallerSource / (2 * sampleSize) > smallerTarget) {
                    sampleSize *= 2;
                }
                options.inJustDecodeBounds = false;
                options.inSampleSize = sampleSize;
                Bitmap tempBitmap = BitmapFactory.decodeFileDescriptor(fd, null, options);

                Rect srcRect = new Rect(0, 0, tempBitmap.getWidth(), tempBitmap.getHeight());
                Rect dstRect = new Rect(0, 0, dstWidth, dstHeight);
                resizedBitmap = Bitmap.createBitmap(dstRect.width(), dstRect.height(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(resizedBitmap);
                Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
                canvas.drawBitmap(tempBitmap, srcRect, dstRect, paint);

                sourceSize[0] = sourceWidth;
                sourceSize[1] = sourceHeight;

                tempBitmap.recycle();
            } while (false);
        } catch (Exception e) {
            ErrorLogger.logError(e);
            ToastUtil.showToastWithDuration(context, e.getMessage(), Toast.LENGTH_SHORT);
        } catch (OutOfMemoryError e) {
            ErrorLogger.logError(e);
            ToastUtil.showToastWithDuration(context, e.getMessage(), Toast.LENGTH_SHORT);
        } finally {
            if (pfd != null) {
                try {
                    pfd.close();
                } catch (Exception e) {
                    ErrorLogger.logError(e);
                }
            }
            try {
                DeviceUtil.requestGc();
            } catch (Exception e) {
                ErrorLogger.logError(e);
            }
        }
        return resizedBitmap;
    }


    /**
     * Writes bm to imgInfo.file and returns true only if compress succeeds. A getFileType() of 18
     * writes PNG; any other type writes JPEG at quality 100.
     */
    public static boolean saveBitmap(Context context, ImageFileInfo imgInfo, Bitmap bm) {
        OutputStream os = null;
        boolean rst = false;
        try {
            try {
                os = new FileOutputStream(imgInfo.file);
            } catch (FileNotFoundException e) {
                ErrorLogger.logError(e);
                //if access denied.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    if (SdCardPermissionHelper.hasAccessToPath(context, imgInfo.file.getParentFile().getAbsolutePath())) {
                        try {
                            os = SdCardPermissionHelper.openOutputStream(context, imgInfo.file.getParentFile(), imgInfo.file.getName());
                        } catch (Exception e2) {
                            ErrorLogger.logError(e2);
                            return rst;
                        }
                    }
                }
            }
            switch (imgInfo.getFileType()) {
                case 18:
                    rst = bm.compress(Bitmap.CompressFormat.PNG, 100, os);
                    break;
                default:
                    rst = bm.compress(Bitmap.CompressFormat.JPEG, 100, os);
                    break;
            }
            // The bitmap is recycled only after a successful write, so on failure the caller still
            // holds a usable bitmap.
            if (rst) {
                bm.recycle();
            }
        } catch (Exception e) {
            ErrorLogger.logError(e);
            // Shows a toast only when the error carries a message.
            if (e.getMessage() != null) {
                ToastUtil.showToastWithDuration(context, e.getMessage(), Toast.LENGTH_SHORT);
            }
        } catch (OutOfMemoryError e) {
            ErrorLogger.logError(e);
            if (e.getMessage() != null) {
                ToastUtil.showToastWithDuration(context, e.getMessage(), Toast.LENGTH_SHORT);
            }
        } finally {
            // Closes the stream on every path; any failure while closing is ignored and does not
            // change the result.
            if (os != null) {
                try {
                    os.close();
                } catch (Exception e) {
                }
            }
        }
        return rst;
    }

    /**
     * Adds a row for the saved file to the external images table and returns its content Uri.
     * Returns null if the insert throws NullPointerException or IllegalArgumentException.
     */
    public static Uri insertImage(ContentResolver cr, String title, File file, long dataTaken, ImageFileInfo imgInfo) {
        try {
            Uri url = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.ImageColumns.TITLE, title);
            values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, file.getName());
            values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, dataTaken);
            // dataTaken is in milliseconds, while DATE_MODIFIED is stored in seconds, hence the
            // division: 5000 ms becomes 5.
            values.put(MediaStore.Images.ImageColumns.DATE_MODIFIED, dataTaken / 1000);
            values.put(MediaStore.Images.ImageColumns.MIME_TYPE, imgInfo.getMimeType());
            values.put(MediaStore.Images.ImageColumns.SIZE, file.length());
            // Writes the file path to the raw "_data" column, addressed by its name.
            values.put("_data", file.getPath());
            values.put(MediaStore.Images.ImageColumns.ORIENTATION, imgInfo.rotation);
            return cr.insert(url, values);
        } catch (NullPointerException e) {
            ErrorLogger.logError(e);
        } catch (IllegalArgumentException e) {
            ErrorLogger.logError(e);
        }
        return null;
    }
}
