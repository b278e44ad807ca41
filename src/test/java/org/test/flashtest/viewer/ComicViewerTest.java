/*
 * Tests the comic viewer. Before each test, three solid pages (red, green, blue) are written into
 * a "comic" folder. The tests expect these pages in that order. open starts the viewer with the
 * "imagepath" extra and returns once the current page has a drawable. shown finds the current
 * page's image through the pager's adapter, and page reads the "(n/total)" counter. turn taps the
 * right-hand area and lets a second of device time pass before waiting for the next page. The
 * history checks depend on the double back press that closes the viewer, after which a reopen must
 * land on the saved page or, once the setting is off, on page one.
 */
package org.test.flashtest.viewer;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import org.dalvero.zippertools.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.test.flashtest.StartPageActivity;
import org.test.flashtest.archive.ExtractTest;
import org.test.flashtest.viewer.comic.ComicViewerFastActivity;
import org.test.flashtest.viewer.comic.ComicViewerPreference;
import org.test.flashtest.viewer.comic.imgfastloader.ImageFragment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The comic viewer as the file browser's "comic viewer" item opens it (the "imagepath" extra): pages
 * from a folder and from a zip, the page history kept in its database, and its settings screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ComicViewerTest {
    /**
     * This folder is made fresh by the setup. The zip and rar files are written into its parent,
     * which keeps them out of the folder that the folder tests open.
     */
    private File dir;

    @Before
    public void pages() throws Exception {
        dir = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "comic");
        dir.mkdirs();
        ImageViewerTest.png(dir, "01.png", Color.RED, 100, 150);
        ImageViewerTest.png(dir, "02.png", Color.GREEN, 100, 150);
        ImageViewerTest.png(dir, "03.png", Color.BLUE, 100, 150);
    }

    /**
     * Only the path is passed. It is the same extra for a folder, a zip or a rar. The wait fails
     * with "timed out" if no page image appears within ten seconds.
     */
    static ComicViewerFastActivity open(File path) throws Exception {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ComicViewerFastActivity.class);
        i.putExtra("imagepath", path.getPath());
        ComicViewerFastActivity comic = Robolectric.buildActivity(ComicViewerFastActivity.class, i).setup().visible().get();
        ImageViewerTest.waitFor(() -> shown(comic) != null && shown(comic).getDrawable() != null);
        return comic;
    }

    static android.widget.ImageView shown(ComicViewerFastActivity comic) {
        ViewPager pager = comic.findViewById(R.id.galleryPager);
        // A missing adapter means the pages are not listed yet. Returning null lets the waiting
        // loops retry instead of failing.
        if (pager.getAdapter() == null) return null;
        Object f = ((android.support.v4.app.FragmentStatePagerAdapter) pager.getAdapter()).instantiateItem(pager, pager.getCurrentItem());
        // Any fragment of another type counts as "no page shown".
        return f instanceof ImageFragment ? ((ImageFragment) f).getActiveView() : null;
    }

    static String page(ComicViewerFastActivity comic) {
        return ((TextView) comic.findViewById(R.id.pageTv)).getText().toString();
    }

    static void turn(ComicViewerFastActivity comic) throws Exception {
        comic.findViewById(R.id.rightBtnLayout).performClick();
        // Moving the device clock one second lets delayed paging work run. The wait then makes
        // sure the new page has its drawable before the counter is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ImageViewerTest.waitFor(() -> shown(comic) != null && shown(comic).getDrawable() != null);
    }

    @Test
    public void readsAFolderPageByPage() throws Exception {
        ComicViewerFastActivity comic = open(dir);
        assertEquals("(1/3)", page(comic));
        assertEquals(Color.RED, ImageViewerTest.colorAt(shown(comic), 0.5f, 0.5f));
        turn(comic);
        assertEquals("(2/3)", page(comic));
        assertEquals(Color.GREEN, ImageViewerTest.colorAt(shown(comic), 0.5f, 0.5f));
    }

    @Test
    public void readsAZipAndReturnsToTheLastPage() throws Exception {
        File zip = new File(dir.getParentFile(), "book.cbz");
        // The stream is closed by the try block before open reads the file, so the archive is
        // complete on disk. The pages are p1.png (yellow) and p2.png (magenta), both 60×80.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (int p = 1; p <= 2; p++) {
                Bitmap b = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
                b.eraseColor(p == 1 ? Color.YELLOW : Color.MAGENTA);
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                // The quality argument is ignored for lossless PNG.
                b.compress(Bitmap.CompressFormat.PNG, 100, png);
                out.putNextEntry(new ZipEntry("p" + p + ".png"));
                out.write(png.toByteArray());
            }
        }
        ComicViewerFastActivity comic = open(zip);
        assertEquals("(1/2)", page(comic));
        assertEquals(Color.YELLOW, ImageViewerTest.colorAt(shown(comic), 0.5f, 0.5f));
        turn(comic);
        assertEquals("(2/2)", page(comic));
        assertEquals(Color.MAGENTA, ImageViewerTest.colorAt(shown(comic), 0.5f, 0.5f));
        comic.onBackPressed();
        comic.onBackPressed();                 // twice closes, after saving the page
        // The viewer must be finishing before it is reopened; otherwise the saved page would not
        // yet be recorded.
        ImageViewerTest.waitFor(comic::isFinishing);

        ComicViewerFastActivity again = open(zip);
        // The reopened book starts on page 2, the page it was closed on.
        assertEquals("(2/2)", page(again));

        // the history list holds the book; picking it opens it again
        shadowOf(again).clickMenuItem(R.id.menu_history_list);
        Dialog history = ShadowDialog.getLatestDialog();
        ListView list = history.findViewById(R.id.list);
        // The list fills in the background. Waiting for exactly one row shows the book was
        // recorded once, even though it was opened twice.
        ImageViewerTest.waitFor(() -> list.getChildCount() == 1);
        assertEquals(zip.getAbsolutePath(), ((TextView) list.getChildAt(0).findViewById(R.id.bookmarkFolder)).getText().toString());
        // Picking the entry reopens the book and closes the history dialog.
        list.performItemClick(null, 0, 0);
        assertFalse(history.isShowing());
    }

    /** A rar comic opens through the 7-Zip library, which runs in the legacy graphics mode. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    public void readsARar() throws Exception {
        File cbr = new File(dir.getParentFile(), "book.cbr");
        // ExtractTest.storedRar builds a rar holding one entry, p1.png, whose bytes are those of
        // the red page.
        Files.write(cbr.toPath(), ExtractTest.storedRar("p1.png", Files.readAllBytes(new File(dir, "01.png").toPath())));
        // Under the legacy graphics mode only the page counter is checked, not the drawn colour.
        assertEquals("(1/1)", page(open(cbr)));
    }

    @Test
    public void settingsTurnOffReturningToTheLastPage() throws Exception {
        ComicViewerFastActivity comic = open(dir);
        shadowOf(comic).clickMenuItem(R.id.menu_setting);
        Intent settings = shadowOf(comic).getNextStartedActivity();
        assertEquals(ComicViewerPreference.class.getName(), settings.getComponent().getClassName());
        ComicViewerPreference screen = Robolectric.buildActivity(ComicViewerPreference.class, settings).setup().visible().get();
        ListView items = screen.getListView();
        int at = -1;
        // The position is found by preference key instead of a fixed index, so any rows placed
        // before this one do not matter.
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            Object item = items.getAdapter().getItem(i);
            if (item instanceof Preference && "pref_cv_move_lastpos".equals(((Preference) item).getKey())) at = i;
        }
        // The setting starts ticked, so returning to the last page is on by default.
        assertTrue(((CheckBoxPreference) items.getAdapter().getItem(at)).isChecked());
        items.performItemClick(null, at, at);                   // the user unticks it
        // The click writes the new value to the default shared preferences. Passing true as the
        // fallback means a missing key would also fail this check.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(screen).getBoolean("pref_cv_move_lastpos", true));

        turn(comic);
        assertEquals("(2/3)", page(comic));
        comic.onBackPressed();
        comic.onBackPressed();
        ImageViewerTest.waitFor(comic::isFinishing);
        // Even though the viewer was closed on page 2, it now opens on page 1.
        assertEquals("(1/3)", page(open(dir)));               // no longer returns to page 2
    }
}
