/*
 * Lists zero-byte files found under a directory passed in the launching intent, and lets the user
 * sort, select and delete them. onCreate reads that root, builds the views and starts a background
 * search whose callback refills the shared fileItems list that FileListAdapter renders. Selection
 * lives in each entry's selected flag, and a support action mode is open whenever selection is
 * active, with its title showing the selected count over the total. Deletion passes through
 * confirmation dialogs and a progress dialog, after which entries whose files no longer exist are
 * dropped from the list.
 */
package org.test.flashtest.sdcardcleaner;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.github.clans.fab.FloatingActionButton;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zippertools.R;
import org.test.flashtest.browser.callback.Callback2;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.browser.dialog.CmdProgressDialog;
import org.test.flashtest.browser.dialog.confirm.DeleteConfirmDialog;
import org.test.flashtest.sdcardcleaner.callback.ItemCallback;
import org.test.flashtest.sdcardcleaner.callback.ResultCallback;
import org.test.flashtest.sdcardcleaner.dialog.FileDeleteConfirmDialog;
import org.test.flashtest.sdcardcleaner.dialog.FileOpenDeleteConfirmDialog;
import org.test.flashtest.sdcardcleaner.dialog.ListPopup;
import org.test.flashtest.sdcardcleaner.dialog.SortTypeSelectDialog;
import org.test.flashtest.sdcardcleaner.model.FileEntry;
import org.test.flashtest.sdcardcleaner.model.ScanSettings;
import org.test.flashtest.sdcardcleaner.sort.FileSorter;
import org.test.flashtest.sdcardcleaner.task.SearchForZeroByteFileAsyncTask;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.FileIcons;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.messages.MessagePopup;
import org.test.flashtest.util.messages.MessageStyle;

public class FindZeroByteFileActivity extends AppCompatActivity
    implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

  private FileListAdapter adapter;
  private ListView listView;
  private SwipeRefreshLayout refreshLayout;
  private TextView emptyView;
  private ImageButton refreshButton;
  private ImageButton deleteButton;
  private ImageButton selectButton;
  private FloatingActionButton fab;

  private ListPopup selectPopup;

  /**
   * Backing list for the adapter: the search callback refills it in place, sorting reorders it in
   * place and deletion removes entries from it, so the adapter always reads this same instance.
   */
  private ArrayList<FileEntry> fileItems;
  private ScanSettings searchOptions;
  /**
   * Kept so a new search or onDestroy can cancel the running one.
   */
  SearchForZeroByteFileAsyncTask searchTask;
  /**
   * Holds at most one directory, taken from the intent extra in onCreate.
   */
  private ArrayList<File> rootDirs = new ArrayList<>();

  private DisplayImageOptions imageOptions;
  private ImageLoader imageLoader = ImageLoader.getInstance();
  private FileIcons iconManager;
  private final com.nostra13.universalimageloader.core.listener.ImageLoadingListener imageLoadingListener = new com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener();

  /**
   * Non-null only while selection mode is shown; startActionMode, finishActionMode and the
   * callback's onDestroyActionMode keep it in step with the bar.
   */
  protected ActionMode actionMode;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Window features must be requested before setContentView adds content, so this call stays
    // ahead of it.
    requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setTitle(R.string.sdopt_empty_file_finder);
    setContentView(R.layout.sdopt_find_empty_folder_activity);

    if (getIntent() != null) {
      if (getIntent().hasExtra("extra_find_root_directory")) {
        String string = getIntent().getStringExtra("extra_find_root_directory");
        if (!TextUtils.isEmpty(string)) {
          rootDirs.add(new File(string));
        }
      }
    }

    // Without a usable root there is nothing to scan; returning here also keeps the later steps
    // from running on uninitialised fields.
    if (rootDirs.size() == 0) {
      finish();
      return;
    }

    fileItems = new ArrayList<>();
    searchOptions = new ScanSettings();

    // initViews must run before initHelpers, which attaches a scroll listener to listView.
    initViews();
    initHelpers();
    startSearch();
  }

  private void initHelpers() {
    iconManager = FileIcons.create(this);

    imageOptions = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.file_default_icon).showImageOnFail(R.drawable.file_default_icon).cacheInMemory(true).build();
    // Pauses image loading while the list is scrolled or flung, to keep scrolling smooth.
    listView.setOnScrollListener(new PauseOnScrollListener(imageLoader, true, true));
  }

  @Override
  public void onBackPressed() {
    // A back press first closes selection mode; only when no mode was open does the activity
    // handle it normally.
    if (finishActionMode() == false) {
      super.onBackPressed();
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean ret = true;
    switch (item.getItemId()) {
      case android.R.id.home:
        finish();
        break;
      default:
        ret = super.onOptionsItemSelected(item);
        break;
    }
    return ret;
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Stops the background search so its callback does not keep working for a destroyed activity.
    if (searchTask != null) {
      searchTask.cancel();
    }
    if (selectPopup != null) {
      selectPopup.dismiss();
      selectPopup = null;
    }
  }

  private void initViews() {
    refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refreshView);
    listView = (ListView) findViewById(R.id.listView);
    adapter = new FileListAdapter();
    listView.setAdapter(adapter);
    emptyView = (TextView) findViewById(R.id.emptyTv);
    refreshButton = (ImageButton) findViewById(R.id.refreshListBtn);
    deleteButton = (ImageButton) findViewById(R.id.deleteListBtn);
    selectButton = (ImageButton) findViewById(R.id.selectListBtn);
    fab = (FloatingActionButton) findViewById(R.id.fab);
    // Hidden until the first search delivers results, so sorting is offered only once there is a
    // list.
    fab.setVisibility(View.INVISIBLE);

    refreshButton.setOnClickListener(this);
    deleteButton.setOnClickListener(this);
    selectButton.setOnClickListener(this);
    fab.setOnClickListener(this);

    listView.setEmptyView(emptyView);
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        System.out.print(position);
        final FileEntry entry = (FileEntry) adapter.getItem(position);
        // Skips entries whose file has disappeared since the scan, so a stale row neither toggles
        // nor opens a dialog.
        if (entry != null && entry.file.exists()) {
          // In selection mode a tap only toggles the row and refreshes the "selected/total" title
          // instead of opening the dialog.
          if (actionMode!=null) {
            entry.selected = ! entry.selected;
            adapter.notifyDataSetChanged();
            int cnt = adapter.countSelected();
            updateActionTitle(cnt);
            return;
          }
          FileOpenDeleteConfirmDialog dlg = new FileOpenDeleteConfirmDialog(FindZeroByteFileActivity.this);
          dlg.setFileName(entry.file.getName());
          // A file with no parent shows its own absolute path instead.
          if (entry.file.getParentFile() != null) {
            dlg.setFilePath(entry.file.getParentFile().getAbsolutePath());
          } else {
            dlg.setFilePath(entry.file.getAbsolutePath());
          }
          dlg.setFileSize(Formatter.formatFileSize(FindZeroByteFileActivity.this, entry.file.length()));
          dlg.hideOpenButton();
          dlg.setListener(new FileOpenDeleteConfirmDialog.OnActionListener() {
            @Override
            public void onAction(int action) {
              if (1 == action) {

              } else if (2 == action) {
                ArrayList<String> files = new ArrayList<String>();
                files.add(entry.file.getAbsolutePath());
                deleteFiles(files);
              }
            }
          });
          dlg.show();
        }
      }
    });
    listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
      @Override
      public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // A long press toggles the row and enters selection mode if needed; returning true
        // consumes the event so the plain click handler does not also fire.
        FileEntry entry = (FileEntry) adapter.getItem(position);
        if (entry != null && entry.file.exists()) {
          entry.selected = ! entry.selected;
          if (actionMode == null) {
            startActionMode();
          }
          adapter.notifyDataSetChanged();
          if (adapter != null) {
            int cnt = adapter.countSelected();
            updateActionTitle(cnt);
          }
        }
        return true;
      }
    });
    refreshLayout.setOnRefreshListener(this);
  }

  private void startSearch() {
    // Any open selection is cleared first, because the result list is about to be replaced.
    finishActionMode();
    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
    int maxCnt = 1000;
    try {
      // The preference is stored as a string; if it does not parse (for example "abc" throws
      // NumberFormatException), the error is logged and maxCnt keeps 1000.
      String maxCntStr = pref.getString("sdopt_zero_byte_file_count_for_search", String.valueOf(1000));
      maxCnt = Integer.parseInt(maxCntStr);
    } catch(Exception e) {
      ErrorLogger.log(e);
    }
    boolean protectHidden = pref.getBoolean("sdopt_protect_hidden_file", true);
    boolean protectNoMedia = pref.getBoolean("sdopt_protect_nomedia_file", true);
    searchOptions.maxResults = maxCnt;
    searchOptions.percent = 100.0f;
    searchOptions.includeHidden = protectHidden;
    searchOptions.includeDirs = protectNoMedia;

    emptyView.setVisibility(View.GONE);
    // Only one search runs at a time, so two tasks never race to refill fileItems.
    if (searchTask != null) {
      searchTask.cancel();
    }
    searchTask = new SearchForZeroByteFileAsyncTask(this, searchOptions.maxResults, searchOptions.percent, searchOptions.includeHidden, searchOptions.includeDirs,
        rootDirs,new ItemCallback<ArrayList<FileEntry>>() {
      @Override
      public void accept(ArrayList<FileEntry> fileEntries) {
        // Results that arrive while the activity is finishing are dropped.
        if (!isFinishing()) {
          fileItems.clear();
          fileItems.addAll(fileEntries);
          // Marks the adapter so its next getCount triggers one more change notification after
          // this one.
          adapter.setPendingRefresh(true);
          adapter.notifyDataSetChanged();
          fab.setVisibility(View.VISIBLE);
          if (fileEntries.size() > 0) {
            emptyView.setVisibility(View.GONE);
          } else {
            emptyView.setVisibility(View.VISIBLE);
          }
        }
      }
    });
    searchTask.startTask((Void)null);
  }

  private void showSelectPopup() {
    // A popup still on screen is dismissed before a new one replaces it.
    if (selectPopup != null) {
      selectPopup.dismiss();
    }

    getString(R.string.select);
    String menus[] = {
        getString(R.string.menu_item_selectall),
        getString(R.string.menu_item_deselectall),
    };
    final int imgids[] = {
        R.drawable.ic_select_all_black_36,
        R.drawable.ic_deselect_black_36,
    };

    selectPopup = new ListPopup(this, R.layout.sdopt_find_large_file_select_popup, R.layout.sdopt_find_large_file_select_popup_item);
    selectPopup.setItems(menus, imgids, new ResultCallback<Integer>() {
      @Override
      public void accept(Integer purpose) {
        // The popup is dismissed and cleared before acting, so the next press builds a fresh one.
        selectPopup.dismiss();
        selectPopup = null;
        switch (purpose) {
          case 0: // select all
            adapter.selectAll();
            int cnt = adapter.countSelected();
            // startActionMode only refreshes the title when a mode is already open, so calling it
            // here is harmless whether or not selection mode was active.
            startActionMode();
            updateActionTitle(cnt);
            break;
          case 1: // de select all
            for (FileEntry item : fileItems) {
              item.selected = false;
            }
            adapter.setPendingRefresh(true);
            adapter.notifyDataSetChanged();
            // finishActionMode also clears selection through deselectAll, and updateActionTitle
            // then does nothing because the mode is gone.
            finishActionMode();
            updateActionTitle(0);
            break;
        }
      }
    });
    selectPopup.showAt(selectButton, 0, 20);
  }

  private void showSortDialog() {
    SortTypeSelectDialog dlg = new SortTypeSelectDialog(this);
    dlg.setTitleText(getString(R.string.sort_type));
    dlg.setListener(new SortTypeSelectDialog.OnSortSelectedListener() {
      @Override
      public void onSortSelected(boolean descending, int purpose) {
        StringBuilder sb = new StringBuilder();
        FileSorter sorter = null;
        boolean ascending = !descending;
        // An unrecognised purpose leaves sorter null, so the list is neither sorted nor announced.
        switch (purpose) {
          case 1: // size sort
            sorter = FileSorter.forOption(34, ascending);
            sb.append(String.format("%s (%s)", getString(R.string.popup_menitem_sort_size), descending ? getString(R.string.descending) : getString(R.string.ascending)));
            break;
          case 2: // date sort
            sorter = FileSorter.forOption(33, ascending);
            sb.append(String.format("%s (%s)", getString(R.string.popup_menitem_sort_date), descending ? getString(R.string.descending) : getString(R.string.ascending)));
            break;
          case 3: // name sort
            sorter = FileSorter.forOption(32, ascending);
            sb.append(String.format("%s (%s)", getString(R.string.popup_menitem_sort_name), descending ? getString(R.string.descending) : getString(R.string.ascending)));
            break;
          case 4: // ext sort
            sorter = FileSorter.forOption(35, ascending);
            sb.append(String.format("%s (%s)", getString(R.string.popup_menitem_sort_type), descending ? getString(R.string.descending) : getString(R.string.ascending)));
            break;
        }
        if (sorter != null && fileItems != null) {
          try {
            if (sb.length() > 0) {
              MessagePopup.cancelAll();
              MessagePopup.makeText(FindZeroByteFileActivity.this, sb.toString(), MessageStyle.INFO).show();
            }
          } catch (Exception e) {
            ErrorLogger.log(e);
          }
          // Sorting reorders fileItems in place, and each entry's selected flag moves with it, so
          // selections survive a re-sort.
          sorter.sort(fileItems);
          adapter.setPendingRefresh(true);
          adapter.notifyDataSetChanged();
        }
      }
    });
    dlg.setHideSizeSort(true);
    dlg.show();
  }

  @Override
  public void onClick(View view) {
    // Dispatches by view identity, because all four buttons share this activity as listener.
    if (refreshButton == view) {
      startSearch();
    } else if (deleteButton == view) {
      deleteSelected();
    } else if (selectButton == view) {
      showSelectPopup();
    } else if (fab == view ) {
      showSortDialog();
    }
  }

  @Override
  public void onRefresh() {
    startSearch();
  }

  private void deleteSelected() {
    StringBuilder sb = new StringBuilder();
    final ArrayList<String> paths = new ArrayList<String>();
    // Gathers both the paths to delete and one name per line for the confirmation dialog.
    for (FileEntry item : fileItems) {
      if (item.selected) {
        paths.add(item.file.getAbsolutePath());
        sb.append(item.file.getName()+"\n");
      }
    }
    if (paths.size() == 0) {
      ToastUtil.showToastWithDuration(this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
    } else {
      FileDeleteConfirmDialog dlg = new FileDeleteConfirmDialog(this);
      dlg.setTitleText(getString(R.string.popup_menitem_delete));
      dlg.setMessage(getString(R.string.explorer_confirm_delete_msg));
      dlg.setContentMessage(sb.toString());
      dlg.setSubMessage(getString(R.string.total_cnt) + ": " + paths.size());
      dlg.setOkAction(new Runnable() {
        @Override
        public void run() {
          // The confirmation can finish after the user has left; no deletion is started then.
          if (!isFinishing()) {
            deleteFiles(paths);
          }
        }
      });
      dlg.show();
    }
  }

  private void deleteFiles(final ArrayList<String> paths) {
    if (paths.size() > 0) {
      final DeleteConfirmDialog dlg = new DeleteConfirmDialog(this, false, new Callback2<Boolean, Boolean>() {
        @Override
        public void accept(Boolean aBoolean, Boolean canceled) {
          // The deletion only goes ahead when the dialog reports a non-null TRUE; null or false
          // ends it here.
          if (aBoolean == null || aBoolean.booleanValue() == false) {
            return;
          }

          if (paths.size() == 0) {
            return;
          }

          CmdProgressDialog.show(FindZeroByteFileActivity.this, 3, getString(R.string.delete_job), "", paths, new TaskWithExtras() {
            @Override
            public void run(Object arg) {
              onComplete((Boolean) arg);
            }

            public void onComplete(Boolean result) {
              if (result != null && result.booleanValue()) {

              }
              // After the job, entries whose files no longer exist are removed and the surviving
              // selected ones are counted. Example: with [a deleted, b selected and present], a is
              // removed at i=0, i drops to -1 and then returns to 0, so b is checked next and
              // counted, giving a title of "1/1".
              int count = 0;
              for (int i = 0; i < fileItems.size(); i++) {
                FileEntry item = fileItems.get(i);
                if (!item.file.exists()) {
                  fileItems.remove(i);
                  i--;
                } else if (item.selected) {
                  count++;
                }
              }

              adapter.setPendingRefresh(true);
              adapter.notifyDataSetChanged();
              // Selection mode stays open only while some selected entries remain.
              if (count > 0) {
                updateActionTitle(count);
              } else {
                finishActionMode();
              }
            }
          });
        }
      });
      dlg.setPaths(paths);
      dlg.show();
    } else {
      ToastUtil.showToastWithDuration(this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
    }
  }

  public SwipeRefreshLayout getRefreshLayout() {
    return refreshLayout;
  }

  protected void startActionMode() {
    if (actionMode==null) {
      // The callback adds no menu items; the mode is used only as a title bar for the selection
      // count.
      actionMode = startSupportActionMode(new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
          return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
          return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
          return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode actionMode1) {
          // Runs also when the user closes the bar directly, so the field and all selections are
          // cleared on every exit path.
          actionMode = null;
          if (adapter != null) {
            adapter.deselectAll();
          }
        }
      });
    }
    if (adapter != null) {
      int cnt = adapter.countSelected();
      updateActionTitle(cnt);
    }
  }

  /**
   * Returns true only when a mode was actually open and closed, which lets onBackPressed decide
   * whether to fall through.
   */
  private boolean finishActionMode() {
    boolean ret = false;
    if (actionMode!=null) {
      actionMode.finish();
      actionMode = null;
      if (adapter != null) {
        adapter.deselectAll();
      }
      ret = true;
    }
    return ret;
  }

  private void updateActionTitle(int selectionCount) {
    if (actionMode != null) {
      if (adapter != null) {
        int total = adapter.getCount();
        // For example, 3 selected out of 10 listed shows "3/10".
        actionMode.setTitle(selectionCount + "/" + total);
      } else {
        actionMode.setTitle("");
      }
    }
  }

  /**
   * Caches a row's child views on the row itself, so recycled rows skip the findViewById lookups.
   */
  class ItemViewHolder {
    CheckBox checkBox;
    ImageView iconView;
    TextView nameView;
    TextView pathView;
    TextView sizeView;
    TextView dateView;
  }

  class FileListAdapter extends BaseAdapter implements View.OnClickListener {

    /**
     * One-shot flag: the first getCount after it is set clears it and sends one more
     * notifyDataSetChanged.
     */
    private AtomicBoolean pendingRefresh = new AtomicBoolean(false);

    @Override
    public Object getItem(int position) {
      // Positions outside the list return null, and every caller checks for null before use.
      if (position >= 0 && position < fileItems.size()) {
        return fileItems.get(position);
      } else {
        return null;
      }
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public int getCount() {
      // getAndSet is not used, so the flag is read and then cleared in two separate steps.
      if (pendingRefresh.get()) {
        pendingRefresh.set(false);
        notifyDataSetChanged();
      }
      return fileItems.size();
    }

    public void setPendingRefresh(boolean v) {
      pendingRefresh.set(v);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      ViewGroup layout = null;
      ItemViewHolder holder = null;

      if (convertView == null) {
        // New rows are inflated once and tagged with their holder; recycled rows reuse it through
        // the tag.
        layout = (ViewGroup) ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.sdopt_find_large_file_list, parent, false);
        holder = new ItemViewHolder();
        holder.checkBox = (CheckBox)layout.findViewById(R.id.fileSelChk);
        holder.iconView = (ImageView)layout.findViewById(R.id.fileIconIv);
        holder.nameView = (TextView)layout.findViewById(R.id.fileNameTv);
        holder.pathView = (TextView)layout.findViewById(R.id.filePathTv);
        holder.sizeView = (TextView)layout.findViewById(R.id.fileSizeTv);
        // Every entry here is zero bytes, so the size column is hidden.
        holder.sizeView.setVisibility(View.GONE);
        holder.dateView = (TextView)layout.findViewById(R.id.fileDateTv);
        layout.setTag(holder);
      } else {
        layout = (ViewGroup) convertView;
        holder = (ItemViewHolder)layout.getTag();
      }

      FileEntry item = (FileEntry)getItem(position);
      if (item!=null) {
        // The row position is stored on the checkbox so the one shared click listener can find the
        // entry.
        holder.checkBox.setTag(Integer.valueOf(position));
        holder.checkBox.setOnClickListener(this);

        holder.nameView.setText(item.file.getName());
        if (item.file.getParentFile() != null) {
          holder.pathView.setText(item.file.getParentFile().getAbsolutePath());
        }
        holder.checkBox.setChecked(item.selected);
        if (item.selected) {
          // Selected rows get a translucent grey ARGB background, and unselected rows a fully
          // transparent one.
          layout.setBackgroundColor(0x80CCCCCC);
        } else {
          layout.setBackgroundColor(0x00000000);
        }
        holder.dateView.setText(item.dateText);

        // State 1 takes the icon for the entry's kind, state 2 the folder icon, and any other
        // state the unknown icon.
        if (item.state == 1) {
          iconManager.showIcon(holder.iconView, item.kind);
        } else if (item.state == 2) {
          holder.iconView.setImageDrawable(iconManager.folderIcon);
        } else {
          holder.iconView.setImageDrawable(iconManager.unknownIcon);
        }
      }
      return layout;
    }

    @Override
    public void onClick(View v) {
      if (v.getId() == R.id.fileSelChk) {
        Object tag = v.getTag();
        if (tag != null && tag instanceof Integer) {
          FileEntry item = (FileEntry)getItem((Integer)tag);
          if (item != null) {
            // The entry takes the checkbox's new state; selection mode then opens on the first
            // selected entry and closes when none remain.
            item.selected = ((CheckBox)v).isChecked();
            int cnt = countSelected();
            if (cnt > 0) {
              if (actionMode == null) {
                startActionMode();
              }
            } else {
              if (actionMode != null) {
                finishActionMode();
              }
            }
            updateActionTitle(cnt);
            notifyDataSetChanged();
          }
        }
      }
    }

    public void selectAll() {
      for (FileEntry item : fileItems) {
        item.selected = true;
      }
      setPendingRefresh(true);
      notifyDataSetChanged();
    }

    public void deselectAll() {
      for (FileEntry item : fileItems) {
        item.selected = false;
      }
      setPendingRefresh(true);
      notifyDataSetChanged();
    }

    /**
     * Linear scan over every entry; used for titles and to decide whether selection mode should
     * stay open.
     */
    public int countSelected() {
      int count = 0;
      for (FileEntry item : fileItems) {
        if (item.selected) {
          count++;
        }
      }
      return count;
    }
  }
}
