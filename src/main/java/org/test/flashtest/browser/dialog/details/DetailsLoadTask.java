/*
 * A background thread fills its own list through FileDetails.addFileDetails and then hands that
 * list to the dialog's addItems on the UI thread. It posts through the Activity's runOnUiThread
 * when the context is an Activity, and through the application's UI handler otherwise. Work is
 * dropped if the task was cancelled, the context was collected, or the Activity is finishing. Both
 * weak references are cleared after delivery or when the task stops.
 */
package org.test.flashtest.browser.dialog.details;

import android.app.Activity;
import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.browser.FileItem;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.FileDetails;

public class DetailsLoadTask extends Thread
{
	/**
	 * The references are weak so a dismissed dialog or finished Activity can be collected while
	 * the load is still running.
	 */
	WeakReference<Context> contextRef;
	WeakReference<FileDetailsDialog> listenerRef;
	private AtomicBoolean cancelled = new AtomicBoolean(false);
	private FileItem source;
	private ArrayList<DetailItem> items = new ArrayList<DetailItem>();

	public DetailsLoadTask(Context context, FileDetailsDialog listener, FileItem item)
  {
		this.contextRef  = new WeakReference<>(context);
		this.listenerRef = new WeakReference<>(listener);
		this.source      = item;
  }
	
	@Override
	public void run()
	{
		try
		{
			// The cancelled flag is passed in so the loader can stop early; after that, isStopped
			// is checked again.
			FileDetails.addFileDetails(source.file, source.extension, source.fileType, contextRef.get(), items, cancelled);
			
			if(isStopped() == false)
			{
				if(contextRef != null && contextRef.get() != null)
				{
					if(contextRef.get() instanceof Activity)
					{
						((Activity)contextRef.get()).runOnUiThread(new Runnable(){
							@Override
							public void run()
							{
								// The dialog may have been dismissed between posting and running,
								// so stop state is checked a second time on the UI thread.
								if(isStopped() == false)
								{
									if(listenerRef != null && listenerRef.get() != null)
									{
										listenerRef.get().addItems(items);
									}
								}
								clearRefs();
							}});
					}
					else
					{
						ImageViewerApp.instance.uiHandler.post(new Runnable(){
							@Override
							public void run()
							{
								if(isStopped() == false)
								{
									if(listenerRef != null && listenerRef.get() != null)
									{
										listenerRef.get().addItems(items);
									}
								}
								clearRefs();
							}});
					}
				}
			}
			else
			{
				clearRefs();
			}
		}
		catch(Exception e)
		{
			ErrorLogger.log(e);
		}
		catch(OutOfMemoryError e)
		{
			ErrorLogger.log(e);
		}
	}
	
  private void clearRefs()
  {
  	if(listenerRef != null)
  	{
  		listenerRef.clear();
  		listenerRef = null;
  	}
  	
    if(contextRef != null)
    {
    	contextRef.clear();
    	contextRef = null;
    }
  }
    
  public void cancel()
  {
  	cancelled.set(true);
  }
  
	/**
	 * Stopping latches: a lost context or a finishing Activity also sets cancelled, so every later
	 * check stays true.
	 */
	private boolean isStopped()
	{
		boolean result = false;
		
		if(cancelled.get())
		{
			result = true;
		}
		else if(contextRef == null || contextRef.get() == null)
		{
			cancelled.set(true);
			result = true;
		}
		else if(contextRef.get() instanceof Activity)
		{
			if(((Activity)contextRef.get()).isFinishing())
			{
				cancelled.set(true);
				result = true;
			}
		}
		
		return result;
	}
}
