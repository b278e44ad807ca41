/*
 * Reads document metadata and lists children through the Storage Access Framework, using
 * ContentResolver queries against document and tree URIs. The single-column readers run every
 * query inside one try/catch that logs failures and returns a fallback chosen by the caller, and
 * closeQuietly releases each cursor. The listing methods first derive a children URI from the
 * parent's document id, then turn each cursor row into a DocumentEntry whose URI is rebuilt
 * against the same tree. The DocumentsContract calls are looked up by reflection, so lookup or
 * invocation failures become null or default results instead of exceptions, except in
 * findChildFile, which lets its own reflection errors propagate.
 */
package org.test.flashtest.util.otg;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.support.v4.provider.DocumentFile;
import android.text.TextUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

import org.test.flashtest.util.ErrorLogger;

public class DocumentFileHelper {

	private static String getMimeType(Context context, Uri uri) {
		return getStringColumn(context, uri, DocumentsContract.Document.COLUMN_MIME_TYPE, null);
	}

	/**
	 * Reads the column as a long and narrows it to int; it is used for the document flags column,
	 * with 0 as the fallback.
	 */
	private static int getIntColumn(Context context, Uri uri, String column, int errorValue) {
		return (int) getLongColumn(context, uri, column, errorValue);
	}

	/**
	 * Returns the first row's value of one column, or errorValue when the query throws (a null
	 * cursor included), returns no rows or holds SQL NULL.
	 */
	private static long getLongColumn(Context context, Uri uri, String column, long errorValue) {
		ContentResolver resolver = context.getContentResolver();
		Cursor cur = null;
		long rc = errorValue;
		try {
			cur = resolver.query(uri, new String[] { column }, null, null, null);
			if (cur.moveToFirst() && !cur.isNull(0)) {
				rc = cur.getLong(0);
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
		} finally {
			closeQuietly(cur);
		}
		return rc;
	}

	/**
	 * Same pattern as getLongColumn for text columns; getMimeType passes null as the fallback, so
	 * a MIME type that can't be read comes back as null.
	 */
	private static String getStringColumn(Context context, Uri uri, String column, String errorValue) {
		ContentResolver resolver = context.getContentResolver();
		Cursor cur = null;
		String rc = errorValue;
		try {
			cur = resolver.query(uri, new String[] { column }, null, null, null);
			if (cur.moveToFirst() && !cur.isNull(0)) {
				rc = cur.getString(0);
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
		} finally {
			closeQuietly(cur);
		}
		return rc;
	}

	/**
	 * Runtime exceptions from close are rethrown to the caller, while any other exception is only
	 * logged.
	 */
	private static void closeQuietly(Cursor cursor) {
		if (cursor != null) {
			try {
				cursor.close();
			} catch (RuntimeException e) {
				throw e;
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
		}
	}

	/**
	 * Calls DocumentsContract.deleteDocument reflectively; null means the call could not be made
	 * or threw, as distinct from the method returning false.
	 */
	public static Boolean deleteDocument(ContentResolver resolver, Uri uri) {
		Boolean result = null;
		try {
			Class<?> cls = Class.forName("android.provider.DocumentsContract");
			Method m = cls.getMethod("deleteDocument", new Class[] { ContentResolver.class, Uri.class });
			m.setAccessible(true);
			result = (Boolean) m.invoke(null, resolver, uri);
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
		return result;
	}

	/**
	 * A document exists when querying its id column yields at least one row; a query failure
	 * counts as not existing.
	 */
	public static boolean exists(ContentResolver resolver, Uri uri) {
		Cursor cur = null;
		try {
			cur = resolver.query(uri, new String[] { DocumentsContract.Document.COLUMN_DOCUMENT_ID }, null, null, null);
			int count = cur.getCount();
			return (count > 0);
		} catch (Exception e) {
			ErrorLogger.log(e);
		} finally {
			closeQuietly(cur);
		}
		return false;
	}

	/**
	 * A size that is missing or can't be read comes back as 0, which SafFile.length treats as not
	 * yet loaded.
	 */
	public static long getSize(Context context, Uri uri) {
		return getLongColumn(context, uri, OpenableColumns.SIZE, 0);
	}

	/**
	 * Requires a granted write URI permission and a non-empty MIME type, and then any one of three
	 * flags is enough: delete support, create support on a directory, or write support. For
	 * example, a directory whose flags hold only FLAG_DIR_SUPPORTS_CREATE is writable, while a
	 * document with flags 0 (also the fallback when the column can't be read) is not.
	 */
	public static boolean isWritable(Context context, Uri uri) {
		boolean result = false;
		if (context.checkCallingOrSelfUriPermission(uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION) == PackageManager.PERMISSION_GRANTED) {
			String type = getMimeType(context, uri);
			int flags = getIntColumn(context, uri, DocumentsContract.Document.COLUMN_FLAGS, 0);

			if (!TextUtils.isEmpty(type)) {
				if ((flags & DocumentsContract.Document.FLAG_SUPPORTS_DELETE) != 0) {
					result = true;
				} else if (DocumentsContract.Document.MIME_TYPE_DIR.equals(type) && (flags & DocumentsContract.Document.FLAG_DIR_SUPPORTS_CREATE) != 0) {
					result = true;
				} else if (!TextUtils.isEmpty(type) && (flags & DocumentsContract.Document.FLAG_SUPPORTS_WRITE) != 0) {
					result = true;
				}
			}
		}
		return result;
	}

	/**
	 * With fileOnly false the read URI permission alone decides; with fileOnly true the provider
	 * must also report a non-empty MIME type.
	 */
	public static boolean canRead(Context context, Uri uri, boolean fileOnly) {
		boolean result = false;
		if (context.checkCallingOrSelfUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION) == PackageManager.PERMISSION_GRANTED) {
			if (fileOnly) {
				String type = getMimeType(context, uri);
				if (!TextUtils.isEmpty(type)) {
					result = true;
				}
			} else {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Rows come from a query with no projection and are read by column name, and each child's URI
	 * is built from parentUri and the row's document id. On an exception the entries read before
	 * it are still returned, and the array is empty rather than null when nothing was read.
	 */
	public static DocumentEntry[] listChildren(Context context, Uri parentUri) {
		ContentResolver resolver = context.getContentResolver();
		Uri childrenUri = DocumentFileHelper.buildChildDocumentsUri(parentUri, DocumentFileHelper.getDocumentId(parentUri));
		ArrayList<DocumentEntry> result = new ArrayList<DocumentEntry>();
		Cursor cur = null;
		try {
			cur = resolver.query(childrenUri, null, null, null, null);
			while (cur.moveToNext()) {
				String docId = cur.getString(cur.getColumnIndex(DocumentsContract.Document.COLUMN_DOCUMENT_ID));
				String displayName = cur.getString(cur.getColumnIndex(DocumentsContract.Document.COLUMN_DISPLAY_NAME));
				long modified = cur.getLong(cur.getColumnIndex(DocumentsContract.Document.COLUMN_LAST_MODIFIED));
				String mimeType = cur.getString(cur.getColumnIndex(DocumentsContract.Document.COLUMN_MIME_TYPE));
				long size = cur.getLong(cur.getColumnIndex(DocumentsContract.Document.COLUMN_SIZE));
				int flags = cur.getInt(cur.getColumnIndex(DocumentsContract.Document.COLUMN_FLAGS));
				Uri fileUri = buildDocumentUri(parentUri, docId);
				result.add(new DocumentEntry(displayName, modified, mimeType, size, docId, fileUri, flags));
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
		} finally {
			closeQuietly(cur);
		}
		return result.toArray(new DocumentEntry[result.size()]);
	}

	/**
	 * Counts the rows of the children query without reading them; 0 on any failure.
	 */
	public static int getChildCount(Context context, Uri parentUri) {
		ContentResolver resolver = context.getContentResolver();
		Uri childrenUri = DocumentFileHelper.buildChildDocumentsUri(parentUri, DocumentFileHelper.getDocumentId(parentUri));
		Cursor cur = null;
		int count = 0;
		try {
			cur = resolver.query(childrenUri, null, null, null, null);
			count = cur.getCount();
		} catch (Exception e) {
			ErrorLogger.log(e);
		} finally {
			closeQuietly(cur);
		}
		return count;
	}

	// Wraps the matching child in the support library's tree document file via its hidden constructor
	public static DocumentFile findChildFile(Context context, Uri treeUri, String targetName) throws ClassNotFoundException, InstantiationException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
		DocumentFile docFile = null;
		DocumentEntry entry = DocumentFileHelper.findChildEntry(context, treeUri, targetName);
		if (entry != null) {
			Class<?> clz = Class.forName("android.support.v4.provider.TreeDocumentFile");
			Constructor<?> settingsConstructor = clz.getDeclaredConstructor(new Class[] { DocumentFile.class, Context.class, Uri.class });
			settingsConstructor.setAccessible(true);
			// The parent argument is null, so the returned DocumentFile has no parent link;
			// reflection errors here are thrown to the caller rather than logged.
			docFile = (DocumentFile) settingsConstructor.newInstance(new Object[] { null, context, entry.uri });
		}
		return docFile;
	}

	/**
	 * Only a row whose display name equals targetName exactly, case included, becomes an entry,
	 * and the first such row ends the scan; null means no match or a failed query.
	 */
	public static DocumentEntry findChildEntry(Context context, Uri treeUri, String targetName) {
		DocumentEntry entry = null;
		ContentResolver resolver = context.getContentResolver();
		Uri childrenUri = DocumentFileHelper.buildChildDocumentsUri(treeUri, DocumentFileHelper.getDocumentId(treeUri));
		Cursor cur = null;
		try {
			cur = resolver.query(childrenUri, null, "COLUMN_DISPLAY_NAME=?", new String[] { targetName }, null);
			while (cur.moveToNext()) {
				String displayName = cur.getString(cur.getColumnIndex(DocumentsContract.Document.COLUMN_DISPLAY_NAME));
				if (targetName.equals(displayName)) {
					String docId = cur.getString(cur.getColumnIndex(DocumentsContract.Document.COLUMN_DOCUMENT_ID));
					long modified = cur.getLong(cur.getColumnIndex(DocumentsContract.Document.COLUMN_LAST_MODIFIED));
					String mimeType = cur.getString(cur.getColumnIndex(DocumentsContract.Document.COLUMN_MIME_TYPE));
					long size = cur.getLong(cur.getColumnIndex(DocumentsContract.Document.COLUMN_SIZE));
					int flags = cur.getInt(cur.getColumnIndex(DocumentsContract.Document.COLUMN_FLAGS));
					Uri fileUri = buildDocumentUri(treeUri, docId);
					entry = new DocumentEntry(displayName, modified, mimeType, size, docId, fileUri, flags);
					break;
				}
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
		} finally {
			closeQuietly(cur);
		}
		return entry;
	}

	/**
	 * Extracts the document id reflectively; on failure the error is logged and the empty default
	 * is returned.
	 */
	public static String getDocumentId(Uri treeUri) {
		String result = "";
		try {
			Class<?> cls = Class.forName("android.provider.DocumentsContract");
			Method m = cls.getMethod("getDocumentId", new Class[] { Uri.class });
			m.setAccessible(true);
			result = (String) m.invoke(null, treeUri);
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
		return result;
	}

	/**
	 * Returns the URI of document docId within the granted tree treeUri, or null when the
	 * reflective call fails.
	 */
	public static Uri buildDocumentUri(Uri treeUri, String docId) {
		Uri result = null;
		try {
			Class<?> cls = Class.forName("android.provider.DocumentsContract");
			Method m = cls.getMethod("buildDocumentUriUsingTree", new Class[] { Uri.class, String.class });
			m.setAccessible(true);
			result = (Uri) m.invoke(null, treeUri, docId);
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
		return result;
	}

	/**
	 * Returns the URI whose query lists the children of docId within treeUri, or null when the
	 * reflective call fails.
	 */
	public static Uri buildChildDocumentsUri(Uri treeUri, String docId) {
		Uri result = null;
		try {
			Class<?> cls = Class.forName("android.provider.DocumentsContract");
			Method m = cls.getMethod("buildChildDocumentsUriUsingTree", new Class[] { Uri.class, String.class });
			m.setAccessible(true);
			result = (Uri) m.invoke(null, treeUri, docId);
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
		return result;
	}

	/**
	 * Holds one child row's metadata; the constructor sets directory by comparing mimeType with
	 * the directory MIME type, so a null type yields a non-directory.
	 */
	public static class DocumentEntry {
		public String name;
		public long lastModified;
		public String mimeType;
		public long size;
		public String documentId;
		public Uri uri;
		public int flags;
		public boolean directory = false;

		public DocumentEntry(String name, long lastModified, String mimeType, long size, String documentId, Uri uri, int flags) {
			super();
			this.name = name;
			this.lastModified = lastModified;
			this.mimeType = mimeType;
			this.size = size;
			this.documentId = documentId;
			this.uri = uri;
			this.flags = flags;
			if (DocumentsContract.Document.MIME_TYPE_DIR.equals(mimeType)) {
				directory = true;
			}
		}
	}
}
