/*
 * Runs MediaFileListActivity under Robolectric over a media store seeded with eight small files,
 * then checks what its file list shows. Setup writes each file to external storage, registers it
 * with DeviceMediaStore and rewrites its DATE_MODIFIED, so that order by age is fixed. The kind
 * tests pass a MediaType through the intent, then read the folder rows, open one, and read its
 * files. The name test opens the search page and submits queries. Each test polls with waitFor
 * until the list has the expected row count before reading it, and TextSearchTest reuses waitFor.
 */
package org.test.flashtest.mediafiles;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.TextView;

import org.dalvero.zippertools.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.test.flashtest.Device;
import org.test.flashtest.DeviceMediaStore;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Files by kind, from the start page's photo, music, video and document buttons (MediaFileListActivity
 * with "media_type"), and by name, from its search menu ("go_search_page"), over the media store.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaFilesTest {
    /**
     * Replaced in every setup. add uses it to register the files and to rewrite their rows.
     */
    private DeviceMediaStore store;
    private File root;

    @Before
    public void files() throws Exception {
        Device.prepare();
        store = DeviceMediaStore.install();
        root = Environment.getExternalStorageDirectory();
        // The images get modification times 1000, 3000 and 2000 out of insertion order, so a
        // newest-first listing (new.jpg, mid.png, old.png) differs from the order they were added.
        add("DCIM/old.png", MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, 1000);
        add("DCIM/new.jpg", MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, 3000);
        add("DCIM/mid.png", MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, 2000);
        add("Music/song.mp3", MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO, 1000);
        // Four files of MEDIA_TYPE_NONE sit in one folder. The document test expects pdf, zip and
        // apk but not data.bin, even though data.bin is the newest at 4000.
        add("Download/report.pdf", MediaStore.Files.FileColumns.MEDIA_TYPE_NONE, 1000);
        add("Download/photos.zip", MediaStore.Files.FileColumns.MEDIA_TYPE_NONE, 2000);
        add("Download/game.apk", MediaStore.Files.FileColumns.MEDIA_TYPE_NONE, 3000);
        add("Download/data.bin", MediaStore.Files.FileColumns.MEDIA_TYPE_NONE, 4000);
    }

    private void add(String path, int type, long modified) throws Exception {
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        // The id returned here is the only handle to the new row, so the update below targets that
        // one row.
        long id = store.add(file, type);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Files.FileColumns.DATE_MODIFIED, modified);
        // Runs after add, so the row keeps the test's DATE_MODIFIED value rather than whatever add
        // stored. The "_id=?" selection limits the change to the row just added.
        store.update(null, values, "_id=?", new String[] {String.valueOf(id)});
    }

    /**
     * Polls for up to 10 s, roughly every 20 ms. Each round sleeps the test thread so that
     * background work can run, then advances the main looper 20 ms so posted callbacks and list
     * updates take effect. The deadline is checked only while done is false, so a condition met
     * late still passes.
     */
    static void waitFor(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /**
     * Reads only the child views currently laid out, not the adapter, and skips children without a
     * file_name view. It returns the names on screen, in their on-screen order.
     */
    private static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.file_name);
            if (name != null) names.add(name.getText().toString());
        }
        return names;
    }

    /**
     * The extra carries the enum's ordinal, so it depends on MediaType's declaration order.
     * setup().visible() takes the activity through create, start and resume, and attaches its
     * window so the list lays out.
     */
    private MediaFileListActivity openKind(MediaFilesFragment.MediaType kind) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MediaFileListActivity.class);
        intent.putExtra("media_type", kind.ordinal());
        return Robolectric.buildActivity(MediaFileListActivity.class, intent).setup().visible().get();
    }

    @Test
    public void photosByFolderThenNewestFirst() throws Exception {
        MediaFileListActivity screen = openKind(MediaFilesFragment.MediaType.Photo);
        RecyclerView list = screen.findViewById(R.id.fileListRv);
        // All three images are in DCIM, so the first level shows a single folder row.
        waitFor(() -> names(list).size() == 1);
        assertEquals("DCIM", names(list).get(0));
        assertEquals("3", ((TextView) list.getChildAt(0).findViewById(R.id.file_size)).getText().toString());
        // Opening the folder lists its files newest first by DATE_MODIFIED: 3000, 2000, 1000.
        list.getChildAt(0).performClick();
        waitFor(() -> names(list).size() == 3);
        assertEquals(java.util.Arrays.asList("new.jpg", "mid.png", "old.png"), names(list));
    }

    @Test
    public void documentsHoldArchivesAndApks() throws Exception {
        MediaFileListActivity screen = openKind(MediaFilesFragment.MediaType.Document);
        RecyclerView list = screen.findViewById(R.id.fileListRv);
        // The four Download files collapse into one folder row.
        waitFor(() -> names(list).size() == 1);
        list.getChildAt(0).performClick();
        waitFor(() -> names(list).size() == 3);
        // Newest first: game.apk (3000), photos.zip (2000), report.pdf (1000). data.bin (4000)
        // would head the list if it were included.
        assertEquals(java.util.Arrays.asList("game.apk", "photos.zip", "report.pdf"), names(list));   // not data.bin
    }

    @Test
    public void findsFilesByName() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MediaFileListActivity.class);
        // With this extra the activity opens its name-search page instead of a kind list.
        intent.putExtra("go_search_page", true);
        MediaFileListActivity screen = Robolectric.buildActivity(MediaFileListActivity.class, intent).setup().visible().get();
        // The search field can appear after the activity starts, so the test waits for it before
        // using it.
        waitFor(() -> screen.findViewById(R.id.search_src_text) != null);
        // search_src_text is the SearchView's inner text field. Four getParent steps climb from it
        // to the SearchView, so this cast depends on how SearchView nests its views.
        SearchView search = (SearchView) ((View) screen.findViewById(R.id.search_src_text).getParent().getParent().getParent().getParent());
        // Submitting "s" matches only photos.zip and song.mp3, the two seeded names that contain
        // an "s".
        search.setQuery("s", true);
        RecyclerView list = screen.findViewById(R.id.fileListRv);
        waitFor(() -> names(list).size() > 0);
        assertEquals(java.util.Arrays.asList("photos.zip", "song.mp3"), names(list));
        // A second submit replaces the earlier results, and "song" leaves one row.
        search.setQuery("song", true);
        waitFor(() -> names(list).size() == 1);
        assertEquals("song.mp3", names(list).get(0));
    }
}
