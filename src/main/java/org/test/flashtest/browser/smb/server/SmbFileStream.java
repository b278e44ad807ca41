package org.test.flashtest.browser.smb.server;

import android.webkit.MimeTypeMap;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;

/**
 * Reads one file of a share for the stream server: its length and type, and its bytes from the
 * start (open) or from an offset (skip).
 */
public class SmbFileStream extends InputStream {

    private final SmbFile file;
    private InputStream input;

    public SmbFileStream(SmbFile file) {
        this.file = file;
    }

    public long getLength() throws IOException {
        return file.length();
    }

    public String getMimeType() {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String type = null;
        if (dot >= 0) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.US));
        }
        return type != null ? type : "application/octet-stream";
    }

    /**
     * Opens the file through a handle of its own: the server hands one SmbFile to every request,
     * and a stream closed on a shared SmbFile closes the file under the others.
     */
    public void open() throws IOException {
        if (input == null) {
            input = new SmbFileInputStream(new SmbFile(file.getURL(), (NtlmPasswordAuthentication) file.getPrincipal()));
        }
    }

    @Override
    public long skip(long n) throws IOException {
        open();
        long skipped = 0;
        while (skipped < n) {
            long step = input.skip(n - skipped);
            if (step <= 0) {
                break;
            }
            skipped += step;
        }
        return skipped;
    }

    @Override
    public int read() throws IOException {
        open();
        return input.read();
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        open();
        return input.read(buffer, offset, length);
    }

    @Override
    public void close() throws IOException {
        if (input != null) {
            input.close();
            input = null;
        }
    }
}
