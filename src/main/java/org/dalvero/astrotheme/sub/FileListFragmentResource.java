/*
 * Keeps the file-icon helper and the sort preferences for a file-list fragment, and supplies a
 * background task that lists one directory. The task reads the directory's names off the main
 * thread, sorts them with the given comparator and wraps each entry as a FileItem. It then hands
 * the list to a callback together with the index of the entry whose name equals a target path.
 * While it runs it shows a progress indicator when its context is a BaseActivity, and after
 * delivery it marks itself cancelled and empties its list. Call initialize before using
 * fileManager or anything that depends on the loaded preferences.
 */
package org.dalvero.astrotheme.sub;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.dalvero.astrotheme.activity.BaseActivity;
import org.dalvero.astrotheme.filelist2.AbstractFileListFragment;
import org.test.flashtest.browser.FileBrowserActivity;
import org.test.flashtest.browser.FileItem;
import org.test.flashtest.browser.callback.Callback2;
import org.test.flashtest.browser.sort.AbstractFileComparator;
import org.test.flashtest.browser.sort.CachedFile;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.FileIcons;
import org.test.flashtest.util.FileUtils2;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.otg.SafFile;

public class FileListFragmentResource extends HostViewHolder {
    /**
     * Stays null until initialize runs.
     */
    public FileIcons fileManager;
    private SortPreferences fileListHelper;

    public FileListFragmentResource(AbstractFileListFragment host, RecyclerView recyclerView) {
        super(host, recyclerView);
        fileListHelper = new SortPreferences(host, recyclerView);
    }

    public void initialize(Context context) {
        fileManager = FileIcons.create(context);
        fileListHelper.loadPreferences(context);
    }

    public SortPreferences getFileListHelper() {
        return fileListHelper;
    }

    /**
     * Listing, sorting and item building happen in readFiles on the worker thread; deliverResult
     * then runs the callback on the main thread. Between the two steps the outcome is held only in
     * items and selectedIndex.
     */
    public static class ReadFileList extends CommonTask {

        /**
         * Held weakly so the task does not keep the activity alive; every use checks get() for
         * null first.
         */
        private WeakReference<Context> lcontext;
        private boolean showHidden = false;
        private String szPath = null;
        private File directory;
        private Callback2<ArrayList<FileItem>, Integer> callback;
        private AbstractFileComparator comparator;
        /**
         * Stays -1 when no target path was given or no item name matched it, and the callback
         * receives -1 in that case.
         */
        private int selectedIndex = -1;
        /**
         * Set by cancelTask, by any exception in readFiles, and after delivery. readFiles checks
         * it between phases, and shouldStop checks it before the callback.
         */
        private boolean cancelled;
        private ArrayList<FileItem> items = new ArrayList<FileItem>();
        /**
         * Only created when hidden entries are excluded; it is used only on the SafFile fallback
         * path.
         */
        private FileBrowserActivity.HiddenFileFilter mFilter;

        @Override
        protected Object doInBackground(Object[] os) {
            return readFiles((Void[]) os);
        }

        @Override
        protected void onPostExecute(Object o) {
            deliverResult((Void) o);
        }

        public ReadFileList(Context context, File directory, String targetFilePath,  AbstractFileComparator comparator, boolean showHidden, Callback2<ArrayList<FileItem>, Integer> callback) {
            lcontext = new WeakReference<Context>(context);
            this.directory = directory;
            this.szPath = targetFilePath;
            this.comparator = comparator;
            this.showHidden = showHidden;
            this.callback = callback;

            if (!this.showHidden)
                mFilter = new FileBrowserActivity.HiddenFileFilter();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (lcontext != null && lcontext.get() != null && lcontext.get() instanceof BaseActivity)
                ((BaseActivity)lcontext.get()).setProgressVisible(true);
        }

        protected Void readFiles(Void... params) {
            try {
                File[] files = null;
                String[] fileNames = null;
                ArrayList<File> fileList = new ArrayList<File>();
                File tDir = directory;
                fileNames = tDir.list();
                // When list() returns null or nothing, only a SafFile directory gets a second try
                // through listFiles. Any other directory ends with an empty item list.
                if (fileNames == null || fileNames.length  <= 0) {
                    if (tDir instanceof SafFile) {
                        if (showHidden)
                            files = tDir.listFiles();
                        else
                            files = tDir.listFiles(mFilter);
                    }
                    if (files== null || files.length == 0)
                        return null;
                } else {
                    int size = fileNames.length;
                    for (int i = 0; i < size; i++) {
                        // An entry counts as hidden when its name starts with a dot; an empty name
                        // is kept.
                        if (!showHidden && fileNames[i].length() > 0 && fileNames[i].charAt(0) == '.')
                            continue;
                        File f = new CachedFile(tDir, fileNames[i]);
                        fileList.add(f);
                    }
                    if (cancelled || fileList.size() == 0)
                        return null;
                    // Array-backed toArray copies the collected CachedFile entries so the
                    // comparator can sort them in place.
                    files = new CachedFile[fileList.size()];
                    files = fileList.toArray(files);
                    fileList.clear();
                }

                // Sorting happens before the items are built, so item indexes, and therefore
                // selectedIndex, follow the sorted order.
                comparator.sort(files);

                if (cancelled)
                    return null;

                for (int i = 0; i < files.length; i++) {
                    if (cancelled)
                        break;
                    File f = files[i];
                    if (f instanceof CachedFile) {
                        ((CachedFile)f).lowerName = null;
                    }
                    FileItem fi = new FileItem(f);
                    // Files get itemType 1 and directories get 2. Anything that is neither keeps
                    // the FileItem default. Only directories get their child count computed, here
                    // on the worker thread.
                    if (f.isFile()) {
                        fi.itemType = 1;
                    } else if (f.isDirectory()) {
                        fi.itemType = 2;
                        FileUtils2.computeItemCount(lcontext.get(), fi);
                    }
                    items.add(fi);
                }
                if (cancelled)
                    return null;

                // The match is an exact, case-sensitive comparison with the item name, and the
                // first hit wins. For example, a target "b.txt" against items [a.txt, b.txt] gives
                // selectedIndex 1.
                if (StringUtils.isNotEmpty(szPath)) {
                    for (int i = 0; i < items.size(); i++) {
                        FileItem fi = items.get(i);
                        if (fi.name.equals(szPath)) {
                            selectedIndex = i;

                            break;
                        }
                    }
                }
            } catch (Exception e) {
                // Marking the task cancelled makes shouldStop true, so a failed read hides the
                // progress indicator but skips the callback.
                cancelled = true;
                ErrorLogger.log(e);
            }
            return null;
        }

        protected void deliverResult(Void result) {
            // The progress indicator is hidden even when the callback is skipped.
            if (lcontext != null && lcontext.get() != null && lcontext.get() instanceof BaseActivity)
                ((BaseActivity)lcontext.get()).setProgressVisible(false);


            try {
                if (shouldStop())
                    return;
                // The callback receives the task's own list, which the finally block clears
                // straight afterwards, so a receiver that keeps the list must copy it first.
                this.callback.accept(this.items, this.selectedIndex);
            } finally {
                // After a delivery the task is marked cancelled, so a later cancelTask does
                // nothing.
                cancelled = true;
                items.clear();
            }
        }

        @Override
        protected void onCancelled() {
            if (lcontext != null && lcontext.get() != null && lcontext.get() instanceof BaseActivity)
                ((BaseActivity)lcontext.get()).setProgressVisible(false);
            super.onCancelled();
        }

        /**
         * Only the first call acts. cancel(true) may interrupt the worker, and the flag also stops
         * readFiles at its next check.
         */
        public void cancelTask() {
            if (!cancelled) {
                cancel(true);
                cancelled = true;
            }
        }

        private boolean shouldStop() {
            return lcontext == null || lcontext.get() == null || cancelled || isCancelled();
        }
    }
}
