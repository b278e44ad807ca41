/*
 * Exercises the search tab reached from ScrollMain. One test runs a name search whose result opens
 * the browser at the folder. Another runs a text search whose hit opens LargeTextFileViewer with
 * the word highlighted, and a third opens the viewer on one very long line. Robolectric only
 * records started activities, so each test builds the next activity from the recorded intent and
 * settles the device before reading its lists.
 */
package org.test.flashtest.browser;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.dalvero.zippertools.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.test.flashtest.Device;
import org.test.flashtest.browser.stringsearch.GrepView;
import org.test.flashtest.browser.stringsearch.LargeTextFileViewer;
import org.test.flashtest.mediafiles.fullsearch.TextSearchOnLocalFileActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Search by name (SearchActivity, the search tab) and search text inside files. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Test
    public void searchByNameAndOpenTheFolder() throws Exception {
        BrowserScreen screen = new BrowserScreen();
        BrowserScreen.write(new File(screen.root, "docs/report.txt"), "x");
        BrowserScreen.write(new File(screen.root, "notes.txt"), "y");
        SearchActivity search = openSearchTab(screen);

        search.findViewById(R.id.fileSearchSelButton).performClick();
        // Results appear after settling, with no button press; "doc" matches the docs folder but
        // neither report.txt nor notes.txt.
        search.<EditText>findViewById(R.id.searchEd).setText("doc");
        Device.settle();
        assertEquals(1, search.adapter.getCount());
        assertEquals(new File(screen.root, "docs").getPath(), search.adapter.getItem(0).path);

        search.listView.performItemClick(null, 0, 0);
        Device.settle();
        FileBrowserActivity browser = screen.browser();
        // Tapping the folder hit switches to the browser inside that folder.
        assertEquals(new File(screen.root, "docs"), browser.currentDir);
    }

    @Test
    public void searchTextInsideFiles() throws Exception {
        BrowserScreen screen = new BrowserScreen();
        BrowserScreen.write(new File(screen.root, "docs/report.txt"), "alpha\nthe Needle here\nomega");
        BrowserScreen.write(new File(screen.root, "notes.txt"), "nothing");
        // The bin file holds the word too, yet the result count below is one.
        BrowserScreen.write(new File(screen.root, "needle.bin"), "needle");
        SearchActivity search = openSearchTab(screen);

        search.findViewById(R.id.textSearchSelButton).performClick();
        search.<EditText>findViewById(R.id.stringInputEdit).setText("needle");
        search.findViewById(R.id.stringSearchBtn).performClick();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity results = Robolectric.buildActivity(TextSearchOnLocalFileActivity.class, intent).setup().visible().get();
        Device.settle();
        GrepView grep = results.findViewById(R.id.DicView01);
        // One hit, the line from report.txt, found even though its case differs from the query.
        assertEquals(1, grep.getAdapter().getCount());
        assertEquals("the Needle here", ((TextView) grep.getAdapter().getView(0, null, grep).findViewById(R.id.contentTv)).getText().toString());

        grep.performItemClick(null, 0, 0);
        intent = shadowOf(results).getNextStartedActivity();
        // Tapping the hit starts the viewer, built here from the intent the results screen
        // recorded.
        LargeTextFileViewer viewer = Robolectric.buildActivity(LargeTextFileViewer.class, intent).setup().visible().get();
        Device.settle();
        ListView lines = viewer.findViewById(R.id.listView);
        // All three lines of report.txt are listed, and row 1 is the matching line.
        assertEquals(3, lines.getAdapter().getCount());
        CharSequence line = ((TextView) lines.getAdapter().getView(1, null, lines)).getText();
        BackgroundColorSpan[] marks = ((Spanned) line).getSpans(0, line.length(), BackgroundColorSpan.class);
        // The background span covers the found word in the file's own case, "Needle".
        assertEquals("Needle", line.subSequence(((Spanned) line).getSpanStart(marks[0]), ((Spanned) line).getSpanEnd(marks[0])).toString());
    }

    /** A found file of one long line of Korean text: the viewer shows the line whole. */
    @Test
    public void viewsOneLongLineOfWideCharacters() throws Exception {
        StringBuilder text = new StringBuilder();
        // 200 copies of seven Hangul syllables make one line of 1400 characters, 4200 bytes in
        // UTF-8, with no line break.
        for (int i = 0; i < 200; i++) {
            text.append("가나다라마바사");
        }
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "wide.txt");
        Files.write(file.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LargeTextFileViewer.class)
                .putExtra("path", file.getPath()).putExtra("query", "마바").putExtra("line", 1);
        LargeTextFileViewer viewer = Robolectric.buildActivity(LargeTextFileViewer.class, intent).setup().visible().get();
        Device.settle();
        ListView lines = viewer.findViewById(R.id.listView);
        // A single row holds the full text, so the line is not split.
        assertEquals(1, lines.getAdapter().getCount());
        assertEquals(text.toString(), ((TextView) lines.getAdapter().getView(0, null, lines)).getText().toString());
    }

    /** The search tab of ScrollMain's toolbar; its one-time media search notice is confirmed. */
    private static SearchActivity openSearchTab(BrowserScreen screen) throws Exception {
        screen.open();
        screen.toolbar(11);
        Device.settle();
        BrowserScreen.answer(null, android.R.id.button1);
        // The cast shows that toolbar entry 11 brings up SearchActivity inside ScrollMain.
        return (SearchActivity) screen.main.getCurrentActivity();
    }
}
