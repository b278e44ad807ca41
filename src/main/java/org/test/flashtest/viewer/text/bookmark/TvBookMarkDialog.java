/*
 * Shows stored bookmarks in a list dialog. When filePath is non-empty, it lists only that file's
 * line bookmarks; otherwise it lists every row. showDialog has to set callback and filePath before
 * show(), because onCreate runs during show and loads the list from filePath. Tapping a row sends
 * {lineNum, distanceFromTop} to the callback and dismisses; cancelling sends null. Each row's
 * delete icon removes its bookmark on a background thread, reloads with the same filter and then
 * swaps the shared items list on the UI thread. The adapter reads that list, and onDismiss empties
 * it.
 */
package org.test.flashtest.viewer.text.bookmark;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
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

public class TvBookMarkDialog extends RoundCornerDialog implements DialogInterface.OnCancelListener,
        DialogInterface.OnDismissListener, View.OnClickListener {
    public ListView listView;
    public TextView emptyView;
    private Activity activity;
    /**
     * Assigned only in showDialog. Row taps and cancel call it without a null check, so it has to
     * be set before the dialog can be used.
     */
    private TaskWithExtras<Integer[]> callback;
    public BookmarkAdapter adapter;
    /**
     * Width in pixels of the right-hand strip where the list consumes touches. It stays 0 until
     * a row is bound after its button has been laid out, so until then there is no strip.
     */
    private int deleteButtonWidth;
    private boolean useGrayIcons = false;
    private BookmarkDb bookmarkDb;
    private String filePath;
    /**
     * The same Vector is handed to the adapter, so the list shows changes to it after
     * notifyDataSetChanged. It is changed only on the UI thread: in onCreate, in the runOnUiThread
     * block and in onDismiss.
     */
    private Vector<Bookmark> items = new Vector<Bookmark>();

    public TvBookMarkDialog(Activity activity, boolean useGrayIcons) {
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
        setContentView(R.layout.bookmark_list);
        if (useGrayIcons) {
            // This drawable shows up because showDialog requested FEATURE_LEFT_ICON before show()
            // ran this onCreate.
            getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, DialogHelper.getInfoIcon(2));
        } else {
            getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, DialogHelper.getInfoIcon(0));
        }

        emptyView = (TextView) findViewById(R.id.empty);
        // emptyView is looked up first because setupList hands it to the ListView.
        setupList();

        bookmarkDb = new BookmarkDb(ImageViewerApp.bookmarkManager);
        Vector<Bookmark> itemList = null;
        // A non-empty path limits the list to that file's rows whose line number is not -1.
        // Otherwise every row is shown, including -1 rows.
        if (!TextUtils.isEmpty(filePath)) {
            itemList = bookmarkDb.getBookmarksByPath(filePath);
        } else {
            itemList = bookmarkDb.getAllBookmarks(0, 0);
        }
        // An empty result leaves items empty, so the ListView shows emptyView.
        if (itemList.size() > 0) {
            items.addAll(itemList);
            adapter.notifyDataSetChanged();
        }
    }

    private void setupList() {
        listView = (ListView) findViewById(R.id.list);
        listView.setEmptyView(emptyView);
        adapter = new BookmarkAdapter(activity, R.layout.bookmark_list_row, items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position > -1) {
                    // The item has to be read before dismiss(), because dismiss triggers
                    // onDismiss, which clears the list behind the adapter. A null item still
                    // closes the dialog, without a callback.
                    Bookmark item = adapter.getItem(position);
                    if (item != null) {
                        callback.run(new Integer[]{
                                item.lineNum,
                                item.distanceFromTop
                        });
                    }
                    dismiss();
                }

            }
        });

        // DOWN, UP and POINTER_UP events inside the right-hand strip return true, so the ListView
        // does not treat them as a row tap. Example: a list 720 px wide with deleteButtonWidth 68
        // consumes events at x > 652.
        listView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean ret = false;
                try {
                    int action = event.getAction();
                    int x = (int) event.getX();
                    int y = (int) event.getY();

                    // Masking removes the pointer-index bits, so POINTER_UP matches whichever
                    // pointer lifted.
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
     * The order matters. requestFeature has to come before show(), and so do callback and
     * filePath, because show() runs onCreate, which sets the content view and reads filePath.
     */
    public static TvBookMarkDialog showDialog(final Activity activity, boolean useGrayIcons, final String title,
                                              final String filePath, final TaskWithExtras<Integer[]> callback) {
        TvBookMarkDialog queryDialog = new TvBookMarkDialog(activity, useGrayIcons);
        queryDialog.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
        queryDialog.callback = callback;
        queryDialog.filePath = filePath;
        queryDialog.setTitle(title);
        queryDialog.show();
        return queryDialog;
    }

    //////////////////////////////////////////////////////////////////////////////////
    //  interface methods

    @Override
    public void onCancel(DialogInterface dialog) {
        // null tells the caller that nothing was picked. A dismiss after a row tap does not lead
        // here.
        callback.run(null);
    }


    /**
     * The tag is the row position that getView set on the delete icon. The Bookmark is read on the
     * UI thread. An out-of-range position throws inside the try and is only logged.
     */
    @Override
    public void onClick(View v) {
        try {
            final Integer position = (Integer) v.getTag();
            if (position != null) {
                final Bookmark item = items.get(position);
                ImageViewerApp.getBackgroundTasks().execute(new Runnable() {

                    @Override
                    public void run() {
                        // The list is reloaded only when deleteBookmark reports true. The reload
                        // uses the same filter as onCreate, so the list shown keeps its scope.
                        boolean b = bookmarkDb.deleteBookmark(item.id);
                        if (b) {
                            final Vector<Bookmark> itemList;
                            if (!TextUtils.isEmpty(filePath)) {
                                itemList = bookmarkDb.getBookmarksByPath(filePath);
                            } else {
                                itemList = bookmarkDb.getAllBookmarks(0, 0);
                            }
                            activity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    // The shared list is swapped on the UI thread, because the
                                    // adapter reads it there.
                                    items.clear();
                                    items.addAll(itemList);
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
        // Empties the list the adapter is backed by, so no entries stay held after the dialog
        // closes.
        items.clear();
    }


    /**
     * Binds each row's text and delete icon. folderText and deleteButton point at whichever row
     * was bound last and are only used inside getView.
     */
    private class BookmarkAdapter extends ArrayAdapter<Bookmark> {

        private TextView folderText;
        private ImageView deleteButton;
        private LayoutInflater inflater;

        public BookmarkAdapter(Context context, int listRowResourceId, List<Bookmark> items) {
            super(context, listRowResourceId, items);
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView;
            if (convertView == null) {
                rowView = (RelativeLayout) inflater.inflate(R.layout.bookmark_list_row, parent, false);
            } else {
                rowView = (RelativeLayout) convertView;
            }

            // If the position is out of range or the item is null, the row comes back without any
            // new binding.
            if (position >= 0 && position < getCount()) {
                Bookmark item = getItem(position);
                if (item != null) {
                    deleteButton = (ImageView) rowView.findViewById(R.id.bookmarkDel);
                    folderText = (TextView) rowView.findViewById(R.id.bookmarkFolder);

                    if (useGrayIcons) {
                        deleteButton.setImageResource(R.drawable.delete_x_mark_gray);
                    } else {
                        deleteButton.setImageResource(R.drawable.delete_x_mark);
                    }

                    // Example: lineNum 12 with comment "intro" shows as "12: intro".
                    folderText.setText(String.valueOf(item.lineNum) + ": " + item.comment);
                    folderText.setSelected(true);

                    // The width is measured once, from the first bound row whose button has been
                    // laid out: button width plus 10 dp. For example, a 48 px button at density 2
                    // gives 48 + 20 = 68.
                    if (deleteButtonWidth == 0 && deleteButton.getWidth() > 0) {
                        int margin = (int) DisplayUtil.dpToPx(getContext(), 10.0F);
                        deleteButtonWidth = deleteButton.getWidth() + margin;
                    }

                    // The listener is set again on each bind because rows are recycled. onClick
                    // reads this tag to find which entry to delete.
                    deleteButton.setTag(position);
                    deleteButton.setOnClickListener(TvBookMarkDialog.this);
                }
            }

            return rowView;
        }
    }
}
