package org.test.flashtest.pref.colorpicker;

import android.content.Context;
import android.util.AttributeSet;

import org.test.flashtest.pref.colorpicker.material.MaterialColorPickerPreference;

/**
 * Colour setting of the text viewer: a preference that shows its colour and lets the user pick
 * another from the colour panel (see MaterialColorPickerPreference).
 */
public class ColorPickerPreference extends MaterialColorPickerPreference {

    public ColorPickerPreference(Context context) {
        super(context);
    }

    public ColorPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
