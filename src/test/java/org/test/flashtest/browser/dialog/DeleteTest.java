/*
 * Deletes a folder from the browser's context menu with the recycle-bin option and checks where
 * its files end up. A shared helper builds a folder holding two files of 5 and 7 bytes, 12 in all.
 * It opens the delete confirmation and waits until the dialog's total size reads 12 bytes. The
 * test then ticks the recycle-bin box, confirms, and searches the bin recursively for one of the
 * moved files.
 */
package org.test.flashtest.browser.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.test.flashtest.browser.dialog.BrowserSteps.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.text.format.Formatter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.dalvero.zippertools.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.test.flashtest.browser.FileBrowserActivity;

import java.io.File;

/** Delete from the context menu: the confirmation counts the size, then moves to the recycle bin. */
@RunWith(RobolectricTestRunner.class)
public class DeleteTest {

    static File dir() {
        return new File(Environment.getExternalStorageDirectory(), "work");
    }

    /** Long-press, Delete: the confirmation once it has counted the folder's 12 bytes. */
    static AlertDialog confirm() throws Exception {
        write(dir(), "docs/a.txt", "hello");
        write(dir(), "docs/sub/b.txt", "goodbye");
        FileBrowserActivity browser = open(dir());
        longPress(browser, "docs");
        menu(string(R.string.popup_menitem_delete));
        AlertDialog confirm = (AlertDialog) latestDialog();
        // The expected text comes from the platform formatter for 12 bytes (5 for hello plus 7 for
        // goodbye), so the test holds no unit text of its own.
        String size = Formatter.formatFileSize(RuntimeEnvironment.getApplication(), 12);
        waitFor(() -> size.contentEquals(((TextView) confirm.findViewById(R.id.totalSizeTv)).getText()));
        return confirm;
    }

    @Test
    public void moveToRecycleBin() throws Exception {
        AlertDialog confirm = confirm();
        ListView list = confirm.findViewById(R.id.deleteList); // what will be deleted shows
        // Waits until the list is shown and its first row has a measured height before confirming.
        waitFor(() -> list.isShown() && list.getChildCount() > 0 && list.getChildAt(0).getHeight() > 0);
        ((CheckBox) confirm.findViewById(R.id.useTrashCanChk)).setChecked(true);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The source folder vanishing marks the end of the move into the bin.
        waitFor(() -> !new File(dir(), "docs").exists());
        File bin = new File(Environment.getExternalStorageDirectory(), ".RecycleBin");
        assertTrue(bin.isDirectory());
        assertEquals("hello", new String(java.nio.file.Files.readAllBytes(find(bin, "a.txt").toPath()), "UTF-8"));
    }

    /**
     * Depth-first search for a file by name. Folders are descended into but never matched
     * themselves. A null listFiles result counts as an empty folder. Returns the first hit in
     * listing order, or null.
     */
    static File find(File dir, String name) {
        File[] files = dir.listFiles();
        for (File file : files == null ? new File[0] : files) {
            File found = file.isDirectory() ? find(file, name) : file.getName().equals(name) ? file : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
