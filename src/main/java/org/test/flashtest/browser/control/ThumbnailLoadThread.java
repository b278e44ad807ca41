/*
 * Loads image thumbnails for file list entries on a low-priority background thread and hands them
 * to the UI thread. Callers enqueue FileItems, and run takes the newest one, drops queued entries
 * with the same path and calls loadThumbnail. loadThumbnail consults BitmapCacheManager, decodes
 * on a miss, and posts a Runnable that sets the bitmap only if the item's view still shows the
 * same index. The queue and the running flag are guarded by this thread's monitor; stop ends the
 * loop and can wait for it.
 */
package org.test.flashtest.browser.control;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;

import java.lang.ref.SoftReference;
import java.util.LinkedList;

import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.browser.FileItem;
import org.test.flashtest.settings.BitmapCacheManager;
import org.test.flashtest.util.BitmapUtils;
import org.test.flashtest.util.DeviceUtil;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.otg.SafFile;
import org.test.flashtest.viewer.grid.RectImageView;

public class ThumbnailLoadThread extends Thread
{
    /**
     * Guarded by synchronized(this); items are appended at the end and also taken from the end, so
     * the latest request is served first.
     */
    LinkedList<FileItem> queue = new LinkedList<FileItem>();
    
    boolean running = true;

    public ThumbnailLoadThread(Activity startActivity)
    {
        // One step below normal priority, so decoding yields to the UI thread.
        setPriority(Thread.NORM_PRIORITY - 1);
    }

    @Override
    public void run()
    {
        try
        {
            FileItem item = null;
            int i = 0;
            while (true)
            {
                item = null;
                i = 0;
                synchronized (this)
                {                    
                    if (!running)
                        return;
                    
                    try
                    {
                        // Waits only while nothing is queued; enqueue and stop call notify to wake
                        // it. If the thread wakes and the queue is still empty, as it is after
                        // stop clears it, run returns and the thread ends.
                        if(queue.isEmpty())
                            wait();
                    }
                    catch (InterruptedException e)
                    {

                    }                   

                    if (!running)
                        return;

                    if (queue.isEmpty())
                        return;
                    
                    // Last in, first out: if positions 1, 2 and 3 are enqueued while scrolling, 3
                    // is loaded first.
                    item = queue.removeLast();
                }
                //remove duplicated item
                synchronized (this)
                {
                    // Removes every remaining request for the same path, stepping i back after
                    // each removal so the element shifted into slot i is checked too. Example:
                    // with [A, B, A] queued, the last A is taken, then the first A is removed,
                    // leaving [B].
                    for (i=0; i<queue.size(); i++) 
                    {
                        if (item.path.equals(queue.get(i).path)) 
                        {
                            queue.remove(i);
                            i--;
                        }
                    }
                }
                loadThumbnail(item);
            }
        }
        catch (Exception e)
        {
            ErrorLogger.log(e);
        }
        
    }
    
    /**
     * Runs on the worker thread. The view's Integer tag is taken as the list position it currently
     * shows. Work proceeds only while that tag equals item.index and no soft-referenced thumbnail
     * is held yet. The tag is checked again after decoding and once more on the UI thread, because
     * the view can be rebound in the meantime.
     */
    public void loadThumbnail(final FileItem item)
    {
        if (item.iconRef == null || item.iconRef.get() == null)
            return;

        try
        {
            int viewTag = -1;
            
            try
            {
                Object objTag = item.iconRef.get().getTag();
                // A missing or non-Integer tag means the position is unknown, so nothing is
                // loaded.
                if (objTag == null || !(objTag instanceof Integer))
                    return;
                viewTag = (Integer) objTag;
                
            }
            catch (Exception e)
            {
                ErrorLogger.log(e);
                return;
            }
            //같은 position인지 check
            if (viewTag == item.index && (item.softThumbnail == null || item.softThumbnail.get()==null) ) 
            {
                Bitmap bm = null;
                // The mask keeps bits 4 to 7, so this holds for fileType 16 through 31. Other
                // types get no bitmap and stop at the null check below.
                if ((item.fileType & 0xf0) == 16)
                {
                    // The cache is checked first, and a newly decoded bitmap is stored under the
                    // same path, so later requests for it skip decoding.
                    bm = BitmapCacheManager.getInstance().getBitmap(item.path);
                    if(bm == null)
                    {
                        if (ImageViewerApp.instance != null)
                        {
                            // SafFile items are decoded through their content Uri; all others are
                            // decoded by file path.
                            if(item.file instanceof SafFile)
                            {
                                bm = BitmapUtils.decodeUriThumbnail(ImageViewerApp.instance, ((SafFile) item.file).getUri());
                            }
                            else
                            {
                                bm = BitmapUtils.decodeSmallThumbnail(ImageViewerApp.instance, item.path);
                            }
                            if(bm!= null)
                                BitmapCacheManager.getInstance().putBitmap(item.path, bm);
                        }
                    }
                }
                
                try
                {
                    Object objTag = item.iconRef.get().getTag();
                    if (objTag == null || !(objTag instanceof Integer))
                        return;
                    viewTag = (Integer) objTag;
                }
                catch (Exception e)
                {
                    ErrorLogger.log(e);
                    return;
                }
                if (viewTag != item.index)
                    return;
                
                if(bm == null)
                    return;
                
                // A soft reference lets the runtime reclaim the bitmap under memory pressure. A
                // cleared reference makes the UI step skip the item and lets a later request load
                // it again.
                item.softThumbnail = new SoftReference<Bitmap>(bm);

                if (ImageViewerApp.instance != null)
                {
                    ImageViewerApp.instance.uiHandler.post(new Runnable() {

                        @Override
                        public void run()
                        {
                            if (item.iconRef == null || item.iconRef.get() == null)
                                return;

                            // A view that has already left its window is not updated.
                            if (((RectImageView) item.iconRef.get()).detached.get())
                                return;                            
                            
                            int viewTag = -1;
                            
                            try
                            {
                                Object objTag = item.iconRef.get().getTag();
                                if (objTag == null || !(objTag instanceof Integer))
                                    return;
                                viewTag = (Integer) objTag;
                            }
                            catch (Exception e)
                            {
                                ErrorLogger.log(e);
                                return;
                            }
                            if (viewTag != item.index)
                                return;
                            
                            if (item.softThumbnail == null || item.softThumbnail.get() == null)
                                return;
                                
                            item.iconRef.get().setVisibility(View.VISIBLE);
                            item.iconRef.get().setImageBitmap(item.softThumbnail.get());
                        }
                    });
                }
            }
            return;
        }
        catch (Exception e)
        {
            ErrorLogger.log(e);
        }
        catch (OutOfMemoryError e)
        {
            // Running out of memory while decoding is logged and a garbage collection is
            // requested; the item simply gets no thumbnail.
            ErrorLogger.log(e);
            DeviceUtil.requestGc();
        }
    }
    
    /**
     * Ignored once stop has run; otherwise the new item is queued and the waiting worker is woken.
     */
    public void enqueue(FileItem item)
    {
        synchronized (this)
        {
            if(running)
            {
                queue.add(item);
                notify();            
            }
        }

    }
    
    /**
     * Clears pending work and wakes the worker so it exits. With wait true, blocks for up to 5
     * seconds for the thread to finish and logs an interrupt.
     */
    public void stop(boolean wait)
    {
        synchronized (this)
        {
            running = false;
            queue.clear();
            notify();
        }
        if(wait)
        {
            try
            {
                join(5000);
            }
            catch (InterruptedException e)
            {
                ErrorLogger.log(e);
            }
        }
    }
}
