package org.test.flashtest.util.lollipop.document;

import android.net.Uri;
import android.provider.DocumentsContract;

import java.util.List;

/**
 * Paths of the external storage documents' tree uris ("content://...externalstorage.documents/
 * tree/primary%3ADCIM" and their "/document/..." children) in the provider's own form,
 * "VOLUME:relative path": "primary:DCIM" for the internal storage, "1234-ABCD:" for the root of
 * an SD card.
 */
public class TreeUriUtils {

    /**
     * Whether the uri names a document inside a tree (tree/ID/document/ID).
     */
    public static boolean isTreeDocumentUri(Uri uri) {
        List<String> segments = uri.getPathSegments();
        return segments.size() >= 4 && "tree".equals(segments.get(0)) && "document".equals(segments.get(2));
    }

    public static String getTreePath(Uri treeUri) {
        return DocumentsContract.getTreeDocumentId(treeUri);
    }

    public static String getDocumentPath(Uri documentUri) {
        return DocumentsContract.getDocumentId(documentUri);
    }
}
