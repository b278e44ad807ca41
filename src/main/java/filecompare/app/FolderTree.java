/*
 * Shows a folder tree for one side of a folder comparison in a ListView, with a title bar that
 * gives the current path and its storage usage. Load and collapse requests go through requestLoad
 * or toggleItem into a queue served by one background LoadThread. That thread keeps its own flat,
 * depth-first list of FileItem rows, expands or removes rows, and hands a copy to updateList.
 * updateList, setProgressVisible and refreshDirInfoAsync post their work to the activity's UI
 * thread, where TreeAdapter replaces its rows and marks the selected one. A tap on a row or on the
 * title bar is routed by mode to the left or right side of the activity's current compare.
 */
package filecompare.app;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.TextUtils;
import android.text.format.Formatter;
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
import java.util.concurrent.atomic.AtomicBoolean;

import fc.util.FilePaths;
import org.dalvero.zippertools.R;
import org.test.flashtest.browser.sort.AbstractFileComparator;
import org.test.flashtest.systeminfo.DeviceInfo;
import org.test.flashtest.util.DisplayUtil;
import org.test.flashtest.util.ErrorLogger;

/**
 * Implements OnClickListener only for the title bar; list rows use a separate item listener set in
 * bindViews.
 */
public class FolderTree implements View.OnClickListener {

    /**
     * Held weakly, so every use first checks get() for null and, before UI work, checks that the
     * activity is not finishing.
     */
    private WeakReference<FolderCompareWrapperAct> activityRef;
    private ListView listView;
    private TextView dirNameView;
    private TextView dirSizeView;
    private ProgressBar progressBar;
    private ImageView arrowView;
    private TreeAdapter adapter;
    private LoadThread loader;
    /**
     * A value of 1 routes taps and storage dialogs to the left side of the current compare; any
     * other value routes them to the right side.
     */
    private int mode = 0;
    private ViewGroup titleBar;
    /**
     * Sorts each directory listing before its rows are inserted.
     */
    private AbstractFileComparator fileOps;
    /**
     * Top of the tree: the parent walk in loadFolder stops here, and a reload lists only its
     * children, so the root itself never becomes a row.
     */
    private String rootPath;
    /**
     * Set true in the constructor; when true, listings use an inline directory-only filter,
     * otherwise dirFilter.
     */
    private boolean dirsOnly;
    private VisibleDirFilter dirFilter;

    /**
     * One list row: depth 1 is a direct child of the listed folder and each level down adds one;
     * expanded records whether its children are already inserted below it, and selected is written
     * only by TreeAdapter.setItems.
     */
    class FileItem {
        int depth;
        File file;
        boolean expanded;
        boolean selected;

        public FileItem(int depth, File file) {
            super();
            this.depth = depth;
            this.file = file;
        }
    }

    /**
     * With treeMode true the tree expands down to path, or relists it when reload is true; with
     * treeMode false path is collapsed. cancelled is set by enqueue when a later reload request
     * drops this one while it is still queued.
     */
    class LoadRequest {
        String path;
        boolean reload;
        boolean treeMode;
        boolean scrollToSelection;
        boolean cancelled;

        public LoadRequest(String path, boolean treeMode, boolean reload, boolean scrollToSelection) {
            super();
            this.path = path;
            this.treeMode = treeMode;
            this.reload = reload;
            this.scrollToSelection = scrollToSelection;
            this.cancelled = false;
        }
    }

    /**
     * Binds the views first because the adapter created there receives the worker's rows; the
     * first request is a reload of the root, which lists its children at depth 1.
     */
    public FolderTree(FolderCompareWrapperAct activity, ViewGroup mainContainer, int mode, String rootPath) {
        super();
        this.activityRef = new WeakReference<FolderCompareWrapperAct>(activity);
        this.mode = mode;
        this.dirsOnly = true;
        this.fileOps = AbstractFileComparator.create(32, true, true, true);
        bindViews(mainContainer);
        this.rootPath = rootPath;
        requestLoad(this.rootPath, true, true, true);

        updateDirInfo(this.rootPath);
    }

    private void bindViews(ViewGroup mainContainer) {
        this.listView = (ListView) mainContainer.findViewById(R.id.treeList);
        this.titleBar = (ViewGroup) mainContainer.findViewById(R.id.titlebarLayout);
        this.dirNameView = (TextView) mainContainer.findViewById(R.id.currentDirTv);
        this.dirSizeView = (TextView) mainContainer.findViewById(R.id.dirSizeTv);
        this.progressBar = (ProgressBar) mainContainer.findViewById(R.id.loadingProgress);
        this.arrowView = (ImageView) mainContainer.findViewById(R.id.downArrowIv);
        // A tap asks for the opposite of the row's current expanded state; toggleItem itself does
        // not change the flag.
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                FileItem fileItem = (FileItem) adapter.getItem(pos);
                if (fileItem != null) {
                    toggleItem(fileItem, !fileItem.expanded);
                }
            }
        });
        this.adapter = new TreeAdapter();
        this.listView.setAdapter(adapter);
        this.titleBar.setOnClickListener(this);
    }

    /**
     * Callable from the worker thread; the activity is checked before posting and again inside the
     * Runnable, because it can finish in between.
     */
    public void setProgressVisible(final boolean visible) {
        if (activityRef.get() != null && !activityRef.get().isFinishing()) {
            activityRef.get().runOnUiThread(new Runnable() {

                public void run() {
                    if (activityRef.get() != null && !activityRef.get().isFinishing()) {
                        try {
                            progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
                        } catch (Exception e) {
                            ErrorLogger.log(e);
                        }
                    }
                }

            });
        }
    }

    /**
     * Uses the same posting pattern as setProgressVisible, so updateDirInfo touches the views only
     * on the UI thread.
     */
    public void refreshDirInfoAsync(final String dirPath) {
        if (activityRef.get() != null && !activityRef.get().isFinishing()) {
            activityRef.get().runOnUiThread(new Runnable() {

                public void run() {
                    if (activityRef.get() != null && !activityRef.get().isFinishing()) {
                        try {
                            updateDirInfo(dirPath);
                        } catch (Exception e) {
                            ErrorLogger.log(e);
                        }
                    }
                }

            });
        }
    }

    /**
     * Shows mPath and its storage usage as "(used/total)"; the path stored as the name view's tag
     * lets a repeat call for the same path return without querying sizes again.
     */
    private void updateDirInfo(String mPath) {
        String prevPath = (String) this.dirNameView.getTag();
        if (mPath.equals(prevPath)) {
            return;
        }

        double progress = 0;
        File dir = new File(mPath);
        // DeviceInfo gives -1 when a size is unavailable, and used stays -1 unless both sizes are
        // known.
        long total = DeviceInfo.totalBytes(dir);
        long free = DeviceInfo.freeBytes(dir);
        long used = -1;
        if (total != -1 && free != -1) {
            used = total - free;
            progress = (double) (total - free) / (double) total * 100.0d;
        }
        String info = "";
        // Usage text appears only for a positive total: a total of 32 GB with 8 GB free shows 24
        // GB used, while a known total with free at -1 leaves used at -1, which is shown as 0.
        if (-1 != total && total > 0) {
            if (used < 0) {
                used = 0;
            }

            info = "(" + Formatter.formatFileSize(activityRef.get(), used) + "/"
                    + Formatter.formatFileSize(activityRef.get(), total) + ")";
        }
        dirNameView.setText(mPath);
        if (info.length() > 0) {
            dirSizeView.setText(" " + info);
        } else {
            dirSizeView.setText("");
        }
        dirNameView.setTag(mPath);
    }

    /**
     * Holds its own copy of the rows for the UI thread; setItems replaces them all on each worker
     * result.
     */
    class TreeAdapter extends BaseAdapter {

        protected ArrayList<FileItem> items = new ArrayList<FolderTree.FileItem>(150);
        private LayoutInflater inf;
        /**
         * Default colors of the first inflated row, kept so that a recycled row can be set back
         * from the selected color.
         */
        private ColorStateList textColor;
        private int selectedColor;

        public TreeAdapter() {
            this.inf = (LayoutInflater) activityRef.get().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.selectedColor = Color.parseColor("#4f7500");
        }

        /**
         * Marks only the row at selectedPosition as selected, or none when it is -1, and refreshes
         * the list. Unless ignoreScroll is true, it scrolls to any row after the first, delayed by
         * 1000 ms and placed 100 pixels below the top.
         */
        public void setItems(ArrayList<FileItem> items, final int selectedPosition, boolean ignoreScroll) {
            this.items.clear();
            this.items.addAll(items);

            for (int i = 0; i < this.items.size(); i++) {
                if (selectedPosition == i) {
                    this.items.get(i).selected = true;
                } else {
                    this.items.get(i).selected = false;
                }
            }
            this.notifyDataSetChanged();

            if (ignoreScroll == false && selectedPosition > 0) {
                listView.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        if (activityRef.get() != null && !activityRef.get().isFinishing()) {
                            listView.setSelectionFromTop(selectedPosition, 100);
                        }
                    }
                }, 1000);
            }
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            // Out-of-range positions give null, which both the click listener and getView check.
            if (position < 0 || position >= items.size()) {
                return null;
            }
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemViewHolder holder = null;
            ViewGroup retv = null;
            if (convertView == null) {
                retv = (ViewGroup) inf.inflate(R.layout.fc_main_leftwing_list_item, parent, false);
                holder = new ItemViewHolder();
                holder.nameView = (TextView) retv.findViewById(R.id.nameTv);
                holder.iconView = (ImageView) retv.findViewById(R.id.iconIv);
                holder.indentView = retv.findViewById(R.id.indentView);
                retv.setTag(holder);
                if (textColor == null) {
                    textColor = holder.nameView.getTextColors();
                }
            } else {
                retv = (ViewGroup) convertView;
                holder = (ItemViewHolder) convertView.getTag();
            }

            FileItem item = (FileItem) getItem(position);
            if (item != null) {
                holder.nameView.setText(item.file.getName());
                if (item.selected) {
                    holder.nameView.setTextColor(selectedColor);
                } else {
                    holder.nameView.setTextColor(textColor);
                }

                // The indent grows by 10 dp per level below the first: depth 1 gives 0 and depth 3
                // gives 20 dp, converted to pixels below.
                int indentSize = (item.depth - 1) * 10;
                if (indentSize > 0) {
                    System.out.println(item.file.getName());
                }
                holder.indentView.getLayoutParams().width = (int) DisplayUtil.dpToPx(activityRef.get(), indentSize);
                // Setting the params back makes the view lay out again with the new width.
                holder.indentView.setLayoutParams(holder.indentView.getLayoutParams());
            }

            return retv;
        }

    }

    class ItemViewHolder {
        private View indentView;
        private ImageView iconView;
        private TextView nameView;
    }

    /**
     * Starts the worker on first use and afterwards only queues; synchronized so that two callers
     * cannot each create a thread.
     */
    public synchronized void requestLoad(String path, boolean treeMode, boolean reload, boolean scrollToSelection) {
        if (loader == null) {
            loader = new LoadThread();
            loader.startLoading();
        }
        loader.enqueue(new LoadRequest(path, treeMode, reload, scrollToSelection));
    }

    /**
     * expanded is the state asked for. Opening a row only tells the side chosen by mode to
     * navigate to the folder. Closing queues a collapse request (treeMode false, no reload) and
     * also navigates, unless the row is already selected.
     */
    public synchronized void toggleItem(FileItem fileItem, boolean expanded) {
        if (mode == 1) {
            if (expanded) {
                if (activityRef.get() != null) {
                    activityRef.get().getCurrentCompare().leftSide.navigateTo(fileItem.file, null, true);
                }
            } else {
                if (loader != null) {
                    loader.enqueue(new LoadRequest(FilePaths.toPath(fileItem.file), expanded, false, true));
                }
                if (!fileItem.selected && activityRef.get() != null) {
                    activityRef.get().getCurrentCompare().leftSide.navigateTo(fileItem.file, null, true);
                }
            }
        } else {
            if (expanded) {
                if (activityRef.get() != null) {
                    activityRef.get().getCurrentCompare().rightSide.navigateTo(fileItem.file, null, true);
                }
            } else {
                if (loader != null) {
                    loader.enqueue(new LoadRequest(FilePaths.toPath(fileItem.file), expanded, false, true));
                }
                if (!fileItem.selected && activityRef.get() != null) {
                    activityRef.get().getCurrentCompare().rightSide.navigateTo(fileItem.file, null, true);
                }
            }
        }
    }

    public void onClick(View v) {
        if (titleBar == v) {
            if (mode == 1) {
                // The storage dialog opens only while busy is false.
                if (activityRef.get() != null && activityRef.get().getCurrentCompare().busy.get() == false) {
                    activityRef.get().getCurrentCompare().leftSide.showStorageDialog();
                }
            } else {
                if (activityRef.get() != null && activityRef.get().getCurrentCompare().busy.get() == false) {
                    activityRef.get().getCurrentCompare().rightSide.showStorageDialog();
                }
            }
        }
    }

    /**
     * Single consumer of queue; items is its working list of rows, changed only in loadFolder on
     * this thread and copied before it reaches the UI.
     */
    class LoadThread extends Thread {

        LinkedList<LoadRequest> queue = new LinkedList<LoadRequest>();
        ArrayList<FileItem> items = new ArrayList<FolderTree.FileItem>();
        /**
         * Cleared by stopLoading; the loop in run and every isCancelled check read it.
         */
        AtomicBoolean running = new AtomicBoolean(false);

        public LoadThread() {
            setPriority(Thread.NORM_PRIORITY - 1);
        }

        public void startLoading() {
            running.set(true);
            start();
        }

        @Override
        public void run() {
            try {
                // Each pass takes one request under the thread's monitor and does the slow listing
                // outside it, so enqueue is not blocked during a load.
                while (true) {
                    LoadRequest request = null;
                    synchronized (this) {
                        if (!running.get()) {
                            break;
                        }
                        try {
                            if (queue.isEmpty()) {
                                // Woken by enqueue or stopLoading; an interrupt is swallowed and
                                // handled like a wake-up.
                                this.wait();
                            }
                        } catch (InterruptedException iex) {
                        }

                        if (!running.get()) {
                            break;
                        }

                        // Waking with nothing queued ends the loop, and with it the thread.
                        if (queue.isEmpty()) {
                            break;
                        }
                        request = queue.removeFirst();
                    }

                    // The progress bar is shown for the length of each request.
                    setProgressVisible(true);
                    loadFolder(request);
                    setProgressVisible(false);
                }
            } catch (Exception ex2) {
                ErrorLogger.log(ex2);
            }
        }

        /**
         * Applies one request to items, then posts a copy together with the row to select.
         * Cancellation is checked between the slow steps, so a stopped loader or a dropped request
         * leaves the UI untouched.
         */
        public void loadFolder(LoadRequest request) {
            System.out.println(request.path);
            if (isCancelled(request)) {
                return;
            }
            File root = new File(request.path);
            if (!root.exists() || !root.isDirectory()) {
                return;
            }

            File[] files = null;
            int selectedPosition = -1;
            // The request path goes through FilePaths.toPath, so it is compared with row paths
            // built the same way.
            String rootPath = FilePaths.toPath(root);
            File reRoot = new File(rootPath);
            if (request.treeMode) {// 트리 모드면
                try {
                    if (request.reload == false) {
                        // Collects the ancestors between the tree root and the target, top-down,
                        // then adds the target itself; for example, root /sdcard and target
                        // /sdcard/a/b give [/sdcard/a, /sdcard/a/b].
                        LinkedList<String> parents = new LinkedList<String>();
                        File parent = reRoot.getParentFile();
                        while (parent != null && parent.exists()) {
                            String parentPath = FilePaths.toPath(parent);
                            if (FolderTree.this.rootPath.equals(parentPath)) {
                                break;
                            }
                            parents.addFirst(FilePaths.toPath(parent));
                            parent = parent.getParentFile();
                        }
                        parents.addLast(rootPath);

                        int start = 0;
                        while (parents.isEmpty() == false) {
                            String foldPath = parents.removeFirst();
                            FileItem fileItem = null;
                            // The search resumes at the last match, since each ancestor's row
                            // comes after its parent's row in the list.
                            for (int i = start; i < items.size(); i++) {
                                FileItem candidate = items.get(i);
                                String indexPath = FilePaths.toPath(candidate.file);
                                if (foldPath.equals(indexPath)) {
                                    fileItem = candidate;
                                    start = i;
                                    break;
                                }
                            }
                            if (isCancelled(request)) {
                                return;
                            }
                            // Only a row not yet expanded is listed; an expanded row keeps its
                            // existing children without re-reading them. A path with no row is
                            // skipped, and start stays at the previous match.
                            if (fileItem != null && fileItem.expanded == false) {
                                if (dirsOnly) {
                                    files = fileItem.file.listFiles(new FileFilter() {

                                        @Override
                                        public boolean accept(File pathname) {
                                            return pathname.isDirectory();
                                        }
                                    });
                                } else {
                                    files = fileItem.file.listFiles(dirFilter);
                                }

                                if (files != null && files.length > 0) {
                                    fileOps.sort(files);

                                    int nextDepth = fileItem.depth + 1;
                                    // Children go directly after the parent row at depth + 1, in
                                    // sorted order, which keeps the list depth-first.
                                    int inserted = start + 1;
                                    for (int k = 0; k < files.length; k++, inserted++) {
                                        FileItem fi = new FileItem(nextDepth, files[k]);
                                        items.add(inserted, fi);
                                    }
                                }
                                fileItem.expanded = true;
                            }

                            // The last path is the target, so its row, or the last ancestor found,
                            // becomes the selection.
                            if (parents.isEmpty()) {
                                selectedPosition = start;
                            }
                        }
                    } else {
                        // A reload discards all rows and lists the target's children at depth 1,
                        // with no selection.
                        if (dirsOnly) {
                            files = reRoot.listFiles(new FileFilter() {

                                @Override
                                public boolean accept(File pathname) {
                                    return pathname.isDirectory();
                                }
                            });
                        } else {
                            files = reRoot.listFiles(dirFilter);
                        }

                        if (isCancelled(request)) {
                            return;
                        }
                        fileOps.sort(files);

                        if (isCancelled(request)) {
                            return;
                        }

                        // Cleared only after both cancel checks, so a reload dropped midway leaves
                        // the old rows in place.
                        items.clear();

                        ArrayList<FileItem> temp = new ArrayList<FolderTree.FileItem>();
                        if (files != null && files.length > 0) {
                            for (int i = 0; i < files.length; i++) {
                                FileItem fi = new FileItem(1, files[i]);
                                temp.add(fi);
                            }
                        }
                        items.addAll(temp);
                    }

                    if (isCancelled(request)) {
                        return;
                    }

                } catch (Exception e) {
                    // A failure is logged, and whatever rows were built so far are still posted
                    // below.
                    ErrorLogger.log(e);
                }
            } else {// 이것은 닫기
                // Only entries below the collapsed folder are removed, not siblings sharing its name prefix
                String childPrefix = rootPath.endsWith(File.separator) ? rootPath : rootPath + File.separator;
                // Rows are scanned from the start. Once the collapsed folder's row is found and
                // selected, each later row under childPrefix is removed, and i is stepped back so
                // that the row which slid into its place is checked. If no row matches, nothing is
                // removed and nothing is selected.
                boolean contain = false;
                for (int i = 0; i < items.size(); i++) {
                    FileItem fi = items.get(i);
                    if (contain == false) {
                        if (FilePaths.toPath(fi.file).equals(rootPath)) {
                            contain = true;
                            selectedPosition = i;

                            fi.expanded = false;
                        }
                    } else {
                        if (FilePaths.toPath(fi.file).startsWith(childPrefix)) {
                            items.remove(i);
                            i--;
                        }
                    }
                }
            }

            if (isCancelled(request)) {
                return;
            }
            // A snapshot of the worker's list is handed over; the FileItem objects themselves
            // are shared with the UI thread.
            updateList(new ArrayList<FileItem>(items), selectedPosition, request.scrollToSelection);
        }

        private boolean isCancelled(LoadRequest request) {
            if (running.get() == false || request.cancelled) {
                return true;
            }
            return false;
        }

        /**
         * A reload request marks every queued request cancelled and drops them. The request
         * already taken by run is no longer in the queue and is not marked, so it finishes. Other
         * requests are simply appended.
         */
        public void enqueue(LoadRequest request) {
            synchronized (this) {
                if (request.reload) {
                    for (int i = 0; i < queue.size(); i++) {
                        queue.get(i).cancelled = true;
                    }
                    queue.clear();
                }
                queue.add(request);
                this.notify();
            }
        }

        /**
         * Clears running and the queue, so run exits at its next check and a loadFolder in
         * progress stops at its next cancel check; with wait true it joins for at most 5000 ms.
         */
        public void stopLoading(boolean wait) {
            synchronized (this) {
                running.set(false);
                queue.clear();
                this.notify();
            }

            if (wait) {
                try {
                    this.join(5000);
                } catch (InterruptedException e) {
                    ErrorLogger.log(e);
                }
            }
        }
    }

    // Accepts directories, skipping hidden (dot-prefixed) ones
    class VisibleDirFilter implements FileFilter {

        @Override
        public boolean accept(File file) {
            boolean retv = false;
            if (file.isDirectory()) {
                String name = file.getName();
                // An empty name, which java.io.File gives for a filesystem root, is accepted.
                if (TextUtils.isEmpty(name)) {
                    retv = true;
                } else if (name.length() >= 1 && name.charAt(0) == '.') {
                    retv = false;
                } else {
                    retv = true;
                }
            }
            return retv;
        }

    }

    /**
     * Does not wait for the worker to finish.
     */
    public void stopLoader() {
        if (loader != null) {
            loader.stopLoading(false);
        }
    }

    /**
     * Called from the worker with a fresh list; the adapter copies it again into its own list on
     * the UI thread.
     */
    public void updateList(final ArrayList<FileItem> items, final int selectedPosition, final boolean ignoreScroll) {
        if (activityRef.get() != null && !activityRef.get().isFinishing()) {
            activityRef.get().runOnUiThread(new Runnable() {

                public void run() {
                    if (activityRef.get() != null && !activityRef.get().isFinishing()) {
                        try {
                            adapter.setItems(items, selectedPosition, ignoreScroll);
                        } catch (Exception e) {
                            ErrorLogger.log(e);
                        }
                    }
                }

            });
        }
    }
}
