/*
 * Builds files on external storage with chosen sizes and modification times, then opens the
 * storage cleaner from the intent the start screens give. Each finder is opened through its
 * button, its list is checked, and rows are chosen by long press or by the select popup.
 * deleteChosen then runs the delete button, its confirmation and the final dialog. The cleaner
 * field must be set before open is called. One test changes the protection settings through their
 * screen and counts the large files again.
 */
package org.test.flashtest.sdcardcleaner;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.widget.ListView;

import org.dalvero.zippertools.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.test.flashtest.Device;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import trashcan.StartScreens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The storage cleaner, from the start page's tools: find, then delete the chosen ones. */
@RunWith(RobolectricTestRunner.class)
public class StorageCleanerTest {

    /**
     * Set by each test before open or the other helpers use it; it holds the current cleaner
     * activity.
     */
    private SDCardOptimizerAct cleaner;

    @Test
    public void findsAndDeletesLargeDuplicateEmptyAndZeroByteFiles() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        // 2 MB and 1000 bytes sit on either side of the 1 MB limit; the two photos have the same
        // size and the same zero content but differ in name, folder and time.
        File big = fill(new File(root, "Movies/big.bin"), 2 * 1024 * 1024, 0);
        File small = fill(new File(root, "Movies/small.bin"), 1000, 0);
        // Times of 1000000000000 and 1200000000000 ms make a/photo.jpg the older copy, the one the
        // selection keeps.
        File oldCopy = fill(new File(root, "a/photo.jpg"), 5000, 1000000000000L);
        File newCopy = fill(new File(root, "b/photo copy.jpg"), 5000, 1200000000000L);
        File zero = fill(new File(root, "zero.txt"), 0, 0);
        File emptyFolder = new File(root, "old/empty");
        emptyFolder.mkdirs();
        StartScreens screens = new StartScreens();
        Intent intent = screens.openTool(38);
        cleaner = Robolectric.buildActivity(SDCardOptimizerAct.class, intent).setup().visible().get();
        Device.settle();

        Activity finder = open(R.id.findLargeBtn, FindLargeFileActivity.class);
        ListView list = (ListView) finder.findViewById(R.id.listView);
        // Only big.bin qualifies; small.bin and the 5000-byte photos are below the limit.
        assertEquals(1, list.getAdapter().getCount()); // 1 MB and more
        // The long-press listener is called directly for row 0 to choose big.bin.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        deleteChosen(finder);
        assertFalse(big.exists());
        assertTrue(small.exists());
        // The deleted file's row leaves the list too.
        assertEquals(0, list.getAdapter().getCount());

        finder = open(R.id.findDuplicateFileBtn, FindDuplicateFileActivity.class);
        finder.findViewById(R.id.selectListBtn).performClick();
        ListView popup = Device.popupList();
        popup.performItemClick(popup.getChildAt(0), 0, 0); // all but the oldest copy
        Device.settle();
        deleteChosen(finder);
        assertTrue(oldCopy.exists());
        assertFalse(newCopy.exists());

        finder = open(R.id.findEmptyFileBtn, FindZeroByteFileActivity.class);
        selectAllAndDelete(finder);
        assertFalse(zero.exists());

        finder = open(R.id.findEmptyFolderBtn, FindEmptyFolderActivity.class);
        selectAllAndDelete(finder);
        assertFalse(emptyFolder.exists());
        // The files that no finder chose are untouched after all four deletions.
        assertTrue(small.exists() && oldCopy.exists());
    }

    @Test
    public void hiddenFilesAndNomediaFoldersAreLeftAloneUntilTheSettingsFreeThem() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        // Three 2 MB files: one plain, one hidden by its leading dot, and one in a folder that
        // holds .nomedia; under the default protection only plain.bin is listed.
        fill(new File(root, "plain.bin"), 2 * 1024 * 1024, 0);
        fill(new File(root, ".hidden.bin"), 2 * 1024 * 1024, 0);
        fill(new File(root, "album/.nomedia"), 0, 0);
        fill(new File(root, "album/track.bin"), 2 * 1024 * 1024, 0);
        StartScreens screens = new StartScreens();
        cleaner = Robolectric.buildActivity(SDCardOptimizerAct.class, screens.openTool(38)).setup().visible().get();
        Device.settle();
        Activity finder = open(R.id.findLargeBtn, FindLargeFileActivity.class);
        assertEquals(1, ((ListView) finder.findViewById(R.id.listView)).getAdapter().getCount());

        cleaner.onOptionsItemSelected(new RoboMenuItem(R.id.menu_settings));
        Intent intent = shadowOf(cleaner).getNextStartedActivity();
        SDCardOptimizerPref settings = Robolectric.buildActivity(SDCardOptimizerPref.class, intent).setup().get();
        CheckBoxPreference hidden = (CheckBoxPreference) settings.findPreference("sdopt_protect_hidden_file");
        CheckBoxPreference nomedia = (CheckBoxPreference) settings.findPreference("sdopt_protect_nomedia_file");
        assertFalse(nomedia.isEnabled()); // follows the hidden files' protection
        // Tapping the hidden-file row enables the nomedia row and lets .hidden.bin be found, which
        // gives two files; tapping the nomedia row then adds album/track.bin, which gives three.
        click(settings, hidden);
        assertTrue(nomedia.isEnabled());
        // Each count uses a newly opened finder, so each scan runs after the last settings change.
        finder = open(R.id.findLargeBtn, FindLargeFileActivity.class);
        assertEquals(2, ((ListView) finder.findViewById(R.id.listView)).getAdapter().getCount());
        click(settings, nomedia);
        finder = open(R.id.findLargeBtn, FindLargeFileActivity.class);
        assertEquals(3, ((ListView) finder.findViewById(R.id.listView)).getAdapter().getCount());
    }

    @Test
    public void deletingEveryChosenEmptyFolderEndsTheSelection() throws Exception {
        File emptyFolder = new File(Environment.getExternalStorageDirectory(), "old/empty");
        emptyFolder.mkdirs();
        StartScreens screens = new StartScreens();
        cleaner = Robolectric.buildActivity(SDCardOptimizerAct.class, screens.openTool(38)).setup().visible().get();
        Device.settle();
        FindEmptyFolderActivity finder =
                (FindEmptyFolderActivity) open(R.id.findEmptyFolderBtn, FindEmptyFolderActivity.class);
        selectAllAndDelete(finder);
        assertFalse(emptyFolder.exists());
        assertNull(finder.actionMode); // nothing is left chosen
    }

    /** A tap on a row of the settings screen. */
    private static void click(SDCardOptimizerPref settings, Preference preference) throws Exception {
        // Matches the row by identity with the preference object, not by key; a preference missing
        // from the adapter fails with its key.
        ListView list = settings.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == preference) {
                list.performItemClick(null, i, i);
                Device.settle();
                return;
            }
        }
        throw new AssertionError("not on the screen: " + preference.getKey());
    }

    private Activity open(int button, Class<? extends Activity> finder) throws Exception {
        // The click's start request is only recorded, so the intent is taken from the cleaner's
        // shadow and checked to name the expected finder before that activity is built from it.
        cleaner.findViewById(button).performClick();
        Device.settle();
        Intent intent = shadowOf(cleaner).getNextStartedActivity();
        assertEquals(finder.getName(), intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(finder, intent).setup().visible().get();
        Device.settle();
        return activity;
    }

    /**
     * Taps the first entry of the select popup and then deletes what it chose; in these finders
     * that entry is expected to choose every row.
     */
    private static void selectAllAndDelete(Activity finder) throws Exception {
        finder.findViewById(R.id.selectListBtn).performClick();
        ListView popup = Device.popupList();
        popup.performItemClick(popup.getChildAt(0), 0, 0);
        Device.settle();
        deleteChosen(finder);
    }

    /** The delete button, its confirmation and the delete dialog's Delete. */
    private static void deleteChosen(Activity finder) throws Exception {
        finder.findViewById(R.id.deleteListBtn).performClick();
        Device.settle();
        // The confirmation is found through its okBtn view, while the last dialog is an
        // AlertDialog reached by its positive button; each step is settled before the next latest
        // dialog is looked up.
        ShadowDialog.getLatestDialog().findViewById(R.id.okBtn).performClick();
        Device.settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.settle();
    }

    /**
     * Writes size zero bytes after creating the parent folders; a modified of 0 or less keeps the
     * time the write gave, and any other value sets it in milliseconds since the epoch.
     */
    static File fill(File file, int size, long modified) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
        if (modified > 0) {
            file.setLastModified(modified);
        }
        return file;
    }
}
