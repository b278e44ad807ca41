/*
 * Parsing and formatting helpers. The parse methods return 0 instead of throwing, so a real "0"
 * and bad input look alike to callers.
 */
package org.test.flashtest.util;

import android.content.Context;
import android.text.format.Formatter;

import java.text.DecimalFormat;

public class NumberFormats {
  private static DecimalFormat numberFormat = new DecimalFormat("#,###");

  public static long parseLongOrZero(String str) {
    try {
      long value = Long.parseLong(str);
      return value;
    } catch (Exception e) {
      org.test.flashtest.util.ErrorLogger.logException(e);
    }
    return 0;
  }

  public static int parseIntOrZero(String str) {
    try {
      int value = Integer.parseInt(str);
      return value;
    } catch (Exception e) {
      org.test.flashtest.util.ErrorLogger.logException(e);
    }
    return 0;
  }

  /**
   * Groups thousands with the shared "#,###" pattern, e.g. 1234567 becomes "1,234,567" with
   * English symbols; on failure it returns an empty string.
   */
  public static String formatNumber(long value) {
    String strValue = "";
    try {
      strValue = numberFormat.format(value);
    } catch (Exception e) {
      org.test.flashtest.util.ErrorLogger.logException(e);
    }
    return strValue;
  }

  /**
   * Two lines: Android's short size text, then the exact count such as "(1,234,567 byte)".
   */
  public static String formatFileSizeWithBytes(Context context, long size) {
    return Formatter.formatFileSize(context, size) +
        "\n" +
        String.format("(%s byte)", formatNumber(size));
  }

}
