/*
 * Robolectric tests of ToolboxMainActivity, each started as if from a home-screen shortcut to a
 * "docs" folder that holds a.txt and a subfolder sub containing inner.txt. The setup method builds
 * that folder and its shortcut, launches the toolbox with the shortcut's inner intent, and keeps
 * the activity and its pager for the tests. The tests cover the launcher entry, bookmark
 * navigation, recreation followed by a new intent, the tool cards, and the file list's layout,
 * sort and filter. They also check how recent files reach the copy screen. The helpers page, names
 * and row read a fragment's RecyclerView by creating and binding view holders through its adapter
 * directly.
 */
package org.dalvero.toolbox;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.dalvero.astrotheme.filelist.FileListAdapter;
import org.dalvero.toolbox.activity.BookMarkEditActivity;
import org.dalvero.toolbox.activity.ToolboxMainActivity;
import org.dalvero.toolbox.b.ToolEntry;
import org.dalvero.toolbox.fragment.LocalFileFragment;
import org.dalvero.toolbox.fragment.RecentFileListFragment;
import org.dalvero.toolbox.fragment.ToolboxFragment;
import org.dalvero.toolbox.shortcut.ShortcutIntentFactory;
import org.dalvero.zippertools.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.test.flashtest.Device;
import org.test.flashtest.bookmark.ShortcutActivity;
import org.test.flashtest.browser.FileItem;
import org.test.flashtest.browser.copy.FileCopyMoveActivity;
import org.test.flashtest.settings.ImageItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The toolbox (ToolboxMainActivity), as the home-screen shortcut of
 * a folder that the toolbox makes opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class ToolboxTest {

    /**
     * JUnit makes a new instance for each test, so this path and the two fields below are fresh in
     * every test.
     */
    private final File docs = new File(Environment.getExternalStorageDirectory(), "docs");
    private ToolboxMainActivity box;
    private ViewPager pager;

    /**
     * Runs before every test, so each one starts with the toolbox open on docs and the three files
     * present.
     */
    @Before
    public void openFromAFolderShortcut() throws Exception {
        Device.prepare();
        new File(docs, "sub").mkdirs();
        new File(docs, "sub/inner.txt").createNewFile();
        new File(docs, "a.txt").createNewFile();
        FileItem folder = new FileItem(docs);
        folder.itemType = 2;
        folder.path = docs.getAbsolutePath();
        Intent shortcut = ShortcutIntentFactory.createShortcutIntent(RuntimeEnvironment.getApplication(), folder,
                new ShortcutActivity.ShortcutEntry[1]);
        // The factory returns the outer intent that installs a shortcut. The intent a launcher
        // fires on a tap is carried in EXTRA_SHORTCUT_INTENT, so launching with it copies a tap on
        // the shortcut.
        box = Robolectric.buildActivity(ToolboxMainActivity.class,
                (Intent) shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT)).setup().visible().get();
        Device.settle();
        pager = (ViewPager) box.findViewById(R.id.toolboxPager);
    }

    /** The launcher lists the toolbox as its own entry, which opens it on its tool cards. */
    @Test
    public void opensFromItsLauncherEntry() throws Exception {
        // Asks the package manager for every MAIN/LAUNCHER activity in this app's package. It
        // keeps the one whose class is ToolboxMainActivity; if several match, the last one wins.
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ActivityInfo entry = null;
        for (ResolveInfo info : pm.queryIntentActivities(main, 0)) {
            if (info.activityInfo.name.equals(ToolboxMainActivity.class.getName())) {
                entry = info.activityInfo;
            }
        }
        // Null here means the manifest gives the toolbox no launcher entry of its own.
        assertNotNull(entry);
        assertEquals(R.style.ToolboxActivityTheme, entry.getThemeResource());
        ToolboxMainActivity opened = Robolectric.buildActivity(ToolboxMainActivity.class,
                main.setClassName(entry.packageName, entry.name)).setup().visible().get();
        Device.settle();
        // The launcher label, the string resource and the toolbar title all have to match.
        assertEquals(opened.getString(R.string.toolbox_label), entry.loadLabel(pm).toString());
        assertEquals(opened.getString(R.string.toolbox_label),
                ((android.support.v7.widget.Toolbar) opened.findViewById(R.id.toolbar)).getTitle().toString());
        ViewPager tabs = (ViewPager) opened.findViewById(R.id.toolboxPager);
        // The test needs getItem to return the fragment that is attached, because a detached
        // fragment has no view and the isShown check would throw.
        Fragment shown = ((android.support.v4.app.FragmentPagerAdapter) tabs.getAdapter()).getItem(tabs.getCurrentItem());
        assertTrue(shown instanceof ToolboxFragment);
        assertTrue(shown.getView().isShown());
    }

    /**
     * Starts on docs, where the folder is listed before the file. A long press opens the action
     * mode, whose bookmark item bookmarks sub. The test then opens the bookmark screen from the
     * toolbox menu, clicks its first row, and hands that screen's result back, which has to move
     * the list into sub.
     */
    @Test
    public void showsTheFolderAndGoesToABookmark() throws Exception {
        LocalFileFragment files = (LocalFileFragment) page();
        assertEquals("[sub, a.txt]", names(files).toString());

        // a long press selects the folder; the selection's menu bookmarks it
        row(files, "sub").performLongClick();
        // actionMode is read by reflection because it is not public, so renaming that field in the
        // fragment breaks this line.
        android.support.v7.view.ActionMode selection = org.robolectric.util.ReflectionHelpers.getField(files, "actionMode");
        selection.getMenu().performIdentifierAction(R.id.menu_bookmark, 0);
        Device.settle();

        // clickMenuItem returns false when the menu does not handle the id, which makes the assert
        // fail.
        assertTrue(shadowOf(box).clickMenuItem(R.id.menu_bookmark));
        Intent intent = shadowOf(box).getNextStartedActivity();
        assertEquals(BookMarkEditActivity.class.getName(), intent.getComponent().getClassName());
        BookMarkEditActivity bookmarks = Robolectric.buildActivity(BookMarkEditActivity.class, intent).setup().visible().get();
        Device.settle();
        RecyclerView list = (RecyclerView) bookmarks.findViewById(R.id.bookMarkListRv);
        // Row 0 is created and bound by hand so that its click listener is attached without a
        // layout pass. The test takes that row to be the bookmark just added.
        RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(0));
        list.getAdapter().bindViewHolder(holder, 0);
        holder.itemView.performClick();
        // The two activities were built separately, so the result is delivered to the toolbox by
        // hand with the code and intent the bookmark screen set.
        shadowOf(box).receiveResult(intent, shadowOf(bookmarks).getResultCode(), shadowOf(bookmarks).getResultIntent());
        Device.settle();
        assertEquals("[inner.txt]", names(files).toString());
    }

    /** Turned (made anew), the toolbox still goes to the folder that a shortcut gives it. */
    @Test
    public void goesToAFolderAfterTurning() throws Exception {
        org.robolectric.android.controller.ActivityController<ToolboxMainActivity> turned =
                Robolectric.buildActivity(ToolboxMainActivity.class, box.getIntent()).setup().visible();
        Device.settle();
        // Destroys and rebuilds the activity, as a rotation does. From here on turned.get()
        // returns the new instance, not the one from setup.
        turned.recreate();
        Device.settle();
        // Sends a second intent to the running activity, carrying the path of sub in the
        // "startpath" extra.
        turned.newIntent(new Intent().putExtra("startpath", new File(docs, "sub").getAbsolutePath()));
        Device.settle();
        ViewPager tabs = (ViewPager) turned.get().findViewById(R.id.toolboxPager);
        // FragmentPagerAdapter tags each fragment "android:switcher:<pager id>:<item id>", and the
        // item id defaults to the position. For page 0 the tag is "android:switcher:" +
        // R.id.toolboxPager + ":0", so this finds the instance restored after recreation.
        Fragment shown = turned.get().getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.toolboxPager + ":" + tabs.getCurrentItem());
        assertEquals("[inner.txt]", names(shown).toString());
    }

    @Test
    public void eachToolOpensItsScreen() throws Exception {
        // Page 2 of the pager holds the tool cards.
        pager.setCurrentItem(2);
        Device.settle();
        ToolboxFragment tools = (ToolboxFragment) page();
        RecyclerView cards = Device.find(tools.getView(), RecyclerView.class);
        RecyclerView.Adapter adapter = cards.getAdapter();
        int opened = 0;
        // Binds and clicks each card in adapter order. A card must either show a dialog, show a
        // choice popup and then start an activity, or start an activity directly.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(cards, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            ToolEntry tool = (ToolEntry) ((org.dalvero.toolbox.fragment.cardlist.ToolboxCardAdapter) adapter).getItem(i);
            holder.itemView.findViewById(R.id.cardview).performClick();
            Device.settle();
            switch (tool.getTool()) {
                case MEDIA_SCANNER: // these ask first
                case CLEAR_CACHE:
                case TEXT_EDITOR: // another app, or its store page
                case FILE_SHARE:
                    // Each dialog is dismissed after the check. If a later card opened no dialog,
                    // getLatestDialog would return this one and isShowing would fail the test.
                    Dialog dialog = ShadowDialog.getLatestDialog();
                    assertTrue(tool.getName(), dialog.isShowing());
                    dialog.dismiss();
                    break;
                case FTP_SERVER: // the client or the server
                    // Picking the first choice goes on to start an activity, which the default
                    // branch then checks.
                    android.widget.ListView choices = Device.popupList();
                    choices.performItemClick(null, 0, 0);
                    // fall through
                default:
                    // getNextStartedActivity removes the intent it returns, so each card is
                    // checked only against the start that its own click made.
                    Intent intent = shadowOf(box).getNextStartedActivity();
                    assertNotNull(tool.getName(), intent);
                    // resolveActivity returns null when no activity in the manifest matches the
                    // intent.
                    assertNotNull("not in the manifest: " + intent, box.getPackageManager().resolveActivity(intent, 0));
                    opened++;
            }
        }
        // Counts only the cards that started an activity; the four dialog tools are not counted.
        // Adding or removing a card changes this number.
        assertEquals(29, opened);
    }

    /** The themed file list switches between grid and list, sorts and finds names. */
    @Test
    public void theFileListSortsFindsAndChangesLayout() throws Exception {
        LocalFileFragment files = (LocalFileFragment) page();
        // a.txt gets 13 bytes and b.txt gets 1, so sorting by size gives the two files a definite
        // order.
        write(new File(docs, "a.txt"), "a longer text");
        write(new File(docs, "b.txt"), "b");
        RecyclerView list = Device.find(files.getView(), RecyclerView.class);
        // Records the starting layout so the toggle can be checked whichever layout the list
        // starts in.
        boolean grid = list.getLayoutManager() instanceof android.support.v7.widget.GridLayoutManager;
        files.getView().findViewById(R.id.listTypeIv).performClick();
        Device.settle();
        assertEquals(!grid, list.getLayoutManager() instanceof android.support.v7.widget.GridLayoutManager);
        // A second click puts the original layout back before the sort checks.
        files.getView().findViewById(R.id.listTypeIv).performClick();
        Device.settle();

        assertTrue(shadowOf(box).clickMenuItem(R.id.menu_sort));
        // The sort menu opens as a separate window, so its radio buttons are found through that
        // window's root view and not through the activity's views.
        View sort = lastWindow();
        sort.findViewById(R.id.sortBySizeRB).performClick();
        Device.settle();
        // Ascending by size keeps the folder first, then b.txt (1 byte) and a.txt (13 bytes).
        // Descending keeps sub on top and swaps the two files.
        assertEquals("[sub, b.txt, a.txt]", names(files).toString());
        sort.findViewById(R.id.sortDescRB).performClick();
        Device.settle();
        assertEquals("[sub, a.txt, b.txt]", names(files).toString());

        files.getView().findViewById(R.id.filterIv).performClick();
        ((android.support.v7.widget.SearchView) files.getView().findViewById(R.id.filterSearch)).setQuery("b.t", false);
        Device.settle();
        CharSequence shown = ((android.widget.TextView) row(files, "b.txt").findViewById(R.id.file_name)).getText();
        // The query "b.t" has to mark exactly one span of b.txt's name with a background colour.
        assertEquals(1, ((android.text.Spanned) shown).getSpans(0, shown.length(), android.text.style.BackgroundColorSpan.class).length);
    }

    /** Recent files from two folders reach the copy screen as those files, not as names in one folder. */
    @Test
    public void copiesRecentFilesFromTwoFolders() throws Exception {
        ArrayList<ImageItem> items = new ArrayList<>();
        // One file comes straight from docs and one from docs/sub, so the two items have different
        // parent folders.
        for (File file : new File[] {new File(docs, "a.txt"), new File(docs, "sub/inner.txt")}) {
            ImageItem item = new ImageItem();
            item.name = file.getName();
            item.file = file;
            items.add(item);
        }
        ((RecentFileListFragment) ((android.support.v4.app.FragmentPagerAdapter) pager.getAdapter()).getItem(1))
                .copyFiles(docs.getAbsolutePath(), items);
        FileCopyMoveActivity copy = Robolectric.buildActivity(FileCopyMoveActivity.class,
                shadowOf(box).getNextStartedActivity()).setup().get();
        assertEquals(Arrays.asList(items.get(0).file.getAbsolutePath(), items.get(1).file.getAbsolutePath()),
                org.robolectric.util.ReflectionHelpers.getField(copy, "selectedPaths"));
    }

    /** The root view of the window opened last (a popup). */
    private static View lastWindow() {
        // Window roots are taken from WindowManagerGlobal; the last name returned is taken as the
        // window opened most recently. With no windows open, the index -1 throws.
        android.view.WindowManagerGlobal windows = android.view.WindowManagerGlobal.getInstance();
        String[] names = windows.getViewRootNames();
        return windows.getRootView(names[names.length - 1]);
    }

    /** The list's row of the named file, bound as the list binds it. */
    private static View row(Fragment fragment, String name) {
        RecyclerView list = Device.find(fragment.getView(), RecyclerView.class);
        FileListAdapter<?> adapter = (FileListAdapter<?>) list.getAdapter();
        // When the adapter has a header, it takes position 0, so each item moves down by one. For
        // example, with the header, "b.txt" at index 2 of names is bound at position 3.
        int position = names(fragment).indexOf(name) + (adapter.hasHeader() ? 1 : 0);
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    private Fragment page() {
        // Gets the fragment for the pager's current page through the adapter, the same way
        // opensFromItsLauncherEntry gets its page.
        return ((android.support.v4.app.FragmentPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem());
    }

    private static List<String> names(Fragment fragment) {
        // Gives the names in the adapter's current order, folders included, and expects every item
        // to be a FileItem.
        RecyclerView list = Device.find(fragment.getView(), RecyclerView.class);
        List<String> names = new ArrayList<>();
        for (Object item : ((FileListAdapter<?>) list.getAdapter()).getItems()) {
            names.add(((FileItem) item).name);
        }
        return names;
    }

    private static void write(File file, String text) throws Exception {
        // Replaces the file's whole contents with the UTF-8 text; try-with-resources closes the
        // stream even if the write throws.
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            out.write(text.getBytes("UTF-8"));
        }
    }
}
