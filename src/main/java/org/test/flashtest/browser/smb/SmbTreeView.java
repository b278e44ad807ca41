/*
 * Shows the folders of an SMB share as an indented tree in a ListView. Rows are built on a
 * background SmbLoaderThread and handed as snapshots to SmbTreeAdapter on the UI thread. The
 * constructor binds the views and then queues a full listing of the root path. Row clicks go
 * through toggleNode, which either asks the browser's local panel to show the folder or queues a
 * collapse task. The loader thread drains a queue of SmbListResult tasks, gets listings through
 * the SmbTaskThread singleton, edits its own node list and passes a copy to showNodes. Each UI
 * update is posted through runOnUiThread on the weakly held activity and skipped once that
 * activity is gone or finishing.
 */
package org.test.flashtest.browser.smb;

import jcifs.smb.NtlmPasswordAuthentication;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zippertools.R;
import org.test.flashtest.browser.smb.account.SmbConnector;
import org.test.flashtest.browser.smb.account.SmbFileItem;
import org.test.flashtest.browser.smb.account.SmbListResult;
import org.test.flashtest.browser.smb.account.TimedResult;
import org.test.flashtest.browser.smb.sort.SmbSorter;
import org.test.flashtest.browser.smb.task.SmbTaskThread;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.DisplayUtil;

/**
 * SMB folder tree view.
 */
public class SmbTreeView extends SmbBrowserRef implements View.OnClickListener {
    private ListView treeList;
    private SmbTreeAdapter adapter;
    private ViewGroup titleBar;
    private TextView currentDirView;
    private TextView dirSizeView;
    private ImageView downArrowView;
    private ProgressBar progressBar;

    private int startMode;
    private String rootPath;
    private SmbLoaderThread loader;
    private boolean autoExpand;

    private SmbSorter cache;

    //----------------------------------------------------------------

    public SmbTreeView(SmbFileBrowserWrapperAct ref, ViewGroup content, int startMode, String rootPath) {
        // Must be set before bindViews, because the SmbTreeAdapter constructor reads the activity
        // through this reference to get its LayoutInflater.
        this.browserRef = new WeakReference<SmbFileBrowserWrapperAct>(ref);
        this.startMode = startMode;
        this.autoExpand = true;
        //sorter used for the folder listings
        this.cache = SmbSorter.create(32, true, true, true);

        bindViews(content);

        this.rootPath = rootPath;

        try {
            NtlmPasswordAuthentication smbFile = SmbConnector.getInstance().getSmbFile();
            // The initial task sets both recursive and includeFiles, so enqueue drops anything
            // already queued and loadChildren rebuilds the whole list from the root listing; a
            // failure here is only logged, leaving the tree empty while the title still shows
            // rootPath.
            this.loadDirectory(new SmbFileItem(smbFile, rootPath, 2, 0, true, rootPath), true, true, true);
        } catch(Exception ex) { ErrorLogger.log(ex); }
        this.updateTitle(this.rootPath);
    }

    private void bindViews(ViewGroup root) {
        treeList = (ListView)root.findViewById(R.id.treeList);
        titleBar = (ViewGroup)root.findViewById(R.id.titlebarLayout);
        currentDirView = (TextView)root.findViewById(R.id.currentDirTv);
        dirSizeView = (TextView)root.findViewById(R.id.dirSizeTv);
        progressBar = (ProgressBar)root.findViewById(R.id.loadingProgress);
        downArrowView = (ImageView)root.findViewById(R.id.downArrowIv);

        treeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItem returns null for a position outside the current items, so a click that
                // races a list refresh does nothing.
                SmbTreeNode st = ((SmbTreeNode)adapter.getItem(position));
                if(st != null) {
                    // An unloaded node asks for expansion and a loaded one for collapse, so
                    // repeated clicks on a node alternate between the two branches of toggleNode.
                    toggleNode(st, !st.loaded);
                }
            }
        });

        adapter = new SmbTreeAdapter();
        treeList.setAdapter(adapter);

        titleBar.setOnClickListener(this);
    }

    public void setLoading(final boolean loading) {
        // The activity is checked both before posting and inside the Runnable, because it can
        // finish in between; callers may be on the loader thread, so the progress bar is only
        // touched on the UI thread.
        if(browserRef.get() != null && !browserRef.get().isFinishing()) {
            browserRef.get().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(browserRef.get() != null && !browserRef.get().isFinishing()) {
                        try {
                            progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
                        } catch(Exception ex) { ErrorLogger.log(ex); }
                    }
                }
            });
        }
    }

    /**
     * Uses the same posting pattern as setLoading, so it can be called from the loader thread.
     */
    public void setCurrentDir(final String dir) {
        if(browserRef.get() != null && !browserRef.get().isFinishing()) {
            browserRef.get().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(browserRef.get() != null && !browserRef.get().isFinishing()) {
                        try {
                            updateTitle(dir);
                        } catch(Exception ex) { ErrorLogger.log(ex); }
                    }
                }
            });
        }
    }

    private void updateTitle(String dir) {
        //only touch the title view when the text has really changed
        if(!dir.equals((String)currentDirView.getTag())) {
            currentDirView.setText(dir);
            currentDirView.setTag(dir);
        }
    }

    /**
     * Synchronized so that two callers cannot both see a null loader and start two threads. The
     * thread is created on the first call and reused until cancelLoading clears it; the task is
     * only queued here, and its result reaches the adapter later through showNodes.
     */
    public synchronized void loadDirectory(SmbFileItem fp, boolean recursive, boolean includeFiles, boolean includeDirs) {
        if(this.loader == null) {
            this.loader = new SmbLoaderThread();
            this.loader.startLoading();
        }
        SmbListResult task = new SmbListResult(fp, recursive, includeFiles, includeDirs);
        this.loader.enqueue(task);
    }

    /**
     * Expanding queues nothing and only opens the folder in the browser's local panel. Collapsing
     * queues a task that loadChildren turns into removing the node's descendants, marking it
     * unloaded and selecting it, and it also opens the folder unless the node was already the
     * selected one.
     */
    public synchronized void toggleNode(SmbTreeNode node, boolean expand) {
        //expanding a node opens its folder in the browser
        if(expand) {
            if(browserRef.get() != null) {
                browserRef.get().getCurrentBrowser().localPanel.showEntry(node.info, null, true);
            }
        } else {
            if(loader != null) {
                // recursive takes the value of expand, false here, and includeFiles is false, so
                // enqueue keeps the queued tasks and loadChildren takes the collapse branch; with
                // no loader the collapse is skipped.
                SmbListResult task = new SmbListResult(node.info, expand, false, true);
                loader.enqueue(task);
            }
            if(!node.selected) {
                if(browserRef.get() != null) {
                    browserRef.get().getCurrentBrowser().localPanel.showEntry(node.info, null, true);
                }
            }
        }
    }


    public void onClick(View v) {
        if(titleBar == v) {
        }
    }

    /**
     * Passes false, so the caller does not wait for the thread to end; a task in progress stops at
     * its next isCancelled check. Clearing loader lets the next loadDirectory create a new thread,
     * because a Java Thread cannot be started twice.
     */
    public synchronized void cancelLoading() {
        if(loader != null) loader.stopLoading(false);
        loader = null;
    }

    /**
     * i is the index to mark as selected, with -1 meaning none; scroll is passed on to setItems,
     * which scrolls only when it is false.
     */
    public void showNodes(final ArrayList<SmbTreeNode> nodes, final int i, final boolean scroll) {
        if(browserRef.get() != null && !browserRef.get().isFinishing()) {
            browserRef.get().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(browserRef.get() != null && !browserRef.get().isFinishing()) {
                        try {
                            adapter.setItems(nodes, i, scroll);
                        } catch(Exception ex) { ErrorLogger.log(ex); }
                    }
                }
            });
        }
    }

    class ItemViewHolder {
        private TextView nameView;
        private ImageView iconView;
        private View indentView;
    }

    //a folder node of the tree
    class SmbTreeNode {
        public SmbFileItem info;
        /**
         * True once this node's subfolders have been inserted right after it in the list; a
         * collapse sets it back to false.
         */
        public boolean loaded;
        public boolean selected;
        /**
         * Root listing entries get depth 1, and each inserted subfolder is one deeper than its
         * parent; getView derives the row indent from it.
         */
        public int depth;

        public SmbTreeNode(int depth, SmbFileItem inf) {
            this.depth = depth;
            this.info = inf;
        }
    }

    //loader used for tree mode..
    class SmbLoaderThread extends Thread {
        /**
         * Pending tasks, guarded by this thread object's monitor, which run, enqueue and
         * stopLoading all lock.
         */
        LinkedList<SmbListResult> queue = new LinkedList<SmbListResult>();
        /**
         * Flat list of the visible nodes in display order, each child following its parent; only
         * loadChildren on this thread edits it, and the UI only receives copies.
         */
        ArrayList<SmbTreeNode> nodes = new ArrayList<SmbTreeNode>();
        /**
         * Cleared by stopLoading and read by run and isCancelled, so a stop ends both the loop and
         * any task in progress.
         */
        AtomicBoolean running = new AtomicBoolean(false);

        public SmbLoaderThread() {
            // The loader runs one step below normal priority.
            setPriority(NORM_PRIORITY-1);
        }

        public void startLoading() {
            // running is set before start, so the first check in run does not end the thread at
            // once.
            running.set(true);
            start();
        }

        /**
         * Runs until stopLoading clears running. After a wake-up, a stop request or a still-empty
         * queue ends the thread. A later loadDirectory call starts a new thread only once
         * cancelLoading has cleared loader.
         */
        public void run() {
            try {
                while(true) {
                    SmbListResult task;
                    synchronized (this) {
                        if (!running.get()) {
                            break;
                        }
                        try {
                            // This is an if and not a loop: after one wake-up the checks below
                            // decide what happens, and a queue that is still empty ends the
                            // thread.
                            if (queue.isEmpty()) {
                                wait();
                            }
                        } catch (InterruptedException e) {
                            //the state is checked again below
                        }
                        if(!running.get()) {
                            break;
                        }
                        if (queue.isEmpty()) {
                            break;
                        }
                        // The task is taken under the lock but processed outside it, so enqueue
                        // and stopLoading are not blocked while a listing runs.
                        task = queue.removeFirst();
                    }
                    //load children.
                    setLoading(true);
                    // setLoading posts to the UI thread, so the progress bar is shown for the
                    // length of each task.
                    loadChildren(task);
                    setLoading(false);
                }
            } catch(Exception ex) { ErrorLogger.log(ex); }
        }

        /**
         * Updates the node list for the task: a full listing, an expansion of the
         * folder and its parent, or a collapse of the folder.
         */
        public void loadChildren(SmbListResult task) {
            System.out.println(task.folder.url);
            if(isCancelled(task)) return;
            String path = task.folder.url;
            int target = -1;
            if(task.recursive) {
                try {
                    // Recursive without files means expand: first the task folder, then its parent
                    // if parentPath is set, loading each one only if it has not been loaded yet.
                    if (!task.includeFiles) {
                        LinkedList<String> stack = new LinkedList<String>();
                        stack.addLast(path);
                        if(!TextUtils.isEmpty(task.folder.parentPath)) {
                            stack.addLast(task.folder.parentPath);
                        }
                        int start = 0;
                        while(!stack.isEmpty()) {
                            String currentPath = stack.removeFirst();
                            SmbTreeNode node = null;
                            // If currentPath is not found, index keeps the value of start, so both
                            // start and target still move to that position.
                            int index = start;
                            //determine the node that we search for, starting at the previous one
                            for(int i = start; i < nodes.size(); i++) {
                                if(currentPath.equals(nodes.get(i).info.url)) {
                                    node = nodes.get(i);
                                    index = i;
                                    break;
                                }
                            }
                            if(isCancelled(task)) {
                                return;
                            }
                            if(node != null && !node.loaded) {
                                SmbFileItem[] subfolders;
                                //load directory without files
                                SmbListResult subtask = new SmbListResult(node.info, true, false, true);
                                // The subtask is handed to the shared SmbTaskThread; a result of 1
                                // takes its items, and any other result counts as no subfolders.
                                SmbTaskThread.getInstance().enqueue(subtask);
                                if (1 == subtask.getResult())
                                    subfolders = subtask.items;
                                else subfolders = null;
                                if(isCancelled(task)) {
                                    return;
                                }
                                //insert the subfolders below the node
                                if(subfolders != null && subfolders.length > 0) {
                                    cache.sort(subfolders);
                                    int n = index + 1;
                                    for(int i = 0; i < subfolders.length; i++) {
                                        if(subfolders[i].isWorkgroup) {
                                            nodes.add(n++, new SmbTreeNode(node.depth + 1, subfolders[i]));
                                        }
                                    }
                                }
                                //mark this as loaded so we do not need to load it again.
                                node.loaded = true;
                            }
                            //the last path processed becomes the target node
                            if(stack.isEmpty()) {
                                target = index;
                            }
                            // Later paths are searched from this position, not from the start of
                            // the list.
                            start = index;
                        }
                    } else {
                        //replace the whole node list
                        SmbTaskThread.getInstance().enqueue(task);
                        SmbFileItem[] subfolders;
                        if (1 == task.getResult())
                            subfolders = task.items;
                        else subfolders = null;
                        if(isCancelled(task)) {
                            return;
                        }
                        cache.sort(subfolders);
                        if(isCancelled(task)) {
                            return;
                        }
                        // The list is cleared only after the last cancel check, so a cancelled
                        // full listing leaves the old tree in place.
                        nodes.clear();
                        ArrayList<SmbTreeNode> roots = new ArrayList<SmbTreeNode>();
                        if(subfolders != null && subfolders.length > 0) {
                            for(int i = 0; i < subfolders.length; i++) {
                                if(subfolders[i].isWorkgroup) {
                                    roots.add(new SmbTreeNode(1, subfolders[i]));
                                }
                            }
                        }
                        nodes.addAll(roots);
                        target = -1;
                    }
                    if(isCancelled(task)) return;
                } catch(Exception ex) { ErrorLogger.log(ex); }
            } else {
                //collapse: remove the nodes below the selected path
                boolean found = false;
                // Example: for nodes [/a, /a/b, /a/b/c, /d] and path /a, /a matches at 0 and
                // becomes the target; the prefix is /a/, so /a/b and /a/b/c are removed and /d
                // stays. The added slash keeps a sibling such as /ab from matching.
                for(int i = 0; i < nodes.size(); i++) {
                    SmbTreeNode n = nodes.get(i);
                    if(!found) {
                        if(n.info.url.equals(path)) {
                            found = true;
                            //we also mark the current target node as the one to be expanded at the end.
                            target = i;
                            //we also set the loaded to false for this, so it will load everything in the directory again.
                            n.loaded = false;
                        }
                    } else if(n.info.url.startsWith(path.endsWith("/") ? path : path + "/")) {
                        // The following node shifts into slot i, so i is stepped back to check it.
                        // Only nodes after the first match whose url lies under the path are
                        // removed.
                        nodes.remove(i--);
                    }
                }
            }
            // A cancelled or stopped task never reaches the UI. Otherwise a copy of the list is
            // handed over, so this thread can keep editing nodes; the SmbTreeNode objects
            // themselves are shared with the adapter.
            if(isCancelled(task)) return;
            //finally, since we've modified the list we show the updated list
            //to the user.
            showNodes(new ArrayList<SmbTreeNode>(nodes), target, task.includeDirs);
        }

        private boolean isCancelled(TimedResult res) {
            // Checked only between the steps of loadChildren, so a stop or cancel takes effect at
            // those points and not in the middle of a listing.
            return (!running.get() || res.cancelled);
        }

        public void enqueue(SmbListResult task) {
            synchronized (this) {
                // A task that includes files supersedes every queued one: each is flagged
                // cancelled and dropped. The task currently running is no longer in the queue, so
                // it is not flagged.
                if(task.includeFiles) {
                    for(int i = 0; i < queue.size(); i++) {
                        queue.get(i).cancelled = true;
                    }
                    queue.clear();
                }
                queue.add(task);
                // Wakes run if it is waiting on an empty queue.
                notify();
            }
        }

        /**
         * Clearing the queue drops pending tasks without flagging them; a task already in progress
         * stops because running is now false. With joined set, the caller waits at most 5000 ms
         * for the thread to end.
         */
        public void stopLoading(boolean joined) {
            //we need to lock that object to be able to stop it
            //run() method tries to achieve lock on that object inside the while(true) loop
            synchronized (this) {
                running.set(false);
                //clear all tasks
                queue.clear();
                //wake up the waiting thread
                notify();
            }
            if (joined) {
                try {
                    join(5000);
                } catch (InterruptedException e) {
                    ErrorLogger.log(e);
                }
            }
        }
    }

    class SmbTreeAdapter extends BaseAdapter {
        protected ArrayList<SmbTreeNode> items;
        private LayoutInflater inflater;
        private int selectedColor;
        private ColorStateList textColors;

        public SmbTreeAdapter() {
            // The adapter's own list, which setItems refills in place on the UI thread.
            this.items = new ArrayList<SmbTreeNode>(150);
            this.inflater = (LayoutInflater)browserRef.get().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            this.selectedColor = Color.parseColor("#4f7500");
        }

        /**
         * Replaces the rows with the snapshot and marks exactly the node at index i as selected;
         * when i is -1 or past the end, no node is selected.
         */
        public void setItems(final ArrayList<SmbTreeNode> nodes, final int i, final boolean scroll) {
            items.clear();
            items.addAll(nodes);

            for(int k = 0; k < items.size(); k++) {
                if(i == k) {
                    items.get(k).selected = true;
                } else {
                    items.get(k).selected = false;
                }
            }
            //update with selection
            notifyDataSetChanged();
            //scroll the selected node into view
            if(!scroll && i > 0) {
                treeList.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (browserRef.get() != null && !browserRef.get().isFinishing()) {
                            treeList.setSelectionFromTop(i, 100);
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
            // Out-of-range positions return null, which both getView and the click handler check
            // for.
            if(position >= 0 && position < items.size()) {
                return items.get(position);
            } else {
                return null;
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemViewHolder holder;
            ViewGroup box;
            if(convertView == null) {
                box = (ViewGroup)inflater.inflate(R.layout.fc_main_leftwing_list_item, parent, false);
                holder = new ItemViewHolder();
                holder.nameView = (TextView)box.findViewById(R.id.nameTv);
                holder.iconView = (ImageView)box.findViewById(R.id.iconIv);
                holder.indentView = box.findViewById(R.id.indentView);
                box.setTag(holder);

                // The default text colors of the first inflated row are kept, so a recycled row
                // that was selected can be set back to them.
                if(textColors == null) {
                    textColors = holder.nameView.getTextColors();
                }
            } else {
                box = (ViewGroup)convertView;
                holder = (ItemViewHolder)box.getTag();
            }

            SmbTreeNode item = (SmbTreeNode)getItem(position);
            if(item != null) {
                holder.nameView.setText(item.info.path);

                if(item.selected) {
                    holder.nameView.setTextColor(selectedColor);
                } else {
                    holder.nameView.setTextColor(textColors);
                }
                // The indent is 10 dip for each level below the first: depth 1 gives 0 and depth 3
                // gives 20 dip, which is converted to pixels for the spacer's width.
                int depth = (item.depth-1)*10;
                if(depth > 0) {
                    System.out.println(item.info.path);
                }
                holder.indentView.getLayoutParams().width = (int)DisplayUtil.dipToPixel(browserRef.get(),depth);
                // The same params object is set again so that the changed width is applied to the
                // view.
                holder.indentView.setLayoutParams(holder.indentView.getLayoutParams());
            }
            return box;
        }
    }
}
