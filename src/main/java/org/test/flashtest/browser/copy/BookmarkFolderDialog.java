/*
 * Shows a dialog that lets the user pick one folder from the saved bookmarks or the favorites, and
 * reports the chosen folder's absolute path through the callback, or null when the dialog is
 * cancelled. show() builds the views and the dialog, then starts a FolderLoadTask that reads both
 * lists into the bookmarks and favorites fields. Its deliverResult picks the starting tab and
 * calls updateTabs, which keeps only existing directories and hands them to the adapter. Item
 * clicks, both cancel paths and a load failure all end in dismiss(), which sets the shared
 * cancelled flag so a load still in flight stops touching the dialog.
 */
package org.test.flashtest.browser.copy;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zippertools.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.bookmark.BookmarkEntry;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;
import org.test.flashtest.favorite.FavoriteActivity;
import org.test.flashtest.favorite.FavoriteDao;
import org.test.flashtest.favorite.FavoriteItem;
import org.test.flashtest.settings.AppSettings;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ThemeUtils;
import org.test.flashtest.util.ToastUtil;

public class BookmarkFolderDialog implements View.OnClickListener {

    private LayoutInflater inflater;
    private TextView bookmarkButton;
    private TextView favoriteButton;
    private ListView listView;
    private ProgressBar progressBar;
    private AlertDialog dialog;
    private FolderLoadTask loadTask;
    private BookmarkFolderAdapter adapter;

    /**
     * Shared with FolderLoadTask.shouldStop(); once dismiss() sets it, a late load result is
     * ignored. Nothing resets it to false.
     */
    private AtomicBoolean cancelled = new AtomicBoolean(false);
    /**
     * True shows the bookmarks tab and false the favorites tab; deliverResult overrides it from
     * the bookmark count.
     */
    private AtomicBoolean bookmarkTab = new AtomicBoolean(true);
    private Context context;
    private TaskWithExtras<String> callback;

    /**
     * Both lists are written by loadData and read by updateTabs; null until loaded, and treated as
     * empty when null.
     */
    private Vector<BookmarkEntry> bookmarks;
    private Vector<FavoriteItem> favorites;
    /**
     * When false, folders whose name starts with "." are left out of both tabs; show() copies it
     * from the allowMove setting.
     */
    private boolean showHidden;
    /**
     * True for a light theme; updateTabs then rewrites both tab labels, painting the inactive one
     * white.
     */
    private boolean compactLayout;

    public BookmarkFolderDialog() {
    }

    /**
     * Must run before any other method, since it sets context, inflater, the views and the adapter
     * that the rest of the class uses.
     */
    public void show(Context context, final TaskWithExtras<String> callback) {
        this.context = context;
        this.callback = callback;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        compactLayout = ThemeUtils.isLightTheme(this.context);
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.file_copy_move_bookmark_list, null, false);
        bookmarkButton = (TextView) root.findViewById(R.id.bookMarkBtn);
        favoriteButton = (TextView) root.findViewById(R.id.favoriteBtn);
        listView = (ListView) root.findViewById(R.id.dataListView);
        progressBar = (ProgressBar) root.findViewById(R.id.loadingProgress);

        bookmarkButton.setOnClickListener(this);
        favoriteButton.setOnClickListener(this);

        AlertDialog.Builder adb = new RoundCornerAlertDialogBuilder(context);
        adb.setView(root);
        adb.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Null tells the caller that no folder was chosen.
                callback.run(null);
                dismiss();
            }
        });

        adb.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                callback.run(null);
                dismiss();
            }
        });
        dialog = adb.show();
        adapter = new BookmarkFolderAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new ListView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // getItem returns null for an out-of-range position, so the callback is
                    // skipped; the finally block closes the dialog even if the callback throws.
                    File folder = (File) adapter.getItem(position);
                    if (folder != null) {
                        BookmarkFolderDialog.this.callback.run(folder.getAbsolutePath());
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                } finally {
                    dismiss();
                }
            }
        });
        // Read before the load starts, so the filter in updateTabs sees the current setting.
        this.showHidden = AppSettings.getInstance().allowMove;
        // start to load bookmarks
        progressBar.setVisibility(View.VISIBLE);
        // The progress bar stays visible until deliverResult hides it, or until dismiss() closes
        // the dialog.
        loadTask = new FolderLoadTask();
        loadTask.startTask(new Void[]{null});

    }

    /**
     * Sets the flag first so a pending deliverResult becomes a no-op, then closes the dialog,
     * cancels the task and empties the loaded lists. Fields are nulled so a second call does
     * nothing to the dialog or task.
     */
    private void dismiss() {
        cancelled.set(true);
        if (dialog != null) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
            dialog = null;
        }
        if (loadTask != null) {
            loadTask.cancelLoad();
            loadTask = null;
        }
        if (bookmarks != null)
            bookmarks.clear();
        if (favorites != null)
            favorites.clear();
    }

    @Override
    public void onClick(View v) {
        // Compared by identity, since the listener is only attached to these two views.
        if (bookmarkButton == v) {
            bookmarkTab.set(true);
            updateTabs();
        } else if (favoriteButton == v) {
            bookmarkTab.set(false);
            updateTabs();
        }
    }

    /**
     * The active tab loses its background and turns bold; the other gets a gray 0x515151
     * background and a normal face. The matching list is filtered: with showHidden false,
     * "/sdcard/.thumbs" is dropped, "/sdcard/Music" kept, and a path that no longer exists or is a
     * file is skipped.
     */
    @SuppressWarnings("deprecation")
    private void updateTabs() {
        if (bookmarkTab.get()) {
            bookmarkButton.setBackgroundDrawable(null);
            favoriteButton.setBackgroundColor(Color.rgb(0x51, 0x51, 0x51));

            bookmarkButton.setTypeface(null, Typeface.BOLD);
            favoriteButton.setTypeface(null, Typeface.NORMAL);

            if (compactLayout) {
                bookmarkButton.setText(R.string.title_bookmark);
                SpannableString ss = new SpannableString(context.getString(R.string.favorites));
                ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.WHITE);
                ss.setSpan(colorSpan, 0, ss.length(), 0);
                favoriteButton.setText(ss);
            }

            ArrayList<File> folders = new ArrayList<File>();
            if (bookmarks != null) {
                for (BookmarkEntry ent : bookmarks) {
                    File folder = new File(ent.folder);
                    if (folder.exists() && folder.isDirectory() == true) {
                        if (showHidden == false && folder.getName().startsWith(".") == true)
                            continue;
                        folders.add(folder);
                    }
                }
            }
            adapter.setFolders(folders);
        } else {
            favoriteButton.setBackgroundDrawable(null);
            bookmarkButton.setBackgroundColor(Color.rgb(0x51, 0x51, 0x51));

            favoriteButton.setTypeface(null, Typeface.BOLD);
            bookmarkButton.setTypeface(null, Typeface.NORMAL);

            if (compactLayout) {
                favoriteButton.setText(R.string.favorites);
                SpannableString ss = new SpannableString(context.getString(R.string.title_bookmark));
                ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.WHITE);
                ss.setSpan(colorSpan, 0, ss.length(), 0);
                bookmarkButton.setText(ss);
            }

            ArrayList<File> folders = new ArrayList<File>();
            if (favorites != null) {
                for (FavoriteItem ent : favorites) {
                    File folder = new File(ent.path);
                    if (folder.exists() && folder.isDirectory() == true) {
                        if (showHidden == false && folder.getName().startsWith(".") == true)
                            continue;
                        folders.add(folder);
                    }
                }
            }
            adapter.setFolders(folders);
        }
    }

    /**
     * doInBackground forwards to loadData and onPostExecute to deliverResult, so both lists are
     * filled before the tab is chosen.
     */
    private class FolderLoadTask extends CommonTask {
        /**
         * The task's own stop flag, separate from the dialog's; shouldStop checks both plus
         * isCancelled().
         */
        private boolean cancelled = false;
        private boolean failed = false;
        private String errorMessage = "";

        public FolderLoadTask() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadData((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            deliverResult((Void) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Favorites are put in their saved order before display. failed is only set when the
         * exception has a non-empty message; otherwise the lists keep whatever was loaded,
         * possibly null.
         */
        protected Void loadData(Void... params) {
            if (!shouldStop()) {
                try {
                    bookmarks = ImageViewerApp.getMainDatabase().getBookmarks().getExistingBookmarks(0, 0);
                    FavoriteDao favoriteDao = new FavoriteDao(ImageViewerApp.favoriteManager);
                    favorites = favoriteDao.loadItems(0, 0);
                    FavoriteActivity.sortBySavedOrder(favorites);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                    if (StringUtils.isNotEmpty(e.getMessage())) {
                        this.failed = true;
                        this.errorMessage = e.getMessage();
                    }
                }
            }
            return null;
        }

        /**
         * On failure, shows the message and closes the dialog. Otherwise a non-empty bookmark list
         * opens the bookmarks tab, an empty one opens favorites, and a null one keeps the current
         * tab (bookmarks by default).
         */
        protected void deliverResult(Void result) {
            super.onPostExecute(result);
            if (!shouldStop()) {
                if (failed && StringUtils.isNotEmpty(errorMessage)) {
                    ToastUtil.showToastWithDuration(context, errorMessage, Toast.LENGTH_LONG);
                    dismiss();
                } else {
                    progressBar.setVisibility(View.GONE);
                    if (bookmarks != null) {
                        if (bookmarks.size() > 0) {
                            bookmarkTab.set(true);
                        } else {
                            bookmarkTab.set(false);
                        }
                    }
                    updateTabs();
                }
            }
        }

        /**
         * Guarded so cancel(false) is called at most once per task.
         */
        public void cancelLoad() {
            if (!cancelled) {
                cancelled = true;
                cancel(false);
            }
        }

        private boolean shouldStop() {
            return (cancelled || isCancelled() || BookmarkFolderDialog.this.cancelled.get());
        }

    }

    /**
     * setFolders sets pendingRefresh and notifies; the next getCount clears the flag and notifies
     * once more before returning the size.
     */
    class BookmarkFolderAdapter extends BaseAdapter {
        private ArrayList<File> folders = new ArrayList<File>();
        private AtomicBoolean pendingRefresh = new AtomicBoolean(false);

        /**
         * Copies the given list into its own, so the caller's list can change afterwards without
         * affecting the rows.
         */
        public void setFolders(ArrayList<File> folders) {
            this.folders.clear();
            this.folders.addAll(folders);
            pendingRefresh.set(true);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            if (pendingRefresh.get()) {
                pendingRefresh.set(false);
                notifyDataSetChanged();
            }
            return folders.size();
        }

        @Override
        public Object getItem(int position) {
            // Out-of-range positions yield null, which the click handler and getView both check
            // for.
            if (0 <= position && position < folders.size()) {
                return folders.get(position);
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PathViewHolder viewHolder;
            // A new row is inflated only when no recycled view is offered; recycled rows reuse the
            // holder kept in the tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.file_copy_move_bookmark_item, parent, false);
                viewHolder = new PathViewHolder();
                viewHolder.pathView = (TextView) convertView.findViewById(R.id.folderPathTv);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (PathViewHolder) convertView.getTag();
            }

            File folder = (File) getItem(position);
            if (folder != null) {
                viewHolder.pathView.setText(folder.getAbsolutePath());
            }
            return convertView;
        }

    }

    class PathViewHolder {
        TextView pathView;
    }

}
