package org.lordevia;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.regex.Matcher;

/**
 * WebVTT (.vtt) subtitles: a "WEBVTT" header, then cues of an optional identifier,
 * "HH:MM:SS.mmm --> HH:MM:SS.mmm" (or "MM:SS.mmm") and the text; NOTE blocks are skipped. A parser
 * made with a sync shifts every cue by that many milliseconds.
 */
public class VttSubtitle extends SubtitleWriter {
    public VttSubtitle() {
        this(0);
    }

    public VttSubtitle(long sync) {
        super(sync);
    }

    @Override
    public boolean parse(InputStream is, String sourceEncoding) throws IOException {
        parsedCues.clear();
        String text = readText(is, sourceEncoding);
        String[] blocks = text.split("\\n\\s*\\n");
        if (blocks.length == 0 || !vttHeaderPattern.matcher(blocks[0].split("\\n")[0].trim()).find()) {
            return false;
        }
        for (String block : blocks) {
            String body = block.trim();
            if (vttNotePattern.matcher(body).matches()) {
                continue;
            }
            int arrow = body.indexOf("-->");
            int lineStart = arrow < 0 ? -1 : body.lastIndexOf('\n', arrow) + 1;
            if (lineStart < 0) {
                continue;
            }
            // an identifier line may come before the times
            body = body.substring(lineStart);
            Matcher m = vttTimePattern.matcher(body);
            if (!m.matches()) {
                m = vttShortTimePattern.matcher(body);
            }
            if (m.matches()) {
                // the text starts on the line after the times, which may end with cue settings
                // ("align:start ...")
                int newline = body.indexOf('\n');
                String cueText = newline >= 0 ? body.substring(newline + 1) : "";
                parsedCues.add(new SubtitleCue(shift(SubtitleCue.parseTime(m.group(1))),
                        shift(SubtitleCue.parseTime(m.group(2))), cueText.trim()));
            }
        }
        return !parsedCues.isEmpty();
    }

    @Override
    public File writeSubtitle(String toEnc, File saveFile, ArrayDeque<SubtitleCue> cues) throws IOException {
        StringBuilder out = new StringBuilder("WEBVTT\n\n");
        for (SubtitleCue cue : cues) {
            out.append(SubtitleCue.formatTime(cue.getStart(), '.')).append(" --> ")
                    .append(SubtitleCue.formatTime(cue.getEnd(), '.')).append('\n');
            out.append(cue.getText()).append("\n\n");
        }
        writeText(toEnc, saveFile, out.toString());
        return saveFile;
    }
}
