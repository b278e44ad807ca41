/*
 * Writes a small HTML file to external storage and reads it back through the content resolver,
 * using the URIs two providers hand out. One URI is FileManagerProvider.BASE_URI followed by the
 * file path; the other comes from FileUriUtil.getUriForFile. Each test checks the cursor row for
 * name, size and type, and compares the bytes from openInputStream with what was written.
 */
package org.test.flashtest.provider;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.test.flashtest.util.FileUriUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The content URIs that the program hands to other apps give the file's name, size and bytes. */
@RunWith(RobolectricTestRunner.class)
public class ProvidersTest {

    /**
     * Twelve bytes of HTML shared by every file the tests write; the sizes are compared against
     * its length.
     */
    private final byte[] bytes = "<p>hello</p>".getBytes();

    @Test
    public void fileManagerProviderServesTheFile() throws Exception {
        File page = write("page one.html");
        // the URI that FileIntentHelper.openWithChooser gives the chosen app
        Uri uri = Uri.parse(FileManagerProvider.BASE_URI + page);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // A null projection asks for the provider's default columns, so each column is looked up
        // by name; the display name keeps the space that the path holds.
        try (Cursor row = resolver.query(uri, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals("page one.html", row.getString(row.getColumnIndex("_display_name")));
            assertEquals("text/html", row.getString(row.getColumnIndex("mime_type")));
            assertEquals(bytes.length, row.getLong(row.getColumnIndex("_size")));
        }
        assertEquals("text/html", resolver.getType(uri));
        assertEquals(new String(bytes), read(resolver, uri));
        // a URI whose path arrived escaped is decoded
        assertEquals(new String(bytes), read(resolver, Uri.parse(FileManagerProvider.BASE_URI + page.getParent() + "/page%20one.html")));
    }

    @Test
    public void fileManagerProviderAnswersTheAskedColumns() throws Exception {
        File page = write("page three.html");
        Uri uri = Uri.parse(FileManagerProvider.BASE_URI + page);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // as a receiving app asks, for the name and the size only
        try (Cursor row = resolver.query(uri, new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, null, null, null)) {
            assertTrue(row.moveToFirst());
            // With a projection, the columns come back in the asked order, so index 0 is the name
            // and index 1 the size.
            assertEquals("page three.html", row.getString(0));
            assertEquals(bytes.length, row.getLong(1));
        }
    }

    @Test
    public void fileContentProviderServesTheFile() throws Exception {
        File page = write("page two.html");
        // the URI that FileIntentHelper.openWithAnyApp and the shortcuts give other apps
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // getUriForFile returns the content URI and also sets the read-grant flag on the intent it
        // is given, which the next check relies on.
        Uri uri = FileUriUtil.getUriForFile(page, intent);
        assertEquals("content", uri.getScheme());
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        try (Cursor row = resolver.query(uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals("page two.html", row.getString(row.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            // SIZE and _data are read although only DISPLAY_NAME was asked for, so this provider
            // must return them beyond the projection, or getColumnIndex would give -1.
            assertEquals(bytes.length, row.getLong(row.getColumnIndex(OpenableColumns.SIZE)));
            // Compared with the canonical path, so a storage path reached through a link still
            // matches.
            assertEquals(page.getCanonicalPath(), row.getString(row.getColumnIndex("_data")));
        }
        assertEquals(new String(bytes), read(resolver, uri));
    }

    /**
     * Creates the parent folder first and overwrites any earlier file of the same name.
     */
    private File write(String name) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file;
    }

    private static String read(ContentResolver resolver, Uri uri) throws Exception {
        try (InputStream in = resolver.openInputStream(uri)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[256];
            // Copies in 256-byte chunks until read reports no more bytes; the result is decoded
            // with the default charset.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString();
        }
    }
}
