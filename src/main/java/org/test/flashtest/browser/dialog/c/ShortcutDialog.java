/*
 * Shows a dialog that lists storage mounts and favorite shortcuts as two sections, each under a
 * header row, and reports the tapped entry back through a callback. show fills the shared items
 * list, attaches the inner adapter and a click listener to the list view, and then builds and
 * shows the dialog. The adapter reads the same items and inflater fields to build rows. A click on
 * an entry row passes its section and index to the callback. Every way of closing the dialog (OK,
 * cancel, dismiss, or a pick) ends in release, which clears the held references.
 */
package org.test.flashtest.browser.dialog.c;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.dalvero.zippertools.R;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.browser.dialog.DialogHelper;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;
import org.test.flashtest.util.FileUtils2;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ThemeUtils;

public class ShortcutDialog {
	
	/**
	 * Held weakly so the open dialog does not keep a finished activity alive. Once release nulls
	 * it, the click listener ignores every click.
	 */
	private WeakReference<Activity> activityRef;
	private AlertDialog dialog;
	private ListView listView;
	private LayoutInflater inflater;
	private ShortcutAdapter adapter;
	/**
	 * Rows in display order: for each non-empty input list, one header followed by its entries.
	 * The adapter reads this list directly.
	 */
	private ArrayList<ShortcutItem> items;
	/**
	 * Receives {section, index} for the picked entry, where section is 1 for mounts and 2 for
	 * favorites.
	 */
	private TaskWithExtras<int[]> callback;
	private boolean lightTheme;
	
	/**
	 * Row kinds stored in ShortcutItem.type. The adapter also returns them as view types and
	 * writes them as view tags so it can match recycled rows.
	 */
	private final int typeHeader = 1;
	private final int typeItem = 2;
	
	public void show(Activity a, String title, ArrayList<CharSequence> sdcards, ArrayList<String> shortcuts, Drawable titleIcon, TaskWithExtras<int[]> callback) {
		this.activityRef = new WeakReference<Activity>(a);
		this.callback = callback;
		
		this.lightTheme = ThemeUtils.isLightTheme(a);
		this.inflater = (LayoutInflater)a.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewGroup layout = (ViewGroup)inflater.inflate(R.layout.popup_file_short_dialg, null, false);
		this.listView = (ListView)layout.findViewById(R.id.shortcutList);
		listView.setScrollbarFadingEnabled(true);
		
		items = new ArrayList<ShortcutItem>();
		int iconStyle = lightTheme ? 2 : 0;
		// Each item's index is its position in the caller's list, not in items, so skipped blank
		// mounts leave gaps. For example, sdcards ["", "/"] gives one header and one row with
		// index 1.
		int secIdx = 1;
		for (int i = 0; i < sdcards.size(); i++) {
			// The header is added before the first entry is examined, so it appears even when that
			// entry is skipped.
			if (i == 0) {
				items.add(new ShortcutItem(typeHeader, secIdx, i, "Disk(mount)"));
			}
			// entries may be "label\npath"; keep only the path part
			CharSequence text = sdcards.get(i);
			String path = text.toString();
			int pos = path.indexOf("\n");
			if (pos != -1) {
				path = path.substring(pos + 1);
			}
			if (StringUtils.isNotEmpty(path)) {
				int labelIcon = DialogHelper.getSdStorageIcon(iconStyle);
				// The root path gets the data-usage icon, the primary external storage directory
				// gets the phone icon, and any other mount keeps the SD icon.
				if ("/".equals(path)) {
					labelIcon = DialogHelper.getDataUsageIcon(iconStyle);
				} else if (FileUtils2.isSameFile(new File(path), Environment.getExternalStorageDirectory())) {
					labelIcon = DialogHelper.getPhoneIcon72(iconStyle);
				}
				// The row shows the full original text, label included, while only the path part
				// decides the icon.
				items.add(new ShortcutItem(typeItem, secIdx, i, text, labelIcon));
			}
		}
		int newFolderIcon = DialogHelper.getNewFolderIcon(iconStyle);
		secIdx = 2;
		for (int i = 0; i < shortcuts.size(); i++) {
			if (i == 0) {
				items.add(new ShortcutItem(typeHeader, secIdx, i, a.getString(R.string.startpage_favorite)));
			}
			
			String text = shortcuts.get(i);
			items.add(new ShortcutItem(typeItem, secIdx, i, text, newFolderIcon));
		}
		
		this.adapter = new ShortcutAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (activityRef != null && activityRef.get() != null && !activityRef.get().isFinishing()) {

					ShortcutItem item = (ShortcutItem)adapter.getItem(position);
					// Header rows and out-of-range positions, for which getItem returns null, do
					// nothing.
					if (item == null ||  item.type != typeItem) return;
					
					int[] arg = new int[]{item.section, item.index};
					callback.run(arg);
					
					// Dismissing also fires the dismiss listener, which calls release again.
					// release only nulls fields, so running it twice leaves the same state.
					if (dialog != null) dialog.dismiss();
					release();
				}
			}
		});
			
		AlertDialog.Builder builder = new RoundCornerAlertDialogBuilder(a);
		builder.setTitle(title);
		builder.setView(layout);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				ShortcutDialog.this.dialog = null;
				release();
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				ShortcutDialog.this.dialog = null;
				release();
			}
		});
		builder.setIcon(titleIcon);
		dialog = builder.show();
		
		// The dismiss listener can only be attached to the dialog that builder.show returns. It
		// covers every close path, including dismissals that come from neither button.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				ShortcutDialog.this.dialog = null;
				release();
			}
		});
	}
	
	/**
	 * The list view keeps its adapter after this, but later clicks stop at the null activityRef
	 * check.
	 */
	private void release() {
		this.dialog = null;
		this.activityRef = null;
		this.adapter = null;
	}

	class ViewHolder {
		TextView label;
		ImageView icon;
	}

	/**
	 * One list row. Headers use the four-argument constructor, so their iconRes stays 0 and the
	 * icon is hidden.
	 */
	class ShortcutItem {
		int type;
		int section;
		int index;
		CharSequence text;
		int iconRes;
		
		public ShortcutItem(int t, int sec, int i, CharSequence txt) {
			this.type = t;
			this.section = sec;
			this.index = i;
			this.text = txt;
		}
		
		public ShortcutItem(int t, int sec, int i, CharSequence txt, int iconRes) {
			this.type = t;
			this.section = sec;
			this.index = i;
			this.text = txt;
			this.iconRes = iconRes;
		}
		
	}

	private class ShortcutAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return items.size();
		}
		
		@Override
		public int getItemViewType(int position) {
			ShortcutItem item = (ShortcutItem)getItem(position);
			return (item != null)?item.type:typeItem;
		}

		@Override
		public Object getItem(int position) {
			if (position < 0 || position >= items.size()) return null;
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ShortcutItem item = (ShortcutItem)getItem(position);
			ViewGroup v;
			ViewHolder h;

			if (item != null) {
				// drop a recycled view whose type tag does not match this row
				convertView = (convertView != null) && (convertView.getTag() != null) && (convertView.getTag() instanceof Integer) && (getItemViewType(position) != ((Integer)convertView.getTag())) ? null : convertView;
				if (item.type == typeHeader) {
					if (convertView == null) {
						v = (ViewGroup)inflater.inflate(R.layout.popup_file_short_dialg_list_border, parent, false);
					} else {
						v = (ViewGroup)convertView;
					}
				} else {
					if (convertView == null) {
						v = (ViewGroup)inflater.inflate(R.layout.popup_file_short_dialg_list_item, parent, false);
					} else {
						v = (ViewGroup)convertView;
					}
				}
				// A holder is looked up fresh on every call, even for recycled views. It is stored
				// under the shortcutList key so it does not clash with the plain type tag set at
				// the end.
				h = new ViewHolder();
				h.label = (TextView)v.findViewById(R.id.textTv);
				h.icon = (ImageView)v.findViewById(R.id.iconIv);
				v.setTag(R.id.shortcutList, h);
			} else {
				v = (ViewGroup)inflater.inflate(R.layout.popup_file_short_dialg_list_item, parent, false);
				h = (ViewHolder)v.getTag(R.id.shortcutList);
			}

			h.label.setText(item.text);
			// findViewById yields null when the row layout has no iconIv view, and the icon step
			// is skipped. INVISIBLE hides the icon but keeps its space, so labels stay aligned.
			if (h.icon != null) {
				if (item.iconRes == 0)
					h.icon.setVisibility(View.INVISIBLE);
				else {
					h.icon.setVisibility(View.VISIBLE);
					h.icon.setImageResource(item.iconRes);
				}
			}
			
			v.setTag(item.type);
			return v;
		}

	}

}
