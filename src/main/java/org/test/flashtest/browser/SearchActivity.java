/*
 * Drives the search screen: a file-name search page with a result list, plus a media search page
 * and a text search panel shown through a view flipper. Typing two or more non-blank characters
 * posts a delayed message to SearchHandler, which cancels any running FastLocalFileSearchTask and
 * starts a new one with the shared SearchOptions. The task's listener copies hits into
 * pendingResults and posts another message that moves them into results, the Vector behind
 * DataAdapter. Options are read from PreferenceStore at creation, edited in a settings dialog and
 * written back on a background executor. Menus return numeric codes grouped by their high nibble,
 * and navigation to the file browser goes through the ScrollMain found up the parent chain.
 */
package org.test.flashtest.browser;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.LocalActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.Formatter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.aware.TaggedImageViewAware;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zippertools.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.ScrollMain;
import org.test.flashtest.browser.callback.Callback2;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.browser.dialog.CmdBrowserDialog;
import org.test.flashtest.browser.dialog.ContextMenuDialog;
import org.test.flashtest.browser.dialog.DialogHelper;
import org.test.flashtest.browser.dialog.DialogItem;
import org.test.flashtest.browser.dialog.MoveTrashCanProgressDialog2;
import org.test.flashtest.browser.dialog.SendConfirmDialog;
import org.test.flashtest.browser.dialog.CmdProgressDialog2;
import org.test.flashtest.browser.dialog.confirm.DeleteConfirmDialog;
import org.test.flashtest.browser.search.SearchSorter;
import org.test.flashtest.browser.search.newsearch.FastLocalFileSearchTask;
import org.test.flashtest.browser.search.newsearch.MediaSearcher;
import org.test.flashtest.browser.search.newsearch.SearchListener;
import org.test.flashtest.browser.search.newsearch.SearchOptions;
import org.test.flashtest.browser.search.ui.IcsSpinnerAdapter;
import org.test.flashtest.browser.search.ui.MediaSearchPage;
import org.test.flashtest.browser.search.ui.StringSearchPanel;
import org.test.flashtest.browser.task.DetailFileTask;
import org.test.flashtest.browser.task.EncodingCheckerTask;
import org.test.flashtest.browser.task.ExeFileExecuteTask;
import org.test.flashtest.customview.GalaxyMenuAppCompatActivity;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;
import org.test.flashtest.pref.PreferenceStore;
import org.test.flashtest.settings.AppSettings;
import org.test.flashtest.settings.ImageItem;
import org.test.flashtest.util.AppRestarter;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.FileIcons;
import org.test.flashtest.util.FileIntentHelper;
import org.test.flashtest.util.FileUtils;
import org.test.flashtest.util.FileUtils2;
import org.test.flashtest.util.KeyboardUtils;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ThemeUtils;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.messages.MessagePopup;
import org.test.flashtest.util.messages.MessageStyle;

/**
 * Implements View.OnClickListener so one onClick can dispatch every toolbar, tab and cancel button
 * by comparing the clicked view with the stored fields. Multi-select state, sort settings and the
 * shared SearchOptions live in fields that the handler, dialogs and menu callbacks all read and
 * change.
 */
public class SearchActivity extends GalaxyMenuAppCompatActivity implements View.OnClickListener {
    /**
     * Holds the activity only through a WeakReference, so a queued or delayed message does not
     * keep a finished activity reachable. It is built in onCreate on the UI thread and takes that
     * thread's looper, so every view update in handleMessage runs on the UI thread.
     */
    private static class SearchHandler extends Handler {
        WeakReference<SearchActivity> activityRef;

        SearchHandler(SearchActivity parent) {
            activityRef = new WeakReference<>(parent);
        }

        @Override
        public void handleMessage(Message msg) {
            SearchActivity parent = activityRef.get();
            // Messages that arrive after the activity is gone or finishing are dropped, so none of
            // the cases below touch views of a closing screen.
            if (parent == null || parent.isFinishing()) {
                return;
            }
            try {
                // Three message codes are used: 11 when a finished search has filled
                // pendingResults, 12 for a progress count in arg1, and 100 for the debounced start
                // of a search with the SearchOptions in obj. Any exception is logged, not
                // rethrown.
                switch (msg.what) {
                case 11:
                    // Replaces the shown list with the pending hits in one step.
                    // notifyDataSetChanged refreshes at once, and the pending flag makes the
                    // adapter's next getCount notify a second time, so a list that is mid-layout
                    // still picks up the new rows.
                    synchronized (this) {
                        parent.results.clear();
                        parent.results.addAll(parent.pendingResults);
                        parent.adapter.notifyDataSetChanged();
                        parent.adapter.setNotifyPending(true);
                    }
                    // The count label is only rewritten when there are hits; an empty result
                    // leaves whatever the last progress message (code 12) put there.
                    if (parent.results.size() > 0) {
                        parent.foundCountTv.setText(String.valueOf(parent.results.size()));
                    }
                    Bundle arg = msg.getData();
                    @SuppressWarnings("unused")
                    int index = arg.getInt("Search_Result");
                    // The notice is shown once the pending list holds 1000 or more entries; the
                    // 1000 is also the number filled into the message text.
                    if (parent.pendingResults.size() >= 1000) {
                        String msgTxt = String.format(parent.getString(R.string.msg_search_result_is_limited_to_maxcount), 1000);
                        ToastUtil.showToastWithDuration(parent, msgTxt, Toast.LENGTH_SHORT);
                    }
                    parent.searchSortIv.setVisibility(View.VISIBLE);

                    // The popup action button only makes sense on a selection, so it shows only
                    // while multi-select mode is on.
                    if (parent.multiSelectMode) {
                        parent.popupMenuBtn.setVisibility(View.VISIBLE);
                    } else {
                        parent.popupMenuBtn.setVisibility(View.GONE);
                    }
                    break;

                case 12:
                    // A negative count clears the label; clearResults sends -1 for this. Any other
                    // value, including 0, is shown as a number.
                    int count = msg.arg1;
                    if (count < 0) {
                        parent.foundCountTv.setText("");
                    } else {
                        parent.foundCountTv.setText(String.valueOf(count));
                    }
                    break;
                case 100:
                    // The message carries the shared searchParams object. Any running search is
                    // stopped before the new one starts, so a single task feeds the list.
                    SearchOptions params = (SearchOptions) msg.obj;
                    parent.cancelSearch();
                    parent.startSearch(params);
                    break;
                }
            } catch (Exception e) {
                ErrorLogger.saveLog(e);
            }
        }
    }

    /**
     * Caches a row's child views in the row's tag, so findViewById runs only when a row is first
     * inflated and not on every recycle.
     */
    private static class ItemViewHolder {
        TextView nameTv;
        TextView sizeTv;
        TextView pathTv;
        ImageView icon;
        ImageView selectCheckIv;
        ImageView folderMarkIv;
    }

    /**
     * Backed directly by the activity's results Vector, which ArrayAdapter keeps as its list, so
     * changes to results show after a notify. It reaches the shared image loader and display
     * options through a weak reference to the activity.
     */
    public static class DataAdapter extends ArrayAdapter<ImageItem> {
        /**
         * Set after an immediate notify; the next getCount sees it, clears it and notifies once
         * more.
         */
        AtomicBoolean pendingNotify = new AtomicBoolean(false);
        LayoutInflater inflater;
        WeakReference<SearchActivity> activityRef;
        public FileIcons iconProvider;
        private NumberFormat numberFormat;

        /**
         * The US number format gives fixed digit grouping for folder labels whatever the device
         * locale is; if it cannot be created the field stays null and folder labels are left
         * empty.
         */
        public DataAdapter(SearchActivity context, int textViewResourceId, List<ImageItem> objects) {
            super(context, textViewResourceId, objects);
            this.activityRef = new WeakReference<>(context);
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.iconProvider = FileIcons.create(context);
            try {
                this.numberFormat = NumberFormat.getNumberInstance(Locale.US);
            } catch (Exception e) {
                ErrorLogger.saveLog(e);
            }
        }

        /**
         * Stops the activity's shared image loader; it is called from onDestroy. Item bitmaps are
         * not touched here.
         */
        public void clearCache() {
            if (activityRef.get() != null) {
                activityRef.get().imageLoader.stop();
            }
        }

        /**
         * Does the same as clearCache: stopping the shared loader before clearResults drops the
         * list, so loads for rows about to vanish do not go on.
         */
        public void trimCache() {
            if (activityRef.get() != null) {
                activityRef.get().imageLoader.stop();
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Style 0 picks the compact row layout and any other value the full-name one. A
            // recycled row keeps the layout it was first inflated with.
            int rowStyle = AppSettings.getInstance().fileNameDisplayType;
            RelativeLayout rowView;
            ItemViewHolder holder;
            if (convertView == null) {
                if (rowStyle == 0) {
                    rowView = (RelativeLayout) inflater.inflate(R.layout.search_list_row, parent, false);
                } else {
                    rowView = (RelativeLayout) inflater.inflate(R.layout.search_list_row_fullname, parent, false);
                }

                holder = new ItemViewHolder();
                holder.icon = (ImageView) rowView.findViewById(R.id.file_icon);
                holder.nameTv = (TextView) rowView.findViewById(R.id.file_name);
                holder.pathTv = (TextView) rowView.findViewById(R.id.file_path);
                holder.sizeTv = (TextView) rowView.findViewById(R.id.file_size);
                holder.selectCheckIv = (ImageView) rowView.findViewById(R.id.file_selchk);
                holder.folderMarkIv = (ImageView) rowView.findViewById(R.id.folder_mark_iv);
                rowView.setTag(holder);
            } else {
                rowView = (RelativeLayout) convertView;
                holder = (ItemViewHolder) rowView.getTag();
            }

            ImageItem item = null;
            try {
                // The index is checked against super.getCount rather than getCount, so that
                // fetching a row does not trigger the deferred notify. An out-of-range read is
                // logged, and the row is returned unfilled.
                item = position < super.getCount() ? getItem(position) : null;
            } catch (ArrayIndexOutOfBoundsException ex) {
                ErrorLogger.saveLog(ex);
            }

            if (item != null) {
                // Each row records its list position in the item and in two icon tags, so the
                // loader request made below is bound to the position this icon shows right now.
                item.index = position;
                holder.icon.setTag(position);
                holder.icon.setTag(R.id.thumbImageUniversalLoader, position);
                // Code 2 in item.position marks a folder. Its icon comes from the media kind
                // packed into item.count, and its loader requests use item.file rather than
                // item.cacheFile.
                if (item.position == 2) {// folder
                    holder.folderMarkIv.setVisibility(View.VISIBLE);

                    // For folders, the media kind of the cover is packed into item.count using
                    // the same high-nibble codes as file types: 16 image, 48 audio, 64 movie. Any
                    // other value keeps the plain folder icon.
                    int t = (item.count & 0xf0);
                    if (t == 16) {
                        holder.icon.setImageDrawable(iconProvider.imageIcon);
                        Uri imgUri = Uri.fromFile(item.file);
                        // The placeholder icon is set first and the loader call is skipped when
                        // the activity has already been collected, so the row still shows a typed
                        // icon.
                        if (activityRef.get() != null) {
                            activityRef.get().imageLoader.displayImage(imgUri.toString(), new TaggedImageViewAware(holder.icon, position),
                                    activityRef.get().defaultIconOptions, null);
                        }
                    } else if (t == 48) {
                        holder.icon.setImageDrawable(iconProvider.audioIcon);
                        Uri imgUri = Uri.fromFile(item.file);
                        if (activityRef.get() != null) {
                            activityRef.get().imageLoader.displayImage(imgUri.toString(), new TaggedImageViewAware(holder.icon, position), activityRef.get().audioIconOptions, null);
                        }
                    } else if (t == 64) {
                        holder.icon.setImageDrawable(iconProvider.movieIcon);
                        Uri imgUri = Uri.fromFile(item.file);
                        if (activityRef.get() != null) {
                            activityRef.get().imageLoader.displayImage(imgUri.toString(), new TaggedImageViewAware(holder.icon, position), activityRef.get().movieIconOptions, null);
                        }
                    } else {
                        holder.icon.setImageDrawable(iconProvider.folderIcon);
                    }
                    // Folder labels are filled once from item.itemIndex with US digit grouping, so
                    // 1234567 becomes "1,234,567". An existing label, a zero size or a missing
                    // formatter leaves the label as is.
                    if (TextUtils.isEmpty(item.label) && item.itemIndex > 0) {
                        if (numberFormat != null) {
                            item.label = numberFormat.format(item.itemIndex);
                        }
                    }
                } else {
                    holder.folderMarkIv.setVisibility(View.GONE);

                    // obtain item type
                    if (item.position == -1) {// unknown type
                        // An item whose type is not yet known gets a code from its extension. The
                        // dot must exist and not be the last character, so "a.TXT" passes "txt"
                        // and the lowercased full name, while "notes." and "README" get code 0.
                        // The result is stored back in item.position, so this runs once per item.
                        int dot = item.name.lastIndexOf('.');
                        int type = 0;
                        if (dot >= 0 && dot < item.name.length() - 1) {
                            String name = item.name.toLowerCase();
                            type = FileUtils2.getFileTypeCodeByExtension(name.substring(dot + 1), name);
                        }
                        item.position = type;
                    }

                    // The size label is made from cacheFile's length once and then cached in
                    // item.label; a label set earlier is never recomputed.
                    if (TextUtils.isEmpty(item.label)) {
                        item.label = Formatter.formatFileSize(getContext(), item.cacheFile.length());
                    }
                    if ((item.position & 0xf0) == 16) { // image
                        // A bitmap still held by the item's soft reference is shown directly; only
                        // when it has been cleared does the row fall back to the loader.
                        if (item.softBitmap != null && item.softBitmap.get() != null) {
                            holder.icon.setImageBitmap(item.softBitmap.get());
                        } else {
                            holder.icon.setImageDrawable(iconProvider.imageIcon);
                            // Code 16 images larger than 1 MiB (1048576 bytes) keep the generic
                            // image icon and skip thumbnail decoding. Other image codes from 17 to
                            // 31 are loaded whatever their size.
                            if (item.position != 16 || item.cacheFile.length() <= 1024l * 1024) {
                                Uri imgUri = Uri.fromFile(item.cacheFile);
                                if (activityRef.get() != null) {
                                    activityRef.get().imageLoader.displayImage(imgUri.toString(), new TaggedImageViewAware(holder.icon, position), activityRef.get().defaultIconOptions, null);
                                }
                            }
                        }
                    } else if ((item.position & 0xf0) == 48) { // audio
                        if (item.softBitmap != null && item.softBitmap.get() != null) {
                            holder.icon.setImageBitmap(item.softBitmap.get());
                        } else {
                            holder.icon.setImageDrawable(iconProvider.audioIcon);

                            Uri imgUri = Uri.fromFile(item.cacheFile);
                            if (activityRef.get() != null) {
                                activityRef.get().imageLoader.displayImage(imgUri.toString(), new TaggedImageViewAware(holder.icon, position), activityRef.get().audioIconOptions, null);
                            }
                        }
                    } else if ((item.position & 0xf0) == 64) { // movie
                        // Movie rows always go through the loader with movieIconOptions, which
                        // show the movie icon while loading and on failure.
                        holder.icon.setImageDrawable(iconProvider.movieIcon);

                        Uri imgUri = Uri.fromFile(item.cacheFile);
                        if (activityRef.get() != null) {
                            activityRef.get().imageLoader.displayImage(imgUri.toString(), new TaggedImageViewAware(holder.icon, position), activityRef.get().movieIconOptions, null);
                        }
                    } else if (item.position == 35) { // apk
                        if (item.drawable != null) {
                            holder.icon.setImageDrawable(item.drawable);
                        } else {
                            holder.icon.setImageDrawable(iconProvider.apkIcon);
                            if (activityRef.get() != null) {
                                activityRef.get().imageLoader.displayImage("apk://" + item.path,
                                        new TaggedImageViewAware(holder.icon, position), activityRef.get().defaultIconOptions, null);
                            }
                        }
                    } else {
                        // Every other type code gets its static icon from FileIcons.
                        iconProvider.showIcon(holder.icon, item.position);
                    }
                }

                // In full-name style, a positive spacing setting caps the shown name. With spacing
                // 10, "holiday_photo.jpg" (17 characters) becomes "holiday_ph...", while a
                // 10-character name stays whole. A spacing of 0 or less turns truncation off.
                if (rowStyle == 1) {
                    String name = item.name;
                    if (AppSettings.getInstance().spacing > 0 && name != null && name.length() > AppSettings.getInstance().spacing) {
                        name = name.substring(0, AppSettings.getInstance().spacing) + "...";
                    }
                    holder.nameTv.setText(name);
                } else {
                    holder.nameTv.setText(item.name);
                }
                holder.sizeTv.setText(item.label);
                holder.pathTv.setText(item.path);
                holder.pathTv.setSelected(true);

                // The check mark shows only while multi-select mode is on and the item is
                // selected; selection flags left over after leaving the mode stay hidden.
                if (activityRef.get() != null && activityRef.get().multiSelectMode && item.selected) {
                    holder.selectCheckIv.setVisibility(View.VISIBLE);
                } else {
                    holder.selectCheckIv.setVisibility(View.GONE);
                }
            }
            return rowView;
        }

        /**
         * Runs the deferred notify on the first count request after setNotifyPending(true), then
         * clears the flag, so each pending request adds exactly one extra refresh.
         */
        @Override
        public int getCount() {
            if (pendingNotify.get()) {
                pendingNotify.set(false);
                notifyDataSetChanged();
            }
            return super.getCount();
        }

        public void setNotifyPending(boolean pendingNotify) {
            this.pendingNotify.set(pendingNotify);
        }
    }

    public ListView listView;
    /**
     * The list shown by the adapter. Only the UI thread should change it, through message 11,
     * clearResults, sorting or afterDelete.
     */
    private Vector<ImageItem> results = new Vector<>();
    /**
     * Filled by the search listener with a finished batch; message 11 copies it into results.
     */
    private Vector<ImageItem> pendingResults = new Vector<>();
    public DataAdapter adapter;
    private LayoutInflater inflater;
    private SearchHandler searchHandler;

    private boolean lightTheme = false;

    private Toolbar toolBar;

    private ViewFlipper viewSwitcher;
    private View emptyView;
    private EditText searchEditText;
    private ProgressBar progressBar;
    private ImageView searchCancelIv;
    public Button settingButton;
    private TextView foundCountTv;
    private ImageView searchSortIv;

    /**
     * When true, a row click flips its selection instead of opening it, and the copy, move and
     * delete menus act on all selected rows.
     */
    public boolean multiSelectMode;
    boolean allSelected;
    public String[] searchTypeNames;

    private FastLocalFileSearchTask searchTask;

    private SearchSorter searchFilter;

    /**
     * Sort choice from the sort dialog; 32, 33, 34 and 35 are the values create maps to a sorter,
     * and 32 is the start value.
     */
    private int sortOption;

    /**
     * Four sort flags passed back and forth with the sort dialog. Their order in the dialog call
     * and in the dialog's reply differs, so change both together.
     */
    private boolean sortFlagA;
    private boolean sortFlagB;
    private boolean sortFlagC;
    private boolean sortFlagD;

    private ImageButton popupMenuBtn;
    private ContextMenuDialog contextMenuDialog;
    private TaskWithExtras<Integer> contextMenuCallback;

    /**
     * One options object is shared by the text watcher, the settings dialog, the summary and the
     * file operations, so a change made in one place is seen by the next search.
     */
    private SearchOptions searchParams;

    private DisplayImageOptions defaultIconOptions;
    private DisplayImageOptions movieIconOptions;
    private DisplayImageOptions audioIconOptions;

    private ViewGroup fileSearchSelButton;
    private ViewGroup textSearchSelButton;
    private ViewGroup mediaSearchSelButton;
    private TextView fileSearchSelTv;
    private TextView textSearchSelTv;
    private TextView mediaSearchSelTv;

    private DetailFileTask detailTask;
    private EncodingCheckerTask encodingTask;
    private ExeFileExecuteTask exeTask;

    /**
     * Preference key; once true, the media-search explanation dialog is not shown again.
     */
    final String explainKey = "see_media_search_explain_key";
    /**
     * Preference key for the last tab shown; showPage writes the page number (0 file, 1 media, 2
     * text) under it.
     */
    final String lastTabKey = "last_selected_tab";
    private MediaSearchPage mediaSearchPage;
    private StringSearchPanel stringSearchPanel;
    /**
     * Set on the first back press and cleared by any other key or action; a second press within
     * 2000 ms of backPressTime closes the screen.
     */
    private boolean backPressedOnce;
    private long backPressTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The theme must be set before super.onCreate and setContentView so the layouts inflate
        // with it. Setting 1 picks the black theme, 2 and 3 the white one, and any other value
        // keeps the manifest theme.
        switch (AppSettings.getInstance().clickCount) {
        case 1:// black
            setTheme(R.style.AppCompat_NoActionBar_Black900);
            break;
        case 2:
        case 3:// white 1, 2
            setTheme(R.style.AppCompat_NoActionBar_White);
            break;
        }

        super.onCreate(savedInstanceState);

        // Decides from the theme just applied which layout and dialog icons to use; both the
        // layout choice here and the settings dialog read this flag.
        lightTheme = ThemeUtils.isLightTheme(this);

        if (lightTheme) {
            setContentView(R.layout.search_list_light);
        } else {
            setContentView(R.layout.search_list);
        }

        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The array index is the value the settings spinner hands to toSearchType: 0 manual, 1
        // image, 2 music, 3 video and 4 text.
        searchTypeNames = new String[] { //
                getString(R.string.search_type_manual), //
                getString(R.string.search_type_image) + " (jpg, bmp, gif, png)", //
                getString(R.string.search_type_music) + " (mp3)", //
                getString(R.string.search_type_video) + " (mp4, avi, wmv ..)", //
                getString(R.string.search_type_text) + " (text)", //
        };

        toolBar = (Toolbar) findViewById(R.id.toolBar);
        setSupportActionBar(toolBar);
        initGalaxyMenu();

        viewSwitcher = (ViewFlipper) findViewById(R.id.viewSwitcher);
        emptyView = findViewById(R.id.emptyView);
        progressBar = (ProgressBar) findViewById(R.id.searchPb);
        progressBar.setVisibility(View.INVISIBLE);

        searchCancelIv = (ImageView) findViewById(R.id.searchCancelIv);
        searchCancelIv.setOnClickListener(this);

        searchEditText = (EditText) findViewById(R.id.searchEd);
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable e) {
                // Each edit restarts the debounce: the queued start is removed and a running
                // search is cancelled. A new start is queued 750 ms later only when the trimmed
                // text has at least two characters. Typing "ab" then "abc" within 750 ms thus runs
                // a single search for "abc", while clearing the box to "a" only stops the search.
                String key = e.toString();

                searchHandler.removeMessages(100);
                cancelSearch();

                if (key.trim().length() >= 2) {// check query length
                    // The keyword is written into the shared options object, and the message
                    // carries that same object, so the keyword read when the search starts is the
                    // latest one typed.
                    searchParams.keyword = key;
                    searchHandler.sendMessageDelayed(searchHandler.obtainMessage(100, searchParams), 750);
                }
            }
        });
        searchEditText.requestFocus();

        settingButton = (Button) findViewById(R.id.settingBtn);
        settingButton.setOnClickListener(this);

        searchSortIv = (ImageView) findViewById(R.id.searchSortIv);
        searchSortIv.setOnClickListener(this);

        foundCountTv = (TextView) findViewById(R.id.searchFoundCntTv);

        popupMenuBtn = (ImageButton) findViewById(R.id.popupMenuBtn);

        // bind search select buttons
        fileSearchSelButton = (ViewGroup) findViewById(R.id.fileSearchSelButton);
        textSearchSelButton = (ViewGroup) findViewById(R.id.textSearchSelButton);
        mediaSearchSelButton = (ViewGroup) findViewById(R.id.mediaSearchSelButton);
        fileSearchSelTv = (TextView) findViewById(R.id.fileSearchSelTv);
        textSearchSelTv = (TextView) findViewById(R.id.textSearchSelTv);
        mediaSearchSelTv = (TextView) findViewById(R.id.mediaSearchSelTv);

        // The file tab starts out selected; the performClick at the end of onCreate then runs the
        // real tab switch.
        fileSearchSelButton.setSelected(true);
        fileSearchSelTv.setText(R.string.file_search);
        fileSearchSelButton.setOnClickListener(this);
        textSearchSelButton.setOnClickListener(this);
        mediaSearchSelButton.setOnClickListener(this);
        popupMenuBtn.setOnClickListener(this);

        // The list view and adapter must exist before loadSearchParams and before the tab click
        // below, which reads results to decide which toolbar controls to show.
        initListView();
        initImageOptions();
        loadSearchParams();

        multiSelectMode = false;
        allSelected = false;
        // Default sort state: option 32 with flags A and C set. The sort dialog starts from these
        // values.
        sortOption = 32;
        sortFlagA = true;
        sortFlagB = false;
        sortFlagC = true;
        sortFlagD = false;

        searchHandler = new SearchHandler(this);

        // The saved tab is read, but on Ice Cream Sandwich and newer it is always replaced by the
        // media tab (1), after the media explanation dialog is shown. Older devices hide the media
        // tab and use the saved value.
        int selectedTab = PreferenceStore.getInt3(this, lastTabKey, 0);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            showMediaSearchExplain();
            selectedTab = 1;
        } else {
            mediaSearchSelButton.setVisibility(View.GONE);
        }

        // performClick routes through onClick and selectTab, so the tab is shown, highlighted and
        // written back to preferences as if the user had tapped it.
        switch (selectedTab) {
        case 0:
            fileSearchSelButton.performClick();
            break;
        case 1:
            mediaSearchSelButton.performClick();
            break;
        case 2:
            textSearchSelButton.performClick();
            break;
        }
    }

    private void loadSearchParams() {
        MediaSearcher.SortOrder order = MediaSearcher.SortOrder.NAME_ASC;
        MediaSearcher.MatchMode matchMode = MediaSearcher.MatchMode.CONTAINS;
        // The match mode is stored as the MatchMode ordinal. Values equal to BEGIN or END select
        // those modes, and anything else, including an unknown ordinal, gives CONTAINS.
        int expOption = PreferenceStore.getInt3(this, "SEARCH_FILENAME_OPTION", MediaSearcher.MatchMode.CONTAINS.ordinal());
        if (expOption == MediaSearcher.MatchMode.BEGIN.ordinal()) {
            matchMode = MediaSearcher.MatchMode.BEGIN;
        } else if (expOption == MediaSearcher.MatchMode.END.ordinal()) {
            matchMode = MediaSearcher.MatchMode.END;
        }

        boolean searchFile = true;
        boolean searchDir = true;
        int searchFileScope = PreferenceStore.getInstance().getSearchFileScope(this, 0);
        // Scope 0 searches files and folders, 1 folders only and 2 files only; any other stored
        // value keeps both.
        switch (searchFileScope) {
        case 0:
            searchFile = true;
            searchDir = true;
            break;
        case 1:
            searchFile = false;
            searchDir = true;
            break;
        case 2:
            searchFile = true;
            searchDir = false;
            break;
        }

        // The stored media-type index goes through toSearchType, so a stored 4 becomes file type 0
        // and a stored 0 becomes -1.
        int fileType = toSearchType(PreferenceStore.getInstance().getSearchType(this, 0));
        String defaultDir = Environment.getExternalStorageDirectory().getAbsolutePath();
        // The target folder falls back to the external storage root when no folder has been saved.
        defaultDir = PreferenceStore.getInstance().getSearchTargetFolder(this, defaultDir);
        File rootDir = new File(defaultDir);

        int minSize = 0;
        int maxSize = 0;
        boolean useSizeLimit = PreferenceStore.getBoolean3(this, "SEARCH_USE_FILESIZE_LIMIT_KEY", false);
        int minSizeKb = PreferenceStore.getInt3(this, "SEARCH_FILESIZE_MIN_SIZE_KEY", 0);
        int maxSizeKb = PreferenceStore.getInt3(this, "SEARCH_FILESIZE_MAX_SIZE_KEY", 0);
        // Sizes are stored in KB and turned into bytes. For min 10 and max 500 the limits become
        // 10240 and 512000. A max that is not above the min clears both (min 500, max 100 gives 0
        // and 0), and a max of 0 leaves only the lower bound.
        if (useSizeLimit) {
            if (minSizeKb > 0) {
                minSize = minSizeKb * 1024;
            }
            if (maxSizeKb > 0) {
                if (maxSizeKb > minSizeKb) {
                    maxSize = maxSizeKb * 1024;
                } else {
                    minSize = maxSize = 0;
                }
            }
        }

        boolean includeSubDir = PreferenceStore.getInstance().isSearchIncludeSubfolder(this, true);
        // The keyword starts empty; the text watcher fills it before the first search.
        searchParams = new SearchOptions("", false, fileType, false, rootDir, includeSubDir,
                matchMode, order, searchFile, searchDir, minSize, maxSize);
    }

    private void showMediaSearchExplain() {
        // Shown only until the user confirms it once; the flag is written in the confirm callback,
        // and skipped if the activity is already finishing.
        boolean shown = PreferenceStore.getBoolean3(this, explainKey, false);
        if (!shown) {
            String title = getString(R.string.search_media_search);
            String msg = getString(R.string.search_expain_media_search);
            DialogHelper.showConfirmDialog(this, title, msg, new TaskWithExtras<Object>() {
                @Override
                public void run(Object result) {
                    if (!SearchActivity.this.isFinishing()) {
                        PreferenceStore.setBoolean(SearchActivity.this, explainKey, true);
                    }
                }
            });
        }
    }

    /**
     * Maps the settings spinner index to the file type kept in SearchOptions: 1 to 3 keep their
     * value, 4 becomes 0, and 0 or any other index becomes -1.
     */
    public int toSearchType(int selectedMediaSearchType) {
        int searchType;
        switch (selectedMediaSearchType) {
        case 1:
            searchType = 1;
            break;
        case 2:
            searchType = 2;
            break;
        case 3:
            searchType = 3;
            break;
        case 4:
            searchType = 0;
            break;
        default:
            searchType = -1;
            break;
        }
        return searchType;
    }

    /**
     * Inverse of toSearchType for the spinner: type 0 gives index 4, 1 to 3 keep their value, and
     * anything else, including -1, gives 0. So text round-trips 4 to 0 to 4.
     */
    public int toMediaType(int searchType) {
        int type;
        switch (searchType) {
        case 0:
            type = 4;
            break;
        case 1:
            type = 1;
            break;
        case 2:
            type = 2;
            break;
        case 3:
            type = 3;
            break;
        default:
            type = 0;
            break;
        }
        return type;
    }

    /**
     * Empties the file-search list: it stops the loader, drops the strong bitmap references held
     * by each item, clears results and notifies twice, the same way message 11 does.
     */
    private void clearResults() {
        if (adapter != null) {
            adapter.trimCache();
        }

        try {
            // Drawing is switched off while the bitmaps are released, and switched back on before
            // the list is cleared and notified.
            listView.setWillNotDraw(true);
            int sz = results.size();
            ImageItem imageItem;
            for (int i = 0; i < sz; i++) {
                imageItem = results.get(i);
                if (imageItem != null) {
                    if (imageItem.bitmap != null) {
                        imageItem.bitmap = null;
                    }
                }
            }
            listView.setWillNotDraw(false);

            results.clear();
            adapter.notifyDataSetChanged();
            adapter.setNotifyPending(true);

            // The count label is reset through message 12 with -1 only when there were rows, so
            // clearing an already empty list posts nothing.
            if (sz > 0) {
                Message msg = searchHandler.obtainMessage(12, -1, 0);
                searchHandler.sendMessage(msg);
            }

        } catch (Exception e) {
            ErrorLogger.saveLog(e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        backPressedOnce = false;

        // Multi-select does not survive leaving the screen; coming back always ends it.
        if (multiSelectMode) {
            exitMultiSelect();
        }

        FileIntentHelper.applyLocaleOverride(this);

        // Focus goes back to the input of whichever page the flipper shows: 0 file search, 1 media
        // page, 2 text panel.
        switch (viewSwitcher.getDisplayedChild()) {
        case 0:
            searchEditText.requestFocus();
            break;
        case 1:
            mediaSearchPage.restoreSearchFocus();
            break;
        case 2:
            stringSearchPanel.focusInputField();
            break;
        }
    }

    @Override
    protected void onDestroy() {
        if (adapter != null) {
            adapter.clearCache();
        }

        // Teardown order: stop the loader, close the progress dialog, cancel the detail and
        // executable tasks and the search, release item bitmaps, and release the media page, all
        // before super.onDestroy.
        dismissProgress();

        if (detailTask != null) {
            detailTask.cancel();
            detailTask = null;
        }
        cancelExeTask();

        cancelSearch();

        int sz = results.size();
        for (int i = 0; i < sz; i++) {
            ImageItem item = results.get(i);
            if (item != null) {
                if (item.bitmap != null) {
                    item.bitmap = null;
                }
            }
        }
        results.clear();

        if (mediaSearchPage != null) {
            mediaSearchPage.release();
            mediaSearchPage = null;
        }

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (multiSelectMode) {
            // In multi-select, Back only sends toolbar command 13 to the host, the same call as
            // exitMultiSelect, and does not start the close countdown.
            sendMainCommand(13);
        } else {
            if (mediaSearchPage != null) {
                // The media page gets the first chance at Back; if it consumes the press, the
                // double-press logic is skipped.
                boolean consumed = mediaSearchPage.onBackPressed();
                if (consumed) {
                    return;
                }
            }

            // The close is confirmed by a second press within 2000 ms. First press: the flag is
            // false, so it stays false, the toast shows and the time is saved. Second press 1.5 s
            // later: super.onBackPressed runs and no toast shows. A press after 2.5 s resets the
            // flag and starts a new window with a new toast.
            if (backPressedOnce && backPressTime + 2000 > System.currentTimeMillis()) {
                try {
                    super.onBackPressed();
                } catch (Exception e) {
                    // When the default back handling throws, the error is logged only when the
                    // animate setting is on, and the activity is finished anyway.
                    if (AppSettings.getInstance().animate) {
                        ErrorLogger.saveLog(e);
                    }
                    finish();
                }
            } else {
                backPressedOnce = false;
            }

            if (!backPressedOnce) {
                backPressedOnce = true;
                ToastUtil.showToastResWithDuration(this, R.string.msg_pressed_backkey_close_wnd, Toast.LENGTH_SHORT);
                backPressTime = System.currentTimeMillis();
            }
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Any key other than Back cancels a pending close, so Back then another key then Back
        // needs a fresh double press.
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            backPressedOnce = false;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.file_search_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
        // Closing finishes this activity and then calls AppRestarter with it.
        case R.id.close:
            finish();
            AppRestarter.restartApplication(this);
            handled = true;
            break;
        case R.id.deleteall:
            // Clearing history is offered only on the file page (0) and the media page (1); on the
            // text page the item does nothing but still counts as handled. The confirm callback
            // reads the displayed page again when OK is tapped.
            if (viewSwitcher.getDisplayedChild() == 0 || viewSwitcher.getDisplayedChild() == 1) {
                AlertDialog.Builder b = new RoundCornerAlertDialogBuilder(this).setTitle(getString(R.string.notice_caption))
                        .setMessage(getString(R.string.msg_clear_history))
                        .setPositiveButton(getString(R.string.ok_btn), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                switch (viewSwitcher.getDisplayedChild()) {
                                case 0:
                                    clearResults();
                                    break;
                                case 1:
                                    if (mediaSearchPage != null) {
                                        mediaSearchPage.clearResults();
                                    }
                                    break;
                                }
                            }
                        }).setNegativeButton(getString(R.string.cancel_btn), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                // Alert icon variant 2 is used for light themes and variant 0 otherwise.
                int icon = DialogHelper.getAlertIcon(0);
                if (ThemeUtils.isLightTheme(this)) {
                    icon = DialogHelper.getAlertIcon(2);
                }
                b.setIcon(icon);
                b.show();
            }
            handled = true;
            break;
        case R.id.update:
            FileIntentHelper.openStoreDetails(this);
            handled = true;
            break;
        case R.id.info:
            FileIntentHelper.showAppInfoDialog(this);
            handled = true;
            break;
        default:
            handled = super.onOptionsItemSelected(item);
            break;
        }
        return handled;
    }

    /**
     * Flips multi-select and returns the new state. Turning it off clears every item's selection
     * and the select-all flag. The popup button and the title are only changed while the file page
     * is shown, and the media page is told the current page and mode.
     */
    public boolean toggleMultiSelect() {
        multiSelectMode = !multiSelectMode;
        if (multiSelectMode) {
            ToastUtil.showToastWithDuration(this, getString(R.string.msg_multi_select_on), Toast.LENGTH_SHORT);
            if (viewSwitcher.getDisplayedChild() == 0) {
                popupMenuBtn.setVisibility(View.VISIBLE);
            }
        } else {
            ToastUtil.showToastWithDuration(this, getString(R.string.msg_multi_select_off), Toast.LENGTH_SHORT);
            if (viewSwitcher.getDisplayedChild() == 0) {
                popupMenuBtn.setVisibility(View.GONE);
            }
            if (adapter != null) {
                for (ImageItem item : results) {
                    item.selected = false;
                }
                adapter.notifyDataSetChanged();
            }
            allSelected = false;
        }
        if (viewSwitcher.getDisplayedChild() == 0) {
            updateTitle();
        }
        if (mediaSearchPage != null) {
            mediaSearchPage.setSelectMode(viewSwitcher.getDisplayedChild(), multiSelectMode);
        }
        return multiSelectMode;
    }

    public boolean isMultiSelect() {
        return multiSelectMode;
    }

    private void initListView() {
        listView = (ListView) findViewById(R.id.listview);
        adapter = new DataAdapter(this, R.layout.search_list_row, results);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Row clicks are checked against the file system at click time. An existing file
                // is selected or opened, an existing folder opens in the browser only outside
                // multi-select, and a path that no longer exists is ignored.
                if (position > -1) {
                    ImageItem item = adapter.getItem(position);
                    if (item != null) {
                        File file = new File(item.path);
                        if (file.exists() && file.isFile()) {
                            if (multiSelectMode) {
                                item.selected = !item.selected;
                                adapter.notifyDataSetChanged();
                                updateTitle();
                            } else {
                                openItem(item, file);
                            }
                        } else if (file.exists() && file.isDirectory()) {
                            if (!multiSelectMode) {
                                openFolderInBrowser(file);
                            }
                        }
                    }
                }
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // A missing path shows an error and a file opens its item menu; a folder gets no
                // menu. The listener always returns true, so the long press is consumed and no
                // normal click follows it.
                if (position > -1) {
                    ImageItem item = adapter.getItem(position);
                    if (item != null) {
                        File file = new File(item.path);
                        if (!file.exists()) {
                            String title = getString(R.string.error_title);
                            String msg = getString(R.string.msg_file_not_exist);
                            FileIntentHelper.showErrorDialog(SearchActivity.this, title, msg);
                        } else if (file.isFile()) {
                            showItemMenu(item, position);
                        }
                    }
                }
                return true;
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                try {
                    int last = view.getFirstVisiblePosition();
                    int count = view.getChildCount();
                    // The list is refreshed when scrolling stops, or when the visible rows reach
                    // past the adapter's count. For example, first visible 95 with 10 children and
                    // a count of 100 gives 105 > 100, so it refreshes.
                    if (scrollState == SCROLL_STATE_IDLE || last + count > adapter.getCount()) {
                        adapter.notifyDataSetChanged();
                    }
                } catch (Exception e) {
                    ErrorLogger.saveLog(e);
                }
            }

        });
    }

    private void initImageOptions() {
        // The three option sets are built once, guarded by defaultIconOptions. The default set has
        // no loading placeholder, falls back to the default file icon for empty or failed loads,
        // and applies EXIF orientation. The movie and audio sets use their own icon for loading,
        // empty and failure. All three cache in memory.
        if (defaultIconOptions == null) {
            defaultIconOptions = new DisplayImageOptions.Builder() //
                    .showImageForEmptyUri(R.drawable.file_default_icon) //
                    .showImageOnFail(R.drawable.file_default_icon) //
                    .cacheInMemory(true) //
                    .considerExifParams(true) //
                    .build();

            movieIconOptions = new DisplayImageOptions.Builder() //
                    .showImageOnLoading(R.drawable.file_movie_icon) //
                    .showImageForEmptyUri(R.drawable.file_movie_icon) //
                    .showImageOnFail(R.drawable.file_movie_icon) //
                    .cacheInMemory(true) //
                    .build();

            audioIconOptions = new DisplayImageOptions.Builder() //
                    .showImageOnLoading(R.drawable.file_audio_icon) //
                    .showImageForEmptyUri(R.drawable.file_audio_icon) //
                    .showImageOnFail(R.drawable.file_audio_icon) //
                    .cacheInMemory(true) //
                    .build();
        }
    }

    public void openItem(ImageItem item, File file) {
        KeyboardUtils.hideKeyboard(SearchActivity.this);

        // Type codes carry their category in the high nibble (item.position & 0xf0): 16 image, 48
        // audio, 64 movie, 80 the group opened as a folder, 96 documents. For example 0x13 & 0xf0
        // is 16, so every code from 16 to 31 opens in the image viewer.
        if (item.position == 32) { // swf
            // 32 is tested before the ranges so it has its own viewer. The order below also
            // matters for 96 and 97, which open as text before the wider 96 group sends other
            // codes from 96 to 111 to the office handler with the exact code; for example 98 &
            // 0xf0 is 96.
            FileIntentHelper.openFlash(SearchActivity.this, file, true);
        } else if ((item.position & 0xf0) == 16) {// image
            FileIntentHelper.openImageViewer(SearchActivity.this, file, true);
        } else if ((item.position & 0xf0) == 48) {// audio
            FileIntentHelper.openAudio(SearchActivity.this, file, true);
        } else if ((item.position & 0xf0) == 64) {// movie
            FileIntentHelper.openVideo(SearchActivity.this, file, true);
        } else if ((item.position & 0xf0) == 80) {
            confirmOpenFolder(file);
        } else if (item.position == 96 || item.position == 97) {
            FileIntentHelper.openText(SearchActivity.this, file, true);
        } else if ((item.position & 0xf0) == 96) {
            FileIntentHelper.openOfficeDocument(SearchActivity.this, file, item.position, true);
        } else if (item.position == 33) {
            FileIntentHelper.openPdf(SearchActivity.this, file, true);
        } else if (item.position == 35) {// apk
            FileIntentHelper.openApk(SearchActivity.this, file, false);
        } else if (item.position == 36) {
            FileIntentHelper.openWithChooser(SearchActivity.this, file, false);
        } else if (item.position == 144) {
            runExecutable(item);
        } else {
            // The preview setting and the file extension decide whether the file goes through
            // checkEncoding, which opens it as text only if an encoding is found.
            if (AppSettings.getInstance().showPreview && FileIntentHelper.isCodeFile(FileUtils2.getFileExtension(file))) {
                checkEncoding(file);
            } else {
                FileIntentHelper.openWithAnyApp(SearchActivity.this, file, true);
            }
        }
    }

    /**
     * Does nothing when no ScrollMain is found up the parent chain. Otherwise toolbar command 10
     * is sent first, and only then is the current child activity read, so the navigation goes to
     * whatever activity is current after the command.
     */
    public void openFolderInBrowser(File dir) {
        KeyboardUtils.hideKeyboard(SearchActivity.this);
        ScrollMain main = getScrollMain();
        if (main != null) {
            sendMainCommand(10);
            LocalActivityManager lm = main.getLocalActivityManager();
            Activity a = lm.getCurrentActivity();
            if (a != null && a instanceof FileBrowserActivity) {
                ((FileBrowserActivity) a).navigateTo(dir, false);
            }
        }
    }

    /**
     * Like openFolderInBrowser, but hands both the folder and a file in it to navigateWithParent;
     * it does not hide the keyboard first.
     */
    public void openFileInBrowser(File dir, File file) {
        ScrollMain main = getScrollMain();
        if (main != null) {
            sendMainCommand(10);
            LocalActivityManager lm = main.getLocalActivityManager();
            Activity a = lm.getCurrentActivity();
            if (a != null && a instanceof FileBrowserActivity) {
                ((FileBrowserActivity) a).navigateWithParent(dir, file, false);
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (settingButton == view) {
            showSearchSettings();
        } else if (fileSearchSelButton == view) {
            // Changing tabs always ends multi-select first, so a selection never carries across
            // pages.
            if (multiSelectMode) {
                exitMultiSelect();
            }
            selectTab(fileSearchSelButton.getId());
        } else if (mediaSearchSelButton == view) {
            if (multiSelectMode) {
                exitMultiSelect();
            }
            selectTab(mediaSearchSelButton.getId());
        } else if (textSearchSelButton == view) {
            if (multiSelectMode) {
                exitMultiSelect();
            }
            selectTab(textSearchSelButton.getId());
        } else if (searchSortIv == view) {
            // The sort dialog is not offered while the list is empty, and its reply is also
            // ignored if the list has emptied in the meantime.
            if (results.size() == 0) {
                return;
            }

            String title = getString(R.string.sort_type);
            String msg = "";
            String[] rbNames = new String[] { //
                    getString(R.string.popup_menitem_sort_default), //
                    getString(R.string.popup_menitem_sort_name), //
                    getString(R.string.popup_menitem_sort_date), //
                    getString(R.string.popup_menitem_sort_size), //
                    getString(R.string.popup_menitem_sort_type) //
            };
            // Hides the first and last entries ("default" and "type"), so the dialog offers only
            // name, date and size.
            boolean[] visible = new boolean[] { //
                    false, true, true, true, false //
            };
            DialogHelper.showSortDialog( //
                    SearchActivity.this, //
                    title, //
                    msg, //
                    sortOption, //
                    rbNames, //
                    visible, //
                    sortFlagB, //
                    sortFlagC, //
                    sortFlagA, //
                    sortFlagD, //
                    new TaskWithExtras<Integer[]>() {
                        @Override
                        public void run(Integer[] selected) {
                            onResult(selected);
                        }

                        public void onResult(Integer[] selected) {
                            // The reply must have exactly five entries: the sort option, then four
                            // flags given as 1 or 0 and stored as A, B, C and D.
                            if (selected != null && selected.length == 5) {
                                if (results.size() == 0) {
                                    return;
                                }

                                sortOption = selected[0];
                                sortFlagA = selected[1] == 1 ? true : false;
                                sortFlagB = selected[2] == 1 ? true : false;
                                sortFlagC = selected[3] == 1 ? true : false;
                                sortFlagD = selected[4] == 1 ? true : false;
                                synchronized (this) {
                                    // results is sorted in place and the adapter notified. An
                                    // option that create does not map gives null, and the list is
                                    // left unsorted.
                                    searchFilter = SearchActivity.this.create(sortOption, sortFlagA, sortFlagB, sortFlagC, sortFlagD);
                                    if (searchFilter != null) {
                                        searchFilter.sort(results);
                                        adapter.notifyDataSetChanged();
                                    }
                                }

                            }
                        }
                    });
        } else if (popupMenuBtn == view) {
            showFileActionsMenu();
        } else if (searchCancelIv == view) {
            // Setting the text to "" fires the text watcher, which cancels again and queues
            // nothing because the key is shorter than two characters. The list and count are then
            // cleared.
            cancelSearch();

            searchEditText.setText("");
            foundCountTv.setText("");
            searchSortIv.setVisibility(View.GONE);
            clearResults();
        }
    }

    public void showDetail(ImageItem item) {
        // Only one detail task runs at a time; the earlier one is cancelled before a new one
        // starts for this item.
        if (detailTask != null) {
            detailTask.cancel();
        }
        detailTask = new DetailFileTask(this, item);
        detailTask.startTask(new Void[] { null });
    }

    private void showOpenAsMenu(ImageItem item) {
        prepareContextMenu();
        ArrayList<DialogItem> items = new ArrayList<>();
        // Codes 64 to 67 fall in the 0x40 group of the menu callback. The item goes in the dialog
        // tag, so the callback knows which file to open as text, image, audio or video.
        items.add(new DialogItem(this.getString(R.string.popup_menitem_text), 64, null, null));
        items.add(new DialogItem(this.getString(R.string.popup_menitem_image), 65, null, null));
        items.add(new DialogItem(this.getString(R.string.popup_menitem_audio), 66, null, null));
        items.add(new DialogItem(this.getString(R.string.popup_menitem_video), 67, null, null));

        contextMenuDialog.setTitleVisible(false);
        contextMenuDialog.setItems(items);
        contextMenuDialog.setTag(item);
        contextMenuDialog.scrollToTop();
        contextMenuDialog.show();
    }

    private void showFileActionsMenu() {
        prepareContextMenu();
        ArrayList<DialogItem> items = new ArrayList<>();
        // Codes 48, 49, 51 and 52 form the 0x30 group and act on the selection. The tag is null
        // because no single item is involved. Code 52 is labelled "deselect all" or "select all"
        // depending on allSelected.
        items.add(new DialogItem(this.getString(R.string.popup_menitem_copy), 48, null, null));
        items.add(new DialogItem(this.getString(R.string.popup_menitem_move), 49, null, null));
        if (this.allSelected) {
            items.add(new DialogItem(this.getString(R.string.popup_menitem_deselectall), 52, null, null));
        } else {
            items.add(new DialogItem(this.getString(R.string.popup_menitem_selectall), 52, null, null));
        }
        items.add(new DialogItem(this.getString(R.string.popup_menitem_delete), 51, null, null));

        contextMenuDialog.setTitleVisible(false);
        contextMenuDialog.setItems(items);
        contextMenuDialog.setTag(null);
        contextMenuDialog.scrollToTop();
        contextMenuDialog.show();
    }

    private void dismissProgress() {
        // Dismisses the progress dialog, if one is held, and clears the field, so a repeated call
        // does nothing.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private void refreshList() {
        // Ends multi-select and refreshes the file list; the media page is refreshed too when it
        // is the one on screen.
        if (multiSelectMode) {
            exitMultiSelect();
        }
        adapter.notifyDataSetChanged();

        if (viewSwitcher.getDisplayedChild() == 1) {
            if (mediaSearchPage != null) {
                mediaSearchPage.refreshList();
            }
        }
    }

    /**
     * Builds the long-press menu for one existing row; it returns without showing anything if the
     * file has vanished since the press.
     */
    private void showItemMenu(ImageItem item, int position) {
        prepareContextMenu();
        File file = new File(item.path);
        if (!file.exists()) {
            return;
        }

        ArrayList<DialogItem> items = new ArrayList<>();
        // Code 92 (0x50 group) is offered only for files; the callback answers it with
        // exitMultiSelect.
        if (file.isFile()) {
            items.add(new DialogItem(this.getString(R.string.menu_item_multisel), //
                    92, null, null));
        }

        items.add(new DialogItem(this.getString(R.string.popup_menitem_copy), 16, null, null));
        items.add(new DialogItem(this.getString(R.string.popup_menitem_move), 17, null, null));

        // Delete (19) and rename (20) appear only when the file is both readable and writable.
        // Copy, move and details appear in every case.
        if (file.canRead() && file.canWrite()) {
            items.add(new DialogItem(this.getString(R.string.popup_menitem_delete), 19, null, null));
            items.add(new DialogItem(this.getString(R.string.popup_menitem_rename), 20, null, null));
        }

        items.add(new DialogItem(this.getString(R.string.popup_menitem_detail), 21, null, null));
        // File-only actions: open as (22), send (23), send all (80) and show in folder (27).
        if (file.isFile()) {
            items.add(new DialogItem(this.getString(R.string.popup_menitem_openas), 22, null, null));
            items.add(new DialogItem(this.getString(R.string.popup_menitem_sendto), 23, null, null));
            items.add(new DialogItem(this.getString(R.string.popup_menitem_sendto_all), 80, null, null));
            items.add(new DialogItem(this.getString(R.string.popup_menitem_openfilepos), 27, null, null));
        }

        if (item != null) {
            contextMenuDialog.setTitleText(file.getName());
            BitmapDrawable icon;
            if (file.isFile()) {
                // Image files use their live soft-referenced thumbnail as the menu icon when one
                // exists; other files use the FileIcons icon for their type code.
                if ((item.position & 0xf0) == 16) {// image
                    if (item.softBitmap != null && item.softBitmap.get() != null) {
                        icon = new BitmapDrawable(item.softBitmap.get());
                    } else {
                        icon = adapter.iconProvider.imageIcon;
                    }
                } else {
                    icon = adapter.iconProvider.getIcon(item.position);
                }
            } else {
                if (file.isDirectory()) {
                    icon = adapter.iconProvider.folderIcon;
                } else {
                    icon = adapter.iconProvider.unknownIcon;
                }
            }
            contextMenuDialog.setIcon(icon);
        } else {
            contextMenuDialog.setTitleText("Edit");
        }

        // The dialog is shown only while the activity is not finishing, and a failing show is
        // logged instead of thrown.
        if (!isFinishing()) {
            contextMenuDialog.setTitleVisible(true);
            contextMenuDialog.setItems(items);
            contextMenuDialog.setTag(item);
            contextMenuDialog.scrollToTop();

            try {
                contextMenuDialog.show();
            } catch (Exception e) {
                ErrorLogger.saveLog(e);
            }
        }
    }

    /**
     * Each menu gets a new ContextMenuDialog built after the old one is dismissed, while one
     * callback object is made once and reused. The chosen code is dispatched on its high nibble.
     */
    private void prepareContextMenu() {
        if (contextMenuDialog != null) {
            try {
                // A failed dismiss of the old dialog is logged so a new dialog can still be built.
                contextMenuDialog.dismiss();
            } catch (Exception e) {
                ErrorLogger.saveLog(e);
            }
        }
        if (contextMenuCallback == null) {
            contextMenuCallback = new TaskWithExtras<Integer>() {
                @Override
                public void run(Integer result) {
                    onResult(result);
                }

                public void onResult(Integer result) {
                    // A null result means the menu closed without a choice; the dialog is only
                    // reset.
                    if (result == null) {
                        contextMenuDialog.reset();
                        return;
                    }
                    // The 0x10 group (16 to 31) acts on the single item in the tag, together with
                    // any selected rows of results for copy, move, delete and send. For example 23
                    // & 0xf0 is 16, so send lands here.
                    if ((result.intValue() & 0xf0) == 16) {
                        ImageItem item = (ImageItem) contextMenuDialog.getTag();
                        File file = new File(item.path);

                        if (19 == result.intValue()) {
                            deleteItems(item, results);
                        } else if (20 == result.intValue()) {
                            showRenameDialog(item, file);
                        } else if (23 == result.intValue()) {
                            sendItems(item, results, false);
                        } else if (16 == result.intValue()) {
                            copyItems(item, results);
                        } else if (17 == result.intValue()) {
                            moveItems(item, results);
                        } else if (21 == result.intValue()) {
                            showDetail(item);
                        } else if (22 == result.intValue()) {
                            // Open-as replaces this menu with a new dialog via showOpenAsMenu. It
                            // returns early so the reset at the end does not run against the new
                            // dialog.
                            contextMenuDialog.reset();
                            showOpenAsMenu(item);
                            return;
                        } else if (27 == result.intValue()) {
                            openFileInBrowser(file.getParentFile(), file);
                        }
                    } else if ((result.intValue() & 0xf0) == 48) {
                        // The 0x30 group passes a null item, so copy, move and delete act only on
                        // the selected rows.
                        if (48 == result.intValue()) {
                            copyItems(null, results);
                        } else if (49 == result.intValue()) {
                            moveItems(null, results);
                        } else if (51 == result.intValue()) {
                            deleteItems(null, results);
                        } else if (52 == result.intValue()) {
                            // Select-all only works when this activity sits under a ScrollMain
                            // somewhere up its parent chain; otherwise the choice does nothing.
                            Activity act = SearchActivity.this.getParent();
                            boolean main = false;
                            while (act != null) {
                                if (act instanceof ScrollMain) {
                                    main = true;
                                    break;
                                }
                                act = act.getParent();
                            }
                            if (main) {
                                if (!multiSelectMode) {
                                    exitMultiSelect();
                                }
                                // Flips selection for every row that is not a directory, using the
                                // flag from before the flip, then flips allSelected. From an
                                // unselected list the first use selects all files and the second
                                // clears them.
                                if (results != null) {// reselect all items excluding directories
                                    boolean select = !allSelected;
                                    for (ImageItem mc : results) {
                                        if (!mc.cacheFile.isDirectory())
                                            mc.selected = select;
                                    }
                                    adapter.notifyDataSetChanged();
                                }
                                allSelected = !allSelected;
                                updateTitle();
                            }
                        }
                    } else if ((result.intValue() & 0xf0) == 64) {
                        ImageItem item = (ImageItem) contextMenuDialog.getTag();
                        File file = new File(item.path);
                        if (64 == result.intValue()) {
                            FileIntentHelper.openText(SearchActivity.this, file, true);
                        } else if (65 == result.intValue()) {
                            FileIntentHelper.openImageViewer(SearchActivity.this, file, true);
                        } else if (66 == result.intValue()) {
                            FileIntentHelper.openAudio(SearchActivity.this, file, true);
                        } else if (67 == result.intValue()) {
                            FileIntentHelper.openVideo(SearchActivity.this, file, true);
                        }
                    } else if ((result.intValue() & 0xf0) == 80) {
                        // The 0x50 group: 80 sends the selection plus the tagged item with the all
                        // flag set, and 92 calls exitMultiSelect. For example 92 & 0xf0 is 80.
                        ImageItem item = (ImageItem) contextMenuDialog.getTag();
                        if (80 == result.intValue()) {
                            sendItems(item, results, true);
                        } else if (92 == result.intValue()) {
                            exitMultiSelect();
                        }
                    }
                    contextMenuDialog.reset();
                }
            };
        }
        contextMenuDialog = new ContextMenuDialog(SearchActivity.this, null, contextMenuCallback);
        // requestFeature is an Android window call that must come before the dialog's content is
        // set, so it is made right after construction and before show.
        contextMenuDialog.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
    }

    public void exitMultiSelect() {
        // Leaving multi-select is done by the host toolbar (command 13); this method only forwards
        // the command and does nothing without a ScrollMain.
        sendMainCommand(13);
    }

    private void startSearch(final SearchOptions params) {
        // Resets the toolbar for a new search: sorting and the action button are hidden until
        // message 11 shows them again, and the count label is made visible.
        searchSortIv.setVisibility(View.GONE);
        foundCountTv.setVisibility(View.VISIBLE);
        popupMenuBtn.setVisibility(View.GONE);
        backPressedOnce = false;
        if (multiSelectMode) {
            exitMultiSelect();
        }

        // The old rows are cleared before checking storage, so an unreadable card leaves an empty
        // list with the empty view showing.
        clearResults();
        if (!FileUtils2.isExternalStorageReadable()) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            runSearch(params);
            // The search summary shows only on the first search after creation and after each use
            // of the settings dialog, which clears explainShown.
            if (!explainShown) {
                explainShown = true;
                showSearchSummary();
            }
        }
    }

    /**
     * True once the summary popup has been shown; showSearchSettings clears it so the next search
     * shows the new settings.
     */
    private boolean explainShown = false;

    private void runSearch(final SearchOptions params) {
        try {
            emptyView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            // The type is read from the searchParams field while the options come from the
            // argument. Message 100 always passes that same object.
            int searchType = searchParams.fileType;

            searchTask = new FastLocalFileSearchTask(searchType, params, new SearchListener() {

                @Override
                public void onResults(ArrayList<ImageItem> searchResult) {
                    // Results are copied into pendingResults, not results; the UI list changes
                    // only when message 11 is handled on the handler's thread.
                    if (!isFinishing()) {
                        pendingResults.clear();
                        pendingResults.addAll(searchResult);
                        Message msg = searchHandler.obtainMessage(11);
                        Bundle b1 = new Bundle();
                        b1.putInt("Search_Result", 0);
                        msg.setData(b1);
                        searchHandler.sendMessage(msg);
                        // Once results are in, cancelSearch hides the progress bar; the empty view
                        // is then shown only when the search found nothing.
                        cancelSearch();
                        if (searchResult.size() > 0) {
                            emptyView.setVisibility(View.GONE);
                        } else {
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    }
                }

                @Override
                public void onProgress(int cnt) {
                    if (!isFinishing()) {
                        // Any progress message still queued is removed first, so only the newest
                        // count is shown.
                        searchHandler.removeMessages(12);
                        Message msg = searchHandler.obtainMessage(12, cnt, 0);
                        searchHandler.sendMessage(msg);
                    }
                }

            });
            searchTask.startTask(new Void[] { null });
        } catch (Exception e) {
            ErrorLogger.saveLog(e);
        }
    }

    /**
     * Cancels the current search.
     */
    private void cancelSearch() {
        // The progress bar is hidden even when no task exists, so this is also used just to reset
        // the UI.
        progressBar.setVisibility(View.INVISIBLE);
        if (searchTask != null) {
            searchTask.cancelSearch();
        }
    }

    /**
     * Builds the settings dialog from the current searchParams and the stored size settings;
     * nothing is applied until OK is tapped.
     */
    private void showSearchSettings() {
        hideKeyboard(searchEditText);
        backPressedOnce = false;

        String title = getString(R.string.search_search_setting);
        ScrollView scrollView = (ScrollView) inflater.inflate(R.layout.search_dialog, null, false);
        final LinearLayout linear = (LinearLayout) scrollView.findViewById(R.id.search_dlg_linear);

        AlertDialog.Builder builder = new RoundCornerAlertDialogBuilder(SearchActivity.this);
        builder.setTitle(title);

        // The spinner gets its selection from toMediaType, so file type -1 shows entry 0 and type
        // 0 shows entry 4.
        int searchTypeSel = toMediaType(searchParams.fileType);
        final Spinner spinn = (Spinner) linear.findViewById(R.id.selectMediaTypeSpn);
        IcsSpinnerAdapter ada = new IcsSpinnerAdapter(this, android.R.layout.simple_spinner_item, searchTypeNames);
        ada.setDropDownViewResource(android.R.layout.simple_spinner_item);
        ada.setLightTheme(lightTheme);
        spinn.setAdapter(ada);
        spinn.setSelection(searchTypeSel);
        spinn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        final TextView searchPath = (TextView) linear.findViewById(R.id.selectFolderTv);
        searchPath.setText(searchParams.rootDir.getAbsolutePath());
        searchPath.setSelected(true);
        final RadioGroup expMode = (RadioGroup) linear.findViewById(R.id.searchTextPartRG);
        switch (searchParams.matchMode) {
        case BEGIN:
            expMode.check(R.id.beginRB);
            break;
        case CONTAINS:
            expMode.check(R.id.containsRB);
            break;
        case END:
            expMode.check(R.id.endRB);
            break;
        }

        final CheckBox subFolder = (CheckBox) linear.findViewById(R.id.includeSubFolderCk);
        subFolder.setChecked(searchParams.recursive);
        final RadioGroup targetRg = (RadioGroup) linear.findViewById(R.id.targetRG);
        // The radio choice mirrors the include flags; with both flags false no button is checked.
        if (searchParams.includeFiles && searchParams.includeFolders) {
            targetRg.check(R.id.allRB);
        } else if (searchParams.includeFiles) {
            targetRg.check(R.id.fileRB);
        } else if (searchParams.includeFolders) {
            targetRg.check(R.id.folderRB);
        }

        final CheckBox sizeCk = (CheckBox) linear.findViewById(R.id.fileSizeLimitChk);
        final EditText minSizeTxt = (EditText) linear.findViewById(R.id.minFileSizeEd);
        final EditText maxSizeTxt = (EditText) linear.findViewById(R.id.maxFileSizeEd);

        // The size boxes are filled from the stored KB values, not from searchParams' byte values,
        // so the user edits the same numbers that were typed before.
        boolean useSizeLimit = PreferenceStore.getBoolean3(this, "SEARCH_USE_FILESIZE_LIMIT_KEY", false);
        int minSizeKb = PreferenceStore.getInt3(this, "SEARCH_FILESIZE_MIN_SIZE_KEY", 0);
        int maxSizeKb = PreferenceStore.getInt3(this, "SEARCH_FILESIZE_MAX_SIZE_KEY", 0);

        if (useSizeLimit) {
            sizeCk.setChecked(true);
            minSizeTxt.setEnabled(true);
            maxSizeTxt.setEnabled(true);
            if (minSizeKb >= 0) {
                minSizeTxt.setText(String.valueOf(minSizeKb));
            }
            if (maxSizeKb >= 0) {
                maxSizeTxt.setText(String.valueOf(maxSizeKb));
            }
        } else {
            sizeCk.setChecked(false);
            minSizeTxt.setEnabled(false);
            maxSizeTxt.setEnabled(false);
        }
        sizeCk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sizeCk.isChecked()) {
                    minSizeTxt.setEnabled(true);
                    maxSizeTxt.setEnabled(true);
                } else {
                    minSizeTxt.setEnabled(false);
                    maxSizeTxt.setEnabled(false);
                }
            }
        });

        Button selectBtn = (Button) linear.findViewById(R.id.selectFolderBtn);
        selectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the saved root no longer exists it is reset to the external storage root
                // before the folder browser opens on it.
                if (!searchParams.rootDir.exists()) {
                    searchParams.rootDir = Environment.getExternalStorageDirectory();
                    searchPath.setText(searchParams.rootDir.getAbsolutePath());
                }
                CmdBrowserDialog.show(SearchActivity.this, //
                        SearchActivity.this.getString(R.string.search_search_folder), //
                        searchParams.rootDir.getAbsolutePath(), 4, "", false, new TaskWithExtras<String[]>() {
                            @Override
                            public void run(String[] result) {
                                onResult(result);
                            }

                            public void onResult(String[] result) {
                                if (result == null || result.length < 1) {
                                    return;
                                }
                                // The picked folder is written into searchParams and the label at
                                // once, before OK is tapped; a null or empty reply changes
                                // nothing.
                                searchParams.rootDir = new File(result[0]);
                                searchPath.setText(searchParams.rootDir.getAbsolutePath());
                            }
                        });
            }
        });

        // One listener serves both buttons; only the positive button applies changes.
        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    searchParams.recursive = subFolder.isChecked();
                    switch (targetRg.getCheckedRadioButtonId()) {
                    case R.id.allRB:
                        searchParams.includeFiles = true;
                        searchParams.includeFolders = true;
                        break;
                    case R.id.fileRB:
                        searchParams.includeFiles = true;
                        searchParams.includeFolders = false;
                        break;
                    case R.id.folderRB:
                        searchParams.includeFiles = false;
                        searchParams.includeFolders = true;
                        break;
                    }

                    switch (expMode.getCheckedRadioButtonId()) {
                    case R.id.beginRB:
                        searchParams.matchMode = MediaSearcher.MatchMode.BEGIN;
                        break;
                    case R.id.containsRB:
                        searchParams.matchMode = MediaSearcher.MatchMode.CONTAINS;
                        break;
                    case R.id.endRB:
                        searchParams.matchMode = MediaSearcher.MatchMode.END;
                        break;
                    }

                    // Sizes are typed in KB and stored in searchParams as bytes. For min 10 and
                    // max 500 the limits become 10240 and 512000. A non-numeric entry is logged
                    // and counted as 0. A max not above the min clears both limits, and unchecking
                    // the box clears both too.
                    boolean chk = sizeCk.isChecked();
                    String txt2;
                    int min = 0, max = 0;
                    if (chk) {
                        txt2 = minSizeTxt.getText().toString().trim();
                        if (txt2.length() > 0) {
                            try {
                                min = Integer.parseInt(txt2);
                            } catch (Exception e) {
                                ErrorLogger.saveLog(e);
                                min = 0;
                            }
                        }

                        txt2 = maxSizeTxt.getText().toString().trim();
                        if (txt2.length() > 0) {
                            try {
                                max = Integer.parseInt(txt2);
                            } catch (Exception e) {
                                ErrorLogger.saveLog(e);
                                max = 0;
                            }
                        }

                        if (min > 0) {
                            searchParams.minSize = min * 1024;
                        } else {
                            searchParams.minSize = 0;
                        }

                        if (max > 0) {
                            if (max > min) {
                                searchParams.maxSize = max * 1024;
                            } else {
                                searchParams.minSize = searchParams.maxSize = 0;
                            }
                        } else {
                            searchParams.maxSize = 0;
                        }
                    } else {
                        searchParams.minSize = searchParams.maxSize = 0;
                    }

                    // The spinner index goes through toSearchType, so index 0 (manual) gives -1
                    // and index 4 (text) gives 0.
                    if (spinn.getSelectedItemPosition() != -1) {
                        searchParams.fileType = toSearchType(spinn.getSelectedItemPosition());
                    }

                    // The raw KB numbers are saved, even when the limits in searchParams were
                    // cleared because max was not above min; loadSearchParams applies the same
                    // rule again on the next start.
                    final int tmpMin = min;
                    final int tmpMax = max;
                    // Preferences are written on the app's background executor so the dialog
                    // button does not wait on storage. The write is skipped if the activity is
                    // finishing by the time it runs.
                    ImageViewerApp.getBackgroundTasks().execute(new Runnable() {
                        @Override
                        public void run() {
                            if (!isFinishing()) {
                                PreferenceStore.getInstance().setSearchIncludeSubfolder(SearchActivity.this, searchParams.recursive);
                                PreferenceStore.getInstance().setSearchTargetFolder(SearchActivity.this,
                                        searchParams.rootDir.getAbsolutePath());

                                // 0: files and folders, 1: folders only, 2: files only
                                int searchFileScope = 0;
                                if (searchParams.includeFiles && searchParams.includeFolders) {
                                    searchFileScope = 0;
                                } else if (searchParams.includeFiles) {
                                    searchFileScope = 2;
                                } else if (searchParams.includeFolders) {
                                    searchFileScope = 1;
                                }

                                PreferenceStore.setInt(SearchActivity.this, "SEARCH_FILENAME_OPTION", searchParams.matchMode.ordinal());
                                PreferenceStore.getInstance().setSearchFileScope(SearchActivity.this, searchFileScope);
                                PreferenceStore.setBoolean(SearchActivity.this, "SEARCH_USE_FILESIZE_LIMIT_KEY", chk);
                                PreferenceStore.setInt(SearchActivity.this, "SEARCH_FILESIZE_MIN_SIZE_KEY", tmpMin);
                                PreferenceStore.setInt(SearchActivity.this, "SEARCH_FILESIZE_MAX_SIZE_KEY", tmpMax);

                                PreferenceStore.getInstance().setSearchType(SearchActivity.this, toMediaType(searchParams.fileType));
                            }
                        }
                    });
                }
            }
        };

        builder.setPositiveButton(R.string.ok, buttonListener);
        builder.setNegativeButton(R.string.cancel, buttonListener);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });

        builder.setView(scrollView);

        int icon = DialogHelper.getInfoIcon(0);
        if (lightTheme) {
            icon = DialogHelper.getInfoIcon(2);
        }
        builder.setIcon(icon);
        builder.show();

        // Clearing the flag makes the next search show its summary, so the user sees the new
        // settings.
        explainShown = false;
    }

    private void showPage(int pageNo, boolean saveLastTab) {
        switch (pageNo) {
        case 0:
            // Sort, count and action buttons are restored on the file page only when it has rows;
            // with no rows they keep their current state.
            if (results.size() > 0) {
                searchSortIv.setVisibility(View.VISIBLE);
                foundCountTv.setVisibility(View.VISIBLE);
                if (multiSelectMode) {
                    popupMenuBtn.setVisibility(View.VISIBLE);
                } else {
                    popupMenuBtn.setVisibility(View.GONE);
                }
            }

            viewSwitcher.setDisplayedChild(0);
            searchEditText.requestFocus();
            break;
        case 1:
            viewSwitcher.setDisplayedChild(1);
            // The media page and the text panel are created the first time their page is shown and
            // then reused.
            if (mediaSearchPage == null) {
                mediaSearchPage = new MediaSearchPage();
                mediaSearchPage.attach(SearchActivity.this);
            }
            mediaSearchPage.focusSearchBox();
            break;
        case 2:
            // The text panel does not use the file-search toolbar controls, so they are hidden
            // before switching.
            searchSortIv.setVisibility(View.GONE);
            foundCountTv.setVisibility(View.GONE);
            popupMenuBtn.setVisibility(View.GONE);

            viewSwitcher.setDisplayedChild(2);
            if (stringSearchPanel == null) {
                stringSearchPanel = new StringSearchPanel();
                stringSearchPanel.bindViews(this);
            }
            stringSearchPanel.focusInput();
            break;
        }

        // Saving here is what keeps lastTabKey current; every selectTab call saves.
        if (saveLastTab) {
            PreferenceStore.setInt(this, lastTabKey, pageNo);
        }
    }

    /**
     * Builds a multi-line popup from searchParams: the folder, a note when subfolders are
     * included, the file type, the match mode with the keyword, and a size range when either limit
     * is set.
     */
    private void showSearchSummary() {
        try {
            StringBuilder sb = new StringBuilder();
            sb.append(getString(R.string.search_folder) + " " + searchParams.rootDir.getAbsolutePath());
            if (searchParams.recursive) {
                sb.append("\n");
                sb.append("(" + getString(R.string.search_include_sub_folder) + ")");
            }
            sb.append("\n");

            // File type -1 (manual) has no case, so no type line is added.
            switch (searchParams.fileType) {
            case 0:
                sb.append(getString(R.string.search_search_type));
                sb.append(getString(R.string.search_type_text));
                sb.append("\n");
                break;
            case 1:
                sb.append(getString(R.string.search_search_type));
                sb.append(getString(R.string.search_type_image));
                sb.append("\n");
                break;
            case 2:
                sb.append(getString(R.string.search_search_type));
                sb.append(getString(R.string.search_type_music));
                sb.append("\n");
                break;
            case 3:
                sb.append(getString(R.string.search_search_type));
                sb.append(getString(R.string.search_type_video));
                sb.append("\n");
                break;
            }

            switch (searchParams.matchMode) {
            case BEGIN:
                sb.append(getString(R.string.search_begin_with) + " " + searchParams.keyword);
                break;
            case END:
                sb.append(getString(R.string.search_end_with) + " " + searchParams.keyword);
                break;
            case CONTAINS:
                sb.append(getString(R.string.search_contains_with) + " " + searchParams.keyword);
                break;
            }

            // An open end of the range is left blank; with only a minimum of 10240 bytes the line
            // reads the file-size label, then the formatted minimum followed by " ~ ".
            if (searchParams.minSize > 0 || searchParams.maxSize > 0) {
                StringBuilder sizeStr = new StringBuilder();
                sizeStr.append(getString(R.string.file_size) + ": ");
                if (searchParams.minSize > 0) {
                    sizeStr.append(Formatter.formatFileSize(this, searchParams.minSize));
                }

                sizeStr.append(" ~ ");
                if (searchParams.maxSize > 0) {
                    sizeStr.append(Formatter.formatFileSize(this, searchParams.maxSize));
                }
                sb.append("\n");
                sb.append(sizeStr.toString());
            }

            // Any popup still on screen is dismissed first, so summaries from quick repeated
            // searches do not stack.
            MessagePopup.dismissAll();
            MessagePopup.make(this, sb.toString(), MessageStyle.INFO)//
                    .show();
        } catch (Exception e) {
            ErrorLogger.saveLog(e);
        }
    }

    /**
     * Collects the selected rows together with their indices, then adds the extra item if its path
     * is not already in the list. Nothing is deleted until the confirm dialog returns OK with a
     * non-null entries list.
     */
    public void deleteItems(final ImageItem item, final Vector<ImageItem> entries) {
        final ArrayList<String> paths = new ArrayList<>();
        final ArrayList<Integer> idxlist = new ArrayList<>();
        if (entries != null) {
            for (int i = 0; i < entries.size(); i++) {
                ImageItem ft = entries.get(i);
                if (ft.selected) {
                    paths.add(ft.path);
                    idxlist.add(i);
                }
            }
        }
        // Adding the extra item only when absent means a long-pressed row that is also selected is
        // listed once.
        if (item != null && !paths.contains(item.path)) {
            paths.add(item.path);
        }

        if (paths.size() == 0) {
            ToastUtil.showToastWithDuration(this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
            return;
        } else {
            final DeleteConfirmDialog dlg = new DeleteConfirmDialog(SearchActivity.this, new Callback2<Boolean, Boolean>() {
                @Override
                public void accept(Boolean ok, Boolean toTrash) {
                    if (ok != null && ok && entries != null) {
                        // The dialog's second value chooses between moving the files to the trash
                        // and deleting them through the operation dialog with code 3.
                        if (toTrash != null && toTrash) {
                            File[] files = new File[paths.size()];
                            for (int i = 0; i < paths.size(); i++) {
                                files[i] = new File(paths.get(i));
                            }
                            // In the trash branch the list is only pruned when the move reports
                            // success; a failed or cancelled move leaves the rows.
                            MoveTrashCanProgressDialog2.createAndShow(SearchActivity.this, getString(R.string.to_trash_job), files,
                                    new TaskWithExtras<Boolean>() {
                                        @Override
                                        public void run(Boolean result) {
                                            onResult(result);
                                        }

                                        public void onResult(Boolean result) {
                                            if (result != null && result.booleanValue()) {
                                                afterDelete(idxlist, entries, result);
                                            }
                                            paths.clear();
                                            idxlist.clear();
                                        }
                                    });

                        } else {
                            CmdProgressDialog2.open(SearchActivity.this, 3, //
                                    getString(R.string.delete_job), "", paths, new TaskWithExtras<Boolean>() {
                                        @Override
                                        public void run(Boolean result) {
                                            onResult(result);
                                        }

                                        public void onResult(Boolean result) {
                                            // In the delete branch afterDelete is called with any
                                            // result; it prunes only when the result is true but
                                            // always refreshes.
                                            afterDelete(idxlist, entries, result);
                                            paths.clear();
                                            idxlist.clear();
                                        }
                                    });
                        }
                    }
                }
            });
            dlg.setPaths(paths);
            dlg.show();
        }
    }

    private void afterDelete(ArrayList<Integer> idxlist, Vector<ImageItem> entries, Boolean result) {
        if (result != null && result.booleanValue()) {
            for (int i = 0; i < idxlist.size(); i++) {
                Integer idx = idxlist.get(i);
                // Indices were collected in ascending order, and each removal shifts later rows
                // down by one. So [2, 5, 7] removes 2, then 5 - 1 = 4, then 7 - 2 = 5.
                entries.remove(idx - i);
            }
        }
        refreshList();
    }

    /**
     * Collects selected paths plus the extra item, shows their file names in a folder picker, and
     * copies to the chosen folder with operation code 1. Paths whose target would be the same file
     * are dropped first.
     */
    public void copyItems(ImageItem item, Vector<ImageItem> entries) {
        final ArrayList<String> paths = new ArrayList<>();
        if (entries != null) {
            for (int i = 0; i < entries.size(); i++) {
                ImageItem ft = entries.get(i);
                if (ft.selected) {
                    paths.add(ft.path);
                }
            }
        }
        if (item != null && !paths.contains(item.path)) {
            paths.add(item.path);
        }

        if (paths.size() == 0) {
            ToastUtil.showToastWithDuration(this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
            return;
        }

        StringBuilder names = new StringBuilder();
        for (int i = 0; i < paths.size(); i++) {
            if (i > 0) {
                names.append(", ");
            }
            String fname = paths.get(i);
            // Only the last path segment is shown. A slash at index 0 is not > 0, so "/x" is
            // listed whole.
            int idx = fname.lastIndexOf(File.separator);
            if (idx > 0) {
                fname = fname.substring(idx + 1);
            }
            names.append(fname);
        }

        CmdBrowserDialog.show(SearchActivity.this, String.format(getString(R.string.explorer_select_target_folder), getString(R.string.copy)), //
                searchParams.rootDir.getAbsolutePath(), 4, names.toString(), true, //
                false, //
                new TaskWithExtras<String[]>() {
                    @Override
                    public void run(String[] result) {
                        onResult(result);
                    }

                    public void onResult(String[] result) {
                        if (result == null || result.length < 1) {
                            return;
                        }
                        final File dir = new File(result[0]);
                        if (!dir.isDirectory()) {
                            return;
                        }

                        // remove same path
                        for (int i = 0; i < paths.size(); i++) {
                            // A source already in the target folder would be copied onto itself,
                            // so it is dropped; i is stepped back so the next path is not skipped
                            // after a removal. If nothing is left, the list is only refreshed.
                            File f = new File(paths.get(i));
                            File t = new File(dir, f.getName());
                            if (FileUtils2.isSamePath(t, f)) {
                                paths.remove(i);
                                i--;
                            }
                        }
                        if (paths.size() == 0) {
                            refreshList();
                            paths.clear();
                            return;
                        }

                        CmdProgressDialog2.open(SearchActivity.this, 1, //
                                getString(R.string.copy_job), result[0], paths, new TaskWithExtras<Boolean>() {
                                    @Override
                                    public void run(Boolean result) {
                                        onResult(result);
                                    }

                                    public void onResult(Boolean result) {
                                        if (result != null && result.booleanValue()) {
                                            ToastUtil.showToastWithDuration(SearchActivity.this, //
                                                    getString(R.string.msg_succeed_in_copy), Toast.LENGTH_SHORT);
                                            // The operation dialog can report that its open button
                                            // was used; then the host's current
                                            // FileBrowserActivity is sent to the target folder
                                            // together with the first source file.
                                            Boolean b = getExtra("OPEN_BUTTON");
                                            if (b != null && b) {// open button
                                                                 // clicked
                                                ScrollMain main = getScrollMain();
                                                if (main != null) {
                                                    sendMainCommand(10);
                                                    LocalActivityManager lm = main.getLocalActivityManager();
                                                    Activity a = lm.getCurrentActivity();
                                                    if (a != null && a instanceof FileBrowserActivity) {
                                                        ((FileBrowserActivity) a).navigateWithParent(dir,
                                                                new File(paths.get(0)), false);
                                                    }
                                                }
                                            }
                                        }
                                        refreshList();
                                        paths.clear();
                                    }
                                });
                    }
                });
    }

    /**
     * Same flow as copyItems with operation code 2. The success message asks for a new search
     * because moved rows still show their old paths in results.
     */
    public void moveItems(ImageItem item, Vector<ImageItem> entries) {
        final ArrayList<String> paths = new ArrayList<>();
        if (entries != null) {
            for (int i = 0; i < entries.size(); i++) {
                ImageItem ft = entries.get(i);
                if (ft.selected) {
                    paths.add(ft.path);
                }
            }
        }
        if (item != null && !paths.contains(item.path)) {
            paths.add(item.path);
        }

        if (paths.size() == 0) {
            ToastUtil.showToastWithDuration(this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
            return;
        }

        StringBuilder names = new StringBuilder();
        for (int i = 0; i < paths.size(); i++) {
            if (i > 0) {
                names.append(", ");
            }
            String fname = paths.get(i);
            int idx = fname.lastIndexOf(File.separator);
            if (idx > 0) {
                fname = fname.substring(idx + 1);
            }
            names.append(fname);
        }

        CmdBrowserDialog.show(SearchActivity.this, String.format(getString(R.string.explorer_select_target_folder), getString(R.string.move)), //
                searchParams.rootDir.getAbsolutePath(), 4, names.toString(), false, //
                false, //
                new TaskWithExtras<String[]>() {
                    @Override
                    public void run(String[] result) {
                        onResult(result);
                    }

                    public void onResult(String[] result) {
                        if (result == null || result.length < 1) {
                            return;
                        }
                        final File dir = new File(result[0]);
                        if (!dir.isDirectory()) {
                            return;
                        }

                        // remove same paths
                        for (int i = 0; i < paths.size(); i++) {
                            File f = new File(paths.get(i));
                            File t = new File(dir, f.getName());
                            if (FileUtils2.isSamePath(t, f)) {
                                paths.remove(i);
                                i--;
                            }
                        }
                        if (paths.size() == 0) {
                            refreshList();
                            paths.clear();
                            return;
                        }

                        CmdProgressDialog2.open(SearchActivity.this, 2, //
                                getString(R.string.move_job), result[0], paths, new TaskWithExtras<Boolean>() {
                                    @Override
                                    public void run(Boolean result) {
                                        onResult(result);
                                    }

                                    public void onResult(Boolean result) {
                                        // Like in copyItems, the open button leads to the target
                                        // folder; refreshList runs whether or not the move
                                        // succeeded.
                                        if (result != null && result.booleanValue()) {
                                            ToastUtil.showToastWithDuration(SearchActivity.this, //
                                                    getString(R.string.msg_succeed_in_move_you_have_to_search_again), Toast.LENGTH_SHORT);
                                            Boolean b = getExtra("OPEN_BUTTON");
                                            if (b != null && b) {// open button
                                                                 // clicked
                                                ScrollMain main = getScrollMain();
                                                if (main != null) {
                                                    sendMainCommand(10);
                                                    LocalActivityManager lm = main.getLocalActivityManager();
                                                    Activity a = lm.getCurrentActivity();
                                                    if (a != null && a instanceof FileBrowserActivity) {
                                                        ((FileBrowserActivity) a).navigateWithParent(dir,
                                                                new File(paths.get(0)), false);
                                                    }
                                                }
                                            }
                                        }
                                        refreshList();
                                        paths.clear();
                                    }
                                });
                    }
                });
    }

    /**
     * Asks first, then on yes sends command 10 and has the current browser open the folder's
     * parent with the folder passed along.
     */
    public void confirmOpenFolder(final File dir) {
        String title = getString(R.string.explorer_confirm_open_folder);
        String message = getString(R.string.explorer_confirm_open_folder_msg);
        DialogHelper.showYesNoDialogSimple(SearchActivity.this, title, message, new TaskWithExtras<Boolean>() {
            @Override
            public void run(Boolean result) {
                onResult(result);
            }

            public void onResult(Boolean result) {
                if (result) {
                    ScrollMain main = getScrollMain();
                    if (main != null) {
                        sendMainCommand(10);
                        LocalActivityManager lm = main.getLocalActivityManager();
                        Activity a = lm.getCurrentActivity();
                        if (a != null && a instanceof FileBrowserActivity) {
                            ((FileBrowserActivity) a).navigateWithParent(dir.getParentFile(), dir, false);
                        }
                    }
                }
            }
        });
    }

    /**
     * Sends only regular files: selected directories and a directory item are skipped. The extra
     * item is added if not already listed.
     */
    public void sendItems(ImageItem item, Vector<ImageItem> entries, boolean all) {
        final ArrayList<String> paths = new ArrayList<>();
        String title = all ? getString(R.string.popup_menitem_sendto_all) : getString(R.string.popup_menitem_sendto);
        StringBuilder message = new StringBuilder(getString(R.string.msg_sendall_selected_files)
                + "\n");
        if (entries != null) {
            for (int i = 0; i < entries.size(); i++) {
                ImageItem ft = entries.get(i);
                if (ft.selected && !ft.cacheFile.isDirectory()) {
                    // The preview lists at most 200 selected names; with 250 selected files it
                    // shows 200 names and then the "...more..." marker. The extra item's name is
                    // added outside this cap.
                    if (paths.size() < 200) {
                        message.append(ft.name + "\n");
                    }
                    paths.add(ft.path);
                }
            }
        }

        if (item != null && !item.cacheFile.isDirectory() && !paths.contains(item.path)) {
            message.append(item.name + "\n");
            paths.add(item.path);
        }

        if (paths.size() == 0) {
            ToastUtil.showToastWithDuration(this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
            return;
        }

        // The marker is added whenever 200 or more paths are collected, counting the extra item.
        if (paths.size() >= 200) {
            message.append("...more...\n");
        }

        ArrayList<File> files = new ArrayList<>();
        for (int i = 0; i < paths.size(); i++) {
            files.add(new File(paths.get(i)));
        }
        SendConfirmDialog dlg = new SendConfirmDialog(this, files, all);
        dlg.show(title, message.toString());
    }

    public void showRenameDialog(final ImageItem item, final File file) {
        String title = getString(R.string.title_rename);
        String prompt = getString(R.string.msg_enter_new_name);
        String fmt = getString(R.string.msg_warning_new_name);
        String warning = String.format(fmt, "/:*?<>|");
        DialogHelper.showTextInputDialogDefault(this, title, prompt, item.name, //
                warning, new TaskWithExtras<String>() {
                    @Override
                    public void run(String result) {
                        onResult(result);
                    }

                    public void onResult(String name) {
                        try {
                            // An invalid name ends the rename silently. A target that exists and
                            // is not the same path as the source is refused with a message; one
                            // resolving to the source's own path goes ahead.
                            if (FileIntentHelper.isValidFileName(name)) {
                                File to = new File(file.getParent() + File.separator + name);
                                if (to.exists() && !FileUtils2.isSamePath(file, to)) {
                                    String fmt = getString(R.string.msg_exist_filename);
                                    String msgTxt = String.format(fmt, name);
                                    ToastUtil.showToastWithDuration(SearchActivity.this, msgTxt, Toast.LENGTH_SHORT);
                                } else {
                                    // Only a successful rename updates the item's name and path
                                    // and refreshes; the row's cached label and type code stay as
                                    // they were.
                                    boolean success = FileUtils.renameFileAndScan(SearchActivity.this, file, name, true);
                                    if (success) {
                                        item.name = to.getName();
                                        item.path = to.getAbsolutePath();
                                        refreshList();
                                    }
                                }
                            }
                        } catch (Exception e) {
                            ErrorLogger.saveLog(e);
                        }
                    }
                });
    }

    public void hideKeyboard(EditText et) {
        // Hides the soft keyboard using the window token of the given field.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
    }

    /**
     * Dismissed and cleared by dismissProgress, which onDestroy calls.
     */
    private ProgressDialog progressDialog = null;
    /**
     * The single ImageLoader instance shared with DataAdapter through its weak activity reference;
     * clearCache and trimCache stop it.
     */
    private ImageLoader imageLoader = ImageLoader.getInstance();

    /**
     * Maps a sort option to a SearchSorter; the activity passes flags A, B, C and D in that order.
     * Option 32 passes all four flags, 33 and 34 pass three, and 35 forces its second argument to
     * true. Any other option returns null.
     */
    public SearchSorter create(int sortOption, boolean flagDate, boolean flagA, boolean flagB, boolean flagC) {
        SearchSorter f = null;
        switch (sortOption) {
        case 32:
            f = SearchSorter.create(32, flagA, flagB, flagDate, flagC);
            break;
        case 33:
            f = SearchSorter.create(33, flagA, flagB, flagDate);
            break;
        case 34:
            f = SearchSorter.create(34, flagA, flagB, flagDate);
            break;
        case 35:
            f = SearchSorter.create(35, true, flagB, flagDate);
            break;
        }
        return f;
    }

    /**
     * In multi-select the host title gets a selected/total prefix, so 3 selected out of 10 rows
     * gives "(3/10) " before the app name. An empty list or normal mode shows the app name alone.
     */
    private void updateTitle() {
        String title;

        if (multiSelectMode) {
            int total = 0, slc_cnt = 0;
            if (adapter != null) {
                for (ImageItem entry : results) {
                    if (entry.selected) {
                        slc_cnt++;
                    }
                    total++;
                }
            }

            if (total > 0) {
                title = "(" + slc_cnt + "/" + total + ") " + getString(R.string.app_name);
            } else {
                title = getString(R.string.app_name);
            }
        } else {
            title = getString(R.string.app_name);
        }

        // The title belongs to the host ScrollMain; without one nothing is shown.
        ScrollMain main = getScrollMain();
        if (main != null) {
            main.setTitle(title);
        }
    }

    /**
     * Clears the bold text and selected state on all three tab buttons, then marks the one whose
     * view id was passed and shows its page.
     */
    private void selectTab(int index) {
        fileSearchSelTv.setTypeface(null, Typeface.NORMAL);
        mediaSearchSelTv.setTypeface(null, Typeface.NORMAL);
        textSearchSelTv.setTypeface(null, Typeface.NORMAL);
        fileSearchSelButton.setSelected(false);
        textSearchSelButton.setSelected(false);
        mediaSearchSelButton.setSelected(false);

        switch (index) {
        case R.id.mediaSearchSelButton:
            mediaSearchSelButton.setSelected(true);
            showPage(1, true);
            mediaSearchSelTv.setTypeface(null, Typeface.BOLD);
            break;
        case R.id.fileSearchSelButton:
            fileSearchSelButton.setSelected(true);
            // The text panel saves its settings only when the file tab is picked; switching
            // straight to the media tab does not save them.
            if (stringSearchPanel != null) {
                stringSearchPanel.saveSettings();
            }
            showPage(0, true);
            fileSearchSelTv.setTypeface(null, Typeface.BOLD);
            break;
        case R.id.textSearchSelButton:
            textSearchSelButton.setSelected(true);
            showPage(2, true);
            textSearchSelTv.setTypeface(null, Typeface.BOLD);
            break;
        }
    }

    /**
     * Any earlier run is cancelled first. On a result, openWith asks to open the result's folder
     * in the browser; otherwise the result's file opens with any app. A null result does nothing.
     */
    private void runExecutable(ImageItem item) {
        if (exeTask != null) {
            exeTask.cancel();
        }
        exeTask = new ExeFileExecuteTask(item, new ExeFileExecuteTask.Listener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onFinish() {
            }

            @Override
            public void onResult(boolean openWith, Object r) {
                if (r != null) {
                    ImageItem item = (ImageItem) r;
                    try {
                        if (openWith) {
                            confirmOpenFolder(item.cacheFile);
                        } else {
                            FileIntentHelper.openWithAnyApp(SearchActivity.this, item.cacheFile, false);
                        }
                    } catch (Exception e) {
                        ErrorLogger.saveLog(e);
                    }
                }
            }
        });
        exeTask.startTask(new Void[] { null });
    }

    private void cancelExeTask() {
        // Cancels and forgets the executable task so a second call does nothing; onDestroy calls
        // this.
        if (exeTask != null) {
            exeTask.cancel();
            exeTask = null;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The locale override is applied again after each configuration change, the same way
        // onResume does.
        FileIntentHelper.applyLocaleOverride(this);
        if (mediaSearchPage != null) {
            mediaSearchPage.onConfigChanged(newConfig);
        }
    }

    public void sendMainCommand(int cmd) {
        // Sends a numbered toolbar command to the host ScrollMain; commands 10 and 13 are used
        // here. Without a host the call is silently dropped.
        ScrollMain main = getScrollMain();
        if (main != null) {
            main.selectToolbarItem(cmd);
        }
    }

    /**
     * Walks up the parent chain and returns the first ScrollMain found, or null. For example, a
     * search activity inside a tab activity inside ScrollMain is found in two steps.
     */
    public ScrollMain getScrollMain() {
        boolean main = false;
        Activity act = getParent();
        while (act != null) {
            if (act instanceof ScrollMain) {
                main = true;
                break;
            }
            act = act.getParent();
        }
        return main ? (ScrollMain) act : null;
    }

    /**
     * Starts an encoding check for the file; the text opens only with a non-empty encoding and
     * only if the activity is not finishing when the result arrives.
     */
    public void checkEncoding(final File file) {
        encodingTask = new EncodingCheckerTask(SearchActivity.this, file, new TaskWithExtras<String>() {
            @Override
            public void run(String encoding) {
                onResult(encoding);
            }

            public void onResult(String encoding) {
                if (isFinishing()) {
                    return;
                }
                if (StringUtils.isNotEmpty(encoding)) {
                    FileIntentHelper.openTextWithEncoding(SearchActivity.this, file, encoding, true);
                }
            }
        });
        encodingTask.start();
    }

}
