/*
 * Runs the browser's two media commands on a folder. The scan is checked by counting scan-file
 * broadcasts, and the scan prohibition by reading the image rows back from the media store. The
 * first test registers its own provider under the media store authority before the browser opens,
 * so the app's queries reach it. The second test uses DeviceMediaStore.install. The folders hold
 * either one file at the top and one in a sub folder, or one file in each of two sibling folders.
 */
package org.test.flashtest.browser.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.test.flashtest.browser.dialog.BrowserSteps.*;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.CheckBox;
import android.widget.TextView;

import org.dalvero.zippertools.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.FakeMediaProvider;
import org.robolectric.shadows.ShadowContentResolver;
import org.test.flashtest.DeviceMediaStore;
import org.test.flashtest.browser.FileBrowserActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** A folder's media scan from its context menu: each file goes to the media scanner, and the dialog counts them. */
@RunWith(RobolectricTestRunner.class)
public class FolderMediaTest {

    /**
     * The device's media provider: Robolectric's fake, which knows no media_scanner uri; the
     * device answers it with the volume being scanned, here none.
     */
    public static class MediaProvider extends ContentProvider {
        /**
         * Delegate for every call except the media scanner query.
         */
        final FakeMediaProvider media = new FakeMediaProvider();

        @Override
        public boolean onCreate() {
            return media.onCreate();
        }

        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            // Returns an empty cursor that still carries the requested columns, so a query for the
            // scanner uri yields zero rows rather than going to the fake.
            return uri.equals(MediaStore.getMediaScannerUri()) ? new MatrixCursor(columns)
                    : media.query(uri, columns, selection, args, order);
        }

        @Override
        public String getType(Uri uri) {
            return media.getType(uri);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return media.insert(uri, values);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return media.delete(uri, selection, args);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return media.update(uri, values, selection, args);
        }
    }

    @Test
    public void scanFolder() throws Exception {
        MediaProvider provider = new MediaProvider();
        // onCreate runs here, before registration, so the delegate is ready before the first query
        // arrives.
        provider.onCreate();
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, provider);
        File dir = new File(Environment.getExternalStorageDirectory(), "work");
        write(dir, "pics/a.jpg", "jpeg");
        write(dir, "pics/sub/b.mp3", "mp3");
        FileBrowserActivity browser = open(dir);
        longPress(browser, "pics");
        // The menu label is built from resources: the folder caption in parentheses, followed by
        // the media scan tooltip text.
        menu("(" + string(R.string.file_info_folder) + ")" + string(R.string.tooltip_media_scan));
        AlertDialog ask = (AlertDialog) latestDialog();
        ((android.widget.CheckBox) find(ask.getWindow().getDecorView(), android.widget.CheckBox.class)).setChecked(true); // sub folders too
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        AlertDialog scan = (AlertDialog) latestDialog();
        // The progress line reads 2/2 once both a.jpg and sub/b.mp3 have been handled.
        waitFor(() -> "2/2".contentEquals(((TextView) scan.findViewById(R.id.infotext2)).getText()));
        // Counts only the scan-file broadcasts the application sent. One per file gives the
        // expected 2.
        long scanned = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(intent -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(intent.getAction())).count();
        assertEquals(2, scanned);
    }

    /** Prohibiting the scan of "pics" with its sub folders blanks the media rows under it, not those of "pics2". */
    @Test
    public void prohibitScanLeavesSiblingFolder() throws Exception {
        DeviceMediaStore store = DeviceMediaStore.install();
        File dir = new File(Environment.getExternalStorageDirectory(), "work");
        // write returns the File it created, and that File is registered as an image row.
        store.add(write(dir, "pics/a.jpg", "jpeg"), MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
        File other = write(dir, "pics2/b.jpg", "jpeg");
        store.add(other, MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
        FileBrowserActivity browser = open(dir);
        longPress(browser, "pics");
        menu(string(R.string.popup_menitem_prohibitmediascan));
        AlertDialog ask = (AlertDialog) latestDialog();
        ((CheckBox) ask.findViewById(R.id.includeSubFolderChk)).setChecked(true);
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Dialog remove = latestDialog();
        // The removal dialog closes when its work is done. Waiting for that keeps the query below
        // from reading rows mid-update.
        waitFor(() -> !remove.isShowing());
        List<String> paths = new ArrayList<>();
        // Reads back the DATA column of every external image row.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Images.ImageColumns.DATA}, null, null, null)) {
            while (c.moveToNext()) {
                paths.add(c.getString(0));
            }
        }
        // The row under pics must have its path blanked while pics2 keeps its own. Both paths
        // start with .../work/pics, so this checks that the match stops at the folder boundary.
        // The failure message prints all the paths.
        assertTrue(paths.toString(), paths.contains("") && paths.contains(other.getAbsolutePath()));
    }
}
