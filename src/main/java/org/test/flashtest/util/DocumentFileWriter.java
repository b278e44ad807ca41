package org.test.flashtest.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * KitKat's way to the secondary SD card, where apps may not write with java.io: the media
 * provider, which may, creates, writes and deletes the file for the app through a row of its
 * files table whose _data is the file's path.
 */
public class DocumentFileWriter {
    private final ContentResolver resolver;
    private final File file;
    private final Uri filesUri;

    public DocumentFileWriter(ContentResolver resolver, File file) {
        this.resolver = resolver;
        this.file = file;
        this.filesUri = MediaStore.Files.getContentUri("external");
    }

    /**
     * Deletes the file or empty folder; true once it is gone.
     */
    public boolean delete() throws IOException {
        if (!file.exists()) {
            return true;
        }
        String[] args = new String[]{file.getAbsolutePath()};
        try {
            resolver.delete(filesUri, MediaStore.MediaColumns.DATA + "=?", args);
            if (file.exists() && file.isFile()) {
                // The provider deletes the file only for a row it knows: make one, then drop it.
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                resolver.insert(filesUri, values);
                resolver.delete(filesUri, MediaStore.MediaColumns.DATA + "=?", args);
            }
        } catch (RuntimeException e) {
            throw new IOException("The media provider could not delete " + file, e);
        }
        return !file.exists();
    }

    public boolean deleteFile() {
        try {
            return delete();
        } catch (IOException e) {
            ErrorLogger.logError(e);
            return false;
        }
    }

    /**
     * Creates the file, empty, where it does not exist yet.
     */
    public boolean createFile() throws IOException {
        if (file.exists()) {
            return file.isFile();
        }
        OutputStream out = openOutputStream();
        out.close();
        return file.exists();
    }

    /**
     * Creates the folder: the provider makes the folders on the way to a file it writes, and the
     * file is deleted again.
     */
    public boolean createDirectory() throws IOException {
        if (file.exists()) {
            return file.isDirectory();
        }
        File probe = new File(file, ".probe_" + System.currentTimeMillis());
        DocumentFileWriter probeWriter = new DocumentFileWriter(resolver, probe);
        OutputStream out = probeWriter.openOutputStream();
        out.close();
        probeWriter.delete();
        return file.isDirectory();
    }

    /**
     * A stream that writes the file (created or emptied).
     */
    public OutputStream openOutputStream() throws IOException {
        Uri uri;
        try {
            String[] args = new String[]{file.getAbsolutePath()};
            resolver.delete(filesUri, MediaStore.MediaColumns.DATA + "=?", args);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            uri = resolver.insert(filesUri, values);
        } catch (RuntimeException e) {
            throw new IOException("The media provider refused " + file, e);
        }
        if (uri == null) {
            throw new IOException("The media provider refused " + file);
        }
        OutputStream out = resolver.openOutputStream(uri);
        if (out == null) {
            throw new IOException("No stream for " + file);
        }
        return out;
    }

    public OutputStream getOutputStream() throws IOException {
        return openOutputStream();
    }
}
