// Stand-in for a text-writer class of the archive library as the app shipped it (under an
// obfuscated name in net.a.a.d.a; the served zip4j has no such class): the hex editor writes its
// batch files through it. Here it writes UTF-8 text to a new file.
package net.a.a.d.a;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class TextFileWriter {
    private final OutputStream out;

    public TextFileWriter(Context context, File target) throws IOException {
        out = new FileOutputStream(target);
    }

    /** Writes the text. */
    public void write(String text) throws IOException {
        out.write(text.getBytes("UTF-8"));
    }

    /** Closes the file. */
    public void close() throws IOException {
        out.close();
    }
}
