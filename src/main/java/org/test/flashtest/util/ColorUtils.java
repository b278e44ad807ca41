package org.test.flashtest.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.util.TypedValue;

import org.dalvero.zippertools.R;
import org.test.flashtest.settings.AppSettings;

public class ColorUtils {

	/**
	 * If colorAccent resolves to nothing, getColor yields 0 and that replaces defaultColor.
	 * defaultColor is returned only when the lookup throws.
	 */
	public static int getAccentColorFromAttr(Context context, int defaultColor) {
		try {
			int[] attrs = new int[] {
				R.attr.colorAccent /* index 0 */};

			TypedValue typedValue = new TypedValue();
			TypedArray typedArray = context.obtainStyledAttributes(typedValue.data, attrs);
			defaultColor = typedArray.getColor(0, 0);
			// A TypedArray must be recycled after use.
			typedArray.recycle();
		} catch (Exception e) {
			Logger.error(e);
		}
		return defaultColor;
	}

	/**
	 * Below API 21 the app setting overrides the theme value. The same setting is also the
	 * fallback when the theme lookup throws.
	 */
	public static int getThemeAccentColor(Context context) {
		int colorAccent;
		try {
			TypedValue outValue = new TypedValue();
			context.getTheme().resolveAttribute(android.R.attr.colorAccent, outValue, true);
			colorAccent = outValue.data;

			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				int accentColor = AppSettings.getInstance().accentColor;
				colorAccent = accentColor;
			}
		} catch (Exception e) {
			Logger.error(e);
			int accentColor = AppSettings.getInstance().accentColor;
			colorAccent = accentColor;
		}
		return colorAccent;
	}

	/**
	 * Returns the luminance of a color as a value between {@code 0.0} and {@code 1.0}.
	 * Defined as the Y component in the XYZ representation of {@code color}.
	 */
	public static double getLuminance(int color) {
		final double[] result = new double[3];
		colorToXyz(color, result);
		// Y lies in 0..100, so dividing by 100 maps it to 0..1. White gives 1.0 and black gives 0.
		return result[1] / 100;
	}

	/**
	 * Convert a color to its CIE XYZ representative components.
	 *
	 * <p>The resulting XYZ representation will use the D65 illuminant and the CIE
	 * 2° Standard Observer (1931).</p>
	 *
	 * <ul>
	 * <li>outXyz[0] is X [0 ...95.047)</li>
	 * <li>outXyz[1] is Y [0...100)</li>
	 * <li>outXyz[2] is Z [0...108.883)</li>
	 * </ul>
	 *
	 * @param color The ARGB color to convert. The alpha component is ignored
	 * @param outXyz 3-element array which holds the resulting CIE XYZ components
	 */
	private static void colorToXyz(int color, double[] outXyz) {
		rgbToXyz(Color.red(color), Color.green(color), Color.blue(color), outXyz);
	}

	/** Converts RGB components to its CIE XYZ representative components.
	 *
	 * <p>The resulting XYZ representation will use the D65 illuminant and the CIE
	 * 2° Standard Observer (1931).</p>
	 *
	 * <ul>
	 * <li>outXyz[0] is X [0 ...95.047)</li>
	 * <li>outXyz[1] is Y [0...100)</li>
	 * <li>outXyz[2] is Z [0...108.883)</li>
	 * </ul>
	 *
	 * @param r red component value [0..255]
	 * @param g green component value [0..255]
	 * @param b blue component value [0..255]
	 * @param outXyz 3-element array which holds the resulting XYZ components
	 */
	private static void rgbToXyz(int r, int g, int b, double[] outXyz) {
		if (outXyz.length != 3) {
			throw new IllegalArgumentException("outXyz must have a length of 3.");
		}

		// sRGB gamma expansion, with the linear segment below 0.04045. For g=128: 0.502 →
		// ((0.502+0.055)/1.055)^2.4 ≈ 0.216.
		double sr = r / 255.0;
		sr = sr < 0.04045 ? sr / 12.92 : Math.pow((sr + 0.055) / 1.055, 2.4);
		double sg = g / 255.0;
		sg = sg < 0.04045 ? sg / 12.92 : Math.pow((sg + 0.055) / 1.055, 2.4);
		double sb = b / 255.0;
		sb = sb < 0.04045 ? sb / 12.92 : Math.pow((sb + 0.055) / 1.055, 2.4);

		outXyz[0] = 100 * (sr * 0.4124 + sg * 0.3576 + sb * 0.1805); //X
		// The Y weights favour green, so pure green (0,255,0) gives 71.52.
		outXyz[1] = 100 * (sr * 0.2126 + sg * 0.7152 + sb * 0.0722); //Y
		outXyz[2] = 100 * (sr * 0.0193 + sg * 0.1192 + sb * 0.9505); //Z
	}
}
