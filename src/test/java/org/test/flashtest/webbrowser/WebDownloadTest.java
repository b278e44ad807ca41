/*
 * Follows an archive from another app into the file browser and through extraction. A VIEW intent
 * from the download app goes to WebBrowserDownloadActivity, and a SEND stream from a mail app goes
 * to UnArchiveOpenActivity; each finishes after starting ScrollMain, whose extract dialog is
 * confirmed. handlers() shows which activities the package manager resolves, archive() builds a
 * zip holding "hello", and Attachments serves it as a named stream with no file path. The static
 * Attachments.file must be set before the provider is queried, and the long-name subclass reuses
 * it.
 */
package org.test.flashtest.webbrowser;

import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.preference.CheckBoxPreference;
import android.provider.OpenableColumns;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;

import org.dalvero.zippertools.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.test.flashtest.Device;
import org.test.flashtest.ScrollMain;
import org.test.flashtest.browser.dialog.UnZipBrowserDialog;
import org.test.flashtest.pref.StoragePaths;
import org.test.flashtest.pref.ToolsPreference;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * An archive that another app downloaded or shares opens in the file browser and is
 * extracted there.
 */
@RunWith(RobolectricTestRunner.class)
public class WebDownloadTest {

    /**
     * The public Downloads folder, where the download app's file is saved and where it is
     * extracted.
     */
    private final File download = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS);

    /** The download app opens the file it saved: the app's download screen takes it (a setting turns that off). */
    @Test
    public void aDownloadedArchiveOpensAndExtracts() throws Exception {
        Device.prepare();
        Device.settle(); // the app's start enables the download screen as its setting says
        File zip = archive(new File(download, "pack.zip"));
        // An implicit VIEW of a file URI with the zip type; it has no component yet, so handlers()
        // shows what the system would offer.
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(zip), "application/zip");
        assertTrue(handlers(view).contains(WebBrowserDownloadActivity.class.getName()));

        // Only after resolution has been checked is the intent pointed at the activity, so the
        // test can build it directly.
        view.setClass(RuntimeEnvironment.getApplication(), WebBrowserDownloadActivity.class);
        WebBrowserDownloadActivity opener = Robolectric.buildActivity(WebBrowserDownloadActivity.class, view).setup().get();
        // The opener starts the browser and finishes during setup.
        assertTrue(opener.isFinishing());
        extract(shadowOf(opener).getNextStartedActivity());
        // Extracting pack.zip creates a folder named after it beside it, so
        // Download/pack/readme.txt holds "hello".
        assertEquals("hello", read(new File(download, "pack/readme.txt")));

        // the tools settings turn the download screen off
        ToolsPreference settings = Robolectric.buildActivity(ToolsPreference.class).setup().get();
        ((CheckBoxPreference) settings.findPreference("pref_enable_all_filedownload")).setChecked(false);
        // setComponent(null) makes the intent implicit again; with the setting off, the download
        // activity must no longer be among its handlers.
        assertFalse(handlers(view.setComponent(null)).contains(WebBrowserDownloadActivity.class.getName()));
    }

    /** A mail app shares an attachment as a stream: it is copied, opened and extracted. */
    @Test
    public void aSharedArchiveIsCopiedOpenedAndExtracted() throws Exception {
        Device.prepare();
        // The zip is stored as cache/mail/1, a name without an extension, as a mail app might keep
        // an attachment.
        Attachments.file = archive(new File(RuntimeEnvironment.getApplication().getCacheDir(), "mail/1"));
        Robolectric.setupContentProvider(Attachments.class, "mail.attachments");
        Intent send = new Intent(Intent.ACTION_SEND).setType("application/zip")
                .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://mail.attachments/1"));
        assertTrue(handlers(send).contains(UnArchiveOpenActivity.class.getName()));

        send.setClass(RuntimeEnvironment.getApplication(), UnArchiveOpenActivity.class);
        UnArchiveOpenActivity opener = Robolectric.buildActivity(UnArchiveOpenActivity.class, send).setup().get();
        // Settling lets the copy and the start of the browser finish before the checks.
        Device.settle();
        assertTrue(opener.isFinishing());
        extract(shadowOf(opener).getNextStartedActivity());
        // The copy takes the provider's display name, pack.zip, not the source name 1, so
        // extraction lands in StoragePaths.tempDir/pack.
        assertEquals("hello", read(new File(StoragePaths.tempDir, "pack/readme.txt")));
    }

    /** A shared archive with a long name (202 characters, ending in ".zip") is copied and opened too. */
    @Test
    public void aSharedArchiveWithALongNameIsCopiedAndOpened() throws Exception {
        Device.prepare();
        Attachments.file = archive(new File(RuntimeEnvironment.getApplication().getCacheDir(), "mail/2"));
        // A second authority for the subclass, whose display name is 198 'a' characters plus
        // ".zip".
        Robolectric.setupContentProvider(LongNamedAttachments.class, "mail.long");
        Intent send = new Intent(Intent.ACTION_SEND).setType("application/zip")
                .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://mail.long/2"))
                .setClass(RuntimeEnvironment.getApplication(), UnArchiveOpenActivity.class);
        UnArchiveOpenActivity opener = Robolectric.buildActivity(UnArchiveOpenActivity.class, send).setup().get();
        Device.settle();
        Intent browse = shadowOf(opener).getNextStartedActivity();
        // The "lauchfile" extra must carry the full long name, and the copy must exist under that
        // same name in tempDir.
        assertEquals(LongNamedAttachments.NAME, browse.getStringExtra("lauchfile"));
        assertTrue(new File(StoragePaths.tempDir, LongNamedAttachments.NAME).isFile());
    }

    /** The browser opens at the archive's folder and opens the archive: OK in its extract dialog. */
    private static void extract(Intent browse) throws Exception {
        // Both openers must start ScrollMain. It is built and shown so that it opens the archive,
        // and its newest dialog must be the extract dialog.
        assertEquals(ScrollMain.class.getName(), browse.getComponent().getClassName());
        Robolectric.buildActivity(ScrollMain.class, browse).setup().visible();
        Device.settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof UnZipBrowserDialog);
        // OK extracts to the dialog's default target; the second settle lets extraction finish
        // before the files are read.
        dialog.findViewById(R.id.ok).performClick();
        Device.settle();
    }

    /**
     * Collects the class names of every activity the package manager resolves for the intent,
     * queried with no flags.
     */
    private static List<String> handlers(Intent intent) {
        List<String> names = new ArrayList<>();
        for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0)) {
            names.add(info.activityInfo.name);
        }
        return names;
    }

    /**
     * readme.txt is written under src/ beside the target and zipped into pack.zip in the same
     * folder; the extract checks expect to find it at pack/readme.txt.
     */
    private static File archive(File zip) throws Exception {
        File text = new File(zip.getParentFile(), "src/readme.txt");
        text.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(text)) {
            out.write("hello".getBytes("UTF-8"));
        }
        File named = new File(zip.getParentFile(), "pack.zip");
        new ZipFile(named).addFile(text, new ZipParameters());
        // When the wanted name differs, as with mail/1, pack.zip is renamed to it, and a false
        // return from renameTo fails the test.
        if (!named.equals(zip)) {
            assertTrue(named.renameTo(zip));
        }
        return zip;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    /** Test host: a mail app's attachments, served as streams with a name and a size, no file path. */
    public static class Attachments extends ContentProvider {
        /**
         * Static so that a test can choose the served file before Robolectric builds the provider;
         * the long-name subclass and WebViewerTest use the same field.
         */
        public static File file;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Every URI gets the same single row, whatever the projection asks for: display name
            // pack.zip and the file's length in bytes.
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            cursor.addRow(new Object[] {"pack.zip", file.length()});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opens the file read-only whatever the mode, without looking at the URI.
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return "application/zip";
        }

        /**
         * Writes are not supported: insert returns null, and delete and update report zero rows.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The same attachment under a long display name. */
    public static class LongNamedAttachments extends Attachments {
        /**
         * This is also the name the copy must have in tempDir.
         */
        static final String NAME = "a".repeat(198) + ".zip";

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Same row shape as the parent, with only the display name changed; file.length()
            // reads the parent's static file.
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            cursor.addRow(new Object[] {NAME, file.length()});
            return cursor;
        }
    }
}
