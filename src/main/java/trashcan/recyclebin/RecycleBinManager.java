/*
 * Runs media-scan requests for recycle-bin files one at a time on a single background thread. The
 * static queue methods put an Action and File on the ActionQueue of a lazily made singleton, whose
 * constructor starts that thread. The thread takes entries in order and sends each to addFile,
 * addFolder or delete. Each of these turns the file into a storage-safe path and asks
 * MediaScanCommander to scan it. A newer request for a file replaces any pending one, and isBusy
 * reports queued or running work or an active scan.
 */
package trashcan.recyclebin;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicBoolean;

import dranoto.utils.MediaScanCommander;

import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.util.ErrorLogger;
import trashcan.storage.TrashFiles;

public class RecycleBinManager
{
	 public static final String TAG = RecycleBinManager.class.getSimpleName();
		
		/**
		 * The instance is created on the first enqueue. isBusy reads this field directly, so
		 * asking whether work is pending never creates the manager or starts its thread.
		 */
		private static volatile RecycleBinManager instance = null;

		public static void queueDelete(File file)
		{
			enqueueAction(Action.DELETE, file);
		}
		
		public static void queueAddFolder(File dir)
		{
			enqueueAction(Action.ADD_FOLDER, dir);
		}
		
		public static void queueAddFile(File file)
		{
			enqueueAction(Action.ADD_FILE, file);
		}
		
		private static void enqueueAction(Action action, File file)
		{
			getInstance().worker.enqueue(action, file);
		}
		
		/**
		 * @return true if scanner or recyclebin is busy, false otherwise
		 */
		public static boolean isBusy()
		{
			if(instance != null && instance.worker.hasPendingWork())
				return true;
			
			return MediaScanCommander.isScanning();
		}
		
		private static RecycleBinManager getInstance()
		{
			if(instance == null)
				instance = new RecycleBinManager();
			return instance;
		}
		
		public static enum Action
		{
			ADD_FILE, ADD_FOLDER, DELETE;
		}
		
		class QueueEntry
		{
			Action action;
			File file;
			
			public QueueEntry(Action action, File file)
			{
				this.action = action;
				this.file = file;
			}
		}
		
		class ActionQueue extends Thread
		{
			/**
			 * running turns false only when run ends, and after that enqueue drops every request.
			 * idle is true only while the thread waits on an empty queue.
			 */
			private AtomicBoolean running = new AtomicBoolean(true);
			private AtomicBoolean idle = new AtomicBoolean(false);
			private ArrayList<QueueEntry> queue = new ArrayList<QueueEntry>();
			/**
			 * This set mirrors the files currently in the queue, so enqueue can check for a
			 * duplicate without scanning the list.
			 */
			private HashSet<File> pendingFiles = new HashSet<File>();
			
			public void enqueue(Action action, File file)
			{
				synchronized (this)
				{
					if(!running.get())
						return;
				
					// A file already queued loses its old entry, so only its latest action runs,
					// and that action goes to the end of the queue. For example, [ADD_FILE a,
					// ADD_FILE b] followed by DELETE a becomes [ADD_FILE b, DELETE a].
					if(pendingFiles.contains(file))
					{
						pendingFiles.remove(file);
						
						for (int i = 0; i < queue.size(); i++) 
						{
							if(queue.get(i).file.equals(file))
							{
								queue.remove(i);
								break;
							}
						}
					}
				
					queue.add(new QueueEntry(action, file));
					pendingFiles.add(file);
					
					// This wakes the worker thread if it is waiting in run on this same monitor.
					notify();
				}
			}
			
			/**
			 * if this queue has pending job(s) to do or not
			 */
			public boolean hasPendingWork()
			{
				synchronized(this)
				{
					// Work counts as pending while entries are queued or while the thread is not
					// idle. idle also starts false, so this reports busy until the thread first
					// waits.
					return queue.size() > 0 || !idle.get();
				}
			}
			
			public void process(QueueEntry entry) throws IOException
			{
				switch(entry.action)
				{
					case ADD_FILE:
						addFile(ImageViewerApp.getInstance(), entry.file);
						break;
						
					case ADD_FOLDER:
						addFolder(ImageViewerApp.getInstance(), entry.file);
						break;
						
					case DELETE:
						delete(ImageViewerApp.getInstance(), entry.file);
						break;
						
					default:
						break;
				}
			}
			
			@Override
			public void run()
			{
				try
				{
					QueueEntry entry;
					
					while(true)
					{
						synchronized (this)
						{
							if(!running.get())
								break;
						
							try
							{
								// The thread waits only on an empty queue. After a wake-up or a
								// logged interrupt, running and emptiness are checked again, and
								// an empty queue loops back to wait.
								if(queue.isEmpty())
								{
									idle.set(true);
									wait();
								}
							}
							catch (InterruptedException e)
							{
								ErrorLogger.logError(e);
							}
						
							idle.set(false);
							if(!running.get())
								break;
						
							if(queue.isEmpty())
								continue;
						
							// The entry is taken under the lock but processed outside it, so
							// enqueue is not blocked while a scan request runs.
							entry = queue.remove(0);
							pendingFiles.remove(entry.file);
						}
					
						try
						{
							process(entry);
						} 
						catch (IOException e)
						{
							ErrorLogger.logError(e);
						}
					}
				} catch(Exception e)
				{
					ErrorLogger.logError(e);
				} finally
				{
					// Any exception that escapes the loop ends the thread for good. The queue is
					// cleared and running is set false, so later enqueue calls are ignored.
					synchronized(this)
					{
						idle.set(false);
						queue.clear();
						running.set(false);
					}
				}
			}
		}
		
		private ActionQueue worker = new ActionQueue();
		
		private RecycleBinManager()
		{
			worker.start();
		}
		
		public void delete(Context context, File file)
		{
			// If no storage-safe path can be derived, the error is logged and nothing is scanned.
			String storageSafePath = null;
			try {
				storageSafePath = TrashFiles.getStorageSafePath(file);
			} catch (IOException e1) {
				ErrorLogger.logError(e1);
			}
			if(!TextUtils.isEmpty(storageSafePath)) {
				MediaScanCommander.scanFile(storageSafePath);
			}
		}
		
		public void addFile(Context context, File file) throws IOException
		{
			if(file.exists()) {
				String storageSafePath = TrashFiles.getStorageSafePath(file);
				if(!TextUtils.isEmpty(storageSafePath)) {
					MediaScanCommander.scanFile(storageSafePath);
				}
			}
		}
		
		public void addFolder(Context context, File folder) throws IOException
		{
			if(folder.exists()) {
				String storageSafePath = TrashFiles.getStorageSafePath(folder);
				if(!TextUtils.isEmpty(storageSafePath)) {
					LinkedList<File> queue = new LinkedList<File>();
					// Only a folder that TrashFiles reports as a trash directory is walked. For
					// any other folder the queue stays empty and nothing is scanned.
					if(TrashFiles.isTrashDirectory(folder))
						queue.add(folder);
					ArrayList<String> files = new ArrayList<String>();
					final ArrayList<String> filePaths = new ArrayList<String>();
					// A breadth-first walk in which files collects every descendant path, both
					// files and directories, and filePaths collects files only. All collected
					// paths are then sent to the scanner in one call.
					while(queue.size() > 0)
					{					
						File top = queue.removeFirst();
						File[] children = top.listFiles();
						if(children == null)
							continue;
						for(File child : children)
						{
							if(!child.isDirectory())
							{
								String filePath = TrashFiles.getStorageSafePath(child);
								files.add(filePath);
								filePaths.add(filePath);
							}
							else
							{
								String dirPath = TrashFiles.getStorageSafePath(child);
								files.add(dirPath);
								queue.add(child);								
							}
						}
					}
					if(files.size() > 0)
					{
						context.getContentResolver();
						MediaScanCommander.scanFiles(files.toArray(new String[files.size()]), new MediaScanCommander.ScanCallback(){
							@Override
							public void onScanCompleted(String path, Uri uri) {
								try
								{
									filePaths.contains(path);
								}
								catch(Exception e)
								{
									ErrorLogger.logError(e);
								}
							}
						});
					}
				}
			}
		}
		
		
}
