/*
 * Asks the system to rescan media on external storage, holding the calling Activity only through a
 * weak reference. startScan first makes sure the Activity is still alive and the primary storage
 * is mounted, showing a toast and returning otherwise. On KitKat and later it passes the storage
 * volume paths from DeviceInfo to a FileWalker2 task. On older releases it collects candidate
 * storage roots and sends an ACTION_MEDIA_MOUNTED broadcast for each one. Any exception is shown
 * as a toast when it has a message, and is then logged.
 */
package org.test.flashtest.mediascan;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.dalvero.zippertools.R;
import fc.util.FilePaths;
import org.test.flashtest.systeminfo.DeviceInfo;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.ToastUtil;

/**
 * Scanner
 * 
 */
public class MediaScanner2 {
  /**
   * Weak, so the scanner does not keep a finished Activity alive; startScan returns at once if the
   * reference has been cleared.
   */
  private WeakReference<Activity> activityRef;
  /**
   * Checked by the directory loop and the broadcast loop, so each stops early once this is set.
   */
  private boolean stopped;

  public MediaScanner2(Activity act) {
    this.activityRef = new WeakReference<Activity>(act);
  }

  public void startScan() {
    if (activityRef == null || activityRef.get() == null) {
      return;
    }
    try {
      String state = Environment.getExternalStorageState();
      if (!state.equals(Environment.MEDIA_MOUNTED)) {
        ToastUtil.showToastResWithDuration(activityRef.get(), R.string.ms_error_extstorage, Toast.LENGTH_SHORT);
        return;
      }
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        // 스토리 경로 List 를 읽어들인다.
        List<String> paths = DeviceInfo.getStorageVolumes(true);
        // Copies the volume list into an array of exactly its size, because FileWalker2 takes a
        // String array.
        String[] pathList = new String[paths.size()];
        paths.toArray(pathList);
        
        new FileWalker2(pathList).startTask(new Void[]{null});
        
      } else {
        broadcastMounted();
        
        ToastUtil.showToastResWithDuration(activityRef.get(), R.string.ms_started_mediascan, Toast.LENGTH_SHORT);
      }
    } catch (Exception e) {
      // The inner try swallows failures from the toast or the logger, so reporting an error can
      // never throw out of startScan.
      try {
        if (e.getMessage() != null) {
          ToastUtil.showToastWithDuration(activityRef.get(), e.getMessage(), Toast.LENGTH_SHORT);
        }
        ErrorLogger.logError(e);
      } catch (Exception e2) {
      }
    }
  }
  
  private void broadcastMounted() {
    // 확장 저장장치 Root 시작 폴더
    File[] path = { new File("/mnt"), new File("/storage"), new File("/Removable") };
    Set<String> paths = collectStoragePaths(path);
    
    // The paths come from a TreeSet, so broadcasts go out in sorted path order, one per distinct
    // path.
    for (Iterator<String> i = paths.iterator(); i.hasNext() && !stopped;) {
      String p = i.next();
      
      Intent intent = new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + p));
      activityRef.get().sendBroadcast(intent);
    }
  }

  /**
   * 확장 저장장치 경로 관련 리스트를 수집
   * 
   * @param rootPathList  확장 저장장치 검색 시작을 위한 최상위 폴더
   */
  private Set<String> collectStoragePaths(File[] rootPathList) {
    // A TreeSet drops duplicates once paths are normalized, so the primary storage directory added
    // first is not repeated if a scanned root also lists it.
    SortedSet<String> paths = new TreeSet<String>();
    
    paths.add(FilePaths.normalize(Environment.getExternalStorageDirectory()));

    // sd, ext, removable, micro 를 포함한 folder를 찾는다.
    FilenameFilter filter = new FilenameFilter() {
      public boolean accept(File dir, String filename) {
        String file = filename.toLowerCase();
        boolean ret = false;
        // The prefix match is on the lowercased name, so under /mnt "sdcard" and "extSdCard" are
        // accepted and "asec" is not.
        ret = (new File(dir, filename).isDirectory() && (file.startsWith("sd") || file.startsWith("ext") || file.startsWith("removable") || file
            .startsWith("micro")));
        return ret;
      }
    };

    for (int i = 0; (i < rootPathList.length && !stopped); i++) {
      File root = rootPathList[i];
      if (root.isDirectory() && root.exists()) {
        // listFiles can return null on an I/O error, which the next check treats the same as no
        // matches.
        File[] files = root.listFiles(filter);
        if (files != null && files.length > 0) {
          for (int j = 0; j < files.length; j++) {
            paths.add(FilePaths.normalize(files[j]));
          }
        }
      }
    }

    return paths;
  }
}
