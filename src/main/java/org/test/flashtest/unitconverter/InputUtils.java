/*
 * Cleans up numeric text before conversion. It drops one trailing separator, turns the separator
 * into '.', and evaluates a single "a/b" fraction. It also offers simple predicates on the raw
 * text. The separator is static, so setSeparator changes it for every later normalize call.
 */
package org.test.flashtest.unitconverter;

public class InputUtils {
	public static char separator = ',';

	public static String[] splitOnSlash(String value) {
		return value.split("/");
	}

	/**
	 * Counts digits anywhere in the text, so "-1,234" has 4 and passes; ten or more digits gives
	 * false.
	 */
	public static boolean hasFewDigits(final String value) {
		int digitCounter = 0;
		for (int i = 0; i < value.length(); i++) {
			if (Character.isDigit(value.charAt(i))) {
				digitCounter++;
			}
		}
		return digitCounter < 10;
	}

	public static boolean containsSlash(String value) {
		return value.indexOf('/') != -1;
	}

	public static boolean isNegative(String value) {
		return value.length() >= 1 && value.charAt(0) == '-';
	}

	/**
	 * Only the exact text "0" matches; "0.0" or "00" give false.
	 */
	public static boolean isZero(String value) {
		return value.length() == 1 && value.charAt(0) == '0';
	}

	/**
	 * The order matters: the trailing separator goes first, so "3," becomes "3" rather than "3.",
	 * and replacement precedes slash evaluation, so "1,5/3" yields 1.5/3 = "0.5".
	 */
	public static String normalize(String value) {
		return normalizeSlash(replaceSeparator(removeTrailingSeparator(value)));
	}

	private static String replaceSeparator(String value) {
		return value.replace(separator, '.');
	}

	private static String removeTrailingSeparator(String value) {
		// Empty text makes charAt(-1) throw, so callers must pass at least one character.
		if (value.charAt(value.length() - 1) == separator) {
			value = value.substring(0, value.length() - 1);
		}
		return value;
	}

	// Evaluates a fraction such as "1/4" to its decimal value
	private static String normalizeSlash(String value) {
		if (containsSlash(value)) {
			final String[] split = splitOnSlash(value);
			// split drops trailing empty strings, so "4/" gives ["4"] and returns "4"; parts after
			// the second are ignored, so "1/2/3" gives "0.5".
			if (split.length == 1) {
				final String first = split[0];
				return first;
			}
			final double dividend = Double.parseDouble(split[0]);
			final double divisor = Double.parseDouble(split[1]);
			value = Double.toString(dividend / divisor);
		}
		return value;
	}

	public static void setSeparator(char separator) {
		InputUtils.separator = separator;
	}
}
