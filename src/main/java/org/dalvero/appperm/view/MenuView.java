/*
 * Turns a list of PermissionEntry objects into clickable rows, each showing the entry's title and
 * count, inside the menu container, with thin divider lines between rows. Every row is tagged with
 * its entry, so the shared click listener can read it back through getTag. The listener must be
 * set before populate, since rows take it when they are created.
 */
package org.dalvero.appperm.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import org.dalvero.appperm.model.PermissionEntry;
import org.dalvero.zippertools.R;
import org.test.flashtest.util.DisplayUtil;

public class MenuView {
	private Context context;
	private ViewGroup menuLayout;
	private LayoutInflater inflater;
	private View view;
	private View.OnClickListener itemClickListener;

	public MenuView(Context context) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		view = inflater.inflate(R.layout.apperm_view_menu, null);
		menuLayout = (ViewGroup) view.findViewById(R.id.layout_menu);
	}

	public View getView() {
		return view;
	}

	public void setItemClickListener(View.OnClickListener listener) {
		itemClickListener = listener;
	}

	/**
	 * Appends to whatever the container already holds and does not remove earlier rows.
	 */
	public void populate(List<PermissionEntry> menuItems) {
		// thin divider line between menu rows
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, (int) (DisplayUtil.dipToPixel(context, 0.8f)));
		// The divider is inset 16dp from both sides of the row area.
		params.rightMargin = (int) DisplayUtil.dipToPixel(context, 16.0f);
		params.leftMargin = (int) DisplayUtil.dipToPixel(context, 16.0f);
		int cnt = menuItems.size();
		for (int i = 0; i < cnt; i++) {
			PermissionEntry entry = menuItems.get(i);
			View view = inflater.inflate(R.layout.appperm_item_menu, null);
			view.setOnClickListener(itemClickListener);
			view.setTag(entry);
			((TextView) view.findViewById(R.id.text_name)).setText(entry.getTitle());
			((TextView) view.findViewById(R.id.text_count)).setText(String.valueOf(entry.getCount()));
			menuLayout.addView(view);
			// Dividers go only between rows: 3 entries give 3 rows and 2 lines, and an empty list
			// adds nothing.
			if (i < cnt - 1) {
				View line = new View(context);
				line.setLayoutParams(params);
				// ARGB value: black at low alpha, giving a faint translucent line.
				line.setBackgroundColor(0x1A000000);
				menuLayout.addView(line);
			}
		}
	}
}
