/*
 * Runs one background thread, set below normal priority, that takes queued requests one at a time.
 * For SMB directory-listing requests it lists the remote folder and hands back wrapped entries.
 * enqueue adds work and wakes the thread through the object's monitor. stopQueue clears the
 * running flag, marks each pending request with code 2, empties the queue and wakes the thread so
 * it exits. The shared running flag and each request's cancelled flag are polled between steps, so
 * stopped work never gets its items set.
 */
package org.test.flashtest.browser.smb.task;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileFilter;

import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.test.flashtest.browser.smb.account.SmbFileItem;
import org.test.flashtest.browser.smb.account.SmbListResult;
import org.test.flashtest.browser.smb.account.TimedResult;
import org.test.flashtest.util.ErrorLogger;

public class SmbTaskThread extends Thread {

  /**
   * Null until init() runs; getInstance returns whatever the last init created.
   */
  private static SmbTaskThread instance = null;

  public static void init() {
    instance = new SmbTaskThread();
  }

  public static SmbTaskThread getInstance() {
    return instance;
  }

  private LinkedList<TimedResult> queue = new LinkedList<TimedResult>();
  private AtomicBoolean running = new AtomicBoolean(false);

  private SmbTaskThread() {
    setPriority(Thread.NORM_PRIORITY - 1);
  }

  /**
   * start() may be called only once per Thread object, so after stopQueue a new instance from
   * init() is needed to run again.
   */
  public void startQueue() {
    if (!running.get()) {
      running.set(true);
      start();
    }
  }

  public void stopQueue(boolean join) {
    synchronized (this) {
      running.set(false);
      try {
        for (int i = 0; i < queue.size(); i++) {
          queue.get(i).setResult(2);
        }
      } catch (Exception e) {
        ErrorLogger.log(e);
      }
      queue.clear();
      notify();
    }
    if (join) {
      try {
        // Waits at most 3000 ms for run to return, then goes on regardless.
        join(3000);
      } catch (InterruptedException e) {
        ErrorLogger.log(e);
      }
    }
  }

  private boolean shouldStop(TimedResult result) {
    return !running.get() || result.cancelled;
  }

  @Override
  public void run() {
    try {
      while (true) {
        TimedResult result = null;
        synchronized (this) {
          if (!running.get()) {
            return;
          }
          try {
            // The wait releases the monitor; enqueue and stopQueue both notify, and the checks
            // below decide whether the wake-up means work or shutdown.
            if (queue.isEmpty()) {
              wait();
            }
          } catch (InterruptedException ignore) {
          }
          if (!running.get()) {
            return;
          }
          // An interrupt can end the wait with nothing queued; the thread then exits instead of
          // looping.
          if (queue.isEmpty()) {
            return;
          }
          result = queue.removeFirst();
        }
        try {
          process(result);
        } catch (Exception e) {
          ErrorLogger.log(e);
          // Any failure while processing marks that request with -1, and the loop moves on to the
          // next one.
          result.setResult(-1);
        }
      }
    } catch (Exception e) {
      ErrorLogger.log(e);
    }
  }

  private void process(TimedResult result) throws SmbException {
    if (shouldStop(result))
      return;
    if (result instanceof SmbListResult) {
      SmbListResult listResult = (SmbListResult) result;
      SmbFile dir = listResult.folder.smbFile;
      if (dir != null) {
        SmbFile[] files;
        // With includeDirs set, the filter keeps only directories; otherwise every entry is
        // listed.
        if (listResult.includeDirs) {
          files = dir.listFiles(new SmbFileFilter() {
            @Override
            public boolean accept(SmbFile pathname) throws SmbException {
              return pathname.isDirectory();
            }
          });
        } else {
          files = dir.listFiles();
        }
        if (shouldStop(result))
          return;
        // Stays null when the folder is empty, so setItems receives null rather than an empty
        // array.
        SmbFileItem[] items = null;
        if (files != null && files.length > 0) {
          items = new SmbFileItem[files.length];
          for (int j = 0; j < files.length; j++) {
            items[j] = new SmbFileItem(files[j]);
            if (shouldStop(result)) {
              break;
            }
          }
        }
        if (shouldStop(result))
          return;
        listResult.setItems(items);
        return;
      } else {
        if (shouldStop(result))
          return;
      }
    }
  }

  public void enqueue(TimedResult result) {
    synchronized (this) {
      queue.add(result);
      notify();
    }
  }

}
