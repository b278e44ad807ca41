/*
 * Opens the main screen on a work folder and picks the file system root from the locations dialog.
 * The browser is opened once on that folder and finished. The main screen is then built with
 * browserroot and startpath extras pointing at the folder. Once its current activity is a file
 * browser, the test clicks the folder tree panel, then its title bar, then the first disk row.
 */
package org.test.flashtest.browser.dialog;

import static org.junit.Assert.assertEquals;
import static org.test.flashtest.browser.dialog.BrowserSteps.*;

import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;

import org.dalvero.zippertools.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.test.flashtest.ScrollMain;
import org.test.flashtest.browser.FileBrowserActivity;

import java.io.File;

/** The title of ScrollMain's folder tree opens the locations dialog (ShortcutDialog); a pick opens that folder. */
@RunWith(RobolectricTestRunner.class)
public class ShortcutTest {

    @Test
    public void pickLocation() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "work");
        dir.mkdirs();
        open(dir).finish(); // the device as the browser finds it
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScrollMain.class);
        intent.putExtra("browserroot", dir.getAbsolutePath());
        intent.putExtra("startpath", dir.getAbsolutePath());
        // setup and visible take the activity through create, start and resume and attach its
        // window, so clicks reach its views.
        ScrollMain main = Robolectric.buildActivity(ScrollMain.class, intent).setup().visible().get();
        // The main screen hosts the browser as its current activity, which may appear only after
        // the looper has run.
        waitFor(() -> main.getCurrentActivity() instanceof FileBrowserActivity);
        main.findViewById(R.id.folderTreeLayout).performClick();
        idle();
        main.findViewById(R.id.titlebarLayout).performClick();
        ListView locations = latestDialog().findViewById(R.id.shortcutList);
        locations.performItemClick(null, 1, 1); // row 0 is the "Disk" header, row 1 is "/"
        FileBrowserActivity browser = (FileBrowserActivity) main.getCurrentActivity();
        // Picking the row moves the current browser to the file system root.
        waitFor(() -> new File("/").equals(browser.currentDir));
    }
}
