/*
 * Robolectric tests of the archive preview opened from the file browser's long-press menu. Helpers
 * open the preview and wait for its list, read each row's FileEntry path, and check one entry and
 * extract it through the confirmation dialog. Separate tests cover a 7z archive built by
 * ArchiveCreator and a split zip built by zip4j; each extracts c.txt and reads it back from Temp
 * under external storage. A third test uses a fake alz file and expects an empty listing.
 */
package org.test.flashtest.archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.test.flashtest.browser.dialog.BrowserSteps.*;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.widget.ListView;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;

import org.dalvero.zippertools.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.test.flashtest.browser.FileBrowserActivity;
import org.test.flashtest.browser.dialog.entries.FileEntry;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/** Preview an archive from the file browser (long-press, the see-contents entry), then extract chosen entries. */
@RunWith(RobolectricTestRunner.class)
public class PreviewTest {

    /**
     * Every test shares this folder, and it is created on each call, so callers need not prepare
     * it.
     */
    static File dir() {
        File dir = new File(Environment.getExternalStorageDirectory(), "work");
        dir.mkdirs();
        return dir;
    }

    /** Opens the preview of the archive and waits for its list of entries. */
    static Dialog preview(File archive, int listId) throws Exception {
        FileBrowserActivity browser = open(archive.getParentFile());
        longPress(browser, archive.getName());
        menu(string(R.string.popup_menitem_see_content_zip));
        Dialog preview = latestDialog();
        // The wait ends only when the list has at least one row, so an archive that lists nothing
        // would time out here; alzWithoutLibrary opens its preview by hand for that reason.
        waitFor(() -> ((ListView) preview.findViewById(listId)).getCount() > 0);
        return preview;
    }

    static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // Each row's item is a FileEntry, and folder entries keep their trailing slash, as
            // "docs/" shows in sevenZip.
            names.add(((FileEntry) list.getItemAtPosition(i)).path);
        }
        return names;
    }

    static int row(ListView list, String path) {
        // Returns -1 when the path is not in the list.
        return names(list).indexOf(path);
    }

    /** Long-press to check the entry, then the extract button, then yes in the confirmation. */
    static void extractChecked(Dialog preview, ListView list, String path, int okId) {
        int row = row(list, path);
        // Calls the long-click listener directly, with a null view and the row index as both
        // position and id.
        list.getOnItemLongClickListener().onItemLongClick(list, null, row, row);
        idle();
        preview.findViewById(okId).performClick();
        // The latest dialog is taken to be the confirmation that the extract button opened.
        AlertDialog confirm = (AlertDialog) latestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void sevenZip() throws Exception {
        write(dir(), "src/docs/b.txt", "b");
        write(dir(), "src/c.txt", "see");
        ArchiveCreator creator = new ArchiveCreator();
        File archive = new File(dir(), "s.7z");
        creator.checkNewArchive(archive.getPath());
        ArrayList<String> names = new ArrayList<>();
        names.add(new File(dir(), "src/docs").getPath());
        names.add(new File(dir(), "src/c.txt").getPath());
        // A return value of 0 is taken as success.
        assertEquals(0, creator.createSplitArchive(5, "", 0, names));

        Dialog preview = preview(archive, R.id.listview);
        ListView list = preview.findViewById(R.id.listview);
        // Entries are listed relative to the chosen items: the "src" prefix is gone, and the docs
        // folder and c.txt sit at the top level.
        assertEquals("[docs/, c.txt]", names(list).toString());
        extractChecked(preview, list, "c.txt", R.id.okBtn);
        // Extraction goes to Temp under external storage, not next to the archive.
        File out = new File(Environment.getExternalStorageDirectory(), "Temp/c.txt");
        waitFor(out::exists);
        assertEquals("see", new String(Files.readAllBytes(out.toPath()), "UTF-8"));
    }

    /** A split zip (a .z01 beside it) is previewed by zip4j. */
    @Test
    public void splitZip() throws Exception {
        byte[] noise = new byte[70000];
        // A fixed seed gives the same bytes on every run, and random bytes barely compress, so
        // 70,000 bytes overflow one 65,536-byte piece.
        new Random(1).nextBytes(noise);
        write(dir(), "src/c.txt", "see");
        Files.write(new File(dir(), "src/big.bin").toPath(), noise);
        ZipFile zip = new ZipFile(new File(dir(), "sp.zip"));
        ArrayList<File> files = new ArrayList<>();
        files.add(new File(dir(), "src/big.bin"));
        files.add(new File(dir(), "src/c.txt"));
        // zip4j's split flag with a 65,536-byte piece size writes the first piece as sp.z01 and
        // the last as sp.zip.
        zip.createZipFile(files, new ZipParameters(), true, 65536);
        assertTrue(new File(dir(), "sp.z01").exists());

        Dialog preview = preview(zip.getFile(), R.id.listview);
        ListView list = preview.findViewById(R.id.listview);
        assertEquals("[big.bin, c.txt]", names(list).toString());
        // Extraction waits until the rows have been laid out with a real height.
        waitFor(() -> list.getChildCount() > 0 && list.getChildAt(0).getHeight() > 0); // the rows are laid out
        extractChecked(preview, list, "c.txt", R.id.okBtn);
        File out = new File(Environment.getExternalStorageDirectory(), "Temp/c.txt");
        waitFor(out::exists);
        assertEquals("see", new String(Files.readAllBytes(out.toPath()), "UTF-8"));
    }

    /** No library reads alz here: the preview lists nothing, and says the archive is empty. */
    @Test
    public void alzWithoutLibrary() throws Exception {
        File archive = new File(dir(), "a.alz");
        // The three bytes "ALZ" are not a readable archive.
        Files.write(archive.toPath(), "ALZ".getBytes("UTF-8"));
        FileBrowserActivity browser = open(dir());
        longPress(browser, archive.getName());
        menu(string(R.string.popup_menitem_see_content_zip));
        Dialog preview = latestDialog();
        // Waits for the progress area to hide instead of for rows, because this listing is
        // expected to stay empty.
        waitFor(() -> !preview.findViewById(R.id.progressLayout).isShown()); // the listing is done
        assertTrue(preview.findViewById(R.id.emptyView).isShown());
        assertEquals(0, ((ListView) preview.findViewById(R.id.listview)).getCount());
    }
}
