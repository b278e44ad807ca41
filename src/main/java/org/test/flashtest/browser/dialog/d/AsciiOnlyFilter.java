/*
 * Input filter that rejects a whole inserted chunk if any of its characters lies outside 7-bit
 * ASCII, and also rejects it when an exception occurs.
 */
package org.test.flashtest.browser.dialog.d;

import android.text.InputFilter;
import android.text.Spanned;

import org.test.flashtest.util.ErrorLogger;

public class AsciiOnlyFilter implements InputFilter {

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        try {
            boolean isAscii = true;
            String txt = source.subSequence(start, end).toString();
            for (int i = 0; i < txt.length(); i++) {
                // Shifting right by 7 leaves 0 only for code units 0 to 127; for example, 'é'
                // (233) gives 1.
                if((txt.charAt(i) >> 7) != 0){
                    isAscii = false;
                }
            }
            if (!isAscii) {
                source = "";
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
            source = "";
        }
        return source;
    }

}
