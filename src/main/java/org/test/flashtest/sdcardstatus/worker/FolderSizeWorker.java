/*
 * Computes folder sizes on one background thread: submit queues FileEntry items, run takes them
 * one at a time, and processItem walks each folder breadth-first to total its bytes, files and
 * subfolders. Results are written onto the entry and saved in SizeStore or SizeCache depending on
 * persistResults. Each result is then sent to the Handler as message 1, carrying the entry's index
 * and the remaining queue length. The thread's monitor guards the pending list; cancel drops
 * queued work and stops a running scan, while quit ends the loop and waits up to five seconds.
 */
package org.test.flashtest.sdcardstatus.worker;

import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zippertools.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.sdcardstatus.model.FileEntry;
import org.test.flashtest.sdcardstatus.model.SizeCache;
import org.test.flashtest.sdcardstatus.model.SizeResult;
import org.test.flashtest.sdcardstatus.model.SizeStore;
import org.test.flashtest.util.ErrorLogger;

public class FolderSizeWorker extends Thread {

	final String tag = "GetFolderSzWorker";
	protected ArrayList<FileEntry> pending = new ArrayList<FileEntry>();
	protected AtomicBoolean running = new AtomicBoolean(true);
	protected AtomicBoolean cancelled = new AtomicBoolean(false);

	/**
	 * Scratch totals shared across items and reset at the start of each processItem.
	 */
	private long[] sizes = new long[3];
	private Handler handler;
	private boolean persistResults = false;

	public FolderSizeWorker(Handler handler,	boolean persistResults) {
		this.handler = handler;
		this.persistResults = persistResults;
	}

	@Override
	public void run() {
		try {
			while (true) {
				FileEntry item;
				synchronized (this) {
					// Checked both before and after waiting so quit can end an idle loop; an
					// interrupt or a wake-up with an empty list just loops again.
					if (!running.get())
						break;

					try {
						if (pending.isEmpty())
							wait();
					} catch (InterruptedException ie) {

					}

					if (!running.get())
						break;

					if (pending.isEmpty())
						continue;

					// Removed under the lock but scanned outside it, so submit and cancel are not
					// blocked during a long walk.
					item = pending.remove(0);
				}
				processItem(item);
			}
		} catch (Exception e) {
			ErrorLogger.logException(e);
		} catch (OutOfMemoryError e) {
			ErrorLogger.logException(e);
			try {
				if (ImageViewerApp.instance != null) {
					Message msg = handler.obtainMessage();
					msg.what = 3;
					msg.obj = ImageViewerApp.instance.getString(R.string.error_outof_memory_textviewer);
					handler.removeMessages(msg.what);
					handler.sendMessageDelayed(msg, 20);
				}
			} catch (Exception ex) {
				ErrorLogger.logException(ex);
			}
		}
	}

	public void processItem(FileEntry item) {
		try {
			sizes[0] = 0;
			sizes[1] = 0;
			sizes[2] = 0;
			scanFolder(item.getFile(), sizes);
			item.size = sizes[0];
			item.fileCount = (int) sizes[1];
			item.folderCount = (int) sizes[2];
			item.totalCount = item.fileCount + item.folderCount;

			// A cancelled or stopped scan has partial totals; these stay on the entry but are
			// neither cached nor reported.
			if (running.get() && !cancelled.get()) {
				if (persistResults) {
					SizeStore.getInstance().put(item.getFile().getAbsolutePath(), new SizeResult(item.size, item.fileCount,	item.folderCount), item.storeTag);
				} else {
					SizeCache.getInstance().put(item.getFile().getAbsolutePath(), new SizeResult(item.size, item.fileCount, item.folderCount));
				}
				Message msg = handler.obtainMessage();
				msg.what = 1;
				msg.arg1 = item.index;
				msg.arg2 = pending.size();
				// Removing a pending message 1 first means that when several items finish within
				// 20 ms, only the last report is delivered.
				handler.removeMessages(msg.what);
				handler.sendMessageDelayed(msg, 20);
				ErrorLogger.logDebug(tag, "msg.arg1=" + msg.arg1);
			}
		} catch (Exception e) {
			ErrorLogger.logException(e);
		}
	}

	// accum[0]: total bytes, accum[1]: file count, accum[2]: folder count
	public void scanFolder(File folder, long[] accum) {
		// A missing path or a plain file leaves the totals untouched; the start folder is not
		// counted, so a folder holding a.txt (10 bytes) and sub/b.txt (5 bytes) adds {15, 2, 1}.
		if (!folder.exists() || !(folder.isDirectory())) {
			return;
		}
		Queue<File> queue = new LinkedList<File>();
		queue.add(folder);
		while (!queue.isEmpty()) {
			// Checked once per dequeued folder, so cancel or quit stops a deep walk at the next
			// folder.
			if (!running.get() || cancelled.get()) {
				queue.clear();
				break;
			} else {
				File ff = queue.poll();
				if (ff != null) {
					// listFiles returns null for a folder it cannot read, which is then skipped.
					File[] flist = ff.listFiles();
					if (flist != null) {
						for (File f : flist) {
							if (f.isDirectory()) {
								queue.add(f);
								accum[2] += 1;
							} else if (f.isFile()) {
								accum[1] += 1;
								accum[0] += f.length();
							}
						}
					}
				}
			}
		}
	}

	public synchronized void cancel() {
		cancelled.set(true);
		pending.clear();
	}

	public void submit(FileEntry l) {
		// A new submit clears an earlier cancel so the new item's result is reported.
		cancelled.set(false);
		synchronized (this) {
			// After quit, new submissions are dropped.
			if (running.get()) {
				pending.add(l);
				notify();
			}
		}
	}

	public void quit() {
		synchronized (this) {
			running.set(false);
			notify();
		}
		try {
			// Waits at most 5 seconds; a scan in progress stops at its next per-folder check.
			join(5000);
		} catch (InterruptedException ie) {
		}
	}

	public int pendingCount() {
		synchronized (this) {
			return pending.size();
		}
	}
}
