/*
 * Extracts each supported archive type from the file browser. The steps are a long-press on the
 * archive, Extract, OK in the target folder dialog, then waiting on the progress dialog or the
 * prompt it opens. Archives are built in the test itself: with java.util.zip, zip4j, the app's
 * ArchiveCreator and the Ant tar stream, and byte by byte for rar and lzh. extract stores the
 * browser in a static field, and openResult reads that browser's current folder after pressing
 * Open, so extract must run first. Other tests check the error toast and what is left in the
 * target folder when extraction fails.
 */
package org.test.flashtest.archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.test.flashtest.browser.dialog.BrowserSteps.*;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.widget.EditText;
import android.widget.Spinner;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;

import org.apache.tools.tar.TarEntry;
import org.apache.tools.tar.TarOutputStream;
import org.dalvero.zippertools.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.browser.FileBrowserActivity;
import org.test.flashtest.browser.dialog.UnZipProgressDialogEx;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.zip.CRC32;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Extract from the file browser: long-press an archive, Extract, the target folder dialog, the progress dialog. */
@RunWith(RobolectricTestRunner.class)
public class ExtractTest {

    static File dir() {
        File dir = new File(Environment.getExternalStorageDirectory(), "work");
        // The folder is created on every call, so tests can write into it without checking.
        dir.mkdirs();
        return dir;
    }

    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    /**
     * Shared between extract and openResult. It holds the browser from the latest open, and
     * openResult reads its folder.
     */
    static FileBrowserActivity browser;

    /** Extract, OK in the target dialog (a folder of the archive's name), then waits until the work stops. */
    static Dialog extract(File archive) throws Exception {
        browser = open(archive.getParentFile());
        longPress(browser, archive.getName());
        menu(string(R.string.popup_menitem_extractzip));
        latestDialog().findViewById(R.id.ok).performClick();
        return settle();
    }

    /** The progress dialog when it is done, or the prompt that it opened. */
    static Dialog settle() {
        // Done means either a dialog other than the progress dialog is now showing, such as a
        // password prompt, or the progress dialog exists and is either closed or has Open enabled.
        waitFor(() -> {
            Dialog dialog = latestDialog();
            UnZipProgressDialogEx progress = progress();
            return dialog != progress && dialog.isShowing()
                    || progress != null && (!progress.isShowing() || progress.findViewById(R.id.openBtn).isEnabled());
        });
        // A showing latest dialog is returned, which is the prompt or the finished progress
        // dialog. Otherwise the closed progress dialog is returned, so failure tests can assert
        // that it is not showing.
        return latestDialog().isShowing() ? latestDialog() : progress();
    }

    static UnZipProgressDialogEx progress() {
        UnZipProgressDialogEx progress = null;
        // Shown dialogs are scanned in order, so the last progress dialog wins. The result is null
        // before any has been shown.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof UnZipProgressDialogEx) {
                progress = (UnZipProgressDialogEx) dialog;
            }
        }
        return progress;
    }

    /** Open in the finished progress dialog: the browser goes into the extracted folder. */
    static File openResult(Dialog progress) {
        // Open is only pressed on a progress dialog that is still showing. A prompt or a closed
        // dialog fails here.
        assertTrue(progress instanceof UnZipProgressDialogEx && progress.isShowing());
        progress.findViewById(R.id.openBtn).performClick();
        idle();
        // After Open the browser moves into the extracted folder, so its current folder is the
        // result to read from.
        return browser.currentDir;
    }

    @Test
    public void zip() throws Exception {
        File archive = new File(dir(), "a.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(archive))) {
            out.putNextEntry(new ZipEntry("docs/b.txt"));
            out.write("world".getBytes("UTF-8"));
        }
        browser = open(dir());
        longPress(browser, archive.getName());
        menu(string(R.string.popup_menitem_extractzip));
        // A height above zero shows that the target folder grid was laid out, not merely present.
        assertTrue(latestDialog().findViewById(R.id.gridview).getHeight() > 0); // the target folders show
        latestDialog().findViewById(R.id.ok).performClick();
        Dialog progress = settle();
        assertTrue(progress.findViewById(R.id.startScanningChkbx).getHeight() > 0); // so does the media scan option
        File folder = openResult(progress);
        // The target folder takes the archive's name without its extension: a.zip becomes work/a.
        assertEquals(new File(dir(), "a"), folder);
        assertEquals("world", read(new File(folder, "docs/b.txt")));
    }

    @Test
    public void zipAsksPassword() throws Exception {
        // The prompt is assumed to be an AlertDialog. Its text field is found by walking the view
        // tree, since the code looks it up by no id.
        AlertDialog prompt = (AlertDialog) extract(encryptedZip("p.zip"));
        ((EditText) editText(prompt.getWindow().getDecorView())).setText("pw");
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        File folder = openResult(settle());
        assertEquals("secret text", read(new File(folder, "b.txt")));
    }

    /** A split zip's first part goes to 7-Zip: a wrong password ends with an error and leaves no empty file behind. */
    @Test
    public void splitZipWrongPassword() throws Exception {
        File part = new File(dir(), "w.zip.001");
        // Renaming to .001 turns the one-piece zip into the first part of a split set, which goes
        // to 7-Zip as the doc comment says.
        assertTrue(encryptedZip("w.zip").renameTo(part));

        AlertDialog prompt = (AlertDialog) extract(part);
        ((EditText) editText(prompt.getWindow().getDecorView())).setText("wrong");
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        settle();
        assertEquals(string(R.string.error_extract_file), ShadowToast.getTextOfLatestToast());
        // list is called on the target folder directly, so the folder must exist and be empty. If
        // it is missing, list returns null and the test fails.
        assertEquals(0, new File(dir(), "w").list().length);
    }

    /** A zip of src/b.txt ("secret text"), encrypted with the password "pw". */
    private File encryptedZip(String name) throws Exception {
        // src/b.txt is added by itself, so the archive holds b.txt at its root, where the tests
        // read it.
        write(dir(), "src/b.txt", "secret text");
        ZipFile zip = new ZipFile(new File(dir(), name));
        ZipParameters parameters = new ZipParameters();
        parameters.setEncryptFiles(true);
        parameters.setEncryptionMethod(0);
        parameters.setPassword("pw");
        ArrayList<File> files = new ArrayList<>();
        files.add(new File(dir(), "src/b.txt"));
        zip.createZipFile(files, parameters);
        return zip.getFile();
    }

    @Test
    public void sevenZip() throws Exception {
        write(dir(), "src/docs/b.txt", "seven");
        ArchiveCreator creator = new ArchiveCreator();
        String archive = new File(dir(), "s.7z").getPath();
        creator.checkNewArchive(archive);
        ArrayList<String> names = new ArrayList<>();
        names.add(new File(dir(), "src/docs").getPath());
        // createSplitArchive must return 0. Only the docs folder is added, so it extracts as
        // s/docs/b.txt.
        assertEquals(0, creator.createSplitArchive(5, "", 0, names));

        File folder = openResult(extract(new File(archive)));
        assertEquals("seven", read(new File(folder, "docs/b.txt")));
    }

    @Test
    public void rar() throws Exception {
        File archive = new File(dir(), "r.rar");
        Files.write(archive.toPath(), storedRar("docs/b.txt", "rar text".getBytes("UTF-8")));
        File folder = openResult(extract(archive));
        assertEquals("rar text", read(new File(folder, "docs/b.txt")));
    }

    @Test
    public void tarGz() throws Exception {
        File archive = new File(dir(), "t.tar.gz");
        byte[] data = "tar text".getBytes("UTF-8");
        try (TarOutputStream out = new TarOutputStream(new GZIPOutputStream(new FileOutputStream(archive)))) {
            TarEntry entry = new TarEntry("docs/b.txt");
            // The tar header records the size before the data, so it must be set to the exact byte
            // count written next.
            entry.setSize(data.length);
            out.putNextEntry(entry);
            out.write(data);
            out.closeEntry();
        }
        File folder = openResult(extract(archive));
        assertEquals("tar text", read(new File(folder, "docs/b.txt")));
    }

    /** lzh goes to the Java reader when the 7-Zip library can't load: a level 0 entry, and a level 2 one whose folder comes before its name. */
    @Test
    public void lzhWithoutLibrary() throws Exception {
        ImageViewerApp.instance.pendingFlag = true;
        ImageViewerApp.instance.secondaryFlag = true;
        File archive = new File(dir(), "l.lzh");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] name = "docs\\b.txt".getBytes("UTF-8");
        // The level 0 header is given a size of 22 + name.length, which is two less than the bytes
        // written before the data: 21 base bytes, the name length byte, the name and two CRC
        // bytes.
        lzhBase(out, 22 + name.length, 8, 0);
        out.write(name.length);
        out.write(name, 0, name.length);
        out.write(new byte[2], 0, 2); // CRC
        // The stored entry's 8 bytes match the size of 8 passed to lzhBase, since "lzh text" is 8
        // bytes long.
        out.write("lzh text".getBytes("UTF-8"), 0, 8);
        // 42 is the whole level 2 header: 21 base bytes, one CRC byte from lzhBase, and the 20
        // bytes of rest. The size of 3 matches "two".
        lzhBase(out, 42, 3, 2);
        // the CRC's high byte, the OS, then a folder extension and a name extension
        byte[] rest = {0, 'U', 8, 0, 2, 'd', 'o', 'c', 's', (byte) 0xff, 8, 0, 1, 'c', '.', 't', 'x', 't', 0, 0};
        out.write(rest, 0, rest.length);
        out.write("two".getBytes("UTF-8"), 0, 3);
        out.write(0);
        Files.write(archive.toPath(), out.toByteArray());

        File folder = openResult(extract(archive));
        assertEquals("lzh text", read(new File(folder, "docs/b.txt")));
        assertEquals("two", read(new File(folder, "docs/c.txt")));
    }

    /** An LHA header's first bytes for a stored entry, up to its level (and at level 2 the CRC's low byte). */
    static void lzhBase(ByteArrayOutputStream out, int headerSize, int size, int level) {
        // The base is 21 bytes: two size bytes, the 5-byte method, two 4-byte sizes, a 4-byte
        // zero, one attribute byte and the level.
        ByteBuffer base = ByteBuffer.allocate(21).order(ByteOrder.LITTLE_ENDIAN);
        // Only at level 2 does the second byte take headerSize's high byte. For 42 that is 42 >> 8
        // = 0, and the cast keeps the low byte, 42.
        base.put((byte) headerSize).put((byte) (level == 2 ? headerSize >> 8 : 0)).put("-lh0-".getBytes())
                .putInt(size).putInt(size).putInt(0).put((byte) 0x20).put((byte) level);
        out.write(base.array(), 0, 21);
        // At level 2 one more zero byte follows. The caller's rest begins with the second CRC
        // byte.
        if (level == 2) {
            out.write(0);
        }
    }

    /** Batch extract of the marked archives, with the charset picked for the names that carry none. */
    @Test
    public void batchWithCharset() throws Exception {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(dir(), "a.zip")))) {
            out.putNextEntry(new ZipEntry("docs/b.txt"));
            out.write("world".getBytes("UTF-8"));
        }
        // Names written with a non-UTF-8 charset carry no UTF-8 flag, so the extractor must be
        // told EUC-KR to read the non-ASCII name back.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(dir(), "k.zip")), Charset.forName("EUC-KR"))) {
            out.putNextEntry(new ZipEntry("\ud55c\uae00.txt"));
            out.write("korean".getBytes("UTF-8"));
        }
        browser = open(dir());
        browser.toggleMultiSelect(); // the select button of ScrollMain's toolbar
        tap(browser, "a.zip");
        tap(browser, "k.zip");
        browser.findViewById(R.id.popupMenuBtn).performClick();
        menu(string(R.string.popup_menitem_batchunzip));
        Dialog batch = latestDialog();
        Spinner charsets = batch.findViewById(R.id.spinner);
        for (int i = 0; i < charsets.getCount(); i++) {
            if ("EUC-KR".equals(charsets.getItemAtPosition(i))) {
                charsets.setSelection(i);
            }
        }
        batch.findViewById(R.id.openBtn).performClick();
        // The batch dialog has no progress dialog to watch. The wait ends when the batch dialog
        // closes, and both folders are then read under Extract.
        waitFor(() -> !batch.isShowing());
        assertEquals("world", read(new File(dir(), "Extract/a/docs/b.txt")));
        assertEquals("korean", read(new File(dir(), "Extract/k/\ud55c\uae00.txt")));
    }

    /** No library reads egg here: its loader fails and the extraction ends with an error, nothing written. */
    @Test
    public void eggWithoutLibrary() throws Exception {
        File archive = new File(dir(), "e.egg");
        // The file holds just four bytes, enough to be treated as an egg archive by its extension
        // but with nothing to extract.
        Files.write(archive.toPath(), "EGGA".getBytes("UTF-8"));
        Dialog progress = extract(archive);
        assertFalse(progress.isShowing());
        assertEquals(string(R.string.error_extract_file), ShadowToast.getTextOfLatestToast());
        String[] left = new File(dir(), "e").list();
        // Unlike the split zip test, a missing target folder counts as empty here.
        assertEquals(0, left == null ? 0 : left.length);
    }

    /** A damaged bz2: the native extraction fails, and the extraction ends with an error. */
    @Test
    public void damagedBz2() throws Exception {
        File archive = new File(dir(), "d.bz2");
        Files.write(archive.toPath(), "not bzip2 data".getBytes("UTF-8"));
        Dialog progress = extract(archive);
        assertFalse(progress.isShowing());
        assertEquals(string(R.string.error_extract_file), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Depth-first search that returns the first EditText in the tree, or null when there is none.
     */
    static android.view.View editText(android.view.View view) {
        if (view instanceof EditText) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                android.view.View found = editText(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A RAR 4 archive holding one stored (uncompressed) file: no tool here writes rar. */
    public static byte[] storedRar(String name, byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The archive starts with this fixed 7-byte signature.
        out.write(new byte[] {0x52, 0x61, 0x72, 0x21, 0x1A, 0x07, 0x00}, 0, 7);
        ByteBuffer main = ByteBuffer.allocate(11).order(ByteOrder.LITTLE_ENDIAN);
        // The size field of 13 is the 11 bytes here plus the 2 CRC bytes that block puts in front.
        main.put((byte) 0x73).putShort((short) 0).putShort((short) 13).putShort((short) 0).putInt(0);
        block(out, main.array());
        byte[] bytes = name.getBytes();
        CRC32 crc = new CRC32();
        crc.update(data);
        ByteBuffer file = ByteBuffer.allocate(30 + bytes.length).order(ByteOrder.LITTLE_ENDIAN);
        // As with the main block, the size field is the buffer's 30 + name length plus 2 CRC
        // bytes. Both size fields are data.length because the file is stored, and the CRC32 of the
        // data is written in. The name is encoded with the platform default charset.
        file.put((byte) 0x74).putShort((short) 0x8000).putShort((short) (32 + bytes.length))
                .putInt(data.length).putInt(data.length).put((byte) 3).putInt((int) crc.getValue())
                .putInt(0x50210000).put((byte) 20).put((byte) 0x30).putShort((short) bytes.length).putInt(0x81A4)
                .put(bytes);
        block(out, file.array());
        // The data follows its header unchanged, then the fixed 7-byte closing sequence.
        out.write(data, 0, data.length);
        out.write(new byte[] {(byte) 0xC4, 0x3D, 0x7B, 0x00, 0x40, 0x07, 0x00}, 0, 7);
        return out.toByteArray();
    }

    /** A block: the low 16 bits of the CRC32 of what follows, then that. */
    static void block(ByteArrayOutputStream out, byte[] header) {
        CRC32 crc = new CRC32();
        crc.update(header);
        // The two CRC bytes are written low byte first. For a CRC of 0x12345678 the bytes are 0x78
        // and then 0x56.
        out.write((int) crc.getValue() & 0xff);
        out.write((int) (crc.getValue() >> 8) & 0xff);
        out.write(header, 0, header.length);
    }
}
