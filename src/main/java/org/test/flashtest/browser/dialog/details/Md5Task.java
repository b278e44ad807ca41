/*
 * A background thread computes the MD5 of a file and hands the hex string to the dialog's setMd5
 * on the UI thread. It reads through the content resolver for storage-framework files and through
 * a plain stream otherwise. Stop checks run before each read, before publishing, and again on the
 * UI thread. The stream is always closed, and the weak references are cleared on every path except
 * an exception.
 */
package org.test.flashtest.browser.dialog.details;

import android.app.Activity;
import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.security.MessageDigest;

import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.otg.SafFile;

public class Md5Task extends Thread
{
	private WeakReference<Context> contextRef;
	private WeakReference<FileDetailsDialog> listenerRef;
	private File file;
	/**
	 * Volatile because cancel is called on the UI thread while run reads the flag on the worker
	 * thread.
	 */
	private volatile boolean stopped;
	private String md5Hex;
	
  public Md5Task(Context context, FileDetailsDialog fileDetailsDialog, File fileSrc)
	{
  	this.contextRef  = new WeakReference<>(context);
  	this.listenerRef = new WeakReference<>(fileDetailsDialog);
  	this.file        = fileSrc;
  	this.stopped     = false;
	}
  
  public void cancel()
  {
  	this.stopped = true;
  }
  
	/**
	 * Stopping latches: a lost context or a finishing Activity sets stopped, so later checks
	 * return true at once.
	 */
	private boolean isStopped()
	{
		boolean result = false;
		
		if(this.stopped)
		{
			result = true;
		}
		else if(contextRef == null || contextRef.get() == null)
		{
			this.stopped = true;
			result = true;
		}
		else if(contextRef.get() instanceof Activity)
		{
			if(((Activity)contextRef.get()).isFinishing())
			{
				this.stopped = true;
				result = true;
			}
		}
		
		return result;
	}

	@Override
	public void run()
	{
  	InputStream in = null;
		try
		{
			// This path dereferences the context without a null check.
			if(file instanceof SafFile)
			{
				in = contextRef.get().getContentResolver().openInputStream(((SafFile)file).getUri());
			}
			else
			{
				in = new FileInputStream(file);
			}

			byte[] buf = new byte[1024];
			int len = -1;
			MessageDigest md;
			md = MessageDigest.getInstance("MD5");

			// Reads 1024 bytes at a time and checks for a stop before each read. A read of 0 just
			// loops, and -1 ends the loop.
			while(isStopped() == false)
			{
				len = in.read(buf);
				if(len > 0)
					md.update(buf, 0, len);
				if(len == -1)
					break;
			}
			if(isStopped() == false)
			{
				byte[] md5sum = md.digest();
				StringBuilder sb = new StringBuilder();
				// two zero-padded hex digits per byte
				for(int i = 0 ; i < md5sum.length ; i++)
				{
					// Adding 256 forces three hex digits, and the leading one is dropped. For
					// example, 0x0a gives 266, which is "10a" and becomes "0a"; byte -1 masks to
					// 255, which gives 511, "1ff" and becomes "ff".
					sb.append(Integer.toString((md5sum[i] & 0xff) + 256, 16).substring(1));
				}
				if(sb.length() > 0)
				{
					md5Hex = sb.toString();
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
										// Checked again on the UI thread, because the dialog may
										// have closed after the post.
										if(isStopped() == false)
										{
											if(listenerRef != null && listenerRef.get() != null)
											{
												listenerRef.get().setMd5(md5Hex);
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
												listenerRef.get().setMd5(md5Hex);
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
		finally
		{
			// Closed whether the hash finished, was stopped, or failed. A close error is only
			// logged.
			if(in != null)
				try{in.close();}catch(Exception e){ErrorLogger.log(e);}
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
	
}
