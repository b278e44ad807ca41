/*
 * Serves a folder on this machine as the external storage documents provider, so code that uses
 * that authority through a ContentResolver reaches real files during Robolectric tests. install
 * stores the volume id and folder in static fields and registers the outer provider. Its onCreate
 * attaches a Volume, and each query, type lookup, call and open is passed on to it. Volume maps
 * document ids to files and back with file and id, and describes files as cursor rows with add. It
 * creates, deletes and renames through java.io.File, while insert, delete and update are refused.
 */
package org.test.flashtest.browser;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Bundle;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.DocumentsProvider;
import android.webkit.MimeTypeMap;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Test helper: the device's external storage documents provider (authority
 * com.android.externalstorage.documents) under Robolectric, serving one volume whose files lie in
 * a folder of this machine. Document ids are "VOLUME:relative/path", as the platform's are.
 * Robolectric hands a resolver's query to the provider's old five-argument query, which a
 * DocumentsProvider refuses; this provider passes each call on to the DocumentsProvider (Volume)
 * as the platform's binder transport does.
 */
public class DeviceDocuments extends ContentProvider {

    public static final String AUTHORITY = "com.android.externalstorage.documents";

    /**
     * Static so that Volume's static helpers can read them; install must set both before any
     * document call, and a later install replaces them for every instance.
     */
    private static String volume;
    private static File folder;
    /**
     * Each outer provider owns one Volume and forwards to it; the Volume is usable only after
     * onCreate has attached it.
     */
    private final Volume documents = new Volume();

    public static DeviceDocuments install(String volumeId, File volumeFolder) {
        volume = volumeId;
        folder = volumeFolder;
        // The fields are set before registration so that the provider can answer from its first
        // call.
        return Robolectric.setupContentProvider(DeviceDocuments.class, AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        // DocumentsProvider.attachInfo accepts only an exported provider that grants URI
        // permissions and guards both reading and writing with MANAGE_DOCUMENTS, and throws a
        // SecurityException otherwise, so all four settings are needed.
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = Manifest.permission.MANAGE_DOCUMENTS;
        info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        documents.attachInfo(getContext(), info);
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Selection, its arguments and the sort order are dropped; the Volume works from the URI
        // alone, which tells a root list, one document and a folder's children apart.
        return documents.query(uri, projection, (Bundle) null, null);
    }

    @Override
    public String getType(Uri uri) {
        return documents.getType(uri);
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // DocumentsContract's create, rename and delete helpers arrive here as calls and are
        // carried out by the Volume's methods below.
        return documents.call(method, arg, extras);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return documents.openFile(uri, mode);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Documents change only through call; the plain ContentProvider writes are refused.
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    /** The volume's documents. */
    public static class Volume extends DocumentsProvider {

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * Turns an id into a file: with volume VOL, "VOL:docs/a.txt" gives folder/docs/a.txt and
     * "VOL:" gives the folder itself; an id of another volume throws FileNotFoundException.
     */
    private static File file(String documentId) throws FileNotFoundException {
        if (!documentId.startsWith(volume + ":")) {
            throw new FileNotFoundException(documentId);
        }
        String path = documentId.substring(volume.length() + 1);
        return path.isEmpty() ? folder : new File(folder, path);
    }

    /**
     * The reverse of file, for files inside the folder: the folder maps to "VOL:" and
     * folder/docs/a.txt maps to "VOL:docs/a.txt".
     */
    private static String id(File file) {
        String path = file.equals(folder) ? "" : file.getAbsolutePath().substring(folder.getAbsolutePath().length() + 1);
        return volume + ":" + path;
    }

    /**
     * Every row may be deleted and renamed; folders can also get new children, and files can be
     * written. A file's MIME type comes from its extension through MimeTypeMap, with
     * application/octet-stream when the extension is unknown, and the root row shows the volume id
     * as its name.
     */
    private static void add(MatrixCursor cursor, File file) {
        String mime = Document.MIME_TYPE_DIR;
        int flags = Document.FLAG_SUPPORTS_DELETE | Document.FLAG_SUPPORTS_RENAME;
        if (file.isDirectory()) {
            flags |= Document.FLAG_DIR_SUPPORTS_CREATE;
        } else {
            String extension = MimeTypeMap.getFileExtensionFromUrl(file.getName());
            mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            if (mime == null) {
                mime = "application/octet-stream";
            }
            flags |= Document.FLAG_SUPPORTS_WRITE;
        }
        cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, id(file))
                .add(Document.COLUMN_DISPLAY_NAME, file.equals(folder) ? volume : file.getName())
                .add(Document.COLUMN_MIME_TYPE, mime)
                .add(Document.COLUMN_LAST_MODIFIED, file.lastModified())
                .add(Document.COLUMN_SIZE, file.length())
                .add(Document.COLUMN_FLAGS, flags);
    }

    /**
     * The columns returned when a caller passes no projection.
     */
    private static final String[] DOCUMENT_COLUMNS = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_MIME_TYPE, Document.COLUMN_LAST_MODIFIED, Document.COLUMN_SIZE, Document.COLUMN_FLAGS};

    @Override
    public Cursor queryRoots(String[] projection) {
        MatrixCursor cursor = new MatrixCursor(new String[] {Root.COLUMN_ROOT_ID, Root.COLUMN_DOCUMENT_ID, Root.COLUMN_TITLE, Root.COLUMN_FLAGS});
        // One root, whose top document is the whole folder; the projection is not applied here.
        cursor.newRow().add(Root.COLUMN_ROOT_ID, volume).add(Root.COLUMN_DOCUMENT_ID, volume + ":")
                .add(Root.COLUMN_TITLE, volume).add(Root.COLUMN_FLAGS, Root.FLAG_SUPPORTS_CREATE);
        return cursor;
    }

    @Override
    public Cursor queryDocument(String documentId, String[] projection) throws FileNotFoundException {
        File file = file(documentId);
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : DOCUMENT_COLUMNS);
        // A well-formed id for a missing file gives an empty cursor, not an exception.
        if (file.exists()) {
            add(cursor, file);
        }
        return cursor;
    }

    @Override
    public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder) throws FileNotFoundException {
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : DOCUMENT_COLUMNS);
        // listFiles returns null for a non-folder or an unreadable folder, which yields an empty
        // cursor; rows come in listFiles order, since sortOrder is not used.
        File[] children = file(parentDocumentId).listFiles();
        if (children != null) {
            for (File child : children) {
                add(cursor, child);
            }
        }
        return cursor;
    }

    @Override
    public boolean isChildDocument(String parentDocumentId, String documentId) {
        // A plain prefix test on the id strings, so a document also counts as a child of itself.
        return documentId.startsWith(parentDocumentId);
    }

    @Override
    public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal) throws FileNotFoundException {
        // parseMode turns a mode string such as "r" or "rw" into open flags; the cancellation
        // signal is not consulted.
        return ParcelFileDescriptor.open(file(documentId), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String createDocument(String parentDocumentId, String mimeType, String displayName) throws FileNotFoundException {
        File file = new File(file(parentDocumentId), displayName);
        try {
            // Both mkdir and createNewFile return false when the name is taken, so an existing
            // name fails instead of getting a new one; IOException is rewrapped because the method
            // may only throw FileNotFoundException.
            if (Document.MIME_TYPE_DIR.equals(mimeType) ? !file.mkdir() : !file.createNewFile()) {
                throw new FileNotFoundException(file.getPath());
            }
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
        return id(file);
    }

    @Override
    public void deleteDocument(String documentId) throws FileNotFoundException {
        File file = file(documentId);
        // File.delete refuses a folder that still has children, which shows up here as
        // FileNotFoundException.
        if (!file.delete()) {
            throw new FileNotFoundException(documentId);
        }
    }

    @Override
    public String renameDocument(String documentId, String displayName) throws FileNotFoundException {
        File file = file(documentId);
        File renamed = new File(file.getParentFile(), displayName);
        // The document keeps its parent; since ids follow paths, the caller must switch to the
        // returned id.
        if (!file.renameTo(renamed)) {
            throw new FileNotFoundException(documentId);
        }
        return id(renamed);
    }
}
}
