/*
 * Shows recent folder history entries in a list on a tab page, and opens a tapped folder in the
 * activity's file browser. The constructor finds the list in the given root view, attaches the
 * adapter and the click handler, then calls loadRecentFolders. Loading runs on the app's
 * background executor, reads entries from the main database, and hands them to the adapter on the
 * UI thread. The activity is held only weakly, so the click handler and the loader first check
 * that it still exists and is not finishing.
 */
package org.test.flashtest.tab;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.dalvero.zippertools.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.history.FolderHistoryDb.FolderHistoryEntry;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.ToastUtil;

public class RecentFolderTab {
    /**
     * A weak reference, so this tab does not keep the activity reachable; get() can return null
     * once the activity is collected.
     */
    private WeakReference<ScrollableTabActivity> activityRef;
    private boolean lightTheme = false;
    private ListView folderList;
    private FolderListAdapter adapter;
    /**
     * Static, so it is shared by every instance in the process: the history trim in
     * loadRecentFolders runs only on the first load after the class is loaded.
     */
    private static boolean dataLoaded = false;
    public static boolean refreshing = false;

    public RecentFolderTab(ScrollableTabActivity activity, ViewGroup root, boolean lightTheme) {
        this.activityRef = new WeakReference<ScrollableTabActivity>(activity);
        this.lightTheme = lightTheme;
        init(root);
    }

    private void init(ViewGroup root) {
        folderList = (ListView) root.findViewById(R.id.recentFolderList);
        adapter = new FolderListAdapter();
        folderList.setAdapter(adapter);
        folderList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps that arrive after the activity is gone or finishing are ignored.
                if (activityRef.get() == null || activityRef.get().isFinishing()) {
                    return;
                }
                // getItem returns null for out-of-range positions, so such a tap does nothing.
                FolderHistoryEntry item = (FolderHistoryEntry) adapter.getItem(position);
                if (item != null) {
                    File dir = new File(item.path);
                    if (dir.exists()) {
                        activityRef.get().openFolderInBrowser(dir, false);
                        // After the folder is opened, the pager switches to page index 1.
                        activityRef.get().getPager().setCurrentItem(1);
                    } else {
                        // The message resource is a format string filled with the folder's last
                        // path segment; for example, /sdcard/Music gives Music.
                        String msg = String.format(activityRef.get().getString(R.string.msg_noexist_folder), dir.getName());
                        ToastUtil.showToastWithDuration(activityRef.get(), msg, Toast.LENGTH_SHORT);
                    }
                }
            }
        });

        loadRecentFolders();
    }

    public ListView getListView() {
        return folderList;
    }

    class FolderListAdapter extends BaseAdapter {
        protected ArrayList<FolderHistoryEntry> items = new ArrayList<FolderHistoryEntry>();
        private LayoutInflater inflater;

        public FolderListAdapter() {
            // Runs from init during construction, while the reference still holds the activity
            // just passed in.
            inflater = (LayoutInflater) activityRef.get().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Replaces the whole list with the given entries and asks the list to redraw; this must
         * run on the UI thread, and loadRecentFolders calls it there.
         */
        public void setItems(final List<FolderHistoryEntry> theItems) {
            items.clear();
            items.addAll(theItems);
            notifyDataSetChanged();
        }

        public int getCount() {
            return items.size();
        }

        public Object getItem(int position) {
            // Returns null instead of throwing for positions outside 0..size-1.
            return position >= 0 && position < items.size() ? items.get(position) : null;
        }

        /**
         * Positions double as ids, so an entry's id can change when the list is reloaded.
         */
        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            FolderViewHolder holder = null;
            // New rows are inflated from the layout that matches the theme and get a holder, so
            // recycled rows skip the findViewById lookups.
            if (convertView == null) {
                ViewGroup view;
                if (lightTheme) {
                    view = (ViewGroup) inflater.inflate(R.layout.fc_main_leftwing_list_item_light, parent, false);
                } else {
                    view = (ViewGroup) inflater.inflate(R.layout.fc_main_leftwing_list_item, parent, false);
                }
                holder = new FolderViewHolder();
                holder.nameView = (TextView) view.findViewById(R.id.nameTv);
                holder.iconView = (ImageView) view.findViewById(R.id.iconIv);
                holder.indentView = view.findViewById(R.id.indentView);
                // Truncates at the start, so the end of a long path, the folder's own name, stays
                // visible.
                holder.nameView.setEllipsize(TextUtils.TruncateAt.START);
                view.setTag(holder);
                convertView = view;
            } else {
                holder = ((FolderViewHolder) convertView.getTag());
            }

            FolderHistoryEntry item = (FolderHistoryEntry) getItem(position);
            if (item != null) {
                holder.nameView.setText(item.path);
            }

            return convertView;
        }

    }

    class FolderViewHolder {
        private TextView nameView;
        private ImageView iconView;
        private View indentView;
    }

    public void loadRecentFolders() {
        refreshing = false;

        // The database work runs off the UI thread on the app's background executor.
        ImageViewerApp.getBackgroundTasks().execute(new Runnable() {
            public void run() {
                if (activityRef.get() == null || activityRef.get().isFinishing()) {
                    return;
                }
                try {
                    // The static flag is set before trimming, so later loads from this or any
                    // other instance skip the trim.
                    if (!dataLoaded) {
                        dataLoaded = true;
                        ImageViewerApp.getMainDatabase().getFolderHistory().trimHistory();
                    }
                    // The entries are passed to the UI thread because the adapter and its
                    // notifyDataSetChanged must be touched there.
                    final Vector<FolderHistoryEntry> items = ImageViewerApp.getMainDatabase().getFolderHistory().getHistory(0, 20);
                    activityRef.get().runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                adapter.setItems(items);
                            } catch (Exception e) {
                                ErrorLogger.log(e);
                            }
                        }
                    });
                } catch (Exception e) {
                    // Errors are logged and swallowed, and the list keeps its previous contents.
                    ErrorLogger.log(e);
                }
            }
        });

    }

}
