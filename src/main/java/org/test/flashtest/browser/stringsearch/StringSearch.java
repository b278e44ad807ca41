package org.test.flashtest.browser.stringsearch;

import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers of the text search: literal queries and the highlighting of matches in found lines.
 */
public class StringSearch {

	/**
	 * Returns a regular expression that matches the given text literally.
	 */
	public static String quote(String text) {
		return Pattern.quote(text);
	}

	/**
	 * Colours every match of the pattern in the text: fg for its letters and bg behind it. A
	 * null pattern leaves the text plain.
	 */
	public static CharSequence highlight(String text, Pattern pattern, int fg, int bg) {
		SpannableString result = new SpannableString(text);
		if (pattern == null) {
			return result;
		}
		Matcher matcher = pattern.matcher(text);
		while (matcher.find()) {
			if (matcher.end() > matcher.start()) {
				result.setSpan(new ForegroundColorSpan(fg), matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				result.setSpan(new BackgroundColorSpan(bg), matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return result;
	}

	/**
	 * Returns the part of a long line around its first match, with the matches highlighted: it
	 * starts at most contextLength characters before the match and holds at most maxLength
	 * characters (all of the line when maxLength is 0 or less). "..." marks a cut end.
	 */
	public static CharSequence highlightMatch(String text, Pattern pattern, int contextLength, int maxLength) {
		if (text == null) {
			return "";
		}
		int start = 0;
		if (pattern != null) {
			Matcher matcher = pattern.matcher(text);
			if (matcher.find()) {
				start = Math.max(0, matcher.start() - Math.max(0, contextLength));
			}
		}
		int end = text.length();
		if (maxLength > 0 && end - start > maxLength) {
			end = start + maxLength;
		}
		StringBuilder part = new StringBuilder();
		if (start > 0) {
			part.append("...");
		}
		part.append(text, start, end);
		if (end < text.length()) {
			part.append("...");
		}
		return highlight(part.toString(), pattern, Color.BLACK, Color.YELLOW);
	}
}
