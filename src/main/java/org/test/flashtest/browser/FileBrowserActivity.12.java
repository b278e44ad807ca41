package org.test.flashtest.browser;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileFilter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zippertools.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.settings.FileTypes;
import org.test.flashtest.util.DeviceUtil;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.FileIcons;
import org.test.flashtest.util.FileUtils2;
import org.test.flashtest.util.ToastUtil;

/**
 * Browser screen. Rows come from a FileListAdapter; directory changes and media events reload the
 * list, and row 0 ("..") doubles as the control for the depth of a deeper folder scan.
 */
public class FileBrowserActivity extends ScrollKeepActivity implements SwipeRefreshLayout.b_2, View.OnClickListener, DropListener {

    private ImageLoader imageLoader;
    private int backgroundColor;
    private DisplayImageOptions thumbOptions;
    private DisplayImageOptions apkOptions;
    private DisplayImageOptions audioImageOptions;
    private FileIcons iconProvider;

    private boolean showDepth;
    private boolean selectionMode;
    private String lastPath, lastPath2;
    private File rootDir;
    private File currentDir;
    public File homeDir;

    private LayoutInflater inflater;

    private boolean isDarkTheme = false;

    private boolean autoOpened;
    private LinearLayout mainLayout;

    private MediaEventReceiver mediaReceiver;

    public static enum StorageType {
        System, Device, SDCard, USB;
    }

    private class MediaEventReceiver extends BroadcastReceiver {
        /**
         * The "file" data scheme is required because media broadcasts carry the mount point as a
         * file URI. A filter with no data scheme does not match intents that carry data, so none
         * of these actions would be delivered.
         */
        public IntentFilter createMediaFilter() {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_MEDIA_EJECT);
            filter.addAction(Intent.ACTION_MEDIA_REMOVED);
            filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            filter.addAction(Intent.ACTION_MEDIA_SHARED);
            filter.addDataScheme("file");
            return filter;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            ErrorLogger.info("FileBrowserActivity", "Received MEDIA event: " + intent);
            // Skips the reload once the activity is finishing, since it may arrive after teardown
            // has begun.
            if (isFinishing() == false) {
                openSavedFolder();
            }
        }

    }

    private boolean busy;
    private HiddenFileFilter fileNameFilter;
    private int displayMode;

    /**
     * Hides dot-prefixed names. An empty or null name is accepted; only a leading '.' rejects.
     */
    public static class HiddenFileFilter implements FileFilter {
        @Override
        public boolean accept(File pathname) {
            final String fileName = pathname.getName();
            boolean result = true;
            if (fileName != null && fileName.length() >= 1 && fileName.charAt(0) == '.') {
                result = false;
            }
            return result;
        }
    }

    private class SearchTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            String text = s.toString();
            // Reschedules only when the text really changed, so setting the same text again does
            // not start another filtered reload.
            if (text.equals(filterText) == false) {
                filterText = text;
                schedulePath(filterText);
            }
        }

    }

    private boolean selectionLocked;

    class DetailViewHolder {
        private TextView nameText;
        private TextView detailView;
        private TextView sizeText;
        private ImageView icon;
        private ImageView badgeView;
        private ViewGroup container;
        private ImageView folderDepthIcon;
        private ImageView fileDepthIcon;
    }

    /**
     * Base for list adapters. The items list instance is shared with FolderScanTask (see
     * startLoading), so it is changed in place and never reassigned. allItems is only cleared
     * here.
     */
    private abstract class FileListAdapter extends BaseAdapter {

        protected ArrayList<FileItem> items, allItems;
        protected File dir, rootDir;
        protected boolean released;
        protected DirectoryLoadTask scanTask;
        protected boolean targetIsFile;
        protected int sortMode = FileTypes.highlightColor;
        protected FolderScanTask loadTask;

        protected AtomicBoolean refreshPending = new AtomicBoolean(false);

        public void selectFiles() {
            for (FileItem item : items) {
                // The ".." entry is built with itemType 2 and is skipped, so no bulk selection
                // ever marks it.
                if (item.itemType == 2 && item.name.equals("..")) {
                    continue;
                }
                if (item.itemType == 2) {
                    item.marked = false;
                } else {
                    item.marked = true;
                }
            }
        }

        public void selectFolders() {
            for (FileItem item : items) {
                if (item.itemType == 2 && item.name.equals("..")) {
                    continue;
                }
                if (item.itemType == 2) {
                    item.marked = true;
                } else {
                    item.marked = false;
                }
            }
        }

        /**
         * Marks an entry if any non-empty pattern matches (OR), and unmarks it otherwise. An empty
         * pattern disables that test, so three empty patterns clear every mark. The name is
         * lowercased but the patterns are not, so only lowercase patterns can match. A null
         * pattern throws NullPointerException. A fileType other than "all", "file" or "folder"
         * leaves all marks unchanged.
         */
        public void selectByName(String fileType, String startWidth, String endWith, String conatin) {
            if ("all".equals(fileType)) {
                for (FileItem item : items) {
                    if (item.itemType == 2 && item.name.equals("..")) {
                        continue;
                    }
                    item.marked = false;
                    if (startWidth.length() > 0 && item.name.toLowerCase().startsWith(startWidth)) {
                        item.marked = true;
                    }
                    if (endWith.length() > 0 && item.name.toLowerCase().endsWith(endWith)) {
                        item.marked = true;
                    }
                    if (conatin.length() > 0 && item.name.toLowerCase().contains(conatin)) {
                        item.marked = true;
                    }
                }
            } else if ("file".equals(fileType)) {
                for (FileItem item : items) {
                    if (item.itemType == 2 && item.name.equals("..")) {
                        continue;
                    }
                    item.marked = false;
                    if (item.itemType != 2) {
                        if (startWidth.length() > 0 && item.name.toLowerCase().startsWith(startWidth)) {
                            item.marked = true;
                        }
                        if (endWith.length() > 0 && item.name.toLowerCase().endsWith(endWith)) {
                            item.marked = true;
                        }
                        if (conatin.length() > 0 && item.name.toLowerCase().contains(conatin)) {
                            item.marked = true;
                        }
                    }
                }
            } else if ("folder".equals(fileType)) {
                for (FileItem item : items) {
                    if (item.itemType == 2 && item.name.equals("..")) {
                        continue;
                    }
                    item.marked = false;
                    if (item.itemType == 2) {
                        if (startWidth.length() > 0 && item.name.toLowerCase().startsWith(startWidth)) {
                            item.marked = true;
                        }
                        if (endWith.length() > 0 && item.name.toLowerCase().endsWith(endWith)) {
                            item.marked = true;
                        }
                        if (conatin.length() > 0 && item.name.toLowerCase().contains(conatin)) {
                            item.marked = true;
                        }
                    }
                }
            }
        }

        /**
         * Paths are returned in list order. The ".." entry is included only if it was marked one
         * by one.
         */
        public ArrayList<String> getSelectedPaths() {
            ArrayList<String> result = new ArrayList<String>();
            for (FileItem item : items) {
                if (item.marked) {
                    result.add(item.path);
                }
            }
            return result;
        }

        /**
         * Copies into the existing list so tasks holding the same reference see the new contents.
         * Passing this.items itself would clear it before addAll and leave it empty.
         */
        public void setItems(ArrayList<FileItem> items) {
            this.items.clear();
            this.items.addAll(items);
            this.notifyDataSetChanged();
            setRefreshPending(true);
        }

        /**
         * A pending refresh is consumed by the next getCount, which calls notifyDataSetChanged
         * once.
         */
        public void setRefreshPending(boolean pending) {
            refreshPending.set(pending);
        }

        public ArrayList<FileItem> getSelectedItems() {
            ArrayList<FileItem> result = new ArrayList<FileItem>();
            for (FileItem item : items) {
                if (item.marked) {
                    result.add(item);
                }
            }
            return result;
        }

        /**
         * released is set first so a queued postReload callback does not start a new scan. Both
         * tasks are cancelled whether or not release is true. With release false, the items stay
         * in place.
         */
        public void clearItems(boolean release) {
            this.released = true;
            if (loadTask != null) {
                loadTask.cancelCollecting();
            }
            if (scanTask != null) {
                scanTask.cancelLoad();
            }
            if (release) {
                // Item release and list clearing run on the background executor. Until that
                // finishes, the lists still hold the old entries.
                ImageViewerApp.getBackgroundTasks().execute(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            for (int i = 0, size = items.size(); i < size; i++) {
                                FileItem item = items.get(i);
                                item.release();
                            }
                            items.clear();
                            allItems.clear();
                        } catch (Exception e) {
                            ErrorLogger.logException(e);
                        }
                    }

                });
            }
            setRefreshPending(true);
        }

    }

    private class DirectoryAdapter extends FileListAdapter implements View.OnClickListener, View.OnLongClickListener {

        private int tapCount;

        /**
         * An invalid dir is only logged. The list then stays empty, with no ".." entry and no scan
         * task. currentDir must be non-null because equals is called on it.
         */
        public DirectoryAdapter(File dir, File rootDir, boolean rememberPath) {
            if (rootDir != null) {
                targetIsFile = rootDir.isFile();

            }
            this.released = false;
            this.items = new ArrayList<FileItem>(150);
            this.allItems = new ArrayList<FileItem>(150);

            ErrorLogger.d("FileBrowserActivity", "showDirectory( " + dir + " )");

            this.dir = dir;
            this.rootDir = rootDir;

            if (!this.dir.exists()) {
                ErrorLogger.e("FileBrowserActivity", "Attepted traversing to non-existing path: " + dir);
            } else if (!this.dir.isDirectory()) {
                ErrorLogger.e("FileBrowserActivity", "Attempted traversing to non-directory path: " + dir);
            } else {
                boolean atRoot = currentDir.equals(this.dir);

                // ".." is added only below currentDir. checked is set so getView skips
                // fillFileInfoWithDefaults for it. If dir has no parent, the entry's file is null.
                if (!atRoot) {
                    FileItem up = new FileItem(this.dir.getParentFile(), 2, 0, true, "..");
                    up.checked = true;
                    items.add(up);
                }

                scanTask = new DirectoryLoadTask(listView, this, true, rememberPath);
                scanTask.startTask(new Void[]{null});
            }
        }

        @Override
        public int getCount() {
            // Has a side effect: a pending refresh is consumed here and notifies the list once.
            if (refreshPending.get()) {
                refreshPending.set(false);
                this.notifyDataSetChanged();
            }
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            // An out-of-range position yields null, and getView then returns the row without
            // rebinding it.
            if (items != null) {
                if (items.size() > position && position >= 0) {
                    return items.get(position);
                }
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RelativeLayout row;
            DetailViewHolder holder;

            if (convertView == null) {
                int rid;
                // The dark theme picks the "_light" layouts. displayMode 1 picks the full-name
                // variant.
                if (isDarkTheme) {
                    if (displayMode == 1) {
                        rid = R.layout.file_browser_item_fullname_light;
                    } else {
                        rid = R.layout.file_browser_item_light;
                    }
                } else {
                    if (displayMode == 1) {
                        rid = R.layout.file_browser_item_fullname;
                    } else {
                        rid = R.layout.file_browser_item;
                    }
                }

                row = (RelativeLayout) inflater.inflate(rid, parent, false);

                holder = new DetailViewHolder();
                holder.icon = ((ImageView) row.findViewById(R.id.file_icon));
                holder.sizeText = ((TextView) row.findViewById(R.id.file_size));
                holder.nameText = (TextView) row.findViewById(R.id.file_name);
                holder.detailView = ((TextView) row.findViewById(R.id.file_info));
                holder.badgeView = ((ImageView) row.findViewById(R.id.file_selchk));
                holder.container = ((ViewGroup) row.findViewById(R.id.iconLayout));
                holder.folderDepthIcon = (ImageView) row.findViewById(R.id.folderDepthIv);
                holder.fileDepthIcon = (ImageView) row.findViewById(R.id.fileDepthIv);
                row.setTag(holder);

            } else {
                row = (RelativeLayout) convertView;
                holder = (DetailViewHolder) convertView.getTag();
            }

            final FileItem item = (FileItem) getItem(position);
            if (item != null) {
                if (showDepth) {
                    // Row 0 acts as the depth control only when it is ".." and at least one other
                    // entry exists. Listeners are attached when the icon first becomes visible;
                    // this also makes the container clickable, which the tag step below relies on.
                    if (position == 0 && "..".equals(item.displayName) && getCount() > 1) {
                        if (holder.folderDepthIcon.getVisibility() != View.VISIBLE) {
                            holder.folderDepthIcon.setVisibility(View.VISIBLE);
                            holder.container.setOnClickListener(this);
                            holder.container.setOnLongClickListener(this);
                        }
                        if (holder.fileDepthIcon.getVisibility() != View.GONE) {
                            holder.fileDepthIcon.setVisibility(View.GONE);
                        }
                    } else {
                        if (holder.folderDepthIcon.getVisibility() != View.GONE) {
                            holder.folderDepthIcon.setVisibility(View.GONE);
                        }
                        // A rank of 1 or 2 picks that arrow. Any rank of 3 or more shows the third
                        // arrow. Rank 0 hides it.
                        if (item.itemType == 1 && item.rank > 0) {
                            if (isDarkTheme) {
                                if (item.rank == 1) {
                                    holder.fileDepthIcon.setImageResource(R.drawable.fc_depth_arrow_one_48_gray);
                                } else if (item.rank == 2) {
                                    holder.fileDepthIcon.setImageResource(R.drawable.fc_depth_arrow_two_48_gray);
                                } else {
                                    holder.fileDepthIcon.setImageResource(R.drawable.fc_depth_arrow_three_48_gray);
                                }
                            } else {
                                if (item.rank == 1) {
                                    holder.fileDepthIcon.setImageResource(R.drawable.fc_depth_arrow_one_48);
                                } else if (item.rank == 2) {
                                    holder.fileDepthIcon.setImageResource(R.drawable.fc_depth_arrow_two_48);
                                } else {
                                    holder.fileDepthIcon.setImageResource(R.drawable.fc_depth_arrow_three_48);
                                }
                            }
                            if (holder.fileDepthIcon.getVisibility() != View.VISIBLE) {
                                holder.fileDepthIcon.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (holder.fileDepthIcon.getVisibility() != View.GONE) {
                                holder.fileDepthIcon.setVisibility(View.GONE);
                            }
                        }
                    }
                }

                item.index = position;
                if (!item.checked) {
                    FileUtils2.fillFileInfoWithDefaults(FileBrowserActivity.this, item, true, displayMode);
                }

                // sortMode is used as a colour here; it starts as FileTypes.highlightColor. The
                // final branch clears only a background that was set, so recycled rows lose a
                // previous highlight.
                if (item.pending) {
                    row.setBackgroundColor(sortMode);
                } else if (item.highlighted) {
                    if (isDarkTheme) {
                        row.setBackgroundColor(Color.LTGRAY);
                    } else {
                        row.setBackgroundColor(Color.GRAY);
                    }
                } else if (row.getBackground() != null) {
                    row.setBackgroundDrawable(null);
                }

                holder.nameText.setText(item.displayName);
                holder.icon.setTag(position);
                holder.icon.setTag(R.id.thumbImageUniversalLoader, position);
                if (item.itemType == 1) {
                    //  根据不同类型显示不同的图标
                    int styleMask = item.fileType & 0xF0;
                    if (styleMask == 16) {
                        if (item.thumbnail != null) {
                            holder.icon.setImageBitmap(item.thumbnail);
                        } else {
                            holder.icon.setImageDrawable(iconProvider.imageIcon);
                            // fileType 21 never starts a loader request. fileType 16 starts one
                            // only up to 1024 * 1024 = 1,048,576 bytes. Other types in this group
                            // load at any size.
                            if (item.fileType != 21
                                    && (item.fileType != 16 || item.file.length() <= 1024 * 1024)) {
                                holder.icon.setImageDrawable(iconProvider.imageIcon);
                                Uri uri = Uri.fromFile(item.file);
                                imageLoader.c(uri.toString(), holder.icon, thumbOptions, position,
                                        null);
                            }
                        }
                    } else if (styleMask == 48) {
                        //  音频，有可能有封面图片？其次是没有封面的图片。
                        if (item.thumbnail != null) {
                            holder.icon.setImageBitmap(item.thumbnail);
                        } else {
                            holder.icon.setImageDrawable(iconProvider.audioIcon);
                            Uri uri = Uri.fromFile(item.file);
                            imageLoader.b(uri.toString(), holder.icon, audioImageOptions, position, null);
                        }
                    } else if(styleMask == 64) {
                        holder.icon.setImageDrawable(iconProvider.movieIcon);
                        //  使用UILoader加载第一帧图片
                        if (apkOptions != null) {
                            Uri uri = Uri.fromFile(item.file);
                            imageLoader.a(uri.toString(), holder.icon, apkOptions, position,
                                    null);
                        }
                    } else if(item.fileType == 35) {
                        //  apk类型
                        if (item.drawable != null) {
                            holder.icon.setImageDrawable(item.drawable);
                        } else {
                            holder.icon.setImageDrawable(iconProvider.apkIcon);
                            //  使用UILoader加载Icon图标
                            imageLoader.a(null, getPackageManager(), item.path, holder.icon,
                                    thumbOptions, position, null);
                        }
                    } else {
                        iconProvider.showIcon(holder.icon, item.fileType);
                    }

                    holder.sizeText.setText(item.size);
                    holder.sizeText.setVisibility(View.VISIBLE);
                    holder.detailView.setText(item.summary);
                    holder.detailView.setVisibility(View.VISIBLE);
                } else if (item.itemType == 2) {
                    holder.icon.setImageDrawable(iconProvider.folderIcon);
                    // A sortKey of -1 hides the count; any other value shows it as "N Items".
                    if (item.sortKey == -1) {
                        holder.sizeText.setVisibility(View.INVISIBLE);
                    } else {
                        holder.sizeText.setText(item.sortKey + " Items");
                        holder.sizeText.setVisibility(View.VISIBLE);
                    }

                    holder.detailView.setText(item.summary);
                    holder.detailView.setVisibility(View.VISIBLE);
                    // expanded takes precedence over highlighted. Otherwise the plain name set
                    // above stays.
                    if (item.expanded) {
                        SpannableString text = new SpannableString(item.displayName);
                        text.setSpan(new ForegroundColorSpan(backgroundColor), 0, item.displayName.length(), 0);
                        holder.nameText.setText(text);
                    } else if (item.highlighted) {
                        SpannableString text = new SpannableString(item.displayName);
                        text.setSpan(new ForegroundColorSpan(Color.WHITE), 0, item.displayName.length(), 0);
                        holder.nameText.setText(text);
                    }
                } else {
                    holder.icon.setImageDrawable(iconProvider.unknownIcon);
                    holder.sizeText.setVisibility(View.INVISIBLE);
                    holder.detailView.setVisibility(View.INVISIBLE);
                }

                // Badges show only in selection mode, so marks kept outside it stay invisible.
                if (selectionMode && item.marked) {
                    holder.badgeView.setVisibility(View.VISIBLE);
                } else {
                    holder.badgeView.setVisibility(View.GONE);
                }
                // The position tag is written only on clickable containers. onClick and
                // onLongClick read it to act on row 0 only.
                if (holder.container.isClickable()) {
                    holder.container.setTag(R.id.itemViewPosition, position);
                }
            }

            return row;
        }

        public void clearSelection() {
            for (FileItem item : items) {
                item.marked = false;
            }
        }

        public void selectAll() {
            for (FileItem item : items) {
                if (item.itemType == 2 && item.name.equals("..")) {
                    continue;
                }
                item.marked = true;
            }
        }

        /**
         * Does nothing without a scan task or when pos is 0. Once the scan completes, the callback
         * restores tapCount and reloads to that depth, unless the adapter has been released.
         */
        public void postReload(final int pos, final int oldVisibleItemCount, final int oldFirstVisibleItemPosition) {
            if (scanTask != null && pos > 0) {
                scanTask.onCompleteCallback = new WeakReference<Runnable>(new Runnable() {

                    @Override
                    public void run() {
                        if (released == false) {
                            tapCount = pos;
                            startLoading(pos, true);
                        }
                    }

                });
            }
        }

        @Override
        public void onClick(View v) {
            int id = v.getId();
            switch (id) {
                case R.id.iconLayout:
                    Object obj = v.getTag(R.id.itemViewPosition);
                    if (obj != null && obj instanceof Integer && ((Integer) obj).intValue() == 0) {
                        // Each tap cycles the depth 0, 1, 2, 3 and back to 0 (3 + 1 = 4 wraps to
                        // 0). The toast shows the new value.
                        tapCount++;
                        if (tapCount > 3) {
                            tapCount = 0;
                        }
                        startLoading(tapCount, false);
                        DeviceUtil.vibrate2();
                        ToastUtil.showIconToast(FileBrowserActivity.this, R.drawable.file_tree, String.valueOf(tapCount), 0);
                    }
                    break;

                default:
                    break;
            }
        }

        @Override
        public boolean onLongClick(View v) {
            int id = v.getId();
            switch (id) {
                case R.id.iconLayout:
                    Object obj = v.getTag(R.id.itemViewPosition);
                    if (obj != null && obj instanceof Integer && ((Integer) obj).intValue() == 0) {
                        // A long press resets a non-zero depth to 0. It returns true in every
                        // case, consuming the press, so no click follows it.
                        if (tapCount > 0) {
                            tapCount = 0;
                            DeviceUtil.vibrate2();
                            ToastUtil.showIconToast(FileBrowserActivity.this, R.drawable.file_tree, String.valueOf(tapCount), 0);
                            // Runs after 1000 ms and reads tapCount at that moment, so a tap made
                            // during the delay changes the depth that is loaded.
                            listView.postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    startLoading(tapCount, false);
                                }
                            }, 1000L);
                        }
                    }
                    break;

                default:
                    break;
            }
            return true;
        }

        private void startLoading(int depth, boolean showProgress) {
            // The previous scan is cancelled before a new one starts on the same shared items
            // list.
            if (loadTask != null) {
                loadTask.cancelCollecting();
            }
            loadTask = new FolderScanTask(this, this.items, depth, showProgress);
            loadTask.startTask(new Void[]{null});
        }

    }

}
