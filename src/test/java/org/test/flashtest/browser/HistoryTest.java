/*
 * Covers HistoryActivity's two lists and the download folder picker. The first test opens a pdf
 * through the browser and finds it in the history. It reopens the pdf, jumps back to its folder
 * and then checks the page of files recently added to the media store. The picker tests walk into
 * folders, create one and read back the chosen path, and also start the picker with no folder at
 * all.
 */
package org.test.flashtest.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import org.dalvero.zippertools.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.test.flashtest.Device;
import org.test.flashtest.DeviceMediaStore;
import org.test.flashtest.browser.download.DownloadSelectFolderActivity;
import org.test.flashtest.settings.ImageItem;

import java.io.File;

/** History of opened files and folders (HistoryActivity) and the download-folder picker. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    @Test
    public void openedAndRecentFiles() throws Exception {
        BrowserScreen screen = new BrowserScreen();
        File pdf = BrowserScreen.write(new File(screen.root, "docs/d.pdf"), "%PDF");
        File photo = BrowserScreen.write(new File(screen.root, "new.jpg"), "jpg");
        // Only the photo is registered with the fake media store, so only it should show on the
        // recent page.
        DeviceMediaStore.install().add(photo, MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
        screen.open();
        screen.click("docs");
        screen.waitLoaded();
        screen.click("d.pdf");
        // Clears the view intent of this first open, so the next getNextStartedActivity returns
        // the one started from the history.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();

        screen.toolbar(12);
        Device.settle();
        // The cast shows that toolbar entry 12 brings up HistoryActivity inside ScrollMain.
        HistoryActivity history = (HistoryActivity) screen.main.getCurrentActivity();
        // Only the opened pdf is listed; entering docs added no row.
        assertEquals(1, history.historyList.getAdapter().getCount());
        assertEquals(pdf.getPath(), ((ImageItem) history.historyList.getAdapter().getItem(0)).path);

        // opening it again from the history
        history.historyList.performItemClick(null, 0, 0);
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("application/pdf", view.getType());

        // "Open file location" goes back to the browser, at the file's folder
        history.historyList.getOnItemLongClickListener().onItemLongClick(history.historyList, null, 0, 0);
        BrowserScreen.pick("Open file location");
        screen.waitLoaded();
        // The browser lands in docs, the pdf's folder.
        assertEquals(pdf.getParentFile(), screen.browser().currentDir);

        screen.toolbar(12);
        Device.settle();
        // the other page: files recently added to the device's media store
        history.findViewById(R.id.recentlyFileListSelBtn).performClick();
        Device.settle();
        // Device.find looks up the ListView inside the page the switcher now shows.
        ListView recent = Device.find(history.<ViewSwitcher>findViewById(R.id.viewswitcher).getCurrentView(), ListView.class);
        assertEquals(1, recent.getAdapter().getCount());
        assertEquals(photo.getPath(), ((ImageItem) recent.getAdapter().getItem(0)).path);
    }

    @Test
    public void downloadFolderPicker() throws Exception {
        BrowserScreen screen = new BrowserScreen();
        new File(screen.root, "docs").mkdirs();
        Device.prepare();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DownloadSelectFolderActivity.class);
        intent.putExtra("extra_current_folder", screen.root.getAbsolutePath());
        DownloadSelectFolderActivity picker = Robolectric.buildActivity(DownloadSelectFolderActivity.class, intent).setup().visible().get();
        Device.settle();
        ListView folders = picker.findViewById(R.id.fileListView);
        // Position 1 holds docs, as the folder name check below confirms.
        folders.performItemClick(null, 1, 1);
        Device.settle();
        assertEquals("docs", picker.<TextView>findViewById(R.id.currentFolderNameTv).getText().toString());

        picker.findViewById(R.id.createFolderBtn).performClick();
        BrowserScreen.answer("downloads", android.R.id.button1);
        Device.settle();
        int made = 0;
        // Walks to the new downloads row; if the row is missing, getItem runs past the end and the
        // test fails.
        while (!((FileItem) folders.getAdapter().getItem(made)).name.equals("downloads")) {
            made++;
        }
        folders.performItemClick(null, made, made);
        Device.settle();
        picker.findViewById(R.id.copyOkBtn).performClick();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The picker returns the absolute path of the chosen folder under extra_selected_folder.
        assertEquals(new File(screen.root, "docs/downloads").getAbsolutePath(),
                shadowOf(picker).getResultIntent().getStringExtra("extra_selected_folder"));
    }

    /** Started without a folder, the picker closes at once; destroying it must not crash. */
    @Test
    public void downloadFolderPickerWithoutFolder() {
        // Only create runs, and with no extra_current_folder the picker is already finishing by
        // then.
        ActivityController<DownloadSelectFolderActivity> picker = Robolectric.buildActivity(DownloadSelectFolderActivity.class).create();
        assertTrue(picker.get().isFinishing());
        picker.destroy();
    }
}
