/*
 * Turns a millisecond count into an hours, minutes and seconds text, optionally with hundredths.
 */
package org.test.flashtest.stopwatch;

import android.content.Context;

import java.util.Locale;

/**
 * Formats stopwatch times (milliseconds) as hours:minutes:seconds, with hundredths when asked.
 */
public class TimeFormatter {

  public static String formatTime(Context context, double time, boolean showHundredths) {
    long millis = (long) time;
    // Example: 3,723,456 ms gives 1 h, 2 min, 3 s and hundredths 45, so "01:02:03.45"; hours are
    // not wrapped, and fractions of a millisecond are dropped by the cast.
    long hours = millis / 3600000;
    long minutes = (millis / 60000) % 60;
    long seconds = (millis / 1000) % 60;
    if (showHundredths) {
      return String.format(Locale.US, "%02d:%02d:%02d.%02d", hours, minutes, seconds, (millis % 1000) / 10);
    }
    return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds);
  }
}
