/*
 * A save-as dialog in which the user browses folders, types a file name and gets back the full
 * target path through a TaskWithExtras callback. The create factory sets the initial path, mask
 * and OK button text before show, because onCreate reads them to resolve the starting folder and
 * build the views. Each folder change goes through showDirectory, which builds a list or grid
 * adapter whose ListingTask reads the folder in the background and attaches the adapter when done.
 * A SearchTask fills the shared match fields for the filter box, and a media receiver closes the
 * dialog when storage goes away.
 */
package org.test.flashtest.editor.hex.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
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
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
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
import org.test.flashtest.browser.copy.ShortcutItem.StorageType;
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
 * Acts as its own click and cancel listener, so onClick and onCancel below handle the dialog's
 * buttons, filter views and cancellation.
 */
public class HexFileSaveDialog extends RoundCornerDialog implements
    DialogInterface.OnCancelListener, View.OnClickListener {

  private Context context;
  private EditText fileNameEdit, filterEdit;
  private Button okButton, cancelButton;
  private ProgressBar loadingBar;
  private Spinner shortCutSpinner;
  private ShortCutAdapter shortCutAdapter;
  private ListView listView;
  private GridView gridView;
  private ImageView filterIcon;
  private ViewGroup filterMoveLayout;
  private ImageButton mountListButton;

  private boolean lightTheme;// true면 white ,false면 black
  private String initialPath;
  private TaskWithExtras<String[]> resultCallback;
  private File currentDir;
  /**
   * Bit mask read by ListingTask.collect: bit 2 lets files through and bit 4 lets folders through,
   * so the default of 14 shows both.
   */
  private int fileMask = 14;

  private MediaEventReceiver mediaReceiver;
  private ListFileAdapter listAdapter;
  private GridFileAdapter gridAdapter;
  private boolean useListView;
  /**
   * Restored by ListingTask.publishResults after a listing loads; -1 means start at the top.
   */
  private int scrollIndex; // item index
  private int scrollOffset; // item의 offset in pixel
  /**
   * One entry is pushed per step into a subfolder and popped on ".." or back, so returning to a
   * parent restores where the user was scrolled.
   */
  private Stack<ScrollPosition> scrollStack;
  private File rootDir;

  private LayoutInflater inflater;
  private FileIcons fileIcons;

  /**
   * Set by the first back press at the root and cleared by any other key or by reloadList, so
   * closing takes two back presses in a row.
   */
  private boolean backPending;
  private int filterCancelIconRes, filterIconRes;
  private int dirColor;
  private String filterText = "";// 검색을 위한 text
  /**
   * Adapter positions whose names contain filterText, filled by SearchTask.finishSearch and
   * stepped through by the filterMoveLayout click.
   */
  private ArrayList<Integer> matchPositions = new ArrayList<Integer>();
  /**
   * Index into matchPositions of the match shown last; -1 before any jump.
   */
  private int matchIndex = -1;
  /**
   * Reused by pushScrollPosition to read how much of the first grid cell is hidden, avoiding a new
   * Rect on each call.
   */
  private Rect visibleRect = new Rect();
  private int nameStyle;// filename style
  private int highlightColor = 0xFF8DFD73;// 검색된 item을 강조해주는 색상값

  private SystemDetailDialog detailDialog;
  private TaskWithExtras<Integer> detailCallback;
  private SearchTask searchTask;

  /**
   * Both are set by create before show and applied in onCreate, since the OK button does not exist
   * before then.
   */
  private boolean okVisible;
  private String okText;

  /**
   * Root is fixed to "/", which isRootDir compares against to decide where ".." stops and where
   * back leaves the dialog.
   */
  public HexFileSaveDialog(Context context) {
    super(context);
    this.context = context;
    rootDir = new File("/");
    okVisible = true;
    okText = context.getString(R.string.ok);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    lightTheme = ThemeUtils.isLightTheme(context);

    // Theme code 2 is used for the light theme and 0 for the dark one; the same mapping feeds the
    // shortcut and mount icons.
    filterCancelIconRes = DialogHelper.getFilterCancelIcon(lightTheme ? 2 : 0);
    filterIconRes = DialogHelper.getFilterIcon(lightTheme ? 2 : 0);

    int id;
    if (lightTheme == false) {
      setContentView(R.layout.hexeditor_filesaveas);
      dirColor = 0xffC0AA2C;
      id = DialogHelper.getInfoIcon(2);
    } else {
      setContentView(R.layout.hexeditor_filesaveas_light);
      dirColor = 0xffFF8000;
      id = DialogHelper.getInfoIcon(0);
    }
    getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, id);
    getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

    // A textSize setting of 0 selects the list view; any other value selects the grid, and the
    // other view is hidden below.
    useListView = AppSettings.getInstance().textSize == 0;
    nameStyle = AppSettings.getInstance().fileNameDisplayType;
    scrollStack = new Stack<ScrollPosition>();

    shortCutSpinner = (Spinner) findViewById(R.id.shortCutSpinner);
    loadingBar = (ProgressBar) findViewById(R.id.loadingBar);
    okButton = (Button) findViewById(R.id.ok);
    cancelButton = (Button) findViewById(R.id.cancel);
    mountListButton = (ImageButton) findViewById(R.id.mountListBtn);
    fileNameEdit = (EditText) findViewById(R.id.inputFileNameEdit);
    listView = (ListView) findViewById(R.id.listview);
    gridView = (GridView) findViewById(R.id.gridview);

    filterIcon = (ImageView) findViewById(R.id.filterIv);
    filterMoveLayout = (ViewGroup) findViewById(R.id.filterMoveLayout);
    filterEdit = (EditText) findViewById(R.id.filterEd);

    filterIcon.setOnClickListener(this);
    filterMoveLayout.setOnClickListener(this);

    filterEdit.setVisibility(View.GONE);
    filterMoveLayout.setVisibility(View.GONE);

    // Typing in the filter box starts a fresh background search over the current adapter's items.
    filterEdit.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override
      public void afterTextChanged(Editable s) {
        String query = s.toString();
        // Queries that are blank or shorter than two characters are ignored, e.g. "a" does nothing
        // while "ab" starts a search; the previous matches stay in place.
        if (query.trim().length() == 0 || query.length() < 2)
          return;

        // The old search is stopped first so its late result cannot overwrite the matches of the
        // new query.
        if (searchTask != null)
          searchTask.stop();
        // Lower-cased here because SearchTask and getView both compare against lower-cased names.
        filterText = query.toLowerCase();
        matchPositions.clear();
        matchIndex = -1;
        searchTask = new SearchTask(filterText);
        searchTask.startTask(new Void[0]);
      }
    });

    setOnCancelListener(new OnCancelListener() {

      @Override
      public void onCancel(DialogInterface dialog) {
        if (searchTask != null)
          searchTask.stop();
      }
    });

    // itemType: 1 = file, 2 = folder
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
        // A folder tap moves into it; for ".", the scroll position saved when entering is popped
        // back, otherwise the current one is pushed before descending.
        if (position > -1) {
          FileItem item = (FileItem) listAdapter.getItem(position);
          if (item != null) {
            File f = item.file;
            if (f.exists()) {
              if (item.itemType == 2) {
                resetScrollPosition();
                if (item.name.equals("..")) {
                  if (scrollStack.isEmpty() == false) {
                    ScrollPosition p = scrollStack.pop();
                    scrollIndex = p.position;
                    scrollOffset = p.top;
                  }
                } else {
                  pushScrollPosition();
                }
                // The folder being left is passed as target so the new listing can mark it in
                // dirColor when moving up.
                showDirectory(f, currentDir);
              } else if (item.itemType == 1) {

              }
            }
          }
        }
      }
    });

    // Same navigation as the list view listener, used when the grid layout is active.
    gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
        if (position > -1) {
          FileItem item = (FileItem) gridAdapter.getItem(position);
          if (item != null) {
            File f = item.file;
            if (f.exists()) {
              if (item.itemType == 2) {
                resetScrollPosition();
                if (item.name.equals("..")) {
                  if (scrollStack.isEmpty() == false) {
                    ScrollPosition p = scrollStack.pop();
                    scrollIndex = p.position;
                    scrollOffset = p.top;
                  }
                } else {
                  pushScrollPosition();
                }
                showDirectory(f, currentDir);
              } else if (item.itemType == 1) {

              }
            }
          }
        }
      }
    });

    if (useListView) {
      gridView.setVisibility(View.GONE);
    } else {
      listView.setVisibility(View.GONE);
    }
    // Registered after the anonymous listener above, so this one takes its place; onCancel below
    // also stops the search task.
    setOnCancelListener(this);
    okButton.setOnClickListener(this);
    cancelButton.setOnClickListener(this);
    mountListButton.setOnClickListener(this);

    // Resolves the start folder: an existing file or a missing path whose parent exists puts the
    // name into the edit box and starts in the parent, e.g. "/sdcard/new.bin" with "/sdcard"
    // present gives name "new.bin" and folder "/sdcard"; anything else starts in external storage.
    currentDir = new File(initialPath);
    if (currentDir.exists()) {
      if (currentDir.isDirectory() == false) {
        fileNameEdit.setText(currentDir.getName());
        currentDir = new File(currentDir.getParent());
      }
    } else {
      File f = currentDir.getParentFile();
      if (f != null && f.exists()) {
        fileNameEdit.setText(currentDir.getName());
        currentDir = f;
      } else {
        currentDir = Environment.getExternalStorageDirectory();
      }
    }

    // Deferred by 100 ms so the caret lands after the prefilled name once the view has laid out
    // its text.
    fileNameEdit.postDelayed(new Runnable() {
      @Override
      public void run() {
        int pos = fileNameEdit.getText().length();
        fileNameEdit.setSelection(pos, pos);
      }
    }, 100);

    // Registered here and unregistered in onCancel or onStop, whichever runs first; each clears
    // the field so the receiver is unregistered once.
    mediaReceiver = new MediaEventReceiver();
    context.registerReceiver(mediaReceiver, mediaReceiver.createFilter());

    inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    fileIcons = FileIcons.create(context);
    okButton.setText(okText);
    if (okVisible == false) {
      okButton.setVisibility(View.INVISIBLE);
    }
    // Shortcuts are set up before reloadList because showDirectory calls selectShortCutFor, which
    // reads the shortcut adapter.
    initShortCuts();
    reloadList();
  }

  /**
   * Fields are assigned before show because show runs onCreate, which reads initialPath, okVisible
   * and okText; the left icon feature is requested before onCreate sets the content view.
   */
  public static HexFileSaveDialog create(Context context, String title, String initialPath,
      int fileMask, String okText, boolean okVisible, TaskWithExtras<String[]> next) {
    HexFileSaveDialog dialog = new HexFileSaveDialog(context);
    dialog.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
    dialog.initialPath = initialPath;
    dialog.resultCallback = next;
    dialog.setTitle(title);
    dialog.setFileMask(fileMask);
    dialog.okVisible = okVisible;
    dialog.okText = okText;
    dialog.show();
    return dialog;
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.ok:
        // Builds the result as folder plus "/" plus the trimmed name, e.g. "/sdcard/Download" and
        // " out.bin " give "/sdcard/Download/out.bin"; an empty name keeps the dialog open and
        // refocuses the edit box.
        String s = fileNameEdit.getEditableText().toString().trim();
        if (s.length() == 0) {
          ToastUtil.showToastResWithDuration(context, R.string.input_filename, Toast.LENGTH_SHORT);
          fileNameEdit.requestFocus();
          return;
        } else {
          String[] fs = new String[1];
          StringBuilder sb = new StringBuilder();
          sb.append(currentDir.getAbsolutePath()).append("/").append(s);

          fs[0] = sb.toString();

          resultCallback.run(fs);
        }
        dismiss();
        break;
      case R.id.cancel:
        // Cancel reports null to the callback so the caller can tell it apart from a chosen path.
        resultCallback.run(null);
        dismiss();
        break;
      case R.id.mountListBtn:
        DeviceInfo.fillVolumeList();
        showMountList();
        break;
      // Toggles the filter box; closing it stops any search, clears the query and matches and
      // redraws the adapter so highlights disappear.
      case R.id.filterIv:
        if (filterEdit.getVisibility() == View.VISIBLE) {
          filterEdit.setVisibility(View.GONE);
          filterMoveLayout.setVisibility(View.GONE);
          KeyboardUtils.hideKeyboard(context, filterEdit);
          if (searchTask != null)
            searchTask.stop();
          filterEdit.setText("");
          filterText = "";
          matchIndex = -1;
          matchPositions.clear();
          filterIcon.setImageResource(filterIconRes);
          if (useListView) {
            listAdapter.notifyDataSetChanged();
          } else {
            gridAdapter.notifyDataSetChanged();
          }
        } else {
          filterEdit.setVisibility(View.VISIBLE);
          KeyboardUtils.showKeyboard(context, filterEdit, true);
          filterEdit.setText("");
          filterText = "";
          matchIndex = -1;
          matchPositions.clear();
          filterIcon.setImageResource(filterCancelIconRes);
        }
        break;
      case R.id.filterMoveLayout:
        // Steps to the next match and wraps: with three matches, index 2 goes to 3 and wraps to 0;
        // with none, index becomes 0 but the bound check skips the jump.
        matchIndex++;
        if (matchIndex >= matchPositions.size()) {
          matchIndex = 0;
        }
        if (matchIndex >= 0) {
          try {
            if (matchIndex < matchPositions.size()) {
              if (useListView) {
                listView.setSelection(matchPositions.get(matchIndex));
              } else {
                gridView.setSelection(matchPositions.get(matchIndex));
              }
            }
          } catch (Exception e) {
            ErrorLogger.logException(e);
          }
        }
        break;
    }
  }

  @Override
  public void onCancel(DialogInterface dialog) {
    // Reports null once and clears the callback so the media receiver cannot report again; the
    // receiver is also unregistered here.
    if (searchTask != null)
      searchTask.stop();
    if (resultCallback != null) {
      resultCallback.run(null);
      resultCallback = null;
    }
    if (mediaReceiver != null) {
      context.unregisterReceiver(mediaReceiver);
      mediaReceiver = null;
    }
  }

  /**
   * Drops the receiver if onCancel has not done so and empties the adapters' items to release the
   * file items.
   */
  @Override
  protected void onStop() {
    super.onStop();
    try {
      if (mediaReceiver != null) {
        context.unregisterReceiver(mediaReceiver);
        mediaReceiver = null;
      }
      if (listAdapter != null && listAdapter.items != null) {
        listAdapter.items.clear();
      }
      if (gridAdapter != null && gridAdapter.items != null) {
        gridAdapter.items.clear();
      }

    } catch (Exception e) {
      ErrorLogger.logException(e);
    }
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    switch (keyCode) {
      case KeyEvent.KEYCODE_BACK:
        break;
      default:
        backPending = false;
        break;
    }
    return super.onKeyUp(keyCode, event);
  }

  /**
   * Outside the root, back climbs to the parent and restores its saved scroll position instead of
   * closing; at the root it falls through to onBackPressed.
   */
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    switch (keyCode) {
      case KeyEvent.KEYCODE_BACK:
        // Going down to / directory
        if (isRootDir(currentDir) == false) {
          showDirectory(currentDir.getParentFile(), currentDir);
          // publishResults reads scrollIndex and scrollOffset only when the new listing finishes,
          // so setting them right after showDirectory still applies to it.
          resetScrollPosition();
          if (scrollStack.isEmpty() == false) {
            ScrollPosition p = scrollStack.pop();
            scrollIndex = p.position;
            scrollOffset = p.top;
          }
          return true;
        }
        break;
    }
    return super.onKeyDown(keyCode, event);
  }

  /**
   * The first back press only warns; the second closes, unless another key or a reload clears
   * backPending in between.
   */
  @Override
  public void onBackPressed() {
    if (backPending == false) {
      backPending = true;
      ToastUtil.showToastResWithDuration(context, R.string.msg_pressed_backkey_close_wnd,
          Toast.LENGTH_SHORT);
    } else {
      super.onBackPressed();
    }
  }

  public void setFileMask(int mask) {
    fileMask = mask;
  }

  /**
   * Builds the shortcut spinner: internal storage first, then at most one other folder from
   * AppSettings.selectedFiles that differs from internal storage, then "/" as Root.
   */
  private void initShortCuts() {
    int theme = lightTheme ? 2 : 0;
    shortCutAdapter = new ShortCutAdapter(getContext(), 3, true);
    shortCutAdapter.setLightTheme(lightTheme);
    shortCutSpinner.setAdapter(shortCutAdapter);

    ArrayList<ShortcutItem> items = new ArrayList<ShortcutItem>();
    File inner = Environment.getExternalStorageDirectory();
    items.add(new ShortcutItem(StorageType.INNER_STORAGE, inner.getName(), inner.getAbsolutePath(),
        DialogHelper.getPhoneIcon72(theme)));
    if (AppSettings.selectedFiles.size() > 0) {
      for (File f : AppSettings.selectedFiles) {
        if (FileUtils2.isSamePath(f, inner) == false && f.isDirectory()) {
          items.add(new ShortcutItem(StorageType.EXTERNAL_STORAGE, f.getName(), f.getAbsolutePath(),
              DialogHelper.getSdStorageIcon(theme)));
          break;
        }
      }
    }
    File root = new File("/");
    items.add(new ShortcutItem(StorageType.SYSTEM_ROOT, "Root", root.getAbsolutePath(),
        DialogHelper.getDataUsageIcon(theme)));

    shortCutAdapter.replaceItems(items);
    if (items.size() > 0)
      shortCutSpinner.setSelection(0);
    items.clear();

    shortCutSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> adapter, View v, int position, long id) {
        // The spinner tag holds the index that selectShortCutFor selected in code, so only a user
        // choice at a different position navigates; before the first selectShortCutFor the tag is
        // null and nothing happens.
        Object obj = shortCutSpinner.getTag();
        if (obj != null && obj instanceof Integer) {
          int org = ((Integer) obj).intValue();
          if (org != position) {
            ShortcutItem item = (ShortcutItem) shortCutAdapter.getItem(position);
            if (item != null) {
              if (item.storageType == StorageType.INNER_STORAGE) {// Inner SD Card
                ToastUtil.showToastResWithDuration(getContext(),
                    R.string.sdcard_status_it_is_internal_storage, Toast.LENGTH_SHORT);
              } else if (item.storageType == StorageType.EXTERNAL_STORAGE) {// External SD Card
                ToastUtil.showToastResWithDuration(getContext(),
                    R.string.sdcard_status_it_is_external_sdcard, Toast.LENGTH_SHORT);
              }
              File file = new File(item.path);
              // Unreadable shortcut folders are skipped and the current listing stays.
              if (file.canRead()) {
                resetScrollPosition();
                showDirectory(file, null);
              }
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
   * Points the spinner at the entry for the folder being shown; folders with no shortcut get one
   * NORMAL_FOLDER entry at the end, replacing any earlier one so at most one such entry exists.
   */
  private void selectShortCutFor(File directory) {
    int lastIdx = -1;
    int theme = lightTheme ? 2 : 0;
    if (directory.isDirectory()) {
      int sel = -1;
      for (int i = 0; i < shortCutAdapter.getCount(); i++) {
        ShortcutItem item = (ShortcutItem) shortCutAdapter.getItem(i);
        if (FileUtils2.isSamePathString(directory.getAbsolutePath(), item.path)) {
          sel = i;
          break;
        }
      }
      if (sel >= 0) {
        // The tag is set before setSelection so the resulting selection callback sees no change
        // and does not reload the folder.
        shortCutSpinner.setTag(Integer.valueOf(sel));
        shortCutSpinner.setSelection(sel);
      } else {
        ShortcutItem item = (ShortcutItem) shortCutAdapter.getItem(shortCutAdapter
            .getCount() - 1);
        if (item.storageType == StorageType.NORMAL_FOLDER) {
          shortCutAdapter.getItems().remove(item);
        }
        item = new ShortcutItem(StorageType.NORMAL_FOLDER, directory.getName(),
            directory.getAbsolutePath(), DialogHelper.getNewFolderIcon(theme), rootDir);
        shortCutAdapter.addItem(item);

        lastIdx = shortCutAdapter.getCount() - 1;
        shortCutSpinner.setTag(Integer.valueOf(lastIdx));
        shortCutSpinner.setSelection(lastIdx);
      }
    }
  }

  /**
   * The list saves the first visible row's top, which is zero or negative, for
   * setSelectionFromTop; the grid saves how far the first cell is scrolled out of view, replayed
   * later with smoothScrollBy.
   */
  private void pushScrollPosition() {
    if (useListView) {
      int idx = listView.getFirstVisiblePosition();
      View v = listView.getChildAt(0);
      int top = (v == null) ? 0 : v.getTop();
      scrollStack.push(new ScrollPosition(idx, top));
    } else {
      int idx = gridView.getFirstVisiblePosition();
      View v = gridView.getChildAt(0);
      if (v != null) {
        v.getLocalVisibleRect(visibleRect);
        scrollStack.push(new ScrollPosition(idx, visibleRect.top));
      } else {
        scrollStack.push(new ScrollPosition(idx, 0));
      }
    }
  }

  private void resetScrollPosition() {
    scrollIndex = -1;
    scrollOffset = 0;
  }

  /**
   * Clears the pending back press and relists currentDir with nothing marked.
   */
  private void reloadList() {
    backPending = false;
    showDirectory(currentDir, null);
  }

  /**
   * Switches currentDir and starts a new listing; a null path is ignored. The old adapter's task
   * is stopped so its late result cannot attach a stale listing, and the filter text is cleared so
   * the new rows are not highlighted.
   */
  private void showDirectory(File path, File target) {
    if (path != null) {
      filterText = "";
      currentDir = path;
      if (useListView) {
        if (listAdapter != null) {
          listAdapter.stopLoading();
        }
        listAdapter = new ListFileAdapter(currentDir, target);
      } else {
        if (gridAdapter != null) {
          gridAdapter.stopLoading();
        }
        gridAdapter = new GridFileAdapter(currentDir, target);
      }
      selectShortCutFor(currentDir);
    }
  }

  /**
   * Shared state of both adapters: pending is filled by the background task and merged into items
   * on the UI thread, so the views never see a half-built list.
   */
  private abstract class FileAdapterBase extends BaseAdapter {
    protected ArrayList<FileItem> items;
    protected ArrayList<FileItem> pending;
    protected File directory;// 부모 directory
    /**
     * Set for the folder being left; collect clears it after marking the first folder with that
     * name.
     */
    protected File target;// 선택된 파일이나 폴더
    /**
     * Captured from the first name view so rows recolored with dirColor can be reset on reuse.
     */
    protected ColorStateList textColors;
    protected boolean targetIsFile;
  }

  /**
   * Lists one folder in the background and then attaches its adapter; exactly one of listTarget
   * and gridTarget is set, by the constructor chosen.
   */
  private class ListingTask extends CommonTask {
    private boolean stopped = false;
    private ListView listTarget;
    private GridView gridTarget;
    FileAdapterBase adapter;

    public ListingTask(ListView lv, FileAdapterBase adapter) {
      listTarget = lv;
      this.adapter = adapter;
    }

    public ListingTask(GridView gv, FileAdapterBase adapter) {
      gridTarget = gv;
      this.adapter = adapter;
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      loadingBar.setVisibility(View.VISIBLE);
    }

    /**
     * Returns null in every case; the result travels through adapter.pending. An empty or
     * unreadable folder adds nothing, and the adapter is still attached with only its ".." row.
     */
    protected Void listFiles(Void... params) {
      if (stopped) {
        return null;
      }

      File[] files = null;
      try {
        files = adapter.directory.listFiles();
      } catch (Exception e) {
        ErrorLogger.logException(e);
      }
      if (files == null || files.length == 0) {
        return null;
      }
      if (stopped) {
        return null;
      }

      collect(files);
      if (stopped) {
        return null;
      }
      return null;
    }

    /**
     * Runs after the listing; a stopped task returns here so a folder the user already left never
     * replaces the current adapter.
     */
    protected void publishResults(Void result) {
      if (isStopped())
        return;
      try {
        loadingBar.setVisibility(View.GONE);
        adapter.items.addAll(adapter.pending);

        if (listTarget != null) {
          listTarget.setAdapter(adapter);
        } else {
          gridTarget.setAdapter(adapter);
        }

        if (listTarget != null) {
          // Applied at once and again after 100 ms, since the first call can take effect before
          // the list has laid out its new rows.
          listTarget.setSelectionFromTop(scrollIndex < 0 ? 0 : scrollIndex, scrollOffset);
          listTarget.postDelayed(new Runnable() {
            @Override
            public void run() {
              if (isStopped() == false) {
                listTarget.setSelectionFromTop(scrollIndex < 0 ? 0 : scrollIndex, scrollOffset);
                listTarget = null;
              }
            }
          }, 100);
        } else {
          // The grid restores the row first and then, 50 ms later, scrolls by the saved pixel
          // offset.
          gridTarget.postDelayed(new Runnable() {
            @Override
            public void run() {
              if (isStopped() == false) {
                gridTarget.setSelection(scrollIndex < 0 ? 0 : scrollIndex);
                if (scrollOffset != 0) {
                  gridTarget.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                      gridTarget.smoothScrollBy(scrollOffset, 0);
                    }
                  }, 50);
                }
              }
            }
          }, 100);
        }
      } catch (Exception e) {
        ErrorLogger.logException(e);
      }
    }

    /**
     * Splits entries into folders and files by the mask, e.g. a mask of 4 drops every file and
     * keeps only folders; computeItemCount runs per folder here so that work stays off the UI
     * thread.
     */
    public void collect(File[] files) {
      ArrayList<FileItem> folders = new ArrayList<FileItem>();
      ArrayList<FileItem> filesOnly = new ArrayList<FileItem>();
      for (File f : files) {
        if (f.isFile()) {
          if ((fileMask & 2) != 2)
            continue;
          FileItem item = new FileItem(f);
          item.itemType = 1;
          filesOnly.add(item);
        } else if (f.isDirectory()) {
          if ((fileMask & 4) != 4)
            continue;
          FileItem item = new FileItem(f);
          item.itemType = 2;
          // Marks the folder the user came up from so getView draws it in dirColor; clearing
          // target limits this to the first match.
          if (adapter.target != null && adapter.targetIsFile == false
              && adapter.target.getName().equals(item.name)) {
            item.expanded = true;
            adapter.target = null;
          }
          FileUtils2.computeItemCount(context, item);
          folders.add(item);
        }
      }

      if (isStopped()) {
        return;
      }

      Comparator<FileItem> cmpr = new Comparator<FileItem>() {
        @Override
        public int compare(FileItem lhs, FileItem rhs) {
          return compareByName(lhs, rhs);
        }

        public int compareByName(FileItem lhs, FileItem rhs) {
          return lhs.file.getName().compareToIgnoreCase(rhs.file.getName());
        }
      };
      // Each group is sorted by name ignoring case, then folders are queued before files.
      Collections.sort(folders, cmpr);
      Collections.sort(filesOnly, cmpr);
      if (isStopped()) {
        return;
      }
      for (FileItem item : folders) {
        adapter.pending.add(item);
      }
      for (FileItem item : filesOnly) {
        adapter.pending.add(item);
      }
    }

    /**
     * Sets the flag and cancels without interrupting; the loops check isStopped between steps and
     * exit early.
     */
    public void stop() {
      if (!stopped) {
        stopped = true;
        cancel(false);
      }
    }

    private boolean isStopped() {
      return stopped || isCancelled();
    }

    @Override
    protected Object doInBackground(Object[] params) {
      return listFiles((Void[]) params);
    }

    @Override
    protected void onPostExecute(Object result) {
      publishResults((Void) result);
    }
  }

  private class ListFileAdapter extends FileAdapterBase {

    private TextView infoView, sizeView, nameView;
    private ImageView iconView;
    private ListingTask loader;

    /**
     * Non-existing or non-folder paths are only logged; no listing task starts, so this adapter is
     * never attached to the view.
     */
    public ListFileAdapter(File path, File target) {
      if (target != null) {
        targetIsFile = target.isFile();
      }

      items = new ArrayList<FileItem>(150);
      pending = new ArrayList<FileItem>(150);
      ErrorLogger.debug("BrowserDialog", "showDirectory( " + path + " )");
      directory = path;
      this.target = target;

      if (directory.exists() == false) {
        ErrorLogger.logError("BrowserDialog", "Attepted traversing to non-existing path: " + path);// 없는 폴더(file이 아닌)로
        // 이동시도할 경우임
      } else if (directory.isDirectory() == false) {
        ErrorLogger.logError("BrowserDialog", "Attempted traversing to non-directory path: " + path);
      } else {
        // / root directory에서는 ".."가 없다.
        boolean isRoot = isRootDir(directory);
        // Outside the root the first row is ".." pointing at the parent; checked is set so getView
        // does not call fillFileInfoWithDefaults on it.
        if (isRoot == false) {
          FileItem item =
              new FileItem(directory.getParentFile(), 2, 0, true, "..");
          item.checked = true;
          items.add(item);
        }
        loader = new ListingTask(listView, this);
        loader.startTask(new Void[] {null});
      }
    }

    @Override
    public int getCount() {
      return items.size();
    }

    @Override
    public Object getItem(int position) {
      if (items == null) {
        return null;
      } else if (position < 0 || position >= items.size()) {
        return null;
      } else {
        return items.get(position);
      }
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    /**
     * Reuses the recycled row when given one; nameStyle 1 picks the full-name layout. File details
     * are filled lazily on the first draw of each item.
     */
    @Override
    public View getView(int position, View view, ViewGroup parent) {
      RelativeLayout itemLayout = null;
      if (view == null) {
        if (lightTheme == false) {
          int layoutId = R.layout.file_browser_item;
          if (nameStyle == 1) {
            layoutId = R.layout.file_browser_item_fullname;
          }
          itemLayout = (RelativeLayout) inflater.inflate(layoutId, parent, false);
        } else {
          int layoutId = R.layout.file_browser_item_light;
          if (nameStyle == 1) {
            layoutId = R.layout.file_browser_item_fullname_light;
          }
          itemLayout = (RelativeLayout) inflater.inflate(layoutId, parent, false);
        }
      } else {
        itemLayout = (RelativeLayout) view;
      }

      FileItem item = (FileItem) getItem(position);
      if (item != null) {
        if (item.checked == false) {
          FileUtils2.fillFileInfoWithDefaults(context, item, true, nameStyle);
        }

        iconView = (ImageView) itemLayout.findViewById(R.id.file_icon);
        sizeView = (TextView) itemLayout.findViewById(R.id.file_size);
        nameView = (TextView) itemLayout.findViewById(R.id.file_name);
        infoView = (TextView) itemLayout.findViewById(R.id.file_info);

        if (textColors == null) {
          textColors = nameView.getTextColors();
        }

        int findex = -1;
        if (StringUtils.isNotEmpty(filterText)) {
          findex = item.displayName.toLowerCase().indexOf(filterText);
        }
        // Highlights only when lower-casing keeps the name's length, so the match index found in
        // the lower-cased text also fits the original; e.g. filter "ab" in "MyAbc" covers
        // characters 2 to 4.
        if (findex >= 0 && item.displayName.toLowerCase().length() == item.displayName.length()) {
          int len = filterText.length();
          SpannableStringBuilder ssb = new SpannableStringBuilder(item.displayName);
          ssb.setSpan(new BackgroundColorSpan(highlightColor), findex, findex + len,
              Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
          ssb.setSpan(new ForegroundColorSpan(Color.BLACK), findex, findex + len,
              Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
          nameView.setText(ssb);
        } else {
          nameView.setText(item.displayName);
        }

        nameView.setTextColor(textColors);
        // Type 1 rows show size and info, type 2 rows show info with the folder icon, and any
        // other type shows the unknown icon with both texts hidden.
        if (item.itemType == 1) {
          fileIcons.showIcon(iconView, item.fileType);
          sizeView.setText(item.summary);
          sizeView.setVisibility(View.VISIBLE);
          infoView.setText(item.title);
          infoView.setVisibility(View.VISIBLE);
        } else if (item.itemType == 2) {
          iconView.setImageDrawable(fileIcons.folderIcon);
          infoView.setText(item.title);
          infoView.setVisibility(View.VISIBLE);
          sizeView.setVisibility(View.INVISIBLE);

          if (item.expanded) {
            nameView.setTextColor(dirColor);
          }
        } else {
          iconView.setImageDrawable(fileIcons.unknownIcon);
          sizeView.setVisibility(View.INVISIBLE);
          infoView.setVisibility(View.INVISIBLE);
        }
      }
      return itemLayout;
    }

    public void stopLoading() {
      if (loader != null) {
        loader.stop();
      }
    }
  }

  private class GridFileAdapter extends FileAdapterBase {

    private ImageView checkView, iconView;
    private TextView nameView;
    private ListingTask loader;

    /**
     * Same setup as ListFileAdapter, listing into the grid view.
     */
    public GridFileAdapter(File path, File target) {
      if (target != null) {
        targetIsFile = target.isFile(); // 가지고 있는 target이 file or folder인지 알려준다
      }

      items = new ArrayList<FileItem>(150);
      pending = new ArrayList<FileItem>(150);
      ErrorLogger.debug("BrowserDialog", "showDirectory( " + path + " )");
      directory = path;
      this.target = target;

      if (directory.exists() == false) {
        ErrorLogger.logError("BrowserDialog", "Attepted traversing to non-existing path: " + path);// 없는 폴더(file이 아닌)로
        // 이동시도할 경우임
      } else if (directory.isDirectory() == false) {
        ErrorLogger.logError("BrowserDialog", "Attempted traversing to non-directory path: " + path);
      } else {
        // / root directory에서는 ".."가 없다.
        boolean isRoot = isRootDir(directory);
        if (isRoot == false) {
          FileItem item =
              new FileItem(directory.getParentFile(), 2, 0, true, "..");
          item.checked = true;
          items.add(item);
        }
        loader = new ListingTask(gridView, this);
        loader.startTask(new Void[] {null});
      }
    }

    @Override
    public int getCount() {
      return items.size();
    }

    @Override
    public Object getItem(int position) {
      if (items == null) {
        return null;
      } else if (position < 0 || position >= items.size()) {
        return null;
      } else {
        return items.get(position);
      }
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    /**
     * Grid cells show only icon and name; the selection check mark is always hidden in this
     * dialog.
     */
    @Override
    public View getView(int position, View view, ViewGroup parent) {
      RelativeLayout itemLayout = null;
      if (view == null) {
        if (lightTheme == false) {
          itemLayout =
              (RelativeLayout) inflater.inflate(R.layout.file_browser_grid_item, parent, false);
        } else {
          itemLayout =
              (RelativeLayout) inflater.inflate(R.layout.file_browser_grid_item_light, parent,
                  false);
        }
      } else {
        itemLayout = (RelativeLayout) view;
      }

      FileItem item = (FileItem) getItem(position);
      if (item != null) {
        if (item.checked == false) {
          FileUtils2.fillFileInfoWithDefaults(context, item, false, nameStyle);
        }
        iconView = (ImageView) itemLayout.findViewById(R.id.folderIcon);
        nameView = (TextView) itemLayout.findViewById(R.id.folderName);
        checkView = (ImageView) itemLayout.findViewById(R.id.file_selchk);

        if (textColors == null) {
          textColors = nameView.getTextColors();
        }

        int findex = -1;
        if (StringUtils.isNotEmpty(filterText)) {
          findex = item.displayName.toLowerCase().indexOf(filterText);
        }
        // Same highlighting rule as the list rows.
        if (findex >= 0 && item.displayName.toLowerCase().length() == item.displayName.length()) {
          int len = filterText.length();
          SpannableStringBuilder ssb = new SpannableStringBuilder(item.displayName);
          ssb.setSpan(new BackgroundColorSpan(highlightColor), findex, findex + len,
              Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
          ssb.setSpan(new ForegroundColorSpan(Color.BLACK), findex, findex + len,
              Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
          nameView.setText(ssb);
        } else {
          nameView.setText(item.displayName);
        }

        nameView.setTextColor(textColors);
        if (item.itemType == 1) {
          fileIcons.showIcon(iconView, item.fileType);
        } else if (item.itemType == 2) {
          iconView.setImageDrawable(fileIcons.folderIcon);
          if (item.expanded) {
            nameView.setTextColor(dirColor);
          }
        } else {
          iconView.setImageDrawable(fileIcons.unknownIcon);
        }
        checkView.setVisibility(View.GONE);
      }
      return itemLayout;
    }

    public void stopLoading() {
      if (loader != null) {
        loader.stop();
      }
    }
  }

  /**
   * Finds the adapter positions whose item name contains the lower-cased query, in the background,
   * and publishes them to matchPositions.
   */
  private class SearchTask extends CommonTask {
    private boolean stopped = false;
    private String query;
    private int firstMatch = -1;
    private ArrayList<Integer> foundPositions = new ArrayList<Integer>();

    public SearchTask(String key) {
      query = key;
    }

    /**
     * Collects the matches from scratch; finishSearch copies them into matchPositions. firstMatch
     * keeps the lowest matching index, or -1 when nothing matches.
     */
    protected Void search(Void... params) {
      if (isStopped()) {
        return null;
      }
      foundPositions.clear();
      if (useListView) {
        if (listAdapter != null) {
          try {
            for (int i = 0; i < listAdapter.getCount(); i++) {
              if (isStopped()) {
                return null;
              }
              FileItem item = (FileItem) listAdapter.getItem(i);
              // Matches on item.name, while the row highlight in getView uses displayName.
              String name = item.name.toLowerCase();
              if (name.contains(query)) {
                if (firstMatch == -1) {
                  firstMatch = i;
                }
                foundPositions.add(i);
              }
            }
          } catch (Exception e) {
            ErrorLogger.logException(e);
          }
        }
      } else {
        if (gridAdapter != null) {
          try {
            for (int i = 0; i < gridAdapter.getCount(); i++) {
              if (isStopped()) {
                return null;
              }
              FileItem item = (FileItem) gridAdapter.getItem(i);
              String name = item.name.toLowerCase();
              if (name.contains(query)) {
                if (firstMatch == -1) {
                  firstMatch = i;
                }
                foundPositions.add(i);
              }
            }
          } catch (Exception e) {
            ErrorLogger.logException(e);
          }
        }
      }
      return null;
    }

    /**
     * Ignored if stopped, so a superseded query never replaces newer matches; the next-match
     * button only appears when something matched.
     */
    protected void finishSearch(Void result) {
      super.onPostExecute(result);
      if (isStopped())
        return;
      filterIcon.setImageResource(filterCancelIconRes);
      matchPositions.clear();
      matchPositions.addAll(foundPositions);
      matchIndex = -1;

      if (matchPositions.size() > 0) {
        filterMoveLayout.setVisibility(View.VISIBLE);
      }

      if (useListView) {
        listAdapter.notifyDataSetChanged();
        // The view jumps to the first match after 100 ms and matchIndex becomes 0, so with matches
        // at 3, 7 and 12 the first jump shows 3 and the next tap shows 7.
        if (firstMatch >= 0) {
          matchIndex = 0;
          listView.postDelayed(new Runnable() {
            @Override
            public void run() {
              listView.setSelection(firstMatch);
            }
          }, 100);
        }
      } else {
        gridAdapter.notifyDataSetChanged();
        if (firstMatch >= 0) {
          matchIndex = 0;
          gridView.postDelayed(new Runnable() {
            @Override
            public void run() {
              gridView.setSelection(firstMatch);
            }
          }, 100);
        }
      }
    }

    public void stop() {
      if (!stopped) {
        stopped = true;
        cancel(false);
      }
    }

    private boolean isStopped() {
      return stopped || isCancelled();
    }

    @Override
    protected Object doInBackground(Object[] params) {
      return search((Void[]) params);
    }

    @Override
    protected void onPostExecute(Object result) {
      finishSearch((Void) result);
    }
  }

  /**
   * Closes the dialog when storage is ejected, removed, unmounted or shared, since the folder
   * shown may no longer exist.
   */
  private class MediaEventReceiver extends BroadcastReceiver {

    public IntentFilter createFilter() {
      IntentFilter f = new IntentFilter();
      f.addAction(Intent.ACTION_MEDIA_EJECT);
      f.addAction(Intent.ACTION_MEDIA_REMOVED);
      f.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
      f.addAction(Intent.ACTION_MEDIA_SHARED);
      // Media broadcasts carry a file URI, so the filter needs the file scheme to match them.
      f.addDataScheme("file");
      return f;
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
      ErrorLogger.log("BrowserDialog", "Received MEDIA event: " + intent);
      if (isShowing()) {
        // Acts only while showing and when the context is not a finishing activity; the callback
        // gets null once before the dialog is dismissed.
        if (context == null
            || !(context instanceof Activity)
            || (context instanceof Activity && !((Activity) context).isFinishing())) {
          if (resultCallback != null) {
            resultCallback.run(null);
            resultCallback = null;
          }
          try {
            dismiss();
          } catch (Exception e) {
            ErrorLogger.logException(e);
          }
        }
      }
    }
  }

  /**
   * With rootDir set, only a path equal to it counts as root; an empty absolute path is never
   * root.
   */
  private boolean isRootDir(File path) {
    String spath = path.getAbsolutePath();

    if (TextUtils.isEmpty(spath)) {
      return false;
    } else if (rootDir != null) {
      return path.equals(rootDir);
    }

    String sdcard = null;
    String mnt_sdcard = null;
    sdcard = Environment.getExternalStorageDirectory().getAbsolutePath();
    // Without rootDir, external storage also counts as root in its "/mnt/" form and stripped form,
    // e.g. "/mnt/sdcard" also matches "/sdcard".
    if (sdcard.startsWith("/mnt/")) {
      mnt_sdcard = sdcard.substring("/mnt/".length() - 1);
    } else {
      mnt_sdcard = "/mnt/" + sdcard;
    }

    if (spath.equals(sdcard) || spath.equals(mnt_sdcard) || spath.equals("//")) {
      return true;
    }
    return false;
  }

  /**
   * Builds the mount list dialog and its callback once and reuses them on later calls.
   */
  private void ensureDetailDialog() {
    if (detailDialog == null) {
      if (detailCallback == null) {
        detailCallback = new TaskWithExtras<Integer>() {
          @Override
          public void run(Integer index) {
            select(index);
          }

          public void select(Integer index) {
            if (index != null) {
              try {
                final File sel;
                // Index -1 stands for "/", and any other index is a position in
                // AppSettings.selectedFiles; out-of-range indexes and anything that is not an
                // existing folder are ignored.
                if (index.intValue() == -1) {
                  sel = new File("/");
                } else {
                  int idx = index.intValue();
                  if (idx < AppSettings.selectedFiles.size()) {
                    sel = AppSettings.selectedFiles.get(index);
                  } else {
                    return;
                  }
                }
                if (sel != null && sel.exists() && sel.isDirectory()) {
                  resetScrollPosition();
                  showDirectory(sel, null);
                }
              } catch (Exception e) {
                ErrorLogger.logException(e);
              }
            }
          }
        };
      }

      detailDialog = new SystemDetailDialog(context, null, detailCallback);
      detailDialog.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
    }
  }

  /**
   * show SD Card List
   */
  public void showMountList() {
    // With no selected folders there is nothing to list, so the dialog is not shown.
    if (AppSettings.selectedFiles.size() == 0) {
      return;
    }

    ensureDetailDialog();

    BitmapDrawable sdIcon, phoneIcon, root;
    sdIcon = phoneIcon = root = null;
    // Icons that fail to load are logged and stay null, and the entries are still added.
    try {
      int theme = lightTheme ? 2 : 0;
      root = (BitmapDrawable) context.getResources().getDrawable(DialogHelper.getDataUsageIcon(theme));
      phoneIcon = (BitmapDrawable) context.getResources().getDrawable(DialogHelper.getPhoneIcon72(theme));
      sdIcon = (BitmapDrawable) context.getResources().getDrawable(DialogHelper.getSdStorageIcon(theme));
    } catch (Exception e) {
      ErrorLogger.logException(e);
    }
    final File primary = Environment.getExternalStorageDirectory();
    ArrayList<DialogItem> items = new ArrayList<DialogItem>();
    for (int idx = 0; idx < AppSettings.selectedFiles.size(); idx++) {
      // "/" is inserted before the first entry with index -1, so the other entries keep their
      // selectedFiles positions for the callback to map back.
      if (idx == 0) {
        File sel = new File("/");
        if (sel.exists() && sel.canRead()) {
          SpannableStringBuilder ssb = new SpannableStringBuilder("/");
          items.add(new DialogItem(ssb, -1, root, null));
        }
      }
      File sel = AppSettings.selectedFiles.get(idx);
      if (sel.exists() && sel.canRead()) {
        BitmapDrawable icon;
        // Primary external storage gets the phone icon and other volumes the SD card icon; the
        // label is the name, a line break and the full path.
        if (FileUtils2.isSameFile(primary, sel)) {
          icon = phoneIcon;
        } else {
          icon = sdIcon;
        }
        sel.getName().length();
        SpannableStringBuilder ssb = new SpannableStringBuilder(sel.getName() + "\n" + sel.getAbsolutePath());
        items.add(new DialogItem(ssb, idx, icon, null));
      }
    }
    // The callback and items are set again on each show so the list reflects the current state of
    // selectedFiles.
    detailDialog.setCallback(detailCallback);
    detailDialog.setItems(items);
    detailDialog.setTag(null);
    detailDialog.scrollToTop();
    detailDialog.show();
  }

}
