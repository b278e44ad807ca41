/*
 * Runs one pane of a two-pane file browser. It binds the pane's views from the activity, lists a
 * directory into a ListView, and handles navigation, marking, the storage dialog and drag-and-drop
 * copying. navigateTo builds a new DirectoryAdapter for each directory; its constructor starts a
 * ListFilesTask that reads and sorts the entries into allItems off the UI thread, then publishes
 * them into items and restores a scroll position. scrollPos and scrollTop are state shared by the
 * navigation methods and the task: a folder click pushes the current spot onto scrollStack, ".."
 * and navigateUp pop it, and loadFiles and showFiles consume it. The current path is stored per
 * side in preferences by saveState and read back by loadState during construction.
 */
package filecompare.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.aware.TaggedImageViewAware;

import fc.control.DraggableListViewEx;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zippertools.R;
import org.test.flashtest.browser.DropListener;
import org.test.flashtest.browser.FileItem;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.browser.dialog.DialogHelper;
import org.test.flashtest.browser.dialog.DialogItem;
import org.test.flashtest.browser.sort.AbstractFileComparator;
import org.test.flashtest.settings.AppSettings;
import org.test.flashtest.settings.FileTypes;
import org.test.flashtest.settings.ScrollPosition;
import org.test.flashtest.systeminfo.SystemDetailDialog;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.FileIcons;
import org.test.flashtest.util.FileUtils2;
import org.test.flashtest.util.ThemeUtils;
import org.test.flashtest.util.ToastUtil;

/**
 * Acts as the click listener of the path view and as the DropListener of its draggable list, so
 * the list's drag callbacks at the end of the class arrive here.
 */
public class FileListView implements View.OnClickListener, DropListener {
  
    /**
     * Caches the four child views of one inflated row. It is stored as the row's tag so that a
     * reused row skips the findViewById lookups.
     */
    class ViewHolder {
        private ImageView imageView;
        private TextView nameView;
        private TextView detailView;
        private ImageView checkView;
    }

    /**
     * Base adapter holding the listed items of one directory.
     */
    private abstract class BaseFileAdapter extends BaseAdapter {
        /**
         * Rows the list actually shows; getCount, getItem and getView read only this list. It
         * holds the optional ".." row from the constructor, and showFiles appends the loaded
         * entries after it.
         */
        protected ArrayList<FileItem> items;
        /**
         * Filled by loadFiles on the loading thread and copied into items in a single step by
         * showFiles, so the visible list never shows a half-loaded directory.
         */
        protected ArrayList<FileItem> allItems;
        protected File directory;
        /**
         * Entry of the previous listing to locate in this one (the old directory passed to
         * navigateTo). loadFiles sets it to null once matched, so only the first matching name
         * sets the scroll position.
         */
        protected File pendingSelect;
        protected boolean loading;
        /**
         * Task filling this adapter; clearItems cancels it so that a replaced adapter's load stops
         * publishing.
         */
        protected ListFilesTask loadTask;
        protected boolean selectFromTop; // true if the pending item is a file, false if it is a folder
        /**
         * Background color for rows whose item is pending. The marked-name color lives in
         * DirectoryAdapter.highlightColor instead.
         */
        protected int highlight = FileTypes.highlightColor;
        /**
         * Deferred-notify flag: setNotifying raises it and the next getCount call lowers it and
         * notifies observers.
         */
        protected AtomicBoolean notifying = new AtomicBoolean(false);
    }
    
    /**
     * Loads the target adapter's directory. doInBackground delegates to loadFiles and
     * onPostExecute to showFiles. The progress bar is shown in onPreExecute and hidden again in
     * showFiles or onCancelled.
     */
    private class ListFilesTask extends CommonTask {
        /**
         * Own stop flag, set by cancelLoad or by an exception in loadFiles; isStopped checks it
         * together with isCancelled().
         */
        boolean cancelled;
        BaseFileAdapter target;
        /**
         * DirectoryAdapter always passes true, so every completed load reapplies scrollPos and
         * scrollTop.
         */
        boolean restoreScroll;

        @Override
        protected Object doInBackground(Object[] params) {
            return loadFiles((Void[])params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showFiles((Void)result);
        }

        /**
         * @param restoreScroll If we need to scroll to restored position
         */
        public ListFilesTask(BaseFileAdapter adapter, boolean restoreScroll) {
            this.target = adapter;
            this.restoreScroll = restoreScroll;
        }
        
        /** Gives control to thread to cancel calculations */
        public void cancelLoad() {
            // The guard keeps cancel from being requested twice. loadFiles polls the cancelled
            // flag itself, before sorting and before building items, so it notices the request at
            // those points.
            if(!cancelled) {
                cancel(false);
                cancelled = true;
            }
        }
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            setLoading(true);
        }

        /**
         * Produces no return value; the result is the FileItems added to target.allItems in sorted
         * order. It also sets scrollPos when the pending entry is found and no other position was
         * already chosen.
         */
        protected Void loadFiles(Void... params) {
            try {
                ArrayList<File> files = new ArrayList<File>();
                String[] paths;
                int i =0;

                final File dir = target.directory;
                // list() gives null when the directory cannot be read. Both that case and an empty
                // directory leave files empty, so the early return below skips sorting.
                paths = dir.list();
                if ( paths != null && paths.length > 0) {
                    for ( final int max = paths.length; i < max; i++) {
                        final String filename = paths[i];

                        // If we're not showing hidden, ignore files that
                        // start with a '.'
                        if (showHidden || filename.length() <= 0 || filename.charAt(0) != '.') {
                            files.add(new File(dir, filename));
                        }
                    }
                }
                
                // A cancelled task or an empty directory returns here with allItems left empty.
                if (cancelled || (files.size() == 0)) {
                    return null;
                }
                
                File[] sorted = new File[files.size()];
                files.toArray(sorted);
                files.clear();
                // Sorting with the comparator chosen in setDisplayMode fixes the order that the
                // order counter below refers to.
                fileListImpl.sort(sorted);

                // Load all files
                int order = 1;
                if (!cancelled) {
                    for (File file : sorted) {
                        FileItem item = new FileItem(file);
                        // itemType 1 marks files and 2 marks directories. getView chooses the icon
                        // and detail layout from this value.
                        if(file.isFile()){
                            item.itemType = 1;
                            // Files are matched only when selectFromTop is true, that is, when the
                            // pending entry was a file at the time the adapter was built.
                            if (target.pendingSelect != null && target.selectFromTop) { // if this is first load, and pending file is specified
                                // if pending file is found, need to restore scroll position
                                if (target.pendingSelect.getName().equals(item.name)) {
                                    // A position that was popped from the stack or saved by
                                    // refresh has scrollPos >= 0 and wins. Only the reset state
                                    // (-1, 0) lets the pending entry decide.
                                    if (FileListView.this.scrollPos == -1 && FileListView.this.scrollTop == 0) {
                                        FileListView.this.scrollPos = order-1;
                                        FileListView.this.scrollTop = 0;
                                    }
                                    target.pendingSelect = null;
                                }
                            }
                        }
                        else if(file.isDirectory()){
                            item.itemType = 2;
                            // Runs for each directory on the loading thread, before the item
                            // becomes visible.
                            FileUtils2.computeItemCount(activity, item);
                            if (target.pendingSelect != null && !target.selectFromTop) { // if this is first load, and pending file is specified
                                // if pending file is found, need to restore scroll position
                                if (target.pendingSelect.getName().equals(item.name)) {
                                    // getView paints the names of expanded folders in a fixed
                                    // color, so the folder just left stands out.
                                    item.expanded = true;
                                    if (FileListView.this.scrollPos == -1 && FileListView.this.scrollTop == 0) {
                                        FileListView.this.scrollPos = order-1;
                                        FileListView.this.scrollTop = 0;
                                    }
                                    target.pendingSelect = null;
                                }
                            }
                        }
                        target.allItems.add(item);
                        order++;
                    }
                }
            }
            catch (final Exception e) {
                // An exception marks the task as stopped, so showFiles only hides the progress bar
                // and leaves items unchanged.
                cancelled = true;
                ErrorLogger.logException(e);
            }
            return null;
        }

        /**
         * Runs after loadFiles. It hides the progress bar and, unless the task was stopped,
         * appends allItems to items, notifies the list and restores the scroll position.
         */
        protected void showFiles(Void params) {
            setLoading(false);
            if (!isStopped()) {
                target.items.addAll(target.allItems);
                target.notifyDataSetChanged();
                if (restoreScroll) {
                    // A negative scrollPos (the reset value -1) is clamped to row 0. scrollTop is
                    // the pixel offset of that row's top edge.
                    listView.setSelectionFromTop(scrollPos >= 0 ? scrollPos : 0, scrollTop);
                    // set the scroll position once more after a short delay
                    listView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Checks isStopped again, so a task cancelled within the 100 ms delay
                            // does not move a newer listing.
                            if (!isStopped()) {
                                listView.setSelectionFromTop(scrollPos < 0 ? 0 : scrollPos, scrollTop);
                            }
                        }
                    }, 100);
                }
                ErrorLogger.info(LOG_TAG, "[move] mOldScrollPos=" + scrollPos + ",mOldListTop=" + -scrollTop);
            }
        }

        @Override
        protected void onCancelled() {
            // Hides the progress bar on the cancellation path too.
            setLoading(false);
            super.onCancelled();
        }

        private boolean isStopped() {
            // Combines the task's own flag with the framework's cancel state.
            return cancelled || isCancelled();
        }
    }

    /**
     * Rejects names that begin with '.'. Null and empty names are accepted.
     */
    class HiddenFileFilter implements FileFilter {
        public HiddenFileFilter() {
            super();
        }
        
        @Override
        public boolean accept(File file) {
            String name = file.getName();
            if(name != null && name.length() >= 1) {
                if(name.charAt(0) == '.') {
                    return false;
                }
            }
            return true;
        }
    }
    
    /**
     * One instance per directory visit. The constructor validates the directory, adds the ".." row
     * unless the directory is homeDir, and starts its ListFilesTask at once.
     */
    private class DirectoryAdapter extends BaseFileAdapter {
        private int pendingLoadCount;
        /**
         * Name color for marked rows in select mode, parsed once in the constructor.
         */
        private int highlightColor;

        public DirectoryAdapter(File dir, File select) {
            super();
            // With a null select, selectFromTop stays false and pendingSelect is null, so
            // loadFiles matches nothing.
            if (select != null) selectFromTop = select.isFile();
            loading = false;
            items = new ArrayList<FileItem>(150);
            allItems = new ArrayList<FileItem>(150);
            pendingLoadCount = 0;
            
            ErrorLogger.debug(LOG_TAG, side + "->showDirectory( " + dir + " )");
            directory = dir;
            pendingSelect = select;
            // A missing or non-directory path leaves both lists empty and starts no task, so the
            // pane shows an empty list.
            if(!directory.exists()) {
                ErrorLogger.error(LOG_TAG, "Attepted traversing to non-existing path: " + dir);
                setLoading(false);
            }
            else if(!directory.isDirectory()) {
                ErrorLogger.error(LOG_TAG, "Attempted traversing to non-directory path: " + dir);
                setLoading(false);
            }
            else {
                // homeDir is "/" as set in initState, so every directory except the root gets a
                // ".." row leading to its parent.
                final boolean canGoUp = !homeDir.equals(directory);
                if(canGoUp) {
                    FileItem item = new FileItem(directory.getParentFile(), 2, 0, true, "..");
                    // checked=true makes getView skip fillFileInfoWithDefaults for this row.
                    item.checked = true;
                    items.add(item);  // add UP item
                }
                
                highlightColor = Color.parseColor("#fda226");

                // The task reads directory, pendingSelect and selectFromTop, so these are assigned
                // above before startTask.
                loadTask = new ListFilesTask(this, true);
                Void[] params = {null};
                loadTask.startTask(params);
            }
        }

        @Override
        public int getCount() {            
            // A notify flagged by setNotifying is delivered the next time the list asks for its
            // size. The flag is cleared first, so the nested notifyDataSetChanged does not trigger
            // it again.
            if(notifying.get()) {
                notifying.set(false);
                notifyDataSetChanged();
            }
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            // Out-of-range positions give null. getView, onItemClicked and the drag handlers all
            // check for null.
            if (items == null || items.size() <= position || position < 0) {
                return null;
            }
            else {
                return items.get(position);
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent){
            final ViewGroup row;
            ViewHolder holder;
            // Rows are recycled, so every setting made below has to be reset for each item rather
            // than applied only once.
            if(convertView == null) {
                // Inflate a new view
                row = (ViewGroup)inflater.inflate(R.layout.fc_main_list_item, parent, false);
                holder = new ViewHolder();
                holder.imageView = (ImageView)row.findViewById(R.id.row_image);
                holder.nameView = (TextView)row.findViewById(R.id.top_view);
                holder.detailView = (TextView)row.findViewById(R.id.bottom_view);
                holder.checkView = (ImageView)row.findViewById(R.id.checkIv);

                holder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // Captured from the first inflated row, before any setTextColor call, so that
                // recycled rows can be returned to the theme colors.
                if (textColors == null) {
                    // saves default style text color
                    textColors = holder.nameView.getTextColors();
                }

                row.setTag(holder);
            }
            else {
                row = (RelativeLayout)convertView;
                holder = (ViewHolder)convertView.getTag();
            }
            
            FileItem item = (FileItem) getItem(position);
            if ( item != null) {
                item.index = position;
                // Display info (such as the summary) is filled in lazily the first time an item is
                // bound. The sortMode passed here comes from settings.fileNameDisplayType.
                if (!item.checked) {
                    FileUtils2.fillFileInfoWithDefaults(activity, item, true, sortMode);
                }
                
                // Priority is pending, then highlighted, then no background. The background is
                // cleared only when one is set, because a reused row may still carry the previous
                // color.
                if (item.pending) {
                    row.setBackgroundColor(highlight);
                } else if (item.highlighted) {
                    row.setBackgroundColor(Color.GRAY);
                } else {
                    if (row.getBackground() != null) row.setBackgroundDrawable(null);                    
                }

                String name = item.name;
                holder.nameView.setText(name);

                // Reset on every bind: marked rows in select mode get highlightColor, and all
                // other rows get the saved colors.
                if (textColors != null) {
                    if (selectMode && item.marked) {
                        holder.nameView.setTextColor(highlightColor);
                    } else {
                        holder.nameView.setTextColor(textColors);
                    }
                }
                
                // Both the plain tag and the loader key tag record the position this view now
                // shows.
                holder.imageView.setTag(Integer.valueOf(position));
                holder.imageView.setTag(R.id.thumbImageUniversalLoader, Integer.valueOf(position));

                if(item.itemType == 1) {
                    // The mask keeps the high four bits as a group. For example, 21 (0x15) masks
                    // to 16 and falls in this branch. A thumbnail already on the item is used
                    // directly; otherwise the group icon shows until the loader replaces it.
                    if ( (item.fileType & 0xf0) == 16) {
                        if (item.thumbnail != null) {
                            holder.imageView.setImageBitmap(item.thumbnail);
                        } else {
                            holder.imageView.setImageDrawable(iconSet.imageIcon);
                            // No image is requested for type 21 or for type-16 files larger than
                            // 1024*1024 = 1048576 bytes; those keep the placeholder.
                            if (item.fileType != 21 && !(item.fileType == 16 && item.file.length() > 1024*1024)) {
                                Uri uri = Uri.fromFile(item.file);
                                imageLoader.displayImage(uri.toString(), new TaggedImageViewAware(holder.imageView, position), iconOptions, null);
                            }
                        }
                    } else if ((item.fileType & 0xf0) == 48) {
                        if (item.thumbnail != null) {
                            holder.imageView.setImageBitmap(item.thumbnail);
                        } else {
                            holder.imageView.setImageDrawable(iconSet.audioIcon);
                            Uri uri = Uri.fromFile(item.file);
                            imageLoader.displayImage(uri.toString(), new TaggedImageViewAware(holder.imageView, position), audioOptions, null);
                        }
                    } else if (item.fileType == 35) {
                        if (item.drawable != null) {
                            holder.imageView.setImageDrawable(item.drawable);
                        } else {
                            holder.imageView.setImageDrawable(iconSet.apkIcon);
                            imageLoader.displayImage("apk://" + item.path, new TaggedImageViewAware(holder.imageView, position), iconOptions, null);
                        }
                    } else {
                        // Any other file type gets a static icon picked by iconSet from fileType.
                        iconSet.showIcon(holder.imageView, item.fileType);
                    }
                    holder.detailView.setText(item.summary);
                    holder.detailView.setVisibility(View.VISIBLE);
                } else if (item.itemType == 2) {
                    // set icon
                    if (item.name.equals("..")) {
                        holder.imageView.setImageDrawable(upIcon);
                    } else {                        
                        holder.imageView.setImageDrawable(iconSet.folderIcon);
                    }

                    // set summary
                    holder.detailView.setText(item.summary);
                    holder.detailView.setVisibility(View.VISIBLE);
                    // This runs after the name-color step above, so an expanded folder keeps this
                    // color even when it is marked.
                    if (item.expanded) {
                        holder.nameView.setTextColor(0xffc0aa2c);
                    }
                } else {
                    // unknown
                    holder.imageView.setImageDrawable(iconSet.unknownIcon);
                    // INVISIBLE rather than GONE keeps the row height the same as rows that have a
                    // detail line.
                    holder.detailView.setVisibility(View.INVISIBLE);
                }
                
                // check mark
                if (selectMode && !item.hidden) {
                    holder.checkView.setVisibility(View.VISIBLE);
                    if (item.marked) {
                        holder.checkView.setImageDrawable(checkedIcon);
                    } else {
                        holder.checkView.setImageDrawable(uncheckedIcon);
                    }
                } else {
                    holder.checkView.setVisibility(View.GONE);
                }
            }

            return row;
        }

        /** Gives a signal to view should be updated on UI thread */
        public void setNotifying(boolean notify) {
            this.notifying.set(notify);
        }
        
        /**
         * Called when the adapter is replaced, on release, and on a normal item click. Without
         * clearThumbs it only cancels the load and flags a notify, and the rows stay.
         */
        public void clearItems(final boolean clearThumbs) {
            loading = true;
            if(loadTask != null){
                loadTask.cancelLoad();
            }
            if (clearThumbs) {
                // With clearThumbs, both lists are emptied here and thumbnails are dropped on a
                // separate thread.
                final ArrayList<FileItem> oldItems = new ArrayList<FileItem>(items);
                items.clear();
                allItems = new ArrayList<FileItem>(150);
                new Thread() {
                    @Override
                    public void run() {
                        for (int i=0; i < oldItems.size(); i++) {
                            FileItem item = oldItems.get(i);
                            if (item.thumbnail != null) {
                                item.thumbnail = null;
                            }
                        }
                    }
                }.start();
            }
            // The notification is deferred until the list next calls getCount.
            setNotifying(true);
        }
        
        public void clearSelection() {
            // Unmarks every row in items.
            for (FileItem item : items) {
                item.marked = false;
            }
        }
        
        public void selectAllItems() {
            for (FileItem item : items) {
                // The ".." row is skipped so it is never marked by select-all.
                if (item.itemType == 2 && item.name.equals("..")) continue;
                
                item.marked = true;
            }
        }
        
        /**
         * Returns the live list, not a copy. It includes unmarked rows and the ".." row.
         */
        public ArrayList<FileItem> getItemList() {
            return items;
        }
    }
    
    /**
     * Tells the owner this pane was touched. It returns false so the list or path view still
     * handles the event itself.
     */
    class TouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            owner.select(getFileListView());
            return false;
        }
        
    }
    
    protected FolderCompare activity;
    /**
     * Receives select(this) on touch and setPending(false) on each navigation.
     */
    private ItemSelector owner;
    /**
     * Replaced on every navigateTo; the previous adapter is cleared first.
     */
    public DirectoryAdapter adapter;

    private DraggableListViewEx listView;
    private ProgressBar progressBar;
    private View borderView;
    private ImageView openDirView;

    private boolean focused;
    private AlphaAnimation fadeAnimation;
    
    private HiddenFileFilter hiddenFilter;
    private boolean showHidden;
    private boolean showIcons;
    private boolean sortEnabled;
    private int sortMode;
    private int displayMode; // selects the comparator used to sort the listing
    private boolean firstLoad;
    private boolean selectMode;
    
    // file system navigation variables
    private boolean pendingLoad;
    private File rootDir;
    /**
     * No ".." row is added and navigateUp stops at homeDir. Both homeDir and rootDir are "/"
     * (initState).
     */
    private File homeDir;
    private File currentDir;

    /**
     * One entry per folder entered by a click. ".." and navigateUp pop it, so positions return in
     * last-in, first-out order.
     */
    private Stack<ScrollPosition> scrollStack;
    /**
     * -1 means no position has been chosen yet, which lets loadFiles scroll to the folder just
     * left.
     */
    private int scrollPos;
    private int scrollTop;

    /**
     * 1 selects the left views and keys; any other value selects the right.
     */
    private int side;
    final private String LOG_TAG = "FileListView2";
    private boolean isTablet;
    LayoutInflater inflater;
    private FileIcons iconSet;
    private BitmapDrawable upIcon;
    private BitmapDrawable checkedIcon;
    private BitmapDrawable uncheckedIcon;
    
    /**
     * Comparator used by loadFiles to sort each listing; set in setDisplayMode.
     */
    private AbstractFileComparator fileListImpl;
    private ImageLoader imageLoader = ImageLoader.getInstance();
    private DisplayImageOptions iconOptions;
    private DisplayImageOptions movieOptions;
    private DisplayImageOptions audioOptions;
    private TextView pathView;
    private ColorStateList textColors;
    private boolean dragEnabled;
    
    private SystemDetailDialog detailDialog;
    private TaskWithExtras<Integer> detailCallback;

    
    /**
     * Constructor
     * @param context
     * @param side 1: left, otherwise right
     */
    public FileListView(FolderCompare context, ItemSelector owner, int side) {
        // setupViews binds views and listeners before initState loads state and starts the first
        // navigation, which needs them.
        super();
        activity = context;
        this.owner = owner;
        this.side = side;
        isTablet = ThemeUtils.isLightTheme(activity);
        setupViews(context);
    }
    
    private void setupViews(Context context) {
        iconSet = FileIcons.create(context);
        upIcon = (BitmapDrawable)context.getResources().getDrawable(R.drawable.fc_up);
        checkedIcon = (BitmapDrawable)context.getResources().getDrawable(R.drawable.fc_select_on);
        uncheckedIcon = (BitmapDrawable)context.getResources().getDrawable(R.drawable.fc_select_off);

        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        if(1 == side){
            progressBar = (ProgressBar)activity.findViewById(R.id.left_progress);
            listView = (DraggableListViewEx)activity.findViewById(R.id.left_list);
            pathView = (TextView)activity.findViewById(R.id.left_dir);
            openDirView = (ImageView)activity.findViewById(R.id.left_opendir);
            borderView = activity.findViewById(R.id.left_list_border); 
            listView.setLeftSide(true);
        }
        else{
            progressBar = (ProgressBar)activity.findViewById(R.id.right_progress);
            listView = (DraggableListViewEx)activity.findViewById(R.id.right_list);
            pathView = (TextView)activity.findViewById(R.id.right_dir);
            openDirView = (ImageView)activity.findViewById(R.id.right_opendir);
            borderView = activity.findViewById(R.id.right_list_border);
            listView.setLeftSide(false);
        }
        
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                onItemClicked(listView, v, position, id);
            }
        });
        // The draggable list calls back into this object, both for its file list view and for the
        // drop handlers below.
        listView.setFileListview(this);
        listView.setDropListener(this);
        
        // set pathView(filepath view) click listener, it's for showing directories dialog
        pathView.setOnClickListener(this);
        
        // set drag and drop enabled
        AppSettings settings = AppSettings.getInstance();
        // Drag and drop is enabled according to settings.hasPermission.
        dragEnabled = settings.hasPermission;
        listView.setEnableDragAndDrop(dragEnabled);
        initState();
        
        // init image options after initState()
        initImageOptions();
    }
    
    private void initState() {        
        // initialize members
        selectMode = false;
        pendingLoad = false;
        
        // initialize settings
        showHidden = true;
        
        AppSettings settings = AppSettings.getInstance();
        sortMode = settings.fileNameDisplayType;                            // long names cut or not
        scrollStack = new Stack<ScrollPosition>();
        // setDisplayMode maps 36 to comparator 32 with all flags true.
        displayMode = 36;                                                   // display mode
        firstLoad = true;
        showIcons = true;                                                   // show icons in listview
        sortEnabled = true;
        
        // initialize instance values
        rootDir = new File("/");
        homeDir = new File("/");
        // Default value only; loadState replaces it with the saved path or the external storage
        // directory.
        currentDir = Environment.getExternalStorageDirectory();
        hiddenFilter = new HiddenFileFilter();
        
        // Set list type
        setDisplayMode(displayMode, firstLoad, showIcons, sortEnabled, false);
        TouchListener tList = new TouchListener();
        getListView().setOnTouchListener(tList);
        getPathView().setOnTouchListener(tList);
        
        loadState();
        
        // traverse to starting directory
        navigateTo(currentDir, null);
        
        pathView.setBackgroundColor(Color.BLACK);
        borderView.setVisibility(View.INVISIBLE);
        openDirView.setVisibility(View.INVISIBLE);
        // Fades openDirView from opaque to transparent over 1000 ms and keeps the final state;
        // setFocused starts it.
        fadeAnimation = new AlphaAnimation(1.0f, 0.0f);
        fadeAnimation.setFillAfter(true);
        fadeAnimation.setDuration(1000);
        
    }
    
    /**
     * The null check builds the three option sets only once. iconOptions uses file_default_icon
     * for empty URIs and failures and caches in memory and on disk; audioOptions shows the audio
     * icon while loading as well.
     */
    private void initImageOptions() {
        if (iconOptions == null) {
        
            iconOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.file_default_icon)
                .showImageOnFail(R.drawable.file_default_icon)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();
            
            movieOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.file_movie_icon)
                .showImageForEmptyUri(R.drawable.file_movie_icon)
                .showImageOnFail(R.drawable.file_movie_icon)
                .cacheInMemory(true)
                .build();
            
            audioOptions = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.file_audio_icon)
            .showImageForEmptyUri(R.drawable.file_audio_icon)
            .showImageOnFail(R.drawable.file_audio_icon)
            .cacheInMemory(true)
            .build();
        }
    }
    
    /**
     * Builds the callback and the dialog lazily, on the first showStorageDialog call.
     */
    private void initDialog() {
        if (detailDialog == null) {
            if (detailCallback == null) {
                detailCallback = new TaskWithExtras() {
                    @Override
                    public void run(Object arg) {
                        Integer select = (Integer)arg;
                        openSelected(select);
                    }
                    
                    public void openSelected(Integer select) {
                        if (select != null) {
                            try {
                                File dir = null;
                                // -1 is the tag that showStorageDialog gives the root "/" entry.
                                // Other values index AppSettings.selectedFiles, and out-of-range
                                // indexes are ignored.
                                if (select == -1) {
                                    dir = new File("/");
                                } else {
                                    if (select >= AppSettings.selectedFiles.size()) return;
                                    dir = AppSettings.selectedFiles.get(select);
                                }
                                // Only existing directories are opened. The scroll reset makes the
                                // new listing start from row 0.
                                if (dir != null && dir.exists() && dir.isDirectory()) {
                                    resetScrollPosition();
                                    navigateTo(dir, null);
                                }
                            } catch (Exception e) {
                                ErrorLogger.logException(e);
                            }
                        }
                    }
                };
            }
            detailDialog = new SystemDetailDialog(activity, null, detailCallback);
            detailDialog.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
        }
    }
    
    /**
     * Does nothing when selectedFiles is empty. Each dialog item carries an integer tag that the
     * callback maps back: -1 for the root and i for selectedFiles.get(i). Unreadable entries are
     * left out but keep their index.
     */
    public void showStorageDialog() {
        // load icons
        if (AppSettings.selectedFiles.size() != 0) {
            initDialog();
            BitmapDrawable internalIcon = null;
            BitmapDrawable externalIcon = null;
            BitmapDrawable unknownIcon = null;
            // If loading an icon fails, the remaining icons stay null and the items are built
            // without them.
            try {                
                int type = 0; // 0:dark, 2:light
                if (isTablet) type = 2;

                internalIcon = (BitmapDrawable) activity.getResources().getDrawable(DialogHelper.getPhoneIcon48(type));
                externalIcon = (BitmapDrawable) activity.getResources().getDrawable(DialogHelper.getSdStorageIcon48(type));
                unknownIcon = (BitmapDrawable) activity.getResources().getDrawable(DialogHelper.getUsbIcon(type));
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }
            
            final ArrayList<DialogItem> items = new ArrayList<DialogItem>();
            
            SpannableStringBuilder sb = null;            
            DialogItem fitem = null;
            File file = null;
            
            for (int i = 0; i < AppSettings.selectedFiles.size(); i++) {

                // The root entry is added once, ahead of the first stored entry.
                if (i == 0) {
                    // add root directory
                    file = new File("/");
                    if (file.exists() && file.canRead()) {
                        sb = new SpannableStringBuilder("/");
                        fitem = new DialogItem(sb, -1, internalIcon, null);
                        items.add(fitem);
                    }
                }
                file = AppSettings.selectedFiles.get(i);
                if (file.exists() && file.canRead()) {
                    // The external storage directory gets externalIcon and every other entry gets
                    // unknownIcon; internalIcon is used only for the root.
                    BitmapDrawable icon = FileUtils2.isSameFile(Environment.getExternalStorageDirectory(), file)
                            ? externalIcon : unknownIcon;
                    
                    file.getName().length();
                    // The label has the name on the first line and the absolute path on the
                    // second.
                    sb = new SpannableStringBuilder(file.getName()+ "\n" + file.getAbsolutePath());
                    fitem = new DialogItem(sb, i, icon, null);
                    items.add(fitem);
                }
            }
            detailDialog.setCallback(detailCallback);
            detailDialog.setItems(items);
            detailDialog.setTag(null);
            
            detailDialog.scrollToTop();
            detailDialog.show();
        }
    }
    
    /**
     * Records the first visible row and its top offset. The offset is negative when that row is
     * partly scrolled off; for example, row 12 with 30 px hidden pushes (12, -30).
     */
    private void pushScrollPosition() {
        int scrollPosition = listView.getFirstVisiblePosition();
        View v = listView.getChildAt(0);
        int scrollTop = (v == null) ? 0 : v.getTop();
        ScrollPosition sPos = new ScrollPosition(scrollPosition, scrollTop);
        scrollStack.push(sPos);
    }
    
    /**
     * Same measurement as pushScrollPosition, but written straight into scrollPos and scrollTop
     * for refresh.
     */
    private void saveScrollPosition() {
        scrollPos = listView.getFirstVisiblePosition();
        View v = listView.getChildAt(0);
        scrollTop = (v == null) ? 0 : v.getTop();
    }
    
    /**
     * The (-1, 0) pair is the state that loadFiles checks before choosing the pending entry's row.
     */
    private void resetScrollPosition() {
        scrollPos = -1;
        scrollTop = 0;
    }
    
    /**
     * 32 to 34 pass showIcons as given, 35 forces icons on, and 36 uses comparator 32 with all
     * flags true. Any other value leaves fileListImpl unchanged.
     */
    private void setDisplayMode(int displayMode, boolean firstLoad, boolean showIcons,
            boolean sortEnabled, boolean asyncOverlay) {

        switch(displayMode) {
        case 32:
            fileListImpl = AbstractFileComparator.create(32, showIcons, sortEnabled, firstLoad);
            break;
        case 33:
            fileListImpl = AbstractFileComparator.create(33, showIcons, sortEnabled, firstLoad);
            break;
        case 34:
            fileListImpl = AbstractFileComparator.create(34, showIcons, sortEnabled, firstLoad);
            break;
        case 35:
            fileListImpl = AbstractFileComparator.create(35, true, sortEnabled, firstLoad);
            break;
        case 36:
            fileListImpl = AbstractFileComparator.create(32, true, true, true);
            break;
        }
    }
    
    /**
     * @param dir Path to change to
     * @param old Old path
     */
    public void navigateTo(final File dir, final File old) {
        navigateTo(dir, old, false);
    }
    
    /**
     * @param dir Path to change to
     * @param old Old path
     * Let keepState be true if you want the sidebar to keep its current state (eg. when navigating to another directory
     * in the same drive).
     */
    public void navigateTo(final File dir, final File old, boolean keepState) {
        // Navigation is dropped while the activity reports busy; this includes refresh and the
        // storage dialog.
        if (activity.busy.get()) return;
        
        File dest = dir;

        if (dest == null) {
            ToastUtil.showToastResWithDuration(activity, R.string.msg_noexist_folder_noarg, Toast.LENGTH_SHORT);
            return;
        }
        owner.setPending(false);
        pendingLoad = false;
        
        // Traverse to a new directory and populate the adapter.
        if(!dest.equals(currentDir)){
            imageLoader.stop();
        }
        currentDir = dest;
        
        if (adapter != null) {
            // release the old listing
            adapter.clearItems(true);
        }
        // old becomes pendingSelect. When it is a directory, loadFiles marks that folder expanded
        // and scrolls to it.
        adapter = new DirectoryAdapter(currentDir, old);
        listView.setAdapter(adapter);
        
        // set the current path into path view
        String path = getAbsolutePath2();
        getPathView().setText(path);
        
        // open directory on file tree view
        if (activity.getTreePane() != null) activity.getTreePane().showPath(dir, (1 == side), keepState);
    }
    
    /**
     * In select mode the clicked file or folder is marked or unmarked, otherwise
     * the clicked folder is opened. ".." always navigates up.
     */
    protected void onItemClicked(ListView l, View v, int position, long id) {
        try{
            FileItem item = (FileItem) adapter.getItem(position);
            if ( item == null) return;
    
            File file = item.file;
            // Rows whose file has since disappeared are ignored, apart from the log entry.
            if (!file.exists()) {
                ErrorLogger.error(LOG_TAG, "Click on non-existing file " + file);
                return;
            }
            
            if (selectMode) {
                // if the item is back folder, just navigate up folder
                if (item.itemType == 2 && item.name.equals("..")) {
                    ErrorLogger.debug(LOG_TAG, "Proceeding to " + file);
                    // Restores the position that was saved when this folder was entered.
                    if (!scrollStack.isEmpty()) {
                        ScrollPosition sPos = scrollStack.pop();
                        scrollPos = sPos.position;
                        scrollTop = sPos.top;
                    }
                    navigateTo(file, currentDir);
                } else if (file.isFile() || file.isDirectory()) {
                    // the item is file or folder, mark/unmark the item
                    item.marked = !item.marked;
                    adapter.notifyDataSetChanged();
                }
            } else {
                // clear directory list
                if( adapter != null) adapter.clearItems(false);
                
                if(item.itemType == 2) {
                    ErrorLogger.debug(LOG_TAG, "Proceeding to " + file);
                    // Entering a folder pushes the current spot, and the new listing starts from
                    // -1. ".." pops the spot saved on entry; for example, entering a child from
                    // row 12 and going back restores row 12.
                    resetScrollPosition();
                    if (item.name.equals("..")) {
                        if (!scrollStack.isEmpty()) {
                            ScrollPosition sPos = scrollStack.pop();
                            scrollPos = sPos.position;
                            scrollTop = sPos.top;
                        }
                    } else {
                        pushScrollPosition();
                    }
                    navigateTo(file, currentDir);
                }
            }
        }catch(Exception e){
            ErrorLogger.logException(e);
        }
    }
    
    /**
     * The progress bar is GONE while idle, so it takes no space.
     */
    public void setLoading(boolean loading) {
        if(loading) progressBar.setVisibility(View.VISIBLE);
        else progressBar.setVisibility(View.GONE);
    }

    public DraggableListViewEx getListView() {
        return listView;
    }
    public FileListView getFileListView() {
        return this;
    }

    public TextView getPathView() {
        return pathView;
    }
    
    /**
     * Uses a separate key per side. A null currentDir stores null, and loadState then falls back
     * to external storage because TextUtils.isEmpty(null) is true.
     */
    public void saveState(SharedPreferences.Editor editor) {
        String path = null;
        if(currentDir != null){
            path = currentDir.getAbsolutePath();
        }
        
        if(side == 1){
            editor.putString("left_path", path);
        }
        else{
            editor.putString("right_path", path);
        }
    }
    
    private void loadState() {
        SharedPreferences pref = activity.getPreferences(Context.MODE_PRIVATE);
        
        String path;
        if(side == 1){
            path = pref.getString("left_path", null);
        }
        else{
            path = pref.getString("right_path", null);
        }
        
        // An empty or missing saved path falls back to the external storage directory.
        if(TextUtils.isEmpty(path)){
            path = Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        
        currentDir = new File(path);
    }
    
    public int getSide() {
        return side;
    }

    /**
     * Prefers the canonical path and falls back to the absolute path when getCanonicalPath gives
     * "".
     */
    public String getPathString() {
        String str = getCanonicalPath();
        if (TextUtils.isEmpty(str)) {
            str = getAbsolutePath2();
        }
        return str;
    }
    
    public String getAbsolutePath2() {
        return (currentDir != null)?currentDir.getAbsolutePath() : "";
    }
    
    /**
     * Gives "" when currentDir is null or canonicalization throws an IOException.
     */
    public String getCanonicalPath() {
        if(currentDir != null){
            try {
                return currentDir.getCanonicalPath();
            } catch (IOException e) {
                ErrorLogger.logException(e);
            }
        }
        
        return "";
    }
    
    /**
     * Returns false at "/" (both homeDir and rootDir), where there is no parent. Otherwise it
     * restores the stacked position and passes currentDir as old, so the folder just left is
     * marked expanded.
     */
    public boolean navigateUp() {
        try {
            if(!homeDir.equals(currentDir) && !rootDir.equals(currentDir)) {
                resetScrollPosition();
                if (!scrollStack.isEmpty()) {
                    ScrollPosition sPos = scrollStack.pop();
                    scrollPos = sPos.position;
                    scrollTop = sPos.top;
                }                
                navigateTo(currentDir.getParentFile(), currentDir);
                return true;
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
        
        return false;
    }
    
    /**
     * Saves the current scroll first. With old null there is no pending match, so loadFiles keeps
     * the saved position and showFiles reapplies it.
     */
    public void refresh() {
        if (currentDir != null) {
            imageLoader.stop();
            saveScrollPosition();
            navigateTo(currentDir, null);
        }
    }
    
    public void release() {
        imageLoader.stop();
        // Stops image loads and drops thumbnails held by the current rows.
        if (adapter != null) adapter.clearItems(true);
    }
    
    public void setSelectMode(boolean selectMode) {
        this.selectMode = selectMode;
        // Leaving select mode unmarks every row; either way the list is repainted to show or hide
        // the check marks.
        if (!this.selectMode) {
            adapter.clearSelection();
        }
        adapter.notifyDataSetChanged();
    }
    
    public boolean isSelectMode() {
        return selectMode;
    }

    /**
     * Focused panes show a colored path bar, the border and the open-directory icon.
     */
    public void setFocused(boolean focused) {
        if (focused) {
            // set path view state to focused
            pathView.setBackgroundColor(Color.parseColor("#ff80bf00"));
            pathView.setTextColor(Color.BLACK);
            
            borderView.setVisibility(View.VISIBLE);
            openDirView.setVisibility(View.VISIBLE);
            
            // The fade restarts only when the pane switches from unfocused to focused, so repeated
            // calls do not replay it.
            if (!this.focused) {
                openDirView.clearAnimation();
                openDirView.startAnimation(fadeAnimation);
            }
        } else {
            pathView.setBackgroundColor(Color.BLACK);
            pathView.setTextColor(Color.WHITE);
            
            // set file list view to un-focused state
            borderView.setVisibility(View.INVISIBLE);
            openDirView.setVisibility(View.INVISIBLE);
            openDirView.clearAnimation();
        }
        this.focused = focused;
    }
    
    /**
     * Swaps the border drawable and visibility, without touching the path bar.
     */
    public void setBorderFocus(boolean focused) {
        if (focused) {
            // set file list view to focused state
            borderView.setVisibility(View.VISIBLE);
            borderView.setBackgroundResource(R.drawable.fc_listview_focus_border);
        } else {
            // set file list view to un-focused state
            borderView.setVisibility(View.INVISIBLE);
            borderView.setBackgroundResource(R.drawable.fc_listview_border);
        }
    }
    
    /**
     * Marks every row except "..", repaints the list and shows a short toast.
     */
    public void selectAll(Context context) {
        if (adapter != null) {
            adapter.selectAllItems();
            adapter.notifyDataSetChanged();
            ToastUtil.showToastWithDuration(context, context.getString(R.string.select_all), Toast.LENGTH_SHORT);
        }
    }
    
    public void deselectAll(Context context) {
        if (adapter != null) {
            adapter.clearSelection();
            adapter.notifyDataSetChanged();
            ToastUtil.showToastWithDuration(context, context.getString(R.string.deselect_all), Toast.LENGTH_SHORT);
        }
    }
    
    /**
     * Returns the adapter's whole live list, not just marked items; null when there is no adapter.
     */
    public ArrayList<FileItem> getSelectedItems() {
        return (adapter != null)? adapter.getItemList() : null;
    }

    public ItemSelector getOwner() {
        return owner;
    }
    
    public void notifyChanged() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View v) {
        // Only clicks on the path view open the storage dialog, and not while the activity is
        // busy.
        if (pathView == v) {
            if (activity.busy.get()) return;
            showStorageDialog();
        }
    }


    /**
     * Collects the marked rows and makes sure the dragged row is included, then passes the list,
     * the target directory and this side to activity.copyListTo. Nothing happens if the dragging
     * index has no item.
     */
    public void copySelectionTo(File dir, int dragging) {
        if (adapter != null && dir.exists() && dir.isDirectory()) {
            ArrayList<FileItem> list = new ArrayList<FileItem>();
            ArrayList<FileItem> items = adapter.getItemList();
            if (items != null) {
                for (FileItem item : items) {
                    if (item.marked) list.add(item);
                }
                
                FileItem draggingItem = (FileItem) adapter.getItem(dragging);
                if (draggingItem != null) {
                    boolean found = false;
                    for (int i=0; i<list.size(); i++) {
                        // Identity comparison works because the marked list holds the adapter's
                        // own FileItem objects.
                        if (list.get(i) == draggingItem) {
                            found = true;
                        }
                    }
                    if (!found) {
                        // insert dragged item into selected file list
                        FileItem dragItem = new FileItem(draggingItem.file);
                        dragItem.marked = true;
                        dragItem.sortKey = draggingItem.sortKey;
                        dragItem.fileType = draggingItem.fileType;
                        dragItem.name = draggingItem.name;
                        list.add(dragItem);
                    }
                    if (list.size() > 0) {
                        activity.copyListTo(list, dir, side);
                    }
                }
            }            
        }
    }


    @Override
    public void onItemMoved(int oldPosition, int newPosition) {
        if (adapter != null) {
            ArrayList<FileItem> list = new ArrayList<FileItem>();
            ArrayList<FileItem> items = adapter.getItemList();
            if (items != null) {
                for (FileItem item : items) {
                    if (item.marked) list.add(item);
                }
                
                FileItem draggingItem = (FileItem) adapter.getItem(oldPosition);
                FileItem destItem = (FileItem) adapter.getItem(newPosition);
                if (draggingItem != null && destItem != null) {
                    boolean found = false;
                    for (int i=0; i<list.size(); i++) {
                        if (list.get(i) == draggingItem) {
                            found = true;
                        }
                    }
                    if (!found) {
                        // insert dragged item into selected file list
                        FileItem dragItem = new FileItem(draggingItem.file);
                        dragItem.marked = true;
                        list.add(dragItem);
                    }
                    if (list.size() > 0) {
                        activity.copyListTo(list, destItem.file, side);
                    }
                }
            }
        }
        
    }


    @Override
    public void onItemDropped(int startPosititon) {
    }


    @Override
    public boolean isDraggable(int index) {        
        // Every row can be dragged, including "..".
        return true;
    }


    @Override
    public void onDragStart() {
        // Paging of the tree pane's pager is off during a drag and is turned back on in onDragEnd.
        if (activity.getTreePane() != null) activity.getTreePane().getViewPager().setPagingEnabled(false);        
    }


    @Override
    public void onDragEnd() {
        if (activity.getTreePane() != null) activity.getTreePane().getViewPager().setPagingEnabled(true);        
    }
}
