package org.lordevia;

import java.util.Locale;

/**
 * One cue of a subtitle: the text shown from start to end (milliseconds from the start of the
 * video).
 */
public class SubtitleCue {
    private final long start;
    private final long end;
    private final String text;

    public SubtitleCue(long start, long end, String text) {
        this.start = start;
        this.end = end;
        this.text = text;
    }

    public long getStart() {
        return start;
    }

    public long getEnd() {
        return end;
    }

    public String getText() {
        return text;
    }

    /**
     * "HH:MM:SS,mmm" (SRT), "HH:MM:SS.mmm" (VTT) or "MM:SS.mmm" to milliseconds; the fraction may
     * have one to three digits (",5" is 500 ms).
     */
    static long parseTime(String time) {
        String[] parts = time.trim().split("[:,.]");
        long ms = 0;
        int fields = parts.length - 1;
        for (int i = 0; i < fields; i++) {
            ms = ms * 60 + Long.parseLong(parts[i]);
        }
        String fraction = (parts[fields] + "00").substring(0, 3);
        return ms * 1000 + Long.parseLong(fraction);
    }

    /** Milliseconds to "HH:MM:SS" + separator + "mmm" */
    static String formatTime(long ms, char separator) {
        return String.format(Locale.US, "%02d:%02d:%02d%c%03d", ms / 3600000, ms / 60000 % 60, ms / 1000 % 60, separator, ms % 1000);
    }
}
