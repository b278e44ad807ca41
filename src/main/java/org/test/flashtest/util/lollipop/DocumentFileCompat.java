/*
 * Looks up a single named child inside a Storage Access Framework tree URI and wraps it as a
 * DocumentFile. queryFileInfo builds the children URI from the tree's document id, asks the
 * content resolver for the child whose display name matches, and turns the first match into a
 * FileInfo that holds its document URI. findDocumentFile then passes that URI to the support
 * library's non-public TreeDocumentFile constructor. The DocumentsContract helpers are called
 * through reflection, and their failures are logged rather than thrown, which leaves an empty id
 * or a null URI for the caller.
 */
package org.test.flashtest.util.lollipop;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.provider.DocumentFile;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.test.flashtest.util.ErrorLogger;

class DocumentFileCompat {
	/**
	 * Holds one child row's column values; uri is already built as a document URI under the tree,
	 * not the children URI.
	 */
	static class FileInfo {
		String name;
		long lastModified;
		String mimeType;
		long size;
		Uri uri;

		public FileInfo(String name, long lastModified, String mimeType, long size, Uri uri) {
			this.name = name;
			this.lastModified = lastModified;
			this.mimeType = mimeType;
			this.size = size;
			this.uri = uri;
		}
	}

	/**
	 * A null cursor is ignored. Runtime exceptions from close are passed on, and only checked
	 * exceptions are logged and dropped.
	 */
	private static void closeQuietly(final Cursor cursor) {
		if (cursor != null) {
			try {
				cursor.close();
			} catch (final RuntimeException rethrown) {
				throw rethrown;
			} catch (final Exception ignored) {
				ErrorLogger.logException(ignored);
			}
		}
	}

	/**
	 * DocumentFile 開いているtree uriから存在するファイルを検索
	 */
	public static DocumentFile findDocumentFile(Context context, Uri treeUri, String name) throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException,
			InvocationTargetException {
		// Stays null when no child has that name, so callers must handle null; reflection failures
		// are thrown to the caller instead.
		DocumentFile ret = null;
		FileInfo fInfo = queryFileInfo(context, treeUri, name);
		if (fInfo != null) {
			Class<?> implClass = Class.forName("android.support.v4.provider.TreeDocumentFile");
			Constructor<?> constructor = implClass.getDeclaredConstructor(new Class<?>[] { DocumentFile.class, Context.class, Uri.class });
			//set accessible for constructor
			constructor.setAccessible(true);
			// The parent argument is null, so the wrapper is built without a parent DocumentFile.
			ret = (DocumentFile) constructor.newInstance(null, context, fInfo.uri);
		}
		return ret;
	}

	/**
	 * DocumentFile 開いているtree uriから存在するファイルを検索
	 * 
	 * @return resolverから取得したFile information
	 */
	public static FileInfo queryFileInfo(Context context, Uri treeUri, String name) {
		FileInfo fInfo = null;
		ContentResolver resolver = context.getContentResolver();
		// The query uses the tree's own document id, so only direct children of the tree root are
		// searched, not deeper levels.
		final Uri childrenUri = DocumentFileCompat.buildChildDocumentsUri(treeUri, DocumentFileCompat.getDocumentId(treeUri));
		String[] projection = new String[] { "document_id", "_display_name", "last_modified", "mime_type", "_size" };
		String sel_items = "_display_name=?";
		Cursor cursor = null;
		try {
			cursor = resolver.query(childrenUri, projection, sel_items, new String[] { name }, null);
			while (cursor.moveToNext()) {
				String displayName = cursor.getString(cursor.getColumnIndex("_display_name"));
				// The name is compared again here rather than trusting that the provider applied
				// the selection. The first matching row wins, and later rows with the same name
				// are ignored.
				if (name.equals(displayName)) {
					String documentId = cursor.getString(cursor.getColumnIndex("document_id"));
					long lastModified = cursor.getLong(cursor.getColumnIndex("last_modified"));
					String mimeType = cursor.getString(cursor.getColumnIndex("mime_type"));
					long size = cursor.getLong(cursor.getColumnIndex("_size"));

					final Uri documentUri = DocumentFileCompat.buildDocumentUri(treeUri, documentId);
					fInfo = new FileInfo(displayName, lastModified, mimeType, size, documentUri);
					break;
				}
			}

		} catch (Exception ex) {
			// Any failure is logged and leaves fInfo null, including a null cursor from the
			// resolver, which makes moveToNext throw.
			ErrorLogger.logException(ex);
		} finally {
			closeQuietly(cursor);
		}
		return fInfo;
	}

	public static String getDocumentId(final Uri treeUri) {
		// The result is an empty string when the reflective call fails.
		String ret = "";
		try {
			Class<?> documentsContractCls = Class.forName("android.provider.DocumentsContract");
			Method method = documentsContractCls.getMethod("getDocumentId", new Class<?>[] { Uri.class });
			method.setAccessible(true);
			ret = (String) method.invoke(null, treeUri);
		} catch (Exception e) {
			ErrorLogger.logException(e);
		}
		return ret;
	}

	public static Uri buildDocumentUri(final Uri treeUri, String docId) {
		// The result is null on failure; queryFileInfo would then build a FileInfo whose uri is
		// null.
		Uri ret = null;
		try {
			Class<?> documentsContractCls = Class.forName("android.provider.DocumentsContract");
			Method method = documentsContractCls.getMethod("buildDocumentUriUsingTree", new Class<?>[] { Uri.class, String.class });
			method.setAccessible(true);
			ret = (Uri) method.invoke(null, treeUri, docId);
		} catch (Exception e) {
			ErrorLogger.logException(e);
		}
		return ret;
	}

	public static Uri buildChildDocumentsUri(final Uri treeUri, String docId) {
		Uri ret = null;
		try {
			Class<?> documentsContractCls = Class.forName("android.provider.DocumentsContract");
			Method method = documentsContractCls.getMethod("buildChildDocumentsUriUsingTree", new Class<?>[] { Uri.class, String.class });
			method.setAccessible(true);
			ret = (Uri) method.invoke(null, treeUri, docId);
		} catch (Exception e) {
			ErrorLogger.logException(e);
		}
		return ret;
	}
}
