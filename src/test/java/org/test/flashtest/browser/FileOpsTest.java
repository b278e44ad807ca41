/*
 * Checks the browser's single-file operations end to end: new folder, rename, delete with and
 * without the recycle bin, details, send, and opening files with the matching app. Each test
 * writes files into a fresh BrowserScreen root and drives long-press menus and dialogs. It then
 * inspects the disk, saved preferences, dialog lists or the intents the app started. Deletes run
 * in HiddenzoneService, so their results are checked only after the service is run.
 */
package org.test.flashtest.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.dalvero.zippertools.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.test.flashtest.Device;
import org.test.flashtest.ScrollMain;
import org.test.flashtest.browser.dialog.details.DetailItem;
import org.test.flashtest.pref.PreferenceStore;
import org.test.flashtest.settings.AppSettings;

import java.io.File;
import java.util.Arrays;

import pelmelix.movemodule.HiddenzoneService;

/** New folder, rename, delete (recycle bin), details with MD5, send, open with the right app. */
@RunWith(RobolectricTestRunner.class)
public class FileOpsTest {

    @Test
    public void newFolderRenameAndDelete() throws Exception {
        BrowserScreen screen = new BrowserScreen();
        BrowserScreen.write(new File(screen.root, "a.txt"), "hello");
        FileBrowserActivity browser = screen.open();

        screen.toolbar(17);
        BrowserScreen.answer("made", android.R.id.button1);
        screen.waitLoaded();
        // Answering the name prompt that follows toolbar entry 17 with "made" creates that folder
        // in the root.
        assertTrue(new File(screen.root, "made").isDirectory());

        screen.longPress("a.txt", "Rename");
        BrowserScreen.answer("b.txt", android.R.id.button1);
        screen.waitLoaded();
        // The folder is listed before the file even though b sorts before m, so the browser puts
        // folders first.
        assertEquals(Arrays.asList("made", "b.txt"), screen.names());

        // the user asks for the recycle bin once: the setting keeps it for the next deletes
        screen.longPress("b.txt", "Delete");
        Dialog confirm = ShadowDialog.getLatestDialog();
        // Ticking the recycle-bin box raises a further dialog, which is confirmed before the
        // delete dialog's own OK.
        confirm.findViewById(R.id.useTrashCanChk).performClick();
        BrowserScreen.settle();
        BrowserScreen.answer(null, android.R.id.button1);
        confirm.findViewById(android.R.id.button1).performClick();
        BrowserScreen.runService(HiddenzoneService.class);
        screen.waitLoaded();
        assertEquals(Arrays.asList("made"), screen.names());
        // Deleted files land under .RecycleBin/.file on external storage with their contents kept.
        File bin = new File(android.os.Environment.getExternalStorageDirectory(), ".RecycleBin/.file");
        assertEquals("hello", CopyMoveTest.read(bin.listFiles()[0]));
        // The ticked box was stored as a preference, which is why the next delete dialog opens
        // with it already ticked.
        assertTrue(PreferenceStore.getBoolean2(browser, "pref_use_recycle_bin"));

        // without it, deleting removes the folder for good
        screen.longPress("made", "Delete");
        confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm.<android.widget.CheckBox>findViewById(R.id.useTrashCanChk).isChecked());
        // Unticking raises no extra dialog, so OK is pressed straight away and the folder is
        // removed outright.
        confirm.findViewById(R.id.useTrashCanChk).performClick();
        confirm.findViewById(android.R.id.button1).performClick();
        BrowserScreen.runService(HiddenzoneService.class);
        screen.waitLoaded();
        assertFalse(new File(screen.root, "made").exists());
        // The bin still holds only the earlier file, so the folder never went there.
        assertEquals(1, bin.listFiles().length);
    }

    /** A name pasted with line breaks into the rename box loses all of them. */
    @Test
    public void renameDropsPastedLineBreaks() throws Exception {
        BrowserScreen screen = new BrowserScreen();
        BrowserScreen.write(new File(screen.root, "a.txt"), "hello");
        screen.open();
        screen.longPress("a.txt", "Rename");
        BrowserScreen.answer("b\n.t\nxt", android.R.id.button1);
        screen.waitLoaded();
        // Both breaks are removed, so "b\n.t\nxt" becomes b.txt.
        assertEquals(Arrays.asList("b.txt"), screen.names());
    }

    /** A rename of "a.txt" that changes only the case leaves a separate "A.txt" as it was. */
    @Test
    public void caseOnlyRenameKeepsTheOtherFileOfThatName() throws Exception {
        BrowserScreen screen = new BrowserScreen();
        File lower = BrowserScreen.write(new File(screen.root, "a.txt"), "one");
        File upper = BrowserScreen.write(new File(screen.root, "A.txt"), "two");
        screen.open();
        screen.longPress("a.txt", "Rename");
        BrowserScreen.answer("A.txt", android.R.id.button1);
        screen.waitLoaded();
        // Both files keep their own contents, so the rename overwrote neither of them.
        assertEquals("one", CopyMoveTest.read(lower));
        assertEquals("two", CopyMoveTest.read(upper));
    }

    @Test
    public void deleteToTheRecycleBinInTheGrid() throws Exception {
        BrowserScreen screen = new BrowserScreen();
        BrowserScreen.write(new File(screen.root, "a.txt"), "hello");
        // Set before open, so the list is built with this icon size.
        AppSettings.getInstance().iconSize = 1;
        screen.open();
        screen.longPress("a.txt", "Delete");
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.useTrashCanChk).performClick();
        BrowserScreen.settle();
        BrowserScreen.answer(null, android.R.id.button1);
        confirm.findViewById(android.R.id.button1).performClick();
        BrowserScreen.runService(HiddenzoneService.class);
        File bin = new File(android.os.Environment.getExternalStorageDirectory(), ".RecycleBin/.file");
        assertEquals("hello", CopyMoveTest.read(bin.listFiles()[0]));
    }

    @Test
    public void documentNamedAtTheStartOpens() throws Exception {
        BrowserScreen screen = new BrowserScreen();
        BrowserScreen.write(new File(screen.root, "e.doc"), "doc");
        Device.prepare();
        // as the start page's recent files open a file: its folder, and the file's name
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScrollMain.class);
        intent.putExtra("browserroot", screen.root.getAbsolutePath());
        intent.putExtra("startpath", screen.root.getAbsolutePath());
        intent.putExtra("lauchfile", "e.doc");
        screen.main = Robolectric.buildActivity(ScrollMain.class, intent).setup().visible().get();
        screen.waitLoaded();
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Once the folder has loaded, a view intent typed application/msword has been started for
        // the .doc file.
        assertEquals("application/msword", view.getType());
    }

    @Test
    public void detailsSendAndOpen() throws Exception {
        BrowserScreen screen = new BrowserScreen();
        BrowserScreen.write(new File(screen.root, "c.txt"), "hello");
        BrowserScreen.write(new File(screen.root, "d.pdf"), "%PDF-1.4");
        screen.open();

        screen.longPress("c.txt", "Details");
        Device.settle();
        ListAdapter details = ShadowDialog.getLatestDialog().<ListView>findViewById(R.id.detailList).getAdapter();
        String md5 = null;
        // Scans every detail row for the MD5 key; if none is found, md5 stays null and the
        // assertion fails.
        for (int i = 0; i < details.getCount(); i++) {
            DetailItem item = (DetailItem) details.getItem(i);
            if ("MD5".equals(item.key)) {
                md5 = item.value;
            }
        }
        // The digest of the five bytes "hello" written to c.txt.
        assertEquals("5d41402abc4b2a76b9719d911017c592", md5);
        ShadowDialog.getLatestDialog().dismiss();

        screen.longPress("c.txt", "Send");
        // The Send entry first shows a dialog, confirmed here, before the chooser starts.
        BrowserScreen.answer(null, android.R.id.button1);
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The chooser wraps the real send intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // A .txt file goes out as text/plain, with its name as the title.
        assertEquals("text/plain", send.getType());
        assertEquals("c.txt", send.getStringExtra(Intent.EXTRA_TITLE));

        Thread.sleep(1000); // the browser takes a tap within a second of the last pick as a double tap
        screen.click("d.pdf");
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // Tapping the pdf starts a view intent typed application/pdf.
        assertEquals("application/pdf", view.getType());
    }
}
