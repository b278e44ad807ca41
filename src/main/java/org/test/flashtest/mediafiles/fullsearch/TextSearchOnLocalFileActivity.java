/*
 * Runs a text search over local files and lists each matching line with its file and line number.
 * onCreate reads the search options from the launching intent, compiles the keyword into the
 * shared pattern and starts SearchTask. The task walks folders breadth-first, reads each file line
 * by line in a detected or given charset, and collects hits in its own list. When it ends, it
 * sorts the hits and copies them into the adapter's list. A tap opens the file in
 * LargeTextFileViewer at the hit line, a long press offers a details dialog, and a wake lock is
 * held while the search runs.
 */
package org.test.flashtest.mediafiles.fullsearch;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.Queue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.dalvero.zippertools.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.browser.dialog.DialogHelper;
import org.test.flashtest.browser.dialog.details.DetailItem;
import org.test.flashtest.browser.dialog.details.FileDetailsDialog;
import org.test.flashtest.browser.stringsearch.FileLineEntry;
import org.test.flashtest.browser.stringsearch.GrepView;
import org.test.flashtest.browser.stringsearch.GrepView.GrepAdapter;
import org.test.flashtest.browser.stringsearch.GrepView.GrepCallback;
import org.test.flashtest.browser.stringsearch.LargeTextFileViewer;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;
import org.test.flashtest.mediafiles.fullsearch.searchmodule.FullSearchService.ExtraKey;
import org.test.flashtest.mediafiles.fullsearch.searchmodule.FullSearchService.SearchCommand;
import org.test.flashtest.mediafiles.fullsearch.searchmodule.FullSearchService.SearchWork;
import org.test.flashtest.settings.AppSettings;
import org.test.flashtest.systeminfo.DeviceInfo;
import org.test.flashtest.util.ActivityUtils;
import org.test.flashtest.util.CharsetDetector;
import org.test.flashtest.util.CommonTask2;
import org.test.flashtest.util.DeviceUtil;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.FileUtils2;
import org.test.flashtest.util.NumberFormats;
import org.test.flashtest.util.ProgressDialogs;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ThemeUtils;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.ViewUtil;

/**
 * deprecated<br>
 * {@link TextSearchOnLocalFileActivity}<br>
 * 텍스트 파일들을 검색하여 파일 명과 라인 번호를 보여준다.
 *
 */
@Deprecated
public class TextSearchOnLocalFileActivity extends AppCompatActivity implements GrepCallback {

    /**
     * These three display values are handed to the adapter with the pattern in setSearchParams, so
     * rows are drawn with this size and colour and matches get the highlight colour.
     */
    public int textSize = 16;
    public int highlightColor = Color.YELLOW;
    public int textColor = Color.BLACK;
    /** ui 변경을 위한 시간 간격 */
    private long progressIntervalMs = 1000;
    /**
     * Picks the wake lock type in acquireWakeLock: true keeps the screen on with FULL_WAKE_LOCK,
     * false uses PARTIAL_WAKE_LOCK.
     */
    private boolean keepScreenOn = true;
    public final String wakeLockTag = "zipper:TextSearchOnLocalFileActivity";
    private PowerManager.WakeLock wakeLock = null;
    /**
     * Spinner for the file-details load only. While it is non-null, showFileDetails ignores new
     * requests, so only one details load runs at a time.
     */
    private ProgressDialog progressDialog = null;
    /**
     * Time of the last progress publish. searchFile updates it and it carries over from file to
     * file, so the throttle applies to the whole search.
     */
    private long lastProgressTime = 0;

    /**
     * List shown by the adapter. It is only cleared or refilled from the task's UI callbacks;
     * search hits go into SearchTask.matches first.
     */
    private ArrayList<FileLineEntry> results;
    private GrepAdapter adapter;
    private GrepView resultView;
    private SearchTask searchTask;
    /**
     * Compiled once in onCreate, then read by searchFile for matching and by the adapter for
     * highlighting.
     */
    private Pattern pattern;
    private SearchWork searchOptions = null;
    /**
     * Set by startSearch to the DCIM/.thumbnails folder under the chosen root. searchDirectory
     * skips folders whose path contains it.
     */
    private String thumbnailPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.text_search_on_localfile_activity);
        setTitle(R.string.string_search);

        // Missing extras take defaults: subfolders included, all storage searched, plain text (no
        // regex), case ignored, and the extension filter applied.
        Intent intent = getIntent();
        if (intent != null) {
            String keyword = intent.getStringExtra(ExtraKey.SEARCH_WORD.getValue());
            String targetFolder = intent.getStringExtra(ExtraKey.TARGET_FOLDER.getValue());
            boolean includeSubfolder = intent.getBooleanExtra(ExtraKey.INCLUDE_SUBFOLDER.getValue(), true);
            boolean allStorage = intent.getBooleanExtra(ExtraKey.ALL_STORAGE_SEARCH.getValue(), true);
            boolean useRegex = intent.getBooleanExtra(ExtraKey.USE_REGULAR_EXP.getValue(), false);
            boolean ignoreCase = intent.getBooleanExtra(ExtraKey.IGNORE_CASE.getValue(), true);
            boolean allFileExt = intent.getBooleanExtra(ExtraKey.ALL_FILE_EXT.getValue(), false);
            ArrayList<String> fileExts = intent.getStringArrayListExtra(ExtraKey.FILE_EXTS.getValue());

            String charset = intent.getStringExtra(ExtraKey.CHARSET_TEXTOPEN.getValue());
            searchOptions = SearchWork.createTextSearch(SearchCommand.TEXT_SEARCH, keyword, targetFolder, includeSubfolder, allStorage, useRegex, ignoreCase, allFileExt, fileExts, charset);
        }

        // With no options (no intent) or unreadable external storage, the activity closes before
        // any view setup.
        if (searchOptions == null || !FileUtils2.isExternalStorageReadable()) {
            finish();
        } else {

            resultView = (GrepView)findViewById(R.id.DicView01);
            ViewUtil.setViewSelector(resultView, this);
            results = new ArrayList<FileLineEntry>();
            // The adapter is given the results list itself, so a later clear or addAll plus
            // notifyDataSetChanged is enough to refresh the view.
            adapter = new GrepAdapter(this, R.layout.string_search_list_row, R.id.DicView01, results);
            resultView.setAdapter(adapter);
            resultView.setCallback(this);

            String query = searchOptions.keyword;

            if (StringUtils.isNotEmpty(query)) {
                String title = "\"" + query + "\"";
                setTitle(title + " - " + getString(R.string.string_search));

                String key = query;
                // Plain-text searches are escaped so every character matches literally; for
                // example "a.b" becomes "a\.b" and no longer matches "axb".
                if (searchOptions.useRegex == false) {
                    key = escapeRegex(key);
                }
                // Case-insensitive search adds UNICODE_CASE so letters outside ASCII also fold.
                // Each line is matched on its own, so MULTILINE only changes how ^ and $ behave
                // within that line.
                if (searchOptions.ignoreCase) {
                    try {
                        pattern = Pattern.compile(key, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.MULTILINE);
                    } catch (PatternSyntaxException e) {
                        ErrorLogger.log(e);
                        key = wildcardToRegex(key);
                        try {
                            pattern = Pattern.compile(key, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.MULTILINE);
                        } catch (PatternSyntaxException e1) {
                            ErrorLogger.log(e1);
                            // If the retry also fails, its message is shown as a toast and the
                            // activity closes without starting a search.
                            if (e1 != null && e1.getMessage() != null) {
                                ToastUtil.showToastWithDuration(this, e1.getMessage(), Toast.LENGTH_SHORT);

                                finish();
                                return;
                            }
                        }
                    }
                } else {
                    // Case-sensitive search compiles with no flags and uses the same wildcard
                    // fallback as the branch above.
                    try {
                        pattern = Pattern.compile(key);
                    } catch (PatternSyntaxException e) {
                        ErrorLogger.log(e);
                        key = wildcardToRegex(key);
                        try {
                            pattern = Pattern.compile(key);
                        } catch (PatternSyntaxException e1) {
                            ErrorLogger.log(e1);
                            if (e1 != null && e1.getMessage() != null) {
                                ToastUtil.showToastWithDuration(this, e1.getMessage(), Toast.LENGTH_SHORT);

                                finish();
                                return;
                            }
                        }
                    }
                }

                adapter.setSearchParams(pattern, textColor, highlightColor, textSize);

                searchTask = new SearchTask();
                // The original keyword is the task's only parameter; doSearch reads it as args[0].
                searchTask.startTask(new String[] {query});
            } else {
                // An empty keyword gives nothing to search, so the activity closes.
                finish();
            }
        }

    }

    @Override
    public void onBackPressed() {
        // Stops the search before leaving, so the task no longer uses this activity. Errors are
        // only logged, so going back still works.
        try {
            if (searchTask != null)
                searchTask.stopTask();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        try {
            // If the normal back handling throws, finish() still closes the activity.
            super.onBackPressed();
        } catch (Exception e) {
            ErrorLogger.log(e);
            finish();
        }
    }

    /**
     * Prefixes each character found in SPECIAL_REGEX_CHARS with a backslash and copies the rest
     * unchanged. For example "1+1?" becomes "1\+1\?".
     */
    private String escapeRegex(String text) {
        StringBuilder nonRegex = new StringBuilder();
        String SPECIAL_REGEX_CHARS = ".^$[]{}*+?|()\\";
        for (int i = 0, length = text.length(); i < length; i++) {
            char ch = text.charAt(i);
            if (SPECIAL_REGEX_CHARS.indexOf(ch) >= 0) {
                nonRegex.append('\\');
            }
            nonRegex.append(ch);
        }
        return nonRegex.toString();
    }

    /**
     * Wraps each '*', '+' and '?' in a character class so it matches literally and copies the rest
     * unchanged. For example "a*b+" becomes "a[*]b[+]".
     */
    private String wildcardToRegex(String text) {
        StringBuilder nonRegex = new StringBuilder();
        String SPECIAL_REGEX_CHARS = "*+?";
        for (int i = 0, length = text.length(); i < length; i++) {
            char ch = text.charAt(i);
            if (SPECIAL_REGEX_CHARS.indexOf(ch) >= 0) {
                nonRegex.append('[');
                nonRegex.append(ch);
                nonRegex.append(']');
            } else {
                nonRegex.append(ch);
            }
        }
        return nonRegex.toString();
    }

    /**
     * Creates the lock lazily and marks it not reference-counted, so a single release ends the
     * hold however many times acquire ran.
     */
    private void acquireWakeLock() {
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (keepScreenOn) {
                wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, wakeLockTag);
            } else {
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, wakeLockTag);
            }
            wakeLock.setReferenceCounted(false);
        }

        // Acquired with no timeout. It stays held until the cancel listener or onSearchFinished
        // calls releaseWakeLock.
        wakeLock.acquire();
    }

    private void releaseWakeLock() {
        if (wakeLock != null) {
            wakeLock.release();
            // Clearing the field makes the next acquireWakeLock build a new lock, possibly of the
            // other type.
            wakeLock = null;
        }
    }

    /**
     * Does nothing if the file has been deleted since it was matched. The menu has one item, so
     * index 0 is the only choice that leads anywhere.
     */
    private void showResultMenu(final FileLineEntry entry) {
        File selectedFile = entry.file;
        if (selectedFile.exists() == false)
            return;

        final CharSequence[] items;
        items = new CharSequence[] {getString(R.string.popup_menitem_detail)};

        AlertDialog.Builder builder = new RoundCornerAlertDialogBuilder(this);
        builder.setTitle(selectedFile.getName())
            .setItems(items, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == 0) {
                        showFileDetails(entry);
                    }
                }
            });

        builder.create().show();
    }

    /**
     * Shows a spinner, gathers the detail rows on the app's background task queue, then builds the
     * dialog on the UI thread. A second call while the spinner is up is ignored.
     */
    private void showFileDetails(final FileLineEntry entry) {
        if (progressDialog == null) {
            progressDialog = ProgressDialogs.createProgressDialog(this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(getString(R.string.reading_a_file));
            progressDialog.setCancelable(false);
            progressDialog.show();

            ImageViewerApp.getBackgroundTasks().enqueue(new Runnable() {

                @Override
                public void run() {
                    // No thumbnail is loaded here, so the dialog always gets null.
                    final Bitmap thumbnail = null;
                    File file = entry.file;
                    String title="";
                    String perm = "";
                    String extension = "";
                    String filename = file.getName().toLowerCase();
                    int i = filename.lastIndexOf('.');
                    if (0 <= i && i < filename.length()-1) {
                        extension = filename.substring(i+1);
                    }
                    // Builds a short permission string: '-' for a file or 'd' for a folder, then
                    // 'r' and 'w' if readable or writable. A readable, read-only file gives "-r".
                    if (file.isFile()) {
                        perm += "-";
                        title = getString(R.string.file_details);
                    } else if (file.isDirectory()) {
                        perm += "d";
                        title = getString(R.string.folder_details);
                    }
                    if (file.canRead()) {
                        perm += "r";
                    }
                    if (file.canWrite()) {
                        perm += "w";
                    }
                    Date date = new Date();
                    date.setTime(file.lastModified());
                    String dateStr = AppSettings.dateFormat.format(date);

                    final ArrayList<DetailItem> details = new ArrayList<>();
                    details.add(new DetailItem(getString(R.string.file_info_path), file.getAbsolutePath()));
                    details.add(new DetailItem(getString(R.string.file_info_name), file.getName()));
                    details.add(new DetailItem(getString(R.string.file_info_date), dateStr));
                    details.add(new DetailItem(getString(R.string.file_info_size), NumberFormats.formatFileSizeWithBytes(TextSearchOnLocalFileActivity.this, file.length())));
                    details.add(new DetailItem(getString(R.string.file_info_permission), perm));

                    // With the five rows above, lastIndex is 4. It is passed to FileDetailsDialog
                    // together with 3.
                    final int lastIndex = details.size() - 1;
                    final String dialogTitle = title;

                    TextSearchOnLocalFileActivity.this.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // Dismissing first also clears progressDialog, which lets
                            // showFileDetails accept the next request.
                            TextSearchOnLocalFileActivity.this.dismissProgress();

                            Drawable icon = null;

                            // icon is always null here, so the theme picks it: info icon 2 for a
                            // light theme, 0 otherwise.
                            if (icon == null) {
                                if (ThemeUtils.isLightTheme(TextSearchOnLocalFileActivity.this)) {
                                    icon = ResourcesCompat.getDrawable(getResources(), DialogHelper.getInfoIcon(2), null);
                                } else {
                                    icon = ResourcesCompat.getDrawable(getResources(), DialogHelper.getInfoIcon(0), null);
                                }
                            }

                            new FileDetailsDialog().show(TextSearchOnLocalFileActivity.this, dialogTitle, details, entry.file, icon, thumbnail, "", lastIndex, lastIndex-1, false);
                        }
                    });
                }
            });
        }
    }

    /**
     * Nulls the field after dismissing, because showFileDetails uses null to mean no details load
     * is running.
     */
    final void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Opens the viewer with the file path, the keyword as typed (not escaped) and the hit's line
     * number, which starts at 1 because searchFile counts lines before storing them.
     */
    @Override
    public void onItemClicked(int position) {
        try {
            FileLineEntry entry = (FileLineEntry) resultView.getAdapter().getItem(position);
            if (entry != null) {
                ToastUtil.showToastWithDuration(this, entry.file.getAbsolutePath(), Toast.LENGTH_SHORT);
                Intent intent = new Intent(this, LargeTextFileViewer.class);
                intent.putExtra("path", entry.file.getAbsolutePath());
                intent.putExtra("query", searchOptions.keyword);
                intent.putExtra("line", entry.lineNumber);
                startActivity(intent);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }

    }

    /**
     * Returns true once the item lookup succeeds, even if the entry is null and no menu appears.
     * It returns false only when an exception was logged.
     */
    @Override
    public boolean onItemLongClicked(int position) {
        boolean result = false;
        try {
            FileLineEntry entry = (FileLineEntry) resultView.getAdapter().getItem(position);
            if (entry != null) {
                showResultMenu(entry);
            }
            result = true;
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        return result;
    }

    /**
     * Search job. onPreExecute sets up the UI, doInBackground runs the search, progress and finish
     * callbacks update the dialog and list, and isStopped combines cancellation with the
     * 1000-match cap.
     */
    class SearchTask extends CommonTask2 {
        /**
         * Shadows the activity's progressDialog, so the search spinner and the details spinner are
         * tracked separately.
         */
        private ProgressDialog progressDialog;
        private int filesScanned = 0;
        private int matchCount = 0;
        /**
         * Hits collected during the search. They reach the adapter only in onSearchFinished, which
         * then clears this list.
         */
        private ArrayList<FileLineEntry> matches = new ArrayList<FileLineEntry>();

        /**
         * Clears any earlier results, shows a cancelable spinner that ignores outside touches,
         * then takes the wake lock for the search.
         */
        protected void onPreExecute() {
            results.clear();
            adapter.notifyDataSetChanged();

            progressDialog = ProgressDialogs.createProgressDialog(TextSearchOnLocalFileActivity.this);
            progressDialog.setTitle(R.string.searching);
            progressDialog.setMessage(searchOptions.keyword);
            progressDialog.setIndeterminate(true);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            // On cancel, the task is stopped and the inherited stopped flag is set in finally, so
            // it is set even if stopTask throws. The wake lock is released at once instead of
            // waiting for the finish callback.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    try {
                        stopTask();
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    } catch (OutOfMemoryError e) {
                        ErrorLogger.log(e);
                        DeviceUtil.requestGc();
                    } finally {
                        stopped = true;
                    }

                    releaseWakeLock();
                }
            });

            progressDialog.show();

            acquireWakeLock();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return doSearch((String[]) params);
        }

        /**
         * Sorts the hits with the comparator FileLineEntry provides. Running out of memory is
         * logged and the method still returns true, whatever was found.
         */
        protected Boolean doSearch(String... args) {
            try {
                startSearch(args[0]);

                Collections.sort(matches, new FileLineEntry());
            } catch (OutOfMemoryError e) {
                ErrorLogger.log(e);
            }
            return true;
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            updateProgress((Void[]) values);
        }

        /**
         * Shows the keyword, hit count and files scanned. It is skipped once the task is stopped,
         * including when the cap was passed.
         */
        protected void updateProgress(Void... values) {
            super.onProgressUpdate(values);

            if (isStopped() == false) {
                progressDialog.setMessage(getString(R.string.search_progress, searchOptions.keyword, matchCount, filesScanned));
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            onSearchFinished((Boolean) result);
        }

        /**
         * Releases the wake lock before the finishing check, so the lock is freed even when the
         * activity is already gone.
         */
        protected void onSearchFinished(Boolean result) {
            releaseWakeLock();

            try {
                if (ActivityUtils.isFinishingOrDestroyed(TextSearchOnLocalFileActivity.this)) {
                    return;
                }

                try {
                    progressDialog.dismiss();
                    progressDialog = null;
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }

                // Cancellation is checked first, then the cap: 1001 hits without a cancel show the
                // limit message, and fewer show the finished message.
                if (stopped) {
                    ToastUtil.showToastResWithDuration(TextSearchOnLocalFileActivity.this, R.string.canceled, Toast.LENGTH_LONG);
                } else if (matchCount > 1000) {
                    ToastUtil.showToastWithDuration(TextSearchOnLocalFileActivity.this, "Search Results limited to 1000", Toast.LENGTH_SHORT);
                } else {
                    ToastUtil.showToastResWithDuration(TextSearchOnLocalFileActivity.this, R.string.finished, Toast.LENGTH_LONG);
                }

                results.clear();

                // addAll copies the entries into results, so clearing matches in finally leaves
                // the shown list intact.
                results.addAll(matches);
                adapter.notifyDataSetChanged();
                resultView.setSelection(0);
            } finally {
                // Sets stopped again in finally, so any later isStopped check ends the search
                // loops.
                stopped = true;
                matches.clear();
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Cancellation goes through the same cleanup as a normal finish.
            onSearchFinished(false);
        }

        @Override
        protected boolean isStopped() {
            // Besides a cancel, the task also counts as stopped once more than 1000 lines match.
            // Every loop that polls this ends right after the 1001st hit, so up to 1001 entries
            // can be stored.
            return super.isStopped() || matchCount > 1000;
        }

        /**
         * A folder search first looks for the selected root equal to the target folder and records
         * its DCIM/.thumbnails path, then searches the target if it exists. An all-storage search
         * scans every selected root. The result is always true and doSearch does not use it.
         */
        private boolean startSearch(String query) {
            DeviceInfo.fillVolumeList();

            if (searchOptions.allStorage == false) {
                for(File root: AppSettings.selectedFiles) {
                    if (FileUtils2.isSameFile(root, new File(searchOptions.targetFolder))) {
                        File f = new File(root, "DCIM/.thumbnails");
                        thumbnailPath = f.getAbsolutePath();
                        break;
                    }
                }
                File file = new File(searchOptions.targetFolder);
                if (file.exists()) {
                    searchDirectory(file);
                    return true;
                }
            } else {
                for(File root: AppSettings.selectedFiles) {
                    searchDirectory(root);
                }
                return true;
            }

            return true;
        }

        /**
         * Breadth-first walk with a queue. isStopped is polled before each folder, after each
         * listing and before each entry, so a cancel or the cap ends the walk quickly.
         */
        private void searchDirectory(File file) {
            if (isStopped())
                return;

            if (file == null)
                return;

            Queue<File> queue = new LinkedList<File>();
            queue.add(file);
            while (queue.isEmpty() == false && isStopped() == false) {
                File root = queue.poll();
                // The starting folder is always searched. Any other folder is skipped when a
                // thumbnail path is set and its path contains that path; for example,
                // root/DCIM/.thumbnails is neither listed nor descended into.
                if (root != null && (file == root || StringUtils.isNotEmpty(thumbnailPath) == false || root.getAbsolutePath().contains(thumbnailPath) == false)) {
                    File[] files;

                    // No extension filter applies when all extensions are allowed or the list is
                    // empty.
                    if (searchOptions.allFileExt || searchOptions.fileExts.size() == 0) {
                        files = root.listFiles();
                    } else {
                        // The filter keeps every folder so the walk can go deeper. It keeps a file
                        // only when its lowercased name ends with "." plus a listed extension:
                        // with "txt", "Notes.TXT" passes but a file named just "txt" does not.
                        files = root.listFiles(new FileFilter() {

                            @Override
                            public boolean accept(File pathname) {
                                if (pathname.isFile()) {
                                    String filename = pathname.getName().toLowerCase();
                                    for(String ext: searchOptions.fileExts) {
                                        if (filename.endsWith("."+ext)) {
                                            return true;
                                        }
                                    }
                                    return false;
                                } else if (pathname.isDirectory()) {
                                    return true;
                                }
                                return false;
                            }
                        });
                    }
                    if (isStopped())
                        return;

                    // listFiles returns null for unreadable folders; those are skipped.
                    if (files != null) {
                        for (File f: files) {
                            if (isStopped())
                                return;

                            if (f.isDirectory()) {
                                // Without includeSubfolder, only the files directly inside each
                                // starting folder are searched.
                                if (searchOptions.includeSubfolder) {
                                    queue.add(f);
                                }
                            } else if (f.isFile()) {
                                searchFile(f);
                            }
                        }
                    }
                }
            }

        }

        void searchFile(File f) {
            if (isStopped())
                return;

            if (f == null)
                return;

            BufferedInputStream is = null;
            try {
                is = new BufferedInputStream(new FileInputStream(f), 64*1024);
                String encoding = null;

                if (TextUtils.isEmpty(searchOptions.charset)) {
                    is.mark(64*1024);
                    CharsetDetector detector = new CharsetDetector();
                    encoding = detector.detectStreamEncoding(is, false);
                    is.reset();
                } else {
                    encoding = searchOptions.charset;
                }

                try {
                    BufferedReader br = null;
                    // With no detected or given encoding, the reader uses the platform default
                    // charset.
                    if (encoding != null) {
                        br = new BufferedReader(new InputStreamReader(is, encoding), 8*1024);
                    } else {
                        br = new BufferedReader(new InputStreamReader(is), 8*1024);
                    }
                    String line;
                    int lineNumber = 0;
                    // A single Matcher per file is reset for each line instead of being created
                    // again.
                    Pattern pattern = TextSearchOnLocalFileActivity.this.pattern;
                    Matcher matcher = null;

                    // Counts every file that opened and got a reader, whether or not it has any
                    // hits.
                    filesScanned++;

                    while ((line = br.readLine()) != null && isStopped() == false) {
                        lineNumber++;
                        if (matcher == null) {
                            matcher = pattern.matcher(line);
                        } else {
                            matcher.reset(line);
                        }
                        if (matcher.find()) {
                            matchCount++;
                            matches.add(new FileLineEntry(f, lineNumber, line));
                            // Progress is published at most once per interval. With 1000 ms, hits
                            // 200 ms and 700 ms after the last publish add no update, but one at
                            // 1100 ms does.
                            if (System.currentTimeMillis() - lastProgressTime > progressIntervalMs) {
                                publishProgress(new Void[0]);
                                lastProgressTime = System.currentTimeMillis();
                            }
                        }

                        // Stops reading this file as soon as the cap is passed, without waiting
                        // for the loop condition.
                        if (matchCount > 1000)
                            break;

                        if (isStopped()) {
                            break;
                        }
                    }

                    // The finally block closes the stream as well, covering paths where an
                    // exception skips these closes.
                    br.close();
                    is.close();

                    // A publish after each file lets the scanned-file count advance even when a
                    // file has no hits.
                    if (System.currentTimeMillis() - lastProgressTime > progressIntervalMs) {
                        publishProgress(new Void[0]);
                        lastProgressTime = System.currentTimeMillis();
                    }

                } catch (IOException e) {
                    ErrorLogger.log(e);
                }

            } catch (Exception e) {
                // Errors while opening the file or detecting its charset are logged and the file
                // is skipped.
                ErrorLogger.log(e);
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        ErrorLogger.log(e);
                    }
                }
            }
        }
    }
}
