/*
 * Robolectric tests for the help screens and for the guides the file browser shows the first time
 * an action is used, with custom tab shadows installed. The first test walks from the start page's
 * help menu item to the help index and on to one detail page, under the Korean locale. The others
 * go through openBrowser, which deletes the guide marker files under StoragePaths.rootDir, writes
 * a small zip into external storage and opens ScrollMain on that folder. A guide's first showing
 * creates its marker file, and while that file exists the second tap in
 * archiveTapShowsTheExtractGuideOnce starts no guide.
 */
package help;

import android.content.Intent;
import android.os.Environment;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import org.dalvero.zippertools.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.test.flashtest.Device;
import org.test.flashtest.ScrollMain;
import org.test.flashtest.StartPageActivity;
import org.test.flashtest.browser.FileBrowserActivity;
import org.test.flashtest.browser.TabShadows;
import org.test.flashtest.pref.StoragePaths;
import org.test.flashtest.tutorial.zipfileguide.HelpUseGuideAct;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The help (start page menu, Korean), its pages, and the guides that the file browser shows once. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TabShadows.Sandbox.class, TabShadows.Embedded.class})
public class HelpTest {

    @Test
    @Config(qualifiers = "ko")
    public void helpIndexOpensItsPages() throws Exception {
        Device.prepare();
        StartPageActivity start = Robolectric.buildActivity(StartPageActivity.class).setup().visible().get();
        Device.settle();
        // The help entry is looked up on the toolbar's menu and must be visible there before it is
        // clicked.
        Menu menu = ((android.support.v7.widget.Toolbar) start.findViewById(R.id.toolBar)).getMenu();
        assertTrue(menu.findItem(R.id.menu_help).isVisible());
        shadowOf(start).clickMenuItem(R.id.menu_help);
        Intent intent = shadowOf(start).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), intent.getComponent().getClassName());

        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
        Device.settle();
        ExpandableListView index = help.findViewById(R.id.listview);
        // The index is an expandable list with three groups.
        assertEquals(3, index.getExpandableListAdapter().getGroupCount());
        // Group 1, child 1; the id argument is unused by the assertions, which only check the
        // started page.
        help.onChildClick(index, null, 1, 1, 0); // archives: extracting
        Intent page = shadowOf(help).getNextStartedActivity();
        assertEquals(HelpDetailActivity.class.getName(), page.getComponent().getClassName());

        HelpDetailActivity detail = Robolectric.buildActivity(HelpDetailActivity.class, page).setup().get();
        assertFalse(detail.isFinishing());
        // The title is asserted in the Korean locale set by the qualifier.
        assertEquals("압축 풀기", detail.getTitle().toString());
        ViewGroup content = detail.findViewById(R.id.content_layout);
        assertEquals(5, content.getChildCount()); // text, text, divider, text, text
        // Child 1 is the second text of the page, as laid out in the comment above.
        assertTrue(((TextView) content.getChildAt(1)).getText().toString().contains("EUC-KR"));
    }

    @Test
    @Config(qualifiers = "ko")
    public void archiveTapShowsTheExtractGuideOnce() throws Exception {
        FileBrowserActivity browser = openBrowser();
        Device.tapRow(browser, "photos.zip");
        Intent guide = shadowOf(browser).getNextStartedActivity();
        assertEquals(HelpUseGuideAct.class.getName(), guide.getComponent().getClassName());
        assertText(guide, "압축 파일 풀기");
        // The marker file records that the extract guide has been shown.
        assertTrue(new File(StoragePaths.rootDir, ".unzipExplain").exists());

        Device.tapRow(browser, "photos.zip"); // the second time the extract dialog opens
        // With the marker present, the second tap starts no activity.
        assertEquals(null, shadowOf(browser).getNextStartedActivity());
    }

    @Test
    public void moveShowsTheMoveGuideOnce() throws Exception {
        FileBrowserActivity browser = openBrowser();
        ListView list = browser.findViewById(R.id.list);
        // Simulates a drop onto the zip's row, which opens a popup whose move item is picked next.
        browser.onItemDropped(Device.indexOf(list, "photos.zip"));
        Device.settle();
        Device.pick(browser.getString(R.string.popup_menitem_move));
        Intent guide = shadowOf(browser).getNextStartedActivity();
        assertEquals(HelpUseGuideAct.class.getName(), guide.getComponent().getClassName());
        assertText(guide, "Moving files");
        assertTrue(new File(StoragePaths.rootDir, ".moveExplain").exists());
    }

    /** The guide shows its text, the tags made bold. */
    private static void assertText(Intent guide, String title) throws Exception {
        // Builds the guide activity from the captured intent and reads its body text.
        HelpUseGuideAct act = Robolectric.buildActivity(HelpUseGuideAct.class, guide).setup().get();
        Device.settle();
        CharSequence body = ((TextView) act.findViewById(R.id.body)).getText();
        // The body must open with the title on its own line.
        assertTrue(body.toString(), body.toString().startsWith(title + "\n"));
        // No literal tag remains in the text, so the markup has been turned into styling.
        assertFalse(body.toString().contains("<b>"));
        // Exactly one StyleSpan overlaps the title's range, i.e. the bold title.
        assertEquals(1, ((android.text.Spanned) body).getSpans(0, title.length(), android.text.style.StyleSpan.class).length);
    }

    private static FileBrowserActivity openBrowser() throws Exception {
        Device.prepare();
        // StoragePaths.rootDir keeps the first test's storage: the guides are not yet shown there
        new File(StoragePaths.rootDir, ".unzipExplain").delete();
        new File(StoragePaths.rootDir, ".moveExplain").delete();
        File storage = Environment.getExternalStorageDirectory();
        // The zip holds one entry, a.txt, containing the single byte 'a'.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(storage, "photos.zip")))) {
            zip.putNextEntry(new ZipEntry("a.txt"));
            zip.write('a');
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScrollMain.class);
        // Both extras point at external storage, so the browser's root and starting folder both
        // show photos.zip.
        intent.putExtra("browserroot", storage.getAbsolutePath());
        intent.putExtra("startpath", storage.getAbsolutePath());
        ScrollMain main = Robolectric.buildActivity(ScrollMain.class, intent).setup().visible().get();
        Device.settle();
        // The browser is the activity hosted inside ScrollMain, not ScrollMain itself.
        return (FileBrowserActivity) main.getCurrentActivity();
    }
}
