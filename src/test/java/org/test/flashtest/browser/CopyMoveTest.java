/*
 * Drives the file browser through copy and move under Robolectric, then checks the disk, the media
 * store and the screen. Each test builds a BrowserScreen over a fresh root folder, writes files,
 * opens the browser and taps through menus and dialogs. The copy or move runs only once
 * HiddenzoneService is run, so every file assertion comes after BrowserScreen.runService. The
 * picker test builds the picker activity from the recorded intent and hands its result back to the
 * browser by hand, since Robolectric starts no activity on its own.
 */
package org.test.flashtest.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.ProgressBar;

import org.dalvero.zippertools.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.test.flashtest.DeviceMediaStore;
import org.test.flashtest.browser.copy.FileCopyMoveActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import pelmelix.movemodule.HiddenzoneService;

/** Copy and move files and folders, with progress and the existing-file choices. */
@RunWith(RobolectricTestRunner.class)
public class CopyMoveTest {

    @Test
    public void copyAndPasteInTheBrowser() throws Exception {
        BrowserScreen screen = new BrowserScreen();
        // The same name at the root and in docs sets up the clash that the Rename choice resolves
        // later; the contents "new" and "old" tell the two files apart.
        BrowserScreen.write(new File(screen.root, "a.txt"), "new");
        BrowserScreen.write(new File(screen.root, "docs/a.txt"), "old");
        FileBrowserActivity browser = screen.open();

        screen.longPress("a.txt", "Copy");
        // The current-window choice keeps the user in the browser with the copy bar shown, while
        // the popup choice in the move test starts a picker activity instead.
        ShadowDialog.getLatestDialog().findViewById(R.id.currentWindowLayout).performClick();
        assertEquals(View.VISIBLE, browser.findViewById(R.id.copyInfoBar).getVisibility());
        // pasting where the file already is, is refused
        browser.findViewById(R.id.copyOkBtn).performClick();
        assertEquals(browser.getString(R.string.msg_paste_otherfolder), ShadowToast.getTextOfLatestToast());
        screen.click("docs");
        screen.waitLoaded();
        // the existing file is kept and the copy renamed
        browser.findViewById(R.id.copyOptionBtn).performClick();
        BrowserScreen.pick("Rename");
        browser.findViewById(R.id.copyOkBtn).performClick();
        // The progress dialog is taken before the service runs, so its bar and buttons can be
        // checked once the work is done.
        Dialog progress = ShadowDialog.getLatestDialog();
        BrowserScreen.runService(HiddenzoneService.class);

        // A full bar and an enabled Open button show that the copy has finished.
        assertEquals(100, progress.<ProgressBar>findViewById(R.id.progress2).getProgress());
        assertTrue(progress.findViewById(R.id.openBtn).isEnabled());
        File docs = new File(screen.root, "docs");
        // Rename leaves docs/a.txt untouched and gives the copy the next free name, here a1.txt;
        // the source stays because this is a copy, not a move.
        assertEquals("old", read(new File(docs, "a.txt")));
        assertEquals("new", read(new File(docs, "a1.txt")));
        assertEquals("new", read(new File(screen.root, "a.txt")));

        // Closing the finished dialog makes the browser reload docs, hide the copy bar and list
        // a1.txt.
        progress.findViewById(R.id.cancelBtn).performClick();
        screen.waitLoaded();
        assertEquals(View.GONE, browser.findViewById(R.id.copyInfoBar).getVisibility());
        assertTrue(screen.names().contains("a1.txt"));
    }

    @Test
    public void moveFolderThroughTheTargetPicker() throws Exception {
        // The fake media store is installed before any file is added, so it can record the two
        // images below.
        DeviceMediaStore media = DeviceMediaStore.install();
        BrowserScreen screen = new BrowserScreen();
        BrowserScreen.write(new File(screen.root, "docs/a.txt"), "a");
        // and two images that the media store knows
        media.add(BrowserScreen.write(new File(screen.root, "docs/a.jpg"), "a"), MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
        media.add(BrowserScreen.write(new File(screen.root, "docs/b.jpg"), "b"), MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
        new File(screen.root, "target").mkdirs();
        // the move guide has been seen once
        BrowserScreen.write(new File(org.test.flashtest.pref.StoragePaths.rootDir, ".moveExplain"), "");
        FileBrowserActivity browser = screen.open();

        screen.longPress("docs", "Move");
        // The popup choice starts FileCopyMoveActivity; Robolectric only records the intent, so
        // the test builds the picker from it.
        ShadowDialog.getLatestDialog().findViewById(R.id.popupWindowLayout).performClick();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        FileCopyMoveActivity picker = Robolectric.buildActivity(FileCopyMoveActivity.class, intent).setup().visible().get();
        BrowserScreen.settle();
        ListView folders = picker.findViewById(R.id.fileListView);
        // Walks the picker's list to the row named target; if no such row exists, getItem runs
        // past the end and the test fails with an exception.
        int target = 0;
        while (!((FileItem) folders.getAdapter().getItem(target)).name.equals("target")) {
            target++;
        }
        folders.performItemClick(null, target, target);
        BrowserScreen.settle();
        picker.<Spinner>findViewById(R.id.copyTypeSpinner).setSelection(0);
        picker.findViewById(R.id.copyOkBtn).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        BrowserScreen.runService(HiddenzoneService.class);
        // The text file now lies under target/docs and the source folder is gone, so the whole
        // folder was moved rather than copied.
        assertEquals("a", read(new File(screen.root, "target/docs/a.txt")));
        assertFalse(new File(screen.root, "docs").exists());
        // the media store has both images at their new path
        Cursor rows = media.query(MediaStore.Files.getContentUri("external"), new String[] {"_data"}, null, null, "_data");
        String paths = "";
        while (rows.moveToNext()) {
            // Each path loses the root's absolute path and gains a trailing space; with root /r,
            // the row /r/target/docs/a.jpg adds "/target/docs/a.jpg ".
            paths += rows.getString(0).substring(screen.root.getAbsolutePath().length()) + " ";
        }
        assertEquals("/target/docs/a.jpg /target/docs/b.jpg ", paths);

        // "Open" returns the target to the browser, which goes there
        progress.findViewById(R.id.openBtn).performClick();
        assertTrue(picker.isFinishing());
        // The picker's result code and intent are passed to the browser by hand under request code
        // 2, in place of the platform's delivery.
        browser.onActivityResult(2, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        screen.waitLoaded();
        assertEquals(new File(screen.root, "target"), browser.currentDir);
        // The browser now shows target, whose parent entry ".." and the moved docs folder are its
        // only rows.
        assertEquals(Arrays.asList("..", "docs"), screen.names());
    }

    @Test
    public void markedFilesMoveOnceTheGuideWasSeen() throws Exception {
        BrowserScreen screen = new BrowserScreen();
        BrowserScreen.write(new File(screen.root, "a.txt"), "a");
        BrowserScreen.write(new File(org.test.flashtest.pref.StoragePaths.rootDir, ".moveExplain"), "");
        FileBrowserActivity browser = screen.open();
        // Multi select marks a.txt, and the Move entry of the options menu then acts on the marked
        // file.
        screen.longPress("a.txt", "Multi select");
        Thread.sleep(600); // the browser drops a pick within 0.5 s of the one before
        browser.showOptionsMenu();
        BrowserScreen.pick("Move");
        // the copy type question, not the guide again
        ShadowDialog.getLatestDialog().findViewById(R.id.popupWindowLayout).performClick();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // With the guide marker present, the move goes straight on to the picker activity.
        assertEquals(FileCopyMoveActivity.class.getName(), intent.getComponent().getClassName());
    }

    /**
     * Reads a whole file as UTF-8 text; the other test classes of this package use it too.
     */
    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }
}
