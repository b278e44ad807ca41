/*
 * Tests the hex viewer. The setup writes a 1000-byte file where each byte equals its offset modulo
 * 256, with "NEEDLE" written over offsets 700 to 705. It opens the viewer with the "filepath"
 * extra and waits for the first row to appear. perLine counts the byte tokens in row 0, so the
 * tests do not assume a row width. hexRow maps an adapter position to its visible child view, and
 * selected returns the text under a row's first background-colour span, which marks a search hit.
 * Any hexRow or selected call needs its row to be visible, which is why the waits check the
 * visible range first.
 */
package org.test.flashtest.viewer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.widget.CheckBox;
import android.widget.EditText;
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
import org.test.flashtest.viewer.hex.HexViewerActivity;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The hex viewer as the file browser's "hex viewer" item opens it (the "filepath" extra). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HexViewerTest {
    private HexViewerActivity viewer;
    private ListView list;

    @Before
    public void open() throws Exception {
        byte[] data = new byte[1000];
        // The cast wraps, so offset 256 holds 00 again and the pattern repeats every 256 bytes.
        // The first row therefore begins 00 01 02.
        for (int i = 0; i < data.length; i++) data[i] = (byte) i;
        // In ASCII these six bytes are 4E 45 45 44 4C 45.
        System.arraycopy("NEEDLE".getBytes("US-ASCII"), 0, data, 700, 6);
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "blob.bin");
        Files.write(file.toPath(), data);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HexViewerActivity.class);
        intent.putExtra("filepath", file.getPath());
        viewer = Robolectric.buildActivity(HexViewerActivity.class, intent).setup().visible().get();
        list = viewer.findViewById(R.id.hexList);
        ImageViewerTest.waitFor(() -> list.getChildCount() > 0);
    }

    private int perLine() {
        // The row text is trimmed and split on runs of spaces, so the result is the number of
        // bytes in the full first row.
        return ((TextView) list.getChildAt(0).findViewById(R.id.hexTv)).getText().toString().trim().split(" +").length;
    }

    private TextView hexRow(int position) {
        // getChildAt counts from the first visible row, so the adapter position is converted
        // first.
        return list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(R.id.hexTv);
    }

    private String selected(int position) {
        Spanned text = (Spanned) hexRow(position).getText();
        BackgroundColorSpan[] spans = text.getSpans(0, text.length(), BackgroundColorSpan.class);
        // An empty string means the row has no highlight.
        return spans.length == 0 ? "" : text.subSequence(text.getSpanStart(spans[0]), text.getSpanEnd(spans[0])).toString();
    }

    @Test
    public void showsTheBytesAndFindsTextAndHex() throws Exception {
        int perLine = perLine();
        assertEquals("blob.bin", viewer.getSupportActionBar().getTitle().toString());
        assertEquals("00000000", ((TextView) list.getChildAt(0).findViewById(R.id.addrTv)).getText().toString());
        assertTrue(hexRow(0).getText().toString().startsWith("00 01 02"));
        // Rounding up: with 16 bytes per row, (1000 + 15) / 16 = 63 rows, and the last row holds
        // 1000 − 62 × 16 = 8 bytes.
        assertEquals((1000 + perLine - 1) / perLine, list.getAdapter().getCount());

        shadowOf(viewer).clickMenuItem(R.id.menu_search);
        EditText input = viewer.findViewById(R.id.inputEdit);
        input.setText("NEEDLE");
        viewer.findViewById(R.id.searchBtn).performClick();
        // Offset 700 falls in row 700 / perLine; with 16 bytes per row that is row 43. The
        // highlight begins with 4E, the byte for "N".
        int row = 700 / perLine;
        ImageViewerTest.waitFor(() -> list.getFirstVisiblePosition() <= row && row <= list.getLastVisiblePosition()
                && selected(row).startsWith("4E"));

        ((CheckBox) viewer.findViewById(R.id.hexSearchChk)).performClick();   // hex search: 0x10 0x11
        // Bytes 10 11 first occur at offset 16, since each byte equals its offset. They recur at
        // 272, 528 and 784. The test expects the first occurrence, even though the earlier find
        // was at offset 700.
        input.setText("1011");
        viewer.findViewById(R.id.searchBtn).performClick();
        ImageViewerTest.waitFor(() -> list.getFirstVisiblePosition() <= 16 / perLine && selected(16 / perLine).startsWith("10"));
    }

    @Test
    public void findsTextWhoseFirstByteIsRepeatedJustBefore() throws Exception {
        shadowOf(viewer).clickMenuItem(R.id.menu_search);
        ((EditText) viewer.findViewById(R.id.inputEdit)).setText("ED");          // the "ED" of "NEEDLE"
        viewer.findViewById(R.id.searchBtn).performClick();
        // N sits at 700 and E at 701 and 702, so "ED" matches at 702–703. A match starting at 701
        // fails on its second E, and the search must then still find the match beginning at 702.
        int row = 702 / perLine();
        ImageViewerTest.waitFor(() -> list.getFirstVisiblePosition() <= row && row <= list.getLastVisiblePosition()
                && selected(row).startsWith("45"));
    }

    @Test
    public void goesToALine() throws Exception {
        shadowOf(viewer).clickMenuItem(R.id.menu_gotoline);
        AlertDialog go = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) go.findViewById(R.id.gotoLine_edit)).setText("60");
        go.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ImageViewerTest.waitFor(() -> list.getFirstVisiblePosition() > 50);
        int perLine = perLine();
        assertTrue(list.getFirstVisiblePosition() <= 59 && 59 <= list.getLastVisiblePosition());
        // The row address is its first offset in eight hex digits. With 16 bytes per row, 59 × 16
        // = 944, shown as 000003B0.
        assertEquals(String.format("%08X", 59 * perLine),
                ((TextView) list.getChildAt(59 - list.getFirstVisiblePosition()).findViewById(R.id.addrTv)).getText().toString());
    }
}
