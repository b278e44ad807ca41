package org.lordevia;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.regex.Matcher;

/**
 * SubRip (.srt) subtitles: blocks of a cue number, "HH:MM:SS,mmm --> HH:MM:SS,mmm" and the text,
 * separated by blank lines. A parser made with a sync shifts every cue by that many milliseconds.
 */
public class SrtSubtitle extends SubtitleWriter {
    private final long sync;
    private final ArrayDeque<SubtitleCue> parsedCues = new ArrayDeque<SubtitleCue>();

    public SrtSubtitle() {
        this(0);
    }

    public SrtSubtitle(long sync) {
        this.sync = sync;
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
        String text = bytes.toString(encoding).replace("\r\n", "\n").replace('\r', '\n');
        return text.startsWith("\uFEFF") ? text.substring(1) : text;
    }

    /** A shifted time, never before 0 */
    static long shift(long time, long sync) {
        return Math.max(0, time + sync);
    }

    @Override
    public boolean parse(InputStream is, String sourceEncoding) throws IOException {
        parsedCues.clear();
        String text = readText(is, sourceEncoding);
        for (String block : text.split("\\n\\s*\\n")) {
            String body = block.trim();
            // the cue number line comes before the times
            int newline = body.indexOf('\n');
            if (newline > 0 && body.substring(0, newline).trim().matches("\\d+")) {
                body = body.substring(newline + 1);
            }
            Matcher m = srtTimePattern.matcher(body);
            if (m.matches()) {
                parsedCues.add(new SubtitleCue(shift(SubtitleCue.parseTime(m.group(1)), sync),
                        shift(SubtitleCue.parseTime(m.group(2)), sync), m.group(3).trim()));
            }
        }
        return !parsedCues.isEmpty();
    }

    @Override
    public ArrayDeque<SubtitleCue> getCues() {
        return parsedCues;
    }

    @Override
    public File writeSubtitle(String toEnc, File saveFile, ArrayDeque<SubtitleCue> cues) throws IOException {
        StringBuilder out = new StringBuilder();
        int number = 1;
        for (SubtitleCue cue : cues) {
            out.append(number++).append('\n');
            out.append(SubtitleCue.formatTime(cue.getStart(), ',')).append(" --> ")
                    .append(SubtitleCue.formatTime(cue.getEnd(), ',')).append('\n');
            out.append(cue.getText()).append("\n\n");
        }
        writeText(toEnc, saveFile, out.toString());
        return saveFile;
    }
}
