/*
 * Drives the file browser's copy, drag-and-drop and batch-extraction commands under Robolectric.
 * Each test writes files under a "work" folder in external storage and opens the browser on it. It
 * clicks through the menus and dialogs, then checks the result on disk. After each click the next
 * dialog is taken from latestDialog, so every step relies on the dialog it just opened being the
 * newest one. Background work is awaited with waitFor conditions on files or views, not with fixed
 * pauses.
 */
package org.test.flashtest.browser.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.test.flashtest.browser.dialog.BrowserSteps.*;

import android.app.Dialog;
import android.os.Environment;
import android.widget.CheckBox;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import org.dalvero.zippertools.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.test.flashtest.browser.FileBrowserActivity;
import org.test.flashtest.browser.FileItem;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Commands of the browser's context menu and drag and drop, run through their dialogs. */
@RunWith(RobolectricTestRunner.class)
public class CommandsTest {

    /**
     * Rebuilt from the external storage root on every call, so every helper and assertion in a
     * test points at the same folder.
     */
    static File dir() {
        return new File(Environment.getExternalStorageDirectory(), "work");
    }

    /**
     * Reads the whole file as one UTF-8 string, so the assertions can compare it with short
     * literals such as "hello".
     */
    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    /** Copy, "in this window" in the copy type dialog, then Paste in the target folder. */
    @Test
    public void copyAndPaste() throws Exception {
        write(dir(), "a.txt", "hello");
        new File(dir(), "dest").mkdirs();
        FileBrowserActivity browser = open(dir());
        longPress(browser, "a.txt");
        menu(string(R.string.popup_menitem_copy));
        // Picks the copy type dialog's current-window layout; the browser is then expected to show
        // its copy info bar, which the next assertion checks.
        latestDialog().findViewById(R.id.currentWindowLayout).performClick();
        idle();
        assertTrue(browser.findViewById(R.id.copyInfoBar).isShown());
        tap(browser, "dest");
        // Entering the folder finishes later than the tap, so the OK button is pressed only once
        // currentDir has become dest.
        waitFor(() -> browser.currentDir.equals(new File(dir(), "dest")));
        browser.findViewById(R.id.copyOkBtn).performClick();
        File copy = new File(dir(), "dest/a.txt");
        waitFor(copy::exists);
        // The copy is awaited in two parts: the copied file must exist, and then the newest dialog
        // must have closed or be showing a Close button, before the content is read.
        waitFor(() -> !latestDialog().isShowing() || find(latestDialog().getWindow().getDecorView(), string(R.string.close_btn)) != null);
        assertEquals("hello", read(copy));
        // A copy leaves the source in place, unlike the move in the next test.
        assertTrue(new File(dir(), "a.txt").exists());
    }

    /** Dragging a file onto a folder asks copy or move: move. */
    @Test
    public void dragOntoFolderMoves() throws Exception {
        write(dir(), "a.txt", "hello");
        new File(dir(), "dest").mkdirs();
        FileBrowserActivity browser = open(dir());
        // Calls the drop callback directly with the row of the dragged file and the row of the
        // folder it lands on.
        browser.onItemMoved(position(browser, "a.txt"), position(browser, "dest"));
        idle();
        Dialog choice = latestDialog();
        assertTrue(choice instanceof CmdDndDialog);
        choice.findViewById(R.id.moveBtn).performClick();
        File moved = new File(dir(), "dest/a.txt");
        // Both sides are checked: the new file must exist and the old one must be gone, so the
        // wait cannot end in the middle of a move.
        waitFor(() -> moved.exists() && !new File(dir(), "a.txt").exists());
        assertEquals("hello", read(moved));
    }

    /** Drag and drop's options offer the copy type only, and the choice shows in the question. */
    @Test
    public void dragOptionsOfferTheCopyType() throws Exception {
        write(dir(), "a.txt", "hello");
        new File(dir(), "dest").mkdirs();
        FileBrowserActivity browser = open(dir());
        browser.onItemMoved(position(browser, "a.txt"), position(browser, "dest"));
        Dialog choice = latestDialog();
        choice.findViewById(R.id.optionBtn).performClick();
        Dialog options = latestDialog();
        assertFalse(options.findViewById(R.id.viewTypeSpn).isShown());
        Spinner copyType = options.findViewById(R.id.copyTypeSpn);
        assertTrue(copyType.isShown());
        copyType.setSelection(2); // rename
        options.findViewById(R.id.ok).performClick();
        idle();
        // After the options dialog closes, the choice dialog's copy option line must end with the
        // chosen type's label.
        assertTrue(((TextView) choice.findViewById(R.id.copyOptionTv)).getText().toString().endsWith(string(R.string.rename_capital)));
    }

    /** The folder browser (CmdBrowserDialog) picks the batch extraction's target: into "out", then OK. */
    @Test
    public void pickTargetFolder() throws Exception {
        new File(dir(), "out").mkdirs();
        // Builds a.zip with one entry, b.txt, holding "world". Try-with-resources closes the
        // stream, and closing a ZipOutputStream finishes the archive before the browser reads it.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir(), "a.zip")))) {
            zip.putNextEntry(new ZipEntry("b.txt"));
            zip.write("world".getBytes("UTF-8"));
        }
        FileBrowserActivity browser = open(dir());
        browser.toggleMultiSelect(); // the select button of ScrollMain's toolbar
        tap(browser, "a.zip");
        browser.findViewById(R.id.popupMenuBtn).performClick();
        assertFalse(latestDialog().findViewById(R.id.titleTv).isShown()); // this menu has no title bar
        menu(string(R.string.popup_menitem_batchunzip));
        Dialog batch = latestDialog();
        batch.findViewById(R.id.unzipFolderBtn).performClick();
        Dialog folders = latestDialog();
        AdapterView<?> list = folders.findViewById(R.id.gridview); // the folder browser's default view
        waitFor(() -> rowOf(list, "out") >= 0);
        // Checks that the row is inside the visible range, not merely present in the adapter.
        assertTrue(list.getLastVisiblePosition() >= rowOf(list, "out")); // the folder shows
        assertFalse(folders.findViewById(R.id.copyOptionTv).isShown()); // a folder pick has no copy option
        // Clicking a folder row enters it. The list then shows the contents of out, which is
        // empty, so "out" leaves the list once the pick has taken.
        list.performItemClick(null, rowOf(list, "out"), 0);
        waitFor(() -> rowOf(list, "out") < 0);
        // OK is pressed only after out has been entered, so out is the folder the dialog hands
        // back.
        folders.findViewById(R.id.ok).performClick();
        idle();
        ((CheckBox) batch.findViewById(R.id.folderCreateChkbx)).setChecked(false);
        batch.findViewById(R.id.openBtn).performClick();
        // The file is expected under the picked folder, inside a folder named after the archive
        // (out/a/b.txt), even though the create-folder box is unchecked.
        File extracted = new File(dir(), "out/a/b.txt");
        waitFor(extracted::exists);
        assertEquals("world", read(extracted));
    }

    /**
     * Searches the adapter in order by FileItem.name and returns the first matching position, or
     * -1 when the name is absent. The waits above read -1 as "not listed". Every item must be a
     * FileItem, or the cast throws.
     */
    static int rowOf(AdapterView<?> list, String name) {
        for (int i = 0; i < list.getCount(); i++) {
            if (name.equals(((FileItem) list.getItemAtPosition(i)).name)) {
                return i;
            }
        }
        return -1;
    }
}
