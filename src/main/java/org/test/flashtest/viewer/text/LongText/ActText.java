/*
 * Opens a text source, turns it into a line index in the background and lets the list pull rows
 * from that index through onToken. The flow runs onCreate (or a pick from the history or file
 * dialogs), then startLoad, which saves the old position, clears index and starts a LoadTask.
 * LoadTask's onPostExecute sets index, gives the adapter the line count and then calls
 * restorePosition. The shared state is textUri, originalFile, encoding and codeFile, which
 * describe the current source, and index, which is null while nothing is loaded; menu items that
 * need text stay disabled until index is set. The position is written back to the history on pause
 * and before every new load.
 */
package org.test.flashtest.viewer.text.LongText;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.print.PrintAttributes;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.InputStream;
import java.io.Reader;

import org.dalvero.zippertools.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.browser.callback.Callback2;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.browser.dialog.CmdBrowserDialog;
import org.test.flashtest.browser.dialog.DialogHelper;
import org.test.flashtest.pref.PreferenceStore;
import org.test.flashtest.settings.AppSettings;
import org.test.flashtest.util.BomAwareReader;
import org.test.flashtest.util.CharsetDetector;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.viewer.text.LongText.control.ActTextListView;
import org.test.flashtest.viewer.text.LongText.print.TextPrinter;
import org.test.flashtest.viewer.text.bookmark.Bookmark;
import org.test.flashtest.viewer.text.bookmark.BookmarkDb;
import org.test.flashtest.viewer.text.bookmark.HistoryDao;
import org.test.flashtest.viewer.text.bookmark.HistoryEntry;
import org.test.flashtest.viewer.text.bookmark.TvBookMarkDialog;
import org.test.flashtest.viewer.text.bookmark.TvHistoryOpenDialog;

/**
 * The text viewer. It shows a text file of any size one line a row: the file (the intent's data,
 * with the extras "encoding", "codefile" and "orgfile" of FileIntentHelper, or one picked here) is
 * read once in the background into a line index in the cache folder, and the list pulls the lines
 * it shows from that index. It keeps the last position of each file in its history, and has
 * bookmarks, go to line, search, another encoding, print and its settings (ActTextPreference).
 * Converted code files carry token markers, which the list colours when syntax highlighting is on.
 */
public class ActText extends AppCompatActivity implements TokenListener {

    /**
     * Item ids for the menu built in onCreateOptionsMenu; items appear in the order they are added
     * there.
     */
    private static final int MENU_OPEN = 1, MENU_HISTORY = 2, MENU_BOOKMARKS = 3, MENU_ADD_BOOKMARK = 4,
            MENU_GOTO = 5, MENU_SEARCH = 6, MENU_ENCODING = 7, MENU_PRINT = 8, MENU_SETTINGS = 9;

    /**
     * Choices of the encoding dialog; indexOfEncoding matches the current encoding against them
     * ignoring case and gives -1 when none matches, for example for a detected encoding that isn't
     * in this list.
     */
    private static final String[] ENCODINGS = {"UTF-8", "UTF-16", "EUC-KR", "MS949", "Shift_JIS", "GB2312", "Big5",
            "ISO-8859-1", "windows-1252"};

    /** The list of lines; SwipeEffectListView takes its snapshot of a page from it. */
    public ActTextListView textListView;
    /** Shows that snapshot while a page slides away. */
    public ImageView snapshotView;

    private TextView emptyView;
    private ProgressBar progressBar;
    private TextListAdapter adapter;
    /**
     * Read by onToken and findLine, which copy it into a local first, so each call works on one
     * index even if startLoad sets the field to null in the meantime.
     */
    private volatile TextIndex index;
    private LoadTask loadTask;
    private FontLoaderTask fontTask;

    private Uri textUri;
    private File originalFile;
    private String encoding;
    private boolean codeFile;
    /**
     * Incremented for every load and passed to LoadTask, which names its cache file textindex_<id>
     * after it, so each load writes its own file.
     */
    private int sourceCounter;
    private String lastSearch = "";
    private String lastBrowseDir;
    /**
     * settingsHash at the last applySettings; onResume compares against it to tell whether the
     * settings changed.
     */
    private int settingsStamp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.text_viewer_activity);
        setSupportActionBar((Toolbar) findViewById(R.id.toolBar));

        textListView = (ActTextListView) findViewById(R.id.textList);
        snapshotView = (ImageView) findViewById(R.id.snapshotIv);
        emptyView = (TextView) findViewById(R.id.emptyTv);
        progressBar = (ProgressBar) findViewById(R.id.progress);

        adapter = new TextListAdapter(this, this);
        textListView.setAdapter(adapter);
        textListView.setEmptyView(emptyView);
        applySettings();

        Intent intent = getIntent();
        // The viewer opens a source when the intent carries data or an "orgfile" extra; otherwise
        // it starts with the history dialog.
        if (intent != null && (intent.getData() != null || intent.hasExtra("orgfile"))) {
            textUri = intent.getData();
            encoding = intent.getStringExtra("encoding");
            codeFile = intent.getBooleanExtra("codefile", false);
            String org = intent.getStringExtra("orgfile");
            // "orgfile" takes precedence; otherwise only a file: uri gives a File, and a content:
            // uri leaves originalFile null, so its history is kept under the uri string.
            originalFile = org != null ? new File(org) : (textUri != null && "file".equals(textUri.getScheme()) ? new File(textUri.getPath()) : null);
            // With only "orgfile" given, the uri that LoadTask reads is built from that file.
            if (textUri == null && originalFile != null) {
                textUri = Uri.fromFile(originalFile);
            }
            startLoad();
        } else {
            showHistory();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // the settings screen changes AppSettings; take them over when coming back from it
        int stamp = settingsHash();
        if (stamp != settingsStamp) {
            applySettings();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Keeps the current line in the history whenever the activity leaves the foreground.
        saveHistory();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops a load still running and a font still loading, so their results are not applied
        // after destroy.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        if (fontTask != null) {
            fontTask.cancelLoading();
        }
    }

    private int settingsHash() {
        AppSettings s = AppSettings.getInstance();
        // Folds every setting that applySettings uses, plus the external-font switch, into one
        // value; changing any of them usually changes the value, which is what onResume looks at.
        return (s.sortMode + s.fontSizeText + s.selection + s.backgroundColor + s.animated + s.dialogs + s.textStyle
                + s.autoRefresh + s.dividerColor + s.swipeEnabled + s.textTint + s.useNative + s.paused
                + PreferenceStore.getBoolean3(this, "use_external_font", false)).hashCode();
    }

    /** Takes the text viewer's settings (ActTextPreference) into the list. */
    private void applySettings() {
        AppSettings s = AppSettings.getInstance();
        // The stamp is taken here, so onResume treats the settings now applied as current.
        settingsStamp = settingsHash();
        // 14 is kept when fontSizeText is not an integer, for example an empty string.
        int size = 14;
        try {
            size = Integer.parseInt(s.fontSizeText);
        } catch (NumberFormatException e) {
            ErrorLogger.log(e);
        }
        adapter.setTextSize(size);
        adapter.setFontFamily(s.sortMode);
        adapter.setTextColor(s.selection);
        adapter.setBackgroundColor(s.backgroundColor);
        adapter.setShowLineNumbers(s.animated);
        adapter.setHighlightSelection(s.autoRefresh);
        adapter.setSelectionColor(s.dividerColor);
        adapter.setUnderlineSelection(s.swipeEnabled);
        adapter.setUnderlineColor(s.textTint);
        // The colour scheme follows the background's brightness, computed by isDark.
        adapter.updateColorScheme(isDark(s.backgroundColor), s.dialogs);
        textListView.setBackgroundColor(s.backgroundColor);
        textListView.setSwipeEnabled(s.useNative);
        textListView.setFastScrollEnabled(s.paused);
        String fontPath = PreferenceStore.getString2(this, "external_font_path", "");
        // The external font is loaded by FontLoaderTask, and its callback sets the typeface and
        // redraws the rows; without the switch or a path, the custom typeface is cleared, so a
        // font that has been turned off doesn't stay.
        if (PreferenceStore.getBoolean3(this, "use_external_font", false) && StringUtils.isNotEmpty(fontPath)) {
            fontTask = new FontLoaderTask(this, fontPath, new TaskWithExtras<Typeface>() {
                @Override
                public void run(Typeface typeface) {
                    adapter.setCustomTypeface(typeface);
                    adapter.notifyDataSetChanged();
                }
            });
            fontTask.startTask();
        } else {
            adapter.setCustomTypeface(null);
        }
        // rows are built with the settings of their time, so they are made afresh
        textListView.setAdapter(adapter);
        // With a file already loaded, its line count is given to the adapter again after the
        // reattach.
        if (index != null) {
            adapter.setItemCount(index.lineCount);
        }
    }

    private static boolean isDark(int color) {
        int r = (color >> 16) & 0xff, g = (color >> 8) & 0xff, b = color & 0xff;
        // Weighted brightness on a 0 to 255 scale with weights 0.299, 0.587 and 0.114 for red,
        // green and blue; grey 0x808080 gives 128 and counts as light, while 0x7F7F7F gives 127
        // and counts as dark.
        return (r * 299 + g * 587 + b * 114) / 1000 < 128;
    }

    @Override
    public void onToken(TextIndex.TextSlice slice, int pos) {
        // The list's rows ask for line pos here. With no index, as during a reload, or a pos
        // outside 0 to lineCount - 1, the slice is set to an empty string.
        TextIndex current = index;
        if (current != null && pos >= 0 && pos < current.lineCount) {
            current.loadLine(slice, pos);
        } else {
            slice.text = "";
            slice.offset = 0;
            slice.length = 0;
        }
    }

    private String displayName() {
        // Title of the source: the file name, else the uri's last path segment, else an empty
        // string.
        if (originalFile != null) {
            return originalFile.getName();
        }
        return textUri != null ? textUri.getLastPathSegment() : "";
    }

    private String historyPath() {
        // Key of the history and bookmarks: the absolute file path, else the uri string. It is
        // null when nothing is open, which makes saveHistory and restorePosition do nothing.
        if (originalFile != null) {
            return originalFile.getAbsolutePath();
        }
        return textUri != null ? textUri.toString() : null;
    }

    private void startLoad() {
        // Saves the position of the file being left; this has to come before index is set to null,
        // because saveHistory returns early without an index.
        saveHistory();
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        index = null;
        adapter.setParseTags(codeFile);
        // A count of 0 empties the list and disables the text menu items until the new index
        // arrives.
        adapter.setItemCount(0);
        setTitle(displayName());
        if (getSupportActionBar() != null) {
            getSupportActionBar().setSubtitle(encoding);
        }
        progressBar.setVisibility(View.VISIBLE);
        // Each load gets a fresh id from the pre-increment; the encoding passed may be null, in
        // which case the task detects one.
        loadTask = new LoadTask(textUri, encoding, ++sourceCounter);
        loadTask.startTask();
    }

    /** Opens a file chosen by the user. */
    private void openFile(File file) {
        textUri = Uri.fromFile(file);
        originalFile = file;
        encoding = null;
        codeFile = false;
        startLoad();
    }

    /** Reads the text into a line index file and opens that index. */
    private class LoadTask extends CommonTask<Void, Void, TextIndex> {
        private final Uri uri;
        private final int sourceId;
        private String usedEncoding;
        private String error;

        LoadTask(Uri uri, String encoding, int sourceId) {
            this.uri = uri;
            this.usedEncoding = encoding;
            this.sourceId = sourceId;
        }

        @Override
        protected TextIndex doInBackground(Void... params) {
            Reader reader = null;
            try {
                // With no encoding given, CharsetDetector picks one, and onPostExecute makes it
                // the viewer's encoding.
                if (TextUtils.isEmpty(usedEncoding)) {
                    usedEncoding = new CharsetDetector().detectEncoding(uri);
                }
                InputStream in = getContentResolver().openInputStream(uri);
                if (in == null) {
                    // openInputStream can return null; a FileNotFoundException here sends that
                    // case to the generic error message.
                    throw new java.io.FileNotFoundException(String.valueOf(uri));
                }
                reader = new BomAwareReader(in, usedEncoding);
                TextIndexWriter writer = new TextIndexWriter();
                StringBuilder line = new StringBuilder();
                char[] buffer = new char[16 * 1024];
                int n;
                // Carries a '\r' across buffer reads, so a "\r\n" split between two buffers still
                // ends only one line.
                boolean lastCr = false;
                while ((n = reader.read(buffer)) > 0) {
                    // Cancellation is checked once per buffer of up to 16K chars.
                    if (isCancelled()) {
                        return null;
                    }
                    for (int i = 0; i < n; i++) {
                        char c = buffer[i];
                        // "\r\n", "\r" and "\n" each end a line; for "a\r\nb", the '\r' ends "a",
                        // the '\n' is skipped, and "b" is appended after the loop, giving two
                        // lines.
                        if (c == '\n' && lastCr) {
                            lastCr = false;
                            continue;
                        }
                        lastCr = c == '\r';
                        if (c == '\n' || c == '\r') {
                            writer.append(line.toString());
                            line.setLength(0);
                        } else {
                            line.append(c);
                        }
                    }
                }
                // The text after the last line break is always appended, so an empty file gives
                // one empty line, and text ending in a line break gives an empty last line.
                writer.append(line.toString());
                File indexFile = new File(getCacheDir(), "textindex_" + sourceId);
                writer.save(indexFile);
                TextIndex result = new TextIndex(sourceId, indexFile);
                indexFile.delete();
                return result;
            } catch (OutOfMemoryError e) {
                ErrorLogger.log(e);
                error = getString(R.string.error_outof_memory_textviewer);
            } catch (Exception e) {
                ErrorLogger.log(e);
                error = getString(R.string.error_textviewer) + " " + e.getMessage();
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(TextIndex result) {
            // A result that arrives while the activity is finishing is dropped.
            if (isFinishing()) {
                return;
            }
            progressBar.setVisibility(View.GONE);
            // A failed load leaves index null and the list empty; a toast appears only when an
            // error message was set.
            if (result == null) {
                if (error != null) {
                    ToastUtil.showToastWithDuration(ActText.this, error, Toast.LENGTH_LONG);
                }
                return;
            }
            // Stores the encoding that was actually used, detected or chosen, so the subtitle and
            // the encoding dialog show it.
            encoding = usedEncoding;
            if (getSupportActionBar() != null) {
                getSupportActionBar().setSubtitle(encoding);
            }
            index = result;
            adapter.setItemCount(result.lineCount);
            // Runs after the item count is set, because restorePosition checks the saved line
            // against adapter.getCount().
            restorePosition();
        }
    }

    /** Goes back to where the file was left, when the settings ask for it. */
    private void restorePosition() {
        // Only when the viewer's setting read from AppSettings.scanning is on, a bookmark store is
        // present and the source has a history key.
        if (!AppSettings.getInstance().scanning || ImageViewerApp.bookmarkManager == null || historyPath() == null) {
            return;
        }
        try {
            HistoryEntry entry = new HistoryDao(ImageViewerApp.bookmarkManager).findByPath(historyPath());
            if (entry != null && StringUtils.isNotEmpty(entry.etc)) {
                int line = Integer.parseInt(entry.etc.trim());
                if (line > 0 && line < adapter.getCount()) {
                    textListView.setSelection(line);
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /** Keeps the file and its first visible line in the history. */
    private void saveHistory() {
        if (index == null || ImageViewerApp.bookmarkManager == null || historyPath() == null) {
            return;
        }
        try {
            HistoryDao dao = new HistoryDao(ImageViewerApp.bookmarkManager);
            // Zero-based first visible row, stored as text in the entry's etc field.
            String line = String.valueOf(textListView.getFirstVisiblePosition());
            HistoryEntry entry = dao.findByPath(historyPath());
            // An entry already kept for this path is updated in place; otherwise a new one is
            // inserted, so each path has at most the one row that findByPath returns.
            if (entry != null) {
                entry.setValues(displayName(), historyPath(), System.currentTimeMillis(), line);
                dao.update(entry);
            } else {
                dao.insert(new HistoryEntry(0, displayName(), historyPath(), System.currentTimeMillis(), line));
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    private void showHistory() {
        // The callback gets the chosen path. An empty path with nothing loaded leads on to the
        // file chooser, so a start without a file ends in picking one.
        TvHistoryOpenDialog.showDialog(this, false, getString(R.string.history_list), null, new Callback2<String, Boolean>() {
            @Override
            public void accept(String path, Boolean flag) {
                if (StringUtils.isNotEmpty(path)) {
                    // Entries saved from content: or file: uris are reopened as uris with no File;
                    // other entries are plain paths and go through openFile.
                    if (path.startsWith("content:") || path.startsWith("file:")) {
                        textUri = Uri.parse(path);
                        originalFile = null;
                        encoding = null;
                        codeFile = false;
                        startLoad();
                    } else {
                        openFile(new File(path));
                    }
                } else if (index == null) {
                    chooseFile();
                }
            }
        });
    }

    private void chooseFile() {
        if (lastBrowseDir == null) {
            // The browser starts in the current file's folder, else external storage; after a pick
            // it remembers the folder of the chosen file.
            lastBrowseDir = originalFile != null && originalFile.getParent() != null ? originalFile.getParent()
                    : Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        CmdBrowserDialog.show(this, getString(R.string.file_opens), lastBrowseDir, 30, "", getString(R.string.open_btn), true, false,
                new TaskWithExtras<String[]>() {
                    @Override
                    public void run(String[] files) {
                        // Only the first chosen file is opened.
                        if (files != null && files.length > 0 && StringUtils.isNotEmpty(files[0])) {
                            File file = new File(files[0]);
                            lastBrowseDir = file.getParent();
                            openFile(file);
                        }
                    }
                });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, MENU_OPEN, 0, R.string.file_opens);
        menu.add(0, MENU_HISTORY, 0, R.string.history_list);
        menu.add(0, MENU_BOOKMARKS, 0, "Bookmarks");
        menu.add(0, MENU_ADD_BOOKMARK, 0, "Add a bookmark");
        menu.add(0, MENU_GOTO, 0, R.string.gotoLine_title);
        menu.add(0, MENU_SEARCH, 0, "Search");
        menu.add(0, MENU_ENCODING, 0, "Encoding");
        menu.add(0, MENU_PRINT, 0, "Print");
        menu.add(0, MENU_SETTINGS, 0, R.string.pref_text_viewer);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean loaded = index != null;
        // Items that need text are enabled only once an index is loaded; open, history, bookmarks
        // and settings always stay enabled.
        for (int id : new int[]{MENU_ADD_BOOKMARK, MENU_GOTO, MENU_SEARCH, MENU_ENCODING, MENU_PRINT}) {
            menu.findItem(id).setEnabled(loaded);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_OPEN:
                chooseFile();
                return true;
            case MENU_HISTORY:
                showHistory();
                return true;
            case MENU_BOOKMARKS:
                TvBookMarkDialog.showDialog(this, false, "Bookmarks", historyPath(), new TaskWithExtras<Integer[]>() {
                    @Override
                    public void run(Integer[] position) {
                        if (position != null && position.length > 1) {
                            // position[0] is the line and position[1] its pixel offset from the
                            // top, the two values that addBookmark stores.
                            textListView.setSelectionFromTop(position[0], position[1]);
                        }
                    }
                });
                return true;
            case MENU_ADD_BOOKMARK:
                addBookmark();
                return true;
            case MENU_GOTO:
                showGotoLine();
                return true;
            case MENU_SEARCH:
                showSearch();
                return true;
            case MENU_ENCODING:
                DialogHelper.showSingleChoiceDialog(this, "Encoding", ENCODINGS, indexOfEncoding(), new TaskWithExtras<Integer>() {
                    @Override
                    public void run(Integer which) {
                        if (which != null && which >= 0 && which < ENCODINGS.length) {
                            // A new encoding always reloads the file through startLoad, which
                            // first saves the current position.
                            encoding = ENCODINGS[which];
                            startLoad();
                        }
                    }
                });
                return true;
            case MENU_PRINT:
                new TextPrinter().printText(this, displayName(), PrintAttributes.Margins.NO_MARGINS, textListView, adapter, 1, -1);
                return true;
            case MENU_SETTINGS:
                startActivity(new Intent(this, ActTextPreference.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private int indexOfEncoding() {
        for (int i = 0; i < ENCODINGS.length; i++) {
            // equalsIgnoreCase is false for a null encoding, so a null encoding gives -1.
            if (ENCODINGS[i].equalsIgnoreCase(encoding)) {
                return i;
            }
        }
        return -1;
    }

    private void addBookmark() {
        // The bookmark keeps both the first visible line and that row's pixel top, so it can
        // restore the exact scroll.
        final int line = textListView.getFirstVisiblePosition();
        View first = textListView.getChildAt(0);
        final int top = first != null ? first.getTop() : 0;
        final TextIndex.TextSlice slice = new TextIndex.TextSlice();
        // Reads the line's text through the same path the list uses.
        onToken(slice, line);
        String text = slice.toString();
        // The dialog's hint is the first 40 characters of the line.
        String hint = text.length() > 40 ? text.substring(0, 40) : text;
        DialogHelper.showBookmarkDialog(this, "Add a bookmark", "Line", String.valueOf(line + 1), displayName(), hint,
                new TaskWithExtras<String[]>() {
                    @Override
                    public void run(String[] comment) {
                        if (comment != null && comment.length > 0 && ImageViewerApp.bookmarkManager != null) {
                            Bookmark bookmark = new Bookmark(0, historyPath(), comment[0], line, top, "");
                            new BookmarkDb(ImageViewerApp.bookmarkManager).addBookmark(bookmark);
                        }
                    }
                }, new TaskWithExtras<Boolean>() {
                    @Override
                    public void run(Boolean copy) {
                        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                        clipboard.setPrimaryClip(android.content.ClipData.newPlainText(displayName(), slice.toString()));
                    }
                }, new TaskWithExtras<Boolean>() {
                    @Override
                    public void run(Boolean select) {
                        org.test.flashtest.viewer.text.LongText.dialog.TextDialogs.show(ActText.this, slice.toString(), new int[]{0, 0});
                    }
                });
    }

    private void showGotoLine() {
        // The count is taken when the dialog opens and bounds the accepted input.
        final int count = adapter.getCount();
        DialogHelper.showSingleLineInputDialog(this, getString(R.string.gotoLine_title),
                String.format(getString(R.string.gotoLine_msg), 1, count), "", new TaskWithExtras<String>() {
                    @Override
                    public void run(String value) {
                        try {
                            if (value != null) {
                                int line = Integer.parseInt(value.trim());
                                // The user types one-based numbers; "10" selects list row 9, and
                                // anything outside 1 to count is ignored.
                                if (line >= 1 && line <= count) {
                                    textListView.setSelection(line - 1);
                                }
                            }
                        } catch (NumberFormatException e) {
                            ErrorLogger.log(e);
                        }
                    }
                });
    }

    private void showSearch() {
        DialogHelper.showSingleLineInputDialog(this, "Search", "", lastSearch, new TaskWithExtras<String>() {
            @Override
            public void run(String value) {
                if (StringUtils.isNotEmpty(value)) {
                    lastSearch = value;
                    // The search continues after the row checked by the previous hit, or starts at
                    // the first visible row.
                    int start = textListView.getLastItemCheckedPosition() >= 0 ? textListView.getLastItemCheckedPosition() + 1
                            : textListView.getFirstVisiblePosition();
                    int found = findLine(value, start);
                    // With no hit after start, the search runs once more from the first line;
                    // start 0 already covered every line.
                    if (found < 0 && start > 0) {
                        found = findLine(value, 0);
                    }
                    if (found >= 0) {
                        // Checking the hit makes it the starting point of the next search.
                        textListView.setItemChecked(found, true);
                        textListView.setSelection(found);
                    } else {
                        ToastUtil.showToastWithDuration(ActText.this, String.format(getString(R.string.searchFound), 0, 0, 0), Toast.LENGTH_SHORT);
                    }
                }
            }
        });
    }

    /** The first line from start on that holds text, or -1. */
    int findLine(String text, int start) {
        TextIndex current = index;
        if (current == null) {
            return -1;
        }
        // The setting read from AppSettings.copying selects case-sensitive matching; otherwise
        // both the needle and each line are lower-cased.
        boolean caseSensitive = AppSettings.getInstance().copying;
        String needle = caseSensitive ? text : text.toLowerCase();
        TextIndex.TextSlice slice = new TextIndex.TextSlice();
        // Goes through the lines one by one from start, reading each through the index; a negative
        // start begins at 0, and no match gives -1.
        for (int i = Math.max(0, start); i < current.lineCount; i++) {
            current.loadLine(slice, i);
            String line = slice.toString();
            if ((caseSensitive ? line : line.toLowerCase()).contains(needle)) {
                return i;
            }
        }
        return -1;
    }
}
