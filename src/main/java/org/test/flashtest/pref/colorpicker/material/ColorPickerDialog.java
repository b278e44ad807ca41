/*
 * Shows a rounded alert dialog with a grid of eight fixed colors and a tint check box, then
 * reports the tapped color to a listener. The incoming color sets both the check box and the
 * adapter's checked swatch. Toggling the box only changes swatch alpha; a tap closes the dialog
 * and returns the list color with alpha 0x80 when tinted or 0xFF when not.
 */
package org.test.flashtest.pref.colorpicker.material;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.GridView;

import java.util.Arrays;
import java.util.List;

import org.dalvero.zippertools.R;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;
import org.test.flashtest.util.ErrorLogger;

public class ColorPickerDialog {
	interface OnColorSelectedListener {
		void onColorSelected(int color);
	}

	public void show(Context ctx, int selected,
			final OnColorSelectedListener listener) {
		// Entries are RGB without alpha; alpha is added both for display and when a color is
		// picked.
		Integer[] colorlist = { 0xF44336, 0x795548, 0x2196F3, 0xFFFFFF,
				0xFF9800, 0x673AB7, 0xE91E63, 0x4CAF50 };

		final AlertDialog.Builder builder = new RoundCornerAlertDialogBuilder(
				ctx);
		boolean lTintEnabled = false;
		// Tint starts on only for a color with 8 hex digits whose alpha is not 0xFF, so 0x80F44336
		// starts tinted and 0xFFF44336 does not.
		if (Integer.toHexString(selected).length() == 8
				&& ((selected & 0xff000000) != 0xff000000)) {
			lTintEnabled = true;
		}

		final List<Integer> colors = Arrays.asList(colorlist);
		final ColorGridAdapter adapter = new ColorGridAdapter(ctx, colors);
		adapter.setSelectedColor(selected);

		View view = LayoutInflater.from(ctx).inflate(
				R.layout.material_colors_panel_layout, null);
		final GridView grid = (GridView) view.findViewById(R.id.gridView);
		grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		grid.setCacheColorHint(Color.TRANSPARENT);

		grid.setAdapter(adapter);

		final CheckBox tintChkBx = (CheckBox) view.findViewById(R.id.tintChkBx);
		tintChkBx.setChecked(lTintEnabled);
		tintChkBx.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean lChecked = tintChkBx.isChecked();
				adapter.setTintEnabled(lChecked);
			}
		});
		// Applies the starting tint state to the adapter so the swatches match the check box.
		adapter.setTintEnabled(lTintEnabled);
		builder.setView(view);

		// The click listener needs this dialog reference, so it is attached only after show.
		final AlertDialog dialog = builder.show();

		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				try {
					int color;
					// Dismissed before the color is read, so the dialog closes even if the
					// listener fails.
					dialog.dismiss();

					Object colorobj = adapter.getItem(position);
					if (colorobj != null) {
						color = ((Integer) colorobj).intValue();
						if (tintChkBx.isChecked()) {
							color = color | 0x80 << 24;
						} else {
							color = color | 0xFF << 24;
						}

						String argbColor = Integer.toHexString(color);

						listener.onColorSelected(color);
					}

				} catch (Exception e) {
					// Any exception, including one thrown by the listener, is logged instead of
					// reaching the grid.
					ErrorLogger.log(e);
				}
			}
		});
	}
}
