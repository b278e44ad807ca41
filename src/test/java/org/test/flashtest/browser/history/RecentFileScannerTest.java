/*
 * Checks the recent-files query against a media store filled row by row. Each add writes a
 * one-byte file and registers it with a media type. It then backdates the row's added and modified
 * times by the given seconds, and can delete the file so that the row outlives it. The single test
 * runs queryRecentFiles and checks which names come back and in what order.
 */
package org.test.flashtest.browser.history;

import android.content.ContentValues;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.test.flashtest.DeviceMediaStore;
import org.test.flashtest.settings.ImageItem;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.*;

/**
 * The rules of the recent files page (MeidaRecentFileListPage) over the media store: a week back,
 * media and documents only, newest first, files gone from the disk left out.
 */
@RunWith(RobolectricTestRunner.class)
public class RecentFileScannerTest {
    private final DeviceMediaStore store = DeviceMediaStore.install();
    private final File root = Environment.getExternalStorageDirectory();
    /**
     * Seconds since the epoch. Every age is measured from this one instant, so two files added
     * with the same age share a timestamp exactly.
     */
    private final long now = System.currentTimeMillis() / 1000;

    private File add(String name, int type, long secondsAgo, boolean keepFile) throws Exception {
        File file = new File(root, name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[] {1});
        long id = store.add(file, type);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Files.FileColumns.DATE_ADDED, now - secondsAgo);
        values.put(MediaStore.Files.FileColumns.DATE_MODIFIED, now - secondsAgo);
        // Selects the row by the id that store.add returned.
        store.update(null, values, "_id=?", new String[] {String.valueOf(id)});
        if (!keepFile) {
            // Deleted after registration, so the row stays in the store but the file is gone from
            // disk.
            file.delete();
        }
        return file;
    }

    @Test
    public void lastWeeksMediaAndDocumentsNewestFirst() throws Exception {
        add("DCIM/a.jpg", MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, 3600, true);
        add("DCIM/b.jpg", MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, 3600, true);     // the same second
        add("Music/s.mp3", MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO, 60, true);
        add("Download/r.pdf", MediaStore.Files.FileColumns.MEDIA_TYPE_NONE, 7200, true);
        add("Download/x.bin", MediaStore.Files.FileColumns.MEDIA_TYPE_NONE, 60, true);     // not a document
        add("DCIM/old.jpg", MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, 8 * 86400, true); // older than a week
        add("DCIM/gone.jpg", MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, 30, false);  // deleted since

        ArrayList<ImageItem> found = new ArrayList<>();
        new RecentFileScanner().queryRecentFiles(RuntimeEnvironment.getApplication(), new SimpleDateFormat("yyyy-MM-dd", Locale.US), found);
        List<String> names = new ArrayList<>();
        for (ImageItem item : found) {
            names.add(item.name);
        }
        // Four of the seven rows remain: s.mp3 (60 s), a.jpg and b.jpg (3600 s), then r.pdf (7200
        // s). x.bin, old.jpg at eight days and the deleted gone.jpg drop out.
        assertEquals(names.toString(), 4, names.size());
        assertEquals("s.mp3", names.get(0));
        // The two images share a timestamp, so only the pair in positions 1 and 2 is checked, not
        // their order.
        assertTrue(names.subList(1, 3).containsAll(java.util.Arrays.asList("a.jpg", "b.jpg")));
        assertEquals("r.pdf", names.get(3));
    }
}
