/*
 * Drives MineCraftUtilMainActivity under Robolectric over Minecraft worlds that world() builds on
 * external storage, each a level.dat plus a db file. open() prepares the device, launches the
 * activity, and dismisses its first dialog, so tests call it only after their files are written.
 * Pages are found by fragment class. Expandable-list rows are built fresh from the adapter, not
 * read from the screen. The tests cover importing a zipped world from Downloads, listing installed
 * worlds and zipping one to send, adding a download folder, and reading and writing board posts in
 * Korean through BoardServer. Device.settle() follows each interaction before results are read.
 */
package org.test.flashtest.minecraft;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.flowpowered.nbt.CompoundMap;
import com.flowpowered.nbt.CompoundTag;
import com.flowpowered.nbt.IntTag;
import com.flowpowered.nbt.StringTag;
import com.flowpowered.nbt.stream.NBTOutputStream;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;

import org.dalvero.zippertools.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.test.flashtest.Device;
import org.test.flashtest.browser.FileItem;
import org.test.flashtest.minecraft.map.GameTalkFragment;
import org.test.flashtest.minecraft.map.MapListFragment;
import org.test.flashtest.minecraft.map.MineCraftMapFragment;
import org.test.flashtest.pref.StoragePaths;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Minecraft map tool as the start page opens it. The game is the host: its
 * worlds are folders with a level.dat under games/com.mojang/minecraftWorlds, made here.
 */
@RunWith(RobolectricTestRunner.class)
public class MinecraftTest {

    /**
     * Fixed per test instance. The import check expects a new world at worlds/island/level.dat.
     */
    private final File root = Environment.getExternalStorageDirectory();
    private final File worlds = new File(root, "games/com.mojang/minecraftWorlds");
    /**
     * Null until open() runs, so every helper that reads it needs open() first.
     */
    private MineCraftUtilMainActivity main;

    /** The installed worlds, a downloaded world to import, and one world sent as a zip. */
    @Test
    public void importsAndBacksUpWorlds() throws Exception {
        // castle is installed already. island is built outside the worlds folder and reaches the
        // tool only as a zip in Download.
        world(new File(worlds, "castle"), "Castle");
        File island = new File(root, "made/island");
        world(island, "Island");
        File download = new File(root, Environment.DIRECTORY_DOWNLOADS);
        download.mkdirs();
        // addFolder keeps the folder name as the entries' top level, so the zip holds
        // island/level.dat, and installing it gives worlds/island.
        new ZipFile(new File(download, "Island.zip")).addFolder(island, new ZipParameters());
        open();

        ExpandableListView downloaded = list(MineCraftMapFragment.class);
        // Group 0 is the Download folder's path, and the zip found in it is group 1.
        assertEquals(download.getAbsolutePath(), name(downloaded, 0));
        assertEquals("Island.zip", name(downloaded, 1));
        // Each child is a "Key: Value" line read from the level.dat inside the zip.
        assertTrue(children(downloaded, 1).contains("LevelName: Island"));
        // group() builds a new group view from the adapter, and its applyBtn is clicked on that
        // view.
        group(downloaded, 1).findViewById(R.id.applyBtn).performClick();
        confirm();
        assertEquals(main.getString(R.string.minecraft_succeed_install_mapfile), ShadowToast.getTextOfLatestToast());
        // The world installs under the zip's folder name, island, not its LevelName.
        assertTrue(new File(worlds, "island/level.dat").isFile());

        ExpandableListView installed = list(MapListFragment.class);
        // The installed list is refreshed to pick up the import. Afterwards it holds castle and
        // island, 2 groups.
        fragment(MapListFragment.class).getView().findViewById(R.id.refreshListBtn).performClick();
        Device.settle();
        assertEquals(2, installed.getExpandableListAdapter().getGroupCount());
        // Group order is not fixed, so the castle group is found by name.
        int castle = name(installed, 0).equals("castle") ? 0 : 1;
        List<String> info = children(installed, castle);
        assertTrue(info.contains("LevelName: Castle"));
        // The GameType tag written as 1 reads back as "Creative".
        assertTrue(info.contains("GameType: Creative"));
        // the last row of a world sends it, zipped
        ExpandableListAdapter adapter = installed.getExpandableListAdapter();
        // Passing isLastChild true and a null convertView builds the last child row, which holds
        // sendBtn.
        adapter.getChildView(castle, info.size() - 1, true, null, installed).findViewById(R.id.sendBtn).performClick();
        confirm();
        // The zip is written to StoragePaths.tempDir as castle.zip, with entries under castle/.
        File zip = new File(StoragePaths.tempDir, "castle.zip");
        assertTrue(new ZipFile(zip).getFileHeader("castle/level.dat") != null);
        assertTrue(ShadowDialog.getLatestDialog().isShowing()); // the send targets
    }

    /** A folder added in the download folders screen is searched for worlds too. */
    @Test
    public void addsADownloadFolder() throws Exception {
        // forest sits in maps, which the test adds as a download folder below before looking for
        // the world.
        world(new File(root, "maps/forest"), "Forest");
        open();
        // clickMenuItem returns true only when the menu item was handled.
        assertTrue(shadowOf(main).clickMenuItem(R.id.menu_add_map_folder));
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The started activity is only recorded, so it is built from the intent here.
        MineCraftAddDownloadFolderActivity folders = Robolectric.buildActivity(MineCraftAddDownloadFolderActivity.class, intent).setup().visible().get();
        Device.settle();
        // addBtn opens a folder browser dialog, which is read below as the latest dialog.
        folders.findViewById(R.id.addBtn).performClick();
        Device.settle();
        Dialog browser = ShadowDialog.getLatestDialog();
        AdapterView<?> grid = browser.findViewById(R.id.gridview);
        // Every grid item named "maps" is clicked, passing a null view.
        for (int i = 0; i < grid.getCount(); i++) {
            if ("maps".equals(((FileItem) grid.getItemAtPosition(i)).name)) {
                grid.performItemClick(null, i, 0);
            }
        }
        Device.settle();
        // ok confirms the folder chosen in the browser.
        browser.findViewById(R.id.ok).performClick();
        Device.settle();
        ListView shown = (ListView) folders.findViewById(R.id.downloadListview);
        // getChildAt takes an index among laid-out children, so the last adapter position minus
        // getFirstVisiblePosition gives the view of the last row, the folder just added.
        TextView path = (TextView) shown.getChildAt(shown.getCount() - 1 - shown.getFirstVisiblePosition()).findViewById(R.id.pathTv);
        assertEquals(new File(root, "maps").getAbsolutePath(), path.getText().toString());
        assertTrue(path.isShown() && path.getHeight() > 0); // the added folder has no name, its row shows the path
        folders.onBackPressed(); // saves the list
        Device.settle();

        ExpandableListView downloaded = list(MineCraftMapFragment.class);
        // Refreshing makes the download list search the saved folders again.
        fragment(MineCraftMapFragment.class).getView().findViewById(R.id.refreshListBtn).performClick();
        Device.settle();
        // Group 1 is named after the world's folder, forest, not its LevelName, Forest.
        assertEquals("forest", name(downloaded, 1));
    }

    /** In Korean the tool has a game talk board; it reads the board and writes to it (a stand-in board server). */
    @Test
    @Config(qualifiers = "ko-rKR")
    public void talksOnTheGameBoard() throws Exception {
        // BoardServer serves on a loopback port and points the http proxy properties at it. stop()
        // in finally clears those properties even if an assertion fails.
        BoardServer board = new BoardServer();
        try {
            // The notice goes in with btype 1 and Seeds with btype 0. Each post is put at the
            // front of the server's list.
            board.post(true, "Rules", "Be nice", "admin");
            board.post(false, "Seeds", "Try 42", "steve");
            open();
            ViewPager pager = (ViewPager) main.findViewById(R.id.viewpager);
            // The talk page is at index 2 of the pager.
            pager.setCurrentItem(2);
            Device.settle();
            GameTalkFragment talk = fragment(GameTalkFragment.class);
            ListView posts = (ListView) talk.getView().findViewById(R.id.talkListView);
            // The notice comes first, then the ordinary post.
            assertEquals("[Rules, Seeds]", titles(posts).toString());
            ImageView notice = (ImageView) posts.getChildAt(0).findViewById(R.id.writerIconIv);
            assertTrue(notice.isShown() && notice.getDrawable() != null); // a notice is marked

            // writing asks to agree to the terms first
            talk.getView().findViewById(R.id.writeBtn).performClick();
            // Writing starts the terms activity first, and that activity is built from the
            // recorded intent.
            Intent terms = shadowOf(main).getNextStartedActivity();
            MineCraftGameTalkServiceTermsActivity agree = Robolectric.buildActivity(MineCraftGameTalkServiceTermsActivity.class, terms).setup().get();
            Device.settle();
            assertTrue(((TextView) agree.findViewById(R.id.serviceTermsTv)).getText().length() > 0);
            agree.findViewById(R.id.serviceTermsChk).performClick();
            agree.findViewById(R.id.agreeBtn).performClick();
            // Hands the terms activity's result back to main, as the system would. Main then
            // starts the write activity that is read next.
            shadowOf(main).receiveResult(terms, shadowOf(agree).getResultCode(), shadowOf(agree).getResultIntent());

            Intent write = shadowOf(main).getNextStartedActivity();
            MineCraftGameTalkWriteActivity writer = Robolectric.buildActivity(MineCraftGameTalkWriteActivity.class, write).setup().get();
            ((EditText) writer.findViewById(R.id.writerEd)).setText("alex");
            ((EditText) writer.findViewById(R.id.titleEd)).setText("My castle");
            ((EditText) writer.findViewById(R.id.contentEd)).setText("Come and see");
            // The saved post reaches BoardServer's write page, which adds it at the front as an
            // ordinary post.
            writer.findViewById(R.id.saveBtn).performClick();
            Device.settle();
            assertTrue(writer.isFinishing());
            // Delivering the write result leads the list to the new order checked below.
            shadowOf(main).receiveResult(write, shadowOf(writer).getResultCode(), shadowOf(writer).getResultIntent());
            Device.settle();
            // Notice first, then the newest ordinary post, "My castle", then "Seeds".
            assertEquals("[Rules, My castle, Seeds]", titles(posts).toString());
        } finally {
            board.stop();
        }
    }

    /**
     * Must run after the test writes its files, so the first listing sees them.
     */
    private void open() throws Exception {
        Device.prepare();
        main = Robolectric.buildActivity(MineCraftUtilMainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MineCraftUtilMainActivity.class)).setup().visible().get();
        Device.settle();
        // the notice of what the tool does
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Settles again so that work started by dismissing the first dialog finishes.
        Device.settle();
    }

    /**
     * Settles before and after the click, so the dialog is showing when confirmed and its work is
     * done on return.
     */
    private static void confirm() throws Exception {
        Device.settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.settle();
    }

    /**
     * Returns the first attached fragment of that class, and fails the test with an AssertionError
     * if there is none.
     */
    private <T extends Fragment> T fragment(Class<T> type) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError(type + " not shown");
    }

    private ExpandableListView list(Class<? extends Fragment> page) {
        return (ExpandableListView) fragment(page).getView().findViewById(R.id.mapFileList);
    }

    /**
     * Builds a new, collapsed group view each call, not the one on screen.
     */
    private static View group(ExpandableListView list, int position) {
        return list.getExpandableListAdapter().getGroupView(position, false, null, list);
    }

    private static String name(ExpandableListView list, int position) {
        return ((TextView) group(list, position).findViewById(R.id.nameTv)).getText().toString();
    }

    /**
     * Reads children through the adapter, so it covers every row whether or not it is expanded or
     * laid out.
     */
    private static List<String> children(ExpandableListView list, int position) {
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < list.getExpandableListAdapter().getChildrenCount(position); i++) {
            lines.add(String.valueOf(list.getExpandableListAdapter().getChild(position, i)));
        }
        return lines;
    }

    /**
     * Uses the adapter with a null convertView for every position, so rows off screen are
     * included.
     */
    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.titleTv)).getText().toString());
        }
        return titles;
    }

    /**
     * A world folder as the game writes it: level.dat (a version, the length, then a little-endian
     * NBT compound) and a database file large enough for the tool to count a zip of it a map.
     */
    static void world(File dir, String name) throws Exception {
        // mkdirs on db creates dir as well.
        new File(dir, "db").mkdirs();
        CompoundMap tags = new CompoundMap();
        tags.put(new StringTag("LevelName", name));
        // GameType 1 is what the installed list shows as "Creative".
        tags.put(new IntTag("GameType", 1));
        ByteArrayOutputStream nbt = new ByteArrayOutputStream();
        // The false argument writes the NBT uncompressed, and LITTLE_ENDIAN gives the byte order.
        try (NBTOutputStream out = new NBTOutputStream(nbt, false, ByteOrder.LITTLE_ENDIAN)) {
            out.writeTag(new CompoundTag("", tags));
        }
        try (FileOutputStream out = new FileOutputStream(new File(dir, "level.dat"))) {
            int n = nbt.size();
            // A 4-byte little-endian version of 4, then the payload length, low byte first. For
            // example, a length of 300 (0x012C) is written as 2C 01 00 00.
            out.write(new byte[] {4, 0, 0, 0, (byte) n, (byte) (n >> 8), (byte) (n >> 16), (byte) (n >> 24)});
            nbt.writeTo(out);
        }
        // 12 KiB of random bytes from seed 1 are the same on every run and compress poorly, so a
        // zip of the world stays about that large.
        byte[] chunks = new byte[12 * 1024];
        new Random(1).nextBytes(chunks);
        try (FileOutputStream out = new FileOutputStream(new File(dir, "db/000001.ldb"))) {
            out.write(chunks);
        }
    }
}
