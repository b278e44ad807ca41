/*
 * Base for the format-specific subtitle classes. It holds the millisecond sync offset applied
 * while parsing and the cue queue that getCues returns, and adds helpers that read a whole stream
 * as text and write text in a given charset.
 */
package org.lordevia;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;

public abstract class SubtitleWriter implements SubtitleParser {
    /** Milliseconds that parse shifts every cue by */
    protected final long sync;
    /**
     * Filled by the subclasses' parse; getCues returns this same queue, not a copy.
     */
    protected final ArrayDeque<SubtitleCue> parsedCues = new ArrayDeque<SubtitleCue>();

    protected SubtitleWriter(long sync) {
        this.sync = sync;
    }

    @Override
    public ArrayDeque<SubtitleCue> getCues() {
        return parsedCues;
    }

    /** The whole stream as text, with LF line ends */
    static String readText(InputStream is, String encoding) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        try {
            while ((n = is.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
        } finally {
            is.close();
        }
        // CRLF and a lone CR both become LF, so "a\r\nb\rc" yields "a\nb\nc". A leading byte order
        // mark is then dropped.
        String text = bytes.toString(encoding).replace("\r\n", "\n").replace('\r', '\n');
        return text.startsWith("\uFEFF") ? text.substring(1) : text;
    }

    /** A time shifted by sync, never before 0 */
    protected long shift(long time) {
        // For example, a sync of -500 turns 300 into 0 rather than -200.
        return Math.max(0, time + sync);
    }

    protected void writeText(String charset, File file, final String content) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(content.getBytes(charset));
        } finally {
            out.close();
        }
    }

}
