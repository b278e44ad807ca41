/*
 * Background worker that loads thumbnails, including TIFF images through TiffBitmapFactory, and
 * sets them on list icons from the UI thread. enqueue and run share a last-in, first-out queue
 * guarded by this object's monitor, and duplicate paths are dropped before each load.
 * loadThumbnail tries the general decoder first and falls back to decodeTiff for fileType 20 when
 * FileIntentHelper reports a non-x86 device. The result is posted to the UI handler, which applies
 * it only if the view is attached, shown and still tagged with the item's index. stop halts both
 * the loop and any posted updates.
 */
package org.test.flashtest.browser.control;

import android.app.Activity;
import android.graphics.Bitmap;

import java.io.File;
import java.util.LinkedList;

import org.beyka.tiffbitmapfactory.TiffBitmapFactory;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.browser.FileItem;
import org.test.flashtest.settings.BitmapCacheManager;
import org.test.flashtest.util.DeviceUtil;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.FileIntentHelper;
import org.test.flashtest.util.BitmapUtils;
import org.test.flashtest.util.otg.SafFile;

public class TiffThumbnailThread extends Thread
{
    /**
     * Guarded by synchronized(this); requests are added at the end and removed from the end.
     */
    private LinkedList<FileItem> queue = new LinkedList<FileItem>();
    
    /**
     * Also read by posted UI Runnables, which skip their update once stop has cleared it.
     */
    private boolean running = true;

    public TiffThumbnailThread(Activity startActivity)
    {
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
                        // Blocks only on an empty queue; a wake-up that still finds it empty, as
                        // after stop, ends the thread.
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
                    
                    // Takes the newest request first. The loop below then drops the other queued
                    // entries with this path, stepping i back after each removal so no shifted
                    // element is skipped.
                    item = queue.removeLast();
                }
                //remove duplicated item
                synchronized (this)
                {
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
     * Decodes on every call without consulting the bitmap cache or the view's tag first; the
     * position check happens only in the posted Runnable.
     */
    public void loadThumbnail(final FileItem item)
    {
        if (item.iconRef == null || item.iconRef.get() == null)
            return;

        try
        {            
            Bitmap bm = null;
            
            if (ImageViewerApp.instance != null)
            {
                if(item.file instanceof SafFile)
                {
                    bm = BitmapUtils.decodeUriThumbnail(ImageViewerApp.instance, ((SafFile) item.file).getUri());
                }
                else
                {
                    bm = BitmapUtils.decodeSmallThumbnail(ImageViewerApp.instance, item.path);
                }
                // If the general decoder fails, TIFF decoding is tried only for fileType 20 on
                // non-x86 devices. Any failure that remains returns here without posting anything.
                if (bm == null)
                {
                    //tif파일 변환
                    if(!FileIntentHelper.isX86Device() && item.fileType == 20)
                    {
                        bm = decodeTiff(item.path, 90);
                    }
                    if(bm == null)
                    {
                        return;
                    }
                }
                else
                {
                    // Only bitmaps from the general decoder are cached; results from decodeTiff
                    // are shown but not stored.
                    BitmapCacheManager.getInstance().putBitmap(item.path, bm);
                }
                
                final Bitmap result = bm;
                ImageViewerApp.instance.uiHandler.post(new Runnable() {
                    
                    @Override
                    public void run()
                    {
                        // After stop, updates that were already queued do nothing.
                        if(!running)
                            return;
                        try
                        {
                            if (item.iconRef == null || item.iconRef.get() == null)
                                return;

                            // The cast expects the icon to be an UnExceptionImageView; another
                            // view type throws here, and the catch below logs it.
                            if (((UnExceptionImageView) item.iconRef.get()).detached.get())
                                return;
                            
                            // isShown is false when the view or any ancestor is not visible, so
                            // hidden rows are skipped.
                            if (!item.iconRef.get().isShown())
                                return;

                            // A view rebound to another position while decoding is left unchanged.
                            Object objTag = item.iconRef.get().getTag();
                            // An Integer tag that differs from item.index means the row now shows
                            // another entry.
                            if (objTag == null || !(objTag instanceof Integer) || (Integer) objTag != item.index)
                                return;

                            // A bitmap recycled after decoding must not be set on the view.
                            if (result == null || result.isRecycled())
                                return;

                            item.iconRef.get().setImageBitmap(result);
                            
                        }
                        catch (Exception e)
                        {
                            ErrorLogger.log(e);
                        }
                        
                    }
                });
            }
        }
        catch (Exception e)
        {
            ErrorLogger.log(e);
        }
        catch (OutOfMemoryError e)
        {
            ErrorLogger.log(e);
            DeviceUtil.requestGc();
        }
    }
    
    /**
     * Returns null when the native library did not load, the file reports no directories, or
     * decoding throws or runs out of memory.
     */
    private Bitmap decodeTiff(String path, int maxDim)
    {
        Bitmap bm = null;

        try
        {
            if(TiffBitmapFactory.gLoadLibSuccess)
            {
                File imgFile = new File(path);
                
                TiffBitmapFactory.Options options = new TiffBitmapFactory.Options();
                // The first pass reads only header data, which gives the image directory count
                // without decoding pixels.
                options.inJustDecodeBounds = true;
                TiffBitmapFactory.decodeFile(new File(path), options);
                
                int count = options.outDirectoryCount;
                
                if (count > 0)
                {
                    int num = 0;
                    // A second bounds-only pass selects directory 0, so outWidth and outHeight
                    // describe the first image.
                    options.inDirectoryNumber = num;
                    TiffBitmapFactory.decodeFile(imgFile, options);
                    int maxGotDirNum = options.outCurDirectoryNumber;
                    int width = options.outWidth;
                    int height = options.outHeight;
                    // 절반 크기가 maxDim 이하가 될 때까지 샘플 크기를 2배씩 늘린다.
                    int sample = 1;
                    // The sample doubles while both half-dimensions divided by it still exceed
                    // maxDim. Example: for 4000 x 3000 with maxDim 90 the halves are 2000 and
                    // 1500; sample goes 1, 2, 4, 8, 16, 32 and stops at 32 because 1500 / 32 = 46,
                    // so the decode is about 125 x 93. A 4000 x 150 image keeps sample 1, because
                    // its half height of 75 is not above 90.
                    if (height > maxDim || width > maxDim)
                    {
                        final int halfHeight = height / 2;
                        final int halfWidth = width / 2;
                        
                        while((halfHeight / sample) > maxDim && (halfWidth / sample) > maxDim)
                            sample *= 2;
                    }
                    // Turns off bounds-only mode so this call returns pixels; inDirectoryNumber is
                    // still 0 from the pass above.
                    options.inJustDecodeBounds = false;
                    options.inSampleSize = sample;
                    options.inAvailableMemory = 20 * 1000 * 1000;
                    bm = TiffBitmapFactory.decodeFile(imgFile, options);
                }
            }
        }
        catch (Exception e)
        {
            ErrorLogger.log(e);
        } 
        catch(OutOfMemoryError e)
        {
            ErrorLogger.log(e);
        }
        
        return bm;
    }
    
    /**
     * Ignored after stop; otherwise the item is queued and the sleeping worker is woken.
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
     * Clears the queue, wakes the worker so it returns, and optionally waits up to 5 seconds for
     * it to end.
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
