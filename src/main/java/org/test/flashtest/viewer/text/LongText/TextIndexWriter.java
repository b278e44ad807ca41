/*
 * Builds the index file that TextIndex reads. append stores each line's char offset, char length
 * and UTF-16LE bytes in three separate buffers. save writes a header of entry count and total
 * length, followed by the offsets, the lengths and the text, in that order. reset empties all
 * buffers so one writer can build several files.
 */
package org.test.flashtest.viewer.text.LongText;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class TextIndexWriter {

    int entryCount = 0;
    int totalLength = 0;

    ByteArrayOutputStream text;
    ByteArrayOutputStream offsets;
    ByteArrayOutputStream lengths;

    TextIndexWriter() {
        text = new ByteArrayOutputStream(1024 * 16);
        offsets = new ByteArrayOutputStream(1024 * 16);
        lengths = new ByteArrayOutputStream(1024 * 16);
    }

    void reset() {
        entryCount = 0;
        totalLength = 0;
        text.reset();
        offsets.reset();
        lengths.reset();
    }

    /**
     * Little-endian, matching TextIndex.readInt: 513 is written as 01 02 00 00.
     */
    static final void writeInt(OutputStream output, int value) throws IOException {
        output.write((value) & 0xFF);
        output.write((value >> 8) & 0xFF);
        output.write((value >> 16) & 0xFF);
        output.write((value >> 24) & 0xFF);
    }

    /**
     * Offsets are running char counts: appending "ab" and then "cde" records offsets 0 and 2,
     * lengths 2 and 3, and a totalLength of 5.
     */
    void append(String s) throws IOException {
        int len = s.length();
        writeInt(offsets, totalLength);
        writeInt(lengths, len);
        text.write(s.getBytes("UTF-16LE"));

        totalLength += len;
        entryCount++;
    }

    void save(File indexFile) throws IOException {

        FileOutputStream fos = new FileOutputStream(indexFile);
        try {
            writeInt(fos, entryCount);
            writeInt(fos, totalLength);

            fos.write(offsets.toByteArray());
            fos.write(lengths.toByteArray());
            fos.write(text.toByteArray());

            fos.flush();
        } finally {
            fos.close();
        }
    }

}
