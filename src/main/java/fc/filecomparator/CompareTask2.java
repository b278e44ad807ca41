/*
 * Compares the top-level entries of two folders as a background task and feeds the results to a
 * FolderCompareView. compareFolders loads a serialized result cache, lists and sorts both folders,
 * runs ComparisonEngine, builds two row-aligned lists padded with placeholders, numbers the rows
 * and publishes them, then pairs same-named entries through FileComparator, which reads and writes
 * resultCache via lookupResult and cacheResult. The aligned lists hold the same CompareItem
 * objects as leftFiles and rightFiles, so flags set while matching show up in the published rows.
 * stopComparison sets both cancelled and the comparator's stop flag, which the loops poll.
 */
package fc.filecomparator;

import android.os.Handler;
import android.os.Message;

import filecompare.app.FolderCompareView;

import fc.core.CompareItem;
import fc.core.CompareOptions;
import fc.core.ComparisonEngine;
import fc.core.DisplaySettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import org.test.flashtest.browser.sort.AbstractFileComparator;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.HashUtils;

public class CompareTask2 extends CommonTask {
    private FolderCompareView callback;
    private ComparisonEngine folderComparer;
    private Handler handler;
    private DisplaySettings displaySettings;
    private String leftPath;
    private String rightPath;
    private int depth;
    private final int listingState = 1;
    private final int compareState = 2;
    private final int analyzeState = 3;
    private final int doneState = 4;
    private CompareOptions options;
    private boolean cancelled = false;
    /**
     * Static, so row ids keep increasing across every task in the process instead of restarting at
     * 1 for each comparison.
     */
    private static int nextId = 1;
    private Vector<ProgressCounter> progressListeners = new Vector();
    private Vector<Object> pending = new Vector();
    private Vector<ThreadWaiter> finishListeners = new Vector();
    private ArrayList<CompareItem> leftFiles = new ArrayList();
    private ArrayList<CompareItem> rightFiles = new ArrayList();
    private ArrayList<CompareItem> leftAligned = new ArrayList();
    private ArrayList<CompareItem> rightAligned = new ArrayList();
    private AbstractFileComparator sorter;
    private FileComparator comparator;
    private String statusText = "";
    private String cachePath = "";
    /**
     * Static so that loading and saving the cache file never overlap, even between two task
     * instances.
     */
    private static Object fileLock = new Object();
    private int mode = 1;
    /**
     * Keys are the hashed left and right paths joined by "#@#"; values are FileComparator results,
     * true when the pair compared equal.
     */
    public HashMap<String, Boolean> resultCache = new HashMap<String, Boolean>();

    /**
     * Calling it again has no further effect. The comparator's flag is what the matching and
     * byte-reading loops poll, so setting it makes them stop and return false.
     */
    public void stopComparison() {
        if (!this.cancelled) {
            this.cancelled = true;
            this.comparator.setStopped(true);
        }
    }

    /**
     * Sends message what 5, arg1 1, with the text as obj; unlike postInfo it also keeps the text
     * in statusText. Without a handler nothing is sent.
     */
    public void postStatus(String status) {
        this.statusText = status;
        if (this.handler != null) {
            Message msg = this.handler.obtainMessage(5, 1, 0, this.statusText);
            this.handler.sendMessage(msg);
        }
    }

    public void postInfo(String msg) {
        if (this.handler != null) {
            Message message = this.handler.obtainMessage(5, 1, 0, msg);
            this.handler.sendMessage(message);
        }
    }

    public CompareTask2(FolderCompareView callback, Handler handler, CompareOptions options, DisplaySettings displaySettings, String cachePath, String left, String right, int depth, int mode) {
        this.callback = callback;
        this.handler = handler;
        this.options = options;
        this.displaySettings = displaySettings;
        this.leftPath = left;
        this.rightPath = right;
        this.cachePath = cachePath;
        this.depth = depth;
        this.mode = mode;
        this.comparator = new FileComparator(this);
    }

    /**
     * Skipped once cancelled, because a stopped FileComparator returns false without comparing and
     * storing that would persist a wrong result. A hashing failure is logged and the result is
     * simply not cached.
     */
    public void cacheResult(CompareItem left, CompareItem right, boolean value) {
        try {
            if (!this.cancelled) {
                String key = HashUtils.hash(left.getPath()) + "#@#" + HashUtils.hash(right.getPath());
                this.resultCache.put(key, value);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * The key is ordered, so (a, b) and (b, a) are separate entries. The return value is false
     * both on a miss and for a cached false, so callers must read exists[0], which is set only on
     * a hit and never cleared here.
     */
    public boolean lookupResult(CompareItem left, CompareItem right, boolean[] exists) {
        boolean ret = false;
        try {
            String key = HashUtils.hash(left.getPath()) + "#@#" + HashUtils.hash(right.getPath());
            Boolean rV = this.resultCache.get(key);
            if (rV != null) {
                ret = rV.booleanValue();
                exists[0] = true;
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        return ret;
    }

    /**
     * Writes the whole map with Java serialization, replacing the file; failures are only logged.
     */
    private void saveCache(HashMap<String, Boolean> hashResult, String filePath) {
        synchronized (fileLock) {
            FileOutputStream fos = null;
            ObjectOutputStream oos = null;
            try {
                fos = new FileOutputStream(filePath);
                oos = new ObjectOutputStream(fos);
                oos.writeObject(hashResult);
                oos.close();
            } catch (Exception e2) {
                ErrorLogger.log(e2);
            } finally {
                if (oos != null) {
                    try {
                        oos.close();
                    } catch (IOException e3) {
                        ErrorLogger.log(e3);
                    }
                }
            }
        }
    }

    /**
     * Returns null on any failure, including a missing file on the first run; compareFolders then
     * starts from an empty map.
     */
    @SuppressWarnings("unchecked")
    private HashMap<String, Boolean> loadCache(String filePath) {
        synchronized (fileLock) {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(filePath);
                return (HashMap<String, Boolean>) new ObjectInputStream(fis).readObject();
            } catch (Exception e) {
                ErrorLogger.log(e);
                return null;
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e2) {
                    }
                }
            }
        }
    }

    public void addFinishListener(ThreadWaiter waiter) {
        this.finishListeners.add(waiter);
    }

    public void addProgressListener(ProgressCounter listener) {
        this.progressListeners.add(listener);
    }

    public void compareFolders() {
        // The finally block saves the cache and clears it even if a step throws, so results from a
        // partial run are kept.
        this.resultCache = loadCache(this.cachePath);
        if (this.resultCache == null) {
            this.resultCache = new HashMap<String, Boolean>();
        }
        try {
            // The order matters: the engine needs the listings, insertGaps and alignMatches
            // reshape the aligned lists, padToEqualSize makes their sizes equal, which numberItems
            // requires, and progress code 1 hands the rows to the view before matchItems starts
            // changing their flags.
            collectFiles();
            this.folderComparer = new ComparisonEngine(this.leftFiles, this.rightFiles, this.options, this.displaySettings);
            this.folderComparer.compare();
            insertGaps();
            alignMatches();
            padToEqualSize();
            numberItems();
            publishProgress(new Integer[]{Integer.valueOf(1)});
            matchItems();
        } finally {
            saveCache(this.resultCache, this.cachePath);
            this.resultCache.clear();
        }
    }

    /**
     * A path that is not a directory, or whose listing returns null, contributes no items. The
     * cancel check comes after adding an item, so a cancelled listing keeps the entries added so
     * far. total is the sum of both listing lengths, e.g. 4 left and 6 right entries give 10,
     * which is where matchItems' done count ends when nothing is cancelled.
     */
    private void collectFiles() {
        int total = 0;
        this.sorter = AbstractFileComparator.create(32, true, true, true);
        File moniker = new File(this.leftPath);
        if (moniker.isDirectory()) {
            postInfo("(Listing)" + this.leftPath);
            File[] files = moniker.listFiles();
            if (files == null) {
                files = new File[0];
            }
            this.sorter.sort(files);
            total = 0 + files.length;
            for (File f : files) {
                FileEntry ent = new FileEntry();
                ent.setFileRelativeTo(f, this.leftPath);
                CompareItem ci = new CompareItem(ent, this.depth >= 0, this.depth, this.mode);
                this.leftFiles.add(ci);
                this.leftAligned.add(ci);
                if (this.cancelled) {
                    break;
                }
            }
        }
        moniker = new File(this.rightPath);
        if (moniker.isDirectory()) {
            postInfo("(Listing)" + this.rightPath);
            File[] files = moniker.listFiles();
            if (files == null) {
                files = new File[0];
            }
            this.sorter.sort(files);
            total += files.length;
            for (File f2 : files) {
                FileEntry ent = new FileEntry();
                ent.setFileRelativeTo(f2, this.rightPath);
                CompareItem ci = new CompareItem(ent, this.depth >= 0, this.depth, this.mode);
                this.rightFiles.add(ci);
                this.rightAligned.add(ci);
                if (this.cancelled) {
                    break;
                }
            }
        }
        for (ProgressCounter pc : this.progressListeners) {
            pc.setTotal(total);
        }
        if (this.handler != null) {
            // Message what 1 follows the end of listing.
            Message msg = this.handler.obtainMessage(1, 1, 0);
            this.handler.sendMessage(msg);
        }
    }

    /**
     * With 2 left and 3 right items the order is L0, R0, L1, R1, R2. Each item is searched for in
     * the whole other list, and because matchItemAgainst skips matched items, a partner paired
     * earlier is not compared again.
     */
    private void matchItems() {
        ArrayList<CompareItem> leftItems = this.leftFiles;
        ArrayList<CompareItem> rightItems = this.rightFiles;
        int offLeft = 0;
        int offRight = 0;
        // alternates between both lists, falling back to the other one once a list is used up
        boolean takeRight = false;
        while (true) {
            if (!this.comparator.getStopped() && (offLeft < leftItems.size() || offRight < rightItems.size())) {
                CompareItem item;
                boolean fromLeft;
                ArrayList<CompareItem> compareSet;
                if (!takeRight) {
                    if (offLeft < leftItems.size()) {
                        item = leftItems.get(offLeft);
                        offLeft++;
                        fromLeft = true;
                    } else {
                        item = rightItems.get(offRight);
                        offRight++;
                        fromLeft = false;
                    }
                } else if (offRight < rightItems.size()) {
                    item = rightItems.get(offRight);
                    offRight++;
                    fromLeft = false;
                } else {
                    item = leftItems.get(offLeft);
                    offLeft++;
                    fromLeft = true;
                }
                takeRight = !takeRight;
                if (fromLeft) {
                    compareSet = rightItems;
                } else {
                    compareSet = leftItems;
                }
                matchItemAgainst(item, compareSet);
                for (ProgressCounter pc : this.progressListeners) {
                    pc.updateDone(offLeft + offRight);
                }
                // Progress code 2 makes handleProgress refresh the view after each item.
                publishProgress(new Integer[]{Integer.valueOf(2)});
            } else {
                return;
            }
        }
    }

    /**
     * Pairs with the first name that matches ignoring case. compareItems compares names
     * case-sensitively, so names that differ only in case are paired here but reported as unequal.
     * The item is marked matched even without a partner, so it is never examined again; an
     * unpaired item keeps its selected flag, which FileEntry starts as true.
     */
    private void matchItemAgainst(CompareItem item, ArrayList<CompareItem> compareSet) {
        if (!item.isMatched()) {
            String itemName = item.getFile().getName();
            for (CompareItem cmp : compareSet) {
                if (this.comparator.getStopped()) {
                    break;
                }
                if (itemName.equalsIgnoreCase(cmp.getFile().getName())) {
                    item.getEntry().setSelected(false);
                    cmp.getEntry().setSelected(false);
                    // True means the pair compared equal, and this same value is what both entries
                    // receive through setDifferent.
                    boolean a = this.comparator.compareItems(item, cmp, this.leftPath, this.rightPath);
                    item.getEntry().setDifferent(a);
                    cmp.getEntry().setDifferent(a);
                    cmp.getEntry().setMatched(true);
                    break;
                }
            }
            item.getEntry().setMatched(true);
        }
    }

    /**
     * Skipped when the comparator was stopped; otherwise each registered ThreadWaiter's
     * stopAndWait runs on this thread in turn, and each call blocks until its monitor is notified.
     */
    private void notifyFinished() {
        if (!this.comparator.getStopped()) {
            for (ThreadWaiter waiter : this.finishListeners) {
                waiter.stopAndWait();
            }
        }
    }

    /**
     * For each row whose left relative path appears nowhere in the right list, inserts a
     * placeholder into the left list at that row, pushing the item down, and one into the right
     * list a row further down, then steps past both. The pass ends once i + 1 exceeds the right
     * list's size. The second pass deletes rows where both sides are placeholders, decrementing i
     * and the bound so the row that slid into index i is still checked.
     */
    private void alignMatches() {
        int i = 0;
        int j;
        while (i < this.leftAligned.size()) {
            String name = this.leftAligned.get(i).getRelativePath();
            boolean match = false;
            j = 0;
            while (j < this.rightAligned.size()) {
                if (name.equals(this.rightAligned.get(j).getRelativePath())) {
                    match = true;
                    break;
                }
                j++;
            }
            if (!match) {
                if (i + 1 > this.rightAligned.size()) {
                    break;
                }
                this.leftAligned.add(i, CompareItem.createPlaceholder());
                this.rightAligned.add(i + 1, CompareItem.createPlaceholder());
                i++;
            }
            i++;
        }
        i = 0;
        for (j = Math.min(this.leftAligned.size(), this.rightAligned.size()); i < j; i++) {
            if (this.leftAligned.get(i).isPlaceholder() && this.rightAligned.get(i).isPlaceholder()) {
                this.leftAligned.remove(i);
                this.rightAligned.remove(i);
                i--;
                j--;
            }
        }
    }

    /**
     * Moves each real left item level with its same-path right item. If the left item sits above
     * its match (i below offset), offset - i placeholders go in front of it; otherwise i - offset
     * placeholders are inserted into the right list at offset. Example: left [a, b] and right [x,
     * a]: a at 0 matches offset 1, so one placeholder gives left [placeholder, a, b], and i moves
     * past a.
     */
    private void insertGaps() {
        int i = 0;
        while (i < this.leftAligned.size()) {
            if (!this.leftAligned.get(i).isPlaceholder()) {
                String name = this.leftAligned.get(i).getRelativePath();
                int offset = -1;
                int j = 0;
                while (j < this.rightAligned.size()) {
                    if (name.equals(this.rightAligned.get(j).getRelativePath())) {
                        offset = j;
                        break;
                    }
                    j++;
                }
                if (offset != -1) {
                    if (i < offset) {
                        offset -= i;
                        for (j = 0; j < offset; j++) {
                            this.leftAligned.add(i, CompareItem.createPlaceholder());
                        }
                        i += offset;
                    } else {
                        int gap = i - offset;
                        for (j = 0; j < gap; j++) {
                            this.rightAligned.add(offset, CompareItem.createPlaceholder());
                        }
                    }
                }
            }
            i++;
        }
    }

    /**
     * E.g. 5 left and 3 right rows add two placeholders to the end of the right list.
     */
    private void padToEqualSize() {
        int diff = Math.abs(this.leftAligned.size() - this.rightAligned.size());
        if (diff != 0) {
            ArrayList<CompareItem> target;
            if (this.leftAligned.size() < this.rightAligned.size()) {
                target = this.leftAligned;
            } else {
                target = this.rightAligned;
            }
            for (int i = 0; i < diff; i++) {
                target.add(target.size(), CompareItem.createPlaceholder());
            }
        }
    }

    /**
     * Both items in a row share one id. Nothing is numbered if the sizes differ, which
     * padToEqualSize rules out when it runs first.
     */
    private void numberItems() {
        if (this.leftAligned.size() == this.rightAligned.size()) {
            for (int i = 0; i < this.leftAligned.size(); i++) {
                this.leftAligned.get(i).setId(nextId);
                this.rightAligned.get(i).setId(nextId);
                nextId++;
            }
        }
    }

    /**
     * Also drops all listeners and pending objects, so the task reports to none of them
     * afterwards.
     */
    private void clearAll() {
        try {
            this.leftFiles.clear();
            this.rightFiles.clear();
            this.leftAligned.clear();
            this.rightAligned.clear();
            this.finishListeners.clear();
            this.progressListeners.clear();
            this.pending.clear();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Exceptions from the comparison are logged and swallowed, so the finish listeners are still
     * notified. A cancelled run clears its lists here, and finish clears them again.
     */
    protected Void runComparison(Integer... params) {
        try {
            compareFolders();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        notifyFinished();
        if (this.cancelled) {
            clearAll();
        }
        return null;
    }

    /**
     * Code 1 hands the view the aligned lists and depth; code 2 only asks it to refresh; any other
     * code is ignored.
     */
    protected void handleProgress(Integer... progress) {
        switch (progress[0].intValue()) {
            case 1:
                this.callback.updateLists(this.leftAligned, this.rightAligned, this.depth);
                return;
            case 2:
                this.callback.refreshList();
                return;
            default:
                return;
        }
    }

    protected void finish(Void result) {
        super.onPostExecute(result);
        clearAll();
        if (!this.comparator.getStopped() && !isCancelled()) {
        }
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return runComparison((Integer[]) params);
    }

    @Override
    protected void onPostExecute(Object result) {
        finish((Void) result);
    }

    @Override
    protected void onProgressUpdate(Object[] values) {
        handleProgress((Integer[]) values);
    }
}
