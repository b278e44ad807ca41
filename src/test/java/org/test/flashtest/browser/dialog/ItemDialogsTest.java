/*
 * Exercises five item-menu dialogs of the browser: details, select by condition, open as, send to
 * and bookmarks. Each test writes files under external storage and opens the browser on them. It
 * reaches the dialog with a long press or the popup menu button and acts on its views. The result
 * is checked on the browser's list, in a started activity's intent, or on disk. The send test
 * first registers two activities with the shadow package manager, so the app picker has entries.
 */
package org.test.flashtest.browser.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.test.flashtest.browser.dialog.BrowserSteps.*;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.dalvero.zippertools.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.test.flashtest.browser.FileBrowserActivity;
import org.test.flashtest.browser.FileItem;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The dialogs of the browser's item menu: details, select by condition, open as, send, bookmarks. */
@RunWith(RobolectricTestRunner.class)
public class ItemDialogsTest {

    static File dir() {
        return new File(Environment.getExternalStorageDirectory(), "work");
    }

    @Test
    public void folderDetailsCountTheContent() throws Exception {
        write(dir(), "docs/a.txt", "hello");
        write(dir(), "docs/sub/b.txt", "goodbye");
        FileBrowserActivity browser = open(dir());
        longPress(browser, "docs");
        menu(string(R.string.popup_menitem_detail));
        // Waits until the newest dialog carries the details list before reading it.
        waitFor(() -> latestDialog().findViewById(R.id.detailList) != null);
        ListView details = latestDialog().findViewById(R.id.detailList);
        // Expects two files (a.txt and sub/b.txt) and one folder (sub).
        String counts = string(R.string.file_info_file) + 2 + ", " + string(R.string.file_info_folder) + 1;
        // Row 4 of the details adapter holds the counts. getView is called directly, so the row
        // need not be on screen.
        waitFor(() -> counts.equals(((TextView) details.getAdapter().getView(4, null, details).findViewById(R.id.valueTv)).getText().toString()));
    }

    /** With the filter on, "ends with .txt" for files marks the text files only. */
    @Test
    public void selectByCondition() throws Exception {
        write(dir(), "a.txt", "a");
        write(dir(), "b.jpg", "b");
        write(dir(), "c.txt", "c");
        // d.txt is a folder. The file-only radio button must leave it unmarked even though its
        // name ends with .txt.
        new File(dir(), "d.txt").mkdirs();
        FileBrowserActivity browser = open(dir());
        browser.toggleMultiSelect(); // the select button of ScrollMain's toolbar
        browser.findViewById(R.id.popupMenuBtn).performClick();
        menu(string(R.string.popup_menitem_selectcondition));
        Dialog select = latestDialog();
        // performClick toggles the checkbox, so this single click turns the filter on; a second
        // click would turn it off again.
        select.findViewById(R.id.useFileFilterChk).performClick();
        select.findViewById(R.id.fileRB).performClick();
        ((EditText) select.findViewById(R.id.endwithEd)).setText(".txt");
        select.findViewById(R.id.okBtn).performClick();
        idle();
        // Collects, in list order, the names of every FileItem whose marked flag is set.
        List<String> marked = new ArrayList<>();
        ListView list = browser.findViewById(R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            FileItem item = (FileItem) list.getItemAtPosition(i);
            if (item.marked) {
                marked.add(item.name);
            }
        }
        // Only the two text files qualify: b.jpg fails the suffix and d.txt is a folder.
        assertEquals("[a.txt, c.txt]", marked.toString());
    }

    /** Open as text: the text viewer gets the file. */
    @Test
    public void openAsText() throws Exception {
        write(dir(), "notes.dat", "plain words");
        FileBrowserActivity browser = open(dir());
        longPress(browser, "notes.dat");
        menu(string(R.string.popup_menitem_openas));
        Dialog openAs = latestDialog();
        waitFor(() -> !openAs.findViewById(R.id.changeFileExtBtn).isShown()); // no other extension found
        ListView types = openAs.findViewById(R.id.listview);
        types.performItemClick(null, 0, 0); // text
        idle();
        // The started activity's orgfile extra must carry the file's absolute path.
        Intent viewer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(new File(dir(), "notes.dat").getAbsolutePath(), viewer.getStringExtra("orgfile"));
    }

    /** Open as on a picture with another extension: the types show, and Change extension gives it the one found. */
    @Test
    public void openAsChangesTheExtension() throws Exception {
        dir().mkdirs();
        Files.write(new File(dir(), "pic.dat").toPath(), new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'}); // a PNG's signature
        FileBrowserActivity browser = open(dir());
        longPress(browser, "pic.dat");
        menu(string(R.string.popup_menitem_openas));
        Dialog openAs = latestDialog();
        ListView types = openAs.findViewById(R.id.listview);
        // The types list is ready once the loading bar hides and the first row has been laid out.
        waitFor(() -> !openAs.findViewById(R.id.loadingPb).isShown() && types.getChildCount() > 0 && types.getChildAt(0).getHeight() > 0);
        openAs.findViewById(R.id.changeFileExtBtn).performClick();
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the question renames pic.dat to the png extension found from its content.
        waitFor(() -> new File(dir(), "pic.png").exists());
    }

    /** Send: the apps picked with the add button join the row, each icon shown, and an icon sends the file to its app. */
    @Test
    public void sendToPickedApp() throws Exception {
        for (String app : new String[] {"mail", "chat"}) {
            // Registers two activities, each taking ACTION_SEND for any type in the default
            // category, so the picker has something to list.
            ComponentName component = new ComponentName("com.example." + app, "com.example." + app + ".Compose");
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(component);
            IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addDataType("*/*");
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(component, filter);
        }
        write(dir(), "c.txt", "hello");
        FileBrowserActivity browser = open(dir());
        longPress(browser, "c.txt");
        menu(string(R.string.popup_menitem_sendto));
        Dialog send = latestDialog();
        for (int i = 0; i < 2; i++) { // the picker lists chat, then mail
            send.findViewById(R.id.addAppBtn).performClick();
            idle();
            ListView apps = latestDialog().findViewById(R.id.listview);
            // Picking row i each round adds chat first and then mail, so mail becomes the row's
            // second icon.
            apps.performItemClick(null, i, 0);
            idle();
        }
        android.view.ViewGroup row = send.findViewById(R.id.appContainerLayout);
        // Waits until both icons are in the row and the second one has been measured before
        // clicking it.
        waitFor(() -> row.getChildCount() == 2 && row.getChildAt(1).getHeight() > 0);
        row.getChildAt(1).performClick();
        idle();
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The started intent is a chooser. The send intent is its EXTRA_INTENT, and it is
        // addressed to the package of the clicked icon.
        Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.example.mail", sent.getPackage());
    }

    /** A folder's bookmark, then the bookmark list takes the browser there. */
    @Test
    public void bookmarkAndGoBack() throws Exception {
        new File(dir(), "docs").mkdirs();
        FileBrowserActivity browser = open(dir());
        longPress(browser, "docs");
        menu(string(R.string.popup_menitem_bookmark));
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> browser.findViewById(R.id.commandLayout).getVisibility() == android.view.View.VISIBLE);
        // In this state the popup menu button opens the bookmark list, which must hold exactly the
        // one bookmark just added.
        browser.findViewById(R.id.popupMenuBtn).performClick();
        idle();
        ListView bookmarks = latestDialog().findViewById(R.id.list);
        waitFor(() -> bookmarks.getCount() == 1);
        bookmarks.performItemClick(null, 0, 0);
        // Picking the bookmark changes currentDir to docs.
        waitFor(() -> new File(dir(), "docs").equals(browser.currentDir));
    }
}
