/*
 * Writes a 300-byte file whose byte at offset i is i mod 256, opens it in the hex viewer and
 * follows the edit menu into the editor, before each test. Helpers tap a byte at its on-screen
 * position to get the edit dialog, type key by key so input filters apply, and poll with the main
 * looper running until background work is done. Tests cover going to an offset, opening another
 * file, edits in hex, decimal and text with undo, a search, and save and save-as. Because each
 * byte equals its offset mod 256, expected values follow from the offset.
 */
package org.test.flashtest.editor.hex;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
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
import org.test.flashtest.Device;
import org.test.flashtest.viewer.hex.HexViewerActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The hex editor, opened as the program opens it: the file browser's "hex viewer" item starts
 * HexViewerActivity with the file's path, whose edit menu starts HexEditorActivity.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HexEditorTest {
    /**
     * Set by open before every test and shared by the helpers.
     */
    private File file;
    private HexEditorActivity editor;
    private ListView list;

    @Before
    public void open() throws Exception {
        file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "data.bin");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // write(int) keeps only the low 8 bits, so offsets 256–299 hold 0–43.
            for (int i = 0; i < 300; i++) out.write(i);
        }
        Intent i = new Intent(RuntimeEnvironment.getApplication(), HexViewerActivity.class);
        i.putExtra("filepath", file.getPath());
        HexViewerActivity viewer = Robolectric.buildActivity(HexViewerActivity.class, i).setup().visible().get();
        Device.idle();
        shadowOf(viewer).clickMenuItem(R.id.menu_edit);
        Device.idle();
        // The viewer starts the editor rather than returning it, so the started intent is built
        // into an activity.
        Intent next = shadowOf(viewer).getNextStartedActivity();
        assertEquals(HexEditorActivity.class.getName(), next.getComponent().getClassName());
        editor = Robolectric.buildActivity(HexEditorActivity.class, next).setup().visible().get();
        Device.idle();
        list = editor.findViewById(R.id.hexList);
    }

    /** Runs the main looper until the background work that the condition waits for is done. */
    static void waitFor(Callable<Boolean> done) throws Exception {
        // Fails with "timed out" after ten seconds of wall time. It sleeps 20 ms between checks
        // and idles so results posted from other threads are delivered.
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            Device.idle();
        }
    }

    private TextView row(int position) {
        // Only laid-out rows are children of the list, so the position is shifted by the first
        // visible one.
        return list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(R.id.hexTv);
    }

    private int bytesPerLine() {
        // Counts the space-separated byte pairs in the first row, so the tests do not depend on
        // the line width the layout chooses.
        return row(0).getText().toString().split(" ").length;
    }

    /** Taps byte col of a visible row as a finger would and returns the edit dialog it opens. */
    private Dialog tapByte(int position, int col) {
        TextView hex = row(position);
        // Each byte takes three characters ("AB "), so col × 3 is its first character, and one
        // pixel in lands inside it. The ACTION_DOWN is sent before the click so the view has the
        // touch point when it handles the click.
        float x = hex.getTotalPaddingLeft() + hex.getLayout().getPrimaryHorizontal(col * 3) + 1;
        float y = hex.getTotalPaddingTop() + 1;
        hex.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        hex.performClick();
        Device.idle();
        return ShadowDialog.getLatestDialog();
    }

    /** Types text key by key into a field, through its input filters. */
    static void type(EditText edit, String text) {
        Editable e = edit.getText();
        for (char c : text.toCharArray()) {
            // Replaces the selection, or inserts at the cursor when there is none (−1 is clamped
            // to 0), with one character that the filters may drop. The cursor goes after whatever
            // was kept. For "1" with the cursor at 1, typing a rejected "z" gives kept 1 and
            // length 1, so the cursor stays at 1.
            int start = Math.max(0, edit.getSelectionStart());
            int end = Math.max(start, edit.getSelectionEnd());
            int kept = e.length() - (end - start);
            e.replace(start, end, String.valueOf(c));
            edit.setSelection(start + e.length() - kept);
        }
    }

    private void edit(int position, int col, String hex) {
        Dialog d = tapByte(position, col);
        EditText input = d.findViewById(R.id.inputEd);
        // Selecting all lets the typed value replace the old one instead of being appended.
        input.selectAll();
        type(input, hex);
        d.findViewById(R.id.saveBtn).performClick();
        d.dismiss();
        Device.idle();
    }

    @Test
    public void pagesAndGoesToOffset() throws Exception {
        int perLine = bytesPerLine();
        assertEquals("00000000", ((TextView) list.getChildAt(0).findViewById(R.id.addrTv)).getText().toString());
        // Rounds up: 300 bytes at 16 per line needs 19 rows.
        assertTrue(list.getAdapter().getCount() >= (300 + perLine - 1) / perLine);

        editor.findViewById(R.id.goIv).performClick();
        Device.idle();
        AlertDialog go = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText address = go.findViewById(R.id.movetoAddr_edit);
        // z and x are dropped, leaving 12A.
        type(address, "1zx2A");                         // hex input keeps hex digits only
        assertEquals("12A", address.getText().toString());
        go.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Real time for work on other threads, then simulated looper time for the scroll to
        // settle.
        SystemClock.sleep(200);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        Device.idle();

        // 0x12A is 298; at 16 per line that is row 18. Byte 298 holds 298 − 256 = 42, or 2A, which
        // is the one highlighted span.
        int target = 0x12A / perLine;
        assertTrue("row " + target + " shown", list.getFirstVisiblePosition() <= target && target <= list.getLastVisiblePosition());
        TextView hex = row(target);
        Spanned text = (Spanned) hex.getText();
        BackgroundColorSpan[] sel = text.getSpans(0, text.length(), BackgroundColorSpan.class);
        assertEquals(1, sel.length);
        assertEquals("2A", text.subSequence(text.getSpanStart(sel[0]), text.getSpanEnd(sel[0])).toString());

        // decimal addresses: the filter takes digits only
        editor.findViewById(R.id.goIv).performClick();
        Device.idle();
        go = (AlertDialog) ShadowDialog.getLatestDialog();
        ((RadioGroup) go.findViewById(R.id.inputtypeRg)).check(R.id.decRadio);
        address = go.findViewById(R.id.movetoAddr_edit);
        // In decimal mode "a" is dropped, leaving 29.
        type(address, "2a9");
        assertEquals("29", address.getText().toString());
    }

    @Test
    public void opensAnotherFileFromItsDialog() throws Exception {
        File other = new File(file.getParentFile(), "other.bin");
        // Two bytes, 0x41 and 0x42, in the same folder so the open dialog lists the file.
        Files.write(other.toPath(), new byte[] {0x41, 0x42});
        shadowOf(editor).clickMenuItem(R.id.menu_file_opens);
        Device.idle();
        Dialog open = ShadowDialog.getLatestDialog();
        AdapterView<?> files = shownFiles(open, "other.bin");
        int p = position(files, "other.bin");
        // Clicks by position with no view, using the position as the id too.
        files.performItemClick(null, p, p);
        Device.idle();
        assertFalse(open.isShowing());
        // The title becomes the new file's name, the length is 2, and the first row starts with
        // its two bytes.
        assertEquals("other.bin", editor.getSupportActionBar().getTitle().toString());
        assertEquals(2, editor.getFileLength());
        assertTrue(row(0).getText().toString().startsWith("41 42"));
    }

    /** The dialog's list or grid, whichever it shows, once the file's cell is laid out there. */
    private static AdapterView<?> shownFiles(Dialog dialog, String name) throws Exception {
        // Uses the list if it is shown, else the grid. It waits until the file is listed, lets
        // layout settle, then checks that the file's cell has a height.
        AdapterView<?> list = dialog.findViewById(R.id.listview);
        AdapterView<?> files = list.isShown() ? list : dialog.findViewById(R.id.gridview);
        waitFor(() -> position(files, name) >= 0);
        Device.settle();
        View cell = files.getChildAt(position(files, name) - files.getFirstVisiblePosition());
        assertTrue(name + " is shown", files.isShown() && cell != null && cell.getHeight() > 0);
        return files;
    }

    private static int position(AdapterView<?> files, String name) {
        // Returns −1 when the adapter is null or no FileItem has that name.
        for (int i = 0; files.getAdapter() != null && i < files.getAdapter().getCount(); i++) {
            Object item = files.getAdapter().getItem(i);
            if (item instanceof org.test.flashtest.browser.FileItem && name.equals(((org.test.flashtest.browser.FileItem) item).name)) return i;
        }
        return -1;
    }

    @Test
    public void editsInHexAndDecimalAndUndoes() throws Exception {
        int perLine = bytesPerLine();
        Dialog d = tapByte(1, 2);
        // Row 1, column 2 is offset perLine + 2; that is below 256, so its byte equals the offset.
        int offset = perLine + 2;
        assertEquals(String.format("%08X", offset), ((TextView) d.findViewById(R.id.offsetValueTv)).getText().toString());
        EditText input = d.findViewById(R.id.inputEd);
        assertEquals(String.format("%02X", offset), input.getText().toString());
        input.selectAll();
        // One byte takes only two hex digits, so the C is rejected.
        type(input, "ABC");                            // two hex digits for one byte
        assertEquals("AB", input.getText().toString());
        d.findViewById(R.id.saveBtn).performClick();
        Device.idle();
        // modifiedBytes holds pending edits keyed by long offset, and the title gains a leading *.
        assertEquals((byte) 0xAB, (byte) editor.modifiedBytes.get((long) offset));
        assertEquals("*data.bin", editor.getSupportActionBar().getTitle().toString());

        ((RadioGroup) d.findViewById(R.id.radiogroup1)).check(R.id.radio2);   // decimal
        // Switching to decimal shows the same byte, 0xAB, as 171.
        assertEquals("171", input.getText().toString());
        input.selectAll();
        // x is dropped, leaving 200. As a byte that is −56, shown in the row as C8.
        type(input, "2x00");
        assertEquals("200", input.getText().toString());
        d.findViewById(R.id.saveBtn).performClick();
        d.dismiss();
        Device.idle();
        assertEquals((byte) 200, (byte) editor.modifiedBytes.get((long) offset));
        assertTrue(row(1).getText().toString().contains("C8"));
        // The file is unchanged until it is saved.
        assertEquals(offset, Files.readAllBytes(file.toPath())[offset]);   // nothing written yet

        // Each undo takes back one edit: first back to AB, then to no pending edits, and the *
        // leaves the title.
        editor.findViewById(R.id.undoIv).performClick();
        Device.idle();
        assertEquals((byte) 0xAB, (byte) editor.modifiedBytes.get((long) offset));
        editor.findViewById(R.id.undoIv).performClick();
        Device.idle();
        assertTrue(editor.modifiedBytes.isEmpty());
        assertEquals("data.bin", editor.getSupportActionBar().getTitle().toString());
        assertTrue(row(1).getText().toString().contains(String.format("%02X", offset)));
    }

    @Test
    public void savesTextShorterThanTheSize() throws Exception {
        // Text mode with two bytes, big-endian: the single character "A" is padded in front, so
        // offset 4 gets 0 and offset 5 gets 'A'.
        Dialog d = tapByte(0, 4);
        ((RadioGroup) d.findViewById(R.id.radiogroup1)).check(R.id.radio3);   // text
        ((RadioGroup) d.findViewById(R.id.radiogroup2)).check(R.id.radio5);   // two bytes
        ((RadioGroup) d.findViewById(R.id.radiogroup3)).check(R.id.radio7);   // big endian
        EditText input = d.findViewById(R.id.inputEd);
        input.selectAll();
        type(input, "A");
        d.findViewById(R.id.saveBtn).performClick();
        d.dismiss();
        Device.idle();
        assertEquals((byte) 0, (byte) editor.modifiedBytes.get(4L));
        assertEquals((byte) 'A', (byte) editor.modifiedBytes.get(5L));
    }

    @Test
    public void findsAOneByteHexKey() throws Exception {
        shadowOf(editor).clickMenuItem(R.id.menu_search);
        Device.idle();
        ((android.widget.CheckBox) editor.findViewById(R.id.hexSearchChk)).setChecked(true);
        ((EditText) editor.findViewById(R.id.inputEdit)).setText("2A 2");   // the odd digit is dropped
        // "2A 2" drops its lone trailing digit and searches for 0x2A, which the file holds twice,
        // at offsets 42 and 298.
        editor.findViewById(R.id.searchBtn).performClick();
        // Waits until the progress view hides.
        waitFor(() -> !editor.findViewById(R.id.progress).isShown());
        assertEquals(String.format(editor.getString(R.string.searchFound), 2, 1, 2),
                ((TextView) editor.findViewById(R.id.searchFound)).getText().toString());
    }

    @Test
    public void savesAndSavesAs() throws Exception {
        int perLine = bytesPerLine();
        // Sets offset 1 to EE, saves and confirms, then waits for the pending edits to clear.
        edit(0, 1, "EE");
        editor.findViewById(R.id.saveIv).performClick();
        Device.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> editor.modifiedBytes.isEmpty());
        byte[] saved = Files.readAllBytes(file.toPath());
        assertEquals(300, saved.length);
        assertEquals((byte) 0xEE, saved[1]);
        assertEquals(2, saved[2]);
        // The save keeps the old contents beside the file as data.bak, where offset 1 is still 1.
        byte[] backup = Files.readAllBytes(new File(file.getParentFile(), "data.bak").toPath());
        assertEquals(1, backup[1]);

        edit(0, 2, "DD");
        editor.findViewById(R.id.saveAsIv).performClick();
        Device.idle();
        Dialog saveAs = ShadowDialog.getLatestDialog();
        // Waiting for data.bak to be listed shows the save-as dialog's browser has loaded before
        // the name is typed.
        shownFiles(saveAs, "data.bak");
        EditText name = saveAs.findViewById(R.id.inputFileNameEdit);
        name.setText("copy.bin");
        saveAs.findViewById(R.id.ok).performClick();
        File copy = new File(file.getParentFile(), "copy.bin");
        waitFor(() -> editor.modifiedBytes.isEmpty());
        byte[] copied = Files.readAllBytes(copy.toPath());
        assertEquals(300, copied.length);
        assertEquals((byte) 0xEE, copied[1]);
        assertEquals((byte) 0xDD, copied[2]);
        // Save-as writes the earlier saved edit and the pending one to copy.bin, leaves data.bin's
        // offset 2 at 2, and moves the title to the copy.
        assertEquals(2, Files.readAllBytes(file.toPath())[2]);     // the source keeps its bytes
        assertEquals("copy.bin", editor.getSupportActionBar().getTitle().toString());
    }
}
