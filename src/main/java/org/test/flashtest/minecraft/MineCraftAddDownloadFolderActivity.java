/*
 * Lets the user review and extend the folders used as Minecraft download sources, and saves the
 * choices when Back is pressed. onCreate starts LoadFoldersTask, which fills the shared folders
 * list in the background and only then creates FolderAdapter, so the list view shows the loaded
 * entries. The list holds the Download folder and the "MCPE STORE" folder, each tied to its own
 * boolean preference, plus the extra paths saved in "pref_mine_download_folders". The add button
 * opens a folder picker and appends a new directory, and each row's toggle edits that entry's
 * enabled flag in memory. On Back, SaveFoldersTask writes the two flags and a "/##/"-joined string
 * of the enabled extra paths, then finishes the Activity.
 */
package org.test.flashtest.minecraft;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zippertools.R;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.browser.dialog.CmdBrowserDialog;
import org.test.flashtest.settings.AppSettings;
import org.test.flashtest.pref.PreferenceStore;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.FileUtils2;
import org.test.flashtest.util.ProgressDialogs;
import org.test.flashtest.util.StringUtils;
import com.renvanix.util.text.StringSplitter;

/**
 * 추가할 다운로드 폴더를 관리하는 Activity
 * 
 */
public class MineCraftAddDownloadFolderActivity extends Activity implements View.OnClickListener {
  /**
   * Kept so onDestroy can cancel a load that is still running.
   */
  private LoadFoldersTask loadTask;
  /**
   * Replaced on each Back press; any earlier save is cancelled before the new one starts.
   */
  private SaveFoldersTask saveTask;

  private Button addButton;
  private ListView folderList;
  private FolderAdapter adapter;
  /**
   * The single list shared by the load task, the add callback, the adapter and the save task. Its
   * order is the display order and also the order in which paths are saved.
   */
  private ArrayList<FolderItem> folders = new ArrayList<FolderItem>();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The theme is chosen before super.onCreate and before any view is created, because a theme
    // set after that point does not apply to views already inflated.
    if (AppSettings.getInstance().clickCount == 1) {
      setTheme(R.style.AppCompat_NoActionBar_Black900);
    }
    // Window features must be requested before content is set, so this comes ahead of
    // setContentView.
    requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
    super.onCreate(savedInstanceState);

    setContentView(R.layout.mine_craft_add_download_folder);
    addButton = (Button) findViewById(R.id.addBtn);
    folderList = (ListView) findViewById(R.id.downloadListview);
    addButton.setOnClickListener(this);

    loadTask = new LoadFoldersTask();
    loadTask.startTask(new Void[]{null});
  }
  
  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Cancels the load so that finishing it does not touch the views of a destroyed Activity.
    if (loadTask != null) {
      loadTask.cancelLoad();
    }
  }

  public void onClick(View v) {
    if (addButton == v) {
      // Opens a folder chooser that starts at primary external storage; the callback receives the
      // selected paths.
      CmdBrowserDialog.show(this, getString(R.string.fav_select_folder), Environment.getExternalStorageDirectory().getAbsolutePath(), 4, "", Environment.getExternalStorageDirectory(), false,
          new TaskWithExtras<String[]>() {
            @Override
            public void run(String[] selectedFiles) {
              // The callback is ignored when nothing was picked, when the first path is empty, or
              // when the Activity is already finishing.
              if (selectedFiles != null && selectedFiles.length >= 1 && !isFinishing() && StringUtils.isNotEmpty(selectedFiles[0])) {
                File file = new File(selectedFiles[0]);
                // Rejects paths that are missing or are not directories, and rejects the
                // minecraftWorlds folder itself, which is compared by FileUtils2.isSameFile rather
                // than by string.
                if (!file.exists() || !file.isDirectory() || (FileUtils2.isSameFile(new File(Environment.getExternalStorageDirectory(), "/games/com.mojang/minecraftWorlds"), file))) {
                  return;
                }
                // 리스트에 추가한다.
                boolean exist = false;
                // The duplicate check ignores case, so "/sdcard/Maps" is treated as the same
                // folder as "/sdcard/maps".
                for (Iterator<FolderItem> i = folders.iterator(); i.hasNext();) {
                  FolderItem dir = i.next();
                  if (dir.path.equalsIgnoreCase(file.getAbsolutePath())) {
                    exist = true;
                    break;
                  }
                }
                if (!exist) {
                  // Entries added by the user have no name or key, which is what makes saveFolders
                  // put them in the joined path string rather than in a flag preference.
                  FolderItem folder = new FolderItem(file.getAbsolutePath(), true, true);
                  folders.add(folder);
                  try {
                    // adapter is null until LoadFoldersTask finishes, so a failure here is logged
                    // rather than thrown.
                    adapter.notifyDataSetChanged();
                  } catch (Exception e) {
                    ErrorLogger.logError(e);
                  }
                }
              }
            }
          });
    }
  }
  
  @Override
  public void onBackPressed() {
    if (saveTask != null) {
      saveTask.cancelSave();
    }
    saveTask = new SaveFoldersTask();
    saveTask.startTask(new Void[]{null});
  }
  
  class FolderAdapter extends BaseAdapter implements View.OnClickListener {
    /**
     * When set, the next getCount clears it and notifies the list once.
     */
    private AtomicBoolean dirty = new AtomicBoolean(false);
    
    @Override
    public Object getItem(int position) {
      // Positions outside the list give null, which getView and the toggle handler both skip.
      return (position >= 0 && position < folders.size()) ? folders.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public int getCount() {
      if (dirty.get()) {
        dirty.set(false);
        notifyDataSetChanged();
      }
      return folders.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      View view;
      ViewHolder holder;
      // Row views are recycled: a new row is inflated only when none is given, and its child views
      // are cached in a ViewHolder stored as the row's tag.
      if (convertView == null) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        view = (ViewGroup) inflater.inflate(R.layout.mine_craft_add_download_folder_listrow, parent, false);
        holder = new ViewHolder();
        holder.nameLayout = (ViewGroup) view.findViewById(R.id.nameLayout);
        holder.nameText = (TextView) view.findViewById(R.id.nameTv);
        holder.pathText = (TextView) view.findViewById(R.id.pathTv);
        holder.useToggle = (ToggleButton) view.findViewById(R.id.useToggleBtn);
        view.setTag(holder);
      } else {
        view = (ViewGroup) convertView;
        holder = (ViewHolder) view.getTag();
      }

      FolderItem item = (FolderItem) getItem(position);
      if (item != null) {
        // Only the built-in folders have a name, so the name line is hidden for folders the user
        // added.
        if (StringUtils.isNotEmpty(item.name)) {
          holder.nameLayout.setVisibility(View.VISIBLE);
          holder.nameText.setText(item.name);
        } else {
          holder.nameLayout.setVisibility(View.GONE);
        }
        holder.pathText.setText(item.path);
        holder.useToggle.setChecked(item.enabled);
        // The adapter itself handles toggle clicks, and the tag is reset on every bind because a
        // recycled row may now show a different position.
        holder.useToggle.setOnClickListener(this);
        holder.useToggle.setTag(position);
      }
      return view;
    }
    
    public void onClick(View v) {
      int vid = v.getId();
      if (vid == R.id.useToggleBtn) {
        Object tag = v.getTag();
        if (! (v instanceof ToggleButton) || tag == null || ! (tag instanceof Integer)) {
          return;
        }
        
        FolderItem item = (FolderItem) getItem((Integer) tag);
        if (item != null) {
          // The change stays in memory; it is written only when SaveFoldersTask runs on Back.
          item.enabled = ((ToggleButton) v).isChecked();
        }
      }
    }
  }
  
  /**
   * One list row. name and key are set only for the built-in folders; key is the preference that
   * stores that folder's enabled flag.
   */
  class FolderItem {
    String name;
    String path;
    String key;
    boolean fixed;
    boolean enabled;
    FolderItem(String path, boolean fixed, boolean enabled){
      this.path = path;
      this.fixed = fixed;
      this.enabled = enabled;
    }
    FolderItem(String name, String path, String key, boolean fixed, boolean enabled){
      this.name = name;
      this.path = path;
      this.key = key;
      this.fixed = fixed;
      this.enabled = enabled;
    }
  }
  
  class ViewHolder {
    ViewGroup nameLayout;
    TextView nameText;
    TextView pathText;
    ToggleButton useToggle;
  }
  
  /**
   * Runs loadFolders in the background and then builds the adapter. finished, together with the
   * task's cancelled state, tells each step whether to go on.
   */
  class LoadFoldersTask extends CommonTask {
    private ProgressDialog progressDialog;
    private boolean finished = false;

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      // The dialog can be cancelled by the user; doing so stops the load and also closes the
      // Activity, because nothing has been shown yet.
      if (!isFinishing()) {
        MineCraftAddDownloadFolderActivity.this.setProgressBarIndeterminateVisibility(true);
        progressDialog = ProgressDialogs.showProgressDialog(MineCraftAddDownloadFolderActivity.this, "", getString(R.string.msg_wait_a_moment));
        progressDialog.setMessage(getString(R.string.msg_wait_a_moment));
        progressDialog.setIndeterminate(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          public void onCancel(DialogInterface dialog) {
            if (! isFinishing()) {
              cancelLoad();
              MineCraftAddDownloadFolderActivity.this.finish();
            }
          }
        });
      }
    }

    @Override
    protected Object doInBackground(Object[] params) {
      return loadFolders((Void[]) params);
    }

    @Override
    protected void onPostExecute(Object result) {
      onLoadDone((Void) result);
    }

    /**
     * Fills folders in a fixed order: Download first, then MCPE STORE, then the saved extra paths
     * with case-insensitive duplicates removed. The list is not shown yet because the adapter does
     * not exist until onLoadDone.
     */
    protected Void loadFolders(Void... params) {
      if (! isStopped()) {
        // Download 폴더 검색
        StringBuilder output = new StringBuilder();
        String downloadFolder = findDownloadFolder(output);
        if (StringUtils.isNotEmpty(downloadFolder)) {
          File temp = new File(downloadFolder);
          if (temp.isDirectory()) {
            // Defaults to true, so the folder is enabled unless a false value was saved before.
            boolean enabed = PreferenceStore.getBoolean3(MineCraftAddDownloadFolderActivity.this, "pref_mine_use_download_folder", true);
            String name = getString(R.string.startpage_download);
            FolderItem item = new FolderItem(name, temp.getAbsolutePath(), "pref_mine_use_download_folder", false, enabed);
            folders.add(item);
          }
        }
        
        // MCPE_STORE 폴더
        File foler = new File(Environment.getExternalStorageDirectory(), "MCPE STORE");
        if (foler.isDirectory() && foler.exists()) {
          boolean enabed = PreferenceStore.getBoolean3(MineCraftAddDownloadFolderActivity.this, "pref_mine_use_mcpestore_folder", true);
          String name = "MCPE Store";
          FolderItem item = new FolderItem(name, foler.getAbsolutePath(), "pref_mine_use_mcpestore_folder", false, enabed);
          folders.add(item);
        }
        
        if (! isStopped()) {
          // 다른 폴더를 읽어들여 추가
          String extralDownFolderString = PreferenceStore.getString2(MineCraftAddDownloadFolderActivity.this, "pref_mine_download_folders", "");
          if (StringUtils.isNotEmpty(extralDownFolderString)) {
            final String split = "/##/";
            // For example, "/sdcard/a/##//sdcard/b" yields "/sdcard/a" and "/sdcard/b".
            StringSplitter spliter = new StringSplitter(extralDownFolderString, split);
            while (spliter.hasNext()) {
              final String path = spliter.next();
              if (StringUtils.isNotEmpty(path)) {
                File file = new File(path);
                // Saved paths that are no longer directories are skipped; because a save writes
                // only what is in the list, they also drop out of the preference on the next save.
                if (!file.isDirectory() || (!file.exists())) {
                  continue;
                }
                // 리스트에 추가한다.
                boolean exist = false;
                for (final FolderItem dir : folders) {
                  if (dir.path.equalsIgnoreCase(file.getAbsolutePath())) {
                    exist = true;
                    break;
                  }
                }
                if (!exist) {
                  // Reloaded extras start enabled, matching saveFolders, which stores only enabled
                  // extra paths; an extra that was disabled is therefore not kept across a save.
                  FolderItem folder = new FolderItem(file.getAbsolutePath(), true, true);
                  folders.add(folder);
                }
              }
            }
          }
        }
      }
      return null;
    }
    
    /**
     * Runs on the UI thread after the list is filled; the adapter is created only here, and only
     * if the load was not stopped.
     */
    protected void onLoadDone(Void result) {
      super.onPostExecute(result);
      if (!isFinishing()) {
        if (progressDialog != null) {
          progressDialog.dismiss();
        }
        if (!isStopped()) {
          // update list
          adapter = new FolderAdapter();
          folderList.setAdapter(adapter);
          
          MineCraftAddDownloadFolderActivity.this.setProgressBarIndeterminateVisibility(false);
          // Marking the task finished makes a later cancelLoad from onDestroy do nothing.
          finished = true;
        }
      }
    }
    
    /**
     * The finished check makes repeated calls do nothing. cancel(false) does not interrupt the
     * background work; instead the isStopped checks skip the remaining steps, and onLoadDone
     * leaves the list unset.
     */
    public void cancelLoad() {
      if (!finished) {
        MineCraftAddDownloadFolderActivity.this.setProgressBarIndeterminateVisibility(false);
        if (progressDialog != null) {
          progressDialog.dismiss();
        }
        finished = true;
        cancel(false);
      }
    }
    
    private boolean isStopped() {
      return finished || isCancelled();
    }
    
    /**
     * Returns the Download folder path, or "" when storage is not mounted or no folder is found.
     * It tries the FileUtils2 public directory first, then the three fixed casings under external
     * storage, then a single child whose lowercased name is "download". A message explaining the
     * failure is appended to output.
     */
    private String findDownloadFolder(StringBuilder output) {
      String downloadFolder = "";
      String state = Environment.getExternalStorageState();
      if (!Environment.MEDIA_MOUNTED.equals(state)) {
        output.append(getString(R.string.error_sdcard));
        return downloadFolder;
      }
      
      // Before Froyo the DIRECTORY_DOWNLOADS constant is not available, so the literal "Download"
      // is passed instead.
      downloadFolder = FileUtils2.getPublicDirectoryPath(
          (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) ? Environment.DIRECTORY_DOWNLOADS : "Download", "");
      if (TextUtils.isEmpty(downloadFolder)) {
        // check folder name
        String[] folderNames = {"download", "Download", "DOWNLOAD"};
        String checkPath = "";
        boolean suc = false;
        for (int i = 0; i < folderNames.length; i++) {
          checkPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + folderNames[i];
          File dfile = new File(checkPath);
          if (dfile.exists()) {
            downloadFolder = checkPath;
            suc = true;
            break;
          }
        }

        if (!suc) {
          File sdcard = Environment.getExternalStorageDirectory();
          FilenameFilter filter = new FilenameFilter() {
            public boolean accept(File dir, String name) {
              return name.toLowerCase().equals("download");
            }
          };
          File[] files = sdcard.listFiles(filter);
          // The lookup is used only when exactly one child matches, so there is no ambiguity about
          // which folder to pick.
          if (files != null && files.length == 1) {
            return files[0].getAbsolutePath();
          }

          checkPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + folderNames[0];
          output.append(String.format(getString(R.string.msg_noexist_folder), checkPath));
        }
      }
      return downloadFolder;
    }
  }
  
  /**
   * Saves the list and then finishes the Activity. Its dialog cannot be cancelled, so it stops
   * only when cancelSave is called from a second Back press.
   */
  class SaveFoldersTask extends CommonTask {
    private ProgressDialog progressDialog;
    private boolean finished = false;

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      if (!isFinishing()) {
        MineCraftAddDownloadFolderActivity.this.setProgressBarIndeterminateVisibility(true);
        progressDialog = ProgressDialogs.showProgressDialog(MineCraftAddDownloadFolderActivity.this, "", getString(R.string.msg_wait_a_moment));
        progressDialog.setMessage(getString(R.string.msg_wait_a_moment));
        progressDialog.setIndeterminate(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          public void onCancel(DialogInterface dialog) {
            if (! isFinishing()) {
              cancelSave();
            }
          }
        });
      }
    }

    @Override
    protected Object doInBackground(Object[] params) {
      return saveFolders((Void[]) params);
    }

    @Override
    protected void onPostExecute(Object result) {
      onSaveDone((Void) result);
    }
    
    /**
     * Built-in entries write their own flag, and only enabled extra entries are joined with
     * "/##/". For example, Download disabled plus extras "/sdcard/a" (on), "/sdcard/b" (off) and
     * "/sdcard/c" (on) stores false and "/sdcard/a/##//sdcard/c". With an empty list, nothing is
     * written.
     */
    protected Void saveFolders(Void... params) {
      if (! isStopped() && ! isFinishing() && folders.size() > 0) {
        StringBuilder files = new StringBuilder();
        final String split = "/##/";
        for (int i = 0; i < folders.size(); i++) {
          FolderItem item = folders.get(i);
          if (StringUtils.isNotEmpty(item.key)) {
            if (item.key.equals("pref_mine_use_download_folder")) {
              PreferenceStore.setBoolean(MineCraftAddDownloadFolderActivity.this, "pref_mine_use_download_folder", item.enabled);
            }
            if (item.key.equals("pref_mine_use_mcpestore_folder")) {
              PreferenceStore.setBoolean(MineCraftAddDownloadFolderActivity.this, "pref_mine_use_mcpestore_folder", item.enabled);
            }
          } else if (item.enabled) {
            // The separator goes only between paths, so the string has no leading or trailing
            // "/##/".
            if (files.length() > 0) {
              files.append(split);
            }
            files.append(item.path);
          }
        }
        if (files.length() >= 0) {
          PreferenceStore.setString(MineCraftAddDownloadFolderActivity.this, "pref_mine_download_folders", files.toString());
        }
      }
      return null;
    }
    
    protected void onSaveDone(Void result) {
      super.onPostExecute(result);
      if (!isFinishing()) {
        if (progressDialog != null) {
          progressDialog.dismiss();
        }
        // A save that was cancelled leaves the Activity open; only a save that completes closes
        // it.
        if (!isStopped()) {
          MineCraftAddDownloadFolderActivity.this.setProgressBarIndeterminateVisibility(false);
          finished = true;
          MineCraftAddDownloadFolderActivity.this.finish();
        }
      }
    }
    
    /**
     * Called on the previous task when Back is pressed again; it marks the task stopped so that
     * its onSaveDone does not finish the Activity.
     */
    public void cancelSave() {
      if (!finished) {
        MineCraftAddDownloadFolderActivity.this.setProgressBarIndeterminateVisibility(false);
        finished = true;
        cancel(false);
      }
    }
    
    private boolean isStopped() {
      return finished || isCancelled();
    }
  }
}
