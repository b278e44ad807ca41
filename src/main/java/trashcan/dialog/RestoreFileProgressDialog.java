/*
 * A horizontal progress dialog that restores recycle-bin items to their original places in two
 * stages. onCreate starts a free-space check over the items' files, and only a result of enough
 * space starts the background RestoreTask. The task restores each item, walking directories
 * breadth-first through RestoreNode. It publishes progress as name, max and count strings, then
 * reports success through onResult or failure through a toast and onError before dismissing. The
 * dismissed flag, the task's finished flag and task cancellation together stop both stages. This
 * class never assigns items, context, overwrite, onResult or onError, so they must hold values
 * before onCreate calls items.size().
 */
package trashcan.dialog;

import android.app.ProgressDialog;
import android.content.ContentProviderResult;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zippertools.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;

import trashcan.model.RecycleBinItem;
import trashcan.model.RestoreNode;
import trashcan.model.TrashEntry;
import trashcan.model.TrashEntry2;
import trashcan.storage.TrashFiles;
import trashcan.storage.TrashManager;
import trashcan.task.CalculateUsableSpaceTask;
import trashcan.task.FileTask;

@Deprecated
public class RestoreFileProgressDialog extends ProgressDialog {
	private Context context;
	private List<RecycleBinItem> items;
	private boolean overwrite;
	/**
	 * totalCount starts at the number of items and grows by each directory's child count in
	 * restoreTree. processedCount grows by one per restoreFile call. Together they supply the max
	 * and progress shown.
	 */
	private int totalCount;
	private int processedCount;
	private TaskWithExtras<Boolean> onResult;
	private TaskWithExtras<Exception> onError;
	/**
	 * This flag is set by the dismiss listener. The space-check callback and shouldStop read it,
	 * so dismissing the dialog halts both stages.
	 */
	private boolean dismissed;
	/**
	 * This raw list of provider operations is applied to MediaStore in one batch and then cleared
	 * by applyMediaOps.
	 */
	private ArrayList batchOps = new ArrayList();
	private CalculateUsableSpaceTask spaceTask;
	private RestoreTask restoreTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		totalCount = items.size();
		setCancelable(false);
		setMax(totalCount);
		setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// Cancelling stops whichever stage is running: the space check or the restore task.
		setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (spaceTask != null)
					spaceTask.stopTask();
				if (restoreTask != null)
					restoreTask.cancelTask();
			}
		});
		setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				dismissed = true;
			}
		});
		// Long file names in the message are limited to two lines and cut off at the end with an
		// ellipsis.
		TextView view = (TextView) findViewById(android.R.id.message);
		if (view != null) {
			view.setLines(2);
			view.setEllipsize(TextUtils.TruncateAt.END);
		}
		
		startSpaceCheck();
	}

	private void startSpaceCheck()
	{		
		Iterator<RecycleBinItem> iter = items.iterator();					
		// The array has one slot per item, and the loop checks both the iterator and the array
		// length.
		File[] files = new File[items.size()];
		for(int i = 0; iter.hasNext() && i < files.length; i++)
			files[i] = iter.next().getFile();
			
		spaceTask = new CalculateUsableSpaceTask(new CalculateUsableSpaceTask.SpaceCheckCallback()
		{
			@Override
			public void onResult(boolean enough)
			{
				// If the dialog was dismissed while space was being checked, the result is dropped
				// and no restore starts.
				if(dismissed)
					return;
				
				if(enough)
				{
					restoreTask = new RestoreTask(new TrashManager(), overwrite);				
					restoreTask.startTask((Void)null);
				}
				else
				{						
					ToastUtil.showToastResWithDuration(context, R.string.no_space_fail, Toast.LENGTH_LONG);
					dismiss();
				}
			}
		});
		
		spaceTask.startTask(files);		
	}
	
	protected RestoreFileProgressDialog() {
		super(null);
	}
	
	class RestoreTask extends CommonTask<Void, String, Void>
	{
		/**
		 * This tag is used only for the debug log in applyMediaOps.
		 */
		private final String TAG = FileTask.class.getSimpleName();
		
		/**
		 * finished is set by cancelTask and at the end of onPostExecute, and shouldStop reads it.
		 * It is also passed to RestoreNode.move.
		 */
		private AtomicBoolean finished = new AtomicBoolean(false);
		
		private String errorMessage = "";
		private boolean failed = false;
		private Exception error;
		
		private TrashManager indexer;
		private boolean overwrite = false;
		
		public RestoreTask(TrashManager indexer, boolean overwrite)
		{
			this.indexer = indexer;
			this.overwrite = overwrite;		
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected Void doInBackground(Void... args)
		{
			restoreItems(items);
			return null;
		}
		
		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
			// Only a three-value update is applied, in the order name, max, progress. For example,
			// ("a.jpg", "12", "5") shows a.jpg with max 12 and progress 5. A non-numeric count is
			// logged and the whole update is skipped.
			if(values != null && values.length == 3) {
				if(!shouldStop()) {
					try {
						String message = values[0];
						int max = Integer.parseInt(values[1]);
						int progress = Integer.parseInt(values[2]);
						setMessage(message);
						setMax(max);
						setProgress(progress);
					} catch(NumberFormatException e) { ErrorLogger.logError(e); }
				}
			}
		}
		
		@Override
		protected void onPostExecute(Void output)
		{
			super.onPostExecute(output);
			try
			{
				// When cancelTask has already set finished, no result or error callback runs, but
				// the dialog is still dismissed.
				if(!finished.get())
				{
					if(failed)
					{
						if(StringUtils.isNotEmpty(errorMessage))
						{
							ToastUtil.showToastWithDuration(context, errorMessage, Toast.LENGTH_LONG);
						}
					
						if(error != null)
						{
							onError.run(error);							
							error = null;
						}
					}
					else
					{						
						onResult.run(true);
					}
				}
				
				dismiss();
			}
			finally
			{
				finished.set(true);
				// The finally block marks the task finished and drops the context, even when a
				// callback throws.
				context = null;
			}
		}
		
		/**
		 * Returns false for a null or empty list, when a stop is requested, or at the first item
		 * that fails to restore, which also sets failed. An exception is not rethrown. It is
		 * recorded in failed, errorMessage and error for onPostExecute to report.
		 */
		public boolean restoreItems(List<RecycleBinItem> items)
		{
			boolean ret = true;
			
			if(items == null || items.size() == 0)
				return false;
					
			if(shouldStop())
				return false;
					
			try
			{					
				for(RecycleBinItem item : items)
				{
					if(shouldStop())
						return false;
					
					boolean fileDone;
					
					if(item.isDirectory())
					{							
						fileDone = restoreTree(new RestoreNode(item));
					}
					else
					{
						fileDone = restoreFile(new RestoreNode(item));
					}
					
					// After an item is restored, the now-empty directory it came from is deleted.
					// For a TrashEntry2 that directory is taken from its real file.
					if(fileDone)
					{
						File dir = null;
						if(item.getFile() instanceof TrashEntry2) dir = ((TrashEntry2)item.getFile()).getRealFile();
						TrashFiles.deleteEmptyDirectory(dir != null ? dir : new File(item.getFile().getAbsolutePath()));
					}
					else
					{
						failed = true;
						return false;
					}
				}					
			}
			catch(Exception e)
			{					
				ErrorLogger.logError(e);
				failed = true;					
				if(StringUtils.isNotEmpty(e.getMessage()))
					errorMessage = e.getMessage();
				error = e;					
			}
			finally
			{
				// Because this is in finally, pending media operations are applied on every exit
				// path, including the early returns inside the loop.
				applyMediaOps();						
			}
				
			return ret;
		}
		
		/**
		 * Walks breadth-first. A node with no children is restored as a single unit through
		 * restoreFile. File children are restored at once and directory children are queued. The
		 * walk stops with false at the first failure or stop request. For example, one directory
		 * holding two files ends with totalCount 1 + 2 = 3 and processedCount 2.
		 */
		private boolean restoreTree(RestoreNode root) throws IOException 
		{
			boolean done = true;
			
			LinkedList<RestoreNode> queue = new LinkedList<RestoreNode>();			
			queue.add(root);
			
			while(queue.size() > 0)
			{
				RestoreNode dir = queue.removeFirst();
				RestoreNode[] children = dir.listChildren();
				
				if(children == null || children.length <= 0)
				{
					if(!restoreFile(dir))
						return false;
				}
				else
				{
					totalCount += children.length;
					
					publishProgress(dir.getSourceFile().getName(), String.valueOf(totalCount), String.valueOf(processedCount));
					
					for(RestoreNode child : children)
					{
						if(!child.isDirectory())
						{
							if(!restoreFile(child))
								return false;
						}
						else
						{							
							queue.add(child);
						}
						
						if(shouldStop())
							return false;
					}
				}
				
					
			}
			
			return done;
		}
		
		private boolean restoreFile(RestoreNode current) throws IOException
		{
			boolean done = true;
			
			processedCount += 1;
			
			publishProgress(current.getSourceFile().getName(), String.valueOf(totalCount), String.valueOf(processedCount));
		
			// A move is attempted only when there is no target or the target exists. Otherwise
			// nothing moves and the call counts as done. The conflict mode is OverWrite when
			// overwrite is set and ReqConfirm otherwise.
			if(current.getTarget() == null || current.getTarget().exists() )
			{
				done = current.move(overwrite ? TrashEntry.ConflictMode.OverWrite : TrashEntry.ConflictMode.ReqConfirm, finished);									
				
				if(done)
				{
					try
					{
						// For media files, the original path is dropped through
						// TrashManager.deleteTrashFile. An IOException there is logged and does
						// not fail the restore.
						if(TrashFiles.isMediaFile(current.getSourceFile()))
						{
		        			indexer.deleteTrashFile(new File(current.getOriginalPath()));							
						}						
					} catch (IOException e) 
					{
						ErrorLogger.logError(e);
					}						
				}
			}
			return done;
		}
		
		private void applyMediaOps()
		{
			if(batchOps.size() > 0)
			{
				try
				{
					ContentProviderResult[] ret = ImageViewerApp.getInstance().getContentResolver().applyBatch(MediaStore.AUTHORITY, batchOps);
					if(ret != null && ret.length > 0)
					{
						ErrorLogger.logDebug(TAG, ""+ret[0].count);		
					}
				} catch(Exception e) {ErrorLogger.logError(e);}
				batchOps.clear();
			}
		}
				
		
		private boolean shouldStop()
		{
			return dismissed || finished.get() || isCancelled();
		}
		
		/**
		 * finished is set before cancel(false), so onPostExecute skips its callbacks.
		 * cancel(false) does not interrupt the background thread. Instead the work stops at its
		 * next shouldStop check.
		 */
		public void cancelTask()
		{
			if(!finished.get())
			{
				finished.set(true);
				cancel(false);
			}
		}
		
	}
}
