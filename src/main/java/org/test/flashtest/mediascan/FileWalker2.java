/*
 * Finds media files under a list of start folders and passes their paths to a MediaScanner worker
 * thread. It then rescans or deletes media-store entries for files that are gone. onPreExecute
 * starts the worker, and runScan walks the folders on the background thread, feeding the worker as
 * it goes. runScan then waits for the worker to finish and stops it, and onPostExecute posts the
 * completion notification. The worker's listener drives a progress notification limited to one
 * update a second. A static instance points at the newest walker until its scan ends or it is
 * stopped.
 */
package org.test.flashtest.mediascan;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;

import org.dalvero.zippertools.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.util.CommonTask3;
import org.test.flashtest.util.DeviceUtil;
import org.test.flashtest.util.Logger;
import org.test.flashtest.util.FileUtils2;
import org.test.flashtest.util.ToastUtil;

public class FileWalker2 extends CommonTask3 {

  private final String tag = "FileWalker";
  private ArrayList<String> paths = new ArrayList<String>();
  /**
   * Worker that scans queued paths; created once in startScanThread and null before that, so paths
   * found while it is null are not queued.
   */
  private MediaScanner scanThread;
  private ImageViewerApp app;

  /**
   * Starts at 1, and each queued subfolder adds one.
   */
  private int folderCount = 1;
  private int fileCount = 0;
  private boolean recursive = false;
  private boolean showProgress = true;
  /**
   * Shared by updateNotification and cancelNotification, so a cancel removes the progress
   * notification.
   */
  private final int notificationId = 1000;

  /**
   * Set by the constructor and cleared when runScan ends or stopTask runs, so getInstance may
   * return null.
   */
  private static FileWalker2 instance = null;

  private NotificationCompat.Builder notificationBuilder;
  private boolean firstNotify;
  private String tickerText;
  private String notificationTitle;
  private boolean running = false;

  /**
   * Copies the start paths in order; firstNotify makes the first notification create the builder.
   * Constructing marks this walker as running and as the current instance before it executes.
   */
  public FileWalker2(boolean recursive, boolean showProgress, String... paths) {
    this.recursive = recursive;
    this.showProgress = showProgress;
    this.firstNotify = true;
    this.tickerText = "";
    this.notificationTitle = "";
    for (String path : paths) {
      this.paths.add(path);
    }
    this.running = true;
    instance = this;
    app = ImageViewerApp.getInstance();
  }

  /**
   * Defaults to a recursive walk with progress shown.
   */
  public FileWalker2(String... paths) {
    this(true, true, paths);
  }

  public static FileWalker2 getInstance() {
    return instance;
  }

  private void scanFiles() {
    walkFiles();
  }

  /**
   * Breadth-first walk using a queue whose head is removed once handled. Folders whose names start
   * with a dot, that hold .nomedia, or that list empty are skipped. The paths MediaScanUtil
   * returns for each folder go straight to the worker. After each start path, its stale entries
   * are either queued on the worker or deleted in batches.
   */
  private void walkFiles() {
    try {
      for (String startPath : paths) {
        if (isStopped()) return;

        File file = new File(startPath);
        if (!file.canRead()) continue;

        LinkedList<File> fileList = new LinkedList<File>();
        fileList.add(file);
        while (!fileList.isEmpty()) {
          if (isStopped()) break;

          File f = fileList.get(0);
          if (f.getName().startsWith(".")) {
            fileList.remove(f);
            continue;
          }
          File file2 = new File(f, ".nomedia");
          if (file2.exists()) {
            //skip
            fileList.remove(f);
            continue;
          }
          File[] children = f.listFiles();
          if (children == null || children.length <= 0) {
            // file list is empty
            fileList.remove(f);
            continue;
          }

          HashSet<String> pathsInFolder = new HashSet<String>();
          ArrayList<String> mediaFilePaths = new ArrayList<String>();
          for (int i = 0; i < children.length; i++) {
            file = children[i];
            if (file.isDirectory()) {
              // Recursive mode only; .thumb folders are never entered.
              if (recursive && !file.getName().contains(".thumb")) {
                fileList.add(file);
                folderCount++;
              }
            } else {
              if (file.length() == 0) continue;

              String path = file.getAbsolutePath();
              String name = file.getName();
              if (!name.startsWith(".") && !name.contains(".thumb")) {
                if (!isMediaFile(file)) continue;

                mediaFilePaths.add(path);
              }
            }
            if (isStopped()) break;
          }
          if (mediaFilePaths.size() > 0 && !isStopped()) {
            pathsInFolder.addAll(mediaFilePaths);
            mediaFilePaths.clear();

            ArrayList<String> outList = MediaScanUtil.collectStaleEntries(app, f, pathsInFolder);
            if (outList.size() > 0 && !isStopped()) {
              if (scanThread != null) {
                scanThread.addItemList(outList);
              }
              // fileCount is the total the listener measures progress against.
              fileCount += outList.size();
            }
          }
          fileList.remove(f);
        }
        if (isStopped()) return;
        ArrayList<String> deleteBatchFileList = new ArrayList<String>();
        MediaScanUtil.appendStaleFiles(app, new File(startPath), deleteBatchFileList, finished);
        if (isStopped()) return;
        if (deleteBatchFileList.size() > 0) {
          if (showProgress)
            showToast(R.string.msg_syncing_with_media_db_take_time);
          ArrayList<ContentProviderOperation> deleteBatchs = new ArrayList<ContentProviderOperation>();
          for (int i = 0; i < deleteBatchFileList.size() && !isStopped(); i++) {
            File f = new File(deleteBatchFileList.get(i));
            if (!f.exists()) {
              // When a worker exists and FileUtils2.isApi26OrLater() is true, missing files are
              // queued instead of deleted. Otherwise a delete by _data is batched and flushed once
              // the batch passes BATCH_SIZE, at 201 operations.
              if (scanThread != null && FileUtils2.isApi26OrLater()) {
                // let the scanner thread handle the missing file
                scanThread.addItem(f.getAbsolutePath());
              } else {
                deleteBatchs.add(ContentProviderOperation
                    .newDelete(android.provider.MediaStore.Files.getContentUri("external")).withSelection("_data=?", new String[] { f.getPath() }).build());
                if (deleteBatchs.size() > BATCH_SIZE) {
                  executeBatch(deleteBatchs);
                  deleteBatchs.clear();
                }
              }
            }
          }
          if (isStopped()) return;
          if (deleteBatchs.size() > 0) {
            executeBatch(deleteBatchs);
            deleteBatchs.clear();
          }
        }
      }
    } catch (OutOfMemoryError e) {
      Logger.error(e);
      DeviceUtil.requestGc();
    }
  }

  /**
   * A batch is sent once it grows past this, so at most 201 operations go in one applyBatch.
   */
  private static final int BATCH_SIZE = 200;
  /**
   * Sends all operations in one applyBatch; failures are logged and swallowed, and the list is
   * cleared either way, so nothing is retried.
   */
  private void executeBatch(ArrayList<ContentProviderOperation> operationList) {
    if (operationList.size() > 0) {
      Logger.debug(tag, "FileWalker:executeDeleteBatchFile");
      try {
        ContentProviderResult[] results = app.getContentResolver().applyBatch(MediaStore.AUTHORITY, operationList);
        if (results != null && results.length > 0) {
          Logger.debug(tag, "" + results.length);
        }
      } catch (Exception e) {
        Logger.error(e);
      }
      operationList.clear();
    }
  }

  /**
   * Classifies by file name only: a regular file counts as media when the high four bits of its
   * type code fall in one of the three listed groups. Directories and every other group return
   * false.
   */
  private boolean isMediaFile(File file) {
    if (file.isFile()) {
      // media type groups
      switch (FileUtils2.getFileTypeCodeOfName(file.getName()) & 0xF0) {
      case 16:
      case 48:
      case 64:
        return true;
      }
    }
    return false;
  }

  /**
   * Starts the worker before runScan so paths can be queued as the walk finds them; nothing runs
   * if already stopped.
   */
  @Override
  protected void onPreExecute() {
    super.onPreExecute();
    Logger.debug(tag, "onPreExecute()");
    if (!isStopped()) {
      try {
        if (showProgress) {
          String msg = ImageViewerApp.instance.getString(R.string.ms_started_mediascan);
          showToast(msg);
          updateNotification(false, tickerText, msg, 0, 0);
        }
      } catch (Exception e) {
        Logger.error(e);
      }
      startScanThread();
    }
  }

  @Override
  protected Object doInBackground(Object[] params) {
    return runScan((Void[]) params);
  }

  /**
   * Walks the folders, posts the folder and file counts, then blocks in waitComplete until the
   * worker is done. The finally block clears running and instance and stops the worker even if the
   * walk throws.
   */
  protected Void runScan(Void... params) {
    Logger.debug(tag, "doInBackground()");
    if (!isStopped()) {
      try {
        scanFiles();
        showToast(String.format(app.getString(R.string.ms_mediascan_file_folder_count), folderCount, fileCount));
        if (scanThread != null) {
          scanThread.waitComplete();
        }
      } catch (Exception e) {
        Logger.error(e);
      } finally {
        running = false;
        instance = null;
        stopScanThread();
      }
    }
    return null;
  }

  @Override
  protected void onPostExecute(Object result) {
    finishScan((Void) result);
  }

  /**
   * Stops the worker again, then shows the completion notification once. Clearing showProgress
   * first keeps the listener from replacing it with a progress update.
   */
  protected void finishScan(Void result) {
    super.onPostExecute(result);
    Logger.debug(tag, "onPostExecute()");
    try {
      stopScanThread();
      if (!isStopped()) {
        try {
          if (showProgress) {
            showProgress = false;
            String msg = ImageViewerApp.instance.getString(R.string.ms_completed_mediascan);
            showToast(msg);
            // The done bar is full either way, and its total is at least 100: 37 files show
            // 100/100, while 250 show 250/250.
            int count = Math.max(fileCount, 100);
            updateNotification(true, tickerText, msg, count, count);
          }
        } catch (Exception e) {
          Logger.error(e);
        }
      }
    } finally {
      finished.set(true);
    }
  }

  @SuppressWarnings("deprecation")
  public synchronized void updateNotification(boolean isDone, String tickerText, String statusString, int totalCount, int progress) {
    NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    RemoteViews contentView = new RemoteViews(app.getPackageName(), R.layout.mediascan_notification);
    boolean isFirstNotify = false;
    if (firstNotify) {
      String channelId = "tools_channel_id";
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        CharSequence channelName = "Tools Channel";
        int importance = NotificationManager.IMPORTANCE_LOW;
        NotificationChannel mChannel = new NotificationChannel(channelId, channelName, importance);
        nm.createNotificationChannel(mChannel);
      }
      long when = System.currentTimeMillis();
      notificationBuilder = new NotificationCompat.Builder(app, channelId).setWhen(when);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
          notificationBuilder.setColor(0x8000);
        }
      }
      notificationBuilder.setOnlyAlertOnce(true);
      notificationBuilder.setTicker(tickerText);
      notificationBuilder.setSmallIcon(R.drawable.zipper_tool_icon_noti);
      notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(""));

      firstNotify = false;
      isFirstNotify = true;
    }

    Notification notification = notificationBuilder.build();
    notification.contentView = contentView;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      try {
        // bigContentView is set through reflection so the expanded view uses the same layout; any
        // failure is only logged.
        Field field = notification.getClass().getField("bigContentView");
        field.setAccessible(true);
        field.set(notification, contentView);
      } catch (OutOfMemoryError e) {
        Logger.error(e);
      } catch (Exception e) {
        Logger.error(e);
      }
    }
    Intent notificationIntent = new Intent(app, MediaScanStopActivity.class);
    PendingIntent contentIntent = PendingIntent.getActivity(app, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

    notification.contentIntent = contentIntent;

    contentView.setTextViewText(R.id.notificationTitleText, statusString);
    if (isFirstNotify) {
      contentView.setTextViewText(R.id.notificationFileOneInfo, app.getString(R.string.reading));
      contentView.setViewVisibility(R.id.notificationFileOneProgressBar, View.VISIBLE);
      contentView.setProgressBar(R.id.notificationFileOneProgressBar, 100, 0, true);
    } else if (isDone) {
      notification.flags = Notification.FLAG_AUTO_CANCEL;
      contentView.setProgressBar(R.id.notificationFileOneProgressBar, totalCount, totalCount, false);
      contentView.setTextViewText(R.id.notificationTitleText, ImageViewerApp.instance.getString(R.string.tooltip_media_scan));
      contentView.setTextViewText(R.id.notificationFileOneInfo, statusString);
    } else {
      contentView.setProgressBar(R.id.notificationFileOneProgressBar, totalCount, progress, false);
      String progressString = String.valueOf(progress + "/" + totalCount);
      contentView.setTextViewText(R.id.notificationFileOneInfo, progressString);
    }

    // Reusing notificationId makes each call replace the previous notification.
    nm.notify(notificationId, notification);

  }

  public void cancelNotification() {
    ImageViewerApp.instance.uiHandler.post(new Runnable() {
      @Override
      public void run() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(notificationId);
      }
    });
  }

  private void showToast(final String msg) {
    app.uiHandler.post(new Runnable() {
      @Override
      public void run() {
        ToastUtil.showToastWithDuration(app, msg, Toast.LENGTH_SHORT);
      }
    });
  }

  private void showToast(final int msg) {
    app.uiHandler.post(new Runnable() {
      @Override
      public void run() {
        ToastUtil.showToastResWithDuration(app, msg, Toast.LENGTH_SHORT);
      }
    });
  }

  /**
   * Creates the worker only once. The listener's lastNotifyTime starts at 0, so the first callback
   * always updates.
   */
  private void startScanThread() {
    Logger.debug(tag, "__startFileWalkerThread()");
    if (scanThread == null) {
      scanThread = new MediaScanner();
      scanThread.startScanning(new MediaScanner.ScanListener() {
        long lastNotifyTime = 0;

        @Override
        public void onScanned(String path, Uri uri, int msgCode) {
          Logger.debug(tag, "scanNext: " + path);
          if (showProgress) {
            if (fileCount > 0) {
              long currentTime = System.currentTimeMillis();
              // update the notification at most once per second
              if ((currentTime - lastNotifyTime) > 1000) {
                lastNotifyTime = currentTime;
                // Progress is fileCount minus msgCode: fileCount 80 and msgCode 30 give 50/80.
                updateNotification(false, tickerText, notificationTitle, fileCount, fileCount - msgCode);
              }
            }
          }
        }
      });
    }
  }

  /**
   * Runs from runScan's finally, finishScan and stopTask; the only check is that the worker
   * exists.
   */
  private void stopScanThread() {
    Logger.debug(tag, "__stopFileWalkerThread()");
    if (scanThread != null) {
      scanThread.stopScanning();
    }
  }

  @Override
  public void stopTask() {
    Logger.debug(tag, "stopTask()");
    // super.stopTask and the notification cancel run once. Clearing the instance and stopping the
    // scanner happen on every call. showProgress is cleared first, so the callback of a scan still
    // under way cannot put the cancelled notification back.
    if (!isStopped()) {
      showProgress = false;
      super.stopTask();
      cancelNotification();
    }
    running = false;
    instance = null;
    stopScanThread();
  }

  /**
   * The constructor sets this, so it is true even before the task executes; it is cleared when
   * runScan ends or stopTask runs.
   */
  public boolean isRunning() {
    return running;
  }
}
