/*
 * Tests the recycle bin end to end with real files under external storage. Files go into the bin
 * through the file browser's delete dialog with the bin option ticked. Restoring and emptying run
 * from the bin's menu items, popup and confirm dialogs. Each step that hands a job to
 * HiddenzoneService is followed by ServiceJobs.runStarted, so the move has finished on disk before
 * the test asserts. setUp opens the browser through the start page's storage entry, and each test
 * opens the bin through the start page's recycle bin entry. Device.settle after each click lets
 * posted work and dialogs appear before the next step.
 */
package trashcan;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;

import org.dalvero.zippertools.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.test.flashtest.Device;
import org.test.flashtest.browser.FileBrowserActivity;
import org.test.flashtest.browser.FileItem;

import java.io.File;

import pelmelix.movemodule.ServiceJobs;
import trashcan.activities.RecycleBinActivity;
import trashcan.model.RecycleBinItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The recycle bin, from the file browser's delete and the start page. */
@RunWith(RobolectricTestRunner.class)
public class RecycleBinTest {

    private File root;
    private File docs;
    /**
     * Kept after setUp so openBin can click the start page's recycle bin entry later.
     */
    private StartScreens screens;
    private FileBrowserActivity browser;

    @Before
    public void setUp() throws Exception {
        root = Environment.getExternalStorageDirectory();
        docs = new File(root, "Docs");
        // Makes sure Docs exists, so the test files can be written into it.
        docs.mkdirs();
        screens = new StartScreens();
        browser = screens.openBrowser();
    }

    @Test
    public void deletedFileGoesToBinAndComesBackOrGoesForGood() throws Exception {
        File file = Device.write(new File(docs, "a.txt"), "hello");
        // The first delete ticks the bin checkbox; later deletes rely on the browser remembering
        // the choice.
        deleteToBin(file, true);
        assertFalse(file.exists());

        RecycleBinActivity bin = openBin();
        ListView list = (ListView) bin.findViewById(R.id.listView);
        assertEquals(1, list.getAdapter().getCount());
        RecycleBinItem item = (RecycleBinItem) list.getAdapter().getItem(0);
        assertEquals("a.txt", item.getName());
        // The display path is the folder the file was deleted from, which is where restore puts it
        // back.
        assertEquals(docs.getAbsolutePath(), item.getDisplayPath());

        // restore the selected file to where it was deleted from
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        // The long click on row 0 selects it. Restore then asks for confirmation, and its OK
        // starts the service job that runs next.
        bin.onOptionsItemSelected(new RoboMenuItem(R.id.restore));
        Device.settle();
        ShadowDialog.getLatestDialog().findViewById(R.id.okBtn).performClick();
        Device.settle();
        // After the job the file is back with its old content, and the bin's list is empty.
        ServiceJobs.runStarted();
        assertEquals("hello", Device.read(file));
        assertEquals(0, list.getAdapter().getCount());

        // delete again (the browser remembers the bin's choice), then empty the bin: select all, delete
        Device.write(new File(docs, "b.txt"), "b");
        deleteToBin(file, false);
        deleteToBin(new File(docs, "b.txt"), false);
        // The bin screen was opened before these deletes, so it must be refreshed to list both
        // entries.
        bin.findViewById(R.id.refreshListBtn).performClick();
        Device.settle();
        assertEquals(2, list.getAdapter().getCount());
        bin.findViewById(R.id.selectListBtn).performClick();
        ListView popup = Device.popupList();
        // The popup's first entry selects every row.
        popup.performItemClick(popup.getChildAt(0), 0, 0);
        Device.settle();
        bin.findViewById(R.id.deleteListBtn).performClick();
        Device.settle();
        // Emptying needs two confirmations: the OK of the custom dialog, then the positive button
        // of the AlertDialog that follows.
        ShadowDialog.getLatestDialog().findViewById(R.id.okBtn).performClick();
        Device.settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.settle();
        ServiceJobs.runStarted();
        assertEquals(0, list.getAdapter().getCount());
        // This folder holds the bin's stored files; list() gives null if the folder is gone, which
        // counts as empty here.
        String[] left = new File(root, ".RecycleBin/.file").list();
        assertEquals(0, left == null ? 0 : left.length);
        // The purged file was not restored, so its original place stays empty.
        assertFalse(file.exists());
    }

    @Test
    public void folderComesBackWithItsFilesAndATakenPlaceAsksFirst() throws Exception {
        File folder = new File(docs, "sub");
        new File(folder, "inner").mkdirs();
        Device.write(new File(folder, "inner/x.txt"), "x");
        File file = Device.write(new File(docs, "a.txt"), "old");
        // Deletes the folder with its nested file, then a.txt, so the bin holds two entries.
        deleteToBin(folder, true);
        deleteToBin(file, false);
        assertFalse(folder.exists());
        // Writing a.txt again means restoring it runs into an existing file.
        Device.write(file, "new"); // the place of a.txt is taken again

        RecycleBinActivity bin = openBin();
        ListView list = (ListView) bin.findViewById(R.id.listView);
        assertEquals(2, list.getAdapter().getCount());
        RecycleBinItem first = (RecycleBinItem) list.getAdapter().getItem(0);
        assertTrue(first.isDirectory()); // deleted folders come first
        assertEquals("sub", first.getName());

        bin.findViewById(R.id.selectListBtn).performClick();
        ListView popup = Device.popupList();
        // Select all, so one restore job handles the folder and a.txt together.
        popup.performItemClick(popup.getChildAt(0), 0, 0);
        Device.settle();
        bin.onOptionsItemSelected(new RoboMenuItem(R.id.restore));
        Device.settle();
        ShadowDialog.getLatestDialog().findViewById(R.id.okBtn).performClick();
        Device.settle();
        // The job restores the folder and its nested file. a.txt keeps "new" because the existing
        // file needs an answer first.
        ServiceJobs.runStarted();
        assertEquals("x", Device.read(new File(folder, "inner/x.txt")));
        assertEquals("new", Device.read(file));

        // a.txt waits for the answer: overwrite
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button chooses to overwrite, which starts a second job.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.settle();
        ServiceJobs.runStarted();
        assertEquals("old", Device.read(file));
        // Both entries have left the bin once the overwrite has run.
        assertEquals(0, list.getAdapter().getCount());
    }

    /** The browser's delete dialog with the recycle bin chosen (checked once, then remembered). */
    private void deleteToBin(File file, boolean checkBin) throws Exception {
        // Calls the browser's delete confirmation directly with a FileItem instead of going
        // through the file's menu.
        browser.confirmDelete(new FileItem(file));
        Device.settle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (checkBin) {
            dialog.findViewById(R.id.useTrashCanChk).performClick();
            Device.settle();
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.settle();
        // Each delete to the bin runs as a service job, so it is run here before the caller checks
        // the file's absence.
        ServiceJobs.runStarted();
    }

    private RecycleBinActivity openBin() throws Exception {
        // click asserts that the start page's entry starts RecycleBinActivity and returns that
        // intent.
        Intent intent = screens.click(R.id.recyclebin_tv, RecycleBinActivity.class);
        RecycleBinActivity bin = Robolectric.buildActivity(RecycleBinActivity.class, intent).setup().visible().get();
        // Lets the bin load its list before the caller reads the adapter.
        Device.settle();
        return bin;
    }
}
