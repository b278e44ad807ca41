/*
 * Robolectric tests that drive the folder compare screen through its wrapper activity. Setup
 * writes two sibling folders under external storage whose files match, differ, exist on one side
 * only, or sit in a subfolder with differing contents. It then picks the left folder in the tree
 * of the pager's leftmost page and the right folder by clicking its entry in the right pane. Each
 * test acts on the shared `screen` through buttons, the menu dialog and list clicks, calling
 * Device.settle after each action so queued work has run before anything is asserted. Helpers read
 * pane names, comparison rows and their sign images, and dismiss the progress dialog that copies
 * and moves leave open.
 */
package filecompare.app;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.dalvero.zippertools.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.test.flashtest.Device;
import org.test.flashtest.browser.FileItem;
import org.test.flashtest.settings.AppSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The folder compare tool as the start page opens it (FolderCompareWrapperAct, whose middle page
 * is FolderCompare): each pane browses to a folder, and the two folders are compared, copied
 * between, diffed and explained.
 */
@RunWith(RobolectricTestRunner.class)
public class FolderCompareTest {

    private final File root = Environment.getExternalStorageDirectory();
    private final File left = new File(root, "left");
    private final File right = new File(root, "right");
    private FolderCompare screen;

    @Before
    public void openBothFolders() throws Exception {
        Device.prepare();
        write(new File(left, "same.txt"), "one\ntwo\n");
        write(new File(right, "same.txt"), "one\ntwo\n");
        // This pair keeps a, c and e, turns b into B with B2 and B3 inserted, drops d and adds f;
        // showsTheLineDifferences expects exactly that alignment.
        write(new File(left, "diff.txt"), "a\nb\nc\nd\ne\n");
        write(new File(right, "diff.txt"), "a\nB\nB2\nB3\nc\ne\nf\n");
        write(new File(left, "onlyleft.txt"), "l");
        write(new File(right, "onlyright.txt"), "r");
        // The inner files differ, so the sub folder row is expected to be unequal rather than
        // equal.
        write(new File(left, "sub/inner.txt"), "x");
        write(new File(right, "sub/inner.txt"), "y");
        // setup().visible() lays the views out, which leftTree needs to compare the pages' left
        // edges.
        FolderCompareWrapperAct wrapper = Robolectric.buildActivity(FolderCompareWrapperAct.class,
                new Intent(RuntimeEnvironment.getApplication(), FolderCompareWrapperAct.class)).setup().visible().get();
        Device.settle();
        screen = wrapper.getCurrentCompare();
        // the left folder is picked in the folder tree of the left page, the right one in its pane
        ListView tree = leftTree(wrapper);
        // Every tree row whose file equals the left folder is clicked; the assertion after
        // settling confirms the left side took it.
        for (int i = 0; i < tree.getAdapter().getCount(); i++) {
            if (((FolderTree.FileItem) tree.getAdapter().getItem(i)).file.equals(left)) {
                tree.performItemClick(null, i, i);
            }
        }
        Device.settle();
        // Canonical paths are compared so that two spellings of the same folder still count as
        // equal.
        assertEquals(left.getCanonicalPath(), screen.leftSide.getCanonicalPath());
        // The right pane must be listing the storage root here; click fails with the pane's names
        // if "right" is absent.
        click(pane(R.id.right_list), "right");
    }

    /** The rows pair the entries by name: same, different, only on one side; a folder row opens below. */
    @Test
    public void comparesTwoFoldersSideBySide() throws Exception {
        screen.findViewById(R.id.fcCompareBtn).performClick();
        Device.settle();
        // Each entry reads left name|right name|sign resource name, with "-" for no image; the
        // ".." row comes first and the folder before the files.
        assertEquals(Arrays.asList("..|..|-", "sub|sub|fc_unequal_sign", "diff.txt|diff.txt|fc_unequal_sign",
                "|onlyright.txt|fc_question_sign", "onlyleft.txt||fc_unequal_sign", "same.txt|same.txt|fc_equal_sign"), rows());
        assertEquals(screen.getString(R.string.fc_compare_done), ((TextView) screen.findViewById(R.id.fcStatusTv)).getText());

        ListView list = (ListView) screen.findViewById(R.id.cmp_list);
        // Position 1 is the sub folder row: clicking it inserts its children directly below, so
        // inner.txt becomes row 2.
        list.performItemClick(null, 1, 1);
        Device.settle();
        assertEquals("inner.txt|inner.txt|fc_unequal_sign", rows().get(2));
        // A second click on the same row removes the inserted children, which brings the count
        // back to the original six.
        list.performItemClick(null, 1, 1); // and closes again
        Device.settle();
        assertEquals(6, rows().size());

        // back leaves the comparison for the panes
        screen.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.fcPanesLayout).getVisibility());
    }

    /** A pane's names stand out from what is drawn behind them. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void panesShowTheNames() throws Exception {
        // An adapter position minus the first visible position gives the child index among the
        // pane's on-screen row views.
        ListView pane = pane(R.id.right_list);
        View name = pane.getChildAt(names(pane).indexOf("diff.txt") - pane.getFirstVisiblePosition()).findViewById(R.id.top_view);
        // The whole decor view is drawn into a bitmap; the NATIVE graphics mode is what makes the
        // pixels real.
        ViewGroup window = (ViewGroup) screen.getParent().getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(shot));
        // The box starts in the name view's own coordinates and is shifted into window
        // coordinates, matching the screenshot.
        Rect box = new Rect(0, 0, name.getWidth(), name.getHeight());
        window.offsetDescendantRectToMyCoords(name, box);
        // The pixel at the box's right edge, halfway down, is taken as the background; the loop
        // finds the largest brightness gap from it inside the box.
        int behind = brightness(shot.getPixel(box.right - 1, box.centerY())), most = 0;
        for (int x = box.left; x < box.right; x++) {
            for (int y = box.top; y < box.bottom; y++) {
                most = Math.max(most, Math.abs(brightness(shot.getPixel(x, y)) - behind));
            }
        }
        // Brightness runs 0 to 255, so a gap above 100 needs at least one pixel of the name to
        // contrast strongly with the background.
        assertTrue("the name stands out by " + most, most > 100);
    }

    /**
     * Weighted brightness with weights summing to 1000: white gives 255, pure red 255*299/1000 =
     * 76, pure blue 255*114/1000 = 29.
     */
    private static int brightness(int color) {
        return (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
    }

    /** Marked entries are copied, moved (also dropped on the other pane) and deleted. */
    @Test
    public void copiesMovesAndDeletesBetweenTheSides() throws Exception {
        // With nothing marked, Copy only opens a message dialog, which OK dismisses before the
        // real copy.
        screen.findViewById(R.id.fcCopyBtn).performClick();
        assertEquals(screen.getString(R.string.fc_msg_select_files), text(R.id.messageTv));
        ShadowDialog.getLatestDialog().findViewById(R.id.okBtn).performClick();

        // In select mode a pane click marks the entry instead of opening it.
        menu(screen.getString(R.string.fc_select_mode));
        click(pane(R.id.left_list), "onlyleft.txt");
        screen.findViewById(R.id.fcCopyBtn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.copyBtn).performClick();
        // The copy runs behind a progress dialog that must be dismissed before the files are
        // checked.
        closeProgress();
        assertEquals("l", read(new File(right, "onlyleft.txt")));
        assertTrue(new File(left, "onlyleft.txt").exists());

        // the right pane's copy is moved back over the left one: "overwrite" is chosen
        touch(pane(R.id.right_list));
        click(pane(R.id.right_list), "onlyright.txt");
        screen.findViewById(R.id.fcMoveBtn).performClick();
        Dialog copy = ShadowDialog.getLatestDialog();
        copy.findViewById(R.id.overwriteRadio).performClick();
        copy.findViewById(R.id.copyBtn).performClick();
        closeProgress();
        assertTrue(new File(left, "onlyright.txt").exists());
        assertFalse(new File(right, "onlyright.txt").exists());

        // dropping a dragged row on the other pane asks copy or move, then confirms
        FileListView rightSide = screen.rightSide;
        // Simulates dropping the marked rows at same.txt's position with the left folder as
        // target; the first dialog picks move, the second confirms.
        rightSide.copySelectionTo(left, names(pane(R.id.right_list)).indexOf("same.txt"));
        ShadowDialog.getLatestDialog().findViewById(R.id.moveBtn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.okBtn).performClick();
        closeProgress();
        assertFalse(new File(right, "same.txt").exists());

        click(pane(R.id.right_list), "diff.txt");
        // Delete goes through Device.settle rather than closeProgress, because no progress dialog
        // is dismissed here.
        screen.findViewById(R.id.fcDeleteBtn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.deleteBtn).performClick();
        Device.settle();
        assertFalse(new File(right, "diff.txt").exists());
        // The pane's adapter has to be refreshed after the delete, not only the disk.
        assertFalse(names(pane(R.id.right_list)).contains("diff.txt"));
    }

    /** A move onto a USB stick (OTG) that plain paths can read takes the file from its folder. */
    @Test
    public void movesOntoAnOtgStick() throws Exception {
        // storageRoots is static and shared by every test, so it is copied here and restored in
        // finally whatever the outcome.
        List<File> roots = new ArrayList<>(AppSettings.storageRoots);
        AppSettings.storageRoots.clear();
        // With the right folder's canonical path as the only root, the move's destination lies at
        // a storage root of its own.
        AppSettings.storageRoots.add(right.getCanonicalFile());
        try {
            menu(screen.getString(R.string.fc_select_mode));
            click(pane(R.id.left_list), "onlyleft.txt");
            screen.findViewById(R.id.fcMoveBtn).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.copyBtn).performClick();
            closeProgress();
            assertEquals("l", read(new File(right, "onlyleft.txt")));
            // Unlike a copy, the move must remove the source once the target holds the content.
            assertFalse(new File(left, "onlyleft.txt").exists());
        } finally {
            AppSettings.storageRoots.clear();
            AppSettings.storageRoots.addAll(roots);
        }
    }

    /** One marked file in each pane: the lines that were changed, removed and added. */
    @Test
    public void showsTheLineDifferences() throws Exception {
        // One diff.txt is marked in each pane; touching the right pane first shifts the focus
        // there.
        menu(screen.getString(R.string.fc_select_mode));
        click(pane(R.id.left_list), "diff.txt");
        touch(pane(R.id.right_list));
        click(pane(R.id.right_list), "diff.txt");
        screen.findViewById(R.id.fcDiffBtn).performClick();
        // The diff button only starts TextFileDiffAct; the test builds that activity itself from
        // the captured intent.
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(TextFileDiffAct.class.getName(), intent.getComponent().getClassName());

        TextFileDiffAct diff = Robolectric.buildActivity(TextFileDiffAct.class, intent).setup().get();
        Device.settle();
        ListView list = (ListView) diff.findViewById(R.id.list);
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // getView with no convertView builds a fresh row for each position, so rows can be
            // read without laying out the list.
            View row = list.getAdapter().getView(i, null, list);
            lines.add(((TextView) row.findViewById(R.id.lineTv)).getText() + " " + ((TextView) row.findViewById(R.id.leftTv)).getText()
                    + "|" + ((TextView) row.findViewById(R.id.rightTv)).getText());
        }
        // Eight aligned rows from five and seven lines: rows 1, 5 and 7 match, row 2 changed b to
        // B, rows 3, 4 and 8 exist only on the right, and row 6 only on the left.
        assertEquals(Arrays.asList("1 a|a", "2 b|B", "3 |B2", "4 |B3", "5 c|c", "6 d|", "7 e|e", "8 |f"), lines);
    }

    /** The help button opens the tutorial. */
    @Test
    public void helpOpensTheTutorial() throws Exception {
        screen.findViewById(R.id.fcHelpBtn).performClick();
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(FolderCompareTutorialAct.class.getName(), intent.getComponent().getClassName());
        FolderCompareTutorialAct tutorial = Robolectric.buildActivity(FolderCompareTutorialAct.class, intent).setup().get();
        // isShown is true only when the view and all its ancestors are visible.
        assertTrue(tutorial.findViewById(R.id.contentLayout).isShown());
        // a tap does not close this screen (Back does), and its text promises none
        assertFalse(Device.texts(tutorial.findViewById(R.id.contentLayout)).contains("Tap"));
    }

    /** The tree of the pager's first page, which lies left of the others. */
    private static ListView leftTree(FolderCompareWrapperAct wrapper) {
        // Pager children need not be in page order, so the page with the smallest left edge is
        // taken; with no pages, first stays null and the lookup throws.
        View first = null;
        for (int i = 0; i < wrapper.getViewPager().getChildCount(); i++) {
            View page = wrapper.getViewPager().getChildAt(i);
            if (first == null || page.getLeft() < first.getLeft()) {
                first = page;
            }
        }
        return (ListView) first.findViewById(R.id.treeList);
    }

    private ListView pane(int id) {
        return (ListView) screen.findViewById(id);
    }

    /** Touching a pane gives it the focus, as the user's finger does. */
    private static void touch(ListView pane) {
        // A down followed by a cancel reaches the pane without completing a click or long press.
        long now = android.os.SystemClock.uptimeMillis();
        android.view.MotionEvent down = android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0);
        pane.dispatchTouchEvent(down);
        pane.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_CANCEL, 1, 1, 0));
    }

    /**
     * Opens the menu dialog, clicks the item whose label matches and settles; an unknown label
     * throws an AssertionError naming it.
     */
    private void menu(String entry) throws Exception {
        screen.findViewById(R.id.fcMenuBtn).performClick();
        ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listview);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // contentEquals compares the label's characters whatever CharSequence type holds them.
            if (entry.contentEquals(((org.test.flashtest.browser.dialog.DialogItem) list.getAdapter().getItem(i)).label)) {
                list.performItemClick(null, i, i);
                Device.settle();
                return;
            }
        }
        throw new AssertionError(entry);
    }

    /**
     * The latest dialog here must be the progress dialog; an enabled open button shows the
     * operation has finished before cancel closes it.
     */
    private static void closeProgress() throws Exception {
        Device.settle();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.findViewById(R.id.openBtn).isEnabled());
        progress.findViewById(R.id.cancelBtn).performClick();
        Device.settle();
    }

    /**
     * Reads a text view of the most recently shown dialog, such as its message.
     */
    private static String text(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    /**
     * Each pane's adapter items are FileItems, and their name field is what click and the tests
     * look up.
     */
    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((FileItem) list.getAdapter().getItem(i)).name);
        }
        return names;
    }

    /**
     * Clicks the first row with the given name, passing a freshly built row view, then settles.
     */
    private static void click(ListView list, String name) throws Exception {
        int i = names(list).indexOf(name);
        assertTrue(name + " not in " + names(list), i >= 0);
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        Device.settle();
    }

    /** The comparison's rows: left name | right name | the sign between them. */
    private List<String> rows() {
        ListView list = (ListView) screen.findViewById(R.id.cmp_list);
        Adapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.top_view_left)).getText() + "|"
                    + ((TextView) row.findViewById(R.id.top_view_right)).getText() + "|" + sign(row));
        }
        return rows;
    }

    /**
     * The shown bitmap is compared pixel by pixel with each known sign and named by its resource
     * entry, e.g. "fc_equal_sign"; "-" means no bitmap and "?" no match.
     */
    private String sign(View row) {
        Drawable shown = ((ImageView) row.findViewById(R.id.divider_cmp)).getDrawable();
        if (shown == null || ((BitmapDrawable) shown).getBitmap() == null) {
            return "-";
        }
        for (int id : new int[] {R.drawable.fc_equal_sign, R.drawable.fc_unequal_sign, R.drawable.fc_question_sign, R.drawable.fc_comparing_sign2}) {
            if (((BitmapDrawable) screen.getResources().getDrawable(id)).getBitmap().sameAs(((BitmapDrawable) shown).getBitmap())) {
                return screen.getResources().getResourceEntryName(id);
            }
        }
        return "?";
    }

    /**
     * Creates the parent folders first, so a path such as sub/inner.txt can be written directly.
     */
    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    /**
     * Decodes as UTF-8, matching write, so copied content compares equal to what was written.
     */
    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }
}
