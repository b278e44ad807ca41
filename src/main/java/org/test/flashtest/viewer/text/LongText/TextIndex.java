/*
 * Loads an index file written by TextIndexWriter into memory and serves each line as a view over
 * one decoded string. The constructor reads the whole file and parses a little-endian header
 * holding the line count and total length. It then reads the per-line offset table and the length
 * table, and decodes the remaining bytes as UTF-16LE. loadLine points a caller's TextSlice at one
 * line, so a row can reuse one slice instead of copying a substring. Any failure while loading is
 * logged and leaves lineCount at 0.
 */
package org.test.flashtest.viewer.text.LongText;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;

import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.viewer.text.worker.TaggedLogger;

public class TextIndex {
    static final TaggedLogger LOG = new TaggedLogger("BulkText");

    /**
     * Whole decoded text of all lines; the offsets and lengths below index into it in chars, not
     * bytes.
     */
    String text;

    int[] lineOffsets;
    int[] lineLengths;

    int sourceId;
    int lineCount;
    int totalLength;

    /**
     * Read-only CharSequence window over text, so a line can be displayed without a substring
     * copy; loadLine sets its fields and the same slice is reused between calls.
     */
    static class TextSlice implements CharSequence {
        String text;
        int offset;
        int length;

        @Override
        public char charAt(int index) {
            return text.charAt(offset + index);
        }

        @Override
        public int length() {
            return length;
        }

        @Override
        public CharSequence subSequence(int start, int end) {
            // The new slice shares the same text with no bounds check; start and end are relative
            // to this slice.
            TextSlice slice = new TextSlice();
            slice.text = text;
            slice.offset = offset + start;
            slice.length = end - start;
            return slice;
        }

        @Override
        public String toString() {
            // An offset outside text, or a range running past its end, gives an empty string
            // instead of throwing; an offset equal to text.length() also counts as outside.
            if ((offset < 0) || (offset >= text.length()) || ((offset + length) > text.length())) {
                return "";
            }

            return text.substring(offset, offset + length);
        }
    }

    /**
     * Decodes four bytes little-endian, lowest first: 01 02 00 00 gives 0x0201 = 513. Masking with
     * 0xff stops negative bytes from sign-extending.
     */
    static final int readInt(byte[] bytes, int offset) {
        return (bytes[offset + 0] & 0xff)
                | (bytes[offset + 1] & 0xff) << 8
                | (bytes[offset + 2] & 0xff) << 16
                | (bytes[offset + 3] & 0xff) << 24;
    }

    TextIndex(int sourceId, File file) {
        try {
            this.sourceId = sourceId;

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            FileInputStream fin = new FileInputStream(file);

            try {
                byte[] buffer = new byte[16384];
                int len = 0;
                int totalLen = 0;
                while ((len = fin.read(buffer, 0, buffer.length)) != -1) {
                    baos.write(buffer, 0, len);
                    totalLen += len;
                }
            } finally {
                fin.close();
            }

            // Parsing must follow TextIndexWriter.save's order: count, total length, offsets,
            // lengths, text.
            byte[] bytes = baos.toByteArray();

            int offset = 0;

            lineCount = readInt(bytes, offset);
            offset += 4;

            totalLength = readInt(bytes, offset);
            offset += 4;

            lineOffsets = new int[lineCount];
            lineLengths = new int[lineCount];
            for (int i = 0; i < lineCount; i++) {
                lineOffsets[i] = bytes[offset++] & 0xFF
                        | (bytes[offset++] & 0xFF) << 8
                        | (bytes[offset++] & 0xFF) << 16
                        | (bytes[offset++] & 0xFF) << 24;
            }

            for (int i = 0; i < lineCount; i++) {
                lineLengths[i] = bytes[offset++] & 0xFF
                        | (bytes[offset++] & 0xFF) << 8
                        | (bytes[offset++] & 0xFF) << 16
                        | (bytes[offset++] & 0xFF) << 24;
            }

            // Everything after the two tables is the text; with UTF-16LE each Java char takes two
            // bytes, so the writer's char offsets match positions in this string.
            text = new String(bytes, offset, bytes.length - offset, "UTF-16LE");

        } catch (Exception ex) {
            // Any read or parse error, such as a truncated file indexing past the byte array,
            // leaves the index reported as empty.
            ErrorLogger.log(ex);
            lineCount = 0;
        }
    }

    /**
     * line must lie in 0..lineCount-1, or the array access throws.
     */
    void loadLine(TextSlice holder, int line) {
        holder.offset = lineOffsets[line];
        holder.length = lineLengths[line];
        holder.text = text;
    }

}
