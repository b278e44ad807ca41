/*
 * Shows history entries from HistoryDao in a dialog that is 90% of the display width. With a
 * non-empty filePath, it shows at most the one entry found for that path; otherwise it shows all
 * entries. The callback gets three kinds of call. A row tap sends (path, false) and dismisses, the
 * list-wide delete button sends (null, true) and dismisses, and cancel sends (null, null). Each
 * row's delete icon removes that entry by index on a background thread, reloads with the same
 * filter and swaps the shared items list on the UI thread. showDialog has to set callback and
 * filePath before show(), because onCreate reads filePath.
 */
package org.test.flashtest.viewer.text.bookmark;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Vector;

import org.dalvero.zippertools.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.browser.callback.Callback2;
import org.test.flashtest.browser.dialog.DialogHelper;
import org.test.flashtest.customview.roundcorner.RoundCornerDialog;
import org.test.flashtest.util.DisplayUtil;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.ThemeUtils;

public class TvHistoryOpenDialog extends RoundCornerDialog implements DialogInterface.OnCancelListener,
        DialogInterface.OnDismissListener, View.OnClickListener {
    private ListView listView;
    private TextView emptyView;
    private Activity activity;
    /**
     * The single list-wide button, as opposed to the delete icon in each row. onClick compares
     * against this reference to tell the two apart.
     */
    private Button deleteButton;
    /**
     * The second argument tells the calls apart: false for a picked path, true for the list-wide
     * delete and null for cancel.
     */
    private Callback2<String, Boolean> callback;
    public HistoryAdapter adapter;
    /**
     * Width in pixels of the right-hand strip whose touches the list consumes. It stays 0, which
     * means no strip, until getView measures a laid-out row icon.
     */
    private int deleteButtonWidth;
    private boolean useGrayIcons = false;
    /**
     * Created in onCreate and then also used from the background task in onClick.
     */
    private HistoryDao historyDb;
    private String filePath;
    /**
     * Backs the adapter, and is changed only on the UI thread before notifyDataSetChanged.
     */
    private Vector<HistoryEntry> items = new Vector<HistoryEntry>();

    public TvHistoryOpenDialog(Activity activity, boolean useGrayIcons) {
        super(activity);
        this.useGrayIcons = useGrayIcons;
        init(activity);
    }

    private void init(Activity context) {
        this.activity = context;
        setOnCancelListener(this);
        setOnDismissListener(this);
        deleteButtonWidth = 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.text_history_list);
        int id = DialogHelper.getInfoIcon(0);
        // A light theme uses info icon 2 in place of 0.
        if (ThemeUtils.isLightTheme(getContext())) {
            id = DialogHelper.getInfoIcon(2);
        }
        getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, id);
        // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height; resizeWindow then overrides
        // the width.
        getWindow().setLayout(-1, -2);
        resizeWindow();

        emptyView = (TextView) findViewById(R.id.empty);
        deleteButton = (Button) findViewById(R.id.deleteListBtn);
        deleteButton.setOnClickListener(this);

        setupList();

        historyDb = new HistoryDao(ImageViewerApp.bookmarkManager);
        Vector<HistoryEntry> itemList = null;
        // Lookup by path gives at most one entry, so the list holds zero or one item.
        if (!TextUtils.isEmpty(filePath)) {
            itemList = new Vector<HistoryEntry>();
            HistoryEntry entry = historyDb.findByPath(filePath);
            if (entry != null) {
                itemList.add(entry);
            }
        } else {
            itemList = historyDb.getAll(0, 0);
        }

        if (itemList.size() > 0) {
            items.addAll(itemList);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Sets the window width to 90% of the display width and wraps the height. Example: 1080 px
     * wide gives 972. If this throws, the error is logged, and the layout from onCreate stays in
     * place.
     */
    private void resizeWindow() {
        try {
            DisplayMetrics displaymetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            int height = displaymetrics.heightPixels;
            int width = displaymetrics.widthPixels;
            getWindow().setLayout((int) (width * 0.9), -2);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    private void setupList() {
        listView = (ListView) findViewById(R.id.list);
        listView.setEmptyView(emptyView);
        // Uses the same row layout as the bookmark dialog, so it depends on the bookmarkDel and
        // bookmarkFolder ids.
        adapter = new HistoryAdapter(activity, R.layout.bookmark_list_row, items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position > -1) {
                    // The entry has to be read before dismiss(), because onDismiss clears the
                    // backing list. false marks this as a pick rather than the list-wide delete.
                    HistoryEntry item = adapter.getItem(position);
                    if (item != null) {
                        callback.accept(item.path, false);
                    }
                    dismiss();
                }
            }
        });

        // Works the same way as the bookmark dialog: DOWN, UP and POINTER_UP events to the right
        // of width - deleteButtonWidth are consumed, so they do not count as row taps.
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean ret = false;
                try {
                    int action = event.getAction();
                    int x = (int) event.getX();
                    int y = (int) event.getY();

                    switch (action & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN:
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_POINTER_UP:
                            Rect rect = new Rect();
                            v.getDrawingRect(rect);
                            if (x > (rect.width() - deleteButtonWidth)) {
                                ret = true;
                            }
                            break;
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }

                return ret;
            }
        });
    }

    /**
     * requestFeature, callback and filePath all have to come before show(), which runs onCreate.
     */
    public static TvHistoryOpenDialog showDialog(final Activity activity, boolean useGrayIcons, final String title,
                                                 final String filePath, final Callback2<String, Boolean> callback) {
        TvHistoryOpenDialog queryDialog = new TvHistoryOpenDialog(activity, useGrayIcons);
        queryDialog.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
        queryDialog.callback = callback;
        queryDialog.filePath = filePath;
        queryDialog.setTitle(title);
        queryDialog.show();
        return queryDialog;
    }


    @Override
    public void onCancel(DialogInterface dialog) {
        // Both arguments are null, so the caller can tell a cancel from a pick or the list-wide
        // delete.
        callback.accept(null, null);
    }

    @Override
    public void onClick(View v) {
        // The dialog deletes no entries here; it only tells the callback and closes.
        if (deleteButton == v) {
            callback.accept(null, true);
            dismiss();
        } else {
            try {
                final Integer position = (Integer) v.getTag();
                // Checking the position against the current size skips a tag that points past the
                // end of a list that has shrunk since the row was bound.
                if (position != null && position < items.size()) {
                    final HistoryEntry clickedEntry = items.get(position);
                    ImageViewerApp.getBackgroundTasks().execute(new Runnable() {

                        @Override
                        public void run() {
                            // The entry was taken from the list on the UI thread at click time, so
                            // a later swap of items does not change which entry is deleted.
                            try {
                                if (clickedEntry != null) {
                                    HistoryEntry item = clickedEntry;
                                    // The entry is removed by its index field. The list is
                                    // reloaded only when delete reports success, and it uses the
                                    // same path-or-all filter as onCreate.
                                    boolean b = historyDb.delete(item.index);
                                    if (b) {
                                        final Vector<HistoryEntry> itemList;
                                        if (!TextUtils.isEmpty(filePath)) {
                                            itemList = new Vector<HistoryEntry>();
                                            HistoryEntry entry = historyDb.findByPath(filePath);
                                            if (entry != null) {
                                                itemList.add(entry);
                                            }
                                        } else {
                                            itemList = historyDb.getAll(0, 0);
                                        }
                                        // The reload result is posted to the UI thread, because
                                        // the adapter reads items there.
                                        activity.runOnUiThread(new Runnable() {

                                            @Override
                                            public void run() {
                                                items.clear();
                                                items.addAll(itemList);
                                                adapter.notifyDataSetChanged();
                                            }
                                        });
                                    }
                                }
                            } catch (Exception e) {
                                ErrorLogger.log(e);
                            }
                        }
                    });
                }

            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Empties the shared list, so the adapter holds no entries once the dialog closes.
        items.clear();
    }

    /** adapter */
    private class HistoryAdapter extends ArrayAdapter<HistoryEntry> {
        /**
         * Obtained from the enclosing activity rather than from the context argument.
         */
        private LayoutInflater inflater;

        public HistoryAdapter(Context context, int listRowResourceId, List<HistoryEntry> items) {
            super(context, listRowResourceId, items);
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView;
            ViewHolder holder;

            // A newly inflated row looks up its views once and keeps them in a ViewHolder stored
            // as the row's tag. A recycled row gets them back from that tag. The row's tag holds
            // the holder, while the delete icon's tag holds the position.
            if (convertView == null) {
                rowView = (RelativeLayout) inflater.inflate(R.layout.bookmark_list_row, parent, false);
                holder = new ViewHolder();
                holder.deleteButton = (ImageView) rowView.findViewById(R.id.bookmarkDel);
                holder.folderText = (TextView) rowView.findViewById(R.id.bookmarkFolder);
                rowView.setTag(holder);
            } else {
                rowView = (RelativeLayout) convertView;
                holder = (ViewHolder) rowView.getTag();
            }

            // item stays null when the position is out of range, and the row is then returned
            // without binding.
            HistoryEntry item = null;
            if (position >= 0 && position < getCount()) {
                item = getItem(position);
            }
            if (item != null) {
                if (useGrayIcons) {
                    holder.deleteButton.setImageResource(R.drawable.delete_x_mark_gray);
                } else {
                    holder.deleteButton.setImageResource(R.drawable.delete_x_mark);
                }
                holder.folderText.setText(item.path);
                holder.folderText.setSelected(true);

                // Measured once, from the first bound row whose button has been laid out, plus a
                // 10 dp margin.
                if (deleteButtonWidth == 0 && holder.deleteButton.getWidth() > 0) {
                    int margin = (int) DisplayUtil.dpToPx(getContext(), 10.0F);
                    deleteButtonWidth = holder.deleteButton.getWidth() + margin;
                }

                // The listener is set again because rows are recycled. onClick reads this position
                // and checks it against items.size().
                holder.deleteButton.setTag(position);
                holder.deleteButton.setOnClickListener(TvHistoryOpenDialog.this);
            }

            return rowView;
        }
    }

    /**
     * Keeps one row's views so that getView does not have to call findViewById again on recycled
     * rows.
     */
    class ViewHolder {
        ImageView deleteButton;
        TextView folderText;
    }
}
