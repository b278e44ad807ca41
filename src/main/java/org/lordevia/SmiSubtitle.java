package org.lordevia;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.regex.Matcher;

/**
 * SAMI (.smi) subtitles: each "&lt;SYNC Start=ms&gt;" shows its text until the next SYNC; a SYNC
 * with no text (&amp;nbsp;) only ends the one before. A parser made with a sync shifts every cue by
 * that many milliseconds.
 */
public class SmiSubtitle extends SubtitleWriter {
    public SmiSubtitle() {
        this(0);
    }

    public SmiSubtitle(long sync) {
        super(sync);
    }

    @Override
    public boolean parse(InputStream is, String sourceEncoding) throws IOException {
        parsedCues.clear();
        String text = commentPattern.matcher(readText(is, sourceEncoding)).replaceAll("");
        String[] syncs = smiSyncPattern.split(text);
        long pendingStart = -1;
        String pendingText = null;
        // the part before the first SYNC is the header
        for (int i = 1; i < syncs.length; i++) {
            Matcher m = smiStartPattern.matcher(syncs[i]);
            if (!m.matches()) {
                continue;
            }
            long start = shift(Long.parseLong(m.group(1)));
            String body = m.group(2);
            int bodyEnd = body.toLowerCase().indexOf("</body>");
            if (bodyEnd >= 0) {
                body = body.substring(0, bodyEnd);
            }
            body = newlinePattern.matcher(body).replaceAll("");
            body = brTagPattern.matcher(body).replaceAll("\n");
            body = htmlTagPattern.matcher(body).replaceAll("");
            body = body.replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
            body = trailingSpacePattern.matcher(newlineIndentPattern.matcher(body.trim()).replaceAll("\n")).replaceAll("\n").trim();
            if (pendingText != null) {
                parsedCues.add(new SubtitleCue(pendingStart, start, pendingText));
            }
            pendingStart = start;
            pendingText = body.length() > 0 ? body : null;
        }
        if (pendingText != null) {
            // the last cue has no SYNC after it: it is shown for five seconds
            parsedCues.add(new SubtitleCue(pendingStart, pendingStart + 5000, pendingText));
        }
        return !parsedCues.isEmpty();
    }

    @Override
    public File writeSubtitle(String toEnc, File saveFile, ArrayDeque<SubtitleCue> cues) throws IOException {
        StringBuilder out = new StringBuilder();
        out.append("<SAMI>\n<HEAD>\n<TITLE></TITLE>\n<STYLE TYPE=\"text/css\">\n<!--\n");
        out.append("P { margin-left:8pt; margin-right:8pt; margin-bottom:2pt; margin-top:2pt; text-align:center; }\n");
        out.append(".SUBTTL { Name:Subtitle; SAMIType:CC; }\n-->\n</STYLE>\n</HEAD>\n<BODY>\n");
        for (SubtitleCue cue : cues) {
            String text = cue.getText().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\n", "<br>");
            out.append("<SYNC Start=").append(cue.getStart()).append("><P Class=SUBTTL>").append(text).append('\n');
            out.append("<SYNC Start=").append(cue.getEnd()).append("><P Class=SUBTTL>&nbsp;\n");
        }
        out.append("</BODY>\n</SAMI>\n");
        writeText(toEnc, saveFile, out.toString());
        return saveFile;
    }
}
