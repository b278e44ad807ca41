/*
 * Builds one key of the lock-screen keypad by inflating a layout into itself and setting a label
 * read from XML attributes. Sizing waits for layout: a one-shot global layout listener makes the
 * label square to fit its parent, then derives the font size from that width. Labels made only of
 * digits get a circular background and a circle sized from the digit font, and every labelled key
 * gets grey pressed feedback.
 */
package pelmelix.customview;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.dalvero.zippertools.R;

public class KeyboardButtonView extends RelativeLayout {
    private Context context;
    private TextView labelView;
    private ImageView iconView;

    private boolean laidOut;

    public KeyboardButtonView(Context context) {
        this(context, null);
    }

    public KeyboardButtonView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public KeyboardButtonView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;

        applyAttributes(attrs, defStyle);
    }

    private void applyAttributes(AttributeSet attrs, int defStyle) {
        // Without XML attributes, or in the layout editor, nothing is inflated and labelView stays
        // null, so the sizing and setEnabled paths skip it.
        if(attrs == null) return;
        if(isInEditMode()) return;

        final TypedArray styledAttrs = context.getTheme().obtainStyledAttributes(attrs, R.styleable.HiddenKeyboardButtonView, defStyle, 0);

        // Index 0 is the first attribute of the styleable; the array is recycled as soon as the
        // text has been read.
        String text = styledAttrs.getString(0);
        styledAttrs.recycle();

        boolean material = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        KeyboardButtonView view = (KeyboardButtonView) inflater.inflate(R.layout.hidden_zone_view_keyboard_button, this);

        if(text != null) {
            labelView = (TextView) view.findViewById(R.id.keyboard_button_textview);

            labelView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The flag limits sizing to the first layout pass, because the listener stays
                    // registered and fires on every later pass.
                    if (!KeyboardButtonView.this.laidOut) {
                        KeyboardButtonView.this.laidOut = true;
                        sizeButton();
                        sizeText();
                    }
                }
            });

            if (labelView != null) {
                labelView.setText(text);

                if (TextUtils.isDigitsOnly(text)) {
                    applyCircularBackground();
                }

                if (material) {
                    // The ripple has a grey colour and no content or mask drawable; before
                    // Lollipop, a state list shows the same grey only while the key is pressed.
                    view.setBackground(new RippleDrawable(new ColorStateList(new int[][]{new int[0]}, new int[]{0xFFCCCCCC}), null, null));
                } else {
                    StateListDrawable sld = new StateListDrawable();
                    sld.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(0xFFCCCCCC));
                    // setBackground exists only from Jelly Bean, so older versions use
                    // setBackgroundDrawable.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        view.setBackground(sld);
                    }else {
                        view.setBackgroundDrawable(sld);
                    }
                }
            }
        }
    }

    private void applyCircularBackground() {
        if(labelView != null) {
            labelView.setBackgroundResource(R.drawable.hidden_zone_textview_circular_background);
        }
    }

    private void sizeButton() {
        if(labelView != null) {
            CharSequence label = labelView.getText();
            // Largest square that fits the parent, less the top-and-bottom padding on both sides:
            // a 200 by 160 px parent with 20 px padding gives 160 - 40 = 120 px.
            int buttonSize = (int) (Math.min(((View) labelView.getParent()).getMeasuredWidth(), ((View) labelView.getParent()).getMeasuredHeight()) - (context.getResources().getDimension(R.dimen.lockscreen_keyboard_button_padding_top_and_bottom)) * 2);

            if (TextUtils.isDigitsOnly(label)) {
                // Digit keys use a circle twice the digit font size, capped at buttonSize so it
                // never outgrows the key.
                int digitDiameter = context.getResources().getDimensionPixelSize(R.dimen.lockscreen_button_digit_font_size) * 2;

                digitDiameter = Math.min(digitDiameter, buttonSize);

                labelView.setWidth(digitDiameter);
                labelView.setHeight(digitDiameter);
            } else {
                labelView.setWidth(buttonSize);
                labelView.setHeight(buttonSize);
            }
        }
    }

    private void sizeText() {
        if(labelView != null) {
            // Digits fill half the label width; other text takes half the width but no more than
            // the configured text size, e.g. width 120 with a 40 px text size gives min(60, 40) =
            // 40 px.
            float size = TextUtils.isDigitsOnly(labelView.getText()) ? labelView.getWidth() / 2 : Math.min(labelView.getWidth() / 2, context.getResources().getDimension(R.dimen.lockscreen_button_text_font_size));
            labelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Passes the state on to the child views so the label and icon follow the key; each child
        // is skipped while it is null.
        super.setEnabled(enabled);

        if(labelView != null) {
            labelView.setEnabled(enabled);
        }

        if(iconView != null) {
            iconView.setEnabled(enabled);
        }
    }

    public interface ButtonClickListener {
        /**
         * Keypad presses are reported as PinButton values rather than as views.
         */
        void onButtonClick(PinButton button);
    }
}
