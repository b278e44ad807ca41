/*
 * Finds media files under a list of start folders and feeds them one at a time to a
 * MediaScannerConnection, then deletes media-store rows for files no longer on disk. runScan walks
 * the folders on the background thread and pushes paths into pendingPaths under lock. Meanwhile
 * the scanner callbacks drain that queue through scanNext, one scanFile call per completed scan.
 * onPreExecute must connect the scanner before the walk fills the queue. runScan then waits on
 * lock until disconnectScanner, reached through stopTask, wakes it. scanNext and a 60-second
 * connect timer call stopTask when the queue stays empty after the walk or the connection is down.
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
import android.media.MediaScannerConnection;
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
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zippertools.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.util.CommonTask3;
import org.test.flashtest.util.DeviceUtil;
import org.test.flashtest.util.Logger;
import org.test.flashtest.util.FileUtils2;
import org.test.flashtest.util.ToastUtil;

/**
 * Walks folders and hands the media files found to a MediaScannerConnection.
 */
@Deprecated
public class FileWalker extends CommonTask3 implements MediaScannerConnection.MediaScannerConnectionClient {

  /**
   * Start folders, each walked in turn by walkFiles.
   */
  private ArrayList<String> paths;

  /**
   * Paths waiting for scanFile: filled by walkFiles on the background thread and drained by
   * scanNext from the scanner callbacks. fileCount minus its size is the progress shown.
   */
  private LinkedBlockingQueue<String> pendingPaths;
  private MediaScannerConnection scannerConnection;
  /**
   * Guards bulk adds to pendingPaths and the final drain in scanNext, and is the monitor runScan
   * waits on until disconnectScanner notifies it.
   */
  private Object lock;
  /**
   * Fires once, 60 seconds after connect, to stop the task if the connection is still down;
   * onMediaScannerConnected cancels it.
   */
  private Timer connectTimer;
  private ImageViewerApp app;

  /**
   * Counts for the summary toast: folderCount grows by one per subfolder queued, fileCount by each
   * path queued for scanning.
   */
  private int folderCount;
  private int fileCount;
  private boolean recursive;
  private boolean showProgress;

  /**
   * Cleared to null by runScan and stopTask when the work ends.
   */
  private static FileWalker instance = null;
  /**
   * Set once the walk is done; scanNext keeps waiting for paths on an empty queue only while this
   * is false.
   */
  private AtomicBoolean scanFinished;

  private NotificationCompat.Builder notificationBuilder;
  /**
   * True until the first updateNotification call builds notificationBuilder; later calls reuse
   * that builder.
   */
  private boolean firstNotify;
  private String tickerText;
  private String notificationTitle;
  private boolean running;

  private void scan() {
    walkFiles();
  }

  /**
   * A batch is flushed once it grows past this, so each applyBatch carries up to 201 operations.
   */
  private static final int BATCH_SIZE = 200;

  /**
   * Breadth-first walk: fileList is a queue whose head is read with get(0) and removed once
   * handled, with subfolders appended at the tail. A folder is skipped if its own name starts with
   * a dot (the start folder included), if it holds a .nomedia file, or if listFiles gives null or
   * nothing. Each start path is walked fully before its stale-entry cleanup runs.
   */
  private void walkFiles() {
    try {
      for (String startPath : paths) {
        // A stop request ends the whole walk, skipping the cleanup for this and any remaining
        // start paths.
        if (isStopped()) return;

        File file = new File(startPath);
        // Unreadable start paths get neither a walk nor a cleanup.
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
            // file is reused for each child here, so the cleanup below rebuilds the start folder
            // from startPath.
            file = children[i];
            if (file.isDirectory()) {
              // Subfolders are queued only in recursive mode, and names containing .thumb are
              // never entered.
              if (recursive && !file.getName().contains(".thumb")) {
                fileList.add(file);
                folderCount++;
              }
            } else {
              // Zero-length files are never queued.
              if (file.length() == 0) continue;

              String path = file.getAbsolutePath();
              String name = file.getName();
              if (!name.startsWith(".") && !name.contains(".thumb")) {
                boolean isImageFile = false;
                // media type groups
                switch (FileUtils2.getFileTypeCodeOfFile(file) & 0xF0) {
                case 16:
                case 48:
                case 64:
                  isImageFile = true;
                  break;
                }
                if (!isImageFile) continue;

                mediaFilePaths.add(path);
              }
            }
            if (isStopped()) break;
          }
          if (mediaFilePaths.size() > 0 && !isStopped()) {
            pathsInFolder.addAll(mediaFilePaths);
            mediaFilePaths.clear();

            // Only the paths MediaScanUtil returns for this folder are queued and counted, not
            // every media file found in it.
            ArrayList<String> outList = MediaScanUtil.collectStaleEntries(app, f, pathsInFolder);

            if (outList.size() > 0 && !isStopped()) {
              fileCount += outList.size();
              // Holding lock keeps scanNext's final empty-queue check from running in the middle
              // of this add.
              synchronized (lock) {
                pendingPaths.addAll(outList);
              }
            }

          }
          // Removes the head, the folder just handled, since f is the first element.
          fileList.remove(f);
        }
        if (isStopped()) return;
        ArrayList<String> deleteBatchFileList = new ArrayList<String>();
        // Fills deleteBatchFileList for this start path, passing the inherited finished flag.
        MediaScanUtil.appendStaleFiles(app, new File(startPath), deleteBatchFileList, finished);
        if (isStopped()) return;
        if (deleteBatchFileList.size() > 0) {
          if (showProgress)
            showToast(R.string.msg_syncing_with_media_db_take_time);
            ArrayList<ContentProviderOperation> deleteBatchs = new ArrayList<ContentProviderOperation>();
            for (int i = 0; i < deleteBatchFileList.size() && !isStopped(); i++) {
              File f = new File(deleteBatchFileList.get(i));
              // Only paths no longer on disk get a delete against the external Files table,
              // matched on the _data column. Example: 450 missing files flush at 201, again at
              // 201, and the last 48 after the loop.
              if (!f.exists()) {
                deleteBatchs.add(ContentProviderOperation
                    .newDelete(android.provider.MediaStore.Files.getContentUri("external")).withSelection("_data=?", new String[] { f.getPath() }).build());
                if (deleteBatchs.size() > BATCH_SIZE) {
                  executeBatch(deleteBatchs);
                  deleteBatchs.clear();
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
   * Connects asynchronously; onMediaScannerConnected starts the scan chain. Any earlier timer is
   * cancelled before a new 60-second watchdog is armed, and its connection check runs on the UI
   * handler.
   */
  private void startScanner() {
    scannerConnection = new MediaScannerConnection(app, this);
    scannerConnection.connect();
    if (connectTimer != null) {
      connectTimer.cancel();
    }
    connectTimer = new Timer();
    connectTimer.schedule(new TimerTask() {
      @Override
      public void run() {
        app.uiHandler.post(new Runnable() {
          @Override
          public void run() {
            if (!scannerConnection.isConnected()) {
              stopTask();
            }
          }
        });

      }
    }, 60000);
  }

  /**
   * Sends every operation in one applyBatch to the media authority. Failures are logged and
   * swallowed, and the list is cleared either way, so a failed batch is not retried.
   */
  private void executeBatch(ArrayList<ContentProviderOperation> operationList) {
    if (operationList.size() > 0) {
      Logger.debug("FileWalker", "FileWalker:executeDeleteBatchFile");
      try {
        ContentProviderResult[] results = app.getContentResolver().applyBatch(MediaStore.AUTHORITY, operationList);
        if (results != null && results.length > 0) {
          Logger.debug("FileWalker", "" + results.length);
        }
      } catch (Exception e) {
        Logger.error(e);
      }
      operationList.clear();
    }
  }

  /**
   * Hands the next queued path to the scanner. It is called on connect and after each
   * onScanCompleted, so scans run one after another. It blocks in 10-second polls until a path
   * arrives or scanFinished is set.
   */
  void scanNext() {
    Logger.debug("FileWalker", "scanNext");
    if (scannerConnection.isConnected()) {
      String path = null;
      try {
        path = pendingPaths.poll(10, TimeUnit.SECONDS);
        while (path == null && !scanFinished.get()) {
          path = pendingPaths.poll(10, TimeUnit.SECONDS);
        }
      } catch (InterruptedException e) {
        Logger.error(e);
      }

      // No path and the walk is over: a last poll under lock catches paths added in between. If
      // the queue is still empty, the task stops on the UI thread.
      if (path == null) {
        // take whatever is left in the queue before stopping
        synchronized (lock) {
          if (pendingPaths.size() > 0) {
            path = pendingPaths.poll();
          }
          if (path == null) {
            app.uiHandler.post(new Runnable() {
              public void run() {
                stopTask();
              }
            });
            return;
          }
        }
      }
      Logger.debug("FileWalker", "scanNext: " + path);
      scannerConnection.scanFile(path, null);

      if (showProgress) {
        if (fileCount > 0) {
          // Progress counts paths handed out so far: with fileCount 50 and 30 still queued, the
          // bar shows 20/50. Skipped while fileCount is 0, so a zero total is never shown.
          updateNotification(false, tickerText, notificationTitle, fileCount, fileCount - pendingPaths.size());
        }
      }
    } else {
      app.uiHandler.post(new Runnable() {
        public void run() {
          stopTask();
        }
      });
    }
  }

  /**
   * Besides disconnecting, wakes runScan if it is waiting on lock for the queue to drain.
   */
  private void disconnectScanner() {
    Logger.debug("FileWalker", "__disConnect");
    if (scannerConnection != null)
      scannerConnection.disconnect();
    synchronized (lock) {
      lock.notify();
    }
  }

  /**
   * Connects the scanner before the walk starts, so callbacks can drain pendingPaths as soon as
   * paths arrive; nothing runs if already stopped.
   */
  @Override
  protected void onPreExecute() {
    super.onPreExecute();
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
      startScanner();
    }
  }

  @Override
  protected Object doInBackground(Object[] params) {
    return runScan((Void[]) params);
  }

  /**
   * Walks the folders, marks the walk finished and posts the folder and file counts. While paths
   * remain queued, it then blocks on lock until disconnectScanner wakes it. The finally block
   * resets the flags and instance even if the walk throws.
   */
  protected Void runScan(Void... params) {
    Logger.debug("FileWalker", "doInBackground()");
    if (!isStopped()) {
      try {
        scan();
        scanFinished.set(true);
        showToast(String.format(app.getString(R.string.ms_mediascan_file_folder_count), folderCount, fileCount));
        synchronized (lock) {
          if (pendingPaths.size() > 0) {
            lock.wait();
          }
        }
      } catch (Exception e) {
        Logger.error(e);
      } finally {
        scanFinished.set(true);
        running = false;
        instance = null;
      }
    }
    return null;
  }

  @Override
  protected void onPostExecute(Object result) {
    finishScan((Void) result);
  }

  /**
   * Shows the completion notification unless stopped; the inherited finished flag is set in
   * finally, so it is set even if that notification fails.
   */
  protected void finishScan(Void result) {
    super.onPostExecute(result);
    try {
      if (!isStopped()) {
        try {
          if (showProgress) {
            String msg = ImageViewerApp.instance.getString(R.string.ms_completed_mediascan);
            showToast(msg);
            updateNotification(true, tickerText, msg, 100, 100);
          }
        } catch (Exception e) {
          Logger.error(e);
        }
      }
    } finally {
      finished.set(true);
    }

  }

  /**
   * Posts notification 1000 built from the custom mediascan layout. The first call creates the
   * low-importance channel on Android O and later, then the builder; that call always shows an
   * indeterminate bar with the reading text, whatever isDone and the counts say. Later calls show
   * a full, auto-cancelling bar when isDone, or else a progress/total bar and text. Tapping the
   * notification opens MediaScanStopActivity.
   */
  @SuppressWarnings("deprecation")
  public void updateNotification(boolean isDone, String tickerText, String statusString, int totalCount, int progress) {
    if (showProgress) {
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
          // bigContentView is set through reflection so the expanded view uses the same layout;
          // any failure here is only logged.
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

      // Same id as cancelNotification, so each call replaces the one before.
      nm.notify(1000, notification);
    }
  }

  /**
   * Removes notification 1000 on the UI thread.
   */
  public void cancelNotification() {
    ImageViewerApp.instance.uiHandler.post(new Runnable() {
      @Override
      public void run() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(1000);
      }
    });
  }

  /**
   * Toasts are posted to the UI handler because runScan calls these from the background thread.
   */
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
   * May run more than once, from the watchdog, scanNext or other callers. Clearing the queue and
   * disconnecting happen every time, while super.stopTask and the notification cancel happen only
   * on the first call. Disconnecting also releases runScan from its wait.
   */
  @Override
  public void stopTask() {
    Logger.debug("FileWalker", "stopTask()");
    pendingPaths.clear();
    disconnectScanner();
    if (!isStopped()) {
      super.stopTask();
      cancelNotification();
    }
    running = false;
    instance = null;
  }

  @Override
  public void onMediaScannerConnected() {
    Logger.debug("FileWalker", "onMediaScannerConnected");
    if (connectTimer != null) {
      connectTimer.cancel();
    }
    scanNext();
  }

  @Override
  public void onScanCompleted(String path, Uri uri) {
    Logger.debug("FileWalker", "onScanCompleted " + path);
    scanNext();
  }
}
