package textformat;

import java.util.Locale;

/**
 * Plain text forms of durations and rates for the file details.
 */
public class Formatters {

    /**
     * A duration in milliseconds as "m:ss", or "h:mm:ss" from an hour on.
     */
    public static String formatDuration(long millis) {
        long totalSeconds = Math.max(0, millis) / 1000;
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        long seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }

    /**
     * A value with a decimal prefix on its unit: 1411000 and "bps" give "1.41 Mbps".
     */
    public static String formatWithUnit(long value, String unit) {
        String[] prefixes = {"", "k", "M", "G", "T"};
        double v = value;
        int i = 0;
        while (Math.abs(v) >= 1000 && i < prefixes.length - 1) {
            v /= 1000;
            i++;
        }
        if (i == 0) {
            return value + " " + unit;
        }
        return String.format(Locale.US, "%.2f %s%s", v, prefixes[i], unit);
    }
}
