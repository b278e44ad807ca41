/*
 * Shows a folder's images as a thumbnail grid inside the viewer activity and handles opening,
 * multi-selection, deleting and sharing of those images. setItems binds a FileItem list to a new
 * GridAdapter, and getView registers this controller as the listener on each cell's thumbnail,
 * checkbox and name label, which onClick and onLongClick then dispatch on by view type. Each
 * item's marked flag is the selection state shared by the adapter, the action-mode title, deletion
 * and sharing. Deletion goes through a confirm dialog and then a trash or delete progress dialog,
 * after which removeDeletedItems prunes the list and refreshes the activity's other adapters.
 * setItems must run before selectPosition and before any cell can be clicked, because those paths
 * use items and adapter without creating them.
 */
package org.test.flashtest.viewer.grid;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.widget.CompoundButtonCompat;
import android.support.v7.view.ActionMode;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.aware.TaggedImageViewAware;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import org.dalvero.zippertools.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.browser.FileItem;
import org.test.flashtest.browser.callback.Callback2;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.browser.dialog.CmdProgressDialog2;
import org.test.flashtest.browser.dialog.MoveTrashCanProgressDialog2;
import org.test.flashtest.browser.dialog.confirm.DeleteConfirmDialog;
import org.test.flashtest.customview.MarshmallowGridView;
import org.test.flashtest.settings.AppSettings;
import org.test.flashtest.util.DisplayUtil;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.FileIntentHelper;
import org.test.flashtest.util.ImageUtils;
import org.test.flashtest.util.ThemeUtils;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.viewer.AniImageViewerFastActivity;

public class ImageGridController2 implements View.OnClickListener, View.OnLongClickListener {

    /**
     * The caller's list is stored by reference: removeDeletedItems removes entries from it in
     * place, and the marked flag on each entry is the selection state.
     */
    private ArrayList<FileItem> items;
    private AniImageViewerFastActivity activity;
    /**
     * Null until the first setItems call, which is why several methods check it before use; each
     * setItems call replaces it.
     */
    public GridAdapter adapter;
    private MarshmallowGridView gridView;

    /**
     * Time in milliseconds of the last thumbnail tap that opened a viewer, used to ignore taps
     * that come less than 500 ms later.
     */
    private long lastClickTime = 0L;
    private ImageLoader imageLoader = ImageLoader.getInstance();
    private DisplayImageOptions displayOptions;
    /**
     * Square decode target for thumbnails, 80dp on each side.
     */
    private ImageSize imageSize;
    /**
     * When true, name labels are drawn in light grey (0xffcccccc).
     */
    private boolean nightMode = false;

    /**
     * Non-null only while the selection action mode is showing; taps on thumbnails toggle marks
     * instead of opening images while it is set.
     */
    protected ActionMode actionMode;

    public ImageGridController2(AniImageViewerFastActivity activity) {
        nightMode = ThemeUtils.isLightTheme(activity);

        this.activity = activity;
        // The activity's content view must already contain R.id.gridview, otherwise gridView is
        // null and setItems fails.
        gridView = (MarshmallowGridView) this.activity.findViewById(R.id.gridview);

        // Both an empty URI and a failed load show the same transparent drawable, and
        // resetViewBeforeLoading clears a recycled cell so it does not briefly show the previous
        // item's thumbnail.
        displayOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.circle_menu_transparent).showImageOnFail(R.drawable.circle_menu_transparent)
                .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).resetViewBeforeLoading(true).build();

        // At a density of 2.0, 80dp becomes 160, so thumbnails decode to about 160x160 px.
        int width = (int) DisplayUtil.dpToPx(80.0F);
        imageSize = new ImageSize(width, width);

    }

    /**
     * A fresh adapter is created for the new list; an active action mode and the existing marks
     * are left as they are.
     */
    public void setItems(ArrayList<FileItem> items) {
        this.items = items;
        adapter = new GridAdapter();
        gridView.setAdapter(adapter);
    }

    /**
     * Only the upper bound is checked, so items must be non-null; a negative position passes this
     * check, and any exception from setSelection is logged.
     */
    public void selectPosition(int position) {
        if (position < items.size()) {
            try {
                gridView.setSelection(position);
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }
    }

    public void clearSelection() {
        try {
            if (adapter != null) {
                adapter.clearSelection();
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Stops the loader's running and queued display tasks; the memory and disk caches are left in
     * place.
     */
    public void clearImageCache() {
        imageLoader.stop();
    }

    @Override
    public void onClick(View v) {
        if (v.getTag() != null && v.getTag() instanceof Integer) {
            int position = (Integer) v.getTag();
            FileItem item = (FileItem) adapter.getItem(position);

            if (item != null) {
                if (v instanceof ImageView) {
                    // In selection mode a thumbnail tap only toggles the mark and refreshes the
                    // grid and the count in the title.
                    if (actionMode != null) {
                        item.marked = item.marked ? false : true;
                        adapter.notifyDataSetChanged();
                        updateSelectionTitle(adapter.countSelected());
                    } else {
                        long currentTime = System.currentTimeMillis();

                        // With taps at 1000 ms and 1300 ms the second is dropped; a tap at 1500 ms
                        // is accepted.
                        if (currentTime - lastClickTime >= 500L) {//prevent user clicks repeatly
                            lastClickTime = currentTime;

                            // The extension test is case-insensitive, so "A.GIF" also counts; GIFs
                            // open in GifMovieActivity from Ice Cream Sandwich on and in
                            // GifWebviewActivity below it.
                            if (item.name.toLowerCase(Locale.ROOT).endsWith(".gif") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                                    Intent intent = new Intent(activity, GifMovieActivity.class);
                                    intent.putExtra("extra_imgpath", item.file.getAbsolutePath());
                                    activity.startActivity(intent);
                                } else {
                                    Intent intent = new Intent(activity, GifWebviewActivity.class);
                                    intent.putExtra("extra_imgpath", item.file.getAbsolutePath());
                                    activity.startActivity(intent);
                                }
                            } else {
                                // The EXIF rotation is passed only when it is zero or more.
                                int rotation = ImageUtils.getExifRotation(ImageViewerApp.instance, item.file.getAbsolutePath());
                                Intent intent = new Intent(activity, PreviewActivity.class);
                                intent.putExtra("extra_imgpath", item.file.getAbsolutePath());
                                intent.putExtra("extra_fullscreen", activity.isFullscreen());
                                if (rotation >= 0) {
                                    intent.putExtra("extra_rotaion_angle", rotation);
                                }
                                // The viewer gets the folder of the first item that has a file,
                                // plus the bare file names in grid order; items without a file are
                                // skipped, so the name list can be shorter than items.
                                if (items.size() > 0) {
                                    ArrayList<String> fileList = new ArrayList<String>();
                                    String dirPath = null;
                                    for (FileItem fi : items) {
                                        if (fi.file != null) {
                                            if (TextUtils.isEmpty(dirPath))
                                                dirPath = fi.file.getParentFile().getAbsolutePath();
                                            fileList.add(fi.file.getName());
                                        }
                                    }
                                    if (fileList.size() > 0) {
                                        intent.putExtra("image_folder", dirPath);
                                        intent.putStringArrayListExtra("image_filename_list", fileList);
                                    }
                                }
                                // On Marshmallow or later the tapped thumbnail becomes the shared
                                // element of a scene transition, and the intent carries
                                // aniTransitionOnEnter.
                                if (AppSettings.isMarshmallowOrLater()) {
                                    intent.putExtra("aniTransitionOnEnter", true);
                                    View sharedView = v;
                                    String transitionName = activity.getString(R.string.shared_element_to_preview_act);

                                    ActivityOptionsCompat transitionActivityOptions =
                                            ActivityOptionsCompat.makeSceneTransitionAnimation(activity, sharedView, transitionName);
                                    activity.startActivity(intent, transitionActivityOptions.toBundle());
                                } else {
                                    activity.startActivity(intent);
                                }
                            }
                        }
                    }
                } else if (v instanceof CheckBox) {
                    // The count after toggling decides the mode. Unchecking the last marked item
                    // gives 0, so stopSelectionMode runs and clears every mark; the title update
                    // after it does nothing because actionMode is then null.
                    item.marked = item.marked ? false : true;
                    int selectedCnt = adapter.countSelected();
                    if (selectedCnt > 0) {//selection mode
                        if (actionMode == null) {//start selection mode
                            startSelectionMode();
                        }
                    } else {//normal mode
                        if (actionMode != null) {
                            stopSelectionMode();
                        }
                    }
                    updateSelectionTitle(selectedCnt);
                    adapter.notifyDataSetChanged();
                } else if (v instanceof TextView) {
                    if (item != null) {
                        File f = new File(item.file.getAbsolutePath());
                        if (f.exists() && f.isFile())
                            activity.loadFileDetail(f);
                    }
                }
            }
        }
    }

    @Override
    public boolean onLongClick(View v) {
        boolean handled = false;
        if (v.getTag() != null && v.getTag() instanceof Integer) {
            int position = (Integer) v.getTag();
            FileItem item = (FileItem) adapter.getItem(position);

            if (item != null && v instanceof ImageView) {
                handled = true;
                if (item != null) {
                    item.marked = item.marked ? false : true;

                    if (actionMode == null) {
                        startSelectionMode();
                    }
                    adapter.notifyDataSetChanged();
                    updateSelectionTitle(adapter.countSelected());
                }
            }

        }
        return handled;
    }

    /**
     * Same as deleteSelectedFiles, except that any exception is logged instead of thrown.
     */
    public void deleteSelectedSafely() {
        try {
            deleteSelectedFiles();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Clears every mark and refreshes the grid through the adapter.
     */
    public void resetSelection() {
        if (adapter != null) {
            adapter.clearSelection();
        }
    }

    /**
     * Collects the item.path of every marked item into a final list, which the dialog callbacks
     * below capture.
     */
    public void deleteSelectedFiles() {
        if (items != null) {
            final ArrayList<String> paths = new ArrayList<String>();
            for (int i = 0; i < items.size(); i++) {
                FileItem item = items.get(i);
                if (item.marked) {
                    paths.add(item.path);
                }
            }
            if (paths.size() == 0) {//show message when there are not marked.
                ToastUtil.showToastWithDuration(activity, activity.getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
            } else {
                // Nothing happens unless the dialog reports actionStarted as true; useTrash then
                // chooses between moving the files to the trash and deleting them through
                // CmdProgressDialog2.
                final DeleteConfirmDialog confirmDlg = new DeleteConfirmDialog(activity, new Callback2<Boolean, Boolean>() {
                    @Override
                    public void accept(final Boolean actionStarted, final Boolean useTrash) {
                        if (actionStarted != null && actionStarted) {
                            if (useTrash != null && useTrash) {
                                File[] files = new File[paths.size()];
                                for (int i = 0; i < paths.size(); i++) {
                                    files[i] = new File(paths.get(i));
                                }
                                // The list is pruned only when the trash job reports Boolean true
                                // and the activity is not finishing.
                                MoveTrashCanProgressDialog2.createAndShow(activity, activity.getString(R.string.to_trash_job), files, new TaskWithExtras() {
                                    @Override
                                    public void run(Object result) {
                                        onFinished((Boolean) result);
                                    }

                                    public void onFinished(Boolean result) {
                                        if (!activity.isFinishing()) {
                                            if (result != null && result) {
                                                removeDeletedItems(paths, result);
                                            }
                                        }
                                    }
                                });
                            } else {
                                // The list is pruned whenever the activity is still alive when the
                                // job reports back; the job's own result is not passed on.
                                CmdProgressDialog2.open(activity, 3, activity.getString(R.string.delete_job), "", paths, new TaskWithExtras() {
                                    @Override
                                    public void run(Object result) {
                                        onFinished((Boolean) result);
                                    }

                                    public void onFinished(Boolean result) {
                                        if (!activity.isFinishing()) {
                                            removeDeletedItems(paths, actionStarted);
                                        }
                                    }
                                });
                            }
                        }
                    }
                });
                // The paths are handed to the dialog before it is shown.
                confirmDlg.setPaths(paths);

                confirmDlg.show();
            }
        }
    }

    public void notifyDataChanged() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * For each path, only the first item with an equal path is removed, and the break stops the
     * scan before the shifted indices are used. For paths [a, c] and items [a, b, c], the list
     * becomes [b]. The result parameter is not read.
     */
    private void removeDeletedItems(ArrayList<String> paths, Boolean result) {
        try {
            for (int i = 0; i < paths.size(); i++) {
                for (int j = 0; j < items.size(); j++) {
                    if (paths.get(i).equals(items.get(j).path)) {
                        items.remove(j);
                        break;
                    }
                }
            }
            adapter.notifyDataSetChanged();
            // The pager's dataChanged flag is set before its notifyDataSetChanged call, so that
            // refresh sees the change.
            activity.pagerAdapter.dataChanged.set(true);
            activity.pagerAdapter.notifyDataSetChanged();
            activity.imageAdapter.notifyDataSetChanged();
            // An empty list closes the viewer with a message.
            if (items.size() <= 0) {
                ToastUtil.showToastWithDuration(activity, activity.getString(R.string.msg_close_imageviewer), Toast.LENGTH_SHORT);
                activity.finish();
            }
        } catch (Exception e) {
            // Any failure while pruning or refreshing is logged and not rethrown.
            ErrorLogger.log(e);
        }
    }

    /**
     * Delete and send menu items are forwarded to activity.onMenuAction. onDestroyActionMode nulls
     * actionMode and clears the marks, which also covers the mode being closed by its done button.
     * The title is refreshed even when a mode already exists.
     */
    protected void startSelectionMode() {
        if (actionMode == null) {
            actionMode = activity.startSupportActionMode(new ActionMode.Callback() {

                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    mode.getMenuInflater().inflate(R.menu.imageview_menu_on_selectmode, menu);
                    return true;
                }

                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    // Returning false reports that the menu was not changed on prepare.
                    return false;
                }

                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                    boolean handled = false;
                    switch (item.getItemId()) {
                        case R.id.menu_delete:
                            handled = activity.onMenuAction(R.id.menu_delete);
                            break;
                        case R.id.menu_send:
                            handled = activity.onMenuAction(R.id.menu_send);
                            break;
                    }
                    return handled;
                }

                @Override
                public void onDestroyActionMode(ActionMode mode) {
                    actionMode = null;
                    resetSelection();
                }

            });
        }
        if (adapter != null)
            updateSelectionTitle(adapter.countSelected());
    }

    /**
     * Returns true only if a mode was active. finish() also triggers onDestroyActionMode, which
     * clears actionMode and the marks as well.
     */
    public boolean stopSelectionMode() {
        boolean result = false;
        if (actionMode != null) {
            actionMode.finish();
            actionMode = null;
            resetSelection();
            result = true;
        }
        return result;
    }

    /**
     * With 3 of 12 items marked, the title reads "3/12"; without an adapter it is blank.
     */
    private void updateSelectionTitle(int cnt) {
        if (actionMode != null) {
            if (adapter != null) {
                actionMode.setTitle(cnt + "/" + adapter.getCount());
            } else {
                actionMode.setTitle("");
            }
        }
    }

    /**
     * Only marked items whose file still exists are sent. If every marked file is gone, the same
     * no-selection message appears as when nothing is marked.
     */
    public void shareSelectedFiles() {
        if (items != null) {
            ArrayList<File> paths = new ArrayList<File>();
            for (int i = 0; i < items.size(); i++) {
                FileItem item = items.get(i);
                if (item.marked) {
                    File f = new File(item.path);
                    if (f.exists()) {
                        paths.add(f);
                    }
                }
            }
            if (paths.size() == 0) {//show message when there are not marked.
                ToastUtil.showToastWithDuration(activity, activity.getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
            } else {
                FileIntentHelper.sendFiles(activity, paths, "");
            }
        }
    }

    /**
     * Holds the child views of one grid cell so a recycled cell does not look them up again.
     */
    class ViewHolder {
        RectImageView thumbnail = null;
        CheckBox checkBox = null;
        TextView nameView = null;
        ProgressBar busyIndicator = null;

    }

    class GridAdapter extends BaseAdapter {

        /**
         * The first matching state set wins, so checked boxes get 0xff00bf9a and the empty set,
         * which matches any state, gives 0xff008975 to all others; swapping the order would colour
         * every box with the second value.
         */
        int[][] checkedStates = new int[][]{
                new int[]{android.R.attr.state_checked},
                new int[]{}
        };
        int[] checkColors = new int[]{
                0xff00bf9a,
                0xff008975
        };

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns null for an out-of-range position, which onClick and onLongClick treat as
            // nothing to do.
            if (position >= 0 && position < items.size()) {
                FileItem item = items.get(position);
                return item;
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = convertView;
            ViewHolder holder = null;
            // Views and listeners are set up only when a cell is first inflated; recycled cells
            // reuse its holder from the view tag.
            if (view == null) {
                view = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.grid_item, null);

                holder = new ViewHolder();

                holder.thumbnail = (RectImageView) view.findViewById(R.id.grid_item_image);
                holder.thumbnail.setOnClickListener(ImageGridController2.this);
                holder.thumbnail.setOnLongClickListener(ImageGridController2.this);
                holder.checkBox = (CheckBox) view.findViewById(R.id.grid_item_check);
                CompoundButtonCompat.setButtonTintList(holder.checkBox, new ColorStateList(checkedStates, checkColors));
                holder.checkBox.setOnClickListener(ImageGridController2.this);
                holder.nameView = (TextView) view.findViewById(R.id.grid_item_name);
                holder.nameView.setOnClickListener(ImageGridController2.this);
                holder.busyIndicator = (ProgressBar) view.findViewById(R.id.grid_item_busy);

                if (nightMode) {
                    holder.nameView.setTextColor(0xffcccccc);
                }


                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            FileItem item = items.get(position);
            // The position is written on every bind because recycled cells move to new positions.
            // It is stored both as the plain tag read by the click handlers and under the
            // thumbImageUniversalLoader key.
            holder.thumbnail.setTag(Integer.valueOf(position));
            holder.thumbnail.setTag(R.id.thumbImageUniversalLoader, Integer.valueOf(position));
            // load the thumbnail from the file uri
            String uri = Uri.fromFile(item.file).toString();
            imageLoader.displayImage(uri, new TaggedImageViewAware(holder.thumbnail, position), displayOptions, imageSize, null, null);


            holder.checkBox.setTag(Integer.valueOf(position));
            // Set on every bind so a recycled checkbox does not keep the previous item's state.
            holder.checkBox.setChecked(item.marked);
            holder.nameView.setText(item.file.getName());
            holder.nameView.setTag(Integer.valueOf(position));

            return view;
        }

        /**
         * Unmarks every item and refreshes the grid.
         */
        public void clearSelection() {
            for (FileItem fe : items)
                fe.marked = false;
            notifyDataSetChanged();
        }

        /**
         * Counts marked items with a full scan of the list, so it reflects any toggle made just
         * before the call.
         */
        public int countSelected() {
            int cnt = 0;
            for (FileItem fe : items) {
                if (fe.marked)
                    cnt++;
            }
            return cnt;
        }

    }

}
