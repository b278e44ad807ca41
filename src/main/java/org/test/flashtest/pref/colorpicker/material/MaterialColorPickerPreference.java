/*
 * Preference row showing a color swatch whose click opens ColorPickerDialog. The picked color is
 * written to PreferenceStore under this preference's key. selectedColor, which colors the swatch,
 * changes only when reloadColor reads that store back, so a caller must call it and rebind the
 * view to show a new pick.
 */
package org.test.flashtest.pref.colorpicker.material;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import org.dalvero.zippertools.R;
import org.test.flashtest.pref.PreferenceStore;
import org.test.flashtest.util.ErrorLogger;

public class MaterialColorPickerPreference extends Preference implements
		View.OnClickListener {

	/**
	 * -1 is the fallback when no default or persisted value exists.
	 */
	private int selectedColor = -1;
	private int savedColor;

	private Activity activity;
	private String key;

	public MaterialColorPickerPreference(Context context) {
		super(context);
	}

	public MaterialColorPickerPreference(Context context, AttributeSet attrs) {
		super(context, attrs);

		initialize(context, attrs);
	}

	private void initialize(Context ctx, AttributeSet attrs) {
		setWidgetLayoutResource(R.layout.preference_widget_colorpicker);
		// Requires an Activity context or the cast throws; only the AttributeSet constructor sets
		// the layout, activity and key.
		activity = (Activity) ctx;
		key = getKey();
	}

	@Override
	protected Object onGetDefaultValue(TypedArray ta, int index) {
		return ta.getInteger(index, selectedColor);
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		if (restoreValue) {
			// Uses the current value as the fallback when nothing is persisted yet.
			selectedColor = getPersistedInt(selectedColor);
		} else {
			selectedColor = (Integer) defaultValue;
			// Without a restore, the default is persisted at once.
			persistInt(selectedColor);
		}

		savedColor = selectedColor;
	}

	@Override
	protected void onBindView(View view) {
		ImageView preview = (ImageView) view
				.findViewById(R.id.pref_colorimgview);

		if (preview != null) {
			preview.setBackgroundColor(selectedColor);
			preview.setOnClickListener(this);
		}
		super.onBindView(view);
	}

	@Override
	public void onClick(View v) {
		ColorPickerDialog dialog = new ColorPickerDialog();
		dialog.show(activity, selectedColor,
				new ColorPickerDialog.OnColorSelectedListener() {

					@Override
					public void onColorSelected(int color) {
						try {
							PreferenceStore.setInt(activity, key, color);
						} catch (Exception e) {
							ErrorLogger.log(e);
						}
					}
				});
	}

	public void reloadColor() {
		if (!TextUtils.isEmpty(key)) {
			// An empty or null key leaves selectedColor unchanged.
			selectedColor = PreferenceStore.getInt2(activity, key);
		}
	}

}
