// Stand-in for a random-access file class of the archive library as the app shipped it (under an
// obfuscated name in net.a.a.d.a; the served zip4j has no such class): the hex editor reads and
// writes the file through it. Here it is a java.io.RandomAccessFile opened for reading and writing;
// opening fails where the file may not be written.
package net.a.a.d.a;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class SeekableFile {
    private final RandomAccessFile file;

    public SeekableFile(Context context, File target) throws IOException {
        file = new RandomAccessFile(target, "rw");
    }

    /** The file's length. */
    public long length() throws IOException {
        return file.length();
    }

    /** Closes the file. */
    public void close() throws IOException {
        file.close();
    }

    /** Moves to the offset. */
    public void seek(long offset) throws IOException {
        file.seek(offset);
    }

    /** Reads up to len bytes; -1 at the end. */
    public int read(byte[] buffer, int off, int len) throws IOException {
        return file.read(buffer, off, len);
    }

    /** Writes len bytes. */
    public void write(byte[] buffer, int off, int len) throws IOException {
        file.write(buffer, off, len);
    }

    /** Writes one byte. */
    public void write(byte value) throws IOException {
        file.write(value);
    }
}
