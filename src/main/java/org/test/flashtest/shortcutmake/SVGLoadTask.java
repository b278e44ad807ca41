/*
 * Makes sure a set of SVG files exists in StoragePaths.svgDrawableDir and hands the list of them
 * to a callback. onPreExecute shows a progress dialog the user cannot cancel. The background step
 * lists the directory; if it finds fewer than 500 .svg files, it deletes svgDir, copies the
 * bundled svg_drawable.7z asset there, extracts it, deletes the archive and lists again. The
 * generic doInBackground and onPostExecute overrides forward to the typed ones, and finishLoad
 * dismisses the dialog and calls the callback only on success. The finished flag is shared by
 * finishLoad, cancelLoad and isStopped, and the work stops at its next checkpoint once the task is
 * cancelled or done.
 */
package org.test.flashtest.shortcutmake;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FilenameFilter;

import org.dalvero.zippertools.R;
import org.test.flashtest.archive.SevenZipListingExtractor;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.pref.StoragePaths;
import org.test.flashtest.serviceback.UnZipServiceManager;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.FileUtils;
import org.test.flashtest.util.FileUtils2;
import org.test.flashtest.util.ProgressDialogs;

public class SVGLoadTask extends CommonTask {
    private TaskWithExtras<File[]> callback;
    private Context context;
    private ProgressDialog progressDialog;
    /**
     * Written by the background step and read by finishLoad; it holds the latest listing, which
     * may have fewer than 500 entries when the result is false.
     */
    private File[] files;
    private boolean finished = false;

    @Override
    protected Object doInBackground(Object[] params) {
        return doInBackground((Void[]) params);
    }

    @Override
    protected void onPostExecute(Object result) {
        finishLoad((Boolean) result);
    }

    public SVGLoadTask(Context mContext, TaskWithExtras<File[]> callback) {
        this.context = mContext;
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        this.progressDialog = ProgressDialogs.showProgressDialog(this.context, "", this.context.getString(R.string.msg_wait_a_moment));
        this.progressDialog.setMessage(this.context.getString(R.string.msg_wait_a_moment));
        this.progressDialog.setIndeterminate(true);
        this.progressDialog.setCanceledOnTouchOutside(false);
        this.progressDialog.setCancelable(false);
    }

    /**
     * Returns true only when a listing with at least 500 .svg files ends up in files; every early
     * exit returns false.
     */
    protected Boolean doInBackground(Void... params) {
        File svgDrawableDir = new File(StoragePaths.svgDrawableDir);

        // true once at least 500 svg files are present
        boolean hasSvgFiles = false;
        if (svgDrawableDir.exists()) {
            this.files = svgDrawableDir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    if (filename.endsWith(".svg")) {
                        return true;
                    }
                    return false;
                }
            });
            if ((this.files != null) && (this.files.length >= 500)) {
                hasSvgFiles = true;
            }
        }

        // The work checks isStopped between steps and returns false once cancelLoad or a cancel
        // has taken effect.
        if (isStopped()) {
            return false;
        }
        // Deleting svgDir first removes whatever an earlier attempt left there before the fresh
        // copy.
        if (!hasSvgFiles) {
            File svgDir = new File(StoragePaths.svgDir);
            if (svgDir.exists()) {
                FileUtils.deleteRecursively(svgDir);
            }

            // needs at least 10 MB free on external storage
            if (svgDir.getAbsolutePath().startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())) {
                if (Environment.getExternalStorageDirectory().getUsableSpace() < 10485760L) {
                    return false;
                }
            }

            if (isStopped()) {
                return false;
            }
            boolean copyOK = FileUtils2.copyAssetToFile(this.context, "svg_drawable.7z", StoragePaths.svgDir);
            if (!copyOK) {
                return false;
            }

            File targetPath = new File(StoragePaths.svgDir, "svg_drawable.7z");

            File targetFile = targetPath;
            try {
                // A missing archive, or one shorter than 174080 bytes, counts as a failed copy and
                // ends the load.
                if (!targetFile.exists() || targetFile.length() < 174080L) {
                    return false;
                }
                // skip while the unzip service is bound and ready
                try {
                    if (UnZipServiceManager.getInstance() != null && UnZipServiceManager.getInstance().isBound()
                            && UnZipServiceManager.getInstance().isReady()) {
                        return false;
                    }
                } catch (Exception e) {
                    ErrorLogger.logException(e);
                }
                if (isStopped()) {
                    return false;
                }
                SevenZipListingExtractor zipListingExtractor = new SevenZipListingExtractor();
                // Output goes to svgDir, the archive's own directory; the second listing below
                // again reads svgDrawableDir.
                zipListingExtractor.outputDir = targetFile.getParentFile().getAbsolutePath();
                try {
                    if (zipListingExtractor.openArchive(targetFile.getAbsolutePath())) {
                        // A return of 0 is taken as success; any other value ends the load with
                        // false.
                        if (zipListingExtractor.extract() == 0) {
                            if (svgDrawableDir.exists()) {
                                this.files = svgDrawableDir.listFiles(new FilenameFilter() {
                                    @Override
                                    public boolean accept(File dir, String filename) {
                                        if (filename.endsWith(".svg")) {
                                            return true;
                                        }
                                        return false;
                                    }
                                });
                                if ((this.files != null) && (this.files.length >= 500)) {
                                    hasSvgFiles = true;
                                }
                            }
                        } else {
                            return false;
                        }
                    } else {
                        ErrorLogger.logError("Zipper", "7Zip 열기 실패");
                        return false;
                    }
                } catch (Exception e) {
                    // An exception during opening or extraction is only logged; the method then
                    // returns hasSvgFiles, which stays false unless the second listing had already
                    // set it.
                    ErrorLogger.logException(e);
                }
            } finally {
                // The archive is deleted on every path out of this block, including success and
                // the early returns.
                if (targetFile.exists()) {
                    targetFile.delete();
                }
            }
        }
        return hasSvgFiles;
    }

    protected void finishLoad(Boolean result) {
        // The dialog is dismissed before any check, so it closes even when the result is false or
        // the task was stopped.
        super.onPostExecute(result);
        try {
            try {
                this.progressDialog.dismiss();
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }
            if ((isStopped()) || (!result)) {
                return;
            }

            // The callback runs only on success, with the files from the latest listing.
            this.callback.run(this.files);
        } finally {
            // Set in finally, so a later cancelLoad does nothing even if the callback throws.
            this.finished = true;
        }
    }

    public void cancelLoad() {
        // Returns at once after finishLoad or an earlier cancelLoad, so the dialog is dismissed
        // and cancel is requested at most once.
        if (this.finished)
            return;
        this.finished = true;

        try {
            this.progressDialog.dismiss();
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }

        cancel(false);
    }

    private boolean isStopped() {
        // Either flag counts, so the background step sees a cancelLoad call at its next check.
        return (this.finished) || (isCancelled());
    }
}
