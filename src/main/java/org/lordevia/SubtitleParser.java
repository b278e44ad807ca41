package org.lordevia;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.regex.Pattern;

/**
 * 자막 파서 interface
 */

public interface SubtitleParser {

    static Pattern extensionPattern = Pattern.compile("[^\\.]+$");
    static Pattern cueNumberPattern = Pattern.compile("\\s{2,}\\d+\\s+");
    static Pattern srtTimePattern = Pattern.compile("(\\d{2}:\\d{2}:\\d{2},\\d{1,3})\\s+-->\\s+("
            + "\\d{2}:\\d{2}:\\d{2},\\d{1,3})\\s+(.+)", Pattern.DOTALL);
    static Pattern smiSyncPattern = Pattern.compile("\\s*<sync\\s+", Pattern.CASE_INSENSITIVE);
    static Pattern smiStartPattern = Pattern.compile("start=['\"]?(\\d+)['\"]?\\s*[^>]*>\\s*(.*)\\s*",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    static Pattern brTagPattern = Pattern.compile("<br[^>]*/?>",
            Pattern.CASE_INSENSITIVE);
    static Pattern htmlTagPattern = Pattern.compile("</?\\w+\\s*[^>]*\\s*/?>");
    static Pattern newlinePattern = Pattern.compile("\\n");
    static Pattern newlineIndentPattern = Pattern.compile("\\n\\s+");
    static Pattern trailingSpacePattern = Pattern.compile("\\s+\\n");
    static Pattern noisePattern = Pattern.compile("[\ufffd\ufffd\ufffd  ]+");
    static Pattern commentPattern = Pattern.compile("<!--.*?-->", Pattern.DOTALL);
    static Pattern subtitleExtensionPattern = Pattern.compile("\\.(sa?mi|srt)$", Pattern.CASE_INSENSITIVE);
    static Pattern vttHeaderPattern = Pattern.compile("^\\uFEFF?WEBVTT((\\u0020|\\u0009)*)$?", Pattern.CASE_INSENSITIVE);
    static Pattern vttTimePattern = Pattern.compile("(\\d{2}:\\d{2}:\\d{2}\\.\\d{1,3})\\s+"
            + "-->\\s+(\\d{2}:\\d{2}:\\d{2}\\.\\d{1,3})\\s+(.+)", Pattern.DOTALL);
    static Pattern vttShortTimePattern = Pattern.compile("(\\d{2}:\\d{2}\\.\\d{1,3})\\s+"
            + "-->\\s+(\\d{2}:\\d{2}\\.\\d{1,3})\\s+(.+)", Pattern.DOTALL);
    static Pattern vttNotePattern = Pattern.compile("^NOTE(( |\\t).*)?$", Pattern.DOTALL);

    public ArrayDeque<SubtitleCue> cues = new ArrayDeque<>();

    public static enum SubtitleFormat {
        SMI(0), SRT(1), VTT(2);

        int code;

        SubtitleFormat(int code) {
            this.code = code;
        }

        public static SubtitleFormat fromCode(int code) {
            for (SubtitleFormat ft : SubtitleFormat.values()) {
                if (ft.code == code) {
                    return ft;
                }
            }

            return null;
        }
    }

    public boolean parse(InputStream is, String sourceEncoding) throws IOException;
    public ArrayDeque<SubtitleCue> getCues();
    public File writeSubtitle(String toEnc, File saveFile, ArrayDeque<SubtitleCue> cues) throws IOException;

}
