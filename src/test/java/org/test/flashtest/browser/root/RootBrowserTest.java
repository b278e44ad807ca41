/*
 * Runs the root file browser from the start page against real files in a temporary folder, with
 * the root commands run by a shell on the test machine. Before each test the RootExecManager
 * singleton is replaced by a new instance, so each test gets its own shell. After each test that
 * shell is stopped and the folder removed, deepest paths first. The tests tap down from "/" to the
 * folder, then list, sort, create, rename, copy, move, chmod, delete and view files through
 * toolbar tabs, item menus and dialogs. Each result is checked both in the browser's list and on
 * disk.
 */
package org.test.flashtest.browser.root;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import org.dalvero.zippertools.R;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.test.flashtest.Device;
import org.test.flashtest.StartPageActivity;
import org.test.flashtest.browser.root.model.FileItem;
import org.test.flashtest.browser.root.shell.RootExecManager;
import org.test.flashtest.browser.root.task.FileListFilter;
import org.test.flashtest.browser.root.ui.FileViewerAct;
import org.test.flashtest.browser.root.ui.PictureViewerAct2;
import org.test.flashtest.browser.root.ui.SqliteViewerAct;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import dk.raldetor.asqlitemanager.DBViewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The root browser's jobs, from the start page, with the device's su played by this machine's sh
 * (stubs/su: the same commands run, the code's own command building and ls parsing with them).
 */
@RunWith(RobolectricTestRunner.class)
public class RootBrowserTest {
    /**
     * Per-test temporary folder that holds every file the tests make.
     */
    private File dir;
    /**
     * Kept so the listing test can pause, stop and destroy the explorer.
     */
    private org.robolectric.android.controller.ActivityController<RootFileActGroup> groupScreen;
    private RootFileActGroup group;
    /**
     * Set by openRootBrowser: the browser is the group's current local activity, and list is its
     * rootList. The helpers below use both, so openRootBrowser must run first.
     */
    private RootFileBrowserAct browser;
    private ListView list;

    @Before
    public void newProcess() throws Exception {
        // a new process starts its own root shell: "su", the stand-in for the device's su first on the PATH (pom.xml)
        ReflectionHelpers.setStaticField(RootExecManager.class, "instance", ReflectionHelpers.callConstructor(RootExecManager.class));
        // A fresh folder per test. open walks down to its canonical path.
        dir = Files.createTempDirectory("rootbrowser").toFile();
    }

    @After
    public void stopShell() throws Exception {
        // Stops the shell of the instance created in newProcess before the files are removed.
        RootExecManager.getInstance().stopShell();
        try (Stream<Path> files = Files.walk(dir.toPath())) {
            // Reverse order puts children before their parents, so each folder is already empty
            // when it is deleted.
            files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        }
    }

    @Test
    public void listsAnyFolderSorted() throws Exception {
        new File(dir, "beta").mkdir();
        write("alpha.txt", "12345");
        write("Gamma.txt", "1");
        openRootBrowser();
        assertTrue(names().contains("tmp"));

        open(dir);
        // parsed from "ls -l": folders first, then files by name whatever the case
        assertEquals(Arrays.asList("beta", "alpha.txt", "Gamma.txt"), names());
        FileItem alpha = item("alpha.txt");
        // write gave alpha.txt five bytes and mode rw-r--r--. The list must show both, parsed from
        // ls -l.
        assertEquals(5, alpha.getSize());
        assertEquals("-rw-r--r--", alpha.permission);
        assertFalse(alpha.isDirectory);
        assertTrue(item("beta").isDirectory);
        // the folder panel lists the subfolders ("ls -F" of the device's ls)
        waitFor(() -> Device.allTexts(group.findViewById(R.id.viewPager)).contains("beta"));

        // Sort dialog row 2 sorts by size: Gamma.txt at 1 byte comes before alpha.txt at 5, and
        // the folder stays first.
        sortBy(2); // size
        assertEquals(Arrays.asList("beta", "Gamma.txt", "alpha.txt"), names());
        sortBy(2); // the same field again: the other way round
        assertEquals(Arrays.asList("beta", "alpha.txt", "Gamma.txt"), names());

        // closing the explorer ends the folder panel's loader thread
        Thread loader = ReflectionHelpers.getField(ReflectionHelpers.getField(group, "folderPanel"), "loader");
        groupScreen.pause().stop().destroy();
        // Waits up to five seconds for the thread to end after destroy. The assertion fails if it
        // is still alive.
        loader.join(5000);
        assertFalse(loader.isAlive());
    }

    @Test
    public void fileOperationsAsRoot() throws Exception {
        new File(dir, "sub").mkdir();
        write("a.txt", "one");
        write("b.txt", "two");
        write("c.txt", "three");
        openRootBrowser();
        open(dir);

        tab(16); // create folder
        answer("made");
        waitFor(() -> names().contains("made"));
        // Also checked on disk, since the list only shows what ls returned.
        assertTrue(new File(dir, "made").isDirectory());

        itemMenu("a.txt", 2); // rename
        answer("renamed.txt");
        waitFor(() -> names().contains("renamed.txt"));
        assertEquals("one", read(new File(dir, "renamed.txt")));

        itemMenu("renamed.txt", 3); // copy, then paste in "sub"
        enter("sub");
        // Options menu item 1 pastes the pending copy into the folder just entered.
        shadowOf(browser).clickMenuItem(1);
        waitFor(() -> names().contains("renamed.txt"));
        assertEquals("one", read(new File(dir, "sub/renamed.txt")));
        assertTrue(new File(dir, "renamed.txt").exists());

        browser.onBackPressed();
        // Back returns to dir. The wait also requires the loading bar to be gone, so the rows
        // checked are dir's and not sub's.
        waitFor(() -> browser.findViewById(R.id.rootLoadingPb).getVisibility() != View.VISIBLE && names().contains("b.txt"));
        itemMenu("b.txt", 4); // move, then paste in "made"
        enter("made");
        shadowOf(browser).clickMenuItem(1);
        waitFor(() -> names().contains("b.txt"));
        assertEquals("two", read(new File(dir, "made/b.txt")));
        assertFalse(new File(dir, "b.txt").exists());

        itemMenu("b.txt", 1); // permissions: the boxes show the mode; OK changes it with chmod
        Dialog permissions = ShadowDialog.getLatestDialog();
        // The dialog shows 644, the mode write set.
        assertTrue(Device.allTexts(permissions.getWindow().getDecorView()).contains("644"));
        permissions.findViewById(R.id.userExecCB).performClick();
        permissions.findViewById(R.id.pubWriteCB).performClick();
        permissions.findViewById(R.id.ok).performClick();
        // Clicking user execute and public write turns 644 into 746, rwxr--rw-, which is read back
        // from disk right after OK.
        assertEquals("rwxr--rw-", PosixFilePermissions.toString(Files.getPosixFilePermissions(new File(dir, "made/b.txt").toPath())));
        // Cancel is pressed after OK to close the dialog. The list then shows the new mode with
        // its leading dash.
        permissions.findViewById(R.id.cancel).performClick();
        waitFor(() -> "-rwxr--rw-".equals(item("b.txt").permission));

        browser.onBackPressed();
        waitFor(() -> browser.findViewById(R.id.rootLoadingPb).getVisibility() != View.VISIBLE && names().contains("made"));
        itemMenu("made", 0); // a folder's details: its size and contents, read as root
        Dialog detailsDialog = ShadowDialog.getLatestDialog();
        ListView details = (ListView) detailsDialog.findViewById(R.id.detailList);
        // Selecting row 3 and idling lays out the lower rows. 3 B is the size of made, which holds
        // only b.txt with "two".
        waitFor(() -> {
            details.setSelection(3);
            idle();
            return Device.allTexts(details).contains("3 B") && Device.allTexts(details).contains("Owner:");
        });
        // the permission row's change button opens the boxes on the folder's mode
        View change = details.getAdapter().getView(5, null, details).findViewById(R.id.changeBtn);
        assertEquals(View.VISIBLE, change.getVisibility());
        change.performClick();
        // The folder's mode includes user read, so that box opens checked.
        assertTrue(((CheckBox) ShadowDialog.getLatestDialog().findViewById(R.id.userReadCB)).isChecked());
        ShadowDialog.getLatestDialog().dismiss();
        detailsDialog.dismiss();

        tab(12); // select mode: two files, then the delete tab
        // In select mode a row click marks the row instead of opening it.
        list.performItemClick(null, names().indexOf("c.txt"), 0);
        list.performItemClick(null, names().indexOf("renamed.txt"), 0);
        tab(15);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !names().contains("c.txt") && !names().contains("renamed.txt"));
        // After the delete, dir holds only the two folders on disk.
        assertEquals(Arrays.asList("made", "sub"), Device.sorted(dir.list()));
    }

    @Test
    public void folderPanelListsAFolderHoldingOnlyALinkedFolder() throws Exception {
        File only = new File(dir, "only");
        only.mkdir();
        new File(dir, "target").mkdir();
        Files.createSymbolicLink(new File(only, "lnk").toPath(), new File(dir, "target").toPath());
        openRootBrowser();

        // what the folder panel asks for when a folder is opened in it
        boolean[] results = new boolean[1];
        // The arguments match what the folder panel passes. results[0] reports success. The
        // folder's only entry is the link lnk, so a folders-only filter must keep a linked folder.
        File[] folders = RootExecManager.getInstance().listFiles(only, results, new FileListFilter(only.getPath(), true, true, false));
        assertTrue(results[0]);
        assertEquals(Arrays.asList(new File(only, "lnk")), Arrays.asList(folders));
    }

    @Test
    public void movesAFolder() throws Exception {
        new File(dir, "box").mkdir();
        new File(dir, "dest").mkdir();
        write("box/a.txt", "one");
        openRootBrowser();
        open(dir);

        itemMenu("box", 4); // move, then paste in "dest"
        enter("dest");
        shadowOf(browser).clickMenuItem(1);
        waitFor(() -> names().contains("box"));
        assertEquals("one", read(new File(dir, "dest/box/a.txt")));
        // the folder has left its old place
        assertFalse(new File(dir, "box").exists());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void viewsTextPictureAndDatabase() throws Exception {
        write("note.txt", "text read as root");
        // A 2 by 3 PNG written with ImageIO, so the viewer's drawable size can be checked against
        // known numbers.
        BufferedImage image = new BufferedImage(2, 3, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        Files.write(new File(dir, "pic.png").toPath(), png.toByteArray());
        // A database with one table, fruit, whose name the table viewer is expected to list.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(dir, "data.db"), null);
        db.execSQL("create table fruit (name text)");
        db.close();
        openRootBrowser();
        open(dir);

        Activity viewer = tapAndOpen("note.txt", FileViewerAct.class);
        // The file viewer starts another activity and finishes. That next intent must name the
        // text viewer, and its orgfile must hold the text.
        waitFor(viewer::isFinishing);
        Intent text = shadowOf(viewer).getNextStartedActivity();
        assertEquals("org.test.flashtest.viewer.text.LongText.ActText", text.getComponent().getClassName());
        assertEquals("text read as root", read(new File(text.getStringExtra("orgfile"))));

        ImageView picture = (ImageView) tapAndOpen("pic.png", PictureViewerAct2.class).findViewById(R.id.imageView);
        waitFor(() -> picture.getDrawable() != null);
        assertEquals(2, picture.getDrawable().getIntrinsicWidth());
        assertEquals(3, picture.getDrawable().getIntrinsicHeight());

        Activity copier = tapAndOpen("data.db", SqliteViewerAct.class);
        waitFor(copier::isFinishing);
        // The database activity finishes after starting the table viewer. Robolectric only records
        // that start, so the intent is built into an activity here.
        Activity tables = Robolectric.buildActivity(DBViewer.class, shadowOf(copier).getNextStartedActivity()).setup().visible().get();
        waitFor(() -> Device.allTexts(tables.getWindow().getDecorView()).contains("fruit"));
    }

    // ---- the user's steps ----

    /** The start page's root explorer, past its notice: the group and its browser, listing "/". */
    private void openRootBrowser() throws Exception {
        Device.prepare();
        StartPageActivity start = Robolectric.buildActivity(StartPageActivity.class).setup().visible().get();
        Device.settle();
        start.findViewById(R.id.rootexplorer_tv).performClick();
        Device.settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.settle();
        // Confirming the notice starts the explorer. Robolectric only records that start, so the
        // intent is checked and then built here.
        Intent intent = shadowOf(start).getNextStartedActivity();
        assertEquals(RootFileActGroup.class.getName(), intent.getComponent().getClassName());
        groupScreen = Robolectric.buildActivity(RootFileActGroup.class, intent).setup().visible();
        group = groupScreen.get();
        // The group shows the browser as its local activity manager's current activity.
        browser = (RootFileBrowserAct) group.getLocalActivityManager().getCurrentActivity();
        list = (ListView) browser.findViewById(R.id.rootList);
        // Ready once the first listing of "/" has rows.
        waitFor(() -> list.getAdapter().getCount() > 0);
    }

    /** Taps down from "/" to the folder. */
    private void open(File folder) throws Exception {
        // Canonical, so a symlinked temp path resolves to the names the listings show along the
        // way.
        File target = folder.getCanonicalFile();
        List<String> parts = new ArrayList<>();
        // Walks up to the root, inserting each name at the front: /tmp/x gives [tmp, x].
        for (File f = target; f.getParentFile() != null; f = f.getParentFile()) {
            parts.add(0, f.getName());
        }
        for (String part : parts) {
            waitFor(() -> names().contains(part));
            enter(part);
        }
        // After the last tap, currentPath must equal the canonical path.
        assertEquals(target.getPath(), browser.currentPath);
    }

    /** Taps a folder's row; its listing has come once the loading bar is gone. */
    private void enter(String folder) throws Exception {
        // The row is looked up by name on each call, since sorting can move rows.
        list.performItemClick(null, names().indexOf(folder), 0);
        // A currentPath ending in /folder together with a hidden loading bar means the new listing
        // has arrived.
        waitFor(() -> browser.currentPath.endsWith("/" + folder) && browser.findViewById(R.id.rootLoadingPb).getVisibility() != View.VISIBLE);
    }

    private void tab(int id) throws Exception {
        Thread.sleep(600); // the toolbar takes a tap every half second
        group.findViewById(id).performClick();
        idle();
    }

    private void sortBy(int field) throws Exception {
        tab(14);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, field, field);
        // The short pause comes before the wait, so the loading-bar check is not made at once.
        Thread.sleep(200);
        waitFor(() -> browser.findViewById(R.id.rootLoadingPb).getVisibility() != View.VISIBLE);
    }

    /** Long press on a row, then the menu's entry. */
    private void itemMenu(String name, int action) throws Exception {
        // Calls the long-click listener directly with a null view. The menu it opens is then the
        // latest dialog.
        list.getOnItemLongClickListener().onItemLongClick(list, null, names().indexOf(name), 0);
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, action, action);
        idle();
    }

    private void answer(String text) throws Exception {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Fills the dialog's EditText and confirms.
        Device.find(dialog.getWindow().getDecorView(), EditText.class).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private Activity tapAndOpen(String name, Class<? extends Activity> type) throws Exception {
        list.performItemClick(null, names().indexOf(name), 0);
        // The tap only records the started activity. Its class is checked before the activity is
        // built and shown.
        Intent intent = shadowOf(browser).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().visible().get();
    }

    // ---- looking ----

    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Names in adapter order. Helpers find rows by their index in this list.
            names.add(((FileItem) list.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    private FileItem item(String name) {
        return (FileItem) list.getAdapter().getItem(names().indexOf(name));
    }

    private static void idle() {
        // Advances the main looper by 100 ms, running the messages that fall due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static void waitFor(BooleanSupplier done) throws Exception {
        // Up to 400 rounds, each running 50 ms of looper time and sleeping 25 ms of real time.
        // That gives about 20 s of looper time and 10 s of real time for the shell threads to
        // answer. The condition is then checked once more.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(25);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    private void write(String name, String text) throws Exception {
        Files.write(new File(dir, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
        // A fixed mode of rw-r--r--, so the listed permission and the 644 in the dialog do not
        // depend on the umask.
        Files.setPosixFilePermissions(new File(dir, name).toPath(), PosixFilePermissions.fromString("rw-r--r--"));
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
