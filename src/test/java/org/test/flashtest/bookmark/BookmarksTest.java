/*
 * Robolectric tests of bookmarks and shortcuts around the file browser. The first walks the full
 * bookmark cycle from the start page through ScrollMain. It adds a bookmark from the menu, opens
 * it from the dialog's list, and deletes it with the row's mark, checking the database at each
 * step. The second pins a home-screen shortcut for a file and checks the intent that
 * ShortcutActivity passes on to ScrollMain. The third blocks the application's background queue so
 * that a delete runs only after its dialog has closed. waitForQueue and BookMarkDialogView are
 * shared by these tests.
 */
package org.test.flashtest.bookmark;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Environment;
import android.widget.ListView;

import org.dalvero.zippertools.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.test.flashtest.Device;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.ScrollMain;
import org.test.flashtest.StartPageActivity;
import org.test.flashtest.browser.FileBrowserActivity;
import org.test.flashtest.browser.TabShadows;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.browser.dialog.BookMarkDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Bookmarks of the file browser: added from its menu, listed and opened in the bookmark dialog, removed. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TabShadows.Sandbox.class, TabShadows.Embedded.class})
public class BookmarksTest {

    @Test
    public void bookmarkIsAddedListedOpenedAndRemoved() throws Exception {
        Device.prepare();
        File storage = Environment.getExternalStorageDirectory();
        File projects = new File(storage, "Projects");
        new File(projects, "plan").mkdirs();

        // the start page's storage entry opens the browser at the storage root
        StartPageActivity start = Robolectric.buildActivity(StartPageActivity.class).setup().visible().get();
        Device.settle();
        start.findViewById(R.id.sdcard_layout).performClick();
        // The intent the start page launched is reused, but its "startpath" is overridden so the
        // browser opens in Projects rather than at the storage root.
        Intent intent = shadowOf(start).getNextStartedActivity();
        intent.putExtra("startpath", projects.getAbsolutePath());
        ScrollMain main = Robolectric.buildActivity(ScrollMain.class, intent).setup().visible().get();
        Device.settle();
        // ScrollMain hosts the browser as its current activity, so the cast reaches the
        // FileBrowserActivity inside it.
        FileBrowserActivity browser = (FileBrowserActivity) main.getCurrentActivity();
        assertEquals(projects, browser.currentDir);

        // add: the menu's bookmark entry, then the dialog's bookmark button
        shadowOf(browser).clickMenuItem(R.id.addBookmark);
        Device.settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.settle();
        // The database check must wait for the queue, because it passes only after the queued work
        // has run.
        waitForQueue();
        assertTrue(ImageViewerApp.getMainDatabase().getBookmarks().hasBookmark(projects.getAbsolutePath()));

        // list and open: the toolbar's bookmark button shows the dialog; a row opens its folder
        Device.tapRow(browser, "plan");
        assertEquals(new File(projects, "plan"), browser.currentDir);
        browser.findViewById(R.id.popupMenuBtn).performClick();
        Device.settle();
        // BookMarkDialogView reads the latest dialog when it is constructed, so it must be created
        // after the dialog appears; it is rebuilt below for the reopened dialog.
        BookMarkDialogView dialog = new BookMarkDialogView();
        assertEquals(java.util.Collections.singletonList(projects.getAbsolutePath()), dialog.folders());
        // Row 0 is the only bookmark.
        dialog.list.performItemClick(null, 0, 0);
        Device.settle();
        assertEquals(projects, browser.currentDir);

        // remove: the row's delete mark
        browser.findViewById(R.id.popupMenuBtn).performClick();
        Device.settle();
        dialog = new BookMarkDialogView();
        // getView builds a fresh, unattached row from the adapter, and clicking its delete mark
        // acts on the bookmark at position 0.
        dialog.list.getAdapter().getView(0, null, dialog.list).findViewById(R.id.bookmarkDel).performClick();
        waitForQueue();
        Device.settle();
        // folders() reads the adapter again, so this checks the list as it stands after the
        // delete.
        assertEquals(new ArrayList<String>(), dialog.folders());
        assertEquals(0, ImageViewerApp.getMainDatabase().getBookmarks().getBookmarkCount());
    }

    @Test
    public void fileShortcutPinnedFromTheBrowserOpensTheBrowserAtTheFile() throws Exception {
        Device.prepare();
        File projects = new File(Environment.getExternalStorageDirectory(), "Projects");
        projects.mkdirs();
        // Opening and closing the stream leaves an empty data.bin for the browser to list.
        new java.io.FileOutputStream(new File(projects, "data.bin")).close();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScrollMain.class);
        intent.putExtra("browserroot", Environment.getExternalStorageDirectory().getAbsolutePath());
        intent.putExtra("startpath", projects.getAbsolutePath());
        ScrollMain main = Robolectric.buildActivity(ScrollMain.class, intent).setup().visible().get();
        Device.settle();
        FileBrowserActivity browser = (FileBrowserActivity) main.getCurrentActivity();

        // the row's context menu: "shortcut" pins one on the home screen
        ListView list = browser.findViewById(R.id.list);
        // onItemDropped is what the list reports on a long press; it opens the row's context menu.
        browser.onItemDropped(Device.indexOf(list, "data.bin"));
        Device.settle();
        Device.pick(browser.getString(R.string.popup_menitem_shortcut));
        List<ShortcutInfo> pinned = browser.getSystemService(ShortcutManager.class).getPinnedShortcuts();
        assertEquals(1, pinned.size());
        // The shortcut's label is the file name alone, without its folder.
        assertEquals("data.bin", pinned.get(0).getShortLabel().toString());

        // the home screen starts its intent: ShortcutActivity opens the browser at the file
        ShortcutActivity shortcut = Robolectric.buildActivity(ShortcutActivity.class, pinned.get(0).getIntent()).setup().get();
        Intent opened = shadowOf(shortcut).getNextStartedActivity();
        assertEquals(ScrollMain.class.getName(), opened.getComponent().getClassName());
        assertEquals(projects.getAbsolutePath(), opened.getStringExtra("startpath"));
        // The file name travels in its own extra, next to its folder in "startpath".
        assertEquals("data.bin", opened.getStringExtra("lauchfile"));
    }

    /** The list closed right after a row's delete mark was tapped: that bookmark is still removed. */
    @Test
    public void bookmarkDeletedAsTheListClosesIsRemoved() throws Exception {
        Device.prepare();
        File projects = new File(Environment.getExternalStorageDirectory(), "Projects");
        projects.mkdirs();
        // The bookmark is stored directly in the database, so this test needs no browser.
        assertTrue(ImageViewerApp.getMainDatabase().getBookmarks().addBookmark(projects.getAbsolutePath(), "Projects"));
        // A plain Activity is enough to host the dialog.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The callback does nothing; only the database outcome is checked.
        BookMarkDialog dialog = BookMarkDialog.show(activity, "Bookmarks", new TaskWithExtras<String[]>() {
            @Override
            public void run(String[] folders) {
            }
        });
        ListView list = dialog.findViewById(R.id.list);
        // the queue is busy with earlier work, so the delete runs only after the dialog has closed
        java.util.concurrent.CountDownLatch busy = new java.util.concurrent.CountDownLatch(1);
        // This task holds the queue until the latch is counted down; if it is interrupted, it
        // simply ends.
        ImageViewerApp.getBackgroundTasks().execute(() -> {
            try {
                busy.await();
            } catch (InterruptedException e) {
            }
        });
        list.getAdapter().getView(0, null, list).findViewById(R.id.bookmarkDel).performClick();
        dialog.dismiss();
        Device.settle();
        // The latch is released only after the dismiss and settle, so the delete queued behind it
        // runs with the dialog already closed.
        busy.countDown();
        // The probe task is queued after the delete, so once it runs the count reflects the
        // delete.
        waitForQueue();
        assertEquals(0, ImageViewerApp.getMainDatabase().getBookmarks().getBookmarkCount());
    }

    /** Waits until the application's task queue has run what was queued before. */
    private static void waitForQueue() throws InterruptedException {
        // A task queued last counts this latch down.
        final java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        ImageViewerApp.getBackgroundTasks().execute(done::countDown);
        // The 10-second bound turns a stuck queue into a failed assertion instead of a hang.
        assertTrue(done.await(10, java.util.concurrent.TimeUnit.SECONDS));
    }

    /** The list of the bookmark dialog that is showing. */
    private static class BookMarkDialogView {
        /**
         * The field is set at construction, from whichever dialog is latest at that moment.
         */
        final ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list);

        List<String> folders() {
            List<String> folders = new ArrayList<>();
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                // Each adapter item is a BookmarkEntry, and its folder field holds the bookmarked
                // path.
                folders.add(((BookmarkEntry) list.getAdapter().getItem(i)).folder);
            }
            return folders;
        }
    }
}
