/*
 * Runs the subtitle converter end to end under Robolectric. A subtitle file is written, its
 * details dialog in the file browser is opened, and the button in the last row starts
 * SubTitleActivity. The main test converts twice through the helpers edit and convert, checking
 * the SAMI output, the .bak copy and the untouched source. The second test checks that a sync
 * value of only a sign opens no new dialog.
 */
package org.lordevia;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.dalvero.zippertools.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.test.flashtest.Device;
import org.test.flashtest.browser.FileBrowserActivity;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.test.flashtest.browser.dialog.BrowserSteps.*;

/** A subtitle file's details in the file browser open its converter, which shifts, converts and saves it. */
@RunWith(RobolectricTestRunner.class)
public class SubtitleTest {

    @Test
    public void shiftsConvertsAndSaves() throws Exception {
        Device.prepare();
        File dir = new File(Environment.getExternalStorageDirectory(), "movies");
        write(dir, "movie.srt", "1\n00:00:01,000 --> 00:00:02,500\nHello\n\n2\n00:00:03,000 --> 00:00:04,000\nBye\n");
        FileBrowserActivity browser = open(dir);
        longPress(browser, "movie.srt");
        menu(string(R.string.popup_menitem_detail));
        waitFor(() -> latestDialog().findViewById(R.id.detailList) != null
                && ((ListView) latestDialog().findViewById(R.id.detailList)).getCount() > 0);
        ListView rows = latestDialog().findViewById(R.id.detailList);
        // The convert button is in the last row of the details list; getView with a null
        // convertView builds a fresh row whose button can be clicked.
        View convert = rows.getAdapter().getView(rows.getCount() - 1, null, rows);
        assertEquals(string(R.string.subtitle_convert), ((TextView) convert.findViewById(R.id.button)).getText().toString());
        convert.findViewById(R.id.button).performClick();
        // The click starts the converter from the browser, so the started intent is taken from the
        // browser's shadow.
        Intent intent = shadowOf(browser).getNextStartedActivity();
        assertEquals(SubTitleActivity.class.getName(), intent.getComponent().getClassName());

        // half a second later, as SAMI
        SubTitleActivity editor = edit(intent);
        ((EditText) editor.findViewById(R.id.syncEd)).setText("0.5");
        ((Spinner) editor.findViewById(R.id.subtitleTypeSpn)).setSelection(0);
        // A sync of 0.5 seconds adds 500 ms to each time: cue 1 goes from 1000..2500 to
        // 1500..3000, and cue 2 from 3000..4000 to 3500..4500. Each end time becomes its own SYNC
        // line, as the asserts below check.
        convert(editor);
        String smi = read(new File(dir, "movie.smi"));
        assertTrue(smi, smi.contains("<SYNC Start=1500><P Class=SUBTTL>Hello\n<SYNC Start=3000><P Class=SUBTTL>&nbsp;"));
        assertTrue(smi, smi.contains("<SYNC Start=3500><P Class=SUBTTL>Bye\n<SYNC Start=4500>"));

        // a second earlier in the same format: the old file is kept as .bak
        editor = edit(new Intent(intent).putExtra("file_path", new File(dir, "movie.smi").getAbsolutePath()));
        ((EditText) editor.findViewById(R.id.syncEd)).setText("-1");
        // This run reopens the .smi just written and shifts it by -1 second, so 1500 becomes 500;
        // the earlier text must reappear byte for byte in movie.bak.
        convert(editor);
        assertEquals(smi, read(new File(dir, "movie.bak")));
        assertTrue(read(new File(dir, "movie.smi")).contains("<SYNC Start=500><P Class=SUBTTL>Hello"));
        assertEquals("1\n00:00:01,000 --> 00:00:02,500\nHello\n\n2\n00:00:03,000 --> 00:00:04,000\nBye\n", read(new File(dir, "movie.srt")));
    }

    @Test
    public void syncOfOnlyASignIsNoNumber() throws Exception {
        Device.prepare();
        File srt = write(new File(Environment.getExternalStorageDirectory(), "movies"), "movie.srt", "1\n00:00:01,000 --> 00:00:02,500\nHello\n");
        SubTitleActivity editor = edit(new Intent(RuntimeEnvironment.getApplication(), SubTitleActivity.class).putExtra("file_path", srt.getAbsolutePath()));
        ((EditText) editor.findViewById(R.id.syncEd)).setText("-");
        // Taken before the click, so assertSame shows that the click opened no further alert.
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        editor.findViewById(R.id.convertBtn).performClick(); // no confirmation, and no crash
        assertSame(shown, ShadowAlertDialog.getLatestAlertDialog());
    }

    /**
     * Requires the left pane to show the loaded source, so an unreadable input fails here rather
     * than in convert.
     */
    private static SubTitleActivity edit(Intent intent) throws Exception {
        SubTitleActivity editor = Robolectric.buildActivity(SubTitleActivity.class, intent).setup().get();
        Device.settle();
        assertTrue(((TextView) editor.findViewById(R.id.leftSubTitleTv)).getText().length() > 0);
        return editor;
    }

    /** Convert, OK in its confirmation, then save once the result is shown. */
    private static void convert(SubTitleActivity editor) throws Exception {
        // The result must appear in the right pane before saving, and saving must finish the
        // activity.
        editor.findViewById(R.id.convertBtn).performClick();
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.settle();
        assertTrue(((TextView) editor.findViewById(R.id.rightSubTitleTv)).getText().length() > 0);
        editor.findViewById(R.id.saveBtn).performClick();
        Device.settle();
        assertTrue(editor.isFinishing());
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }
}
