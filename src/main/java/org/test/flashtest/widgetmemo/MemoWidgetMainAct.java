/*
 * Lists the saved memo and D-Day widgets and lets the user open, delete, copy or export them.
 * Widget records are read from the "history" SharedPreferences into the items list, which
 * MemoListAdapter reads directly, so reassigning that list and then calling notifyDataSetChanged
 * is enough to refresh the rows. Tapping a row opens an editor for result, and a RESULT_OK reply
 * triggers a reload. Deleting clears the record from the list, the preferences, the memo database
 * and MemoPrefs, then broadcasts an update to the matching widget provider. The floating button
 * writes the current list to a text file through ExportTask.
 */
package org.test.flashtest.widgetmemo;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.github.clans.fab.FloatingActionButton;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

import org.dalvero.zippertools.R;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.browser.dialog.DialogHelper;
import org.test.flashtest.customview.GalaxyMenuAppCompatActivity;
import org.test.flashtest.editor.hex.ui.HexFileSaveDialog;
import org.test.flashtest.pref.PreferenceStore;
import org.test.flashtest.todo.activities.ExportTask;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.widgetmemo.data.DatedItem;
import org.test.flashtest.widgetmemo.data.WidgetSendData;
import org.test.flashtest.widgetmemo.memodb.MemoDao;

import com.common.util.text.clipboard.ClipboardHelper;

public class MemoWidgetMainAct extends GalaxyMenuAppCompatActivity implements View.OnClickListener {

  /**
   * Boolean preference that becomes true once the user opens settings from the menu;
   * checkStartPref reads it to stop the options menu from opening on its own.
   */
  private final String startPrefKey = "pref_widget_start_pref_act";

  private MemoListAdapter adapter;
  private ArrayList<DatedItem> items;
  /**
   * Stays true until checkStartPref finds the preference set, so on early launches
   * onAttachedToWindow opens the options menu automatically.
   */
  private boolean showOptionsMenu = true;
  /**
   * Values of DatedItem.size that pick the row prefix and the screen opened on tap: 1 marks a memo
   * and 2 a D-Day.
   */
  private final int memoType = 1;
  private final int ddayType = 2;
  private Toolbar toolbar;
  private ViewSwitcher viewSwitcher;
  private ViewGroup emptyLayout;
  private ListView widgetList;
  private FloatingActionButton fab;

  /**
   * Export folder, kept across exports so the save dialog suggests the folder last chosen.
   */
  private File tempDir;
  /**
   * Most recent export, kept so that starting a new one can cancel it first.
   */
  private ExportTask exportTask;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.widget_memo_main);

    // Items must be loaded before initViews, because initViews picks the ViewSwitcher child from
    // their count.
    items = loadHistory();

    checkStartPref();
    initViews();
  }

  private void initViews() {
    toolbar = findViewById(R.id.toolBar);
    toolbar.inflateMenu(R.menu.image_resize_menu);
    setSupportActionBar(toolbar);
    setupActionBar();
    viewSwitcher = findViewById(R.id.viewSwicher);
    emptyLayout = findViewById(R.id.explayouLayout);
    widgetList = findViewById(R.id.widgetList);
    fab = findViewById(R.id.fab);
    fab.setOnClickListener(this);

    // Child 1 is shown when there are items and child 0 otherwise; onActivityResult repeats this
    // choice after each reload.
    if (items.size() > 0) {
      viewSwitcher.setDisplayedChild(1);
    }
    else {
      viewSwitcher.setDisplayedChild(0);
    }


    LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

    //set header view
    View listHeaderView = inflater.inflate(R.layout.widget_memo_main_list_header, null, false);
    // The header takes list position 0, so every click position has to be shifted before it can
    // index the adapter.
    widgetList.addHeaderView(listHeaderView);

    adapter = new MemoListAdapter();
    widgetList.setAdapter(adapter);

    widgetList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Clicks on the header are ignored; with one header, a tap at position 3 becomes item
        // index 2.
        if (position >= widgetList.getHeaderViewsCount()) {
          position -= widgetList.getHeaderViewsCount();
          DatedItem item = (DatedItem) adapter.getItem(position);
          if (item != null) {
            // DatedItem.size holds the widget type and count holds the size type, which is why
            // count goes into INTENT_SIZE_TYPE and size into INTENT_WIDGET_TYPE.
            if (ddayType == item.size) {
              // D-Day
              Intent i = new Intent(MemoWidgetMainAct.this, MemoWidgetDDayViewAct.class);
              i.putExtra("INTENT_WIDGET_ID", item.id);
              i.putExtra("INTENT_SIZE_TYPE", item.count);
              i.putExtra("INTENT_WIDGET_TYPE", item.size);
              // Request code 1 marks the D-Day editor and 2 the memo editor; onActivityResult
              // reloads the list for either one.
              MemoWidgetMainAct.this.startActivityForResult(i, 1);
            }
            else {
              // Memo
              Intent i = new Intent(MemoWidgetMainAct.this, MemoWidgetSettingFragAct.class);
              i.putExtra("INTENT_WIDGET_ID", item.id);
              i.putExtra("INTENT_SIZE_TYPE", item.count);
              i.putExtra("INTENT_WIDGET_TYPE", item.size);
              MemoWidgetMainAct.this.startActivityForResult(i, 2);
            }
          }
        }
      }
    });

    TextView memoTv = listHeaderView.findViewById(R.id.memoTv);
    TextView ddayTv = listHeaderView.findViewById(R.id.ddayTv);

    String tmp1 = ": " + getString(R.string.dday_Memo);
    memoTv.setText(tmp1);
  }

  private void checkStartPref() {
    // Defaults to false, so on a fresh install the options menu is opened automatically.
    boolean flag = PreferenceStore.getBoolean3(this, startPrefKey, false);
    if (flag) {
      showOptionsMenu = false;
    }
  }

  @Override
  public void onAttachedToWindow() {
    super.onAttachedToWindow();

    // Runs once the window exists, because openOptionsMenu needs an attached window.
    if (showOptionsMenu) {
      openOptionsMenu();
    }
  }

  /**
   * Titles the toolbar that setSupportActionBar made the action bar.
   */
  private void setupActionBar() {
    if (getSupportActionBar() != null) {
      getSupportActionBar().setTitle(R.string.widget_memo);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.memo_widget_main_menu, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Every menu item is reported as handled, even ones without a case here.
    switch (item.getItemId()) {
      case R.id.menu_settings: {
        Intent i = new Intent(this, MemoWidgetPreferenceAct.class);
        startActivity(i);

        // Set after the settings screen is launched, so later visits no longer auto-open the menu.
        PreferenceStore.setBoolean(this, startPrefKey, true);
      }
      break;
    }
    return true;
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.fab: {
        exportList();
      }
      break;
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    super.onActivityResult(requestCode, resultCode, intent);
    try {
      // Results other than RESULT_OK leave the list as it is; any failure during the refresh is
      // logged and not rethrown.
      if (resultCode == RESULT_OK) {
        if (requestCode == 1) {
          items = loadHistory();
        }
        else if (requestCode == 2) {
          items = loadHistory();
        }

        if (items.size() > 0) {
          viewSwitcher.setDisplayedChild(1);
        }
        else {
          viewSwitcher.setDisplayedChild(0);
        }

        // Works only because the adapter reads the items field directly instead of keeping its own
        // copy.
        adapter.notifyDataSetChanged();
      }
    }
    catch (Exception e) {
      ErrorLogger.logException(e);
    }
  }

  /**
   * Each preference key is a widget id, and each value is "size,date,count" with an optional
   * fourth part used as the name; for example key "7" with value "2,<millis>,6,Trip" gives id 7, a
   * D-Day entry, count 6 and the name "Trip".
   */
  private ArrayList<DatedItem> loadHistory() {
    final SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
    ArrayList<DatedItem> items = new ArrayList<DatedItem>();
    SharedPreferences pref = getSharedPreferences("history", Context.MODE_PRIVATE);
    Map<String, ?> prefList = pref.getAll();
    for (Map.Entry<String, ?> entry : prefList.entrySet()) {
      Object obj = entry.getValue();
      // Values that are not strings, or that have fewer than three parts, are skipped without
      // logging.
      if (obj instanceof String) {
        String[] strs = ((String) obj).split(",");
        if (strs.length >= 3) {
          try {
            int id = Integer.parseInt(entry.getKey());
            int size = Integer.parseInt(strs[0]);
            long date = Long.parseLong(strs[1]);
            int count = Integer.parseInt(strs[2]);
            String name = "";
            // Only the fourth comma-separated part becomes the name, so any text after another
            // comma is not included.
            if (strs.length >= 4) {
              name = strs[3];
            }
            DatedItem item = new DatedItem(id, size, count, name, date);
            // The label shown in the row is the date formatted as year/month/day; it stays unset
            // when the date is null.
            if (item.date != null) {
              item.label = sdf.format(item.date);
            }

            items.add(item);
          }
          catch (Exception e) {
            ErrorLogger.logException(e);
          }
        }
      }
    }
    // Ordering comes from DatedItem's own compareTo.
    Collections.sort(items);

    return items;
  }

  /**
   * Picks the widget provider from the item's count, finds its live widget ids and broadcasts an
   * update carrying parcelData.
   */
  private void sendWidgetUpdate(Context context, int type, Parcelable parcelData) {
    Intent intent = null;
    int mAppWidgetIds[] = null;
    // 위젯매니저를 얻어서 해릉당 위젯ID목록을 얻어온다.

    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

    // Type 1 maps to the 2x1 provider, 2 to the 2x2 provider and 6 to the resizable provider; any
    // other value leaves the ids null, so nothing is sent.
    if (type == 1) {
      mAppWidgetIds =
          appWidgetManager.getAppWidgetIds(new ComponentName(context, MemoWidgetProvider2x1.class));
      intent = new Intent(context, MemoWidgetProvider2x1.class);
    }
    else if (type == 2) {
      mAppWidgetIds =
          appWidgetManager.getAppWidgetIds(new ComponentName(context, MemoWidgetProvider2x2.class));
      intent = new Intent(context, MemoWidgetProvider2x2.class);
    }
    else if (type == 6) {
      mAppWidgetIds = appWidgetManager
          .getAppWidgetIds(new ComponentName(context, MemoWidgetProviderResizable.class));
      intent = new Intent(context, MemoWidgetProviderResizable.class);
    }
    if (mAppWidgetIds != null && mAppWidgetIds.length > 0) {
      intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
      intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, mAppWidgetIds);
      // The ids go out under both the standard AppWidgetManager extra and a custom key, next to
      // the custom data key, so the provider can read either one.
      intent.putExtra("ZMemoWidgetParent_Ids_Key", mAppWidgetIds);
      intent.putExtra("ZMemoWidgetParent_Data_Key", parcelData);
      context.sendBroadcast(intent);
    }
  }

  /**
   * export to file
   */
  private void exportList() {
    if (adapter != null) {
      // An empty list shows no dialog at all.
      if (adapter.getCount() > 0) {
        // The default folder is Temp under external storage, and it is created on first use when
        // missing.
        if (tempDir == null || !tempDir.exists()) {
          tempDir = new File(Environment.getExternalStorageDirectory() + "/Temp");
          if (!tempDir.exists()) {
            tempDir.mkdirs();
          }
        }
        // The suggested name uses a two-digit month and day joined by an underscore, so exports
        // made on the same day share a name.
        final String date = new SimpleDateFormat("MM_dd").format(new Date());
        String exportName = "ZipperMemo_" + date + ".txt";
        final File out = new File(tempDir, exportName);

        HexFileSaveDialog.create(MemoWidgetMainAct.this, getString(R.string.save_batch_file),
            out.getAbsolutePath(), 14, getString(R.string.save), true,
            new TaskWithExtras<String[]>() {
              @Override
              public void run(String[] paths) {
                // Only a single chosen path is acted on; null or several paths do nothing.
                if (paths != null && paths.length == 1) {
                  try {
                    final File saveFile = new File(paths[0]);
                    if (saveFile.getParentFile() != null
                        && saveFile.getParentFile().isDirectory()) {
                      // The chosen folder becomes tempDir, so the next export starts there.
                      tempDir = saveFile.getParentFile();
                    }
                    // already exist
                    if (saveFile.exists()) {
                      DialogHelper
                          .showYesNoDialogSimple(MemoWidgetMainAct.this,
                              getString(R.string.confirm),
                              getString(R.string.recyclebin_move_type_when_exist),
                              new TaskWithExtras<Boolean>() {
                                @Override
                                public void run(Boolean yes) {
                                  if (yes != null && yes) {
                                    if (!MemoWidgetMainAct.this.isFinishing()) {
                                      exportTo(saveFile);
                                    }
                                  }
                                }
                              });
                    }
                    else {
                      exportTo(saveFile);
                    }
                  }
                  catch (Exception e) {
                    ErrorLogger.logException(e);
                  }
                }
              }
            });
      }
    }
  }

  private void exportTo(final File saveFile) {
    // Cancelling first keeps two exports from writing at the same time.
    if (exportTask != null) {
      exportTask.cancelExport();
    }
    if (adapter != null && adapter.getCount() > 0) {
      // The adapter's live list is passed in, so the export sees the rows as they stand when it
      // starts.
      exportTask = new ExportTask(MemoWidgetMainAct.this, saveFile, DatedItem.class,
          adapter.getItems(), null);
      exportTask.startTask(new Void[]{null});
    }
  }

  /**
   * Cached row views, stored as the row's tag so recycled rows skip findViewById.
   */
  private class ViewHolder {
    public TextView numberView;
    public TextView dateView;
    public TextView contentView;
    public ImageButton deleteButton;
    public ImageButton magnifyButton;
  }

  /**
   * Reads the activity's items field on every call instead of keeping its own list, and handles
   * the delete and copy buttons of every row.
   */
  class MemoListAdapter extends BaseAdapter implements View.OnClickListener {

    private LayoutInflater inflater;

    public MemoListAdapter() {
      inflater = (LayoutInflater) getSystemService(MemoWidgetMainAct.LAYOUT_INFLATER_SERVICE);
    }

    public ArrayList<DatedItem> getItems() {
      return items;
    }

    @Override
    public int getCount() {
      return items.size();
    }

    @Override
    public Object getItem(int position) {
      // Returns null rather than throwing for a position that is no longer in range, for example a
      // stale button tag after a delete.
      return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
      // The position doubles as the id, so ids shift when an item is removed.
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      ViewHolder holder;
      if (convertView == null) {
        convertView = inflater.inflate(R.layout.widget_memo_main_list_item, parent, false);

        holder = new ViewHolder();
        holder.numberView = convertView.findViewById(R.id.numTv);
        holder.dateView = convertView.findViewById(R.id.dateTv);
        holder.contentView = convertView.findViewById(R.id.contentTv);

        holder.deleteButton = convertView.findViewById(R.id.deleteBtn);
        // The adapter is the one listener for every row's buttons and tells the rows apart by the
        // position stored in each button's tag.
        holder.deleteButton.setOnClickListener(this);
        holder.magnifyButton = convertView.findViewById(R.id.magnifyBtn);
        holder.magnifyButton.setOnClickListener(this);

        convertView.setTag(holder);
      }
      else {
        holder = (ViewHolder) convertView.getTag();
      }
      // recycled rows must point at their current position
      holder.deleteButton.setTag(position);
      holder.magnifyButton.setTag(position);

      DatedItem item = (DatedItem) getItem(position);
      if (item != null) {
        // Row numbers are shown from 1, while positions start at 0.
        holder.numberView.setText(String.valueOf(position + 1));

        String prefix = "";
        // Types other than memo and D-Day get no prefix.
        if (item.size == ddayType) {
          prefix = "(D) ";
        }
        else if (item.size == memoType) {
          prefix = "(M) ";
        }
        String name = prefix + item.name;
        holder.contentView.setText(name);

        holder.dateView.setText(item.label);
      }

      return convertView;
    }

    @Override
    public void onClick(View v) {
      // Buttons are told apart by view id, and the row is found through the Integer tag set in
      // getView.
      if (v.getId() == R.id.deleteBtn) {
        Object tag = v.getTag();
        if (tag != null && tag instanceof Integer) {
          int idx = (Integer) tag;
          DatedItem item = (DatedItem) getItem(idx);
          if (item != null) {
            confirmDelete(idx, item);
          }
        }
      }
      else if (v.getId() == R.id.magnifyBtn) {
        Object tag = v.getTag();
        if (tag != null && tag instanceof Integer) {
          int idx = (Integer) tag;
          DatedItem item = (DatedItem) getItem(idx);
          if (item != null) {
            copyItemText(item);
          }
        }
      }
    }

    /**
     * Captures position and item when the dialog opens, and removes by that position once the user
     * confirms.
     */
    private void confirmDelete(final int position, final DatedItem item) {
      String title = getString(R.string.confirm);
      String msg = getString(R.string.msg_delete_qustion) + "\n" + item.name;
      DialogHelper.showYesNoDialogSimple(MemoWidgetMainAct.this, title, msg, new TaskWithExtras<Boolean>() {
        @Override
        public void run(Boolean yes) {
          if (yes) {
            // The row is removed from the in-memory list first, so the list updates before the
            // stored data is cleared.
            items.remove(position);
            adapter.notifyDataSetChanged();

            SharedPreferences pref = getSharedPreferences("history", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            String key = String.valueOf(item.id);
            // Removing the key stops loadHistory from bringing the entry back on the next reload.
            editor.remove(key);
            editor.apply();

            MemoDao memoDao = new MemoDao(getApplicationContext());
            // The memo rows, the MemoPrefs entry and the history key are all cleared for the same
            // widget id.
            memoDao.removeMemoByWidgetId(item.id);
            MemoPrefs.clearWidget(MemoWidgetMainAct.this, item.id);
            WidgetSendData data = new WidgetSendData(key);
            // item.count picks which provider receives the update, and the removed key travels
            // inside WidgetSendData.
            sendWidgetUpdate(MemoWidgetMainAct.this, item.count, data);

            ToastUtil.showToastWithDuration(MemoWidgetMainAct.this, "Deleted", Toast.LENGTH_SHORT);
          }
        }
      });
    }

    /**
     * Shows the full name in a dialog; only the copy button acts, copying the name to the
     * clipboard, and cancel just closes the dialog.
     */
    private void copyItemText(final DatedItem item) {
      String title = getString(R.string.copy);
      String msg = item.name;
      DialogHelper
          .showTwoButtonDialog(MemoWidgetMainAct.this, title, msg, getString(R.string.copy),
              new Runnable() {
                @Override
                public void run() {
                  ClipboardHelper.copyText(item.name, MemoWidgetMainAct.this);
                }
              }, getString(R.string.cancel), new Runnable() {
                @Override
                public void run() {

                }
              });
    }
  }
}
