/*
 * Serves comic pages out of a zip archive read with zip4j. open walks the archive's headers and
 * keeps the entries whose file type code passes the filter, storing a PageEntry for each, keyed by
 * the absolute path of its name. It then lets the listener sort the names and fills the circular
 * page list the viewers navigate. loadBitmap and getFile extract a page on demand into its own
 * cache file and reuse that file while it exists. A wrong-password failure during extraction
 * clears the password and prompts the user on the UI thread; a non-empty answer restarts loading
 * at the first page.
 */
package org.test.flashtest.viewer.comic.archive;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.exception.ZipExceptionConstants;
import net.lingala.zip4j.io.ZipInputStream;
import net.lingala.zip4j.model.FileHeader;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import org.dalvero.zippertools.R;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.browser.dialog.DialogHelper;
import org.test.flashtest.settings.AppSettings;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.FileUtils2;
import org.test.flashtest.viewer.comic.CircularList;
import org.test.flashtest.viewer.comic.ComicViewerActivity;
import org.test.flashtest.viewer.comic.ComicViewerFastActivity;

public class ZipPageSource extends ComicSource {

    /**
     * Size of the input stream buffer and of copyBuffer, which are used when extracting an entry.
     */
    private final int bufferSize2 = 4096;
    private ZipFile archive;
    private CircularList<String> pages;
    private HashMap<String, PageEntry> pageEntries;
    /**
     * Records whether the last cache lookup or extraction produced a file; a failed extraction
     * clears it.
     */
    private boolean extracted;
    /**
     * Empty means no password has been entered. It is handed to each encrypted entry before that
     * entry is extracted.
     */
    private String password = "";

    private byte[] copyBuffer = null;
    private byte[] entryBuffer = null;

    private Activity activity;
    /**
     * Set by cancel(). It is checked between headers and again before and after sorting, so a
     * cancel during the header scan or the sort leaves the page list empty.
     */
    private boolean cancelled = false;

    /**
     * Keeps password dialogs from stacking: it is set when one opens and cleared when its callback
     * ends.
     */
    private AtomicBoolean passwordPrompted = new AtomicBoolean(false);

    public ZipPageSource(Activity activity, int bufferSize) {
        this.activity = activity;
        this.bufferSize = bufferSize;
        pages = new CircularList<String>();
        pageEntries = new HashMap<String, PageEntry>();
        copyBuffer = new byte[bufferSize2];
        entryBuffer = new byte[bufferSize2];
    }

    @Override
    public void open(File file) {
        try {
            // Both collections are cleared first, so a failed or cancelled open leaves no pages
            // from an earlier archive.
            pages.clear();
            pageEntries.clear();
            if (file.exists() && file.isFile()) {
                archive = new ZipFile(file);
                // The charset from settings decodes entry names, and those names become the page
                // keys below.
                archive.setFileNameCharset(AppSettings.getInstance().charset);
                if (archive.isEncrypted()) {
                }

                // get list of file
                try {
                    String fileName;
                    File temp;
                    ArrayList<File> files = new ArrayList<File>();
                    List<FileHeader> zipentries = archive.getFileHeaders();
                    for (int i = 0; i < zipentries.size(); i++) {
                        if (cancelled) {
                            break;
                        }
                        FileHeader zipEntry = zipentries.get(i);
                        fileName = zipEntry.getFileName();
                        if (fileName != null && fileName.length() > 0) {
                            // keep entries of the image file type group
                            if ((FileUtils2.getFileTypeCodeOfName(fileName) & 0xf0) == 16) {
                                // getAbsolutePath resolves the entry name against the process
                                // working directory. That string is both the map key and the page
                                // name, so getEntryName results can be passed straight back to
                                // loadBitmap and getFile. A repeated name replaces the earlier map
                                // entry, while the list holds it twice.
                                temp = new File(fileName);
                                files.add(temp);
                                pageEntries.put(temp.getAbsolutePath(), new PageEntry(zipEntry));
                            }
                        }
                    }
                    if (!cancelled) {
                        if (listener != null) {
                            // The listener may reorder the list in place; page order is whatever
                            // it leaves.
                            listener.sort(files);
                        }
                        if (!cancelled) {
                            for (int i = 0; i < files.size(); i++) {
                                pages.add(files.get(i).getAbsolutePath());
                            }
                        }
                    }
                } catch (Exception e3) {
                    ErrorLogger.log(e3);
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    @Override
    public void clear() {
        try {
            pages.clear();
            pageEntries.clear();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public int getPageCount() {
        return pages.size();
    }

    @Override
    public String getEntryName(int i) {
        // An out-of-range index, including any index on an empty list, gives null instead of
        // throwing.
        return (i >= 0 && i < pages.size()) ? pages.get(i) : null;
    }

    @Override
    public boolean isPageCached(int index) {
        if (index >= 0 && index < pages.size()) {
            String logicalName = getEntryName(index);
            if (StringUtils.isNotEmpty(logicalName)) {
                PageEntry entry = pageEntries.get(logicalName);
                // This only reads entry.cached; it does not check that the cache file still exists.
                if (entry != null && entry.cached) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public String getPrevPage(String page) {
        // Like the other sources: the viewers turn forward through getPrevPage.
        return pages.next(page);
    }

    @Override
    public String getNextPage(String page) {
        return pages.previous(page);
    }

    /**
     * Synchronized, so two calls to this method never use copyBuffer at the same time.
     */
    @Override
    public synchronized Bitmap loadBitmap(Context context, String logicalName, DisplayImageOptions options, ImageSize targetSize) {
        // Lookup keys are the absolute-path names produced by open; any other name returns null.
        PageEntry entry = pageEntries.get(logicalName);
        if (entry == null) {
            return null;
        }
        Bitmap bmp = null;
        // An earlier extraction is reused while its file exists. Otherwise entry.cached is cleared and
        // the entry is extracted again.
        if (entry.cached && !TextUtils.isEmpty(entry.cacheName)) {
            File cache = cacheFile(entry.cacheName);
            if (cache.exists() && cache.isFile()) {
                extracted = true;
                Uri uri = Uri.fromFile(cache);
                // Load image and decode it to Bitmap
                ImageLoader imageLoader = ImageLoader.getInstance();
                // ImageLoader decodes the cached file through its file URI, with the caller's
                // target size and options.
                bmp = imageLoader.loadImageSync(uri.toString(), targetSize, options);
                return bmp;
            } else {
                entry.cached = false;
            }
        }
        // For a directory entry nothing is extracted and null is returned.
        if (entry.header.isDirectory()) {
            return null;
        }
        // For an encrypted entry, the current password is passed on before reading. It stays empty
        // until the user enters one.
        if (entry.header.isEncrypted()) {
            entry.header.setPassword(password.toCharArray());
        }

        // The name is "Temp_" plus the current milliseconds and a random UUID, so each extraction
        // gets its own file.
        entry.cacheName = "Temp_" + System.currentTimeMillis() + "_" + UUID.randomUUID().toString();
        // extractEntry returns null on failure. The check below then leaves cached false, so the
        // next call tries again under a new name.
        File cache = extractEntry(entry, entry.cacheName);
        if (cache != null && cache.exists() && cache.isFile()) {
            Uri uri = Uri.fromFile(cache);
            // Load image and decode it to Bitmap
            ImageLoader imageLoader = ImageLoader.getInstance();
            bmp = imageLoader.loadImageSync(uri.toString(), targetSize, options);
            // cached is set once the file is confirmed, whatever the decode returned.
            entry.cached = true;
            return bmp;
        }
        return null;
    }

    /**
     * Follows the same lookup, reuse and extraction steps as loadBitmap, but returns the cache
     * file itself instead of a decoded bitmap.
     */
    @Override
    public File getFile(Context context, String logicalName) {
        PageEntry entry = pageEntries.get(logicalName);
        if (entry == null) {
            return null;
        }
        if (entry.cached && !TextUtils.isEmpty(entry.cacheName)) {
            File cache = cacheFile(entry.cacheName);
            if (cache.exists() && cache.isFile()) {
                extracted = true;
                return cache;
            } else {
                entry.cached = false;
            }
        }
        if (entry.header.isDirectory()) {
            return null;
        }
        if (entry.header.isEncrypted()) {
            entry.header.setPassword(password.toCharArray());
        }

        entry.cacheName = "Temp_" + System.currentTimeMillis() + "_" + UUID.randomUUID().toString();
        File cache = extractEntry(entry, entry.cacheName);
        if (cache != null && cache.exists() && cache.isFile()) {
            entry.cached = true;
            return cache;
        }
        return null;
    }

    /**
     * Copies the entry into cacheFile(file) in 4096-byte chunks. When the copy fails, a partly
     * written file is deleted and null is returned.
     */
    private File extractEntry(PageEntry entry, String file) {
        BufferedInputStream in = null;
        FileOutputStream out = null;
        File outfile = null;
        try {
            ZipInputStream zip = archive.getInputStream(entry.header);
            in = new BufferedInputStream(zip, bufferSize2);
            outfile = cacheFile(file);
            out = new FileOutputStream(outfile);
            int read = 0;
            // Continue the reading and writing until all bytes are read
            while ((read = in.read(copyBuffer)) != -1) {
                out.write(copyBuffer, 0, read);
            }
            out.flush();
            in.close();
            extracted = true;
        } catch (Exception e) {
            // Any failure, including one while opening the stream or the output file, lands here.
            // The partial output is deleted and null is returned.
            extracted = false;
            if (outfile != null) {
                outfile.delete();
                outfile = null;
            }
            ErrorLogger.log(e);
            // error code 5: ask the user for the password again
            if (e instanceof ZipException && ((ZipException) e).getCode() == ZipExceptionConstants.WRONG_PASSWORD) {
                // Clearing the password lets showPasswordDialog open, since it only prompts while
                // the password is empty.
                password = "";
                if (!activity.isFinishing()) {
                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // Checked again because the activity can start finishing between
                            // posting and running.
                            if (!activity.isFinishing()) {
                                showPasswordDialog();
                            }
                        }
                    });
                }
            }
        } finally {
            // The streams are closed here on every path; out is closed only here.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    ErrorLogger.log(e);
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    ErrorLogger.log(e);
                }
            }
        }
        return outfile;
    }

    /**
     * At most one prompt is open at a time, since passwordPrompted stays set until the dialog
     * callback finishes. No prompt appears with no pages, when archive.isEncrypted() is false, or when a
     * password is already set.
     */
    private void showPasswordDialog() {
        // With no pages there is nothing to reload after the answer, and a set flag means a dialog
        // is already showing.
        if (getPageCount() == 0 || passwordPrompted.get()) {
            return;
        }
        try {
            if (archive.isEncrypted()) {
                if (TextUtils.isEmpty(this.password)) {
                    passwordPrompted.set(true);
                    DialogHelper.showTextInputDialog(activity, activity.getString(R.string.title_inputpassword), activity.getString(R.string.msg_inputpassword), "",
                            "", true, new TaskWithExtras<String>() {

                                @Override
                                public void run(String param) {
                                    try {
                                        // An empty answer keeps the password empty and only shows
                                        // the prompt text as a toast, so the next wrong-password
                                        // failure prompts again.
                                        if (TextUtils.isEmpty(param)) {
                                            password = "";
                                            ToastUtil.showToastWithDuration(activity, activity.getString(R.string.msg_inputpassword), Toast.LENGTH_SHORT);
                                        } else {
                                            password = param;
                                            // The retry depends on the host activity's type: one
                                            // viewer reloads the first page by name, the other
                                            // jumps to page 0. Any other activity only keeps the
                                            // password for later extractions.
                                            if (activity instanceof ComicViewerActivity) {
                                                ((ComicViewerActivity) activity).requestImageLoad(getEntryName(0));
                                            } else if (activity instanceof ComicViewerFastActivity) {
                                                ((ComicViewerFastActivity) activity).goToPage(0);
                                            }
                                        }
                                    } catch (Exception e) {
                                        ErrorLogger.log(e);
                                    } finally {
                                        // Cleared in finally, so an exception in the callback
                                        // cannot block later prompts.
                                        passwordPrompted.set(false);
                                    }
                                }
                            });
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    @Override
    public int indexOf(String logicalName) {
        return pages.positionOf(logicalName);
    }

    /**
     * A page's zip entry, with the cache file it was extracted to: cached is set once the file holds
     * the page, cacheName is the file's name under the cache folder.
     */
    private static class PageEntry {
        final FileHeader header;
        boolean cached;
        String cacheName;

        PageEntry(FileHeader header) {
            this.header = header;
        }
    }
}
