/*
 * Robolectric tests of the file browser as ScrollMain hosts it, driven through the BrowserScreen
 * helper. The first test lists a folder, enters a subfolder and returns, and sorts through the
 * sort dialog. It then checks that the name filter marks matches and that a refresh shows a new
 * file. It goes on through the folder tree and recent-folder pages, and ends by checking that the
 * tree's loader thread stops once the screen is destroyed. The second test uses AppSettings to
 * switch to the grid and to show or hide dotfiles.
 */
package org.test.flashtest.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.dalvero.zippertools.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.test.flashtest.settings.AppSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Browse from ScrollMain: list, into and up, sort, filter, refresh; hidden files and grid. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

    @Test
    public void browseSortFilterRefresh() throws Exception {
        BrowserScreen screen = new BrowserScreen();
        // BrowserScreen.write creates the missing "docs" folder first.
        BrowserScreen.write(new File(screen.root, "docs/inner.txt"), "x");
        BrowserScreen.write(new File(screen.root, "b.txt"), "bb");
        BrowserScreen.write(new File(screen.root, "a.txt"), "aaaa");
        BrowserScreen.write(new File(screen.root, "c.txt"), "c");
        FileBrowserActivity browser = screen.open();
        // Folders come before files, and files are in name order; the root shows no ".." row.
        assertEquals(Arrays.asList("docs", "a.txt", "b.txt", "c.txt"), screen.names());

        screen.click("docs");
        screen.waitLoaded();
        assertEquals(new File(screen.root, "docs"), browser.currentDir);
        // A subfolder gets a ".." row first, and clicking it returns to the parent.
        assertEquals(Arrays.asList("..", "inner.txt"), screen.names());
        screen.click("..");
        screen.waitLoaded();
        assertEquals(screen.root, browser.currentDir);

        // sort by size, largest first: the toolbar's sort button opens the sort dialog
        screen.toolbar(15);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.findViewById(R.id.bySizeRadio).performClick();
        // Choosing by size and then pressing the negative button leaves the order unchanged.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        screen.waitLoaded();
        assertEquals(Arrays.asList("docs", "a.txt", "b.txt", "c.txt"), screen.names());
        screen.toolbar(15);
        // No radio button is clicked this time, yet the by-size order appears, so the choice made
        // in the cancelled dialog is kept.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        screen.waitLoaded();
        // By size the files run c.txt (1 byte), b.txt (2), a.txt (4), with the folder still first.
        assertEquals(Arrays.asList("docs", "c.txt", "b.txt", "a.txt"), screen.names());
        // and back to by name
        screen.toolbar(15);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Requires a real laid-out height, not just visibility.
        assertTrue(dialog.findViewById(R.id.byNameRadio).isShown() && dialog.findViewById(R.id.byNameRadio).getHeight() > 0);
        dialog.findViewById(R.id.byNameRadio).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        screen.waitLoaded();
        assertEquals(Arrays.asList("docs", "a.txt", "b.txt", "c.txt"), screen.names());

        // filter by name: the filter icon opens the field, typed text marks the matches
        browser.findViewById(R.id.filterIv).performClick();
        // "B.T" marks "b.txt", so the match ignores case.
        browser.<EditText>findViewById(R.id.filterEd).setText("B.T");
        BrowserScreen.settle();
        // The item's pending flag is what marks a match.
        BrowserScreen.waitFor(() -> screen.item("b.txt").pending);
        assertFalse(screen.item("a.txt").pending);

        // swipe to refresh shows a file made meanwhile
        BrowserScreen.write(new File(screen.root, "d.txt"), "");
        Thread.sleep(500); // it goes through the toolbar, which drops taps within 500 ms of the last
        // Calls the swipe-refresh callback directly.
        browser.onRefresh();
        screen.waitLoaded();
        assertTrue(screen.names().toString(), screen.names().contains("d.txt"));

        // the folder tree (left page) and the recent folders (right page) follow the browser
        screen.main.getPager().setCurrentItem(0, false);
        screen.main.findViewById(R.id.folderTreeLayout).performClick();
        screen.main.findViewById(R.id.recentFolderLayout).performClick();
        BrowserScreen.settle();
        // The recent folders follow the browser's visits so far: the root, then docs.
        assertEquals(Arrays.asList(screen.root.getPath(), screen.root.getPath() + "/docs"),
                texts(screen.main.findViewById(R.id.recentFolderList)));
        ListView tree = screen.main.findViewById(R.id.treeList);
        int docs = texts(tree).indexOf("docs");
        // The view passed in is a freshly built row, and the row index serves as both position and
        // id.
        tree.performItemClick(tree.getAdapter().getView(docs, null, tree), docs, docs);
        screen.waitLoaded();
        assertEquals(new File(screen.root, "docs"), browser.currentDir);

        // closing the main screen ends the folder tree's loader thread
        Thread loader = ReflectionHelpers.getField(ReflectionHelpers.getField(screen.main, "folderTreeController"), "loader");
        screen.controller.pause().stop().destroy();
        // Waits at most 5 seconds for the thread to end before checking it.
        loader.join(5000);
        assertFalse(loader.isAlive());
    }

    private static List<String> texts(ListView list) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Reads the nameTv text of each row that the adapter builds.
            texts.add(((TextView) row.findViewById(R.id.nameTv)).getText().toString());
        }
        return texts;
    }

    @Test
    public void hiddenFilesAndGrid() throws Exception {
        BrowserScreen screen = new BrowserScreen();
        BrowserScreen.write(new File(screen.root, ".hidden"), "h");
        BrowserScreen.write(new File(screen.root, "shown.txt"), "s");
        // With iconSize set to 1 the browser shows the grid, as the reference check below
        // requires.
        AppSettings.getInstance().iconSize = 1;
        // With allowMove false, ".hidden" is left out of the listing; once it is set to true, the
        // file appears.
        AppSettings.getInstance().allowMove = false;
        FileBrowserActivity browser = screen.open();
        assertTrue(screen.list() == browser.gridView);
        assertEquals(Arrays.asList("shown.txt"), screen.names());
        assertFalse(browser.findViewById(R.id.emptyView).isShown()); // the root folder has no ".." row

        AppSettings.getInstance().allowMove = true;
        // Pausing and resuming makes the browser read the changed setting and list the folder
        // again.
        screen.controller.pause().resume();
        screen.waitLoaded();
        assertEquals(Arrays.asList(".hidden", "shown.txt"), screen.names());
    }
}
