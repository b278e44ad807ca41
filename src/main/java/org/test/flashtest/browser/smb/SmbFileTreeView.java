/*
 * Shows a directory tree as a flat, indented ListView whose rows are built on a background
 * LoaderThread and handed to the UI-thread NodeAdapter as copies. Calls from the constructor,
 * loadDir and row clicks become ListRequest objects in the loader's queue, which it takes one at a
 * time. Each request either expands the chain of ancestors down to a directory, rebuilds the list
 * from a directory's children, or collapses a row by removing the rows under its path. Row taps
 * and title-bar taps go to the local or remote panel of the browser activity, which is held only
 * through a WeakReference. Every UI update is posted with runOnUiThread and skipped once the
 * activity is gone or finishing.
 */
package org.test.flashtest.browser.smb;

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

import org.dalvero.zippertools.R;
import org.test.flashtest.browser.sort.AbstractFileComparator;
import org.test.flashtest.systeminfo.DeviceInfo;
import org.test.flashtest.util.DisplayUtil;
import org.test.flashtest.util.ErrorLogger;
import fc.util.FilePaths;

/**
 * Each method that touches the UI first checks browserRef, because the activity may have been
 * collected or be finishing while the loader thread is still working.
 */
public class SmbFileTreeView extends SmbBrowserRef implements View.OnClickListener {
    /**
     * Set by the constructor and only ever compared with 1, in onNodeSelected and onClick.
     */
    private int mode;
    /**
     * Set true in the constructor. While it is true, every listing uses an inline directory-only
     * filter instead of dirFilter.
     */
    private boolean directoriesOnly;
    private ListView listView;
    private NodeAdapter adapter;
    private ViewGroup titleBar;
    private TextView dirSizeView;
    private TextView currentDirView;
    private ProgressBar progressBar;
    private ImageView downArrowView;
    /**
     * Created by the first loadDir call and started once; later calls only add to its queue.
     */
    private LoaderThread loader;
    /**
     * Ancestor walks stop at this path, so the root itself never gets a row and its children sit
     * at depth 1.
     */
    private String rootPath;
    private VisibleDirFilter dirFilter;
    /**
     * Sorts each directory listing before its entries become rows, so siblings always appear in
     * this comparator's order.
     */
    private AbstractFileComparator selection;

    /**
     * The order matters: browserRef must be set before bindViews, because the NodeAdapter
     * constructor reads it, and bindViews must create the adapter before loadDir can post rows to
     * it.
     */
    public SmbFileTreeView(SmbFileBrowserWrapperAct ref, ViewGroup vg, int mode, String rootPath) {
        browserRef = new WeakReference<>(ref);
        this.mode = mode;
        this.directoriesOnly = true;
        this.selection = AbstractFileComparator.create(32, true, true, true);
        bindViews(vg);
        this.rootPath = rootPath;
        // recursive and clearPending both true select the branch that rebuilds the list from the
        // root's children; restoreScroll true stops the list from scrolling to a row.
        loadDir(this.rootPath, true, true, true);
        updateDirInfo(this.rootPath);
    }

    private void bindViews(ViewGroup vg) {
        listView = (ListView) vg.findViewById(R.id.treeList);
        titleBar = (ViewGroup) vg.findViewById(R.id.titlebarLayout);
        currentDirView = (TextView) vg.findViewById(R.id.currentDirTv);
        dirSizeView = (TextView) vg.findViewById(R.id.dirSizeTv);
        progressBar = (ProgressBar) vg.findViewById(R.id.loadingProgress);
        downArrowView = (ImageView) vg.findViewById(R.id.downArrowIv);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
                TreeNode node = (TreeNode) adapter.getItem(pos);

                if (node != null) {
                    // A collapsed row gives fromCell true and is only opened in a panel. An
                    // expanded row gives false, so the loader collapses it, and it is also opened
                    // unless it is already the selected row.
                    onNodeSelected(node, !node.expanded);
                }
            }
        });
        adapter = new NodeAdapter();
        listView.setAdapter(adapter);
        titleBar.setOnClickListener(this);
    }

    /**
     * Called from the loader thread. The activity is checked before posting and again inside the
     * Runnable, because it can finish between the two checks.
     */
    public void setProgressVisible(final boolean visible) {
        if (browserRef.get() == null || browserRef.get().isFinishing()) {
            return;
        }
        browserRef.get().runOnUiThread(new Runnable() {
            public void run() {
                if (browserRef.get() == null || browserRef.get().isFinishing()) {
                    return;
                }
                try {
                    progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }
        });
    }

    /**
     * Lets code on any thread update the header; the work itself runs on the UI thread through
     * updateDirInfo.
     */
    public void showCurrentDir(final String dir) {

        if (browserRef.get() == null || browserRef.get().isFinishing()) {
            return;
        }
        browserRef.get().runOnUiThread(new Runnable() {
            public void run() {
                if (browserRef.get() == null || browserRef.get().isFinishing()) {
                    return;
                }
                try {
                    updateDirInfo(dir);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }
        });
    }

    /**
     * The tag on currentDirView holds the last path shown, so a repeat call with the same path
     * returns before querying storage. dir must not be null, because equals is called on it.
     */
    private void updateDirInfo(final String dir) {
        String currentPath = (String) currentDirView.getTag();
        if (dir.equals(currentPath)) {
            return;
        }
        File selectedDirFile = new File(dir);
        long total = DeviceInfo.totalBytes(selectedDirFile);
        long free = DeviceInfo.freeBytes(selectedDirFile);
        double percent;
        long remainder;

        // A -1 from either DeviceInfo call is treated as unknown, and used space becomes -1 as
        // well.
        if (total == -1 || free == -1) {
            remainder = -1L;
        } else {
            remainder = total - free;
            percent = ((double) remainder) / ((double) total) * 100.0;
        }

        String dirSizeStr;
        // With an unknown or non-positive total the size text is empty, which clears dirSizeView
        // below.
        if (-1L == total || total <= 0) {
            dirSizeStr = "";
        } else {
            // Clamps a negative used figure, such as free space reported above the total, to zero.
            if (remainder < 0L) {
                remainder = 0L;
            }
            // For example, total 32 GB and free 12 GB give used 20 GB, shown as used over total in
            // parentheses in the device's size format.
            dirSizeStr = "(" + Formatter.formatFileSize(browserRef.get(), remainder) + "/" + Formatter.formatFileSize(browserRef.get(), total) + ")";
        }
        currentDirView.setText(dir);
        if (dirSizeStr.length() > 0) {
            dirSizeView.setText(" " + dirSizeStr);
        } else {
            dirSizeView.setText("");
        }
        // The tag is set last, so the early return above only fires once the text has really been
        // written.
        currentDirView.setTag(dir);
    }

    /**
     * synchronized so two callers cannot both create and start a loader. recursive chooses expand
     * or rebuild over collapse, and clearPending drops queued requests and, with recursive,
     * rebuilds the whole list from path.
     */
    public synchronized void loadDir(String path, boolean recursive, boolean clearPending, boolean restoreScroll) {
        if (loader == null) {
            loader = new LoaderThread();
            loader.begin();
        }
        loader.enqueue(new ListRequest(path, recursive, clearPending, restoreScroll));
    }

    /**
     * Shares the instance lock with loadDir while it reads loader. It never creates a loader, so a
     * collapse requested before the first loadDir is dropped.
     */
    public synchronized void onNodeSelected(TreeNode node, boolean fromCell) {
        // mode 1 drives localPanel; any other value drives remotePanel.
        if (mode == 1) {
            if (fromCell) {
                if (browserRef.get() != null) {
                    browserRef.get().getCurrentBrowser().localPanel.openDirectory(node.file, null, true);
                }
            } else {

                if (loader != null) {
                    // fromCell is false on this branch, so the request collapses the row
                    // (recursive false) and leaves other queued requests in place.
                    loader.enqueue(new ListRequest(FilePaths.pathOf(node.file), fromCell, false, true));
                }
                // selected comes from the last list the adapter received, so the panel is not
                // reopened for the row that is already highlighted.
                if (!node.selected && browserRef.get() != null) {
                    browserRef.get().getCurrentBrowser().localPanel.openDirectory(node.file, null, true);
                }
            }
        } else {
            if (fromCell) {
                if (browserRef.get() != null) {
                    browserRef.get().getCurrentBrowser().remotePanel.openDirectory(node.file, null, true);
                }
            } else {

                if (loader != null) {
                    loader.enqueue(new ListRequest(FilePaths.pathOf(node.file), fromCell, false, true));
                }
                if (!node.selected && browserRef.get() != null) {
                    browserRef.get().getCurrentBrowser().remotePanel.openDirectory(node.file, null, true);
                }
            }
        }
    }

    /**
     * cancelled is set by enqueue when a later clearPending request arrives; the loader reads it
     * between steps through isCancelled.
     */
    class ListRequest {
        public String path;
        public boolean recursive;
        public boolean clearPending;
        public boolean restoreScroll;
        public boolean cancelled;

        public ListRequest(String path, boolean recursive, boolean clearPending, boolean restoreScroll) {
            this.path = path;
            this.recursive = recursive;
            this.clearPending = clearPending;
            this.restoreScroll = restoreScroll;
            this.cancelled = false;
        }
    }

    /**
     * Only this thread changes nodes; the UI sees snapshots from showNodes. The queue is guarded
     * by the thread's own monitor, and enqueue and halt notify it.
     */
    class LoaderThread extends Thread {
        LinkedList<ListRequest> queue;
        ArrayList<TreeNode> nodes;
        AtomicBoolean running;

        public LoaderThread() {
            this.queue = new LinkedList<>();
            this.nodes = new ArrayList<>();
            this.running = new AtomicBoolean(false);
            // One step below Thread.NORM_PRIORITY, so listing work yields to the UI thread.
            setPriority(4);
        }

        /**
         * running is set before start so that the first check in run does not exit at once.
         */
        public void begin() {
            this.running.set(true);
            start();
        }

        @Override
        public void run() {
            try {
                while (true) {
                    ListRequest request;

                    synchronized (this) {
                        if (!running.get()) {
                            return;
                        }
                        try {
                            if (queue.isEmpty()) {
                                wait();
                            }
                        } catch (InterruptedException e) {

                        }
                        if (!running.get()) {
                            return;
                        }
                        if (queue.isEmpty()) {
                            return;
                        }
                        request = queue.removeFirst();
                    }

                    // The progress bar is shown around every request, including ones that load
                    // returns from early.
                    setProgressVisible(true);
                    // Runs outside the synchronized block, so enqueue and halt are not blocked
                    // during file listing.
                    load(request);
                    setProgressVisible(false);
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }

        public void load(ListRequest request) {
            if (TextUtils.isEmpty(request.path)) {
                return;
            }
            System.out.println(request.path);

            if (isCancelled(request)) {
                return;
            }

            int selectedIndex = -1;
            File dirFile = new File(request.path);

            // A missing path or a path to a plain file is ignored, and no new rows are posted.
            if (!dirFile.exists() || !dirFile.isDirectory()) {
                return;
            }

            // Row matching compares FilePaths.pathOf strings, so the target path is taken the same
            // way as the node paths.
            String selPath = FilePaths.pathOf(dirFile);
            File selDirFile = new File(selPath);

            if (request.recursive) {
                try {
                    // This branch expands. With root /mnt/sdcard and target /mnt/sdcard/a/b, the
                    // walk leaves parents as [/mnt/sdcard/a, /mnt/sdcard/a/b].
                    if (!request.clearPending) {
                        // Expand every ancestor below the root down to the selected directory
                        LinkedList<String> parents = new LinkedList<>();
                        File parentFile = selDirFile.getParentFile();

                        // The walk also stops at a null or missing parent, so a target outside the
                        // root expands from the topmost existing ancestor.
                        while (parentFile != null && parentFile.exists()) {
                            String path = FilePaths.pathOf(parentFile);
                            if (rootPath.equals(path)) {
                                break;
                            } else {
                                parents.addFirst(FilePaths.pathOf(parentFile));
                                parentFile = parentFile.getParentFile();
                            }
                        }
                        parents.addLast(selPath);
                        int insertAt = 0;

                        while (!parents.isEmpty()) {
                            String current = parents.removeFirst();
                            TreeNode found = null;

                            // The search starts at the previous match, so each deeper ancestor is
                            // looked for only at or after its parent's row. A path with no row
                            // leaves insertAt unchanged.
                            for (int i = insertAt; i < nodes.size(); i++) {
                                TreeNode node = nodes.get(i);

                                if (current.equals(FilePaths.pathOf(node.file))) {
                                    found = node;
                                    insertAt = i;
                                    break;
                                }
                            }
                            if (isCancelled(request)) {
                                return;
                            }
                            // Rows that are already expanded are not listed again, which keeps
                            // their children from being inserted twice.
                            if (found != null && !found.expanded) {
                                File[] files;
                                if (directoriesOnly) {
                                    files = found.file.listFiles(new FileFilter() {
                                        public boolean accept(File f) {
                                            return f.isDirectory();
                                        }
                                    });
                                } else {
                                    files = found.file.listFiles(dirFilter);
                                }
                                if (files != null && files.length > 0) {
                                    selection.sort(files);
                                    int newDepth = found.depth + 1;

                                    for (int i = 0; i < files.length; i++) {
                                        // Children go directly below their parent in sorted order,
                                        // one level deeper. For a parent at index 4, the first
                                        // child lands at index 5.
                                        nodes.add(insertAt + 1 + i, new TreeNode(newDepth, files[i]));
                                    }
                                }
                                // The row is marked expanded even when the listing is empty or
                                // null, so it is not listed again.
                                found.expanded = true;
                            }
                            // Set after the last path element, which is the target's row or, if
                            // that row is missing, the last ancestor found (0 if none was found).
                            if (parents.isEmpty()) {
                                selectedIndex = insertAt;
                            }
                        }
                    } else {
                        // This branch rebuilds. The children of the request path become the only
                        // rows, all at depth 1, and every earlier expansion is discarded.
                        File[] files;
                        if (directoriesOnly) {
                            files = selDirFile.listFiles(new FileFilter() {
                                public boolean accept(File f) {
                                    return f.isDirectory();
                                }
                            });
                        } else {
                            files = selDirFile.listFiles(dirFilter);
                        }

                        if (isCancelled(request)) {
                            return;
                        }
                        selection.sort(files);
                        if (isCancelled(request)) {
                            return;
                        }
                        nodes.clear();
                        ArrayList<TreeNode> topNodes = new ArrayList<>();
                        if (files != null && files.length > 0) {
                            for (int i = 0; i < files.length; i++) {
                                topNodes.add(new TreeNode(1, files[i]));
                            }
                        }
                        nodes.addAll(topNodes);
                    }
                    if (isCancelled(request)) {
                        return;
                    }
                } catch (Exception e) {
                    // The error is only logged; load continues and posts whatever rows nodes holds
                    // at that point.
                    ErrorLogger.log(e);
                }
            } else {
                // Collapse: mark the node and drop the entries below it
                boolean found = false;

                // If no row matches selPath, nodes is left as it is and selectedIndex stays -1, so
                // the same list is posted with no selection.
                for (int i = 0; i < nodes.size(); i++) {
                    TreeNode node = nodes.get(i);

                    if (found) {
                        String childPath = FilePaths.pathOf(node.file);

                        // After the matching row, every later row whose path lies under the
                        // collapsed path is removed, to the end of the list. i-- keeps the next
                        // row from being skipped after a removal shifts the list.
                        if (childPath.startsWith(selPath.endsWith(File.separator) ? selPath : selPath + File.separator)) {
                            nodes.remove(i);
                            i--;
                        }
                    } else if (FilePaths.pathOf(node.file).equals(selPath)) {
                        // The collapsed row becomes the selected row.
                        node.expanded = false;
                        selectedIndex = i;
                        found = true;
                    }
                }
            }

            if (isCancelled(request)) {
                return;
            }
            // A copy of the list is posted, so the adapter's list and the loader's list never
            // share structure. The TreeNode objects themselves are still shared.
            showNodes(new ArrayList<>(nodes), selectedIndex, request.restoreScroll);
        }

        /**
         * A request counts as cancelled once the loader is halted or once enqueue has flagged it.
         */
        private boolean isCancelled(ListRequest request) {
            return !running.get() || request.cancelled;
        }

        /**
         * With clearPending, the waiting requests are flagged and dropped. The request being
         * loaded has already left the queue, so it is not flagged.
         */
        public void enqueue(ListRequest request) {
            synchronized (this) {
                if (request.clearPending) {
                    for (int i = 0; i < queue.size(); i++) {
                        queue.get(i).cancelled = true;
                    }
                    queue.clear();
                }
                queue.add(request);
                notify();
            }
        }

        /**
         * Clearing running stops run at its next check and makes isCancelled true partway through
         * a load. With join true, it waits up to 5 seconds for the thread to end.
         */
        public void halt(boolean join) {

            synchronized (this) {
                running.set(false);
                queue.clear();
                notify();
            }
            if (join) {
                try {
                    join(5000);
                } catch (InterruptedException e) {
                    ErrorLogger.log(e);
                }
            }
        }
    }

    /**
     * Depth 1 is a child of the root. The loader sets expanded, and NodeAdapter.setNodes sets
     * selected.
     */
    class TreeNode {
        public int depth;
        public File file;
        public boolean expanded;
        public boolean selected;

        public TreeNode(int depth, File file) {
            this.depth = depth;
            this.file = file;
        }
    }

    /**
     * index -1 selects no row, and keepTop true stops the list from scrolling to the selected row.
     */
    public void showNodes(final ArrayList<TreeNode> nodes, final int index, final boolean keepTop) {

        if (browserRef.get() == null || browserRef.get().isFinishing()) {
            return;
        }
        browserRef.get().runOnUiThread(new Runnable() {
            public void run() {
                if (browserRef.get() == null || browserRef.get().isFinishing()) {
                    return;
                }
                try {
                    adapter.setNodes(nodes, index, keepTop);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }
        });
    }

    class NodeViewHolder {
        private View indentView;
        private ImageView iconView;
        private TextView nameView;
    }

    /**
     * highlightColor marks the selected row. textColors holds the row layout's original colours,
     * so reused rows can be put back to normal.
     */
    class NodeAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private int highlightColor;
        private ColorStateList textColors;
        protected ArrayList<TreeNode> nodes;

        public NodeAdapter() {
            this.nodes = new ArrayList<>(150);
            this.inflater = (LayoutInflater) browserRef.get().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.highlightColor = Color.parseColor("#4f7500");
        }

        /**
         * At most one row ends up selected: the one at index. An index of -1 or one past the end
         * clears every row.
         */
        public void setNodes(ArrayList<TreeNode> nodes, final int index, final boolean keepTop) {
            this.nodes.clear();
            this.nodes.addAll(nodes);
            for (int i = 0; i < this.nodes.size(); i++) {
                if (index == i) {
                    this.nodes.get(i).selected = true;
                } else {
                    this.nodes.get(i).selected = false;
                }
            }
            notifyDataSetChanged();
            // Row 0 is never scrolled to. Otherwise, after 1000 ms the selected row is placed 100
            // pixels below the list's top, and the activity is checked again first.
            if (!keepTop && index > 0) {
                listView.postDelayed(new Runnable() {
                    public void run() {
                        if (browserRef.get() == null || browserRef.get().isFinishing()) {
                            return;
                        }
                        listView.setSelectionFromTop(index, 100);
                    }
                }, 1000);
            }
        }

        public int getCount() {
            return nodes.size();
        }

        /**
         * Returns null outside the list, and the click listener and getView skip null items.
         */
        public Object getItem(int pos) {
            if (pos < 0 || pos >= nodes.size()) {
                return null;
            } else {
                return nodes.get(pos);
            }
        }

        public long getItemId(int pos) {
            return pos;
        }

        public View getView(int pos, View view, ViewGroup parent) {
            ViewGroup group;
            NodeViewHolder holder;

            // New rows are inflated once and then reused through the holder stored in their tag.
            if (view == null) {
                group = (ViewGroup) inflater.inflate(R.layout.fc_main_leftwing_list_item, parent, false);
                holder = new NodeViewHolder();
                holder.nameView = (TextView) group.findViewById(R.id.nameTv);
                holder.iconView = (ImageView) group.findViewById(R.id.iconIv);
                holder.indentView = group.findViewById(R.id.indentView);
                group.setTag(holder);
                // Taken from the first inflated row before any setTextColor call, so it keeps the
                // layout's own colours.
                if (textColors == null) {
                    textColors = holder.nameView.getTextColors();
                }
            } else {
                group = (ViewGroup) view;
                holder = (NodeViewHolder) view.getTag();
            }

            TreeNode node = (TreeNode) getItem(pos);
            if (node != null) {
                holder.nameView.setText(node.file.getName());
                if (node.selected) {
                    holder.nameView.setTextColor(highlightColor);
                } else {
                    holder.nameView.setTextColor(textColors);
                }
                // Indentation is 10 dp for each level below 1: depth 1 gives 0 dp and depth 3
                // gives 20 dp, which is then converted to pixels.
                int depthPx = (node.depth - 1) * 10;

                if (depthPx > 0) {
                    System.out.println(node.file.getName());
                }

                holder.indentView.getLayoutParams().width = (int) DisplayUtil.dipToPx(browserRef.get(), depthPx);
                // The params object is set back on the view so the new width is applied at the
                // next layout.
                holder.indentView.setLayoutParams(holder.indentView.getLayoutParams());
            }

            return group;
        }
    }

    /**
     * Only taps on the title bar are acted on, and they open the storage list of the panel chosen
     * by mode.
     */
    public void onClick(View v) {
        if (titleBar == v) {
            if (mode == 1) {
                if (browserRef.get() != null) {
                    browserRef.get().getCurrentBrowser().localPanel.showStorageList();
                }
            } else {
                if (browserRef.get() != null) {
                    browserRef.get().getCurrentBrowser().remotePanel.showStorageList();
                }
            }
        }
    }

    /**
     * Accepts directories whose names do not start with a dot, and rejects every plain file.
     */
    class VisibleDirFilter implements FileFilter {
        public boolean accept(File file) {
            return !file.isDirectory() ? false : !file.getName().startsWith(".");
        }
    }

    /**
     * Stops the loader without waiting for it to finish.
     */
    public void cancelLoad() {
        if (loader != null)
            loader.halt(false);
    }
}
