/*
 * Toolbar that recolours its own content black after every layout pass. tintToolbar walks its
 * direct children and hands each to tintView with a SRC_IN colour filter, then sets the title and
 * subtitle colours. tintView recurses through view groups, colours icon drawables and text, and
 * also tints the compound drawables of action menu items. One view id is treated apart with a
 * fixed filter and is not walked further.
 */
package org.test.flashtest.viewer.web;

import android.content.Context;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v7.view.menu.ActionMenuItemView;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import org.dalvero.zippertools.R;

public class LocalWebToolbar extends Toolbar {
    public LocalWebToolbar(Context context) {
        super(context);
    }

    public LocalWebToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LocalWebToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Re-tinting on each layout covers views added or replaced since the last pass, such as
        // menu items.
        int primaryColor = Color.BLACK;
        tintToolbar(this, primaryColor, getContext());
    }

    public static void tintToolbar(Toolbar toolbar, int color, Context ctx) {
        // SRC_IN keeps each icon's shape from its alpha and fills it with the single colour.
        PorterDuffColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
        for (int i = 0; i < toolbar.getChildCount(); ++i) {
            View v = toolbar.getChildAt(i);
            tintView(v, filter, color);
        }
        toolbar.setTitleTextColor(color);
        toolbar.setSubtitleTextColor(color);
    }

    public static void tintView(View v, ColorFilter filter, int color) {
        // The view with this id must be an ImageView or the cast fails; it gets its own fixed
        // filter and its children are not visited.
        if (v.getId() == R.id.backdrop) {
            ((ImageView) v).setColorFilter(0xd1ffffff, PorterDuff.Mode.SRC);
        } else {
            // ImageButton is also an ImageView, so it passes both branches; alpha is forced to 255
            // before the filter is set, and the drawable must be non-null here.
            if (v instanceof ImageButton) {
                ((ImageButton) v).getDrawable().setAlpha(255);
                ((ImageButton) v).getDrawable().setColorFilter(filter);
            }
            if (v instanceof ImageView) {
                ((ImageView) v).getDrawable().setAlpha(255);
                ((ImageView) v).getDrawable().setColorFilter(filter);
            }
            // These text checks overlap the same way, since all three types are TextViews; each
            // match sets the same colour.
            if (v instanceof AutoCompleteTextView) {
                ((AutoCompleteTextView) v).setTextColor(color);
            }
            if (v instanceof TextView) {
                ((TextView) v).setTextColor(color);
            }
            if (v instanceof EditText) {
                ((EditText) v).setTextColor(color);
            }
            if (v instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) v;
                for (int i = 0; i < vg.getChildCount(); i++) {
                    View child = vg.getChildAt(i);
                    tintView(child, filter, color);
                }
            }
            // ActionMenuView is also a ViewGroup, so its children were already walked above; this
            // extra pass reaches the icons that action menu items hold as compound drawables,
            // skipping empty slots.
            if (v instanceof ActionMenuView) {
                ActionMenuView vg = (ActionMenuView) v;
                for (int i = 0; i < vg.getChildCount(); i++) {
                    View child = vg.getChildAt(i);
                    if (child instanceof ActionMenuItemView) {
                        ActionMenuItemView itemview = (ActionMenuItemView) child;
                        int N = itemview.getCompoundDrawables().length;
                        for (int j = 0; j < N; ++j) {
                            if (itemview.getCompoundDrawables()[j] != null) {
                                itemview.getCompoundDrawables()[j].setColorFilter(filter);
                            }
                        }
                    }
                }
            }
        }
    }
}
