/*
 * An Android InputFilter that trims typed or pasted text to an allowed character set and a total
 * length of maxLength. For each edit it copies the inserted text only when a character must be
 * removed or the text is too long, and returns null otherwise so the insert is kept unchanged. The
 * onFilterStart, onRejected and onFilterEnd hooks do nothing here and let subclasses watch each
 * pass; characters already in dest are reported but never removed.
 */
package com.renvanix.control;

import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;

public class DecimalInputFilter implements InputFilter {

	private boolean dotFound = false;

	private int maxLength = 4;

	public DecimalInputFilter(int maxLength) {
		this.maxLength = maxLength;
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		onFilterStart();
		SpannableStringBuilder spn = null;
		// index into spn of the next source character
		int keepIndex = 0;
		int difflen = dend - dstart;
		int currentlen = dest.length();
		// Room left for the insert once the replaced range is gone, for example maxLength 4 with
		// dest "12" and no selection gives 2.
		int keepOriginal = maxLength - (currentlen - difflen);
		if (keepOriginal <= 0)
			return "";
		for (int i = 0; i < dstart; i++) {
			char c = dest.charAt(i);
			if (!isAllowedChar(c)) {
				onRejected(c);
			}
		}
		for (int i = start; i < end; i++) {
			char c = source.charAt(i);
			if (isAllowedChar(c)) {
				keepIndex++;
			} else {
				if (dotFound) {
					keepIndex++;
				} else {
					if (spn == null) {
						spn = new SpannableStringBuilder(source, start, end);
						// The copy is made at the first rejected character, and keepIndex becomes
						// its index in the copy; later deletions leave keepIndex in place, so it
						// keeps pointing at the next source character.
						keepIndex = i - start;
					}
					spn.delete(keepIndex, keepIndex + 1);
				}
				onRejected(c);
			}
		}
		for (int i = dend; i < dest.length(); i++) {
			char c = dest.charAt(i);
			if (!isAllowedChar(c)) {
				onRejected(c);
			}
		}
		if (spn == null && end - start > keepOriginal)
			spn = new SpannableStringBuilder(source, start, end);
		// Continuing the example, inserting "3a45" drops 'a' to "345", then trims to "34", so the
		// field becomes "1234".
		if (spn != null && spn.length() > keepOriginal)
			spn.delete(keepOriginal, spn.length());
		onFilterEnd();
		return spn;
	}

	public void onFilterStart() {
	}

	public void onFilterEnd() {
	}

	public void onRejected(char c) {
	}

	public boolean isAllowedChar(char c) {
		// Digits and '.' pass; subclasses can override to widen or narrow the set.
		return (('0' <= c && c <= '9') || ('.' == c) || ("".indexOf(c) != -1));
	}
}
