/*
 * Shows a titled dialog that lists key/value rows, and long-pressing a row copies its value to the
 * clipboard. show builds the list, its adapter and the dialog in one pass. It keeps the caller's
 * two lists by reference, so the adapter reads them live. Closing with OK or by cancelling empties
 * those same lists and hides the list. The key list sets the number of rows, and values are
 * matched to keys by index.
 */
package org.sellatec.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import com.common.util.text.clipboard.ClipboardHelper;
import org.dalvero.zippertools.R;
import org.test.flashtest.browser.dialog.DialogHelper;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;
import org.test.flashtest.util.ThemeUtils;

public class AppDetailsDialog {
    private LayoutInflater inflater;
    private ListView detailList;
    private DetailAdapter adapter;
    private AlertDialog dialog;
    private ArrayList<String> keys;
    private ArrayList<String> values;
    /**
     * Only a weak reference to the context is kept, and the long-press handler checks that it is
     * still present before copying.
     */
    private WeakReference<Context> contextRef;

    public void show(Context context, String title, ArrayList<String> detailKeys,
                     ArrayList<String> detailValues) {
        this.contextRef = new WeakReference<>(context);
        // The lists are stored, not copied, so clearDetails later empties the caller's own lists.
        this.keys = detailKeys;
        this.values = detailValues;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup dialogLayout = (ViewGroup) inflater.inflate(R.layout.app_details_dlg_layout, null, false);
        this.detailList = (ListView) dialogLayout.findViewById(R.id.detailList);

        adapter = new DetailAdapter();
        detailList.setAdapter(adapter);
        detailList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions come from the key count, so a key without a matching value copies
                // nothing: with 3 keys and 2 values, a long-press on position 2 fails this check.
                if (position >= 0 && position < values.size()) {
                    String value = values.get(position);
                    if (contextRef != null && contextRef.get() != null) {
                        ClipboardHelper.copyText(value, contextRef.get());
                    }
                }
                // Returning false leaves the long-press unconsumed.
                return false;
            }
        });

        AlertDialog.Builder bldr = new RoundCornerAlertDialogBuilder(context);
        bldr.setTitle(title);
        bldr.setView(dialogLayout);
        bldr.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // OK and cancel both drop the dialog reference and empty the lists, so either way
                // of closing leaves the same state.
                AppDetailsDialog.this.dialog = null;
                clearDetails();
            }
        });
        bldr.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                AppDetailsDialog.this.dialog = null;
                clearDetails();
            }
        });
        // Variant 2 of the info icon is used on a light theme and variant 0 otherwise.
        int defaultIcon = DialogHelper.getInfoIcon(0);
        bldr.setIcon(ThemeUtils.isLightTheme(context) ? DialogHelper.getInfoIcon(2) : defaultIcon);
        dialog = bldr.show();
    }

    private void clearDetails() {
        this.detailList.setVisibility(View.INVISIBLE);
        if (this.keys != null) {
            this.keys.clear();
        }
        if (this.values != null) {
            this.values.clear();
        }
    }

    /**
     * Feeds rows to the list straight from the outer keys and values lists, and the row count is
     * the key count only.
     */
    private class DetailAdapter extends BaseAdapter {
        /**
         * These are reassigned on every getView call, so they point at the most recently bound
         * row.
         */
        private TextView keyView;
        private TextView valueView;

        @Override
        public int getCount() {
            return keys.size();
        }

        @Override
        public Object getItem(int position) {
            if (position >= 0 && position < keys.size()) {
                return keys.get(position);
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewGroup convertViewGroup = null;
            // A recycled row is reused as is, and only a missing row is inflated, using parent for
            // layout parameters without attaching to it.
            if (convertView == null) {
                convertViewGroup = (ViewGroup) inflater.inflate(R.layout.app_details_dlg_layout_item, parent, false);
                convertViewGroup.setTag(null);
            } else {
                convertViewGroup = (ViewGroup) convertView;
            }

            keyView = (TextView) convertViewGroup.findViewById(R.id.keyTv);
            valueView = (TextView) convertViewGroup.findViewById(R.id.valueTv);

            String strKey = "";
            if (position >= 0 && position < keys.size()) {
                strKey = keys.get(position);
            }

            // Missing values show as empty text: with 3 keys and 2 values, row 2 shows its key
            // beside an empty value.
            String strValue = "";
            if (position >= 0 && position < values.size()) {
                strValue = values.get(position);
            }

            keyView.setText(strKey);
            valueView.setText(strValue);
            return convertViewGroup;
        }
    }
}
