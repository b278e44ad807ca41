/*
 * Presents the image entries of a 7-Zip archive as an ordered list of comic pages and extracts
 * single pages into the cache on demand. Opening lists the archive through
 * SevenZipListingExtractor, keeps only rows whose type code marks an image, and builds the page
 * list plus a path-keyed entry map. If listing reports a password is needed, open shows a dialog
 * on the UI thread and blocks its own thread until the dialog's callback, clear or cancel wakes
 * it. Page loads reuse an already-extracted cache file when its entry is flagged, otherwise
 * extract that one entry, and on a password failure ask again and reload the first page. All
 * native calls go through the global Un7Zip listener, which each operation clears before and after
 * use.
 */
package org.test.flashtest.viewer.comic.archive;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.widget.Toast;

import decorder.scapDec.Un7Zip;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import org.dalvero.zippertools.R;
import org.dalvero.zipperplus.photocalendar.b.DelimitedTokenizer;
import org.test.flashtest.archive.ArchiveCallback;
import org.test.flashtest.archive.ArchiveTask;
import org.test.flashtest.archive.SevenZipListingExtractor;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.browser.dialog.DialogHelper;
import org.test.flashtest.browser.dialog.entries.FileEntry;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.FileUtils2;
import org.test.flashtest.util.NumberFormats;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.viewer.comic.CircularList;
import org.test.flashtest.viewer.comic.ComicViewerActivity;
import org.test.flashtest.viewer.comic.ComicViewerFastActivity;

/**
 * Keeps per-archive state that every operation reads and writes; the password, the cancel flag and
 * the entry flags persist across calls until the next listing resets them.
 */
public class ArchivePageSource extends ComicSource {
    private File archiveFile;
    /**
     * Raw pipe-delimited listing rows, filled by the onFiles callback during listArchive and
     * sorted in place there.
     */
    private String[] archiveNames = null;

    /**
     * Progress state written only by the extraction callbacks; entrySize is fixed at 100, so
     * entryProgress reads as a percentage of the current entry.
     */
    private String currentName;
    private long entrySize;
    private long entryProgress;
    private long entryCount;

    private boolean cancelled = false;
    private String password = "";
    /**
     * Set when listing or extraction returns code 20; requestPassword shows a dialog only while
     * this is true and no password is held.
     */
    private boolean passwordRequired = false;
    /**
     * Stops a second password dialog from being scheduled while one is already showing; the
     * dialog's handler resets it in a finally block.
     */
    private AtomicBoolean passwordPending = new AtomicBoolean(false);
    private boolean extracted;
    /**
     * Ordered image paths that define page positions, whereas entries also holds synthetic
     * directory entries, so the two collections differ in size.
     */
    private CircularList<String> pages = new CircularList<String>();
    private HashMap<String, FileEntry> entries = new HashMap<String, FileEntry>();
    private Activity activity;

    /**
     * Constructor
     *
     * @param activity application activity
     */
    public ArchivePageSource(Activity activity, int bufferSize) {
        super();
        this.activity = activity;
        // bufferSize is a field inherited from ComicSource and is not used in this class.
        this.bufferSize = bufferSize;
    }

    /**
     * Open the archive file. This shows password prompt and list the archive
     * file.
     *
     * @param file the archive file to open
     */
    @Override
    public void open(File file) {
        // Lists without a password first; passwordRequired and password decide whether the dialog
        // path below runs.
        this.archiveFile = file;
        listArchive("");
        if (passwordRequired && TextUtils.isEmpty(password)) {
            // wait for the user to complete the password entry
            if (requestPassword(new Runnable() {
                @Override
                public void run() {
                    if (activity != null && !activity.isFinishing()
                            && StringUtils.isNotEmpty(password)) {
                        // Relists with the entered password, which rebuilds pages and entries from
                        // scratch; if the input was empty, the lists stay as the failed first
                        // listing left them.
                        listArchive(password);
                    }
                    // Runs even when the input was empty or the activity is finishing, so the
                    // thread blocked in awaitExtraction always wakes once the dialog answers.
                    notifyWaiters();
                }
            })) {
                // Blocks only when a dialog was actually scheduled; open must therefore run off
                // the UI thread, because the dialog is posted there and cannot appear while that
                // thread waits.
                awaitExtraction();
            }
        }
    }

    /**
     * Clear the data.
     */
    @Override
    public void clear() {
        pages.clear();
        entries.clear();
        // Wakes a thread blocked in open, so clearing while a password prompt is showing does not
        // leave that thread waiting.
        notifyWaiters();
    }

    /**
     * Cancels the extraction.
     */
    @Override
    public void cancel() {
        // The flag is polled by every native callback and by the listing loop, which then stop the
        // native task or skip the remaining rows; notify also releases a waiting open.
        cancelled = true;
        notifyWaiters();
    }

    @Override
    public int getPageCount() {
        return pages.size();
    }

    @Override
    public String getEntryName(int position) {
        // Out-of-range positions, including any position on an empty page list, give null rather
        // than an exception.
        if (position < 0 || position >= pages.size()) {
            return null;
        }
        if (position == 0) {
            FileEntry fe = entries.get(pages.get(0));
            if (fe != null && fe.marked && TextUtils.isEmpty(password)) {
            }
        }
        return pages.get(position);
    }

    /**
     * A page counts as cached only when its entry's hidden flag is set; loadBitmap and getFile set
     * that flag after a successful extraction, and it does not confirm the file is still on disk.
     */
    @Override
    public boolean isPageCached(int position) {
        if (position < 0 || position >= pages.size()) {
            return false;
        }
        String entryName = getEntryName(position);
        if (StringUtils.isNotEmpty(entryName)) {
            FileEntry fe = entries.get(entryName);
            if (fe != null) {
                return fe.hidden;
            }
        }
        return false;
    }

    /**
     * Both neighbour lookups delegate to CircularList, so what lies before the first page or after
     * the last follows that list's own rules.
     */
    @Override
    public String getPrevPage(String name) {
        return pages.next(name);
    }

    @Override
    public String getNextPage(String name) {
        return pages.previous(name);
    }

    @Override
    public int indexOf(String name) {
        return pages.positionOf(name);
    }

    /**
     * Synchronized on this, the same monitor awaitExtraction waits on, so a load cannot run while
     * another thread holds that monitor outside wait.
     */
    @Override
    public synchronized Bitmap loadBitmap(final Context context, String name, DisplayImageOptions option, ImageSize size) {
        Bitmap bm = null;
        final long fileCountOut[] = new long[1];
        final FileEntry entry = entries.get(name);
        if (entry == null) {
            return bm;
        }
        // Fast path: an entry already extracted in this session is decoded straight from its cache
        // file, with no archive access; a deleted cache file falls through to a fresh extraction.
        if (entry.hidden) {
            File outFile = cacheFile(entry.path);
            if (outFile.exists() && outFile.isFile()) {
                extracted = true;
                // outFile exists.
                Uri uri = Uri.fromFile(outFile);
                bm = ImageLoader.getInstance().loadImageSync(uri.toString(), size, option);
                return bm;
            }
        }
        // The entry's fileCount, parsed from the sixth listing field, is passed to extractSelected
        // through this one-element array.
        fileCountOut[0] = entry.fileCount;
        File cacheDir = new File(ArchivePageSource.this.cacheDir);

        SevenZipListingExtractor extractor = new SevenZipListingExtractor();
        extractor.outputDir = cacheDir.getAbsolutePath();
        try {
            // Each load opens the archive again, so extraction cost is paid per uncached page.
            if (!extractor.openArchive(archiveFile.getAbsolutePath())) {
                ErrorLogger.logMessage("Zipper", "7Zip 파일 압축해제 실패");
                return null;
            }
            // Uses whatever password is currently held, which may be the empty string when none
            // was ever entered.
            extractor.password = password;
            this.entryCount = 0;
            // Un7Zip keeps one global listener; clearing first keeps callbacks from an earlier
            // listing or load from reaching this one.
            Un7Zip.clearListener();
            Un7Zip.addListener(new ArchiveCallback() {

                @Override
                public void onFile(String name) {
                    currentName = name;
                    entrySize = 100;
                    entryCount++;
                    entryProgress = 0;
                    // Cancellation is polled on every file, message and progress callback, so a
                    // cancel takes effect at the next callback and not at once.
                    if (cancelled) {
                        Un7Zip.cancelTask();
                    }
                }

                @Override
                public void onMessage(String msg) {
                    entryProgress = entrySize;
                    if (cancelled) {
                        Un7Zip.cancelTask();
                    }
                }

                @Override
                public void onProgress(int percent) {
                    entryProgress = percent;
                    if (cancelled) {
                        Un7Zip.cancelTask();
                    }
                }

                @Override
                public void onError(int code) {
                }

                @Override
                public void onFiles(String[] files) {
                }
            });
            int result = extractor.extractSelected(fileCountOut, ArchiveTask.MODE_CURRENT, "");
            // Result 0 still needs the cache file to exist; otherwise bm stays null and the entry
            // remains unflagged.
            if (result == 0) {
                File outFile = cacheFile(entry.path);
                if (outFile.exists() && outFile.isFile()) {
                    extracted = true;
                    // outFile exists.
                    Uri uri = Uri.fromFile(outFile);
                    bm = ImageLoader.getInstance().loadImageSync(uri.toString(), size, option);
                    entry.hidden = true;
                }
            } else {
                extracted = false;
                // Code 20 is treated as a password request: the held password is dropped so
                // requestPassword will agree to show a dialog, and null is returned for this page.
                if (20 == result) {//비번입력필요
                    ErrorLogger.logMessage("Zipper", "Enter Password:");
                    extractor.setCancelled(true);
                    this.passwordRequired = true;
                    this.password = "";
                    if (!activity.isFinishing()) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The prompt is skipped when no pages are listed, since the
                                // follow-up reload targets page 0.
                                if (!activity.isFinishing() && getPageCount() != 0) {
                                    ArchivePageSource.this.requestPassword(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (activity != null && !activity.isFinishing()) {
                                                // After a new password, the first page is reloaded
                                                // through whichever viewer activity owns this
                                                // source; other activity types get only the stored
                                                // password.
                                                if (activity instanceof ComicViewerActivity) {
                                                    ((ComicViewerActivity) activity).requestImageLoad(getEntryName(0));
                                                } else if (activity instanceof ComicViewerFastActivity) {
                                                    ((ComicViewerFastActivity) activity).goToPage(0);
                                                }
                                            }
                                        }
                                    });
                                }
                            }
                        });
                    }
                    bm = null;
                } else if (255 == result) {
                    extracted = true;
                    File outFile = cacheFile(entry.path);
                    if (outFile.exists() && outFile.isFile()) {
                        extracted = true;
                        // outFile exists.
                        Uri uri = Uri.fromFile(outFile);
                        bm = ImageLoader.getInstance().loadImageSync(uri.toString(), size, option);
                        entry.hidden = true;
                    }
                } else {
                    // Any other failure drops the password, so the next failure reporting code 20
                    // can prompt again.
                    this.password = "";
                    bm = null;
                }
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        } finally {
            // Always detaches the listener and stops the native task, even after success or an
            // exception, so no stale callback touches this object later.
            try {
                Un7Zip.clearListener();
                Un7Zip.cancelTask();
            } catch (Exception e) {
            }
        }
        return bm;
    }

    /**
     * Works like loadBitmap but hands back the extracted cache File instead of decoding it; the
     * steps, result codes and password handling match, and null means no file was produced.
     */
    @Override
    public File getFile(final Context context, String name) {
        final long fileCountOut[] = new long[1];
        final FileEntry entry = entries.get(name);
        if (entry == null) {
            return null;
        }
        // Reuses a cache file already produced in this session without reopening the archive.
        if (entry.hidden) {
            File outFile = cacheFile(entry.path);
            if (outFile.exists() && outFile.isFile()) {
                extracted = true;
                // outFile exists.
                return outFile;
            }
        }
        fileCountOut[0] = entry.fileCount;

        File cacheDir = new File(ArchivePageSource.this.cacheDir);
        SevenZipListingExtractor extractor = new SevenZipListingExtractor();
        extractor.outputDir = cacheDir.getAbsolutePath();
        try {
            if (!extractor.openArchive(archiveFile.getAbsolutePath())) {
                ErrorLogger.logMessage("Zipper", "7Zip 파일 압축해제 실패");
                return null;
            }
            extractor.password = password;
            this.entryCount = 0;
            Un7Zip.clearListener();
            Un7Zip.addListener(new ArchiveCallback() {

                @Override
                public void onFile(String name) {
                    currentName = name;
                    entrySize = 100;
                    entryCount++;
                    entryProgress = 0;
                    if (cancelled) {
                        Un7Zip.cancelTask();
                    }
                }

                @Override
                public void onMessage(String msg) {
                    entryProgress = entrySize;
                    if (cancelled) {
                        Un7Zip.cancelTask();
                    }
                }

                @Override
                public void onProgress(int percent) {
                    entryProgress = percent;
                    if (cancelled) {
                        Un7Zip.cancelTask();
                    }
                }

                @Override
                public void onError(int code) {
                }

                @Override
                public void onFiles(String[] files) {
                }
            });
            int result = extractor.extractSelected(fileCountOut, ArchiveTask.MODE_CURRENT, "");
            // Returns from inside try, but the finally block still clears the listener and stops
            // the task before the caller gets the file.
            if (result == 0) {
                File outFile = cacheFile(entry.path);
                if (outFile.exists() && outFile.isFile()) {
                    extracted = true;
                    entry.hidden = true;
                    return outFile;
                }
            } else {
                extracted = false;
                // Unlike loadBitmap there is no bm to reset here; the code 20 branch falls through
                // to the final null return.
                if (20 == result) {//비번입력필요
                    ErrorLogger.logMessage("Zipper", "Enter Password:");
                    extractor.setCancelled(true);
                    this.passwordRequired = true;
                    this.password = "";
                    if (!activity.isFinishing()) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!activity.isFinishing() && getPageCount() != 0) {
                                    ArchivePageSource.this.requestPassword(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (activity != null && !activity.isFinishing()) {
                                                if (activity instanceof ComicViewerActivity) {
                                                    ((ComicViewerActivity) activity).requestImageLoad(getEntryName(0));
                                                } else if (activity instanceof ComicViewerFastActivity) {
                                                    ((ComicViewerFastActivity) activity).goToPage(0);
                                                }
                                            }
                                        }
                                    });
                                }
                            }
                        });
                    }
                } else if (255 == result) {
                    extracted = true;
                    File outFile = cacheFile(entry.path);
                    if (outFile.exists() && outFile.isFile()) {
                        extracted = true;
                        entry.hidden = true;
                        return outFile;
                    }
                } else {
                    // Any other failure drops the password and ends in the null return.
                    this.password = "";
                }
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        } finally {
            try {
                Un7Zip.clearListener();
                Un7Zip.cancelTask();
            } catch (Exception e) {
            }
        }
        return null;
    }

    /**
     * Rebuilds pages and entries from a fresh listing; everything is cleared first, so a failed
     * listing leaves both empty and only passwordRequired tells why.
     */
    private void listArchive(String password) {
        FileEntry fe;
        entries.clear();
        pages.clear();
        this.passwordRequired = false;
        archiveNames = null;
        ArrayList<String> tmps = new ArrayList<String>();
        ArrayList<String> tmpNames = new ArrayList<String>();

        SevenZipListingExtractor extractor = new SevenZipListingExtractor();
        // Listing writes nothing, yet the extractor still needs an output directory, so the
        // archive's own folder is used.
        extractor.outputDir = archiveFile.getParentFile().getAbsolutePath();
        if (StringUtils.isNotEmpty(password)) {
            extractor.password = password;
        }
        try {
            if (!extractor.openArchive(archiveFile.getAbsolutePath())) {
                ErrorLogger.logMessage("Zipper", "7Zip 파일 목록 조회 실패");
                return;
            }
            Un7Zip.clearListener();
            Un7Zip.addListener(new ArchiveCallback() {

                @Override
                public void onFile(String name) {
                }

                @Override
                public void onMessage(String msg) {
                }

                @Override
                public void onProgress(int percent) {
                }

                @Override
                public void onError(int code) {
                }

                @Override
                public void onFiles(String[] files) {
                    // Only this callback matters for listing; it keeps the raw rows for parsing
                    // after the native call returns.
                    archiveNames = files;
                    if (cancelled) {
                        Un7Zip.cancelTask();
                    }
                }
            });
            int result = -1;
            if (StringUtils.isNotEmpty(extractor.password)) {
                result = extractor.listWithPassword(ArchiveTask.MODE_CURRENT, extractor.password);
            } else {
                result = extractor.list(ArchiveTask.MODE_CURRENT);
            }
            // Any nonzero result returns before parsing, so pages stay empty; code 20 additionally
            // marks that a password is needed.
            if (result != 0) {
                if (20 == result) {//비번입력필요
                    this.passwordRequired = true;
                }
                ErrorLogger.logMessage("Zipper", "Failed to List (7zip)");
                return;
            }
        } catch (Exception e) {
            // An exception is only logged, and parsing then continues with any rows onFiles
            // already delivered.
            ErrorLogger.logException(e);
        } finally {
            try {
                Un7Zip.clearListener();
                Un7Zip.cancelTask();
            } catch (Exception e) {
            }
        }

        if (this.archiveNames != null) {
            int i, j;
            //Sort
            String tempStr = "";
            // Swap sort into descending order: for rows "a" and "b", "a".compareTo("b") is
            // negative, so they swap to "b","a". The listener's sort below may reorder the pages
            // again.
            for (i = 0; i < archiveNames.length; i++) {
                for (j = i + 1; j < archiveNames.length; j++) {
                    if (archiveNames[i].compareTo(archiveNames[j]) < 0) {
                        tempStr = archiveNames[i];
                        archiveNames[i] = archiveNames[j];
                        archiveNames[j] = tempStr;
                    }
                }
            }
            ArrayList<File> im_da = new ArrayList<File>();
            boolean isImg = false;
            for (i = 0; i < this.archiveNames.length; i++) {
                if (cancelled) {
                    break;
                }
                String buf = this.archiveNames[i];
                if (buf == null || buf.length() == 0) {
                    continue;
                }
                fe = new FileEntry();
                // Each row is name|usedSize|totalSize|attr|summary|fileCount, read by position;
                // missing trailing fields keep their defaults, and extra fields are ignored.
                DelimitedTokenizer tk = new DelimitedTokenizer(buf, "|");
                int pos = 0;
                while (tk.hasMore()) {
                    String value = tk.nextToken();
                    switch (pos) {
                        case 0:
                            int fExtension = FileUtils2.getFileTypeCodeOfName(value);
                            // Only type codes whose high nibble equals 0x10 are taken as images;
                            // any other row is parsed but then skipped at the isImg check.
                            if ((fExtension & 0xf0) == 0x10) {
                                fe.setPath(value);
                                isImg = true;
                            } else {
                                isImg = false;
                            }
                            break;
                        case 1:
                            // Number fields that fail to parse become zero rather than throwing.
                            fe.usedSize = NumberFormats.parseLongOrZero(value);
                            break;
                        case 2:
                            fe.totalSize = NumberFormats.parseLongOrZero(value);
                            fe.label = Formatter.formatFileSize(activity, fe.totalSize);
                            break;
                        case 3:
                            int attr = NumberFormats.parseIntOrZero(value);
                            // Attribute 1 marks a directory, and its path gets a trailing slash so
                            // it matches the directory keys built below.
                            if (attr == 1) {
                                fe.directory = true;
                                if (!fe.path.endsWith("/")) {
                                    fe.path = fe.path + "/";
                                }
                            } else {
                                fe.directory = false;
                            }
                            break;
                        case 4:
                            fe.summary = value;
                            break;
                        case 5:
                            fe.fileCount = NumberFormats.parseIntOrZero(value);
                            break;
                        default:
                            break;
                    }
                    pos++;
                }

                if (isImg == false) {
                    continue;
                }

                //디렉토리 계층 구조 정보 담기
                tmps.clear();
                // Walks up from the image path, collecting ancestor directories until one already
                // recorded is met. For "a/b/c.jpg" the walk gives "a/b/" then "a/", stops on the
                // empty parent, and the reverse loop inserts "a/" before "a/b/".
                String pf = parentPath(fe.path);
                while (pf != null && pf.length() > 0) {
                    String p = pf + "/";
                    if (tmpNames.contains(p)) {
                        break;
                    }
                    tmps.add(p);
                    pf = parentPath(p);
                }
                if (tmps.size() > 0) {
                    for (j = tmps.size() - 1; j >= 0; j--) {
                        // Synthetic directory entries share the entries map with pages but are
                        // never added to pages.
                        FileEntry dirEntry = new FileEntry(true, tmps.get(j), "");
                        entries.put(dirEntry.path, dirEntry);
                        tmpNames.add(tmps.get(j));
                    }
                }


                im_da.add(new File(fe.path));
                entries.put(fe.path, fe);
                tmpNames.add(fe.path);
            }

            // Pages are filled only if the listing was not cancelled, so a cancelled open leaves
            // no pages even though entries may be partly filled.
            if (!cancelled) {
                // listener is an inherited hook that may reorder the collected image files before
                // they become page order.
                if (listener != null) {
                    listener.sort(im_da);
                }

                if (!cancelled) {//콜백 내부에서 cancel되었을 수 있으므로 한번 더 체크
                    //페이지 저장
                    for (i = 0; i < im_da.size(); i++) {
                        pages.add(im_da.get(i).getPath());
                    }
                }
            }
        }
    }

    /**
     * Blocks until {@link #notifyWaiters()} is called.
     */
    private void awaitExtraction() {
        // Waits on this object's monitor, which lets loadBitmap run while open is waiting; an
        // interrupt is only logged and ends the wait early.
        synchronized (this) {
            try {
                this.wait();
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }
        }
    }

    private void notifyWaiters() {
        synchronized (this) {
            try {
                // notify wakes at most one waiting thread; with nobody waiting, as after a clear
                // or cancel outside open, the call has no effect.
                this.notify();
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }
        }
    }

    /**
     * Returns the parent of a slash-separated path, dropping one trailing separator first. "a/b/"
     * becomes "a/b" and then "a"; "c.jpg" with no separator gives "", which ends the ancestor walk
     * in listArchive.
     */
    private String parentPath(String path) {
        if (path.endsWith(File.separator)) {
            path = path.substring(0, path.length() - 1);
        }
        int pindex = path.lastIndexOf(File.separator);
        if (pindex != -1 && pindex != (path.length() - 1)) {
            path = path.substring(0, pindex);
        } else {
            path = "";
        }
        return path;
    }

    /**
     * Shows the password-entry dialog
     *
     * @param done the optional callback
     * @return true if the dialog was scheduled, false otherwise
     */
    private boolean requestPassword(final Runnable done) {
        // Returns false, scheduling nothing and leaving done unrun, when a dialog is already
        // pending, no password is needed, or one is already held; open relies on that false to
        // skip blocking.
        if (passwordPending.get() || !passwordRequired || !TextUtils.isEmpty(password)) {
            return false;
        }
        // Marked pending before posting, so a second call made before the UI thread runs the
        // dialog is refused.
        passwordPending.set(true);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // If the activity is finishing, the dialog is never shown, so passwordPending
                // stays set and done is never called.
                if (activity == null || activity.isFinishing()) {
                    return;
                }

                DialogHelper.showTextInputDialog(activity, activity.getString(R.string.title_inputpassword), activity.getString(R.string.msg_inputpassword),
                        "", "", true, new TaskWithExtras() {
                    @Override
                    public void run(Object data) {
                        onPasswordEntered((String) data);
                    }

                    public void onPasswordEntered(String input) {
                        try {
                            // Empty input stores an empty password and shows the prompt again as a
                            // toast; done still runs, and open's callback then skips relisting.
                            if (TextUtils.isEmpty(input)) {
                                password = "";
                                ToastUtil.showToastWithDuration(activity, activity.getString(R.string.msg_inputpassword), Toast.LENGTH_SHORT);
                            } else {
                                password = input;
                            }
                        } catch (Exception e) {
                            ErrorLogger.logException(e);
                            return;
                        } finally {
                            // The finally block clears the pending flag and runs done even after a
                            // logged exception, so a caller blocked in open is still woken.
                            passwordPending.set(false);
                            if (done != null) {
                                done.run();
                            }
                        }
                    }
                });
            }
        });
        return true;
    }


}
