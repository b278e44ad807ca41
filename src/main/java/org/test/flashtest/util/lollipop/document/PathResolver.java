package org.test.flashtest.util.lollipop.document;

import android.net.Uri;

/**
 * Provides convenience functions for resolving tree and document uris to path strings.
 */
public class PathResolver {

	/**
	 * Resolves a tree or document uri to a path
	 * 
	 * @param treeUri tree or document uri
	 */
	public static String resolvePath(Uri treeUri) {
		// Tree URIs that also name a document resolve through getDocumentPath; all others are
		// treated as bare tree URIs.
		return isDocumentUri(treeUri) ? TreeUriUtils.getDocumentPath(treeUri) : TreeUriUtils.getTreePath(treeUri);
	}

	private static boolean isDocumentUri(Uri uri) {
		return TreeUriUtils.isTreeDocumentUri(uri);
	}

}
