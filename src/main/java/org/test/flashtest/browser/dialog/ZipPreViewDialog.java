/*
 * Shows a zip archive one folder level at a time, lets the user check files, and extracts the
 * checked files (or one tapped file) into a target folder. onCreate opens the ZipFile, registers a
 * media receiver and calls navigateTo(""), which swaps in a fresh ZipEntryAdapter and starts a
 * ListLoadTask that fills it in the background. An ExtractTask reads the chosen entries from the
 * same openZipFile, writes each to a path from resolveTargetFile, and drives two progress bars.
 * onStop flags both tasks to stop, then closes the archive and unregisters the receiver.
 */
package org.test.flashtest.browser.dialog;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.dalvero.zippertools.R;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.browser.dialog.entries.ZipEntryInfo;
import org.test.flashtest.customview.roundcorner.RoundCornerAppCompatDialog;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.ThemeUtils;
import org.test.flashtest.util.ToastUtil;

/**
 * 압축 파일 미리보기 dialog
 */
@Deprecated
public class ZipPreViewDialog extends RoundCornerAppCompatDialog implements DialogInterface.OnCancelListener, View.OnClickListener {

  /**
   * Kept apart from the dialog's own context and used for resources, helper dialogs, receiver
   * registration and the Activity-finishing check in MediaReceiver.
   */
  private Context context;
  /** dialog close 시 호출되는 callback */
  private TaskWithExtras<Boolean> resultCallback;
  private LayoutInflater inflater;
  /** zip */
  private ZipFile openZipFile;
  /**
   * Replaced on every navigateTo; each listener reads whichever adapter is current, so selections
   * belong only to the folder on screen.
   */
  private ZipEntryAdapter fileAdapter;

  private ListView listView;
  private TextView emptyView;
  private TextView headerText;
  private TextView unzipFolderText;
  private Button unzipFolderButton;
  private boolean lightTheme;

  private BitmapDrawable folderIcon;
  private BitmapDrawable fileIcon;

  private Button okButton;
  private Button cancelButton;
  private ImageButton selectAllButton;
  private ImageButton unselectButton;
  private ViewGroup listLoadingLayout;
  private ViewGroup extractProgressContainer;
  private ViewGroup progressBackView;
  private TextView infoText1;
  private ProgressBar progressBar1;
  private TextView infoText2;
  private ProgressBar progressBar2;


  /**
   * Non-null only between registration at the end of onCreate and unregistration in onStop; stays
   * null when the archive fails to open.
   */
  private MediaReceiver mediaReceiver;
  /** 압축 해체 대상 파일 */
  private File zipFile;
  /** 압축 해체되는 파일이 저장될 위치.. */
  private File unzipFolder;
  /**
   * Used only to preselect the first spinner entry whose text contains it.
   */
  private String charset;
  private ArrayList<ZipEntry> zipEntries;
  /**
   * At most one extraction is tracked; starting a new one stops the previous task first.
   */
  private ExtractTask extractTask;
  /** 압축 파일 풀기에 사용항 buffer의 크기 */
  private int bufferSize;

  private TextView charsetText;
  private Spinner charsetSpinner;

  /** 지정한 path의 천장 파일과 폴더를 가져옴.... 상하단 폴더 경로 포함..
   */
  private class ListLoadTask extends CommonTask {
    /**
     * The loader is bound to one adapter for its lifetime, so a late-finishing loader only touches
     * an adapter that navigateTo has already reset.
     */
    ListView listView;
    ZipEntryAdapter adapter;

    public ListLoadTask(ListView listView, ZipEntryAdapter adapter) {
      this.listView = listView;
      this.adapter = adapter;
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      // The loading panel stays visible until finishLoading hides it, whether the scan succeeded,
      // failed or was stopped.
      listLoadingLayout.setVisibility(View.VISIBLE);
    }

    @Override
    protected Object doInBackground(Object[] params) {
      return loadEntries((Void[]) params);
    }

    /**
     * Scans every entry of the shared archive and keeps only direct children of
     * adapter.currentPath, splitting them into folders and files. At the root, a name is kept if
     * it has no separator ("b.txt") or its only separator is the last character ("a/"); "a/c.txt"
     * is dropped.
     */
    protected Void loadEntries(Void... params) {
      ArrayList<ZipEntryInfo> folders = new ArrayList<>();
      ArrayList<ZipEntryInfo> files = new ArrayList<>();
      try {
        try {
          String prePath = adapter.currentPath;
          Enumeration<? extends ZipEntry> entries = openZipFile.entries();
          int cnt = 0;
          while (entries.hasMoreElements() && !adapter.stopped) {
            ZipEntry entry = entries.nextElement();
            // Backslashes are turned into '/' so names written with either separator compare the
            // same against File.separator, which is '/' on Android.
            String path = entry.getName().replace('\\', '/');
            if (prePath.length() == 0) {//root
              if (
                (path.indexOf(File.separator, 0) == path.length() - 1 || path.lastIndexOf(File.separator) == -1)
                  &&
                  !prePath.equals(path)) {
                if (entry.isDirectory()) {
                  folders.add(new ZipEntryInfo(entry, prePath));
                } else {
                  files.add(new ZipEntryInfo(entry, prePath));
                }
              }
            } else {
              // Example with currentPath "a": prePath becomes "a/", start = 2. "a/b.txt" has its
              // last '/' at 1 = start-1, kept; "a/d/" has its next '/' at 3 = length-1, kept;
              // "a/d/e.txt" fails both tests, dropped; "a/" equals prePath, excluded.
              if (!prePath.endsWith(File.separator)) {
                prePath = prePath + File.separator;
              }
              int start = prePath.length();
              if (path.startsWith(prePath)) {
                if (
                  (path.indexOf(File.separator, start) == path.length() - 1 || path.lastIndexOf(File.separator) == start - 1)
                    &&
                    !prePath.equals(path)) {
                  if (entry.isDirectory()) {
                    folders.add(new ZipEntryInfo(entry, prePath));
                  } else {
                    files.add(new ZipEntryInfo(entry, prePath));
                  }
                }
              }
            }
            cnt++;
          }

          // Folders are listed before files; within each group archive order is kept.
          for (int i = 0; i < folders.size(); i++) {
            adapter.allItems.add(folders.get(i));
          }
          for (int i = 0; i < files.size(); i++) {
            adapter.allItems.add(files.get(i));
          }

          // prePath here has its trailing separator, so for "a/d/" the parent is "a" and for "a/"
          // it is "", which navigates back to the root.
          if (prePath.length() > 0) {
            String path = parentPath(prePath);
            ZipEntryInfo parentEntry = new ZipEntryInfo(true, "..", path);
            // The ".." row goes to index 0, which is where onKeyDown looks for it when Back is
            // pressed.
            adapter.allItems.add(0, parentEntry);
          }
        } catch (Exception e) {
          ErrorLogger.logException(e);
          return null;
        }

        // A reset during the scan cancels the task so finishLoading does not publish the
        // half-built list.
        if (adapter.stopped) {
          this.cancel(true);
        }
      } catch (Exception e) {
        // Marking the adapter stopped makes finishLoading skip publishing anything.
        adapter.stopped = true;
        ErrorLogger.logException(e);
      }
      return null;
    }

    /** get parent path.. This parent is parent folder located in zip file.. */
    private String parentPath(String path) {
      if (path.endsWith(File.separator)) {
        path = path.substring(0, path.length() - 1);
      }
      int endIdx = path.lastIndexOf(File.separator);
      if (endIdx == -1 || endIdx == path.length() - 1) {
        return "";
      }
      return path.substring(0, endIdx);
    }

    /**
     * Runs after the background scan; re-enables the select buttons that navigateTo disabled and
     * copies allItems into visibleItems only when neither a reset nor a cancel happened.
     */
    protected void finishLoading(Void result) {
      listLoadingLayout.setVisibility(View.GONE);
      selectAllButton.setClickable(true);
      unselectButton.setClickable(true);
      if (!adapter.stopped && !isCancelled()) {
        adapter.visibleItems.addAll(adapter.allItems);
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
      }
    }

    @Override
    protected void onPostExecute(Object result) {
      finishLoading((Void) result);
    }

    @Override
    protected void onCancelled() {
      super.onCancelled();
    }
  }


  private class ZipEntryAdapter extends BaseAdapter implements View.OnClickListener {

    /**
     * The folder this adapter lists, "" meaning the archive root.
     */
    String currentPath;
    private ArrayList<ZipEntryInfo> visibleItems;
    /**
     * Filled by ListLoadTask off the UI thread; only visibleItems drives the list, and it is
     * filled from this list in finishLoading.
     */
    protected ArrayList<ZipEntryInfo> allItems;

    /**
     * These view fields are reassigned on every getView call and only ever hold the views of the
     * row bound last.
     */
    private CheckBox checkBox;
    private ImageView fileIcon;
    private TextView sizeText, nameText, infoText;
    /**
     * Shared with ListLoadTask: reset sets it so the scan loop exits and the loaded list is not
     * published.
     */
    protected boolean stopped;

    public ZipEntryAdapter(String path) {
      currentPath = path;
      visibleItems = new ArrayList<ZipEntryInfo>(150);
      allItems = new ArrayList<ZipEntryInfo>(150);
    }

    @Override
    public int getCount() {
      return visibleItems.size();
    }

    @Override
    public Object getItem(int position) {
      if (position >= 0 && position < visibleItems.size()) {
        return visibleItems.get(position);
      }
      return null;
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    /**
     * Reuses convertView when given. Files get a checkbox tagged with the row position so onClick
     * can find the item; folders hide the checkbox, so they cannot be checked from the list.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      View v = convertView;
      if (v == null) {
        v = (ViewGroup) inflater.inflate(R.layout.zipfile_browser_item, parent, false);
      }
      ZipEntryInfo item = (ZipEntryInfo) getItem(position);
      if (item != null) {
        fileIcon = v.findViewById(R.id.file_icon);
        sizeText = v.findViewById(R.id.file_size);
        nameText = v.findViewById(R.id.file_name);
        infoText = v.findViewById(R.id.file_info);
        checkBox = v.findViewById(R.id.file_selchk);
        nameText.setText(item.relativePath);
        if (!item.directory) {
          sizeText.setText(String.valueOf(item.size));
          sizeText.setVisibility(View.VISIBLE);
          infoText.setText(item.date);
          infoText.setVisibility(View.VISIBLE);
          fileIcon.setImageDrawable(ZipPreViewDialog.this.fileIcon);
          checkBox.setVisibility(View.VISIBLE);
          checkBox.setChecked(item.checked);
          checkBox.setTag(position);
          checkBox.setOnClickListener(this);
        } else {
          sizeText.setVisibility(View.INVISIBLE);
          infoText.setText(item.date);
          infoText.setVisibility(View.VISIBLE);
          fileIcon.setImageDrawable(folderIcon);
          checkBox.setVisibility(View.GONE);
        }
      }
      return v;
    }

    /**
     * Unchecks only visible items; entries not yet published are not touched.
     */
    public void clearSelection() {
      for (ZipEntryInfo item : visibleItems) {
        item.checked = false;
      }
      notifyDataSetChanged();
    }

    /**
     * Every directory entry, ".." included, is skipped, so only files become checked.
     */
    public void selectAll() {
      for (ZipEntryInfo item : visibleItems) {
        if ((item.directory && ("..".equals(item.entryName) || ".".equals(item.entryName))) || item.directory) {
          continue;
        }
        item.checked = true;
      }
      notifyDataSetChanged();
    }

    /**
     * Used before an adapter is abandoned: setting stopped halts any loader still filling it, and
     * clear empties both lists so the old rows disappear.
     */
    public void reset(boolean clear) {
      stopped = true;
      if (clear) {
        visibleItems.clear();
        allItems.clear();
      }
    }

    /**
     * Copies the checkbox state into the item at the tagged position; because the state lives on
     * the item, it survives row recycling.
     */
    @Override
    public void onClick(View v) {
      int id = v.getId();
      if (id == R.id.file_selchk) {
        Integer position = (Integer) v.getTag();
        if (position != null) {
          ZipEntryInfo item = (ZipEntryInfo) getItem(position);
          if (item != null) {
            item.checked = ((CheckBox) v).isChecked();
          }
        }
      }
    }
  }

  private class ExtractTask extends CommonTask {

    /**
     * Written on the background thread and read by updateProgress on the UI thread; per-entry
     * bytes are in currentDone/currentTotal, entry counts in doneCount/totalCount.
     */
    long startTime;
    long doneCount, totalCount;
    long currentDone, currentTotal;
    String currentName, totalLabel;
    /**
     * Set by stop() and checked between entries and between read blocks, since cancel(false) does
     * not interrupt a running read.
     */
    private boolean cancelled = false;
    private boolean running = false;
    private boolean singleFile = false;
    private ArrayList<ZipEntryInfo> items;
    private File firstFile;

    private byte[] buffer = null;

    /**
     * running is true from construction, so isRunning reports true even before the task has
     * started.
     */
    public ExtractTask(boolean singleFile) {
      this.singleFile = singleFile;
      running = true;
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      startTime = System.currentTimeMillis();
      // The read loop always asks for bufferSize bytes into this array, so its length must equal
      // bufferSize.
      buffer = new byte[bufferSize];

      extractProgressContainer.setVisibility(View.VISIBLE);
      currentName = "";
      totalLabel = "";
      infoText1.setText("");
      infoText2.setText("");
      progressBar1.setMax(100);
      progressBar2.setMax(100);
      progressBar1.setProgress(0);
      progressBar2.setProgress(0);
    }

    @Override
    protected Object doInBackground(Object[] params) {
      return extractAll((Void[]) params);
    }

    @Override
    protected void onProgressUpdate(Object[] values) {
      updateProgress((Long[]) values);
    }

    /**
     * The published values are ignored; the fields are read directly. Example: 250 of 1000 bytes
     * sets bar 1 to 25 and shows "name (25)%"; entry 2 of 5 sets bar 2 to 40 and shows "Total
     * (2/5)". An unknown entry size (ZipEntry.getSize returns -1) leaves bar 1 unchanged and its
     * text empty.
     */
    protected void updateProgress(Long... values) {
      super.onProgressUpdate(values);
      String text1 = "";
      if (currentTotal > 0) {
        double percentage = (double) currentDone / (double) currentTotal * 100.0;
        progressBar1.setProgress((int) percentage);
        text1 = String.format("%s (%d)%%", currentName, (int) percentage);
      }
      infoText1.setText(text1);

      String text2 = "";
      if (totalCount > 0) {
        double percentage = (double) doneCount / (double) totalCount * 100.0;
        progressBar2.setProgress((int) percentage);
        text2 = String.format("%s (%d/%d)", totalLabel, doneCount, totalCount);
      }
      infoText2.setText(text2);
    }

    /**
     * Extracts the items one by one, publishing progress before and after each entry. doneCount is
     * raised before the entry is written, so the first entry shows 1/N while in progress. Failures
     * are only logged and the loop moves on.
     */
    protected Long extractAll(Void... params) {
      if (cancelled) {
        return 0L;
      }
      Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

      if (items != null) {
        totalCount = items.size();
        doneCount = 0;
        totalLabel = "Total";
        for (int i = 0; i < items.size(); i++) {
          if (cancelled) {
            break;
          }

          ZipEntryInfo entryInfo = items.get(i);

          doneCount++;
          currentName = entryInfo.relativePath;
          currentTotal = entryInfo.zipEntry.getSize();
          currentDone = 0;
          publishProgress(new Long[]{currentTotal, currentDone, totalCount, doneCount});

          File tFile = extractEntry(entryInfo.zipEntry, entryInfo.relativePath);

          publishProgress(new Long[]{currentTotal, currentDone, totalCount, doneCount});

          // For a single-file run the first extracted file is remembered for finishExtraction.
          if (i == 0 && singleFile) {
            firstFile = tFile;
          }
        }

        // The item list is emptied once the run is over, so the list passed to setItems cannot be
        // reused.
        items.clear();
      }
      return 0L;
    }

    /**
     * Streams one entry to its target file and returns that file, or null when the name is
     * rejected by resolveTargetFile. A non-null result can still hold only part of the data if a
     * read failed or cancel arrived mid-entry.
     */
    protected File extractEntry(ZipEntry zipEntry, String name) {
      FileOutputStream fos = null;
      BufferedInputStream in = null;
      File dstFile = null;
      try {
        in = new BufferedInputStream(openZipFile.getInputStream(zipEntry), bufferSize);
        // The input stream is already open when the name is checked, so a rejected name goes
        // through the catch block, which closes it.
        dstFile = resolveTargetFile(name);
        if (dstFile == null) {
          throw new IOException("Invalid entry name: " + name);
        }
        fos = new FileOutputStream(dstFile);
        int count;
        int i = 0;
        while ((count = in.read(buffer, 0, bufferSize)) != -1) {
          // The block already read when cancel is seen is not written.
          if (cancelled) {
            break;
          }
          fos.write(buffer, 0, count);
          currentDone += count;
          // progress is published on every fourth written block
          if (i >= 3) {
            publishProgress(new Long[]{currentTotal, currentDone, totalCount, doneCount});
            i = 0;
          } else {
            i++;
          }
        }
        // On the normal path both streams are closed here; on an IOException the catch closes
        // whichever were opened.
        fos.flush();

        in.close();
        fos.close();
      } catch (IOException e) {
        ErrorLogger.logException(e);
        if (in != null) {
          try {
            in.close();
          } catch (IOException e1) {
            ErrorLogger.logException(e1);
          }
        }
        if (fos != null) {
          try {
            fos.close();
          } catch (IOException e1) {
            ErrorLogger.logException(e1);
          }
        }
      }
      return dstFile;
    }

    /**
     * Hides the progress panel, frees the buffer and clears running before the cancel check, so
     * isRunning is false however the task ended. After a finished multi-file run the checkmarks of
     * the visible folder are cleared.
     */
    protected void finishExtraction(Long result) {
      super.onPostExecute(result);
      extractProgressContainer.setVisibility(View.GONE);
      buffer = null;
      running = false;
      if (isCancelled() || cancelled) {
        return;
      }
      ErrorLogger.log("Zip", "consumed time: " + (System.currentTimeMillis() - startTime) / 1000L);
      if (singleFile && firstFile != null && firstFile.exists() && firstFile.isFile()) {
      } else if (!singleFile) {
        fileAdapter.clearSelection();
      }
    }

    @Override
    protected void onPostExecute(Object result) {
      finishExtraction((Long) result);
    }

    /**
     * Repeats the cleanup of finishExtraction so the panel hides and isRunning turns false when
     * the task ends by cancellation.
     */
    @Override
    protected void onCancelled() {
      super.onCancelled();
      extractProgressContainer.setVisibility(View.GONE);
      running = false;
      buffer = null;
    }

    public void setItems(ArrayList<ZipEntryInfo> items) {
      this.items = items;
    }

    /**
     * The own flag is set first so the background loops stop at their next check; cancel(false)
     * only marks the task.
     */
    public void stop() {
      cancelled = true;
      cancel(false);
    }

    public boolean isRunning() {
      return running;
    }
  }


  /**
   * Closes the dialog when storage is ejected, removed, unmounted or shared, then calls the result
   * callback with null.
   */
  private class MediaReceiver extends BroadcastReceiver {
    public IntentFilter createMediaFilter() {
      IntentFilter f = new IntentFilter();
      f.addAction(Intent.ACTION_MEDIA_EJECT);
      f.addAction(Intent.ACTION_MEDIA_REMOVED);
      f.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
      f.addAction(Intent.ACTION_MEDIA_SHARED);
      // Media broadcasts carry a file: URI of the mount point, so without this scheme the filter
      // would match none of them.
      f.addDataScheme("file");
      return f;
    }

    @Override
    public void onReceive(Context receiverContext, Intent intent) {
      ErrorLogger.log("ZipPreViewDialog", "Received MEDIA event: " + intent);
      // Acts only while the dialog is showing and the host Activity is not finishing; the callback
      // runs even if dismiss throws.
      if (ZipPreViewDialog.this.isShowing()) {
        if (context != null && context instanceof Activity) {
          if (((Activity) context).isFinishing()) {
            return;
          }
        }
        try {
          dismiss();
        } catch (Exception e) {
          ErrorLogger.logException(e);
        }
        resultCallback.run(null);
      }
    }
  }

  /**
   * Depends on every constructor field being set. Views and listeners are wired first, then the
   * archive is opened; if that fails the dialog reports false and closes before the receiver is
   * registered, so onStop later finds mediaReceiver null.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    lightTheme = ThemeUtils.isLightTheme(context);
    setContentView(R.layout.zipfile_browser_dialog);
    inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    folderIcon = (BitmapDrawable) context.getResources().getDrawable(R.drawable.folder_basic);
    fileIcon = (BitmapDrawable) context.getResources().getDrawable(R.drawable.file_unknow_icon);
    listView = (ListView) findViewById(R.id.listview);
    emptyView = (TextView) findViewById(R.id.emptyView);
    listView.setEmptyView(emptyView);
    headerText = (TextView) findViewById(R.id.headerText);
    unzipFolderText = (TextView) findViewById(R.id.unzipFolderTv);
    unzipFolderButton = (Button) findViewById(R.id.unzipFolderBtn);
    listLoadingLayout = (ViewGroup) findViewById(R.id.progressLayout);
    listLoadingLayout.setVisibility(View.GONE);

    extractProgressContainer = (ViewGroup) findViewById(R.id.progressContainer);
    extractProgressContainer.setVisibility(View.GONE);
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
    try {
      // The progress overlay gets the theme's window background color so it matches the dialog
      // behind it.
      TypedValue windowBackground = new TypedValue();
      if (context.getTheme().resolveAttribute(android.R.attr.windowBackground, windowBackground, true)) {
        int color = windowBackground.data;
        progressBackView.setBackgroundColor(color);
      }
    } catch (Exception e) {
      ErrorLogger.logException(e);
    }
    ArrayList<String> list = new ArrayList<String>();
    ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, list);
    spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    List<String> elementList = Arrays.asList(context.getResources().getStringArray(R.array.ftpencoding));
    list.addAll(elementList);
    charsetSpinner.setAdapter(spinnerAdapter);

    //Find encoding and select that
    int selIdx = 0;
    // Example: with charset "UTF-8" the first array entry containing "UTF-8" is chosen; with no
    // match index 0 stays selected.
    for (int i = 0; i < elementList.size(); i++) {
      if (elementList.get(i).contains(charset)) {
        selIdx = i;
        break;
      }
    }

    charsetSpinner.setSelection(selIdx);

    unzipFolderText.setText(unzipFolder.getAbsolutePath());

    // This placeholder adapter is replaced right away by navigateTo("") at the end of onCreate.
    fileAdapter = new ZipEntryAdapter("");
    listView.setAdapter(fileAdapter);
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // ".." rows go to their parent path and other folders to their entryName; tapping a file
        // asks to extract it and then runs a single-file extraction.
        if (fileAdapter.getCount() > 0) {
          final ZipEntryInfo info = (ZipEntryInfo) fileAdapter.getItem(position);
          if (info != null && info.directory) {
            if ("..".equals(info.entryName)) {
              navigateTo(info.basePath);
            } else {
              navigateTo(info.entryName);
            }
          } else {
            String confMessage = context.getString(R.string.extract_and_run) + "\n(" + String.format(context.getString(R.string.unzipped_folder_is), unzipFolder.getAbsolutePath()) + ")";
            DialogHelper.showYesNoDialogSimple(context, context.getString(R.string.confirm), confMessage, new TaskWithExtras<Boolean>() {
              @Override
              public void run(Boolean confirm) {
                // A null answer is treated as "no".
                if (confirm != null && confirm) {
                  if (extractTask != null) {
                    extractTask.stop();
                    extractTask = null;
                  }
                  ArrayList<ZipEntryInfo> items = new ArrayList<ZipEntryInfo>();
                  items.add(info);
                  extractTask = new ExtractTask(true);
                  extractTask.setItems(items);
                  // The array's runtime type is Void[], which lets doInBackground cast its
                  // Object[] parameter back to Void[].
                  extractTask.startTask(new Void[]{null});
                }
              }
            });
          }
        }
      }
    });

    if (lightTheme) {
      selectAllButton.setImageResource(R.drawable.selectall_48_black);
      unselectButton.setImageResource(R.drawable.deselect_48_black);
    }

    okButton.setOnClickListener(this);
    cancelButton.setOnClickListener(this);
    selectAllButton.setOnClickListener(this);
    unselectButton.setOnClickListener(this);
    unzipFolderButton.setOnClickListener(this);

    try {
      // Opened after the listeners are set and before navigateTo, because the list loader reads
      // from openZipFile.
      openZipFile = new ZipFile(zipFile);
    } catch (Exception e) {
      String errMsg = e.getMessage();
      if (errMsg != null && errMsg.length() > 0) {
        ToastUtil.showToastWithDuration(context, e.getMessage(), Toast.LENGTH_SHORT);
      }
      resultCallback.run(false);
      dismiss();
      return;
    }

    mediaReceiver = new MediaReceiver();
    context.registerReceiver(mediaReceiver, mediaReceiver.createMediaFilter());

    this.setOnCancelListener(this);

    navigateTo("");
  }

  /**
   * Extraction and listing both read openZipFile, so both are flagged to stop before it is closed;
   * neither flag waits for the background thread to finish.
   */
  @Override
  protected void onStop() {
    super.onStop();
    if (extractTask != null) {
      extractTask.stop();
      extractTask = null;
    }
    if (fileAdapter != null) {
      fileAdapter.reset(true);
    }
    if (openZipFile != null) {
      try {
        openZipFile.close();
      } catch (IOException e) {
        ErrorLogger.logException(e);
      }
    }
    if (zipEntries != null) {
      zipEntries.clear();
    }
    if (mediaReceiver != null) {
      context.unregisterReceiver(mediaReceiver);
      mediaReceiver = null;
    }
  }

  /**
   * Cancelling (Back or outside touch) reports null, unlike the Cancel button and an open failure,
   * which report false.
   */
  @Override
  public void onCancel(DialogInterface dialog) {
    if (fileAdapter != null) {
      fileAdapter.reset(true);
    }
    resultCallback.run(null);
  }

  /**
   * OK needs at least one checked visible item, otherwise a notice is shown. The checked items are
   * collected again inside the confirmation callback, so changes made while the question was open
   * still count.
   */
  @Override
  public void onClick(View v) {
    if (okButton == v) {
      if (fileAdapter != null && fileAdapter.getCount() != 0) {
        boolean sel = false;
        for (int i = 0; i < fileAdapter.getCount(); i++) {
          ZipEntryInfo item = (ZipEntryInfo) fileAdapter.getItem(i);
          if (item.checked) {
            sel = true;
            break;
          }
        }
        if (!sel) {
          DialogHelper.showConfirmDialogRes(context, R.string.notice, R.string.no_selected_file, new TaskWithExtras<Boolean>() {
            @Override
            public void run(Boolean confirm) {
            }
          });
          return;
        }
        String confMessage = context.getString(R.string.want_to_extract_checked_file) + "\n(" + String.format(context.getString(R.string.unzipped_folder_is), unzipFolder.getAbsolutePath()) + ")";
        DialogHelper.showYesNoDialogSimple(context, context.getString(R.string.confirm), confMessage, new TaskWithExtras<Boolean>() {
          @Override
          public void run(Boolean confirm) {
            if (confirm != null && confirm) {
              if (extractTask != null) {
                extractTask.stop();
                extractTask = null;
              }
              ArrayList<ZipEntryInfo> items = new ArrayList<ZipEntryInfo>();
              for (int i = 0; i < fileAdapter.getCount(); i++) {
                ZipEntryInfo item = (ZipEntryInfo) fileAdapter.getItem(i);
                if (item.checked) {
                  items.add(item);
                }
              }
              if (items.size() > 0) {
                extractTask = new ExtractTask(false);
                extractTask.setItems(items);
                extractTask.startTask(new Void[]{null});
              }
            }
          }
        });
      }
    } else if (cancelButton == v) {
      resultCallback.run(false);
      dismiss();
    } else if (selectAllButton == v) {
      if (fileAdapter != null) {
        fileAdapter.selectAll();
      }
    } else if (unselectButton == v) {
      if (fileAdapter != null) {
        fileAdapter.clearSelection();
      }
    } else if (unzipFolderButton == v) {
    }
  }

  /**
   * Back first stops a running extraction; otherwise, when the first row is "..", it moves up one
   * folder; only at the root, or with an empty list, does the default handling cancel the dialog.
   */
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      if (extractTask != null && extractTask.isRunning()) {
        extractTask.stop();
        extractTask = null;
        return true;
      } else if (fileAdapter.getCount() > 0) {
        final ZipEntryInfo info = (ZipEntryInfo) fileAdapter.getItem(0);
        if (info != null) {
          if ("..".equals(info.entryName)) {
            navigateTo(info.basePath);
            return true;
          }
        }
      }
    }

    return super.onKeyDown(keyCode, event);
  }

  /**
   * Resets the old adapter so its loader stops, disables the select buttons until finishLoading,
   * and installs a new empty adapter (so the empty view shows while loading) with its own loader.
   */
  public void navigateTo(String path) {
    if (fileAdapter != null) {
      fileAdapter.reset(true);
    }
    selectAllButton.setClickable(false);
    unselectButton.setClickable(false);
    if (TextUtils.isEmpty(path)) {
      headerText.setText("Root");
    } else {
      headerText.setText(path);
    }
    fileAdapter = new ZipEntryAdapter(path);
    listView.setAdapter(fileAdapter);
    ListLoadTask listLoadTask = new ListLoadTask(listView, fileAdapter);
    listLoadTask.startTask(new Void[]{null});
  }

  /**
   * Creates unzipFolder if missing and splits the name at its last separator: "docs/a/b.txt" maps
   * to unzipFolder/docs/a/b.txt. Parent folders are created only after the containment check, and
   * a name that resolves outside unzipFolder yields null.
   */
  protected File resolveTargetFile(String entryName) {
    File targetFile = null;
    if (!unzipFolder.exists()) {
      unzipFolder.mkdirs();
    }
    if (entryName.contains(File.separator)) {
      String folderName = entryName.substring(0, entryName.lastIndexOf(File.separator));
      String fileName = entryName.substring(entryName.lastIndexOf(File.separator) + 1);
      File parentFolder = new File(unzipFolder, folderName);
      targetFile = new File(parentFolder, fileName);
      if (!isInsideUnzipFolder(targetFile)) {
        return null;
      }
      parentFolder.mkdirs();
    } else {
      targetFile = new File(unzipFolder, entryName);
      if (!isInsideUnzipFolder(targetFile)) {
        return null;
      }
    }
    return targetFile;
  }

  /**
   * Compares canonical paths, which resolve ".." segments and symbolic links. The trailing
   * separator on the base keeps "/x/out" from accepting "/x/outside/f". If a canonical path cannot
   * be computed, the file is treated as outside.
   */
  private boolean isInsideUnzipFolder(File file) {
    try {
      String base = unzipFolder.getCanonicalPath();
      if (!base.endsWith(File.separator)) {
        base = base + File.separator;
      }
      return file.getCanonicalPath().startsWith(base);
    } catch (IOException e) {
      ErrorLogger.logException(e);
      return false;
    }
  }

  /**
   * Only stores its arguments; views, the archive and the receiver are set up in onCreate.
   */
  protected ZipPreViewDialog(Context context, File zipFile, File unzipFolder, String charset, TaskWithExtras<Boolean> resultCallback, int bufferSize) {
    super(context);
    this.context = context;
    this.zipFile = zipFile;
    this.unzipFolder = unzipFolder;
    this.charset = charset;
    this.resultCallback = resultCallback;
    this.bufferSize = bufferSize;
  }
}
