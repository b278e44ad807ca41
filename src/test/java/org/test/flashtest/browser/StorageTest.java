/*
 * Checks that a USB stick and an SD card are reached through a granted document tree rather than
 * plain file access. Each test serves a temporary folder through DeviceDocuments, either as the
 * app's only storage root (the stick) or as a removable storage volume (the card). It then drives
 * the grant activity, answers its tree picker with a tree URI, and checks that browsing, opening,
 * moving or creating goes through that tree. The grants and lookups leave values in static fields,
 * which forgetGrants resets after each test so that no test sees another's grant.
 */
package org.test.flashtest.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;
import android.support.v4.provider.DocumentFile;
import android.widget.Spinner;

import org.dalvero.zippertools.R;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StorageVolumeBuilder;
import org.test.flashtest.Device;
import org.test.flashtest.browser.copy.ShortcutItem;
import org.test.flashtest.pref.PreferenceStore;
import org.test.flashtest.settings.AppSettings;
import org.test.flashtest.util.lollipop.LollipopFileActivity;
import org.test.flashtest.util.lollipop.LollipopFileUtils;
import org.test.flashtest.util.lollipop.SdCardPermissionHelper;
import org.test.flashtest.util.otg.OTGFileActivity;
import org.test.flashtest.util.otg.OtgFileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pelmelix.movemodule.HiddenzoneService;

/**
 * Storage through the system's document access. A USB stick (OTG) and an SD card are
 * folders of this machine served by the device's documents provider (DeviceDocuments).
 */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    /**
     * JUnit builds the instance before the test method runs, so this copy holds the roots from
     * before otgStick clears the list, and forgetGrants can restore them.
     */
    private final List<File> roots = new ArrayList<>(AppSettings.storageRoots);

    /** The process-wide state that these grants leave behind, as a fresh process has it. */
    @After
    public void forgetGrants() {
        AppSettings.storageRoots.clear();
        AppSettings.storageRoots.addAll(roots);
        // These fields are static, so a tree URI, cached document or comparison flag left here
        // would make the next test's lookups skip the grant or reuse documents of a deleted
        // folder.
        OtgFileUtils.treeUri = "";
        OtgFileUtils.documentFileCache.clear();
        OtgFileUtils.comparisonDone = false;
        OtgFileUtils.pathsEqual = false;
        LollipopFileUtils.docTreeUri = "";
        LollipopFileUtils.documentCache.clear();
        LollipopFileUtils.comparisonDone = false;
        SdCardPermissionHelper.storageRoot = "";
    }

    @Test
    public void otgStickThroughTheDocumentTree() throws Exception {
        BrowserScreen screen = new BrowserScreen();
        File usb = otgStick(screen);
        BrowserScreen.write(new File(usb, "photos/a.txt"), "a");
        BrowserScreen.write(new File(usb, "readme.pdf"), "%PDF");
        // The first root is the volumes/1234-5678 path that otgStick set; the browser shows this
        // path while the listing comes from the usb folder.
        File otgRoot = AppSettings.storageRoots.get(0);

        FileBrowserActivity browser = screen.open();
        Spinner storages = browser.findViewById(R.id.shortCutSpinner);
        // Scans the storage spinner for the first entry of type OTG_STORAGE; its index is used to
        // switch the browser to the stick.
        int otg = 0;
        while (((ShortcutItem) storages.getAdapter().getItem(otg)).storageType != ShortcutItem.StorageType.OTG_STORAGE) {
            otg++;
        }
        // no grant yet: the browser asks for the stick's document tree
        storages.setSelection(otg);
        Device.settle();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(OTGFileActivity.class.getName(), intent.getComponent().getClassName());
        // The grant activity is built from the very intent the browser started, so it gets
        // whatever extras the browser put in it.
        OTGFileActivity grant = Robolectric.buildActivity(OTGFileActivity.class, intent).setup().visible().get();
        grant.findViewById(R.id.okBtn).performClick();
        Intent picker = shadowOf(grant).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        // Document id "1234-5678:" is the root of the volume that otgStick registered with
        // DeviceDocuments, so this is the tree of the whole stick.
        Uri tree = DocumentsContract.buildTreeDocumentUri(DeviceDocuments.AUTHORITY, "1234-5678:");
        shadowOf(grant).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(tree));
        assertTrue(grant.isFinishing());
        // The grant is stored under otg_doc_tree_uri, a different key from the SD card's
        // doc_tree_uri.
        assertEquals(tree.toString(), PreferenceStore.getString2(browser, "otg_doc_tree_uri", ""));
        // the check file that the grant wrote is gone again
        assertEquals(Arrays.asList("photos", "readme.pdf"), Device.sorted(usb.list()));

        // Switching away and back fires a new selection; a Spinner reports no selection for the
        // index it already has, so the browser would not reload the stick with its new grant.
        storages.setSelection(0);
        Device.settle();
        storages.setSelection(otg);
        screen.waitLoaded();
        assertEquals(otgRoot.getPath(), browser.currentDir.getPath());
        // The ".." row comes first, then the stick's entries, even at the stick's root.
        assertEquals(Arrays.asList("..", "photos", "readme.pdf"), screen.names());
        screen.click("photos");
        screen.waitLoaded();
        assertEquals(Arrays.asList("..", "a.txt"), screen.names());
        screen.click("..");
        screen.waitLoaded();
        assertEquals(otgRoot.getPath(), browser.currentDir.getPath());

        // a file on the stick is copied to the cache by the OTG task, then opened from there
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        Thread.sleep(1000); // the browser takes a tap within a second of the last one as a double tap
        screen.click("readme.pdf");
        Device.settle();
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("application/pdf", view.getType());
        // The opened file's content is read back from the cache copy that the OTG task wrote,
        // showing the viewer got the stick's bytes.
        File cached = new File(((org.test.flashtest.util.otg.SafFile) screen.item("readme.pdf").file).getCachePath());
        assertEquals("%PDF", CopyMoveTest.read(cached));
    }

    @Test
    public void moveToTheOtgStickRemovesTheSource() throws Exception {
        BrowserScreen screen = new BrowserScreen();
        BrowserScreen.write(new File(screen.root, "a.txt"), "a");
        BrowserScreen.write(new File(org.test.flashtest.pref.StoragePaths.rootDir, ".moveExplain"), "");
        File usb = otgStick(screen);
        FileBrowserActivity browser = screen.open();
        // the stick's document tree was granted before
        PreferenceStore.setString(browser, "otg_doc_tree_uri",
                DocumentsContract.buildTreeDocumentUri(DeviceDocuments.AUTHORITY, "1234-5678:").toString());

        // The move is started from a.txt's long-press menu; the destination is picked afterwards
        // by switching the browser to the stick.
        screen.longPress("a.txt", "Move");
        ShadowDialog.getLatestDialog().findViewById(R.id.currentWindowLayout).performClick();
        Spinner storages = browser.findViewById(R.id.shortCutSpinner);
        int otg = 0;
        while (((ShortcutItem) storages.getAdapter().getItem(otg)).storageType != ShortcutItem.StorageType.OTG_STORAGE) {
            otg++;
        }
        storages.setSelection(otg);
        screen.waitLoaded();
        // Confirming only queues the move; runService runs HiddenzoneService, which performs it,
        // so the assertions below see its result.
        browser.findViewById(R.id.copyOkBtn).performClick();
        BrowserScreen.runService(HiddenzoneService.class);

        assertEquals("a", CopyMoveTest.read(new File(usb, "a.txt")));
        // A move, unlike a copy, must leave no source file behind on the phone's storage.
        assertFalse(new File(screen.root, "a.txt").exists());
    }

    @Test
    public void fileOutsideTheOtgStickIsNotMadeOnIt() throws Exception {
        BrowserScreen screen = new BrowserScreen();
        File usb = otgStick(screen);
        PreferenceStore.setString(RuntimeEnvironment.getApplication(), "otg_doc_tree_uri",
                DocumentsContract.buildTreeDocumentUri(DeviceDocuments.AUTHORITY, "1234-5678:").toString());

        // a file of the phone's own storage has no document in the stick's tree
        assertNull(OtgFileUtils.findDocumentFile(RuntimeEnvironment.getApplication(), new File(screen.root, "notes/list.txt"),
                false, true, OtgFileUtils.DocOperation.CREATE_FILE));
        // No lookup for a path outside the stick's root may create anything on the stick, so it
        // must still be empty.
        assertEquals(0, usb.list().length);
    }

    @Test
    public void sdCardWriteAccessThroughTheDocumentTree() throws Exception {
        BrowserScreen screen = new BrowserScreen();
        // The folder's name matches the fsUuid below and the document id served by
        // DeviceDocuments, which ties the volume, its path and its tree together.
        File sd = ShadowEnvironment.addExternalDir("ABCD-1234");
        new File(sd, "music").mkdirs();
        StorageManager storage = RuntimeEnvironment.getApplication().getSystemService(StorageManager.class);
        shadowOf(storage).addStorageVolume(new StorageVolumeBuilder("sd", sd, "SD card", Process.myUserHandle(),
                Environment.MEDIA_MOUNTED).setIsRemovable(true).setFsUuid("ABCD-1234").build());
        DeviceDocuments.install("ABCD-1234", sd);
        FileBrowserActivity browser = screen.open();

        // what a write that the SD card refuses does: ask for the card's document tree
        SdCardPermissionHelper.launchPermissionRequest(browser, sd);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        LollipopFileActivity grant = Robolectric.buildActivity(LollipopFileActivity.class, intent).setup().visible().get();
        grant.findViewById(R.id.okBtn).performClick();
        IntentForResult picker = shadowOf(grant).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        Uri tree = DocumentsContract.buildTreeDocumentUri(DeviceDocuments.AUTHORITY, "ABCD-1234:");
        shadowOf(grant).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(tree));
        assertTrue(grant.isFinishing());
        assertEquals(browser.getString(R.string.lollipop_write_access_granted), ShadowToast.getTextOfLatestToast());
        assertEquals(tree.toString(), PreferenceStore.getString2(browser, "doc_tree_uri", ""));

        // the write then goes through the tree
        DocumentFile made = LollipopFileUtils.getDocumentFile(browser, new File(sd, "music/new"), true, true,
                LollipopFileUtils.DocumentOperation.CREATE_FOLDER);
        assertTrue(made.isDirectory());
        assertTrue(new File(sd, "music/new").isDirectory());
    }

    @Test
    public void internalStorageIsNotAnSdCard() throws Exception {
        // the primary volume, the one that holds the app's own files folder, needs no document tree
        String files = RuntimeEnvironment.getApplication().getExternalFilesDir(null).getPath();
        // The primary volume's root is cut from the app's files path, e.g.
        // /x/Android/data/pkg/files gives /x and the file /x/Download/a.txt; the file need not
        // exist for the check.
        File internal = new File(files.substring(0, files.indexOf("/Android/data")), "Download/a.txt");
        assertEquals(false, LollipopFileUtils.isOnExternalStorage(RuntimeEnvironment.getApplication(), internal));
    }

    /**
     * A USB stick (OTG), the folder usb-stick served as volume 1234-5678, the only storage root; its
     * mount point cannot be reached by plain file access (its parent is a file).
     */
    private static File otgStick(BrowserScreen screen) throws Exception {
        File usb = new File(screen.root.getParentFile(), "usb-stick");
        usb.mkdirs();
        // volumes is written as a file, so the root volumes/1234-5678 is a path no plain file call
        // can reach; only DeviceDocuments, given the same id, maps it to usb.
        File volumes = BrowserScreen.write(new File(screen.root.getParentFile(), "volumes"), "");
        AppSettings.storageRoots.clear();
        AppSettings.storageRoots.add(new File(volumes, "1234-5678"));
        DeviceDocuments.install("1234-5678", usb);
        return usb;
    }
}
