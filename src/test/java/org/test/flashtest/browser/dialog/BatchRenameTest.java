/*
 * Tests both batch-rename menu entries from start to end. openRename writes a.txt and b.txt into a
 * work folder, opens the browser there, marks both rows and picks the entry. preview reads each
 * row's proposed name, apply confirms and waits for the dialog to close, and each test then checks
 * the names on disk.
 */
package org.test.flashtest.browser.dialog;

import static org.junit.Assert.assertEquals;
import static org.test.flashtest.browser.dialog.BrowserSteps.*;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.dalvero.zippertools.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.test.flashtest.browser.FileBrowserActivity;

import java.io.File;
import java.util.Arrays;

/** Batch rename of the marked files, from the browser's menu: a new name previewed per row, then applied. */
@RunWith(RobolectricTestRunner.class)
public class BatchRenameTest {

    static File dir() {
        return new File(Environment.getExternalStorageDirectory(), "work");
    }

    /** Marks a.txt and b.txt and opens the rename dialog of the given menu entry. */
    static Dialog openRename(int entry) throws Exception {
        write(dir(), "a.txt", "a");
        write(dir(), "b.txt", "b");
        FileBrowserActivity browser = open(dir());
        // In multi-select mode the taps below mark the rows instead of opening the files.
        browser.toggleMultiSelect(); // the select button of ScrollMain's toolbar
        tap(browser, "a.txt");
        tap(browser, "b.txt");
        browser.findViewById(R.id.popupMenuBtn).performClick();
        menu(string(entry));
        return latestDialog();
    }

    /** The new names that the rows show. */
    static String preview(Dialog dialog) {
        ListView list = dialog.findViewById(R.id.listview);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) {
            // Building each row with a null convertView covers every row, not only those laid out
            // on screen.
            View row = list.getAdapter().getView(i, null, list);
            names.append(((TextView) row.findViewById(R.id.newTv)).getText()).append(' ');
        }
        // Names are joined with spaces and the last space trimmed, giving for example "a.md b.md".
        return names.toString().trim();
    }

    static void okInLatest(String text) {
        AlertDialog input = (AlertDialog) latestDialog();
        // A null text leaves the input as the dialog filled it and only confirms.
        if (text != null) {
            ((EditText) find(input.getWindow().getDecorView(), EditText.class)).setText(text);
        }
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    static void apply(Dialog dialog) {
        dialog.findViewById(R.id.okBtn).performClick();
        // The dialog's OK opens a confirmation, which is accepted here; renaming then runs in the
        // background.
        okInLatest(null);
        // waitFor keeps turning the main looper until the rename's result closes the dialog.
        waitFor(() -> !dialog.isShowing());
    }

    @Test
    public void changeExtension() throws Exception {
        Dialog rename = openRename(R.string.popup_menitem_batchfilerename);
        rename.findViewById(R.id.changeExtBtn).performClick();
        okInLatest("md");
        assertEquals("a.md b.md", preview(rename));
        apply(rename);
        String[] names = dir().list();
        Arrays.sort(names);
        assertEquals("[a.md, b.md]", Arrays.toString(names));
    }

    @Test
    public void numbering() throws Exception {
        Dialog rename = openRename(R.string.popup_menitem_batchfilerename2);
        // This entry's rows appear later, so the test waits for both before choosing a command.
        waitFor(() -> ((ListView) rename.findViewById(R.id.listview)).getCount() == 2);
        ((Spinner) rename.findViewById(R.id.cmdTypeSpinner)).setSelection(6); // "Add number"
        idle();
        AlertDialog numbering = (AlertDialog) latestDialog();
        ((EditText) numbering.findViewById(R.id.startNumEdit)).setText("1");
        ((EditText) numbering.findViewById(R.id.numFormatEdit)).setText("_##");
        numbering.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("a_01.txt b_02.txt", preview(rename));
        apply(rename);
        String[] names = dir().list();
        Arrays.sort(names);
        assertEquals("[a_01.txt, b_02.txt]", Arrays.toString(names));
    }
}
