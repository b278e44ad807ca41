package org.lordevia;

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
    public SrtSubtitle() {
        this(0);
    }

    public SrtSubtitle(long sync) {
        super(sync);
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
                parsedCues.add(new SubtitleCue(shift(SubtitleCue.parseTime(m.group(1))),
                        shift(SubtitleCue.parseTime(m.group(2))), m.group(3).trim()));
            }
        }
        return !parsedCues.isEmpty();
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
