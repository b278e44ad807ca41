/*
 * Resizes images to a target width and height in one of two modes: FIT keeps the whole picture
 * inside the box, and CROP fills the box by cutting a centred strip from the source. resizeFile
 * and resizeUri decode with a coarse sample size from computeSampleSize, so the result is only
 * roughly the requested size. resizeBitmap gives exact output by drawing a source rectangle from
 * computeSrcRect into a destination rectangle from computeDestRect. Target width and height must
 * be positive, because the helpers divide by them as integers.
 */
package org.test.flashtest.resizeimg;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.io.IOException;

import org.test.flashtest.util.BitmapUtils;
import org.test.flashtest.util.ErrorLogger;

public class ImageResizer2 {
  
  public enum ResizeMode {
    CROP, FIT
  }
  
  public static Bitmap resizeFile(String path, int width, int height, ResizeMode resizeMode) {
    BitmapFactory.Options options;
    // Options come from BitmapUtils when its flag is set; otherwise plain defaults are used.
    if (BitmapUtils.nativeAllocEnabled) {
      options = BitmapUtils.createNativeAllocOptions();
    } else {
      options = new BitmapFactory.Options();
    }
    
    // This first pass reads only the header: it fills outWidth and outHeight and returns no
    // pixels.
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(path, options);

    options.inSampleSize = computeSampleSize(options.outWidth, options.outHeight, width, height, resizeMode);
    options.inJustDecodeBounds = false;

    // The second pass decodes the pixels. The decoder treats a sample size below 1 as 1 and may
    // round it down to a power of two.
    return BitmapFactory.decodeFile(path, options);
  }

  public static Bitmap resizeUri(Context context, Uri uri, int width, int height, ResizeMode resizeMode) {
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inJustDecodeBounds = true;

    ParcelFileDescriptor descriptor = null;
    try {
      // A null descriptor makes the next line throw; the catch below logs it and the method
      // returns null.
      descriptor = context.getContentResolver().openFileDescriptor(uri, "r");
      FileDescriptor fileDescriptor = descriptor.getFileDescriptor();
      if (fileDescriptor != null) {
        BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
        options.inSampleSize = computeSampleSize(options.outWidth, options.outHeight, width, height, resizeMode);
        options.inJustDecodeBounds = false;
        // The finally block still closes the descriptor after this early return.
        return BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
      }
      descriptor.close();
    } catch (Exception e) {
      ErrorLogger.log(e);
    } finally {
      if (descriptor != null) {
        try {
          descriptor.close();
        } catch (IOException ex) {
          ErrorLogger.log(ex);
        }
      }
    }
    return null;
  }

  public static Bitmap resizeBitmap(Bitmap src, int width, int height, ResizeMode resizeMode) {
    // FIT takes the whole source and shrinks the destination to keep the aspect ratio. CROP takes
    // a centred part of the source and fills the full destination.
    Rect srcRect = computeSrcRect(src.getWidth(), src.getHeight(), width, height, resizeMode);
    Rect destRect = computeDestRect(src.getWidth(), src.getHeight(), width, height, resizeMode);

    Bitmap dest = Bitmap.createBitmap(destRect.width(), destRect.height(), Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(dest);
    // FILTER_BITMAP_FLAG smooths the pixels while the bitmap is scaled.
    Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    canvas.drawBitmap(src, srcRect, destRect, paint);
    return dest;
  }

  public static int computeSampleSize(int srcWidth, int srcHeight, int destWidth, int destHeight, ResizeMode resizeMode) {
    // FIT divides along the side that limits the fit. For 4000x3000 into 800x800 the width limits,
    // giving 4000/800 = 5.
    if (resizeMode == ResizeMode.FIT) {
      float srcAspectRatio = (float) srcWidth / (float) srcHeight;
      float destAspectRatio = (float) destWidth / (float) destHeight;
      int sampleSize;
      if (srcAspectRatio > destAspectRatio) {
        sampleSize = srcWidth / destWidth;
      } else {
        sampleSize = srcHeight / destHeight;
      }
      return sampleSize;
    } else {
      float srcAspectRatio = (float) srcWidth / (float) srcHeight;
      float destAspectRatio = (float) destWidth / (float) destHeight;
      int sampleSize;
      // CROP divides along the side that must still cover the box. For 4000x3000 into 800x800 that
      // is 3000/800 = 3. A target larger than the source gives 0.
      if (srcAspectRatio > destAspectRatio) {
        sampleSize = srcHeight / destHeight;
      } else {
        sampleSize = srcWidth / destWidth;
      }
      return sampleSize;
    }
  }

  public static Rect computeDestRect(int srcWidth, int srcHeight, int destWidth, int destHeight, ResizeMode resizeMode) {
    if (resizeMode == ResizeMode.FIT) {
      float srcAspectRatio = (float) srcWidth / (float) srcHeight;
      float destAspectRatio = (float) destWidth / (float) destHeight;
      // A wider source fills the width, so 4000x3000 into 800x800 gives 800 by 800/1.333 = 600. A
      // taller source fills the height instead.
      if (srcAspectRatio > destAspectRatio) {
        return new Rect(0, 0, destWidth, (int) (destWidth / srcAspectRatio));
      } else {
        return new Rect(0, 0, (int) (destHeight * srcAspectRatio), destHeight);
      }
    } else {
      return new Rect(0, 0, destWidth, destHeight);
    }
  }

  public static Rect computeSrcRect(int srcWidth, int srcHeight, int destWidth, int destHeight, ResizeMode resizeMode) {
    if (resizeMode == ResizeMode.CROP) {
      float srcAspectRatio = (float) srcWidth / (float) srcHeight;
      float destAspectRatio = (float) destWidth / (float) destHeight;
      // For a wider source, a strip as wide as srcHeight times the target ratio is centred. For
      // 4000x3000 to 800x800: cropWidth 3000, oneHalf 500, Rect(500, 0, 3500, 3000).
      if (srcAspectRatio > destAspectRatio) {
        int cropWidth = (int) (srcHeight * destAspectRatio);
        int oneHalf = (srcWidth - cropWidth) / 2;
        return new Rect(oneHalf, 0, cropWidth + oneHalf, srcHeight);
      } else {
        int cropHeight = (int) (srcWidth / destAspectRatio);
        int oneHalf = (srcHeight - cropHeight) / 2;
        return new Rect(0, oneHalf, srcWidth, cropHeight + oneHalf);
      }
    } else {
      return new Rect(0, 0, srcWidth, srcHeight);
    }
  }
}
