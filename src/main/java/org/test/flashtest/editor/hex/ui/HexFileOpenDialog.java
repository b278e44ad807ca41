/*
 * A file picker dialog that lists a directory's folders and files, lets the user move through
 * folders, storage shortcuts and mounted volumes, and returns the chosen file's absolute path to a
 * callback. openDialog stores the start path, filter mask, extension lists and callback before
 * show(), because onCreate reads them to build the views and first listing. showDirectory2 is the
 * single navigation point: it swaps in a new ListAdapter2 or GridAdapter, whose FileListTask loads
 * and sorts entries in the background and then restores the saved scroll position. A FilterTask
 * searches the loaded names and highlights matches in the item views. Cancel, back at the root, or
 * a media unmount report null to the callback.
 */
package org.test.flashtest.editor.hex.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Stack;

import org.dalvero.zippertools.R;
import org.test.flashtest.browser.FileItem;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.browser.copy.ShortCutAdapter;
import org.test.flashtest.browser.copy.ShortcutItem;
import org.test.flashtest.browser.dialog.DialogHelper;
import org.test.flashtest.browser.dialog.DialogItem;
import org.test.flashtest.customview.roundcorner.RoundCornerDialog;
import org.test.flashtest.settings.AppSettings;
import org.test.flashtest.settings.ScrollPosition;
import org.test.flashtest.systeminfo.DeviceInfo;
import org.test.flashtest.systeminfo.SystemDetailDialog;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.FileIcons;
import org.test.flashtest.util.FileUtils2;
import org.test.flashtest.util.KeyboardUtils;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ThemeUtils;
import org.test.flashtest.util.ToastUtil;

/**
 * Handles its own cancel and click events; most state below is shared between the UI thread and
 * the background listing and filter tasks.
 */
public class HexFileOpenDialog extends RoundCornerDialog  implements OnCancelListener, OnClickListener {
  private GridView gridView;
  private ListView listView;
  private ImageView filterIcon;
  private Context context;
  private File currentDir;
  private File rootDir;
  private LayoutInflater inflater;
  private MediaReceiver mediaReceiver;
  private SystemDetailDialog detailDialog;
  private TaskWithExtras<String[]> resultCallback;
  private Button cancelButton;
  private ImageButton mountListButton;
  private EditText filterEditor;
  private ViewGroup filterMoveLayout;
  private Spinner shortCutSpinner;
  private ShortCutAdapter shortCutAdapter;
  private Spinner extFilterSpinner;
  private int filterIconOn;
  private int filterIconOff;
  private FileIcons fileIcons;
  private int folderTextColor;
  /**
   * Bit 2 lets files be listed and picked and bit 4 lets folders be listed; the default 2|4|8
   * equals 14.
   */
  private int filterMask = 2 | 4 | 8;
  private TaskWithExtras<Integer> volumeCallback;
  private ListAdapter2 listAdapter;
  private GridAdapter gridAdapter;
  private boolean listMode;
  /**
   * Adapter positions of items whose name contains the filter text, filled by FilterTask and
   * stepped through by the filterMoveLayout control.
   */
  private ArrayList<Integer> matchPositions = new ArrayList<Integer>();
  private boolean backPressed;
  private int displayMode;
  private boolean nightMode;
  /**
   * One entry is pushed each time the user enters a child folder and popped when going back up, so
   * the parent listing reopens at its old scroll place.
   */
  private Stack<ScrollPosition> positionStack;
  private final String TAG = "BrowserDialog";
  private FilterTask filterTask;
  /**
   * Empty means no extension filtering; otherwise only files whose lower-cased name ends with this
   * value are listed.
   */
  private String extFilter = "";
  private ArrayList<String> extNames = new ArrayList<String>();
  private ArrayList<String> extFilters = new ArrayList<String>();
  private int selectedExtIndex = 0;
  /**
   * Read by FileListTask.onPostExecute after loading; a scrollPosition below zero scrolls to the
   * top.
   */
  private int scrollPosition = 0, scrollOffset = 0;
  private Rect visibleRect = new Rect();
  /**
   * Index into matchPositions of the match currently shown; -1 means none yet.
   */
  private int filterMatchIndex = -1;
  private String filterText = "";
  private int highlightColor = 0xff8dfd73;
  private String initialPath;

  public HexFileOpenDialog(Context context) {
    super(context);
    this.context = context;
    // isRootDir compares against this, so back-key and ".." navigation stop at the filesystem
    // root.
    this.rootDir = new File("/");
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.hexeditor_fileopen);
    // Icon variant 2 is used for light themes and 0 otherwise.
    int iconRes = DialogHelper.getInfoIcon(0);
    if (ThemeUtils.isLightTheme(getContext()))
      iconRes = DialogHelper.getInfoIcon(2);
    getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, iconRes);
    getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

    // A textSize setting of 0 selects the list view; any other value shows the grid.
    listMode = AppSettings.getInstance().textSize == 0;
    // nightMode holds the result of the light-theme check and picks the icon variants and folder
    // text color used below.
    nightMode = ThemeUtils.isLightTheme(context);
    if (!nightMode) {
      this.folderTextColor = 0xffc0aa2c;
    }
    else {
      this.folderTextColor = 0xffff8000;
    }

    int resid = nightMode ? 2 : 0;
    filterIconOn = DialogHelper.getFilterCancelIcon(resid);
    filterIconOff = DialogHelper.getFilterIcon(resid);

    // A value of 1 makes list rows use the full-name layout in ListAdapter2.getView.
    displayMode = AppSettings.getInstance().fileNameDisplayType;
    positionStack = new Stack<ScrollPosition>();

    shortCutSpinner = (Spinner) findViewById(R.id.shortCutSpinner);
    cancelButton = (Button) findViewById(R.id.cancel);
    mountListButton = (ImageButton) findViewById(R.id.mountListBtn);
    extFilterSpinner = (Spinner) findViewById(R.id.extFilterSpn);
    listView = (ListView) findViewById(R.id.listview);
    gridView = (GridView) findViewById(R.id.gridview);
    filterIcon = (ImageView) findViewById(R.id.filterIv);
    filterMoveLayout = (ViewGroup) findViewById(R.id.filterMoveLayout);
    filterEditor = (EditText) findViewById(R.id.filterEd);
    filterIcon.setOnClickListener(this);
    filterMoveLayout.setOnClickListener(this);
    filterEditor.setVisibility(View.GONE);
    filterMoveLayout.setVisibility(View.GONE);

    filterEditor.addTextChangedListener(new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable s) {
        // Text shorter than two characters or only whitespace starts no search and leaves the
        // previous matches and highlight in place.
        String filter = s.toString();
        if (filter.trim().length() == 0 || filter.length() < 2)
          return;
        // Cancel any search still running so an older result cannot overwrite the matches for the
        // new text.
        if (filterTask != null)
          filterTask.cancelSearch();
        // Stored lower-cased because both the search and the highlight compare against lower-cased
        // names.
        filterText = filter.toLowerCase();
        matchPositions.clear();
        filterMatchIndex = -1;
        filterTask = new FilterTask(filterText);
        filterTask.startTask();
      }
    });
    // setup cancel listener
    setOnCancelListener(new OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        if (filterTask != null)
          filterTask.cancelSearch();
      }
    });
    // setup listview item click listener
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (position > -1) {
          // getItem returns null for a position outside the current items, which is checked below.
          FileItem fi = (FileItem) listAdapter.getItem(position);
          if (fi == null)
            return;
          File f = fi.file;
          if (f.exists() == false) {
            return;
          }
          // itemType 2 is a folder, including the ".." entry that points to the parent.
          if (fi.itemType == 2) { // selected item is directory
            resetScroll();
            // Going up restores the scroll place saved when this folder was entered; going down
            // saves the current place first.
            if (fi.name.equals("..")) {
              if (!positionStack.isEmpty()) {
                ScrollPosition sp = positionStack.pop();
                scrollPosition = sp.position;
                scrollOffset = sp.top;
              }
            }
            else {
              pushScrollPosition();
            }
            // The folder being left is passed as forCd so the new listing can mark it as expanded.
            showDirectory2(f, currentDir);
          }
          else if (fi.itemType == 1) { // selected item is file
            // Only picks files while the file bit is set; the path goes to the callback as a
            // one-element array before the dialog closes.
            if ((filterMask & 2) == 2) {
              String[] res = new String[] {
                f.getAbsolutePath()
              };
              resultCallback.run(res);
              HexFileOpenDialog.this.dismiss();
            }
          }
        }
      }
    });
    gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (position > -1) {
          // Same handling as the list click listener, but reading from the grid adapter.
          FileItem fi = (FileItem) gridAdapter.getItem(position);
          if (fi == null)
            return;
          File f = fi.file;
          if (f.exists() == false) {
            return;
          }
          if (fi.itemType == 2) { // selected item is directory
            resetScroll();
            if (fi.name.equals("..")) {
              if (!positionStack.isEmpty()) {
                ScrollPosition sp = positionStack.pop();
                scrollPosition = sp.position;
                scrollOffset = sp.top;
              }
            }
            else {
              pushScrollPosition();
            }
            showDirectory2(f, currentDir);
          }
          else if (fi.itemType == 1) { // selected item is file
            if ((filterMask & 2) == 2) {
              String[] res = new String[] {
                f.getAbsolutePath()
              };
              resultCallback.run(res);
              HexFileOpenDialog.this.dismiss();
            }
          }
        }
      }
    });

    // Only the view matching listMode is shown; showDirectory2 fills only that one.
    if (listMode) {
      gridView.setVisibility(View.GONE);
    }
    else {
      listView.setVisibility(View.GONE);
    }

    setOnCancelListener(this);
    cancelButton.setOnClickListener(this);
    mountListButton.setOnClickListener(this);

    // setup extension filters
    if (extNames.size() == 0 || extFilters.size() == 0) {
      // With no extension names or filters the spinner stays hidden and listing is never filtered
      // by extension.
      extFilterSpinner.setVisibility(View.INVISIBLE);
    }
    else {
      ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item,
          extNames);
      adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      extFilterSpinner.setAdapter(adapter);
      extFilterSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
          // Initial selection fires with position 0, equal to selectedExtIndex, so it does not
          // trigger a reload; only a different entry sets extFilter and refreshes.
          if (position != -1 && position != selectedExtIndex && position < extFilters.size() && position >= 0) {
            selectedExtIndex = position;
            extFilter = extFilters.get(position);
            refresh();
          }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
      });
      // The first listing is unfiltered even though the spinner shows its first entry.
      extFilter = "";
    }

    // initialPath is set by openDialog before show(), which runs onCreate; a missing or
    // non-directory path falls back to external storage.
    currentDir = new File(initialPath);
    if (!currentDir.exists() || !currentDir.isDirectory()) {
      currentDir = Environment.getExternalStorageDirectory();
    }

    mediaReceiver = new MediaReceiver();
    // Unregistered in onCancel or onStop, whichever comes first; both null the field so it is
    // unregistered once.
    context.registerReceiver(mediaReceiver, mediaReceiver.createFilter());
    inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    fileIcons = FileIcons.create(context);
    this.folderTextColor = 0xffc0aa2c;
    setupShortCuts();
    // Loads the first listing only after the inflater and icons it needs exist.
    refresh();
  }

  /**
   * Creates, configures and shows the dialog in one call; callback gets a one-element path array
   * on selection or null when cancelled.
   */
  public static HexFileOpenDialog openDialog(Context context, String title, String startDir, int filterMask,
      ArrayList<String> nameExt, ArrayList<String> filterExt, TaskWithExtras<String[]> callback) {
    HexFileOpenDialog dlg = new HexFileOpenDialog(context);
    // Window features must be requested before content is set, and setContentView runs in onCreate
    // during show(), so this comes first.
    dlg.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
    dlg.initialPath = startDir;
    dlg.resultCallback = callback;
    dlg.setTitle(title);
    dlg.setFilterMask(filterMask);
    if (nameExt != null)
      dlg.extNames.addAll(nameExt);
    if (filterExt != null)
      dlg.extFilters.addAll(filterExt);
    dlg.show();
    return dlg;
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
    case R.id.filterIv:
      // The filter icon toggles the search field: hiding it cancels the search and clears matches,
      // text and highlight, then redraws to remove the highlight.
      if (filterEditor.getVisibility() == View.VISIBLE) {
        filterEditor.setVisibility(View.GONE);
        filterMoveLayout.setVisibility(View.GONE);
        KeyboardUtils.hideKeyboard(context, filterEditor);
        if (filterTask != null)
          filterTask.cancelSearch();
        filterEditor.setText("");
        filterText = "";
        filterMatchIndex = -1;
        matchPositions.clear();
        filterIcon.setImageResource(filterIconOff);
        if (listMode) {
          listAdapter.notifyDataSetChanged();
        }
        else {
          gridAdapter.notifyDataSetChanged();
        }
      }
      else {
        // Opening the field starts empty; the next-match control appears only after a search finds
        // something.
        filterEditor.setVisibility(View.VISIBLE);
        KeyboardUtils.showKeyboard(context, filterEditor, true);
        filterEditor.setText("");
        filterText = "";
        filterMatchIndex = -1;
        matchPositions.clear();
        filterIcon.setImageResource(filterIconOn);
      }
      break;
    case R.id.filterMoveLayout:
      // Steps to the next match and wraps; with three matches the index goes 0, 1, 2, then back to
      // 0.
      filterMatchIndex++;
      if (filterMatchIndex >= matchPositions.size())
        filterMatchIndex = 0;
      if (filterMatchIndex >= 0 && filterMatchIndex < matchPositions.size()) {
        try {
          if (listMode) {
            listView.setSelection(matchPositions.get(filterMatchIndex));
          }
          else {
            gridView.setSelection(matchPositions.get(filterMatchIndex));
          }
        }
        catch (Exception e) {
          ErrorLogger.logException(e);
        }
      }
      break;
    case R.id.cancel:
      // Cancel reports null so the caller can tell that nothing was chosen.
      resultCallback.run(null);
      this.dismiss();
      break;
    case R.id.ok:
      String[] res = new String[] {
        currentDir.getAbsolutePath()
      };
      resultCallback.run(res);
      this.dismiss();
      break;
    case R.id.mountListBtn:
      // Refreshes the known volume list before building the volume dialog from it.
      DeviceInfo.fillVolumeList();
      showVolumes();
    default:
      break;
    }
  }

  @Override
  public void onCancel(DialogInterface di) {
    if (filterTask != null)
      filterTask.cancelSearch();
    // Reports null for back-key or outside-touch cancellation, the same as the cancel button.
    resultCallback.run(null);
    if (mediaReceiver != null) {
      context.unregisterReceiver(mediaReceiver);
      mediaReceiver = null;
    }
  }

  @Override
  protected void onStop() {
    super.onStop();
    try {
      if (mediaReceiver != null) {
        context.unregisterReceiver(mediaReceiver);
        mediaReceiver = null;
      }
      // Clears loaded entries when the dialog stops so the lists do not hold them after it is
      // gone.
      if (listAdapter != null) {
        if (listAdapter.items != null)
          listAdapter.items.clear();
        gridAdapter.items.clear();
      }
      if (gridAdapter != null) {
        if (gridAdapter.items != null)
          gridAdapter.items.clear();
        gridAdapter.items.clear();
      }
    }
    catch (Exception e) {
      ErrorLogger.logException(e);
    }
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    // Any key other than back resets the two-press close confirmation.
    if (keyCode != KeyEvent.KEYCODE_BACK) {
      backPressed = false;
    }
    return super.onKeyUp(keyCode, event);
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    boolean consumed = true;
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      // Below the root, back goes up one folder instead of closing; at the root the default dialog
      // handling runs, which reaches onBackPressed.
      if (isRootDir(currentDir) == false) {// 조상경로 현시
        showDirectory2(currentDir.getParentFile(), currentDir);
        // Scroll fields are set after showDirectory2 because the listing loads asynchronously and
        // only reads them in onPostExecute.
        resetScroll();
        if (!positionStack.isEmpty()) {
          ScrollPosition sp = positionStack.pop();
          scrollPosition = sp.position;
          scrollOffset = sp.top;
        }
      }
      else {
        consumed = super.onKeyDown(keyCode, event);
      }
    }
    else {
      consumed = super.onKeyDown(keyCode, event);
    }

    return consumed;
  }

  @Override
  public void onBackPressed() {
    // First press only shows a toast; a second press without another key or a refresh in between
    // closes the dialog.
    if (!backPressed) {
      backPressed = true;
      ToastUtil.showToastResWithDuration(context, R.string.msg_pressed_backkey_close_wnd, Toast.LENGTH_SHORT);
    }
    else {
      super.onBackPressed();
    }
  }

  public void setFilterMask(int mask) {
    this.filterMask = mask;
  }

  private void setupShortCuts() {
    int resid = nightMode ? 2 : 0;

    // Shortcut order: internal storage first, then at most one external folder, then root;
    // selectShortCut may append a folder entry.
    shortCutAdapter = new ShortCutAdapter(getContext(), 3, true);
    shortCutSpinner.setAdapter(shortCutAdapter);
    ArrayList<ShortcutItem> items = new ArrayList<ShortcutItem>();

    File fileSdCard = Environment.getExternalStorageDirectory();
    items.add(new ShortcutItem(ShortcutItem.StorageType.INNER_STORAGE, fileSdCard.getName(),
        fileSdCard.getAbsolutePath(), DialogHelper.getPhoneIcon72(resid)));

    if (AppSettings.selectedFiles.size() > 0) { // external storage
      // Takes the first selected entry that is a directory and not the same path as internal
      // storage, then stops.
      for (File f : AppSettings.selectedFiles) {
        if (FileUtils2.isSamePath(f, fileSdCard))
          continue;
        if (!f.isDirectory())
          continue;
        items.add(new ShortcutItem(ShortcutItem.StorageType.EXTERNAL_STORAGE, f.getName(), f.getAbsolutePath(),
            DialogHelper.getSdStorageIcon(resid)));
        break;
      }
    }

    File fileRoot = new File("/");
    items.add(new ShortcutItem(ShortcutItem.StorageType.SYSTEM_ROOT, "Root", fileRoot.getAbsolutePath(),
        DialogHelper.getDataUsageIcon(resid)));
    shortCutAdapter.replaceItems(items);
    // Selection happens before the listener is set and while the tag is still null, so it does not
    // navigate.
    if (items.size() > 0)
      shortCutSpinner.setSelection(0);
    items.clear();

    shortCutSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The tag holds the position selectShortCut set programmatically, so only a user pick at a
        // different position navigates.
        Object obj = shortCutSpinner.getTag();

        if (obj != null && obj instanceof Integer && ((Integer) obj).intValue() != position) {
          ShortcutItem si = (ShortcutItem) shortCutAdapter.getItem(position);
          if (si != null) {
            if (si.storageType == ShortcutItem.StorageType.INNER_STORAGE) {
              ToastUtil.showToastResWithDuration(getContext(), R.string.sdcard_status_it_is_internal_storage,
                  Toast.LENGTH_SHORT);
            }
            else if (si.storageType == ShortcutItem.StorageType.EXTERNAL_STORAGE) {
              ToastUtil.showToastResWithDuration(getContext(), R.string.sdcard_status_it_is_external_sdcard,
                  Toast.LENGTH_SHORT);
            }
            File f = new File(si.path);
            // Unreadable shortcut paths are ignored; forCd is null because there is no previous
            // folder to mark.
            if (f.canRead()) {
              resetScroll();
              showDirectory2(f, null);
            }
          }
        }
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
      }
    });
  }

  /**
   * Keeps the shortcut spinner in step with the current folder: selects a matching shortcut or
   * replaces the trailing folder entry with this one.
   */
  private void selectShortCut(File f) {
    int resid = nightMode ? 2 : 0;

    if (f.isDirectory()) {
      int index = -1;
      for (int i = 0; i < shortCutAdapter.getCount(); i++) {
        ShortcutItem si = (ShortcutItem) shortCutAdapter.getItem(i);
        if (FileUtils2.isSamePathString(f.getAbsolutePath(), si.path)) {
          index = i;
          break;
        }
      }
      if (index >= 0) {// select
        // Tag is set before setSelection so the listener sees tag equal to position and does not
        // reload the folder it came from.
        shortCutSpinner.setTag(Integer.valueOf(index));
        shortCutSpinner.setSelection(index);
        return;
      }

      // At most one NORMAL_FOLDER entry is kept: an existing one at the end is removed before
      // adding the new folder.
      ShortcutItem defFolder = (ShortcutItem) shortCutAdapter.getItem(shortCutAdapter.getCount() - 1);
      if (defFolder.storageType == ShortcutItem.StorageType.NORMAL_FOLDER)
        shortCutAdapter.getItems().remove(defFolder);

      defFolder = new ShortcutItem(ShortcutItem.StorageType.NORMAL_FOLDER, f.getName(), f.getAbsolutePath(),
          DialogHelper.getNewFolderIcon(resid), rootDir);
      shortCutAdapter.addItem(defFolder);

      shortCutSpinner.setTag(Integer.valueOf(shortCutAdapter.getCount() - 1));
      shortCutSpinner.setSelection(shortCutAdapter.getCount() - 1);
      return;
    }
  }

  /**
   * Saves the first visible position and its pixel offset before entering a subfolder; the grid
   * saves the top of the first child's visible rectangle instead of its top.
   */
  private void pushScrollPosition() {
    if (this.listMode) {
      int position = listView.getFirstVisiblePosition();
      View view = listView.getChildAt(0);
      int offset = 0;
      if (view != null) {
        offset = view.getTop();
      }
      positionStack.push(new ScrollPosition(position, offset));
    }
    else {
      int firstVisiblePosition = gridView.getFirstVisiblePosition();
      View startView = gridView.getChildAt(0);
      if (startView != null) {
        startView.getLocalVisibleRect(visibleRect);
        positionStack.push(new ScrollPosition(firstVisiblePosition, visibleRect.top));
      }
      else {
        positionStack.push(new ScrollPosition(firstVisiblePosition, 0));
      }
    }
  }

  private void resetScroll() {
    // -1 makes onPostExecute scroll to position 0.
    this.scrollPosition = -1;
    this.scrollOffset = 0;
  }

  /**
   * Reloads the current folder, for example after the extension filter changes, and clears the
   * back-press confirmation.
   */
  private void refresh() {
    this.backPressed = false;
    showDirectory2(currentDir, null);
  }

  /**
   * 지정한 경로의 파일목록을 현시한다.
   * 
   * @param dir
   */
  private void showDirectory2(final File dir, File forCd) {
    // Clearing the filter text stops old highlights from showing on the new listing;
    // matchPositions is left as it is.
    this.filterText = "";
    this.currentDir = dir;
    if (this.listMode) {
      // Cancels the previous adapter's loader so a slow listing cannot populate a view that has
      // moved on.
      if (listAdapter != null)
        listAdapter.cancelLoad();
      listAdapter = new ListAdapter2(currentDir, forCd);
      listView.setAdapter(listAdapter);
    }
    else {
      if (gridAdapter != null)
        gridAdapter.cancelLoad();
      gridAdapter = new GridAdapter(currentDir, forCd);
      gridView.setAdapter(gridAdapter);
    }
    // Runs on every navigation, so the shortcut spinner always reflects the folder shown.
    selectShortCut(currentDir);
  }

  /**
   * Returns true when f is rootDir; when rootDir is null it instead matches the external storage
   * path, its form with "/mnt" added or removed (for example "/mnt/sdcard" also matches
   * "/sdcard"), or "//".
   */
  private boolean isRootDir(File f) {
    String path = f.getAbsolutePath();
    if (TextUtils.isEmpty(path))
      return false;
    if (rootDir != null) {
      if (f.equals(rootDir))
        return true;
    }
    else {
      File fsd = Environment.getExternalStorageDirectory();
      String absPath = fsd.getAbsolutePath();
      String absPath2 = null;
      if (absPath.startsWith("/mnt/")) {
        absPath2 = absPath.substring("/mnt/".length() - 1);
      }
      else {
        absPath2 = "/mnt/" + absPath;
      }
      if (path.equals(absPath) || path.equals(absPath2) || path.equals("//"))
        return true;
    }
    return false;
  }

  /**
   * 볼륨들에 대한 대화창 준비
   */
  private void ensureSystemDetail() {
    // Builds the volume dialog and its callback once and reuses them on later calls.
    if (this.detailDialog == null) {
      if (volumeCallback == null) {
        volumeCallback = new TaskWithExtras<Integer>() {
          @Override
          public void run(Integer which) {
            onVolumeSelected(which);
          }

          public void onVolumeSelected(Integer which) {
            if (which != null) {
              try {
                File selFile = null;
                // -1 is the id given to the "/" row in showVolumes; other ids index
                // AppSettings.selectedFiles, and out-of-range ids are ignored.
                if (which.intValue() == -1) {
                  selFile = new File("/");
                }
                else {
                  if (which.intValue() >= AppSettings.selectedFiles.size())
                    return;
                  selFile = AppSettings.selectedFiles.get(which);
                }

                if (selFile != null && selFile.exists() && selFile.isDirectory()) {
                  resetScroll();
                  showDirectory2(selFile, null);
                }
              }
              catch (Exception e) {
                ErrorLogger.logException(e);
              }
            }
          }
        };
      }

      detailDialog = new SystemDetailDialog(context, null, volumeCallback);
      detailDialog.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
    }
  }

  /**
   * 볼륨목록 현시
   */
  public void showVolumes() {
    // Nothing is shown when no volumes are known.
    if (AppSettings.selectedFiles.size() == 0)
      return;

    ensureSystemDetail();
    BitmapDrawable bdRooticon = null;
    BitmapDrawable bdPhoneIcon = null;

    BitmapDrawable bdSdIcon = null;
    try {
      int resid = nightMode ? 2 : 0;
      // Icons are loaded together; if one fails the exception is logged and the remaining ones may
      // stay null.
      bdRooticon = (BitmapDrawable) context.getResources().getDrawable(DialogHelper.getDataUsageIcon(resid));
      bdPhoneIcon = (BitmapDrawable) context.getResources().getDrawable(DialogHelper.getPhoneIcon72(resid));
      bdSdIcon = (BitmapDrawable) context.getResources().getDrawable(DialogHelper.getSdStorageIcon(resid));
    }
    catch (Exception e) {
      ErrorLogger.logException(e);
    }

    ArrayList<DialogItem> items = new ArrayList<DialogItem>();
    for (int i = 0; i < AppSettings.selectedFiles.size(); i++) {
      // The "/" row is added once before the first volume, with id -1, and only when root is
      // readable.
      if (i == 0) {
        File file = new File("/");
        if (file.exists() && file.canRead()) {
          SpannableStringBuilder ssbPath = new SpannableStringBuilder("/");
          items.add(new DialogItem(ssbPath, -1, bdRooticon, null));
        }
      }
      File file = AppSettings.selectedFiles.get(i);
      if (file.exists() && file.canRead()) {
        BitmapDrawable bd = bdSdIcon;
        File fileSdCard = Environment.getExternalStorageDirectory();
        // The volume matching internal storage gets the phone icon; all others use the storage
        // card icon.
        if (FileUtils2.isSameFile(fileSdCard, file)) {
          bd = bdPhoneIcon;
        }
        SpannableStringBuilder ssbPath = new SpannableStringBuilder();
        ssbPath.append(file.getName());
        ssbPath.append("\n");
        ssbPath.append(file.getAbsolutePath());
        // Each row's id is its index in AppSettings.selectedFiles, which the callback uses to find
        // the folder.
        items.add(new DialogItem(ssbPath, i, bd, null));
      }
    }
    detailDialog.setCallback(volumeCallback);
    detailDialog.setItems(items);
    detailDialog.setTag(null);
    detailDialog.scrollToTop();
    detailDialog.show();
  }

  /**
   * 미디어 리용상태변화를 감지
   */
  private class MediaReceiver extends BroadcastReceiver {
    public IntentFilter createFilter() {

      IntentFilter filter = new IntentFilter();
      filter.addAction(Intent.ACTION_MEDIA_EJECT);
      filter.addAction(Intent.ACTION_MEDIA_REMOVED);
      filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
      filter.addAction(Intent.ACTION_MEDIA_SHARED);
      filter.addDataScheme("file");

      return filter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      ErrorLogger.logInfo(TAG, "Received MEDIA event: " + intent);
      // Closes the dialog on eject, removal, unmount or share only while it is showing and its
      // owning Activity, if any, is not finishing, and reports null to the caller first.
      if (HexFileOpenDialog.this.isShowing() &&
          (HexFileOpenDialog.this.context == null || !(HexFileOpenDialog.this.context instanceof Activity) || !((Activity) HexFileOpenDialog.this.context)
              .isFinishing())) {
        resultCallback.run(null);
        try {
          HexFileOpenDialog.this.dismiss();
        }
        catch (Exception e) {
          ErrorLogger.logException(e);
        }
      }
    }
  } // End of class MediaReceiver

  /**
   * Loads one directory for one adapter in the background, then publishes the entries and restores
   * scroll on the UI thread; cancelLoad stops a load whose adapter has been replaced.
   */
  private class FileListTask extends CommonTask<Void, Void, Void> {
    private GridView gridTarget;
    private ListView listTarget;
    private boolean cancelled = false;
    BaseFileAdapter adapter;

    public FileListTask(GridView target, BaseFileAdapter adapter) {
      this.gridTarget = target;
      this.adapter = adapter;
    }

    public FileListTask(ListView target, BaseFileAdapter adapter) {
      this.listTarget = target;
      this.adapter = adapter;
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
    }

    @Override
    protected Void doInBackground(Void... params) {
      if (cancelled)
        return null;

      File[] files = null;
      try {
        // Folders always pass the extension filter; files must end with extFilter, so with ".bin"
        // a file named "DATA.BIN" is accepted after lower-casing.
        if (TextUtils.isEmpty(extFilter)) {
          files = adapter.directory.listFiles();
        }
        else {
          files = adapter.directory.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
              if (pathname.isDirectory()) {
                return true;
              }
              if (pathname.isFile()) {
                String ext = extFilter;
                if (pathname.getName().toLowerCase().endsWith(ext)) {
                  return true;
                }
                else {
                  return false;
                }
              }
              return false;
            }
          });
        }
      }
      catch (Exception e) {
        ErrorLogger.logException(e);
      }
      // An empty or unreadable directory loads nothing, so only the ".." entry, if any, is shown.
      if (files == null || files.length == 0)
        return null;
      if (cancelled)
        return null;
      collectFiles(files);
      return null;
    }

    @Override
    protected void onPostExecute(Void result) {
      if (isStopped())
        return;
      // items already holds the ".." entry from the adapter constructor, so loaded entries are
      // appended after it.
      adapter.items.addAll(adapter.allItems);
      if (listTarget != null)
        listTarget.setAdapter(adapter);
      else {
        gridTarget.setAdapter(adapter);
      }
      adapter.notifyDataSetChanged();
      if (listTarget != null) {
        // The selection is applied now and again after 100 ms, once the list has laid out the new
        // rows.
        listTarget.setSelectionFromTop(scrollPosition < 0 ? 0 : scrollPosition, scrollOffset);
        listTarget.postDelayed(new Runnable() {
          @Override
          public void run() {
            if (isStopped())
              return;
            listTarget.setSelectionFromTop(scrollPosition < 0 ? 0 : scrollPosition, scrollOffset);
            listTarget = null;
          }
        }, 100);
      }
      else {
        gridTarget.postDelayed(new Runnable() {
          @Override
          public void run() {
            if (isStopped())
              return;
            // The grid selects the saved item first and then scrolls by the saved pixel offset 50
            // ms later.
            gridTarget.setSelection(scrollPosition < 0 ? 0 : scrollPosition);
            if (scrollOffset != 0) {
              gridTarget.postDelayed(new Runnable() {
                @Override
                public void run() {
                  gridTarget.smoothScrollBy(scrollOffset, 0);
                }
              }, 50);
            }
          }
        }, 100);
      }
    }

    public void collectFiles(File[] files) {
      List<FileItem> dirs = new ArrayList<FileItem>();
      List<FileItem> docs = new ArrayList<FileItem>();

      for (File file : files) {
        FileItem item = null;
        if (file.isFile()) {
          // The filter mask decides whether files (bit 2) and folders (bit 4) are listed at all.
          if ((HexFileOpenDialog.this.filterMask & 2) == 2) {
            item = new FileItem(file);
            item.itemType = 1;
            docs.add(item);
          }
        }
        else if (file.isDirectory()) {
          if ((HexFileOpenDialog.this.filterMask & 4) == 4) {
            item = new FileItem(file);
            item.itemType = 2;
            // The folder matching selectedFile, the one just left when going up, is marked
            // expanded so it is drawn in folderTextColor; only the first match is marked.
            if (adapter.selectedFile != null && !adapter.selectedIsFile) {
              if (adapter.selectedFile.getName().equals(item.name)) {
                item.expanded = true;
                adapter.selectedFile = null;// set selected_file null
              }
            }
            FileUtils2.computeItemCount(context, item);
            dirs.add(item);
          }
        }
      }

      if (isStopped())
        return;

      // Names are compared ignoring case; folders and files are sorted separately and folders are
      // appended first.
      Comparator<FileItem> byName = new Comparator<FileItem>() {
        @Override
        public int compare(FileItem lhs, FileItem rhs) {
          return compareByName(lhs, rhs);
        }

        public int compareByName(FileItem a, FileItem b) {
          return a.file.getName().compareToIgnoreCase(b.file.getName());
        }
      };
      Collections.sort(docs, byName);
      Collections.sort(dirs, byName);
      if (isStopped())
        return;
      // first folder, next file
      for (FileItem fi : dirs) {
        adapter.allItems.add(fi);
      }
      for (FileItem fi : docs) {
        adapter.allItems.add(fi);
      }
    }

    /**
     * Sets the flag checked by isStopped and cancels without interrupting, so running work stops
     * at its next check.
     */
    public void cancelLoad() {
      if (!cancelled) {
        cancelled = true;
        this.cancel(false);
      }
    }

    private boolean isStopped() {
      return cancelled || this.isCancelled();
    }
  }

  /**
   * items is what the view shows (".." plus loaded entries); allItems is what FileListTask
   * collects before publishing; selectedFile is the folder left to reach this one.
   */
  private abstract class BaseFileAdapter extends BaseAdapter {
    protected ArrayList<FileItem> items;
    protected ArrayList<FileItem> allItems;
    protected File directory;
    protected File selectedFile;
    protected ColorStateList textColors;
    protected boolean selectedIsFile;
  }

  /**
   * ListView에 리용되는 파일목록에 대한 adapter
   */
  private class ListAdapter2 extends BaseFileAdapter {
    private ImageView icon;
    private TextView sizeView, nameView, infoView;
    private FileListTask loader;

    public ListAdapter2(File directory, File selectedFile) {
      // selectedIsFile stays false unless the previous entry was a file, which stops collectFiles
      // from marking a folder.
      if (selectedFile != null)
        this.selectedIsFile = selectedFile.isFile();

      this.items = new ArrayList<FileItem>(150);
      this.allItems = new ArrayList<FileItem>(150);
      ErrorLogger.logDebug(TAG, "showDirectory( " + directory + " )");
      this.directory = directory;
      this.selectedFile = selectedFile;

      // A missing or non-directory path leaves the adapter empty and starts no loader.
      if (!directory.exists()) {
        ErrorLogger.logError(TAG, "Attepted traversing to non-existing path: " + directory);
        return;
      }

      if (!directory.isDirectory()) {
        ErrorLogger.logError(TAG, "Attempted traversing to non-directory path: " + directory);
        return;
      }

      if (!isRootDir(directory)) {
        // Parent link appears everywhere except the root; checked is set so getView does not fill
        // in default info for it.
        FileItem fi = new FileItem(directory.getParentFile(), 2, 0, true, "..");
        fi.checked = true;
        items.add(fi);
      }

      loader = new FileListTask(listView, this);
      loader.startTask((Void) null);
    }

    @Override
    public int getCount() {
      return items.size();
    }

    @Override
    public Object getItem(int position) {
      // Returns null outside the current range, which the click handlers and getView check.
      return (items != null && position >= 0 && position < items.size()) ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
      View root = v;
      if (root == null) {
        int resId = displayMode == 1 ? R.layout.file_browser_item_fullname : R.layout.file_browser_item;
        root = inflater.inflate(resId, parent, false);
      }
      RelativeLayout row = (RelativeLayout) root;
      FileItem item = (FileItem) getItem(position);
      if (item != null) {
        // Items whose checked flag is false get their display fields filled in when drawn.
        if (!item.checked) {
          FileUtils2.fillFileInfoWithDefaults(context, item, true, displayMode);
        }
        icon = (ImageView) row.findViewById(R.id.file_icon);
        sizeView = (TextView) row.findViewById(R.id.file_size);
        nameView = (TextView) row.findViewById(R.id.file_name);
        infoView = (TextView) row.findViewById(R.id.file_info);

        // Default name colors are captured once so recycled rows can be reset after a folder was
        // tinted.
        if (textColors == null) {
          textColors = nameView.getTextColors();
        }

        int pos = -1;
        if (StringUtils.isNotEmpty(filterText))
          pos = item.displayName.toLowerCase().indexOf(filterText);
        // Highlights only when lower-casing keeps the length, so indices found in the lower-cased
        // name apply to the original; "Photo.BIN" with "bin" highlights characters 6 to 9.
        if (pos >= 0 && item.displayName.toLowerCase().length() == item.displayName.length()) {
          int end = pos + filterText.length();
          SpannableStringBuilder ssb = new SpannableStringBuilder(item.displayName);
          BackgroundColorSpan bgSpan = new BackgroundColorSpan(highlightColor);
          ssb.setSpan(bgSpan, pos, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
          ForegroundColorSpan fgSpan = new ForegroundColorSpan(Color.BLACK);
          ssb.setSpan(fgSpan, pos, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
          nameView.setText(ssb);
        }
        else {
          nameView.setText(item.displayName);
        }
        nameView.setTextColor(textColors);
        // Files show size, info and a type icon; folders show info only; anything else gets the
        // unknown icon.
        if (item.itemType == 1) {
          sizeView.setText(item.summary);
          sizeView.setVisibility(View.VISIBLE);
          infoView.setText(item.title);
          infoView.setVisibility(View.VISIBLE);
          fileIcons.showIcon(icon, item.fileType);
        }
        else if (item.itemType == 2) {
          icon.setImageDrawable(fileIcons.folderIcon);
          infoView.setText(item.title);
          infoView.setVisibility(View.VISIBLE);
          sizeView.setVisibility(View.INVISIBLE);
          if (item.expanded) {
            nameView.setTextColor(folderTextColor);
          }
        }
        else {
          icon.setImageDrawable(fileIcons.unknownIcon);
          sizeView.setVisibility(View.INVISIBLE);
          infoView.setVisibility(View.INVISIBLE);
        }
      }
      return root;
    }

    public void cancelLoad() {
      if (loader != null) {
        loader.cancelLoad();
      }
    }
  }

  /**
   * GridView에 리용되는 파일목록에 대한 adapter
   */
  private class GridAdapter extends BaseFileAdapter {
    private ImageView icon, checkView;
    private TextView nameView;
    private FileListTask loader;

    public GridAdapter(File directory, File selectedFile) {

      if (selectedFile != null)
        this.selectedIsFile = selectedFile.isFile();

      this.items = new ArrayList<FileItem>(150);
      this.allItems = new ArrayList<FileItem>(150);
      ErrorLogger.logDebug(TAG, "showDirectory( " + directory + " )");
      this.directory = directory;
      this.selectedFile = selectedFile;

      if (!directory.exists()) {
        ErrorLogger.logError(TAG, "Attepted traversing to non-existing path: " + directory);
        return;
      }

      if (!directory.isDirectory()) {
        ErrorLogger.logError(TAG, "Attempted traversing to non-directory path: " + directory);
        return;
      }

      // Same parent-link rule as the list adapter: omitted at the root and marked checked.
      if (!isRootDir(directory)) {
        FileItem fi = new FileItem(directory.getParentFile(), 2, 0, true, "..");
        fi.checked = true;
        items.add(fi);
      }

      loader = new FileListTask(gridView, this);
      loader.startTask((Void) null);
    }

    @Override
    public int getCount() {
      return items.size();
    }

    @Override
    public Object getItem(int position) {
      return (items != null && position >= 0 && position < items.size()) ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
      View root = v;
      if (root == null) {
        root = inflater.inflate(R.layout.file_browser_grid_item, parent, false);
      }
      RelativeLayout row = (RelativeLayout) root;
      FileItem item = (FileItem) getItem(position);
      if (item != null) {
        if (!item.checked) {
          FileUtils2.fillFileInfoWithDefaults(context, item, false, displayMode);
        }
        icon = (ImageView) row.findViewById(R.id.folderIcon);
        nameView = (TextView) row.findViewById(R.id.folderName);
        checkView = (ImageView) row.findViewById(R.id.file_selchk);

        if (textColors == null) {
          textColors = nameView.getTextColors();
        }

        int pos = -1;
        if (StringUtils.isNotEmpty(filterText))
          pos = item.displayName.toLowerCase().indexOf(filterText);
        if (pos >= 0 && item.displayName.toLowerCase().length() == item.displayName.length()) {
          int end = pos + filterText.length();
          SpannableStringBuilder ssb = new SpannableStringBuilder(item.displayName);
          BackgroundColorSpan bgSpan = new BackgroundColorSpan(highlightColor);
          ssb.setSpan(bgSpan, pos, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
          ForegroundColorSpan fgSpan = new ForegroundColorSpan(Color.BLACK);
          ssb.setSpan(fgSpan, pos, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
          nameView.setText(ssb);
        }
        else {
          nameView.setText(item.displayName);
        }
        nameView.setTextColor(textColors);
        if (item.itemType == 1) {
          fileIcons.showIcon(icon, item.fileType);
        }
        else if (item.itemType == 2) {
          icon.setImageDrawable(fileIcons.folderIcon);
          if (item.expanded) {
            nameView.setTextColor(folderTextColor);
          }
        }
        else {
          icon.setImageDrawable(fileIcons.unknownIcon);
        }

        // The selection check mark is never shown in this picker.
        checkView.setVisibility(View.GONE);
      }
      return root;
    }

    public void cancelLoad() {
      if (loader != null) {
        loader.cancelLoad();
      }
    }
  }

  /**
   * 파일목록 filtering task
   */
  private class FilterTask extends CommonTask<Void, Void, Void> {
    private String filterText;
    private boolean cancelled = false;
    private int firstMatch = -1;
    private ArrayList<Integer> foundPositions = new ArrayList<Integer>();

    public FilterTask(String text) {
      this.filterText = text;
    }

    @Override
    protected Void doInBackground(Void... params) {
      return doSearch(params);
    }

    @Override
    protected void onPostExecute(Void result) {
      onSearchDone(result);
    }

    /**
     * Collects every position whose lower-cased name contains the text, and remembers the first;
     * names are matched here while the views highlight the display name.
     */
    protected Void doSearch(Void... params) {
      if (isStopped())
        return null;
      foundPositions.clear();
      if (listMode) {
        if (listAdapter == null)
          return null;
        try {
          for (int i = 0; i < listAdapter.getCount(); i++) {
            if (isStopped())
              break;
            FileItem fi = (FileItem) listAdapter.getItem(i);
            if (fi.name.toLowerCase().contains(this.filterText)) {
              if (firstMatch == -1)
                firstMatch = i;
              foundPositions.add(Integer.valueOf(i));
            }
          }
        }
        catch (Exception e) {
          ErrorLogger.logException(e);
        }
      }
      else {
        if (gridAdapter == null)
          return null;
        try {
          for (int i = 0; i < gridAdapter.getCount(); i++) {
            if (isStopped())
              break;
            FileItem fi = (FileItem) gridAdapter.getItem(i);
            if (fi.name.toLowerCase().contains(this.filterText)) {
              if (firstMatch == -1)
                firstMatch = i;
              foundPositions.add(Integer.valueOf(i));
            }
          }
        }
        catch (Exception e) {
          ErrorLogger.logException(e);
        }
      }
      return null;
    }

    protected void onSearchDone(Void result) {
      // Results are applied on the UI thread and dropped if the search was cancelled meanwhile.
      super.onPostExecute(result);
      if (isStopped())
        return;

      filterIcon.setImageResource(filterIconOn);
      matchPositions.clear();
      // Replaces the shared match list only when the search finished, so a cancelled search leaves
      // the previous results.
      matchPositions.addAll(foundPositions);
      filterMatchIndex = -1;

      // The next-match control appears only when there is at least one match.
      if (matchPositions.size() > 0) {
        filterMoveLayout.setVisibility(View.VISIBLE);
      }

      if (listMode) {
        listAdapter.notifyDataSetChanged();
        if (firstMatch >= 0) {
          // Starting at index 0 means the first tap on the next-match control moves to the second
          // match.
          filterMatchIndex = 0;
          // Selection is delayed so the redraw from notifyDataSetChanged happens first.
          listView.postDelayed(new Runnable() {
            @Override
            public void run() {
              listView.setSelection(firstMatch);
            }
          }, 100);
        }
      }
      else {
        gridAdapter.notifyDataSetChanged();
        if (firstMatch >= 0) {
          filterMatchIndex = 0;
          gridView.postDelayed(new Runnable() {
            @Override
            public void run() {
              gridView.setSelection(firstMatch);
            }
          }, 100);
        }
      }
    }

    public void cancelSearch() {
      if (!cancelled) {
        cancelled = true;
        this.cancel(false);
      }
    }

    private boolean isStopped() {
      return cancelled || this.isCancelled();
    }
  }
}
