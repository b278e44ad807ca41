/*
 * Shows the entries of a zip archive, read through the native UnZipNative calls, as a folder
 * browser in a full-screen dialog, with name search, multi-selection and extraction into a work
 * folder. onCreate opens the archive, then openFolder starts a LoadListTask that reads every entry
 * once into the shared entries list and fills a BrowserAdapter with one folder level. Search text
 * is debounced into a SearchTask that scans the same list into a SearchResultAdapter, and
 * currentAdapter tracks which list the buttons act on. Extraction runs in an ExtractTask holding a
 * wake lock, and onStop cancels tasks, closes the archive and may post a refresh event.
 */
package org.test.flashtest.browser.dialog;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import decorder.scapDec.UnZipNative;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zipperplus.photocalendar.b.DelimitedTokenizer;
import org.dalvero.zippertools.R;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.browser.dialog.entries.FileEntry;
import org.test.flashtest.customview.roundcorner.RoundCornerAppCompatDialog;
import org.test.flashtest.archive.ZipNativeListener;
import org.test.flashtest.pref.PreferenceStore;
import org.test.flashtest.pref.ZipPreference;
import org.test.flashtest.settings.AppSettings;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.EventBusHelper;
import org.test.flashtest.util.FileIcons;
import org.test.flashtest.util.FileIntentHelper;
import org.test.flashtest.util.FileUtils2;
import org.test.flashtest.util.NumberFormats;
import org.test.flashtest.util.ThemeUtils;
import org.test.flashtest.util.ToastUtil;

/**
 * Zip 파일을 미리보기 위한 Dialog
 * 
 */
public class ZipPreViewDialog2 extends RoundCornerAppCompatDialog implements DialogInterface.OnCancelListener, View.OnClickListener {

    /**
     * Used for resources, system services, receiver registration and child dialogs. When it is an
     * Activity, MediaReceiver checks that it is not finishing before dismissing.
     */
    private Context context;

    /**
     * Called with false when the cancel button is pressed or the archive fails to open, and with
     * null when the dialog is cancelled or a storage media event closes it.
     */
    private TaskWithExtras<Boolean> onFinish;

    private Toolbar toolbar;

    /**
     * Non-null while the toolbar selection mode runs. Item taps then toggle checks instead of
     * opening entries, and the back key ends the mode before doing anything else.
     */
    protected ActionMode actionMode;

    private ViewSwitcher viewSwitcher;
    private ListView listView;
    private ListView searchListView;
    private TextView emptyView;
    private TextView headerText;

    /**
     * Whichever adapter is on screen, browserAdapter or searchAdapter. OK, select-all and deselect
     * act on it, and setSearchMode and openFolder keep it pointing at the right one.
     */
    private FileListAdapter currentAdapter;
    private BrowserAdapter browserAdapter;
    private SearchResultAdapter searchAdapter;

    /**
     * Set after a successful extraction so that onStop posts one RefreshFileBrowser event and
     * resets it.
     */
    private boolean refreshNeeded;
    /**
     * Drives the double-back close: the first back press with nothing left to undo sets it and
     * shows a toast, the second lets the dialog close. Other keys, item clicks and folder changes
     * clear it.
     */
    private boolean backPressed;
    /**
     * Set in onStop. SearchTask reads it to stop scanning and to skip publishing once the dialog
     * is gone.
     */
    private boolean destroyed;

    private View pathInfoLayout;
    private TextView unzipFolderText;
    private Button unzipFolderButton;
    private ImageView filterIcon;

    private LayoutInflater inflater;
    /**
     * Flat list of all archive entries, with synthetic parent folders placed before their
     * children. It is filled on the first load, replaced on a charset change, cleared in onStop, and
     * shared by the browser load and the search.
     */
    private ArrayList<FileEntry> entries;
    private File zipFile;
    /**
     * Encoding name passed to the native entry listing. It comes from the text inside the
     * parentheses of the chosen spinner item, and is saved to settings when an extraction is
     * confirmed with a different value.
     */
    private String charset;
    /**
     * Spinner position of charset. onCreate assigns it before calling setSelection, so the
     * spinner's first onItemSelected call sees the same position and does not reload the list.
     */
    private int charsetIndex;
    /**
     * Used for entries with the marked flag. Empty means the user is asked for it before
     * extracting; any failed extraction resets it to empty so the next try asks again.
     */
    private String password;
    /**
     * Folder that extracted files go under; resolveTargetFile refuses any target whose canonical
     * path leaves it.
     */
    private File workDir;

    private FileIcons iconLoader;

    private TextView charsetText;
    private Spinner charsetSpinner;
    private ViewGroup progressLayout;

    private ViewGroup progressContainer;
    private ViewGroup progressBackView;
    private TextView infoText1;
    private ProgressBar progressBar1;
    private TextView infoText2;
    private ProgressBar progressBar2;

    private Button okButton;
    private Button cancelButton;
    private ImageButton selectAllButton;
    private ImageButton unselectButton;

    /**
     * Picks a full wake lock instead of a partial one when getWakeLock creates the lock.
     */
    private boolean keepScreenOn;
    private PowerManager.WakeLock wakeLock;

    private boolean darkTheme;

    private String title;

    protected SearchView searchView;
    protected MenuItem searchMenuItem;

    private String searchText;

    private View filterInputLayout;
    private EditText filterEditText;
    private ImageView filterDelIcon;

    /**
     * Text of the latest search; SearchResultAdapter highlights it in each result row.
     */
    private String filterQuery;
    /**
     * Posted with a 500 ms delay by startSearch and removed by cancelSearch, so each new query
     * replaces the post still waiting from the previous one.
     */
    private Runnable filterRunnable;
    /**
     * True from startSearch until cancelSearch runs.
     */
    private AtomicBoolean searchPending;
    /**
     * The running search, if any. cancelSearch stops it and drops the reference so a new one can
     * start.
     */
    private SearchTask searchTask;

    /**
     * Every path that starts an extraction first cancels and drops the task held here, so only one
     * extraction runs at a time.
     */
    private ExtractTask extractTask;

    /**
     * Registered in onCreate only after the archive opened, and unregistered and nulled in onStop.
     */
    private MediaReceiver mediaReceiver;

    /*************************
     * Inner classes
     *************************/

    abstract class FileListAdapter extends BaseAdapter {
        /**
         * items is what the ListView reads. filteredItems is filled by the loading or search task
         * and copied into items only when that task publishes, so the rows shown change only at
         * that point.
         */
        protected ArrayList<FileEntry> items = new ArrayList<FileEntry>(150);
        protected ArrayList<FileEntry> filteredItems = new ArrayList<FileEntry>(150);
        /**
         * Set by invalidate. The loading loops stop when they see it, and onPublish then discards
         * the collected rows.
         */
        protected boolean stale;

        /**
         * Returns true when selection mode is on, so the caller neither opens a folder nor asks to
         * extract. The tap only flips the check of a selectable entry and refreshes the count in
         * the mode title.
         */
        protected boolean handleItemClick(FileEntry entry) {
            boolean handled = false;
            if (actionMode != null) {
                handled = true;
                if (entry.isSelectable()) {
                    entry.checked = !entry.checked;
                    notifyDataSetChanged();

                    int selectedCnt = countSelected();
                    updateSelectionTitle(selectedCnt);
                }
            }
            return handled;
        }

        /**
         * Long-press handler: flips the entry's check and starts selection mode if it is not
         * running yet. It returns true in every case, so the long click is consumed even for a
         * null or non-selectable entry.
         */
        protected boolean toggleItem(FileEntry entry) {
            boolean handled = true;
            if (entry != null && entry.isSelectable()) {
                entry.checked = !entry.checked;

                if (actionMode == null)
                    startSelectionMode(this);

                notifyDataSetChanged();
                int selectedCnt = countSelected();
                updateSelectionTitle(selectedCnt);
            }
            return handled;
        }

        /*
         * (non-Javadoc)
         * @see android.widget.Adapter#getCount()
         */
        @Override
        public int getCount() {
            return items.size();
        }

        /*
         * (non-Javadoc)
         * @see android.widget.Adapter#getItem(int)
         */
        @Override
        public Object getItem(int position) {
            // Out-of-range positions give null, and every caller in the dialog checks for null
            // before using the entry.
            if (position < 0 || position >= items.size()) {
                return null;
            }
            return items.get(position);
        }

        /*
         * (non-Javadoc)
         * @see android.widget.Adapter#getItemId(int)
         */
        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids change whenever the list is reloaded.
            return position;
        }

        /**
         * Marks the adapter stale so a running LoadListTask stops scanning and onPublish drops its
         * rows. With force, both lists are emptied too, as openFolder, onStop and onCancel
         * request.
         */
        public void invalidate(boolean force) {
            stale = true;
            if (force) {
                items.clear();
                filteredItems.clear();
            }
        }

        /**
         * Maps the lower-cased text after the last dot to a type code through FileUtils2. A name
         * without a dot, or ending in one, gives 0; 'Photo.JPG' passes 'jpg' and 'photo.jpg'.
         */
        protected int getFileType(String name) {
            name = name.toLowerCase();
            int pos = name.lastIndexOf('.');
            if (pos >= 0 && pos < name.length() - 1) {
                String ext = name.substring(pos + 1);
                return FileUtils2.getFileTypeCodeByExtension(ext, name);
            }
            return 0;
        }

        /**
         * Entries whose isSelectable is false keep their checked value unchanged.
         */
        public void deselectAll() {
            for (FileEntry file : items) {
                if (file.isSelectable()) {
                    file.checked = false;
                }
            }
            notifyDataSetChanged();
        }

        /**
         * Same rule as deselectAll: only selectable entries become checked.
         */
        public void selectAll() {
            for (FileEntry file : items) {
                if (file.isSelectable()) {
                    file.checked = true;
                }
            }
            notifyDataSetChanged();
        }

        /**
         * Counts over items, the rows on screen, not over filteredItems.
         */
        public int countSelected() {
            int cnt = 0;
            for (FileEntry file : items) {
                if (file.isSelectable() && file.checked) {
                    cnt++;
                }
            }
            return cnt;
        }
    }

    /**
     * Lists one folder level of the archive; currentPath is that folder, with '' meaning the root.
     */
    private class BrowserAdapter extends FileListAdapter implements View.OnClickListener {
        /**
         * May lack a trailing separator; LoadListTask adds one before matching.
         */
        private String currentPath;

        public BrowserAdapter(String path) {
            this.currentPath = path;
        }

        /*
         * (non-Javadoc)
         * @see android.widget.Adapter#getView(int, android.view.View,
         * android.view.ViewGroup)
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewGroup item;

            ItemViewHolder holder;

            // A new row inflates the layout and caches its child views in an ItemViewHolder tag;
            // recycled rows reuse that holder.
            if (convertView == null) {
                item = (ViewGroup) inflater.inflate(R.layout.zipfile_browser_item, parent, false);
                holder = new ItemViewHolder();

                holder.icon = (ImageView) item.findViewById(R.id.file_icon);
                holder.size = (TextView) item.findViewById(R.id.file_size);
                holder.name = (TextView) item.findViewById(R.id.file_name);
                holder.info = (TextView) item.findViewById(R.id.file_info);
                holder.lock = (ImageView) item.findViewById(R.id.lockIv);
                holder.checkBox = (CheckBox) item.findViewById(R.id.file_selchk);
                item.setTag(holder);
            } else {
                item = (ViewGroup) convertView;
                holder = (ItemViewHolder) item.getTag();
            }

            FileEntry entry = (FileEntry) getItem(position);
            if (entry != null) {
                holder.name.setText(entry.relativePath);

                // Folder rows hide the size and checkbox and use the folder icon, so they can only
                // be opened, never checked from the row.
                if (entry.directory) {
                    holder.size.setVisibility(View.INVISIBLE);
                    holder.info.setText(entry.summary);
                    holder.info.setVisibility(View.VISIBLE);
                    holder.icon.setImageDrawable(iconLoader.folderIcon);
                    holder.checkBox.setVisibility(View.GONE);
                } else {
                    // rank -1 means no type code yet; it is computed once, cached on the entry and
                    // used to pick the icon.
                    if (entry.rank == -1) {
                        entry.rank = getFileType(entry.relativePath);
                    }

                    holder.size.setText(entry.label);
                    holder.size.setVisibility(View.VISIBLE);

                    holder.info.setText(entry.summary);
                    holder.info.setVisibility(View.VISIBLE);
                    holder.checkBox.setVisibility(View.VISIBLE);

                    // The row position is stored on the checkbox so the shared onClick can find
                    // the entry, and the adapter itself is the listener.
                    holder.checkBox.setChecked(entry.checked);
                    holder.checkBox.setTag(Integer.valueOf(position));
                    holder.checkBox.setOnClickListener(this);

                    iconLoader.showIcon(holder.icon, entry.rank);
                }
                // marked comes from bit 0 of the fourth record field in collectEntries; such
                // entries get the lock icon and are extracted with the password.
                if (entry.marked) {
                    holder.lock.setVisibility(View.VISIBLE);
                } else {
                    holder.lock.setVisibility(View.GONE);
                }
            }

            return item;
        }

        /**
         * Keeps selection mode in step with the checkbox: the first check starts it, unchecking
         * the last entry ends it (which also deselects all), and in every case the title count is
         * refreshed.
         */
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.file_selchk) {
                Integer pos = (Integer) v.getTag();
                if (pos != null) {
                    FileEntry fileEntry = (FileEntry) getItem(pos.intValue());
                    if (fileEntry != null) {
                        fileEntry.checked = ((CheckBox) v).isChecked();

                        int selectedCnt = browserAdapter.countSelected();
                        if (selectedCnt > 0) {
                            if (actionMode == null)
                                startSelectionMode(this);
                        } else if (actionMode != null) {
                            clearActionMode();
                        }
                        updateSelectionTitle(selectedCnt);

                        notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Flat list of matching files produced by SearchTask, each shown with its full path.
     */
    private class SearchResultAdapter extends FileListAdapter implements View.OnClickListener {

        public SearchResultAdapter() {
        }

        /*
         * (non-Javadoc)
         * @see android.widget.Adapter#getView(int, android.view.View,
         * android.view.ViewGroup)
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewGroup item;

            ItemViewHolder holder;

            if (convertView == null) {
                item = (ViewGroup) inflater.inflate(R.layout.zipfile_browser_item, parent, false);
                holder = new ItemViewHolder();

                holder.icon = (ImageView) item.findViewById(R.id.file_icon);
                holder.size = (TextView) item.findViewById(R.id.file_size);
                holder.name = (TextView) item.findViewById(R.id.file_name);
                holder.info = (TextView) item.findViewById(R.id.file_info);
                holder.lock = (ImageView) item.findViewById(R.id.lockIv);
                holder.checkBox = (CheckBox) item.findViewById(R.id.file_selchk);
                item.setTag(holder);
            } else {
                item = (ViewGroup) convertView;
                holder = (ItemViewHolder) item.getTag();
            }

            FileEntry entry = (FileEntry) getItem(position);
            if (entry != null) {
                // The row shows the entry's full path rather than relativePath, with the query
                // highlighted.
                SpannableStringBuilder ssb = new SpannableStringBuilder(entry.path);
                if (filterQuery.length() >= 0) {
                    // Highlights the last occurrence of the trimmed, lower-cased query in the
                    // lower-cased path. For path 'read/readme.txt' and query 'Read', pos is 5 and
                    // characters 5 to 9 are colored, inside the file name SearchTask matched on.
                    String query = filterQuery.trim().toLowerCase();
                    int pos = entry.path.toLowerCase().lastIndexOf(query);
                    if (pos >= 0) {
                        ssb.setSpan(new ForegroundColorSpan(0xFF009688), pos, pos + query.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }

                holder.name.setText(ssb);

                // Same cached type code as in BrowserAdapter, used for the icon.
                if (entry.rank == -1) {
                    entry.rank = getFileType(entry.relativePath);
                }

                holder.size.setText(entry.label);
                holder.size.setVisibility(View.VISIBLE);

                holder.info.setText(entry.summary);
                holder.info.setVisibility(View.VISIBLE);
                holder.checkBox.setVisibility(View.VISIBLE);

                holder.checkBox.setChecked(entry.checked);
                holder.checkBox.setTag(Integer.valueOf(position));
                holder.checkBox.setOnClickListener(this);

                iconLoader.showIcon(holder.icon, entry.rank);

                if (entry.marked) {
                    holder.lock.setVisibility(View.VISIBLE);
                } else {
                    holder.lock.setVisibility(View.GONE);
                }
            }

            return item;
        }

        /**
         * Same selection rules as BrowserAdapter.onClick, but without notifyDataSetChanged, since
         * the CheckBox already shows the new state.
         */
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.file_selchk) {
                Integer pos = (Integer) v.getTag();
                if (pos != null) {
                    FileEntry fileEntry = (FileEntry) getItem(pos.intValue());
                    if (fileEntry != null) {
                        fileEntry.checked = ((CheckBox) v).isChecked();

                        if (countSelected() > 0) {
                            if (actionMode == null)
                                startSelectionMode(this);
                        } else if (actionMode != null) {
                            clearActionMode();
                        }
                        updateSelectionTitle(countSelected());
                    }
                }
            }
        }
    }

    /**
     * Builds one folder level for a BrowserAdapter from the shared entries list, reading the
     * archive index first when that list is empty.
     */
    private class LoadListTask extends CommonTask<Void, Void, Void> {
        ListView listView;
        BrowserAdapter adapter;
        /**
         * Captured at construction. A charset change swaps the dialog's list for a new empty one,
         * so tasks started after it read the archive again.
         */
        ArrayList<FileEntry> entries;

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Runs the scan at a priority two steps above normal.
                Thread.currentThread().setPriority(Thread.NORM_PRIORITY + 2);
                try {
                    ArrayList<FileEntry> dirs = new ArrayList<FileEntry>();
                    ArrayList<FileEntry> files = new ArrayList<FileEntry>();

                    String dirPath = adapter.currentPath;
                    // Empty on the first load, after a charset change, or after an earlier read
                    // was abandoned part way.
                    if (entries.size() == 0) {
                        collectEntries();
                    }

                    // The loop ends as soon as openFolder or onStop invalidates this adapter.
                    for (int ix = 0, sz = entries.size(); ix < sz && !adapter.stale; ix++) {
                        FileEntry entry = entries.get(ix);
                        String filepath = entry.getPath();

                        // At the root an entry belongs if it has no separator (a top-level file
                        // such as 'a.txt') or its first separator is its last character (a
                        // top-level folder such as 'docs/'). 'docs/a.txt' fails both and is left
                        // for the 'docs/' level.
                        if (dirPath.length() == 0) {
                            int firstDelim = filepath.indexOf(File.separator, 0);
                            if (((firstDelim == filepath.length() - 1) || filepath.lastIndexOf(File.separator) == -1) && !dirPath.equals(filepath)) {
                                if (entry.isDirectory()) {
                                    entry.setBasePath(dirPath);
                                    dirs.add(entry);
                                } else {
                                    entry.setBasePath(dirPath);
                                    files.add(entry);
                                }
                            }
                        } else {
                            // Inside a folder the path is made to end with a separator, and idx1
                            // is that separator's index: for 'docs/' idx1 is 4.
                            if (!dirPath.endsWith(File.separator)) {
                                dirPath = dirPath + File.separator;
                            }

                            int idx1 = dirPath.length();
                            idx1--;
                            if (filepath.startsWith(dirPath)) {
                                int firstDelim = filepath.indexOf(File.separator, idx1 + 1);
                                // A child either has its next separator at its end ('docs/img/':
                                // first separator after idx1 is at 8, the last index) or has no
                                // separator after idx1 ('docs/a.txt': last separator at 4).
                                // 'docs/img/b.png' fails both, and the equals test drops the
                                // folder's own entry 'docs/'.
                                if (((firstDelim == filepath.length() - 1) || filepath.lastIndexOf(File.separator) == idx1) && !dirPath.equals(filepath)) {
                                    if (entry.isDirectory()) {
                                        entry.setBasePath(dirPath);
                                        dirs.add(entry);
                                    } else {
                                        entry.setBasePath(dirPath);
                                        files.add(entry);
                                    }
                                }
                            }
                        }
                    }

                    // Folders come first, then files, each keeping the order of the entries list.
                    for (int ix = 0; ix < dirs.size(); ix++) {
                        adapter.filteredItems.add(dirs.get(ix));
                    }
                    for (int ix = 0; ix < files.size(); ix++) {
                        adapter.filteredItems.add(files.get(ix));
                    }

                    // Below the root a '..' row goes first with the parent folder as its base
                    // path: from 'docs/img/' that is 'docs', and from 'docs/' it is '', so opening
                    // it returns to the root.
                    if (dirPath.length() > 0) {
                        // add the up element
                        dirPath = parentOf(dirPath);
                        FileEntry goDir = new FileEntry(true, "..", dirPath);
                        adapter.filteredItems.add(0, goDir);
                    }

                } catch (Exception e) {
                    // An error ends the scan early; onPublish still shows any rows gathered so
                    // far, because the adapter is not marked stale here.
                    ErrorLogger.error(e);
                    return null;
                }
                // When invalidated mid-scan, the task cancels itself so onPublish sees isCancelled
                // and adds nothing.
                if (adapter.stale) {
                    cancel(true);
                }

            } catch (Exception e) {
                // Any other failure marks the adapter stale, so nothing from this run is
                // published.
                adapter.stale = true;
                ErrorLogger.error(e);
            }

            return null;
        }

        /**
         * Reads every archive entry through UnZipNative into the shared list in archive order,
         * inserting a folder entry before the first child of any folder not already seen.
         */
        private void collectEntries() {
            int size = UnZipNative.GetInZipCount();
            entries.clear();

            String parent;
            String path;
            ArrayList<String> processed = new ArrayList<String>();
            SortedSet<String> separatdEntries = new TreeSet<String>();
            for (int ix = 0; ix < size && !adapter.stale; ix++) {
                // Each record is one '|'-separated string decoded with the chosen charset; null or
                // empty records are skipped.
                String filepath = UnZipNative.GetZipFileInfo(ix, charset);
                if (filepath == null || filepath.length() == 0)
                    continue;

                FileEntry entry = new FileEntry();
                // fileCount holds the archive index; ExtractPassword uses it to find the entry and
                // setSelection sorts by it.
                entry.fileCount = ix;

                int offset = 0;
                DelimitedTokenizer tokenzer = new DelimitedTokenizer(filepath, "|");
                while (tokenzer.hasMore()) {
                    String token = tokenzer.nextToken();
                    // Field positions: 0 path, 1 size, 2 compressed size, 3 crc, 4 offset, 5 DOS
                    // date and time, 6 lastModified, 7 usedSize, 8 totalSize. Numeric fields go
                    // through NumberFormats.parseLongOrZero; fields past 8 are ignored and fields
                    // a record lacks are left unset.
                    switch (offset) {
                        case 0:
                            entry.setPath(token);
                            break;
                        case 1:
                            entry.size = NumberFormats.parseLongOrZero(token);
                            break;
                        case 2:
                            entry.compressedSize = NumberFormats.parseLongOrZero(token);
                            break;
                        case 3:
                            entry.crc = NumberFormats.parseLongOrZero(token);
                            // Bit 0 of field 3 sets marked, which shows the lock icon and makes
                            // extraction pass the password.
                            if ((1 & entry.crc) != 0)
                                entry.marked = true;
                            else
                                entry.marked = false;
                            break;
                        case 4:
                            entry.offset = NumberFormats.parseLongOrZero(token);
                            break;
                        case 5:
                            // Field 5 is decoded as DOS date and time into date, and its formatted
                            // text becomes the summary line under the name.
                            entry.lastAccessed = NumberFormats.parseLongOrZero(token);
                            entry.date = new Date(convertDosTime(entry.lastAccessed));
                            entry.summary = AppSettings.dateFormat.format(entry.date);
                            break;
                        case 6:
                            entry.lastModified = NumberFormats.parseLongOrZero(token);
                            break;
                        case 7:
                            entry.usedSize = NumberFormats.parseLongOrZero(token);
                            break;
                        case 8:
                            entry.totalSize = NumberFormats.parseLongOrZero(token);
                            // label is the human-readable form of totalSize and fills the size
                            // column.
                            entry.label = Formatter.formatFileSize(context, entry.totalSize);
                            break;
                    }
                    offset++;
                }

                // Walks up from the entry's parent, collecting folder paths with a trailing '/'
                // until one is already known. For 'a/b/c.txt' with nothing seen yet, processed
                // becomes ['a/b/', 'a/'], and the loop ends when parentOf returns ''.
                processed.clear();
                parent = parentOf(entry.path);
                while (parent != null && parent.length() > 0) {
                    path = parent + "/";
                    if (separatdEntries.contains(path))
                        break;
                    processed.add(path);
                    parent = parentOf(path);
                }
                // Folders are added in reverse so parents precede children: 'a/', then 'a/b/',
                // then the entry. Recording them lets later entries under 'a/b/' stop at the first
                // step.
                if (processed.size() > 0) {
                    for (int idx = processed.size() - 1; idx >= 0; idx--) {
                        FileEntry dir = new FileEntry(true, processed.get(idx), "");
                        entries.add(dir);
                        separatdEntries.add(processed.get(idx));
                    }
                }
                entries.add(entry);
                // Recording the entry's own path means a folder entry such as 'a/' that the
                // archive lists before its children is not added again as a synthetic folder.
                separatdEntries.add(entry.path);
            }

            // If the read was abandoned part way, the partial list is dropped so the next load
            // reads the archive again.
            if (!adapter.stale) {
                separatdEntries.clear();
                processed.clear();
            } else {
                entries.clear();
            }
        }

        /**
         * Drops one trailing separator, then cuts at the last separator: 'a/b/c.txt' gives 'a/b',
         * 'a/b/' gives 'a', and 'a/' or 'x' gives ''.
         */
        private String parentOf(String path) {
            if (path.endsWith(File.separator)) {
                path = path.substring(0, path.length() - 1);
            }
            int pos = path.lastIndexOf(File.separator);
            String parent = "";
            if (pos != -1) {
                if (!(pos == (path.length() - 1))) {
                    parent = path.substring(0, pos);
                }
            }
            return parent;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows the loading overlay until onPostExecute hides it.
            progressLayout.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(Void result) {
            progressLayout.setVisibility(View.GONE);
            onPublish();
        }

        /**
         * Re-enables the select buttons that openFolder disabled, even when the rows are dropped,
         * then moves the collected rows into items and binds the adapter.
         */
        protected void onPublish() {
            // re-enable the buttons
            selectAllButton.setClickable(true);
            unselectButton.setClickable(true);
            // Rows from a load that was superseded or cancelled must not land on the current
            // adapter.
            if (adapter.stale || isCancelled())
                return;

            adapter.items.addAll(adapter.filteredItems);
            if (listView != null) {
                listView.setAdapter(adapter);
            }
            adapter.notifyDataSetChanged();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        /**
         * Takes the dialog's entries list as it is at this moment; the task never sees a later
         * replacement.
         */
        public LoadListTask(ListView listView, BrowserAdapter adapter) {
            this.listView = listView;
            this.adapter = adapter;
            this.entries = ZipPreViewDialog2.this.entries;
        }
    }

    /**
     * Scans the shared entries list for files whose name contains the query and publishes the
     * matches into searchAdapter.
     */
    private class SearchTask extends CommonTask<String, Void, Void> {
        /**
         * cancelled stops the scan loop and, if the task is not silent, makes publishResults empty
         * the list; silent makes publishResults change nothing.
         */
        private boolean cancelled;
        private boolean silent;

        /**
         * Dialog whose entries, adapters and destroyed flag the task reads.
         */
        ZipPreViewDialog2 owner;

        protected Void filterEntries(String... filter) {
            if (owner.destroyed)
                return null;

            try {
                // Results from any earlier run are cleared before scanning.
                owner.searchAdapter.filteredItems.clear();

                // The query is trimmed and lower-cased in place; an empty query sets cancelled, so
                // publishResults empties the result list.
                filter[0] = filter[0].trim().toLowerCase();
                if (filter[0] == null || filter[0].length() <= 0) {
                    cancelled = true;
                    return null;
                }
                for (int ix = 0; ix < owner.entries.size() && !owner.destroyed && !cancelled; ix++) {
                    FileEntry entry = owner.entries.get(ix);
                    // Folders, including synthetic ones, never appear in results.
                    if (entry.directory) {
                        continue;
                    }
                    String filePath;
                    // Only the part after the last '/' is matched: for 'docs/report.pdf', query
                    // 'rep' tests 'report.pdf' and matches, while query 'doc' does not.
                    int pos = entry.relativePath.lastIndexOf("/");
                    if (pos >= 0 && entry.relativePath.length() > pos + 1) {
                        filePath = entry.relativePath.substring(pos + 1);
                    } else {
                        filePath = entry.relativePath;
                    }

                    if (filePath.toLowerCase().contains(filter[0])) {
                        owner.searchAdapter.filteredItems.add(owner.entries.get(ix));
                    }
                }
            } catch (Exception e) {
                ErrorLogger.error(e);
            }

            return null;
        }

        /**
         * Skips publishing when the dialog is gone, the task was cancelled, or it was stopped
         * silently; otherwise the matches replace items on screen.
         */
        protected void publishResults(Void v) {
            super.onPostExecute(v);
            if (owner.destroyed)
                return;

            if (isCancelled())
                return;

            if (silent)
                return;

            // Reached for an empty query, so the list shown becomes empty.
            if (cancelled) {
                owner.searchAdapter.filteredItems.clear();
            }

            owner.searchAdapter.items.clear();
            owner.searchAdapter.items.addAll(owner.searchAdapter.filteredItems);
            owner.searchAdapter.notifyDataSetChanged();
        }

        /**
         * The flag stops the scan loop at its next check; silently keeps the rows currently shown
         * untouched.
         */
        public void stop(boolean silently) {
            cancelled = true;
            silent = silently;
            cancel(true);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Once the dialog is gone the search is cancelled before it scans anything.
            if (owner.destroyed) {
                cancelled = true;
                cancel(true);
            }
        }

        @Override
        protected Void doInBackground(String... params) {
            return filterEntries(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            publishResults(result);
        }
    }

    /**
     * Extracts a list of entries one at a time into workDir through UnZipNative, showing per-file
     * and overall progress. With extractSingle set, the first extracted file is opened afterwards.
     */
    private class ExtractTask extends CommonTask<Void, Long, Long> {
        private ArrayList<FileEntry> selection;
        private String currentName;
        private String progressLabel;
        private long currentSize;
        /**
         * Per-file progress is doneBytes out of currentSize, where currentSize is fixed at 100 for
         * each entry.
         */
        private long doneBytes;
        private long totalCount;
        private long doneCount;
        private boolean cancelled = false;
        private boolean running = false;
        private boolean extractSingle = false;
        /**
         * Counts listener callbacks between progress publishes.
         */
        private int updateTick;
        private long startTime;
        /**
         * Starts true; any failed entry makes it false and sets cancelled, which also stops the
         * remaining entries.
         */
        private boolean succeeded;
        private File firstFile;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Kept for the debug log of seconds taken in onExtractDone.
            startTime = System.currentTimeMillis();

            progressContainer.setVisibility(View.VISIBLE);
            currentName = "";
            progressLabel = "";
            infoText1.setText("");
            infoText2.setText("");

            progressBar1.setMax(100);
            progressBar2.setMax(100);
            progressBar1.setProgress(0);
            progressBar2.setProgress(0);
        }

        /**
         * Bar 1 shows doneBytes over currentSize and bar 2 doneCount over totalCount, both cut to
         * whole percents. With doneCount 3 and totalCount 8, 37.5 becomes 37 and the second line
         * reads 'label (3/8)'. A zero denominator leaves that line's text empty.
         */
        protected void updateProgress(Long... values) {
            super.onProgressUpdate(values);

            String str = "";
            if (currentSize > 0) {
                double progressed = ((double) doneBytes / (double) currentSize) * 100.0;
                progressBar1.setProgress((int) progressed);

                // Produces the entry name, the percent in parentheses, then a '%' sign.
                str = String.format("%s (%d)%%", currentName, (int) progressed);
            }
            infoText1.setText(str);

            str = "";
            if (totalCount > 0) {
                double progressed = ((double) doneCount / (double) totalCount) * 100.0;
                progressBar2.setProgress((int) progressed);
                str = String.format("%s (%d/%d)", progressLabel, doneCount, totalCount);
            }
            infoText2.setText(str);
        }

        /**
         * For each entry: count it, reset per-file progress, publish, extract, publish again. A
         * failed entry sets cancelled, which ends the loop before the next one.
         */
        protected Long extractAll(Void... params) {
            if (cancelled)
                return 0L;

            Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
            try {
                if (selection != null) {
                    totalCount = selection.size();
                    doneCount = 0L;
                    progressLabel = context.getString(R.string.total_cnt);
                    for (int ix = 0; ix < selection.size() && !cancelled; ix++) {
                        if (ix > 0) {
                            try {
                                // Yields the thread briefly between entries; an interrupt is only
                                // logged.
                                Thread.sleep(0L);
                            } catch (InterruptedException e) {
                                ErrorLogger.error(e);
                            }
                        }
                        FileEntry entry = selection.get(ix);
                        doneCount++;
                        currentName = entry.relativePath;
                        // Per-file progress uses a 0 to 100 scale; the listener's written value
                        // becomes doneBytes against this fixed size.
                        currentSize = 100L;
                        doneBytes = 0L;
                        publishProgress(currentSize, doneBytes, totalCount, doneCount);

                        File target = extractEntry(entry);
                        publishProgress(currentSize, doneBytes, totalCount, doneCount);

                        // In single mode the first target is kept so onExtractDone can open it.
                        if (ix == 0 && extractSingle)
                            firstFile = target;
                    }
                    // Clears the list given to setSelection, which is the caller's own list
                    // object.
                    selection.clear();
                }
            } catch (Exception unexpected) {
                ErrorLogger.error(unexpected);
            }

            return 0L;
        }

        /**
         * Returns the target file even when extraction fails; the failure is reported only through
         * succeeded and cancelled.
         */
        protected File extractEntry(FileEntry entry) {
            File target = resolveTargetFile(entry.relativePath);
            // A null target means the entry path would leave workDir, which is handled as a failed
            // extraction.
            if (target == null) {
                succeeded = false;
                cancelled = true;
                return null;
            }
            updateTick = 0;

            // The listener list is cleared first, so only this entry's listener gets callbacks.
            UnZipNative.clearListener();
            ZipNativeListener listener = new ZipNativeListener() {

                @Override
                public void onProgressUpdate(int written) {
                    doneBytes = written;
                    // Publishes on every fourth callback: ticks 0, 1 and 2 only count up, at 3 the
                    // progress is published and the counter resets.
                    if ((updateTick++) > 2) {
                        publishProgress(currentSize, doneBytes, totalCount, doneCount);
                        updateTick = 0;
                    }
                    // A cancel request is passed into the native extraction from inside its own
                    // progress callback.
                    if (cancelled) {
                        UnZipNative.Cancel();
                    }
                }

                @Override
                public void onFileStart(String currentEntry, int compressedSize) {
                }
            };
            UnZipNative.listeners.add(listener);

            boolean ret;
            // Only marked entries are extracted with the password; others get an empty one.
            if (entry.marked)
                ret = UnZipNative.ExtractPassword(entry.fileCount, target.getAbsolutePath(), true, password);
            else
                ret = UnZipNative.ExtractPassword(entry.fileCount, target.getAbsolutePath(), false, "");

            if (ret) {
                // A reported success that leaves an empty file for an entry whose totalSize is
                // above zero counts as failure, like a false return; both clear the password so
                // the next attempt asks for it again.
                if (entry.totalSize > 0 && target.length() == 0) {
                    succeeded = false;
                    cancelled = true;

                    password = "";
                } else {
                    // On success bar 1 is set to full for the final publish.
                    currentSize = 100L;
                    doneBytes = 100L;
                }
            } else {
                succeeded = false;
                cancelled = true;

                password = "";
            }
            return target;
        }

        /**
         * Hides progress and releases the wake lock, shows the failure toast if any entry failed,
         * and returns early when cancelled or failed. On success it opens the single file, or
         * clears the selection for a multi-file extraction, and marks the browser for refresh.
         */
        protected void onExtractDone(Long l) {
            super.onPostExecute(l);

            progressContainer.setVisibility(View.GONE);
            releaseWakeLock();

            try {
                if (!succeeded) {
                    ToastUtil.showToastWithDuration(context, context.getString(R.string.failed_to_extract), Toast.LENGTH_SHORT);
                }
                if (isCancelled() || cancelled || !succeeded)
                    return;
                ErrorLogger.debug("ZipPreViewDialog", "consumed time: " + (System.currentTimeMillis() - startTime) / 1000);
                ToastUtil.showToastWithDuration(context, context.getString(R.string.succeed_to_extract), Toast.LENGTH_SHORT);
                if (extractSingle && firstFile != null && firstFile.exists() && firstFile.isFile()) {
                    openFile(firstFile);
                } else if (!extractSingle) {
                    currentAdapter.deselectAll();
                    clearActionMode();
                }
                refreshNeeded = true;
            } finally {
                // Always leaves the task stopped and flagged cancelled, so a later cancelExtract
                // does nothing.
                running = false;
                cancelled = true;
            }
        }

        /**
         * A cancelled task only hides the progress panel and releases the wake lock; no toast, no
         * file opening and no refresh.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            releaseWakeLock();
            progressContainer.setVisibility(View.GONE);
            running = false;
        }

        @Override
        protected Long doInBackground(Void... params) {
            return extractAll(params);
        }

        @Override
        protected void onPostExecute(Long result) {
            onExtractDone(result);
        }

        @Override
        protected void onProgressUpdate(Long... progress) {
            updateProgress(progress);
        }

        /**
         * The wake lock is taken at construction, before the task starts, and released in
         * onExtractDone or onCancelled.
         */
        public ExtractTask(boolean single) {
            extractSingle = single;
            running = true;
            succeeded = true;
            acquireWakeLock();
        }

        /**
         * Sorts the caller's list in place by ascending archive index using pairwise swaps, so [5,
         * 2, 9] becomes [2, 5, 9]; the cost grows with the square of the list size. The same list
         * object is then kept.
         */
        public void setSelection(ArrayList<FileEntry> selection) {
            // order by file entry
            for (int i = 0; i < selection.size(); i++) {
                for (int j = i + 1; j < selection.size(); j++) {
                    if (selection.get(i).fileCount > selection.get(j).fileCount) {
                        FileEntry temp = selection.get(i);
                        selection.set(i, selection.get(j));
                        selection.set(j, temp);
                    }
                }
            }
            this.selection = selection;
        }

        /**
         * Only the first call acts. The cancelled flag makes the listener call UnZipNative.Cancel
         * during the current entry and stops the loop before the next one.
         */
        public void cancelExtract() {
            if (!cancelled) {
                cancelled = true;
                cancel(false);
            }
        }

        /**
         * True from construction until onExtractDone or onCancelled runs.
         */
        public boolean isRunning() {
            return running;
        }
    }

    private class MediaReceiver extends BroadcastReceiver {
        /**
         * Matches storage eject, removal, unmount and shared events for file-scheme data.
         */
        public IntentFilter createFilter() {
            IntentFilter filter = new IntentFilter();

            filter.addAction(Intent.ACTION_MEDIA_EJECT);
            filter.addAction(Intent.ACTION_MEDIA_REMOVED);
            filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            filter.addAction(Intent.ACTION_MEDIA_SHARED);
            filter.addDataScheme("file");
            return filter;
        }

        /*
         * (non-Javadoc)
         * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // If the dialog is showing and its Activity is not finishing, it is dismissed and
            // onFinish gets null; a failing dismiss is only logged.
            ErrorLogger.debug("ZipPreViewDialog", "Received MEDIA event: " + intent);
            if (ZipPreViewDialog2.this.isShowing()) {
                if (ZipPreViewDialog2.this.context != null && (ZipPreViewDialog2.this.context instanceof Activity)) {
                    if (((Activity) ZipPreViewDialog2.this.context).isFinishing())
                        return;
                }
                try {
                    dismiss();
                } catch (Exception e) {
                    ErrorLogger.error(e);
                }
                onFinish.run(null);
            }
        }
    }

    /**
     * Caches a row's child views so recycled rows skip findViewById.
     */
    class ItemViewHolder {
        ImageView icon;
        TextView size;
        TextView name;
        TextView info;
        ImageView lock;
        CheckBox checkBox;
    }

    /*************************
     * Implementations
     *************************/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here: views and the spinner are set up first, the archive must open before
        // the media receiver is registered, and the root listing loads last.
        super.onCreate(savedInstanceState);
        // darkTheme takes the value of ThemeUtils.isLightTheme; when true, black select icons and
        // a fixed toolbar background color are used.
        darkTheme = ThemeUtils.isLightTheme(context);
        setContentView(R.layout.zipfile_browser_dialog);
        // Stretches the dialog window to the full screen size.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        iconLoader = FileIcons.create(context);

        toolbar = (Toolbar) findViewById(R.id.toolBar);
        listView = (ListView) findViewById(R.id.listview);
        emptyView = (TextView) findViewById(R.id.emptyView);
        listView.setEmptyView(emptyView);

        viewSwitcher = (ViewSwitcher) findViewById(R.id.viewSwitcher);
        searchListView = (ListView) findViewById(R.id.searchListview);

        headerText = (TextView) findViewById(R.id.headerText);
        pathInfoLayout = findViewById(R.id.pathInfoLayout);
        filterIcon = (ImageView) findViewById(R.id.filterIconIv);
        unzipFolderText = (TextView) findViewById(R.id.unzipFolderTv);
        unzipFolderButton = (Button) findViewById(R.id.unzipFolderBtn);

        progressLayout = (ViewGroup) findViewById(R.id.progressLayout);
        progressLayout.setVisibility(View.GONE);
        progressContainer = (ViewGroup) findViewById(R.id.progressContainer);
        progressContainer.setVisibility(View.GONE);

        progressBackView = (ViewGroup) findViewById(R.id.progressBackView);
        infoText1 = (TextView) findViewById(R.id.infotext1);
        progressBar1 = (ProgressBar) findViewById(R.id.progress1);
        infoText2 = (TextView) findViewById(R.id.infotext2);
        progressBar2 = (ProgressBar) findViewById(R.id.progress2);

        okButton = (Button) findViewById(R.id.okBtn);
        cancelButton = (Button) findViewById(R.id.cancelBtn);
        selectAllButton = (ImageButton) findViewById(R.id.selectAllBtn);
        unselectButton = (ImageButton) findViewById(R.id.unSelectBtn);

        charsetText = (TextView) findViewById(R.id.charsetTv);
        charsetSpinner = (Spinner) findViewById(R.id.spinner);

        filterInputLayout = findViewById(R.id.filterInputLayout);
        filterInputLayout.setVisibility(View.GONE);
        filterEditText = (EditText) findViewById(R.id.filterEd);
        filterDelIcon = (ImageView) findViewById(R.id.filterDelIv);

        // Copies the theme's window background color onto the progress panel's backing view;
        // failures are only logged.
        try {
            TypedValue tv = new TypedValue();
            if (context.getTheme().resolveAttribute(android.R.attr.windowBackground, tv, true)) {
                int bgColor = tv.data;
                progressBackView.setBackgroundColor(bgColor);
            }
        } catch (Exception e) {
            ErrorLogger.error(e);
        }

        // Spinner items come from R.array.ftpencoding; the charset name is read from the text
        // inside each item's parentheses.
        ArrayList<String> charsetList = new ArrayList<String>();
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, charsetList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        String[] charsets = context.getResources().getStringArray(R.array.ftpencoding);
        List<String> asList = Arrays.asList(charsets);

        charsetList.addAll(asList);
        charsetSpinner.setAdapter(adapter);
        charsetSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // A different encoding replaces entries with a new empty list, so the root load
                // reads the archive again with it, and an open search is collapsed.
                if (charsetIndex != pos) {
                    charsetIndex = pos;
                    charset = ZipPreference.extractInsideParentheses((String) charsetSpinner.getSelectedItem());
                    entries = new ArrayList<FileEntry>();
                    openFolder("");
                    if (isSearchExpanded())
                        searchView.onActionViewCollapsed();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Selects the first item whose text contains the current charset, or item 0 if none does.
        int selection = 0;
        for (int i = 0; i < charsetList.size(); i++) {
            if (charsetList.get(i).contains(charset)) {
                selection = i;
                break;
            }
        }
        charsetIndex = selection;
        charsetSpinner.setSelection(selection);

        // The saved work folder is used only if it is an existing, writable directory; otherwise
        // 'Temp' under external storage is used, even if it does not exist yet.
        String workPath = PreferenceStore.getStringOrNull(context, "Pref_ZipPreview_WorkDir");
        if (workPath == null || workPath.length() == 0) {
            workPath = Environment.getExternalStorageDirectory() + "/Temp";
        } else {
            File file = new File(workPath);
            if (!file.exists() || !file.isDirectory() || !file.canWrite()) {
                workPath = Environment.getExternalStorageDirectory() + "/Temp";
            }
        }
        workDir = new File(workPath);
        unzipFolderText.setText(workDir.getAbsolutePath());

        setupListViews();

        if (darkTheme) {
            selectAllButton.setImageResource(R.drawable.selectall_48_black);
            unselectButton.setImageResource(R.drawable.deselect_48_black);
        }

        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        selectAllButton.setOnClickListener(this);
        unselectButton.setOnClickListener(this);
        unzipFolderButton.setOnClickListener(this);

        toolbar.setTitle(title);
        setupToolbar();

        // If the native open throws, its message is toasted when present, onFinish gets false and
        // the dialog closes before the receiver is registered or any list loads.
        try {
            UnZipNative.OpenZipFile(zipFile.getAbsolutePath());
        } catch (Exception e) {
            String errMsg = e.getMessage();
            if (errMsg != null && errMsg.length() > 0)
                ToastUtil.showToastWithDuration(context, e.getMessage(), Toast.LENGTH_SHORT);
            onFinish.run(false);
            dismiss();
            return;
        }
        mediaReceiver = new MediaReceiver();
        context.registerReceiver(mediaReceiver, mediaReceiver.createFilter());

        setOnCancelListener(this);

        // Loads the archive root into the browser list.
        openFolder("");
    }

    private void setupToolbar() {
        if (darkTheme)
            toolbar.setBackgroundColor(0xFFEBEBEB);

        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    // The toolbar's unzip item does the same as the OK button.
                    case R.id.menu_unzip:
                        okButton.performClick();
                        break;
                }
                return true;
            }
        });
        toolbar.inflateMenu(R.menu.seven_zip_preview_dialog_menu);
        searchMenuItem = toolbar.getMenu().findItem(R.id.menu_search);
        searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String nextText) {
                applyQuery(nextText);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String nextText) {
                applyQuery(nextText);
                return true;
            }

            // Submit and text change both land here, and text equal to the last search is ignored.
            // Empty text returns to the browser list, other text shows the search list, and in
            // both cases any selection mode ends and a new search is scheduled.
            private void applyQuery(String nextText) {
                String searchText = nextText.toString();
                if (!searchText.equals(ZipPreViewDialog2.this.searchText)) {
                    ZipPreViewDialog2.this.searchText = searchText;

                    clearActionMode();

                    if (TextUtils.isEmpty(searchText)) {
                        setSearchMode(false);
                    } else {
                        setSearchMode(true);
                    }

                    startSearch(searchText);
                }
            }
        });
        MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                ErrorLogger.info("ZipPreViewDialog", "onMenuItemActionExpand " + item.getItemId());
                return true;
            }

            // Collapsing the search view always returns to the browser list.
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                ErrorLogger.info("ZipPreViewDialog", "onMenuItemActionCollapse " + item.getItemId());
                setSearchMode(false);
                return true;
            }
        });
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {

            @Override
            public boolean onClose() {
                setSearchMode(false);
                return true;
            }
        });

    }

    private void setupListViews() {
        // for browser list
        browserAdapter = new BrowserAdapter("");
        currentAdapter = browserAdapter;
        listView.setAdapter(browserAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Any item tap cancels a pending back-press close.
                backPressed = false;
                if (browserAdapter.getCount() > 0) {
                    FileEntry entry = (FileEntry) browserAdapter.getItem(position);
                    if (entry == null)
                        return;

                    // In selection mode the tap only toggles the check.
                    if (browserAdapter.handleItemClick(entry))
                        return;

                    if (entry.directory) {
                        // The '..' row stores the parent folder as its base path, so it opens that
                        // instead of its own path.
                        if ("..".equals(entry.path)) {
                            openFolder(entry.getBasePath());
                        } else {
                            openFolder(entry.path);
                        }
                    } else {
                        // Tapping a file asks whether to extract it into workDir and open it.
                        String msg = context.getString(R.string.extract_and_run) + "\n(" + String.format(context.getString(R.string.unzipped_folder_is), workDir.getAbsolutePath()) + ")";
                        DialogHelper.showYesNoDialogSimple(context, context.getString(R.string.confirm), msg, new TaskWithExtras<Boolean>() {

                            @Override
                            public void run(Boolean result) {
                                if (result != null && result) {
                                    // Any running extraction is cancelled before a new one starts.
                                    if (extractTask != null) {
                                        extractTask.cancelExtract();
                                        extractTask = null;
                                    }
                                    // A marked entry with no password yet goes through the
                                    // password prompt first; the prompt starts the extraction.
                                    if (entry.marked && TextUtils.isEmpty(password)) {
                                        // password protected
                                        ArrayList<FileEntry> selection = new ArrayList<FileEntry>();
                                        selection.add(entry);
                                        askPasswordAndExtract(selection, true);
                                    } else {
                                        ArrayList<FileEntry> selection = new ArrayList<FileEntry>();
                                        selection.add(entry);
                                        extractTask = new ExtractTask(true);
                                        extractTask.setSelection(selection);
                                        extractTask.startTask(new Void[]{null});
                                    }
                                }
                            }
                        });
                    }
                }
            }
        });
        // Long press checks an entry and starts selection mode.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (browserAdapter != null) {
                    FileEntry entry = (FileEntry) browserAdapter.getItem(position);
                    if (entry != null)
                        return browserAdapter.toggleItem(entry);
                }
                return true;
            }
        });

        // for search result list
        searchAdapter = new SearchResultAdapter();
        searchListView.setAdapter(searchAdapter);
        searchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                backPressed = false;
                if (searchAdapter.getCount() > 0) {
                    FileEntry entry = (FileEntry) searchAdapter.getItem(position);
                    if (entry == null)
                        return;

                    // In selection mode the tap only toggles the check.
                    if (searchAdapter.handleItemClick(entry))
                        return;

                    // search results are only files.
                    {
                        // Search results hold only files, so a tap goes straight to the
                        // extract-and-open prompt.
                        String msg = context.getString(R.string.extract_and_run) + "\n(" + String.format(context.getString(R.string.unzipped_folder_is), workDir.getAbsolutePath()) + ")";
                        DialogHelper.showYesNoDialogSimple(context, context.getString(R.string.confirm), msg, new TaskWithExtras<Boolean>() {

                            @Override
                            public void run(Boolean result) {
                                if (result != null && result) {
                                    if (extractTask != null) {
                                        extractTask.cancelExtract();
                                        extractTask = null;
                                    }
                                    if (entry.marked && TextUtils.isEmpty(password)) {
                                        // password protected
                                        ArrayList<FileEntry> selection = new ArrayList<FileEntry>();
                                        selection.add(entry);
                                        askPasswordAndExtract(selection, true);
                                    } else {
                                        ArrayList<FileEntry> selection = new ArrayList<FileEntry>();
                                        selection.add(entry);
                                        extractTask = new ExtractTask(true);
                                        extractTask.setSelection(selection);
                                        extractTask.startTask(new Void[]{null});
                                    }
                                }
                            }
                        });
                    }
                }
            }
        });
        searchListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (searchAdapter != null) {
                    FileEntry entry = (FileEntry) searchAdapter.getItem(position);
                    if (entry != null)
                        return searchAdapter.toggleItem(entry);
                }
                return true;
            }
        });
    }

    @Override
    protected void onStop() {
        // destroyed is set first so a search in progress stops; invalidating both adapters stops
        // any list load before the entries are cleared and the native archive is closed.
        super.onStop();

        destroyed = true;

        cancelSearch(true);
        if (extractTask != null) {
            extractTask.cancelExtract();
            extractTask = null;
        }
        if (browserAdapter != null)
            browserAdapter.invalidate(true);
        if (searchAdapter != null)
            searchAdapter.invalidate(true);
        entries.clear();

        try {
            UnZipNative.Close();
        } catch (Exception e) {
            ErrorLogger.error(e);
        }

        if (mediaReceiver != null) {
            context.unregisterReceiver(mediaReceiver);
            mediaReceiver = null;
        }

        // Posts one refresh event if any extraction succeeded while the dialog was open.
        if (refreshNeeded) {
            refreshNeeded = false;
            EventBusHelper.postEvent(new EventBusHelper.BusEvent(EventBusHelper.EventType.RefreshFileBrowser));
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Stops list loading before onFinish is told the dialog was cancelled.
        if (browserAdapter != null)
            browserAdapter.invalidate(true);
        if (searchAdapter != null)
            searchAdapter.invalidate(true);
        onFinish.run(null);
    }

    @Override
    public void onClick(View v) {
        if (okButton == v) {
            // With nothing listed, OK does nothing.
            if (currentAdapter == null || currentAdapter.getCount() == 0)
                return;

            boolean selected = (currentAdapter.countSelected() > 0);
            if (!selected) {
                // With no file checked, a notice is shown and nothing is extracted.
                DialogHelper.showConfirmDialogRes(context, R.string.notice, R.string.no_selected_file, new TaskWithExtras<Boolean>() {

                    @Override
                    public void run(Boolean result) {

                    }
                });
                return;
            }
            String msg = context.getString(R.string.want_to_extract_checked_file) + "\n(" + String.format(context.getString(R.string.unzipped_folder_is), workDir.getAbsolutePath()) + ")";
            DialogHelper.showYesNoDialogSimple(context, context.getString(R.string.confirm), msg, new TaskWithExtras<Boolean>() {

                @Override
                public void run(Boolean result) {
                    if (result != null && result) {
                        // Confirming an extraction saves a changed spinner encoding to the app
                        // settings and preferences.
                        String selectedCharset = ZipPreference.extractInsideParentheses((String) charsetSpinner.getSelectedItem());
                        if (!TextUtils.equals(selectedCharset, AppSettings.getInstance().charset)) {
                            charset = selectedCharset;
                            AppSettings.getInstance().charset = charset;
                            PreferenceStore.getInstance().setZipEncoding(context, AppSettings.getInstance().charset);
                        }
                        if (extractTask != null) {
                            extractTask.cancelExtract();
                            extractTask = null;
                        }

                        ArrayList<FileEntry> selection = new ArrayList<FileEntry>();
                        boolean protectedFileFound = false;
                        // The selection is gathered from currentAdapter. Unchecked entries and
                        // out-of-range positions (null) are skipped.
                        for (int ix = 0; ix < currentAdapter.getCount(); ix++) {
                            FileEntry file = (FileEntry) currentAdapter.getItem(ix);
                            if (file != null && file.checked) {
                                selection.add(file);

                                if (!protectedFileFound && file.marked)
                                    protectedFileFound = true;
                            }
                        }

                        // A checked marked entry with no password yet goes through the password
                        // prompt first.
                        if (selection.size() > 0) {
                            if (protectedFileFound && TextUtils.isEmpty(password)) {
                                askPasswordAndExtract(selection, false);
                            } else {
                                extractTask = new ExtractTask(false);
                                extractTask.setSelection(selection);
                                extractTask.startTask(new Void[]{null});
                            }
                        }
                    }
                }
            });

        } else if (cancelButton == v) {
            onFinish.run(false);
            dismiss();
        } else if (selectAllButton == v) {
            // Select-all checks every selectable row and starts selection mode with its count.
            if (currentAdapter != null) {
                currentAdapter.selectAll();
                startSelectionMode(currentAdapter);
            }
        } else if (unselectButton == v) {
            if (currentAdapter != null) {
                currentAdapter.deselectAll();
                clearActionMode();
            }
        } else if (unzipFolderButton == v) {
            // Opens a folder chooser starting at workDir. The result is accepted only if it is an
            // existing, writable directory, and is saved to the preference onCreate reads.
            String preOpenPath = workDir.getAbsolutePath();
            File rootFile = new File("/");
            CmdBrowserDialog.show(context, context.getString(R.string.fav_select_folder), preOpenPath, 4, "", rootFile, false, new TaskWithExtras<String[]>() {

                @Override
                public void run(String[] result) {
                    if (result != null && result.length >= 1) {
                        File file = new File(result[0]);
                        if (file.exists() && file.isDirectory() && file.canWrite()) {
                            unzipFolderText.setText(result[0]);
                            workDir = file;
                            PreferenceStore.setString(context, "Pref_ZipPreview_WorkDir", result[0]);
                        } else {
                            ToastUtil.showToastWithDuration(context, context.getString(R.string.msg_cannot_write_selectfolder), Toast.LENGTH_SHORT);
                        }
                    }
                }
            });
        } else if (pathInfoLayout == v) {
        } else if (filterDelIcon == v) {
            filterEditText.setText("");
        }
    }

    /**
     * Child 1 of the switcher is the search list, child 0 the browser list. Checks on the old
     * adapter are cleared before currentAdapter switches, so they do not carry over.
     */
    private synchronized void setSearchMode(boolean enter) {
        if (enter) {
            if (viewSwitcher.getDisplayedChild() != 1) {
                viewSwitcher.setDisplayedChild(1);
                searchListView.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
                if (currentAdapter != null)
                    currentAdapter.deselectAll();
                currentAdapter = searchAdapter;

            }
        } else {
            // Leaving search collapses the search view, resets searchText so retyping the same
            // query counts as new, and stops any search without publishing.
            if (viewSwitcher.getDisplayedChild() != 0) {
                if (isSearchExpanded())
                    searchView.onActionViewCollapsed();
                viewSwitcher.setDisplayedChild(0);
                searchListView.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                searchText = "";
                cancelSearch(true);
                if (currentAdapter != null)
                    currentAdapter.deselectAll();
                currentAdapter = browserAdapter;
            }
        }
    }

    /**
     * True only while the search view exists and is not iconified.
     */
    private synchronized boolean isSearchExpanded() {
        if (searchView == null || searchView.isIconified())
            return false;

        return true;
    }

    /**
     * Asks for a password, which is then used for every marked entry in the selection. Empty input
     * only shows a toast and leaves password empty, so nothing is extracted.
     */
    private void askPasswordAndExtract(final ArrayList<FileEntry> selection, final boolean singleExtraction) {
        String msg = context.getString(R.string.msg_inputpassword) + "\n" + context.getString(R.string.msg_archive_file_is_protected_password);
        DialogHelper.showTextInputDialog(context, context.getString(R.string.title_inputpassword), msg, "", "", true, new TaskWithExtras<String>() {

            @Override
            public void run(String result) {
                try {
                    if (TextUtils.isEmpty(result)) {
                        password = "";
                        ToastUtil.showToastWithDuration(context, context.getString(R.string.msg_inputpassword), Toast.LENGTH_SHORT);
                    } else {
                        password = result;
                        extractTask = new ExtractTask(singleExtraction);
                        extractTask.setSelection(selection);
                        extractTask.startTask(new Void[]{null});
                    }
                } catch (Exception e) {
                    ErrorLogger.error(e);
                }
            }
        });
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Any key other than back cancels a pending double-back close.
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            backPressed = false;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back undoes the most recent thing first: a running extraction, an open search, selection
        // mode, then one folder level via the '..' row. Only after that does the first press show
        // a toast and the second close the dialog.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (extractTask != null && extractTask.isRunning()) {
                extractTask.cancelExtract();
                extractTask = null;
                return true;
            }
            if (isSearchExpanded()) {
                searchView.onActionViewCollapsed();
                return true;
            }
            if (clearActionMode()) {
                return true;
            }
            if (browserAdapter.getCount() > 0) {
                FileEntry entry = (FileEntry) browserAdapter.getItem(0);
                if (entry != null && "..".equals(entry.path)) {
                    // go up one folder
                    openFolder(entry.getBasePath());
                    return true;
                }
            }
            if (!backPressed) {
                // the next back press closes the dialog
                backPressed = true;
                ToastUtil.showToastResWithDuration(context, R.string.msg_pressed_backkey_close_wnd, Toast.LENGTH_SHORT);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Created lazily, as a full wake lock when keepScreenOn is set and a partial one otherwise. It
     * is not reference-counted, so one release ends it however many acquires came before.
     */
    private PowerManager.WakeLock getWakeLock() {
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (keepScreenOn)
                wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "zipper:ZipPreViewDialog2");
            else
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "zipper:ZipPreViewDialog2");
            wakeLock.setReferenceCounted(false);
        }

        return wakeLock;
    }

    private void acquireWakeLock() {
        getWakeLock().acquire();
    }

    private void releaseWakeLock() {
        // The lock is dropped after release, so the next extraction creates a fresh one.
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    /**
     * Unpacks the DOS date and time fields: year from bit 25 (offset from 1980, passed as years
     * since 1900 hence 80 +), month bits 21 to 24, day 16 to 20, hour 11 to 15, minute 5 to 10,
     * and seconds in two-second units in bits 0 to 4. A year field of 41 gives Date year 121,
     * month field 3 gives 2 (zero-based), seconds field 10 gives 20. The deprecated Date
     * constructor reads these as local time.
     */
    private long convertDosTime(long dosTime) {
        Date d = new Date((int) (80 + ((dosTime >> 25) & 0x7f)), // year
                (int) ((dosTime >> 21) & 0x0f) - 1, // current month (0-based)
                (int) ((dosTime >> 16) & 0x1f), // day of month
                (int) ((dosTime >> 11) & 0x1f), // hour of day
                (int) ((dosTime >> 5) & 0x3f), // minute
                (int) ((dosTime << 1) & 0x3e)); // seconds

        return d.getTime();
    }

    /**
     * Builds workDir plus the entry path, creating missing folders only after the path passes
     * isInsideWorkDir. With workDir '/sdcard/Temp', 'a/b.txt' becomes '/sdcard/Temp/a/b.txt',
     * while an entry path such as '../../x' resolves outside and gives null.
     */
    protected File resolveTargetFile(String filepath) {
        File target = null;

        if (!workDir.exists()) {
            workDir.mkdirs();
        }

        if (filepath.contains(File.separator)) {
            String parent = filepath.substring(0, filepath.lastIndexOf(File.separator));
            String fileName = filepath.substring(filepath.lastIndexOf(File.separator) + 1);
            File dest = new File(workDir, parent);
            target = new File(dest, fileName);
            if (!isInsideWorkDir(target)) {
                return null;
            }
            dest.mkdirs();
        } else {
            target = new File(workDir, filepath);
            if (!isInsideWorkDir(target)) {
                return null;
            }
        }
        return target;
    }

    /**
     * Compares canonical paths, with a separator added to the base so a sibling such as
     * '/sdcard/Temp2/x' does not pass as inside '/sdcard/Temp'. Any IOException counts as outside.
     */
    private boolean isInsideWorkDir(File file) {
        try {
            String base = workDir.getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            ErrorLogger.error(e);
            return false;
        }
    }

    /**
     * Starts the toolbar action mode only if none is active; the mode adds no menu items. Its
     * title is then set to the adapter's selected count.
     */
    protected void startSelectionMode(FileListAdapter adapter) {
        if (actionMode == null) {
            toolbar.startActionMode(new ActionMode.Callback() {

                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    return false;
                }

                // Ending the mode, by the close button or by finish, also unchecks every row of
                // the adapter that started it.
                @Override
                public void onDestroyActionMode(ActionMode mode) {
                    actionMode = null;
                    if (adapter != null) {
                        adapter.deselectAll();
                    }
                }

                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    actionMode = mode;
                    return true;
                }

                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                    return false;
                }
            });
        }
        if (adapter != null) {
            int cnt = adapter.countSelected();
            updateSelectionTitle(cnt);
        }
    }

    /**
     * @return true if selections are cleared
     */
    private boolean clearActionMode() {
        // finish runs onDestroyActionMode as well, and currentAdapter is deselected here in case
        // it differs from the adapter that started the mode.
        if (actionMode != null) {
            actionMode.finish();
            actionMode = null;
            if (currentAdapter != null) {
                currentAdapter.deselectAll();
            }
            return true;
        }
        return false;
    }

    private void updateSelectionTitle(int selectedCnt) {
        // The title is checked count over all rows in currentAdapter, folders and the '..' row
        // included, for example '3/12'.
        if (actionMode != null) {
            if (currentAdapter != null)
                actionMode.setTitle(selectedCnt + "/" + currentAdapter.getCount());
            else
                actionMode.setTitle("");
        }
    }

    /**********
     * Open a file according to its type
     **********/
    public void openFile(File file) {

        // The type code comes from the lower-cased extension; a name with no usable extension gets
        // type 0 and falls through to the last branch.
        String ext = "";
        String filepath = file.getName().toLowerCase();
        int pos = filepath.lastIndexOf('.');
        if (pos >= 0 && pos < filepath.length() - 1)
            ext = filepath.substring(pos + 1);

        int type = 0;
        if (ext.length() > 0)
            type = FileUtils2.getFileTypeCodeByExtension(ext, filepath);

        // Exact codes are tested before groups where the groups overlap: 96 and 97 open as text
        // before the 96-group check sends 98 to the office viewer. Groups use the high nibble, so
        // 19 & 0xF0 is 16 and 19 goes to the image viewer.
        if (type == 32) {
            FileIntentHelper.openFlash(context, file, true);
        } else if ((type & 0xF0) == 16) {
            FileIntentHelper.openImageViewer(context, file, true);
        } else if ((type & 0xF0) == 48) {
            FileIntentHelper.openAudio(context, file, true);
        } else if ((type & 0xF0) == 64) {
            FileIntentHelper.openVideo(context, file, true);
        } else if (type == 96 || type == 97) {
            FileIntentHelper.openText(context, file, true);
        } else if ((type & 0xF0) == 96) {
            FileIntentHelper.openOfficeDocument(context, file, type, true);
        } else if (type == 33) {
            FileIntentHelper.openPdf(context, file, true);
        } else if (type == 35) {
            FileIntentHelper.openApk(context, file, false);
        } else if (type == 36) {
            FileIntentHelper.openWithChooser(context, file, false);
        } else {
            FileIntentHelper.openWithAnyApp(context, file, false);
        }
    }

    private synchronized void startSearch(String filterText) {
        // Each call stops the previous search silently, then reposts the delayed run, so a burst
        // of typing within 500 ms leaves only the last query pending.
        cancelSearch(true);

        filterQuery = filterText;
        filterEditText.postDelayed(filterRunnable, 500);
        searchPending.set(true);
    }

    private synchronized void cancelSearch(boolean silently) {
        // Removes the delayed search run and stops a running task; silently keeps the rows
        // currently shown.
        filterEditText.removeCallbacks(filterRunnable);
        if (searchTask != null) {
            searchTask.stop(silently);
            searchTask = null;
        }
        searchPending.set(false);
    }

    public void openFolder(String basePath) {
        // Invalidating the old adapter stops its load, and the select buttons stay disabled until
        // the new load's onPublish enables them.
        backPressed = false;
        if (browserAdapter != null)
            browserAdapter.invalidate(true);

        // Disable the buttons. This buttons are enabled in the onPublish
        // method of the task.
        selectAllButton.setClickable(false);
        unselectButton.setClickable(false);

        // The header shows 'Root' for the empty path and the folder path otherwise.
        if (TextUtils.isEmpty(basePath)) {
            headerText.setText("Root");
        } else {
            headerText.setText(basePath);
        }

        // A fresh adapter is used for every folder. currentAdapter follows it only when the
        // browser list is the one on screen, so an open search keeps its adapter.
        BrowserAdapter adapter = new BrowserAdapter(basePath);
        if (currentAdapter == browserAdapter)
            currentAdapter = adapter;
        browserAdapter = adapter;
        listView.setAdapter(browserAdapter);
        new LoadListTask(listView, adapter).startTask(new Void[]{null});
    }

    /*************************
     * Constructors
     *************************/

    protected ZipPreViewDialog2() {
        super(null);
    }

}
