/*
 * Renders popup rows that show an icon and a label from PopupItem values, reusing inflated rows
 * through a holder kept in the view tag.
 */
package org.test.flashtest.sdcardstatus.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import org.dalvero.zippertools.R;

public class SDCardListPopupAdapter extends ArrayAdapter<SDCardListPopupAdapter.PopupItem> {

	private LayoutInflater inflater;
	
	public SDCardListPopupAdapter(Context context, int layoutRes, List<PopupItem> objects) {
		super(context, layoutRes, objects);
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = null;
		PopupItem l = null;

		// Out-of-range positions leave l null, so a recycled row is returned with its old content.
		if (position >= 0 && position < getCount()) {
			l = getItem(position);
		}

		PopupItemHolder holder;
		if (convertView == null) {
			v = inflater.inflate(R.layout.sdcardstatus_sdcard_popup, parent, false);

			holder = new PopupItemHolder();
			holder.iconView = (ImageView) v.findViewById(R.id.iconIv);
			holder.labelView = (TextView) v.findViewById(R.id.labelTv);
			v.setTag(holder);
		} else {
			v = convertView;
			holder = (PopupItemHolder) v.getTag();
		}

		if (l != null) {
			// A resource id of zero or less clears the image, so a recycled row does not keep
			// another item's icon.
			if(l.iconRes>0)
				holder.iconView.setImageResource(l.iconRes);
			else
				holder.iconView.setImageBitmap(null);
			holder.labelView.setText(l.label);
		}
		return v;
	}

	public static class PopupItem {
		int iconRes;
		String label;
		String description;

		public PopupItem(String label, String description, int iconRes) {
			this.label = label;
			this.description = description;
			this.iconRes = iconRes;
		}
	}
	
	class PopupItemHolder {
        ImageView iconView;
        TextView labelView;
    }
}
