/*
 * Shows the app's hidden-files area as a browsable list, and lets the user open, sort, select,
 * delete, copy or move entries after the user unlocks it. onResume sends the user to an unlock
 * screen until onActivityResult sets the unlocked flag. A ScanTask lists one folder in the
 * background through TrashManager, then replaces the shared items list, updates navigationStack
 * and rebuilds the breadcrumb path buttons. FileListAdapter renders items and keeps each entry's
 * selected flag in sync with the support ActionMode and its "n/total" title. Delete, copy and move
 * first collect the selected items, then hand them to dialogs, and call refreshList when those
 * report back.
 */
package pelmelix.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PersistableBundle;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.view.ActionMode;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.github.clans.fab.FloatingActionButton;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.aware.TaggedImageViewAware;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import pelmelix.activities.sorting.ListSorter;
import pelmelix.dialog.MoveFromHiddenZoneProgressDialog2;
import pelmelix.fingerprint.FingerprintAvailability;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zipperplus.photocalendar.b.DelimitedTokenizer;
import org.dalvero.zippertools.R;
import org.test.flashtest.browser.callback.Callback2;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.browser.dialog.CmdBrowserDialog;
import org.test.flashtest.browser.dialog.CmdProgressDialog2;
import org.test.flashtest.browser.dialog.DialogHelper;
import org.test.flashtest.browser.dialog.confirm.DeleteConfirmDialog;
import org.test.flashtest.customview.GalaxyMenuAppCompatActivity;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;
import org.test.flashtest.sdcardcleaner.callback.ResultCallback;
import org.test.flashtest.sdcardcleaner.dialog.FileDeleteConfirmDialog;
import org.test.flashtest.sdcardcleaner.dialog.ListPopup;
import org.test.flashtest.sdcardcleaner.dialog.SortTypeSelectDialog;
import org.test.flashtest.settings.AppSettings;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.DisplayUtil;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.FileIcons;
import org.test.flashtest.util.FileIntentHelper;
import org.test.flashtest.util.FileUtils2;
import org.test.flashtest.util.ProgressDialogs;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.ViewUtil;
import org.test.flashtest.util.messages.MessagePopup;
import org.test.flashtest.util.messages.MessageStyle;

import trashcan.exception.TrashOperationException;
import trashcan.model.TrashItem;
import trashcan.storage.TrashFiles;
import trashcan.storage.TrashManager;

public class HiddenZoneActivity extends GalaxyMenuAppCompatActivity implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {
    /**
     * Name of the private SharedPreferences file that holds the fingerprint switch and the two
     * "explanation already shown" flags below. Unlike the keys, it is not private, so other
     * classes in the package can open the same file.
     */
    static final String PREF_NAME = "hiddenzone_pref";
    private static final String PREF_KEY_USE_FINGERPRINT = "use_fingerprint";
    private static final String PREF_KEY_SHOW_UNHIDE_EXPLAIN = "did_show_unhide_explain";
    private static final String PREF_KEY_SHOW_FINGERPRINT_EXPLAIN = "did_show_fingerprint_explain";

    /**
     * Request codes that let onActivityResult tell the unlock screen's result apart from the
     * password-setup screen's result.
     */
    private static final int REQ_CODE_UNLOCK = 100;
    private static final int REQ_CODE_SETUP_PASSWORD = 200;

    /**
     * Set to true only when the unlock screen returns RESULT_OK. It is cleared by the second press
     * of a double back press. Whenever it is false, onResume launches the unlock screen again.
     */
    private AtomicBoolean unlocked = new AtomicBoolean(false);//true if password is correct

    private ProgressDialog progressDialog;
    /**
     * Kept so that onDestroy and the progress dialog's cancel listener can stop the scan. Each
     * load or folder open replaces it with a new task.
     */
    private ScanTask scanTask;
    /**
     * Set only after a confirmed delete finishes. Like scanTask, it is cancelled from onDestroy
     * and from the progress dialog.
     */
    private DeleteTask deleteTask;
    /**
     * Non-null while selection mode is active. Item clicks toggle selection instead of opening
     * files while it is set, and finishActionMode uses it to decide whether a back press was
     * consumed.
     */
    protected ActionMode actionMode;

    /**
     * In-memory guards, so each explanation is considered at most once per activity instance even
     * though onResume runs on every return. The persisted preference flags limit the dialogs
     * further, to once ever.
     */
    private boolean unhideExplainShown;
    private boolean fingerprintExplainShown;

    /**
     * Listing of the current folder, shared by the adapter, sorting, refreshList and every
     * selection helper. onScanDone replaces its contents in one step, and entries carry their own
     * selected flag.
     */
    private ArrayList<TrashItem> items = new ArrayList<TrashItem>();

    //views
    private FileListAdapter adapter;
    private ListView listView;
    private ImageButton refreshButton;
    private ImageButton deleteButton;
    private ImageButton selectButton;
    private FloatingActionButton fab;
    private ViewGroup emptyLayout;
    private SwipeRefreshLayout swipeRefresh;
    private ImageButton homeButton;

    private ListPopup selectPopup;

    /**
     * Display options for UniversalImageLoader thumbnails: one for images and APKs, one for video
     * and one for audio. Each falls back to a matching drawable on failure or an empty URI.
     */
    private DisplayImageOptions defaultOptions;
    private DisplayImageOptions movieOptions;
    private DisplayImageOptions audioOptions;
    private ImageLoader imageLoader = ImageLoader.getInstance();
    private final ImageLoadingListener imageLoadingListener = new SimpleImageLoadingListener();
    private LinearLayout pathButtonsLayout;
    /**
     * Folders entered so far. The top is the folder being shown, and an empty stack means the root
     * listing under external storage. Only onScanDone pushes, and back navigation and the path
     * buttons pop.
     */
    private Stack<TrashItem> navigationStack = new Stack<TrashItem>();
    private FileIcons fileIcons;

    /**
     * Together with lastBackPressTime, implements "press back twice within 2000 ms to leave" once
     * there is no folder left to go back out of.
     */
    private boolean backPressedOnce;
    private long lastBackPressTime;//back 버튼이 한번눌렸을때의 시간을 기록

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.hidden_zone_activity);

        bindViews();

        // Must run after bindViews, because it attaches a scroll listener to listView, which is
        // still null before the views are bound.
        initImageOptions();

        // Starts the root scan while the activity is being created. onResume separately launches
        // the unlock screen over it while unlocked is false.
        loadCurrentFolder();
    }

    /**
     * Builds the file-type icon set and three thumbnail option sets, then makes the list pause
     * image loading while it is scrolling.
     */
    private void initImageOptions() {
        fileIcons = FileIcons.create(this);
        defaultOptions = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.file_default_icon)
                .showImageOnFail(R.drawable.file_default_icon)
                .cacheInMemory(true)
                .considerExifParams(true)
                .build();
        // Unlike defaultOptions, the movie and audio options also show their placeholder while a
        // thumbnail is loading, and only defaultOptions applies EXIF rotation.
        movieOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.file_movie_icon)
                .showImageForEmptyUri(R.drawable.file_movie_icon)
                .showImageOnFail(R.drawable.file_movie_icon)
                .cacheInMemory(true)
                .build();
        audioOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.file_audio_icon)
                .showImageForEmptyUri(R.drawable.file_audio_icon)
                .showImageOnFail(R.drawable.file_audio_icon)
                .cacheInMemory(true)
                .build();

        final boolean shouldPauseOnScroll = true;
        final boolean shouldPauseOnFling = true;
        // Pauses thumbnail loading during both touch scrolling and flinging, and resumes it when
        // the list settles.
        PauseOnScrollListener listener = new PauseOnScrollListener(imageLoader, shouldPauseOnScroll, shouldPauseOnFling);
        listView.setOnScrollListener(listener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Locked: hand off to the unlock screen, whose result is handled in onActivityResult. That
        // sets unlocked before the next onResume runs, so the explanation dialogs appear only
        // after a successful unlock.
        if (!unlocked.get()) {
            Intent intent;
            // On API 23 and later, the unlock screen may offer fingerprint unlock, depending on
            // the user's stored choice. On older releases fingerprint is always passed as
            // disabled.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                intent = new Intent(this, UnlockActivityApi23.class);
                intent.putExtra("enable_fingerprint_on_unlock", isFingerprintEnabled());
            } else {
                intent = new Intent(this, UnlockActivity.class);
                intent.putExtra("enable_fingerprint_on_unlock", false);
            }
            intent.putExtra("should_show_menu", true);
            startActivityForResult(intent, REQ_CODE_UNLOCK);
        } else {
            // Chains the two one-time dialogs. If the unhide explanation is shown, the fingerprint
            // explanation runs from its OK button. If it is not shown (already seen, or already
            // considered this session), the fingerprint explanation is tried at once.
            if (!showUnhideExplainOnce(new Runnable() {
                @Override
                public void run() {
                    showFingerprintExplain();
                }
            })) {
                showFingerprintExplain();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // A back press first leaves selection mode if it is active, and does nothing else in that
        // case.
        if (!finishActionMode()) {
            // The top of the stack is the folder being shown, so it is popped and its parent is
            // popped as well, then opened. onScanDone pushes the parent again. Example: [A, B]
            // showing B becomes [], A is opened, and after the scan the stack is [A]. With only
            // [A], the root is opened.
            if (navigationStack.size() > 0) {
                navigationStack.pop();
                if (!navigationStack.empty())
                    openFolder(navigationStack.pop());
                else
                    openFolder((TrashItem) null);
            } else {
                // At the root, back only leaves when the previous press was under 2000 ms ago.
                // Otherwise the flag is reset, so the block below shows the hint toast and starts
                // a new window.
                if (backPressedOnce && lastBackPressTime + 2000 > System.currentTimeMillis()) {
                    try {
                        // If the default back handling throws, the error is logged only when the
                        // animate setting is on, and the activity is finished anyway.
                        super.onBackPressed();
                    } catch (Exception e) {
                        if (AppSettings.getInstance().animate) {
                            ErrorLogger.logError(e);
                        }
                        finish();
                    }
                } else {
                    backPressedOnce = false;
                }

                // First press in a window: show the "press again" toast and record the time.
                // Second press: the activity has just been asked to leave, and it is locked so
                // that a return requires unlocking again.
                if (!backPressedOnce) {
                    backPressedOnce = true;
                    ToastUtil.showToastResWithDuration(this, R.string.msg_pressed_backkey_close_wnd, Toast.LENGTH_SHORT);
                    lastBackPressTime = System.currentTimeMillis();
                } else {
                    unlocked.set(false);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancellation only sets a flag and calls cancel(false), so background work already under
        // way finishes, but the post-execute steps that touch views are skipped.
        if (scanTask != null) {
            scanTask.cancelTask();
        }
        if (deleteTask != null) {
            deleteTask.cancelTask();
        }
        dismissProgressDialog();
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        // persistent state is not saved
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // An unlock result other than RESULT_OK finishes this activity, so backing out of the
        // unlock screen leaves the hidden zone too.
        if (requestCode == REQ_CODE_UNLOCK) {
            if (Activity.RESULT_OK == resultCode) {
                unlocked.set(true);
            } else {
                finish();
            }
        } else if (requestCode == REQ_CODE_SETUP_PASSWORD) {
            // A successful password change is announced only if the activity is still alive.
            // Failures are silent.
            if (Activity.RESULT_OK == resultCode) {
                if (!isFinishing()) {
                    ToastUtil.showToastResWithDuration(this, R.string.hidden_zone_changed_suceessfully, Toast.LENGTH_LONG);
                }
            }
        }
    }

    /**
     * Finds every view, installs the adapter, and wires the buttons, list clicks and
     * pull-to-refresh to this activity. It has to run before anything that touches listView or
     * adapter.
     */
    private void bindViews() {
        pathButtonsLayout = (LinearLayout) findViewById(R.id.pathButtonsLayout);
        homeButton = (ImageButton) findViewById(R.id.homeBtn);
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.refreshView);

        listView = (ListView) findViewById(R.id.listView);
        adapter = new FileListAdapter();
        listView.setAdapter(adapter);

        refreshButton = (ImageButton) findViewById(R.id.refreshListBtn);
        deleteButton = (ImageButton) findViewById(R.id.deleteListBtn);
        selectButton = (ImageButton) findViewById(R.id.selectListBtn);

        fab = (FloatingActionButton) findViewById(R.id.fab);

        emptyLayout = (ViewGroup) findViewById(R.id.emptyLayout);
        emptyLayout.setVisibility(View.GONE);

        refreshButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        selectButton.setOnClickListener(this);
        fab.setOnClickListener(this);

        // A tap toggles selection while the action mode is active, and otherwise opens the folder
        // or file. Entries whose file has vanished since the scan are ignored.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TrashItem ti = (TrashItem) adapter.getItem(position);
                if (ti != null && ti.getFile() != null) {
                    if (ti.getFile().exists()) {
                        if (actionMode != null) {
                            ti.selected = !ti.selected;
                            adapter.notifyDataSetChanged();
                            int cnt = adapter.countSelected();
                            setTitleCount(cnt);
                        } else {
                            if (ti.isDirectory()) {
                                openFolder(ti);
                            } else {
                                openFile(ti);
                            }
                        }
                    }
                }
            }
        });

        // A long press toggles the item and enters selection mode if it is not already active, so
        // the first long press both starts the mode and selects that item.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                boolean result = false;
                if (adapter != null) {
                    TrashItem item = (TrashItem) adapter.getItem(position);
                    if (item != null) {
                        item.selected = !item.selected;
                        if (actionMode == null) startSelectMode();

                        adapter.notifyDataSetChanged();
                        setTitleCount(adapter.countSelected());
                    }
                    // Returning true consumes the long press, so the normal item click does not
                    // also fire and toggle the item back.
                    result = true;
                }
                return result;
            }
        });

        swipeRefresh.setOnRefreshListener(this);
        homeButton.setOnClickListener(this);
    }

    /**
     * Rescans whatever folder is on top of the stack, or the root if the stack is empty or the top
     * is not navigable. It ends selection mode first, because the items and their selected flags
     * are about to be replaced.
     */
    private void loadCurrentFolder() {
        finishActionMode();
        TrashItem currDir = null;
        if (navigationStack.size() > 0) {
            currDir = navigationStack.peek();
        }
        if (currDir != null && currDir.isNavigable()) {
            scanTask = new ScanTask(currDir);
            scanTask.startTask(new File[]{currDir.getFile()});
        } else {
            scanTask = new ScanTask(null);
            scanTask.startTask(new File[]{Environment.getExternalStorageDirectory()});
        }
    }

    /**
     * Starts a scan without touching the stack. onScanDone decides whether to push, by comparing
     * the top of the stack with the scanned folder. A null or non-navigable folder falls back to
     * the root scan.
     */
    private void openFolder(TrashItem dir) {
        if (dir != null && dir.isNavigable()) {
            scanTask = new ScanTask(dir);
            scanTask.startTask(new File[]{dir.getFile()});
        } else {
            scanTask = new ScanTask(null);
            scanTask.startTask(new File[]{Environment.getExternalStorageDirectory()});
        }
    }

    /**
     * buildPathButtons sizes each crumb to the layout's height, which is 0 before the first layout
     * pass. In that case the build is deferred to a one-shot global-layout callback. Old crumbs
     * are cleared even when the path is empty.
     */
    private void showPathButtons(final String path) {
        pathButtonsLayout.removeAllViews();//하위 view 전부 삭제
        if (StringUtils.isNotEmpty(path)) {
            if (pathButtonsLayout.getHeight() == 0) {
                pathButtonsLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @SuppressWarnings("deprecation")
                    @Override
                    public void onGlobalLayout() {
                        // The listener removes itself before building, so later layout passes do
                        // not rebuild the crumbs again.
                        try {
                            //API deprecated on API 16
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                                pathButtonsLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            else {
                                pathButtonsLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            }
                            buildPathButtons(path);
                        } catch (Exception e) {
                            ErrorLogger.logError(e);
                        }
                    }
                });
            } else {
                buildPathButtons(path);
            }
        }
    }

    /**
     * Splits the path on the platform separator and adds one clickable TextView per non-empty
     * segment, with an arrow image between neighbours. The last segment gets bold text and a fixed
     * colour instead of a following arrow.
     */
    private void buildPathButtons(String path) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, pathButtonsLayout.getHeight());
        LinearLayout.LayoutParams sepparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, pathButtonsLayout.getHeight());
        sepparams.setMargins((int) DisplayUtil.dpToPx(5), 0, 0, 0);
        Drawable ms = ResourcesCompat.getDrawable(getResources(), R.drawable.hidden_zone_bottom_right, null);

        StringBuilder sb = new StringBuilder();
        // Empty segments are skipped, for example the one before a leading separator. Each crumb's
        // tag is the path up to and including that segment, joined with "/": for "/a/b" the tags
        // are "a" and "a/b".
        DelimitedTokenizer stk = new DelimitedTokenizer(path, File.separator);
        while (stk.hasMoreTokens()) {
            String segment = stk.advanceToken();
            if (TextUtils.isEmpty(segment)) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append("/");
            }
            sb.append(segment);

            TextView button = new TextView(HiddenZoneActivity.this);
            button.setText(segment);
            button.setPadding((int) DisplayUtil.dpToPx(5), 0, 0, 0);
            button.setLayoutParams(params);
            // The theme's selectableItemBackground gives each crumb the standard touch feedback.
            // The TypedArray is recycled as soon as the drawable has been read.
            TypedArray typedArray = obtainStyledAttributes(new int[]{
                    android.R.attr.selectableItemBackground
            });
            Drawable drawable = typedArray.getDrawable(0);
            typedArray.recycle();

            button.setBackgroundDrawable(drawable);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View btnView) {
                    // Finds the first stacked folder whose display path equals this crumb's tag
                    // and pops everything above it, so that folder becomes the top. The scan then
                    // finds it already on top and does not push it again. With no match, it
                    // behaves like the home button.
                    Object obj = btnView.getTag();
                    if (obj != null && obj instanceof String) {
                        String pathToMove = (String) obj;
                        if (StringUtils.isNotEmpty(pathToMove)) {
                            for (TrashItem item : navigationStack) {
                                if (pathToMove.equals(item.getDisplayPath())) {
                                    while (navigationStack.peek() != item) {
                                        navigationStack.pop();
                                    }
                                    openFolder(item);
                                    return;
                                }
                            }
                            //home 으로 열기
                            homeButton.performClick();
                        }
                    }
                }
            });
            // Returning false leaves long presses on crumbs unhandled.
            button.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return false;
                }
            });
            button.setTag(sb.toString());
            button.setGravity(Gravity.CENTER_VERTICAL);
            pathButtonsLayout.addView(button);
            // imageview
            if (stk.hasMoreTokens()) {
                ImageView iv = new ImageView(HiddenZoneActivity.this);
                iv.setImageDrawable(ms);
                iv.setLayoutParams(sepparams);
                pathButtonsLayout.addView(iv);
            } else {
                int color = Color.parseColor("#373F67");
                button.setTextColor(color);
                button.setTypeface(null, Typeface.BOLD);
            }
        }
    }

    /**
     * Only one select popup is kept at a time: any open one is dismissed before a new one is
     * built. Index 0 of the choices selects every item and enters selection mode. Index 1 clears
     * every item and leaves selection mode.
     */
    private void showSelectPopup() {
        if (selectPopup != null) {
            selectPopup.dismiss();
        }

        String title = getString(R.string.select);
        String[] labels = new String[]{
                getString(R.string.menu_item_selectall),
                getString(R.string.menu_item_deselectall)
        };
        int[] icons = new int[]{R.drawable.ic_select_all_black_36,
                R.drawable.ic_deselect_black_36
        };
        selectPopup = new ListPopup(this, R.layout.sdopt_find_large_file_select_popup, R.layout.sdopt_find_large_file_select_popup_item);
        selectPopup.setItems(labels, icons, new ResultCallback<Integer>() {
            @Override
            public void accept(Integer which) {
                // The popup is dismissed and forgotten before acting, so a later showSelectPopup
                // does not try to dismiss it again.
                selectPopup.dismiss();
                selectPopup = null;

                switch (which) {
                    case 0: // selectall
                    {
                        adapter.selectAll();

                        int cnt = adapter.countSelected();
                        // startSelectMode also sets the title, and the explicit setTitleCount
                        // repeats it with the count taken after selectAll.
                        startSelectMode();
                        setTitleCount(cnt);
                        break;
                    }
                    case 1: // deselectall
                    {
                        // Clears the flags here, then finishActionMode also calls deselectAll if
                        // the mode was active. Setting the title count to 0 has no visible effect
                        // once the mode is gone.
                        for (TrashItem item : items) {
                            item.selected = false;
                        }
                        adapter.setLoading(true);
                        adapter.notifyDataSetChanged();

                        finishActionMode();
                        setTitleCount(0);
                        break;
                    }
                }
            }
        });
        selectPopup.showAt(selectButton, 0, 20);
    }

    /**
     * Maps the dialog's choice (1 size, 2 date, 3 name, 4 type) to a ListSorter code and passes
     * the inverse of descending as the second argument. Any other choice builds no sorter and
     * leaves the list unchanged.
     */
    private void showSortDialog() {
        SortTypeSelectDialog dlg = new SortTypeSelectDialog(this);
        dlg.setTitleText(getString(R.string.sort_type));
        dlg.setListener(new SortTypeSelectDialog.OnSortSelectedListener() {
            @Override
            public void onSortSelected(boolean descending, int sortType) {
                ListSorter ls = null;
                StringBuilder msg = new StringBuilder();
                switch (sortType) {
                    case 1: // Size sort
                        ls = ListSorter.create(34, !descending);
                        msg.append(String.format("%s (%s)", getString(R.string.popup_menitem_sort_size),
                                descending ? getString(R.string.descending) : getString(R.string.ascending)));
                        break;
                    case 2: // Date sort
                        ls = ListSorter.create(33, !descending);
                        msg.append(String.format("%s (%s)", getString(R.string.popup_menitem_sort_date),
                                descending ? getString(R.string.descending) : getString(R.string.ascending)));
                        break;
                    case 3: // Name sort
                        ls = ListSorter.create(32, !descending);
                        msg.append(String.format("%s (%s)", getString(R.string.popup_menitem_sort_name),
                                descending ? getString(R.string.descending) : getString(R.string.ascending)));
                        break;
                    case 4: // Type sort
                        ls = ListSorter.create(35, !descending);
                        msg.append(String.format("%s (%s)", getString(R.string.popup_menitem_sort_type),
                                descending ? getString(R.string.descending) : getString(R.string.ascending)));
                        break;
                }

                // A short popup names the chosen order. A failure to show it is logged, and the
                // sort still happens.
                if (ls != null) {
                    if (items != null) {
                        try {
                            if (msg.length() > 0) {
                                MessagePopup.dismissAll();
                                MessagePopup.create(HiddenZoneActivity.this, msg.toString(), MessageStyle.DEFAULT).show();
                            }
                        } catch (Exception e) {
                            ErrorLogger.logError(e);
                        }
                        // The items are sorted in place, so selection flags travel with their
                        // items. The adapter is then told to redraw.
                        ls.sort(items);
                        adapter.setLoading(true);
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        });
        dlg.show();
    }

    /**
     * Drops entries whose file no longer exists and counts the remaining selected ones. It is used
     * after delete, copy and move instead of a full rescan, so the list keeps its order and
     * current folder.
     */
    private void refreshList() {
        int cnt = 0;
        for (int i = 0; i < items.size(); i++) {
            TrashItem item = items.get(i);
            if (!item.getFile().exists()) {
                items.remove(i);
                // Removing at index i shifts the next element into i, so i is decremented to
                // examine that element on the next pass. Example: with [x, gone, y], "gone" is
                // removed at 1, i returns to 1, and y is checked.
                i--;
            } else {
                if (item.selected) cnt++;
            }
        }
        adapter.setLoading(true);
        adapter.notifyDataSetChanged();
        // The empty-state layout shows only when nothing is left after the pruning.
        if (items.size() > 0) {
            emptyLayout.setVisibility(View.GONE);
        } else {
            emptyLayout.setVisibility(View.VISIBLE);
        }
        setTitleCount(cnt);
    }

    /**
     * Explain how to unhide file, once
     *
     * @return true if the explanation dialog was shown
     */
    private boolean showUnhideExplainOnce(final Runnable action) {
        // The result tells onResume whether the follow-up action will run from this dialog's OK
        // button. When false, the caller must run it itself.
        boolean shown = false;
        if (!unhideExplainShown) {
            unhideExplainShown = true;

            // The persisted flag is written before the dialog appears, so even a dialog dismissed
            // without pressing OK counts as shown, and the action then never runs.
            SharedPreferences pref = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
            boolean explainDidShown = pref.getBoolean(PREF_KEY_SHOW_UNHIDE_EXPLAIN, false);
            if (!explainDidShown) {
                SharedPreferences.Editor editor = pref.edit();
                editor.putBoolean(PREF_KEY_SHOW_UNHIDE_EXPLAIN, true);
                editor.apply();

                RoundCornerAlertDialogBuilder builder = new RoundCornerAlertDialogBuilder(this);
                builder.setTitle(R.string.notice_caption)
                        .setMessage(R.string.hidden_zone_unhide_file_explain)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The chained action is skipped if the activity is finishing by
                                // the time OK is pressed.
                                if (!isFinishing()) {
                                    if (action != null) action.run();
                                }
                            }
                        })
                        .show();
                shown = true;
            }
        }
        return shown;
    }

    /**
     * The session flag is set before the availability check, so on a device without fingerprint
     * support the check is made once per activity instance and no dialog appears.
     */
    private boolean showFingerprintExplain() {
        boolean shown = false;
        if (!fingerprintExplainShown) {
            fingerprintExplainShown = true;

            if (FingerprintAvailability.isAvailable(this)) {
                SharedPreferences pref = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
                boolean explainDidShown = pref.getBoolean(PREF_KEY_SHOW_FINGERPRINT_EXPLAIN, false);
                if (!explainDidShown) {
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putBoolean(PREF_KEY_SHOW_FINGERPRINT_EXPLAIN, true);
                    editor.apply();

                    RoundCornerAlertDialogBuilder builder = new RoundCornerAlertDialogBuilder(this);
                    builder.setTitle(R.string.notice_caption)
                            .setMessage(R.string.hidden_zone_fingerprint_explain)
                            .setPositiveButton(R.string.ok, null)
                            .show();
                    shown = true;
                }
            }
        }
        return shown;
    }

    /**
     * The user's choice to allow fingerprint unlock. It defaults to false, and onResume passes it
     * to the API 23+ unlock screen.
     */
    private boolean isFingerprintEnabled() {
        SharedPreferences pref = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        return pref.getBoolean(PREF_KEY_USE_FINGERPRINT, false);
    }

    private void setFingerprintEnabled(boolean enabled) {
        SharedPreferences pref = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(PREF_KEY_USE_FINGERPRINT, enabled);
        editor.apply();
    }

    /**
     * Routes the toolbar buttons, the floating button and the home button. Refresh reloads the
     * current folder, and home empties the stack and reloads the root.
     */
    @Override
    public void onClick(View v) {
        if (refreshButton == v) {
            loadCurrentFolder();
        } else if (deleteButton == v) {
            confirmDelete();
        } else if (selectButton == v) {
            showSelectPopup();
        } else if (fab == v) {
            // The floating button hands off to ViewUtil.sendMenuKeyEvent. Any Throwable from it is
            // logged instead of propagating.
            try {
                ViewUtil.sendMenuKeyEvent(this);
            } catch (Throwable th) {
                ErrorLogger.logError(th);
            }
        } else if (homeButton == v) {
            navigationStack.clear();
            loadCurrentFolder();
        }
    }

    @Override
    public void onRefresh() {
        //refresh 가 시작될 때 호출된다.
        loadCurrentFolder();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.hidden_zone_menu, menu);
        return true;
    }

    /**
     * The fingerprint item appears only where fingerprint is available, and its check mark is
     * re-read from preferences each time the menu is prepared.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem fingerprint = menu.findItem(R.id.fingerprint);
        if (FingerprintAvailability.isAvailable(this)) {
            fingerprint.setVisible(true);
            fingerprint.setChecked(isFingerprintEnabled());
        } else {
            fingerprint.setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items this activity does not handle fall through to the default handling.
        boolean consumed = onMenuAction(item);
        if (!consumed) {
            consumed = super.onOptionsItemSelected(item);
        }
        return consumed;
    }

    /**
     * Shared by the options menu and the selection-mode action bar. Returns false only for ids it
     * does not know, so callers can fall back.
     */
    private boolean onMenuAction(MenuItem item) {
        boolean processed = true;
        switch (item.getItemId()) {
            case R.id.sort: {
                showSortDialog();
                break;
            }
            case R.id.fingerprint: {
                // The menu item's check mark still shows the old state here, so the stored value
                // becomes its inverse. onPrepareOptionsMenu reflects the new value next time the
                // menu is prepared.
                setFingerprintEnabled(!item.isChecked());
                break;
            }
            case R.id.password: {
                // Changing the password is only offered once unlocked. The result comes back under
                // REQ_CODE_SETUP_PASSWORD.
                if (unlocked.get()) {
                    ToastUtil.showToastResWithDuration(this, R.string.hidden_zone_input_new_password, Toast.LENGTH_LONG);
                    Intent intent = new Intent(this, SetupPasswordActivity.class);
                    startActivityForResult(intent, REQ_CODE_SETUP_PASSWORD);
                }
                break;
            }

            case R.id.copy: {
                copySelected();
                break;
            }
            case R.id.move: {
                moveSelected();
                break;
            }
            default: {
                processed = false;
            }
        }
        return processed;
    }

    /**
     * Chooses a FileIntentHelper opener from the item's type code. Some branches test the exact
     * code and others test only the high four bits (type & 0xf0), so the order of the tests
     * matters.
     */
    private void openFile(final TrashItem item) {
        if (item.type == 32) {
            FileIntentHelper.openFlash(HiddenZoneActivity.this, item.getFile(), false);
        } else if ((item.type & 0xf0) == 16) {
            // With the showFolders setting on, the viewer gets the paths of every item in the same
            // type group in the current listing, so it can page through them. Otherwise it opens
            // only this file.
            if (AppSettings.getInstance().showFolders) {
                ArrayList<String> imageList = new ArrayList<>();
                for (TrashItem ti : items) {
                    if ((ti.type & 0xf0) == 16 && StringUtils.isNotEmpty(ti.getPath())) {
                        imageList.add(ti.getPath());
                    }
                }
                FileIntentHelper.openImageList(HiddenZoneActivity.this, item.getFile(), imageList);
            } else {
                FileIntentHelper.openImageViewer(HiddenZoneActivity.this, item.getFile(), false);
            }
        } else if ((item.type & 0xf0) == 48) {
            FileIntentHelper.openAudio(HiddenZoneActivity.this, item.getFile(), false);
        } else if ((item.type & 0xf0) == 64) {
            FileIntentHelper.openVideo(HiddenZoneActivity.this, item.getFile(), false);
        } else if ((item.type & 0xf0) == 80) {
            // files of this type group are not opened here
        } else if (item.type == 96
                || item.type == 97) {
            // Codes 96 and 97 are caught here before the group test below, so they open directly
            // as text rather than through openOfficeDocument.
            FileIntentHelper.openTextDirect(HiddenZoneActivity.this, item.getFile(), false);
        } else if ((item.type & 0xf0) == 96) {
            FileIntentHelper.openOfficeDocument(HiddenZoneActivity.this, item.getFile(), item.type, false);
        } else if (item.type == 33) {
            FileIntentHelper.openPdf(HiddenZoneActivity.this, item.getFile(), false);
        } else if (item.type == 35) {
            FileIntentHelper.openApk(HiddenZoneActivity.this, item.getFile(), false);
        } else if (item.type == 36) {
            FileIntentHelper.openWithChooser(HiddenZoneActivity.this, item.getFile(), false);
        } else {
            // Any code not matched above falls back on the extension: code-like extensions open as
            // text, and everything else goes to any app that accepts the file.
            if (FileIntentHelper.isCodeFile(item.extension)) {
                FileIntentHelper.openTextDirect(HiddenZoneActivity.this, item.getFile(), false);
            } else {
                FileIntentHelper.openWithAnyApp(HiddenZoneActivity.this, item.getFile(), false);
            }
        }
    }

    /**
     * Collects the selected items and their names, one per line, and shows a confirmation dialog
     * with the names and the total count. Deletion starts only from that dialog's OK action, and
     * only if the activity is still alive by then.
     */
    private void confirmDelete() {
        StringBuilder msg = new StringBuilder();
        final ArrayList<TrashItem> selected = new ArrayList<TrashItem>();
        for (TrashItem item : items) {
            if (item.selected) {
                selected.add(item);
                msg.append(item.getName() + "\n");
            }
        }
        // With nothing selected, only a toast is shown.
        if (selected.size() == 0) {
            ToastUtil.showToastWithDuration(this,
                    getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
        } else {
            FileDeleteConfirmDialog dlg = new FileDeleteConfirmDialog(HiddenZoneActivity.this);
            dlg.setTitleText(getString(R.string.popup_menitem_delete));
            dlg.setMessage(getString(R.string.explorer_confirm_delete_msg));
            dlg.setContentMessage(msg.toString());
            dlg.setSubMessage(getString(R.string.total_cnt)
                    + ": " + selected.size());
            dlg.setOkAction(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing()) deleteItems(selected);
                }
            });
            dlg.show();
        }
    }

    /**
     * Converts the items to absolute paths and asks for a second confirmation through
     * DeleteConfirmDialog. Only an explicit true from it starts the progress dialog that performs
     * the deletion.
     */
    private void deleteItems(final ArrayList<TrashItem> selected) {
        if (selected.size() > 0) {
            final ArrayList<String> paths = new ArrayList<String>();
            for (TrashItem item : selected) {
                paths.add(item.getFile().getAbsolutePath());
            }
            DeleteConfirmDialog dlg = new DeleteConfirmDialog(HiddenZoneActivity.this, false, new Callback2<Boolean, Boolean>() {
                @Override
                public void accept(Boolean yes, Boolean none) {
                    if (yes != null && yes) {
                        if (paths.size() != 0) {
                            // The progress dialog reports a Boolean through the TaskWithExtras
                            // extra. The anonymous class unpacks it into onDeleteFinished.
                            CmdProgressDialog2.open(HiddenZoneActivity.this, 3, getString(R.string.delete_job), "", paths,
                                    new TaskWithExtras() {
                                        @Override
                                        public void run(Object extra) {
                                            Boolean yes = (Boolean) extra;
                                            onDeleteFinished(yes);
                                        }

                                        public void onDeleteFinished(Boolean yes) {
                                            // When deletion succeeds, each deleted item's
                                            // containing folder is passed to DeleteTask, which
                                            // calls TrashFiles.deleteEmptyDirectory on it.
                                            if (yes != null && yes) {
                                                ArrayList<File> dirs = new ArrayList<File>();
                                                for (TrashItem ti : selected) {
                                                    dirs.add(ti.getFolder());
                                                }
                                                if (dirs.size() > 0) {
                                                    File[] dirs2 = new File[dirs.size()];
                                                    dirs.toArray(dirs2);
                                                    deleteTask = new DeleteTask();
                                                    deleteTask.startTask(dirs2);
                                                }
                                            }
                                            // Runs whether or not the deletion succeeded, and
                                            // without waiting for DeleteTask. It prunes entries
                                            // whose files are gone.
                                            refreshList();
                                        }
                                    });
                        }
                    }
                }
            });
            dlg.setPaths(paths);
            dlg.show();
        } else {
            ToastUtil.showToastWithDuration(this,
                    getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
        }
    }

    /**
     * Collects the selection, asks for a destination folder, and copies into it. moveSelected
     * below is identical except that it passes true for deleteAfterComplete.
     */
    private void copySelected() {
        final ArrayList<TrashItem> selected = new ArrayList<>();
        for (TrashItem item : items) {
            if (item.selected) {
                selected.add(item);
            }
        }
        if (selected.size() == 0) {
            ToastUtil.showToastWithDuration(this,
                    getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
        } else {
            this.pickFolder(new TaskWithExtras() {
                @Override
                public void run(Object extra) {
                    File targetFolder = (File) extra;
                    onFolderChosen(targetFolder);
                }

                public void onFolderChosen(File targetFolder) {
                    if (!isFinishing()) {
                        // The folder is checked again when chosen: a missing or non-directory
                        // target is dropped silently, as is any choice made while the activity is
                        // finishing.
                        if (targetFolder != null && targetFolder.exists() && targetFolder.isDirectory()) {
                            moveOrCopyTo(targetFolder, selected, false, false);
                        }
                    }
                }
            });
        }
    }

    private void moveSelected() {
        final ArrayList<TrashItem> selected = new ArrayList<>();
        for (TrashItem item : items) {
            if (item.selected) {
                selected.add(item);
            }
        }
        if (selected.size() == 0) {
            ToastUtil.showToastWithDuration(this,
                    getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
        } else {
            this.pickFolder(new TaskWithExtras() {
                @Override
                public void run(Object extra) {
                    File targetFolder = (File) extra;
                    onFolderChosen(targetFolder);
                }

                public void onFolderChosen(File targetFolder) {
                    if (!isFinishing()) {
                        if (targetFolder != null && targetFolder.exists() && targetFolder.isDirectory()) {
                            moveOrCopyTo(targetFolder, selected, true, false);
                        }
                    }
                }
            });
        }
    }

    /**
     * Opens the folder browser at the external storage root. The callback runs only when at least
     * one path comes back and the first one is a directory. Any exception from opening the browser
     * is logged and nothing else happens.
     */
    private void pickFolder(final TaskWithExtras<File> callback) {
        try {
            File initPath = Environment.getExternalStorageDirectory();

            CmdBrowserDialog.show(this, getString(R.string.fav_select_folder), initPath.getAbsolutePath(),
                    30, "", getString(R.string.open_btn), true, false,
                    new TaskWithExtras() {
                        @Override
                        public void run(Object obj) {
                            String[] files = (String[]) obj;
                            onFolderPicked(files);
                        }

                        public void onFolderPicked(String[] paths) {
                            if (paths != null && paths.length >= 1) {
                                File targetFolder = new File(paths[0]);
                                if (targetFolder.isDirectory()) {
                                    callback.run(targetFolder);
                                }
                            }
                        }
                    });
        } catch (Exception e) {
            ErrorLogger.logError(e);
        }
    }

    /**
     * Runs the move or copy in a progress dialog. Success, of either kind, ends in refreshList. If
     * the error is TrashOperationException of type ALREADY_EXIST, the user is asked whether to
     * overwrite. A yes calls this method again with overwrite set to true and the same targets and
     * items.
     */
    private void moveOrCopyTo(final File targetFolder, final ArrayList<TrashItem> selected,
                              final boolean deleteAfterComplete, final boolean overwrite) {
        MoveFromHiddenZoneProgressDialog2.show(this, getString(R.string.msg_wait_a_moment), "",
                targetFolder, selected, deleteAfterComplete, overwrite,
                new TaskWithExtras() {
                    @Override
                    public void run(Object returnValueObj) {
                        Boolean returnValue = (Boolean) returnValueObj;
                        onMoveDone(returnValue);
                    }

                    public void onMoveDone(Boolean returnValue) {
                        refreshList();
                    }
                },
                new TaskWithExtras() {
                    @Override
                    public void run(Object error) {
                        onMoveError((Exception) error);
                    }

                    public void onMoveError(Exception error) {
                        try {
                            // Errors of other types, or any error arriving after the activity
                            // began finishing, are ignored here.
                            if (!isFinishing() && error != null && error instanceof TrashOperationException
                                    && ((TrashOperationException) error).getType() == TrashOperationException.ErrorType.ALREADY_EXIST) {
                                String title = getString(R.string.recyclebin_move_type_when_exist);
                                DialogHelper.showYesNoDialogSimple(HiddenZoneActivity.this, "", title,
                                        new TaskWithExtras() {
                                            @Override
                                            public void run(Object confirm) {
                                                Boolean yes = (Boolean) confirm;
                                                onConfirmed(yes);
                                            }

                                            public void onConfirmed(Boolean yes) {
                                                if (yes != null && yes) {
                                                    moveOrCopyTo(targetFolder, selected, deleteAfterComplete, true);
                                                }
                                            }
                                        });
                            }
                        } catch (Exception e) {
                            ErrorLogger.logError(e);
                        }
                    }
                });
    }

    /**
     * Adapter over the activity's items list. Besides drawing rows, it works out each file's type
     * code and date the first time the row is bound, and caches them on the item. Its checkbox
     * clicks drive selection mode.
     */
    class FileListAdapter extends BaseAdapter implements View.OnClickListener {
        /**
         * Set by callers just before notifyDataSetChanged. The next getCount clears it and issues
         * one more change notification.
         */
        private AtomicBoolean loading = new AtomicBoolean(false);

        @Override
        public Object getItem(int position) {
            if (position >= 0 && position < items.size()) {
                return items.get(position);
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getCount() {
            // The flag is cleared before notifying, so the extra notification fires only once per
            // setLoading(true).
            if (loading.get()) {
                loading.set(false);
                notifyDataSetChanged();
            }
            return items.size();
        }

        public void setLoading(boolean load) {
            loading.set(load);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewGroup itemView;
            ViewHolder holder;
            // Rows are recycled. A new row caches its child views in a ViewHolder stored as the
            // row's tag, and a recycled row reads them back from that tag.
            if (convertView == null) {
                LayoutInflater li = (LayoutInflater) HiddenZoneActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                itemView = (ViewGroup) li.inflate(R.layout.sdopt_find_large_file_list, parent, false);

                holder = new ViewHolder();
                holder.checkBox = (CheckBox) itemView.findViewById(R.id.fileSelChk);
                holder.icon = (ImageView) itemView.findViewById(R.id.fileIconIv);
                holder.nameText = (TextView) itemView.findViewById(R.id.fileNameTv);
                holder.pathText = (TextView) itemView.findViewById(R.id.filePathTv);
                holder.sizeText = (TextView) itemView.findViewById(R.id.fileSizeTv);
                holder.dateText = (TextView) itemView.findViewById(R.id.fileDateTv);
                // This list layout has a path line, which this screen never shows.
                holder.pathText.setVisibility(View.GONE);

                itemView.setTag(holder);
            } else {
                itemView = (ViewGroup) convertView;
                holder = (ViewHolder) itemView.getTag();
            }

            TrashItem ti = (TrashItem) getItem(position);
            if (ti != null) {
                // The position is stored on the checkbox, so the single shared click listener can
                // find the item again.
                holder.checkBox.setTag(position);
                holder.checkBox.setOnClickListener(this);
                holder.nameText.setText(ti.getName());
                // Files show their formatted length. Folders reach the other branch further down,
                // which writes a child count into the same view.
                if (ti.getFile().isFile()) {
                    holder.sizeText.setText(Formatter.formatFileSize(
                            HiddenZoneActivity.this, ti.getFile().length()));
                }
                holder.checkBox.setChecked(ti.selected);

                // Tags the icon with its position under the loader's id, along with the position
                // given to each TaggedImageViewAware.
                holder.icon.setTag(R.id.thumbImageUniversalLoader, position);

                // Selected rows get a half-transparent grey background (alpha 0x80). Every other
                // row is reset to transparent, so a recycled row does not keep a stale highlight.
                if (ti.selected)
                    itemView.setBackgroundColor(0x80cccccc);
                else
                    itemView.setBackgroundColor(Color.TRANSPARENT);


                // The formatted modification date is computed on first display and stored in the
                // item. A formatting failure is logged and leaves the date empty, so it is tried
                // again on the next bind.
                if (TextUtils.isEmpty(ti.date)) {
                    try {
                        ti.date = AppSettings.dateFormat.format(new Date(ti.getModifiedTime()));
                    } catch (Exception e) {
                        ErrorLogger.logError(e);
                    }
                }
                holder.dateText.setText(ti.date);

                if (!ti.isDirectory()) {
                    // A type of -1 means not yet resolved. It is first set to 0, so a file without
                    // an extension resolves once, and otherwise it is taken from the extension,
                    // which is also stored for openFile.
                    if (ti.type == -1) {
                        ti.type = 0;
                        String ext = FileUtils2.getFileExtension(ti.getFile());
                        if (StringUtils.isNotEmpty(ext)) {
                            ti.type = FileUtils2.getFileTypeCodeByExtension(ext, ti.getName());
                            ti.extension = ext;
                        }
                    }
                    // Thumbnail-capable groups first show a generic icon, then ask the loader for
                    // a thumbnail from the file URI. For audio and video this is done only above
                    // API level 8 (FROYO).
                    if ((ti.type & 0xf0) == 16) {
                        holder.icon.setImageDrawable(fileIcons.imageIcon);
                        Uri uri = Uri.fromFile(ti.getFile());
                        imageLoader.displayImage(uri.toString(), new TaggedImageViewAware(holder.icon, position), defaultOptions, imageLoadingListener);
                    } else if ((ti.type & 0xf0) == 48) {
                        holder.icon.setImageDrawable(fileIcons.audioIcon);
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
                            Uri uri = Uri.fromFile(ti.getFile());
                            imageLoader.displayImage(uri.toString(), new TaggedImageViewAware(holder.icon, position), audioOptions, imageLoadingListener);
                        }
                    } else if ((ti.type & 0xf0) == 64) {
                        holder.icon.setImageDrawable(fileIcons.movieIcon);
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
                            Uri uri = Uri.fromFile(ti.getFile());
                            imageLoader.displayImage(uri.toString(), new TaggedImageViewAware(holder.icon, position), movieOptions, imageLoadingListener);
                        }
                    } else if (ti.type == 35) {
                        holder.icon.setImageDrawable(fileIcons.apkIcon);
                        imageLoader.displayImage("apk://" + ti.getFile().getAbsolutePath(), new TaggedImageViewAware(holder.icon, position), defaultOptions, imageLoadingListener);
                    } else {
                        fileIcons.showIcon(holder.icon, ti.type);
                    }
                } else {
                    // A folder's child count is read on every bind; type is set to 0 on the first.
                    if (ti.type == -1) {
                        ti.type = 0;
                    }
                    // The child count is read from disk on every bind, not cached as the date is.
                    int cnt = ti.getFolder().list().length;
                    holder.sizeText.setText(String.valueOf(cnt));
                    holder.icon.setImageDrawable(fileIcons.folderIcon);
                }
            }

            return itemView;
        }

        @Override
        public void onClick(View v) {
            // Checkbox handler: copies the checkbox state onto the item, enters selection mode
            // when at least one item is selected, and leaves it when none are, then refreshes the
            // title and the rows.
            int id = v.getId();

            if (id == R.id.fileSelChk) {
                Object tag = v.getTag();
                if (tag != null && tag instanceof Integer) {
                    int pos = (Integer) tag;
                    TrashItem ti = (TrashItem) getItem(pos);
                    if (ti != null) {
                        ti.selected = ((CheckBox) v).isChecked();

                        int cnt = adapter.countSelected();

                        if (cnt > 0) {
                            if (actionMode == null) startSelectMode();
                        } else {
                            if (actionMode != null) finishActionMode();
                        }

                        setTitleCount(cnt);

                        notifyDataSetChanged();
                    }
                }
            }
        }

        /**
         * Both helpers change every item's flag and use setLoading so the redraw happens.
         * deselectAll is what clearing selection mode calls.
         */
        public void selectAll() {
            for (TrashItem item : items) {
                item.selected = true;
            }
            setLoading(true);
            notifyDataSetChanged();
        }

        public void deselectAll() {
            for (TrashItem item : items) {
                item.selected = false;
            }
            setLoading(true);
            notifyDataSetChanged();
        }

        /**
         * Linear count over all items. It is called after every toggle to update the
         * "selected/total" title.
         */
        public int countSelected() {
            int sel = 0;
            for (TrashItem item : items) {
                if (item.selected) sel += 1;
            }
            return sel;
        }
    }

    /**
     * Background pass that calls TrashFiles.deleteEmptyDirectory on each given folder, behind the
     * shared progress dialog. Cancelling stops it between folders.
     */
    class DeleteTask extends CommonTask {
        protected boolean cancelled = false;

        @Override
        protected Object doInBackground(Object... params) {
            // The varargs array that startTask receives with the File[] is cast back to File[].
            File[] paths = (File[]) params;
            return deleteFiles(paths);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            createProgressDialog();
        }

        @Override
        protected void onPostExecute(Object result) {
            // The post-execute hook only dismisses the progress dialog. Errors were already logged
            // in the background and are not reported to the user.
            onDeleteDone((Void) result);
        }

        protected Void deleteFiles(File... files) {
            try {
                if (files != null && files.length > 0) {
                    for (File dir : files) {
                        TrashFiles.deleteEmptyDirectory(dir);
                        // Cancellation is checked after each folder, so at least the first folder
                        // is always processed.
                        if (shouldStop()) break;
                    }
                }
            } catch (Exception e) {
                ErrorLogger.logError(e);
            }
            return null;
        }

        /**
         * Only the shared progressDialog field is dismissed, and that may be the dialog of a later
         * scan if one replaced it.
         */
        protected void onDeleteDone(Void result) {
            super.onPostExecute(result);
            dismissProgressDialog();

        }

        private boolean shouldStop() {
            return cancelled || isCancelled();
        }

        /**
         * Idempotent: only the first call sets the flag and asks the task to cancel without
         * interrupting.
         */
        public void cancelTask() {
            if (!cancelled) {
                cancelled = true;
                cancel(false);
            }
        }

    }

    /**
     * Lists one folder in the background, then, on the UI thread, installs the results and updates
     * navigation. parentFolder is the folder being opened, or null for the root listing.
     */
    class ScanTask extends CommonTask {
        private TrashManager scanner;
        private List<TrashItem> results;
        protected boolean cancelled = false;
        private TrashItem parentFolder;

        public ScanTask(TrashItem parentFolder) {
            this.parentFolder = parentFolder;
        }

        @Override
        protected Object doInBackground(Object... params) {
            File[] paths = (File[]) params;
            return scanFolder(paths);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            createProgressDialog();
            // The progress dialog replaces the pull-to-refresh spinner, so the spinner is stopped
            // as soon as a scan begins.
            if (swipeRefresh.isRefreshing()) {
                swipeRefresh.setRefreshing(false);
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            onScanDone((Void) result);
        }

        /**
         * Only the first path is scanned. A cancellation before the scanner is created skips the
         * listing and leaves results null.
         */
        protected Void scanFolder(File... files) {
            if (files != null && files.length > 0) {
                File file = files[0];

                if (shouldStop()) return null;
                scanner = new TrashManager();
                // TrashManager's cleaner lists the entries under the file and links them to
                // parentFolder, which is null at the root.
                results = scanner.getCleaner().listItems(file, parentFolder);
            }
            return null;
        }

        /**
         * Cancelled scans only close the dialog. Otherwise the task marks itself cancelled so a
         * later cancelTask does nothing, pushes the folder if it is new, swaps in the results and
         * redraws the crumbs.
         */
        protected void onScanDone(Void result) {
            dismissProgressDialog();
            if (shouldStop()) {
                cancelled = true;
                return;
            }
            cancelled = true;

            // 요청한 폴더와 마지막으로 진입한 폴더가 같은지 비교한다.
            boolean bNeedPush = !(navigationStack.size() > 0 && (navigationStack.peek() == parentFolder || navigationStack.peek().equals(parentFolder)));

            // The folder is pushed only when it is not already on top, by identity or equals. That
            // keeps reloads, back navigation and crumb jumps from stacking duplicates. The root
            // (null) is never pushed.
            if (bNeedPush) {
                if (parentFolder != null) {
                    navigationStack.push(parentFolder);
                }
            }

            // The list is cleared and refilled in place, because the adapter reads this same list
            // object.
            items.clear();
            items.addAll(results);
            adapter.setLoading(true);
            adapter.notifyDataSetChanged();

            if (items.size() > 0) {
                emptyLayout.setVisibility(View.GONE);
            } else {
                emptyLayout.setVisibility(View.VISIBLE);
            }
            // Crumbs show the folder's display path, or the hidden-cabinet label at the root.
            if (parentFolder != null)
                showPathButtons(parentFolder.getDisplayPath());
            else
                showPathButtons(getString(R.string.hidden_cabinet));
        }

        private boolean shouldStop() {
            return cancelled || isCancelled();
        }

        /**
         * Also used by onDestroy and the progress dialog's cancel listener. It stops onScanDone
         * from touching views after a cancel.
         */
        public void cancelTask() {
            if (!cancelled) {
                cancelled = true;
                cancel(false);
            }
        }
    }

    /**
     * Child views of a list row, cached so that recycled rows skip the findViewById lookups.
     */
    class ViewHolder {
        CheckBox checkBox;
        ImageView icon;
        TextView nameText;
        TextView pathText;
        TextView sizeText;
        TextView dateText;
    }

    // 진행바 관련 코드들...
    private void createProgressDialog() {
        // Each call builds a new dialog and overwrites progressDialog. Touching outside does not
        // close it, but back does, which cancels both tasks.
        progressDialog = ProgressDialogs.createProgressDialog(this);
        progressDialog.setMessage(getString(R.string.msg_wait_a_moment));
        progressDialog.setIndeterminate(true);
        progressDialog.setCanceledOnTouchOutside(false);
        //back key cancel
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // The tasks are cancelled only if the activity is not already finishing. onDestroy
                // cancels them in that case.
                if (!isFinishing()) {
                    if (scanTask != null) {
                        scanTask.cancelTask();
                    }
                    if (deleteTask != null) {
                        deleteTask.cancelTask();
                    }
                }
            }
        });
    }

    /**
     * Dismisses only the dialog currently stored in the field. The field is not cleared.
     */
    private void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    // selection mode
    protected void startSelectMode() {
        // Starts the selection action bar at most once. Whether or not it was just started, the
        // title is refreshed with the current selected count.
        if (actionMode == null) {
            actionMode = startSupportActionMode(new ActionMode.Callback() {
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    MenuInflater inflater = mode.getMenuInflater();
                    inflater.inflate(R.menu.hidden_zone_menu_on_selectmode, menu);
                    return true;
                }

                // Returning false tells the framework the action menu did not change, so it is not
                // redrawn after creation.
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    return false;
                }

                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                    // Action-bar items go through the same handler as the options menu, so copy
                    // and move work from either place.
                    return onMenuAction(item);
                }

                // Runs however the mode ends, including the bar's own close button. It clears the
                // field and every selection, so no stale selection survives.
                public void onDestroyActionMode(ActionMode mode) {
                    actionMode = null;
                    if (adapter != null) {
                        adapter.deselectAll();
                    }
                }
            });
        }
        if (adapter != null) {
            int cnt = adapter.countSelected();
            setTitleCount(cnt);
        }
    }

    /**
     * Returns true only when a mode was active and has been ended. onBackPressed uses this to
     * consume the press, and loadCurrentFolder uses it to clear selections before a rescan.
     */
    private boolean finishActionMode() {
        boolean result = false;
        if (actionMode != null) {
            actionMode.finish();
            actionMode = null;
            if (adapter != null) {
                adapter.deselectAll();
            }
            result = true;
        }
        return result;
    }

    /**
     * Shows "selected/total", for example "3/10" with three of ten items selected. It does nothing
     * outside selection mode. getCount also flushes a pending loading notification.
     */
    private void setTitleCount(int cnt) {
        if (actionMode != null) {
            if (adapter != null) {
                actionMode.setTitle(cnt + "/" + adapter.getCount());
            } else {
                actionMode.setTitle("");
            }
        }
    }
}
