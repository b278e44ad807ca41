package org.test.flashtest.sdcardcleaner.task;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.format.Formatter;
import android.view.View;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.dalvero.zippertools.R;
import org.test.flashtest.sdcardcleaner.model.FileEntry;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.FileUtils2;

/**
 * Common part of the storage cleaner's searches: walks the given folders off the UI thread, shows
 * the screen's pull-to-refresh spinner while it runs, and hands the results to the screen unless
 * it was stopped.
 */
abstract class ScanTask<Result> extends CommonTask<Void, Void, Result> {
    protected final WeakReference<Activity> activityRef;
    protected final ArrayList<File> rootDirs;

    ScanTask(Activity activity, ArrayList<File> rootDirs) {
        this.activityRef = new WeakReference<Activity>(activity);
        this.rootDirs = new ArrayList<File>(rootDirs);
    }

    /** Stops the search; its results are dropped. */
    public void stopTask() {
        cancel(false);
        setSpinner(false);
    }

    public void cancel() {
        stopTask();
    }

    protected boolean isStopped() {
        return isCancelled();
    }

    @Override
    protected void onPreExecute() {
        setSpinner(true);
    }

    @Override
    protected void onPostExecute(Result result) {
        setSpinner(false);
        Activity activity = activityRef.get();
        if (isStopped() || activity == null || activity.isFinishing()) {
            return;
        }
        deliver(result);
    }

    /** Hands the results to the screen, on the UI thread. */
    protected abstract void deliver(Result result);

    private void setSpinner(boolean on) {
        Activity activity = activityRef.get();
        if (activity == null) {
            return;
        }
        View view = activity.findViewById(R.id.refreshView);
        if (view instanceof SwipeRefreshLayout) {
            ((SwipeRefreshLayout) view).setRefreshing(on);
        }
    }

    /**
     * Whether a file or folder is left out of the search: hidden ones (name starting with a dot)
     * when skipHidden, and folders holding a ".nomedia" file when skipNomedia.
     */
    protected static boolean isProtected(File file, boolean skipHidden, boolean skipNomedia) {
        if (skipHidden && file.getName().startsWith(".")) {
            return true;
        }
        return skipNomedia && file.isDirectory() && new File(file, ".nomedia").exists();
    }

    /** How many of count results are kept for percent (100 keeps all). */
    protected static int keepCount(int count, float percent) {
        if (percent >= 100 || percent <= 0) {
            return count;
        }
        return (int) Math.ceil(count * percent / 100f);
    }

    /** Entries for the first count files, each described, fewer when stopped. */
    protected ArrayList<FileEntry> describeFirst(ArrayList<File> files, int count) {
        ArrayList<FileEntry> result = new ArrayList<FileEntry>();
        for (int i = 0; i < count && !isStopped(); i++) {
            FileEntry entry = new FileEntry(files.get(i));
            describe(entry);
            result.add(entry);
        }
        return result;
    }

    /**
     * Fills the display fields of an entry: state 1 for a file, 2 for a folder; the file type
     * code as kind; the package's application info for an APK; the size text as extra.
     */
    protected void describe(FileEntry entry) {
        File file = entry.file;
        if (file.isDirectory()) {
            entry.state = 2;
            entry.kind = 2;
            return;
        }
        entry.state = 1;
        entry.kind = FileUtils2.getFileTypeCodeOfFile(file);
        Activity activity = activityRef.get();
        if (activity != null) {
            entry.extra = Formatter.formatFileSize(activity, file.length());
            if (entry.kind == 35) {
                try {
                    PackageManager pm = activity.getPackageManager();
                    PackageInfo info = pm.getPackageArchiveInfo(file.getAbsolutePath(), 0);
                    if (info != null && info.applicationInfo != null) {
                        info.applicationInfo.sourceDir = file.getAbsolutePath();
                        info.applicationInfo.publicSourceDir = file.getAbsolutePath();
                        entry.appInfo = info.applicationInfo;
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }
        }
    }

    /** Receives each file or folder met by walk; returns false to end the walk. */
    protected interface Visitor {
        boolean visit(File file);
    }

    /**
     * Visits every file and folder under the root folders, depth first, leaving out what
     * isProtected names (and all it holds). Stops when stopped or when the visitor says so.
     */
    protected void walk(boolean skipHidden, boolean skipNomedia, Visitor visitor) {
        walk(skipHidden, skipNomedia, true, visitor);
    }

    /**
     * As walk above; without recursive only what the root folders themselves hold is visited.
     */
    protected void walk(boolean skipHidden, boolean skipNomedia, boolean recursive, Visitor visitor) {
        ArrayList<File> pending = new ArrayList<File>();
        for (File root : rootDirs) {
            if (root.isDirectory()) {
                pending.add(root);
            }
        }
        while (!pending.isEmpty()) {
            if (isStopped()) {
                return;
            }
            File dir = pending.remove(pending.size() - 1);
            File[] children = dir.listFiles();
            if (children == null) {
                continue;
            }
            for (File child : children) {
                if (isProtected(child, skipHidden, skipNomedia)) {
                    continue;
                }
                if (!visitor.visit(child)) {
                    return;
                }
                if (recursive && child.isDirectory()) {
                    pending.add(child);
                }
            }
        }
    }
}
