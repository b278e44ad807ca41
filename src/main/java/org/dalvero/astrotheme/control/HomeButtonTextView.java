/*
 * An autofit text view for home buttons that allows up to two centered lines and keeps only the
 * first 14 characters of any text set on it.
 */
package org.dalvero.astrotheme.control;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import me.grantland.widget.AutofitTextView;

public class HomeButtonTextView extends AutofitTextView {
    public HomeButtonTextView(Context context) {
        super(context);
        setup(context);
    }

    public HomeButtonTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context);
    }

    public HomeButtonTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup(context);
    }

    private void setup(Context context) {
        setMaxLines(2);
        setGravity(Gravity.CENTER);
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        // Example: a 20-character label is cut to its first 14 characters; null text, empty text
        // and text of 14 or fewer characters pass through unchanged.
        if (text != null && text.length() > 0 && text.length() > 14) {
            text = text.subSequence(0, 14);
            super.setText(text, type);
        }else{
            super.setText(text, type);
        }
    }
}
