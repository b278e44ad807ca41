/*
 * Writes files of known sizes into the emulated external storage, opens the storage status screen
 * with the intent the start page's tool sends, and checks the used and free summary and the folder
 * rows. The list is then driven like a file browser: a row click goes into that folder and a back
 * press returns to the root. Device.settle runs after each step so the screen's queued work has
 * finished before anything is read.
 */
package org.test.flashtest.sdcardstatus;

import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import org.dalvero.zippertools.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.test.flashtest.Device;
import org.test.flashtest.sdcardstatus.ui.SDCardStatusActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import trashcan.StartScreens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Storage status, from the start page. */
@RunWith(RobolectricTestRunner.class)
public class StorageStatusTest {

    @Test
    public void showsUsedAndFreeSpaceAndTheLargestFoldersFirst() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        // Movies gets 30000 + 20000 = 50000 bytes in total, which is more than note.txt's 40000
        // and Music's 10000, so the expected order by size is Movies, note.txt, Music.
        fill(new File(root, "Movies/a.bin"), 30000);
        fill(new File(root, "Movies/deep/b.bin"), 20000);
        fill(new File(root, "Music/c.bin"), 10000);
        fill(new File(root, "note.txt"), 40000);
        StartScreens screens = new StartScreens();
        Intent intent = screens.click(R.id.sdcarduse_tv, SDCardStatusActivity.class);
        SDCardStatusActivity screen = Robolectric.buildActivity(SDCardStatusActivity.class, intent).setup().visible().get();
        Device.settle();

        String info = ((TextView) screen.findViewById(R.id.storageInfoTv)).getText().toString();
        // The summary must read like "used: <a> / <b>" followed by four spaces and "Free: <c>";
        // the amounts themselves are not checked.
        assertTrue(info, info.matches("used: .+ / .+ {4}Free: .+"));
        ListView list = (ListView) screen.findViewById(R.id.list);
        // Sizes are shown in kB of 1000 bytes, so Movies' 50000 bytes read as "50.00 kB".
        assertTrue(row(list, 0), row(list, 0).startsWith("Movies | 50.00 kB in 3 files"));
        assertTrue(row(list, 1), row(list, 1).startsWith("note.txt | 40.00 kB"));
        assertTrue(row(list, 2), row(list, 2).startsWith("Music | 10.00 kB in 1 file"));

        list.performItemClick(null, 0, 0); // into the largest folder
        Device.settle();
        assertEquals(new File(root, "Movies").getAbsolutePath(), ((TextView) screen.findViewById(R.id.pathTv)).getText().toString());
        // Inside Movies there are three rows: the ".." parent entry, the file a.bin and the folder
        // deep.
        assertEquals(3, list.getAdapter().getCount());
        assertTrue(row(list, 0), row(list, 0).startsWith(".."));
        assertTrue(row(list, 1), row(list, 1).startsWith("a.bin | 30.00 kB"));
        assertTrue(row(list, 2), row(list, 2).startsWith("deep | 20.00 kB in 1 file"));

        screen.onBackPressed(); // back up to the storage root
        Device.settle();
        assertEquals(root.getAbsolutePath(), ((TextView) screen.findViewById(R.id.pathTv)).getText().toString());
        assertTrue(row(list, 0), row(list, 0).startsWith("Movies"));
    }

    /**
     * Builds the row's view fresh from the adapter with no view to reuse, then Device.texts
     * gathers the texts shown in it.
     */
    private static String row(ListView list, int position) {
        return Device.texts(list.getAdapter().getView(position, null, list));
    }

    /**
     * Creates any missing parent folders, then writes size zero bytes, so the file's length equals
     * size.
     */
    static void fill(File file, int size) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
    }
}
