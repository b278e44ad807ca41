// Stand-in for the colour picker dialog of Sergey Margaritov's ColorPickerPreference
// (net.margaritov.preference.colorpicker), which is not served on Maven Central; the code calls it
// by the library's names where they are known. A dialog with red, green, blue (and alpha) sliders,
// a preview and a hex field; OK hands the colour to the listener. Only the members that the code
// calls: show(Context, int) opens it at a colour, setOnColorChangedListener sets the listener,
// setHexValueEnabled(boolean) shows the hex field, setAlphaSliderVisible(boolean) shows the alpha
// slider.
package net.margaritov.preference.colorpicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;

public class ColorPickerDialog {

    /** receives the chosen colour */
    public interface OnColorChangedListener {
        void onColorChanged(int color);
    }

    private OnColorChangedListener listener;
    private int color;
    private View preview;
    private EditText hexField;
    private final SeekBar[] sliders = new SeekBar[4]; // alpha, red, green, blue
    private boolean updating;

    public void show(Context context, int initialColor) {
        color = initialColor;
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, 0);

        preview = new View(context);
        layout.addView(preview, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, padding * 3));

        int[] tints = { Color.GRAY, Color.RED, Color.GREEN, Color.BLUE };
        int[] values = { Color.alpha(color), Color.red(color), Color.green(color), Color.blue(color) };
        for (int i = 0; i < sliders.length; i++) {
            SeekBar slider = new SeekBar(context);
            slider.setMax(255);
            slider.setProgress(values[i]);
            slider.getProgressDrawable().setColorFilter(tints[i], android.graphics.PorterDuff.Mode.SRC_IN);
            slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (!updating) {
                        color = Color.argb(sliders[0].getProgress(), sliders[1].getProgress(), sliders[2].getProgress(),
                                sliders[3].getProgress());
                        showColor(true);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            layout.addView(slider);
        }
        sliders[0].setVisibility(View.GONE);

        hexField = new EditText(context);
        hexField.setSingleLine(true);
        hexField.setVisibility(View.GONE);
        hexField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (updating) {
                    return;
                }
                String text = s.toString().trim();
                if (text.matches("#?([0-9a-fA-F]{6}|[0-9a-fA-F]{8})")) {
                    color = Color.parseColor(text.startsWith("#") ? text : "#" + text);
                    showColor(false);
                }
            }
        });
        layout.addView(hexField);
        showColor(true);

        new AlertDialog.Builder(context).setView(layout)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onColorChanged(color);
                        }
                    }
                }).setNegativeButton(android.R.string.cancel, null).show();
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        this.listener = listener;
    }

    /** shows the hex field */
    public void setHexValueEnabled(boolean hexValueEnabled) {
        // The hex field and the sliders are created inside show(), so this setter and
        // setAlphaSliderVisible only take effect when called after show(). With the library, these
        // setters are called on the dialog before it is shown.
        hexField.setVisibility(hexValueEnabled ? View.VISIBLE : View.GONE);
    }

    /** shows the alpha slider */
    public void setAlphaSliderVisible(boolean alphaSliderVisible) {
        sliders[0].setVisibility(alphaSliderVisible ? View.VISIBLE : View.GONE);
    }

    private void showColor(boolean updateHex) {
        updating = true;
        preview.setBackgroundColor(color);
        sliders[0].setProgress(Color.alpha(color));
        sliders[1].setProgress(Color.red(color));
        sliders[2].setProgress(Color.green(color));
        sliders[3].setProgress(Color.blue(color));
        if (updateHex) {
            // The hex field always gets eight digits, alpha first, even while the alpha slider is
            // hidden. The library's dialog shows six digits, without alpha, when its alpha slider
            // is hidden.
            hexField.setText(String.format("#%08X", color));
        }
        updating = false;
    }
}
