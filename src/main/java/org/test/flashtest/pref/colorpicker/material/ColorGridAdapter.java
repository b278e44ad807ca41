/*
 * Feeds a GridView of color swatches. Each entry of the color list is plain RGB; it becomes a
 * circle drawable with an alpha added, and the entry equal to the selected color shows a check
 * icon. setSelectedColor strips the alpha so it can match a list entry, and setTintEnabled picks
 * half or full alpha and redraws the grid.
 */
package org.test.flashtest.pref.colorpicker.material;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.List;

import org.dalvero.zippertools.R;
import org.test.flashtest.util.ThemeUtils;

class ColorGridAdapter extends BaseAdapter {
	private Context context;
	private List<Integer> colors;
	/**
	 * Held without alpha when the given value printed 8 hex digits, so it compares equal to a list
	 * entry.
	 */
	private int selectedColor;
	private boolean tintEnabled = true;

	static class ViewHolder {
		ImageView colorView;
		ImageView checkView;
	}

	/**
	 * Set from ThemeUtils.isLightTheme; when true, each swatch gets a black ring.
	 */
	private boolean darkTheme = false;

	public ColorGridAdapter(Context context, List<Integer> colors) {
		this.context = context;
		this.colors = colors;

		darkTheme = ThemeUtils.isLightTheme(context);
	}

	@Override
	public int getCount() {
		return colors.size();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public Object getItem(int position) {
		return (position < 0 || position >= colors.size()) ? null : colors
				.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses the recycled row and its ViewHolder tag, so findViewById runs only when a row is
		// inflated.
		View view = convertView;
		ViewHolder holder;

		if (view == null) {
			view = LayoutInflater.from(context).inflate(
					R.layout.material_colors_image_layout, null);

			holder = new ViewHolder();
			holder.colorView = (ImageView) view.findViewById(R.id.img_1);
			holder.checkView = (ImageView) view.findViewById(R.id.img_2);

			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		int color = colors.get(position);
		// The shift binds before the OR, so 0xF44336 becomes 0x80F44336 when tinted and 0xFFF44336
		// otherwise.
		if (tintEnabled)
			color = color | 0x80 << 24;
		else
			color = color | 0xFF << 24;

		if (darkTheme) {
			holder.colorView.setBackgroundDrawable(new ColorCircleDrawable(
					color, Color.BLACK));
		} else {
			holder.colorView.setBackgroundDrawable(new ColorCircleDrawable(
					color, 0));
		}

		// Compared against the raw list value, not the one with alpha added.
		if (selectedColor == colors.get(position)) {
			holder.checkView
					.setImageResource(R.drawable.material_color_dialog_done_white);
		} else {
			holder.checkView.setImageDrawable(null);
		}
		return view;
	}

	public void setSelectedColor(int color) {
		// Only a value whose top hex digit is nonzero prints 8 digits; 0x80F44336 becomes
		// 0xF44336.
		selectedColor = Integer.toHexString(color).length() == 8 ? color & 0x00ffffff // remove alpha value
				: color;
	}

	public void setTintEnabled(boolean enabled) {
		this.tintEnabled = enabled;
		// Rebuilds every visible swatch with the new alpha.
		notifyDataSetChanged();
	}
}
