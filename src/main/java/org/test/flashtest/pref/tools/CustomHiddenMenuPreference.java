/*
 * Check box preference whose summary is a single icon drawn as an image span. The icon variant
 * depends on AppSettings.clickCount at construction and does not change afterwards.
 */
package org.test.flashtest.pref.tools;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.preference.CheckBoxPreference;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.util.AttributeSet;

import org.dalvero.zippertools.R;
import org.test.flashtest.settings.AppSettings;

public class CustomHiddenMenuPreference extends CheckBoxPreference {

    @TargetApi(21)
    public CustomHiddenMenuPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setupSummary(context);
    }

    public CustomHiddenMenuPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupSummary(context);
    }

    public CustomHiddenMenuPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupSummary(context);
    }

    public CustomHiddenMenuPreference(Context context) {
        super(context);
        setupSummary(context);
    }

    private void setupSummary(Context context) {

        final AppSettings appSettings = AppSettings.getInstance();
        Drawable d;
        // Two or more clicks pick the dark icon; fewer clicks pick the normal one.
        if (appSettings.clickCount >= 2) {
            d = context.getResources().getDrawable(R.drawable.circle_menu_text_icon_dark);
        } else {
            d = context.getResources().getDrawable(R.drawable.circle_menu_text_icon);
        }
        // ImageSpan draws the drawable within its bounds, so without this line the icon would have
        // zero size.
        d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BASELINE);

        // Five blanks; the first four act as leading space before the icon.
        String descString = new String("     ");

        SpannableStringBuilder builder = new SpannableStringBuilder("" + descString);
        // the icon replaces the last blank of the summary
        builder.setSpan(span, builder.length() - 1, builder.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Set once per instance, because each constructor calls this method.
        setSummary(builder);
    }

}
