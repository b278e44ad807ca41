/*
 * Lets the user browse device folders and hand back to the calling activity either the folder
 * being shown or a set of checked files or folders, configured by the MODE, EXT and INIPATH intent
 * extras. The field currentPath is the shared state: item clicks and the back key rewrite it, then
 * call listDirectory, which rebuilds the items list and installs a fresh FileListAdapter over it.
 * The adapter draws checkboxes and flips each FileEntry's selected flag, which returnSelectedFiles
 * later reads to build absolute paths. A stack of ScrollPosition values is pushed on entering a
 * subfolder and popped on going up, so the parent list reopens where it was left.
 */
package com.renvanix.ui;

import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Stack;

import org.dalvero.zippertools.R;
import org.test.flashtest.settings.ScrollPosition;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.FileIntentHelper;

/**
 * file selector for android device
 */
public class FileSelectorActivity extends AppCompatActivity {
    private final String TAG = "FileSelectorActivity";

    private Button okButton;
    private Button cancelButton;
    private TextView pathLabel;
    private EditText fileNameInput;
    private ListView fileList;

    /**
     * Copied from the MODE extra; only "DIR", "UPLOAD_FILE_SEL" and "UPLOAD_DIR_SEL" get past
     * onCreate, and any other value or a missing one finishes the activity.
     */
    private String mode = null;
    /**
     * Suffixes from the EXT extra; listDirectory lowercases each file name before testing
     * endsWith, so only lower-case suffixes can match, and null lists every file.
     */
    private String[] extensions = null;
    /**
     * Absolute folder path with no trailing slash except the root "/"; every join below tests for
     * "/" so a child of the root becomes "/name" rather than "//name".
     */
    private String currentPath;
    private String fileName;
    /**
     * One entry is pushed per descent into a subfolder and one popped per ascent.
     */
    private Stack<ScrollPosition> scrollStack;
    /**
     * The same list object is handed to the adapter, so checkbox toggles made there are what
     * returnSelectedFiles reads.
     */
    private List<FileEntry> items = null;
    /**
     * An index of -1 means scroll to the top of the list.
     */
    private int scrollIndex = 0;
    private int scrollOffset = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wifi_filelist);

        okButton = (Button) findViewById(R.id.btnOK);
        cancelButton = (Button) findViewById(R.id.btnCancel);
        pathLabel = (TextView) findViewById(R.id.txtFilePath);
        fileNameInput = (EditText) findViewById(R.id.edtFileName);
        fileList = (ListView) findViewById(R.id.listView);

        final Intent intent = getIntent();
        // Preloads a cancelled result so any exit before OK reports RESULT_CANCELED.
        setResult(RESULT_CANCELED, intent);
        final Bundle extras = intent.getExtras();
        if (extras != null) {
            mode = extras.getString("MODE");
            // The EXT extra must be a String array for this cast to succeed.
            extensions = (String[]) extras.get("EXT");
            currentPath = extras.getString("INIPATH");
        }
        // A missing INIPATH becomes an empty path, which does not exist, so the external storage
        // root is used instead.
        File mPath = new File(currentPath == null ? "" : currentPath);
        if (!(mPath.exists() && mPath.isDirectory())) {
            currentPath = Environment.getExternalStorageDirectory().getAbsolutePath();
            mPath = new File(currentPath);
        }

        if (!mPath.isDirectory()) {
            currentPath = mPath.getParent();
            fileName = mPath.getName();
        }

        // Mode is checked only after the path is resolved, so an early finish still leaves the
        // cancelled result set above.
        if (mode == null) {
            ErrorLogger.log(TAG, "No MODE parameter specified");
            finish();
            return;
        }

        // The three accepted modes differ only in title; each hides and disables the file name
        // field.
        if ("DIR".equals(mode)) {
            setTitle(R.string.select_folder);
            fileNameInput.setEnabled(false);
            fileNameInput.setVisibility(View.GONE);
        } else if ("UPLOAD_FILE_SEL".equals(mode)) {
            setTitle(R.string.select_file);
            fileNameInput.setEnabled(false);
            fileNameInput.setVisibility(View.GONE);
        } else if ("UPLOAD_DIR_SEL".equals(mode)) {
            setTitle(R.string.select_folder);
            fileNameInput.setEnabled(false);
            fileNameInput.setVisibility(View.GONE);
        } else {
            ErrorLogger.log(TAG, "MODE parameter must be OPEN , SAVE or DIR.");
            finish();
            return;
        }

        // Acts only in "SAVE" mode: OK is enabled when the typed name holds no slash and does not
        // name an existing folder, e.g. "a.txt" in "/sdcard" checks "/sdcard/a.txt".
        fileNameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if ("SAVE".equals(mode)) {
                    if (s.toString().indexOf('/') < 0) {
                        String fileName = currentPath.equals("/") ? "/" + s : currentPath + "/" + s;
                        File file = new File(fileName);
                        okButton.setEnabled(!file.isDirectory());
                    } else {
                        okButton.setEnabled(false);
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Enter or D-pad center, on key release, clicks OK if it is enabled; returning false lets
        // the field still handle the key itself.
        fileNameInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) &&
                        event.getAction() == KeyEvent.ACTION_UP) {
                    if (okButton.isEnabled()) {
                        okButton.performClick();
                    }
                }
                return false;
            }
        });

        // DIR mode returns the folder being shown; both upload modes return the checked entries of
        // the current listing.
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ("DIR".equals(mode)) {
                    returnDirectory();
                } else if ("UPLOAD_FILE_SEL".equals(mode)
                        || "UPLOAD_DIR_SEL".equals(mode)) {
                    returnSelectedFiles();
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Replaces the default result with a cancel that carries no intent.
                FileSelectorActivity.this.setResult(RESULT_CANCELED, null);
                finish();
            }
        });

        // Created before the first listing because navigation from the first list pushes onto it.
        scrollStack = new Stack<ScrollPosition>();
        listDirectory();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean b;
        // The select-all menu exists only in the two upload modes, the only ones whose adapter
        // shows checkboxes.
        if ("UPLOAD_FILE_SEL".equals(mode)
                || "UPLOAD_DIR_SEL".equals(mode)) {
            final MenuInflater mi = getMenuInflater();
            mi.inflate(R.menu.wt_file_selector_menu, menu);
            b = true;
        } else {
            b = super.onCreateOptionsMenu(menu);
        }
        return b;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The adapter cast holds because listDirectory only ever installs a FileListAdapter;
        // getCurrentAdapter is null until a listing has succeeded.
        switch (item.getItemId()) {
            case R.id.menu_select_all:
                if (getCurrentAdapter() != null) {
                    ((FileListAdapter)getCurrentAdapter()).selectAll();
                }
                break;
            case R.id.menu_deselect_all:
                if (getCurrentAdapter() != null) {
                    ((FileListAdapter)getCurrentAdapter()).deselectAll();
                }
                break;
        }
        // Returns true for every item, so unmatched ids are treated as handled.
        return true;
    }

    /**
     * Hands the folder being shown back under "DIRPATH".
     */
    private void returnDirectory() {
        final Intent intent = new Intent();
        intent.putExtra("DIRPATH", currentPath);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Only entries of the folder now shown can be returned, since each listing builds new
     * FileEntry objects with selected false; with nothing checked the result is RESULT_CANCELED.
     */
    private void returnSelectedFiles() {
        List<String> selectedPaths = new ArrayList<String>();
        for (int i = 0; i < items.size(); i++) {
            FileEntry fe = items.get(i);
            if (fe.selected) {
                // Joins folder and name, e.g. "/sdcard" and "a.zip" give "/sdcard/a.zip", while at
                // the root "a.zip" gives "/a.zip".
                String fn = currentPath.equals("/") ? "/" + fe.name : currentPath + "/" + fe.name;
                selectedPaths.add(fn);
            }
        }

        if (selectedPaths.size() > 0) {
            String[] result = new String[selectedPaths.size()];
            selectedPaths.toArray(result);
            final Intent intent = new Intent();
            intent.putExtra("extra_select_files", result);
            setResult(RESULT_OK, intent);
            selectedPaths.clear();
            finish();
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /**
     * Moves up on "..", down on a folder, and does nothing for a file, since files are chosen by
     * their checkbox rather than a row tap.
     */
    private void onFileItemClick(AdapterView<?> parent, View v, int position, long id) {
        FileEntry fileEntry = (FileEntry) getCurrentAdapter().getItem(position);
        if (fileEntry.directory && fileEntry.name.equals("..")) {
            // Strips the last segment: "/sdcard/Download" becomes "/sdcard", and "/sdcard" (last
            // slash at index 0) becomes "/".
            if (currentPath.lastIndexOf("/") <= 0)
                currentPath = currentPath.substring(0, currentPath.lastIndexOf("/") + 1);
            else
                currentPath = currentPath.substring(0, currentPath.lastIndexOf("/"));
            // Reset first so that, when the stack is empty, the restore scrolls to the top instead
            // of reusing an older index.
            resetScrollPosition();
            listDirectory();
            restoreScrollPosition();
        } else if (fileEntry.directory) {
            if (currentPath.equals("/"))
                currentPath = currentPath + fileEntry.name;
            else
                currentPath = currentPath + "/" + fileEntry.name;
            // Saved before listing because afterwards the first visible position would describe
            // the new folder's list.
            saveScrollPosition();
            listDirectory();
        } else {
            if ("UPLOAD_FILE_SEL".equals(mode)
                    || "SAVE".equals(mode)) {

            } else if ("DIR".equals(mode)) {

            }
        }
    }


    /**
     * Fills items from the folder at currentPath, keeping subfolders and files that match
     * extensions, sorts them and installs a new adapter; on an unreadable folder it retries with
     * the parent.
     */
    private void listDirectory() {
        File file = new File(currentPath);
        File[] dirs = file.listFiles();
        // listFiles() returns null when the path is not a readable directory. The listing then
        // climbs toward the root. "/" maps to itself, so the climb stops there, leaving the label
        // and list from the previous listing, whose path currentPath then takes back.
        if (dirs == null) {
            ToastUtil.showToastWithDuration(this, getString(R.string.access_denied), Toast.LENGTH_SHORT);

            // Same parent step as in onFileItemClick: "/a/b" becomes "/a", "/a" becomes "/".
            String oldPath = currentPath;
            if (currentPath.lastIndexOf("/") <= 0) {  // 마지막 경로가 "/abc" 형식인경우
                currentPath = currentPath.substring(0, currentPath.lastIndexOf("/") + 1);
            } else {
                currentPath = currentPath.substring(0, currentPath.lastIndexOf("/"));
            }

            // Retry with the parent until the path stops changing
            if (oldPath.equals(currentPath) == false) {
                listDirectory();
            } else if (items != null) {
                currentPath = pathLabel.getText().toString();
            }
        } else {
            // The label is updated only on a successful listing, which is what lets the failure
            // branch above read back the last good path from it.
            pathLabel.setText(currentPath);

            if (items != null)
                items.clear();

            items = new ArrayList<FileEntry>();
            // ".." is offered everywhere except the root and is marked as the parent entry.
            if (!currentPath.equals("/"))
                items.add(new FileEntry("..", true, true));
            for (File path : dirs) {
                if (path.isDirectory()) {
                    items.add(new FileEntry(path.getName(), true));
                } else {
                    if (extensions != null) {
                        String fname = path.getName();
                        String lowerFname = fname.toLowerCase();
                        for (int i = 0; i < extensions.length; i++) {
                            // Case-insensitive match that keeps the original name, e.g. with
                            // suffix ".zip" the file "A.ZIP" is lowered to "a.zip", matches, and
                            // is added as "A.ZIP".
                            if (lowerFname.endsWith(extensions[i])) {
                                items.add(new FileEntry(fname, false));
                                break;
                            }
                        }
                    } else {
                        items.add(new FileEntry(path.getName(), false));
                    }
                }
            }

            // ".." first, then directories, then files, each by name
            Collections.sort(items, new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    return compareEntries((FileEntry) o1, (FileEntry) o2);
                }

                public int compareEntries(FileEntry o1, FileEntry o2) {
                    // If either side is "..", that side decides first; otherwise folders precede
                    // files and equal kinds compare by name ignoring case.
                    int result = -1;
                    if ("..".equals(o1.name)) {
                        result = -1;
                    } else if ("..".equals(o2.name)) {
                        result = 1;
                    } else {
                        if (o1.directory && !o2.directory) {
                            result = -1;
                        } else if (!o1.directory && o2.directory) {
                            result = 1;
                        } else {
                            result = o1.name.compareToIgnoreCase(o2.name);
                        }
                    }
                    return result;
                }
            });

            // Rebound on every listing; each binding forwards taps to onFileItemClick.
            getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    onFileItemClick(parent, v, position, id);
                }
            });

            // A new adapter per listing reads mode at construction to pick which rows get
            // checkboxes.
            FileListAdapter fileListAdapter = new FileListAdapter(items);
            getListView().setAdapter(fileListAdapter);

        }

    }

    // 백버튼
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back climbs one level like ".." and is always consumed; at the root it finishes the
        // activity instead.
        boolean b = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // A repeated event from a held key finishes the activity rather than climbing further.
            if (event.getRepeatCount() == 0 && !currentPath.equals("/")) {
                if (currentPath.lastIndexOf("/") <= 0)
                    currentPath = currentPath.substring(0, currentPath.lastIndexOf("/") + 1);
                else
                    currentPath = currentPath.substring(0, currentPath.lastIndexOf("/"));
                resetScrollPosition();
                listDirectory();
                restoreScrollPosition();
            } else {
                finish();
            }
            b = true;
        } else {
            b = super.onKeyDown(keyCode, event);
        }

        return b;
    }


    /**
     * One row of the listing; parent marks the ".." entry, and selected is flipped by the row's
     * checkbox.
     */
    class FileEntry {
        public String name;
        public boolean directory;
        public boolean selected;
        public boolean parent;

        public FileEntry(String name, boolean directory) {
            this.name = name;
            this.directory = directory;
            this.selected = false;
            this.parent = false;
        }

        public FileEntry(String name, boolean directory, boolean parent) {
            this.name = name;
            this.directory = directory;
            this.selected = false;
            this.parent = parent;
        }
    }

    /**
     * Caches a row's child views in the row's tag so recycled rows skip findViewById.
     */
    class ViewHolder {
        public TextView label;
        public CheckBox checkBox;
        public ImageView icon;
    }

    /**
     * Binds items to rows and owns the selection flags; it also listens for clicks on each row's
     * checkbox.
     */
    class FileListAdapter extends BaseAdapter implements View.OnClickListener {
        private List<FileEntry> entries;
        /**
         * selectionMode takes one of these: files are selectable in MODE_FILE, folders other than
         * ".." in MODE_DIR, nothing in MODE_NONE.
         */
        private final int MODE_NONE = 0;
        private final int MODE_FILE = 1;
        private final int MODE_DIR = 2;
        private int selectionMode;

        public FileListAdapter(List<FileEntry> entries) {
            this.entries = entries;
            if ("UPLOAD_FILE_SEL".equals(mode)) {
                selectionMode = MODE_FILE;
            } else if ("UPLOAD_DIR_SEL".equals(mode)) {
                selectionMode = MODE_DIR;
            } else {
                selectionMode = MODE_NONE;
            }
        }

        @Override
        public int getCount() {
            return entries.size();
        }

        @Override
        public Object getItem(int position) {
            // Out-of-range positions yield null, which getView and onClick both check for.
            return position >= 0 && position < entries.size() ? entries.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            View rowView = convertView;
            // Only a fresh row is inflated and tagged with a holder; recycled rows reuse the
            // holder from their tag.
            if (rowView == null) {
                holder = new ViewHolder();
                LayoutInflater inflater =
                        (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(
                        R.layout.wifi_file_row, parent, false);
                holder.label = (TextView) rowView.findViewById(R.id.txtTv);
                holder.checkBox = (CheckBox) rowView.findViewById(R.id.selChk);
                holder.icon = (ImageView) rowView.findViewById(R.id.iconIv);
                rowView.setTag(holder);
            } else {
                holder = (ViewHolder) rowView.getTag();
            }

            final FileEntry fe = (FileEntry) getItem(position);
            if (fe != null) {
                if (fe.directory) {
                    holder.icon.setImageResource(R.drawable.new_file_copy_default_folder_64);
                    if (fe.parent) {
                        // INVISIBLE rather than GONE keeps the ".." label aligned with the other
                        // names.
                        holder.icon.setVisibility(View.INVISIBLE);
                    } else {
                        holder.icon.setVisibility(View.VISIBLE);
                    }
                } else {
                    holder.icon.setImageResource(R.drawable.new_file_copy_default_file_64);
                    holder.icon.setVisibility(View.VISIBLE);
                }

                holder.label.setText(fe.name);
                // Stores the position so the shared onClick can find the entry; it is rewritten on
                // each bind because rows are recycled.
                holder.checkBox.setTag(Integer.valueOf(position));
                if (MODE_DIR == selectionMode) {
                    if (fe.directory && !fe.parent) {
                        holder.checkBox.setVisibility(View.VISIBLE);
                        holder.checkBox.setOnClickListener(this);
                        // Both states are set explicitly because a recycled checkbox keeps
                        // whatever check it last showed.
                        if (fe.selected)
                            holder.checkBox.setChecked(true);
                        else
                            holder.checkBox.setChecked(false);
                    } else {
                        holder.checkBox.setVisibility(View.GONE);
                    }
                } else if (MODE_FILE == selectionMode) {
                    if (!fe.directory) {
                        holder.checkBox.setVisibility(View.VISIBLE);
                        holder.checkBox.setOnClickListener(this);
                        if (fe.selected)
                            holder.checkBox.setChecked(true);
                        else
                            holder.checkBox.setChecked(false);
                    } else {
                        holder.checkBox.setVisibility(View.GONE);
                    }
                } else {
                    holder.checkBox.setVisibility(View.GONE);
                }
            }

            return rowView;
        }


        @Override
        public void onClick(View v) {
            if (v instanceof CheckBox) {
                Object pos = ((CheckBox) v).getTag();
                if (pos != null && pos instanceof Integer) {
                    FileEntry fe = (FileEntry) getItem(((Integer) pos).intValue());
                    if (fe != null)
                        fe.selected = !fe.selected;
                }
            }
        }

        /**
         * Marks every eligible entry and counts them, already-selected ones included; in MODE_NONE
         * the count stays 0, and the redraw refreshes the visible checkboxes.
         */
        public void selectAll() {
            int selCount = 0;
            if (MODE_FILE == selectionMode) {
                for (FileEntry fe : entries) {
                    if (!fe.directory) {
                        fe.selected = true;
                        selCount++;
                    }
                }
            } else if (MODE_DIR == selectionMode) {
                for (FileEntry fe : entries) {
                    if (fe.directory && !fe.parent) {
                        fe.selected = true;
                        selCount++;
                    }
                }
            }
            String msg = String.format("%d items is selected", selCount);
            ToastUtil.showToastWithDuration(FileSelectorActivity.this, msg, Toast.LENGTH_SHORT);
            notifyDataSetChanged();
        }

        /**
         * Mirror of selectAll, clearing the flag on the same eligible entries and counting them.
         */
        public void deselectAll() {
            int deselCount = 0;
            if (MODE_FILE == selectionMode) {
                for (FileEntry fe : entries) {
                    if (!fe.directory) {
                        fe.selected = false;
                        deselCount++;
                    }
                }
            } else if (MODE_DIR == selectionMode) {
                for (FileEntry fe : entries) {
                    if (fe.directory && !fe.parent) {
                        fe.selected = false;
                        deselCount++;
                    }
                }
            }
            String msg = String.format("%d items is unselected", deselCount);
            ToastUtil.showToastWithDuration(FileSelectorActivity.this, msg, Toast.LENGTH_SHORT);
            notifyDataSetChanged();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Locale settings are reapplied after each configuration change.
        super.onConfigurationChanged(newConfig);
        FileIntentHelper.applyLocaleOverride((ContextWrapper) this);
    }

    // Remembers the current scroll position before entering a subfolder
    private void saveScrollPosition() {
        // Records the first visible row and its pixel offset; an empty list yields offset 0.
        int p = fileList.getFirstVisiblePosition();
        View v = fileList.getChildAt(0);
        int top = (v == null) ? 0 : v.getTop();
        scrollStack.push(new ScrollPosition(p, top));
    }

    /**
     * The -1 index makes restoreScrollPosition scroll to the top unless the stack supplies a
     * position.
     */
    private void resetScrollPosition() {
        scrollIndex = -1;
        scrollOffset = 0;
    }

    // Restores the last saved scroll position, again after a short delay
    private void restoreScrollPosition() {
        if (!scrollStack.isEmpty()) {
            ScrollPosition sp = scrollStack.pop();
            scrollIndex = sp.position;
            scrollOffset = sp.top;
        }
        // With an empty stack the values from resetScrollPosition apply, giving row 0 at offset 0.
        fileList.setSelectionFromTop(scrollIndex < 0 ? 0 : scrollIndex, scrollOffset);
        fileList.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    // Reads the fields when it runs, so navigation within the 100 ms changes what
                    // it applies; it is skipped once the activity is finishing.
                    fileList.setSelectionFromTop(scrollIndex<0?0:scrollIndex, scrollOffset);
                }
            }
        }, 100l);
    }

    protected ListView getListView() {
        return fileList;
    }

    protected ListAdapter getCurrentAdapter() {
        return fileList.getAdapter();
    }
}
