/*
 * Feeds a flat list in which each row shows one IconEntry: its label, file name, path and icon.
 * The items live in the adapter's own list, which setItems refills. Rows whose position is in the
 * caller's selectedPositions vector get the shared highlight colour.
 */
package org.test.flashtest.shortcutmake;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Vector;

import org.dalvero.zippertools.R;
import org.test.flashtest.settings.FileTypes;
import org.test.flashtest.shortcutmake.model.IconEntry;

public class AppListAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<IconEntry> items;
    private LayoutInflater inflater = null;
    private Vector<Integer> selectedPositions;
    private int highlightColor = FileTypes.highlightColor;

    public AppListAdapter(Context ctx, Vector<Integer> selPositions) {
        this.context = ctx;
        this.selectedPositions = selPositions;
        this.inflater = LayoutInflater.from(ctx);
        this.items = new ArrayList<>();
    }

    /**
     * The adapter keeps its own list, so later changes by the caller show up only when setItems
     * runs again.
     */
    public void setItems(ArrayList<IconEntry> items) {
        this.items.clear();
        this.items.addAll(items);

        // the caller's list is emptied once copied
        items.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int position) {
        // Both ends are checked; getView relies on the null to skip binding and keep a recycled
        // row's old contents.
        if ((position >= 0) && (position < this.items.size())) {
            return this.items.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions and change whenever setItems replaces the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AppViewHolder holder;
        if (convertView == null) {
            holder = new AppViewHolder();
            convertView = this.inflater.inflate(R.layout.quick_shortcut_make_app, null);
            holder.label = ((TextView) convertView.findViewById(R.id.app_label));
            holder.name = ((TextView) convertView.findViewById(R.id.app_name));
            holder.icon = ((ImageView) convertView.findViewById(R.id.img_app_icon));
            holder.clsPath = ((TextView) convertView.findViewById(R.id.app_clspath));
            convertView.setTag(holder);
        } else {
            holder = (AppViewHolder) convertView.getTag();
        }
        IconEntry entry;
        if ((entry = (IconEntry) getItem(position)) != null) {
            holder.label.setText(entry.getLabel());
            holder.name.setText(entry.getFileName());
            holder.clsPath.setText(entry.getPath());
            holder.icon.setImageBitmap(entry.getIcon());
        }

        // The vector is read on each draw, so rows already on screen change only when the list
        // redraws them; the else branch clears a highlight a recycled row may still carry.
        if (this.selectedPositions.contains(position)) {
            convertView.setBackgroundColor(this.highlightColor);
        } else {
            if (convertView.getBackground() != null)
                convertView.setBackgroundDrawable(null);
        }
        return convertView;
    }

    /**
     * Holds the four views found in a row, kept as the row's tag so recycled rows skip
     * findViewById.
     */
    class AppViewHolder {
        TextView label;
        TextView name;
        ImageView icon;
        TextView clsPath;
    }
}
