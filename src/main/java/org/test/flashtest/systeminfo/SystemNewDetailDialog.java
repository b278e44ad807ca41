/*
 * Shows DialogItem rows in a rounded-corner dialog and reports the picked item's code to a
 * one-shot callback, or null on cancel. Items given before onCreate wait in a field and reach the
 * inner adapter at creation; later calls go straight to the adapter. Each row shows an icon, the
 * label, the summary above it and the detail below it, and its views are kept in a holder attached
 * to the recycled row. A click within a second of the last one is ignored.
 */
package org.test.flashtest.systeminfo;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.dalvero.zippertools.R;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.browser.dialog.DialogItem;
import org.test.flashtest.customview.roundcorner.RoundCornerDialog;
import org.test.flashtest.util.StringUtils;

public class SystemNewDetailDialog extends RoundCornerDialog implements DialogInterface.OnCancelListener {
    private NewDetailAdapter adapter;
    private ListView listView;
    private LayoutInflater inflater;
    /**
     * Set at the end of onCreate; before then setItems only stores the list and scrollToTop does
     * nothing.
     */
    private boolean created = false;
    /**
     * Time of the last accepted click, used to drop repeated taps.
     */
    private long lastClickTime = 0l;
    private Object tag;
    private TaskWithExtras<Integer> callback;
    private Context context;
    /**
     * Items waiting for onCreate; set to null once the adapter holds them.
     */
    private List<? extends DialogItem> items;

    public SystemNewDetailDialog(Context context, TaskWithExtras<Integer> callback) {
        super(context);
        this.context = context;
        this.callback = callback;

        setOnCancelListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.system_detail_dialog);
        listView = (ListView) this.findViewById(R.id.listview);

        adapter = new NewDetailAdapter();
        // Hands over any list set before creation; null simply means zero rows.
        adapter.setItems(items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(adapter);

        this.setOnCancelListener(this);
        // getView inflates rows with this inflater.
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        created = true;
        items = null;
    }

    public void setItems(List<? extends DialogItem> items) {
        if (created) {
            adapter.setItems(items);
        } else {
            this.items = items;
        }
    }

    public void setCallback(TaskWithExtras<Integer> callback) {
        this.callback = callback;
    }

    public void scrollToTop() {
        if (created)
            listView.setSelection(0);
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling reports null and clears the callback so a later click can't report too.
        if (callback != null) {
            callback.run(null);
            callback = null;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private class NewDetailAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
        private List<? extends DialogItem> items;

        public NewDetailAdapter() {
        }

        @Override
        public Object getItem(int position) {
            return getItemAt(position);
        }

        public void setItems(List<? extends DialogItem> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items != null ? items.size() : 0;
        }

        /**
         * Out-of-range positions or a missing list give null, and getView and onItemClick then
         * skip the row.
         */
        public DialogItem getItemAt(int position) {
            if (items != null && position >= 0 && position < items.size())
                return items.get(position);
            else
                return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout itemView = null;
            DetailViewHolder holder;
            // A new row finds its views once and stores them in the tag; a recycled row reads them
            // back from its tag.
            if (convertView == null) {
                itemView = (LinearLayout) inflater.inflate(R.layout.system_new_detail_item, parent, false);

                holder = new DetailViewHolder();
                holder.iconView =  (ImageView) itemView.findViewById(R.id.iconIv);
                holder.upperTitleView = (TextView) itemView.findViewById(R.id.upperTitleTv);
                holder.titleView = (TextView) itemView.findViewById(R.id.titleTv);
                holder.contentView = (TextView) itemView.findViewById(R.id.contentTv);
                itemView.setTag(holder);
            } else {
                itemView = (LinearLayout) convertView;
                holder = (DetailViewHolder) itemView.getTag();
            }

            DialogItem item = getItemAt(position);
            if (item != null) {
                // A null icon clears the image, so a recycled row does not keep an earlier icon.
                holder.iconView.setImageDrawable(item.icon);

                holder.titleView.setText(item.label);
                // Empty summary or detail is set to "" so no text is left over from a recycled
                // row.
                if(StringUtils.isNotEmpty(item.summary)){
                    holder.upperTitleView.setText(item.summary);
                } else {
                    holder.upperTitleView.setText("");
                }

                if(StringUtils.isNotEmpty(item.detail)){
                    holder.contentView.setText(item.detail);
                } else {
                    holder.contentView.setText("");
                }
            }
            return itemView;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Example: a second tap 600 ms after the first is ignored.
            long now = System.currentTimeMillis();
            // prevent double click
            if (now - lastClickTime < 1000)
                return;
            lastClickTime = now;

            DialogItem item = getItemAt(position);
            if (item != null) {
                // The dialog closes before the callback runs.
                SystemNewDetailDialog.this.dismiss();

                if (callback != null) {
                    // Reports the item's code once, then clears the callback.
                    callback.run(item.code);
                    callback = null;
                }
            }

        }

    }

    /**
     * Holds a row's four views so getView does not look them up again when rows are reused.
     */
    class DetailViewHolder {
        ImageView iconView;
        TextView upperTitleView;
        TextView titleView;
        TextView contentView;
    }
}
