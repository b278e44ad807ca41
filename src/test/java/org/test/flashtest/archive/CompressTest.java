/*
 * Builds archives from the file browser and checks the result. Each test writes a.txt and
 * docs/b.txt under the work folder, long-presses docs, picks Compress, names the archive "out" and
 * chooses a type in the archive dialog. compress unticks background so the work runs in the
 * foreground progress dialog. It then waits for a non-empty archive and a closed dialog. The
 * result is read back with java.util.zip, zip4j or the app's own 7-Zip listing, and one test
 * removes the folder before confirming.
 */
package org.test.flashtest.archive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.test.flashtest.browser.dialog.BrowserSteps.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import net.lingala.zip4j.core.ZipFile;

import org.dalvero.zippertools.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.test.flashtest.browser.FileBrowserActivity;
import org.test.flashtest.browser.dialog.ZipProgressDialogEx;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Compress from the file browser: long-press, Compress, the archive dialog, the progress dialog. */
@RunWith(RobolectricTestRunner.class)
public class CompressTest {

    /** The archive dialog, with the name "out" and the type picked. */
    private AlertDialog dialog(File dir, String type) throws Exception {
        // Only docs is long-pressed, so a.txt stays out of the archive. It only gives the folder a
        // second entry to list.
        write(dir, "a.txt", "hello");
        write(dir, "docs/b.txt", "world");
        FileBrowserActivity browser = open(dir);
        longPress(browser, "docs");
        menu(string(R.string.popup_menitem_createzip));
        AlertDialog dialog = (AlertDialog) latestDialog();
        ((EditText) dialog.findViewById(R.id.inputEt)).setText("out");
        Spinner types = dialog.findViewById(R.id.typeSpinner);
        // The spinner item must equal the type string exactly. A type with no matching item leaves
        // the default selection.
        for (int i = 0; i < types.getCount(); i++) {
            if (type.equals(types.getItemAtPosition(i))) {
                types.setSelection(i);
            }
        }
        // Spinner selection callbacks arrive through the main looper. Idling lets them run, so the
        // panels match the picked type before the dialog is read.
        idle();
        return dialog;
    }

    private File compress(String type, String password) throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "work");
        AlertDialog dialog = dialog(dir, type);
        if (password != null) {
            // The check box is clicked rather than set, so its click listener runs and the
            // password field can be used.
            dialog.findViewById(R.id.passwordChk).performClick();
            ((EditText) dialog.findViewById(R.id.passwordEt)).setText(password);
        }
        ((CheckBox) dialog.findViewById(R.id.backGroundChkbx)).setChecked(false);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The name follows the type. "7zip" gives out.7z and any other type gives out.zip.
        File archive = new File(dir, "out." + (type.equals("7zip") ? "7z" : "zip"));
        // A non-empty file alone may still be mid-write. The wait also needs the latest dialog,
        // the progress dialog, to be gone.
        waitFor(() -> archive.length() > 0 && !latestDialog().isShowing());
        return archive;
    }

    @Test
    public void zip() throws Exception {
        File archive = compress("zip", null);
        java.util.zip.ZipFile zip = new java.util.zip.ZipFile(archive);
        // The entry name keeps the folder, docs/b.txt, so compressing a folder stores paths
        // relative to its parent.
        assertEquals("world", new String(zip.getInputStream(zip.getEntry("docs/b.txt")).readAllBytes(), "UTF-8"));
        zip.close();
    }

    /** A jar takes no password and is not split: neither panel shows. */
    @Test
    public void jarHidesPasswordAndSplitSize() throws Exception {
        AlertDialog dialog = dialog(new File(Environment.getExternalStorageDirectory(), "work"), "jar");
        // isShown is false when the view or any of its ancestors is not visible, so hiding the
        // panel around a field is enough.
        assertFalse(dialog.findViewById(R.id.passwordChk).isShown());
        assertFalse(dialog.findViewById(R.id.sizeEt).isShown());
    }

    @Test
    public void zipWithPassword() throws Exception {
        File archive = compress("zip", "secret");
        ZipFile zip = new ZipFile(archive);
        // zip4j must report the archive as encrypted. Extracting it with "secret" then proves the
        // typed password was the one used.
        assertTrue(zip.isEncrypted());
        zip.setPassword("secret");
        File out = new File(archive.getParentFile(), "check");
        zip.extractAll(out.getPath());
        assertEquals("world", new String(Files.readAllBytes(new File(out, "docs/b.txt").toPath()), "UTF-8"));
    }

    /** The chosen folder is gone when 7-Zip runs: no archive is made, and the error is shown. */
    @Test
    public void sevenZipOfRemovedFolder() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "work");
        AlertDialog dialog = dialog(dir, "7zip");
        ((CheckBox) dialog.findViewById(R.id.backGroundChkbx)).setChecked(false);
        // The folder is deleted after it was chosen but before OK, so 7-Zip is given a path that
        // no longer exists.
        assertTrue(new File(dir, "docs/b.txt").delete() && new File(dir, "docs").delete());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The wait ends when a progress dialog of this type has been shown and closed again. The
        // toast then must be the archive error.
        waitFor(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ZipProgressDialogEx && !d.isShowing()));
        assertEquals(string(R.string.error_archive_zip_file), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sevenZip() throws Exception {
        File archive = compress("7zip", null);
        byte[] head = new byte[6];
        System.arraycopy(Files.readAllBytes(archive.toPath()), 0, head, 0, 6);
        // The archive's first six bytes must equal the fixed header bytes given here.
        assertArrayEquals(new byte[] {'7', 'z', (byte) 0xBC, (byte) 0xAF, 0x27, 0x1C}, head);
        SevenZipListingExtractor listing = new SevenZipListingExtractor();
        List<String> names = new ArrayList<>();
        // Un7Zip's listeners are static. Clearing them first keeps callbacks from earlier use out
        // of names.
        decorder.scapDec.Un7Zip.clearListener();
        decorder.scapDec.Un7Zip.addListener(new ArchiveCallback() {
            public void onProgress(int progress) {}
            public void onFile(String name) {}
            public void onFiles(String[] lines) {
                // Each listed line has the name before its first '|'. Only the name is kept.
                for (String line : lines) names.add(line.substring(0, line.indexOf('|')));
            }
            public void onError(int count) {}
            public void onMessage(String message) {}
        });
        listing.openArchive(archive.getPath());
        // list must return 0, and the sorted names must show the folder entry and its file.
        assertEquals(0, listing.list(ArchiveTask.MODE_ALL));
        Collections.sort(names);
        assertEquals("[docs/, docs/b.txt]", names.toString());
    }
}
