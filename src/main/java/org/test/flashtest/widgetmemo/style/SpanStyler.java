/*
 * Returns a copy of text with bold, italic and underline spans, each chosen by a flag and covering
 * the whole text. Each helper copies its input into a new SpannableString, which carries existing
 * spans over, so applyStyles layers the spans in the order bold, italic, underline.
 */
package org.test.flashtest.widgetmemo.style;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;

/**
 * Applies styles to the given text.
 */
public class SpanStyler {

    /**
     * INCLUSIVE_INCLUSIVE makes text inserted at either end of the span take the style too; for
     * empty text the span covers 0 to 0.
     */
    private SpannableString bold(CharSequence text) {
        SpannableString workingText = new SpannableString(text);

        StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
        workingText.setSpan(boldSpan, 0, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        return workingText;
    }

    private SpannableString italic(CharSequence text) {
        SpannableString workingText = new SpannableString(text);

        StyleSpan italicSpan = new StyleSpan(Typeface.ITALIC);
        workingText.setSpan(italicSpan, 0, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        return workingText;
    }

    private SpannableString underline(CharSequence text) {
        SpannableString workingText = new SpannableString(text);

        UnderlineSpan underlineSpan = new UnderlineSpan();
        workingText.setSpan(underlineSpan, 0, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        return workingText;
    }


    /**
     * With all flags false the result is a plain copy; with bold and underline true it holds a
     * bold StyleSpan and an UnderlineSpan over the same range.
     */
    public CharSequence applyStyles(CharSequence text, boolean bold, boolean italic, boolean underline) {
        CharSequence temp = new SpannableString(text);

        if (bold) {
            temp = bold(temp);
        }

        if (italic) {
            temp = italic(temp);
        }

        if (underline) {
            temp = underline(temp);
        }

        return temp;
    }

}
