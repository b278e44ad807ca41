/*
 * Shows a folder tree as a flat, indented ListView beside a file browser, with a title bar that
 * shows the current root path and its volume usage. Root paths are gathered once on a background
 * executor, and then openDirectory runs on the UI thread. Every load request goes through
 * openDirectory, enqueueLoad or toggleNode onto a single LoaderThread. That thread edits its own
 * node list in depth-first order and posts a copy to TreeAdapter through setNodes on the UI
 * thread. currentPath, the shown root, is shared between the UI side and the loader. Tapping a row
 * or the title bar hands folders back to the activity through openFolderInBrowser.
 */
package org.test.flashtest.tab;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileFilter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zippertools.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.browser.dialog.DialogHelper;
import org.test.flashtest.browser.dialog.c.ShortcutDialog;
import org.test.flashtest.browser.sort.AbstractFileComparator;
import org.test.flashtest.favorite.FavoriteActivity;
import org.test.flashtest.favorite.FavoriteDao;
import org.test.flashtest.favorite.FavoriteItem;
import org.test.flashtest.settings.AppSettings;
import org.test.flashtest.systeminfo.DeviceInfo;
import org.test.flashtest.util.DisplayUtil;
import org.test.flashtest.util.ErrorLogger;
import fc.util.FilePaths;

public class FolderTreeTab implements View.OnClickListener {
    private ProgressBar loadingProgress;
    private ListView treeList;
    private TreeAdapter adapter;
    private TextView currentDirTv;
    private TextView dirSizeTv;
    private ViewGroup titlebarLayout;
    private ImageView downArrowIv;

    /**
     * The activity is held weakly, and every method that touches views or posts to the UI first
     * checks that it still exists and is not finishing.
     */
    private WeakReference<ScrollableTabActivity> activity;
    private ArrayList<String> rootPaths = new ArrayList<String>();
    /**
     * The directory the tree is currently rooted at. The loader stops its walk up the parent chain
     * here, and an empty value means no tree has been loaded yet.
     */
    private String currentPath;

    private LoaderThread loader;
    private boolean useLightTheme = false;
    /**
     * Copied from the allowMove setting and read again at the start of each load. When true, every
     * subdirectory is listed, including hidden ones; otherwise hiddenFilter drops names that start
     * with a dot.
     */
    private boolean dirsOnly;
    private VisibleDirFilter hiddenFilter;
    private AbstractFileComparator fileRegistry;

    /**
     * Views are bound synchronously, so the adapter exists before any load result arrives.
     */
    public FolderTreeTab(ScrollableTabActivity activity, ViewGroup ctv, final String path, boolean useLightTheme) {
        this.activity = new WeakReference<ScrollableTabActivity>(activity);

        this.useLightTheme = useLightTheme;
        dirsOnly = AppSettings.getInstance().allowMove;
        hiddenFilter = new VisibleDirFilter();
        fileRegistry = AbstractFileComparator.create(32, true, true, true);

        bindViews(ctv);

        // The first openDirectory must follow loadRootPaths, because it returns at once while
        // rootPaths is empty. That is why it is posted from inside the background task.
        currentPath = "";
        ImageViewerApp.getBackgroundTasks().execute(new Runnable() {
            @Override
            public void run() {
                // The activity may have gone away before the executor runs this task, so it is
                // checked again here.
                if (FolderTreeTab.this.activity.get() == null || FolderTreeTab.this.activity.get().isFinishing()) {
                    return;
                }
                loadRootPaths();
                FolderTreeTab.this.activity.get().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        openDirectory(path, false);
                    }
                });
            }
        });
    }

    private void bindViews(ViewGroup ctv) {
        treeList = (ListView) ctv.findViewById(R.id.treeList);
        titlebarLayout = (ViewGroup) ctv.findViewById(R.id.titlebarLayout);
        currentDirTv = (TextView) ctv.findViewById(R.id.currentDirTv);
        dirSizeTv = (TextView) ctv.findViewById(R.id.dirSizeTv);
        loadingProgress = (ProgressBar) ctv.findViewById(R.id.loadingProgress);
        downArrowIv = (ImageView) ctv.findViewById(R.id.downArrowIv);

        // Tapping a row passes the opposite of the row's expanded flag to toggleNode. A row that
        // is not expanded therefore goes down the expand branch, and an expanded one goes down the
        // collapse branch.
        this.treeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                FolderTreeTab.TreeNode n = (FolderTreeTab.TreeNode) FolderTreeTab.this.adapter.getItem(position);
                if (n != null) {
                    FolderTreeTab.this.toggleNode(n, !n.expanded);
                }
            }
        });
        // The adapter's constructor reads the activity to get an inflater, so this needs a live
        // activity.
        this.adapter = new FolderTreeTab.TreeAdapter();
        this.treeList.setAdapter(this.adapter);

        titlebarLayout.setOnClickListener(this);
    }

    /**
     * This can be called from the loader thread. The activity is checked again inside the posted
     * Runnable because it can finish between posting and running.
     */
    public void setLoadingVisible(final boolean visible) {
        if (this.activity.get() == null || this.activity.get().isFinishing()) {
            return;
        }
        this.activity.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checked a second time because the activity may finish while this Runnable waits
                // in the UI queue.
                if (FolderTreeTab.this.activity.get() == null || FolderTreeTab.this.activity.get().isFinishing()) {
                    return;
                }
                try {
                    FolderTreeTab.this.loadingProgress.setVisibility(visible ? View.VISIBLE : View.GONE);
                } catch (Exception e) {
                    ErrorLogger.logError(e);
                }
            }
        });
    }

    public void updatePathInfoOnUi(final String path) {
        if (this.activity.get() == null || this.activity.get().isFinishing()) {
            return;
        }
        this.activity.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (FolderTreeTab.this.activity.get() == null || FolderTreeTab.this.activity.get().isFinishing()) {
                    return;
                }
                try {
                    FolderTreeTab.this.updateDirInfo(path);
                } catch (Exception e) {
                    ErrorLogger.logError(e);
                }
            }
        });
    }

    /**
     * Puts the path in the title and shows the volume's used and total size. For example, a total
     * of 100 GB and 25 GB free gives 75 GB used, shown as "(75 GB/100 GB)".
     */
    private void updateDirInfo(String path) {
        // The view's tag caches the last path shown, so a repeated call for the same path skips
        // the volume queries.
        if (path.equals((String) currentDirTv.getTag())) {
            return;
        }
        File dir = new File(path);
        long totalBytes = DeviceInfo.totalBytes(dir);
        long freeBytes = DeviceInfo.freeBytes(dir);
        long usedBytes = -1;
        double per = 0.0;
        // A value of -1 from either query means unknown, and usedBytes then stays at -1.
        if (totalBytes != -1 && freeBytes != -1) {
            usedBytes = totalBytes - freeBytes;
            per = (100.0 * usedBytes / totalBytes);
        }

        String size = "";
        // The size is shown only for a positive total. A negative used figure is clamped to 0
        // before it is formatted.
        if (-1 != totalBytes && totalBytes > 0) {
            usedBytes = usedBytes < 0 ? 0 : usedBytes;
            size = "(" + Formatter.formatFileSize(activity.get(), usedBytes) + "/" + Formatter.formatFileSize(activity.get(), totalBytes) + ")";
        }

        currentDirTv.setText(path);
        currentDirTv.setTag(path);
        if (size.length() > 0) {
            dirSizeTv.setText(" " + size);
        } else {
            dirSizeTv.setText("");
        }
    }

    /**
     * Runs only while rootPaths is empty, so later calls keep the first result. The order is:
     * selected files that exist, then readable storage roots (API 12 and up), then "/".
     */
    private void loadRootPaths() {
        if (rootPaths.size() > 0) {
            return;
        }
        DeviceInfo.refreshVolumeCache();
        for (File f : AppSettings.selectedFiles) {
            if (f.exists()) {
                rootPaths.add(FilePaths.getPath(f));
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            for (File f : AppSettings.storageRoots) {
                if (f.isDirectory() && f.canRead()) {
                    rootPaths.add(FilePaths.getPath(f));
                }
            }
        }

        // "/" is appended last when it is not already present, so lookups in openDirectory try the
        // other roots first.
        if (!rootPaths.contains("/")) {
            rootPaths.add("/");
        }
    }

    /**
     * Finds the root that contains path and makes sure the tree is rooted there, then queues the
     * load for path itself. An exact root match is tried before a prefix match. With roots
     * ["/storage/emulated/0", "/"], the path "/storage/emulated/0/DCIM" matches the first root
     * through the prefix test.
     */
    public synchronized void openDirectory(String path, boolean scrollToLast) {
        if (rootPaths.size() == 0) {
            return;
        }
        String rootPath = "";
        boolean hasRootPath = false;
        for (int i = 0; i < rootPaths.size(); i++) {
            String p = rootPaths.get(i);
            if (p.equals(path)) {
                rootPath = p;
                hasRootPath = true;
                break;
            }
        }
        // The prefix must end at a path separator: "/storage/emulated/01" does not match root
        // "/storage/emulated/0". "/" ends with a separator, so it matches any absolute path.
        if (!hasRootPath) {
            for (int i = 0; i < rootPaths.size(); i++) {
                String p = rootPaths.get(i);
                if (path.startsWith(p) && (p.endsWith("/") || path.startsWith(p + "/"))) {
                    rootPath = p;
                    break;
                }
            }
        }

        // If the tree is rooted deeper than the new root (a longer currentPath), the new root is
        // loaded first. This request clears the queue and resets currentPath.
        if ((!TextUtils.isEmpty(currentPath)) && (!TextUtils.isEmpty(rootPath)) && (currentPath.length() > rootPath.length())) {
            updatePathInfoOnUi(rootPath);
            enqueueLoad(rootPath, true, true, scrollToLast);
        }

        currentPath = rootPath;
        updatePathInfoOnUi(rootPath);
        // An empty list gets a root listing queued before the expand request, so the expand walk
        // has nodes to find.
        if ((!scrollToLast) && (adapter != null) && (adapter.getCount() == 0) && (!TextUtils.isEmpty(currentPath))) {
            enqueueLoad(currentPath, true, true, false);
        }

        // When path is itself a root, loadRoot is true: the queue is cleared and the tree is
        // rebuilt with path's children at depth 1. Otherwise the loader expands each folder on the
        // way from currentPath down to path.
        enqueueLoad(path, true, hasRootPath, scrollToLast);
    }

    /**
     * With loadRoot set, currentPath is updated before the request runs, so any later expand walk
     * stops at the new root. The thread is created and started on the first request.
     */
    synchronized private void enqueueLoad(String path, boolean expand, boolean loadRoot, boolean scrollToLast) {
        if ((loadRoot) && (!path.equals(currentPath))) {
            updatePathInfoOnUi(path);
            currentPath = path;
        }
        if (this.loader == null) {
            this.loader = new LoaderThread();
            this.loader.startLoader();
        }
        this.loader.enqueue(new LoadRequest(path, expand, loadRoot, scrollToLast));
    }

    /**
     * Ends the loader thread for good; the activity calls this when it is destroyed.
     */
    public synchronized void stopLoader() {
        // The flag is cleared and notify is called under the loader's monitor, so a thread blocked
        // in wait wakes and sees the flag. A load that is already running drops its result at its
        // next isCancelled check.
        if (loader != null) {
            synchronized (loader) {
                loader.running.set(false);
                loader.notify();
            }
        }
    }

    /**
     * Expanding only asks the activity to open the folder. Collapsing also queues a collapse
     * request without clearing the queue.
     */
    synchronized private void toggleNode(FolderTreeTab.TreeNode n, boolean expand) {
        if (expand) {
            if (this.activity.get() != null) {
                this.activity.get().openFolderInBrowser(n.file, true);
            }
        } else {
            // The collapse is queued only if a loader exists, that is, after at least one
            // enqueueLoad.
            if (loader != null) {
                loader.enqueue(new LoadRequest(FilePaths.getPath(n.file), expand, false, true));
            }
            // Collapsing a row that is not the selected one also opens it in the browser.
            if (!n.selected) {
                if (this.activity.get() != null) {
                    this.activity.get().openFolderInBrowser(n.file, true);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        if ((titlebarLayout == v) && (this.activity.get() != null)) {
            showLocationDialog();
        }
    }

    /**
     * Shows a dialog with two lists. The locations list has "/" first, then every selected file
     * (existence is not checked, unlike in loadRootPaths), then readable storage roots. The
     * favorites list comes from the favorites store. Location index 0 is "/", and fileList holds
     * only the later entries, so it is offset by one.
     */
    public void showLocationDialog() {
        if (this.activity.get() == null || this.activity.get().isFinishing()) {
            return;
        }
        DeviceInfo.refreshVolumeCache();
        SpannableStringBuilder spbld = null;
        final ArrayList<File> fileList = new ArrayList<File>();
        ArrayList<CharSequence> fileNameList = new ArrayList<CharSequence>();
        spbld = new SpannableStringBuilder("/");
        spbld.setSpan(new StyleSpan(Typeface.BOLD), 0, spbld.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        fileNameList.add(spbld);

        // The label is the name in bold, a newline, then the full path.
        for (File f : AppSettings.selectedFiles) {
            int nameLength = f.getName().length();

            spbld = new SpannableStringBuilder(f.getName() + "\n" + f.getAbsolutePath());
            spbld.setSpan(new StyleSpan(Typeface.BOLD), 0, nameLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            fileNameList.add(spbld);
            fileList.add(f);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            for (File f : AppSettings.storageRoots) {
                if (f.isDirectory() && f.canRead()) {
                    int nameLength = f.getName().length();

                    spbld = new SpannableStringBuilder(f.getName() + "\n" + f.getAbsolutePath());
                    spbld.setSpan(new StyleSpan(Typeface.BOLD), 0, nameLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    fileNameList.add(spbld);
                    fileList.add(f);
                }
            }
        }

        final String title = this.activity.get().getString(R.string.file_download_openfolder);

        ArrayList<String> favoriteNames = new ArrayList<String>();
        final ArrayList<String> favoritePaths = new ArrayList<String>();
        try {
            // Favorites are sorted in their saved order. A failure here is logged, and the dialog
            // still opens without favorites.
            FavoriteDao dao = new FavoriteDao(ImageViewerApp.favoriteManager);
            Vector<FavoriteItem> items = dao.loadItems(0, 0);
            FavoriteActivity.sortBySavedOrder(items);
            for (int i = 0; i < items.size(); i++) {
                favoriteNames.add(items.get(i).name);
                favoritePaths.add(items.get(i).path);
            }
            items.clear();
        } catch (Exception e) {
            ErrorLogger.logError(e);
        }

        if ((this.activity != null) && (this.activity.get() != null)) {
            int iconId = this.useLightTheme ? DialogHelper.getInfoIcon(2) : DialogHelper.getInfoIcon(0);
            Drawable d = this.activity.get().getResources().getDrawable(iconId);
            new ShortcutDialog().show(this.activity.get(), title, fileNameList, favoriteNames, d, new TaskWithExtras<int[]>() {
                @Override
                public void run(int[] extras) {
                    handleSelection(extras);
                }

                // The extras are [list, index]: list 1 is locations and list 2 is favorites. For
                // example, [1, 2] selects fileList.get(1), the second entry after "/". A location
                // opens with openFolder true and a favorite with false.
                public void handleSelection(int[] selectedIndexes) {
                    File file = null;
                    boolean openFolder = false;
                    try {
                        if ((selectedIndexes != null) && (selectedIndexes.length == 2)) {
                            // Any other list value leaves file null, so nothing is opened.
                            if (selectedIndexes[0] == 1) {
                                if (selectedIndexes[1] == 0) {
                                    file = new File("/");
                                } else {
                                    file = fileList.get(selectedIndexes[1] - 1);
                                }
                                openFolder = true;
                            } else if (selectedIndexes[0] == 2) {
                                String path = favoritePaths.get(selectedIndexes[1]);
                                file = new File(path);
                            }

                            // Only an existing directory is passed on, so stale favorites and
                            // missing selected files are ignored.
                            if ((file != null) && (file.exists()) && (file.isDirectory()) && (FolderTreeTab.this.activity.get() != null)) {
                                FolderTreeTab.this.activity.get().openFolderInBrowser(file, openFolder);
                            }
                        }
                    } catch (Exception e) {
                        ErrorLogger.logError(e);
                    }
                }
            });
        }
    }

    /**
     * Receives a copy of the loader's node list. The adapter copies it into its items when the posted
     * task runs on the UI thread.
     */
    public void setNodes(final ArrayList<FolderTreeTab.TreeNode> nodes, final int selectedIndex, final boolean scrollToLast) {
        if (this.activity.get() == null || this.activity.get().isFinishing()) {
            return;
        }
        this.activity.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (FolderTreeTab.this.activity.get() == null || FolderTreeTab.this.activity.get().isFinishing()) {
                    return;
                }
                try {
                    // The list is a new ArrayList, but its TreeNode objects are the loader's own,
                    // so the selected flags set by the adapter are seen on the loader's nodes too.
                    FolderTreeTab.this.adapter.setNodes(nodes, selectedIndex, scrollToLast);
                } catch (Exception e) {
                    ErrorLogger.logError(e);
                }
            }
        });
    }

    /**
     * clearQueue has two effects: on enqueue it cancels pending requests, and in loadDirectory it
     * rebuilds the tree from this path. cancelled is set only by a later clearing enqueue.
     */
    class LoadRequest {
        String path;
        boolean expand;
        boolean clearQueue;
        boolean scroll;
        boolean cancelled;

        public LoadRequest(String path, boolean expand, boolean clearQueue, boolean scroll) {
            this.path = path;
            this.expand = expand;
            this.clearQueue = clearQueue;
            this.scroll = scroll;

            this.cancelled = false;
        }
    }

    /**
     * A single worker that handles requests one at a time. The queue is guarded by this thread's
     * monitor. nodes is changed only inside loadDirectory, which runs on this thread.
     */
    class LoaderThread extends Thread {
        LinkedList<LoadRequest> queue = new LinkedList<LoadRequest>();
        ArrayList<TreeNode> nodes;
        AtomicBoolean running = new AtomicBoolean(false);

        public LoaderThread() {
            nodes = new ArrayList<TreeNode>();
            // Priority 4 is one step below the normal priority of 5.
            setPriority(4);
        }

        public void startLoader() {
            running.set(true);
            start();
        }

        @Override
        public void run() {
            try {
                while (true) {
                    LoadRequest request;
                    synchronized (LoaderThread.this) {
                        if (!running.get()) {
                            break;
                        }
                        try {
                            if (queue.isEmpty()) {
                                wait();
                            }
                        } catch (InterruptedException ie) {
                        }

                        if (!running.get()) {
                            break;
                        }
                        if (queue.isEmpty()) {
                            break;
                        }
                        request = queue.removeFirst();
                    }
                    // The request is handled outside the lock, so enqueue can run meanwhile and
                    // mark pending requests cancelled.
                    setLoadingVisible(true);
                    loadDirectory(request);
                    setLoadingVisible(false);
                }
            } catch (Exception e) {
                ErrorLogger.logError(e);
            }
        }

        /**
         * Does one of three things: expand the folders along a path, rebuild the tree from a root,
         * or collapse a node. Cancellation is checked between steps, so a request that has been
         * superseded never publishes a result.
         */
        public void loadDirectory(LoadRequest request) {
            System.out.println(request.path);
            if (isCancelled(request)) {
                return;
            }
            File dir = new File(request.path);
            if ((!dir.exists()) || (!dir.isDirectory())) {
                return;
            }
            // The setting is read again on each load, so a change to allowMove applies to the next
            // listing.
            dirsOnly = AppSettings.getInstance().allowMove;

            int selectedIndex = -1;

            String dpath = FilePaths.getPath(dir);
            File directory = new File(dpath);
            if (request.expand) {
                try {
                    // Walks up from the target's parent and stops at currentPath, building the
                    // chain root-first. With currentPath "/sdcard" and path "/sdcard/a/b",
                    // targetPath becomes ["/sdcard/a", "/sdcard/a/b"]. If currentPath is never
                    // met, every ancestor up to "/" is added, but ancestors that are not in the
                    // list are simply not found.
                    if (!request.clearQueue) {
                        LinkedList<String> targetPath = new LinkedList<String>();
                        File parent = directory.getParentFile();
                        while ((parent != null) && (parent.exists())) {
                            String path = FilePaths.getPath(parent);
                            if (currentPath.equals(path)) {
                                break;
                            }
                            targetPath.addFirst(FilePaths.getPath(parent));
                            parent = parent.getParentFile();
                        }

                        targetPath.addLast(dpath);

                        selectedIndex = -1;
                        int currentIndex = 0;
                        int nextIndex = 0;
                        // A child always follows its parent in the flat list, so each search
                        // starts at the previous match. A path that is not found leaves
                        // currentIndex at that previous match.
                        while (!targetPath.isEmpty()) {
                            String path = targetPath.removeFirst();
                            TreeNode node = null;
                            currentIndex = nextIndex;
                            for (int i = nextIndex; i < nodes.size(); i++) {
                                TreeNode n = nodes.get(i);
                                if (path.equals(FilePaths.getPath(n.file))) {
                                    node = n;
                                    currentIndex = i;
                                    break;
                                }
                            }
                            if (isCancelled(request)) {
                                return;
                            }

                            // A node that is already expanded is not listed again, so its children
                            // are not inserted twice.
                            if ((node != null) && (!node.expanded)) {
                                File[] list = null;
                                if (dirsOnly) {
                                    list = node.file.listFiles(new FileFilter() {
                                        @Override
                                        public boolean accept(File f) {
                                            return f.isDirectory();
                                        }
                                    });
                                } else {
                                    list = node.file.listFiles(hiddenFilter);
                                }

                                if ((list != null) && (list.length > 0)) {
                                    fileRegistry.sort(list);

                                    // Children are inserted in sorted order right after their
                                    // parent, one level deeper.
                                    int fileDepth = node.depth + 1;
                                    int insertIndex = currentIndex + 1;
                                    for (int i = 0; i < list.length; i++) {
                                        nodes.add(insertIndex++, new FolderTreeTab.TreeNode(fileDepth, list[i]));
                                    }
                                }
                                node.expanded = true;
                            }
                            // The last path's position becomes the selected row. If that path was
                            // not found, this is the position of the last match.
                            if (targetPath.isEmpty()) {
                                selectedIndex = currentIndex;
                            }
                            nextIndex = currentIndex;
                        }
                    } else {
                        // Rebuild mode: the children of this directory replace the whole list at
                        // depth 1.
                        File[] list = null;
                        if (dirsOnly) {
                            list = directory.listFiles(new FileFilter() {
                                @Override
                                public boolean accept(File f) {
                                    return f.isDirectory();
                                }
                            });
                        } else {
                            list = directory.listFiles(hiddenFilter);
                        }

                        if (isCancelled(request)) {
                            return;
                        }

                        fileRegistry.sort(list);

                        if (isCancelled(request)) {
                            return;
                        }
                        // The list is cleared only after both cancellation checks, so a cancelled
                        // rebuild leaves the previous tree intact.
                        nodes.clear();
                        ArrayList<FolderTreeTab.TreeNode> list2 = new ArrayList<FolderTreeTab.TreeNode>();
                        if ((list != null) && (list.length > 0)) {
                            for (int i = 0; i < list.length; i++) {
                                list2.add(new FolderTreeTab.TreeNode(1, list[i]));
                            }
                        }
                        nodes.addAll(list2);
                    }

                    if (isCancelled(request)) {
                        return;
                    }

                } catch (Exception e) {
                    ErrorLogger.logError(e);
                }
            } else {
                // Collapse mode: the matching node is marked as not expanded and becomes the
                // selected row.
                boolean dirMatched = false;
                selectedIndex = -1;
                // After the match, the loop removes every later entry under dpath + "/". The
                // separator keeps a sibling "/a/bc" when "/a/b" collapses, and i is stepped back
                // so the entry after a removal is not skipped.
                for (int i = 0; i < nodes.size(); i++) {
                    TreeNode n = nodes.get(i);
                    if (!dirMatched) {
                        if (FilePaths.getPath(n.file).equals(dpath)) {
                            n.expanded = false;
                            dirMatched = true;
                            selectedIndex = i;
                        }
                    } else if (FilePaths.getPath(n.file).startsWith(dpath + "/")) {
                        nodes.remove(i);
                        i--;
                    }
                }
            }

            if (isCancelled(request)) {
                return;
            }

            // A copy is published, so later changes to nodes on this thread do not change the
            // adapter's list.
            FolderTreeTab.this.setNodes(new ArrayList<TreeNode>(nodes), selectedIndex, request.scroll);
        }

        private boolean isCancelled(LoadRequest request) {
            return (!this.running.get()) || (request.cancelled);
        }

        /**
         * A clearing request marks every pending request cancelled and drops it. The request
         * already taken by run is no longer in the queue, so it is not marked. notify wakes the
         * loader if it is waiting.
         */
        public void enqueue(FolderTreeTab.LoadRequest request) {
            synchronized (this) {
                if (request.clearQueue) {
                    for (int i = 0; i < this.queue.size(); i++) {
                        this.queue.get(i).cancelled = true;
                    }
                    this.queue.clear();
                }
                this.queue.add(request);
                notify();
            }
        }
    }

    /**
     * A row in the flat tree. Depth 1 is a direct child of the root, and expanded means the node's
     * children follow it in the list.
     */
    class TreeNode {
        int depth;
        File file;
        boolean expanded;
        boolean selected;

        public TreeNode(int depth, File file) {
            this.depth = depth;
            this.file = file;
        }
    }

    /**
     * Accepts only directories. Both loaders list directories only; this filter also drops hidden
     * ones.
     */
    class VisibleDirFilter implements FileFilter {
        public VisibleDirFilter() {
        }

        @Override
        public boolean accept(File pathname) {
            if (pathname.isDirectory()) {
                String name = pathname.getName();
                // A name that is empty or does not start with a dot is accepted.
                return (name == null) || (name.length() < 1) || (name.charAt(0) != '.');
            }
            return false;
        }
    }


    class TreeAdapter extends BaseAdapter {
        /**
         * The list capacity starts at 150. highlightColor is a packed ARGB value used for the
         * selected row's name.
         */
        protected ArrayList<FolderTreeTab.TreeNode> items = new ArrayList<FolderTreeTab.TreeNode>(150);
        private LayoutInflater inflater;
        private int highlightColor = -11684180;

        public TreeAdapter() {
            this.inflater = ((LayoutInflater) FolderTreeTab.this.activity.get().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        }

        /**
         * Marks only the row at selectedIndex as selected; an index of -1 or one out of range
         * marks none.
         */
        public void setNodes(final ArrayList<FolderTreeTab.TreeNode> nodes, final int selectedIndex, final boolean scrollToLast) {
            this.items.clear();
            this.items.addAll(nodes);
            for (int i = 0; i < this.items.size(); i++) {
                if (selectedIndex == i) {
                    this.items.get(i).selected = true;
                } else {
                    this.items.get(i).selected = false;
                }
            }
            notifyDataSetChanged();
            // Scrolls only when scrollToLast is false and the selection is below the first row.
            // The 1000 ms delay gives the list time to lay out the new data.
            if ((!scrollToLast) && (selectedIndex > 0)) {
                FolderTreeTab.this.treeList.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if ((FolderTreeTab.this.activity.get() == null) || (FolderTreeTab.this.activity.get().isFinishing())) {
                            return;
                        }
                        // Puts the selected row 100 pixels below the top of the list.
                        FolderTreeTab.this.treeList.setSelectionFromTop(selectedIndex, 100);
                    }
                }, 1000);
            }
        }

        public int getCount() {
            return this.items.size();
        }

        public Object getItem(int position) {
            if ((position < 0) || (position >= this.items.size())) {
                return null;
            }
            return this.items.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Rows are recycled through NodeViewHolder, and the light or dark layout is chosen by
         * theme. A row past the end of items is returned as it is.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = null;
            FolderTreeTab.NodeViewHolder holder;
            if (convertView == null) {
                ViewGroup vg;
                if (FolderTreeTab.this.useLightTheme) {
                    vg = (ViewGroup) this.inflater.inflate(R.layout.fc_main_leftwing_list_item_light, parent, false);
                } else {
                    vg = (ViewGroup) this.inflater.inflate(R.layout.fc_main_leftwing_list_item, parent, false);
                }
                holder = new FolderTreeTab.NodeViewHolder();
                holder.nameView = ((TextView) vg.findViewById(R.id.nameTv));
                holder.iconView = ((ImageView) vg.findViewById(R.id.iconIv));
                holder.indentView = vg.findViewById(R.id.indentView);
                vg.setTag(holder);
                v = vg;
            } else {
                holder = (FolderTreeTab.NodeViewHolder) convertView.getTag();
                v = convertView;
            }
            FolderTreeTab.TreeNode n = (FolderTreeTab.TreeNode) getItem(position);
            if (n == null) {
                return v;
            }
            ViewGroup.LayoutParams lp = null;
            if (n.selected) {
                SpannableString spbld = new SpannableString(n.file.getName());
                spbld.setSpan(new ForegroundColorSpan(this.highlightColor), 0, n.file.getName().length(), 0);
                holder.nameView.setText(spbld);
            } else {
                holder.nameView.setText(n.file.getName());
            }

            // Each level beyond the first adds 10 dp of indent: depth 3 gives (3 - 1) * 10 = 20
            // dp, converted to pixels below, and depth 1 gives 0.
            int width = (n.depth - 1) * 10;
            if (width > 0) {
                System.out.println(n.file.getName());
            }
            lp = holder.indentView.getLayoutParams();
            lp.width = ((int) DisplayUtil.dpToPx((Context) FolderTreeTab.this.activity.get(), width));
            holder.indentView.setLayoutParams(lp);

            return v;
        }
    }

    class NodeViewHolder {
        private ImageView iconView;
        private TextView nameView;
        private View indentView;
    }

}
