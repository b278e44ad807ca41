package org.test.flashtest.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.io.Reader;

/**
 * Reader that skips a leading byte order mark and uses the charset it indicates.
 * Without a BOM the given charset is used, or the platform default if it is null.
 */
public class BomAwareReader extends Reader {
    private final InputStreamReader reader;

    /**
     * Reads up to 4 bytes and pushes back everything after a BOM. The pushback capacity equals the
     * read size, so all of it fits.
     */
    public BomAwareReader(InputStream in, String charsetName) throws IOException {
        // b must be at least 4 bytes long. 4th is only used for UTF-32.
        final byte[] b = new byte[4];
        // read from the stream first 4 bytes.
        PushbackInputStream internal = new PushbackInputStream(in, b.length);
        int n = internal.read(b, 0, b.length);

        // detect the unicode character type from the BOM bytes; a found BOM overrides the given charset
        int unread;
        if (b[0] == (byte) 0xEF && b[1] == (byte) 0xBB && b[2] == (byte) 0xBF) {
            charsetName = "UTF-8";
            unread = n - 3;
        } else if (b[0] == (byte) 0xFE && b[1] == (byte) 0xFF) {
            charsetName = "UTF-16BE";
            unread = n - 2;
        } else if (b[0] == (byte) 0xFF && b[1] == (byte) 0xFE && b[2] == (byte) 0x00 && b[3] == (byte) 0x00) {
            charsetName = "UTF-32LE";
            unread = n - 4;
        } else if (b[0] == (byte) 0xFF && b[1] == (byte) 0xFE) {
            charsetName = "UTF-16LE";
            unread = n - 2;
        } else if (b[0] == (byte) 0x00 && b[1] == (byte) 0x00 && b[2] == (byte) 0xFE && b[3] == (byte) 0xFF) {
            charsetName = "UTF-32BE";
            unread = n - 4;
        } else {
            // BOM not found, unread all bytes
            unread = n;
        }

        // push back the bytes that follow the BOM
        if (unread > 0) {
            // Example: a UTF-8 BOM with n = 4 gives unread = 1, so only b[3] is pushed back.
            internal.unread(b, n - unread, unread);
        } else if (unread < -1) {
            internal.unread(b, 0, 0);
        }

        // With no BOM and no charset name, the platform default charset is used.
        if (charsetName == null) {
            this.reader = new InputStreamReader(internal);
        } else {
            // An unknown charset name makes the constructor throw UnsupportedEncodingException.
            this.reader = new InputStreamReader(internal, charsetName);
        }
    }

    @Override
    public int read(final char[] cbuf, final int off, final int len) throws IOException {
        return this.reader.read(cbuf, off, len);
    }

    @Override
    public void close() throws IOException {
        this.reader.close();
    }
}
