/*
 * Shows the comic reading history as a list in a round-corner dialog and reports the user's choice
 * through a callback. show builds the dialog, requests the left icon feature before the window
 * content exists, stores the callback and shows it. onCreate then loads the rows from HistoryTable
 * over the app's comic database into items, which backs the adapter. Tapping a row passes its path
 * to the callback and dismisses; cancelling passes null. Tapping a row's delete icon deletes it on
 * a background executor and reloads items on the UI thread.
 */
package org.test.flashtest.viewer.comic.db;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Vector;

import org.dalvero.zippertools.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.browser.dialog.DialogHelper;
import org.test.flashtest.customview.roundcorner.RoundCornerDialog;
import org.test.flashtest.util.DisplayUtil;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.ThemeUtils;

public class ComicHistoryDialog extends RoundCornerDialog implements DialogInterface.OnCancelListener, DialogInterface.OnDismissListener, View.OnClickListener {

    /**
     * Backing list of the adapter; each change to it here is followed by notifyDataSetChanged on
     * the UI thread.
     */
    private Vector<HistoryEntry> items = new Vector<HistoryEntry>();
    private TaskWithExtras<String> callback;
    private Activity activity;

    public TextView emptyView;
    public ListView listView;
    public HistoryAdapter adapter;
    /**
     * Width in pixels of the strip at the list's right edge. It stays 0 until the first row is
     * bound in getView, and until then the touch listener claims no touches.
     */
    private int thumbWidth; // padding + delete icon width

    private boolean darkTheme = false;

    private HistoryTable historyDb;

    public ComicHistoryDialog(Activity activity) {
        super(activity);
        init(activity);
    }

    private void init(Activity activity) {
        this.activity = activity;
        setOnCancelListener(this);
        setOnDismissListener(this);
        thumbWidth = 0;
        darkTheme = ThemeUtils.isLightTheme(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bookmark_list);
        int icon;
        if (darkTheme) {
            icon = DialogHelper.getInfoIcon(2);
        } else {
            icon = DialogHelper.getInfoIcon(0);
        }
        getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, icon);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        emptyView = (TextView) findViewById(R.id.empty);
        setupViews();
        historyDb = new HistoryTable(ImageViewerApp.comicDatabase);
        // Rows are read during creation, and the adapter is refreshed only when there is something
        // to show.
        final Vector<HistoryEntry> vector = historyDb.getAll(0, 0);
        if (vector.size() > 0) {
            items.addAll(vector);
            adapter.notifyDataSetChanged();
        }
    }

    private void setupViews() {
        listView = (ListView) findViewById(R.id.list);
        listView.setEmptyView(emptyView);
        adapter = new HistoryAdapter(activity, R.layout.bookmark_list_row, items);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // After the callback runs, the dialog is dismissed, which clears items. dismiss
                // does not fire onCancel, so the callback gets one call per choice.
                if (position > -1) {
                    HistoryEntry item = adapter.getItem(position);
                    if (item != null) {
                        callback.run(item.path);
                    }
                    dismiss();
                }
            }
        });

        listView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean ret = false;
                try {
                    int action = event.getAction();
                    int x = (int) event.getX();
                    int y = (int) event.getY();

                    // ACTION_MASK strips the pointer index, so pointer-up events from a second
                    // finger match too.
                    switch (action & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_POINTER_UP:
                    case MotionEvent.ACTION_UP:
                        // touches on the delete icon area are consumed here
                        Rect rect = new Rect();
                        v.getDrawingRect(rect);
                        // Example: a 480 px wide list with thumbWidth 68 claims touches at x above
                        // 412. Returning true there stops the ListView's own handling of the down
                        // and up events in that strip, so those taps do not select a row.
                        if (x > (rect.width() - thumbWidth)) {
                            ret = true;
                        } else {
                                ret = false;
                            }
                        break;
                    default:
                            break;
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
                return ret;
            }
        });
    }

    public static ComicHistoryDialog show(Activity activity, String title, TaskWithExtras<String> callback) {
        ComicHistoryDialog dialog = new ComicHistoryDialog(activity);
        // Window features must be requested before content is set, and content is set in onCreate
        // during show, so this comes first.
        dialog.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
        // callback is set only here, and the click and cancel handlers call it without a null
        // check.
        dialog.callback = callback;
        dialog.setTitle(title);
        dialog.show();
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling reports null; the dismiss that follows a cancel then clears items.
        callback.run(null);
    }

    private class HistoryAdapter extends ArrayAdapter<HistoryEntry> {

        /**
         * folderName and deleteButton hold the views of the row bound last; they are reassigned on
         * every call.
         */
        private LayoutInflater inflater;
        private TextView folderName;
        private ImageView deleteButton;

        public HistoryAdapter(Context context, int resource, List<HistoryEntry> objects) {
            super(context, resource, objects);
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RelativeLayout v;
            if (convertView == null) {
                v = (RelativeLayout) inflater.inflate(R.layout.bookmark_list_row, parent, false);
            } else {
                v = (RelativeLayout) convertView;
            }

            HistoryEntry entry = getItem(position);
            if (entry != null) {
                deleteButton = (ImageView) v.findViewById(R.id.bookmarkDel);
                folderName = (TextView) v.findViewById(R.id.bookmarkFolder);
                folderName.setText(entry.path);
                folderName.setSelected(true);
                if (thumbWidth == 0) {
                    // 10dip will be padding
                    float scale = (int) DisplayUtil.dipToPixel(activity, 10.0f);
                    thumbWidth = (int) (scale + deleteButton.getWidth());
                }

                // The row position is stored as the tag so onClick can find the entry.
                deleteButton.setTag(Integer.valueOf(position));
                deleteButton.setOnClickListener(ComicHistoryDialog.this);
            }

            return v;
        }

    }

    @Override
    public void onClick(View v) {
        try {
            Integer position = (Integer) v.getTag();
            if (position != null) {
                ImageViewerApp.getBackgroundTasks().execute(new Runnable() {

                    @Override
                    public void run() {
                        // The position is the one bound when the row was drawn, and it is read
                        // from items on the background thread.
                        HistoryEntry entry = items.get(position);
                        // Only a successful delete triggers a reload: the full list is read again
                        // off the UI thread and swapped in on it.
                        if (historyDb.deleteById(entry.id)) {
                            final Vector<HistoryEntry> vector = historyDb.getAll(0, 0);
                            activity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    items.clear();
                                    items.addAll(vector);
                                    adapter.notifyDataSetChanged();
                                }
                            });
                        }
                    }
                });
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Clearing on dismiss leaves this dialog empty; a new dialog from show loads again from
        // the database.
        items.clear();
    }

}
