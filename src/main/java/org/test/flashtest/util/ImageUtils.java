/*
 * Reads image metadata and writes bitmaps. Rotation comes from EXIF tags of a path or file
 * descriptor, while size and orientation come from a content provider query. Failures are logged
 * and reported through sentinel returns rather than thrown: -1 for rotation, size and orientation,
 * and false for saving. The static failedPaths set is shared by every path-based rotation call.
 */
package org.test.flashtest.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.util.HashSet;

public class ImageUtils {
	/**
	 * Holds paths whose EXIF parsing overflowed the stack so later calls skip them. It is capped
	 * at 100 entries, after which new failing paths are not remembered.
	 */
	private static HashSet<String> failedPaths = new HashSet<String>();

	public static int getExifRotation(Context context, String path) {
		int degrees = 0;
		try {
			// A remembered path returns 0, the initial value, not the -1 used for other failures,
			// so callers treat it as unrotated.
			if (failedPaths.contains(path))
				return degrees;

			ExifInterface exifInterface = new ExifInterface(path);
			// read exif information
			int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);

			// Only the four plain rotations map to degrees. A missing tag (read as -1) or a
			// mirrored orientation gives -1.
			switch (orientation) {
			case ExifInterface.ORIENTATION_NORMAL:
				degrees = 0;
				break;
			case ExifInterface.ORIENTATION_ROTATE_90:
				degrees = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degrees = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degrees = 270;
				break;
			default:
				degrees = -1;
				break;
			}
		} catch (Exception e) {
			ErrorLogger.logError(e);
			degrees = -1;
		} catch (OutOfMemoryError e) {
			ErrorLogger.logError(e);
			degrees = -1;
			DeviceUtil.requestGc();
		} catch (StackOverflowError e) {
			ErrorLogger.logError(e);
			degrees = -1;
			if (failedPaths.size() < 100)
				failedPaths.add(path);
		}

		return degrees;
	}

	public static int getExifRotation(FileDescriptor fd) {
		// Unlike the path version, this starts at -1 and keeps no record of failing descriptors.
		int degrees = -1;
		try {
			ExifInterface exifInterface = new ExifInterface(fd);
			// read exif information
			int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);

			switch (orientation) {
			case ExifInterface.ORIENTATION_NORMAL:
				degrees = 0;
				break;
			case ExifInterface.ORIENTATION_ROTATE_90:
				degrees = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degrees = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degrees = 270;
				break;
			default:
				degrees = -1;
				break;
			}
		} catch (Exception e) {
			ErrorLogger.logError(e);
			degrees = -1;
		} catch (OutOfMemoryError e) {
			ErrorLogger.logError(e);
			degrees = -1;
			DeviceUtil.requestGc();
		} catch (StackOverflowError e) {
			ErrorLogger.logError(e);
			degrees = -1;
		}
		return degrees;
	}

	/**
	 * get file size
	 * 
	 * @param context
	 * @param uri
	 * @return fileSize (return -1 if failed)
	 */
	public static long getFileSize(Context context, Uri uri) {
		long fileSize = -1;
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.SIZE }, null, null, null);
			// Requires exactly one row; zero or several rows leave the result at -1.
			if (cursor != null && cursor.getCount() == 1) {
				cursor.moveToFirst();
				fileSize = cursor.getLong(0);
			}
		} catch (Exception e) {
			ErrorLogger.logError(e);
			fileSize = -1;
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return fileSize;
	}

	/**
	 * get image orientation from MediaStore
	 * 
	 * @param context
	 * @param uri
	 * @return degrees
	 */
	public static int getMediaOrientation(Context context, Uri uri) {
		int degrees = -1;
		Cursor cursor = null;
		try {
			// The value comes from the MediaStore orientation column rather than EXIF, so it
			// reflects what the provider stored.
			cursor = context.getContentResolver().query(uri, new String[] { MediaStore.Images.ImageColumns.ORIENTATION }, null, null, null);

			if (cursor != null && cursor.getCount() == 1) {
				cursor.moveToFirst();
				degrees = cursor.getInt(0);
			}
		} catch (Exception e) {
			ErrorLogger.logError(e);
			degrees = -1;

		} finally {
			if (cursor != null)
				cursor.close();
		}
		return degrees;
	}

	/**
	 * save the bitmap to the file
	 * 
	 * @param targetFile
	 * @param bmp
	 * @param isJpeg
	 * @param shouldWeRecycle
	 * @return
	 */
	public static boolean saveBitmap(Context context, File targetFile, Bitmap bmp, boolean isJpeg, boolean shouldWeRecycle) {
		boolean ret = false;
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(targetFile);
			// Quality 100 is the highest JPEG quality; PNG output is lossless either way.
			if (isJpeg)
				ret = bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			else
				ret = bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);

			// The bitmap is recycled after compress even if compress returned false. It is not
			// recycled when an exception or error was caught, so on that path the caller still
			// owns it.
			if (shouldWeRecycle) {
				bmp.recycle();
			}
		} catch (Exception e) {
			ErrorLogger.logError(e);
			// The message is shown to the user as a short toast, but only when one exists.
			if (e.getMessage() != null)
				ToastUtil.showToastWithDuration(context, e.getMessage(), Toast.LENGTH_SHORT);
		} catch (OutOfMemoryError e) {
			ErrorLogger.logError(e);
			if (e.getMessage() != null)
				ToastUtil.showToastWithDuration(context, e.getMessage(), Toast.LENGTH_SHORT);
		} finally {
			if (fos != null)
				try {
					fos.close();
				} catch (Exception ignoreE) {
				}
		}
		return ret;
	}
}
