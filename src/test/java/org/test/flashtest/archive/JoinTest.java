/*
 * Robolectric tests of the file browser's join dialog, fed numbered part files written under a
 * "work" folder of external storage. The first taps the first part, checks which views the dialog
 * shows at first, confirms the join, and then checks both the follow-up offer and the joined
 * contents. The second starts a long join of large parts, cancels it once output appears, and
 * expects the partial output file to be removed.
 */
package org.test.flashtest.archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.test.flashtest.browser.dialog.BrowserSteps.*;

import android.app.Dialog;
import android.os.Environment;

import org.dalvero.zippertools.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.test.flashtest.browser.FileBrowserActivity;
import org.test.flashtest.browser.dialog.hjsplit.FileJoinDialog;

import java.io.File;
import java.nio.file.Files;

/** Tapping the first part of a split file (.001 with a .002 beside it) offers to join the parts. */
@RunWith(RobolectricTestRunner.class)
public class JoinTest {

    @Test
    public void joinParts() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "work");
        // The parts are expected to be appended in suffix order, so "first " + "second " + "third"
        // gives the "first second third" checked at the end.
        write(dir, "movie.txt.001", "first ");
        write(dir, "movie.txt.002", "second ");
        write(dir, "movie.txt.003", "third");
        FileBrowserActivity browser = open(dir);
        tap(browser, "movie.txt.001");
        Dialog join = latestDialog();
        // The class is compared exactly, so a subclass of FileJoinDialog would fail this check.
        assertEquals(FileJoinDialog.class, join.getClass());
        // only the question shows; the rename field and the progress are switched in later
        assertTrue(join.findViewById(R.id.joinOkBtn).isShown());
        assertFalse(join.findViewById(R.id.newNameEd).isShown());
        assertFalse(join.findViewById(R.id.progress).isShown());
        join.findViewById(R.id.joinOkBtn).performClick();
        // The joined name is the part name without its numeric suffix: "movie.txt.001" becomes
        // "movie.txt".
        File joined = new File(dir, "movie.txt");
        waitFor(() -> !join.isShowing());
        // it offers to open the joined file
        assertNotNull(find(latestDialog().getWindow().getDecorView(),
                String.format(string(R.string.msg_do_you_want_to_execute_joined_file), "movie.txt")));
        assertEquals("first second third", new String(Files.readAllBytes(joined.toPath()), "UTF-8"));
    }

    @Test
    public void cancelledJoinLeavesNoPartFile() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "work");
        dir.mkdirs();
        // 2 << 20 is 2,097,152 bytes (2 MiB) per part, so the 20 parts come to 40 MiB and the join
        // runs long enough to be cancelled.
        byte[] part = new byte[2 << 20];
        for (int i = 1; i <= 20; i++) {
            // %03d pads the index to three digits, giving disk.img.001 through disk.img.020.
            Files.write(new File(dir, String.format("disk.img.%03d", i)).toPath(), part);
        }
        FileBrowserActivity browser = open(dir);
        tap(browser, "disk.img.001");
        Dialog join = latestDialog();
        join.findViewById(R.id.joinOkBtn).performClick();
        File joined = new File(dir, "disk.img");
        // cancel while the first part is being copied
        long end = System.currentTimeMillis() + 20000;
        // The empty loop spins for at most 20 seconds of real time without idling the main looper,
        // so the length can only grow through work running off the main thread.
        while (joined.length() == 0 && System.currentTimeMillis() < end) {
        }
        join.findViewById(R.id.progressCancelBtn).performClick();
        // Passes only once the partially written output file has been deleted after the cancel.
        waitFor(() -> !joined.exists());
    }
}
