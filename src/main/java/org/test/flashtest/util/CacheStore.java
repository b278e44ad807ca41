/*
 * Stores one array in a named file under the app's cache directory with Java serialization, and
 * reads it back once. Each save method opens a FileOutputStream, wraps it in an ObjectOutputStream
 * and writes the whole array as a single object. Each load method reads that object back, casts it
 * and then deletes the file. Save and load must use the same file name and array kind. Because a
 * load consumes the file, a second load returns null until the next save.
 */
package org.test.flashtest.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

public class CacheStore {
	/**
	 * save a string array
	 * 
	 * @param context
	 * @param cacheFileName
	 * @param stringArray
	 * @throws IOException
	 */
	public static void saveStringArray(final Context context, final String cacheFileName, final String[] stringArray) throws IOException {
		OutputStream os = null;
		ObjectOutputStream oos = null;
		try {
			// Overwrites any existing file of that name. If this constructor throws, os stays
			// null; the close below then throws a NullPointerException, which is caught and
			// logged, and the original IOException still propagates.
			os = new FileOutputStream(new File(context.getCacheDir(), cacheFileName));
			oos = new ObjectOutputStream(os);
			oos.writeObject(stringArray);
		} finally {
			// Closing the object stream flushes its buffered bytes and also closes os, so the
			// later os.close is only a fallback.
			if (oos != null)
				try {
					oos.close();
				} catch (Exception e) {
					ErrorLogger.logError(e);
				}
			try {
				os.close();
			} catch (Exception e) {
				ErrorLogger.logError(e);
			}
		}
	}

	/**
	 * load a string array
	 * 
	 * @param context
	 * @param cacheFileName
	 * @return
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	public static String[] loadStringArray(final Context context, final String cacheFileName) throws IOException, ClassNotFoundException {
		// Stays null when no file exists, so callers get null rather than an exception for a
		// missing cache.
		String[] ret = null;
		File cacheFile = new File(context.getCacheDir(), cacheFileName);
		InputStream is = null;
		ObjectInputStream ois = null;
		try {
			if (cacheFile.exists()) {
				is = new FileInputStream(cacheFile);
				ois = new ObjectInputStream(is);
				ret = (String[]) ois.readObject();
			}
		} finally {
			if (ois != null)
				try {
					ois.close();
				} catch (Exception e) {
					ErrorLogger.logError(e);
				}
			if (is != null)
				try {
					is.close();
				} catch (Exception e) {
					ErrorLogger.logError(e);
				}

			// The delete sits in finally, so the file is removed even when reading or the String[]
			// cast fails, and a corrupted cache is discarded after one attempt.
			if (cacheFile.exists())
				cacheFile.delete();
		}
		return ret;
	}

	/**
	 * save an array
	 * 
	 * @param context
	 * @param cacheFileName
	 * @param objArray
	 * @throws IOException
	 */
	public static void saveObjectArray(final Context context, final String cacheFileName, final Object[] objArray) throws IOException {
		OutputStream os = null;
		ObjectOutputStream oos = null;
		try {
			os = new FileOutputStream(new File(context.getCacheDir(), cacheFileName));
			oos = new ObjectOutputStream(os);
			oos.writeObject(objArray);
		} finally {
			if (oos != null)
				try {
					oos.close();
				} catch (Exception e) {
					ErrorLogger.logError(e);
				}
			try {
				os.close();
			} catch (Exception e) {
				ErrorLogger.logError(e);
			}
		}
	}

	/**
	 * load an array
	 * 
	 * @param context
	 * @param cacheFileName
	 * @return
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	public static Object[] loadObjectArray(final Context context, final String cacheFileName) throws IOException, ClassNotFoundException {
		Object[] ret = null;
		File cacheFile = new File(context.getCacheDir(), cacheFileName);
		InputStream is = null;
		ObjectInputStream ois = null;
		try {
			if (cacheFile.exists()) {
				is = new FileInputStream(cacheFile);
				ois = new ObjectInputStream(is);
				// A file written by saveStringArray also passes this cast, since a String[] is an
				// Object[].
				ret = (Object[]) ois.readObject();
			}
		} finally {
			if (ois != null)
				try {
					ois.close();
				} catch (Exception e) {
					ErrorLogger.logError(e);
				}
			if (is != null)
				try {
					is.close();
				} catch (Exception e) {
					ErrorLogger.logError(e);
				}

			if (cacheFile.exists())
				cacheFile.delete();
		}
		return ret;
	}
}
