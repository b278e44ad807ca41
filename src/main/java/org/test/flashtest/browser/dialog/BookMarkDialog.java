/*
 * Lists saved bookmark folders from the app's main database in a dialog and reports the chosen
 * folder to a callback. Tapping a row passes that folder as a one-element array and dismisses,
 * while cancelling passes null. Each row's delete icon carries its position as a tag and routes to
 * onClick. onClick removes the bookmark on a background task and reloads the whole list on the UI
 * thread. bookmarks is the same Vector the adapter displays, so each change to it is followed by
 * notifyDataSetChanged.
 */
package org.test.flashtest.browser.dialog;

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
import org.test.flashtest.bookmark.BookmarkEntry;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.customview.roundcorner.RoundCornerDialog;
import org.test.flashtest.util.DisplayUtil;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.ThemeUtils;

/**
 * Bookmark dailog
 */
public class BookMarkDialog extends RoundCornerDialog implements DialogInterface.OnCancelListener, DialogInterface.OnDismissListener, View.OnClickListener {
    private Activity activity;

    public BookmarkAdapter adapter;
    public ListView listView;
    public TextView emptyView;

    private TaskWithExtras<String[]> callback;

    private boolean isTablet;

    /**
     * Backing list shared with the adapter, filled in onCreate, replaced after each delete and
     * cleared on dismiss.
     */
    private Vector<BookmarkEntry> bookmarks = new Vector<BookmarkEntry>();

    /**
     * The width of the right-edge strip checked by the touch listener. It stays 0, so nothing is
     * intercepted, until a row is bound after its icon has been laid out.
     */
    private int deleteButtonWidth = 0;

    /**
     * 생성자.
     *
     * @param context Context
     */
    public BookMarkDialog(Activity context) {
        super(context);
        init(context);
    }

    private void init(Activity context) {
        this.activity = context;
        // isTablet switches the row delete icon to the gray drawable in getView.
        this.isTablet = ThemeUtils.isLightTheme(activity);
        setOnCancelListener(this);
        setOnDismissListener(this);
        deleteButtonWidth = 0;
    }

    /**
     * Called when the dialog is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bookmark_list);

        int resId = DialogHelper.getInfoIcon(0);
        if (ThemeUtils.isLightTheme(activity)) {
            resId = DialogHelper.getInfoIcon(2);
        }
        getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, resId);

        emptyView = (TextView) findViewById(R.id.empty);

        setupList();

        // Loaded after setupList so the adapter already exists. When the result is empty, nothing
        // is added, and the list shows emptyView through setEmptyView.
        Vector<BookmarkEntry> data = ImageViewerApp.getMainDatabase().getBookmarks().getExistingBookmarks(0, 0);
        if (data.size() > 0) {
            bookmarks.addAll(data);
            adapter.notifyDataSetChanged();
        }
    }

    private void setupList() {
        listView = (ListView) findViewById(R.id.list);
        listView.setEmptyView(emptyView);
        adapter = new BookmarkAdapter(activity, R.layout.bookmark_list_row, bookmarks);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Guards against negative positions before reading the adapter.
                if (position > -1) {
                    BookmarkEntry fi = adapter.getItem(position);
                    // The callback receives the folder before the dialog dismisses, and onDismiss
                    // then clears the list.
                    callback.run(new String[]{fi.folder});
                    dismiss();
                }
            }
        });

        // For presses in the right-hand strip, the listener returns true, which stops the
        // ListView's own onTouchEvent from handling them, so row clicks are not triggered there.
        // For example, with a view width of 480 and deleteButtonWidth of 78, x above 402 is
        // intercepted.
        listView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean intercept = false;
                try {
                    int action = event.getAction();

                    int x = (int) event.getX();
                    int y = (int) event.getY();

                    // ACTION_MASK strips the pointer index bits; other actions, such as MOVE, are
                    // never intercepted.
                    switch (action & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN: // first finger down only
                        case MotionEvent.ACTION_UP: // last finger up only
                        case MotionEvent.ACTION_POINTER_UP: // non-primary finger up
                            Rect rect = new Rect();
                            v.getDrawingRect(rect);
                            if (x > rect.width() - deleteButtonWidth) {
                                intercept = true;
                            } else {
                                intercept = false;
                            }
                            break;
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
                return intercept;
            }
        });
    }

    /**
     * Dialog launcher
     *
     * @param context
     * @param title
     * @param callback
     * @return
     */
    public static BookMarkDialog show(final Activity context,
                                      String title, final TaskWithExtras<String[]> callback) {
        final BookMarkDialog ad = new BookMarkDialog(context);
        ad.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);

        ad.callback = callback;

        ad.setTitle(title);
        ad.show();

        return ad;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // null tells the caller that no folder was chosen.
        callback.run(null);
    }

    @Override
    public void onClick(View v) {
        try {
            // The tag is the row position set in getView; views without a tag are ignored.
            final Integer position = (Integer) v.getTag();
            if (position != null) {
                // The entry is read on the UI thread before the background task, since bookmarks
                // is reassigned on that thread.
                final BookmarkEntry fi = bookmarks.get(position);
                ImageViewerApp.getBackgroundTasks().execute(new Runnable() {

                    @Override
                    public void run() {
                        // The list is reloaded only when the removal reports success, and the
                        // shared Vector and adapter are updated back on the activity's UI thread.
                        if (ImageViewerApp.getMainDatabase().getBookmarks().removeBookmark(fi.folder)) {
                            final Vector<BookmarkEntry> data = ImageViewerApp.getMainDatabase().getBookmarks().getExistingBookmarks(0, 0);
                            activity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    bookmarks.clear();
                                    bookmarks.addAll(data);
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
        // Clearing the Vector leaves the adapter empty once the dialog is gone.
        bookmarks.clear();
    }

    /**
     * Binds bookmarks to rows and reuses row views through a ViewHolder stored as the row tag.
     */
    private class BookmarkAdapter extends ArrayAdapter<BookmarkEntry> {

        private LayoutInflater inflater;

        public BookmarkAdapter(Context context, int resource, List<BookmarkEntry> objects) {
            super(context, resource, objects);
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            RelativeLayout rowLayout = null;
            // A fresh row is inflated and its holder attached; recycled rows take their holder
            // from the tag.
            if (convertView == null) {
                rowLayout = (RelativeLayout) inflater.inflate(R.layout.bookmark_list_row, parent, false);

                holder = new ViewHolder();
                holder.deleteIcon = (ImageView) rowLayout.findViewById(R.id.bookmarkDel);
                holder.folderText = (TextView) rowLayout.findViewById(R.id.bookmarkFolder);

                if (isTablet) {
                    holder.deleteIcon.setImageResource(R.drawable.delete_x_mark_gray);
                }

                rowLayout.setTag(holder);
            } else {
                rowLayout = (RelativeLayout) convertView;
                holder = (ViewHolder) rowLayout.getTag();
            }

            BookmarkEntry fi = getItem(position);
            if (fi != null) {
                holder.folderText.setText(fi.folder);
                holder.folderText.setSelected(true);
                // A freshly inflated icon has width 0 until it is laid out, so the strip is
                // measured from a row bound after layout, and only once. For a 48 px icon and 10
                // dp equal to 30 px, (int)(48 + 0.5 + 30) gives 78.
                if (deleteButtonWidth == 0 && holder.deleteIcon.getWidth() > 0) {
                    deleteButtonWidth = (int) (holder.deleteIcon.getWidth() + 0.5f + DisplayUtil.dpToPx(activity, 10.0f));
                }

                // The position tag lets the shared onClick find which bookmark to delete.
                holder.deleteIcon.setTag(Integer.valueOf(position));
                holder.deleteIcon.setOnClickListener(BookMarkDialog.this);
            }

            return rowLayout;
        }

    }

    /**
     * Caches a row's icon and text views so getView avoids repeated findViewById calls.
     */
    class ViewHolder {
        ImageView deleteIcon;
        TextView folderText;
    }

}
