/*
 * Dialog that links a hue circle with two gradient sliders and returns the picked color. A change
 * from one control re-feeds the others, and releasing the circle reports the color to
 * colorListener before the dialog is dismissed.
 */
package org.test.flashtest.todo.widgets;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import org.dalvero.zippertools.R;
import org.test.flashtest.customview.roundcorner.RoundCornerDialog;

public class ColorPickerDialog extends RoundCornerDialog implements OnColorChangedListener {

    public interface ColorSelectedListener {
        void onColorSelected(int color);
    }

    ColorCircle colorCircle;
    ColorSlider saturationSlider;
    ColorSlider valueSlider;
    /**
     * Applied to all three controls in onCreate, so it must be set before the dialog is first
     * shown.
     */
    int initialColor;
    private ColorSelectedListener colorListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.todo_colorpicker);

        colorCircle = (ColorCircle) findViewById(R.id.colorcircle);
        colorCircle.setOnColorChangedListener(this);
        colorCircle.setColor(initialColor);

        saturationSlider = (ColorSlider) findViewById(R.id.saturation);
        saturationSlider.setOnColorChangedListener(this);
        saturationSlider.setColors(initialColor, Color.BLACK);

        valueSlider = (ColorSlider) findViewById(R.id.value);
        valueSlider.setOnColorChangedListener(this);
        valueSlider.setColors(Color.WHITE, initialColor);
    }

    @Override
    public void onColorChanged(View sender, int color) {
        // A circle change re-bases both sliders. A change from the slider shading from the color
        // to black updates the circle and the white-to-color slider. A change from the
        // white-to-color slider updates only the circle, so that slider's own gradient is left
        // unchanged while it is dragged.
        if (sender == colorCircle) {
            valueSlider.setColors(Color.WHITE, color);
            saturationSlider.setColors(color, Color.BLACK);
        } else if (sender == saturationSlider) {
            colorCircle.setColor(color);
            valueSlider.setColors(Color.WHITE, color);
        } else if (sender == valueSlider) {
            colorCircle.setColor(color);
        }
    }

    @Override
    public void onColorReleased(View sender, int color) {
        // colorListener may be unset; the dialog is still dismissed on release.
        if (colorListener != null) {
            colorListener.onColorSelected(color);
        }
        dismiss();
    }

    protected ColorPickerDialog() {
        super(null);
    }
}
