/*
 * Shows DialogItem rows in a rounded-corner dialog and reports the chosen item's code to a
 * one-shot callback, or null when the dialog is cancelled. Items given before onCreate wait in a
 * field and go to the inner adapter at creation; later calls go straight to the adapter. Each row
 * splits its label at the first newline into a title and a content line. On a click, taps within a
 * second of the last are ignored, the dialog is dismissed, a toast names the storage that holds
 * the path in the label's last line, and the callback runs once and is cleared.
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
import android.widget.Toast;

import java.io.File;
import java.util.List;

import org.dalvero.zippertools.R;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.browser.dialog.DialogItem;
import org.test.flashtest.customview.roundcorner.RoundCornerDialog;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ThemeUtils;
import org.test.flashtest.util.ToastUtil;

public class SystemDetailDialog extends RoundCornerDialog implements DialogInterface.OnCancelListener {
    private DetailAdapter adapter;
    private ListView listView;
    private LayoutInflater inflater;
    /**
     * Set once onCreate has built the list and adapter; before that, setItems stores into items
     * and scrollToTop does nothing.
     */
    private boolean created = false;
    /**
     * Time of the last accepted click, used to drop repeated taps.
     */
    private long lastClickTime = 0l;
    private Object tag;
    /**
     * Cleared after one use, so a cancel and a click can't both report.
     */
    private TaskWithExtras<Integer> callback;
    private Context context;
    /**
     * Picks the light or the normal layout in onCreate.
     */
    private boolean lightTheme;
    /**
     * Items waiting for onCreate; set to null once the adapter holds them.
     */
    private List<? extends DialogItem> items;

    public SystemDetailDialog(Context context, List<? extends DialogItem> items, TaskWithExtras<Integer> callback) {
        super(context);
        this.context = context;
        this.items = items;
        this.callback = callback;

        setOnCancelListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        lightTheme = ThemeUtils.isLightTheme(context);

        if (lightTheme == false)
            this.setContentView(R.layout.system_detail_dialog);
        else
            this.setContentView(R.layout.system_detail_dialog_light);
        listView = (ListView) this.findViewById(R.id.listview);

        adapter = new DetailAdapter();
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
            // Once created, the adapter takes the list and refreshes the rows.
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
        // Cancelling reports null and clears the callback.
        if (callback != null) {
            callback.run(null);
            callback = null;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private class DetailAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
        private List<? extends DialogItem> items;
        /**
         * Overwritten for each row bound in getView, so they refer only to the last row drawn.
         */
        private ImageView iconView;
        private TextView titleView;
        private TextView contentView;

        public DetailAdapter() {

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
         * Out-of-range positions or a missing list give null, and callers then skip the row.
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
            // Recycled rows are reused and only a new one is inflated.
            if (convertView == null) {
                itemView = (LinearLayout) inflater.inflate(R.layout.system_detail_item, parent, false);
            } else {
                itemView = (LinearLayout) convertView;
            }

            this.iconView =  (ImageView) itemView.findViewById(R.id.iconIv);
            this.titleView = (TextView) itemView.findViewById(R.id.titleTv);
            this.contentView = (TextView) itemView.findViewById(R.id.contentTv);

            DialogItem item = getItemAt(position);
            if (item != null) {
                if (item.icon != null) {
                    iconView.setImageDrawable(item.icon);
                } else {
                    // The icon is cleared so a recycled row does not show an earlier item's icon.
                    iconView.setImageDrawable(null);
                }

                // Example: "Internal\n/storage/x" gives title "Internal" and content "/storage/x".
                // If there is no newline, or the label starts with one, the whole label is the
                // title and content is hidden.
                int i = item.label.toString().indexOf('\n');
                if (i > 0) {
                    titleView.setText(item.label.toString().substring(0, i).trim());
                    contentView.setText(item.label.toString().substring(i+1).trim());
                    contentView.setVisibility(View.VISIBLE);
                } else {
                    titleView.setText(item.label);
                    contentView.setVisibility(View.GONE);
                }
            }
            return itemView;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Example: a second tap 600 ms after the first is ignored; the timestamp is kept on
            // the dialog.
            long now = System.currentTimeMillis();
            // prevent double click
            if (now - lastClickTime < 1000)
                return;
            lastClickTime = now;

            DialogItem item = getItemAt(position);
            if (item != null) {
                // The dialog closes before the callback runs.
                SystemDetailDialog.this.dismiss();

                if (callback != null) {
                    // tell the user which storage the selected path is on before calling the callback
                    if (item.label != null && StringUtils.isNotEmpty(item.label.toString())) {
                        String strPath = null;
                        strPath = item.label.toString();
                        // Only the text after the last newline is treated as a path, and trim
                        // removes the newline itself; a label with no newline is used whole.
                        int i = strPath.lastIndexOf("\n");
                        if (i >= 0)
                            strPath = strPath.substring(i).trim();
                        File f = new File(strPath);
                        // Checked in this order, so a path that matches both checks gets the first
                        // toast.
                        if (DeviceInfo.isOnExternalStorage(f))
                            ToastUtil.showToastResWithDuration(getContext(), R.string.sdcard_status_it_is_internal_storage, Toast.LENGTH_SHORT);
                        else if (DeviceInfo.isOnSecondaryStorage(f))
                            ToastUtil.showToastResWithDuration(getContext(), R.string.sdcard_status_it_is_external_sdcard, Toast.LENGTH_SHORT);
                    }
                    // Reports the item's code and clears the callback so it cannot run again.
                    callback.run(item.code);
                    callback = null;
                }
            }

        }

    }
}
