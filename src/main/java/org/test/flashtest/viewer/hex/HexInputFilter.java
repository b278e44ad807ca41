/*
 * Input filter that keeps typed or pasted text to hexadecimal digits: non-hex characters in the
 * inserted span are deleted, and each non-hex character seen in the edit or in the text around it
 * is passed to a hook. begin, onRejectedChar and end are empty hooks, called in that order for
 * each edit.
 */
package org.test.flashtest.viewer.hex;

import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;

class HexInputFilter implements InputFilter {

    // Strips non-hex characters from the inserted text unless allowNonHex is set
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // sb stays null while every inserted character is accepted, and returning null tells the
        // framework to keep the source unchanged. Example: inserting "1g2" copies the span at 'g'
        // with offs 1, deletes there, and returns "12".
        SpannableStringBuilder sb = null;
        int offs = 0;

        begin();

        for (int i = 0; i < dstart; i++) {
            char c = dest.charAt(i);
            if (!isHexChar(c)) {
                onRejectedChar(c);
            }
        }

        for (int i = start; i < end; i++) {
            char c = source.charAt(i);
            if (isHexChar(c)) {
                offs++;
                continue;
            }

            if (allowNonHex) {
                offs++;
            } else {
                if (sb == null) {
                    sb = new SpannableStringBuilder(source, start, end);
                    offs = i - start;
                }
                sb.delete(offs, offs + 1);
            }

            onRejectedChar(c);
        }

        for (int i = dend; i < dest.length(); i++) {
            char c = dest.charAt(i);
            if (!isHexChar(c)) {
                onRejectedChar(c);
            }
        }

        end();

        return sb;
    }

    private boolean allowNonHex = false;

    public void begin() {
    }

    public void onRejectedChar(char c) {
    }

    public void end() {
    }

    public boolean isHexChar(char c) {
        return ('0' <= c && c <= '9') || ('a' <= c && c <= 'f') || ('A' <= c && c <= 'F') || "".indexOf(c) != -1;
    }

}
