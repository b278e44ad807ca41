/*
 * Backs a list popup whose rows each show the text and optional icon of a PopupItem. getView
 * inflates the simple_list_item_1_icon layout only when no recycled row is offered. It keeps the
 * row's text and icon views in a ViewHolder stored as the row's tag and rebinds them on every
 * call. The list is kept by reference rather than copied here.
 */
package org.test.flashtest.customview.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import org.dalvero.zippertools.R;

public class ListPopupTextIconAdapter extends BaseAdapter {
    private Context context;
    private List<PopupItem> items;

    public ListPopupTextIconAdapter(Context context, List<PopupItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }
    
    @Override
    public Object getItem(int position) {
        // Positions at or past the end give null instead of throwing, and getView then skips
        // binding for them.
        if (position < items.size()) {
            return items.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids change if the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewGroup row;
        ViewHolder holder;
        // A recycled row is expected to carry the ViewHolder tag set below, so only rows built by
        // this adapter should come back as convertView.
        if (convertView == null) {
            row = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.simple_list_item_1_icon, parent, false);
            holder = new ViewHolder();
            holder.text = (TextView) row.findViewById(R.id.text1);
            holder.icon = (ImageView) row.findViewById(R.id.icon1);
            row.setTag(holder);
        } else {
            row = (ViewGroup) convertView;
            holder = (ViewHolder) row.getTag();
        }
        PopupItem item = (PopupItem) getItem(position);
        if (item != null) {
            holder.text.setText(item.text);
            // Only positive resource ids are loaded; 0 or less clears the image so a recycled row
            // does not keep the previous item's icon.
            if (item.iconRes > 0) {
                holder.icon.setImageResource(item.iconRes);
            } else {
                holder.icon.setImageBitmap(null);
            }
        }
        return row;
    }

    public static class ViewHolder {
        TextView text;
        ImageView icon;
    }

    public static class PopupItem {
        public String text;
        public int iconRes;
        /**
         * Not read by the adapter, and left at 0 by the two-argument constructor.
         */
        public int value;

        public PopupItem(String text, int iconRes) {
            this.text = text;
            this.iconRes = iconRes;
        }

        public PopupItem(String text, int iconRes, int value) {
            this.text = text;
            this.iconRes = iconRes;
            this.value = value;
        }
    }
}
