/*
 * List preference that applies the ViewUtil popup background to its dialog window after the dialog
 * is shown. It also keeps a summary passed in as a SpannableStringBuilder, so that getSummary
 * hands back that same object. Each setSummary call overwrites the spannableSummary field, and
 * getSummary falls back to the superclass whenever that field is null.
 */
package org.test.flashtest.customview.roundcorner;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.ListPreference;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;

import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.ViewUtil;

/**
 * ListPreference(Dialog) with round corner.
 */
public class RoundCornerListPreference extends ListPreference {
    /**
     * Last summary set as a SpannableStringBuilder, or null when the last summary was of any other
     * type.
     */
    private SpannableStringBuilder spannableSummary;

    @TargetApi(android.os.Build.VERSION_CODES.LOLLIPOP)
    public RoundCornerListPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @TargetApi(android.os.Build.VERSION_CODES.LOLLIPOP)
    public RoundCornerListPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public RoundCornerListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundCornerListPreference(Context context) {
        super(context);
    }

    @Override
    protected void showDialog(Bundle state) {
        // The dialog and its window exist only after this call, hence the null checks and the
        // background swap that follows it.
        super.showDialog(state);
        if (getDialog() != null && getDialog().getWindow() != null) {
            try {
                Drawable bg = ViewUtil.createPopupBackground(getContext());
                if (bg != null) {
                    getDialog().getWindow().setBackgroundDrawable(bg);
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }
    }

    @Override
    public void setSummary(CharSequence summary) {
        super.setSummary(summary);
        if (summary instanceof SpannableStringBuilder) {
            spannableSummary = (SpannableStringBuilder) summary;
        } else {
            spannableSummary = null;
        }
    }

    @Override
    public CharSequence getSummary() {
        // For example, after setSummary(builder) this returns builder itself rather than the value
        // stored by the superclass.
        if (spannableSummary != null) {
            return spannableSummary;
        }
        return super.getSummary();
    }
}
