/*
 * Drives the full-text search from the search page through to opening a hit, with three files
 * written under notes. Tapping the search fab and then the text-search fab starts
 * TextSearchOnLocalFileActivity2, which the test builds itself from the recorded intent. The test
 * fills the options dialog, then picks the FullSearchService intent out of the started services.
 * Robolectric only records that intent, so the test runs the service itself. It then waits until
 * the search is finished and two rows are shown, and checks the status text, that the service
 * stopped itself, and the rows. Last, clicking the a.txt row must start LargeTextFileViewer with
 * that file's path and line.
 */
package org.test.flashtest.mediafiles;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.widget.CheckBox;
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
import org.test.flashtest.DeviceMediaStore;
import org.test.flashtest.browser.stringsearch.LargeTextFileViewer;
import org.test.flashtest.mediafiles.fullsearch.TextSearchOnLocalFileActivity2;
import org.test.flashtest.mediafiles.fullsearch.searchmodule.FullSearchService;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The full-text search of the start page's search screen: its text search button opens the
 * options dialog, FullSearchService searches the files in the background, and a found line opens
 * its file at that line.
 */
@RunWith(RobolectricTestRunner.class)
public class TextSearchTest {

    @Test
    public void findsTextInFilesInTheBackground() throws Exception {
        Device.prepare();
        DeviceMediaStore.install();
        Application app = RuntimeEnvironment.getApplication();
        File dir = new File(Environment.getExternalStorageDirectory(), "notes");
        new File(dir, "sub").mkdirs();
        // "Needle" is capitalised on the second line. The expected row "a.txt(2)" and line extra 2
        // require a case-insensitive match and lines counted from 1.
        Files.write(new File(dir, "a.txt").toPath(), "first line\nthe Needle is here\nlast\n".getBytes("UTF-8"));
        // This file sits in a subfolder, and the expected "b.txt(1)" row requires the search to
        // descend into it.
        Files.write(new File(dir, "sub/b.txt").toPath(), "needle again\n".getBytes("UTF-8"));
        // This file holds the query too, yet only two result rows are expected.
        Files.write(new File(dir, "c.log").toPath(), "needle in a log\n".getBytes("UTF-8"));   // not a .txt

        Intent start = new Intent(app, MediaFileListActivity.class).putExtra("go_search_page", true);
        MediaFileListActivity search = Robolectric.buildActivity(MediaFileListActivity.class, start).setup().visible().get();
        search.findViewById(R.id.searchFab).performClick();
        // The started activity is only recorded, not launched, so it is fetched and built by hand
        // below.
        search.findViewById(R.id.textSearchFabLayout).performClick();
        Intent next = shadowOf(search).getNextStartedActivity();
        assertEquals(TextSearchOnLocalFileActivity2.class.getName(), next.getComponent().getClassName());

        TextSearchOnLocalFileActivity2 screen = Robolectric.buildActivity(TextSearchOnLocalFileActivity2.class, next).setup().visible().get();
        // The options dialog is shown as a fragment tagged "TextFileSearchDialog" and can be added
        // after setup returns, so the test waits for the tag.
        MediaFilesTest.waitFor(() -> screen.getSupportFragmentManager().findFragmentByTag("TextFileSearchDialog") != null);
        AlertDialog options = (AlertDialog) ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("TextFileSearchDialog")).getDialog();
        ((EditText) options.findViewById(R.id.inputEd)).setText("needle");
        ((CheckBox) options.findViewById(R.id.allStorageSearchChk)).setChecked(false);
        ((TextView) options.findViewById(R.id.selectFolderTv)).setText(dir.getAbsolutePath());
        // With all-storage search unchecked and the folder text set, the search is limited to dir.
        options.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MediaFilesTest.waitFor(() -> !options.isShowing());

        // Other services may have been started before this one. The loop skips intents that have
        // no component or name another class.
        Intent work = shadowOf(app).getNextStartedService();
        while (work != null && (work.getComponent() == null || !FullSearchService.class.getName().equals(work.getComponent().getClassName()))) {
            work = shadowOf(app).getNextStartedService();
        }
        // The intent's action must be the TEXT_SEARCH command value.
        assertEquals(FullSearchService.SearchCommand.TEXT_SEARCH.getValue(), work.getAction());
        // startCommand passes flags 0 and startId 1. The stopSelf check below expects that same id
        // 1.
        FullSearchService service = Robolectric.buildService(FullSearchService.class, work).create().startCommand(0, 1).get();   // the system runs it

        ListView results = screen.findViewById(R.id.resultLv);
        // Waits until both the search reports finished and the list has laid out two rows.
        MediaFilesTest.waitFor(() -> FullSearchService.getCurrentSearch().finished && results.getChildCount() == 2);
        // The status line is the quoted query followed by the hit count, here 2.
        assertEquals("\"needle\" - 2", ((TextView) screen.findViewById(R.id.statusTv)).getText().toString());
        // getStopSelfId returns the startId the service passed when stopping, here 1.
        MediaFilesTest.waitFor(() -> shadowOf(service).getStopSelfId() == 1);   // its work done, the service stops
        java.util.List<String> rows = new java.util.ArrayList<>();
        for (int i = 0; i < 2; i++) {
            rows.add(((TextView) results.getChildAt(i).findViewById(R.id.indexTv)).getText().toString());
        }
        // The test does not check row order, so the texts are sorted before comparing.
        java.util.Collections.sort(rows);
        assertEquals(java.util.Arrays.asList("a.txt(2)", "b.txt(1)"), rows);

        // Picks whichever row is a.txt's: position 0 if the first row starts with "a.txt", else 1.
        int at = ((TextView) results.getChildAt(0).findViewById(R.id.indexTv)).getText().toString().startsWith("a.txt") ? 0 : 1;
        results.performItemClick(results.getChildAt(at), at, at);
        Intent open = shadowOf(screen).getNextStartedActivity();
        assertEquals(LargeTextFileViewer.class.getName(), open.getComponent().getClassName());
        assertEquals(new File(dir, "a.txt").getAbsolutePath(), open.getStringExtra("path"));
        assertEquals(2, open.getIntExtra("line", 0));
    }
}
