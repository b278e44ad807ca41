/*
 * Stores a note inside a JPEG file as JSON in the EXIF UserComment tag, using Sanselan to read and
 * rewrite the metadata. readNote parses the tag back into an AlbumNote. writeNote and deleteNote
 * each write a rewritten copy of the image to a temporary file, then copy it over the original and
 * restore the original's last-modified time. writeComment and copyExif load the metadata the same
 * way; they differ only in whether a new comment is added after the old one is removed. Failures
 * are logged and reported as null or false rather than thrown.
 */
package org.dalvero.zipperplus.photocalendar.b;

import android.text.TextUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.sanselan.ImageReadException;
import org.apache.sanselan.ImageWriteException;
import org.apache.sanselan.Sanselan;
import org.apache.sanselan.common.IImageMetadata;
import org.apache.sanselan.formats.jpeg.JpegImageMetadata;
import org.apache.sanselan.formats.jpeg.exifRewrite.ExifRewriter;
import org.apache.sanselan.formats.tiff.TiffField;
import org.apache.sanselan.formats.tiff.TiffImageMetadata;
import org.apache.sanselan.formats.tiff.constants.ExifTagConstants;
import org.apache.sanselan.formats.tiff.constants.TiffFieldTypeConstants;
import org.apache.sanselan.formats.tiff.write.TiffOutputField;
import org.apache.sanselan.formats.tiff.write.TiffOutputSet;
import org.dalvero.media.ExifInterfaceEx;
import org.json.JSONObject;
import org.test.flashtest.util.ErrorLogger;

public class AlbumNoteStore {
	/**
	 * Returns null when the path is not an existing regular file, when the comment is missing or
	 * empty, or when anything fails. A comment lacking any of the three JSON keys makes getLong or
	 * getString throw, which is also logged and yields null.
	 */
	public static AlbumNote readNote(String path) {
		try {
			File file = new File(path);
			if (file.exists() && file.isFile()) {
				String json = readComment(file);
				if (!TextUtils.isEmpty(json)) {
					JSONObject jsonObject = new JSONObject(json);
					long date = jsonObject.getLong("date");
					String message = jsonObject.getString("message");
					String writer = jsonObject.getString("writer");
					AlbumNote albumNote = new AlbumNote(date, message, writer);
					return albumNote;
				}
			}
		} catch (Exception e) {
			ErrorLogger.logError(e);
		}
		return null;
	}

	public static boolean writeNote(String path, AlbumNote note) {
		boolean rc = false;
		File outFile = null;
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("date", note.date);
			jsonObject.put("message", note.message);
			jsonObject.put("writer", note.writer);
			File file = new File(path);
			// Captured before the rewrite so copyFile can put the original timestamp back on the
			// replaced file.
			long old = file.lastModified();
			String temp = "temp-" + System.currentTimeMillis();
			outFile = File.createTempFile(temp, ".jpeg");
			// The trailing NUL marks where the JSON ends; readComment cuts the stored value at the
			// first NUL.
			rc = writeComment(file, outFile, jsonObject.toString() + '\0');
			if (rc) {
				// Only reached after a successful rewrite, so a failed write leaves the original
				// image untouched.
				copyFile(outFile, file, true, old);
			}
		} catch (Exception e) {
			ErrorLogger.logError(e);
		} finally {
			// The temporary copy is removed in every outcome, including after it has been copied
			// back.
			if (outFile != null) {
				outFile.delete();
			}
		}
		return rc;
	}

	public static boolean deleteNote(String path) {
		boolean rc = false;
		File outFile = null;
		try {
			File file = new File(path);
			long old = file.lastModified();
			String temp = "temp-" + System.currentTimeMillis();
			outFile = File.createTempFile(temp, ".jpeg");
			// Same temp-file flow as writeNote, but the rewrite only strips the UserComment tag.
			rc = copyExif(file, outFile);
			if (rc) {
				copyFile(outFile, file, true, old);
			}
		} catch (Exception e) {
			ErrorLogger.logError(e);
		} finally {
			if (outFile != null) {
				outFile.delete();
			}
		}
		return rc;
	}

	private static boolean writeComment(File orgFile, File outFile, String comment) {
		IImageMetadata metaData = null;
		JpegImageMetadata exifData = null;
		try {
			metaData = Sanselan.getMetadata(orgFile);
		} catch (ImageReadException e) {
			ErrorLogger.logError(e);
		} catch (IOException e) {
			ErrorLogger.logError(e);
		}
		if (metaData != null) {
			exifData = (JpegImageMetadata) metaData;
		}
		TiffImageMetadata tiff = null;
		if (exifData != null) {
			tiff = exifData.getExif();
		}
		TiffOutputSet exif = null;
		if (tiff != null) {
			try {
				exif = tiff.getOutputSet();
			} catch (ImageWriteException e) {
				ErrorLogger.logError(e);
			}
		}
		// Without an existing EXIF block there is nothing to rewrite, so false is returned and no
		// image data is written to outFile.
		if (exif == null) {
			return false;
		}
		// The old comment is removed first so the directory holds a single UserComment field after
		// the add.
		if (exif.findField(ExifTagConstants.EXIF_TAG_USER_COMMENT) != null) {
			exif.removeField(ExifTagConstants.EXIF_TAG_USER_COMMENT);
		}
		try {
			// Bytes come from the platform default charset, and the field's count is the byte
			// length, which includes the trailing NUL.
			byte[] b = comment.getBytes();
			TiffOutputField item = new TiffOutputField(ExifTagConstants.EXIF_TAG_USER_COMMENT,
					TiffFieldTypeConstants.FIELD_TYPE_ASCII, b.length, b);
			exif.getOrCreateExifDirectory().add(item);
		} catch (ImageWriteException e) {
			ErrorLogger.logError(e);
		}

		OutputStream os = null;
		try {
			os = new FileOutputStream(outFile);
			os = new BufferedOutputStream(os);
		} catch (IOException e) {
			ErrorLogger.logError(e);
		}
		boolean rc = false;
		try {
			ExifRewriter exifWriter = new ExifRewriter();
			// Copies orgFile into os with its EXIF segment replaced by the edited output set; rc
			// becomes true only if this completes without throwing.
			exifWriter.updateExifMetadataLossless(orgFile, os, exif);
			rc = true;
		} catch (Exception ioe) {
			rc = false;
			ErrorLogger.logError(ioe);
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException e1) {
				}
			}
		}
		return rc;
	}

	/**
	 * Returns null when the metadata is not JPEG, the tag is absent or its value is not a String;
	 * exceptions from Sanselan propagate to readNote.
	 */
	private static String readComment(File file) throws IOException, ImageReadException {
		String val = null;
		IImageMetadata metaData = Sanselan.getMetadata(file);
		if (metaData instanceof JpegImageMetadata) {
			TiffField comment = ((JpegImageMetadata) metaData).findEXIFValue(ExifTagConstants.EXIF_TAG_USER_COMMENT);
			if (comment != null) {
				Object obj = comment.getValue();
				if (obj != null && obj instanceof String) {
					val = (String) obj;
				}
			}
		}
		if (val != null) {
			// the stored comment is NUL-terminated
			int pos = val.indexOf(0);
			// For a stored value of {"date":1} followed by a NUL, everything from the NUL on is
			// dropped, leaving just the JSON; a value with no NUL is returned whole.
			if (pos != -1) {
				val = val.substring(0, pos);
			}
		}
		return val;
	}

	/**
	 * Writes orgFile to outFile with the UserComment tag removed and all other EXIF fields kept.
	 * Returns false when there is no EXIF to rewrite or when the rewrite fails.
	 */
	private static boolean copyExif(File orgFile, File outFile) {
		IImageMetadata metaData = null;
		JpegImageMetadata exifData = null;
		try {
			metaData = Sanselan.getMetadata(orgFile);
		} catch (ImageReadException e) {
			ErrorLogger.logError(e);
		} catch (IOException e) {
			ErrorLogger.logError(e);
		}
		if (metaData != null) {
			exifData = (JpegImageMetadata) metaData;
		}
		TiffImageMetadata tiff = null;
		if (exifData != null) {
			tiff = exifData.getExif();
		}
		TiffOutputSet exif = null;
		if (tiff != null) {
			try {
				exif = tiff.getOutputSet();
			} catch (ImageWriteException e) {
				ErrorLogger.logError(e);
			}
		}
		if (exif == null) {
			return false;
		}
		if (exif.findField(ExifTagConstants.EXIF_TAG_USER_COMMENT) != null) {
			exif.removeField(ExifTagConstants.EXIF_TAG_USER_COMMENT);
		}
		OutputStream os = null;
		try {
			os = new FileOutputStream(outFile);
			os = new BufferedOutputStream(os);
		} catch (IOException e) {
			ErrorLogger.logError(e);
		}
		boolean rc = false;
		try {
			ExifRewriter exifWriter = new ExifRewriter();
			exifWriter.updateExifMetadataLossless(orgFile, os, exif);
			rc = true;
		} catch (ImageReadException e) {
			rc = false;
			ErrorLogger.logError(e);
		} catch (ImageWriteException e) {
			rc = false;
			ErrorLogger.logError(e);
		} catch (IOException ioe) {
			rc = false;
			ErrorLogger.logError(ioe);
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException e1) {
				}
			}
		}
		return rc;
	}

	/**
	 * Overwrites dest with the bytes of src, then optionally stamps dest with lastModified.
	 * Preconditions are checked in order, and each failure throws before dest is opened.
	 */
	private static void copyFile(File src, File dest, boolean preserveFileDate, long lastModified) throws IOException {
		if (!src.exists()) {
			throw new FileNotFoundException("File " + src + " does not exist");
		}
		if (dest.getParentFile() != null && !dest.getParentFile().exists()) {
			dest.getParentFile().mkdirs();
		}
		if (dest.exists() && !dest.canWrite()) {
			throw new IOException("Unable to open file " + dest + " for writing.");
		}
		// Canonical paths are compared ignoring case, so two paths differing only in letter case
		// are refused as the same file.
		if (src.getCanonicalPath().equalsIgnoreCase(dest.getCanonicalPath())) {
			throw new IOException("Unable to write file " + src + " on itself.");
		}
		// Refusing an empty source keeps an empty temporary file from replacing the original
		// image.
		if (src.length() <= 0) {
			throw new IOException("Failed to copy because of source file is empty. from " + src + " to " + dest);
		}
		InputStream in = new FileInputStream(src);
		try {
			OutputStream out = new FileOutputStream(dest);
			try {
				copyStream(in, out);
			} finally {
				closeQuietly(out);
			}
		} finally {
			closeQuietly(in);
		}
		if (preserveFileDate) {
			// The Java call is followed by a native call when its library has loaded; the native
			// result is only logged.
			dest.setLastModified(lastModified);
			try {
				if (!ExifInterfaceEx.gLoadLibFail) {
					ErrorLogger.logInfo("ExifManager", "result = " + ExifInterfaceEx.setLastModifiedNative(dest.getAbsolutePath(), lastModified));
				}
			} catch (Exception e) {
				ErrorLogger.logError(e);
			}
		}
	}

	private static int copyStream(InputStream input, OutputStream output) throws IOException {
		// Reads in 4096-byte chunks until read returns -1, and returns the total number of bytes
		// written.
		byte[] buffer = new byte[4096];
		int count = 0;
		int n = 0;
		while ((n = input.read(buffer)) != -1) {
			output.write(buffer, 0, n);
			count += n;
		}
		return count;
	}

	/**
	 * Closes the stream if it is non-null and swallows any IOException, so cleanup in finally
	 * blocks cannot replace an earlier exception.
	 */
	private static void closeQuietly(InputStream input) {
		try {
			if (input != null) {
				input.close();
			}
		} catch (IOException ioe) {
		}
	}

	private static void closeQuietly(OutputStream output) {
		try {
			if (output != null) {
				output.close();
			}
		} catch (IOException ioe) {
		}
	}
}
